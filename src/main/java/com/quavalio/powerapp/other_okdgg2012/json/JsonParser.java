/*
 * Turns JSON text into a JsonResult through the static parse method; the private constructor means
 * a parser exists only after parsing has succeeded.
 */
package com.quavalio.powerapp.other_okdgg2012.json;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses a JSON object text.
 */
public class JsonParser {

	private final JsonResult result;

	private JsonParser(JsonResult result) {
		this.result = result;
	}

	public static JsonParser parse(String text) throws JSONException {
		// Throws JSONException when the text is not a single JSON object.
		return new JsonParser(new JsonResult(new JSONObject(text)));
	}

	public JsonResult getResult() {
		return result;
	}
}
