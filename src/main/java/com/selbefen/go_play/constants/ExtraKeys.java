/*
 * Holds shared string keys, so the code that stores a value and the code that reads it use one
 * literal.
 */
package com.selbefen.go_play.constants;

public class ExtraKeys {
    public static String nameKey = "name";
    public static String clipsNameKey = "clipsName";
    public static String fileNameMixKey = "fileNameMix";
    public static String fileNameKey = "fileName";
    public static String fileNameThumbnailKey = "fileNameThumbnail";
    public static String fileNameAudioKey = "fileNameAudio";
    public static String publishPathKey = "publishPath";
    public static String isFirstKey = "isFirst";

    /**
     * Unlike the other keys, this value is snake_case, and a reader must use this field or that
     * exact text.
     */
    public static String fileVideoOrAudioKey = "file_video_or_audio";
}
