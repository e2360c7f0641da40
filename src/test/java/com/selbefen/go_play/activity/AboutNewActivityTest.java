/*
 * Robolectric test of the about screen. It checks that the version line matches the application's
 * version name and that the two entries open the licence and privacy screens. It then marks the
 * default network inactive and checks that the licence entry starts nothing and shows the network
 * toast instead.
 */
package com.selbefen.go_play.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.selbefen.go_play.R;
import com.selbefen.go_play.activity.core.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AboutNewActivityTest {
    @Test
    public void showsTheVersionAndOpensLicenceAndPrivacyOnlyWhenOnline() {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        AboutNewActivity activity = Robolectric.buildActivity(AboutNewActivity.class).setup().get();
        assertEquals("version " + app.getVersionName(app),
                ((TextView) activity.findViewById(R.id.software_versions)).getText().toString());

        // getNextStartedActivity removes the intent it returns, so each check sees only the screen
        // started by the click just before it.
        activity.findViewById(R.id.xk).performClick();
        assertEquals(AdviceXkActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.ys).performClick();
        assertEquals(AdviceYsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
        activity.findViewById(R.id.xk).performClick();
        // With no network the click must start no screen; the null also shows that the two earlier
        // reads emptied the queue.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(app.getString(R.string.about_network), ShadowToast.getTextOfLatestToast());
    }
}
