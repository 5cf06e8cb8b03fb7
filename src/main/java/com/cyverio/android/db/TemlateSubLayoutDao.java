/*
 * Stores the sub-layouts of a template in TEMLATE_SUB_LAYOUT, with each row tied to its template
 * by TEMPLATE_ID and searchable by PHOTO_NUMBER. Writes are plain inserts through addSubLayout,
 * and removal is by whole template through batchDeleteSubLayout. Replacing a template's
 * sub-layouts therefore takes a delete followed by one of the batch insert methods. Reads map rows
 * with getSubLayoutInfo and close their cursor in finally, returning null or a possibly partial
 * list instead of throwing.
 */
package com.cyverio.android.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cyverio.android.library.utils.CollectionUtil;
import com.cyverio.android.model.TemplateSubLayout;

import java.util.ArrayList;
import java.util.List;

public class TemlateSubLayoutDao extends Dao {
    public static final String TABLE_NAME = "TEMLATE_SUB_LAYOUT";

    public TemlateSubLayoutDao(Context context) {
        super(context);
    }

    /**
     * Searches across all templates and returns the first row whose PHOTO_NUMBER matches. When
     * several rows match, the choice follows database order because there is no ORDER BY. Null
     * means no match or a failed query.
     */
    public static TemplateSubLayout getSubLayoutByPhotoNumber(SQLiteDatabase db, int photoNumber) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("select * from " + TABLE_NAME + " where PHOTO_NUMBER = ? ",
                    new String[] {
                        String.valueOf(photoNumber)
                    });
            if (cursor.moveToNext()) {
                return getSubLayoutInfo(cursor);
            }
        } catch (Exception e) {
            // ignored; treated as not found
        } finally {
            closeCursor(cursor);
        }
        return null;
    }

    /**
     * Only inserts, using the templateId already set on each element, and deletes nothing first.
     * An exception stops the loop, so later elements are skipped.
     */
    public static void batchReplaceSubLayout(SQLiteDatabase db, List<TemplateSubLayout> info) {
        if (!CollectionUtil.isEmpty(info)) {
            try {
                int size = info.size();
                for (int i = 0; i < size; i++) {
                    TemplateSubLayout bean = info.get(i);
                    addSubLayout(db, bean);
                }
            } catch (Exception e) {
                doExceptionWork(e);
            }
        }
    }

    /**
     * Overwrites templateId on every passed object before inserting it, so the caller's own
     * objects end up pointing at the given template. An exception stops the loop partway.
     */
    public static void batchReplaceSubLayout(SQLiteDatabase db, int templateId, List<TemplateSubLayout> info) {
        if (!CollectionUtil.isEmpty(info)) {
            try {
                int size = info.size();
                for (int i = 0; i < size; i++) {
                    TemplateSubLayout bean = info.get(i);
                    bean.templateId = templateId;
                    addSubLayout(db, bean);
                }
            } catch (Exception e) {
                doExceptionWork(e);
            }
        }
    }

    /**
     * Deletes every sub-layout of one template. Unlike the read methods, this does not catch
     * errors here.
     */
    public static void batchDeleteSubLayout(SQLiteDatabase db, int templateId) {
        String where = " TEMPLATE_ID = ? ";
        String[] whereValue = new String[] {
            String.valueOf(templateId)
        };
        db.delete(TABLE_NAME, where, whereValue);
    }

    /**
     * Writes one row. No existing row is checked for or replaced here.
     */
    public static void addSubLayout(SQLiteDatabase db, TemplateSubLayout info) {
        ContentValues cv = new ContentValues();
        cv.put("PHOTO_NUMBER", info.photoNumber);
        cv.put("JSON_CONTENTS", info.jsonContent);
        cv.put("PREVIEV_IMAGE", info.previevImage);
        cv.put("TEMPLATE_ID", info.templateId);
        db.insert(TABLE_NAME, null, cv);
    }

    /**
     * Returns every sub-layout of one template, or an empty list when it has none or the query
     * fails. TemplateInfoDao calls this to fill subLayoutList.
     */
    public static List<TemplateSubLayout> getSubLayouts(SQLiteDatabase db, int templateId) {
        List<TemplateSubLayout> list = new ArrayList<TemplateSubLayout>();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("select * from " + TABLE_NAME + " where TEMPLATE_ID = ? ",
                    new String[] {
                        String.valueOf(templateId)
                    });
            while (cursor.moveToNext()) {
                TemplateSubLayout info = getSubLayoutInfo(cursor);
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
     * Fills the four stored fields from the current row by column name. The caller must position
     * the cursor first.
     */
    private static TemplateSubLayout getSubLayoutInfo(Cursor cursor) {
        TemplateSubLayout info = new TemplateSubLayout();
        info.photoNumber = cursor.getInt(cursor.getColumnIndex("PHOTO_NUMBER"));
        info.templateId = cursor.getInt(cursor.getColumnIndex("TEMPLATE_ID"));
        info.previevImage = cursor.getString(cursor.getColumnIndex("PREVIEV_IMAGE"));
        info.jsonContent = cursor.getString(cursor.getColumnIndex("JSON_CONTENTS"));
        return info;
    }
}
