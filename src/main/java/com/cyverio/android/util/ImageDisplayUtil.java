package com.cyverio.android.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.cyverio.android.library.utils.AppUtil;

public class ImageDisplayUtil {

	public static Bitmap scaleImage(Activity act, String path){
        
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = true;

        // Neither side may decode larger than the screen height, capped at 2048.
        int maxTextureSize = Math.min(AppUtil.getScreenHeight(act), 2048);
        
        options.inJustDecodeBounds = true;
        //decoding with inSampleSize will help to avoid OOM
        BitmapFactory.decodeFile(path, options);

        // The factor is the smallest power of two that brings both sides within the limit, since
        // the decoder rounds other factors down. For example, with a 1920 limit a 4000x3000 image
        // gives 4.
        options.inSampleSize = 1;
        while ((options.outWidth + options.inSampleSize - 1) / options.inSampleSize > maxTextureSize
                || (options.outHeight + options.inSampleSize - 1) / options.inSampleSize > maxTextureSize) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }
}
