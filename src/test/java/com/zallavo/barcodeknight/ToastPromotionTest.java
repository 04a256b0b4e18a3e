/*
 * Runs the ToastPromotion activity against a server built on a temporary folder, with the
 * promotion, exec, log and mission hosts pointed at that server's URLs. Each test writes the
 * promotion list file, launches the activity and checks whether a promotion page appears, what the
 * analytics log says and where closing the page leads. The folder, the server and the settings are
 * static and built by the first start(), so the tests run in name order and later ones build on
 * what earlier ones left. startMissionIsChecked sorts last and reads the requests that the earlier
 * launches caused.
 */
package com.zallavo.barcodeknight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.pridalio.android.analytics.common.config.Settings;
import com.pridalio.android.analytics.promotion.PromotionTest;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import standin.ServerStandIn;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ToastPromotionTest {
	/**
	 * Built once by the first start() and kept for the class, since the settings point at this
	 * server for the rest of the run.
	 */
	static File folder;
	static ServerStandIn server;

	/**
	 * Only the first call builds the folder, its three 60x100 images, the server and the host
	 * settings. Every call rewrites list.json with the given promotions and builds a new
	 * ToastPromotion.
	 */
	ToastPromotion start(String promotions) throws Exception {
		if (server == null) {
			folder = Files.createTempDirectory("toast").toFile();
			server = PromotionTest.server = new ServerStandIn(0, new File(folder, "list.json"), folder);
			for (String name : new String[] { "close.png", "port.png", "land.png" }) {
				PromotionTest.image(folder, name, 60, 100);
			}
			Settings settings = Settings.getInstance();
			settings.setValueForKey("promotionHost", server.url("/promotion"));
			settings.setValueForKey("promotionExecHost", server.url("/exec"));
			settings.setValueForKey("analyticsHost", server.url("/log"));
			settings.setValueForKey("checkMissionHost", server.url("/"));
		}
		// With "" the file reads {"userType":10,"promotionList":[]}, the empty list that
		// noPromotionOpensNoPage relies on.
		Files.write(new File(folder, "list.json").toPath(), ("{\"userType\":10,\"promotionList\":[" + promotions + "]}").getBytes("UTF-8"));
		return Robolectric.buildActivity(ToastPromotion.class).setup().get();
	}

	/**
	 * Polls up to 150 times at 100 ms, about 15 s, running the main looper's pending tasks each
	 * time, until the content view gets a child. It returns that child as the page, or null if
	 * none came, so a null result costs the full wait.
	 */
	static ViewGroup page(ToastPromotion toast) throws Exception {
		ViewGroup content = toast.findViewById(android.R.id.content);
		for (int i = 0; i < 150 && content.getChildCount() == 0; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return content.getChildCount() == 0 ? null : (ViewGroup) content.getChildAt(0);
	}

	@Test
	public void noPromotionOpensNoPage() throws Exception {
		assertNull(page(start("")));
	}

	@Test
	public void promotionPageOpensAndClosesToTheGame() throws Exception {
		// promo(...) writes single quotes; turning them into double quotes makes the entry valid
		// JSON.
		ToastPromotion toast = start(PromotionTest.promo(7, "main", "n", 1500, "2099-01-01 00:00:00").replace('\'', '"'));
		ViewGroup page = page(toast);
		assertTrue(ShadowLog.getLogsForTag("Analytics:sample").stream().anyMatch(l -> l.msg.equals("show true")));
		// Clicks the page's view with id 2; after that the game is expected to start with
		// FLAG_ACTIVITY_CLEAR_TOP set.
		page.findViewById(2).performClick();
		Intent next = shadowOf(toast).getNextStartedActivity();
		assertEquals(BarcodeKnight.class.getName(), next.getComponent().getClassName());
		assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}

	@Test
	public void promotionPageShowsTheFirstPromotionThatCanShow() throws Exception {
		// landscape images only; "a" comes before "b" in the SDK's map, and "main" is left from the test before
		String expired = PromotionTest.promo(1, "a", "y", 1000, "2000-01-01 00:00:00");
		String valid = PromotionTest.promo(2, "b", "y", 1000, "2099-01-01 00:00:00");
		// Blanking each portrait URL leaves each promotion with only its landscape image.
		String portrait = "'portraitImgUrl':'" + server.url("/port.png") + "'";
		assertTrue(page(start((expired + "," + valid).replace(portrait, "'portraitImgUrl':''").replace('\'', '"'))) != null);
		assertTrue(ShadowLog.getLogsForTag("Analytics:sample").stream().anyMatch(l -> l.msg.equals("show true")));
	}

	@Test
	public void startMissionIsChecked() throws Exception {
		String check = server.requests.stream().filter(r -> r.startsWith("POST /check-mission ")).findFirst().get();
		// "POST /check-mission " is 20 characters long, so the substring starts at the JSON body
		// recorded right after it.
		JSONObject json = new JSONObject(check.substring(20));
		assertTrue(json.getJSONObject("header").getLong("transactionId") > 0);
		assertEquals("TestUserID", json.getString("userId"));
		assertEquals("YOUR_TOAST_APP_ID", json.getString("appId"));
		assertEquals("stage", json.getString("missionKey"));
		assertEquals(3, json.getInt("missionValue"));
	}
}
