/*
 * Feedback form that checks what the user typed and posts it to the server. A text watcher keeps
 * the feedback text at maxLength characters. The submit button runs updateFeelBack, which checks
 * that both fields are filled. It then checks the contact as a phone number when NetworkUtil
 * reports a Chinese operator, or as an email otherwise. Only after that does upfeelback post the
 * stored contact and feedback text through the shared DownloadManager. A successful upload sets
 * sent to 1, and later submits then only show a toast.
 */
package com.selbefen.go_play.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.selbefen.go_play.R;
import com.selbefen.go_play.activity.core.BaseActivity;
import com.selbefen.go_play.activity.core.MyApplication;
import com.selbefen.go_play.broadcastReceiver.BleReceiver;
import com.selbefen.go_play.download.DownloadManager;
import com.selbefen.go_play.download.DownloadRequestCallBack;
import com.selbefen.go_play.util.LanguageUtils;
import com.selbefen.go_play.util.LogUtil;
import com.selbefen.go_play.util.NetworkUtil;
import com.selbefen.go_play.util.ToastUtil;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;

import java.io.File;

/**
 * 意见与建议页面
 */
public class OpinionActivity extends BaseActivity {
	private WebView mAdvice;
	private EditText met_fankui, met_fangshi;
	private TextView mtv_shuzi;
	private Button mbt_submit;
	/**
	 * Set in onTextChanged and read in afterTextChanged, so the length limit is tested against the
	 * text just as it was changed.
	 */
	private CharSequence temp; // 监听前的文本
	private String feedbackText;
	private int selectionStart;
	private int selectionEnd;
	private String contact;
	/**
	 * Character limit for the feedback field, checked in afterTextChanged.
	 */
	private int maxLength = 70;
	private TextView mtv_shengyu;
	/**
	 * Stays 0 until an upload succeeds; once it is 1, the submit button only shows the success
	 * toast and sends nothing.
	 */
	private int sent;
	/**
	 * Sent as the "type" form field: "0" when LanguageUtils reports Chinese, "1" otherwise.
	 */
	private String type;
	private ProgressDialog pdweb;
	private DownloadManager downloadManager;
	private String md5;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_opinion_web);
		// The manager is taken from the application object before init, so upfeelback uses the
		// same instance for the upload.
		downloadManager = MyApplication.getInstance().getDownloadManager();
		init();
	}

	@Override
	public void init() {
		met_fankui = findViewById(R.id.et_fankui);
		met_fangshi = findViewById(R.id.et_fangshi);
		// The contact hint follows the same operator check that updateFeelBack uses to choose
		// phone or email validation.
		if (NetworkUtil.isChineseOperator(this)){
			met_fangshi.setHint(R.string.modeone);
	    } else {
	    	met_fangshi.setHint(R.string.mode);
	    }
		mtv_shuzi = findViewById(R.id.tv_shuzi);
		mbt_submit = findViewById(R.id.bt_submit);
		mtv_shengyu = findViewById(R.id.tv_shengyu);

		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();

			}
		});

		mbt_submit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (sent == 1) {
					ToastUtil.showToast(OpinionActivity.this, R.string.fellback_succeed);
				}else {
					updateFeelBack();
				}
			}
		});

		met_fankui.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				temp = s;
				LogUtil.error("s=" + s);
				
				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// The log shows the characters remaining, but the counter view below gets the
				// current length.
				LogUtil.error("===========" + (maxLength - s.length()));
				int number = s.length();
				mtv_shengyu.setText("" + number);
				selectionStart = met_fankui.getSelectionStart();
				selectionEnd = met_fankui.getSelectionEnd();
				// Past the limit, it removes the character just before the cursor, together with
				// any selected range. It then writes the text back and puts the cursor back where
				// it was.
				if (temp.length() > maxLength) {
					s.delete(selectionStart - 1, selectionEnd);
					int tempSelection = selectionStart;
					// setText fires this watcher again, but by then the text is one character
					// shorter, so the trim only repeats while it is still over the limit.
					met_fankui.setText(s);
					met_fankui.setSelection(tempSelection);
				}

			}
		});
		if (LanguageUtils.isChinese(this)){
			type = "0";
		}else {
			type = "1";
		}
	}

	private void updateFeelBack (){
		// Both values are trimmed and stored in fields, because upfeelback reads contact and
		// feedbackText from here rather than taking them as arguments.
		contact = met_fangshi.getText().toString().trim();
		feedbackText = met_fankui.getText().toString().trim();
		LogUtil.error("phone"+ contact);
		// Both the trimmed feedback and the trimmed contact must be non-empty before the contact
		// format is checked.
		if (!TextUtils.isEmpty(feedbackText) && !TextUtils.isEmpty(contact)) {
			// The phone and email branches both show R.string.isphone when the contact fails
			// validation.
			if (NetworkUtil.isChineseOperator(this)){
				if (LanguageUtils.isValidPhone(contact)) {
					LogUtil.error("temp---------" + temp);
					LogUtil.error("手机号" + contact);
					upfeelback();
				}else {
					ToastUtil.showToast(this, R.string.isphone);
				}
		    } else {
		    	if (LanguageUtils.isValidEmail(contact)) {
		    		LogUtil.error("temp---------" + temp);
		    		LogUtil.error("邮箱" + contact);
		    		upfeelback();
		    	}else {
					ToastUtil.showToast(this, R.string.isphone);
				}
		    }
		}else {
			ToastUtil.showToast(this, R.string.isnull);
		}
	
	}

	/**
	 * 用户意见反馈
	 */
	private void upfeelback() {
		String url = MyApplication.getInstance().getfeel_back();
		// The form fields are from, connection (the contact), content (the feedback) and type (the
		// language code).
		RequestParams params = new RequestParams();
		params.addBodyParameter("from", "1gospaceapp");
		params.addBodyParameter("connection", contact);
		params.addBodyParameter("content", feedbackText);
		params.addBodyParameter("type", type);

		try {
			downloadManager.addUpload(url, params,
					new DownloadRequestCallBack() {
						@Override
						public void onStart() {
							super.onStart();
						}

						@Override
						public void onCancelled() {
							super.onCancelled();
						}

						@Override
						public void onLoading(long total, long current,
								boolean isUploading) {
							super.onLoading(total, current, isUploading);
							// Percent of bytes sent so far: for example, 512 of 2048 gives 25.0,
							// which becomes 25 when cast.
							double percent = (double) current / total * 100;
							int per = (int) percent;
							LogUtil.error("uploaimage - :" + per);
						}

						@Override
						public void onSuccess(ResponseInfo<File> responseInfo) {
							super.onSuccess(responseInfo);
							ToastUtil.showToast(OpinionActivity.this, R.string.upload_fellback_succeed);
							// Blocks repeat submits from this screen; the flag is not saved, so a
							// new instance of the activity starts at 0 again.
							sent = 1;
							LogUtil.error("成功");

						}

						@Override
						public void onFailure(HttpException error, String msg) {
							super.onFailure(error, msg);
							ToastUtil.showToast(OpinionActivity.this, R.string.upload_fellback_fail);
							LogUtil.error("失败");
						}
					});
		} catch (DbException e) {
			// A DbException from queuing the upload is only printed, and the user gets no toast.
			e.printStackTrace();
		}

	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Registers this screen with BleReceiver while it is in the foreground, and onPause clears
		// it again.
		BleReceiver.setContext(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		BleReceiver.clearContext(this);

	}

}
