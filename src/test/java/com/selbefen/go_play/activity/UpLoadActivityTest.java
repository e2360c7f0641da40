/*
 * Tests the YouTube upload screen against a local ApiServer. phoneWithAWork() builds the phone: a
 * Google account in the shadow AccountManager, an mp4 in the works folder, and a content provider
 * that answers the media-store lookup for that file with id 7, whose content URI is mapped to the
 * file's bytes. The first test walks from the films list through the preview to UpLoadActivity,
 * replays the sign-in and account-picker results by hand and polls the server until one video
 * record arrives. The second stores the account name without the upload's own token and expects an
 * authorization request with nothing uploaded. Before each test a static upload manager is cleared
 * by reflection.
 */
package com.selbefen.go_play.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;

import com.selbefen.go_play.R;
import com.selbefen.go_play.TestMedia;
import com.selbefen.go_play.YouTube.Auth;
import com.selbefen.go_play.YouTube.UploadService;
import com.selbefen.go_play.activity.core.MyApplication;
import com.selbefen.go_play.constants.ExtraKeys;
import com.selbefen.go_play.stubs.server.ApiServer;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
public class UpLoadActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private ApiServer server;

    @Before
    public void startServer() throws Exception {
        // The server stores uploaded videos and their records under this folder; videoRecords()
        // and video(id) read them back.
        server = ApiServer.start(folder.newFolder("server"));
        // The app keeps one upload manager per process; each test has a new application.
        Field manager = UploadService.class.getDeclaredField("uploadManager");
        manager.setAccessible(true);
        manager.set(null, null);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The phone's media store, reduced to finding the one video the test puts in it. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance itself; phoneWithAWork sets it
         * before registering the provider.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Video.Media._ID});
            // The first selection argument is taken as the file path; only an exact match gets a
            // row, any other path gets an empty cursor.
            if (args[0].equals(path)) {
                // Id 7 is the one whose content URI phoneWithAWork maps to the video's bytes.
                cursor.addRow(new Object[]{7});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Every URI is reported as an mp4 video, whatever it names.
            return "video/mp4";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes have no effect: insert returns null, while delete and update report zero
            // rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private MyApplication app;
    /**
     * The "com.google" type makes it a Google account for AccountManager lookups.
     */
    private final Account account = new Account("maker@example.com", "com.google");

    /** A phone with one Google account on it, and the video work clip1.mp4 in the media store. */
    private File phoneWithAWork() throws Exception {
        app = (MyApplication) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        // Puts the account on the shadow AccountManager, so account lists and token calls for it
        // can succeed.
        shadowOf(AccountManager.get(app)).addAccount(account);
        File work = TestMedia.mp4(new File(app.getWorksPath(), "clip1.mp4"), 2, (short) 0);
        // Set before the provider is registered, so the first query already compares against this
        // path.
        MediaStoreProvider.path = work.getAbsolutePath();
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // Opening the id 7 URI through the resolver returns a stream over the work's bytes; a
        // FileInputStream can be read through only once.
        shadowOf(app.getContentResolver()).registerInputStream(
                Uri.parse("content://media/external/video/media/7"), new FileInputStream(work));
        return work;
    }

    /** What Play services' sign-in leaves: a token for the client's scope. */
    private void signIn() {
        // Stores a token for the plus.me scope under the name "sign-in-1" for the account.
        AccountManager.get(app).setAuthToken(account, "https://www.googleapis.com/auth/plus.me", "sign-in-1");
    }

    private static void pressUpload(UpLoadActivity activity, String title) {
        ((EditText) activity.findViewById(R.id.up_load_add_title)).setText(title);
        ((EditText) activity.findViewById(R.id.up_load_add_describe)).setText("Recorded with GoPlay");
        // up_laod is the screen's upload button; idling afterwards runs whatever the click posted
        // to the main thread.
        activity.findViewById(R.id.up_laod).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aVideoWorkGoesFromItsPreviewToYouTubeOnceTheAppHasSignedIn() throws Exception {
        File work = phoneWithAWork();
        FilmsVideoActivity films = Robolectric.buildActivity(FilmsVideoActivity.class).setup().get();
        ListView list = films.findViewById(R.id.FileVideoActivity_listView);
        // The list gets its adapter only after the works are loaded, so the click waits for it.
        TestMedia.await(() -> list.getAdapter() != null);
        list.performItemClick(null, 0, 0);
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        preview.findViewById(R.id.activity_preview_upload).performClick();
        // Robolectric records activities started from any context on the application, so the next
        // intent is read from there.
        Intent toUpload = shadowOf(app).getNextStartedActivity();
        assertEquals(UpLoadActivity.class.getName(), toUpload.getComponent().getClassName());
        UpLoadActivity activity = Robolectric.buildActivity(UpLoadActivity.class, toUpload).setup().get();

        // An empty title is refused before anything connects.
        pressUpload(activity, "");
        assertNotNull(((EditText) activity.findViewById(R.id.up_load_add_title)).getError());
        // No intent-sender request means the empty title stopped the flow before sign-in.
        assertNull(shadowOf(activity).getLastIntentSenderRequest());

        // The first press asks to sign in; the sign-in then asks which account to use.
        pressUpload(activity, "Beach day");
        ShadowActivity.IntentSenderRequest signInScreen = shadowOf(activity).getLastIntentSenderRequest();
        assertEquals(0, signInScreen.requestCode); // REQUEST_GOOGLE_PLAY_SERVICES
        // Nothing may reach the server before an account is chosen.
        assertTrue(server.videoRecords().isEmpty());
        signIn();
        // The user also grants the upload's own access there.
        AccountManager.get(app).setAuthToken(account,
                GoogleAccountCredential.usingOAuth2(app, Arrays.asList(Auth.SCOPES)).getScope(), "token-1");
        // Reports the sign-in screen as finished with RESULT_OK; the activity answers by starting
        // the account chooser.
        shadowOf(activity).callOnActivityResult(signInScreen.requestCode, Activity.RESULT_OK, null);
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(2, chooser.requestCode); // REQUEST_ACCOUNT_PICKER
        // Delivers the chosen account name under KEY_ACCOUNT_NAME, the same extra an account
        // picker returns.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name));

        // The chosen account carries on the upload the user asked for, with no second press.
        List<Properties> records = server.videoRecords();
        // Polls for up to 1000 × 20 ms, about 20 s, idling the main looper each round so callbacks
        // posted from the upload's thread run.
        for (int i = 0; i < 1000 && records.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            records = server.videoRecords();
        }
        assertEquals(1, records.size());
        assertEquals("clip1.mp4", records.get(0).getProperty("name"));
        String id = records.get(0).getProperty("video_id");
        // The bytes stored on the server must equal the file on the phone.
        assertArrayEquals(Files.readAllBytes(work.toPath()), Files.readAllBytes(server.video(id).toPath()));
        // ISO-8859-1 is the encoding Properties files are written in; the record must hold the
        // title typed in the form.
        assertTrue(new String(Files.readAllBytes(new File(server.root(), "videos/" + id + ".properties").toPath()), "ISO-8859-1")
                .contains("Beach day"));
    }

    @Test
    public void anUngrantedAccountIsSentToGrantAccessAndNothingIsUploaded() throws Exception {
        File work = phoneWithAWork();
        // Signed in to the app, but the upload's own access was never granted.
        signIn();
        // With the name already stored under ACCOUNT_KEY, this test delivers no picker result; the
        // activity is expected to use the stored account.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(UpLoadActivity.ACCOUNT_KEY, account.name).commit();
        Intent intent = new Intent(app, UpLoadActivity.class)
                .putExtra(ExtraKeys.nameKey, "clip1").putExtra(ExtraKeys.publishPathKey, work.getPath());
        UpLoadActivity activity = Robolectric.buildActivity(UpLoadActivity.class, intent).setup().get();
        pressUpload(activity, "Beach day");
        ShadowActivity.IntentForResult grant = null;
        // Same 20 s poll as above, here until the activity starts something for a result.
        for (int i = 0; i < 1000 && grant == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            grant = shadowOf(activity).getNextStartedActivityForResult();
        }
        assertEquals(3, grant.requestCode); // REQUEST_AUTHORIZATION
        // The grant screen's intent carries the stored account under "selectedAccount".
        assertEquals("maker@example.com", ((Account) grant.intent.getParcelableExtra("selectedAccount")).name);
        // Nothing reaches the server while access is missing.
        assertTrue(server.videoRecords().isEmpty());
    }
}
