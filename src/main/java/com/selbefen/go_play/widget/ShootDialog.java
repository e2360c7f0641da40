/*
 * Offers a choice between camera shooting and audio recording in a screen-wide dialog fragment.
 * The camera button secures the camera permission and then the microphone permission, either
 * directly or through onRequestPermissionsResult, before entering the device check; the recorder
 * button enters its device check at once. Both device checks need the app to allow a Bluetooth LE
 * connection. They start the activity when the device is already connected; when it is not and no
 * device name is stored, they open a device dialog whose dismiss callback starts the activity on a
 * successful connection. deviceFlowBusy stops repeated taps from opening a second flow, and
 * onResume/onPause hand the activity to BleReceiver and take it back.
 */
package com.selbefen.go_play.widget;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.selbefen.go_play.R;
import com.selbefen.go_play.activity.CameraActivity;
import com.selbefen.go_play.activity.RecorderActivity;
import com.selbefen.go_play.activity.core.MyApplication;
import com.selbefen.go_play.bluetoothLe.RecordableDeviceDialog;
import com.selbefen.go_play.bluetoothLe.DeviceListDialog;
import com.selbefen.go_play.broadcastReceiver.BleReceiver;
import com.selbefen.go_play.util.LogUtil;
import com.selbefen.go_play.util.PrefUtil;

//拍摄录制二选一 对话框
public class ShootDialog extends DialogFragment {

    /**
     * Set by newInstance, or taken from the host activity in onViewCreated when absent; used for
     * permission checks, intents and the alert builder.
     */
    private Context mContext;

    private ImageButton ib_camera;
    private ImageButton ib_recorder;
    private ImageButton ib_close;

    /**
     * Blocks re-entry into the device flow. It is cleared when a device dialog reports anything
     * but a connection, when a tap opens no device dialog, or when shooting starts.
     */
    private boolean deviceFlowBusy;
    /**
     * Told apart in onRequestPermissionsResult: the camera code leads on to the microphone
     * request, and the microphone code leads on to connectDeviceInCamera.
     */
    private int CAMERA_REQUEST_CODE=198;
    private int RECORDER_REQUEST_CODE=197;
    /**
     * Built the first time a denial needs it and reused afterwards; it is shown only when not
     * already showing.
     */
    private Dialog permissionDialog;
    private long lastTime=0;

    /**
     * The only path that sets mContext directly; STYLE_NO_TITLE with the transparent style gives a
     * dialog without a title bar.
     */
    public static ShootDialog newInstance(Context context){
        ShootDialog shootDialog=new ShootDialog();
        shootDialog.setStyle(DialogFragment.STYLE_NO_TITLE,R.style.myTransparent);
        shootDialog.mContext=context;
        return shootDialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null container, the two-argument inflate returns the layout root unattached; with
        // a non-null one, it attaches the layout and returns the container.
        return inflater.inflate(R.layout.activity_shoot,container);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A dialog the system recreated (e.g. after rotation) did not come through newInstance.
        if (mContext == null) {
            mContext = getActivity();
        }

        ib_camera=(ImageButton) view.findViewById(R.id.shoot_activity_camera);
        ib_recorder=(ImageButton) view.findViewById(R.id.shoot_activity_recorder);
        ib_close=(ImageButton) view.findViewById(R.id.shoot_activity_close);


        ib_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        ib_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askForCameraPermission();
            }
        });

        ib_recorder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connectDeviceInRecorder();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs each time the fragment starts, when the dialog window exists: the width becomes the
        // display width in pixels (1080 on a screen 1080 pixels wide) and the height wraps the
        // content.
        final Dialog dialog=getDialog();
        if(dialog!=null){
            DisplayMetrics dm=new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            dialog.getWindow().setLayout(dm.widthPixels, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // BleReceiver holds this activity only between onResume and onPause, so it does not keep
        // it while the dialog is in the background.
        BleReceiver.setContext(getActivity());
        LogUtil.error("dialog-onResume--isDoubleClick;"+deviceFlowBusy);
    }

    @Override
    public void onPause() {
        super.onPause();
        LogUtil.error("dialog-onPause--isDoubleClick;"+deviceFlowBusy);
        BleReceiver.clearContext(getActivity());
    }

    //连接录音设备检测
    private void connectDeviceInCamera(){
        // Entered only from the permission chain. The outcomes are: BLE connection not allowed, or
        // a device name already stored while not connected, releases the flag and does nothing
        // more; connected goes straight to startShooting; otherwise a device dialog is added and
        // its callback decides.
        if (!deviceFlowBusy){
            deviceFlowBusy = true;
            // GO PLAY 未连接
            if (MyApplication.getInstance().askToAllowBleConnect(getActivity())) {
                if (!MyApplication.getInstance().isGoPlayConnected()) {
                    String bleName = PrefUtil.getString2(getActivity(), "BLE_Name", "");
                    if (TextUtils.isEmpty(bleName)) {
                        // The BLE service's isRecordable flag picks the dialog, DeviceListDialog
                        // when false and RecordableDeviceDialog when true; both are added under
                        // the same fragment tag.
                        if(!MyApplication.getInstance().getBluetoothLeService().isRecordable){
                            FragmentManager fragmentManager= getActivity().getSupportFragmentManager();
                            DeviceListDialog deviceListDialog=DeviceListDialog.newInstance(getActivity(), new DeviceListDialog.DismissCallback() {
                                @Override
                                public void onDialogDismiss(int reason) {
                                    LogUtil.error("reason:"+reason);
                                    // 连接成功
                                    if (DeviceListDialog.RESULT_CONNECTED==reason){
                                        startShooting();
                                    }else {
                                        deviceFlowBusy = false;
                                    }
                                }
                            });
                            // commitAllowingStateLoss lets the dialog be added even after the
                            // activity has saved its state, at the cost of that transaction not
                            // being restored.
                            fragmentManager.beginTransaction().add(deviceListDialog,"Go-Play DeviceList").commitAllowingStateLoss();
                        }else{
                            FragmentManager fragmentManager= getActivity().getSupportFragmentManager();
                            RecordableDeviceDialog deviceDialog=RecordableDeviceDialog.newInstance(getActivity(), new RecordableDeviceDialog.DismissCallback() {
                                @Override
                                public void onDialogDismiss(int reason) {
                                    // 连接成功
                                    if (RecordableDeviceDialog.RESULT_CONNECTED==reason){
                                        LogUtil.error("reason:"+reason);
                                        startShooting();

                                    }else {
                                        deviceFlowBusy = false;
                                    }
                                }
                            });
                            fragmentManager.beginTransaction().add(deviceDialog,"Go-Play DeviceList").commitAllowingStateLoss();
                        }
                    } else {
                        deviceFlowBusy = false;
                    }
                } else {
                    // 相机
                    startShooting();

                }
            } else {
                deviceFlowBusy = false;
            }
        }
    }

    //连接录音设备检测
    private void connectDeviceInRecorder(){
        // Same decision tree as connectDeviceInCamera but ending in startRecording, and reached
        // without any runtime permission check in this class.
        if (!deviceFlowBusy){
            deviceFlowBusy = true;
            // GO PLAY 未连接
            if (MyApplication.getInstance().askToAllowBleConnect(getActivity())) {
                if (!MyApplication.getInstance().isGoPlayConnected()) {
                    String bleName = PrefUtil.getString2(getActivity(), "BLE_Name", "");
                    if (TextUtils.isEmpty(bleName)) {

                        if(!MyApplication.getInstance().getBluetoothLeService().isRecordable){
                            FragmentManager fragmentManager= getActivity().getSupportFragmentManager();
                            DeviceListDialog deviceListDialog=DeviceListDialog.newInstance(getActivity(), new DeviceListDialog.DismissCallback() {
                                @Override
                                public void onDialogDismiss(int reason) {
                                    // 连接成功
                                    if (DeviceListDialog.RESULT_CONNECTED==reason){
                                        startRecording();
                                    }else {
                                        deviceFlowBusy = false;
                                    }
                                }
                            });
                            fragmentManager.beginTransaction().add(deviceListDialog,"Go-Play DeviceList").commitAllowingStateLoss();
                        }else{
                            FragmentManager fragmentManager= getActivity().getSupportFragmentManager();
                            RecordableDeviceDialog deviceDialog=RecordableDeviceDialog.newInstance(getActivity(), new RecordableDeviceDialog.DismissCallback() {
                                @Override
                                public void onDialogDismiss(int reason) {
                                    // 连接成功
                                    if (RecordableDeviceDialog.RESULT_CONNECTED==reason){
                                        startRecording();
                                    }else {
                                        deviceFlowBusy = false;
                                    }

                                }
                            });
                            fragmentManager.beginTransaction().add(deviceDialog,"Go-Play DeviceList").commitAllowingStateLoss();

                        }

                    } else {
                        deviceFlowBusy = false;
                    }
                } else {
                    // 录音
                    startRecording();

                }
            } else {
                deviceFlowBusy = false;
            }
        }
    }

    private void startShooting(){
        // Clears the busy flag, launches CameraActivity with request code 0 and dismisses this
        // dialog.
        deviceFlowBusy = false;
        startActivityForResult(new Intent(mContext, CameraActivity.class),0);
        dismiss();
    }

    private void startRecording(){
        // Launches RecorderActivity without expecting a result and dismisses this dialog.
        startActivity(new Intent(mContext, RecorderActivity.class));
        dismiss();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is read because each request here asks for a single permission. A
        // granted camera result moves on to the microphone, a granted microphone result enters the
        // camera device check, and either denial shows the settings prompt with the matching
        // message.
        if(requestCode==CAMERA_REQUEST_CODE){
            if(grantResults[0]==PackageManager.PERMISSION_GRANTED){
                askForRecorderPermission();
            }else {
                permissionDialog(getString(R.string.camera_permission_set));
            }
        }else if(requestCode==RECORDER_REQUEST_CODE){
            if(grantResults[0]==PackageManager.PERMISSION_GRANTED){
                connectDeviceInCamera();
            }else {
                permissionDialog(getString(R.string.mic_permission_set));
            }
        }
    }

    private void askForCameraPermission(){
        //权限检测
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA)!= PackageManager.PERMISSION_GRANTED){
            requestPermissions(new String[]{Manifest.permission.CAMERA},CAMERA_REQUEST_CODE);
        }

        if(ContextCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA)==PackageManager.PERMISSION_GRANTED){
            askForRecorderPermission();
        }

        // Trace: with camera and microphone both granted, nothing is requested and this check
        // starts the device flow; with the camera granted but the microphone missing, the
        // microphone is requested and the flow resumes from its result.
        if((ContextCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA)==PackageManager.PERMISSION_GRANTED)&&(ContextCompat.checkSelfPermission(mContext, Manifest.permission.RECORD_AUDIO)==PackageManager.PERMISSION_GRANTED)){
            connectDeviceInCamera();
        }
    }

    private void askForRecorderPermission(){
        // Asks only when the microphone is not yet granted; the answer arrives under
        // RECORDER_REQUEST_CODE.
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.RECORD_AUDIO)!= PackageManager.PERMISSION_GRANTED){
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},RECORDER_REQUEST_CODE);
        }
    }


    private void permissionDialog(String message){
        AlertDialog.Builder builder=new AlertDialog.Builder(mContext);
        if(permissionDialog==null){
            // Not cancelable, so the user must choose: the negative button closes this whole
            // choice dialog, because dismiss() here is the fragment's; the positive button closes
            // only the alert and opens the app's settings page.
            permissionDialog=builder.setCancelable(false).setMessage(message).setNegativeButton(R.string.dilaog_button_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dismiss();
                }
            }).setPositiveButton(R.string.PersonalFragment_set, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    startAppSettings();
                }
            }).create();
        }
        if(!permissionDialog.isShowing()){
            permissionDialog.show();
        }
    }

    private void startAppSettings(){
        Intent intent=new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package: URI points the settings screen at this app's own details page.
        intent.setData(Uri.parse("package:"+ mContext.getPackageName()));
        startActivity(intent);
    }

}
