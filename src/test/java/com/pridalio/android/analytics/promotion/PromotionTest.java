/*
 * Drives the promotion flow end to end. setUp writes three PNGs and a list.json into a temp
 * folder, serves them from one static ServerStandIn, points Settings at it, and initializes
 * GameAnalytics, which polls for the list and caches a view property for each entry. Later tests
 * share that server, its recorded requests and the heard list, so each test reads what earlier
 * ones left. roundsFetchImagesOnceAndSendTheLatestTime stops polling before showAndHideByAdspace
 * runs.
 */
package com.pridalio.android.analytics.promotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.pridalio.android.analytics.GameAnalytics;
import com.pridalio.android.analytics.common.config.Settings;
import com.pridalio.android.analytics.exception.CampaignException;
import com.pridalio.android.analytics.promotion.model.PromotionList;
import com.pridalio.android.analytics.promotion.model.enums.NEAFlatPromotionViewAnimationType;
import com.pridalio.android.analytics.promotion.view.PromotionUIBuilder;
import com.pridalio.android.analytics.promotion.view.PromotionUICache;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import standin.ServerStandIn;

/** Polling against the stand-in server, then showing what it sent. Runs in name order. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PromotionTest {
	/**
	 * Created by the first setUp and kept for the whole class; count and the assertions read its
	 * requests list.
	 */
	public static ServerStandIn server;
	static final List<String> heard = new CopyOnWriteArrayList<String>();
	Activity activity;

	/**
	 * Records each callback as a short string (a failed load becomes fail, the id and the
	 * exception code), so tests can assert with contains.
	 */
	static final GameAnalytics.CampaignListener listener = new GameAnalytics.CampaignListener() {
		public void onCampaignLoadSuccess(String id) { heard.add("load " + id); }
		public void onCampaignLoadFail(String id, CampaignException e) { heard.add("fail " + id + " " + e.getCode()); }
		public void onCampaignVisibilityChanged(String id, boolean visible) { heard.add("visible " + id + " " + visible); }
		public void onPromotionVisibilityChanged(boolean visible) { heard.add("page " + visible); }
		public void onMissionComplete(List<String> missions) { heard.add("missions " + missions); }
	};

	/**
	 * Polls up to 200 times with 50 ms sleeps, about ten seconds, then asserts the condition once
	 * more, so a timeout fails the test instead of passing silently.
	 */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 200 && !condition.call(); i++) {
			Thread.sleep(50);
		}
		assertTrue(condition.call());
	}

	static long count(String prefix) {
		return server.requests.stream().filter(r -> r.startsWith(prefix)).count();
	}

	/**
	 * Builds one promotion entry in single-quoted JSON. The campaign id is ten times the promo id,
	 * so promo 7 gets campaign 70, and every entry starts a stage mission with value 3.
	 */
	public static String promo(int id, String adspace, String repeat, long modified, String end) {
		return "{'dataType':'promo','promoId':" + id + ",'campaignId':" + id * 10 + ",'type':'image','name':'p" + id
				+ "','impressionType':'popup','frameType':'none','frameImgUrl':'','closeType':'button','closeImgUrl':'" + server.url("/close.png")
				+ "','portraitImgUrl':'" + server.url("/port.png") + "','landscapeImgurl':'" + server.url("/land.png")
				+ "','modifiedTime':" + modified + ",'missionType':'start','customKey':'stage','customValue':3,'promoDateEnd':'" + end
				+ "','targetPackageName':'','startupImgUrl':'','landingUrl':'','isRepeatImpression':'" + repeat
				+ "','repeatOptionColor':'white','repeatOptionText':'1','adspaceList':['" + adspace
				+ "'],'impressionPosition':{'portImgHorizontalRatio':0.8,'landImgHorizontalRatio':0.5,'margin':0.05,'marginType':'bottom'}}";
	}

	public static void image(File folder, String name, int width, int height) throws Exception {
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", new File(folder, name));
	}

	@Before
	public void setUp() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The activity is fresh for each test, but the server, files and SDK set-up happen only on
		// the first run.
		if (server != null) {
			return;
		}
		File folder = Files.createTempDirectory("promotions").toFile();
		image(folder, "close.png", 20, 20);
		image(folder, "port.png", 60, 100);
		image(folder, "land.png", 100, 60);
		File list = new File(folder, "list.json");
		server = new ServerStandIn(0, list, folder);
		String reward = "{'dataType':'reward','promoId':8,'campaignId':80,'type':'image','name':'r8','impressionType':'popup','frameType':'none','frameImgUrl':'','closeType':'button','closeImgUrl':'"
				+ server.url("/close.png") + "','portraitImgUrl':'" + server.url("/port.png") + "','landscapeImgurl':'','rewardCode':'gold','rewardValue':5,"
				+ "'impressionPosition':{'portImgHorizontalRatio':0.8,'landImgHorizontalRatio':0.5,'margin':0.05,'marginType':'top'}}";
		// Four entries: 7 on main, repeatable, modified 1500; 9 on once, not repeatable, modified
		// 2000; 10 on old, already ended; and reward 8 with reward code gold. Quotes are swapped
		// to double so the file is valid JSON.
		Files.write(list.toPath(), ("{'userType':10,'promotionList':[" + promo(7, "main", "y", 1500, "2099-01-01 00:00:00") + ","
				+ promo(9, "once", "n", 2000, "2099-01-01 00:00:00") + "," + promo(10, "old", "y", 1000, "2000-01-01 00:00:00") + ","
				+ reward + "]}").replace('\'', '"').getBytes("UTF-8"));
		Settings settings = Settings.getInstance();
		settings.setValueForKey("promotionHost", server.url("/promotion"));
		settings.setValueForKey("promotionExecHost", server.url("/exec"));
		settings.setValueForKey("analyticsHost", server.url("/log"));

		GameAnalytics.setCampaignListener(listener);
		GameAnalytics.initializeSdk(RuntimeEnvironment.getApplication(), "app-1", "company-1", "2.0", false);
		assertEquals(0, count("POST /promotion"));
		GameAnalytics.setUserId("user-1", true);
		// Set-up is done when all four entries are cached, three image downloads have happened and
		// at least two log requests have arrived; before setUserId no promotion request went out.
		waitFor(() -> PromotionUICache.getInstance().getViewPropertyCount() == 4 && count("GET") == 3 && count("POST /log") >= 2);
	}

	@Test
	public void pollingStartsOnceBothIdsAreKnown() throws Exception {
		// The prefix POST /promotion plus its space is 16 characters, which leaves the JSON body;
		// with nothing cached yet, the first round sends lastModifiedTime 0.
		JSONObject request = new JSONObject(server.requests.get(0).substring("POST /promotion ".length()));
		assertEquals("user-1", request.getString("userId"));
		assertEquals("app-1", request.getString("appId"));
		assertEquals("2.0", request.getString("appVersion"));
		assertEquals("aos", request.getString("operatingSystem"));
		assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(null).getId(), request.getString("deviceId"));
		assertEquals(0, request.getLong("lastModifiedTime"));
	}

	@Test
	public void listsKeepTheirOwnPromotions() throws Exception {
		PromotionList list = PromotionList.createWithMapData(new JSONArray(("[" + promo(1, "a", "y", 1, "2099-01-01 00:00:00") + "]").replace('\'', '"')));
		// Building a second, empty list must not touch the first, and setting a list's own
		// promotions back keeps its one entry.
		PromotionList.createWithMapData(new JSONArray("[]"));
		assertEquals(1, list.getPromotions().size());
		list.setPromotions(list.getPromotions());
		assertEquals(1, list.getPromotions().size());
	}

	@Test
	public void roundsFetchImagesOnceAndSendTheLatestTime() throws Exception {
		// The builder keeps the largest modified time seen, 2000 from entry 9 over 1500 and 1000,
		// and the next round sends it.
		assertEquals(2000, PromotionUIBuilder.getInstance().getModifiedTime());
		PromotionManager.getInstance().start();
		waitFor(() -> count("POST /promotion") == 2);
		String second = server.requests.stream().filter(r -> r.startsWith("POST /promotion")).skip(1).findFirst().get();
		assertEquals(2000, new JSONObject(second.substring(16)).getLong("lastModifiedTime"));
		Thread.sleep(500);
		// GET is still 3 half a second later, so the second round downloaded no image again.
		assertEquals(3, count("GET"));

		// a failed round ends, and the next round comes on wakeup
		Settings.getInstance().setValueForKey("promotionHost", "http://127.0.0.1:1/promotion");
		PromotionManager.getInstance().wakeupPollingThread();
		Thread.sleep(500);
		Settings.getInstance().setValueForKey("promotionHost", server.url("/promotion"));
		PromotionManager.getInstance().wakeupPollingThread();
		waitFor(() -> count("POST /promotion") == 3);

		// After stop, one wakeup lets the polling thread end and clear its field, and no fourth
		// request is sent.
		PromotionManager.getInstance().stop();
		PromotionManager.getInstance().wakeupPollingThread();
		waitFor(() -> PromotionManager.getInstance().mPromotionPollingThread == null);
		assertEquals(3, count("POST /promotion"));
	}

	/**
	 * Takes the last child of the content frame as the shown promotion, or null when the frame is
	 * empty.
	 */
	ViewGroup shown() {
		ViewGroup content = activity.findViewById(android.R.id.content);
		return content.getChildCount() == 0 ? null : (ViewGroup) content.getChildAt(content.getChildCount() - 1);
	}

	@Test
	public void showAndHideByAdspace() throws Exception {
		PromotionManager manager = PromotionManager.getInstance();
		assertEquals(0, manager.showPromotion("main", activity));
		// View id 1 holds the image; taller than wide means the 60x100 portrait image was used.
		Bitmap image = ((BitmapDrawable) ((ImageView) shown().findViewById(1)).getDrawable()).getBitmap();
		assertTrue(image.getHeight() > image.getWidth());
		assertTrue(heard.containsAll(java.util.Arrays.asList("load main", "visible main true")));
		waitFor(() -> count("POST /exec") == 1 && server.requests.stream().anyMatch(r -> r.contains("campaignExposure")));
		assertTrue(server.requests.stream().anyMatch(r -> r.startsWith("POST /exec") && r.contains("\"promoId\":7")));

		// An adspace whose view is already up, and an adspace no entry names, each return a
		// distinct nonzero code.
		assertEquals(28673, manager.showPromotion("main", activity));
		assertEquals(28677, manager.showPromotion("nowhere", activity));
		// "don't show again today", its box drawn unticked, then the close button
		assertTrue(((BitmapDrawable) ((ImageView) shown().findViewById(3)).getDrawable()).getBitmap() != null);
		shown().findViewById(3).performClick();
		// View id 2 is the close button. Afterwards the frame is empty, the listener hears main
		// hidden, and the ticked box keeps main from showing again.
		shown().findViewById(2).performClick();
		assertNull(shown());
		assertTrue(heard.contains("visible main false"));
		assertEquals(28676, manager.showPromotion("main", activity));

		assertEquals(0, manager.showPromotion("once", activity));
		assertEquals(0, manager.hidePromotion("once"));
		// Entry 9 is not repeatable, so after one show and hide it gets the same code as a blocked
		// entry; entry 10's end date in 2000 gets a code of its own.
		assertEquals(28676, manager.showPromotion("once", activity));
		assertEquals(28672, manager.showPromotion("old", activity));

		// a life time hides it after that many ms
		assertEquals(0, manager.showPromotion("reward_8", activity, 0, 400));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertNull(shown());
		assertTrue(heard.contains("visible reward_8 false"));

		// slide and fade hide when their animation ends
		for (NEAFlatPromotionViewAnimationType animation : new NEAFlatPromotionViewAnimationType[] {
				NEAFlatPromotionViewAnimationType.ANIMATION_SLIDE, NEAFlatPromotionViewAnimationType.ANIMATION_FADE }) {
			// The tick above blocked entry 7 for user-1, so its visibility is set back before each
			// animated show.
			PromotionUIBuilder.getInstance().setPromotionVisibility("7_promo_user-1", PromotionUIBuilder.PROMOTION_VISIBLE);
			assertEquals(0, manager.showPromotion("main", activity, animation.getType(), 0));
			// Hide returns at once, but the view stays until its animation ends on the main
			// looper, which the one-second idle lets happen.
			assertEquals(0, manager.hidePromotion("main", animation.getType()));
			assertTrue(shown() != null);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
			assertNull(shown());
		}
	}

	@Test
	public void rewardViewAndTraces() throws Exception {
		// The reward code comes straight from list.json, and its campaign 80 appears in both the
		// achievement and the reward log requests.
		assertEquals("gold", PromotionUICache.getInstance().getViewProperty("reward_8").getRewardCode());
		waitFor(() -> count("POST /log") >= 2);
		assertTrue(server.requests.stream().anyMatch(r -> r.contains("campaignAchievement") && r.contains("80")));
		assertTrue(server.requests.stream().anyMatch(r -> r.contains("campaignReward") && r.contains("80")));
	}

	@Test
	public void startMissionReachesTheListener() {
		// Entries 7, 9 and 10 each carry a stage mission with value 3, giving three stage|3 items;
		// the reward entry adds none.
		assertTrue(heard.contains("missions [stage|3, stage|3, stage|3]"));
	}
}
