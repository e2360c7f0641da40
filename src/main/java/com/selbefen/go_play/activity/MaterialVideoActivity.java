/*
 * Lists the video materials scanned from local storage and fetches any that are not yet on the
 * phone from the connected device. Tapping a missing item runs Bluetooth and serial-number checks,
 * then opens a prompt whose confirm button leads to prepareFetch. prepareFetch has the device open
 * its WiFi, joins that network through WifiConnector, and the onFinished callback starts
 * startDownloadsTask. That task downloads all videos over FTP, then all audio files, and after
 * each success sends the device a command with the file's base name. FTP callbacks reach the UI as
 * handler messages, which share the counters, the fetch lists and the dialog text views with the
 * rest of the class.
 */
package com.selbefen.go_play.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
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
import com.selbefen.go_play.adapter.VideoGridAdapter;
import com.selbefen.go_play.bean.AudioGridItem;
import com.selbefen.go_play.bean.VideoDetailsBean;
import com.selbefen.go_play.bean.VideoGridItem;
import com.selbefen.go_play.bluetoothLe.DeviceListDialog;
import com.selbefen.go_play.bluetoothLe.RecordableDeviceDialog;
import com.selbefen.go_play.broadcastReceiver.BleReceiver;
import com.selbefen.go_play.constants.AppConfig;
import com.selbefen.go_play.constants.BleActions;
import com.selbefen.go_play.constants.DeviceCommands;
import com.selbefen.go_play.download.DownloadListener;
import com.selbefen.go_play.download.DownloadManager;
import com.selbefen.go_play.callback.ClickCallback;
import com.selbefen.go_play.util.BluetoothCommands;
import com.selbefen.go_play.util.DateUtils;
import com.selbefen.go_play.util.FileUtils;
import com.selbefen.go_play.util.ImageLoader;
import com.selbefen.go_play.util.LogUtil;
import com.selbefen.go_play.util.MaterialScanner;
import com.selbefen.go_play.util.ParseUtils;
import com.selbefen.go_play.util.PrefUtil;
import com.selbefen.go_play.util.SDCardHelper;
import com.selbefen.go_play.util.VideoTimeComparator;
import com.selbefen.go_play.util.WifiConnector;
import com.selbefen.go_play.util.AppUtil;
import com.selbefen.go_play.widget.SelectPicPopupWindow;
import com.selbefen.go_play.widget.ShowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Acts as its own WifiConnector callback, so the WiFi connection result comes back to onFailure or
 * onFinished. BLE replies arrive through the inner BleBroadcastReceiver.
 */
public class MaterialVideoActivity extends AppCompatActivity implements WifiConnector.ConnectCallback {

    private ImageView mBack;
    private Context mContext;
    private ListView listView;
    private VideoGridAdapter materialVideoAdapter;
    private MaterialScanner mScanner;
    /**
     * Items still to fetch across both phases, videos plus audio. Each successful file lowers it
     * by one, and the run is complete when it reaches 0.
     */
    private int mCount;
    private long fetchStartTime, fetchEndTime;
    private BleBroadcastReceiver bleBroadcastReceiver;
    private boolean mIsRegisterBR;
    /**
     * Set true when a progress message arrives, and cleared on stop, failure or completion. While
     * it is true, setData does not rebuild the fetch lists under a running download.
     */
    private boolean serviceDownLoadStatus;
    private boolean fetchFinished;
    private ShowDialog fetchPromptDialog, wifiDialog, downloadDialog, resultDialog;
    private WifiConnector mWiFiConnecter;
    private MyApplication myApplication;
    private String url;
    String target;
    private ProgressDialog request_SN;
    /**
     * The sorted list handed to the adapter. collectVideosToFetch walks it by index alongside
     * adapter positions.
     */
    private List<VideoGridItem> videoMaterials;
    private String strDeviceSN;
    private TextView wifiMessage,succeededText,failedText,downloadMessage,downloadProgress;

    private Handler mHandler = new Handler();
    private List<VideoGridItem> videosToFetch = new ArrayList<>(); //删除列表
    private List<AudioGridItem> audioList = new ArrayList<>(); //删除列表
    private List<AudioGridItem> audioMaterials;
    /**
     * File names for the current FTP batch. Videos go out first, and the audio names wait in
     * afileNameVector until the video phase ends.
     */
    private Vector<String> vfileNameVector = new Vector<>();
    private Vector<String> afileNameVector = new Vector<>();
    private SelectPicPopupWindow selectPicPopupWindow;

    private DownloadManager downloadManager;
    private ImageView wifiCancel,wifiImage;
    private Animation operatingAnim;
    /**
     * Videos still to fetch. It keeps falling during the audio phase, so it goes below zero there,
     * and the handler's vCount == 0 test fires only once.
     */
    private int vCount;
    /**
     * doubleClick guards the prompt's confirm button and listViewDoubleClick guards list taps, so
     * a second tap is ignored while one is being handled.
     */
    private boolean doubleClick,listViewDoubleClick;

    /**
     * init runs before setListener because the listeners are attached to mBack and listView, which
     * init looks up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_material);
        myApplication = (MyApplication) getApplication();
        downloadManager =myApplication.getDownloadManager();
        myApplication.bindMusicService();
        mWiFiConnecter = new WifiConnector(this);
        init();
        setListener();
    }

    /**
     * setData starts the material scan. request_SN is a non-cancellable progress dialog that stays
     * up while the serial number is requested, and the receiver dismisses it when
     * serialNumberSuccessAction arrives.
     */
    public void init() {
        mContext = this;
        ((TextView) findViewById(R.id.title_)).setText(R.string.Materials_video_title);
        mBack = (ImageView) findViewById(R.id.back);
        listView = (ListView) findViewById(R.id.FileVideoActivity_listView);
        setData();
        request_SN = new ProgressDialog(mContext);
        request_SN.setTitle(R.string.go_play_ap_get_serialnumber);
        request_SN.setCancelable(false);
    }


    /**
     * The receiver is registered here but only unregistered in onDestroy, so registerBR's flag
     * keeps later onStart calls from registering it twice.
     */
    @Override
    public void onStart() {
        super.onStart();
        LogUtil.debug("MaterialVideoActivity______________________________________onStart");
        registerBR();
    }

    /**
     * BleReceiver gets this activity as its context here, and onPause clears it, so the pairing
     * only covers the foreground period.
     */
    @Override
    public void onResume() {
        super.onResume();
        BleReceiver.setContext(this);
        listViewDoubleClick = false;
        LogUtil.debug("MaterialVideoActivity______________________________________onResume");
        // The list is rescanned on resume only while AppConfig.refreshMaterial is set, and onStop
        // clears that flag.
        if(AppConfig.refreshMaterial){
            setData();
            AppConfig.refreshMaterial = true;
        }
    }


    /**
     * 重写返回按钮
     */
    @Override
    public void onBackPressed() {
        // After the default back handling, MainActivity is started explicitly and this activity is
        // finished, matching the back button in setListener.
        super.onBackPressed();
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }


    /**
     * The back button and the list tap both need the views that init has looked up.
     */
    public void setListener() {
        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MaterialVideoActivity.this, MainActivity.class));
                MaterialVideoActivity.this.finish();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) { // do at position on this item

                // The adapter exists only after the scan callback in setData has run, so taps that
                // come before then are ignored.
                if (materialVideoAdapter!=null) {
                    // listViewDoubleClick blocks a second tap while one is being handled; every
                    // exit path below resets it, and onResume and showFetchPrompt reset it as well.
                    if(!listViewDoubleClick){
                        listViewDoubleClick = true;
                        // An item needs record info with at least one audio entry. The first audio
                        // entry supplies both the device address and the file name used below.
                        if (((VideoGridItem) materialVideoAdapter.getItem(position)).getRecordInfo()==null||
                                ((VideoGridItem) materialVideoAdapter.getItem(position)).getRecordInfo().getAudioInfo() == null ||
                                ((VideoGridItem) materialVideoAdapter.getItem(position)).getRecordInfo().getAudioInfo().size() < 1) {
                            Toast.makeText(mContext, R.string.material_file, Toast.LENGTH_SHORT).show();
                            listViewDoubleClick = false;
                        } else {
                            // strDeviceSN is stored in a field so that toVideoClips and the
                            // serialNumberSuccessAction branch of the receiver can reuse the
                            // tapped item's address later.
                            strDeviceSN = ((VideoGridItem) materialVideoAdapter.getItem(position)).getRecordInfo().getAudioInfo().get(0).getDeviceAddress();
                            String strAudioFile = ((VideoGridItem) materialVideoAdapter.getItem(position)).getRecordInfo().getAudioInfo().get(0).getFileName();
                            if (strDeviceSN == null || strDeviceSN.isEmpty() || strAudioFile == null || strAudioFile.isEmpty()) {
                                Toast.makeText(mContext, R.string.material_file_error, Toast.LENGTH_SHORT).show();
                                listViewDoubleClick = false;
                                return;
                            }else {
                                // The local copy lives at material path + device address + "/" +
                                // audio file name.
                                String localFileName = MyApplication.getInstance().getMaterialPath()+strDeviceSN + "/" + strAudioFile;
                                LogUtil.error("============================" + localFileName);

                                // The item counts as not yet fetched when the file is missing, or
                                // when its name still matches the downloadingFile preference. The
                                // FTP load callback writes that preference and a successful
                                // download removes it, so a file cut off mid-transfer is fetched
                                // again. Only the part after the last "/" is compared, e.g.
                                // ".../dev/a.mp4" becomes "a.mp4".
                                if(!FileUtils.fileExists(localFileName)|| PrefUtil.getString2(mContext, AppConfig.downloadingFile,"").equals(localFileName.substring(localFileName.lastIndexOf("/")+1))){
                                    videosToFetch = collectVideosToFetch(videoMaterials);
                                    audioList = collectAudioToFetch(audioMaterials);
                                    LogUtil.error("videosToFetch:"+videosToFetch.size()+", audioList:"+audioList.size());
                                    mCount = videosToFetch.size() + audioList.size();
                                    // If the user does not allow a BLE connection, the guard flag
                                    // is released and nothing else happens.
                                    if(MyApplication.getInstance().askToAllowBleConnect(mContext)){
                                        // When no device is connected, the choice of dialog
                                        // depends on whether a BLE name was saved before and
                                        // whether the service reports isRecordable.
                                        if (!MyApplication.getInstance().isGoPlayConnected()) {
                                            // With no saved BLE name, a device picker is shown.
                                            // Both dismiss results release the tap guard, so a new
                                            // tap is needed after connecting.
                                            if(TextUtils.isEmpty(PrefUtil.getString2(mContext, "BLE_Name",""))){
                                                // Non-recordable devices get DeviceListDialog and
                                                // recordable ones get RecordableDeviceDialog. Both
                                                // are added with commitAllowingStateLoss under the
                                                // same tag.
                                                if(!MyApplication.getInstance().getBluetoothLeService().isRecordable){
                                                    FragmentManager fragmentManager = MaterialVideoActivity.this.getSupportFragmentManager();
                                                    DeviceListDialog deviceListDialog = DeviceListDialog.newInstance(mContext, new DeviceListDialog.DismissCallback() {
                                                        @Override
                                                        public void onDialogDismiss(int result) {
                                                            if (DeviceListDialog.RESULT_CONNECTED == result) {
                                                                listViewDoubleClick = false;
                                                            } else {
                                                                listViewDoubleClick = false;
                                                            }
                                                        }
                                                    });
                                                    fragmentManager.beginTransaction().add(deviceListDialog, "Go-Play DeviceList").commitAllowingStateLoss();
                                                }else {
                                                    FragmentManager fragmentManager = MaterialVideoActivity.this.getSupportFragmentManager();
                                                    RecordableDeviceDialog deviceListDialog = RecordableDeviceDialog.newInstance(mContext, new RecordableDeviceDialog.DismissCallback() {
                                                        @Override
                                                        public void onDialogDismiss(int result) {
                                                            if (RecordableDeviceDialog.RESULT_CONNECTED == result) {
                                                                listViewDoubleClick = false;
                                                            } else {
                                                                listViewDoubleClick = false;
                                                            }
                                                        }
                                                    });
                                                    fragmentManager.beginTransaction().add(deviceListDialog, "Go-Play DeviceList").commitAllowingStateLoss();
                                                }
                                            } else {
                                                // A name is saved but the device is not connected,
                                                // so the user only gets a disconnect toast.
                                                Toast.makeText(mContext, R.string.ble_disconnect, Toast.LENGTH_SHORT).show();
                                                listViewDoubleClick = false;
                                            }
                                        } else if (TextUtils.isEmpty(MyApplication.getInstance().getGoPlayDevice().getSerialNumber())) {
                                            // Connected but the serial number is still unknown, so
                                            // the serial is queried with command 310. The
                                            // follow-up happens in the receiver's
                                            // serialNumberSuccessAction branch, which checks
                                            // strDeviceSN and rebuilds the lists.
                                            if(!request_SN.isShowing()){
                                                request_SN.show();
                                            }
                                            BluetoothCommands.sendCommand(DeviceCommands.cmdQueryParam310);
                                            listViewDoubleClick = false;
                                        } else if (!isConnectedDevice(strDeviceSN) && myApplication.isGoPlayConnected()) {
                                            // The tapped item was recorded by a different device
                                            // than the one connected, so no fetch is offered.
                                            Toast.makeText(mContext, R.string.material_dis_match, Toast.LENGTH_SHORT).show();
                                            listViewDoubleClick = false;
                                        } else {
                                            // The lists are rebuilt now that the device is known
                                            // to match. The totals set here feed the prompt text
                                            // and the handler's completion checks.
                                            videosToFetch = collectVideosToFetch(videoMaterials);
                                            audioList = collectAudioToFetch(audioMaterials);
                                            LogUtil.error("videosToFetch:"+videosToFetch.size()+", audioList:"+audioList.size());
                                            mCount = videosToFetch.size() + audioList.size();
                                            vCount = videosToFetch.size();
                                            // The prompt appears only when at least one video is
                                            // missing. Missing audio alone does not trigger it,
                                            // although audio is counted in mCount.
                                            if (videosToFetch != null && videosToFetch.size() > 0&&MyApplication.getInstance().isGoPlayConnected()) {
                                                delFailAudio();
                                                showFetchPrompt();
                                            }else {
                                                listViewDoubleClick = false;
                                            }
                                        }
                                    } else {
                                        listViewDoubleClick = false;
                                    }
                                } else {
                                    // The file is present and not marked as partly downloaded, so
                                    // the tap opens the editor instead of fetching.
                                    toVideoClips(position);
                                }
                            }
                        }
                    }
                }
            }
        });
    }

//    核对序列号
    private boolean isConnectedDevice(String serialNumber) {
        // Compares an item's recorded device address with the connected device's serial number.
        // For example, "A1" matches only when the device reports "A1"; a null or empty address
        // always gives false.
        LogUtil.error("getSerialNumber="+myApplication.getGoPlayDevice().getSerialNumber()+";audio serialNumber="+serialNumber);
        if (serialNumber == null || serialNumber.isEmpty() || !myApplication.getGoPlayDevice().getSerialNumber().equals(serialNumber)) {
            return false;
        } else {
            return true;
        }
    }

//    筛选出视频素材
    private List<VideoGridItem> collectVideosToFetch(List<VideoGridItem> data) {
        // Clears and refills the shared videosToFetch field and returns that same object, so
        // callers that assign the result get back the field itself.
        if (videosToFetch.size() != 0) {
            // Clearing the field in place means every caller that holds videosToFetch sees the new
            // contents.
            videosToFetch.clear();
        }
        // The loop runs over data but reads through the adapter at the same index, so it relies on
        // data being the list the adapter was built with, in the same order.
        for (int i =0; i < data.size(); i++) {
            VideoGridItem item = data.get(i);
            if (((VideoGridItem) materialVideoAdapter.getItem(i)).getRecordInfo()!=null && ((VideoGridItem) materialVideoAdapter.getItem(i)).getRecordInfo().getAudioInfo()!=null && ((VideoGridItem) materialVideoAdapter.getItem(i)).getRecordInfo().getAudioInfo().size() > 0) {
                // Local copies live under material path + device address + "/", and downloadVideos saves
                // into material path + serial + "/"; isConnectedDevice requires address and serial
                // to be equal, so both paths name the same folder.
                String deviceAddress = ((VideoGridItem) materialVideoAdapter.getItem(i)).getRecordInfo().getAudioInfo().get(0).getDeviceAddress();
                String strAudioFile = ((VideoGridItem) materialVideoAdapter.getItem(i)).getRecordInfo().getAudioInfo().get(0).getFileName();
                String localAudioFile = MyApplication.getInstance().getMaterialPath() + deviceAddress + "/" + strAudioFile;
                // Uses the same missing-or-partly-downloaded test as the list tap. Items whose
                // file is already complete are skipped.
                if (!FileUtils.fileExists(localAudioFile) || PrefUtil.getString2(mContext, AppConfig.downloadingFile, "").equals(localAudioFile.substring(localAudioFile.lastIndexOf("/") + 1))) {
                    LogUtil.error("!FileUtils.checkFile(localAudioFile)---------------------------");
                    // Only items recorded by the connected device are queued, because the FTP
                    // download runs against that device.
                    if (isConnectedDevice(deviceAddress)) {
                        // The item's name is replaced by its audio file name, which startDownloadsTask
                        // later relies on.
                        item.setName(strAudioFile);
                        videosToFetch.add(item);
                    }
                }
            }
        }
        return videosToFetch;
    }

//    筛选出音频素材
    private List<AudioGridItem> collectAudioToFetch(List<AudioGridItem> data) {
        // Like collectVideosToFetch, this refills the shared audioList field and returns it.
        if (audioList.size() != 0) {
            audioList.clear();
        }
        // Audio items are used directly and carry their own address and file name, with no
        // record-info lookup.
        for (int i =0; i < data.size(); i++) {
            AudioGridItem audioGridItem = data.get(i);
            if (data!=null) {
                String deviceAddress = audioGridItem.getDeviceAddress();
                String strAudioFile = audioGridItem.getFileName();
                // Audio copies are kept under the separate audio material path, the same root that
                // downloadAudio saves into.
                String localAudioFile = MyApplication.getInstance().getAudioMaterialPath() + deviceAddress + "/" + strAudioFile;
                // A present file still counts as missing while its name is recorded as the file
                // being downloaded.
                if (!FileUtils.fileExists(localAudioFile) || PrefUtil.getString2(mContext, AppConfig.downloadingFile, "").equals(localAudioFile.substring(localAudioFile.lastIndexOf("/") + 1))) {
                    LogUtil.error("!FileUtils.checkFile(localAudioFile)---------------------------");
                    if (isConnectedDevice(deviceAddress)) {
                        audioGridItem.setFileName(strAudioFile);
                        audioList.add(audioGridItem);
                    }
                }
            }
        }
        return audioList;
    }

//    按失败记录删除设备上的素材
    public void delFailAudio(){
        // The fail log holds comma-terminated material names. Each one is sent to the device with
        // the 106 parameter command, the command the handler also sends for each file after a
        // successful download.
        String failLog = AppUtil.readFileToString(MyApplication.getInstance().getLogPath() + "failLog.txt");
        LogUtil.error("failContext:"+failLog);
        String[] failedNames = failLog.split("\\,", -1);
        // Each entry ends with a comma, so the last field is the empty one after it: "a,b,"
        // deletes a and b. The log file is removed afterwards either way.
        for(int i = 0; i < failedNames.length-1; i++){
            LogUtil.error("content:"+failedNames[i]);
            BluetoothCommands.sendCommand(DeviceCommands.cmdSetParam106+failedNames[i]);
        }
        // The fail log is removed once its entries have been sent, so the same names are not sent
        // again next time.
        FileUtils.deleteFile(MyApplication.getInstance().getLogPath() + "failLog.txt");

    }

    /**
     * Scans the material path asynchronously. Everything that depends on the result, including the
     * adapter, the fetch lists and the popup listener, is set up inside the callback.
     */
    public void setData() {
        //扫描素材路径下的视频和音频素材
        mScanner = new MaterialScanner(mContext, MyApplication.getInstance().getMaterialPath());
        // The adapter field is replaced on every scan, so a tap during a rescan may use the old
        // adapter.
        mScanner.scanMaterials(new MaterialScanner.MaterialScanCallback() {
            @Override
            public void scanComplete(final List<VideoGridItem> videoGridList,List<AudioGridItem> audioGridList) {
                // The stored count covers videos and audio together, e.g. 4 videos and 2 audio
                // files store 6.
                PrefUtil.putInt(mContext,"fodderNum ",videoGridList.size()+audioGridList.size());
                // Sorting happens before the adapter is built, and collectVideosToFetch depends on the
                // adapter and this list sharing the same order.
                Collections.sort(videoGridList, new VideoTimeComparator());
                // The adapter receives the list after sorting, so adapter positions and
                // videoMaterials indices refer to the same items.
                materialVideoAdapter = new VideoGridAdapter(mContext, videoGridList, listView);
                listView.setAdapter(materialVideoAdapter);
                videoMaterials = videoGridList;
                audioMaterials = audioGridList;
                // While a download is running the lists are left alone, because the handler's
                // counters and progress text depend on them.
                if (!serviceDownLoadStatus) {
                    videosToFetch = collectVideosToFetch(videoGridList);
                    audioList =  collectAudioToFetch(audioGridList);
                    LogUtil.error("videosToFetch:"+videosToFetch.size()+", audioList:"+audioList.size());
                    vCount = videosToFetch.size();
                    mCount = videosToFetch.size() + audioList.size();
                    // AppConfig.materialDialogShown limits the automatic prompt to once per visit;
                    // onPause clears it.
                    if(!AppConfig.materialDialogShown){
                        if (videosToFetch != null && videosToFetch.size() > 0&&MyApplication.getInstance().isGoPlayConnected()) {
                            showFetchPrompt();
                            AppConfig.materialDialogShown = true;
                        }
                    }
                }

                if (materialVideoAdapter!=null) {
                    // A per-item click from the adapter opens SelectPicPopupWindow at the bottom
                    // of the screen. It gets the adapter, the list, the position and the download
                    // manager.
                    materialVideoAdapter.setClickListener(new ClickCallback() {
                        @Override
                        public void click(int location) {
                            // videoGridList is captured from this scan, so the popup works on the
                            // list the adapter was built from.
                            selectPicPopupWindow = new SelectPicPopupWindow(MaterialVideoActivity.this, materialVideoAdapter,videoGridList,location,downloadManager);
                            selectPicPopupWindow.showAtLocation((View) findViewById(R.id.FileVideoActivity_pop),
                                    Gravity.BOTTOM, 0, 0);
                        }
                    });
                }

            }
        });
    }

//    连接APWifi
    @Override
    public void onStarted(String message) {

    }
    /**
     * The connection is handled in onFinished, so nothing is done on success.
     */
    @Override
    public void onSuccess(WifiInfo info) {

    }
    /**
     * The WiFi dialog views are updated to show the failure, and its cancel button appears so the
     * user can close the dialog.
     */
    @Override
    public void onFailure() {
        wifiImage.setImageResource(R.drawable.dialog_wifi_disconnect);
        wifiMessage.setText(getString(R.string.wifi_connection_failed));
        wifiCancel.setVisibility(View.VISIBLE);
    }
    /**
     * Only a successful connection continues; a false status does nothing here.
     */
    @Override
    public void onFinished(boolean status) {
        if (status) {
            // An empty video list means there is nothing to fetch, so the WiFi dialog is closed
            // with a toast.
            if (videosToFetch.size() == 0) {
                Toast.makeText(mContext, R.string.material_file_size_null, Toast.LENGTH_SHORT).show();
                wifiDialog.dismiss();
            } else {
                // The download starts two seconds after the connection is reported.
                mHandler.postDelayed(startDownloadsTask, 2 * 1000);
            }
        }
    }

    /**
     * Builds both name vectors from the fetch lists, opens the progress dialog and starts the
     * video phase. The audio phase starts later from the handler, using afileNameVector.
     */
    Runnable startDownloadsTask = new Runnable() {
        @Override
        public void run() {
            // The first item with an empty address or file name stops the run with a toast before
            // any download starts; names added before it stay in the vectors until the next run.
            vfileNameVector.clear();
            afileNameVector.clear();
            // Video names come from each item's first audio entry, the same entry that
            // collectVideosToFetch checked.
            for (int i = 0; i < videosToFetch.size(); i++) {
                String strDeviceSN = videosToFetch.get(i).getRecordInfo().getAudioInfo().get(0).getDeviceAddress();
                String strAudioFile = videosToFetch.get(i).getRecordInfo().getAudioInfo().get(0).getFileName();
                if (strDeviceSN == null || strDeviceSN.isEmpty() || strAudioFile == null || strAudioFile.isEmpty()) {
                    Toast.makeText(mContext, R.string.material_file_error, Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    LogUtil.error("strAudioFile : " + strAudioFile);
                    vfileNameVector.add(strAudioFile);
                }
            }
            // The audio names are only collected here. They are sent when the handler sees vCount
            // reach 0.
            for (int i = 0; i < audioList.size(); i++) {
                String strDeviceSN = audioList.get(i).getDeviceAddress();
                String strAudioFile = audioList.get(i).getFileName();
                if (strDeviceSN == null || strDeviceSN.isEmpty() || strAudioFile == null || strAudioFile.isEmpty()) {
                    Toast.makeText(mContext, R.string.material_file_error, Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    LogUtil.error("strAudioFile : " + strAudioFile);
                    afileNameVector.add(strAudioFile);
                }
            }

            //创建素材目录
            showDownloadDialog();
            // The download dialog is shown before the download starts so that downloadProgress and
            // downloadMessage exist when the first progress message arrives.
            downloadVideos(vfileNameVector);
        }

    };

    /**
     * Checks run in a fixed order: free phone storage, then device battery, then the device's WiFi
     * state. Each abort path releases doubleClick so the confirm button works again.
     */
    public void prepareFetch(){
//      开始下载,先查看手机内存
        if (SDCardHelper.getDataAvailableMb()< 300) {
            // Below 300 MB of free data storage, only an alert is shown; the fetch prompt stays
            // open.
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(mContext);
            alertBuilder.setTitle(mContext.getString(R.string.app_name));
            alertBuilder.setMessage(mContext.getString(R.string.shoot_phone_memory_low));
            alertBuilder.setIcon(R.mipmap.ic_launcher);
            alertBuilder.setPositiveButton(mContext.getString(R.string.dilaog_button_known), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertBuilder.create().show();
            doubleClick = false;
        } else {
//          判断GoPlay电量值dialog1
            if (Integer.valueOf(MyApplication.getInstance().getGoPlayDevice().getBattery()) < 20) {
                // Below 20 the prompt is closed and a low-battery dialog replaces it. The battery
                // value is parsed with Integer.valueOf, so it must be numeric.
                fetchPromptDialog.dismiss();

                final ShowDialog batteryLowDialog = new ShowDialog(mContext, R.style.Dialog, R.layout.go_play_power_low_dialog);
                batteryLowDialog.show();
                batteryLowDialog.findViewById(R.id.go_play_power_lower_dialog_dismiss).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        batteryLowDialog.dismiss();
                    }
                });
                doubleClick = false;
            } else {
                // The device's WiFi state decides whether to ask the device to open WiFi first, or
                // to join its network straight away.
                if (!MyApplication.getInstance().getGoPlayDevice().isWifiOpen()) { //wifi not open
//              发送打开wifi命令dialog2
                    BluetoothCommands.sendCommand(DeviceCommands.cmdSetParam118On);
                    // The dialog opens without a cancel button. The wifiOpenAction branch of the
                    // receiver continues once the device acknowledges.
                    showWifiDialog();
                    wifiCancel.setVisibility(View.GONE);
                    wifiMessage.setText(getString(R.string.go_play_ap_open_wifi));
                } else {
                    showWifiDialog();
                    wifiCancel.setVisibility(View.GONE);
                    wifiMessage.setText(getString(R.string.go_play_ap_connect_wifi));
                    // The device's SSID and password are used to join its network, and the result
                    // comes back through onFailure or onFinished.
                    mWiFiConnecter.connect(myApplication.getGoPlayDevice().getWifiSsid(),myApplication.getGoPlayDevice().getWifiPassword(),this);
                }
            }
        }
    }

//    下载素材
    public void downloadVideos(Vector<String> fileNames) {
        // Starts one FTP batch for the given names and routes each listener callback into a
        // handler message.
        LogUtil.error("subName:"+fileNames);
        String serialNumber = myApplication.getGoPlayDevice().getSerialNumber();
        LogUtil.error("serialNumber : " + serialNumber);
        // An empty serial number skips the whole download, because the target folder is named
        // after it.
        if (!serialNumber.isEmpty()) {
            // The folder is material path + serial number. It is the same folder that the list tap
            // and collectVideosToFetch check under the device address.
            SDCardHelper.ensureDirectory(MyApplication.getInstance().getMaterialPath() + serialNumber);
            url = "192.168.8.8";

            // target ends with "/" so file names can be appended to it.
            target = MyApplication.getInstance().getMaterialPath() + serialNumber + "/";

            // The listener's callbacks are turned into handler messages 1 to 4, so every view
            // update happens in handleMessage.
            downloadManager.FtpDownload(url, target, fileNames, new DownloadListener() {
                @Override
                public void start() {
                    Message message = new Message();
                    message.what = 1;
                    handler.sendMessage(message);
                }

                @Override
                public void load(String fileName, long progress) {
                    // Before each progress message, the current file name is stored as the
                    // downloading file. If the transfer is cut off, the collect methods will find
                    // this name and fetch the file again.
                    PrefUtil.putString(MaterialVideoActivity.this, AppConfig.downloadingFile,fileName);

                    Message msg = new Message();
                    msg.what = 2;
                    msg.obj = progress;
                    handler.sendMessage(msg);
                }

                @Override
                public void stop() {
                    // stop only clears the busy flag; it sends no message and shows no dialog.
                    serviceDownLoadStatus = false;
                }

                @Override
                public void success(String result) {
                    Message msg = new Message();
                    msg.what = 3;
                    msg.obj = result;
                    handler.sendMessage(msg);
                }

                @Override
                public void fail(String failFile,String error) {
                    Message msg = new Message();
                    msg.what = 4;
                    handler.sendMessage(msg);
                }
            });
            // The list is refreshed right after the batch is handed to FtpDownload, so item states
            // can update.
            materialVideoAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Same flow as downloadVideos, but files are saved under the audio material path, where
     * collectAudioToFetch looks for them.
     */
    public void downloadAudio(Vector<String> fileNames) {
        LogUtil.error("subName:"+fileNames);
        String serialNumber = myApplication.getGoPlayDevice().getSerialNumber();
        LogUtil.error("serialNumber : " + serialNumber);
        if (!serialNumber.isEmpty()) {
            // The folder is named after the connected device's serial number, just as in the video
            // phase.
            SDCardHelper.ensureDirectory(MyApplication.getInstance().getAudioMaterialPath() + serialNumber);
            url = "192.168.8.8";

            target = MyApplication.getInstance().getAudioMaterialPath() + serialNumber + "/";

            // The callbacks send the same handler messages, so the counters keep counting down
            // across the video and audio phases.
            downloadManager.FtpDownload(url, target, fileNames, new DownloadListener() {
                @Override
                public void start() {
                    Message message = new Message();
                    message.what = 1;
                    handler.sendMessage(message);
                }

                @Override
                public void load(String fileName, long progress) {
                    PrefUtil.putString(MaterialVideoActivity.this, AppConfig.downloadingFile,fileName);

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
                public void success(String result) {
                    Message msg = new Message();
                    msg.what = 3;
                    msg.obj = result;
                    handler.sendMessage(msg);
                }

                @Override
                public void fail(String failFile,String error) {
                    Message msg = new Message();
                    msg.what = 4;
                    handler.sendMessage(msg);
                }
            });
            materialVideoAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Message codes: 1 download started, 2 progress, 3 one file finished, 4 failure, 5 close the
     * result dialog (sent by the timer in showResultDialog).
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The start time is stored here, and the elapsed time is saved when mCount reaches 0.
            if (msg.what == 1) {
                fetchStartTime = DateUtils.currentTimeMillis();

            } else if (msg.what == 2) {
                // The progress text shows files remaining over the total. For example, 5 files
                // with 2 finished show "(3/5)" next to the percentage.
                downloadProgress.setText(msg.obj  + "%");
                downloadMessage.setText(getResources().getString(R.string.material_file_surplus) +"(" + mCount +"/"+(videosToFetch.size()+audioList.size()) + ")");
                serviceDownLoadStatus = true;

            } else if (msg.what == 3) {
                // Both counters drop before the connection check, so a file that finishes while
                // Bluetooth is down is still counted as fetched.
                doubleClick=false;
                vCount--;
                mCount--;
                String fileName = (String) msg.obj;
                // The base name is everything before the last dot, e.g. "clip01.mp4" becomes
                // "clip01". The name must contain a dot for this cut to work.
                final String baseName = (String) fileName.subSequence(0, fileName.lastIndexOf("."));
//          删除素材
                if(PrefUtil.getString2(mContext,AppConfig.downloadingFile,"").equals(fileName)){
                    // The preference is cleared only when it names this same file, so a newer
                    // in-progress name is left in place.
                    PrefUtil.remove(mContext,AppConfig.downloadingFile);
                }
                // The 106 command for the finished file, the audio phase and the completion
                // summary all run only while the device is connected. Otherwise a toast is shown
                // and no further steps are taken.
                if (MyApplication.getInstance().isGoPlayConnected()) {
                    BluetoothCommands.sendCommand(DeviceCommands.cmdSetParam106+baseName);
                    LogUtil.error("vCount:"+vCount+", mCount:"+mCount);
                    // This switches from videos to audio. With 3 videos and 2 audio files, vCount
                    // starts at 3 and mCount at 5. After the third video vCount is 0 and mCount is
                    // 2, so the audio batch starts. With no audio, both reach 0 together and this
                    // branch is skipped.
                    if (vCount != mCount && vCount == 0) {
                        downloadAudio(afileNameVector);
                    }
                    // mCount reaches 0 only after every file in both phases has succeeded.
                    if (mCount == 0) {
                        fetchEndTime = DateUtils.currentTimeMillis();
                        // The elapsed fetch time in milliseconds is stored as a string, e.g. a
                        // start of 1000 and an end of 61000 store "60000".
                        PrefUtil.putString(mContext,"GVFL","" + (fetchEndTime - fetchStartTime));
                        BluetoothCommands.sendCommand(DeviceCommands.cmdQueryParam306);
                        BluetoothCommands.sendCommand(DeviceCommands.cmdSetParam119On);

                        showResultDialog();
                        // Succeeded is the total minus what remains, so on completion it equals
                        // the total and failed is 0.
                        succeededText.setText(String.format(getString(R.string.MaterialVideoActivity_text_count), (videosToFetch.size()+audioList.size()) - mCount));
                        failedText.setText(String.format(getString(R.string.MaterialVideoActivity_text_count_fail), mCount));
                        vfileNameVector.clear();

                        fetchFinished = true;
                        serviceDownLoadStatus = false;
                    }
                    materialVideoAdapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(mContext, R.string.ble_disconnect, Toast.LENGTH_SHORT).show();
                }

            } else if (msg.what == 4) {
                // A failure shows the summary at once with the counts so far. For example, with 5
                // files and 2 finished, mCount is 3, so the dialog shows 2 succeeded and 3 failed.
                doubleClick=false;
                serviceDownLoadStatus = false;
                showResultDialog();
                // succeededText and failedText are filled in only after showResultDialog has set
                // them from the result dialog.
                succeededText.setText(String.format(getString(R.string.MaterialVideoActivity_text_count), (videosToFetch.size()+audioList.size()) - mCount));
                failedText.setText(String.format(getString(R.string.MaterialVideoActivity_text_count_fail), mCount));
            } else if (msg.what == 5) {
                // Sent by the two-second timer started in showResultDialog.
                resultDialog.dismiss();
            }

        }

    };

    /**
     * 检查内存与电量后开始获取素材
     */
    Runnable prepareFetchTask = new Runnable() {
        // prepareFetch runs half a second after the confirm button sends the two query commands.
        @Override
        public void run() {
            prepareFetch();
        }
    };

//    打开视频编辑
    public void toVideoClips(int position) {
        // The video's width, height, duration and rotation are read from the item's file and
        // passed to VideoClipsActivity together with its record info.
        MediaMetadataRetriever media = new MediaMetadataRetriever();
        String data;
        try {
            data = ((VideoGridItem) materialVideoAdapter.getItem(position)).getPath();
            // The path comes from the adapter item at the tapped position. setDataSource throws
            // IllegalArgumentException for a path it cannot open, which the catch below turns into
            // a toast.
            media.setDataSource(data);
            VideoDetailsBean videoDetails = new VideoDetailsBean();
            videoDetails.setName(data);
            videoDetails.setPath(data);
            videoDetails.setWidth(ParseUtils.toInt(media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)));
            videoDetails.setHeight(ParseUtils.toInt(media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)));
            videoDetails.setDuration(ParseUtils.toLong(media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)));
            videoDetails.setAngle(ParseUtils.toInt(media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)));
            // The serial passed on is the device address that was stored when this item was
            // tapped.
            videoDetails.setSn(strDeviceSN);
            Bundle bundle = new Bundle();
            bundle.putSerializable("videoInfo",videoDetails);
            bundle.putSerializable("recordInfo", ((VideoGridItem) materialVideoAdapter.getItem(position)).getRecordInfo());
            Intent intent = new Intent(mContext, VideoClipsActivity.class);
            intent.putExtras(bundle);
            // Started with request code 0.
            startActivityForResult(intent, 0);
        } catch (NumberFormatException n) {
            // Each caught exception leads to the same read-error toast; no activity is started.
            n.printStackTrace();
            Toast.makeText(mContext, R.string.error_read_video_material, Toast.LENGTH_SHORT).show();
        } catch (IllegalArgumentException i) {
            i.printStackTrace();
            Toast.makeText(mContext, R.string.error_read_video_material, Toast.LENGTH_SHORT).show();
        } catch (IllegalStateException i) {
            i.printStackTrace();
            Toast.makeText(mContext, R.string.error_read_video_material, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Resets the list-tap guard first, so closing the prompt leaves the list usable again.
     */
    public void showFetchPrompt() {
        listViewDoubleClick = false;
        // A prompt that is already showing is kept, so repeated triggers do not stack dialogs. Its
        // message then keeps the earlier count.
        if (fetchPromptDialog == null || !fetchPromptDialog.isShowing()) {
            fetchPromptDialog = new ShowDialog(mContext, R.style.Dialog, R.layout.material_showdialog_1);
            fetchPromptDialog.show();
            fetchPromptDialog.setCancelable(false);
            TextView tip = (TextView) fetchPromptDialog.findViewById(R.id.message_progress);
            tip.setText(String.format(getString(R.string.material_file_count_dis_get), mCount));
            // The count shown to the user is also stored under "UNUM".
            PrefUtil.putString(mContext,"UNUM",""+mCount);

            // The positive button only closes the prompt.
            fetchPromptDialog.findViewById(R.id.positiveButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fetchPromptDialog.dismiss();
                }
            });

            // The negative button starts the fetch: it checks the connection, sends two queries
            // and runs prepareFetch half a second later.
            fetchPromptDialog.findViewById(R.id.negativeButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // doubleClick guards against starting two transfers; the abort paths in
                    // prepareFetch and the handler reset it.
                    if (!doubleClick) {
                        // The flag is not cleared when the device is disconnected, so after that
                        // toast the button ignores further taps.
                        doubleClick = true;
                        if (MyApplication.getInstance().isGoPlayConnected()) {
                            BluetoothCommands.sendCommand(DeviceCommands.cmdQueryParam306);
                            BluetoothCommands.sendCommand(DeviceCommands.cmdQueryParam307);
                            // The delay is posted on mHandler, not on the download handler.
                            mHandler.postDelayed(prepareFetchTask, 500);
                        } else {
                            Toast.makeText(mContext, R.string.ble_disconnect, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });

        }
    }

    /**
     * Closes the fetch prompt and opens a new, non-cancellable WiFi dialog on every call; the
     * cancel button only dismisses it.
     */
    public void showWifiDialog() {
        if (fetchPromptDialog != null && fetchPromptDialog.isShowing()) {
            fetchPromptDialog.dismiss();
        }
        // wifiImage, wifiMessage and wifiCancel are only set here, so onFailure and the WiFi receiver
        // branch need this dialog to have been shown first.
        wifiDialog = new ShowDialog(mContext, R.style.Dialog, R.layout.material_showdialog_2);
        wifiDialog.show();
        wifiDialog.setCancelable(false);
        wifiImage = (ImageView) wifiDialog.findViewById(R.id.image_wifi);
        wifiMessage = (TextView) wifiDialog.findViewById(R.id.message_tips);
        wifiCancel = (ImageView)wifiDialog.findViewById(R.id.cancel);
        wifiCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wifiDialog.dismiss();
            }
        });
    }

    /**
     * Replaces the WiFi dialog with a non-cancellable progress dialog. It must run before the
     * first progress message, because it sets downloadProgress and downloadMessage.
     */
    public void showDownloadDialog() {
        if (wifiDialog != null && wifiDialog.isShowing()) {
            wifiDialog.dismiss();
        }

        downloadDialog = new ShowDialog(mContext, R.style.Dialog, R.layout.material_showdialog_3);
        downloadDialog.show();
        downloadDialog.setCancelable(false);
        ImageView spinner = (ImageView) downloadDialog.findViewById(R.id.image_r);

        // The handler writes the percentage to downloadProgress and the remaining-count text to
        // downloadMessage.
        downloadProgress = (TextView) downloadDialog.findViewById(R.id.message_progress);
        downloadMessage = (TextView) downloadDialog.findViewById(R.id.message_tips);
//      设置动画
        operatingAnim = AnimationUtils.loadAnimation(mContext, R.anim.photographgragment_get_all);
        // A linear interpolator makes the spinner turn at a constant speed.
        operatingAnim.setInterpolator(new LinearInterpolator());
        spinner.setAnimation(operatingAnim);
        spinner.startAnimation(operatingAnim);
    }

    /**
     * Closes the progress dialog and reuses a result dialog that is already showing. Otherwise it
     * opens a new one that closes itself two seconds later.
     */
    public void showResultDialog() {
        if (downloadDialog != null && downloadDialog.isShowing()) {
            downloadDialog.dismiss();
        }
        // If the result dialog is already up, only the text views are looked up again, so the
        // caller's new counts replace the old ones and no second timer starts.
        if(resultDialog != null && resultDialog.isShowing()){
            succeededText = (TextView) resultDialog.findViewById(R.id.MaterialVideoActivity_text_count);
            failedText = (TextView) resultDialog.findViewById(R.id.MaterialVideoActivity_text_count_fail);
        }else {
            resultDialog = new ShowDialog(mContext, R.style.Dialog, R.layout.material_showdialog_4);
            resultDialog.show();
            resultDialog.setCancelable(true);
            succeededText = (TextView) resultDialog.findViewById(R.id.MaterialVideoActivity_text_count);
            failedText = (TextView) resultDialog.findViewById(R.id.MaterialVideoActivity_text_count_fail);
            // The TimerTask runs on the timer's own thread, so it sends message 5 instead of
            // touching the dialog itself.
            TimerTask task = new TimerTask(){
                public void run () {
                    Message message = new Message();
                    message.what = 5;
                    handler.sendMessage(message);
                }
            };
            // A new Timer is created for each new result dialog and fires once after 2000 ms.
            Timer timer = new Timer();
            timer.schedule(task, 2000);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        BleReceiver.clearContext(this);
        // Clearing the flag lets setData's automatic prompt appear again on the next visit.
        AppConfig.materialDialogShown = false;
        LogUtil.debug("MaterialVideoActivity__________________________onPause");
    }

    @Override
    public void onStop() {
        super.onStop();
        LogUtil.debug("MaterialVideoActivity__________________________onStop");
        // Clearing the flag stops onResume from rescanning after the activity has been in the
        // background.
        AppConfig.refreshMaterial = false;
    }

    /**
     * Stops the WiFi listener, clears the image cache and unregisters the receiver if registerBR
     * registered it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mWiFiConnecter != null) {
            mWiFiConnecter.stopListening();
        }
        ImageLoader.getInstance().clearCache();
        // The flag keeps unregisterReceiver from running for a receiver that was never registered.
        if (mIsRegisterBR) {
            mContext.unregisterReceiver(bleBroadcastReceiver);
            mIsRegisterBR = false;
        }
    }

    /**
     * The receiver instance is created once and reused, and the flag prevents a second
     * registration.
     */
    private void registerBR() {
        if (!mIsRegisterBR) {
            mIsRegisterBR = true;
            if (bleBroadcastReceiver == null) {
                bleBroadcastReceiver = new BleBroadcastReceiver();
            }
            // The filter lists every BleActions value handled in onReceive.
            IntentFilter myIntentFilter = new IntentFilter();
            myIntentFilter.addAction(BleActions.bleConnectedAction);
            myIntentFilter.addAction(BleActions.bleDisconnectedAction);
            myIntentFilter.addAction(BleActions.batteryPowerAction);
            myIntentFilter.addAction(BleActions.wifiOpenAction);
            myIntentFilter.addAction(BleActions.wifiCloseAction);
            myIntentFilter.addAction(BleActions.timeSyncAction);
            myIntentFilter.addAction(BleActions.serialNumberSuccessAction);
            myIntentFilter.addAction(BleActions.fileDeleteAction);
            myIntentFilter.addAction(BleActions.timeAction);
            mContext.registerReceiver(bleBroadcastReceiver, myIntentFilter);
        }
    }

    /**
     * Handles device replies sent as broadcasts. The branches for serial number and WiFi open
     * continue the fetch flow that the list tap and prepareFetch started.
     */
    class BleBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // returnCode may be null, so each branch checks it before comparing.
            String action = intent.getAction();
            String returnCode = intent.getStringExtra("returnCode");

            // This is the device's answer to the WiFi-open command that prepareFetch sends.
            if (BleActions.wifiOpenAction.equals(action)) {

                // If the ack check fails, the WiFi dialog is closed and the fetch stops there.
                if(BleActions.handleDeviceAck(mContext,intent)){
                    // 如果wifi开启成功
                    if (MyApplication.getInstance().getGoPlayDevice().isWifiOpen()&&wifiDialog != null&&wifiDialog.isShowing()) {
                        // The phone joins the device's network only when the serial number is
                        // known, because downloads are filed under it. Otherwise the serial is
                        // queried first.
                        if(!(myApplication.getGoPlayDevice().getSerialNumber().isEmpty())){
                            wifiMessage.setText(getString(R.string.go_play_ap_connect_wifi));
                            mWiFiConnecter.connect(myApplication.getGoPlayDevice().getWifiSsid(),myApplication.getGoPlayDevice().getWifiPassword(),MaterialVideoActivity.this);
                        }else {
                            // The request_SN progress dialog is reused, and the
                            // serialNumberSuccessAction branch dismisses it.
                            if(!request_SN.isShowing()){
                                request_SN.show();
                            }
                            BluetoothCommands.sendCommand(DeviceCommands.cmdQueryParam310);
                        }
                    }
                }else {
                    // Closing the dialog ends this attempt; the user has to start the fetch again.
                    if (wifiDialog != null) {
                        wifiDialog.dismiss();
                    }
                }
            } else if (BleActions.bleConnectedAction.equals(action) || BleActions.bleDisconnectedAction.equals(action)) {
            } else if (action.equals(BleActions.batteryPowerAction)) {
                // The battery value is stored only for return codes "0" and "3".
                if(returnCode!=null&&(returnCode.equals("0") ||returnCode.equals("3"))){
                    //                    电量值
                    PrefUtil.putString(mContext, "hardEndElectric1 " ,intent.getStringExtra("returnValue"));
                }
            } else if (BleActions.timeSyncAction.equals(action)) {
            } else if (BleActions.serialNumberSuccessAction.equals(action)) {
                // The request_SN progress dialog is closed before the tapped item is checked.
                if(request_SN.isShowing()){
                    request_SN.dismiss();
                }
                // strDeviceSN holds the address from the last list tap. It is empty when no item
                // has been tapped yet, and then nothing more happens.
                if(!TextUtils.isEmpty(strDeviceSN)){
                    if(!isConnectedDevice(strDeviceSN)){
                        Toast.makeText(mContext, R.string.material_dis_match, Toast.LENGTH_SHORT).show();
                    }else {
                        // Same sequence as the list tap's final branch: rebuild the lists, reset
                        // both counters and prompt if any videos are missing.
                        videosToFetch = collectVideosToFetch(videoMaterials);
                        audioList = collectAudioToFetch(audioMaterials);
                        LogUtil.error("videosToFetch:"+videosToFetch.size()+", audioList:"+audioList.size());
                        mCount = videosToFetch.size() + audioList.size();
                        vCount = videosToFetch.size();
                        if (videosToFetch != null && videosToFetch.size() > 0&&MyApplication.getInstance().isGoPlayConnected()) {
                            delFailAudio();
                            showFetchPrompt();
                        }
                    }
                }
            } else if (BleActions.wifiCloseAction.equals(action)) {
                // For return code "-99" the 119 parameter command is sent again. For every code
                // the WiFi dialog is then closed.
                if (returnCode!=null&&returnCode.equals("-99")) {
                    BluetoothCommands.sendCommand(DeviceCommands.cmdSetParam119On);
                } else if (returnCode!=null&&returnCode.equals("0")) {
                }
                // The WiFi dialog is closed for every WiFi-close reply.
                if (wifiDialog != null) {
                    wifiDialog.dismiss();
                }
            } else if (BleActions.fileDeleteAction.equals(action)) {
                if (returnCode!=null&&returnCode.equals("-1")) {
                }
            } else if (BleActions.timeAction.equals(action)) {
                // Only a "0" return code stores the returned time value.
                if (returnCode!=null&&returnCode.equals("0")) {
                    String time = intent.getStringExtra("returnValue");
                    PrefUtil.putString(mContext, "getBackTime " ,time);
                }
            }
        }
    }

}
