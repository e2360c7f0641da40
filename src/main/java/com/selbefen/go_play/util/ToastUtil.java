/*
 * Reuses one Toast, so a new message replaces the one showing; the first caller's context is kept
 * for the process's lifetime.
 */
package com.selbefen.go_play.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {
	private static Toast toast = null;
	
	public static void showToast(Context context, int resId){
		if(toast == null){
			toast = Toast.makeText(context, resId, Toast.LENGTH_SHORT);
		}else{
			toast.setText(resId);
		}
		toast.show();
	}
}
