/*
 * Settings screen that lets the user reset a connected device to defaults or clear its files,
 * confirming each action through a dialog. When built it registers a receiver for reset,
 * file-clear and battery broadcasts and, if the device is connected, sends a parameter query; the
 * battery reply is stored in batteryPower, which the reset click then checks. Confirmed actions
 * send a device command, and the receiver reports the device's acknowledgement with a toast. The
 * receiver is registered in init and unregistered in onDestroy, so init must run before the
 * activity is destroyed.
 */
package com.selbefen.go_play.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selbefen.go_play.R;
import com.selbefen.go_play.activity.core.BaseActivity;
import com.selbefen.go_play.activity.core.MyApplication;
import com.selbefen.go_play.constants.BleActions;
import com.selbefen.go_play.constants.DeviceCommands;
import com.selbefen.go_play.util.BluetoothCommands;
import com.selbefen.go_play.util.PrefUtil;
import com.selbefen.go_play.util.ToastUtil;
import com.selbefen.go_play.widget.ShowDialog;

public class RestoreDefaultActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Last battery level taken from a batteryPowerAction broadcast; it starts at 0, so until such
	 * a broadcast arrives the reset click shows the low-battery dialog.
	 */
	private int batteryPower;

	private Context mContext;
	// 返回
	private RelativeLayout mBack_restore;
	// 恢复出厂设置
	private RelativeLayout restore_default;
	// 清空所有文件
	private RelativeLayout clearAll;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.restore_default_activity);
		init();
	}

	@Override
	protected void init() {
		mContext = this;
		mBack_restore = (RelativeLayout) findViewById(R.id.back_restore_default);
		restore_default = (RelativeLayout) findViewById(R.id.restore_default_rl1);
		clearAll = (RelativeLayout) findViewById(R.id.restore_default_rl2);
		mBack_restore.setOnClickListener(this);
		restore_default.setOnClickListener(this);
		clearAll.setOnClickListener(this);
		registerBR();
		// Without this query no battery reply is expected, and batteryPower keeps whatever value
		// it already has.
		if (MyApplication.getInstance().isGoPlayConnected()) {
			BluetoothCommands.sendCommand(DeviceCommands.cmdQueryParam306);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(restoreDefaultBR);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_restore_default:
			finish();
			break;
		case R.id.restore_default_rl1:
			final ShowDialog mDialog;
			// Reset is refused below 50: with batteryPower 49 only a one-button notice is shown,
			// while 50 or more opens the two-button confirmation.
			if (batteryPower < 50) {
				mDialog = new ShowDialog(mContext, R.style.Dialog, R.layout.device_update_p_d_dialog);
				mDialog.show();
				mDialog.setCancelable(false);
				TextView tv = (TextView) mDialog.findViewById(R.id.message);
				tv.setText(R.string.RestoreDefaultActivity_reset_50);
				mDialog.findViewById(R.id.negativeButton).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mDialog.dismiss();
					}
				});
			} else {
				mDialog = new ShowDialog(mContext, R.style.Dialog, R.layout.device_update_p_d_dialog_double);
				mDialog.show();
				mDialog.setCancelable(false);

				TextView tv = (TextView) mDialog.findViewById(R.id.message);
				tv.setText(R.string.device_is_reset);
				mDialog.findViewById(R.id.positiveButton).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mDialog.dismiss();
					}

				});
				// In this layout the negative button carries the confirmation: it sends the reset
				// command and removes the stored serial number and name, while the positive button
				// only closes the dialog. If the device is not connected, the dialog just closes.
				mDialog.findViewById(R.id.negativeButton).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (MyApplication.getInstance().isGoPlayConnected()) {
							BluetoothCommands.sendCommand(DeviceCommands.cmdSetParam103On);
							PrefUtil.remove(mContext, "SerialNumber");
							PrefUtil.remove(mContext, "BLE_Name");
							ToastUtil.showToast(mContext, R.string.reset_device);
							finish();
						}
						mDialog.dismiss();
					}
				});
			}
			break;
		case R.id.restore_default_rl2:
			final ShowDialog d = new ShowDialog(mContext, R.style.Dialog,
					R.layout.device_update_p_d_dialog_double);
			d.show();
			d.setCancelable(false);
			TextView tv = (TextView) d.findViewById(R.id.message);
			tv.setText(R.string.file_clear_confirm);
			d.findViewById(R.id.positiveButton).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					d.dismiss();
				}

			});
			// Same pattern as reset: negative sends the file-clear command when connected,
			// positive only dismisses; no battery level is checked here.
			d.findViewById(R.id.negativeButton).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (MyApplication.getInstance().isGoPlayConnected()) {
						BluetoothCommands.sendCommand(DeviceCommands.cmdSetParam107On);
					}
					d.dismiss();
				}
			});
			break;
		default:
			break;
		}
	}

	private void registerBR() {
		// The null check keeps a second init call from registering the receiver twice, which would
		// leave one registration behind after the single unregister in onDestroy.
		if (restoreDefaultBR == null) {
			restoreDefaultBR = new RestoreDefaultBR();
			IntentFilter itFilter = new IntentFilter();
			itFilter.addAction(BleActions.resetAction);
			itFilter.addAction(BleActions.fileClearAction);
			itFilter.addAction(BleActions.batteryPowerAction);
			registerReceiver(restoreDefaultBR, itFilter);
		}
	}

	class RestoreDefaultBR extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String returnCode;
			returnCode = intent.getStringExtra("returnCode");

			if (action.equals(BleActions.resetAction)) {
				// The success toast and the service reloads run only when handleDeviceAck returns
				// true; resetDone is set on the service before device status, parameters and info
				// are reloaded.
				if (BleActions.handleDeviceAck(mContext, intent)) {
					Toast.makeText(mContext, R.string.device_reset_success, Toast.LENGTH_SHORT).show();
					MyApplication.getInstance().getBluetoothLeService().resetDone = true;
					MyApplication.getInstance().getBluetoothLeService().reloadDeviceStatus();
					MyApplication.getInstance().getBluetoothLeService().reloadDeviceParams();
					MyApplication.getInstance().getBluetoothLeService().reloadDeviceInfo();
				}
			} else if (action.equals(BleActions.fileClearAction)) {
				if (BleActions.handleDeviceAck(mContext, intent)) {
					Toast.makeText(mContext, R.string.file_clear_success, Toast.LENGTH_SHORT).show();
				}
			} else if (action.equals(BleActions.batteryPowerAction)) {
				// Only return codes "0" and "3" update the level; any other code, or a missing
				// one, leaves batteryPower unchanged.
				if (returnCode != null) {
					if ((returnCode.equals("0")
							|| returnCode.equals("3"))) {
						String p = intent.getStringExtra("returnValue");
						batteryPower = Integer.parseInt(p);
					}
				}
			}

		}
	}

	private RestoreDefaultBR restoreDefaultBR;
}
