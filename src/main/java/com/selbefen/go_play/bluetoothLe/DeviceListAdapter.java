/*
 * Presents a full-screen dialog that scans for BLE devices whose names start with "GoP", lists
 * them and connects to the one the user taps. onCreate builds the scanner and registers a receiver
 * for the time-sync broadcast. onViewCreated wires up the list and the close button, then starts a
 * scan through switchScanFrom. A tap stops the scan, starts the connect on a background thread,
 * shows a spinner and arms a timeout. A broadcast for the targeted address closes the dialog with
 * RESULT_CONNECTED, the close button leaves RESULT_CANCELED, and onDismiss cancels the timeout,
 * unregisters the receiver, stops the scan and passes the result to the DismissCallback.
 */
package com.selbefen.go_play.bluetoothLe;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbefen.go_play.R;
import com.selbefen.go_play.service.BluetoothLeService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Backs a ListView of scanned BLE devices. addOrUpdateDevice keeps one entry per address, and
 * getView binds each entry's name into a recycled row. getCount, getItem and getDevice all read
 * the same list, so callers must call notifyDataSetChanged after adding before the view shows the
 * change. The position serves as the item ID and as the key into checkedStates, which decides
 * whether a row's icon is shown.
 */
public class DeviceListAdapter extends BaseAdapter {
    private ArrayList<BluetoothLeDevice> devices;
    private LayoutInflater inflater;
    private Map<Integer, Boolean> checkedStates;
    private boolean iconVisible;
    private Context context;
    private BluetoothLeService bleService;

    public DeviceListAdapter(Context context, BluetoothLeService bleService) {
        super();
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.devices = new ArrayList<>();
        this.bleService = bleService;
        initCheckedStates();
    }

    // Adds the scanned device to the list, replacing an entry with the same address
    public void addOrUpdateDevice(BluetoothLeDevice device) {
        // Addresses compare case-insensitively, so "aa:bb" and "AA:BB" count as one device. The
        // newer object replaces the old one in place and keeps its position; only an unseen
        // address makes the list grow.
        boolean newDevice = true;
        for (int currentNdx = 0; currentNdx < devices.size(); currentNdx++) {
            if (devices.get(currentNdx).getAddress().equalsIgnoreCase(device.getAddress())) {
                newDevice = false;
                devices.set(currentNdx, device);
                break;
            }
        }
        if (newDevice) {
            devices.add(device);
        }
    }

    public Object getItem(int position) {
        return getDevice(position);
    }

    private void initCheckedStates() {
        checkedStates = new HashMap<>();
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    /**
     * A position at or past the end gives null instead of throwing; DeviceListDialog's click
     * handler relies on this to show its null-device alert.
     */
    public BluetoothLeDevice getDevice(int position) {
        if (position >= devices.size()) {
            return null;
        }
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        // IDs are positions, so they follow the current list order and are not tied to a device.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // The ViewHolder is stored as the row's tag on first inflation, so a recycled row skips
        // the findViewById lookups.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.new_list_item_device, null);
            viewHolder = new ViewHolder();
            viewHolder.nameView = (TextView) convertView.findViewById(R.id.device_name);
            viewHolder.iconView = (ImageView) convertView.findViewById(R.id.device_icon);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        String deviceName = devices.get(position).getName();
        // A null or empty advertised name shows the unknown-device string instead.
        if (deviceName != null && deviceName.length() > 0) {
            viewHolder.nameView.setText(deviceName);
        } else {
            viewHolder.nameView.setText(R.string.unknown_device);
        }
        // The icon shows only when checkedStates holds an entry for this position and iconVisible
        // is true. Otherwise it is set to GONE, so it takes no space in the row.
        if (checkedStates.get(position) != null) {
            viewHolder.iconView.setVisibility(iconVisible?View.VISIBLE:View.GONE);
        } else {
            viewHolder.iconView.setVisibility(View.GONE);
        }
        return convertView;
    }

    static class ViewHolder {
        TextView nameView;
        ImageView iconView;
    }
}
