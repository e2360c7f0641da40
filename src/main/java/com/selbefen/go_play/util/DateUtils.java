/*
 * Turns millisecond timestamps and durations into display strings. Each timestamp method builds a
 * new SimpleDateFormat in the device's default time zone and stores it in the shared static field
 * before using it. formatElapsed and formatDuration format lengths of time instead of points in
 * time.
 */
package com.selbefen.go_play.util;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateUtils {

	private static SimpleDateFormat formatter;

	public static String formatDateTime(long mss) {
		Date date = new Date(mss);
		formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return formatter.format(date);
	}
	
	public static String formatMinute(long mss) {
		Date date = new Date(mss);
		formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		return formatter.format(date);
	}
	
	/**
	 * 将日期格式化成紧凑型日期
	 */
	public static String formatCompactTime(long mss) {
		Date date = new Date(mss);
		formatter = new SimpleDateFormat("yyyyMMddHHmmss");
		return formatter.format(date);
	}
	
	public static String formatDateTimeSpaced(long mss) {
		Date date = new Date(mss);
		formatter = new SimpleDateFormat("yyyy-MM-dd  HH:mm");
		return formatter.format(date);
	}
	
	/**
	 * 将时长格式化
	 * @param
	 * mss 时长（毫秒）
	 *     
	 * @return 超过一小时返回 HH:mm:ss（减去8小时时差），否则返回 mm:ss
	 */
	@SuppressLint("SimpleDateFormat") 
	public static String formatElapsed(long mss) {
		Calendar cal = Calendar.getInstance();
		Date date=new Date(mss);
		SimpleDateFormat format;
		// Integer division counts whole minutes, so 60 minutes or more takes this branch:
		// 3,600,000 ms gives 60 and is shown as HH:mm:ss.
		if(mss/(60*1000)>=60){//超过一小时的形式
			format = new SimpleDateFormat("HH:mm:ss");
			// Taking off eight hours cancels the GMT+8 offset, so 3,600,000 ms becomes -25,200,000
			// ms, which GMT+8 renders as 01:00:00.
			date=new Date(mss-8*60*60*1000);
		}else{
			// A whole-hour zone leaves minutes and seconds alone, so 90,000 ms prints 01:30.
			format = new SimpleDateFormat("mm:ss");
		}
		format.setTimeZone(TimeZone.getTimeZone("GMT+8")); // the zone whose 8 hours are taken off above
		return format.format(date);
	}
	
	public static String formatDuration(int duration) {
		Integer ss = 1000;
		Integer mi = ss * 60;
		Integer hh = mi * 60;
		
		// Expects milliseconds: 3,725,000 gives hour 1, minute 2, second 5, formatted as 01:02:05.
		int hour = duration / hh;
		int minute = (duration - hour * hh) / mi;
		int second = (duration - hour * hh - minute * mi) / ss;
		
		return String.format("%02d:%02d:%02d", hour, minute, second);
	}
	
	public static long currentTimeMillis() {
		return System.currentTimeMillis();
	}
	
	public static String currentTimeSeconds() {
		// The first ten digits of the 13-digit millisecond count are the whole seconds since the
		// epoch.
		return String.valueOf(currentTimeMillis()).substring(0, 10);
	}
}
