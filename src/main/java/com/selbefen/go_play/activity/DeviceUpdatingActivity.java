/*
 * Moves a firmware upgrade package onto the connected device. Once the device acks that its Wi-Fi
 * is open, the phone joins that network through WifiConnector, uploads the package by FTP and then
 * waits for the device's restart broadcast. Device acks arrive in DeviceRecevier and Wi-Fi results
 * arrive in the ConnectCallback methods. Upload events from the DownloadListener are turned into
 * numbered messages for handler. These paths share mIsWifiOpened, the Wi-Fi dialog views and the
 * 10-second timeout runnable. onCreate registers the receiver before sending cmdSetParam118On, so
 * the ack cannot arrive while nobody is listening.
 */
package com.selbefen.go_play.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selbefen.go_play.R;
import com.selbefen.go_play.activity.core.MyApplication;
import com.selbefen.go_play.constants.BleActions;
import com.selbefen.go_play.constants.DeviceCommands;
import com.selbefen.go_play.download.DownloadListener;
import com.selbefen.go_play.download.DownloadManager;
import com.selbefen.go_play.util.BluetoothCommands;
import com.selbefen.go_play.util.FileUtils;
import com.selbefen.go_play.util.LogUtil;
import com.selbefen.go_play.util.PrefUtil;
import com.selbefen.go_play.util.WifiConnector;
import com.selbefen.go_play.widget.ShowDialog;
import com.selbefen.go_play.widget.ShowDialog;

import java.io.File;

public class DeviceUpdatingActivity extends AppCompatActivity implements WifiConnector.ConnectCallback {

	// 升级包所在的本地路径
	private String mUpgradePackageFile;

	// 升级包分解包所在的路径
	private static String mMainPath = "/GoPlay";
	/**
	 * Combined in delete() into DCIM/GoPlay/upgrades/ under external storage; mMainPath keeps its
	 * leading slash because it is appended straight to the DCIM path.
	 */
	private static String mUpgradePackagePath = "upgrades";

	private Context mContext;

	private TextView wifiMessage;
	private ImageView wifiCancel;
	private CheckBox mWifiTips;
	private CheckBox mUpdatingTips;
	private ProgressBar mUpdateProgress;
	private LinearLayout mProgressLayout;
	private TextView mContentTips1, mContentTips2, mContentTips3;

	/**
	 * Set when the device acks wifiOpenAction and cleared on a wifiCloseAction ack; the failure
	 * dialog's button sends cmdSetParam119On only while it is true.
	 */
	private boolean mIsWifiOpened;
	private DeviceRecevier deviceRecevier;

	private ImageView wifiImage;
	private ShowDialog wifiDialog;
	private WifiConnector mWiFiConnecter;
	private DownloadManager downloadManager;
	private TextView mWifiText;
	private View mLine;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_updatting_layout);
		init();
		registerDeviceReceiver();
		// wifiImage, wifiMessage and wifiCancel are assigned by showWifiDialog(), which runs in this branch,
		// or in the wifiOpenAction branch when the device connected later. That branch, onFailure
		// and message 5 all use them.
		if(MyApplication.getInstance().isGoPlayConnected()){
		showWifiDialog();
		wifiCancel.setVisibility(View.GONE);
		wifiMessage.setText(getString(R.string.go_play_ap_open_wifi));
		BluetoothCommands.sendCommand(DeviceCommands.cmdSetParam118On);
		}
	}

	public void init() {
		mContext = this;
		downloadManager = MyApplication.getInstance().getDownloadManager();
		// getExtras() is dereferenced directly, so the launching intent must carry extras. The
		// same path is uploaded later and deleted once the upload succeeds.
		mUpgradePackageFile = getIntent().getExtras().getString("mUpgradePackageFile");
		LogUtil.error("mUpgradePackageFile : "+mUpgradePackageFile);
		mWifiTips = (CheckBox) findViewById(R.id.update_device_tips_image);
		mWifiText = (TextView) findViewById(R.id.update_wifi);
		mLine = findViewById(R.id.line);
		mUpdatingTips = (CheckBox) findViewById(R.id.update_device_tips_image_1);
		mUpdateProgress = (ProgressBar) findViewById(R.id.progressBar);
		mProgressLayout = (LinearLayout) findViewById(R.id.update_uploading);
		mContentTips1 = (TextView) findViewById(R.id.update_update_progress_1);
		mContentTips2 = (TextView) findViewById(R.id.update_update_progress_2);
		mContentTips3 = (TextView) findViewById(R.id.update_update_progress_3);
		mWiFiConnecter = new WifiConnector(this);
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
		unregisterReceiver(deviceRecevier);
		// Clearing the handler drops the pending Wi-Fi timeout, the 2-second upload starter and
		// any queued upload messages, so none of them touches views after destruction.
		handler.removeCallbacksAndMessages(null);
		if (mWiFiConnecter != null) {
			mWiFiConnecter.stopListening();
		}
		// cmdSetParam119On goes out on the way out only when the device is still connected and
		// reports its Wi-Fi open.
		if(MyApplication.getInstance().isGoPlayConnected()){
			if (MyApplication.getInstance().getGoPlayDevice().isWifiOpen()){
				BluetoothCommands.sendCommand(DeviceCommands.cmdSetParam119On);
			}
		}
	}

	
	/**
	 * Starts the FTP upload and maps the listener's events to handler messages: 1 on start, 2 with
	 * the length on load, 3 on success and 4 on failure; stop() posts nothing. A null or empty
	 * path uploads nothing and posts no message.
	 */
	public void updateDeviceUpgrade(String upgradePackagePath) {
		if (upgradePackagePath != null && !upgradePackagePath.isEmpty()) {
			// The remote name keeps the last slash, e.g. "a/b/pkg.bin" gives "/pkg.bin".
			String upgradePackageName = upgradePackagePath.substring(upgradePackagePath.lastIndexOf("/"));
			LogUtil.error("upgradePackageName : " + upgradePackageName);
			downloadManager.FtpUpload("192.168.8.8", upgradePackagePath, upgradePackageName, new DownloadListener() {
				
				@Override
				public void success(String destinationPath) {
					Message msg = new Message();
					msg.what = 3;
					handler.sendMessage(msg);
				}
				
				@Override
				public void stop() {
				}
				
				@Override
				public void start() {
					Message msg = new Message();
					msg.what = 1;
					handler.sendMessage(msg);
				}
				
				@Override
				public void load(String downloadKey, long fileLength) {
						Message msg = new Message();
						msg.what = 2;
						msg.obj = fileLength;
						handler.sendMessage(msg);
				}

				@Override
				public void fail(String downloadKey, String errorMsge) {
					Message msg = new Message();
					msg.what = 4;
					handler.sendMessage(msg);
				}
			});
		}
	}

	// 删除已下载的文件
	private void delete() {
		// Removes DCIM/GoPlay/upgrades/ by deleting its direct children one by one and then the
		// directory itself, since File.delete() does not remove a non-empty directory.
		String mUpgradePackagePathAll = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
				+ mMainPath + "/";
		mUpgradePackagePathAll = mUpgradePackagePathAll + mUpgradePackagePath + "/";
		File fp = new File(mUpgradePackagePathAll);
		if (fp.isFile()) {
			fp.delete();
		} else if (fp.isDirectory()) {
			File file[] = fp.listFiles();
			if (file == null || file.length == 0) {
				fp.delete();
			} else {
				for (int j = 0; j < file.length; j++) {
					File f = file[j];
					f.delete();
				}
				fp.delete();
			}
		}
	}

	/**
	 * Shows the non-cancelable upload-failure dialog. Its button first sends cmdSetParam119On if
	 * this screen saw the device's Wi-Fi open, then closes the dialog and the activity.
	 */
	public void showDialog() {
		mDialog = new ShowDialog(mContext, R.style.Dialog, R.layout.device_update_p_d_dialog);
		mDialog.show();
		mDialog.setCancelable(false);
		message = (TextView) mDialog.findViewById(R.id.message);
		message.setText(R.string.device_update_upload_fail);
		mDialog.findViewById(R.id.negativeButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mIsWifiOpened) {
					BluetoothCommands.sendCommand(DeviceCommands.cmdSetParam119On);
				}
				mDialog.dismiss();
				finish();
			}
		});
	}

	private ShowDialog mDialog;
	/**
	 * Built on the main thread with no looper argument, so every message, including those from the
	 * upload listener, is handled there.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 1) {
				 // Message 1 counts upload starts in the DUNUM preference.
				 int downNum = PrefUtil.getInt2(mContext,"DUNUM",0);
		            PrefUtil.putInt(mContext, "DUNUM", downNum+1);
			} else if (msg.what == 2) {
				// msg.obj is the boxed long from load(). It passes through a string to an int,
				// e.g. 42L becomes "42" and then 42, which is set directly as progress.
				mUpdateProgress.setProgress(Integer.parseInt(String.valueOf(msg.obj)));
			} else if (msg.what == 3) {
				// Message 3, upload success: the tips appear, the local package and the upgrades
				// folder are deleted, and cmdQueryParam313 is sent. The screen then waits for the
				// restartAction broadcast.
				mContentTips1.setVisibility(View.VISIBLE);
				mContentTips2.setVisibility(View.VISIBLE);
				mContentTips3.setVisibility(View.VISIBLE);
				FileUtils.deleteFile(mUpgradePackageFile);
				BluetoothCommands.sendCommand(DeviceCommands.cmdQueryParam313);
				delete();
			} else if (msg.what == 4) {
				showDialog();
			}else if (msg.what == 5) {
				// Message 5 comes from the 10-second timeout runnable when the Wi-Fi join has not
				// finished; it shows the same failure state as onFailure, including the cancel
				// icon.
				wifiImage.setImageResource(R.drawable.dialog_wifi_disconnect);
				wifiMessage.setText(getString(R.string.wifi_connection_failed));
				wifiCancel.setVisibility(View.VISIBLE);
			}
		}

	};

	private TextView message;

	/**
	 * Each call creates a new non-cancelable dialog and rebinds wifiImage, wifiMessage and
	 * wifiCancel to it; the cancel icon only dismisses the dialog and leaves the activity open.
	 */
	public void showWifiDialog() {
		wifiDialog = new ShowDialog(mContext, R.style.Dialog, R.layout.material_showdialog_2);
		wifiDialog.show();
		wifiDialog.setCancelable(false);

		wifiImage = (ImageView) wifiDialog.findViewById(R.id.image_wifi);
		wifiMessage = (TextView) wifiDialog.findViewById(R.id.message_tips);
		wifiCancel = (ImageView) wifiDialog.findViewById(R.id.cancel);
		wifiCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				wifiDialog.dismiss();
			}
		});

	}

	private void registerDeviceReceiver() {
		// The null check keeps a second call from registering another receiver that onDestroy
		// would not unregister.
		if (deviceRecevier == null) {
			deviceRecevier = new DeviceRecevier();
			IntentFilter filter = new IntentFilter();
			filter.addAction(BleActions.wifiOpenAction);
			filter.addAction(BleActions.wifiCloseAction);
			filter.addAction(BleActions.bleConnectedAction);
			filter.addAction(BleActions.restartAction);
			filter.addAction(BleActions.upgradePackageAvailableAction);
			registerReceiver(deviceRecevier, filter);
		}
	}

	class DeviceRecevier extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			intent.getStringExtra("returnCode");
			if (BleActions.wifiOpenAction.equals(action)) {
				// Device actions take effect only when handleDeviceAck accepts the intent. For
				// wifiOpenAction a missing dialog is created first, because wifiCancel and
				// wifiMessage are used right after.
				if (BleActions.handleDeviceAck(mContext, intent)) {
					if (wifiDialog == null) {
						showWifiDialog();
					}
					// Posted before connect(), so a join that never reports back becomes message 5
					// after 10000 ms; onFailure and a successful onFinished remove it.
					handler.postDelayed(runnable, 10000);
					wifiCancel.setVisibility(View.GONE);
					wifiMessage.setText(getString(R.string.go_play_ap_connect_wifi));
					// Joins the SSID and password held for the connected device, with this
					// activity receiving the results.
					mWiFiConnecter.connect(MyApplication.getInstance().getGoPlayDevice().getWifiSsid(), MyApplication.getInstance().getGoPlayDevice().getWifiPassword(), DeviceUpdatingActivity.this);
					mIsWifiOpened = true;
				}
			} else if (BleActions.wifiCloseAction.equals(action)) {
				if (BleActions.handleDeviceAck(mContext, intent)) {
					mIsWifiOpened = false;
				}
			} else if (BleActions.restartAction.equals(action)) {
				if (BleActions.handleDeviceAck(mContext, intent)) {
					// Runs only once the device acknowledges the upgrade (so the link still carries
					// that ack). The stored serial number and BLE name are dropped, and the service
					// is flagged deviceUpgraded before it is disconnected, closed and reset.
					PrefUtil.remove(mContext,"SerialNumber");
					PrefUtil.remove(mContext, "BLE_Name");
					MyApplication.getInstance().getBluetoothLeService().deviceUpgraded = true;
					MyApplication.getInstance().getBluetoothLeService().disconnect();
					MyApplication.getInstance().getBluetoothLeService().close();
					MyApplication.getInstance().getBluetoothLeService().reset();
					startActivity(new Intent(mContext, DeviceUpdateCompleteActivity.class));
					DeviceUpdatingActivity.this.setResult(3);
					finish();
				} else {
					showDialog();
				}
			} else if (BleActions.bleConnectedAction.equals(action)) {
				// After a BLE reconnect, cmdSetParam118On is sent again so the Wi-Fi step can
				// start over.
				BluetoothCommands.sendCommand(DeviceCommands.cmdSetParam118On);
			} else if (BleActions.upgradePackageAvailableAction.equals(action)) {
				 // VNUM counts every upgradePackageAvailableAction broadcast, whether acked or
				 // not.
				 int vNum = PrefUtil.getInt2(mContext,"VNUM",0);
		            PrefUtil.putInt(mContext, "VNUM", vNum+1);
				if (BleActions.handleDeviceAck(mContext, intent)) {
					// With an ack, cmdSetParam104On is sent; without one, the failure dialog is
					// shown.
					BluetoothCommands.sendCommand(DeviceCommands.cmdSetParam104On);
				} else {
					showDialog();
				}

			}
		}
	}
	/**
	 * Timeout for the Wi-Fi join; it only posts message 5, so the view changes run through
	 * handler.
	 */
	Runnable runnable = new Runnable() {

		@Override
		public void run() {
			handler.sendEmptyMessage(5);
		}
	};

	@Override
	public void onStarted(String SSID) {
		
	}

	@Override
	public void onSuccess(WifiInfo wifiInfo) {
		
	}

	@Override
	public void onFailure() {
		// Cancels the pending timeout so message 5 does not later repeat the same failure display.
		handler.removeCallbacks(runnable);
		wifiImage.setImageResource(R.drawable.dialog_wifi_disconnect);
		wifiMessage.setText(getString(R.string.wifi_connection_failed));
		wifiCancel.setVisibility(View.VISIBLE);
	}

	@Override
	public void onFinished(boolean isSuccess) {
		// A false result does nothing here, since failure is shown by onFailure or the timeout. On
		// success the dialog closes, and after 2000 ms the progress area is revealed and the
		// upload begins.
		if (isSuccess) {
			handler.removeCallbacks(runnable);
			wifiDialog.dismiss();
			handler.postDelayed(new Runnable() {
				public void run() {
					mWifiTips.setChecked(true);
					mWifiText.setSelected(true);
					mLine.setVisibility(View.VISIBLE);
					mProgressLayout.setVisibility(View.VISIBLE);
					updateDeviceUpgrade(mUpgradePackageFile);
				}
			}, 2000);
		}
	}



}
