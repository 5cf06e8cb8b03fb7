/*
 * Drives the photo chooser under Robolectric against a temporary folder of generated PNGs that is
 * served as the device's images. Each test first builds an album. It then starts the chooser from
 * the last activity start that was recorded: the main screen's add button, a replace request or a
 * clear-top restart. It waits for the album scan and idles the main looper so the grid and the
 * bottom bar settle. Photos are selected by clicking the image inside a grid cell. The outcome is
 * read from the intent the complete button starts, or from the chooser's own result in replace
 * mode.
 */
package com.cyverio.android.activitys;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;

import com.cyverio.android.R;
import com.cyverio.android.host.PhotoAlbum;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ChoosePhotoTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Writes n small photos, p0 the newest, and serves the folder as the device's images. */
    private String[] album(int n) throws Exception {
        String[] paths = new String[n];
        for (int i = 0; i < n; i++) {
            File file = new File(folder.getRoot(), "p" + i + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            // Each file is one second older than the one before, so newest first the order is p0,
            // p1, p2 and so on; for i = 2 the time is 999_999_998_000 ms.
            file.setLastModified(1_000_000_000_000L - i * 1000L);
            paths[i] = file.getPath();
        }
        // This runs after the writes so the folder already holds every file when the chooser scans
        // it.
        PhotoAlbum.provide(folder.getRoot());
        return paths;
    }

    /** Starts the chooser that was asked for, gives it focus and waits for its scan. */
    private static ActivityController<ChoosePhotoActivity> open() throws Exception {
        // This consumes the start intent recorded by tapAdd or replacePhoto, so exactly one such
        // start must come before each call; the extras in that intent set the chooser's mode.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<ChoosePhotoActivity> chooser =
                Robolectric.buildActivity(ChoosePhotoActivity.class, intent).setup().windowFocusChanged(true);
        PhotoAlbum.awaitScan();
        // The half-second idle lets posted work and the bar's slide finish before the test reads
        // any views.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return chooser;
    }

    /** Opens the main screen and taps its add button. */
    private static Activity tapAdd() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.add_btn).performClick();
        return main;
    }

    private static void tap(Activity chooser, int... positions) {
        GridView grid = chooser.findViewById(R.id.gridview);
        for (int position : positions) {
            // The child index is used as the adapter position, which holds only while the first
            // visible cell is position 0; these small albums never scroll.
            grid.getChildAt(position).findViewById(R.id.image).performClick();
            // Idling after each tap lets the bar's slide and any toast settle before the next tap.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }

    private static String[] completed(Activity chooser) {
        chooser.findViewById(R.id.complete_btn).performClick();
        // Null means the complete button started nothing, which the tests expect whenever the
        // selection is empty.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next == null) {
            return null;
        }
        assertEquals(ChooseTemplateActivity.class.getName(), next.getComponent().getClassName());
        return next.getStringArrayExtra("extra:intent_photo");
    }

    @Test
    public void choosesUpToThreePhotosAndPassesThemInOrder() throws Exception {
        String[] p = album(4);
        tapAdd();
        Activity chooser = open().get();
        GridView grid = chooser.findViewById(R.id.gridview);
        assertEquals(4, grid.getAdapter().getCount());
        View bar = chooser.findViewById(R.id.bottom_rl);

        // The first selection slides the bar fully into view, ending at translation 0.
        tap(chooser, 2);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(0f, bar.getTranslationY(), 0);
        // Positions 0 and 1 make three selections; the tap on position 3 is refused with the limit
        // toast and leaves that cell unmarked.
        tap(chooser, 0, 1, 3);
        assertEquals(chooser.getString(R.string.choose_photo_limit_message), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, grid.getChildAt(3).findViewById(R.id.mark_image).getVisibility());
        // Paths come back in tap order (2, 0, 1), not in grid order.
        assertArrayEquals(new String[] {p[2], p[0], p[1]}, completed(chooser));

        RecyclerView strip = chooser.findViewById(R.id.recycler_view);
        // Clicking the strip's first thumbnail, which is p2, also clears p2's mark in the grid.
        strip.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, grid.getChildAt(2).findViewById(R.id.mark_image).getVisibility());
        // Tapping the two cells that are still selected clears them, so the bar hides and complete
        // starts nothing.
        tap(chooser, 0, 1);
        assertEquals(View.INVISIBLE, bar.getVisibility());
        assertNull(completed(chooser));
        chooser.findViewById(R.id.cancel_tv).performClick();
        assertTrue(chooser.isFinishing());
    }

    @Test
    public void barFollowsASelectionUndoneDuringItsSlide() throws Exception {
        album(2);
        tapAdd();
        Activity chooser = open().get();
        View photo = ((GridView) chooser.findViewById(R.id.gridview)).getChildAt(0).findViewById(R.id.image);
        // Two clicks with no idle between them undo the selection while the bar is still sliding
        // in; after a second of idling the bar must end hidden, not shown.
        photo.performClick();
        photo.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(View.INVISIBLE, chooser.findViewById(R.id.bottom_rl).getVisibility());
        assertNull(completed(chooser));
    }

    @Test
    public void replaceModeReturnsTheTappedPhotosPath() throws Exception {
        String[] p = album(2);
        Activity caller = Robolectric.buildActivity(MainActivity.class).setup().get();
        // In this mode a single tap ends the chooser at once with the tapped path as its result,
        // without the complete button.
        ChoosePhotoActivity.replacePhoto(caller, 1);
        Activity chooser = open().get();
        tap(chooser, 1);
        assertTrue(chooser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        assertEquals(p[1], shadowOf(chooser).getResultIntent().getStringExtra(ChoosePhotoActivity.EXTRA_REPLACE_PHOTO_PATH));
    }

    @Test
    public void startClearTopClearsTheSelection() throws Exception {
        String[] p = album(3);
        Activity main = tapAdd();
        ActivityController<ChoosePhotoActivity> controller = open();
        Activity chooser = controller.get();
        tap(chooser, 0, 1);
        ChoosePhotoActivity.startClearTop(main);
        // newIntent delivers the clear-top start to the chooser that is already running, and the
        // selection of positions 0 and 1 must be dropped.
        controller.newIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNull(completed(chooser));
        assertEquals(View.INVISIBLE, chooser.findViewById(R.id.bottom_rl).getVisibility());
        tap(chooser, 2);
        // Only the photo picked after the reset is passed on.
        assertArrayEquals(new String[] {p[2]}, completed(chooser));
    }

    @Test
    public void emptyAlbumShowsAnEmptyGridAndCompletesNothing() throws Exception {
        album(0);
        tapAdd();
        Activity chooser = open().get();
        assertEquals(0, ((GridView) chooser.findViewById(R.id.gridview)).getAdapter().getCount());
        assertNull(completed(chooser));
        // With no photos the bar is GONE, not the INVISIBLE state left after a selection is
        // cleared.
        assertEquals(View.GONE, chooser.findViewById(R.id.bottom_rl).getVisibility());
    }
}
