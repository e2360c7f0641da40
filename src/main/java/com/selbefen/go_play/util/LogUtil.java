/*
 * Writes to the Android log under one shared tag at four levels; a null message throws because
 * toString is called on it.
 */
package com.selbefen.go_play.util;

import android.util.Log;

/**
 * 日志工具
 **/
public class LogUtil {

	public static void info(Object msg){
		Log.i("--Main--",msg.toString());
    }

    public static void error(Object msg){
        Log.e("--Main--",msg.toString());
    }

	public static void debug(Object msg){
        Log.d("--Main--",msg.toString());
    }

	public static void warning(Object msg){
        Log.w("--Main--",msg.toString());
    }
}
