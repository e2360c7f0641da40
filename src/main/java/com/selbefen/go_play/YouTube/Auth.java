package com.selbefen.go_play.YouTube;

import com.google.api.services.youtube.YouTubeScopes;

/**
 * OAuth scopes the upload asks for: the user's profile and YouTube upload.
 */
public class Auth {
    public static String[] SCOPES = {"profile", YouTubeScopes.YOUTUBE_UPLOAD};
}
