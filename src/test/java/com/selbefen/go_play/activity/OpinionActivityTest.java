/*
 * Sends feedback from the feedback screen to an ApiServer that is started in a fresh temporary
 * folder before the test and stopped after it. The test fills in the text, first gives a phone
 * number as contact, which is refused with a toast, then an e-mail address, which is sent. It
 * pumps the main looper until the success toast shows, then reads the single entry the server
 * stored and checks its content, contact and type.
 */
package com.selbefen.go_play.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.widget.EditText;

import com.selbefen.go_play.R;
import com.selbefen.go_play.stubs.server.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
public class OpinionActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private ApiServer server;

    @Before
    public void startServer() throws Exception {
        server = ApiServer.start(folder.newFolder("server"));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void sendsFeedbackWithAValidContactOnly() throws Exception {
        // Granted before the activity is built, so its setup already holds these permissions.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        OpinionActivity activity = Robolectric.buildActivity(OpinionActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.et_fankui)).setText("The clip list is slow");
        // Not on a Chinese operator, so the contact must be an e-mail address.
        ((EditText) activity.findViewById(R.id.et_fangshi)).setText("13800000000");
        activity.findViewById(R.id.bt_submit).performClick();
        assertEquals(activity.getString(R.string.isphone), ShadowToast.getTextOfLatestToast());

        ((EditText) activity.findViewById(R.id.et_fangshi)).setText("user@example.com");
        activity.findViewById(R.id.bt_submit).performClick();
        // Up to 500 polls of 20 ms, about 10 s, each idling the main looper so the upload's result
        // can reach the UI thread and show its toast; the loop ends as soon as the success toast
        // is the latest.
        for (int i = 0; i < 500 && !activity.getString(R.string.upload_fellback_succeed)
                .equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        List<Properties> feedback = server.feedback();
        // One entry only: the refused first submit must not have reached the server.
        assertEquals(1, feedback.size());
        assertEquals("The clip list is slow", feedback.get(0).getProperty("content"));
        assertEquals("user@example.com", feedback.get(0).getProperty("connection"));
        // The screen sends type "1" with this feedback.
        assertEquals("1", feedback.get(0).getProperty("type"));
        assertEquals(activity.getString(R.string.upload_fellback_succeed), ShadowToast.getTextOfLatestToast());
    }
}
