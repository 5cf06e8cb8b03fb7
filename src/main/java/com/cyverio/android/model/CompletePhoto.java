/*
 * A plain record for a photo file: an id, path, selection flag, creation and update times, and
 * size.
 */
package com.cyverio.android.model;

public class CompletePhoto
{

	public int autoId;

	/** 文件路径 */
	public String filePath;

	/** 是否被选中 */
	public boolean isSelected;

	/** 创建时间 */
	public long createTime;

	/** 最后更新时间 */
	public long updateTime;

	/** 文件大小 */
	public long fileSize;

}
