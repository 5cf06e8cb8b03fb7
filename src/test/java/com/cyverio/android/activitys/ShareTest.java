/*
 * Checks the share screen end to end: a picture saved and recorded as the editor does is passed to
 * ShareActivity, a share target is tapped, and the posted entity, its copied file and the toast
 * are checked. A later SplashActivity start must then delete the share copy but keep the saved
 * picture. A second test checks that a share screen started with no path finishes at once.
 */
package com.cyverio.android.activitys;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import com.cyverio.android.R;
import com.cyverio.android.app.App;
import com.cyverio.android.common.UMShareCommon;
import com.cyverio.android.host.AppHost;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    /** Saves a small picture where the editor saves and records it as the editor does. */
    static File savePhoto(String name) throws IOException {
        // The picture goes into the app-private "Gallery" directory and is registered through
        // addCompletePhoto, so the share screen finds it among the finished photos.
        File file = new File(RuntimeEnvironment.getApplication().getDir("Gallery", Context.MODE_PRIVATE), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A blank 4×4 bitmap is enough, because the test compares the copy's bytes and not the
            // image content.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        App.getDBDao().addCompletePhoto(file.getPath());
        return file;
    }

    @Test
    public void targetPostsACopyOfTheSavedPictureWhichTheNextStartClears() throws Exception {
        File photo = savePhoto("a.jpg");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ShareActivity.startShareAct(host, photo.getPath());
        // Robolectric only records the start that startShareAct requests, so follow builds the
        // share activity from it.
        Activity share = AppHost.follow(host);
        share.findViewById(R.id.weixin_friend_tv).performClick();

        List<SocializeEntity> posted = UMShareCommon.getInstance(share).getController().getPostedEntities();
        assertEquals(1, posted.size());
        assertEquals(SHARE_MEDIA.WEIXIN_CIRCLE, posted.get(0).getShareMedia());
        // The posted path points at a copy prefixed "share_", so a.jpg becomes share_a.jpg with
        // identical bytes.
        File copy = new File(posted.get(0).getFilePath());
        assertEquals("share_a.jpg", copy.getName());
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(copy.toPath()));
        assertEquals(share.getString(R.string.share_doing), ShadowToast.getTextOfLatestToast());

        // Only the splash's setup runs here, so the copy must be deleted during that step.
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertFalse(copy.exists());
        assertTrue(photo.exists());
    }

    @Test
    public void withoutAPathTheScreenCloses() {
        // The intent carries no path extra, so setup alone must leave the activity finishing.
        assertTrue(Robolectric.buildActivity(ShareActivity.class).setup().get().isFinishing());
    }
}
