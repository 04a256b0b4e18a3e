/*
 * Feeds the diagnostics singleton events, values and exceptions, counts its new-event callbacks,
 * and reads everything back from the JSON text it renders. It then checks that clean() empties the
 * singleton.
 */
package com.zenberix.scanditsdk.internal;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest {
	@Test
	public void eventsValuesAndExceptionsAsJson() throws Exception {
		BelritraSDKDiagnostics diagnostics = BelritraSDKDiagnostics.getInstance();
		AtomicInteger added = new AtomicInteger();
		diagnostics.setOnNewEventListener(added::incrementAndGet);
		diagnostics.addEvent("camera", "opened");
		diagnostics.addEvent("camera", "closed");
		diagnostics.addValue("width", 640);
		diagnostics.addValue("sizes", new int[] { 640, 480 });
		diagnostics.addException("error", new IllegalStateException("first"));
		diagnostics.addException("error", new IllegalStateException("last"));
		JSONObject json = new JSONObject(diagnostics.getPlaintext());
		// Six add calls, two of each kind, each fire the listener once.
		assertEquals(6, added.get());
		// Two events under "camera" become an array in the order added, so index 1 holds the later
		// one.
		assertEquals("closed", json.getJSONArray("camera").getJSONObject(1).getString("value"));
		assertEquals(640, json.getJSONObject("width").getInt("value"));
		assertEquals(480, json.getJSONObject("sizes").getJSONArray("content").getInt(1));
		// Two exceptions under one key leave a single value, and it is the later one.
		assertEquals(true, json.getJSONObject("error").getString("value").contains("IllegalStateException: last"));
		diagnostics.clean();
		assertEquals("{}", diagnostics.getPlaintext());
	}
}
