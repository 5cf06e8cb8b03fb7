package com.cyverio.android.model;

/**
 * One photo from the album scan. Plain data holder; unset fields default to zero, false or null.
 */
public class ImageBean
{

	/** 图片路径 (MediaStore DATA, a plain file path without "file://") */
	public String imagePath;

	/** 是否被选中 */
	public boolean isSelect;

	/** 在列表中的位置 */
	public int position;

}
