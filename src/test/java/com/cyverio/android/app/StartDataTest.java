/*
 * Checks the data rules that the app's start depends on. The shipped "basic" template zip must
 * register only once, even when its copy is redone, and its sub-layouts must come back ordered by
 * photo count. A truncated zip must register nothing, while a zip without folder entries must
 * still register. A second test pages stickers through StickerDao directly on the app's own
 * database.
 */
package com.cyverio.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.cyverio.android.db.StickerDao;
import com.cyverio.android.host.AppHost;
import com.cyverio.android.model.StickerInfo;
import com.cyverio.android.model.TemplateInfo;
import com.cyverio.android.template.parser.TemplateOperator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/** The rules the app's start rests on: how the shipped template zip is registered. */
@RunWith(RobolectricTestRunner.class)
public class StartDataTest {

    @Test
    public void templateZipRegistersOnceInPhotoOrderAndDamagedZipNothing() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // App's copy thread registers "basic" on its own, so the test waits for that row before
        // copying again; otherwise the two registrations could race.
        AppHost.awaitShippedTemplate("basic");
        String zip = App.getTemplateFilePath("basic");
        // A later start that finds the copy gone copies and registers it again, as App does.
        byte[] data = Files.readAllBytes(new File(zip).toPath());
        // Registering the same template over its existing row must not add a second one, which the
        // count check below requires to stay at 1.
        new File(zip).delete();
        TemplateOperator.createAssetsTemplateZip(app, "basic.zip", "basic", zip);

        List<TemplateInfo> infos = App.getDBDao().getTemplateInfos();
        assertEquals(1, infos.size());
        // Sub-layouts must come back sorted by photoNumber, here 1, 2 and 3.
        int[] photos = infos.get(0).subLayoutList.stream().mapToInt(l -> l.photoNumber).toArray();
        assertEquals("[1, 2, 3]", Arrays.toString(photos));

        File damaged = new File(App.getTemplateDir(), "damaged.zip");
        // The file holds the first half of a valid zip's bytes, so it starts like a zip but is cut
        // off. handleNewTemplateZipFile must return null and leave the row count at 1.
        Files.write(damaged.toPath(), Arrays.copyOf(data, data.length / 2));
        assertNull(TemplateOperator.handleNewTemplateZipFile(app, 1, "damaged", damaged.getPath(), null));
        assertEquals(1, App.getDBDao().getTemplateInfos().size());

        // The same template zipped without its folder entry, as many tools write it.
        File flat = new File(App.getTemplateDir(), "flat.zip");
        try (ZipInputStream in = new ZipInputStream(app.getAssets().open("templates/basic.zip"));
                ZipOutputStream out = new ZipOutputStream(new FileOutputStream(flat))) {
            // Only file entries are copied, and "basic" becomes "flat" in each name, so the new
            // zip has the same tree but no directory entry; it must still register all 3
            // sub-layouts.
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (!e.isDirectory()) {
                    out.putNextEntry(new ZipEntry(e.getName().replace("basic", "flat")));
                    in.transferTo(out);
                }
            }
        }
        assertNotNull(TemplateOperator.handleNewTemplateZipFile(app, 1, "flat", flat.getPath(), null));
        assertEquals(3, App.getDBDao().getTemplate("flat").subLayoutList.size());
    }

    @Test
    public void stickerPagesFollowEachOther() {
        // Calling the DAO once makes sure the database file and its tables exist before the file
        // is opened directly below.
        App.getDBDao().getTemplateInfos();
        Application app = RuntimeEnvironment.getApplication();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("cyverio.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        for (String name : new String[] {"a", "b", "c"}) {
            StickerInfo info = new StickerInfo();
            // getStickers filters by this type, so only these three rows are expected back.
            info.sticker_type = 9;
            info.name = name;
            StickerDao.addSticker(db, info);
        }
        // Page 0 with size 2 gives a and b, and page 1 gives c. Pages are therefore zero-based and
        // follow each other in insert order, with no overlap or gap.
        assertEquals("[a, b]", StickerDao.getStickers(db, 9, 0, 2).stream().map(s -> s.name).collect(Collectors.toList()).toString());
        assertEquals("[c]", StickerDao.getStickers(db, 9, 1, 2).stream().map(s -> s.name).collect(Collectors.toList()).toString());
        db.close();
    }
}
