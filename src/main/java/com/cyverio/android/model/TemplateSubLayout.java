/*
 * One page of a template: the parent template's id, its photo count, JSON layout, preview image
 * and auth id.
 */
package com.cyverio.android.model;

public class TemplateSubLayout
{
	/** 模板外键ID */
	public int templateId;

	/** 需要的照片数量 */
	public int photoNumber;

	/** 页面的JSON内容 */
	public String jsonContent;

	/** 缩略图地址 */
	public String previevImage;
	
	/** 授权id标示 */
	public String authId;
}
