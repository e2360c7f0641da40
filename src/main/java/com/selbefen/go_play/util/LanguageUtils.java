package com.selbefen.go_play.util;

import android.content.Context;
import android.provider.Settings;
import android.util.Patterns;

import java.util.regex.Pattern;

public class LanguageUtils {

	/** Mainland mobile number: 11 digits starting with 1 (the country code is sent separately). */
	private static final Pattern PHONE = Pattern.compile("^1\\d{10}$");

	/** True when the UI language is Chinese. */
	public static boolean isChinese(Context context) {
		return "zh".equals(AppUtil.getLanguage(context));
	}

	public static boolean isValidPhone(String phone) {
		return PHONE.matcher(phone).matches();
	}

	public static boolean isValidEmail(String email) {
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/** A stable id of this device and install (ANDROID_ID). */
	public static String getUniqueStr(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}
