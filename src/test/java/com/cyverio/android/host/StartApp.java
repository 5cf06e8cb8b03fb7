/*
 * Runs the app the way a user would and records every screen. main runs the test class through
 * JUnitCore and exits with 0 or 1. run starts the app, ends the guide and starts the app again.
 * With a photo folder, it goes on to choose photos and then a template. Each screen goes to show,
 * which saves a PNG and prints the screen's texts.
 */
package com.cyverio.android.host;

import android.app.Activity;
import android.os.Looper;
import android.widget.GridView;

import com.cyverio.android.R;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: starts the app under Robolectric, shows the first run's guide, ends
 * it, then starts the app again; given -Dphotos=DIR, it opens the photo chooser on DIR's photos,
 * picks up to three and opens the template chooser with them.
 * Prints each screen and saves it as a PNG under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(StartApp.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        // The exit code is 1 whenever any test failed, so a calling script can tell a failed run.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Activity guide = AppHost.start();
        show(guide, "first-run");
        guide.findViewById(R.id.guide_start_btn).performClick();
        // Runs the click's posted work so that the next screen's start is queued before follow
        // reads it.
        shadowOf(Looper.getMainLooper()).idle();
        show(AppHost.follow(guide), "main");
        // The second start on the same data must skip the guide and show main.
        Activity main = AppHost.start();
        show(main, "next-run");
        // Without -Dphotos, or with a path that is not a folder, the photo steps are skipped.
        File photos = new File(System.getProperty("photos", ""));
        if (photos.isDirectory()) {
            PhotoAlbum.provide(photos);
            main.findViewById(R.id.add_btn).performClick();
            Activity chooser = AppHost.follow(main);
            PhotoAlbum.awaitScan();
            settle();
            show(chooser, "choose-photo");
            GridView grid = chooser.findViewById(R.id.gridview);
            // Only children the grid has already created are counted, so a folder with fewer than
            // three images has all of them picked.
            for (int i = 0; i < Math.min(3, grid.getChildCount()); i++) {
                grid.getChildAt(i).findViewById(R.id.image).performClick();
            }
            chooser.findViewById(R.id.complete_btn).performClick();
            Activity templates = AppHost.follow(chooser);
            settle();
            show(templates, "choose-template");
        }
    }

    /** Lets background loading (scans, images, the template server's answer) reach the screen. */
    private static void settle() throws InterruptedException {
        // 40 rounds of 50 ms real sleep plus 50 ms of looper time give background threads about
        // two seconds. Meanwhile the main thread keeps handling whatever results they post.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    private static void show(Activity activity, String name) throws Exception {
        File png = new File("target", name + ".png");
        AppHost.snapshot(activity, png);
        System.out.println(AppHost.describe(activity) + "  -> " + png);
    }
}
