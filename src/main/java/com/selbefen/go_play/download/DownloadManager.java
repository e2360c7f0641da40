package com.selbefen.go_play.download;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * The app's uploads and downloads. HTTP goes through xUtils, its callbacks on the main thread; each
 * download is also kept as a DownloadInfo row, found again by its key. FTP talks to the device's own
 * server (anonymous) and reports from a worker thread.
 */
public class DownloadManager {
    /**
     * System property "host:port" that replaces the FTP address callers give (the device's
     * 192.168.8.8, port 21), e.g. -Dgoplay.ftp.address=127.0.0.1:2121 to use a server on this machine.
     */
    public static final String FTP_ADDRESS_PROPERTY = "goplay.ftp.address";

    private final Context context;
    private final DbUtils db;
    private final List<DownloadInfo> downloadInfoList = new ArrayList<>();

    DownloadManager(Context context) {
        this.context = context;
        this.db = DbUtils.create(context, "download");
    }

    /** POSTs params to url (multipart when they hold a file). */
    public void addUpload(String url, RequestParams params, DownloadRequestCallBack callBack) throws DbException {
        new HttpUtils().send(HttpRequest.HttpMethod.POST, url, params, callBack);
    }

    /**
     * Downloads url to target under the key fileName. autoInstall: the finished file is an APK to install.
     * autoResume: an existing target is continued by a Range request (HTTP 416 when it is already
     * whole). The file stays at target whatever autoRename says, since callers read it there.
     */
    public void addDownload(String url, String fileName, String target, final boolean autoInstall,
                            boolean autoResume, boolean autoRename, final DownloadRequestCallBack callBack)
            throws DbException {
        final DownloadInfo info = new DownloadInfo();
        info.downloadUrl = url;
        info.fileName = fileName;
        info.fileSavePath = target;
        db.saveBindingId(info);
        info.handler = new HttpUtils().download(url, target, autoResume, new RequestCallBack<File>() {
            @Override
            public void onStart() {
                callBack.onStart();
            }

            @Override
            public void onLoading(long total, long current, boolean isUploading) {
                callBack.onLoading(total, current, isUploading);
            }

            @Override
            public void onSuccess(ResponseInfo<File> responseInfo) {
                callBack.onSuccess(responseInfo);
                if (autoInstall) {
                    installAPK(responseInfo.result.getPath());
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                callBack.onFailure(error, msg);
            }

            @Override
            public void onCancelled() {
                callBack.onCancelled();
            }
        });
        downloadInfoList.add(info);
    }

    /** The download kept under this key, or null. */
    public DownloadInfo getDownloadInfo(String fileName) {
        try {
            return db.findFirst(Selector.from(DownloadInfo.class).where("fileName", "=", fileName));
        } catch (DbException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Stops the download if it runs and forgets it. */
    public void removeDownload(DownloadInfo downloadInfo) throws DbException {
        for (Iterator<DownloadInfo> it = downloadInfoList.iterator(); it.hasNext(); ) {
            DownloadInfo info = it.next();
            if (info.id == downloadInfo.id) {
                info.handler.stop();
                it.remove();
            }
        }
        db.delete(DownloadInfo.class, WhereBuilder.b("id", "=", downloadInfo.id));
    }

    public void stopAllDownload() throws DbException {
        for (DownloadInfo info : downloadInfoList) {
            info.handler.stop();
        }
    }

    public void installAPK(String apkPath) {
        File apk = new File(apkPath);
        Uri uri = Build.VERSION.SDK_INT >= 24
                ? FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", apk)
                : Uri.fromFile(apk);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }

    /** Fetches each named file from the FTP server into localDir, in order; the first failure ends the batch. */
    public void FtpDownload(final String host, final String localDir, final Vector<String> fileNames,
                            final DownloadListener listener) {
        final List<String> names = new ArrayList<>(fileNames);
        new Thread(new Runnable() {
            @Override
            public void run() {
                FTPClient ftp = new FTPClient();
                String name = names.isEmpty() ? "" : names.get(0);
                listener.start();
                try {
                    connectFtp(ftp, host);
                    for (String n : names) {
                        name = n;
                        String size = ftp.getSize(name);
                        InputStream in = ftp.retrieveFileStream(name);
                        if (in == null) {
                            throw new IOException(ftp.getReplyString());
                        }
                        copy(in, new FileOutputStream(localDir + name), size == null ? -1 : Long.parseLong(size.trim()),
                                name, listener);
                        if (!ftp.completePendingCommand()) {
                            throw new IOException(ftp.getReplyString());
                        }
                        listener.success(name);
                    }
                } catch (IOException | RuntimeException e) {
                    listener.fail(name, String.valueOf(e.getMessage()));
                } finally {
                    closeFtp(ftp);
                }
            }
        }).start();
    }

    /** Sends the local file to the FTP server as remoteName. */
    public void FtpUpload(final String host, final String localPath, final String remoteName,
                          final DownloadListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                FTPClient ftp = new FTPClient();
                listener.start();
                try {
                    connectFtp(ftp, host);
                    OutputStream out = ftp.storeFileStream(remoteName);
                    if (out == null) {
                        throw new IOException(ftp.getReplyString());
                    }
                    copy(new FileInputStream(localPath), out, new File(localPath).length(), remoteName, listener);
                    if (!ftp.completePendingCommand()) {
                        throw new IOException(ftp.getReplyString());
                    }
                    listener.success(remoteName);
                } catch (IOException | RuntimeException e) {
                    listener.fail(remoteName, String.valueOf(e.getMessage()));
                } finally {
                    closeFtp(ftp);
                }
            }
        }).start();
    }

    /** The one place the FTP address is chosen: the callers' host on port 21 unless FTP_ADDRESS_PROPERTY is set. */
    private static void connectFtp(FTPClient ftp, String host) throws IOException {
        String address = System.getProperty(FTP_ADDRESS_PROPERTY, host + ":21");
        int colon = address.lastIndexOf(':');
        ftp.setConnectTimeout(15000);
        ftp.setDefaultTimeout(15000);
        ftp.connect(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1)));
        if (!FTPReply.isPositiveCompletion(ftp.getReplyCode()) || !ftp.login("anonymous", "")) {
            throw new IOException(ftp.getReplyString());
        }
        ftp.enterLocalPassiveMode();
        ftp.setFileType(FTP.BINARY_FILE_TYPE);
    }

    private static void closeFtp(FTPClient ftp) {
        try {
            if (ftp.isConnected()) {
                ftp.logout();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                ftp.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /** Copies and closes both streams, telling the listener each new whole percent of size. */
    private static void copy(InputStream in, OutputStream out, long size, String name, DownloadListener listener)
            throws IOException {
        try {
            byte[] buf = new byte[8192];
            long done = 0;
            long percent = -1;
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
                done += n;
                long p = size > 0 ? done * 100 / size : 0;
                if (p != percent) {
                    percent = p;
                    listener.load(name, percent);
                }
            }
            if (percent != 100) {
                listener.load(name, 100);
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
