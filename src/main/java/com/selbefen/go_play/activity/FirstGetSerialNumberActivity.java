/*
 * Takes an 18-character serial number, typed or scanned from a QR code, makes sure a Bluetooth
 * device is connected, and registers the serial and device with a server. The scan icon goes
 * through a camera permission check into a scanner activity, whose result is written back into the
 * input field. The submit button checks the length, Bluetooth state and any stored device name,
 * then either opens a device-picker dialog or calls activateDevice directly. activateDevice sends
 * the connected device's id, the typed serial and a timestamp; on success it stores the serial,
 * marks it activated, and moves to a firmware update screen or the main screen before finishing.
 */
package com.selbefen.go_play.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.selbefen.go_play.R;
import com.selbefen.go_play.activity.core.BaseActivity;
import com.selbefen.go_play.activity.core.MyApplication;
import com.selbefen.go_play.bluetoothLe.DeviceListDialog;
import com.selbefen.go_play.bluetoothLe.RecordableDeviceDialog;
import com.selbefen.go_play.constants.AppConfig;
import com.selbefen.go_play.util.DateUtils;
import com.selbefen.go_play.util.HttpHelper;
import com.selbefen.go_play.util.JsonUtil;
import com.selbefen.go_play.util.LogUtil;
import com.selbefen.go_play.util.NetworkUtil;
import com.selbefen.go_play.util.PrefUtil;
import com.selbefen.go_play.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;

public class FirstGetSerialNumberActivity extends BaseActivity {

    private EditText et_sn;
    private Button btn_device_id;
    private String strBefore; // Text before the last change
    /**
     * Holds only the most recent parsed server reply; each response callback overwrites it.
     */
    private Map<String, Object> map;
    /**
     * Built lazily on the first denial and reused afterwards, so the message from that first call
     * is the one shown every time.
     */
    private Dialog permissionDialog;
    /**
     * Passed to startActivityForResult and matched again in onActivityResult to pick out the
     * scanner's result.
     */
    private static final int SCANNING_REQUEST_CODE = 1;
    private Context mContext;
    private ImageView iv_saoyisao;
    private String activateUrl = "https://app.example/index.php?s=/Api/User/recordDevice"; //第一次获取SN号上传
    /**
     * Ties the camera request in askForCameraPermission to its answer in
     * onRequestPermissionsResult.
     */
    private int CAMERA_REQUEST_CODE = 198;

    /**
     * Left empty; all setup for this screen happens in onCreate.
     */
    @Override
    protected void init() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first_get_serial_number);
        // Kept so the anonymous listeners and network callbacks below can use the activity as a
        // Context.
        mContext = this;

        et_sn = (EditText) findViewById(R.id.activity_first_get_serial_number_et);
        et_sn.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Snapshot taken before every edit so afterTextChanged can measure how many
                // characters the edit added.
                strBefore = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!s.toString().equals(strBefore)) { // text actually changed
                    int editEnd = et_sn.getSelectionStart(); // Get the cursor position
                    int offset = s.toString().length() - strBefore.length();  // Length difference
                    LogUtil.debug("offset---" + offset);
                    // When the text passes 18 characters, the last offset characters are removed
                    // from the end, which brings the length back to what it was before the edit.
                    // For example, 17 characters plus a pasted 4 gives 21 and an offset of 4, so
                    // the text from 17 to 21 is deleted, leaving 17.
                    if (s.toString().length() > 18) {
                        s.delete(s.toString().length() - offset, s.toString().length());
                        et_sn.setText(s);
                        // Moves the cursor back by the same amount it advanced. For example, a
                        // cursor at 20 goes to 17. Text set from code (a scan) has not moved the
                        // cursor, so it goes to the start.
                        et_sn.setSelection(Math.max(editEnd - offset, 0));
                        ToastUtil.showToast(FirstGetSerialNumberActivity.this, R.string.device_write_SN);
                    }
                }
            }
        });

        // The filter field is declared further down, but field initializers run when the activity
        // is constructed, so it is already set by the time onCreate runs.
        et_sn.setFilters(new InputFilter[]{filter});
        btn_device_id = (Button) findViewById(R.id.activity_first_get_serial_number_btn);
        iv_saoyisao = (ImageView) findViewById(R.id.iv_saoyisao);

        iv_saoyisao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askForCameraPermission();
            }
        });

        btn_device_id.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Submitting requires exactly 18 characters; any other length, including empty,
                // falls through to the toast at the end.
                if (!TextUtils.isEmpty(et_sn.getText().toString()) && et_sn.getText().length() == 18) {
                    //Judge whether the phone supports Bluetooth
                    if (MyApplication.getInstance().askToAllowBleConnect(mContext)) {

                        //Check whether the device is connected
                        if (!MyApplication.getInstance().isGoPlayConnected()) {

                            //Only continue when no last device name is stored
                            if (TextUtils.isEmpty(PrefUtil.getString2(mContext, "BLE_Name", ""))) {

                                //Without a recorded device, show the normal device list
                                if (!MyApplication.getInstance().getBluetoothLeService().isRecordable) {
                                    // Reached only when no device is connected and no BLE_Name is
                                    // stored; with a stored name and no connection, the click does
                                    // nothing.
                                    FragmentManager fm = getSupportFragmentManager();
                                    // activateDevice runs only when the dialog reports
                                    // RESULT_CONNECTED; any other dismiss flag leaves the screen
                                    // as it is.
                                    DeviceListDialog mBLEDeviceListFragment = DeviceListDialog.newInstance(mContext, new DeviceListDialog.DismissCallback() {
                                        @Override
                                        public void onDialogDismiss(int flag) {
                                            if (DeviceListDialog.RESULT_CONNECTED == flag) {
                                                activateDevice();
                                            }
                                        }
                                    });
                                    // commitAllowingStateLoss lets the dialog be added even if the
                                    // activity's state has already been saved.
                                    fm.beginTransaction().add(mBLEDeviceListFragment, "Go-Play DeviceList")
                                            .commitAllowingStateLoss();

                                } else {
                                    // Connect to the recorded device

                                    FragmentManager fm = getSupportFragmentManager();
                                    // Same flow as the list dialog above, but for the recorded
                                    // device; activation happens only on RESULT_CONNECTED.
                                    RecordableDeviceDialog mBLEDeviceListFragment = RecordableDeviceDialog.newInstance(mContext, new RecordableDeviceDialog.DismissCallback() {
                                        @Override
                                        public void onDialogDismiss(int flag) {
                                            if (RecordableDeviceDialog.RESULT_CONNECTED == flag) {
                                                activateDevice();
                                            }
                                        }
                                    });

                                    fm.beginTransaction().add(mBLEDeviceListFragment, "Go-Play DeviceList")
                                            .commitAllowingStateLoss();
                                }

                            }
                        } else {
                            // A device that is already connected skips the picker and is activated
                            // straight away.
                            activateDevice();
                        }
                    }
                } else {
                    // Shown for any length other than 18.
                    ToastUtil.showToast(FirstGetSerialNumberActivity.this, R.string.firset_get_serial_number_txt4);
                }
            }


        });

    }


    /**
     * If the camera is already granted, the scanner opens at once; otherwise the flow continues in
     * onRequestPermissionsResult once the user answers.
     */
    private void askForCameraPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, CAMERA_REQUEST_CODE);
        } else {
            openQrScanner();
        }
    }

    private void openQrScanner(){
        Intent intent = new Intent();
        intent.setClass(this, MipcaActivityCapture.class);
        // CLEAR_TOP brings back an existing scanner instance on the back stack and clears any
        // activities above it, instead of stacking a second one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The scanned text comes back through onActivityResult under SCANNING_REQUEST_CODE.
        startActivityForResult(intent, SCANNING_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode == CAMERA_REQUEST_CODE) {
            // An empty grantResults array, which happens when the request is interrupted, is
            // treated as a denial and leads to the settings dialog.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openQrScanner();
            } else {
                permissionDialog(getString(R.string.camera_permission_set));
            }
        }
    }

    private void permissionDialog(String msg) {
        // A new builder is made on every call, but it is only used the first time, while
        // permissionDialog is still null.
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(mContext, R.style.AlertDialog));
        if (permissionDialog == null) {
            permissionDialog = builder.setCancelable(false)
                    .setMessage(msg)
                    .setNegativeButton(R.string.dilaog_button_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Cancel only closes the dialog; the scan is not retried.
                            permissionDialog.dismiss();
                        }
                    })
                    .setPositiveButton(R.string.PersonalFragment_set, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            dialog.dismiss();
                            // Sends the user to this app's system settings page so the camera
                            // permission can be granted there by hand.
                            startAppSettings();
                        }
                    })
                    .create();
        }
        if (!permissionDialog.isShowing()) {
            permissionDialog.show();
        }
    }

    private void startAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The "package:" URI selects the details page of this particular app.
        intent.setData( Uri.parse( "package:" + mContext.getPackageName() ) );
        startActivity(intent);
    }

    /**
     * Input box restrictions: rejects spaces and line breaks
     */
    private InputFilter filter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // source is the whole inserted text, so only an insert that is exactly one space or
            // one newline is rejected. Typing "A B" key by key drops the space, but pasting "A B"
            // in one go keeps it. Returning "" discards the insert; returning null accepts it
            // unchanged.
            if (source.equals(" ") || source.toString().contentEquals("\n")) {
                ToastUtil.showToast(FirstGetSerialNumberActivity.this, R.string.device_write_string);
                return "";
            }
            return null;
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the scanner's request is handled; other request codes are ignored.
        switch (requestCode) {
            case SCANNING_REQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    Bundle bundle = data.getExtras();
                    // The scanned text goes through the watcher above. If the result would push
                    // the field past 18 characters, it is cut back to the field's previous length;
                    // for example, a 25-character scan into an empty field leaves the field empty.
                    et_sn.setText(bundle.getString("result"));
                }
                break;
            default:
        }
    }

    /**
     * Activates the device with the server
     */
    private void activateDevice() {
        // Reached only after a device is connected, either through a dialog callback or the
        // already-connected branch, so getGoPlayDevice is expected to describe that device.
        LogUtil.debug("-----" + MyApplication.getInstance().getGoPlayDevice().getSerialNumber());
        if (NetworkUtil.isNetworkConnected(this)) {
            List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
            params.add(new BasicNameValuePair("from", "exampleapp"));
            // device_id comes from the connected device, while sn below is the trimmed text from
            // the input field; the server receives both.
            params.add(new BasicNameValuePair("device_id", MyApplication.getInstance().getGoPlayDevice().getSerialNumber()));
            // regTime is the current time, formatted by DateUtils at the moment of the request.
            params.add(new BasicNameValuePair("regTime", DateUtils.formatDateTime(DateUtils.currentTimeMillis())));
            params.add(new BasicNameValuePair("sn", et_sn.getText().toString().trim()));
            HttpHelper.requestAsync(activateUrl, params, new HttpHelper.ResponseCallback() {
                @Override
                public void responseBack(final String response) {
                    // A null response is dropped without any message to the user.
                    if (response != null) {
                        map = JsonUtil.parseJsonToMap(response);
                        // The reply's code picks the outcome: 1 is success, 0 and 4034 show an
                        // error toast, 4010 and 4018 are only logged, and any other code does
                        // nothing.
                        switch ((int) map.get("code")) {
                            case 1:

                                // The serial and the activated flag are saved before navigating
                                // away, so they are already stored when the next screen starts.
                                PrefUtil.putString(mContext, "isSNNumber", et_sn.getText().toString().trim());
                                PrefUtil.putBoolean(mContext, AppConfig.SN_ACTIVATED, true);
                                LogUtil.debug("记录值：" + PrefUtil.getBoolean2(mContext, AppConfig.SN_ACTIVATED, false));
                                LogUtil.debug("成功的SN值：" + PrefUtil.getString2(mContext, "isSNNumber", ""));

                                // A device firmware version that differs from
                                // getDevice_New_Version leads to the update screen. If the device
                                // reports an empty version, only a toast is shown instead.
                                if (!MyApplication.getInstance().getDevice_New_Version().equals(MyApplication.getInstance().getGoPlayDevice().getFirmwareVersion())) { //需要升级
                                    if (TextUtils.isEmpty(MyApplication.getInstance().getGoPlayDevice().getFirmwareVersion())) {   //版本号为空时
                                        ToastUtil.showToast(FirstGetSerialNumberActivity.this, R.string.device_hao);
                                    } else {
                                        startActivity(new Intent(FirstGetSerialNumberActivity.this, DeviceUpdateActivity.class));
                                    }

                                } else {
                                    startActivity(new Intent(FirstGetSerialNumberActivity.this, MainActivity.class));
                                }
                                // Runs on every success path, including the empty-firmware toast,
                                // so this screen always closes once activation succeeds.
                                FirstGetSerialNumberActivity.this.finish();
                                break;
                            case 0:
                                LogUtil.debug("激活失败");
                                ToastUtil.showToast(FirstGetSerialNumberActivity.this, R.string.firset_get_serial_number_txt_error);
                                break;
                            case 4034:
                                LogUtil.debug("无效的S/N号");
                                ToastUtil.showToast(FirstGetSerialNumberActivity.this, R.string.firset_get_serial_number_txt_error);
                                break;
                            case 4010:
                                LogUtil.debug("设备号缺失");
                                break;
                            case 4018:
                                LogUtil.debug("sn号缺失");
                                break;
                        }

                    }
                }
            });
        } else {
            ToastUtil.showToast(this, R.string.device_net_work);
        }
    }

}
