/*
 * Lets the user edit the device's Bluetooth name and sends the new name to the device. The stored
 * name is read from preferences, cut after its first '-', and put in the text field. There a
 * TextWatcher keeps it to at most 7 ASCII characters, and an InputFilter drops a typed space or
 * newline. The back key, the back area and the finish button all call saveNameChanged, which sends
 * two set commands for a changed name and starts a 3-second timeout. A BroadcastReceiver,
 * registered from onCreate until onDestroy, handles connect and disconnect events and the device's
 * reply; on success it stores the name and then drops and reopens the Bluetooth link.
 */
package com.selbefen.go_play.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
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
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.selbefen.go_play.R;
import com.selbefen.go_play.activity.core.BaseActivity;
import com.selbefen.go_play.activity.core.MyApplication;
import com.selbefen.go_play.constants.BleActions;
import com.selbefen.go_play.constants.DeviceCommands;
import com.selbefen.go_play.broadcastReceiver.BleReceiver;
import com.selbefen.go_play.util.BluetoothCommands;
import com.selbefen.go_play.util.LogUtil;
import com.selbefen.go_play.util.PrefUtil;
import com.selbefen.go_play.util.ToastUtil;

import java.io.UnsupportedEncodingException;

public class NameSetActivity extends BaseActivity {
    /**
     * Created once by registerDeviceReceiver (the null check stops a second registration) and
     * unregistered in onDestroy.
     */
    private BleBroadcastReceiver bleBroadcastReceiver;
    /**
     * Trimmed field text from the last save attempt; it becomes the part after "GoP-" in both set
     * commands.
     */
    private String newName;
    private RelativeLayout mback_set;
    private Button mset_finish;
    private EditText met_device_name;
    /**
     * Stored name without the part up to its first '-', so it can be compared with the field text
     * to tell whether anything changed.
     */
    private String currentName;
    /**
     * Field text before the latest edit, set in beforeTextChanged and again after an accepted
     * edit; afterTextChanged measures the inserted length against it.
     */
    private String strBefore;
    /** Where the text of the last change starts, as onTextChanged reports it. */
    private int typedStart;
    /**
     * Showing only while a save waits for the device. The timeout and the reply handler each act
     * only if it is still showing, so whichever comes first dismisses it and the other does
     * nothing.
     */
    private ProgressDialog mSaveProgress;
    private Handler mBleHandler;//蓝牙数据接收
    /**
     * Reset to "\r\n" before each save; on a failed reply the device's ack message is added to it
     * and shown after the failure text.
     */
    private String mErrorString;
    /**
     * Set to 1 by a disconnect broadcast and never cleared in this class, so after one disconnect
     * every later Save shows the disconnect dialog instead of sending.
     */
    private int disconnectSeen;
    private String returnValue;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before the layout is set, so connect, disconnect and reply broadcasts reach
        // the activity for its whole life.
        registerDeviceReceiver();
        setContentView(R.layout.name_set_activity);
        init();
        // Runs bleAckRunnable on the main thread, where the dialogs it shows must be built.
        mBleHandler = new Handler();
        mback_set.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaving by the back area still goes through saveNameChanged, so a changed name
                // is confirmed before the screen closes.
                saveNameChanged();
            }
        });
        mset_finish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveNameChanged();
            }
        });
        // Example: "GoP-Abc" gives indexOf 3 and substring(4), so "Abc". A name with no '-' gives
        // indexOf -1 and substring(0), so it is kept whole. The default "1go-kk" gives "kk".
        currentName= PrefUtil.getString2(this, "BLE_Name", "1go-kk");
        currentName=currentName.substring(currentName.indexOf("-")+1,currentName.length());
        LogUtil.error("mname------"+currentName);
        // This setText runs the TextWatcher too; strBefore is then the empty text, so the name
        // passes the same length and character checks as typed input.
        met_device_name.setText(currentName);
        //让光标在最后一个字符后显示
        met_device_name.setSelection(currentName.length());
    }

    /**
     * 判断字符串中是否包含中文等多字节字符
     *
     * @param str
     *            待校验字符串
     * @return 是否包含多字节字符
     */
    public boolean isCN(String str) {
        // UTF-8 encodes each ASCII character in one byte and every other character in two to four.
        // So the byte count equals the char count only for pure ASCII. Example: "ab中" is 3 chars
        // but 5 bytes, so the result is true. Any accented letter or emoji is rejected as well,
        // not only Chinese.
        boolean flag = false;
        try {
            int bytelength = str.getBytes("UTF-8").length;// 获得当前的编码字节数
            if (bytelength != str.length()) {// 如果获得的字节数大于长度则此字符大于1位有汉字
                flag = true;
            }

        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this is not reached in
            // practice and the result would stay false.
            e.printStackTrace();
        }
        return flag;
    }

    @Override
    protected void init() {
        mback_set = (RelativeLayout) findViewById(R.id.back_sett);
        met_device_name = (EditText) findViewById(R.id.et_device_name);
        mset_finish = (Button) findViewById(R.id.set_finish);

        met_device_name.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
                strBefore = s.toString();
            }
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Kept for afterTextChanged, which uses it as the start of the text to remove.
                typedStart = start;

            }
            public void afterTextChanged(Editable s) {
                // 当前输入框变化前的值与输入框变化之后的值进行比较，大于7为超出限制字符，输入无效。
                if (!s.toString().equals(strBefore)) {
                    int selectionIndex = met_device_name.getSelectionStart();
                    // Positive for an insertion. Example: pasting "xyz" into "Abcdef" at index 3
                    // gives "Abcxyzdef", offset 3 and typedStart 3, so the delete below removes
                    // indexes 3 to 6 and "Abcdef" comes back with the cursor moved from 6 to 3.
                    int offset = s.toString().length() - strBefore.length();
                    LogUtil.error("offset---"+offset);
                    // The limit is 7 characters. The offset characters just typed are cut where
                    // they were typed, and the cursor moves back by the same amount.
                    if (s.toString().length() > 7) {
                        // Example: "Abcdefg" with the cursor at 7 and "h" typed gives typedStart 7
                        // and offset 1. delete(7, 8) restores the seven letters, and the cursor
                        // goes back from 8 to 7.
                        s.delete(typedStart, typedStart + offset);
                        met_device_name.setText(s);
                        met_device_name.setSelection(selectionIndex - offset);
                        ToastUtil.showToast(NameSetActivity.this,R.string.device_write_len);
                    } else if (isCN(s.toString())) {
                        Toast.makeText(NameSetActivity.this, R.string.device_write_cn,Toast.LENGTH_SHORT)
                                .show();
                        s.delete(typedStart, typedStart + offset);
                        met_device_name.setText(s);
                        met_device_name
                                .setSelection(selectionIndex
                                        - offset);
                    } else {
                        // Only an accepted edit advances strBefore; a rejected one leaves it at
                        // the last valid text.
                        strBefore = s.toString();
                        met_device_name.setText(s);
                        met_device_name.setSelection(selectionIndex);
                    }
                }
            }
        });
        // Runs before the TextWatcher sees the change, so a dropped space or newline never reaches
        // afterTextChanged.
        met_device_name.setFilters(new InputFilter[]{filter});

        // Checked once at startup. A disconnect after this point is handled by the
        // BLE_DISCONNECTED branch of the receiver instead.
        if (!MyApplication.getInstance().isGoPlayConnected()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this,
                    R.style.AlertDialog));
            builder.setTitle(getString(R.string.app_name));
            builder.setMessage(getString(R.string.device_setting_disconnect_name));
            builder.setIcon(R.mipmap.ic_launcher);
            // Not cancelable, so the user can only leave through the return button, which closes
            // the screen.
            builder.setCancelable(false);
            builder.setPositiveButton(getString (R.string.dilaog_button_return),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            NameSetActivity.this.finish();
                        }
                    });
            builder.create().show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with clearContext in onPause, so BleReceiver holds this activity only while it is
        // in front.
        BleReceiver.setContext(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerDeviceReceiver() in onCreate. Without it the receiver leaks after the activity is
        // gone.
        unregisterReceiver(bleBroadcastReceiver);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Undoes setContext from onResume before another screen can take the front.
        BleReceiver.clearContext(this);
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the back key never closes the screen directly; saveNameChanged
        // decides whether to close it, and after which dialog.
        saveNameChanged();
    }


    //保存设备名称
    private void saveNameChanged() {
        // trim lets a name of only spaces count as empty. The InputFilter lets them in when pasted
        // together with other text.
        newName = met_device_name.getText().toString().trim();
        LogUtil.error("textble-----" + newName);
        // Empty name: the neutral "yes" button closes without saving, and the positive "no" button
        // only closes the dialog so editing can go on.
        if (TextUtils.isEmpty(newName)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this,
                    R.style.AlertDialog));
            builder.setTitle(getString(R.string.app_name));
            builder.setMessage(getString(R.string.setting_save_name));
            builder.setIcon(R.mipmap.ic_launcher);
            builder.setCancelable(false);
            builder.setNeutralButton(getString(R.string.dilaog_button_yes),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    });
            builder.setPositiveButton(getString (R.string.dilaog_button_no),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            builder.create().show();
        } else if (!newName.equals(currentName)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this,
                    R.style.AlertDialog));
            builder.setTitle(getString(R.string.app_name));
            builder.setMessage(getString(R.string.setting_save_changed));
            builder.setIcon(R.mipmap.ic_launcher);
            builder.setCancelable(false);
            builder.setNeutralButton(getString(R.string.dilaog_button_return),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    });

            builder.setPositiveButton(getString(R.string.dilaog_button_save), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // A disconnect seen earlier blocks sending, and the dialog it shows closes the
                    // screen.
                    if(disconnectSeen==1){
                        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(NameSetActivity.this,
                                R.style.AlertDialog));
                        builder.setTitle(getString(R.string.app_name));
                        builder.setMessage(getString(R.string.device_setting_disconnect_name));
                        builder.setIcon(R.mipmap.ic_launcher);
                        builder.setCancelable(false);
                        builder.setPositiveButton(getString (R.string.dilaog_button_return),
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        NameSetActivity.this.finish();
                                    }
                                });
                        builder.create().show();
                    }else{
                        // This reads the link state at the moment of saving; if the link is down,
                        // askAllowSaveSettingChanged shows its own dialog and returns false.
                        if(askAllowSaveSettingChanged()){
                            mSaveProgress= ProgressDialog.show(NameSetActivity.this,null,getString(R.string.ble_name_dialog));
                            // Posted before the commands go out, so a reply that never comes still
                            // ends in the timeout dialog after 3000 ms.
                            mBleHandler.postDelayed(bleAckRunnable, 3000);
                            mErrorString = "\r\n";


                            // Two set commands carry the same "GoP-" name, and a reply can come
                            // for each one. Whichever reply first finds the progress dialog
                            // showing reports the result; a later one only updates the stored name
                            // and the field.
                            BluetoothCommands.sendCommand(DeviceCommands.cmdSetParam209 + "GoP-" + newName);
                            BluetoothCommands.sendCommand(DeviceCommands.cmdSetParam208 + "GoP-" + newName);
                        }
                    }

                }
            });
            builder.create().show();
        } else {
            // Name unchanged: close with no dialog and send nothing.
            finish();
        }

    }


    //询问保存修改后的设置参数
    private boolean askAllowSaveSettingChanged() {
        // Returns true only when the device is connected. Otherwise it shows a dialog whose button
        // closes the screen, and the caller sends nothing.
        boolean allow = true;
        if (!MyApplication.getInstance().isGoPlayConnected()) {
            allow = false;
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this,
                    R.style.AlertDialog));
            builder.setTitle(getString(R.string.app_name));
            builder.setMessage(getString(R.string.device_setting_disconnect_name));
            builder.setIcon(R.mipmap.ic_launcher);
            builder.setPositiveButton(getString(R.string.dilaog_button_return), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            });
            builder.create().show();
        }
        return allow;
    }

    //超时函数
    private Runnable bleAckRunnable = new Runnable() {
        @Override
        public void run() {
            // If a reply has already dismissed the progress dialog this does nothing, which is why
            // the posted callback does not have to be removed.
            if (mSaveProgress != null && mSaveProgress.isShowing()) {
                mSaveProgress.dismiss();
                String contents = getString(R.string.device_setting_save);
                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(NameSetActivity.this,
                        R.style.AlertDialog));
                builder.setTitle(getString(R.string.app_name));
                builder.setMessage(contents);
                builder.setIcon(R.mipmap.ic_launcher);
                builder.setPositiveButton(getString (R.string.dilaog_button_known),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                builder.create().show();

            }
        }
    };

    //输入框不能输入空格和换行
    private InputFilter filter = new InputFilter() {
        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {
            String text = "";
            // Only a single space or a newline as the whole insertion is dropped. Returning ""
            // replaces the inserted text with nothing, and returning null keeps the input as it
            // is.
            if (source.equals(" ") || source.toString().contentEquals("\n")) {
                ToastUtil.showToast(NameSetActivity.this,R.string.device_write_string);
                return text;
            } else {
                return null;
            }
        }
    };

    // 注册BLE相关广播服务
    private void registerDeviceReceiver() {
        if (bleBroadcastReceiver == null) {
            bleBroadcastReceiver = new BleBroadcastReceiver();
            IntentFilter bleIntentFilter = new IntentFilter();
            bleIntentFilter.addAction(BleActions.bleConnectedAction);
            bleIntentFilter.addAction(BleActions.bleDisconnectedAction);
            bleIntentFilter.addAction(BleActions.bleNameSettingAction);
            bleIntentFilter.addAction(BleActions.infoSystemAction);
            bleIntentFilter.addAction(BleActions.wifiNameSettingAction);
            bleIntentFilter.addAction(BleActions.restartNewAction);

            registerReceiver(this.bleBroadcastReceiver, bleIntentFilter);
        }
    }

    class BleBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String mReturnCode = intent.getStringExtra("returnCode");
            // Editing is re-enabled on reconnect, but disconnectSeen stays 1, so saving stays
            // blocked.
            if (BleActions.bleConnectedAction.equals(action)) {

                met_device_name.setEnabled(true);
            } else if (BleActions.bleDisconnectedAction.equals(action)) {
                disconnectSeen=1;
                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(NameSetActivity.this,
                        R.style.AlertDialog));
                builder.setTitle(getString(R.string.app_name));
                builder.setMessage(getString(R.string.device_setting_disconnect_name));
                builder.setIcon(R.mipmap.ic_launcher);
                builder.setCancelable(false);
                builder.setPositiveButton(getString (R.string.dilaog_button_return),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            NameSetActivity.this.finish();
                        }
                    });
                builder.create().show();
               // Editing is disabled while the link is down; the dialog above can only close the
               // screen.
               met_device_name.setEnabled(false);
            } else if (BleActions.bleNameSettingAction.equals(action) || BleActions.wifiNameSettingAction.equals(action)) {
                String returnValue = intent.getStringExtra("returnValue");
                // Example: "GoP-Abc " becomes "Abc", the same cut that onCreate makes, so the
                // field shows the bare name the device reports.
                returnValue=returnValue.substring(returnValue.indexOf("-")+1,returnValue.length()).trim();
                LogUtil.error("returnCode-----"+mReturnCode);
                LogUtil.error("returnValue----"+returnValue);
                // A null returnCode extra would make this equals call throw.
                if (mReturnCode.equals("0")) {

                    // The "GoP-" prefix is put back so the next onCreate can cut it again the same
                    // way.
                    PrefUtil.putString(NameSetActivity.this,"BLE_Name","GoP-"+returnValue);
                    // Shows the device's own name in the field, and the TextWatcher checks this
                    // text like typed input.
                    met_device_name.setText(returnValue);
                    //让光标在最后一个字符后显示
                    met_device_name.setSelection(returnValue.length());
                    // The success dialog appears only while a save is waiting. A reply that comes
                    // without a pending save only updates the stored name and the field.
                    if (mSaveProgress != null && mSaveProgress.isShowing()) {
                        mSaveProgress.dismiss();
                        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper
                                (NameSetActivity.this, R.style.AlertDialog));
                        builder.setTitle(getString(R.string.app_name));
                        builder.setIcon(R.mipmap.ic_launcher);
                        builder.setCancelable(false);
                        builder.setPositiveButton(getString(R.string.dilaog_button_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Written at once: a queued command would find the link already
                                // closed below.
                                BluetoothCommands.sendRawCommand(DeviceCommands.cmdSetParam108On);
                                // manualDisconnect is set before disconnect is called, and the
                                // link is then disconnected, closed and reconnected in that order
                                // before the screen closes.
                                MyApplication.getInstance().getBluetoothLeService().manualDisconnect=true;
                                MyApplication.getInstance().getBluetoothLeService().disconnect();
                                MyApplication.getInstance().getBluetoothLeService().close();
                                MyApplication.getInstance().getBluetoothLeService().reconnect();
                                dialog.dismiss();
                                finish();
                            }
                        });
                        builder.setMessage(NameSetActivity.this.getString(R.string.set_success));
                        builder.create().show();
                    }
                } else {
                    // A failed reply with no save waiting is ignored.
                    if (mSaveProgress != null && mSaveProgress.isShowing()) {
                        mSaveProgress.dismiss();

                        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(NameSetActivity.this,
                                R.style.AlertDialog));
                        builder.setTitle(getString(R.string.app_name));
                        builder.setIcon(R.mipmap.ic_launcher);
                        builder.setPositiveButton(getString(R.string.dilaog_button_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                finish();

                            }
                        });
                        // mErrorString starts as "\r\n", so the ack message follows the failure
                        // text after a blank line.
                        mErrorString = mErrorString + "\r\n" + BleActions.getAckMessage(getApplicationContext(), R.string.ble_name_set, mReturnCode);
                        builder.setMessage(getString (R.string.set_fails)+mErrorString);
                        builder.create().show();
                        }
                    }

                }
            }
    }

}
