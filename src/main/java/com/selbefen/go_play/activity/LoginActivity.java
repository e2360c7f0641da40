/*
 * Runs a registration screen that also activates the device once when it opens. onCreate reads the
 * serial from the launching intent, saves it to preferences, and uses the operator check in
 * isInChina to choose the phone path or the email path. onClick handles skipping, country picking
 * (a sub-activity whose result arrives in onActivityResult), a sex-choice dialog, sending a
 * verification code and submitting the registration. Sending a code starts a two-minute
 * CountDownTimer that posts to a Handler, and the Handler updates the code button. The three
 * request callbacks all write to the shared map field, and a successful registration saves the
 * login data to preferences and finishes.
 */
package com.selbefen.go_play.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selbefen.go_play.R;
import com.selbefen.go_play.activity.core.BaseActivity;
import com.selbefen.go_play.activity.core.MyApplication;
import com.selbefen.go_play.constants.AppConfig;
import com.selbefen.go_play.util.DateUtils;
import com.selbefen.go_play.util.HttpHelper;
import com.selbefen.go_play.util.JsonUtil;
import com.selbefen.go_play.util.LanguageUtils;
import com.selbefen.go_play.util.LogUtil;
import com.selbefen.go_play.util.NetworkUtil;
import com.selbefen.go_play.util.PrefUtil;
import com.selbefen.go_play.util.ToastUtil;
import com.selbefen.go_play.widget.ShowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Holds the parsed reply of whichever of the three requests answered last, since each callback
     * overwrites it. Outside a callback it does not point to any particular reply.
     */
    private Map<String, Object> map;
    /**
     * Written only by the registration callback. The code-request and activation callbacks each
     * use a local variable with the same name.
     */
    private int code;
    /**
     * Used by both code buttons; registerUrl is used by the finish button, and activateUrl only by
     * activateDevice.
     */
    private String getCodeUrl = "https://api.example/index.php?s=/Api/User/getVerify/";
    private String registerUrl = "https://api.example/index.php?s=/Api/User/register/";
    private String activateUrl = "https://api.example/index.php?s=/Api/User/recordDevice";
    private EditText phoneEd; //手机号
    private EditText codeEd;
    private EditText username;
    private EditText code_email_Ed; //邮箱号
    private Button ok, mJump; //登录
    private Button btn_code, btn_email_code; // 验证码
    private Context mContext;
    private RelativeLayout mChooseCountrys, select_sex; // 国家选择、性别选择
    private RelativeLayout rl_code_email, rl_code_phone; // 邮箱或手机布局
    private TextView mChooseCountry, mSex; // 选择的国家、性别框显示内容
    private CheckBox ck_protocol;

    private String phone;
    private String email;
    private String verify;
    private TextView tv_SNN;
    /**
     * Stored without the plus sign and sent as the prefix of the "mobile" value, for example "86
     * 5551234".
     */
    private String countryCode = "86"; // 当前所在的国家（默认是中国）
    private String countryAbbr = "CN";
    /**
     * Set to the login_china string in init and replaced by the country picker. It is sent as the
     * "country" parameter on registration.
     */
    private String countryName ="";

    /**
     * Set in onCreate from the operator check and never changed afterwards. It decides which
     * input, button and toast every later step uses.
     */
    private boolean isInChina = true; // 当前是否在中国
    /**
     * Changed only by the sex dialog's radio listeners. On success it decides the stored "gender"
     * pref, while the "sex" request parameter comes from getSexCode reading the label text.
     */
    private boolean isMan = true;
    private ProgressDialog registerProgress;
    /**
     * getStringExtra returns null when the "result" extra is absent, so after onCreate this can be
     * null even though it starts as "".
     */
    private String sn= "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.use_register_gopaly);
        // The serial comes from the intent that opened this screen.
        sn = getIntent().getStringExtra("result");
        // Saved under "isSNNumber" so the registration request can read it back later through
        // PrefUtil.getString2.
        PrefUtil.putString(mContext, "isSNNumber", sn);
        LogUtil.error("sn序列号" + sn);
        isInChina = NetworkUtil.isChineseOperator(this);
        registerProgress = new ProgressDialog(this);
        registerProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // The spinner cannot be cancelled by the user, so only the registration callback's dismiss
        // calls can close it.
        registerProgress.setCancelable(false);
        registerProgress.setMessage(getString(R.string.device_registered));
        // Only one contact layout stays visible. Phone numbers are used on Chinese operators and
        // email addresses everywhere else.
        if (isInChina) {
            rl_code_email.setVisibility(View.GONE);
        } else {
            rl_code_phone.setVisibility(View.GONE);
        }
        // Activation is sent every time this activity is created, whether or not the user
        // registers.
        activateDevice(); // 运行激活设备方法
    }

    @Override
    protected void init() {
        // Kept for the preference and toast calls inside the async callbacks.
        this.mContext = this;

        //初始化控件
        mChooseCountrys = findViewById(R.id.login_country_next);
        mChooseCountry = findViewById(R.id.user_register_goplay_country);

        phoneEd = findViewById(R.id.user_register_goplay_phone_number);
        codeEd = findViewById(R.id.user_register_goplay_code);
        username = findViewById(R.id.user_register_goplay_name); // 用户昵称
        ok = findViewById(R.id.login_finish);// 完成
        mJump = findViewById(R.id.bt_jump);//跳过
        btn_code = findViewById(R.id.user_register_goplay_phone_next_code); // 获取手机验证码
        mSex = findViewById(R.id.user_register_goplay_sex); // 性别
        select_sex = findViewById(R.id.user_register_goplay_sex_next); // 性别选择
        btn_email_code = findViewById(R.id.user_register_goplay_email_next_code); // 获取邮箱验证码
        code_email_Ed = findViewById(R.id.user_register_goplay_email_number);
        rl_code_email = findViewById(R.id.user_register_goplay_email_rl);
        rl_code_phone = findViewById(R.id.user_register_goplay_phone_rl);
        ck_protocol = findViewById(R.id.user_register_goplay_app_protocol);

        // 国家区号
        mChooseCountry.setText(getResources().getString(R.string.login_country_name) + "(" + "+" + countryCode + ")");
        //得到验证码
        btn_code.setOnClickListener(this);
        //完成
        ok.setOnClickListener(this);
        //跳过
        mJump.setOnClickListener(this);
        //国家选择
        mChooseCountrys.setOnClickListener(this);

        select_sex.setOnClickListener(this);
        // Default country value sent on registration if the user never opens the picker.
        countryName = getString(R.string.login_china);
        btn_email_code.setOnClickListener(this);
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
    protected void onStop() {
        super.onStop();

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bt_jump: // 跳过
                // Skipping opens the main screen and closes this one without sending any
                // registration.
                startActivity(new Intent(this, MainActivity.class));
                finish();
                break;
            case R.id.login_country_next:
                //点击下一页按钮选择国家
                startActivityForResult(new Intent(this, ChooseCountrysActivity.class), 12);
                break;
            case R.id.user_register_goplay_sex_next:
                //点击选择性别
                final ShowDialog showDialog = new ShowDialog(this, R.style.mySexSelectionDialog,
                        R.layout.sex_selection_dialog_layout);
                showDialog.show();
                final RelativeLayout manRow = showDialog.findViewById(R.id.sex_selection_man_rl);
                final RelativeLayout womanRow = showDialog.findViewById(R.id.sex_selection_woman_rl);
                final RadioButton rb_man = showDialog.findViewById(R.id.sex_selection_man);
                final RadioButton rb_woman = showDialog.findViewById(R.id.sex_selection_woman);
                // Presets the radio buttons from the current label text. Any text other than the
                // man string, including a label that was never set, checks the woman button.
                if (getString(R.string.login_sex_man).equals(mSex.getText().toString())) {
                    rb_man.setChecked(true);
                    rb_woman.setChecked(false);
                } else {
                    rb_man.setChecked(false);
                    rb_woman.setChecked(true);
                }

                // Tapping anywhere on a row clicks its radio button, which then fires the check
                // listeners below.
                manRow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        rb_man.performClick();
                    }
                });
                womanRow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        rb_woman.performClick();

                    }
                });

                // The check listeners are added after the preset above, so presetting does not
                // dismiss the dialog. A real choice sets the label and isMan, unchecks the other
                // button and closes the dialog.
                rb_man.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            mSex.setText(R.string.login_sex_man);
                            rb_woman.setChecked(false);
                            isMan = true;
                            showDialog.dismiss();
                        }
                    }
                });
                rb_woman.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            mSex.setText(R.string.login_sex_woman);
                            rb_man.setChecked(false);
                            isMan = false;
                            showDialog.dismiss();
                        }
                    }
                });

                // Whenever the dialog closes, the label is rewritten from rb_man. isMan is left as
                // it was when the dialog closes without a choice.
                showDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (rb_man.isChecked()) {
                            mSex.setText(R.string.login_sex_man);
                        } else {
                            mSex.setText(R.string.login_sex_woman);
                        }
                    }
                });
                break;
            // Both code buttons share this branch. Which field is read depends on isInChina, not
            // on which button was pressed.
            case R.id.user_register_goplay_email_next_code:
            case R.id.user_register_goplay_phone_next_code:
                //点击获取验证码
                if (isNetworkAvailable(this)) {
                    List<BasicNameValuePair> params = new ArrayList();
                    // The "type" value 1 is sent the same way for both the phone and email paths.
                    params.add(new BasicNameValuePair("type", "1"));
                    params.add(new BasicNameValuePair("from", "exampleapp"));
                    if (isInChina) {
                        phone = phoneEd.getText().toString();
                        LogUtil.error(phone);
                        if (LanguageUtils.isValidPhone(phone)) {
                            //国家区号
                            params.add(new BasicNameValuePair("mobile", countryCode + " " + phone));
                            LogUtil.error(countryCode);
                        } else {
                            ToastUtil.showToast(this, R.string.login_phone_false);
                            return;
                        }
                    } else {
                        email = code_email_Ed.getText().toString();
                        LogUtil.error(email);
                        if (LanguageUtils.isValidEmail(email)) {
                            params.add(new BasicNameValuePair("email", email));
                        } else {
                            ToastUtil.showToast(this, R.string.login_email_false);
                            return;
                        }
                    }

                    // The reply arrives in the callback later, after this method has already
                    // started the timer.
                    HttpHelper.requestAsync(getCodeUrl, params, new HttpHelper.ResponseCallback() {
                        @Override
                        public void responseBack(final String json) {
                            map = json == null ? null : JsonUtil.parseJsonToMap(json);
                            // No reply, or one without a "code", counts as -1, an unlisted code.
                            // This local shadows the field, which only the registration reply
                            // writes.
                            int code = map != null && map.get("code") != null ? (Integer) map.get("code") : -1;
                            LogUtil.error("code:" + code);
                            // Codes 0 and 4007 are only logged, 4003 and 4008 show a toast, and -1
                            // and any other code are ignored.
                            switch (code) {
                                case 0:
                                    //验证码发送失败
                                    LogUtil.error("验证码发送失败");
                                    break;
                                case 4003:
                                    //验证码频繁获取
                                    if (isInChina) {
                                        ToastUtil.showToast(LoginActivity.this, R.string.login_code_supper);
                                    } else {
                                        ToastUtil.showToast(LoginActivity.this, R.string.login_email_supper);
                                    }
                                    break;
                                case 4007:
                                    //邮箱格式错误
                                    LogUtil.error("邮箱格式错误");
                                    break;
                                case 4008:
                                    ToastUtil.showToast(LoginActivity.this, R.string.loging_get_code_up_max);
                                    break;

                            }
                        }
                    });
                    // The countdown starts as soon as the request is sent, whatever the reply
                    // turns out to be. The handler disables the active code button on each tick.
                    timer.start();
                } else {
                    ToastUtil.showToast(this, R.string.device_net_work);
                }

                break;
            case R.id.login_finish:
                //完成本次登录
                if (isNetworkAvailable(this)) {
                    // This pref is written before any checks, so it is set even when a check fails
                    // below.
                    PrefUtil.putString(this, "into", "into");
                    verify = codeEd.getText().toString();
                    // Checks run in a fixed order: nickname, then phone or email together with the
                    // code, then the protocol checkbox. The first one that fails shows a toast and
                    // stops.
                    if (TextUtils.isEmpty(username.getText().toString())) {
                        ToastUtil.showToast(this, R.string.loging_nickname_cannot_null);
                        return;
                    }
                    if (isInChina) {
                        // The number is read again from the field here, so it is whatever the
                        // field holds now, not necessarily the number the code was sent to.
                        phone = phoneEd.getText().toString();
                        LogUtil.error("phone:" + phone);
                        if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(verify)) {
                            ToastUtil.showToast(this, R.string.login_must_get_code);
                            return;
                        }
                    } else {
                        email = code_email_Ed.getText().toString();
                        LogUtil.error("email:" + email);
                        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(verify)) {
                            ToastUtil.showToast(this, R.string.login_must_get_code1);
                            return;
                        }
                    }
                    if (!ck_protocol.isChecked()) {
                        ToastUtil.showToast(this, R.string.login_agree_app_protocol_toast);
                        return;
                    }

                    List<BasicNameValuePair> params = new ArrayList();
                    params.add(new BasicNameValuePair("from", "exampleapp"));
                    if (isInChina) {
                        params.add(new BasicNameValuePair("mobile", countryCode + " " + phone));
                    } else {
                        params.add(new BasicNameValuePair("email", email));
                    }
                    params.add(new BasicNameValuePair("verify", verify));
                    //设备号
                    params.add(new BasicNameValuePair("device_id", MyApplication.getInstance().getGoPlayDevice().getSerialNumber()));
                    // Sends 0 for man, 1 for woman or 2 when the label matches neither string.
                    params.add(new BasicNameValuePair("sex", String.valueOf(getSexCode())));
                    params.add(new BasicNameValuePair("country", countryName));
                    params.add(new BasicNameValuePair("uniquestr", LanguageUtils.getUniqueStr(this)));
                    params.add(new BasicNameValuePair("sn", PrefUtil.getString2(mContext, "isSNNumber", "")));//获取保存的sn号
                    params.add(new BasicNameValuePair("nickname",username.getText().toString().trim())); //用户昵称
                    // registerProgress was made non-cancelable in onCreate. Every reply branch
                    // must dismiss it, or the screen stays blocked.
                    registerProgress.show();
                    HttpHelper.requestAsync(registerUrl, params, new HttpHelper.ResponseCallback() {
                        @Override
                        public void responseBack(final String json) {

                            map = json == null ? null : JsonUtil.parseJsonToMap(json);
                            // A missing reply or a reply without "code" gives -1, which falls to
                            // the default branch so the spinner still closes.
                            code = map != null && map.get("code") != null ? (Integer) map.get("code") : -1;
                            LogUtil.error("code:" + code);
                            switch (code) {
                                case 0:
                                    if (isInChina) {
                                        ToastUtil.showToast(LoginActivity.this, R.string.login_code_supper);
                                    } else {
                                        ToastUtil.showToast(LoginActivity.this, R.string.login_email_supper);
                                    }
                                    registerProgress.dismiss();
                                    break;
                                case 1:
                                    // 注册成功
                                    timer.cancel();
                                    // The uid and md5 are read from the reply's data through a
                                    // separate parse. Adding "" turns a missing key into the text
                                    // "null".
                                    Map map = JsonUtil.parseDataToMap(json);
                                    String uid = map.get("uid") + "";
                                    String md5 = map.get("md5") + "";
                                    // 记录登录信息.
                                    PrefUtil.putString(mContext, "LoginMd5", md5);
                                    PrefUtil.putString(LoginActivity.this, "uploadUserId", uid);
                                    PrefUtil.putBoolean(mContext, "islogin", true);

                                    // The gender pref follows isMan and is stored as "0" or "1".
                                    if (isMan) {
                                        PrefUtil.putString(mContext, "gender", "0");
                                    } else {
                                        PrefUtil.putString(mContext, "gender", "1");
                                    }
                                    registerProgress.dismiss();
                                    // Closes this screen without starting another one, so the user
                                    // goes back to whatever screen is below it in the task.
                                    finish();
                                    break;
                                case 4001:
                                    //验证码过期
                                    registerProgress.dismiss();
                                    ToastUtil.showToast(LoginActivity.this, R.string.login_code_expired);
                                    break;
                                case 4002:
                                    //验证码错误
                                    registerProgress.dismiss();
                                    ToastUtil.showToast(LoginActivity.this, R.string.login_code_false);
                                    break;
                                case 4004:
                                    //邮箱不能为空
                                    registerProgress.dismiss();
                                    LogUtil.error("邮箱不能为空");
                                    break;
                                case 4005:
                                    //用户名不能重复
                                    registerProgress.dismiss();
                                    ToastUtil.showToast(LoginActivity.this, R.string.loging_nickname_existed);
                                    LogUtil.error("用户名不能重复");
                                    break;
                                case 4006:
                                    //昵称不能长于40字符
                                    registerProgress.dismiss();
                                    ToastUtil.showToast(LoginActivity.this, R.string.loging_nickname_cannot_more_than_40);
                                    LogUtil.error("昵称不能长于40字符");
                                    break;
                                case 4009:
                                    //昵称不能为空
                                    registerProgress.dismiss();
                                    ToastUtil.showToast(LoginActivity.this, R.string.loging_nickname_cannot_null);
                                    LogUtil.error("昵称不能为空");
                                    break;
                                // Covers -1 and any unlisted code, so the spinner never stays up
                                // after a reply arrives.
                                default:
                                    registerProgress.dismiss();
                                    break;
                            }
                        }
                    });

                } else {
                    ToastUtil.showToast(this, R.string.device_net_work);
                }
                break;
        }
    }


    /**
     * 选择国家的页面回调
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the picker's request 12 with result 100 is handled. Any other result keeps the
        // current country.
        if (requestCode == 12 && resultCode == 100) {
            Bundle bundle = data.getExtras();
            countryName = bundle.getString("countryName");
            countryCode = bundle.getString("countryCode");
            // Drops the first character of the picker's code, so "+44" becomes "44" to match the
            // format of the default value.
            countryCode = countryCode.substring(1);
            countryAbbr = bundle.getString("countryAbbr");
            // The label now shows the country abbreviation, for example "GB(+44)", instead of the
            // name shown at start.
            mChooseCountry.setText(countryAbbr + "(" + "+" + countryCode + ")");

        }
    }


    /// 检查是否有已连接的网络
    private boolean isNetworkAvailable(Context context) {
        // Returns true as soon as any network reports CONNECTED. It returns false when there is no
        // manager, no network list, or no connected network.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager != null) {
            NetworkInfo[] infos = manager.getAllNetworkInfo();
            if (infos != null) {
                for (int i = 0; i < infos.length; i++) {
                    if (infos[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }


    /// 获取性别
    private int getSexCode() {
        // The trimmed label is compared with the localized strings, so the result depends on the
        // text the dialog wrote into the label.
        if (getString(R.string.login_sex_man).equals(mSex.getText().toString().trim())) {
            return 0;
        }
        if (getString(R.string.login_sex_woman).equals(mSex.getText().toString().trim())) {
            return 1;
        }
        return 2;
    }

    /**
     * 定时器
     */
    Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                LogUtil.error("msg.obj:" + msg.obj);
                // The tick's obj is the remaining time in milliseconds. Integer division gives
                // whole seconds, so 119500 is shown as "119s".
                long time = (Long) msg.obj;
                if (isInChina) {
                    //如果为中国
                    btn_code.setText(getResources().getString(R.string.login_get_code_again) + String.valueOf((time / 1000)) + "s");
                    // The button stays disabled through every tick, so another code cannot be
                    // requested while the countdown runs.
                    btn_code.setEnabled(false);
                    btn_code.setTextColor(getResources().getColor(R.color.login_phone_number));
                } else {
                    //如果不在中国
                    btn_email_code.setText(getResources().getString(R.string.login_get_code_again) + String.valueOf((time / 1000)) + "s");
                    btn_email_code.setEnabled(false);
                    btn_email_code.setTextColor(getResources().getColor(R.color.login_phone_number));
                }
            } else if (msg.what == 1) {
                // Restores the text, colour and enabled state of the button that isInChina
                // selects.
                if (isInChina) {
                    btn_code.setText(getResources().getString(R.string.login_get_code_again));
                    btn_code.setTextColor(getResources().getColor(R.color.MainActivity_layout_text_pressed));
                    btn_code.setEnabled(true);
                } else {
                    btn_email_code.setText(getResources().getString(R.string.login_get_code_again));
                    btn_email_code.setTextColor(getResources().getColor(R.color.MainActivity_layout_text_pressed));
                    btn_email_code.setEnabled(true);
                }
            }
        }
    };

    // 倒计时器
    CountDownTimer timer = new CountDownTimer(2 * 60 * 1000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            Message msg = Message.obtain();
            msg.what = 0;
            msg.obj = millisUntilFinished;
            handler.sendMessage(msg);
        }

        @Override
        public void onFinish() {
            //结束后重新设置
            handler.sendEmptyMessage(1);
        }
    };


    ///激活设备
    private void activateDevice() {
        // Connectivity here is checked through NetworkUtil, not through isNetworkAvailable as in
        // the click handlers.
        LogUtil.error("-----" + MyApplication.getInstance().getGoPlayDevice().getSerialNumber());
        if (NetworkUtil.isNetworkConnected(this)) {
            List<BasicNameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("from", "exampleapp"));
            params.add(new BasicNameValuePair("device_id", MyApplication.getInstance().getGoPlayDevice().getSerialNumber()));// 设备号
            // regTime is the current time formatted by DateUtils at the moment the request is
            // built.
            params.add(new BasicNameValuePair("regTime", DateUtils.formatDateTime(DateUtils.currentTimeMillis())));
            // Sends the serial from the intent, which may be null.
            params.add(new BasicNameValuePair("sn", sn));
            HttpHelper.requestAsync(activateUrl, params, new HttpHelper.ResponseCallback() {
                @Override
                public void responseBack(String response) {
                    // A null response is dropped without any message to the user.
                    if (response != null) {
                        map = JsonUtil.parseJsonToMap(response);
                        // A reply without "code" gives -1, which matches no case and is ignored.
                        int code = map != null && map.get("code") != null ? (Integer) map.get("code") : -1;
                        switch (code) {
                            case 0: // 激活失败
                                LogUtil.error("激活失败");
                                ToastUtil.showToast(mContext, R.string.firset_get_serial_number_txt_error);
                                break;
                            case 1: // 激活成功
                                // Only code 1 stores the activated flag. Codes 0 and 4034 show the
                                // same error toast, and 4010 and 4018 are only logged.
                                PrefUtil.putBoolean(mContext, AppConfig.SN_ACTIVATED, true);
                                LogUtil.error("记录值：" +PrefUtil.getBoolean2(mContext,AppConfig.SN_ACTIVATED,false));
                                LogUtil.error("成功的SN值：" + PrefUtil.getString2(mContext, "isSNNumber",""));
                                break;
                            case 4010: // 设备号缺失
                                LogUtil.error("设备号缺失");
                                break;
                            case 4018: // sn号缺失
                                LogUtil.error("sn号缺失");
                                break;
                            case 4034: // 无效的S/N号
                                LogUtil.error("无效的S/N号");
                                ToastUtil.showToast(mContext, R.string.firset_get_serial_number_txt_error);
                                break;
                        }
                    }
                }
            });
        } else {
            // With no connection, activation is not retried later on this screen.
            ToastUtil.showToast(this, R.string.device_net_work);
        }
    }

}
