package com.selbefen.go_play.bean;

/** A clip theme: its internal name and the name shown on its tile. */
public class VideoThemeBean {
    public String themeName;
    public String themeDisplayName;
}
