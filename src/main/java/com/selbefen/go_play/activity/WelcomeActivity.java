/*
 * Launch screen that queues up to three log uploads and then fades in an image before moving on.
 * When started with FLAG_ACTIVITY_BROUGHT_TO_FRONT, it finishes at once and skips all setup.
 * Otherwise it picks a Chinese or English layout, removes the stored "BLE_Name" preference, and
 * queues the general log, clip log and error log uploads through the application's
 * DownloadManager. init() then may delete a leftover clip work file and runs a 1.5-second fade.
 * The fade's end opens MainActivity or SplashActivityOne, depending on the "is_first" flag, and
 * finishes.
 */
package com.selbefen.go_play.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.selbefen.go_play.R;
import com.selbefen.go_play.activity.core.MyApplication;
import com.selbefen.go_play.download.DownloadManager;
import com.selbefen.go_play.download.DownloadRequestCallBack;
import com.selbefen.go_play.util.ActivityStack;
import com.selbefen.go_play.util.DateUtils;
import com.selbefen.go_play.util.FileUtils;
import com.selbefen.go_play.util.LanguageUtils;
import com.selbefen.go_play.util.LogUtil;
import com.selbefen.go_play.util.NetworkUtil;
import com.selbefen.go_play.util.PrefUtil;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;

import java.io.File;

/**
 * 作用：欢迎页面
 */

public class WelcomeActivity extends Activity {
    private ImageView iv_welcome;
    /**
     * A single Intent whose target class is chosen when the animation ends.
     */
    private Intent intent = new Intent();
    private Context mContext;
    private MyApplication myApplication;
    private DownloadManager downloadManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the task is only brought forward, this new instance finishes before it registers
        // with ActivityStack or starts any upload.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }
        ActivityStack.addActivity(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (LanguageUtils.isChinese(this)) {
            setContentView(R.layout.activity_welcome);
        } else {
            setContentView(R.layout.activity_welcome_en);
        }
        myApplication = (MyApplication) getApplication();
        downloadManager = myApplication.getDownloadManager();
        PrefUtil.remove(this, "BLE_Name");
        LogUtil.error("移除了蓝牙名字");

        // mContext must be set before the upload methods run, since they read it for preferences
        // and the network check.
        mContext = this;

        // Uploads are only queued, not awaited; the animation and the next screen do not depend on
        // their outcome.
        uploadLog();
        uploadClipsLog();
        uploadErrorLog();
        init();

    }

    public void init() {
        iv_welcome = findViewById(R.id.id_welcome);
        // Alpha goes from 0.1 to 1.0 over 1500 ms.
        AlphaAnimation animation = new AlphaAnimation(0.1f, 1.0f);
        animation.setDuration(1500);
        iv_welcome.setAnimation(animation);

        // When the stop flag is set, the saved clip work path is deleted and the outcome is
        // logged.
        if (PrefUtil.getBoolean2(this, "videoClipsIsStop ", false)) {
            if (FileUtils.deleteFile(PrefUtil.getString2(this, "videoClipsWork ", ""))) {
                LogUtil.error("VIDEOCLIPSWORK is 成功");
            } else {
                LogUtil.error("VIDEOCLIPSWORK is 失败");
            }
        }

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // "is_first" true opens MainActivity; false or unset opens SplashActivityOne.
                if (PrefUtil.getBoolean2(WelcomeActivity.this, "is_first", false)) {
                    intent.setClass(mContext, MainActivity.class);
                } else {
                    intent.setClass(mContext, SplashActivityOne.class);
                }
                startActivity(intent);
                // Finishing here keeps the back key from returning to this screen.
                WelcomeActivity.this.finish();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }


    /**
     * Uploads logTxt.txt as type "2". Requires a network connection and a non-empty
     * "isSNNumber" value (the device serial saved at registration).
     */
    public void uploadLog() {
        String path = MyApplication.getInstance().getLogPath();
        String serialNumber = PrefUtil.getString2(mContext, "isSNNumber", "");
        LogUtil.error("WelcomeActivity is serialnumbertest:" + serialNumber);
        // With no network or no saved serial, it returns without logging a reason.
        if (!NetworkUtil.isNetworkConnected(mContext.getApplicationContext()) || serialNumber.equals("")) {
            return;
        }
        // The log is renamed to the serial before upload. For example, serial A1 gives A1.txt. An
        // A1.txt left by a failed upload is sent first, and the log waits for the next start. If
        // the rename fails, the original name is used.
        File logFile = new File(path + "logTxt.txt");
        File renamedFile = new File(path + serialNumber + ".txt");
        String uploadPath = path + (renamedFile.exists() || logFile.renameTo(renamedFile) ? serialNumber + ".txt" : "logTxt.txt");
        LogUtil.error("fileList:" + uploadPath);

        // Nothing is sent when neither the renamed file nor logTxt.txt exists.
        if (!FileUtils.fileExists(uploadPath)) {
            LogUtil.error("WelcomeActivity ----------- 文件已删除");
            return;
        }

        String url = MyApplication.getInstance().getUpload_Log();
        LogUtil.error("url:" + url);
        RequestParams params = new RequestParams();
        params.addBodyParameter("from", "1gospaceapp");
        params.addBodyParameter("file", new File(uploadPath));
        // The "type" field tells the server which log this is: "2" here, "3" for the clip log, and
        // none for the error log.
        params.addBodyParameter("type", "2");
        try {
            downloadManager.addUpload(url, params, new DownloadRequestCallBack() {

                @Override
                public void onStart() {
                    super.onStart();
                }

                @Override
                public void onLoading(long total, long current, boolean isUploading) {
                    super.onLoading(total, current, isUploading);
                    // Percent of bytes sent; for example, total 2000 and current 500 give 25.
                    int progress = (int) (current * 1.0 / total * 100);
                    LogUtil.error("WelcomeActivity - :" + progress);
                }

                @Override
                public void onSuccess(ResponseInfo<File> responseInfo) {
                    super.onSuccess(responseInfo);
                    // Only a successful upload deletes the sent file, so after a failure it is
                    // still there at the next launch.
                    FileUtils.deleteFile(uploadPath);
                    LogUtil.error("WelcomeActivity is onSuccess_uplog");
                }

                @Override
                public void onFailure(HttpException error, String msg) {
                    super.onFailure(error, msg);
                    LogUtil.error("WelcomeActivity is onFailure error:" + error.getMessage() + " / " + error.getExceptionCode());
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

    /**
     * Follows uploadLog, but for clipsLogTxt.txt: it is renamed to merge<serial>.txt, so serial A1
     * gives mergeA1.txt, and is sent as type "3". A merge file left from an earlier failed upload
     * is sent before the current clip log.
     */
    public void uploadClipsLog() {
        String path = MyApplication.getInstance().getLogPath();
        String serialNumber = PrefUtil.getString2(mContext, "isSNNumber", "");
        LogUtil.error("WelcomeActivity is serialnumbertest:" + serialNumber);
        if (!NetworkUtil.isNetworkConnected(mContext.getApplicationContext()) || serialNumber.equals("")) {
            return;
        }
        File logFile = new File(path + "clipsLogTxt.txt");
        File renamedFile = new File(path + "merge" + serialNumber + ".txt");
        String uploadPath = path + (renamedFile.exists() || logFile.renameTo(renamedFile) ? "merge" + serialNumber + ".txt" : "clipsLogTxt.txt");

        LogUtil.error("fileList:" + uploadPath);

        if (!FileUtils.fileExists(uploadPath)) {
            LogUtil.error("WelcomeActivity ----------- 文件已删除");
            return;
        }

        String url = MyApplication.getInstance().getUpload_Log();
        LogUtil.error("url:" + url);
        RequestParams params = new RequestParams();
        params.addBodyParameter("from", "1gospaceapp");
        params.addBodyParameter("file", new File(uploadPath));
        params.addBodyParameter("type", "3");
        try {
            downloadManager.addUpload(url, params, new DownloadRequestCallBack() {

                @Override
                public void onStart() {
                    super.onStart();
                }

                @Override
                public void onLoading(long total, long current, boolean isUploading) {
                    super.onLoading(total, current, isUploading);
                    int progress = (int) (current * 1.0 / total * 100);
                    LogUtil.error("WelcomeActivity - upClipsLoadLog:" + progress);
                }

                @Override
                public void onSuccess(ResponseInfo<File> responseInfo) {
                    super.onSuccess(responseInfo);
                    FileUtils.deleteFile(uploadPath);
                    LogUtil.error("WelcomeActivity is onSuccess_upClipsLoadLog");
                }

                @Override
                public void onFailure(HttpException error, String msg) {
                    super.onFailure(error, msg);
                    LogUtil.error("WelcomeActivity is onFailure error:" + error.getMessage() + " / " + error.getExceptionCode());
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

    /**
     * Needs only a network connection, not a serial. It renames errorLogTxt.txt to Android_<log
     * version>_<current millis>.txt and posts it to the error-log URL without a "type" field.
     */
    public void uploadErrorLog() {
        String path = MyApplication.getInstance().getLogPath();
        String fileNameDate = "Android_" + MyApplication.getInstance().getLogVersion() + "_" + DateUtils.currentTimeMillis();
        if (!NetworkUtil.isNetworkConnected(mContext.getApplicationContext())) {
            return;
        }
        File logFile = new File(path + "errorLogTxt.txt");
        File renamedFile = new File(path + fileNameDate + ".txt");
        // The rename fails when errorLogTxt.txt is missing; uploadPath then names that missing
        // file, and the existence check below returns.
        String uploadPath = path + (logFile.renameTo(renamedFile) ? fileNameDate + ".txt" : "errorLogTxt.txt");
        // The original name, deleted on success only when it is the file sent (the rename did not
        // happen); after a rename it holds entries written since.
        String errorLogPath = path + "errorLogTxt.txt";
        LogUtil.error("fileList:" + uploadPath);

        if (!FileUtils.fileExists(uploadPath)) {
            LogUtil.error("WelcomeActivity ----------- 文件已删除");
            return;
        }

        String url = MyApplication.getInstance().getUpload_LogError();
        LogUtil.error("url:" + url);
        RequestParams params = new RequestParams();
        params.addBodyParameter("from", "1gospaceapp");
        params.addBodyParameter("file", new File(uploadPath));
        try {
            downloadManager.addUpload(url, params, new DownloadRequestCallBack() {

                @Override
                public void onStart() {
                    super.onStart();
                }

                @Override
                public void onLoading(long total, long current, boolean isUploading) {
                    super.onLoading(total, current, isUploading);
                    int progress = (int) (current * 1.0 / total * 100);
                    LogUtil.error("WelcomeActivity - :" + progress);
                }

                @Override
                public void onSuccess(ResponseInfo<File> responseInfo) {
                    super.onSuccess(responseInfo);
                    // Each path is checked for existence before it is deleted.
                    if (FileUtils.fileExists(uploadPath))
                        FileUtils.deleteFile(uploadPath);
                    if (FileUtils.fileExists(errorLogPath) && errorLogPath.equals(uploadPath))
                        FileUtils.deleteFile(errorLogPath);
                    LogUtil.error("WelcomeActivity is onSuccess_uplogError");
                }

                @Override
                public void onFailure(HttpException error, String msg) {
                    super.onFailure(error, msg);
                    LogUtil.error("WelcomeActivity is onFailure error:" + error.getMessage() + " / " + error.getExceptionCode());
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
        // Pairs with ActivityStack.addActivity in onCreate.
        ActivityStack.removeActivity(this);
    }

}
