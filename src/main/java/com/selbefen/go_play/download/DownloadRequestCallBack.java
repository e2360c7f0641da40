package com.selbefen.go_play.download;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;

/**
 * The callback callers give DownloadManager's uploads and downloads. They override what they need and
 * call super, so every method has a body. For an upload the result is the response text, not a File.
 */
public class DownloadRequestCallBack extends RequestCallBack<File> {
    @Override
    public void onStart() {
    }

    @Override
    public void onLoading(long total, long current, boolean isUploading) {
    }

    @Override
    public void onSuccess(ResponseInfo<File> responseInfo) {
    }

    @Override
    public void onFailure(HttpException error, String msg) {
    }

    @Override
    public void onCancelled() {
    }
}
