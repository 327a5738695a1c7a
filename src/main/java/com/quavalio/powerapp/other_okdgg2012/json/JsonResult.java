package com.quavalio.powerapp.other_okdgg2012.json;

import org.json.JSONObject;

/**
 * The fields of a parsed JSON object.
 */
public class JsonResult {

	private final JSONObject object;

	JsonResult(JSONObject object) {
		this.object = object;
	}

	/** The field's value; null when it is missing. */
	public Object get(String key) {
		return object.opt(key);
	}
}
