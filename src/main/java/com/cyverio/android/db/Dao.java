/*
 * SQLite storage for finished photos, templates with their sub-layouts, and stickers. Each public
 * method gets the connection through getDb and hands table work to the static helpers of
 * TemplateInfoDao, TemlateSubLayoutDao and StickerDao where these exist. Every exception goes to
 * doExceptionWork, and the method then returns an empty list, null or false. Template writes run
 * in one transaction so a template row and its sub-layout rows are stored together, and template
 * reads sort sub-layouts before returning. closeDb drops the cached handle, and the next call
 * opens it again.
 */
package com.cyverio.android.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cyverio.android.model.CompletePhoto;
import com.cyverio.android.model.StickerInfo;
import com.cyverio.android.model.TemplateInfo;
import com.cyverio.android.model.TemplateSubLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 
 * 数据库操作.
 * 
 * Owns the database helper and opens a single connection on first use. The table helpers
 * (TemplateInfoDao, TemlateSubLayoutDao, StickerDao) extend this class for closeCursor and
 * doExceptionWork and work on the handle given to them. Every public method is synchronized,
 * because the UI thread, the asset copy thread, the download import thread and the editor's save
 * thread all use the one instance held by App.
 * 
 */
public class Dao implements IDao {

    private static final String DB_NAME = "cyverio.db";

    /**
     * Raising this makes DBHelper.onUpgrade drop and recreate every table on devices holding the
     * older file.
     */
    private static final int DB_VERSION = 1;

    private static final String COMPLETE_PHOTO_TABLE_NAME = "COMPLETE_PHOTO";

    /**
     * Sorts sub-layouts by PHOTO_NUMBER, because callers index them by photo count - 1 and the
     * sub-layout query has no ordering.
     */
    private static final Comparator<TemplateSubLayout> SUB_LAYOUT_ORDER = new Comparator<TemplateSubLayout>() {
        @Override
        public int compare(TemplateSubLayout lhs, TemplateSubLayout rhs) {
            // Uses explicit comparison rather than subtraction. Collections.sort is stable, so
            // layouts with equal photo numbers keep the order the query gave them.
            return lhs.photoNumber < rhs.photoNumber ? -1 : (lhs.photoNumber == rhs.photoNumber ? 0 : 1);
        }
    };

    private final DBHelper mHelper;

    /**
     * Opened lazily by getDb and dropped by closeDb.
     */
    private SQLiteDatabase mDb;

    /**
     * Nothing is opened here; subclasses that only use the static helpers never touch the file.
     */
    public Dao(Context context) {
        mHelper = new DBHelper(context.getApplicationContext() != null ? context.getApplicationContext() : context);
    }

    private SQLiteDatabase getDb() {
        // Reopens when the cached handle has been closed. The first getWritableDatabase on a new
        // file runs DBHelper.onCreate, and on an older file it runs onUpgrade.
        if (mDb == null || !mDb.isOpen()) {
            mDb = mHelper.getWritableDatabase();
        }
        return mDb;
    }

    @Override
    public synchronized void closeDb() {
        try {
            mHelper.close();
        } catch (Exception e) {
            doExceptionWork(e);
        }
        // Cleared even when close failed, so the next getDb asks the helper for a new handle.
        mDb = null;
    }

    @Override
    public synchronized List<CompletePhoto> getCompletePhoto() {
        List<CompletePhoto> list = new ArrayList<CompletePhoto>();
        Cursor cursor = null;
        try {
            // CREATE_TIME is in milliseconds. Ties are broken by AUTO_ID, so of two photos saved
            // in the same millisecond the later insert still comes first.
            cursor = getDb().query(COMPLETE_PHOTO_TABLE_NAME, null, null, null, null, null,
                    "CREATE_TIME DESC, AUTO_ID DESC");
            while (cursor.moveToNext()) {
                // Each row is mapped by column name in the private getCompletePhoto(Cursor).
                list.add(getCompletePhoto(cursor));
            }
        } catch (Exception e) {
            doExceptionWork(e);
        } finally {
            closeCursor(cursor);
        }
        // If an error occurs partway, the rows read before it are still returned.
        return list;
    }

    @Override
    public synchronized void deleteCompletePhoto(int autoId) {
        try {
            // An id that matches no row deletes nothing and raises no error.
            getDb().delete(COMPLETE_PHOTO_TABLE_NAME, " AUTO_ID = ? ", new String[] {
                String.valueOf(autoId)
            });
        } catch (Exception e) {
            doExceptionWork(e);
        }
    }

    @Override
    public synchronized void addCompletePhoto(String path) {
        try {
            // Both timestamps get the same value, and nothing in this class changes UPDATE_TIME
            // afterwards.
            long now = System.currentTimeMillis();
            // A missing file is still recorded, with size 0.
            long size = path == null ? 0 : new File(path).length();
            ContentValues cv = new ContentValues();
            cv.put("FILE_PATH", path);
            cv.put("CREATE_TIME", now);
            cv.put("UPDATE_TIME", now);
            cv.put("FILE_SIZE", size);
            // SQLite assigns AUTO_ID; the returned row id is not used.
            getDb().insert(COMPLETE_PHOTO_TABLE_NAME, null, cv);
        } catch (Exception e) {
            doExceptionWork(e);
        }
    }

    @Override
    public synchronized List<TemplateInfo> getTemplateInfos() {
        List<TemplateInfo> list = new ArrayList<TemplateInfo>();
        try {
            // If the helper throws, the empty list created above is returned.
            list = TemplateInfoDao.getTemplateList(getDb());
            for (TemplateInfo info : list) {
                // Besides sorting, this turns a null subLayoutList into an empty one.
                sortSubLayouts(info);
            }
        } catch (Exception e) {
            doExceptionWork(e);
        }
        return list;
    }

    @Override
    public synchronized TemplateInfo getTemplate(String name) {
        TemplateInfo info = null;
        try {
            info = TemplateInfoDao.getTemplate(getDb(), name);
            // sortSubLayouts ignores null, so an unknown name returns null without an error.
            sortSubLayouts(info);
        } catch (Exception e) {
            doExceptionWork(e);
        }
        return info;
    }

    @Override
    public synchronized void modifyTemplateByName(TemplateInfo info) {
        SQLiteDatabase db = null;
        try {
            db = getDb();
            // The template update and the delete and reinsert of its sub-layouts are committed
            // together or not at all.
            db.beginTransaction();
            int id = TemplateInfoDao.modifyTemplate(db, info);
            // A zero id skips the sub-layout step, and only the template step is committed.
            if (id != 0) {
                // The old sub-layouts go first, so a downloaded template's local thumb and fake
                // paths replace the remote ones instead of being added next to them.
                TemlateSubLayoutDao.batchDeleteSubLayout(db, id);
                TemlateSubLayoutDao.batchReplaceSubLayout(db, id, info.subLayoutList);
            }
            // Reached only when nothing threw. Otherwise endTransaction ends the transaction
            // without this mark, which rolls back every change made in it.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            doExceptionWork(e);
        } finally {
            endTransaction(db);
        }
    }

    @Override
    public synchronized void addTemplate(TemplateInfo info) {
        SQLiteDatabase db = null;
        try {
            db = getDb();
            db.beginTransaction();
            long id = TemplateInfoDao.addTemplate(db, info);
            // A -1 id skips the sub-layout rows and leaves info.autoId unchanged.
            if (id != -1) {
                // The new row id is written back into info, so the caller can use it after the
                // call returns.
                info.autoId = (int) id;
                TemlateSubLayoutDao.batchReplaceSubLayout(db, (int) id, info.subLayoutList);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            doExceptionWork(e);
        } finally {
            endTransaction(db);
        }
    }

    @Override
    public synchronized boolean isTemplateExists(String name) {
        try {
            // An exception makes this report false, as if the template did not exist.
            return TemplateInfoDao.isTemplateExists(getDb(), name);
        } catch (Exception e) {
            doExceptionWork(e);
        }
        return false;
    }

    @Override
    public synchronized boolean isStickerExists(String name) {
        try {
            return StickerDao.isExistsSticker(getDb(), name);
        } catch (Exception e) {
            doExceptionWork(e);
        }
        return false;
    }

    @Override
    public synchronized void addSticker(StickerInfo info) {
        try {
            StickerDao.addSticker(getDb(), info);
        } catch (Exception e) {
            doExceptionWork(e);
        }
    }

    @Override
    public synchronized List<StickerInfo> getStickers(int stickerType) {
        List<StickerInfo> list = new ArrayList<StickerInfo>();
        try {
            list = StickerDao.getStickerList(getDb(), stickerType);
        } catch (Exception e) {
            doExceptionWork(e);
        }
        // Same fallback as the other reads: an empty list on error.
        return list;
    }

    /**
     * Null-safe, and safe to call on a cursor that is already closed.
     */
    protected static void closeCursor(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    /**
     * Database errors are reported here and otherwise swallowed; callers fall back to an empty or
     * default result.
     */
    protected static void doExceptionWork(Exception e) {
        if (e != null) {
            e.printStackTrace();
        }
    }

    private static void endTransaction(SQLiteDatabase db) {
        // inTransaction covers the finally path when getDb or beginTransaction threw before a
        // transaction began.
        if (db != null && db.inTransaction()) {
            try {
                db.endTransaction();
            } catch (Exception e) {
                doExceptionWork(e);
            }
        }
    }

    private static void sortSubLayouts(TemplateInfo info) {
        if (info == null) {
            return;
        }
        // Normalised so callers can index the list without a null check.
        if (info.subLayoutList == null) {
            info.subLayoutList = new ArrayList<TemplateSubLayout>();
        }
        Collections.sort(info.subLayoutList, SUB_LAYOUT_ORDER);
    }

    private static CompletePhoto getCompletePhoto(Cursor cursor) {
        CompletePhoto photo = new CompletePhoto();
        // Columns are found by name, so the mapping does not depend on the column order in the
        // table.
        photo.autoId = cursor.getInt(cursor.getColumnIndex("AUTO_ID"));
        photo.filePath = cursor.getString(cursor.getColumnIndex("FILE_PATH"));
        photo.createTime = cursor.getLong(cursor.getColumnIndex("CREATE_TIME"));
        photo.updateTime = cursor.getLong(cursor.getColumnIndex("UPDATE_TIME"));
        photo.fileSize = cursor.getLong(cursor.getColumnIndex("FILE_SIZE"));
        return photo;
    }

    /**
     * Creates the four tables. Table and column names are the ones the table helpers use,
     * misspellings included.
     */
    private static class DBHelper extends SQLiteOpenHelper {

        DBHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TemplateInfoDao.TABLE_NAME + " ("
                    + "AUTO_ID INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "NAME TEXT, "
                    + "FILEPATH TEXT, "
                    + "IS_LOADED INTEGER, "
                    + "FROMBY INTEGER, "
                    + "DOWNLOAD_URL TEXT)");
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TemlateSubLayoutDao.TABLE_NAME + " ("
                    + "AUTO_ID INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "PHOTO_NUMBER INTEGER, "
                    + "JSON_CONTENTS TEXT, "
                    + "PREVIEV_IMAGE TEXT, "
                    + "TEMPLATE_ID INTEGER)");
            db.execSQL("CREATE TABLE IF NOT EXISTS " + StickerDao.TABLE_NAME + " ("
                    + "AUTO_ID INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "STICKER_TYPE INTEGER, "
                    + "JSON_CONTENTS TEXT, "
                    + "NAME TEXT)");
            // The columns match the keys addCompletePhoto writes and getCompletePhoto reads.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + COMPLETE_PHOTO_TABLE_NAME + " ("
                    + "AUTO_ID INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "FILE_PATH TEXT, "
                    + "CREATE_TIME INTEGER, "
                    + "UPDATE_TIME INTEGER, "
                    + "FILE_SIZE INTEGER)");
        }

        /**
         * There is only one version so far; a future one starts from empty tables.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Drops all stored rows, including the finished-photo records. The image files on disk
            // are not touched.
            db.execSQL("DROP TABLE IF EXISTS " + TemplateInfoDao.TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + TemlateSubLayoutDao.TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + StickerDao.TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + COMPLETE_PHOTO_TABLE_NAME);
            onCreate(db);
        }
    }
}
