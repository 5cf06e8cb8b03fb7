package com.cyverio.android.common;

import android.content.Context;
import android.text.TextUtils;

import com.cyverio.android.app.App;
import com.cyverio.android.library.utils.FilePathUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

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
     * Deletes every share copy made before, in the share folder and in the cache fallback.
     */
    public void clear() {
        deleteFiles(getShareDir());
        deleteFiles(getCacheShareDir());
    }

    /**
     * Copies the picture into the share folder as "share_" plus its own name and returns the
     * copy's path. A copy that is already there with the same size is reused. When the source is
     * missing or the copy fails, the source path itself is returned.
     */
    public String getShareFilePath(String srcPath) {
        if (TextUtils.isEmpty(srcPath)) {
            return srcPath;
        }
        File src = new File(srcPath);
        File dir = getShareDir();
        if (!src.isFile() || dir == null) {
            return srcPath;
        }
        File dest = new File(dir, SHARE_FILE_PREFIX + src.getName());
        if (dest.isFile() && dest.length() == src.length()) {
            return dest.getAbsolutePath();
        }
        try {
            copyFile(src, dest);
            return dest.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            dest.delete();
        }
        return srcPath;
    }

    /**
     * The share folder, created if needed; the app cache when external storage cannot be used.
     */
    private File getShareDir() {
        String path = null;
        try {
            path = FilePathUtil.makeFilePath(mContext, SHARE_DIR, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        File dir = TextUtils.isEmpty(path) ? null : new File(path);
        if (dir == null || !(dir.isDirectory() || dir.mkdirs())) {
            dir = getCacheShareDir();
            if (!dir.isDirectory() && !dir.mkdirs()) {
                return null;
            }
        }
        return dir;
    }

    private File getCacheShareDir() {
        return new File(mContext.getCacheDir(), "share");
    }

    private static void deleteFiles(File dir) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    file.delete();
                }
            }
        }
    }

    private static void copyFile(File src, File dest) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dest);
            byte[] buffer = new byte[8 * 1024];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            out.flush();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // ignored
                }
            }
            if (out != null) {
                out.close();
            }
        }
    }
}
