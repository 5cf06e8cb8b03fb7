/*
 * Keeps template records in TEMPLATE_INFO and joins them in code with their sub-layouts from
 * TemlateSubLayoutDao. Every full read goes through the private getTemplate(Cursor) mapper, then
 * runs a second query on AUTO_ID to fill subLayoutList. Writes touch only the template row.
 * Templates are located by NAME for existence checks, delete and modify, and by AUTO_ID for single
 * reads and the load-state update. deleteTemplate and modifyTemplate return the found AUTO_ID, or
 * 0 when the name is absent.
 */
package com.cyverio.android.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cyverio.android.library.utils.CollectionUtil;
import com.cyverio.android.model.TemplateInfo;

import java.util.ArrayList;
import java.util.List;

public class TemplateInfoDao extends Dao {
    public static final String TABLE_NAME = "TEMPLATE_INFO";

    public TemplateInfoDao(Context context) {
        super(context);
    }

    /**
     * Inserts only each template's own columns. The row ids from addTemplate are dropped and
     * subLayoutList is not stored, so sub-layouts need a separate TemlateSubLayoutDao call. An
     * exception stops the loop.
     */
    public static void batchReplaceTemplate(SQLiteDatabase db, List<TemplateInfo> info) {
        if (!CollectionUtil.isEmpty(info)) {
            try {
                int size = info.size();
                for (int i = 0; i < size; i++) {
                    TemplateInfo bean = info.get(i);
                    addTemplate(db, bean);
                }
            } catch (Exception e) {
                doExceptionWork(e);
            }
        }
    }

    /**
     * Returns the new row id from SQLiteDatabase.insert, which is -1 when the insert fails. A
     * caller can pass that id as the templateId for TemlateSubLayoutDao.
     */
    public static long addTemplate(SQLiteDatabase db, TemplateInfo info) {
        ContentValues cv = new ContentValues();
        cv.put("NAME", info.name);
        cv.put("FILEPATH", info.filePath);
        cv.put("IS_LOADED", info.isLoaded);
        cv.put("FROMBY", info.from);
        cv.put("DOWNLOAD_URL", info.downloadUrl);
        return db.insert(TABLE_NAME, null, cv);
    }

    public static List<TemplateInfo> getTemplateList(SQLiteDatabase db) {
        List<TemplateInfo> list = new ArrayList<TemplateInfo>();
        Cursor cursor = null;
        try {
            // Each template row triggers its own sub-layout query while this cursor is still open,
            // so n templates cost n + 1 queries. A failure inside getSubLayouts only leaves that
            // template's list empty, while a failure on this cursor returns the templates read so
            // far.
            cursor = db.rawQuery("select * from " + TABLE_NAME, null);
            while (cursor.moveToNext()) {
                TemplateInfo info = getTemplate(cursor);
                info.subLayoutList = TemlateSubLayoutDao.getSubLayouts(db, info.autoId);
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
     * Checks NAME only, and a query error is reported as false.
     */
    public static boolean isTemplateExists(SQLiteDatabase db, String name) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("select * from " + TABLE_NAME + " where NAME = ? ", new String[] {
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
     * Finds the row by name first, which also loads its sub-layouts, then deletes by the AUTO_ID
     * it found. Only the template row is removed. The returned id lets the caller clear the
     * matching sub-layouts with TemlateSubLayoutDao.batchDeleteSubLayout, and 0 means no template
     * had that name.
     */
    public static int deleteTemplate(SQLiteDatabase db, String name) {
        int id = 0;
        TemplateInfo info = getTemplate(db, name);
        if (info != null) {
            String where = "  AUTO_ID = ? ";
            String[] whereValue = new String[] {
                    String.valueOf(info.autoId)
            };
            db.delete(TABLE_NAME, where, whereValue);
            id = info.autoId;
        }
        return id;
    }

    /**
     * Looks up the existing row to get its AUTO_ID, then updates every column except AUTO_ID for
     * all rows with that NAME. Because NAME is both set and matched, it stays the same. Returns 0
     * without writing when the name is not found.
     */
    public static int modifyTemplate(SQLiteDatabase db, TemplateInfo info) {
        int id = 0;
        TemplateInfo oldInfo = getTemplate(db, info.name);
        if (oldInfo != null) {
            ContentValues cv = new ContentValues();
            cv.put("NAME", info.name);
            cv.put("FILEPATH", info.filePath);
            cv.put("IS_LOADED", info.isLoaded);
            cv.put("FROMBY", info.from);
            cv.put("DOWNLOAD_URL", info.downloadUrl);
            db.update(TABLE_NAME, cv, " NAME = ? ", new String[] {
                info.name
            });
            id = oldInfo.autoId;
        }
        return id;
    }

    /**
     * Returns null when no row matches or the query fails. Otherwise the template comes back with
     * its sub-layouts already loaded.
     */
    public static TemplateInfo getTemplate(SQLiteDatabase db, int id) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("select * from " + TABLE_NAME + " where AUTO_ID = ? ", new String[] {
                String.valueOf(id)
            });
            if (cursor.moveToNext()) {
                TemplateInfo templateInfo = getTemplate(cursor);
                templateInfo.subLayoutList = TemlateSubLayoutDao.getSubLayouts(db, templateInfo.autoId);
                return templateInfo;
            }
        } catch (Exception e) {
            // ignored; treated as not found
        } finally {
            closeCursor(cursor);
        }
        return null;
    }

    /**
     * If several rows share the name, only the first one returned is used.
     */
    public static TemplateInfo getTemplate(SQLiteDatabase db, String name) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("select * from " + TABLE_NAME + " where NAME = ? ", new String[] {
                name
            });
            if (cursor.moveToNext()) {
                TemplateInfo templateInfo = getTemplate(cursor);
                templateInfo.subLayoutList = TemlateSubLayoutDao.getSubLayouts(db, templateInfo.autoId);
                return templateInfo;
            }
        } catch (Exception e) {
            // ignored; treated as not found
        } finally {
            closeCursor(cursor);
        }
        return null;
    }

    /**
     * Maps the current row without touching subLayoutList, which the public getters fill
     * afterwards.
     */
    private static TemplateInfo getTemplate(Cursor cursor) {
        TemplateInfo info = new TemplateInfo();
        info.name = cursor.getString(cursor.getColumnIndex("NAME"));
        info.autoId = cursor.getInt(cursor.getColumnIndex("AUTO_ID"));
        info.filePath = cursor.getString(cursor.getColumnIndex("FILEPATH"));
        info.isLoaded = cursor.getInt(cursor.getColumnIndex("IS_LOADED"));
        info.from = cursor.getInt(cursor.getColumnIndex("FROMBY"));
        info.downloadUrl = cursor.getString(cursor.getColumnIndex("DOWNLOAD_URL"));
        return info;
    }

    /**
     * Updates only IS_LOADED for the given AUTO_ID and leaves the other columns and the
     * sub-layouts unchanged. An id with no matching row updates nothing.
     */
    public static void modifyTemplateLoadedState(SQLiteDatabase db, int templateId, int loadState) {
        ContentValues values = new ContentValues();
        values.put("IS_LOADED", String.valueOf(loadState));
        db.update(TABLE_NAME,
                values,
                " AUTO_ID = ? ",
                new String[] {
                        String.valueOf(templateId)
                });
    }
}
