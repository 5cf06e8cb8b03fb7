/*
 * Makes shareable copies of pictures. getShareFilePath copies a file into the folder that
 * FilePathUtil.makeFilePath builds from App.APP_FOLDER plus "/share", and returns the path to hand
 * to a share target. clear empties that same folder, so every copy getShareFilePath makes is
 * something clear deletes.
 */
package com.cyverio.android.common;

import android.content.Context;
import android.text.TextUtils;

import com.cyverio.android.app.App;
import com.cyverio.android.library.utils.FilePathUtil;
import com.cyverio.android.library.utils.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

/**
 * 
 * 分享文件.
 * 
 * Share targets get a copy of the picture in the app's share folder on external storage, which
 * other apps can read, rather than the private file the editor saved. The copies are removed by
 * clear at the next start.
 * 
 */
public class ShareFileCommon {

    private static final String SHARE_DIR = App.APP_FOLDER + "/share";

    private static final String SHARE_FILE_PREFIX = "share_";

    private static ShareFileCommon sInstance;

    private final Context mContext;

    private ShareFileCommon(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized ShareFileCommon getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ShareFileCommon(context);
        }
        return sInstance;
    }

    /**
     * Deletes every share copy made before.
     */
    public void clear() {
        // listFiles returns null when the folder does not exist yet, so the loop runs only when
        // there is a folder. Subfolders are left in place.
        File[] files = new File(FilePathUtil.makeFilePath(mContext, SHARE_DIR, null)).listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Copies the picture into the share folder as "share_" plus its own name and returns the
     * copy's path. A copy that is already there with the same size is reused. When the source is
     * missing or the copy fails, the source path itself is returned.
     */
    public String getShareFilePath(String srcPath) {
        File src = TextUtils.isEmpty(srcPath) ? null : new File(srcPath);
        // Handles null, empty and directory paths as well as missing files by handing the input
        // back unchanged.
        if (src == null || !src.isFile()) {
            return srcPath;
        }
        // The copy's name comes from the source's file name alone. Two sources with the same name
        // in different folders therefore map to one copy path.
        String destPath = FilePathUtil.makeFilePath(mContext, SHARE_DIR, SHARE_FILE_PREFIX + src.getName());
        File dest = new File(destPath);
        // File size is the only check that the copy matches. A copy of another source with the
        // same name but a different size is written over.
        if (dest.isFile() && dest.length() == src.length()) {
            return destPath;
        }
        try {
            // The result depends on writeStreamToFile's boolean: a false return falls through to
            // returning the source path.
            if (FileUtil.writeStreamToFile(destPath, new FileInputStream(src))) {
                return destPath;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return srcPath;
    }
}
