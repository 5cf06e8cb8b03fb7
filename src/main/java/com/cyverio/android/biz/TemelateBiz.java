/*
 * Requests the template list from the server. It posts a fixed x=1x parameter plus one name[]
 * entry per known template to the list path, with a null cls so a reply without a status field
 * still counts as success.
 */
package com.cyverio.android.biz;

import com.cyverio.android.library.utils.CollectionUtil;
import com.cyverio.android.model.TemplateInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class TemelateBiz extends HttpBiz {

	public void getTemplateList(List<TemplateInfo> templateInfos) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("x", "1x"));
		if (!CollectionUtil.isEmpty(templateInfos)) {
			for (TemplateInfo template : templateInfos) {
				params.add(new BasicNameValuePair("name[]", template.name));
			}
		}
		doPost(HttpConstants.URL_TEMPLATE_LIST, null, params);
	}

}
