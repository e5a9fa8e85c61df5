/*
 * Stand-in for the Facebook SDK's com.facebook.GraphResponse: a Graph reply, with either its JSON
 * object or its error.
 */
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
	private final JSONObject mJsonObject;
	private final FacebookRequestError mError;

	GraphResponse(JSONObject jsonObject, FacebookRequestError error) {
		mJsonObject = jsonObject;
		mError = error;
	}

	public JSONObject getJSONObject() {
		return mJsonObject;
	}

	public FacebookRequestError getError() {
		return mError;
	}
}
