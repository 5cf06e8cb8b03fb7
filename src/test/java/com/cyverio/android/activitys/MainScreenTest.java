/*
 * Tests the main screen's grid of saved collages, its selection and delete modes, the side menu
 * and the double back press to exit. startMain builds the activity with window focus, which the
 * screen needs before its delete bar is ready. savePhotos writes empty files, records them in the
 * database, then pauses and resumes the screen so it reloads the grid. Input goes through the
 * grid's item listeners and key events. The main looper is idled after each so animations and
 * dialogs settle.
 */
package com.cyverio.android.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.cyverio.android.R;
import com.cyverio.android.app.App;
import com.cyverio.android.model.CompletePhoto;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

/** The main screen with the saved collages, delete mode, the side menu and back. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private GridView grid;

    /** Starts the main screen; the system gives it window focus, which sets up its delete bar. */
    private void startMain() {
        controller = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
        main = controller.get();
        grid = main.findViewById(R.id.gridview);
    }

    /** Saves empty picture files as the editor does and brings the main screen back. */
    private void savePhotos(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            File file = new File(main.getFilesDir(), "saved" + i + ".png");
            // The files stay empty; only their paths and database rows matter to the grid.
            file.createNewFile();
            App.getDBDao().addCompletePhoto(file.getPath());
        }
        // Pausing and resuming makes the screen read again the rows added above.
        controller.pause().resume();
        idle(0);
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void back() {
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // 300 ms covers the menu's closing slide before the next check.
        idle(300);
    }

    private CompletePhoto item(int position) {
        return (CompletePhoto) grid.getItemAtPosition(position);
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void showsSavedPhotosOpensGalleryMenuAndFeedbackAndExitsOnSecondBack() throws Exception {
        startMain();
        // With no rows, the empty prompt is shown.
        assertEquals(View.VISIBLE, main.findViewById(R.id.emtiy_prompt_image).getVisibility());

        savePhotos(2);
        assertEquals(View.GONE, main.findViewById(R.id.emtiy_prompt_image).getVisibility());
        assertEquals(2, grid.getChildCount());
        // Each cell shows its row's createTime as yyyy-MM-dd in the default locale.
        String date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date(item(1).createTime));
        assertEquals(date, ((TextView) grid.getChildAt(1).findViewById(R.id.time_tv)).getText().toString());

        grid.performItemClick(grid.getChildAt(1), 1, 1);
        Intent gallery = shadowOf(main).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());
        // The tapped position is passed to the gallery as state_position.
        assertEquals(1, gallery.getIntExtra("state_position", -1));

        main.findViewById(R.id.about_tv).performClick();
        idle(300);
        View version = main.findViewById(R.id.version_info_tv);
        assertTrue(version.isShown());
        assertEquals("Version " + main.getPackageManager().getPackageInfo(main.getPackageName(), 0).versionName,
                text(R.id.version_info_tv));
        main.findViewById(R.id.tucao_tv).performClick();
        assertEquals(FeedbackActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(R.anim.push_bottom_in, shadowOf(main).getPendingTransitionEnterAnimationResourceId());

        // The first back closes the menu; the second shows the exit toast.
        back();
        assertFalse(version.isShown());
        back();
        assertEquals(main.getString(R.string.sys_exit), ShadowToast.getTextOfLatestToast());
        // After 3 s the exit window has passed, so the third back only shows the toast again
        // (hence a count of 2), and the fourth back, inside the new window, finishes.
        idle(3000);
        back();
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(main.isFinishing());
        back();
        assertTrue(main.isFinishing());
    }

    @Test
    public void deleteModeMarksAndRemovesOnlySelectedRowsAndFiles() throws Exception {
        startMain();
        savePhotos(3);
        // Choose mode changes the title and turns the button into cancel.
        main.findViewById(R.id.choose_tv).performClick();
        assertEquals(main.getString(R.string.choose_project), text(R.id.title_tv));
        assertEquals(main.getString(R.string.cancel), text(R.id.choose_tv));
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        assertTrue(item(0).isSelected);
        // Back leaves choose mode and clears the selection made in it.
        back();
        assertEquals(main.getString(R.string.app_name), text(R.id.title_tv));
        assertFalse(item(0).isSelected);

        // A long click enters delete mode, hides add and shows delete; it also selects the pressed
        // row 0, as the later deletion of two rows shows.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        idle(300);
        assertEquals(View.VISIBLE, main.findViewById(R.id.delete_btn).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.add_btn).getVisibility());
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        // Row 1 is tapped twice, so it ends unselected, while rows 0 and 2 stay selected.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        idle(0);
        assertEquals(View.VISIBLE, grid.getChildAt(2).findViewById(R.id.main_select_spilt_image).getVisibility());
        CompletePhoto kept = item(1);

        main.findViewById(R.id.delete_btn).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.delete_photo_message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(1, App.getDBDao().getCompletePhoto().size());
        assertEquals(kept.autoId, App.getDBDao().getCompletePhoto().get(0).autoId);
        assertEquals(1, grid.getCount());
        // Only one saved file is left in the folder: the kept one.
        assertEquals(1, new File(kept.filePath).getParentFile().list((dir, name) -> name.startsWith("saved")).length);
        assertTrue(new File(kept.filePath).exists());

        // Tapping the same button again leaves delete mode and brings back the add button.
        main.findViewById(R.id.choose_tv).performClick();
        idle(300);
        assertEquals(View.INVISIBLE, main.findViewById(R.id.delete_btn).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.add_btn).getVisibility());
    }
}
