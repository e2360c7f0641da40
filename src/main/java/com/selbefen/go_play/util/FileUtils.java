package com.selbefen.go_play.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

/**
 * File helpers. Paths are plain strings; folder paths end in "/".
 */
public class FileUtils {

	/** False for a null path. */
	public static boolean fileExists(String path) {
		return SDCardHelper.fileExists(path);
	}

	/** Deletes one file (or an empty folder). */
	public static boolean deleteFile(String path) {
		return new File(path).delete();
	}

	/** Deletes a folder with everything in it. */
	public static boolean deleteDir(String path) {
		return deleteTree(new File(path));
	}

	private static boolean deleteTree(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteTree(child);
			}
		}
		return file.delete();
	}

	/** Lowercase 32-digit hex MD5 of the file's bytes, or null when it cannot be read. */
	public static String getFileMd5(File file) {
		try (InputStream in = new FileInputStream(file)) {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				digest.update(buffer, 0, n);
			}
			StringBuilder hex = new StringBuilder();
			for (byte b : digest.digest()) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			return null;
		}
	}

	/** Last path segment, without its extension when withExt is false. */
	public static String getFileName(String path, boolean withExt) {
		String name = path.substring(path.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		return withExt || dot < 0 ? name : name.substring(0, dot);
	}

	/** Parent folder of the path, ending in "/". */
	public static String getFolderPath(String path) {
		return path.substring(0, path.lastIndexOf('/') + 1);
	}

	/** Extension without the dot, "" when there is none. */
	public static String getExtension(String path) {
		String name = getFileName(path, true);
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot + 1);
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
	}

	/** Creates or overwrites a UTF-8 text file. */
	public static boolean writeFile(String path, String content) {
		try (OutputStream out = new FileOutputStream(path)) {
			out.write(content.getBytes("UTF-8"));
			return true;
		} catch (IOException e) {
			LogUtil.error(e);
			return false;
		}
	}

	public static boolean copyFile(String src, String dst) {
		try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
			copy(in, out);
			return true;
		} catch (IOException e) {
			LogUtil.error(e);
			return false;
		}
	}

	/** The file may be written or deleted: it and its folder are writable. */
	public static boolean isWritable(File file) {
		File parent = file.getParentFile();
		return file.canWrite() && (parent == null || parent.canWrite());
	}

	/** Asks the media scanner to index (or forget) the file. */
	public static void notifyMediaScan(Context context, File file) {
		context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
	}
}
