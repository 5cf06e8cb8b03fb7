package com.cyverio.android.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.widget.ProgressBar;

import com.cyverio.android.R;
import com.cyverio.android.widget.ProgressWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 4: the feedback form in ProgressWebView, whose bar follows loading; back slides it away. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

    @Test
    public void loadsFormWithProgressBarAndBackSlidesOut() {
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        ProgressWebView web = feedback.findViewById(R.id.webView);
        // Robolectric's WebView records the page without fetching it.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("http"));

        ProgressBar bar = (ProgressBar) web.getChildAt(0);
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        chrome.onProgressChanged(web, 40);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(40, bar.getProgress());
        chrome.onProgressChanged(web, 100);
        assertEquals(View.GONE, bar.getVisibility());

        feedback.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(feedback.isFinishing());
        assertEquals(R.anim.push_bottom_out, shadowOf(feedback).getPendingTransitionExitAnimationResourceId());
    }
}
