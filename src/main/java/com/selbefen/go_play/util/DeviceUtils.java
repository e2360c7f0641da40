/*
 * Single version check that compares the running SDK level with Gingerbread, API 9.
 */
package com.selbefen.go_play.util;

import android.os.Build;

public class DeviceUtils {

	/**
	 * Environment.isExternalStorageRemovable() exists from API 9 (Gingerbread).
	 */
	public static boolean hasRemovableStorageApi() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
	}
}
