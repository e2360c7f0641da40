/*
 * Process-wide application object that other code reaches through getInstance() to share state:
 * the Bluetooth LE and music service bindings, recording flags, one-time warning flags, a send
 * counter and the device settings object. onCreate installs a global crash handler, publishes the
 * instance and starts AssertService; MultiDex is installed earlier, in attachBaseContext. The bind
 * and unbind methods pair with two ServiceConnection objects whose callbacks fill or clear the
 * service fields, so those fields stay null until the system connects. The class also builds
 * storage paths, creating each directory on demand, and server endpoint URLs by joining one base
 * address with a per-endpoint path.
 */
package com.selbefen.go_play.activity.core;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.IBinder;
import android.support.multidex.MultiDex;

import com.selbefen.go_play.R;
import com.selbefen.go_play.YouTube.UploadManager;
import com.selbefen.go_play.YouTube.UploadService;
import com.selbefen.go_play.bluetoothLe.DeviceSettings;
import com.selbefen.go_play.download.DownloadManager;
import com.selbefen.go_play.download.DownloadService;
import com.selbefen.go_play.util.LogUtil;
import com.selbefen.go_play.util.PrefUtil;
import com.selbefen.go_play.util.SDCardHelper;
import com.selbefen.go_play.service.AssertService;
import com.selbefen.go_play.service.BluetoothLeService;
import com.selbefen.go_play.service.MusicPlayService;

import java.io.File;

public class MyApplication extends Application {
    /**
     * Latest firmware version string and its expected checksum. They are only exposed through
     * getters.
     */
    private String Device_New_Version = "14.170322"; //固件最新版本号
    private String Device_New_Version_Md5 = "5d85cebfa3efafa21540361b68534e46";
    private String logVersion = "A2.3.1";//版本号
    /**
     * Base address that each endpoint getter prefixes to its path.
     */
    private String url = "https://api.server.example/index.php?s=/Api";

    //相册中存放路径
    private static String mMainPath = "/GoPlay";
    //相册中视频路径
    private static String mMaterialPath = "material";
    /**
     * Subfolder of the album folder for finished videos. The path getters add the trailing slash.
     */
    private static String mWorksPath = "works";
    //相册中音频路径
    private static String mAudioMaterialPath = "audioMaterial";
    private static String mAudioWorksPath = "audioWorks";
    //固件升级包文件夹
    private static String mUpgradePackagePath = "upgrades";
    //临时文件文件夹
    private static String mTempsPath = "/com.selbefen.goplay/temp";
    //缓存文件夹
    private static String mCachePath = "/com.selbefen.goplay/cache";
    //日志文件夹
    private static String mLogPath = "/com.selbefen.goplay/log";
    //软件包在sdcard中存放路径
    private static String mPackagePath = "/com.selbefen.goplay/";
    /**
     * Assigned in onCreate, so getInstance returns null before the application has been created.
     */
    private static MyApplication mApplication;
    private DeviceSettings mGoPlayDevice;   //设备信息
    private BluetoothLeService bluetoothLeService;
    private MusicPlayService musicService;
    private boolean mVideoIsReocrding = false;   //视频是录制状态
    private boolean mAudioIsRecording = false;  //是否正在录音
    private String app_Soft_Upgrade = "/Soft/checkSoft";  //软件升级地址
    private String Device_Upgrade = "/Soft/getSoft";  //固件升级地址
    private String upload_Log = "/Log/uploadLog";   //上传日志
    private String upload_LogError = "/Log/uploadErr"; //上传错误日志
    private String upload_Image = "/User/uploadImage"; //上传用户头像地址
    private String feel_back = "/User/feedBack"; //意见反馈地址
    private String check_path = "/Sns/checkAuth"; //判断发布内容权限接口
    private String recordVideo_Info = "/Sns/recordVideoInfo";  //绑定视频
    private String getUser_Info = "/User/getUserInfo"; //获取用户信息
    private String getAct = "/User/getAct"; //获取用户成绩信息
    private String upload_videoId = "/Youtube/recordVideo"; //绑定youTube视频
    private boolean mIsFirstElectric = false;   //第一次提示没电
    private boolean mIsFirstSapce = false;  //第一次提示存储空间不足

    private int sendCount = 0;//发送计数

    /**
     * 获取app实例
     */
    public static MyApplication getInstance() {
        return mApplication;
    }

    @Override
    protected void attachBaseContext(Context context) {
        // MultiDex must be installed here, before onCreate, so classes in secondary dex files can
        // be loaded.
        super.attachBaseContext(context);
        //初始化multidex
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil.error("MyApplication is running");
        //App全局捕获异常
        MyCrashHandler crashHandler = MyCrashHandler.getInstance();
        crashHandler.init(getApplicationContext());
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);
        mApplication = this;
        mGoPlayDevice = new DeviceSettings();
        //启动服务
        startService(new Intent(this, AssertService.class));
    }


    /**
     * 创建蓝牙服务
     */
    private ServiceConnection bleConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            bluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            if (!bluetoothLeService.initialize()) {
                LogUtil.error("Unable to initialize Bluetooth");
            } else {
                LogUtil.error("绑定蓝牙服务成功");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Android calls this only when the service process dies unexpectedly, not on unbind;
            // unbindBleService clears the field itself.
            bluetoothLeService = null;
        }
    };

    public MusicPlayService getmService() {
        return musicService;
    }

    public void setmService(MusicPlayService musicService) {
        this.musicService = musicService;
    }

    /**
     * Stores the bound music service and hands it the application context. onServiceDisconnected
     * leaves musicService as it was.
     */
    private ServiceConnection musicConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LogUtil.error("___________________"+service);
            musicService = ((MusicPlayService.LocalBinder) service).getService();
            musicService.setContext(getApplicationContext());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /**
     * Binding is asynchronous, so getmService returns null until musicConnection has run.
     */
    public void bindMusicService() {
        bindService(new Intent(this, MusicPlayService.class), musicConnection, BIND_AUTO_CREATE);
    }

    public void unbindMusicService() {
        // Skipped while musicService is null, for example before the connection callback has run.
        if(musicService != null) {
            unbindService(musicConnection);
            musicService = null;
        }
    }

    public void bindBleService() {
        bindService(new Intent(this, BluetoothLeService.class), bleConnection, BIND_AUTO_CREATE);
    }

    public void unbindBleService() {
        // The saved device name is removed on every call, even when no service is bound.
        PrefUtil.remove(this, "BLE_Name");
        if (bluetoothLeService != null) {
            unbindService(bleConnection);
            bluetoothLeService = null;
        }
    }

    /**
     * 判断当前蓝牙服务是否可用
     */
    public boolean askToAllowBleConnect(Context ctx) {
        PackageManager pm = ctx.getPackageManager();
        String info = "";

        if (!pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            info = ctx.getString(R.string.ble_device_unsupport);
        } else {
            if (bluetoothLeService == null) {
                info = ctx.getString(R.string.ble_device_server_null);
            } else if (bluetoothLeService.getServiceState() == BluetoothLeService.BleServiceState.STATE_INITIALIZE_SUCCESSED) {  //蓝牙服务状态
                return true;
            } else if (bluetoothLeService.getServiceState() == BluetoothLeService.BleServiceState.STATE_UNINITIALIZE) {
                info = ctx.getString(R.string.ble_device_server_uninitialize);
            } else {
                info = ctx.getString(R.string.ble_device_server_error);
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(ctx.getString(R.string.app_name));
        builder.setMessage(info);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setNeutralButton(ctx.getString(R.string.dilaog_button_known), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();

        return false;
    }

    /**
     * 判断 GoPlay 设备是否连接
     */
    public boolean isGoPlayConnected() {
        // A null service counts as disconnected, so callers need no null check.
        if (bluetoothLeService == null || bluetoothLeService.getDeviceState() != BluetoothLeService.BleDeviceState.STATE_DEVICE_CONNECTED) {
            return false;
        }
        return true;
    }

    public BluetoothLeService getBluetoothLeService() {
        return bluetoothLeService;
    }

    public void setBluetoothLeService(BluetoothLeService bluetoothLeService) {
        this.bluetoothLeService = bluetoothLeService;
    }

    public ServiceConnection getBleConnection() {
        return bleConnection;
    }

    /**
     * 获得download
     */
    public DownloadManager getDownloadManager() {
        // Delegates to DownloadService with this application as the context; getUploadManager
        // follows the same pattern.
        return DownloadService.getDownloadManager(this);
    }

    /**
     * 获得upload
     */
    public UploadManager getUploadManager() {
        return UploadService.getUploadManager(this);
    }

    public boolean isVideoRecording() {
        return mVideoIsReocrding;
    }

    public void setVideoIsReocrding(boolean mVideoIsReocrding) {
        this.mVideoIsReocrding = mVideoIsReocrding;
    }

    public boolean ismAudioIsRecording() {
        return mAudioIsRecording;
    }

    public void setmAudioIsRecording(boolean mAudioIsRecording) {
        this.mAudioIsRecording = mAudioIsRecording;
    }

    public String getLogVersion() {
        return logVersion;
    }

    /**
     * 设置相册路径
     */
    public String getMainPath() {
        // Example: with DCIM at /storage/emulated/0/DCIM, this returns
        // /storage/emulated/0/DCIM/GoPlay/ and calls mkdirs when that folder is missing. The other
        // album paths are built on this result.
        String s = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) +
                mMainPath + "/";
        File file = new File(s);
        if (!file.exists())
            file.mkdirs();
        return s;
    }

    //软件包路径
    public String getPackagePath() {
        // Joined directly because mPackagePath already starts and ends with '/'.
        String s = Environment.getExternalStorageDirectory() + mPackagePath;
        File file = new File(s);
        if (!file.exists())
            file.mkdirs();
        return s;
    }

    /**
     * 设置日志路径
     */
    public String getLogPath() {
        // The SD card root comes from SDCardHelper; mLogPath supplies the leading slash and a
        // trailing one is added here.
        String s = SDCardHelper.getSdCardRootPath() + mLogPath + "/";
        File file = new File(s);
        if (!file.exists())
            file.mkdirs();
        return s;
    }


    /**
     * 设置视频素材路径 材料
     */
    public String getMaterialPath() {
        // Calls getMainPath first, which also ensures the parent folder, then handles the
        // subfolder, giving …/DCIM/GoPlay/material/.
        String s = getMainPath() + mMaterialPath + "/";
        File file = new File(s);
        if (!file.exists())
            file.mkdirs();
        return s;
    }

    /**
     * 设置视频作品路径
     */
    public String getWorksPath() {
        // Same pattern as the material path, giving …/DCIM/GoPlay/works/.
        String s = getMainPath() + mWorksPath + "/";
        File file = new File(s);
        if (!file.exists())
            file.mkdirs();
        return s;
    }

    /**
     * 设置临时文件路径
     */
    public String getTempsPath() {
        // Built on the SD card root rather than DCIM, so temporary files stay out of the album
        // folder.
        String s = SDCardHelper.getSdCardRootPath() + mTempsPath + "/";
        File file = new File(s);
        if (!file.exists())
            file.mkdirs();
        return s;
    }

    /**
     * 设置缓存路径
     */
    public String getCachePath() {
        String s = SDCardHelper.getSdCardRootPath() + mCachePath + "/";
        File file = new File(s);
        if (!file.exists())
            file.mkdirs();
        return s;
    }

    /**
     * 设置固件升级包路径
     */
    public String getUpgradePackagePath() {
        // Firmware packages go under the public album folder, giving …/DCIM/GoPlay/upgrades/.
        String s = getMainPath() + mUpgradePackagePath + "/";
        File file = new File(s);
        if (!file.exists())
            file.mkdirs();
        return s;
    }

    /**
     * 设置音频素材路径
     */
    public String getAudioMaterialPath() {
        // Gives …/DCIM/GoPlay/audioMaterial/; the audio works path below follows the same pattern.
        String s = getMainPath() + mAudioMaterialPath + "/";
        File file = new File(s);
        if (!file.exists())
            file.mkdirs();
        return s;
    }

    /**
     * 设置音频作品路径
     */
    public String getAudioWorksPath() {
        String s = getMainPath() + mAudioWorksPath + "/";
        File file = new File(s);
        if (!file.exists())
            file.mkdirs();
        return s;
    }

    public String getDataPackagePath() {
        // Path of the installed package file, not a data directory, so no folder is created.
        return getApplicationContext().getPackageResourcePath();
    }

    public String getDevice_New_Version() {
        return Device_New_Version;
    }

    public String getDevice_New_Version_Md5() {
        return Device_New_Version_Md5;
    }

    //软件升级地址
    public String getSoftUpgradeUrl() {
        // Each endpoint getter returns the base url plus its path, for example url +
        // "/Soft/checkSoft" for the software upgrade check.
        return url + app_Soft_Upgrade;
    }

    //固件升级地址
    public String getFirewareUpgradeUrl() {
        return url + Device_Upgrade;
    }

    //上传日志
    public String getUpload_Log() {
        return url + upload_Log;
    }

    //上传日志错误信息
    public String getUpload_LogError() {
        return url + upload_LogError;
    }

    //上传头像地址
    public String getUpload_Image() {
        return url + upload_Image;
    }

    //意见反馈地址
    public String getfeel_back() {
        return url + feel_back;
    }

    //判断发布内容权限接口
    public String getCheck_path() {
        return url + check_path;
    }

    //绑定视频信息
    public String getrecordVideoInfo() {
        return url + recordVideo_Info;
    }

    //获取用户信息
    public String getUserInfo() {
        return url + getUser_Info;
    }

    //youTube上传绑定地址
    public String getUploadYoutuBeUrl() {
        return url + upload_videoId;
    }

    //用户成绩地址
    public String getGetAct() {
        return url + getAct;
    }

    //获取软件版本名称
    public String getVersionName(Context context) {
        return getPackageInfo(context).versionName;
    }

    //获取版本号
    public int getVersionCode(Context context) {
        return getPackageInfo(context).versionCode;
    }

    public DeviceSettings getGoPlayDevice() {
        // Lazily recreated, so callers get a DeviceSettings even if it is asked for before
        // onCreate has run.
        if (mGoPlayDevice == null) {
            mGoPlayDevice = new DeviceSettings();
        }
        return mGoPlayDevice;
    }

    /**
     * Looks up the package of the context passed in. It returns null, after printing the stack
     * trace, when the lookup throws.
     */
    private PackageInfo getPackageInfo(Context context) {
        PackageInfo pi = null;
        try {
            PackageManager pm = context.getPackageManager();
            pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
            return pi;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pi;
    }

    /**
     * One-time warning flags kept only in memory, so they reset to false when the process
     * restarts.
     */
    public boolean ismIsFirstElectric() {
        return mIsFirstElectric;
    }

    public void setmIsFirstElectric(boolean mIsFirstElectric) {
        this.mIsFirstElectric = mIsFirstElectric;
    }

    public boolean ismIsFirstSapce() {
        return mIsFirstSapce;
    }

    public void setmIsFirstSapce(boolean mIsFirstSapce) {
        this.mIsFirstSapce = mIsFirstSapce;
    }

    /**
     * Counter held here so any component can read and update it through the shared instance. It
     * starts at 0 with each process.
     */
    public int getSendCount() {
        return sendCount;
    }

    public void setSendCount(int sendCount) {
        this.sendCount = sendCount;
    }
}
