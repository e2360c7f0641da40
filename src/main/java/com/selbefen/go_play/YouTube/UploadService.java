/*
 * Keeps one lazily created UploadManager per process in a static field; the service itself returns
 * no binder.
 */
package com.selbefen.go_play.YouTube;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Holds the one UploadManager of the app, made on first use.
 */
public class UploadService extends Service {
    private static UploadManager uploadManager;

    /**
     * Synchronized so that concurrent callers get the same manager; the application context is
     * passed on so the static field holds no activity.
     */
    public static synchronized UploadManager getUploadManager(Context context) {
        if (uploadManager == null) {
            uploadManager = new UploadManager(context.getApplicationContext());
        }
        return uploadManager;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
