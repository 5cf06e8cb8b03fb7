/*
 * Pairs a display name with a GPUImage filter in two public fields.
 */
package com.cyverio.android.model;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

public class GPUBean
{
	// 名称
	public String mFilterName;
	// 效果
	public GPUImageFilter gpuImageFilter;
}
