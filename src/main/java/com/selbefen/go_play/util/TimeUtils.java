package com.selbefen.go_play.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtils {
	public static final SimpleDateFormat timeFormat = new SimpleDateFormat(
			"HH:mm");

	public static String currentTimestamp() {
		long when = System.currentTimeMillis();
		Date date = new Date(when);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
		return sdf.format(date);
	}

	/**
	 * Determines whether or not the specified string is null, 0-length or
	 * equal to "null" (ignoring case)
	 * 
	 * @param aString
	 *            the String to check
	 * @return true if aString is null, zero length or "null"
	 */
	public static boolean isNullOrEmpty(String aString) {
		return aString == null || aString.length() == 0
				|| aString.equalsIgnoreCase("null");
	}

	/**
	 * Determines whether or not a string is not null, empty or "null".
	 * 
	 * @param aString
	 *            The string to test
	 * @return True if the string is not null, empty or "null"
	 */
	public static boolean isNotEmpty(String aString) {
		return !isNullOrEmpty(aString);
	}

	/**
	 * Trims whitespace off the specified String. If the given String is null,
	 * returns an empty string. If the given String is not null, returns the
	 * result of String.trim on that string.
	 * 
	 * @param aString
	 *            the string to trim
	 * @return an empty string or the trimmed String
	 */
	public static String trimNullSafe(String aString) {
		return aString == null ? "" : aString.trim();
	}

	/**
	 * 计算播放长度
	 */
	public static String formatMillis(long duration) {

		int d = (int) (duration / 1000);
		int secs = d % 60;
		int mins = (d / 60) % 60;
		int hours = d / (60 * 60);

		String showTime;
		if (hours > 0) {
			showTime = String.format("%02d:%02d:%02d", hours, mins, secs);
		} else {
			showTime = String.format("%02d:%02d", mins, secs);
		}

		return showTime;
	}

	public static String formatHms(long duration) {

		int d = (int) (duration / 1000);
		int secs = d % 60;
		int mins = (d / 60) % 60;
		int hours = d / (60 * 60);

		return String.format("%02d:%02d:%02d", hours, mins, secs);
	}

	public static String formatSeconds(int duration) {
		int secs = duration % 60;
		int mins = (duration / 60) % 60;
		return String.format("%02d:%02d", mins, secs);
	}

	public static String quoteIfNeeded(String s) {
		if (isNullOrEmpty(s)) {
			s = "";
		} else {
			int last = s.length() - 1;
			if (last >= 0) {
				if (!(s.charAt(0) == '"' && s.charAt(last) == '"')) {
					s = "\"" + s + "\"";
				}
			}
		}
		return s;
	}

}
