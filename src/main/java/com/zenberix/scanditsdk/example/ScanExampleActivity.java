/*
 * Builds engine setup parameters from a device profile picked by model, default scan settings and
 * the app's files directory, then starts the shared engine. A camera preview with an overlay
 * stacked on it fills the screen. A frame callback feeds the overlay and a listener logs codes.
 * Scanning follows the activity's resume and pause. onCreate also feeds the engine one still
 * image, rebuilt in camera frame layout by toNv21.
 */
package com.zenberix.scanditsdk.example;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.belritra.base.camera.SbDeviceProfile;
import com.zenberix.scanditsdk.BelritraSDKScanSettings;
import com.zenberix.scanditsdk.interfaces.BelritraSDK.Symbology;
import com.zenberix.scanditsdk.interfaces.BelritraSDKCode;
import com.zenberix.scanditsdk.interfaces.BelritraSDKOnScanListener;
import com.zenberix.scanditsdk.interfaces.BelritraSDKScanSession;
import com.zenberix.scanditsdk.internal.EngineSetupParams;
import com.zenberix.scanditsdk.internal.EngineThread;
import com.zenberix.scanditsdk.internal.ProcessFrameCallback;
import com.zenberix.scanditsdk.internal.ScanSession;
import com.zenberix.scanditsdk.internal.gui.BelritraSDKOverlayView;

import java.lang.ref.WeakReference;

/**
 * The scanning SDK's example: a barcode picker that scans the camera while it is shown and logs
 * each code. It also hands the engine the EAN-13 image that ships beside it.
 */
public class ScanExampleActivity extends Activity {
	static final String TAG = "ScanExample";
	EngineThread mEngine;
	BelritraSDKOverlayView mOverlay;

	// the engine keeps its listeners weakly, so the activity holds them
	final BelritraSDKOnScanListener mOnScanListener = new BelritraSDKOnScanListener() {
		@Override
		public void didScan(BelritraSDKScanSession session) {
			for (BelritraSDKCode code : session.getNewlyDecodedCodes()) {
				Log.i(TAG, "scanned " + code.getSymbologyString() + " " + code.getData());
			}
		}
	};

	final ProcessFrameCallback mFrameCallback = new ProcessFrameCallback() {
		@Override
		public void onFrameCompleted(ScanSession session) {
			// Called per processed frame; mOverlay is set in onCreate before this callback is
			// registered, so it is never read unset here.
			mOverlay.frameCompleted(session);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EngineSetupParams params = new EngineSetupParams();
		params.context = new WeakReference<Context>(this);
		params.deviceProfile = SbDeviceProfile.create(this, Build.MODEL);
		params.scanSettings = BelritraSDKScanSettings.getDefaultSettings();
		// Adds EAN-13, UPC-12, EAN-8 and QR to the default settings.
		params.scanSettings.enableSymbologies(new Symbology[] { Symbology.EAN13, Symbology.UPC12, Symbology.EAN8, Symbology.QR });
		params.workingDirectory = getFilesDir().getPath();
		params.packageName = getPackageName();
		params.appKey = "YOUR_BELRITRA_APP_KEY";
		mEngine = EngineThread.getInstance();
		mEngine.initializeAsync(params);

		SurfaceView preview = new SurfaceView(this);
		// Added to the frame layout after the preview, so it draws on top of it.
		mOverlay = new BelritraSDKOverlayView(this, mEngine, params.deviceProfile, false);
		FrameLayout screen = new FrameLayout(this);
		screen.setBackgroundColor(Color.DKGRAY);
		screen.addView(preview);
		screen.addView(mOverlay);
		setContentView(screen);

		mEngine.setPreviewSurfaceAsync(preview.getHolder());
		mEngine.setProcessFrameCallbackAsync(mFrameCallback);
		mEngine.addOnScanListenerAsync(mOnScanListener);

		// ean13.png is looked up on the classpath beside this class, not among the app's res
		// files.
		Bitmap image = BitmapFactory.decodeStream(getClass().getResourceAsStream("ean13.png"));
		mEngine.processImageAsync(toNv21(image), image.getWidth(), image.getHeight());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Scanning runs only between onResume and onPause, so it stops whenever the activity is
		// hidden.
		mEngine.startScanningAsync();
	}

	@Override
	protected void onPause() {
		mEngine.stopScanningAsync();
		super.onPause();
	}

	/** The image as a camera frame: its luminance, then neutral colour. */
	static byte[] toNv21(Bitmap image) {
		int width = image.getWidth(), height = image.getHeight();
		int[] pixels = new int[width * height];
		image.getPixels(pixels, 0, width, 0, 0, width, height);
		// NV21 is a full luminance plane then colour samples at half resolution both ways, so
		// width*height*3/2 bytes; e.g. 4x2 pixels give 8 luminance and 4 colour bytes.
		byte[] frame = new byte[width * height * 3 / 2];
		for (int i = 0; i < frame.length; i++) {
			// Luminance weights red, green and blue by 299, 587 and 114 over 1000; colour bytes
			// are 128, the neutral point, so the frame is grey. E.g. white gives 255, stored as
			// byte -1.
			frame[i] = i < pixels.length ? (byte) ((Color.red(pixels[i]) * 299 + Color.green(pixels[i]) * 587 + Color.blue(pixels[i]) * 114) / 1000) : (byte) 128;
		}
		return frame;
	}
}
