package com.pridalio.android.analytics.model;

import java.util.Map;

import org.json.JSONObject;

/** A request's body: a map sent as JSON text, nested maps as objects. */
public class RequestData {
	final Map<String, Object> mData;

	RequestData(Map<String, Object> data) {
		mData = data;
	}

	public static RequestData createWithMapData(Map<String, Object> data) {
		return new RequestData(data);
	}

	public String getJsonData() {
		return new JSONObject(mData).toString();
	}

	@Override
	public String toString() {
		return getJsonData();
	}
}
