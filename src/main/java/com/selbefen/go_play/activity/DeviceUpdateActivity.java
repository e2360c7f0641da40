/*
 * Shows the connected device's firmware version and the release notes for a newer one, downloads
 * the upgrade package and hands it to DeviceUpdatingActivity. onCreate runs the setup steps in a
 * fixed order: it binds views and sends Bluetooth queries, restores the progress bar, shows the
 * version, loads the notes, wires the clicks and registers a receiver for device replies. That
 * receiver fills in the battery level, disk space and charging state, which decide later whether a
 * low-battery dialog appears before installing. A download goes through the shared
 * DownloadManager, and its callbacks update the progress views and the isLoading flag that the
 * back handlers read.
 */
package com.selbefen.go_play.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selbefen.go_play.R;
import com.selbefen.go_play.activity.core.MyApplication;
import com.selbefen.go_play.constants.BleActions;
import com.selbefen.go_play.constants.DeviceCommands;
import com.selbefen.go_play.download.DownloadInfo;
import com.selbefen.go_play.download.DownloadManager;
import com.selbefen.go_play.download.DownloadRequestCallBack;
import com.selbefen.go_play.util.AppUpdater;
import com.selbefen.go_play.util.BluetoothCommands;
import com.selbefen.go_play.util.DeviceUtils;
import com.selbefen.go_play.util.FileUtils;
import com.selbefen.go_play.util.HttpHelper;
import com.selbefen.go_play.util.JsonUtil;
import com.selbefen.go_play.util.LanguageUtils;
import com.selbefen.go_play.util.LogUtil;
import com.selbefen.go_play.util.ParseUtils;
import com.selbefen.go_play.util.PrefUtil;
import com.selbefen.go_play.util.SDCardHelper;
import com.selbefen.go_play.widget.ShowDialog;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;

public class DeviceUpdateActivity extends AppCompatActivity {
    private RelativeLayout mBack, downloadBtn_rl, progressbar_rl;
    private TextView mDeviceVersion, content, content1, content2, content3, progressbar_txt, message;
    private Button mDownLoadbtn;
    private ProgressBar mDownLoadProgress;
    private DownloadManager downloadManager;
    /**
     * True from a download's onStart until its success, failure or cancel callback; while true,
     * back stops downloads instead of closing the screen.
     */
    private boolean isLoading;
    private String mNewVersion, mDescription, mDeviceSize, mDownloadUrl;
    private Context mContext;
    /**
     * Path of the last fully downloaded package, restored from preferences in init and replaced in
     * the download success callback.
     */
    private String mUpgradePackageFile;
    /**
     * Last percentage reported by the download, so a restarted download shows it before new
     * progress arrives.
     */
    private int mCurrentProgress;
    /**
     * Filled only by the battery broadcast; it stays 0 until a reply arrives, which counts as low
     * in showBatteryOrDiskspace.
     */
    private int deviceBatteryPower;
    /**
     * Set from disk-space replies and only logged.
     */
    private String deviceDiskSpace;
    private DeviceRecevier deviceRecevier;
    /**
     * Set by battery code "3" or a USB state of "1"; lets a battery under 50% skip the warning.
     */
    private boolean isCharge;
    private File mThemeCacheDir;
    /**
     * The low-battery dialog; its message view is stored in the message field so
     * showBatteryOrDiskspace can set the text after creating it.
     */
    private ShowDialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_update_layout);
        init();
        getDownloadProgress();
        setDeviceVersion();
        getContent();
        listener();
        registerDeviceReceiver();

    }

    /*
     * 界面初始化
     */
    public void init() {
        mContext = this;
        // One DownloadManager shared through the application, so stopAllDownload here affects
        // every download it holds.
        downloadManager = MyApplication.getInstance().getDownloadManager();
        // Null when no package was ever downloaded; the click handler then goes straight to a
        // fresh download.
        mUpgradePackageFile = PrefUtil.getString2(mContext, "lastDevicePackageName", null);
        mBack = findViewById(R.id.back);
        downloadBtn_rl = findViewById(R.id.device_update_layout_rl_download);
        progressbar_rl = findViewById(R.id.device_update_layout_rl_download_progressbar);
        mDeviceVersion = findViewById(R.id.device_update_version);
        content = findViewById(R.id.device_update_content);
        content1 = findViewById(R.id.device_update_content_1);
        content2 = findViewById(R.id.device_update_content_2);
        content3 = findViewById(R.id.device_update_content_3);
        progressbar_txt = findViewById(R.id.downLoad_progress_tv);
        mDownLoadbtn = findViewById(R.id.download_btn);
        mDownLoadProgress = findViewById(R.id.progressBar);

        // Both queries are sent at startup so their replies can reach DeviceRecevier; that
        // receiver is only registered at the end of onCreate, after this call.
        BluetoothCommands.sendCommand(DeviceCommands.cmdQueryParam306);
        BluetoothCommands.sendCommand(DeviceCommands.cmdQueryParam307);

    }

    /*
     * 控件监听
     */
    public void listener() {
        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // During a download the first press only stops it; the download callbacks clear
                // isLoading, and a later press then closes the screen.
                if (!isLoading) {
                    finish();
                } else {
                    try {
                        downloadManager.stopAllDownload();
                    } catch (DbException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        mDownLoadbtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Installs straight away only when a stored package still exists on disk and its
                // MD5 matches the expected one. In every other case the log is uploaded and a
                // fresh download starts.
                if (mUpgradePackageFile != null) {
                    if (FileUtils.fileExists(mUpgradePackageFile)) {
                        if (compareMd5(mUpgradePackageFile)) {
                            LogUtil.error("mUpgradePackageFile:" + mUpgradePackageFile);
                            // md5StartActivity checks the MD5 again, so this path hashes the file
                            // twice and raises the VNUM counter by two.
                            md5StartActivity(mUpgradePackageFile);
                        } else {
                            uploadLog();
                            // downloadUpdatePackage hides the button and shows the progress bar
                            // before it knows whether the start worked, so a false result has to
                            // swap them back here.
                            if (!downloadUpdatePackage(mDownloadUrl)) {
                                progressbar_rl.setVisibility(View.GONE);
                                downloadBtn_rl.setVisibility(View.VISIBLE);
                            }
                        }
                    } else {
                        uploadLog();

                        if (!downloadUpdatePackage(mDownloadUrl)) {
                            progressbar_rl.setVisibility(View.GONE);
                            downloadBtn_rl.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    uploadLog();

                    if (!downloadUpdatePackage(mDownloadUrl)) {
                        progressbar_rl.setVisibility(View.GONE);
                        downloadBtn_rl.setVisibility(View.VISIBLE);
                    }
                }

            }

        });

    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed runs first, so the screen closes even while a download is active;
        // the else branch then also stops all downloads.
        super.onBackPressed();
        if (!isLoading) {
            finish();
        } else {
            try {
                downloadManager.stopAllDownload();
            } catch (DbException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 去比较md5
     */
    public void md5StartActivity(String mUpgradePackageFile) {
        // On a match the package path goes to DeviceUpdatingActivity with request code 0, which
        // onActivityResult checks. On a mismatch the file is deleted after the warning dialog
        // appears, so the next click downloads it again.
        if (compareMd5(mUpgradePackageFile)) {
            LogUtil.error("mUpgradePackageFile:" + mUpgradePackageFile);
            Intent intent = new Intent(mContext, DeviceUpdatingActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("mUpgradePackageFile", mUpgradePackageFile);
            intent.putExtras(bundle);
            startActivityForResult(intent, 0);
        } else {
            md5Dialog();
            FileUtils.deleteFile(mUpgradePackageFile);
        }
    }

    /*
     * 进行md5 比较
     */

    public boolean compareMd5(String fileName) {
        // Hashes the file on disk and compares it with the MD5 the application holds for the
        // newest version. Each call also adds one to the VNUM preference, whether or not the
        // hashes match.
        String createMd5 = FileUtils.getFileMd5(new File(fileName));
        String md5 = MyApplication.getInstance().getDevice_New_Version_Md5();
        LogUtil.error("md5:" + md5 + ", createMd5:" + createMd5);
        int count = 0;
        count = PrefUtil.getInt2(mContext, "VNUM", 0);
        PrefUtil.putInt(mContext, "VNUM", count + 1);

        // The expected value is the receiver of equals, so this call needs a non-null MD5 from the
        // application.
        if (md5.equals(createMd5)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Leaving the screen stops every download held by the shared manager, so a download
            // does not keep running in the background from this screen.
            downloadManager.stopAllDownload();
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /*
     * 设置当前版本
     */

    public void setDeviceVersion() {
        String versionstr = MyApplication.getInstance().getGoPlayDevice().getFirmwareVersion();
        // When the version is not yet known, a 311 query is sent instead; the receiver shows the
        // version when the reply arrives.
        if (versionstr == null) {
            BluetoothCommands.sendCommand(DeviceCommands.cmdQueryParam311);
        } else {
            mDeviceVersion.setText(getResources().getString(R.string.device_update_text_2) + versionstr);
        }

    }

    /*
     * 设置progress 的值
     */
    public void getDownloadProgress() {
        if (mUpgradePackageFile != null) {
            if (FileUtils.fileExists(mUpgradePackageFile)) {
                // A package on disk means a completed earlier download, so the bar starts full
                // instead of at 0.
                mDownLoadProgress.setProgress(100);
            }
        }
    }

    /*
     * 读取保存的升级内容，没有则从网络获取
     */
    public void getContent() {
        mNewVersion = MyApplication.getInstance().getDevice_New_Version();
        // The defaults are empty strings, so a missing preference reads as "" and takes part in
        // the all-empty test below.
        mDownloadUrl = PrefUtil.getString2(mContext, "Device_DownloadUrl", "");
        mDescription = PrefUtil.getString2(mContext, "DEVICE_Description", "");
        mDeviceSize = PrefUtil.getString2(mContext, "DEVICE_DeviceSize", "");
        LogUtil.error(mDownloadUrl + "， mDescription:" + mDescription + "， mDeviceSize:" + mDeviceSize);
        setContent(mNewVersion, mDescription, mDeviceSize);
        // Only when the URL, notes and size are all unset are the notes fetched from the server;
        // getDeviceLastVersion then replaces mDownloadUrl and mDeviceSize.
        if (mDownloadUrl == "" && mDescription == "" && mDeviceSize == "") {
            getDeviceLastVersion();
        } else {
            setContent(mNewVersion, mDescription, mDeviceSize);
        }

    }

    /**
     * 更新显示信息
     */
    public void setContent(String version, String description, String deviceSize) {
        // The notes are split on "/" and each part fills one line. For example "A/B" gives two
        // parts, so content1 shows "A" and content2 shows "B". A text with four or more parts
        // fills no line, and deviceSize is not displayed.
        String[] onStr = description.split("\\/");
        content.setText(version + " " + getResources().getString(R.string.device_update_content));
        if (onStr.length == 1 && onStr[0] != null) {
            content1.setText(onStr[0]);
        }
        if (onStr.length == 2 && onStr[0] != null && onStr[1] != null) {
            content1.setText(onStr[0]);
            content2.setText(onStr[1]);
        }
        if (onStr.length == 3 && onStr[0] != null && onStr[1] != null && onStr[2] != null) {
            content1.setText(onStr[0]);
            content2.setText(onStr[1]);
            content3.setText(onStr[2]);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Paired with registerDeviceReceiver in onCreate; the receiver is registered for the whole
        // life of the activity.
        unregisterReceiver(deviceRecevier);
        try {
            downloadManager.stopAllDownload();
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /*
     * 网络拿去升级内容
     */

    public void getDeviceLastVersion() {
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("from", "1gospaceapp"));
        // The server is asked about the version and MD5 the application already holds; the reply
        // adds the link, size and notes in both languages.
        params.add(new BasicNameValuePair("version", MyApplication.getInstance().getDevice_New_Version()));
        params.add(new BasicNameValuePair("md5", MyApplication.getInstance().getDevice_New_Version_Md5()));
        HttpHelper.requestAsync(MyApplication.getInstance().getFirewareUpgradeUrl(), params, new HttpHelper.ResponseCallback() {

            @Override
            public void responseBack(String resultStr) {
                if (resultStr != null) {
                    int code = 0;
                    Map<String, Object> data;
                    // 解析返回的json数据
                    data = JsonUtil.parseJsonToMap(resultStr);

                    // The code is cast straight to Integer, so the JSON must hold "code" as a
                    // whole number.
                    code = (Integer) data.get("code"); // 返回状态代码
                    if (code != 0) {
                        String description1 = null;
                        String en_description = null;

                        // Only code 1 counts as success; any other non-zero code leaves the screen
                        // as it was.
                        if (code == 1) { // 若返回状态码为1，说明请求成功
                            data = JsonUtil.parseDataToMap(resultStr);

                            // Overwrites the URL that the download button later uses, so a click
                            // after this reply downloads from the server's link.
                            mDownloadUrl = (String) data.get("link"); // 获取下载链接
                            description1 = (String) data.get("description");
                            en_description = (String) data.get("en_description");
                            mDeviceSize = (String) data.get("size");

                            LogUtil.error("code:" + code + ", adress:" + mDownloadUrl + "， mDescription:"
                                    + description1 + "， mDeviceSize:" + mDeviceSize);
                            // The Chinese notes are shown on a Chinese locale and the English
                            // notes otherwise.
                            if (LanguageUtils.isChinese(mContext)) {
                                setContent(mNewVersion, description1, mDeviceSize);

                            } else {
                                setContent(mNewVersion, en_description, mDeviceSize);
                            }
                        }
                    }
                }
            }

        });
    }

    /**
     * 判断sd卡是否可以被移除
     */

    public static boolean isExternalStorageRemovable() {
        // Uses the platform check when DeviceUtils reports the API is available. Otherwise storage
        // counts as removable only when its state is MEDIA_REMOVED.
        if (DeviceUtils.hasRemovableStorageApi()) {
            return Environment.isExternalStorageRemovable();
        }
        return Environment.MEDIA_REMOVED.equals(Environment.getExternalStorageState());
    }

    public void uploadLog() {
        // Get the Theme path of SDCard
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && !isExternalStorageRemovable()) {
            mThemeCacheDir = new File(getExternalCacheDir(), "Theme");
        } else {
            mThemeCacheDir = new File(getCacheDir(), "Theme");
        }
        final String fileList = String.format("%s/Common/log.txt", mThemeCacheDir);
        LogUtil.error("fileList:" + fileList.toString());
        final String url = MyApplication.getInstance().getUpload_Log();
        RequestParams params = new RequestParams();
        params.addBodyParameter("from", "1gospaceapp");
        params.addBodyParameter("file", new File(fileList));
        try {
            // The log goes up through the same DownloadManager as the package. It is deleted only
            // after a successful upload, so a failed upload keeps it for the next try.
            downloadManager.addUpload(url, params, new DownloadRequestCallBack() {

                @Override
                public void onStart() {
                    super.onStart();

                }

                @Override
                public void onLoading(long total, long current, boolean isUploading) {
                    super.onLoading(total, current, isUploading);
                    // Upload progress is only logged, for example 300 of 1200 bytes logs 25.
                    LogUtil.error("DeviceUpdateActivity - :" + (int) (current * 1.0 / total * 100));
                }

                @Override
                public void onSuccess(ResponseInfo<File> responseInfo) {
                    super.onSuccess(responseInfo);
                    FileUtils.deleteFile(fileList);
                }

                @Override
                public void onFailure(HttpException error, String msg) {

                    super.onFailure(error, msg);
                }

                @Override
                public void onCancelled() {
                    super.onCancelled();

                }

            });
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /*
     * 下载固件包
     */
    public boolean downloadUpdatePackage(final String url) {
        downloadBtn_rl.setVisibility(View.GONE);
        progressbar_rl.setVisibility(View.VISIBLE);
        // The progress views show mCurrentProgress at once, which is 0 on the first download.
        mDownLoadProgress.setProgress(mCurrentProgress);
        progressbar_txt.setText(mCurrentProgress + "%");
        boolean mStartValue = false;
        if (url != null && !url.isEmpty()) {
            // 文件保存名称
            int mID = url.lastIndexOf("/");
            // The file name is the text after the last "/". For "a/b/pkg.bin" the index is 3 and
            // saveName is "pkg.bin"; a URL without "/" is rejected.
            if (mID == -1) {
                AppUpdater.showErrorDialog(mContext, R.string.device_download_failed);
                return false;
            }

            final String saveName = url.substring(mID + "/".length(), url.length());
            LogUtil.error("saveName: " + saveName);
            // Any earlier entry with the same name is removed first, so this add starts a new
            // entry.
            if (downloadManager.getDownloadInfo(saveName) != null) {
                DownloadInfo downloadInfo = downloadManager.getDownloadInfo(saveName);
                try {
                    downloadManager.removeDownload(downloadInfo);
                } catch (DbException e) {
                    e.printStackTrace();
                }
            }

            // Makes sure the upgrade directory exists before the target path inside it is handed
            // to the manager.
            SDCardHelper.ensureDirectory(MyApplication.getInstance().getUpgradePackagePath());
            final String target = MyApplication.getInstance().getUpgradePackagePath() + saveName;
            try {
                downloadManager.addDownload(url, // 下载url
                        saveName, // 保存文件名
                        target, // 文件保存路径
                        false,
                        true,
                        true, new DownloadRequestCallBack() {
                            @Override
                            public void onStart() {
                                super.onStart();
                                isLoading = true;
                            }

                            @Override
                            public void onLoading(long total, long current, boolean isUploading) {
                                super.onLoading(total, current, isUploading);
                                // Percent from bytes: 500000 of 2000000 gives 0.25 × 100 = 25. The
                                // double multiply keeps the fraction, which integer division would
                                // drop to 0.
                                int p = (int) (current * 1.0 / total * 100);
                                LogUtil.error("current:" + p);
                                mCurrentProgress = p;
                                mDownLoadProgress.setProgress(mCurrentProgress);
                                progressbar_txt.setText(p + "%");
                            }

                            @Override
                            public void onSuccess(ResponseInfo<File> responseInfo) {
                                super.onSuccess(responseInfo);
                                isLoading = false;

                                // The new path is kept in memory and in preferences, so the next
                                // visit can install without downloading again.
                                mUpgradePackageFile = target;

                                progressbar_rl.setVisibility(View.GONE);
                                downloadBtn_rl.setVisibility(View.VISIBLE);
                                PrefUtil.putString(mContext, "lastDevicePackageName", target);

                                // Installation is offered only when ensureDirectory succeeds on
                                // the package path. showBatteryOrDiskspace then either warns about
                                // the battery or checks the MD5 and starts the install.
                                if (SDCardHelper.ensureDirectory(mUpgradePackageFile)) {
                                    showBatteryOrDiskspace(target);
                                }
                            }

                            @Override
                            public void onFailure(HttpException error, String msg) {

                                super.onFailure(error, msg);
                                isLoading = false;
                                progressbar_rl.setVisibility(View.GONE);
                                downloadBtn_rl.setVisibility(View.VISIBLE);
                                // Error code 416 leads to the same install path as a success, with
                                // the existing target file. Any other error shows the
                                // download-failed dialog.
                                if (error.getExceptionCode() == 416) {
                                    LogUtil.error("error.getExceptionCode() == 416" + target);
                                    showBatteryOrDiskspace(target);
                                } else {
                                    AppUpdater.showErrorDialog(mContext, R.string.device_download_failed);
                                }

                            }

                            @Override
                            public void onCancelled() {
                                super.onCancelled();
                                isLoading = false;
                                progressbar_rl.setVisibility(View.GONE);
                                downloadBtn_rl.setVisibility(View.VISIBLE);
                            }
                        });

                // True only when addDownload returned without a DbException. A null or empty URL
                // leaves it false, which shows the error dialog below.
                mStartValue = true;
            } catch (DbException e) {
                e.printStackTrace();
                mStartValue = false;
            }
        }

        if (!mStartValue) {
            AppUpdater.showErrorDialog(mContext, R.string.device_download_failed);
        }

        return mStartValue;
    }

    /**
     * Shown when the package fails the MD5 check; the dismiss icon only closes the dialog.
     */
    public void md5Dialog() {
        final ShowDialog dialog = new ShowDialog(mContext, R.style.Dialog,
                R.layout.md5_dialog_layout);
        dialog.show();
        ImageView dismiss = (ImageView) dialog.findViewById(R.id.dismiss);
        dismiss.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /*
     * 通过电量是否大于50%.判断是否要弹出dialog
     */
    public void showBatteryOrDiskspace(final String mUpgradePackageFile) {
        LogUtil.error("deviceBatteryPower:" + deviceBatteryPower + ", deviceDiskSpace:" + deviceDiskSpace);
        // A warning is shown only below 50% and when the device is not charging. For example, 40
        // while not charging shows the dialog, 40 while charging installs, and 50 installs.
        if (deviceBatteryPower < 50 && isCharge == false) {
            showDialog(mUpgradePackageFile);
            // The dialog must exist before message is set, because showDialog is where message is
            // found.
            message.setText(R.string.device_update_BatteryPower);
        } else {
            md5StartActivity(mUpgradePackageFile);
        }

    }

    public void showDialog(final String mUpgradePackageFile) {
        mDialog = new ShowDialog(mContext, R.style.Dialog, R.layout.device_update_p_d_dialog_double);
        mDialog.show();
        // Not cancelable, so the user must choose one of the two buttons.
        mDialog.setCancelable(false);
        message = (TextView) mDialog.findViewById(R.id.message);
        mDialog.findViewById(R.id.positiveButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The positive button only closes the dialog and installs nothing; the negative
                // button goes on to the MD5 check and install despite the low battery.
                mDialog.dismiss();
            }
        });
        mDialog.findViewById(R.id.negativeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                md5StartActivity(mUpgradePackageFile);
                mDialog.dismiss();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 matches the launch in md5StartActivity; result code 3 from
        // DeviceUpdatingActivity also closes this screen.
        if (requestCode == 0 && resultCode == 3) {
            finish();
        }
    }

    /**
     * 注册广播
     */
    private void registerDeviceReceiver() {
        // The null check keeps one receiver registered even if this method is called again.
        if (deviceRecevier == null) {
            deviceRecevier = new DeviceRecevier();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(BleActions.infoSystemAction);
            intentFilter.addAction(BleActions.batteryPowerAction);
            intentFilter.addAction(BleActions.diskspaceAction);
            intentFilter.addAction(BleActions.usbStateAction);
            registerReceiver(deviceRecevier, intentFilter);
        }

    }

    class DeviceRecevier extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Every action reads returnCode and returnValue, but each branch uses them
            // differently.
            String returnCode = intent.getStringExtra("returnCode");
            String returnValue = intent.getStringExtra("returnValue");
            /*
             * 获取当前版本号
             */
            if (BleActions.infoSystemAction.equals(action)) {
                // The version text is updated only when handleDeviceAck accepts a 311 reply. This is
                // how a version queried in setDeviceVersion reaches the screen.
                boolean is = BleActions.handleDeviceAck(mContext, intent);

                if (is && intent.getIntExtra("infoCode", -1) == 311) {
                    mDeviceVersion.setText(getResources().getString(R.string.device_update_text_2) + returnValue);
                }
            }

            else if (action.equals(BleActions.batteryPowerAction)) {
                // Codes "0" and "3" carry a battery level; "3" also marks charging below. Any
                // other code leaves both fields as they were.
                if (returnCode != null && (returnCode.equals("0") || returnCode.equals("3"))) {
                    deviceBatteryPower = ParseUtils.toInt(intent.getStringExtra("returnValue"));
                }
                if ("3".equals(returnCode)) {
                    isCharge = true;
                }

            } else if (action.equals(BleActions.diskspaceAction)) {
                // Disk space is stored only when handleDeviceAck accepts the reply.
                boolean is = BleActions.handleDeviceAck(mContext, intent);
                if (is) {
                    deviceDiskSpace = intent.getStringExtra("returnValue");

                }
            } else if (action.equals(BleActions.usbStateAction)) {
                // Only a reply with code "0" counts. A value of "1" means charging and "0" means
                // not charging; any other value leaves isCharge as it was.
                if ("0".equals(returnCode)) {
                    if ("1".equals(returnValue)) {
                        isCharge = true;
                    } else if ("0".equals(returnValue)) {
                        isCharge = false;
                    }
                }
            }

        }

    }

}
