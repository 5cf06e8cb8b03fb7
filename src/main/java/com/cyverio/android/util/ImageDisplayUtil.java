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

        // Integer division picks the factor. For example, with a 1920 limit a 4000x3000 image
        // gives max(2,1)=2. Smaller images give 0, which the decoder treats as 1.
        options.inSampleSize = Math.max(options.outWidth / maxTextureSize, options.outHeight / maxTextureSize);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }
}
