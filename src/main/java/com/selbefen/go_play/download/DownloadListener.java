package com.selbefen.go_play.download;

/**
 * What an FTP transfer of DownloadManager reports, from its worker thread. Names are the remote file
 * names as given; percent runs 0..100 for the file being moved.
 */
public interface DownloadListener {
    void start();

    void load(String fileName, long percent);

    void stop();

    void success(String fileName);

    void fail(String fileName, String errorMsg);
}
