/*
 * Unpacks the app's assets into a "Theme" folder on a background thread that starts when the
 * service is created. It uses the external cache when external storage is mounted and not
 * removable, otherwise the internal cache. The static flag stays set until that thread ends, and
 * then the service stops itself.
 */
package com.selbefen.go_play.service;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;

import com.selbefen.go_play.assets.AssetUnpacker;
import com.selbefen.go_play.util.DeviceUtils;
import com.selbefen.go_play.util.LogUtil;

import java.io.File;

public class AssertService extends Service implements Runnable {
	/**
	 * Set in onCreate and cleared after unpacking ends, whether it succeeded or failed.
	 */
	private static boolean extracting;

	@Override
	public void onCreate() {
		super.onCreate();
		extracting = true;
		// The service is its own Runnable, so run executes on this new thread instead of the main
		// thread.
		new Thread(this).start();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void run() {
		try {
			File root = null;
			if (Environment.MEDIA_MOUNTED.equals(Environment
					.getExternalStorageState()) && !isStorageRemovable()) {
				root = new File(getExternalCacheDir(), "Theme");
			} else {
				root = new File(getCacheDir(), "Theme");
			}
			AssetUnpacker.prepareAssets(getApplication(), root, false);
		} catch (OutOfMemoryError e) {
			LogUtil.error(e);
		} catch (Exception e) {
			LogUtil.error(e);
		}

		extracting = false;
		stopSelf();
	}

	/**
	 * Asks the platform directly when DeviceUtils reports the API; otherwise it counts storage as
	 * removable only when its state is MEDIA_REMOVED.
	 */
	public static boolean isStorageRemovable() {
		if (DeviceUtils.hasRemovableStorageApi()) {
			return Environment.isExternalStorageRemovable();
		} else {
			return Environment.MEDIA_REMOVED.equals(Environment
					.getExternalStorageState());
		}
	}

}
