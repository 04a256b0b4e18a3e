/*
 * Checks with Robolectric how CameraBK connects the game and the barcode capture. Building the
 * activity starts a capture screen for a result, and that result decides what reaches the game's
 * native side. ShadowCameraBK replaces the native side and records each call in a list. After a
 * handled result or a back press, CameraBK is expected to start BarcodeKnight and finish. The
 * shared list must be emptied before each activity is built, as setUp does.
 */
package com.zallavo.barcodeknight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.zxing.integration.android.IntentIntegrator;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCameraBK.class)
public class AppTest {
	/**
	 * Built anew for each test; its capture request has already started by the time setUp returns,
	 * and the scan tests read that request back.
	 */
	CameraBK camera;

	@Before
	public void setUp() {
		// The list is static in the shadow and outlives each test, so without this a test would
		// also see the calls made in earlier tests.
		ShadowCameraBK.calls.clear();
		camera = Robolectric.buildActivity(CameraBK.class).setup().get();
	}

	/**
	 * Checks the last activity CameraBK started: it must be BarcodeKnight and carry every bit set
	 * in flags, and CameraBK must be finishing. With flags 0 the bit test always holds, so only
	 * the target and the finishing are checked.
	 */
	void assertBackToGame(int flags) {
		Intent next = shadowOf(camera).getNextStartedActivity();
		assertEquals(BarcodeKnight.class.getName(), next.getComponent().getClassName());
		assertTrue((next.getFlags() & flags) == flags);
		assertTrue(camera.isFinishing());
	}

	@Test
	public void launcherIsTheGame() {
		Intent launch = camera.getPackageManager().getLaunchIntentForPackage(camera.getPackageName());
		assertEquals(BarcodeKnight.class.getName(), launch.getComponent().getClassName());
		assertTrue(Robolectric.buildActivity(BarcodeKnight.class).setup().get().getWindow().getDecorView().isShown());
	}

	@Test
	public void scanStartsTheCaptureAndHandsTheNumberOn() {
		ShadowActivity.IntentForResult scan = shadowOf(camera).getNextStartedActivityForResult();
		assertEquals(IntentIntegrator.REQUEST_CODE, scan.requestCode);
		assertEquals(PictureActivity.class.getName(), scan.intent.getComponent().getClassName());
		// The formats travel as one comma-joined string of the 1D code types.
		assertEquals(String.join(",", IntentIntegrator.ONE_D_CODE_TYPES), scan.intent.getStringExtra("SCAN_FORMATS"));
		assertEquals("Scan something", scan.intent.getStringExtra("PROMPT_MESSAGE"));
		// The default of true makes a missing extra fail the check, not just a false value.
		assertEquals(false, scan.intent.getBooleanExtra("BEEP_ENABLED", true));

		shadowOf(camera).receiveResult(scan.intent, Activity.RESULT_OK,
				new Intent().putExtra("SCAN_RESULT", "4006381333931").putExtra("SCAN_RESULT_FORMAT", "EAN_13"));
		assertEquals("Scanned: 4006381333931", ShadowToast.getTextOfLatestToast());
		// Order counts: state 1 reaches the native side before the number does.
		assertEquals(Arrays.asList("CameraTakeState 1", "BarcodeSend 4006381333931"), ShadowCameraBK.calls);
		assertBackToGame(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	}

	@Test
	public void scanThatIsNoNumberGoesBackAsStateThree() {
		Intent scan = shadowOf(camera).getNextStartedActivityForResult().intent;
		shadowOf(camera).receiveResult(scan, Activity.RESULT_OK,
				new Intent().putExtra("SCAN_RESULT", "KNIGHT-42").putExtra("SCAN_RESULT_FORMAT", "CODE_39"));
		// The text is not a number, so only state 3 is reported and nothing is sent as a barcode.
		assertEquals(Arrays.asList("CameraTakeState 3"), ShadowCameraBK.calls);
		assertBackToGame(0);
	}

	@Test
	public void cancelledScanHandsNothingOn() {
		Intent scan = shadowOf(camera).getNextStartedActivityForResult().intent;
		shadowOf(camera).receiveResult(scan, Activity.RESULT_CANCELED, null);
		assertEquals("Cancelled", ShadowToast.getTextOfLatestToast());
		assertTrue(ShadowCameraBK.calls.isEmpty());
	}

	@Test
	public void backReportsStateThree() {
		camera.onBackPressed();
		assertEquals(Arrays.asList("CameraTakeState 3"), ShadowCameraBK.calls);
		assertBackToGame(0);
	}

	@Test
	public void captureScreenShowsShootBg() {
		PictureActivity capture = Robolectric.buildActivity(PictureActivity.class).setup().get();
		ViewGroup content = capture.findViewById(android.R.id.content);
		// The content's last child is a group whose first child is the background image; the
		// content's first child holds the scanner view.
		ImageView shoot = (ImageView) ((ViewGroup) content.getChildAt(content.getChildCount() - 1)).getChildAt(0);
		assertEquals(R.drawable.shoot_bg, shadowOf(shoot.getDrawable()).getCreatedFromResId());
		assertTrue(content.getChildAt(0).findViewById(com.google.zxing.client.android.R.id.zxing_barcode_scanner).isShown());
	}
}
