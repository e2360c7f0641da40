/*
 * Runs AppUpdater against an ApiServer in a temporary folder, from a plain Activity. checkUpdate
 * starts the check and idles the main looper until the app_new_version preference holds the
 * server's version. The tests then look either for the update dialog or for no dialog and no
 * toast.
 */
package com.selbefen.go_play.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.selbefen.go_play.R;
import com.selbefen.go_play.activity.core.MyApplication;
import com.selbefen.go_play.stubs.server.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppUpdaterTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private ApiServer server;
    private Activity activity;

    @Before
    public void startServer() throws Exception {
        server = ApiServer.start(folder.newFolder("server"));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Checks for an update and waits until the answer has been handled on the main thread. */
    private void checkUpdate() throws Exception {
        new AppUpdater(activity).checkUpdate();
        // Runs up to 500 rounds, 20 ms apart, which is about 10 seconds, and ends early once the
        // preference is non-empty.
        for (int i = 0; i < 500 && PrefUtil.getString2(activity, "app_new_version", "").isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // One more idle runs work posted in the same round as the preference write, such as
        // showing the dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void anotherVersionOnTheServerShowsTheUpdateDialog() throws Exception {
        // The notes are split at "/" into the dialog's second and third lines.
        server.placeAppPackage("9.9.9", new byte[]{1, 2, 3}, "Faster clips/New themes");
        checkUpdate();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.dialog_app_update_version_name) + "9.9.9",
                ((TextView) dialog.findViewById(R.id.dialog_app_update_tv1)).getText().toString());
        assertEquals("Faster clips", ((TextView) dialog.findViewById(R.id.dialog_app_update_tv2)).getText().toString());
        assertEquals("New themes", ((TextView) dialog.findViewById(R.id.dialog_app_update_tv3)).getText().toString());
    }

    @Test
    public void theAppsOwnVersionStaysQuiet() throws Exception {
        // The server offers the version the app already has, so the check stores it but shows
        // nothing.
        String own = MyApplication.getInstance().getVersionName(activity);
        server.placeAppPackage(own, new byte[]{1, 2, 3}, "Same");
        checkUpdate();
        // The preference is still written, which shows the wait ended on the server's answer and
        // not on timeout.
        assertEquals(own, PrefUtil.getString2(activity, "app_new_version", ""));
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(ShadowToast.getLatestToast());
    }
}
