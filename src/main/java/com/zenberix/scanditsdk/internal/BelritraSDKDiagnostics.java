/*
 * Collects diagnostic entries in one JSON object keyed by caller-chosen ids and renders them as
 * indented JSON text. A single shared instance holds that root object. Each add method builds an
 * entry, stores it under the id and then calls the registered listener, if one is set. addEvent
 * appends to an array, so repeated events under one id accumulate, while the other add methods
 * replace whatever the id held. Most entries carry a "value" and a "time" in milliseconds.
 */
package com.zenberix.scanditsdk.internal;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BelritraSDKDiagnostics {

	public static interface OnNewEventListener {
		public void newEventAdded();
	}
	
	private JSONObject mRoot;
	private OnNewEventListener mListener;
	
	private static BelritraSDKDiagnostics sInstance = null;
	/**
	 * Creates the instance on the first call and returns that same instance on every later call.
	 */
	public static BelritraSDKDiagnostics getInstance() {
		if (sInstance == null) {
			sInstance = new BelritraSDKDiagnostics();
		}
		return sInstance;
	}
	
	private BelritraSDKDiagnostics() {
		mRoot = new JSONObject();
		mListener = null;
	}
	
	private void notifyListener() {
		if (mListener != null) {
			mListener.newEventAdded();
		}
	}
	
	public void addEvent(String id, String message) {
		JSONArray event;
		try {
			// getJSONArray throws when the id is absent or holds something other than an array,
			// such as an entry from addValue, so in either case a fresh array replaces it.
			event = mRoot.getJSONArray(id);
		} catch (JSONException e) {
			event = new JSONArray();
		}
		
		try {
			JSONObject content = new JSONObject();
			content.put("value", message);
			content.put("time", System.currentTimeMillis());
			event.put(content);
			// Putting the array back is what stores a newly created array; an existing array is
			// already held by the root.
			mRoot.put(id, event);
		} catch (JSONException e) {
			// this should never happen
		}
		// The listener is called even when building the entry failed.
		notifyListener();
	}
	
	public void addException(String id, Exception e) {
		StringWriter writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);
		// The stack trace is captured as text through the StringWriter, so the entry holds one
		// multi-line string.
		e.printStackTrace(printWriter);
		JSONObject exception = new JSONObject();
		try {
			exception.put("value", writer.toString());
			exception.put("time", System.currentTimeMillis());
			mRoot.put(id, exception);
		} catch (JSONException j) {
			// this should never happen
		}
		notifyListener();
	}
	
	public void addValue(String id, int value) {
		JSONObject content = new JSONObject();
		try {
			content.put("value", value);
			content.put("time", System.currentTimeMillis());
			mRoot.put(id, content);
		} catch (JSONException e) {
			// this should never happen
		}
		notifyListener();
	}
	
	public void addValue(String id, String value) {
		JSONObject content = new JSONObject();
		try {
			content.put("value", value);
			content.put("time", System.currentTimeMillis());
			mRoot.put(id, content);
		} catch (JSONException e) {
			// this should never happen
		}
		notifyListener();
	}
	
	public void addValue(String id, boolean value) {
		JSONObject content = new JSONObject();
		try {
			content.put("value", value);
			content.put("time", System.currentTimeMillis());
			mRoot.put(id, content);
		} catch (JSONException e) {
			// this should never happen
		}
		notifyListener();
	}
	
	public void addValue(String id, int[] value) {
		JSONObject vector = new JSONObject();
		try {
			// The one-dimensional array overloads store "id" and "content" and have no "time",
			// unlike the other entries.
			vector.put("id", id);
			JSONArray array = new JSONArray();
			for (int element : value) {
				array.put(element);
			}
			vector.put("content", array);
			mRoot.put(id, vector);
		} catch (JSONException e) {
			// this should never happen
		}
		notifyListener();
	}
	
	public void addValue(String id, String[] value) {
		JSONObject vector = new JSONObject();
		try {
			vector.put("id", id);
			JSONArray array = new JSONArray();
			for (String element : value) {
				array.put(element);
			}
			vector.put("content", array);
			mRoot.put(id, vector);
		} catch (JSONException e) {
			// this should never happen
		}
		notifyListener();
	}
	
	public void addValue(String id, int[][] value) {
		JSONObject vector = new JSONObject();
		try {
			JSONArray rows = new JSONArray();
			// Rows stay nested, so {{1,2},{3}} is stored as "value": [[1,2],[3]].
			for (int row[] : value) {
				JSONArray array = new JSONArray();
				for (int element : row) {
					array.put(element);
				}
				rows.put(array);
			}
			vector.put("value", rows);
			vector.put("time", System.currentTimeMillis());
			mRoot.put(id, vector);
		} catch (JSONException e) {
			// this should never happen
		}
		notifyListener();
	}
	
	public void clean() {
		// The listener is not notified when entries are discarded.
		mRoot = new JSONObject();
	}
	
	public String getPlaintext() {
		try {
			// Indents each nesting level by two spaces; returns null if rendering throws.
			return mRoot.toString(2);
		} catch (JSONException e) {
			return null;
		}
	}
	
	/**
	 * Only one listener is held; a new one replaces the old, and null stops notifications.
	 */
	public void setOnNewEventListener(OnNewEventListener l) {
		mListener = l;
	}
}
