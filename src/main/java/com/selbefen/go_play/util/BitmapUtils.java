/*
 * Decodes an image file into a Bitmap, returning null when the path check fails, reading throws,
 * or the data cannot be decoded.
 */
package com.selbefen.go_play.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileInputStream;
import java.io.IOException;

public class BitmapUtils {

	public static Bitmap loadBitmap(String path) {
		Bitmap bitmap = null;
		if (FileUtils.fileExists(path)) {
			try (FileInputStream fis = new FileInputStream(path)) {
				bitmap = BitmapFactory.decodeStream(fis);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return bitmap;
	}
}
