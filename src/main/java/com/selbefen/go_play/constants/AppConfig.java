package com.selbefen.go_play.constants;

/**
 * Preference keys and screen flags shared between screens. None of these fields is final.
 */
public class AppConfig {
    /** Name of the file now being fetched from the device; removed when it is done. */
    public static String downloadingFile = "downloadingFile";
    /** Set by PromotionChecker while the promotion runs; unlocks the "switch" clip mode. */
    public static String switchEnabledKey = "switchEnabled";
    /** The device was recorded (activated) with the server. */
    public static String SN_ACTIVATED = "snActivated";

    public static boolean materialDialogShown = false;
    public static boolean materialNeedRefresh = false;
    public static boolean refreshMaterial = false;
    public static boolean inEditMode = false;
    public static boolean worksChanged = false;
    public static boolean enabled = false;
    public static boolean newWorkCreated = false;
    public static boolean clipsPageOpen = false;
}
