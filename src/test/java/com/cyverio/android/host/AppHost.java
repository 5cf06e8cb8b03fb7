/*
 * Provides what Robolectric's host leaves out, so tests can move through screens as a user would.
 * start builds the splash, runs the main looper past its delay and hands off to follow. follow
 * keeps building each activity the app requested until none is queued. provideDownloadService
 * supplies the binder that the app's bindService calls receive, and awaitShippedTemplate polls the
 * database for App's background copy. describe and snapshot turn a screen into text and a PNG.
 */
package com.cyverio.android.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyverio.android.activitys.SplashActivity;
import com.cyverio.android.app.App;
import com.cyverio.android.download.DownloadService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

/**
 * The host's part that Robolectric leaves out: it creates the service that the app starts or
 * binds, passes the splash delay and starts each activity that the app asks for.
 */
public final class AppHost {

    private AppHost() {
    }

    /** Creates DownloadService as the system would and hands its binder to bindService calls. */
    public static DownloadService provideDownloadService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, DownloadService.class);
        // The service is created from the same intent that is then passed to onBind.
        DownloadService service = Robolectric.buildService(DownloadService.class, intent).create().get();
        // Once registered for this component name, any bindService call for DownloadService
        // receives this binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, DownloadService.class), service.onBind(intent));
        return service;
    }

    /** Waits for App's copy thread to register the shipped template. */
    public static void awaitShippedTemplate(String name) throws InterruptedException {
        // Polls at most 200 times, 50 ms apart, for about 10 seconds in all. If the template never
        // appears, the method returns without failing, and the caller's own checks see the null
        // row.
        for (int i = 0; i < 200 && App.getDBDao().getTemplate(name) == null; i++) {
            Thread.sleep(50);
        }
    }

    /** Starts the launcher activity, passes its delay and follows the app to the screen it shows. */
    public static Activity start() {
        // Reading the queued service start also removes it from the queue. The service is created
        // only when App actually requested it.
        if (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
            provideDownloadService();
        }
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Three seconds covers the splash delay, so the splash's request for the next screen is
        // already queued when follow runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return follow(splash);
    }

    /** Starts each activity that was asked for, in turn, gives its window focus and returns the last one. */
    @SuppressWarnings("unchecked")
    public static Activity follow(Activity current) {
        Intent next;
        // getNextStartedActivity removes each intent as it reads it, so the loop ends when no
        // start is left. If none was queued, current comes back unchanged, even if it is null.
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            try {
                Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                // Each activity goes through setup and then gets window focus, as a screen shown
                // on a device would.
                current = Robolectric.buildActivity(cls, next).setup().windowFocusChanged(true).get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            // Idling runs what the new activity posted, and that work may queue the next start for
            // the loop's following pass.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return current;
    }

    /** The activity's name and the texts of its visible views. */
    public static String describe(Activity activity) {
        // The result reads like "MainActivity: [Start] [Help]", with one bracket per visible
        // non-empty text in tree order.
        StringBuilder sb = new StringBuilder(activity.getClass().getSimpleName()).append(':');
        collectTexts(activity.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void collectTexts(View view, StringBuilder sb) {
        // A hidden view ends the walk for its whole subtree, so texts under a gone or invisible
        // parent never appear.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), sb);
            }
        }
    }

    /** Draws the activity's window into a PNG file. */
    public static void snapshot(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        // The window is measured and laid out at the display size so that it has a size to draw
        // at, even though no real screen lays it out.
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Creates target/ or any other missing parent folder before the file is written.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
