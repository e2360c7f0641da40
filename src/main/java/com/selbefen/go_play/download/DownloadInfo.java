package com.selbefen.go_play.download;

import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.http.HttpHandler;

import java.io.File;

/** One download of DownloadManager, kept as a database row; fileName is the key callers look it up by. */
public class DownloadInfo {
    @Id
    int id;
    String downloadUrl;
    String fileName;
    String fileSavePath;
    /** The running request, while this manager runs it. */
    transient HttpHandler<File> handler;
}
