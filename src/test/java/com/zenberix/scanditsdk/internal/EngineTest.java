/*
 * Drives the scanning engine singleton through its async calls and watches the results through
 * three listeners: scans are appended to lists, and processed frames and captured images are
 * counted. Frames are NV21 byte arrays drawn with ZXing's writer. They are either passed straight
 * to processImageAsync or fed through the camera shadow's preview callback once startCamera has
 * the camera open. Private engine and camera fields are read by reflection. waitFor polls while
 * running the main looper, because the engine works on its own thread.
 */
package com.zenberix.scanditsdk.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;
import android.view.SurfaceView;

import com.belritra.base.camera.SbCamera;
import com.belritra.base.camera.SbDeviceProfile;
import com.belritra.base.camera.SbFocusEvent;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.zenberix.scanditsdk.BelritraSDKBarcodeReader;
import com.zenberix.scanditsdk.BelritraSDKScanSettings;
import com.zenberix.scanditsdk.interfaces.BelritraSDK.Symbology;
import com.zenberix.scanditsdk.interfaces.BelritraSDK.WorkingRange;
import com.zenberix.scanditsdk.interfaces.BelritraSDKCaptureListener;
import com.zenberix.scanditsdk.interfaces.BelritraSDKCode;
import com.zenberix.scanditsdk.interfaces.BelritraSDKOnScanListener;
import com.zenberix.scanditsdk.interfaces.BelritraSDKProcessingListener;
import com.zenberix.scanditsdk.interfaces.BelritraSDKScanSession;
import com.zenberix.scanditsdk.internal.location.LocationHub;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The engine as a barcode picker drives it, with frames from Robolectric's camera. The engine and
 * the location hub are singletons, and the engine polls locations at most every 10 s: the tests
 * run in name order, the location's test first.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EngineTest {
	Activity activity;
	EngineThread engine;
	/**
	 * Filled on the engine's thread and read on the test's thread, hence copy-on-write lists; each
	 * entry reads "SYMBOLOGY data", for example "EAN13 4006381333931".
	 */
	final List<String> scanned = new CopyOnWriteArrayList<String>();
	/**
	 * Keeps the decoded codes themselves, cast to the internal Code type so a test can read their
	 * centre.
	 */
	final List<Code> codes = new CopyOnWriteArrayList<Code>();
	/**
	 * processed counts the frames the engine finished, with or without a code, and deliver waits
	 * on it to know a frame is done. captured counts the images handed to the capture listener.
	 */
	final AtomicInteger processed = new AtomicInteger(), captured = new AtomicInteger();
	final BelritraSDKOnScanListener onScan = new BelritraSDKOnScanListener() {
		@Override
		public void didScan(BelritraSDKScanSession session) {
			// Only the codes new in this session are added, so a code the duplicate filter holds
			// back leaves the lists unchanged.
			for (BelritraSDKCode code : session.getNewlyDecodedCodes()) {
				codes.add((Code) code);
				scanned.add(code.getSymbologyString() + " " + code.getData());
			}
		}
	};
	final BelritraSDKProcessingListener processing = (frame, width, height, session) -> processed.incrementAndGet();
	final BelritraSDKCaptureListener capture = (image, width, height) -> captured.incrementAndGet();

	/**
	 * Reads a private field declared on the owner's own runtime class; inherited fields are not
	 * found, and a wrong name makes getDeclaredField throw.
	 */
	static Object field(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	/**
	 * Tries up to 500 times with 20 ms sleeps, about 10 s, and runs the main looper's pending
	 * tasks each round so posted callbacks can run. The final assert fails the test if the
	 * condition never held.
	 */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 500 && !condition.call(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.call());
	}

	/** An NV21 frame with the code drawn at (left, top) of a white image. */
	static byte[] frame(String contents, BarcodeFormat format, int width, int height) throws Exception {
		// The code is requested at half the frame's size; for 320x240, a 160x120 matrix is centred
		// at left 80, top 60.
		BitMatrix code = new MultiFormatWriter().encode(contents, format, width / 2, height / 2);
		// NV21 layout: width*height luma bytes, then half as many interleaved chroma bytes, for
		// example 320*240*3/2 = 115200.
		byte[] frame = new byte[width * height * 3 / 2];
		// Luma 255 is white; the dark modules are then set to 0.
		java.util.Arrays.fill(frame, (byte) 255);
		int left = (width - code.getWidth()) / 2, top = (height - code.getHeight()) / 2;
		for (int y = 0; y < code.getHeight(); y++) {
			for (int x = 0; x < code.getWidth(); x++) {
				if (code.get(x, y)) frame[(top + y) * width + left + x] = 0;
			}
		}
		// Chroma 128 is neutral, so the image stays grey-scale.
		java.util.Arrays.fill(frame, width * height, frame.length, (byte) 128);
		return frame;
	}

	/** Two frames of the same size side by side in one. */
	static byte[] sideBySide(byte[] left, byte[] right, int width, int height) {
		// The result is twice as wide. All of it starts at 128 and only luma rows are copied in,
		// so its chroma stays neutral.
		byte[] frame = new byte[width * 2 * height * 3 / 2];
		java.util.Arrays.fill(frame, (byte) 128);
		for (int y = 0; y < height; y++) {
			// Row y of each input fills one half of output row y: with width 160, row 1 of the
			// left frame goes to offset 320 and row 1 of the right frame to 480.
			System.arraycopy(left, y * width, frame, y * 2 * width, width);
			System.arraycopy(right, y * width, frame, (y * 2 + 1) * width, width);
		}
		return frame;
	}

	static BelritraSDKScanSettings settings(Symbology... symbologies) {
		BelritraSDKScanSettings settings = BelritraSDKScanSettings.getDefaultSettings();
		settings.enableSymbologies(symbologies);
		return settings;
	}

	/** What a barcode picker initializes the engine with, for these symbologies. */
	static EngineSetupParams params(Activity activity, Symbology... symbologies) {
		EngineSetupParams params = new EngineSetupParams();
		params.context = new WeakReference<Context>(activity);
		// The device profile is built for the model Robolectric reports.
		params.deviceProfile = SbDeviceProfile.create(activity, Build.MODEL);
		params.scanSettings = settings(symbologies);
		return params;
	}

	@Before
	public void setUp() throws Exception {
		// Robolectric has no camera until one is registered; id 0 is made back-facing so the
		// engine has a camera to open.
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		org.robolectric.shadows.ShadowCamera.addCameraInfo(0, back);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		engine = EngineThread.getInstance();
		// The singleton is initialized again in each test, with EAN13, UPC12 and QR, before the
		// listeners are attached.
		engine.initializeAsync(params(activity, Symbology.EAN13, Symbology.UPC12, Symbology.QR));
		engine.addOnScanListenerAsync(onScan);
		engine.addProcessingListenerAsync(processing);
		engine.setCaptureListenerAsync(capture);
	}

	@After
	public void closeCamera() {
		// the engine outlives the test
		engine.blockUntilCameraClosed();
	}

	/**
	 * The engine's mCamera is its SbCamera, and that object's own mCamera is the platform Camera
	 * the shadow drives; the stop test asserts that the inner one is null after closing.
	 */
	Camera camera() throws Exception {
		return (Camera) field(field(engine, "mCamera"), "mCamera");
	}

	/**
	 * Waits for both the platform camera and the scanning state, then returns the SbCamera, whose
	 * preview size the frames must match.
	 */
	SbCamera startCamera() throws Exception {
		engine.startScanningAsync();
		waitFor(() -> camera() != null && engine.isScanning());
		return (SbCamera) field(engine, "mCamera");
	}

	/**
	 * processedBefore is the processed count before this frame; the wait ends once the engine
	 * counts past it, so the asserts that follow see this frame's result.
	 */
	void deliver(byte[] frame, int processedBefore) throws Exception {
		shadowOf(camera()).invokePreviewCallback(frame);
		waitFor(() -> processed.get() > processedBefore);
	}

	@Test
	public void cameraFramesReachTheListenersOnce() throws Exception {
		SbCamera sbCamera = startCamera();
		Camera camera = camera();
		// The frame takes the running camera's preview size, so the preview callback gets a
		// full-size buffer.
		byte[] frame = frame("4006381333931", BarcodeFormat.EAN_13, sbCamera.getPreviewWidth(), sbCamera.getPreviewHeight());
		deliver(frame, 0);
		assertEquals(1, captured.get());
		assertEquals("[EAN13 4006381333931]", scanned.toString());
		// the duplicate filter holds the same code back in the next frame
		deliver(frame, 1);
		assertEquals(1, scanned.size());

		engine.pauseScanningAsync();
		waitFor(() -> !engine.isScanning());
		// While paused, a frame is still handed to the callback; 200 ms later the count must still
		// be 2, so the engine did not process it.
		shadowOf(camera).invokePreviewCallback(frame);
		Thread.sleep(200);
		assertEquals(2, processed.get());
		engine.resumeScanningAsync();
		waitFor(() -> engine.isScanning());
		deliver(frame, 2);

		engine.stopScanningAsync();
		engine.blockUntilCameraClosed();
		// Stopping must release the platform camera and clear the SbCamera's reference to it.
		assertTrue(shadowOf(camera).isReleased());
		assertNull(camera());
	}

	@Test
	public void givenImageIsScanned() throws Exception {
		// No camera is needed: the image goes straight to the engine together with its size.
		engine.processImageAsync(frame("hello knight", BarcodeFormat.QR_CODE, 320, 240), 320, 240);
		waitFor(() -> processed.get() == 1);
		assertEquals("[QR hello knight]", scanned.toString());
	}

	@Test
	public void settingsRoundTripAndRuleTheReader() throws Exception {
		BelritraSDKScanSettings settings = settings(Symbology.EAN13, Symbology.DATAMATRIX);
		settings.setWorkingRange(WorkingRange.LONG_RANGE);
		settings.setProperty("blurryRecognition", true);
		JSONObject json = settings.toJSON();
		// The settings must survive toJSON followed by fromJSON unchanged, compared as JSON text.
		assertEquals(json.toString(), BelritraSDKScanSettings.fromJSON(json).toJSON().toString());

		// An area that reaches outside 0..1, here with left at -0.1, does not turn restricted area
		// scanning on.
		settings.setActiveScanningArea(0, new RectF(-0.1f, 0f, 1f, 1f));
		assertFalse(settings.isRestrictedAreaScanningEnabled());

		// QR is left out: a QR code is not decoded
		engine.setScanSettingsAsync(settings);
		engine.processImageAsync(frame("hello knight", BarcodeFormat.QR_CODE, 320, 240), 320, 240);
		waitFor(() -> processed.get() == 1);
		assertTrue(scanned.isEmpty());
	}

	@Test
	public void highDensityRestartsTheCameraAtItsSize() throws Exception {
		SbCamera sbCamera = startCamera();
		shadowOf(camera().getParameters()).addSupportedPreviewSize(1920, 1080);
		engine.setHighDensityModeEnabledAsync(true);
		// The new size is added after the camera started, and the test expects the engine to
		// restart at 1920x1080: the preview width must change and every callback buffer must hold
		// 1920*1080*3/2 = 3110400 bytes.
		waitFor(() -> sbCamera.getPreviewWidth() == 1920 && !shadowOf(camera()).getAddedCallbackBuffers().isEmpty()
				&& shadowOf(camera()).getAddedCallbackBuffers().stream().allMatch(buffer -> buffer.length == 1920 * 1080 * 3 / 2));
	}

	@Test
	public void focusAskedBeforeTheCameraOpensIsReplayed() throws Exception {
		// An SbCamera used without the engine: the focus event is handled before start() opens the
		// camera, and the opened camera must then have asked for auto focus.
		SbCamera sbCamera = new SbCamera();
		sbCamera.initialize(SbDeviceProfile.create(activity, Build.MODEL), null);
		sbCamera.setPreviewSurface(new SurfaceView(activity).getHolder());
		SbFocusEvent focus = new SbFocusEvent();
		focus.trigger = SbFocusEvent.Trigger.ON_AREA;
		focus.mode = "auto";
		// A square around the centre of the camera's -1000..1000 focus coordinates.
		focus.area = new Rect(-100, -100, 100, 100);
		sbCamera.handleAutoFocusEvent(focus);
		sbCamera.start(activity);
		assertTrue(shadowOf((Camera) field(sbCamera, "mCamera")).hasRequestedAutoFocus());
		sbCamera.close();
	}

	@Test
	public void addsTheLastKnownLocationToTheScan() throws Exception {
		shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(47.37);
		here.setLongitude(8.54);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		// The hub alone must return the location before the engine is tested with it.
		assertEquals(47.37, LocationHub.getInstance().getLastKnownLocation(activity).getLatitude(), 0);

		// the engine's clock is Robolectric's, which starts within the first 10 s
		ShadowSystemClock.advanceBy(Duration.ofSeconds(11));
		SbCamera sbCamera = startCamera();
		deliver(frame("4006381333931", BarcodeFormat.EAN_13, sbCamera.getPreviewWidth(), sbCamera.getPreviewHeight()), 0);
		// The reader keeps the location attached to the last scan in its scanLocation field.
		Location scanLocation = ((BelritraSDKBarcodeReader) field(engine, "mBarcodeReader")).scanLocation;
		assertEquals(8.54, scanLocation.getLongitude(), 0);
	}

	@Test
	public void levelCodeIsReadInPortraitWithinTheArea() throws Exception {
		// Robolectric's screen is portrait: the detector angle is 90, the portrait area (a band
		// across the screen) is the column x 256..384 of the camera's frame, and a level code
		// stands turned in it
		BelritraSDKScanSettings settings = settings(Symbology.EAN13);
		settings.setActiveScanningArea(1, new RectF(0f, 0.4f, 1f, 0.6f));
		engine.setScanSettingsAsync(settings);
		SbCamera sbCamera = startCamera();
		int width = sbCamera.getPreviewWidth();
		byte[] frame = new byte[width * sbCamera.getPreviewHeight() * 3 / 2];
		java.util.Arrays.fill(frame, (byte) 255);
		BitMatrix code = new MultiFormatWriter().encode("9780201379624", BarcodeFormat.EAN_13, 200, 100);
		for (int y = 0; y < code.getHeight(); y++) {
			for (int x = 0; x < code.getWidth(); x++) {
				// x and y are swapped: matrix column x goes to frame row 40+x and matrix row y to
				// column 270+y. A 200x100 code therefore fills rows 40..239 and columns 270..369,
				// turned by 90 degrees.
				if (code.get(x, y)) frame[(40 + x) * width + 270 + y] = 0;
			}
		}
		deliver(frame, 0);
		assertEquals("[EAN13 9780201379624]", scanned.toString());
		// The centre of that block is column 270+50 = 320 and row 40+100 = 140, checked within 50
		// and 10.
		assertEquals(320, codes.get(0).getCenter().x, 50);
		assertEquals(140, codes.get(0).getCenter().y, 10);
	}

	@Test
	public void eachQrCodeIsReadWhile2dIsOn() throws Exception {
		// With up to 2 codes per frame, both QR codes in the combined frame are read.
		engine.setMaxNumberOfCodesPerFrameAsync(2);
		// Two 160x240 frames side by side make one 320x240 frame with a QR code in each half.
		engine.processImageAsync(sideBySide(frame("left", BarcodeFormat.QR_CODE, 160, 240), frame("right", BarcodeFormat.QR_CODE, 160, 240), 160, 240), 320, 240);
		waitFor(() -> processed.get() == 1);
		assertEquals(2, scanned.size());
		// With the limit lowered to 1, only one of "up" and "down" is read, so the total goes from
		// 2 to 3.
		engine.setMaxNumberOfCodesPerFrameAsync(1);
		engine.processImageAsync(sideBySide(frame("up", BarcodeFormat.QR_CODE, 160, 240), frame("down", BarcodeFormat.QR_CODE, 160, 240), 160, 240), 320, 240);
		waitFor(() -> processed.get() == 2);
		assertEquals(3, scanned.size());

		engine.set2DScanningEnabledAsync(false);
		// With 2D off, the QR frame is processed but yields nothing while the EAN13 frame is read;
		// processed reaches 4 after both.
		engine.processImageAsync(frame("two d", BarcodeFormat.QR_CODE, 320, 240), 320, 240);
		engine.processImageAsync(frame("5901234123457", BarcodeFormat.EAN_13, 320, 240), 320, 240);
		waitFor(() -> processed.get() == 4);
		engine.set2DScanningEnabledAsync(true);
		engine.processImageAsync(frame("two d", BarcodeFormat.QR_CODE, 320, 240), 320, 240);
		waitFor(() -> processed.get() == 5);
		// The entries from index 3 on are the EAN13 code, then the QR code read once 2D is back
		// on.
		assertEquals("[EAN13 5901234123457, QR two d]", scanned.subList(3, scanned.size()).toString());
	}
}
