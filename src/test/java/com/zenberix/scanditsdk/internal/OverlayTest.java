/*
 * Places the overlay view on the engine singleton inside a Robolectric activity and checks what
 * the user sees and what reaches the camera. setUp wires the path a scan takes: the engine's
 * process-frame callback hands each finished session to overlay.frameCompleted. The overlay's
 * listeners then record scans, manual searches and search bar entries in heard. Frames come from
 * EngineTest's helpers through the camera shadow's preview callback. Buttons are looked up among
 * the overlay's direct children after a draw.
 */
package com.zenberix.scanditsdk.internal;

import static com.zenberix.scanditsdk.internal.EngineTest.field;
import static com.zenberix.scanditsdk.internal.EngineTest.frame;
import static com.zenberix.scanditsdk.internal.EngineTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.belritra.base.camera.SbCamera;
import com.google.zxing.BarcodeFormat;
import com.zenberix.scanditsdk.interfaces.BelritraSDK.Symbology;
import com.zenberix.scanditsdk.interfaces.BelritraSDKListener;
import com.zenberix.scanditsdk.internal.gui.BelritraSDKOverlayView;
import com.zenberix.scanditsdk.internal.gui.view.BelritraSDKCameraButton;
import com.zenberix.scanditsdk.internal.gui.view.BelritraSDKSearchBar;
import com.zenberix.scanditsdk.internal.gui.view.BelritraSDKTorchButton;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.IntStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

/**
 * The overlay over a running engine: scan feedback, torch, camera switch, search bar, focus and
 * zoom. The camera parameters have zoom in every test, since the engine outlives each test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = OverlayTest.ShadowZoomParameters.class)
public class OverlayTest {
	Activity activity;
	EngineThread engine;
	BelritraSDKOverlayView overlay;
	/**
	 * Read by the test while listeners add to it, hence copy-on-write; entries read "scan CODE
	 * SYMBOLOGY", "search ENTRY" or "enter ENTRY".
	 */
	final List<String> heard = new CopyOnWriteArrayList<String>();
	/**
	 * Hands each session the engine finished to the overlay, which is how a scan reaches the
	 * overlay's indicator and listeners in these tests.
	 */
	final ProcessFrameCallback frames = session -> overlay.frameCompleted(session);

	/** A camera with zoom, which Robolectric's has not. */
	@Implements(Camera.Parameters.class)
	public static class ShadowZoomParameters extends ShadowCamera.ShadowParameters {
		@Implementation
		protected boolean isZoomSupported() {
			return true;
		}

		/**
		 * Max zoom 10 sets the scale that setZoomAsync works against in the zoom test.
		 */
		@Implementation
		protected int getMaxZoom() {
			return 10;
		}
	}

	@Before
	public void setUp() throws Exception {
		// Registers camera ids 0 and 1 with facing equal to the id, that is CAMERA_FACING_BACK and
		// CAMERA_FACING_FRONT, so the camera button has a second camera to switch to.
		for (int id : new int[] { 0, 1 }) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = id;
			ShadowCamera.addCameraInfo(id, info);
		}
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		EngineSetupParams params = EngineTest.params(activity, Symbology.EAN13);
		engine = EngineThread.getInstance();
		engine.initializeAsync(params);
		overlay = new BelritraSDKOverlayView(activity, engine, params.deviceProfile, false);
		activity.setContentView(overlay);
		// Lets the main looper run what setContentView posted, so the overlay is laid out before
		// drawn() builds a bitmap of its size; createBitmap refuses a zero size.
		shadowOf(Looper.getMainLooper()).idle();
		overlay.addListener(new BelritraSDKListener() {
			@Override
			public void didScanBarcode(String barcode, String symbology) {
				heard.add("scan " + barcode + " " + symbology);
			}

			@Override
			public void didManualSearch(String entry) {
				heard.add("search " + entry);
			}
		});
		// This listener is separate from the one above; the search test expects the overlay
		// listener's entry first.
		overlay.addSearchBarListener(entry -> heard.add("enter " + entry));
		engine.setProcessFrameCallbackAsync(frames);
		engine.setPreviewSurfaceAsync(new SurfaceView(activity).getHolder());
		engine.startScanningAsync();
		waitFor(() -> camera() != null && engine.isScanning());
	}

	@After
	public void closeCamera() {
		engine.blockUntilCameraClosed();
	}

	Camera camera() throws Exception {
		return (Camera) field(field(engine, "mCamera"), "mCamera");
	}

	/**
	 * Delivers one frame with the EAN13 code centred, at the camera's preview size. Unlike
	 * EngineTest.deliver it does not wait; callers wait on heard or on the camera instead.
	 */
	void deliverFrame() throws Exception {
		SbCamera sbCamera = (SbCamera) field(engine, "mCamera");
		shadowOf(camera()).invokePreviewCallback(frame("4006381333931", BarcodeFormat.EAN_13, sbCamera.getPreviewWidth(), sbCamera.getPreviewHeight()));
	}

	Bitmap drawn() {
		Bitmap bitmap = Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888);
		overlay.draw(new Canvas(bitmap));
		return bitmap;
	}

	<T extends View> T child(Class<T> type) {
		// Draws once before looking, then returns the first direct child of the given type, or
		// null if there is none.
		drawn();
		for (int i = 0; i < overlay.getChildCount(); i++) {
			if (type.isInstance(overlay.getChildAt(i))) return type.cast(overlay.getChildAt(i));
		}
		return null;
	}

	@Test
	public void scanShowsTheIndicatorForASecond() throws Exception {
		Object indicator = field(overlay, "mIndicator");
		deliverFrame();
		// Waits for both the listener's record and the indicator turning visible, which may happen
		// at different moments.
		waitFor(() -> heard.contains("scan 4006381333931 EAN13") && (Boolean) field(indicator, "mVisible"));
		assertTrue(shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
		assertTrue(shadowOf((SoundPool) field(field(overlay, "mScanFeedback"), "mSoundPool")).wasResourcePlayed(com.zallavo.barcodeknight.R.raw.beep));
		// the code is in the middle of the 640x480 frame
		assertEquals(320, (int) (Integer) field(indicator, "mX"), 2);
		assertEquals(240, (int) (Integer) field(indicator, "mY"), 2);
		// After one second of looper time the indicator must be hidden again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertFalse((Boolean) field(indicator, "mVisible"));
	}

	@Test
	public void torchButtonSwitchesTheTorch() throws Exception {
		// the camera offers flash "on", which stands in for a torch
		BelritraSDKTorchButton torch = child(BelritraSDKTorchButton.class);
		assertEquals(View.VISIBLE, torch.getVisibility());
		torch.performClick();
		// The wait also requires an open camera, so the flash mode is read from one.
		waitFor(() -> engine.getTorchState() == SbCamera.TorchState.ON && camera() != null);
		assertEquals(Camera.Parameters.FLASH_MODE_ON, camera().getParameters().getFlashMode());
	}

	@Test
	public void cameraButtonSwitchesFacing() throws Exception {
		overlay.setCameraSwitchVisibility(2);
		BelritraSDKCameraButton button = child(BelritraSDKCameraButton.class);
		assertEquals(View.VISIBLE, button.getVisibility());
		button.performClick();
		// Facing 1 is the front camera registered in setUp, and it must also be the camera opened
		// last.
		waitFor(() -> engine.getCameraFacingDirection() == 1 && ShadowCamera.getLastOpenedCameraId() == 1);
	}

	@Test
	public void searchBarEntryReachesListenersAndResetClearsIt() throws Exception {
		overlay.showSearchBar(true);
		BelritraSDKSearchBar bar = child(BelritraSDKSearchBar.class);
		((EditText) bar.getChildAt(0)).setText("4006381333931");
		((Button) bar.getChildAt(1)).performClick();
		// Order matters: the overlay's didManualSearch runs before the search bar listener.
		assertEquals("[search 4006381333931, enter 4006381333931]", heard.toString());
		overlay.resetGUI();
		// The looper runs before the check, so a reset posted to the main thread has taken effect.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("", bar.getText());
	}

	@Test
	public void tapFocusesThereAndZoomReachesTheCamera() throws Exception {
		// not while auto focus is off
		engine.setAutoFocusEnabledAsync(false);
		long now = SystemClock.uptimeMillis();
		// A tap at (100, 200); the 100 ms sleep and the frame after it give the engine time to act
		// on the tap before the check.
		overlay.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 200, 0));
		Thread.sleep(100);
		deliverFrame();
		waitFor(() -> heard.contains("scan 4006381333931 EAN13"));
		assertFalse(shadowOf(camera()).hasRequestedAutoFocus());
		engine.setAutoFocusEnabledAsync(true);
		overlay.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 200, 0));
		Thread.sleep(100);
		deliverFrame();
		waitFor(() -> shadowOf(camera()).hasRequestedAutoFocus());

		// With max zoom 10 from the shadow, 0.5 is expected to arrive as zoom 5, while 3 is
		// expected to arrive as 3.
		engine.setZoomAsync(0.5f);
		waitFor(() -> camera().getParameters().getZoom() == 5);
		engine.setZoomAsync(3);
		waitFor(() -> camera().getParameters().getZoom() == 3);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void viewfinderColourShowsBeforeAnyScan() {
		// RGB 1, 0, 0; native graphics mode makes the drawing set real pixels, and at least one of
		// them must equal opaque Color.RED.
		overlay.setViewfinderColor(1, 0, 0);
		Bitmap drawn = drawn();
		int[] pixels = new int[drawn.getWidth() * drawn.getHeight()];
		drawn.getPixels(pixels, 0, drawn.getWidth(), 0, 0, drawn.getWidth(), drawn.getHeight());
		assertTrue(IntStream.of(pixels).anyMatch(pixel -> pixel == Color.RED));
	}
}
