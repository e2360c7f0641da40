/*
 * Lists the audio materials already scanned on the phone, opens a clip editor for a file that is
 * present locally, and otherwise drives a batch fetch of missing files from the connected Go-Play
 * device. A tap on a missing item checks the BLE connection and the device serial number, then
 * builds the audio and video fetch lists and shows a count prompt. Confirming the prompt runs a
 * storage and battery check, asks the device to open its Wi-Fi, joins that hotspot and downloads
 * over FTP. Audio files are downloaded first and video files follow. Download callbacks become
 * Message codes 1 to 5 that are handled in handler, which updates the counters and dialogs, while
 * BleBroadcastReceiver reacts to device replies such as Wi-Fi opened or serial number received.
 */
package com.selbefen.go_play.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selbefen.go_play.R;
import com.selbefen.go_play.activity.core.MyApplication;
import com.selbefen.go_play.adapter.AudioGridAdapter;
import com.selbefen.go_play.bean.AudioGridItem;
import com.selbefen.go_play.bean.VideoGridItem;
import com.selbefen.go_play.bluetoothLe.DeviceListDialog;
import com.selbefen.go_play.bluetoothLe.RecordableDeviceDialog;
import com.selbefen.go_play.broadcastReceiver.BleReceiver;
import com.selbefen.go_play.callback.ClickCallback;
import com.selbefen.go_play.constants.AppConfig;
import com.selbefen.go_play.constants.BleActions;
import com.selbefen.go_play.constants.DeviceCommands;
import com.selbefen.go_play.download.DownloadListener;
import com.selbefen.go_play.download.DownloadManager;
import com.selbefen.go_play.util.AppUtil;
import com.selbefen.go_play.util.AudioTimeComparator;
import com.selbefen.go_play.util.BluetoothCommands;
import com.selbefen.go_play.util.FileUtils;
import com.selbefen.go_play.util.ImageLoader;
import com.selbefen.go_play.util.LogUtil;
import com.selbefen.go_play.util.MaterialScanner;
import com.selbefen.go_play.util.PrefUtil;
import com.selbefen.go_play.util.SDCardHelper;
import com.selbefen.go_play.util.WifiConnector;
import com.selbefen.go_play.widget.SelectPicPopupWindow;
import com.selbefen.go_play.widget.ShowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Implements WifiConnector.ConnectCallback so that the hotspot connection started in prepareFetch
 * or in the Wi-Fi-open broadcast reports back here, and onFinished then starts the downloads.
 */
public class MaterialAudioActivity extends AppCompatActivity implements WifiConnector.ConnectCallback {
    private Context mContext;
    private ListView listView;
    private ImageView mBack;
    private AudioGridAdapter materialAudioAdapter;
    private ShowDialog fetchPromptDialog;  // 弹出Dialog
    private ShowDialog wifiDialog;  // 弹出Dialog
    private ShowDialog downloadDialog;  // 弹出Dialog
    private ShowDialog resultDialog;  // 弹出Dialog
    private SelectPicPopupWindow selectPicPopupWindow; // 弹出框
    /**
     * Set when the fetch prompt's download button is pressed and cleared by every outcome that
     * ends the attempt (low storage, low battery, any success or failure message), so repeated
     * taps cannot queue several fetches.
     */
    private boolean doubleClick;  // 一键下载音频按钮
    /**
     * Guards list item taps; every early exit of the click handler resets it, the clip-editor path
     * leaves it set, and onResume clears it on return.
     */
    private boolean listViewDoubleClick;
    private Animation operatingAnim;
    private Handler mHandler = new Handler();
    private MaterialScanner mScanner;  // 素材扫描器
    /**
     * Audio items that are missing locally (or only partly downloaded) and belong to the connected
     * device; rebuilt in place by collectAudioToFetch, so the same list object is cleared and
     * refilled each time.
     */
    private List<AudioGridItem> audioToFetch = new ArrayList<>();
    /**
     * Becomes true on the first progress message and false on stop, success or failure; while
     * true, setData leaves the fetch lists and counters alone so a rescan cannot reset a running
     * batch.
     */
    private boolean serviceDownLoadStatus;  // 下载状态
    private MyApplication myApplication;  // Application
    private ImageView wifiCancel;  //取消按钮
    private ImageView wifiImage;  //正在连接图片
    private TextView wifiMessage;  //正在连接热点
    private TextView downloadProgress;  // 下载的进度
    private TextView downloadMessage;  // 当前下载状态
    private TextView succeededText;  // 下载成功数
    private TextView failedText;  // 下载失败数
    private BleBroadcastReceiver bleBroadcastReceiver;
    private ProgressDialog request_SN;
    private String strDeviceSN;
    private List<AudioGridItem> audioMaterials;
    private List<VideoGridItem> videoMaterials;
    /**
     * Video counterpart of audioToFetch, rebuilt in place by collectVideosToFetch.
     */
    private List<VideoGridItem> videoList = new ArrayList<>();
    private WifiConnector mWiFiConnecter;  //Wifi连接控制器
    /**
     * Files still outstanding in the current batch (audio plus video); decreased by one on each
     * success, so at the end it holds the number not downloaded.
     */
    private int mCount;  // 可下载的素材总数量
    /**
     * Audio files still outstanding; when it reaches 0 while mCount is still higher, the video
     * phase starts.
     */
    private int aCount;  // 待下载的音频数量
    private DownloadManager downloadManager;  // 下载管理器
    private String url;  //ftp地址
    /**
     * Keeps registerBR from registering the receiver twice across repeated onStart calls, and
     * tells onDestroy whether there is anything to unregister.
     */
    private boolean mIsRegisterBR;
    /**
     * Remote file names for the audio phase, filled by startDownloadsTask and handed to
     * downloadAudio.
     */
    private Vector<String> afileNameVector = new Vector<>();  //下载文件名
    private boolean fetchFinished;
    /**
     * Remote file names for the video phase; filled together with the audio names and only used
     * once the audio phase finishes.
     */
    private Vector<String> vfileNameVector = new Vector<>();
    /**
     * Posted by onFinished 2 s after the Wi-Fi connection succeeds; it collects every file name
     * before any download starts, so one bad item aborts the whole batch with a toast and no
     * download dialog appears.
     */
    Runnable startDownloadsTask = new Runnable() {
        @Override
        public void run() {
            // Both vectors are cleared first so that names from an earlier batch are not
            // downloaded again.
            afileNameVector.clear();
            vfileNameVector.clear();
            for (int i = 0; i < audioToFetch.size(); i++) {
                String strDeviceSN = audioToFetch.get(i).getDeviceAddress();
                String strAudioFile = audioToFetch.get(i).getFileName();
                // A missing device serial or file name stops the batch here; names already added
                // stay in the vector until the next run clears them.
                if (strDeviceSN == null || strDeviceSN.isEmpty() || strAudioFile == null || strAudioFile.isEmpty()) {
                    Toast.makeText(mContext, R.string.material_file_error, Toast.LENGTH_SHORT).show();
                    return;
                }
                LogUtil.error("strAudioFile : " + strAudioFile);
                afileNameVector.add(strAudioFile);
            }

            for (int i = 0; i < videoList.size(); i++) {
                // The first audio entry of the recording carries the device serial and remote
                // name; collectVideosToFetch only admits videos whose audio list is non-empty, so
                // get(0) has an entry.
                String strDeviceSN = videoList.get(i).getRecordInfo().getAudioInfo().get(0).getDeviceAddress();
                String strVideoFile = videoList.get(i).getRecordInfo().getAudioInfo().get(0).getFileName();
                if (strDeviceSN == null || strDeviceSN.isEmpty() || strVideoFile == null || strVideoFile.isEmpty()) {
                    Toast.makeText(mContext, R.string.material_file_error, Toast.LENGTH_SHORT).show();
                    return;
                }
                LogUtil.error("strAudioFile : " + strVideoFile);
                vfileNameVector.add(strVideoFile);
            }
            // The download dialog must exist before downloadAudio runs, because the progress
            // messages write into its text views.
            showDownloadDialog();
            // Only the audio phase starts here; handler starts downloadVideos once aCount drops to
            // 0.
            downloadAudio(afileNameVector);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_material);
        myApplication = (MyApplication) getApplication();
        // The download manager and music service come from the shared application object, so they
        // are not owned by this activity.
        downloadManager = myApplication.getDownloadManager();
        myApplication.bindMusicService();
        // Created before init so the connector exists when a fetch later needs it; onDestroy stops
        // its listening.
        mWiFiConnecter = new WifiConnector(this);
        init();
        setListener();
    }

    // 初始化控件
    public void init() {
        mContext = this;
        // 标题
        TextView title = findViewById(R.id.title_);
        title.setText(R.string.Materials_audio_title);
        // 返回
        mBack = findViewById(R.id.back);
        // 列表布局
        listView = findViewById(R.id.FileVideoActivity_listView);
        // Starts the asynchronous scan; the adapter and the material lists are only set in its
        // callback, so the click handler checks for a null adapter.
        setData();
        // Non-cancellable progress dialog shown while the app waits for the device serial number;
        // BleBroadcastReceiver dismisses it on serialNumberSuccessAction.
        request_SN = new ProgressDialog(mContext);
        request_SN.setTitle(R.string.go_play_ap_get_serialnumber);
        request_SN.setCancelable(false);
    }

    @Override
    public void onStart() {
        super.onStart();
        LogUtil.debug("MaterialVideoActivity-------onStart");
        // Registered in onStart but unregistered only in onDestroy, so device replies are still
        // received while the activity is stopped.
        registerBR();  // 注册蓝牙广播
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtil.error("MaterialAudioActivity-------onResume");
        // BleReceiver holds this activity as its context only while it is in the foreground;
        // onPause clears it again.
        BleReceiver.setContext(this);
        listViewDoubleClick = false;  //item防重复点击
        // onStop sets the flag to false, so a rescan here depends on other code setting
        // materialNeedRefresh to true while this activity was in the background.
        if (AppConfig.materialNeedRefresh) {
            setData();
            AppConfig.materialNeedRefresh = true;
        }
    }

    // listView item事件
    public void setListener() {
        // 返回
        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 列表中每一item点击事件
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps before the first scan completes are ignored.
                if (materialAudioAdapter == null)
                    return;
                // Only the first tap is handled; every branch below either resets the flag or, for
                // the clip-editor path, leaves it set until onResume.
                if (!listViewDoubleClick) {
                    listViewDoubleClick = true;
                    // A null item is reported with a toast and the guard is released.
                    if (materialAudioAdapter.getItem(position) == null) {
                        Toast.makeText(mContext, R.string.material_file, Toast.LENGTH_SHORT).show();
                        listViewDoubleClick = false;
                    } else {
                        // Kept in the field strDeviceSN, not a local, because the serial-number
                        // broadcast later checks this same value against the connected device.
                        strDeviceSN = ((AudioGridItem) materialAudioAdapter.getItem(position)).getDeviceAddress();
                        String strAudioFile = ((AudioGridItem) materialAudioAdapter.getItem(position)).getFileName();
                        LogUtil.error("strDeviceSN :" + strDeviceSN + ", strAudioFile :" + strAudioFile);
                        if (strDeviceSN == null || strDeviceSN.isEmpty() || strAudioFile == null || strAudioFile.isEmpty()) {
                            Toast.makeText(mContext, R.string.material_file_error, Toast.LENGTH_SHORT).show();
                            listViewDoubleClick = false;
                        } else {
                            // Local location is the audio material root plus the device serial as
                            // a folder plus the file name, for example root + "SN1/a.wav"; the
                            // same layout is used by collectAudioToFetch and downloadAudio.
                            String localAudioFile = MyApplication.getInstance()
                                    .getAudioMaterialPath()
                                    + strDeviceSN
                                    + "/"
                                    + strAudioFile;
                            LogUtil.error("============================" + localAudioFile);
                            // The file counts as missing if it does not exist or if its name
                            // equals the downloadingFile preference, which holds the name of a
                            // download that started but never reported success.
                            if (!FileUtils.fileExists(localAudioFile) || PrefUtil.getString2(mContext, AppConfig.downloadingFile, "").equals(localAudioFile.substring(localAudioFile.lastIndexOf("/") + 1))) {
                                // If the user does not allow a BLE connection, the tap just ends
                                // and the guard is released.
                                if (MyApplication.getInstance().askToAllowBleConnect(mContext)) {
                                    if (!MyApplication.getInstance().isGoPlayConnected()) {
                                        // With no device name saved, a device picker is shown;
                                        // with a saved name the device is assumed known but
                                        // disconnected, so only a toast appears.
                                        if (TextUtils.isEmpty(PrefUtil.getString2(mContext, "BLE_Name", ""))) {

                                            // The service's isRecordable flag picks which picker
                                            // dialog to show; both callbacks release the tap guard
                                            // whatever the result code.
                                            if (!MyApplication.getInstance().getBluetoothLeService().isRecordable) {
                                                FragmentManager fragmentManager = getSupportFragmentManager();
                                                DeviceListDialog dialog = DeviceListDialog.newInstance(
                                                        mContext,
                                                        new DeviceListDialog.DismissCallback() {
                                                            @Override
                                                            public void onDialogDismiss(int resultCode) {
                                                                if (DeviceListDialog.RESULT_CONNECTED == resultCode) {
                                                                    listViewDoubleClick = false;
                                                                } else {
                                                                    listViewDoubleClick = false;
                                                                }
                                                            }
                                                        });
                                                // commitAllowingStateLoss lets the dialog be added
                                                // even if the activity state has already been saved.
                                                fragmentManager.beginTransaction().add(dialog, "Go-Play DeviceList").commitAllowingStateLoss();
                                            } else {
                                                FragmentManager fragmentManager = getSupportFragmentManager();
                                                RecordableDeviceDialog dialog = RecordableDeviceDialog.newInstance(
                                                        mContext,
                                                        new RecordableDeviceDialog.DismissCallback() {
                                                            @Override
                                                            public void onDialogDismiss(int resultCode) {
                                                                if (RecordableDeviceDialog.RESULT_CONNECTED == resultCode) {
                                                                    listViewDoubleClick = false;
                                                                } else {
                                                                    listViewDoubleClick = false;
                                                                }
                                                            }
                                                        });
                                                fragmentManager.beginTransaction().add(dialog, "Go-Play DeviceList").commitAllowingStateLoss();
                                            }
                                        } else {
                                            Toast.makeText(mContext, R.string.ble_disconnect, Toast.LENGTH_SHORT).show();
                                            listViewDoubleClick = false;
                                        }
                                    } else if (TextUtils.isEmpty(MyApplication.getInstance().getGoPlayDevice().getSerialNumber())) {
                                        if (!request_SN.isShowing())
                                            request_SN.show();
                                        BluetoothCommands.sendCommand(DeviceCommands.cmdQueryParam310);
                                        listViewDoubleClick = false;
                                    } else if (!isConnectedDevice(strDeviceSN) && myApplication.isGoPlayConnected()) {
                                        Toast.makeText(mContext, R.string.material_dis_match, Toast.LENGTH_SHORT).show();
                                        listViewDoubleClick = false;
                                    } else {
                                        // Both fetch lists are rebuilt from the full scan results,
                                        // not just the tapped item, so one tap offers every
                                        // missing file from this device.
                                        audioToFetch = collectAudioToFetch(audioMaterials);
                                        videoList = collectVideosToFetch(videoMaterials);
                                        LogUtil.error("audioToFetch:" + audioToFetch.size() + ", videoList:" + videoList.size());
                                        // For example 2 missing audio files and 1 missing video
                                        // give mCount 3 and aCount 2.
                                        mCount = audioToFetch.size() + videoList.size();
                                        aCount = audioToFetch.size();
                                        // The prompt is shown only when at least one audio file is
                                        // missing; missing videos alone do not start a fetch.
                                        if (audioToFetch != null && audioToFetch.size() > 0 && MyApplication
                                                .getInstance().isGoPlayConnected()) {
                                            // Names left in the failure log are re-sent to the
                                            // device and the log is deleted before the new prompt
                                            // appears.
                                            delFailAudio();
                                            showFetchPrompt();
                                        } else
                                            listViewDoubleClick = false;
                                    }
                                } else
                                    listViewDoubleClick = false;
                            } else {
                                // The file is present locally and not half downloaded, so the clip
                                // editor opens; the tap guard stays set until onResume.
                                toAudioClips(position, localAudioFile);
                            }
                        }
                    }
                }
            }
        });
    }

    private boolean isConnectedDevice(String sn) {
        LogUtil.error("getSerialNumber=" + myApplication.getGoPlayDevice().getSerialNumber() + ";audio serialNumber=" + sn);
        // False for a null or empty serial; otherwise the serial must equal the connected device's
        // serial exactly.
        return (sn != null) && !sn.isEmpty() && myApplication.getGoPlayDevice().getSerialNumber().equals(sn);
    }

    /**
     * Rebuilds the shared videoList in place and returns that same object, so callers that assign
     * the result to videoList keep a single list.
     */
    private List<VideoGridItem> collectVideosToFetch(List<VideoGridItem> data) {
        if (videoList.size() != 0) {
            videoList.clear();
        }
        for (int i = 0; i < data.size(); i++) {
            VideoGridItem vData = data.get(i);
            // Videos without recording info or without any audio entry are skipped, which also
            // keeps the get(0) calls below and in startDownloadsTask valid.
            if (vData.getRecordInfo() != null && vData.getRecordInfo().getAudioInfo() != null && vData.getRecordInfo().getAudioInfo().size() > 0) {
                String sn = vData.getRecordInfo().getAudioInfo().get(0).getDeviceAddress();
                String name = vData.getRecordInfo().getAudioInfo().get(0).getFileName();
                // Videos are stored under the general material root, not the audio root, matching
                // the folder that downloadVideos writes to.
                String localAudioFile = MyApplication.getInstance()
                        .getMaterialPath()
                        + sn
                        + "/"
                        + name;
                // Same missing-or-partly-downloaded rule as for audio items.
                if (!FileUtils.fileExists(localAudioFile) || PrefUtil.getString2(mContext, AppConfig.downloadingFile, "").equals(localAudioFile.substring(localAudioFile.lastIndexOf("/") + 1))) {
                    LogUtil.error("video  localAudioFile:" + localAudioFile);
                    if (isConnectedDevice(sn)) {
                        // The remote file name is copied into the item's name before it is queued.
                        vData.setName(name);
                        videoList.add(vData);
                    }
                }
            }
        }
        return videoList;
    }

    // 选择下载的素材
    private List<AudioGridItem> collectAudioToFetch(List<AudioGridItem> data) {
        // Walks the data by index but reads serial and name from the adapter at the same index;
        // this only works because setData builds the adapter from the same sorted list that is
        // stored in audioMaterials.
        if (audioToFetch.size() != 0) {
            audioToFetch.clear();
        }
        for (int i = 0; i < data.size(); i++) {
            AudioGridItem aData = data.get(i);
            if (materialAudioAdapter.getItem(i) != null) {
                String sn = ((AudioGridItem) materialAudioAdapter.getItem(i)).getDeviceAddress();
                String name = ((AudioGridItem) materialAudioAdapter.getItem(i)).getFileName();
                String localAudioFile = MyApplication.getInstance()
                        .getAudioMaterialPath()
                        + sn
                        + "/"
                        + name;
                // A file is queued if it is absent locally or matches the interrupted-download
                // preference, and only if it came from the connected device.
                if (!FileUtils.fileExists(localAudioFile) || PrefUtil.getString2(mContext, AppConfig.downloadingFile, "").equals(localAudioFile.substring(localAudioFile.lastIndexOf("/") + 1))) {
                    LogUtil.error("!FileUtils.checkFile(localAudioFile)---------------------------");
                    if (isConnectedDevice(sn)) {
                        // The item's file name is set to the adapter item's name; with matching
                        // order these are the same item.
                        aData.setFileName(name);
                        audioToFetch.add(aData);
                    }
                }
            }
        }
        // Returns the shared audioToFetch object itself, so it is rebuilt in place rather than
        // replaced.
        return audioToFetch;
    }

    // 对失败记录中的文件重新发送命令，然后删除记录
    public void delFailAudio() {
        // The failure log holds comma-separated file names.
        String filePath = MyApplication.getInstance().getLogPath() + "failLog.txt";
        String failLog = AppUtil.readFileToString(filePath);
        LogUtil.error("failContext:" + failLog);
        // With limit -1 a trailing comma yields a final empty element, for example "a,b," gives
        // ["a","b",""].
        String[] failedNames = failLog.split("\\,", -1);
        // The loop stops before the last element, so for "a,b," it sends a and b and skips the
        // empty tail; a name not followed by a comma is never sent.
        for (int i = 0; i < failedNames.length - 1; i++) {
            LogUtil.error("content:" + failedNames[i]);
            BluetoothCommands.sendCommand(DeviceCommands.cmdSetParam106 + failedNames[i]);
        }
        // The log is deleted after the commands are sent, whether or not the device accepts them.
        FileUtils.deleteFile(filePath);
    }

    // 素材扫描
    public void setData() {
        // Each call creates a new scanner and, in the callback, a new adapter, so an earlier
        // adapter and its click listener are replaced.
        mScanner = new MaterialScanner(mContext, MyApplication.getInstance().getAudioMaterialPath());
        mScanner.scanMaterials(new MaterialScanner.MaterialScanCallback() {
            @Override
            public void scanComplete(List<VideoGridItem> list, List<AudioGridItem> aList) {
                // Stores the total of video and audio materials found by the scan.
                PrefUtil.putInt(mContext, "fodderNum ", list.size() + aList.size());
                // The list is sorted before the adapter is built, and the same list is kept in
                // audioMaterials, so adapter positions match indexes into audioMaterials.
                Collections.sort(aList, new AudioTimeComparator());
                materialAudioAdapter = new AudioGridAdapter(
                        mContext,
                        aList,
                        listView);
                listView.setAdapter(materialAudioAdapter);
                videoMaterials = list;
                audioMaterials = aList;
                // While a download is running the fetch lists and counters are left alone, because
                // the handler is counting down against them.
                if (!serviceDownLoadStatus) {
                    videoList = collectVideosToFetch(list);
                    audioToFetch = collectAudioToFetch(aList);
                    aCount = audioToFetch.size();
                    LogUtil.error("audioToFetch:" + audioToFetch.size() + ", videoList:" + videoList.size());
                    mCount = audioToFetch.size() + videoList.size();
                }
                // The automatic count prompt appears at most once until the flag is reset
                // elsewhere; onPause also sets the flag, so leaving the screen suppresses it.
                if (!AppConfig.materialDialogShown) {
                    // 提示一下：您有多少个文件需要下载
                    if (audioToFetch != null && audioToFetch.size() > 0 && MyApplication
                            .getInstance().isGoPlayConnected()) {
                        showFetchPrompt();
                        AppConfig.materialDialogShown = true;

                    }
                }

                if (materialAudioAdapter != null) {
                    // The per-item callback opens the bottom popup with the adapter, the sorted
                    // list and the position, so the popup works on the same data the list shows.
                    materialAudioAdapter.setClickListener(new ClickCallback() {
                        @Override
                        public void click(int position) {
                            // 弹窗
                            selectPicPopupWindow = new SelectPicPopupWindow(
                                    MaterialAudioActivity.this,
                                    materialAudioAdapter,
                                    aList,
                                    position,
                                    downloadManager);
                            selectPicPopupWindow
                                    .showAtLocation(
                                            (View) findViewById(R.id.FileVideoActivity_pop),
                                            Gravity.BOTTOM,
                                            0,
                                            0);
                        }
                    });
                }
            }


        });
    }

    @Override
    public void onStarted(String ssid) {
    }

    @Override
    public void onSuccess(final WifiInfo wifiInfo) {
    }

    /**
     * Uses the views created in showWifiDialog; every call to mWiFiConnecter.connect comes after
     * showWifiDialog has run.
     */
    @Override
    public void onFailure() {
        wifiImage.setImageResource(R.drawable.dialog_wifi_disconnect);
        wifiMessage.setText(getString(R.string.wifi_connection_failed));
        wifiCancel.setVisibility(View.VISIBLE);
    }

    @Override
    public void onFinished(boolean success) {
        // On success with nothing to fetch, a toast is shown and the Wi-Fi dialog closed;
        // otherwise the downloads start 2 s later via startDownloadsTask.
        if (success) {
            if (audioToFetch.size() == 0) {
                Toast.makeText(mContext, R.string.material_file_size_null, Toast.LENGTH_SHORT).show();
                wifiDialog.dismiss();
            } else
                mHandler.postDelayed(startDownloadsTask, 2000);
        }
    }

    /**
     * Checks run in order: phone storage, device battery, device Wi-Fi; only the last two branches
     * keep doubleClick set, because the flow continues through Wi-Fi and download callbacks.
     */
    public void prepareFetch() {
        //获取剩余存储空间
        long freeMb = SDCardHelper.getDataAvailableMb();
        // Less than 300 MB of free space on the data partition stops the fetch with an information
        // dialog.
        if (freeMb < 300) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
            dialog.setTitle(mContext.getString(R.string.app_name));
            dialog.setMessage(mContext.getString(R.string.shoot_phone_memory_low));
            dialog.setIcon(R.mipmap.ic_launcher);
            dialog.setPositiveButton(mContext.getString(R.string.dilaog_button_known), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            dialog.create().show();
            doubleClick = false;
        } else if (Integer.valueOf(MyApplication.getInstance().getGoPlayDevice().getBattery()) < 20) {
            final ShowDialog batteryLowDialog = new ShowDialog(mContext, R.style.Dialog, R.layout.go_play_power_low_dialog);
            batteryLowDialog.show();
            batteryLowDialog.findViewById(R.id.go_play_power_lower_dialog_dismiss).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    batteryLowDialog.dismiss();
                    fetchPromptDialog.dismiss();
                }
            });
            doubleClick = false;
        } else if (!MyApplication.getInstance().getGoPlayDevice().isWifiOpen()) {
            BluetoothCommands.sendCommand(DeviceCommands.cmdSetParam118On);
            //弹出WiFi
            showWifiDialog();
            wifiCancel.setVisibility(View.GONE);
            wifiMessage.setText(getString(R.string.go_play_ap_open_wifi));
        } else {
            showWifiDialog();
            wifiCancel.setVisibility(View.GONE);
            wifiMessage.setText(getString(R.string.go_play_ap_connect_wifi));
            // Wi-Fi is already open, so the app joins the device hotspot with the SSID and
            // password stored on the device object; the result comes back through onFailure and
            // onFinished.
            mWiFiConnecter.connect(myApplication.getGoPlayDevice().getWifiSsid(), myApplication.getGoPlayDevice().getWifiPassword(), this);
        }
    }

    // 下载弹出检测
    Runnable prepareFetchTask = new Runnable() {
        @Override
        public void run() {
            prepareFetch();
        }
    };

    // 下载音频
    public void downloadAudio(Vector<String> subName) {
        // An empty serial number stops here without starting any download.
        LogUtil.error("subName:" + subName);
        String serialNumber = myApplication.getGoPlayDevice().getSerialNumber();
        LogUtil.error("serialNumber : " + serialNumber);
        if (serialNumber.isEmpty())
            return;
        // Files go into a folder named after the device serial under the audio material root, the
        // same path collectAudioToFetch checks.
        SDCardHelper.ensureDirectory(MyApplication.getInstance().getAudioMaterialPath() + serialNumber);
        url = "192.168.8.8";
        String filePath = MyApplication.getInstance().getAudioMaterialPath() + serialNumber + "/";
        // Every callback except stop forwards a Message to handler, so the dialogs and counters
        // are updated in handleMessage on the thread that owns handler.
        downloadManager.FtpDownload(url, filePath, subName, new DownloadListener() {
            @Override
            public void start() {
                Message msg = new Message();
                msg.what = 1;
                handler.sendMessage(msg);
            }

            @Override
            public void load(String fileName, long progress) {
                // The name is stored on each progress callback and removed on success, so after an
                // interrupted transfer it marks the half-written file for a new download.
                PrefUtil.putString(MaterialAudioActivity.this, AppConfig.downloadingFile, fileName);
                Message msg = new Message();
                msg.what = 2;
                msg.obj = progress;
                handler.sendMessage(msg);
            }

            @Override
            public void stop() {
                serviceDownLoadStatus = false;
            }

            @Override
            public void success(String fileName) {
                Message msg = new Message();
                msg.what = 3;
                msg.obj = fileName;
                handler.sendMessage(msg);
            }

            @Override
            public void fail(String fileName, String info) {
                Message msg = new Message();
                msg.what = 4;
                handler.sendMessage(msg);
            }
        });

        // Refreshes the list right after the transfer is requested, not when it finishes; handler
        // refreshes it again after each success.
        materialAudioAdapter.notifyDataSetChanged();
    }

    // 下载视频
    public void downloadVideos(Vector<String> subName) {
        // Same flow as downloadAudio, but files are written under the general material root plus
        // serial, matching collectVideosToFetch.
        LogUtil.error("subName:" + subName);
        String serialNumber = myApplication.getGoPlayDevice().getSerialNumber();
        LogUtil.error("serialNumber : " + serialNumber);
        if (serialNumber.isEmpty())
            return;
        SDCardHelper.ensureDirectory(MyApplication.getInstance().getMaterialPath() + serialNumber);
        url = "192.168.8.8";
        String filePath = MyApplication.getInstance().getMaterialPath() + serialNumber + "/";
        downloadManager.FtpDownload(url, filePath, subName, new DownloadListener() {
            @Override
            public void start() {
                Message msg = new Message();
                msg.what = 1;
                handler.sendMessage(msg);
            }

            @Override
            public void load(String fileName, long progress) {
                PrefUtil.putString(MaterialAudioActivity.this, AppConfig.downloadingFile, fileName);
                Message msg = new Message();
                msg.what = 2;
                msg.obj = progress;
                handler.sendMessage(msg);
            }

            @Override
            public void stop() {
                serviceDownLoadStatus = false;
            }

            @Override
            public void success(String fileName) {
                Message msg = new Message();
                msg.what = 3;
                msg.obj = fileName;
                handler.sendMessage(msg);
            }

            @Override
            public void fail(String fileName, String info) {
                Message msg = new Message();
                msg.what = 4;
                handler.sendMessage(msg);
            }
        });

        materialAudioAdapter.notifyDataSetChanged();
    }


    /**
     * Message codes: 1 start (no action), 2 progress, 3 file succeeded, 4 file failed, 5 close the
     * result dialog.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {

            } else if (msg.what == 2) {
                // The progress value is shown as a percentage, and the tip shows remaining files
                // over the batch total.
                downloadProgress.setText(msg.obj + "%");
                downloadMessage.setText(getResources().getString(R.string.material_file_surplus)
                        + "(" + mCount + "/" + (audioToFetch.size() + videoList.size()) + ")");
                serviceDownLoadStatus = true;
            } else if (msg.what == 3) {
                doubleClick = false;
                // Both counters drop on every success; for example 2 audio and 1 video go from
                // (3,2) to (2,1) to (1,0), which starts the videos, then to (0,-1), which ends the
                // batch.
                mCount = mCount - 1;
                aCount = aCount - 1;
                String fileName = (String) msg.obj;
                // The name up to its last dot is what is sent to the device with cmdSetParam106.
                String baseName = fileName.subSequence(0, fileName.lastIndexOf("."))
                        .toString();
                // The interrupted-download marker is cleared only if it names this same file.
                if (PrefUtil.getString2(mContext, AppConfig.downloadingFile, "").equals(fileName)) {
                    PrefUtil.remove(mContext, AppConfig.downloadingFile);
                }
                if (MyApplication.getInstance().isGoPlayConnected()) {
                    BluetoothCommands.sendCommand(DeviceCommands.cmdSetParam106 + baseName);
                    LogUtil.error("aCount:" + aCount + ", mCount:" + mCount);
                    // With audio only, aCount always equals mCount, so no video phase starts;
                    // otherwise it starts exactly when aCount reaches 0.
                    if (aCount != mCount) {
                        if (aCount == 0) {
                            downloadVideos(vfileNameVector);
                        }
                    }
                    // When nothing is left, the result dialog shows the batch total minus mCount
                    // as succeeded and mCount as failed, here all succeeded and 0 failed.
                    if (mCount == 0) {
                        BluetoothCommands.sendCommand(DeviceCommands.cmdQueryParam306);
                        //关闭WiFi
                        BluetoothCommands.sendCommand(DeviceCommands.cmdSetParam119On);
                        showResultDialog();
                        succeededText.setText(String.format(
                                getString(R.string.MaterialVideoActivity_text_count),
                                (audioToFetch.size() + videoList.size() - mCount)
                        ));
                        failedText.setText(String.format(getString(R.string.MaterialVideoActivity_text_count_fail),
                                mCount));
                        afileNameVector.clear();
                    }
                    materialAudioAdapter.notifyDataSetChanged();
                } else {
                    // If BLE dropped, the success is still counted but nothing is sent to the
                    // device and the next phase is not started.
                    Toast.makeText(mContext, R.string.ble_disconnect, Toast.LENGTH_SHORT).show();
                }
                serviceDownLoadStatus = false;
            } else if (msg.what == 4) {
                // A failure ends the batch: the result dialog reports the files still outstanding,
                // including the failed one, as failed, and no further phase is started from here.
                doubleClick = false;
                showResultDialog();
                succeededText.setText(String.format(
                        getString(R.string.MaterialVideoActivity_text_count),
                        (audioToFetch.size() + videoList.size() - mCount)
                ));
                failedText.setText(String.format(getString(R.string.MaterialVideoActivity_text_count_fail),
                        mCount));
                serviceDownLoadStatus = false;
            } else if (msg.what == 5) {
                // Sent by the timer in showResultDialog 2 s after the result dialog first opens.
                resultDialog.dismiss();
            }
        }
    };

    // 跳转到片段编辑
    public void toAudioClips(int position, String audioPath) {
        // Passes the local path and the item's cover name to the clip editor; only the three
        // caught exception types are turned into a toast.
        try {
            Bundle b = new Bundle();
            b.putString("recordInfo", audioPath);
            b.putString("recordInfoName", ((AudioGridItem) materialAudioAdapter.getItem(position)).getCoverName());
            Intent intent = new Intent(mContext, AudioClipsActivity.class);
            intent.putExtras(b);
            startActivityForResult(intent, 0);

        } catch (NumberFormatException e) {
            e.printStackTrace();
            Toast.makeText(mContext, R.string.error_read_video_material, Toast.LENGTH_SHORT).show();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            Toast.makeText(mContext, R.string.error_read_video_material, Toast.LENGTH_SHORT).show();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            Toast.makeText(mContext, R.string.error_read_video_material, Toast.LENGTH_SHORT).show();
        }
    }

    // 下载OriginalFile
    public void showFetchPrompt() {
        // Releases the tap guard because the prompt now takes over; a prompt that is already
        // showing is kept rather than replaced.
        listViewDoubleClick = false;  //item防重复点击
        // 判断是否已经弹出
        if (fetchPromptDialog != null && fetchPromptDialog.isShowing()) {
            return;
        }
        fetchPromptDialog = new ShowDialog(mContext, R.style.Dialog, R.layout.material_showdialog_1);
        fetchPromptDialog.show();
        fetchPromptDialog.setCancelable(false);
        // 弹出Dialog
        TextView message = fetchPromptDialog.findViewById(R.id.message_progress);
        // The message shows mCount, which includes both audio and video files.
        message.setText(String.format(getString(R.string.material_file_count_dis_get), mCount));
        fetchPromptDialog.findViewById(R.id.positiveButton)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The positive button only closes the prompt; the download is started from
                        // the negative button.
                        fetchPromptDialog.dismiss();
                    }
                });

        fetchPromptDialog.findViewById(R.id.negativeButton)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Before the checks run, both queries are sent to the device.
                        if (!doubleClick) {
                            doubleClick = true;
                            if (MyApplication.getInstance().isGoPlayConnected()) {
                                BluetoothCommands.sendCommand(DeviceCommands.cmdQueryParam306);
                                BluetoothCommands.sendCommand(DeviceCommands.cmdQueryParam307);
                                // prepareFetch reads battery and Wi-Fi state from the device
                                // object. It runs 500 ms after these two queries are sent, not at
                                // once.
                                mHandler.postDelayed(prepareFetchTask, 500);
                            } else {
                                Toast.makeText(mContext, R.string.ble_disconnect, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
    }

    // 正在连接
    public void showWifiDialog() {
        // The fetch prompt is closed so that only one step dialog is visible at a time.
        if (fetchPromptDialog != null && fetchPromptDialog.isShowing()) {
            fetchPromptDialog.dismiss();
        }
        wifiDialog = new ShowDialog(mContext, R.style.Dialog, R.layout.material_showdialog_2);
        wifiDialog.show();
        wifiDialog.setCancelable(false);
        // 弹出Dialog
        wifiImage = wifiDialog.findViewById(R.id.image_wifi);
        wifiMessage = wifiDialog.findViewById(R.id.message_tips);
        wifiCancel = wifiDialog.findViewById(R.id.cancel);
        wifiCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wifiDialog.dismiss();
            }
        });
    }

    // 下载提示
    public void showDownloadDialog() {
        // Replaces the Wi-Fi dialog with the progress dialog.
        if (wifiDialog != null && wifiDialog.isShowing()) {
            wifiDialog.dismiss();
        }
        downloadDialog = new ShowDialog(mContext, R.style.Dialog, R.layout.material_showdialog_3);
        downloadDialog.show();
        downloadDialog.setCancelable(false);
        // 弹出Dialog
        ImageView spinner = downloadDialog.findViewById(R.id.image_r);
        // Progress messages from handler write into these two views, so they must be assigned
        // before the first download callback arrives.
        downloadProgress = downloadDialog.findViewById(R.id.message_progress);
        downloadMessage = downloadDialog.findViewById(R.id.message_tips);
        operatingAnim = AnimationUtils.loadAnimation(mContext, R.anim.photographgragment_get_all);
        operatingAnim.setInterpolator(new LinearInterpolator());
        spinner.setAnimation(operatingAnim);
        spinner.startAnimation(operatingAnim);
    }

    // 显示下载结果
    public void showResultDialog() {
        // Closes the progress dialog, then either reuses a result dialog that is still open or
        // creates a new one.
        if (downloadDialog != null && downloadDialog.isShowing())
            downloadDialog.dismiss();
        // If the result dialog is still open, only its text views are looked up again and no new
        // close timer is scheduled.
        if (resultDialog != null && resultDialog.isShowing()) {
            succeededText = resultDialog.findViewById(R.id.MaterialVideoActivity_text_count);
            failedText = resultDialog.findViewById(R.id.MaterialVideoActivity_text_count_fail);
        } else {
            resultDialog = new ShowDialog(mContext, R.style.Dialog, R.layout.material_showdialog_4);
            resultDialog.show();
            resultDialog.setCancelable(true);
            succeededText = resultDialog.findViewById(R.id.MaterialVideoActivity_text_count);
            failedText = resultDialog.findViewById(R.id.MaterialVideoActivity_text_count_fail);
            // The Timer thread does not touch views; it sends message 5 so the dialog is closed in
            // handleMessage.
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    Message msg = new Message();
                    msg.what = 5;
                    handler.sendMessage(msg);
                }
            };
            Timer timer = new Timer();
            timer.schedule(timerTask, 2000);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Marks the automatic prompt as shown, so returning to the screen does not show it again.
        AppConfig.materialDialogShown = true;
        BleReceiver.clearContext(this);
        LogUtil.error("MaterialAudioActivity-------onPause");
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cleared on stop, so onResume only rescans if the flag is set to true again while the
        // activity is stopped.
        AppConfig.materialNeedRefresh = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the connector's listening so no Wi-Fi result arrives after the activity is gone.
        if (mWiFiConnecter != null) {
            mWiFiConnecter.stopListening();
        }
        ImageLoader.getInstance().clearCache();
        // Unregisters only if registerBR registered the receiver, because unregistering an unknown
        // receiver throws.
        if (mIsRegisterBR) {
            mContext.
                    unregisterReceiver(bleBroadcastReceiver);
            mIsRegisterBR = false;
        }
    }

    private void registerBR() {
        // Listens for BLE connection state, battery level, Wi-Fi open and close, time sync, serial
        // number, file delete and time replies from the device.
        if (!mIsRegisterBR) {
            mIsRegisterBR = true;
            if (bleBroadcastReceiver == null) {
                bleBroadcastReceiver = new BleBroadcastReceiver();
            }
            IntentFilter bleIntentFilter = new IntentFilter();
            bleIntentFilter.addAction(BleActions.bleConnectedAction);
            bleIntentFilter.addAction(BleActions.bleDisconnectedAction);
            bleIntentFilter.addAction(BleActions.batteryPowerAction);
            bleIntentFilter.addAction(BleActions.wifiOpenAction);
            bleIntentFilter.addAction(BleActions.wifiCloseAction);
            bleIntentFilter.addAction(BleActions.timeSyncAction);
            bleIntentFilter.addAction(BleActions.serialNumberSuccessAction);
            bleIntentFilter.addAction(BleActions.fileDeleteAction);
            bleIntentFilter.addAction(BleActions.timeAction);
            mContext.registerReceiver(bleBroadcastReceiver, bleIntentFilter);
        }
    }

    /**
     * Inner class, so every branch can reach the activity's dialogs, lists and counters directly.
     */
    class BleBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String returnCode = intent.getStringExtra("returnCode");
            if (BleActions.wifiOpenAction.equals(action)) {
                // handleDeviceAck decides whether the open succeeded; on failure the Wi-Fi dialog
                // is simply closed.
                if (BleActions.handleDeviceAck(mContext, intent)) { // 打开WIFI成功
                    // 如果弹出ShowDialog02是显示的
                    if (MyApplication.getInstance().getGoPlayDevice().isWifiOpen() && wifiDialog != null && wifiDialog.isShowing()) {
                        // Acts only while the Wi-Fi dialog from prepareFetch is open; without a
                        // serial number it requests one first instead of connecting.
                        if (myApplication.getGoPlayDevice().getSerialNumber().isEmpty()) {
                            if (!request_SN.isShowing())
                                request_SN.show();
                            BluetoothCommands.sendCommand(DeviceCommands.cmdQueryParam310);
                        } else {
                            // Continues the prepareFetch branch that waited for the device Wi-Fi
                            // to open.
                            wifiMessage.setText(getString(R.string.go_play_ap_connect_wifi));
                            mWiFiConnecter.connect(myApplication.getGoPlayDevice().getWifiSsid(), myApplication.getGoPlayDevice().getWifiPassword(), MaterialAudioActivity.this);
                        }
                    }
                } else {
                    if (wifiDialog != null)
                        wifiDialog.dismiss();
                }
            } else if (BleActions.bleConnectedAction.equals(action)) {

            } else if (BleActions.bleDisconnectedAction.equals(action)) {
                // 连接失败
            } else if (action.equals(BleActions.batteryPowerAction)) {
                // 监控电量
                if (returnCode != null && (returnCode.equals("0") || returnCode.equals("3")))
                    PrefUtil.putString(mContext, "hardEndElectric1 ", intent.getStringExtra("returnValue"));
            } else if (BleActions.timeSyncAction.equals(action)) {

            } else if (BleActions.serialNumberSuccessAction.equals(action)) {
                // Answer to the serial query sent from the item click or the Wi-Fi branch; the
                // progress dialog is closed first.
                if (request_SN.isShowing()) {
                    request_SN.dismiss();
                }
                // strDeviceSN is the serial of the last tapped item; if no item was tapped the
                // reply only closes the dialog.
                if (!TextUtils.isEmpty(strDeviceSN)) {
                    if (!isConnectedDevice(strDeviceSN)) {
                        Toast.makeText(mContext, R.string.material_dis_match, Toast.LENGTH_SHORT).show();
                    } else {
                        // Same list rebuild, count setup and prompt as the item click's final
                        // branch, now that the connected device's serial is known.
                        audioToFetch = collectAudioToFetch(audioMaterials);
                        videoList = collectVideosToFetch(videoMaterials);
                        LogUtil.error("audioToFetch:" + audioToFetch.size() + ", videoList:" + videoList.size());
                        mCount = audioToFetch.size() + videoList.size();
                        aCount = audioToFetch.size();
                        if (audioToFetch != null && audioToFetch.size() > 0 && MyApplication.getInstance().isGoPlayConnected()) {
                            delFailAudio();
                            showFetchPrompt();
                        }
                    }
                }
            } else if (BleActions.wifiCloseAction.equals(action)) {
                // A return code of -99 makes the app send the close command again; in every case
                // the Wi-Fi dialog is closed.
                if (returnCode != null && returnCode.equals("-99")) {
                    BluetoothCommands.sendCommand(DeviceCommands.cmdSetParam119On);
                } else if (returnCode != null && returnCode.equals("0")) {
                }
                if (wifiDialog != null)
                    wifiDialog.dismiss();
            } else if (BleActions.fileDeleteAction.equals(action)) {
                if (returnCode != null && returnCode.equals("-1")) {
                }
            } else if (BleActions.timeAction.equals(action)) {
                if (returnCode != null && returnCode.equals("0")) {
                    // On return code 0, the time value in returnValue is saved to preferences.
                    String time = intent.getStringExtra("returnValue");
                    PrefUtil.putString(mContext, "getBackTime ", time);
                }
            }
        }
    }
}
