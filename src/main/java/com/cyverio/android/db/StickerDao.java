/*
 * Reads and writes sticker rows in the STOCKER_INFO table through static methods that each take an
 * open SQLiteDatabase from the caller. Inserts go through addSticker, either alone or in a loop
 * from batchAddSticker. Every query runs a rawQuery, maps each row with the private
 * getSticker(Cursor) and closes its cursor in a finally block. Read methods swallow exceptions, so
 * callers get an empty list, zero, false or null instead of an error, and a partial list if a
 * failure happens partway through.
 */
package com.cyverio.android.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cyverio.android.library.utils.CollectionUtil;
import com.cyverio.android.model.StickerInfo;

import java.util.ArrayList;
import java.util.List;

public class StickerDao extends Dao {

    public static final String TABLE_NAME = "STOCKER_INFO";

    public StickerDao(Context context) {
        super(context);
    }

    /**
     * Inserts the stickers in list order. An exception from any element ends the loop and goes to
     * doExceptionWork, so later elements are skipped, and rows already inserted are not removed
     * here. A null or empty list does nothing.
     */
    public static void batchAddSticker(SQLiteDatabase db, List<StickerInfo> info) {
        if (!CollectionUtil.isEmpty(info)) {
            try {
                int size = info.size();
                for (int i = 0; i < size; i++) {
                    StickerInfo bean = info.get(i);
                    addSticker(db, bean);
                }
            } catch (Exception e) {
                doExceptionWork(e);
            }
        }
    }

    /**
     * AUTO_ID is not written here, and the row id that insert returns is discarded.
     */
    public static void addSticker(SQLiteDatabase db, StickerInfo info) {
        ContentValues cv = new ContentValues();
        cv.put("STICKER_TYPE", info.sticker_type);
        cv.put("JSON_CONTENTS", info.json_content);
        cv.put("NAME", info.name);
        db.insert(TABLE_NAME, null, cv);
    }

    public static List<StickerInfo> getStickerList(SQLiteDatabase db) {
        List<StickerInfo> list = new ArrayList<StickerInfo>();
        Cursor cursor = null;
        try {
            // Reads every sticker of every type in whatever order the database returns, since
            // there is no ORDER BY.
            cursor = db.rawQuery("select * from " + TABLE_NAME, null);
            while (cursor.moveToNext()) {
                StickerInfo info = getSticker(cursor);
                list.add(info);
            }
        } catch (Exception e) {
            // ignored; whatever was read so far is returned
        } finally {
            closeCursor(cursor);
        }
        return list;
    }

    /**
     * Counts the stickers of one type. The count is aliased as totalPage and read back by that
     * name, and 0 is returned when the query fails.
     */
    public static int getStickerTotal(SQLiteDatabase db, int stickerType) {
        int total = 0;
        Cursor cursor = null;
        try {

            cursor = db.rawQuery("select count(*) as totalPage from " + TABLE_NAME + " where STICKER_TYPE = ? ",
                    new String[]{
                            String.valueOf(stickerType)
                    });
            if (cursor.moveToNext()) {
                total = cursor.getInt(cursor.getColumnIndex("totalPage"));
            }
        } catch (Exception e) {
            // ignored; the count read so far is returned
        } finally {
            closeCursor(cursor);
        }
        return total;
    }

    /**
     * page is zero-based: with page 2 and pageSize 10 the offset is 20, giving at most the 21st to
     * 30th stickers of that type by AUTO_ID. Ordering by AUTO_ID keeps the split between pages
     * consistent, which the unordered getStickerList(db, type) does not promise.
     */
    public static List<StickerInfo> getStickers(SQLiteDatabase db, int stickerType, int page, int pageSize) {
        List<StickerInfo> list = new ArrayList<StickerInfo>();
        Cursor cursor = null;
        int limitNum = pageSize;
        int offsetNum = page * pageSize;
        try {
            cursor = db.rawQuery("select * from " + TABLE_NAME + " where STICKER_TYPE = ? ORDER BY AUTO_ID limit "
                    + limitNum + " offset " + offsetNum,
                    new String[]{
                            String.valueOf(stickerType)
                    });
            while (cursor.moveToNext()) {
                StickerInfo info = getSticker(cursor);
                list.add(info);
            }
        } catch (Exception e) {
            // ignored; whatever was read so far is returned
        } finally {
            closeCursor(cursor);
        }
        return list;
    }

    /**
     * Uses the same type filter as getStickers but returns all matches at once, with no ordering.
     */
    public static List<StickerInfo> getStickerList(SQLiteDatabase db, int stickerType) {
        List<StickerInfo> list = new ArrayList<StickerInfo>();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("select * from " + TABLE_NAME + " where STICKER_TYPE = ? ",
                    new String[]{
                            String.valueOf(stickerType)
                    });
            while (cursor.moveToNext()) {
                StickerInfo info = getSticker(cursor);
                list.add(info);
            }
        } catch (Exception e) {
            // ignored; whatever was read so far is returned
        } finally {
            closeCursor(cursor);
        }
        return list;
    }

    /**
     * Matches on NAME only, across all sticker types. Returning from inside the try still runs the
     * finally block, so the cursor is closed on both the true and false paths, and any query error
     * gives false.
     */
    public static boolean isExistsSticker(SQLiteDatabase db, String name) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("select * from " + TABLE_NAME + " where NAME = ? ", new String[]{
                name
            });
            if (cursor.moveToNext()) {
                return true;
            }
            return false;
        } catch (Exception e) {
            // ignored; treated as not existing
        } finally {
            closeCursor(cursor);
        }
        return false;
    }

    /**
     * Looks up a sticker by AUTO_ID and returns null both when no row matches and when the query
     * throws.
     */
    public static StickerInfo getSticker(SQLiteDatabase db, int id) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("select * from " + TABLE_NAME + " where AUTO_ID = ? ",
                    new String[]{
                            String.valueOf(id)
                    });
            if (cursor.moveToNext()) {
                return getSticker(cursor);
            }
        } catch (Exception e) {
            // ignored; treated as not found
        } finally {
            closeCursor(cursor);
        }
        return null;
    }

    /**
     * Maps the cursor's current row by column name, so the column order in the table does not
     * matter. Callers must move the cursor onto a row first.
     */
    private static StickerInfo getSticker(Cursor cursor) {
        StickerInfo info = new StickerInfo();
        info.autoId = cursor.getInt(cursor.getColumnIndex("AUTO_ID"));
        info.json_content = cursor.getString(cursor.getColumnIndex("JSON_CONTENTS"));
        info.sticker_type = cursor.getInt(cursor.getColumnIndex("STICKER_TYPE"));
        info.name = cursor.getString(cursor.getColumnIndex("NAME"));
        return info;
    }

}
