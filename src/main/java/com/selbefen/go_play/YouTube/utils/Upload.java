package com.selbefen.go_play.YouTube.utils;

/**
 * Builds a keyword from a playlist id: a leading "PL" and every non-word character (\W) are
 * stripped, "ytdl" is prefixed and the result is truncated to 30 characters.
 */
public class Upload {

    public static String generateKeywordFromPlaylistId(String playlistId) {
        if (playlistId == null) {
            playlistId = "";
        }
        // Only a leading "PL" is removed. For example, "PLab-c" yields "ytdlabc", and null yields
        // "ytdl".
        if (playlistId.indexOf("PL") == 0) {
            playlistId = playlistId.substring(2);
        }
        String keyword = "ytdl".concat(playlistId.replaceAll("\\W", ""));
        if (keyword.length() > 30) {
            keyword = keyword.substring(0, 30);
        }
        return keyword;
    }

}
