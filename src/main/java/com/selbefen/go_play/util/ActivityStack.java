package com.selbefen.go_play.util;

import android.app.Activity;
import android.content.Context;
import android.os.Process;

import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * Activity manage stack
 */
public class ActivityStack {
    public static ArrayList<Activity> activities = new ArrayList<Activity>();

    /**
     * Add activity to the container
     */
    public static void addActivity(Activity activity) {
        // Keeps each activity at most once.
        if (!activities.contains(activity)) {
            activities.add(activity);
        }
    }

    /**
     * Remove activity from the container
     */
    public static void removeActivity(Activity activity) {
        if (activities.contains(activity)) {
            activities.remove(activity);
        }
    }

    /**
     * Remove all activities from the container
     * Exit the application
     */
    public static void exitApp(Context context) {
        
        LogUtil.error("--- 销毁 Activity size--->>:" + activities.size());
        
        // Every tracked activity is finished before the process is killed.
        for (Activity activity : activities) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        
        activities.clear();
        
        Process.killProcess(Process.myPid());
    }


    /**
     * Determine whether the string consists only of Chinese characters
     */
    public static boolean isChinese(String str) {
        // The range is the basic CJK Unified Ideographs block. The * lets an empty string match
        // too.
        String regEx = "^[\u4e00-\u9fa5]*$";
        return Pattern.compile(regEx).matcher(str).matches();
    }
    

    /**
     * Check string is empty
     */
    public static boolean isEmpty(String str) {
        // Whitespace-only strings count as empty.
        return (str == null || str.trim().length() == 0);
    }
}
