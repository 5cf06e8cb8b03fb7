package com.cyverio.android.model;

import java.util.List;

/**
 * Holds one template and its sub-pages; isLoaded is kept as an int, not a boolean.
 */
public class TemplateInfo
{
	/** 主键ID */
	public int autoId;

	/** 模板子页面列表 */
	public List<TemplateSubLayout> subLayoutList;

	/** 模板名称 */
	public String name;

	/** 模板被下载到的本地路径 */
	public String filePath;

	/** 模板的下载地址 */
	public String downloadUrl;

	/** 是否已经被解析加载过了 */
	public int isLoaded;

	/** 来源 */
	public int from;
}
