/*
 * Converts strings to int, long or boolean. It returns the given default, or 0 in the one-argument
 * forms, when the text is null or empty by TimeUtils.isNullOrEmpty or does not parse.
 */
package com.selbefen.go_play.util;

public class ParseUtils {
    public static int toInt(String value) {
        return toInt(value, 0);
    }

    public static int toInt(String value, int defaultValue) {
        if(!TimeUtils.isNullOrEmpty(value)) {
            try {
                // parseInt does not trim, so " 7" or a value beyond int range throws and the
                // default is returned.
                defaultValue = Integer.parseInt(value);
            } catch (NumberFormatException ignored) {
            }

            return defaultValue;
        } else {
            return defaultValue;
        }
    }

    public static boolean toBoolean(String value, boolean defaultValue) {
        if(!TimeUtils.isNullOrEmpty(value)) {
            // Only "true" and "false" in any case, plus "1" and "0", are recognised; other text
            // such as "yes" returns defaultValue.
            if(!"false".equalsIgnoreCase(value) && !"0".equals(value)) {
                if("true".equalsIgnoreCase(value) || "1".equals(value)) {
                    defaultValue = true;
                }
            } else {
                defaultValue = false;
            }

            return defaultValue;
        } else {
            return defaultValue;
        }
    }

    public static long toLong(String value) {
        return toLong(value, 0L);
    }

    public static long toLong(String value, long defaultValue) {
        if(!TimeUtils.isNullOrEmpty(value)) {
            try {
                defaultValue = Long.parseLong(value);
            } catch (NumberFormatException ignored) {
            }

            return defaultValue;
        } else {
            return defaultValue;
        }
    }


}
