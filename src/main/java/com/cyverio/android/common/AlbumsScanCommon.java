/*
 * Process-wide image scanner. getInstance keeps one instance bound to the application context, and
 * setBbsAlbumsScreenOkResultListener sets who receives results. startScanImages runs queryImages
 * on a new thread and posts the list back through a main-looper Handler. A scan id counter, shared
 * by startScanImages, clear and the posted runnable, decides whether a result is still wanted, so
 * a screen should set its listener before scanning and call clear when it goes away.
 */
package com.cyverio.android.common;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.cyverio.android.model.ImageBean;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 扫描相册图片.
 * 
 * Queries the images MediaStore knows about on external storage, newest first, on a background
 * thread, and hands the list to the listener on the main thread. Entries whose file no longer
 * exists are left out.
 * 
 */
public class AlbumsScanCommon {

    private static AlbumsScanCommon sInstance;

    private final Context mContext;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private BbsAlbumsScreenOkResultListener mListener;

    /**
     * Raised by every scan and by clear, so only the newest scan is delivered and nothing arrives
     * after clear.
     */
    private volatile int mScanId;

    private AlbumsScanCommon(Context context) {
        // The application context is kept so the singleton does not hold the first caller's
        // activity; the given context is used only when it has no application context.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized AlbumsScanCommon getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AlbumsScanCommon(context);
        }
        return sInstance;
    }

    /**
     * Replaces any listener set before.
     */
    public void setBbsAlbumsScreenOkResultListener(BbsAlbumsScreenOkResultListener listener) {
        mListener = listener;
    }

    /**
     * Starts a scan and returns at once. The result goes to the listener set when it arrives; an
     * empty list when the query fails or finds nothing.
     */
    public void startScanImages() {
        // The id is taken before the thread starts and compared again on the main thread. If two
        // scans start, mScanId is 2 when the first result arrives, so the first scan's result (id
        // 1) is dropped and only the second one is delivered.
        final int scanId = ++mScanId;
        new Thread("AlbumsScan") {
            @Override
            public void run() {
                final List<ImageBean> images = queryImages();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // mListener is read when the result is delivered, not when the scan
                        // starts, so a listener set while the scan was running still receives the
                        // result.
                        if (scanId == mScanId && mListener != null) {
                            mListener.onScreenOnResult(images);
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Drops the listener, and with it the result of a scan still running.
     */
    public void clear() {
        mScanId++;
        mListener = null;
    }

    private List<ImageBean> queryImages() {
        List<ImageBean> list = new ArrayList<ImageBean>();
        ContentResolver resolver = mContext.getContentResolver();
        Cursor cursor = null;
        try {
            // Only the DATA column, the file path, is read, and sorting by modification date
            // descending puts the newest pictures first.
            cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[] {
                        MediaStore.Images.Media.DATA
                    }, null, null, MediaStore.Images.Media.DATE_MODIFIED + " DESC");
            if (cursor != null) {
                int dataIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                while (cursor.moveToNext()) {
                    String path = cursor.getString(dataIndex);
                    // Skips rows whose path is empty, and rows whose file is gone or is not a
                    // regular file although MediaStore still lists it.
                    if (TextUtils.isEmpty(path) || !new File(path).isFile()) {
                        continue;
                    }
                    ImageBean bean = new ImageBean();
                    bean.imagePath = path;
                    bean.isSelect = false;
                    // position is the index in the returned list, not the cursor row, so skipped
                    // rows leave no gaps. If the second row is skipped, the third row gets
                    // position 1.
                    bean.position = list.size();
                    list.add(bean);
                }
            }
        } catch (Exception e) {
            // 没有权限或查询失败, whatever was read so far is returned
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    public interface BbsAlbumsScreenOkResultListener {
        void onScreenOnResult(List<ImageBean> mAllList);
    }
}
