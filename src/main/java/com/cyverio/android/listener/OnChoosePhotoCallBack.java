package com.cyverio.android.listener;

import android.view.View;

/**
 * Has one abstract method, so a lambda or anonymous class can implement it.
 */
public interface OnChoosePhotoCallBack {
    /**
     * 回调
     * @param preview 预览图
     * @param index 下标
     */
    public void onCallBack(View preview, int index);
}
