package com.belritra.base.camera;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.belritra.base.camera.resolution.SbLegacyResolutionStrategy;
import com.belritra.base.camera.resolution.SbResolutionStrategy;

import java.util.List;

/**
 * Defines a behavior profile of a certain device model
 */
public abstract class SbDeviceProfile {

	/** Whether this device is a tablet device */
	private boolean		mIsTablet			= false;
	/** Whether torch should be disabled **/
	private boolean		mDisableTorch		= false;
	/** Whether continuous focus should be disabled **/
	private boolean		mDisableContinuous	= false;
	/** Whether macro focus should be disabled **/
	private boolean		mDisableMacro = false;
	/** Whether this device can handle focus on area during continuous focus **/
	protected boolean	mSupportsFocusOnAreaDuringContinuous	= true;
	/** Whether this device should use TextureView for camera preview or legacy SurfaceView */
	private boolean		mUseTextureView;
	/** ID of the front camera (-1 if none) */
	private int			mFrontCamera;
	/** ID of the back camera (-1 if none) */
	private int			mBackCamera;

	/**
	 * Returns a concrete device profile
	 * 
	 * @param context Context
	 * @param deviceModel Device model
	 * 
	 * @return A most proper profile instance
	 */
	public static SbDeviceProfile create(Context context, String deviceModel)
	{
		// Galaxy S5 and Glass get their own profiles and return here, so none of the model
		// workarounds below apply to them. deviceModel must not be null, since this first check
		// already dereferences it.
		if (isGalaxyS5(deviceModel)) {
			return new SbGalaxySxProfile(context);
		}

		if (isGlass(deviceModel)) {
			return new SbGlassProfile(context);
		}

		boolean disableTorch = false;
		// Continuous focus starts disabled for every standard profile; only the HTC One X branch
		// below enables it again.
		boolean disableContinuous = true;
		boolean disableMacro = false;

		/* Model-specific workarounds */
		if (deviceModel.equals("GT-P1000"))
			disableTorch = true;

		if (deviceModel.equals("HTC One X")) {
			disableTorch = true;
			disableContinuous = false;
			disableMacro = true;
		}

		if (deviceModel.equals("M100"))
			disableMacro = true;

		// This check goes by Build.BRAND, not by the deviceModel argument, and ignores case.
		if (Build.BRAND.equalsIgnoreCase("kyocera"))
			disableMacro = true;

		if(deviceModel.equals("LG-P880"))
			disableMacro = true;
		
		// Each rule only sets its own flags, so a model matching several rules keeps all of them.
		return new SbStandardProfile(context, disableTorch, disableContinuous, disableMacro);
	}

	/**
	 * Determines the display resolution
	 * 
	 * @param context Context
	 * @return Display size as Point
	 */
	@SuppressWarnings("deprecation")
	public static Point getDisplaySize(Context context)
	{
		Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		return new Point(display.getWidth(), display.getHeight());
	}

	/**
	 * Returns the first back camera found on the device (-1 if not found)
	 * @return ID of the first back facing camera
	 */
	private static int getFirstBackCamera() {
		// -1 is the sentinel that hasBackCamera() tests with >= 0. It is also the result below
		// Gingerbread, where cameras are not enumerated.
		int cameraId = -1;
		// Search for the back facing camera
		// get the number of cameras
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			int numberOfCameras = Camera.getNumberOfCameras();
			// for every camera check
			for (int i = 0; i < numberOfCameras; i++) {
				// A failure reading one camera's info is logged and the search moves on to the
				// next index; the lowest back-facing index wins.
				try {
					Camera.CameraInfo info = new Camera.CameraInfo();
					Camera.getCameraInfo(i, info);
					if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
						cameraId = i;
						break;
					}
				} catch(Exception e){
					e.printStackTrace();
				}
			}
		}
		return cameraId;
	}

	/**
	 * Returns the first front camera found on the device (-1 if not found)
	 * @return ID of the first front facing camera
	 */
	private static int getFirstFrontCamera() {
		// Same search as getFirstBackCamera(), matching CAMERA_FACING_FRONT; -1 if none is found
		// or below Gingerbread.
		int cameraId = -1;
		// Search for the front facing camera
		// get the number of cameras
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			int numberOfCameras = Camera.getNumberOfCameras();
			// for every camera check
			for (int i = 0; i < numberOfCameras; i++) {
				try {
					Camera.CameraInfo info = new Camera.CameraInfo();
					Camera.getCameraInfo(i, info);
					if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
						cameraId = i;
						break;
					}
				} catch(Exception e){
					e.printStackTrace();
				}
			}
		}
		return cameraId;
	}

	/**
	 * Detects whether the device is a CyanogenMod
	 * @return True if CyanogenMod
	 */
	private boolean isCyanogenMod()
	{
		// Both checks are case-sensitive substring matches.
		return System.getProperty("os.version").contains("cyanogenmod") ||
				Build.HOST.contains("cyanogenmod");
	}

	/**
	 * Returns whether the device is a Galaxy Note One
	 * @param deviceModel Device model string
	 * @return True if the given model name matches any of the Galaxy Note One model ids
	 */
	public static boolean isGalaxyNoteOne(String deviceModel)
	{
		// Prefix matches accept ids with trailing variant letters, suffix matches accept ids with
		// a leading carrier prefix; the rest must match exactly. All comparisons are
		// case-sensitive.
		return  deviceModel.startsWith("GT-N7000") ||
				deviceModel.startsWith("GT-N7005") ||
				deviceModel.startsWith("SHV-E160") ||
				deviceModel.endsWith("SGH-I717")   ||
				deviceModel.equals("SC-05D")       ||
				deviceModel.endsWith("SGH-T879")   ||
				deviceModel.equals("GT-I9220")     ||
				deviceModel.equals("GT-I9228")     ||
				deviceModel.equals("SCH-I889");
	}

	/**
	 * Returns whether the device is a Galaxy S4
	 * @param deviceModel Device model string
	 * @return True if the given model name matches any of the Galaxy S4 model ids
	 */
	public static boolean isGalaxyS4(String deviceModel)
	{
		// Unlike isGalaxyNoteOne(), every id here must match the whole string, ignoring case.
		return  deviceModel.equalsIgnoreCase("GT-I9500") ||
				deviceModel.equalsIgnoreCase("GT-I9502") ||
				deviceModel.equalsIgnoreCase("GT-I9505") ||
				deviceModel.equalsIgnoreCase("SC-04E")   ||
				deviceModel.equalsIgnoreCase("SCH-I545") ||
				deviceModel.equalsIgnoreCase("SCH-I959") ||
				deviceModel.equalsIgnoreCase("SCH-R970") ||
				deviceModel.equalsIgnoreCase("SGH-I337") ||
				deviceModel.equalsIgnoreCase("SGH-M919") ||
				deviceModel.equalsIgnoreCase("SHV-E300K")||
				deviceModel.equalsIgnoreCase("SHV-E300S")||
				deviceModel.equalsIgnoreCase("SPH-L720");
	}

	public static boolean isGalaxyS5(String deviceModel)
	{
		// Prefix match, so any model id that starts with one of these strings also counts.
		return deviceModel.startsWith("SM-G900") || deviceModel.startsWith("GT-I9600");
	}

	public static boolean isGlass(String deviceModel)
	{
		return Build.MODEL.startsWith("Glass");
	}



	/**
	 * Detects whether the device is a tablet
	 * 
	 * @param context Context
	 * 
	 * @return True if tablet device
	 */
	private static boolean isTabletDevice(Context context) {
		// Only the XLARGE size bucket can count as a tablet; LARGE screens always return false.
		boolean device_large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);

		if (device_large) {
			DisplayMetrics metrics = new DisplayMetrics();
			// Only reached on XLARGE screens, where context must be an Activity or this cast
			// throws ClassCastException.
			Activity activity = (Activity) context;
			activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

			// Only these densities qualify, so low density and anything above XHIGH, such as
			// XXHIGH, return false even on XLARGE screens.
			if (metrics.densityDpi == DisplayMetrics.DENSITY_HIGH
					|| metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM
					|| metrics.densityDpi == DisplayMetrics.DENSITY_TV
					|| metrics.densityDpi == DisplayMetrics.DENSITY_XHIGH) {
				return device_large;
			}
		}
		return false;
	}

	/**
	 * Sets up specific camera parameters for the given camera ID
	 *
	 * @param useBackCamera Whether the back camera is about to be used
	 * @param parameters A Parameters handle to setup
	 */
	public abstract void setupCameraParameters(boolean useBackCamera, Camera.Parameters parameters);

	/**
	 * Creates a new instance
	 * 
	 * @param context Context
	 */
	SbDeviceProfile(Context context)
	{
		// Profiles built this way disable neither torch, continuous focus nor macro.
		this(context, false, false, false);
	}

	/**
	 * Creates a new instance
	 *
	 * @param context Context
	 * @param disableTorch Whether to disable the torch
	 * @param disableContinuous Whether to disable continuous focus
	 * @param disableMacro Whether to disable the macro mode
	 */
	SbDeviceProfile(Context context, boolean disableTorch, boolean disableContinuous, boolean disableMacro)
	{
		// TextureView needs Jelly Bean or later and is never used on CyanogenMod builds.
		mUseTextureView		= Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
				&& !isCyanogenMod();
		// Cameras and tablet state are probed once here and are not refreshed afterwards.
		mFrontCamera = getFirstFrontCamera();
		mBackCamera = getFirstBackCamera();
		mIsTablet = isTabletDevice(context);

		mDisableTorch = disableTorch;
		mDisableContinuous = disableContinuous;
		mDisableMacro = disableMacro;
	}

	/**
	 * Returns a preconfigured resolution strategy for this device
	 *
	 * @return An SbResolutionStrategy instance
	 */
	public SbResolutionStrategy createDefaultResolutionStrategy()
	{
		// Subclasses may override this; SbGlassProfile returns a high-density strategy.
		return new SbLegacyResolutionStrategy();
	}

	/**
	 * Returns the ID of the back camera
	 *
	 * @return ID of the back camera (-1 if not available)
	 */
	public int getBackCamera()
	{
		return mBackCamera;
	}

	/**
	 * Returns the correct FLASH_MODE_* for this profile if FLASH_MODE_TORCH is not supported natively
	 *
	 * @param parameters Parameters object of the current camera
	 *
	 * @return FLASH_MODE_* for this profile if FLASH_MODE_TORCH is not supported natively
	 */
	public String getFlashModeForTorch(Camera.Parameters parameters)
	{
		String flashMode;

		/* Implement torch with FLASH_MODE_* manually,
		 * if current device supports flash modes but
		 * not torch flash mode
		 */
		if (mDisableTorch) {
			// A disabled torch always yields OFF, whatever the camera supports.
			flashMode = Camera.Parameters.FLASH_MODE_OFF;
		} else {
			List<String> supportedFlash = parameters.getSupportedFlashModes();

			// A null list means the camera reports no flash modes. Preference order is TORCH, then
			// ON as a substitute, then OFF.
			if ((supportedFlash == null)                  ||
					(!supportedFlash.contains(Camera.Parameters.FLASH_MODE_TORCH) &&
							(!supportedFlash.contains(Camera.Parameters.FLASH_MODE_ON))))
				flashMode = Camera.Parameters.FLASH_MODE_OFF;
			else if (supportedFlash.contains(Camera.Parameters.FLASH_MODE_TORCH))
				flashMode = Camera.Parameters.FLASH_MODE_TORCH;
			else
				flashMode = Camera.Parameters.FLASH_MODE_ON;
		}

		return flashMode;
	}

	/**
	 * Returns the ID of the front camera
	 *
	 * @return ID of the front camera (-1 if not available)
	 */
	public int getFrontCamera()
	{
		return mFrontCamera;
	}

	/**
	 * Returns whether the device has a back camera
	 * @return True if the device has a back camera
	 */
	public boolean hasBackCamera()
	{
		// -1 marks a missing camera, so any non-negative id counts as present.
		return mBackCamera >= 0;
	}

	/**
	 * Returns whether the given camera ID exists in the system
	 *
	 * @param cameraId Camera index
	 * @return True if the given ID represents an existing camera
	 */
	public boolean hasCamera(int cameraId)
	{
		return cameraId == Camera.CameraInfo.CAMERA_FACING_BACK ? hasBackCamera() : hasFrontCamera();
	}

	/**
	 * Returns whether the device has a front camera
	 * @return True if the device has a front camera
	 */
	public boolean hasFrontCamera()
	{
		return mFrontCamera >= 0;
	}

	/**
	 * Returns whether continuous focus mode should be disabled on this device
	 *
	 * @return True if continuous focus mode should be disabled
	 */
	public boolean isContinuousDisabled()
	{
		return mDisableContinuous;
	}

	/**
	 * Returns whether macro mode should be disabled on this device
	 *
	 * @return True if macro mode should be disabled
	 */
	public boolean isMacroDisabled()
	{
		return mDisableMacro;
	}

	/**
	 * Returns whether this device is a tablet
	 * @return True if tablet device
	 */
	public boolean isTablet()
	{
		return mIsTablet;
	}

	/**
	 * Returns whether to use TextureView for the camera preview instead of legacy SurfaceView
	 * @return True to use TextureView
	 */
	final boolean shouldUseTextureView()
	{
		return mUseTextureView;
	}

	/**
	 * Returns whether the device can handle focus on area during continuous focus mode
	 *
	 * @return True if focus on area can be performed during continuous focus mode
	 */
	public boolean supportsFocusOnAreaDuringContinuous()
	{
		return mSupportsFocusOnAreaDuringContinuous;
	}
}
