/*
 * Reads, writes and removes single values in the app's private "Setting" preferences file. Every
 * method opens the same file by name, so keys written here are seen by any reader of it, such as
 * the login flag and user ID read by PromotionChecker.
 */
package com.selbefen.go_play.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 配置文件保存
 **/
public class PrefUtil {

	/**
	 * 保存
	 * @param context
	 */
	public static void putInt(Context context, String key, int val){
		SharedPreferences sp = context.getSharedPreferences("Setting", Context.MODE_PRIVATE);  //是私有数据
		SharedPreferences.Editor editor = sp.edit();//获取编辑器
		editor.putInt(key, val);
		// commit writes synchronously on the calling thread before returning; its boolean result
		// is not checked here or in the other writers.
		editor.commit();//提交修改
	}

	public static void putBoolean(Context context, String key, boolean val){
		SharedPreferences sp = context.getSharedPreferences("Setting", Context.MODE_PRIVATE);  //是私有数据
		SharedPreferences.Editor editor = sp.edit();//获取编辑器
		editor.putBoolean(key, val);
		editor.commit();//提交修改
	}

	public static void putString(Context context, String key, String val){
		SharedPreferences sp = context.getSharedPreferences("Setting", Context.MODE_PRIVATE);  //是私有数据
		SharedPreferences.Editor editor = sp.edit();//获取编辑器
		editor.putString(key, val);
		editor.commit();//提交修改
	}

	/**
	 * 读取
	 * @param
	 */
	public static int getInt2(Context context, String key, int defVal) {
		SharedPreferences sp = context.getSharedPreferences("Setting",Context.MODE_PRIVATE);
		// Returns defVal when the key is absent; a value stored under the key with another type
		// throws ClassCastException, and the same holds for the other getters.
		return sp.getInt(key, defVal);
	}

	/**
	 * 读取
	 * @param
	 */
	public static boolean getBoolean2(Context context, String key, boolean defVal) {
		SharedPreferences sp = context.getSharedPreferences("Setting",Context.MODE_PRIVATE);
		return sp.getBoolean(key, defVal);
	}

	/**
	 * 读取
	 * @param
	 */
	public static String getString2(Context context, String key, String defVal) {
		SharedPreferences sp = context.getSharedPreferences("Setting", Context.MODE_PRIVATE);
		return sp.getString(key, defVal);
	}

	/**
	 * 删除
	 * @param
	 */
	public static void remove(Context context, String key) {
		SharedPreferences sp = context.getSharedPreferences("Setting", Context.MODE_PRIVATE);  //是私有数据
		SharedPreferences.Editor editor = sp.edit();//获取编辑器
		editor.remove(key);
		editor.commit();//提交修改
	}
}
