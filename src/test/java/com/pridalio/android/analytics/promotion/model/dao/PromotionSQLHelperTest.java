/*
 * Tests PromotionSQLHelper's stored images and hidden-promotion records, using a fresh store for
 * each test that is closed afterwards. Images expire by their end date. Visibility records hide an
 * id either forever or for 24 hours from when they were stored.
 */
package com.pridalio.android.analytics.promotion.model.dao;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PromotionSQLHelperTest {
	final PromotionSQLHelper store = new PromotionSQLHelper(RuntimeEnvironment.getApplication());

	@After
	public void close() {
		store.close();
	}

	@Test
	public void expiredImagesAreDropped() {
		store.setResource(new byte[] { 1 }, "http://x/old", "2000-01-01 00:00:00");
		store.setResource(new byte[] { 2 }, "http://x/new", "2099-01-01 00:00:00");
		// A null end date means cleanup never drops the image.
		store.setResource(new byte[] { 3 }, "http://x/kept", null);
		store.cleanupExpiredResource();
		assertNull(store.getResource("http://x/old"));
		assertArrayEquals(new byte[] { 2 }, store.getResource("http://x/new"));
		assertArrayEquals(new byte[] { 3 }, store.getResource("http://x/kept"));
	}

	@Test
	public void hiddenForADayOrForever() {
		assertTrue(store.isPromotionVisible("1_promo_u"));
		store.addPromotionVisibility("1_promo_u", "INVISIBLE_FOREVER");
		store.addPromotionVisibility("2_promo_u", "INVISIBLE_24HR");
		store.addPromotionVisibility("3_promo_u", "INVISIBLE_24HR");
		// Moving the stored time back 25 hours, 90,000,000 ms, makes the 24-hour record lapse
		// without waiting.
		store.getWritableDatabase().execSQL("UPDATE visibility SET stored = ? WHERE id = ?",
				new Object[] { System.currentTimeMillis() - 25L * 60 * 60 * 1000, "3_promo_u" });
		assertFalse(store.isPromotionVisible("1_promo_u"));
		assertFalse(store.isPromotionVisible("2_promo_u"));
		assertTrue(store.isPromotionVisible("3_promo_u"));
		// The blocked list holds the forever record and the live 24-hour one, but not the lapsed
		// one.
		assertEquals(Arrays.asList("1_promo_u", "2_promo_u"), store.getBlockedPromotionList("main"));
		// Deleting a record makes its id visible again.
		store.deletePromotionVisibility("1_promo_u");
		assertTrue(store.isPromotionVisible("1_promo_u"));
	}
}
