/*
 * Serves as MediaStore's image provider in tests. provide registers an instance under the
 * MediaStore authority and points it at a folder. query then lists that folder's image files as
 * rows of path and modification time. awaitScan joins the app's album scan threads and runs the
 * main looper, so results they posted reach the screen. Only query answers; the other operations
 * do nothing.
 */
package com.cyverio.android.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

/**
 * The host's media provider, which Robolectric leaves out: it answers the app's queries of
 * MediaStore's images with the image files of one folder, newest first.
 */
public class PhotoAlbum extends ContentProvider {

    /**
     * Set by provide right after creation, and query reads it without a null check.
     */
    private File folder;

    /** Registers the provider for MediaStore's authority, listing the images in folder. */
    public static void provide(File folder) {
        Robolectric.buildContentProvider(PhotoAlbum.class).create(MediaStore.AUTHORITY).get().folder = folder;
    }

    /** Waits for the app's album scans to end and hands their results over on the main thread. */
    public static void awaitScan() throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Threads are matched by the name "AlbumsScan" only. A scan that has not started yet
            // when this loop runs is not waited for.
            if (t.getName().equals("AlbumsScan")) {
                t.join();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        // Without a projection, the rows carry the path and the modification time.
        String[] columns = projection != null ? projection
                : new String[] {MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_MODIFIED};
        MatrixCursor cursor = new MatrixCursor(columns);
        // The extension match ignores case and needs at least one character before the dot, so
        // "A.JPG" and "b.webp" count, but ".png" and "c.txt" do not.
        File[] files = folder.listFiles((dir, name) -> name.matches("(?i).+\\.(jpe?g|png|gif|bmp|webp)"));
        // A folder that cannot be listed, or a query for any other URI, gets an empty cursor that
        // still has the requested columns.
        if (files == null || !uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)) {
            return cursor;
        }
        // Files are sorted newest first, and files with equal times fall back to name order, so
        // the same folder always lists the same way.
        Arrays.sort(files, Comparator.comparingLong(File::lastModified).reversed().thenComparing(File::getName));
        for (File file : files) {
            MatrixCursor.RowBuilder row = cursor.newRow();
            row.add(MediaStore.Images.Media.DATA, file.getAbsolutePath());
            // DATE_MODIFIED is in seconds, so lastModified's milliseconds are divided by 1000; for
            // example, 5123 ms becomes 5. The row builder drops values for columns that are not in
            // the projection.
            row.add(MediaStore.Images.Media.DATE_MODIFIED, file.lastModified() / 1000);
        }
        return cursor;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
