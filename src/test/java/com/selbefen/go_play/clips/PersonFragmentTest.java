/*
 * Drives the Personal tab of MainActivity under Robolectric against an ApiServer kept in a
 * temporary folder, and checks the avatar, the profile and the rows. setUp starts the server,
 * grants permissions, binds the BLE service and deletes any avatar file. A test may then write an
 * account with loggedIn, and only after that does openTab build the activity, so the tab sees that
 * login state when it is shown. Avatar flows are played by clicking views and then feeding results
 * back through the shadow activity with nextForResult and receiveResult, in the order the fragment
 * asks for them: pick or camera first, then crop.
 */
package com.selbefen.go_play.clips;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.selbefen.go_play.R;
import com.selbefen.go_play.activity.AboutNewActivity;
import com.selbefen.go_play.activity.AdviceContactUsActivity;
import com.selbefen.go_play.activity.AdviceWebtutorialActivity;
import com.selbefen.go_play.activity.LoginActivity;
import com.selbefen.go_play.activity.MainActivity;
import com.selbefen.go_play.activity.NewFunctionActivity;
import com.selbefen.go_play.activity.OpinionActivity;
import com.selbefen.go_play.activity.core.MyApplication;
import com.selbefen.go_play.service.BleServiceBinding;
import com.selbefen.go_play.standin.GopDevice;
import com.selbefen.go_play.stubs.server.ApiServer;
import com.selbefen.go_play.util.PrefUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Properties;
import java.util.function.BooleanSupplier;

/** The Personal tab of the main screen: avatar, profile and rows. */
@RunWith(RobolectricTestRunner.class)
public class PersonFragmentTest {
    /**
     * Written both into the server's user file and into the LoginMd5 preference, so the phone and
     * account number 1 hold the same key.
     */
    private static final String MD5 = "0123456789abcdef0123456789abcdef";
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private ApiServer server;
    private MyApplication app;
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private View tab;

    @Before
    public void setUp() throws Exception {
        // Each test gets a fresh server folder, so user files and uploaded photos never carry
        // over; tearDown stops the server.
        server = ApiServer.start(folder.newFolder("server"));
        app = (MyApplication) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        BleServiceBinding.bind(app);
        // The avatar path is static and shared by every test in the run, so a head.jpg left by an
        // earlier test would make the no-picture crop test find a file it never wrote.
        head().delete();
    }

    /** The avatar file, under the folder PersonFragment fixed when it was loaded. */
    private static File head() throws Exception {
        // avatarDir is a private static field, read with reflection and get(null). The file name
        // is joined by plain string concatenation, so the folder value must already end with a
        // separator.
        Field dir = PersonFragment.class.getDeclaredField("avatarDir");
        dir.setAccessible(true);
        return new File(dir.get(null) + "head.jpg");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void waitUntil(BooleanSupplier done) {
        // Fails the test if done is not true within 15 seconds; it is used where the tab's work
        // finishes only after the call that started it has returned.
        assertTrue(GopDevice.await(done, 15000));
    }

    /** An account on the server without a photo, and this phone logged in to it. */
    private void loggedIn() throws Exception {
        Properties user = new Properties();
        user.setProperty("uid", "1");
        user.setProperty("md5", MD5);
        user.setProperty("email", "me@example.com");
        user.setProperty("mobile", "");
        user.setProperty("country", "Germany");
        user.setProperty("nickname", "me");
        user.setProperty("photo", "");
        // The file is named after the uid set above, users/1.properties; mkdirs is needed because
        // FileOutputStream does not create missing folders.
        new File(server.root(), "users").mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(server.root(), "users/1.properties"))) {
            user.store(out, null);
        }
        PrefUtil.putString(app, "LoginMd5", MD5);
    }

    private void openTab() {
        // setup() takes the activity through create, start and resume, so the tab buttons exist
        // and respond to clicks.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        main.findViewById(R.id.MainActivity_Personal).performClick();
        // Runs the fragment transaction queued by the click; without this, findFragmentById below
        // would not yet see the Personal fragment.
        shadowOf(Looper.getMainLooper()).idle();
        // The fragment added last to the tab container is the one this tab shows.
        tab = main.getSupportFragmentManager().findFragmentById(R.id.fl_panent_id).getView();
    }

    private static byte[] jpeg(int color) {
        // A 300 by 300 picture in one colour, compressed to JPEG at quality 90; its bytes are
        // written where the camera would put its photo.
        Bitmap picture = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        picture.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private ShadowActivity.IntentForResult nextForResult() {
        // Idling first lets the click's queued work call startActivityForResult.
        // getNextStartedActivityForResult removes the intent it returns and gives null when
        // nothing was started.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(main).getNextStartedActivityForResult();
    }

    @Test
    public void theAvatarOffersRegistrationWhenLoggedOut() {
        // No loggedIn call here, so no LoginMd5 preference is stored and the avatar click shows
        // the setting_login question.
        openTab();
        tab.findViewById(R.id.avatarIv).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.setting_login),
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        // It is the negative button, not the positive one, that leads to LoginActivity.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** Picks a gallery picture from the avatar's chooser, and returns the crop the tab asks for then. */
    private ShadowActivity.IntentForResult cropOfAGalleryPicture() {
        tab.findViewById(R.id.avatarIv).performClick();
        // photo_click is the gallery choice in the chooser. The pick result is answered with a
        // media content URI, and the fragment passes that URI on unchanged as the crop's data.
        ShadowDialog.getLatestDialog().findViewById(R.id.photo_click).performClick();
        ShadowActivity.IntentForResult pick = nextForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));

        ShadowActivity.IntentForResult crop = nextForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals(picked, crop.intent.getData());
        return crop;
    }

    @Test
    public void aGalleryPictureIsCroppedShownAndUploaded() throws Exception {
        loggedIn();
        openTab();
        ShadowActivity.IntentForResult crop = cropOfAGalleryPicture();
        // Captured before the crop result arrives, so the check at the end can tell whether
        // handling the crop closed the chooser.
        Dialog chooser = ShadowDialog.getLatestDialog();
        Bitmap cropped = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        cropped.eraseColor(Color.RED);
        // The cropped picture arrives as a Bitmap in the "data" extra. It ends up both as head.jpg
        // and as photos/1.jpg on the server, named after uid 1.
        shadowOf(main).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", cropped));

        File uploaded = new File(server.root(), "photos/1.jpg");
        waitUntil(uploaded::isFile);
        // Byte equality shows that the upload carried exactly the avatar file saved on the phone.
        assertArrayEquals(Files.readAllBytes(head().toPath()), Files.readAllBytes(uploaded.toPath()));
        assertEquals(View.INVISIBLE, tab.findViewById(R.id.iv_person).getVisibility());
        assertTrue(!chooser.isShowing());
    }

    @Test
    public void aCropAnsweredWithoutAPictureChangesNothing() throws Exception {
        loggedIn();
        openTab();
        ShadowActivity.IntentForResult crop = cropOfAGalleryPicture();
        // The result has only an "output" extra and no "data" bitmap, so there is nothing to save.
        // Because setUp deleted head.jpg, its absence shows that nothing was written.
        shadowOf(main).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("output", crop.intent.getData()));
        assertTrue(!head().exists());
    }

    @Test
    public void aCameraPhotoGoesToTheCrop() throws Exception {
        loggedIn();
        // Granted here, before the tab opens, on top of the permissions granted in setUp.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The phone's media store, which hands the camera a content URI for the file the app names.
        String[] scanned = {null};
        ContentProvider media = new ContentProvider() {
            @Override
            public Bundle call(String method, String arg, Bundle extras) {
                scanned[0] = arg;
                Bundle out = new Bundle();
                // Returned under EXTRA_STREAM as the content URI for the named file.
                out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
                return out;
            }

            public boolean onCreate() { return true; }
            public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
            public String getType(Uri u) { return null; }
            public Uri insert(Uri u, ContentValues v) { return null; }
            public int delete(Uri u, String s, String[] a) { return 0; }
            public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        };
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        // attachInfo gives the provider the media store authority before it is registered with the
        // shadow resolver, so calls on that authority reach this object.
        media.attachInfo(app, info);
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, media);
        openTab();
        tab.findViewById(R.id.avatarIv).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.cemra_click).performClick();
        ShadowActivity.IntentForResult camera = nextForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // Writes the picture to the path the app handed the media store. If the app never called
        // the provider, scanned[0] is still null and new File throws, which fails the test.
        Files.write(new File(scanned[0]).toPath(), jpeg(Color.BLUE));
        // Null data, since the photo is already in the file the camera was given.
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null);

        ShadowActivity.IntentForResult crop = nextForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        // Canonical paths make the comparison ignore differences in how the two paths are written.
        // Equality shows that the camera's output file is the avatar file itself.
        assertEquals(head().getCanonicalPath(), new File(crop.intent.getData().getPath()).getCanonicalPath());
    }

    @Test
    public void theProfileComesFromTheServer() throws Exception {
        loggedIn();
        openTab();
        TextView country = tab.findViewById(R.id.tv_cuntryname);
        // The profile arrives from the server asynchronously, so the test waits on the country
        // text and checks the e-mail and the saved Country preference only after it appears.
        waitUntil(() -> "Germany".equals(country.getText().toString()));
        assertEquals("me@example.com", ((TextView) tab.findViewById(R.id.tv_usernumber)).getText().toString());
        assertEquals("Germany", PrefUtil.getString2(app, "Country", ""));
    }

    @Test
    public void eachRowOpensItsScreen() {
        openTab();
        assertEquals("2", ((TextView) tab.findViewById(R.id.tv_tipss)).getText().toString());
        // rows[i] must open screens[i]. The two arrays pair by index and must keep the same
        // length, since the loop runs over rows.length.
        int[] rows = {R.id.rl_per_one, R.id.rl_per_two, R.id.rl_per_three, R.id.rl_per_three1, R.id.rl_per_four};
        Class<?>[] screens = {NewFunctionActivity.class, OpinionActivity.class, AboutNewActivity.class,
                AdviceContactUsActivity.class, AdviceWebtutorialActivity.class};
        for (int i = 0; i < rows.length; i++) {
            tab.findViewById(rows[i]).performClick();
            // getNextStartedActivity removes the intent it returns, so each round sees only the
            // screen its own row started.
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        // Once the new functions were opened, their badge goes.
        controller.pause().resume();
        assertEquals(View.GONE, tab.findViewById(R.id.personal_tipss).getVisibility());
    }
}
