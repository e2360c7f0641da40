package com.selbefen.go_play.YouTube.utils;

/**
 * A YouTube video of the user's. UpLoadActivity only declares a field of this type.
 */
public class VideoData {
}
