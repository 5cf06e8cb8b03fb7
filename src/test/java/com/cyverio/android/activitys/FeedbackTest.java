/*
 * Checks that the feedback screen loads an http URL into its ProgressWebView when it is created.
 * It also checks that back finishes the screen with the push_bottom_out exit animation.
 */
package com.cyverio.android.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;

import com.cyverio.android.R;
import com.cyverio.android.widget.ProgressWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The feedback form in ProgressWebView; back slides it away. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

    @Test
    public void loadsFormAndBackSlidesOut() {
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        ProgressWebView web = feedback.findViewById(R.id.webView);
        // Robolectric's WebView records the page without fetching it.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("http"));

        // Only ACTION_DOWN is sent, and that alone must finish the screen.
        feedback.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(feedback.isFinishing());
        assertEquals(R.anim.push_bottom_out, shadowOf(feedback).getPendingTransitionExitAnimationResourceId());
    }
}
