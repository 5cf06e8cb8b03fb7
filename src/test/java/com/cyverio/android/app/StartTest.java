/*
 * Walks the app's first start. App must request DownloadService and register the shipped
 * three-layout template. The splash must then wait three seconds before it asks for the guide, and
 * the guide's start button must lead to the main screen. A later start must skip the guide and
 * land on main.
 */
package com.cyverio.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.cyverio.android.R;
import com.cyverio.android.activitys.GuideActivity;
import com.cyverio.android.activitys.MainActivity;
import com.cyverio.android.activitys.SplashActivity;
import com.cyverio.android.download.DownloadService;
import com.cyverio.android.host.AppHost;
import com.cyverio.android.model.TemplateInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startCopiesDataShowsSplashThenGuideAndLaterMain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof App);
        Intent service = shadowOf(app).getNextStartedService();
        // The service is only requested here; Robolectric records the intent without creating the
        // service.
        assertEquals(DownloadService.class.getName(), service.getComponent().getClassName());

        AppHost.awaitShippedTemplate("basic");
        TemplateInfo info = App.getDBDao().getTemplate("basic");
        assertNotNull(info);
        assertEquals(3, info.subLayoutList.size());

        Robolectric.buildActivity(SplashActivity.class).setup();
        // 2900 ms falls just short of the splash delay, so no start may have been requested yet.
        // The next 100 ms reach 3000 ms, and the guide request appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertNull(shadowOf(app).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Activity guide = AppHost.follow(null);
        assertTrue(guide instanceof GuideActivity);

        guide.findViewById(R.id.guide_start_btn).performClick();
        assertTrue(AppHost.follow(guide) instanceof MainActivity);
        // Once the guide has been ended, a fresh start through AppHost must end on MainActivity
        // instead.
        assertTrue(AppHost.start() instanceof MainActivity);
    }
}
