/*
 * Static pass-through that forwards a video path and thumbnail kind to
 * ThumbnailUtils.createVideoThumbnail.
 */
package com.selbefen.go_play.util;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;

public class ThumbnailHelper {
	public static Bitmap createVideoThumbnail(String videoPath, int type) {
		return ThumbnailUtils.createVideoThumbnail(videoPath, type);
	}
}
