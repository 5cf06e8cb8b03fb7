/*
 * Exercises the gallery of saved collages: deleting pages, keeping the page across recreation, the
 * share sheet and image scaling. Photos are saved through ShareTest.savePhoto. open() starts the
 * gallery through its own startGallery from a bare host activity, so the intent carries whatever
 * that method puts in. Most checks read the "n / total" title.
 */
package com.cyverio.android.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.cyverio.android.R;
import com.cyverio.android.app.App;
import com.cyverio.android.common.UMShareCommon;
import com.cyverio.android.host.AppHost;
import com.cyverio.android.model.CompletePhoto;
import com.cyverio.android.util.ImageDisplayUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    /** Opens the gallery at a position as the main screen's tap does. */
    private static ActivityController<GalleryActivity> open(int position) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        GalleryActivity.startGallery(host, position);
        // The intent started by the host is consumed here and handed to a new gallery, which is
        // then given window focus.
        return Robolectric.buildActivity(GalleryActivity.class, shadowOf(host).getNextStartedActivity())
                .setup().windowFocusChanged(true);
    }

    private static String title(Activity gallery) {
        return ((TextView) gallery.findViewById(R.id.title_tv)).getText().toString();
    }

    private static void confirmDelete(Activity gallery) {
        gallery.findViewById(R.id.delete_tv).performClick();
        // The dialog's positive button confirms, and the idle lets the deletion and the page
        // refresh complete.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void deleteRemovesTheCurrentRowAndFileAndTheLastClosesTheGallery() throws Exception {
        File oldest = ShareTest.savePhoto("a.jpg");
        File middle = ShareTest.savePhoto("b.jpg");
        ShareTest.savePhoto("c.jpg");
        GalleryActivity gallery = open(1).get();
        // Rows come back newest first (c, b, a), so position 1 is the middle photo, shown as 2 /
        // 3.
        assertEquals("2 / 3", title(gallery));

        confirmDelete(gallery);
        List<CompletePhoto> rows = App.getDBDao().getCompletePhoto();
        assertEquals(2, rows.size());
        // After b is removed the rows are c, a; the oldest photo moves to index 1 and the pager
        // stays on position 1, now shown as 2 / 2.
        assertEquals(oldest.getPath(), rows.get(1).filePath);
        assertFalse(middle.exists());
        assertTrue(oldest.exists());
        assertEquals("2 / 2", title(gallery));

        confirmDelete(gallery);
        assertEquals("1 / 1", title(gallery));
        confirmDelete(gallery);
        // Deleting the only photo left closes the gallery.
        assertTrue(gallery.isFinishing());
    }

    @Test
    public void recreatedGalleryKeepsThePictureInView() throws Exception {
        for (String name : new String[] {"a.jpg", "b.jpg", "c.jpg"}) {
            ShareTest.savePhoto(name);
        }
        ActivityController<GalleryActivity> controller = open(0);
        ((ViewPager) controller.get().findViewById(R.id.pager)).setCurrentItem(2);
        // Recreation must bring back the third page that was set just before it.
        controller.recreate();
        assertEquals("3 / 3", title(controller.get()));
    }

    @Test
    public void sheetTargetSharesAndReturnsOkTheShadeReturnsWithout() throws Exception {
        ShareTest.savePhoto("a.jpg");
        GalleryActivity gallery = open(0).get();

        gallery.findViewById(R.id.share_tv).performClick();
        Activity sheet = AppHost.follow(gallery);
        // The QQ target finishes the sheet with RESULT_OK.
        sheet.findViewById(R.id.share_qq_rl).performClick();
        assertTrue(sheet.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(sheet).getResultCode());

        gallery.findViewById(R.id.share_tv).performClick();
        sheet = AppHost.follow(gallery);
        // Tapping the shade outside the targets cancels the sheet, and nothing is posted.
        sheet.findViewById(R.id.shadow_ll).performClick();
        assertTrue(sheet.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(sheet).getResultCode());
        assertTrue(UMShareCommon.getInstance(sheet).getController().getPostedEntities().isEmpty());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void scaledPictureFitsTheScreenHeight() throws Exception {
        GalleryActivity gallery = open(0).get();
        int limit = gallery.getResources().getDisplayMetrics().heightPixels;
        File file = new File(gallery.getCacheDir(), "wide.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The picture is one and a half screen heights wide and 10 pixels tall; with a height
            // of 800 pixels it is 1200 wide, and the scaled width must come down to 800 or less.
            Bitmap.createBitmap(limit * 3 / 2, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Bitmap scaled = ImageDisplayUtil.scaleImage(gallery, file.getPath());
        assertTrue(scaled.getWidth() <= limit);
    }
}
