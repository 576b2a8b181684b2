/*
 * Bridges FinalHttp's callback to a BaseActivity. It parses the body as a JSON object with Jackson
 * and routes it by its status to the matching onAjax hook, passing along the tag that tells a
 * screen's requests apart.
 */
package com.selvotra.android.support;

import java.util.Map;

import net.tsz.afinal.http.AjaxCallBack;

import org.codehaus.jackson.map.ObjectMapper;

public class JSONCallBack extends AjaxCallBack<String> {
	
	private BaseActivity context;
	private String tag;
	
	/**
	 * Without an activity every callback does nothing, so the request fires and its outcome is
	 * dropped.
	 */
	public JSONCallBack() {
		this(null,null);
	}
	
	public JSONCallBack(BaseActivity context,String tag) {
		this.context = context;
		this.tag = tag;
		progress(false,1000);
	}

	@Override
	@SuppressWarnings("unchecked")
	public final void onSuccess(String t) {
		if(context != null) {
			ObjectMapper mapper = new ObjectMapper();
			try {
			    // For example {"status":"FAIL","result":"x"} calls onAjaxFail("x"). Malformed
			    // JSON, a status other than FAIL or OK, or a status or FAIL result that is not a
			    // string (the cast throws) all end in onAjaxError.
			    Map<String, Object> map = mapper.readValue(t,Map.class);
			    String status = (String) map.get("status");
			    if("FAIL".equals(status)) {
			    	context.onAjaxFail((String) map.get("result"), tag);
			    } else if("OK".equals(status)){
			    	context.onAjaxOK(map.get("result"), tag);
			    } else {
			    	context.onAjaxError(tag);
			    }
			} catch (Exception e) {
			   context.onAjaxError(tag);
			}
		}
	}
	
	@Override
	public void onStart() {
		if(context != null)
			context.onAjaxStart(tag);
	}

	@Override
	public final void onFailure(Throwable t, String strMsg) {
		if(context != null) {
			context.onAjaxError(tag);
		}
	}

}
