/*
 * Walks folders on a background thread to build lists of recorded videos (.mp4), audio works
 * (.wav) and audio material descriptions (.inf). It then posts the list to a Handler created on
 * the calling thread, which hands it to the caller's callback. Each recursive helper passes a
 * FileFilter to listFiles only for its side effects: accept adds matching files to the shared list
 * and recurses into subfolders, and the array listFiles returns is ignored. Durations come from
 * one shared MediaMetadataRetriever, and companion .inf files supply extra fields. An xUtils
 * database maps work file names to audio files whose cover becomes the thumbnail. Scans must start
 * on a thread with a Looper.
 */
package com.selbefen.go_play.util;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.selbefen.go_play.activity.core.MyApplication;
import com.selbefen.go_play.bean.AudioGridItem;
import com.selbefen.go_play.bean.AudioWorksInfoBean;
import com.selbefen.go_play.bean.VideoAndAudioBean;
import com.selbefen.go_play.bean.VideoGridItem;
import com.selbefen.go_play.bean.WorksInfoBean;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;

import java.io.File;
import java.io.FileFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * 扫描文件夹下的视频和语音文件
 */
public class MaterialScanner {

    /**
     * Folder searched by scanVideoWorks and scanAudioWorks; never null, and either empty or
     * starting with "/".
     */
    private String rootPath;
    private Context context;

    /**
     * One retriever reused for every duration lookup across all scans of this instance.
     */
    private MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    /**
     * Opened on the "audioWorksInfo" database and queried for AudioWorksInfoBean rows keyed by
     * work file name.
     */
    private DbUtils dbUtils;

    public MaterialScanner(Context context, String rootPath) {
        this.context = context;
        rootPath = null == rootPath ? "" : rootPath;
        rootPath.trim();
        // Null becomes ""; a relative path such as "DCIM" becomes "/DCIM", while "" and "/DCIM"
        // stay as they are.
        this.rootPath = rootPath.isEmpty() || rootPath.startsWith("/") ? rootPath : ("/" + rootPath);

        dbUtils = DbUtils.create(context, "audioWorksInfo");
    }

    public void scanMaterials(final MaterialScanCallback callback) {
        // A Handler built with no Looper argument binds to the calling thread's Looper, so
        // scanComplete runs on that thread, and calling this from a thread without a Looper
        // throws.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                Bundle bundle = (Bundle) msg.obj;
                VideoAndAudioBean vanda = (VideoAndAudioBean) bundle.get("vanda");
                List<VideoGridItem> vList = vanda.getvList(); //视频列表
                List<AudioGridItem> aList = vanda.getaList(); //音频列表
                callback.scanComplete(vList, aList);
            }
        };

        new Thread(new Runnable() {
            @Override
            public void run() {
                List<VideoGridItem> vList = new ArrayList<>();
                // This scan ignores rootPath and reads the video and audio material folders from
                // the application object.
                vList = collectVideoItems(vList, new File(MyApplication.getInstance().getMaterialPath()));
                List<AudioGridItem> aList = new ArrayList<>();
                aList = collectAudioItems(aList, new File(MyApplication.getInstance().getAudioMaterialPath()));
                Message message = handler.obtainMessage();
                VideoAndAudioBean vanda = new VideoAndAudioBean();
                vanda.setvList(vList);
                vanda.setaList(aList);
                Bundle bundle = new Bundle();
                // Wrapped in a Bundle under "vanda", the key handleMessage reads back.
                bundle.putSerializable("vanda", vanda);
                message.obj = bundle;
                handler.sendMessage(message);
            }
        }).start();


    }

    /**
     * Scans rootPath for .mp4 works on a worker thread and delivers the list on the calling
     * thread's Looper, like scanMaterials.
     */
    public void scanVideoWorks(final WorksScanCallback callback) {
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                List<WorksInfoBean> list = (List<WorksInfoBean>) msg.obj;
                callback.scanComplete(list);
            }
        };
        new Thread(new Runnable() {

            @Override
            public void run() {
                List<WorksInfoBean> list = new ArrayList<>();
                list = findVideoWorks(list, new File(rootPath));
                Message message = handler.obtainMessage();
                message.obj = list;
                handler.sendMessage(message);
            }
        }).start();
    }

    /**
     * Same flow as scanVideoWorks, but collects .wav files.
     */
    public void scanAudioWorks(final WorksScanCallback callback) {

        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                List<WorksInfoBean> list = (List<WorksInfoBean>) msg.obj;
                callback.scanComplete(list);
            }
        };
        new Thread(new Runnable() {

            @Override
            public void run() {
                List<WorksInfoBean> list = new ArrayList<>();
                list = findAudioWorks(list, new File(rootPath));
                Message message = handler.obtainMessage();
                message.obj = list;
                handler.sendMessage(message);
            }
        }).start();
    }

    /**
     * Recursively adds one WorksInfoBean per .mp4 under file to list and returns the same list;
     * the filter's true or false only shapes the discarded listFiles array.
     */
    private List<WorksInfoBean> findVideoWorks(final List<WorksInfoBean> list, File file) {
        FileFilter filter = new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                String fileName = pathname.getName();
                // The extension starts at the first dot, so "a.b.mp4" yields ".b.mp4" and is
                // skipped; only names with no dot are checked as directories, so a folder whose
                // name contains a dot is never entered.
                int pointIndex = fileName.indexOf('.');
                if (pointIndex != -1) {
                    String extension = fileName.substring(pointIndex);
                    if (extension.equalsIgnoreCase(".mp4")) {
                        String timeStr = "";
                        try {
                            retriever.setDataSource(pathname.getPath());
                            timeStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                        } catch (Exception e) {
                            LogUtil.error(e.getMessage().toString());
                        }
                        // Duration stays "" when the retriever throws, and can be null when the
                        // file has no duration metadata.
                        WorksInfoBean workInfo = new WorksInfoBean();

                        workInfo.setWork_title(pathname.getName());
                        workInfo.setFilePath(pathname.getPath());
                        // Creation time is the last-modified time in epoch milliseconds, as a
                        // decimal string.
                        workInfo.setWork_createTime(String.valueOf((pathname.lastModified())));
                        workInfo.setWork_Duration(timeStr);
                        //查询视频作品有没有对应的配乐
                        String audioFileName = "";
                        try {
                            // Finds the first stored row whose audioWorkName equals this file
                            // name; a missing row and a DbException both leave the audio file name
                            // empty.
                            AudioWorksInfoBean audioInfo = dbUtils.findFirst(Selector.from(AudioWorksInfoBean.class).where(" audioWorkName", "==", pathname.getName()));

                            if (audioInfo != null) {
                                audioFileName = audioInfo.getAudioFileName();
                            } else {
                                audioFileName = "";
                            }
                        } catch (DbException e) {
                            e.printStackTrace();
                            audioFileName = "";
                        }

                        if (audioFileName != "") {
                            // Drops everything from the audio file name's first dot and adds
                            // ".inf" in the audio material folder, so "song.wav" gives the
                            // material path plus "song.inf"; a name with no dot throws
                            // StringIndexOutOfBoundsException.
                            String infPath = MyApplication.getInstance().getAudioMaterialPath() + audioFileName.substring(0, audioFileName.indexOf(".")) + ".inf";
                            if (FileUtils.fileExists(infPath)) {
                                String audioInfoStr = AppUtil.readFileToString(infPath);
                                if (!audioInfoStr.isEmpty()) {
                                    AudioGridItem audioInfo = AudioGridItem.fromData(audioInfoStr);
                                    if (audioInfo != null) {
                                        // The audio's cover name becomes this work's thumbnail;
                                        // when no .inf is found or parsed, the thumbnail is left
                                        // unset.
                                        workInfo.setThumbnail(audioInfo.getCoverName());
                                    }
                                }
                            }
                        }
                        list.add(workInfo);
                        return true;
                    } else {
                        return false;
                    }
                } else if (pathname.isDirectory()) {
                    // Recursion appends into the same list, so results from all depths end up
                    // together.
                    findVideoWorks(list, pathname);
                }
                return false;
            }
        };
        file.listFiles(filter);
        return list;

    }

    /**
     * Mirror of findVideoWorks for .wav files, with the same first-dot extension rule, database
     * lookup and cover-as-thumbnail step.
     */
    private List<WorksInfoBean> findAudioWorks(final List<WorksInfoBean> list, File file) {
        FileFilter filter = new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                String fileName = pathname.getName();
                int pointIndex = fileName.indexOf('.');
                if (pointIndex != -1) {
                    String extension = fileName.substring(pointIndex);
                    if (extension.equalsIgnoreCase(".wav")) {
                        String timeStr = "";
                        try {
                            retriever.setDataSource(pathname.getPath());
                            timeStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                        } catch (Exception e) {
                            LogUtil.error(e.getMessage().toString());
                        }
                        WorksInfoBean workInfo = new WorksInfoBean();
                        workInfo.setWork_title(pathname.getName());
                        workInfo.setFilePath(pathname.getPath());
                        workInfo.setWork_createTime(String.valueOf(pathname.lastModified()));
                        workInfo.setWork_Duration(timeStr);
                        //查询音频作品有没有对应的配乐

                        String audioFileName = "";
                        try {
                            AudioWorksInfoBean audioInfo = dbUtils.findFirst(Selector.from(AudioWorksInfoBean.class).where(" audioWorkName", "==", pathname.getName()));
                            if (audioInfo != null) {
                                audioFileName = audioInfo.getAudioFileName();
                            } else {
                                audioFileName = "";
                            }
                        } catch (DbException e) {
                            e.printStackTrace();
                            audioFileName = "";
                        }
                        if (audioFileName != "") {
                            String infPath = MyApplication.getInstance().getAudioMaterialPath() + audioFileName.substring(0, audioFileName.indexOf(".")) + ".inf";
                            if (FileUtils.fileExists(infPath)) {

                                String audioInfoStr = AppUtil.readFileToString(infPath);
                                if (!audioInfoStr.isEmpty()) {
                                    AudioGridItem audioInfo = AudioGridItem.fromData(audioInfoStr);
                                    if (audioInfo != null) {
                                        workInfo.setThumbnail(audioInfo.getCoverName());
                                    }
                                }
                            }
                        }
                        list.add(workInfo);
                        return true;
                    } else {
                        return false;
                    }
                } else if (pathname.isDirectory()) {
                    findAudioWorks(list, pathname);
                }
                return false;
            }
        };
        file.listFiles(filter);
        return list;

    }

    /**
     * 递归收集视频，并读取同名 .inf 中的录制信息
     */
    private List<VideoGridItem> collectVideoItems(final List<VideoGridItem> vList, File folder) {
        FileFilter filter = new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                String fileName = pathname.getName();
                int pointIndex = fileName.indexOf('.');
                if (pointIndex != -1) {
                    String extension = fileName.substring(pointIndex);
                    if (extension.equalsIgnoreCase(".mp4")) {
                        String timeStr = "";
                        try {
                            retriever.setDataSource(pathname.getPath());
                            timeStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                        } catch (Exception e) {
                            LogUtil.error(e.getMessage().toString());
                        }
                        // The display date is the last-modified time formatted as "yyyy.MM.dd"
                        // through formatDate, which also resets the process default time zone.
                        VideoGridItem item = new VideoGridItem(pathname.getPath(), formatDate(pathname.lastModified(), "yyyy.MM.dd"), pathname.getName(), pathname.lastModified());
                        // Looks for a sibling .inf with the same base name, built from the
                        // FileUtils folder path and the extension-less file name.
                        String infPath = FileUtils.getFolderPath(pathname.getPath()) + FileUtils.getFileName(pathname.getPath(), false) + ".inf";
                        if (FileUtils.fileExists(infPath)) {
                            String recordInfo = AppUtil.readFileToString(infPath);
                            if (!recordInfo.isEmpty()) {
                                VideoGridItem.RecordInfoEntity recordInfoEntity = VideoGridItem.RecordInfoEntity.fromData(recordInfo);
                                if (recordInfoEntity != null) {
                                    // The retriever's duration is kept only inside the record
                                    // info, so when the .inf is absent or does not parse, the item
                                    // carries no duration.
                                    recordInfoEntity.setVideoDuration(timeStr);
                                    item.setRecordInfo(recordInfoEntity);
                                }
                            }
                        }
                        vList.add(item);
                        return true;
                    } else {
                        return false;
                    }
                } else if(pathname.isDirectory()) {
                    collectVideoItems(vList, pathname);
                }
                return false;
            }
        };
        folder.listFiles(filter);

        return vList;
    }

    /**
     * Builds one AudioGridItem per .inf file found, recursing like the other collectors; path and
     * time come from the .inf file itself.
     */
    private List<AudioGridItem> collectAudioItems(final List<AudioGridItem> aList, File folder) {
        FileFilter filter = new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                String fileName = pathname.getName();
                int pointIndex = fileName.indexOf('.');
                if (pointIndex != -1) {
                    String extension = fileName.substring(pointIndex);
                    if (extension.equalsIgnoreCase(".inf")) {
                        AudioGridItem item = new AudioGridItem();
                        item.setPath(pathname.getPath());
                        item.setTime(pathname.lastModified());

                        // Rebuilds the .inf path from the listed file's folder and base name
                        // before reading it.
                        String infPath = FileUtils.getFolderPath(pathname.getPath()) + FileUtils.getFileName(pathname.getPath(), false) + ".inf";
                        if(FileUtils.fileExists(infPath)) {
                            String recordInfo = AppUtil.readFileToString(infPath);
                            if(!recordInfo.isEmpty()) {
                                AudioGridItem infItem = AudioGridItem.fromData(recordInfo);
                                if(infItem != null) {
                                    item.setFileName(infItem.getFileName());
                                    item.setDeviceAddress(infItem.getDeviceAddress());
                                    item.setBleName(infItem.getBleName());
                                    item.setCoverName(infItem.getCoverName());

                                    // The audio itself is expected under the audio material
                                    // folder, in a subfolder named after the device address,
                                    // holding the file named in the .inf.
                                    String audioPath = MyApplication.getInstance().getAudioMaterialPath() + infItem.getDeviceAddress() + "/" + infItem.getFileName();
                                    String timeStr = "";
                                    if (SDCardHelper.fileExists(audioPath)) {
                                        try {
                                            retriever.setDataSource(audioPath);
                                            timeStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                                        } catch (Exception e) {
                                            LogUtil.error(e.getMessage().toString());
                                        }
                                    }
                                    long duration;
                                    // Falls back to the .inf's duration, in seconds, when the
                                    // audio file is missing or has no duration metadata.
                                    if(timeStr == null || timeStr.isEmpty()) {
                                        duration = infItem.getDuration(); //单位 s
                                    } else {
                                        // 毫秒转秒，四舍五入
                                        duration = Long.valueOf(timeStr)/1000 + (Long.valueOf(timeStr)%1000 > 500 ? 1 : 0);
                                    }
                                    // Example: metadata "61500" ms gives 61 s and "61501" gives
                                    // 62, since only a remainder above 500 rounds up; non-numeric
                                    // metadata throws NumberFormatException, which ends the worker
                                    // thread before the callback runs.
                                    item.setDuration(duration);
                                }
                            }
                        }
                        // Added even when the .inf cannot be read or parsed, with only path and
                        // time set.
                        aList.add(item);
                        return true;
                    } else {
                        return false;
                    }
                } else if (pathname.isDirectory()) {
                    collectAudioItems(aList, pathname);
                }
                return false;
            }
        };
        folder.listFiles(filter);

        return aList;
    }


    /**
     * On every call, sets the user.timezone property and the JVM default TimeZone to
     * Asia/Shanghai, so later default-zone formatting anywhere in the process uses it; then
     * formats time, in epoch milliseconds, with a new SimpleDateFormat.
     */
    public static String formatDate(long time, String format) {
        System.setProperty("user.timezone", "Asia/Shanghai");
        TimeZone tz = TimeZone.getTimeZone("Asia/Shanghai");
        TimeZone.setDefault(tz);
        SimpleDateFormat myFmt = new SimpleDateFormat(format);
        return myFmt.format(new Date(time));
    }


    /**
     * Receives both lists from scanMaterials on the thread whose Looper the Handler was bound to.
     */
    public interface MaterialScanCallback {
        void scanComplete(List<VideoGridItem> vList, List<AudioGridItem> aList);
    }

    /**
     * Shared by scanVideoWorks and scanAudioWorks; called once per scan with the complete list.
     */
    public interface WorksScanCallback {
        void scanComplete(List<WorksInfoBean> list);
    }

}
