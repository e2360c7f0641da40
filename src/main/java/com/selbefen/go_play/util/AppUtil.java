/*
 * Static helpers: read the configured language, map a code to a level, format the device's GMT
 * offset in whole hours, and load a text file into a string. The methods share no state;
 * formatGmtOffset relies on appendPadded to write the hour digits.
 */
package com.selbefen.go_play.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.TimeZone;

public class AppUtil {
	public static String getLanguage(Context context) {
		Resources resources = context.getResources();
		Configuration config = resources.getConfiguration();
		return config.locale.getLanguage();
	}

	/**
	 * Maps 4, 5 and 6 to 1, 2 and 3; any other code, including negatives, gives 0.
	 */
	public static int toClarity(int code){
		int clarity=0;
		switch (code){
			case 4 :
				clarity=1;
				break;
			case 5 :
				clarity=2;
				break;
			case 6 :
				clarity=3;
				break;
		}
		return clarity;
	}

	/**
	 * Uses the raw offset only, so daylight saving is ignored, and minutes are dropped: -19800000
	 * ms gives "GMT-5".
	 */
	public static String getDefaultGmtOffset() {
		return formatGmtOffset(true, false, TimeZone.getDefault().getRawOffset());
	}
	/*
       * returns "[GMT][+-]h[:]"
       * time offset from UTC time in whole hours
       */
	public static String formatGmtOffset(boolean prependGMT,
										 boolean showColon, int timeOffsetMilliseconds) {

		// offset hours from GMT time
		int hours;

		char sign;

		// Integer division truncates toward zero, so an offset under one minute west, such as
		// -30000 ms, gives 0 minutes and a '+' sign.
		int tempOffset;

		// converting milliSeconds to minutes
		tempOffset = timeOffsetMilliseconds / 60000;

		// setting sign
		sign = (tempOffset < 0) ? '-' : '+';

		// removing '-'
		tempOffset = Math.abs(tempOffset);

		// calculating hours
		hours = tempOffset / 60;

		// setting 'GMT[+-]' before the time
		StringBuilder formatBuilder = new StringBuilder(9);
		if (prependGMT) {
			formatBuilder.append("GMT");
		}
		formatBuilder.append(sign);

		appendPadded(formatBuilder, 1, hours);
		if (showColon) {
			formatBuilder.append(':');
		}
		return formatBuilder.toString();
	}

	private static void appendPadded(StringBuilder builder, int targetLen, int value) {
		final String numStr = Integer.toString(value);
		// With targetLen 1 this loop never runs, since any non-negative number has at least one
		// digit.
		for (int j = 0; j < targetLen - numStr.length(); j++) {
			builder.append('0');
		}
		builder.append(numStr);
	}

	/**
	 * Returns an empty string for a directory or a missing file. Every line, including the last,
	 * ends with "\n" whatever separator the file used. After a read error, the lines read so far
	 * are returned.
	 */
	public static String readFileToString(String path){
		String content = ""; //文件内容字符串
		//打开文件
		File file = new File(path);
		//如果path是传递过来的参数，可以做一个非目录的判断
		if (file.isDirectory())
		{
			Log.d("TestFile", "The File doesn't not exist.");
		}
		else
		{
			try {
				InputStream instream = new FileInputStream(file);
				if (instream != null)
				{
					InputStreamReader inputreader = new InputStreamReader(instream);
					BufferedReader buffreader = new BufferedReader(inputreader);
					String line = "";
					//分行读取
					while (( line = buffreader.readLine()) != null) {
						content += line + "\n";
					}
					instream.close();
				}
			}
			catch (java.io.FileNotFoundException e)
			{
				Log.d("TestFile", "The File doesn't not exist.");
			}
			catch (IOException e)
			{
				Log.d("TestFile", e.getMessage());
			}
		}

		return content;
	}

}
