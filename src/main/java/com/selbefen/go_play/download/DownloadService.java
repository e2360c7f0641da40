/*
 * Synchronized lazy creation makes concurrent first callers share a single manager; onBind returns
 * null, so the service offers no binding.
 */
package com.selbefen.go_play.download;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/** Holds the app's one DownloadManager, made on first use. */
public class DownloadService extends Service {
    private static DownloadManager downloadManager;

    public static synchronized DownloadManager getDownloadManager(Context appContext) {
        if (downloadManager == null) {
            // Keeps the application context, since the static manager outlives any one caller.
            downloadManager = new DownloadManager(appContext.getApplicationContext());
        }
        return downloadManager;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
