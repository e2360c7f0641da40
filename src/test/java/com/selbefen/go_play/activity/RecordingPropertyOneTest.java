/*
 * Builds the RecordingPropertyOne screen and checks three things: its back view exists, its layout
 * was placed as the single child of the template's mainBody, and clicking back finishes the
 * activity.
 */
package com.selbefen.go_play.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.selbefen.go_play.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecordingPropertyOneTest {

    @Test
    public void opensOnItsLayoutAndBackFinishes() {
        RecordingPropertyOne activity = Robolectric.buildActivity(RecordingPropertyOne.class).setup().get();
        View back = activity.findViewById(R.id.activity_recording_back);
        assertNotNull(back);
        // The layout sits inside the template's body.
        assertEquals(1, activity.mainBody.getChildCount());
        back.performClick();
        assertTrue(activity.isFinishing());
    }
}
