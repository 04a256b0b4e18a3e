/*
 * Owns one android.hardware.Camera from opening to release. start opens a camera by facing
 * preference, then initCameraAfterStart applies the device profile, preview size, focus modes,
 * torch and zoom, attaches the surface, queues NV21 callback buffers, starts the preview and
 * notifies listeners. Zoom, torch, facing and resolution requests are kept in fields, so a restart
 * or later start applies them again. A focus request made while the camera or the surface is
 * missing waits in mPendingFocusEvent and is replayed. initialize must run before start, because
 * the setup reads mDeviceProfile and mResolutionStrategy.
 */
package com.belritra.base.camera;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceHolder;

import com.belritra.base.camera.resolution.SbHighDensityResolutionStrategy;
import com.belritra.base.camera.resolution.SbLegacyResolutionStrategy;
import com.belritra.base.camera.resolution.SbResolutionStrategy;
import com.belritra.base.system.SbSystemUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/*
 * This class handles all the responsibilities of setting up and shutting down the camera. It is
 * also storing the preview surface. It thereby mostly only fires events but doesn't know how they are handled.
 */

public class SbCamera {
	public enum CameraFacing {
		BACK,
		FRONT
	}

	public enum TorchState {
		ON,
		OFF,
		SWITCHING_ON,
		SWITCHING_OFF
	}

	private static final int CAMERA_INITIALIZED = 0;
	private static final int CAMERA_CLOSED = 1;
	private static final int NUMBER_OF_PREVIEW_BUFFERS_HIGH_END = 2;
	private static final int NUMBER_OF_PREVIEW_BUFFERS_LOW_END = 1;

	private Camera mCamera = null;
	private SurfaceHolder mPreviewSurface = null;
	private Camera.PreviewCallback mPreviewCallback;
	private ArrayList<byte[]> mVideoBuffers = new ArrayList<byte[]>();

	private SbDeviceProfile mDeviceProfile;
	private CameraFacing mPreferredFacing = CameraFacing.BACK;
	private CameraFacing mActualFacing = CameraFacing.BACK;

	private int mPreviewWidth = 0;
	private int mPreviewHeight = 0;

	private int mNumBuffers;
	private int mSupportedFocusBitMask = 0;
	private boolean mHasMacroMode = false;

	private SbResolutionStrategy mResolutionStrategy = null;

	private String mTorchMode = Camera.Parameters.FLASH_MODE_OFF;
	private TorchState mTorchState = TorchState.OFF;

	private int mMaxZoom = 0;
	private int mTargetAbsoluteZoom = 0;
	private float mTargetRelativeZoom = 0.0f;

	private SbFocusEvent mPendingFocusEvent = null;

    // hashset with WeakRefs
    private HashSet<WeakReference<SbCameraListener>> mListeners = new HashSet<WeakReference<SbCameraListener>>();

	/**
	 * Applies a zoom step to an open camera right away, clamped to 0..mMaxZoom. With mMaxZoom 30,
	 * a request of 45 becomes 30 and -2 becomes 0. mMaxZoom stays 0 until initZoom has seen a
	 * camera that supports zoom, so before that every request clamps to 0.
	 */
	private void changeToZoom(int zoomLevel) {
		if (mCamera != null) {
			// Clamp the zoom level to the supported range
			int clampedZoom = Math.max(0, Math.min(zoomLevel, mMaxZoom));
			Camera.Parameters parameters = mCamera.getParameters();
			if (parameters.isZoomSupported()) {
				parameters.setZoom(clampedZoom);
				try {
					mCamera.setParameters(parameters);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Runs on every start, so mNumBuffers can differ between starts, and needsBufferAllocation
	 * then rebuilds the buffer list.
	 */
	private int getNumberOfPreviewBuffers(Context context) {
		// Two buffers on high end devices (API 14+, not armeabi, memory class of at least 64 MB), otherwise one.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && !Build.CPU_ABI.equals("armeabi") &&
				((ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass() >= 64 ?
						NUMBER_OF_PREVIEW_BUFFERS_HIGH_END : NUMBER_OF_PREVIEW_BUFFERS_LOW_END;
	}

	/**
	 * The steps run in a fixed order: the profile settings, then the preview size, then the focus,
	 * torch and zoom settings read from the camera. After that it attaches the surface and queues
	 * buffers sized for the chosen preview, and only then starts the preview.
	 */
	private void initCameraAfterStart(Context context) {
		if (mCamera != null) {
			Camera.Parameters parameters = mCamera.getParameters();
			// Apply the device-specific camera parameters
			mDeviceProfile.setupCameraParameters(false, parameters);

			mCamera.setParameters(parameters);

			// The same Parameters object passes through each step. Each setParameters call sends
			// everything set so far, so later steps resend the earlier settings.
			initPreviewResolution(parameters, context);

			// Init focus-related members
			initFocusControl(parameters);

			initTorch(parameters);

			initZoom(parameters);

			// Set preview display and previewCallback. This sometimes throws an IOException, so we need to catch it
			try{
				if (mPreviewSurface != null) {
					mCamera.setPreviewDisplay(mPreviewSurface);
				}
			}
			catch (IOException e) {
				e.printStackTrace();
				// On this path the camera stays open but has no preview or buffers, and listeners
				// are not told of initialization.
				return;
			}
			setDisplayOrientation(SbSystemUtils.getDisplayRotation(context));

			// initPreviewCallback reads the preview size back from parameters, where
			// initPreviewResolution has just written it. Buffer sizes therefore match the new
			// resolution.
			initPreviewCallback(parameters); // including adding mVideoBuffers to mCamera
			// The callback and buffers are registered before the preview starts, so the first
			// frames already have buffers to fill.
			mCamera.startPreview();

			// A focus request that came before the camera opened is replayed now.
			if (mPendingFocusEvent != null) {
				handleAutoFocusEvent(mPendingFocusEvent);
			}

			// Notify listeners that the camera has been initialized
			notifyListeners(CAMERA_INITIALIZED);
		}
	}

	/**
	 * Focus modes are filtered through the device profile before the bit mask and the macro flag
	 * are derived. Callers see only the curated modes.
	 */
	private void initFocusControl(Camera.Parameters parameters) {
		List<String> curatedFocusModes = SbFocusUtils.curateSupportedFocusModes(parameters.getSupportedFocusModes(), mDeviceProfile);
		mSupportedFocusBitMask = SbFocusUtils.getFocusingModeBitMask(curatedFocusModes);
		mHasMacroMode = curatedFocusModes.contains(Camera.Parameters.FOCUS_MODE_MACRO);
	}

	private void initPreviewCallback(Camera.Parameters parameters) {
		Camera.Size previewSize = parameters.getPreviewSize();
		mPreviewWidth = previewSize.width;
		mPreviewHeight = previewSize.height;
		// NV21 uses 12 bits per pixel, so a 640x480 preview needs 640*480*12/8 = 460800 bytes per
		// buffer.
		int nbits = ImageFormat.getBitsPerPixel(ImageFormat.NV21);
		int dataLen = previewSize.width * previewSize.height * nbits / 8;
        // Existing buffers are kept when their count and length still match, so restarting at the
        // same size allocates nothing.
        if (this.needsBufferAllocation(dataLen)) {
        	mVideoBuffers.clear();
            for(int i = 0; i < mNumBuffers; ++i) {
                byte[] buffer = new byte[dataLen];
                mVideoBuffers.add(buffer);
            }
        }
        this.resetCallbackBuffers();
	}

	private void initPreviewResolution(Camera.Parameters parameters, Context context) {
		// The strategy returns a two-element array of width and height, which is committed to the
		// camera and mirrored in the preview fields.
		int[] imgSize = mResolutionStrategy.getResolution(context, mCamera);

		// Force 640x480 on the Galaxy Note 1 and the VM670
		if (SbDeviceProfile.isGalaxyNoteOne(Build.MODEL) || Build.MODEL.equals("VM670")) {
			imgSize[0] = 640;
			imgSize[1] = 480;
		}
		parameters.setPreviewSize(imgSize[0], imgSize[1]);
		mPreviewWidth = imgSize[0];
		mPreviewHeight = imgSize[1];
		mCamera.setParameters(parameters);
	}

	private void initTorch(Camera.Parameters parameters) {
		// The profile decides which flash mode serves as torch. If it returns FLASH_MODE_OFF,
		// hasTorch is false and the torch state and parameters are left unchanged.
		mTorchMode = mDeviceProfile.getFlashModeForTorch(parameters);
		if (hasTorch()) {
			// A pending switch collapses to its target state: SWITCHING_ON becomes ON and
			// SWITCHING_OFF becomes OFF.
			if (mTorchState == TorchState.ON || mTorchState == TorchState.SWITCHING_ON) {
				mTorchState = TorchState.ON;
				parameters.setFlashMode(mTorchMode);
			} else  {
				mTorchState = TorchState.OFF;
				parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			}

			// Set the camera parameters
			mCamera.setParameters(parameters);
		}
	}

	private void initZoom(Camera.Parameters parameters) {
		if (parameters.isZoomSupported()) {
			mMaxZoom = parameters.getMaxZoom();
			// A positive relative factor overrides the absolute target. With max 30, a factor of
			// 0.5 gives 15, and an absolute 40 is capped at 30. A target of 0 sends no zoom at
			// all. On cameras without zoom, mMaxZoom keeps its previous value.
			int targetZoom = mTargetAbsoluteZoom;
			if (mTargetRelativeZoom > 0) {
				// For relative zoom, the target-zoom value is a factor between 0.0 and 1.0
				targetZoom = (int)(mTargetRelativeZoom * mMaxZoom);
			}
			targetZoom = Math.min(mMaxZoom, targetZoom);
			if (targetZoom > 0) {
				parameters.setZoom(targetZoom);

				// Apply new
				try {
					mCamera.setParameters(parameters);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	// Method to determine if we have to allocate buffers or if we can reuse the existing ones.
	private boolean needsBufferAllocation(int dataLen) {
		// A changed buffer count, or any buffer of a different length, rebuilds the whole list.
		if(mVideoBuffers.size() != mNumBuffers) {
			return true;
		}
		for(byte[] buffer: mVideoBuffers) {
			if(buffer.length != dataLen) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Runs under the mListeners lock, which addListener also takes. Cleared weak references are
	 * skipped.
	 */
	private void notifyListeners(int event) {
		synchronized (mListeners) {
			switch (event) {
				case CAMERA_INITIALIZED:
					for(WeakReference<SbCameraListener> listener : mListeners) {
						if (listener != null && listener.get() != null) {
							listener.get().didInitializeCamera(mActualFacing, mPreviewWidth, mPreviewHeight);
						}
					}
					break;
				case CAMERA_CLOSED:
					for(WeakReference<SbCameraListener> listener : mListeners) {
						if (listener != null && listener.get() != null) {
							listener.get().didCloseCamera();
						}
					}
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Removes explicit focus areas so the camera chooses its own. Metering is limited to a centred
	 * square of ±300 in the camera's -1000..1000 coordinate space, with the maximum weight of
	 * 1000.
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private void setupMeteringAndFocusAreasForContinuous(Camera.Parameters parameters) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			List<Camera.Area> areas = new ArrayList<Camera.Area>();
			areas.add(new Camera.Area(new Rect(-300, -300, 300, 300), 1000));
			parameters.setFocusAreas(null);
			if (parameters.getMaxNumMeteringAreas() > 0) {
				parameters.setMeteringAreas(areas);
			}
		}
	}

	/**
	 * The camera stays open here; only close releases it. A hard stop also drops the surface, so
	 * focus requests made afterwards wait in mPendingFocusEvent.
	 */
	private void stop(boolean hardStop) {
		if(mCamera != null) {
			mCamera.setPreviewCallbackWithBuffer(null);
			mCamera.stopPreview();
			if (hardStop) {
				mPreviewSurface = null;
			}
		}
	}

	/**
	 * WeakReference uses identity equality, so the set alone would not reject duplicates. That is
	 * why live entries are compared to the listener one by one.
	 */
	public void addListener(SbCameraListener listener) {
		synchronized (mListeners) {
			for (WeakReference<SbCameraListener> existingListenerRef : mListeners) {
				if (existingListenerRef.get() != null &&
					existingListenerRef.get() == listener) {
					return;
				}
			}
			mListeners.add(new WeakReference<SbCameraListener>(listener));
		}
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public void autoFocusOnArea(String mode, Rect rect) {
		if (mCamera != null) {
			Camera.Parameters parameters = mCamera.getParameters();
			parameters.setFocusMode(mode);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				List<Camera.Area> areas = new ArrayList<Camera.Area>();
				areas.add(new Camera.Area(rect, 1000));

				if (parameters.getMaxNumFocusAreas() > 0) {
					parameters.setFocusAreas(null);
				}
				if (parameters.getMaxNumMeteringAreas() > 0) {
					parameters.setMeteringAreas(areas);
				}
			}
			try {
				mCamera.setParameters(parameters);
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				mCamera.autoFocus(new Camera.AutoFocusCallback() {
					@Override
					public void onAutoFocus(boolean focused, Camera camera) {
					}
				});
			} catch (Exception e) {
				// TODO should this exception get thrown??
				e.printStackTrace();
			}
		}
	}

	/**
	 * Listeners are told only when a camera was actually open. By then isRunning already returns
	 * false.
	 */
	public void close() {
		if (mCamera != null) {
			mCamera.setPreviewCallbackWithBuffer(null);
			mCamera.release();
			mCamera = null;
			notifyListeners(CAMERA_CLOSED);
		}
	}

	public void continuousAutoFocus(String mode) {
		if (mCamera != null)
		{
			try {
				// Cancels any one-shot focus still running before the focus mode is switched.
				mCamera.cancelAutoFocus();
			} catch (Exception e) {
				e.printStackTrace();
			}

			Camera.Parameters parameters = mCamera.getParameters();

			// Apply continuous autofocus mode
			parameters.setFocusMode(mode);

			// Set continuous metering mode
			setupMeteringAndFocusAreasForContinuous(parameters);

			// Set updated parameters
			try {
				mCamera.setParameters(parameters);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns the requested facing, which can differ from the camera actually opened. The actual
	 * facing is passed to didInitializeCamera.
	 */
	public CameraFacing getCameraFacing() {
		return mPreferredFacing;
	}

	public int getPreviewHeight() {
		return mPreviewHeight;
	}

	public int getPreviewWidth() {
		return mPreviewWidth;
	}

	public int getSupportedFocusBitMask() {
		return mSupportedFocusBitMask;
	}

	public TorchState getTorchState() {
		return mTorchState;
	}

	public void handleAutoFocusEvent(SbFocusEvent focusEvent) {
		// Without a surface or an open camera, only the latest request is kept. setPreviewSurface
		// or the camera's start replays it once both are there.
		if (mPreviewSurface != null && mCamera != null) {
			mPendingFocusEvent = null;
			switch (focusEvent.trigger) {
				case CONTINUOUS:
					continuousAutoFocus(focusEvent.mode);
					break;
				case ON_AREA:
					autoFocusOnArea(focusEvent.mode, focusEvent.area);
					break;
				default:
					break;
			}
		} else {
			mPendingFocusEvent = focusEvent;
		}
	}

	public boolean hasMacroMode() {
		return mHasMacroMode;
	}

	/**
	 * Stays false until initTorch has run, because mTorchMode starts as FLASH_MODE_OFF.
	 */
	public boolean hasTorch() {
		return !mTorchMode.equals(Camera.Parameters.FLASH_MODE_OFF);
	}

	/**
	 * Must be called before start. The profile supplies the camera ids, the parameter setup and
	 * the default resolution strategy.
	 */
	public void initialize(SbDeviceProfile deviceProfile, Camera.PreviewCallback previewCallback) {
		mDeviceProfile = deviceProfile;
		mResolutionStrategy = deviceProfile.createDefaultResolutionStrategy();
		mPreviewCallback = previewCallback;
	}

	public boolean isRunning() {
		return mCamera != null;
	}

	public void removeAllListeners() {
		mListeners.clear();
	}

	/**
	 * Setting the callback to null first clears the camera's buffer queue, so each buffer in
	 * mVideoBuffers is queued exactly once.
	 */
	public void resetCallbackBuffers() {
		if(mCamera != null) {
			mCamera.setPreviewCallbackWithBuffer(null);
			mCamera.setPreviewCallbackWithBuffer(mPreviewCallback);
			
			for(byte[] buffer : mVideoBuffers) {
	            mCamera.addCallbackBuffer(buffer);
			}
		}
	}

	/**
	 * A soft stop keeps the surface for the reopened camera. Listeners get didCloseCamera and then
	 * didInitializeCamera. If reopening fails, the error is printed and the camera stays closed.
	 */
	public void restart(Context context) {
		stop(false);
		close();
		try {
			start(context);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The preview callback must hand each buffer back here after using it. With only one or two
	 * buffers, frames stop arriving while all of them are held.
	 */
	public void reuseCallbackBuffer(byte[] callbackBuffer) {
		if (mCamera != null) {
			mCamera.addCallbackBuffer(callbackBuffer);
		}
	}

	/**
	 * Clearing the relative factor lets initZoom apply this absolute level on later starts.
	 */
	public void setAbsoluteZoom(int absoluteZoomLevel) {
		mTargetAbsoluteZoom = absoluteZoomLevel;
		mTargetRelativeZoom = 0.0f;
		changeToZoom(absoluteZoomLevel);
	}

	/**
	 * Takes effect only on the next start or restart.
	 */
	public void setCameraFacing(CameraFacing facing) {
		mPreferredFacing = facing;
	}

	public void setDisplayOrientation(int orientation) {
		if (mCamera != null) {
			try {
				mCamera.setDisplayOrientation(orientation);
			}
			catch (RuntimeException e) {
				Log.w("BelritraSDK", "Failed to set display orientation");
			}
		}
	}

	public void setHighResolutionMode(boolean enabled, Context context) {
		if (enabled) {
			// Returns early when the requested strategy type is already in place. Otherwise, with
			// the camera open, the camera restarts at the new size.
			if (mResolutionStrategy == null || !(mResolutionStrategy instanceof SbHighDensityResolutionStrategy)) {
				mResolutionStrategy = new SbHighDensityResolutionStrategy();
			}
			else {
				return; // contained resolution strategy is already a SbHighDensityResolutionStrategy
			}
		}
		else {
			if (mResolutionStrategy == null || !(mResolutionStrategy instanceof SbLegacyResolutionStrategy)) {
				mResolutionStrategy = new SbLegacyResolutionStrategy();
			}
			else {
				return; // contained resolution strategy is already a SbLegacyResolutionStrategy
			}
		}
		if (mCamera != null) {
			// restart so mResolutionStrategy is applied immediately (and not only for the next start()), with buffers of the new size
			restart(context);
		}
	}

	public boolean setPreviewSurface(SurfaceHolder surface) {
		mPreviewSurface = surface;
		if (mCamera != null) {
			try {
				mCamera.setPreviewDisplay(mPreviewSurface);
			} catch (IOException e) {
				Log.e("BelritraSDK", "SbCamera.setPreviewDisplay() failed");
				return false;
			}

			if (mPendingFocusEvent != null) {
				handleAutoFocusEvent(mPendingFocusEvent);
				mPendingFocusEvent = null;
			}
		}

		return true;
	}

	/**
	 * Applies mMaxZoom times the factor now, for example 0.5 of 30 gives step 15. The factor is
	 * also kept, so later starts can recompute it against that camera's maximum.
	 */
	public void setRelativeZoom(float relativeZoomLevel) {
		mTargetAbsoluteZoom = 0;
		mTargetRelativeZoom = relativeZoomLevel;
		changeToZoom((int)(mMaxZoom * relativeZoomLevel));
	}

	/**
	 * Only stores the state. It reaches the hardware when initTorch next runs during a start.
	 */
	public void setTorchState(TorchState state) {
		mTorchState = state;
	}

	/**
	 * Does nothing while a camera is open. The order is: preferred front, then back, then any
	 * front camera, and finally the platform's default camera, recorded as BACK. Exceptions from
	 * Camera.open reach the caller.
	 */
	public void start(Context context)	throws Exception {
		if (mCamera == null) {
			mNumBuffers = getNumberOfPreviewBuffers(context);
			// Open the camera with the preferred facing and fall back if that's not available.
			if (mPreferredFacing == CameraFacing.FRONT && mDeviceProfile.getFrontCamera() >= 0) {
				mCamera = Camera.open(mDeviceProfile.getFrontCamera());
				mActualFacing = CameraFacing.FRONT;
			}
			else if (mDeviceProfile.getBackCamera() >= 0) {
				mCamera = Camera.open(mDeviceProfile.getBackCamera());
				mActualFacing = CameraFacing.BACK;
			}
			else if (mDeviceProfile.getFrontCamera() >= 0) {
				mCamera = Camera.open(mDeviceProfile.getFrontCamera());
				mActualFacing = CameraFacing.FRONT;
			}
			else {
				mCamera = Camera.open();
				mActualFacing = CameraFacing.BACK;
			}
			// Camera.open() may return null
			if (mCamera != null) {
				initCameraAfterStart(context);
			}
			else {
				throw new Exception("The camera could not be opened.");
			}
		}
	}

	/**
	 * The public stop is always hard and forgets the preview surface.
	 */
	public void stop() {
		stop(true);
	}

}
