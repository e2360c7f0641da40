package com.selbefen.go_play.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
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

import com.selbefen.go_play.R;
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
import java.io.FileOutputStream;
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
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Video.Media._ID});
            if (args[0].equals(path)) {
                cursor.addRow(new Object[]{7});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "video/mp4";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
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

    private final byte[] content = new byte[300000];

    /** Signs in (with or without a token for the upload scopes), puts a work in, presses upload. */
    private UpLoadActivity pressUpload(boolean granted) throws Exception {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        Account account = new Account("maker@example.com", "com.google");
        shadowOf(AccountManager.get(app)).addAccount(account);
        if (granted) {
            AccountManager.get(app).setAuthToken(account,
                    GoogleAccountCredential.usingOAuth2(app, Arrays.asList(Auth.SCOPES)).getScope(), "token-1");
        }
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(UpLoadActivity.ACCOUNT_KEY, account.name).commit();

        File work = new File(app.getWorksPath(), "clip1.mp4");
        for (int i = 0; i < content.length; i++) {
            content[i] = (byte) (i * 31);
        }
        try (FileOutputStream out = new FileOutputStream(work)) {
            out.write(content);
        }
        MediaStoreProvider.path = work.getAbsolutePath();
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        shadowOf(app.getContentResolver()).registerInputStream(
                Uri.parse("content://media/external/video/media/7"), new FileInputStream(work));

        Intent intent = new Intent(app, UpLoadActivity.class)
                .putExtra(ExtraKeys.nameKey, "clip1").putExtra(ExtraKeys.publishPathKey, work.getPath());
        UpLoadActivity activity = Robolectric.buildActivity(UpLoadActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.up_load_add_title)).setText("Beach day");
        ((EditText) activity.findViewById(R.id.up_load_add_describe)).setText("Recorded with GoPlay");
        activity.findViewById(R.id.up_laod).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void uploadsTheWorkToYouTubeAndRecordsItsId() throws Exception {
        pressUpload(true);
        List<Properties> records = server.videoRecords();
        for (int i = 0; i < 1000 && records.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            records = server.videoRecords();
        }
        assertEquals(1, records.size());
        assertEquals("clip1", records.get(0).getProperty("name"));
        String id = records.get(0).getProperty("video_id");
        assertArrayEquals(content, Files.readAllBytes(server.video(id).toPath()));
        assertTrue(new String(Files.readAllBytes(new File(server.root(), "videos/" + id + ".properties").toPath()), "ISO-8859-1")
                .contains("Beach day"));
    }

    @Test
    public void anUngrantedAccountIsSentToGrantAccessAndNothingIsUploaded() throws Exception {
        UpLoadActivity activity = pressUpload(false);
        ShadowActivity.IntentForResult grant = null;
        for (int i = 0; i < 1000 && grant == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            grant = shadowOf(activity).getNextStartedActivityForResult();
        }
        assertEquals(3, grant.requestCode); // REQUEST_AUTHORIZATION
        assertEquals("maker@example.com", ((Account) grant.intent.getParcelableExtra("selectedAccount")).name);
        assertTrue(server.videoRecords().isEmpty());
    }
}
