/*
 * Uploads a video from a content Uri to YouTube on one background thread, then posts the new video
 * id to the app's server. upLoad queues a task. The task builds an authorised client for the given
 * account in insert, streams the file, and calls recordVideo only after insert returns an id. If
 * the account must still grant access, the grant intent goes out as a local broadcast so the UI
 * can ask the user; any other failure is only logged. Because the executor has a single thread,
 * tasks run one at a time in the order they were queued.
 */
package com.selbefen.go_play.YouTube;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.InputStreamContent;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoSnippet;
import com.selbefen.go_play.R;
import com.selbefen.go_play.activity.UpLoadActivity;
import com.selbefen.go_play.activity.core.MyApplication;
import com.selbefen.go_play.util.HttpHelper;
import com.selbefen.go_play.util.LogUtil;
import com.selbefen.go_play.util.PrefUtil;

import org.apache.http.message.BasicNameValuePair;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Uploads works to YouTube one after another on a background thread, through the YouTube Data
 * API client under the chosen Google account.
 */
public class UploadManager {
    private final Context context;
    /**
     * With one thread, a second upLoad call waits until the first upload has finished or failed.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    UploadManager(Context context) {
        this.context = context;
    }

    /**
     * Queues the upload of videoUri (a media-store content Uri) with its title and description.
     * When the account must grant access first, the grant intent goes to UpLoadActivity as
     * REQUEST_AUTHORIZATION_INTENT. The new video id is reported to the app's server.
     */
    public void upLoad(final String name, final Uri videoUri, final String accountName,
                       final String title, final String description) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // insert blocks this worker thread until the whole file has been sent, and the
                    // server is told only when it returned an id.
                    String videoId = insert(videoUri, accountName, title, description);
                    LogUtil.error("YouTube upload done: " + videoId);
                    recordVideo(name, videoId);
                } catch (UserRecoverableAuthIOException e) {
                    // The grant intent carried by the exception is handed on in a local broadcast.
                    // The task ends here without retrying, so the upload has to be queued again
                    // after the user grants access.
                    Intent intent = new Intent(UpLoadActivity.REQUEST_AUTHORIZATION_INTENT);
                    intent.putExtra(UpLoadActivity.REQUEST_AUTHORIZATION_INTENT_PARAM, e.getIntent());
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                } catch (Exception e) {
                    // Any other failure, such as a missing file or an API error, is only logged:
                    // the server is not told and no broadcast goes out.
                    LogUtil.error(e);
                }
            }
        });
    }

    private String insert(Uri videoUri, String accountName, String title, String description) throws Exception {
        // A fresh credential and client are built for every upload, so each call's accountName
        // takes effect; the back-off makes the credential retry token requests with growing
        // delays.
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(context, Arrays.asList(Auth.SCOPES));
        credential.setSelectedAccountName(accountName);
        credential.setBackOff(new ExponentialBackOff());
        YouTube youtube = new YouTube.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential)
                .setApplicationName(context.getString(R.string.app_name)).build();

        VideoSnippet snippet = new VideoSnippet();
        snippet.setTitle(title);
        snippet.setDescription(description);
        Video video = new Video();
        video.setSnippet(snippet);

        // If the Uri cannot be opened, the exception propagates to the generic catch in upLoad and
        // nothing is sent.
        InputStream in = context.getContentResolver().openInputStream(videoUri);
        try {
            // Only the snippet part is written, so the title and description are the only metadata
            // set here.
            YouTube.Videos.Insert insert = youtube.videos().insert(Arrays.asList("snippet"), video,
                    new InputStreamContent("video/*", in));
            // Resumable upload in chunks, so a dropped connection does not restart the file.
            insert.getMediaHttpUploader().setDirectUploadEnabled(false);
            // execute blocks until the upload has finished and returns the created Video, whose id
            // becomes the result.
            return insert.execute().getId();
        } finally {
            // The stream is closed whether execute succeeded or threw.
            in.close();
        }
    }

    private void recordVideo(String name, String videoId) {
        // The form fields for the app server are a fixed source tag, the stored upload user id (an
        // empty string when none is saved), the work name and the YouTube id.
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("from", "1gospaceapp"));
        params.add(new BasicNameValuePair("uid", PrefUtil.getString2(context, "uploadUserId", "")));
        params.add(new BasicNameValuePair("name", name));
        params.add(new BasicNameValuePair("video_id", videoId));
        // The server's reply is only logged; a failed post leaves the video on YouTube.
        LogUtil.error("recordVideo: " + HttpHelper.postForm(MyApplication.getInstance().getUploadYoutuBeUrl(), params));
    }
}
