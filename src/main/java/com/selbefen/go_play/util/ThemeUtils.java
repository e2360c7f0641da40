package com.selbefen.go_play.util;

public class ThemeUtils {
    /** True when the selected theme name names this theme. */
    public static boolean isSameTheme(String themeName, String selected) {
        return themeName != null && themeName.equals(selected);
    }
}
