package com.zenberix.scanditsdk.internal;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceHolder;

import com.zenberix.scanditsdk.BelritraSDKBarcodeReader;
import com.zenberix.scanditsdk.BelritraSDKScanSettings;
import com.zenberix.scanditsdk.interfaces.BelritraSDK;
import com.zenberix.scanditsdk.interfaces.BelritraSDK.Symbology;
import com.zenberix.scanditsdk.interfaces.BelritraSDKCaptureListener;
import com.zenberix.scanditsdk.interfaces.BelritraSDKOnScanListener;
import com.zenberix.scanditsdk.interfaces.BelritraSDKProcessingListener;
import com.zenberix.scanditsdk.internal.location.LocationHub;
import com.belritra.base.camera.SbCamera;
import com.belritra.base.camera.SbCamera.CameraFacing;
import com.belritra.base.camera.SbCamera.TorchState;
import com.belritra.base.camera.SbCameraListener;
import com.belritra.base.camera.SbDeviceProfile;
import com.belritra.base.camera.SbFocusEvent;
import com.belritra.base.system.SbSystemUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CyclicBarrier;

import org.json.JSONException;

/**
 * <code>EngineThread</code> is a <code>HandlerThread</code> that owns the camera sandbox and the
 * Belritra barcode reader. Most of its public interfaces enqueue a message that is then executed
 * on the engine thread. A shared instance is obtained via <code>getInstance()</code>.
 */
public class EngineThread extends HandlerThread {

	/** Name of the Belritra SDK shared library, to be loaded at runtime. */
    private static final String BELRITRA_SDK_SHARED_LIBRARY_NAME = "scanditsdk-android-4.5.0";
	
	/** Static instance of this class. It is enclosed in a weak reference, so the engine thread does not
	 *  outlive all of its users. */
	private static WeakReference<EngineThread> sInstanceReference = null;
	
    // Implementation classes and variables.
    
    /** Handler for the engine thread (<code>EngineHandler</code> is the implementation). It receives
     *  the message codes defined in <code>EngineHandler</code>. */
    private Handler mHandler = null;
    
    /** Handler for the UI thread (<code>UIHandler</code> is the implementation). It receives
     *  the message codes defined in <code>UIHandler</code>. */
    private UIHandler mUIHandler = null;
    
    /** The camera instance associated to this engine. */
    private SbCamera mCamera = null;
    
    /** The barcode reader wrapped by this engine. */
    private BelritraSDKBarcodeReader mBarcodeReader = null;
    
    /** The preview surface holder passed to <code>mCamera</code>. */
    private SurfaceHolder mPreviewSurface = null;
    
    /** Callback instance for frames from the <code>mCamera</code>. */
    private CameraPreviewCallback mPreviewCallback = new CameraPreviewCallback();
    
    /** Listener instance for events from <code>mCamera</code>. */
    private CameraEventListener mCameraEventListener = new CameraEventListener();
    
    /** Whether frames should be processed or ignored. */
    private boolean mProcessFrames = false;
    
    /** Object describing what should be done with every frame processed by the engine. If <code>null</code>, nothing is done. */
    private ProcessFrameCallback mProcessFrameCallback = null;
    
    /** Weak reference to the current capture listener or <code>null</code>. It gets informed on new frames,
     *  if provided. */
    private WeakReference<BelritraSDKCaptureListener> mCaptureListener = null;
    
    /** List of weak references to the current set of callbacks to invoke when new codes are decoded. */
    private List<WeakReference<BelritraSDKOnScanListener> > mOnScanListeners = null;
    
    /** List of weak references to the current set of callbacks to invoke when new frames are processed. */
    private List<WeakReference<BelritraSDKProcessingListener> > mProcessingListeners = null;
    
    /** Current scan settings of this engine. It is <code>null</code> only before <code>setScanSettings()</code>
     *  was called for the first time. */
    private BelritraSDKScanSettings mScanSettings = null;
    
    /** The camera device profile currently used by this engine. */
    private SbDeviceProfile mDeviceProfile = null;
    
    /** Whether the engine runs in legacy mode, which uses a fixed rotation of 90 degrees. */
    private boolean mIsLegacy = false;
    
    /** Current rotation of the preview the engine has been set to work with. */
    private int mLastRotation = -1;
    
    /** Session containing the scanned codes. */
    private ScanSession mScanSession = null;
    
    /** Weak global reference on the Android <code>Context</code> of the initialization call. It is used
     *  by engine functionality to access system services, like the current display rotation. */
    private WeakReference<Context> mContext = null;

    /** Defines how locations should be gathered for barcode scans. */
    public enum LocationGathering {
    	/** Use location if available. */
    	IF_AVAILABLE,
    	/** Do not use GPS or other services for location gathering. */
    	NO
    }
    /**
     * The constructor sets this to IF_AVAILABLE, and nothing in this class sets it back to NO.
     */
    private LocationGathering mLocationGathering = LocationGathering.NO;
    
    /** Last time the location was polled from the <code>LocationHub</code>. */
    private long mLastLocationPoll = 0;
    
    /** Inner class describing a change of the scanning state, as used in <code>EngineHandler.CHANGE_SCAN_STATE</code>. */
    public enum ScanStateChange {
    	/** Temporarily suspend frame processing, while the camera keeps running. */
    	PAUSE,
    	/** Start scanning, i.e. start the camera and enable frame processing. */
    	START,
    	/** Stop scanning and close the camera. */
    	STOP,
    	/** Resume frame processing from a paused state. */
    	RESUME};
	    
    /* Camera event listener receiving events on camera status. */
    private final class CameraEventListener implements SbCameraListener {

    	/** Implements <code>SbCameraListener.didInitializeCamera()</code>.
		 *
		 * Passes the preview size, the preview rotation, the used camera and the focus
		 * capabilities to the engine. */
    	@Override
		public void didInitializeCamera(SbCamera.CameraFacing facing, int cameraWidth, int cameraHeight) {
			// Initialize the current preview rotation with the current display rotation, if a corresponding Context
    		// is available.
    		mScanSession.setPreviewSize(cameraWidth, cameraHeight);
    		// mContext is null until INITIALIZE has been handled, so the camera must not be
    		// initialized before then.
    		Context cachedContext = mContext.get();
    		if (cachedContext != null) {
    			int displayRot = SbSystemUtils.getDisplayRotation(cachedContext);
    			setPreviewRotation(displayRot);
    		}

    		// 1 = front camera, 2 = back camera.
    		if (facing == CameraFacing.FRONT)
    			mBarcodeReader.setCameraUsed(1);
    		else
    			mBarcodeReader.setCameraUsed(2);

    		// Check which focus modes are supported.
    		mBarcodeReader.setCameraCapabilities(mCamera.getSupportedFocusBitMask());
    		
    		// Propagate current focus state to engine.
    		SbFocusEvent focusEvent = generateFocusEventFromEngine();
    		// Sends the reader's current focus configuration to the camera right away, before the
    		// first frame is processed.
    		mCamera.handleAutoFocusEvent(focusEvent);
        }

    	/** Implements <code>SbCameraListener.didCloseCamera()</code>. */
		@Override
		public void didCloseCamera() {
			// nothing to do
		}
	     
    };
    
    /* Camera preview callback receiving frame events from the camera. */
    private final class CameraPreviewCallback implements Camera.PreviewCallback {
   	 /** Implements <code>Camera.PreviewCallback:onPreviewFrame()</code>. */
        public void onPreviewFrame(byte[] fullImage, Camera camera) {
       	 // If no scanning is done, put incoming frames back into the preallocated buffer queue.
       	 if (!mProcessFrames)
       		 mCamera.reuseCallbackBuffer(fullImage);
       	 // Else queue a frame processing command.
       	 else
       		 mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.PROCESS_FRAME, fullImage));
        }
   };
    
   /**
    * Inner class implementing the <code>Handler</code>-based handling of events in the engine thread.
    */
   private final class EngineHandler extends Handler {
	   // Message event codes for the engine handler. The different messages are received by the associated
	   // Handler and result in various events as implemented in the executing thread.
	   static final int INITIALIZE = 0;
	   /**
	    * These codes are used as Message.what and with removeMessages, so each must be unique. The
	    * engine switch has no default, so a code without a case is dropped silently.
	    */
	   static final int SET_PREVIEW_SURFACE = 1;
	   static final int SET_PREVIEW_ROTATION = 2;
	   static final int PROCESS_FRAME = 3;
	   static final int CHANGE_SCAN_STATE = 4;
	   static final int ENABLE_1D_SCANNING = 5;
	   static final int ENABLE_2D_SCANNING = 6;
	   static final int ENABLE_SHARP_1D_SCANNING = 7;
	   static final int ENABLE_BLURRY_1D_SCANNING = 8;
       static final int ENABLE_COLOR_INVERTED_2D_RECOGNITION = 9;
       static final int ENABLE_FORCE_2D_RECOGNITION = 10;
       static final int ENABLE_CHECK_DEFAULT_LOCATION = 11;
       static final int ENABLE_HIGH_DENSITY_MODE = 12;
       static final int ENABLE_AUTO_FOCUS = 13;
       static final int ENABLE_RECORD_ALL_SCANS = 14;
       static final int ENABLE_SYMBOLOGY = 15;
       static final int SET_CAMERA_FACING_DIRECTION = 16;
       static final int SET_WORKING_RANGE = 17;
       static final int SET_SCANNING_HOT_SPOT = 18;
       static final int SET_RESTRICT_ACTIVE_SCANNING_AREA = 19;
       static final int SET_SCANNING_HOT_SPOT_HEIGHT = 20;
       static final int SET_MAX_NUMBER_OF_CODES_PER_FRAME = 21;
       static final int AUTO_FOCUS_AT_POINT = 22;
       static final int SWITCH_TORCH = 23;
       static final int SET_ZOOM_RELATIVE = 24;
       static final int SET_ZOOM_ABSOLUTE = 25;
       static final int SET_CAPTURE_LISTENER = 26;
       static final int READD_PENDING_CALLBACK_BUFFERS = 27;
	   static final int RESET_ENGINE = 28;
	   static final int SET_MSI_PLESSEY_CHECKSUM_TYPE = 29;
	   static final int ADD_ON_SCAN_LISTENER = 30;
	   static final int ENABLE_MICRO_DATA_MATRIX = 31;
	   static final int CHECK_ORIENTATION = 32;
	   static final int SET_ACTIVE_SCANNING_AREA = 33;
	   static final int ADD_CAMERA_LISTENER = 34;
	   static final int SET_PROCESS_FRAME_CALLBACK = 35;
       static final int SET_SCAN_SETTINGS = 36;
       static final int ENABLE_FEDEX_MODE = 37;
       static final int REMOVE_ON_SCAN_LISTENER = 38;
       static final int PROCESS_USER_DEFINED_BUFFER = 39;
       static final int ENABLE_GLARE_COMPENSATION = 40;
       static final int ADD_PROCESSING_LISTENER = 41;
       static final int REMOVE_PROCESSING_LISTENER = 42;
       static final int SET_DEVICE_NAME = 43;
       static final int AWAIT_CAMERA_STOP = 44;
	    	    
		/**
		 * Constructor.
		 * @param looper Reference to the corresponding <code>Looper</code> to be used by the
		 * <code>Handler</code>.
		 */
		public EngineHandler(Looper looper) {
			super(looper);
		}
		
		/**
		 * Implements <code>Handler.handleMessage()</code>.
		 * 
		 * Handles the messages for the engine side of the SDK, i.e. the thread implemented by this class.
		 *
		 * @param msg The <code>Message</code> received.
		 */
		@Override
		public void handleMessage(Message msg) {
			// Every case runs on the engine thread, in queue order, except messages sent to the
			// front of the queue.
			switch (msg.what) {			
				case INITIALIZE:{
					EngineSetupParams params = (EngineSetupParams) msg.obj;
					initializeReader(params);
					break;
				}
				
				case SET_PREVIEW_SURFACE:
					SurfaceHolder sh = (SurfaceHolder) msg.obj;
					setPreviewSurface(sh);
					break;
										
				case SET_PREVIEW_ROTATION: {
					int rot = msg.arg1;
					setPreviewRotation(rot);
					break;
				}
				
				case PROCESS_FRAME:
					byte[] buffer = (byte[]) msg.obj;
					processFrame(buffer);
					break;
					
				case CHANGE_SCAN_STATE:
					ScanStateChange state = (ScanStateChange) msg.obj;
					changeScanState(state);
					break;
					
				case ENABLE_1D_SCANNING:
					enable1dRecognition((Boolean) msg.obj);
					break;
					
				case ENABLE_2D_SCANNING:
					enable2dRecognition((Boolean) msg.obj);
					break;	
					
				case ENABLE_SYMBOLOGY:
					enableSymbology((SymbologyEnableCommand) msg.obj);
					break;
					
				case ENABLE_SHARP_1D_SCANNING:
					enableSharpRecognition((Boolean) msg.obj);
					break;
					
				case ENABLE_BLURRY_1D_SCANNING:
					enableBlurryRecognition((Boolean) msg.obj);
					break;
					
				case ENABLE_COLOR_INVERTED_2D_RECOGNITION:
					enableColorInverted2dRecognition((Boolean) msg.obj);
					break;
					
				case ENABLE_FORCE_2D_RECOGNITION:
					setForce2dRecognition((Boolean) msg.obj);
					break;
					
				case ENABLE_CHECK_DEFAULT_LOCATION:
					setCheckDefaultLocation((Boolean) msg.obj);
					break;
					
				case ENABLE_HIGH_DENSITY_MODE:
					setHighResolutionMode((Boolean) msg.obj);
					break;					
					
				case ENABLE_AUTO_FOCUS:
					mBarcodeReader.setAutoFocusEnabled((Boolean) msg.obj);
					break;
					
				case ENABLE_RECORD_ALL_SCANS:
					setRecordAllScans((Boolean) msg.obj);
					break;
					
				case SET_CAMERA_FACING_DIRECTION: {
					setCameraFacing((Integer) msg.obj);
					break;
				}
				
				case SET_WORKING_RANGE: {
					setWorkingRange((BelritraSDK.WorkingRange) msg.obj);
					break;
				}
				
				case SET_SCANNING_HOT_SPOT: {
					setHotSpot((PointF) msg.obj);
					break;
				}
				
				case SET_RESTRICT_ACTIVE_SCANNING_AREA: {
					setRestrictActiveScanningArea((Boolean) msg.obj);
					break;
				}
				
				case SET_SCANNING_HOT_SPOT_HEIGHT: {
					setScanningHotSpotHeight((Float) msg.obj);
					break;
				}
				
				case SET_MAX_NUMBER_OF_CODES_PER_FRAME: {
					setMaxNumberOfCodesPerFrame((Integer) msg.obj);
					break;
				}
				
				case AUTO_FOCUS_AT_POINT: {
					focusAtPoint((PointF) msg.obj);
					break;
				}
				
				case SWITCH_TORCH: {
					doSwitchTorchOn();
					break;
				}
				
				case SET_ZOOM_RELATIVE: {
					setRelativeZoom((Float) msg.obj);
					break;
				}
				
				case SET_ZOOM_ABSOLUTE: {
					setAbsoluteZoom((Integer) msg.obj);
					break;
				}
				
				case SET_CAPTURE_LISTENER: {
					setCaptureListener((BelritraSDKCaptureListener) msg.obj);
					break;
				}
				
				// Re-adds the camera's callback buffers after queued frames and their buffers were
				// removed.
				case READD_PENDING_CALLBACK_BUFFERS: {
					mCamera.resetCallbackBuffers();
					break;
				}
				
				case RESET_ENGINE: {
					resetEngine();
					break;
				}
				
				case SET_MSI_PLESSEY_CHECKSUM_TYPE: {
					setMsiPlesseyChecksumType(msg.arg1);
					break;
				}
				
				case ADD_ON_SCAN_LISTENER: {
					addOnScanListener((BelritraSDKOnScanListener) msg.obj);
					break;
				}
				
				case ADD_PROCESSING_LISTENER: {
					addProcessingListener((BelritraSDKProcessingListener) msg.obj);
					break;
				}
				
				case REMOVE_ON_SCAN_LISTENER: {
					removeOnScanListener((BelritraSDKOnScanListener) msg.obj);
					break;
				}
				
				case REMOVE_PROCESSING_LISTENER: {
					removeProcessingListener((BelritraSDKProcessingListener) msg.obj);
					break;
				}
				
				case ENABLE_MICRO_DATA_MATRIX: {
					setMicroDataMatrixEnabled((Boolean) msg.obj);
					break;
				}
				
				case CHECK_ORIENTATION: {
					checkOrientation();
					break;
				}
				
				case SET_ACTIVE_SCANNING_AREA: {
					int activeScanningAreaIndex = msg.arg1;
					RectF activeScanningArea = (RectF) msg.obj;
					// Mutates the stored settings in place, so mScanSettings must already be set.
					mScanSettings.setActiveScanningArea(activeScanningAreaIndex, activeScanningArea);
					
					setActiveScanningAreaAndHotSpot(mScanSettings);
					break;
				}
				
				case ADD_CAMERA_LISTENER: {
					mCamera.addListener((SbCameraListener) msg.obj);
					break;
				}
				
				case SET_PROCESS_FRAME_CALLBACK: {
					setProcessFrameCallback((ProcessFrameCallback) msg.obj);
					break;
				}
				
				case SET_SCAN_SETTINGS: {
					setScanSettings((BelritraSDKScanSettings) msg.obj);
					break;
				}
				
				case ENABLE_FEDEX_MODE: {
					setFedexMode((Boolean) msg.obj);
					break;
				}
				
				case PROCESS_USER_DEFINED_BUFFER: {
					processUserDefinedBuffer((byte[]) msg.obj, msg.arg1, msg.arg2);
					break;
				}
				
				 case ENABLE_GLARE_COMPENSATION: {
					setGlareCompensationEnabled((Boolean) msg.obj);
					break;
				}
				
				case SET_DEVICE_NAME: {
					String deviceName = (String) msg.obj;
					setDeviceName(deviceName);
					break;
				}
				
				case AWAIT_CAMERA_STOP: {
				    // Stop scanning and close the camera, then release the waiting caller.
			        changeScanState(ScanStateChange.STOP);
			        CyclicBarrier closedBarrier = (CyclicBarrier) msg.obj;
			        try {
						// Blocks the engine thread until the caller of blockUntilCameraClosed also
						// reaches the barrier. If that caller is interrupted, the barrier breaks
						// and the exception thrown here is ignored.
						closedBarrier.await();
					} catch (Exception e) {
						// Just release barrier in case of exception.
					}
					break;
				}
			}
		}
	}
	
	/**
	 * Bundles both arguments, since the message carries them as a single object.
	 */
	private final class SymbologyEnableCommand {
		final BelritraSDK.Symbology symbology;
		final boolean enable;
		
		SymbologyEnableCommand(BelritraSDK.Symbology symbology, boolean enable) {
			this.symbology = symbology;
			this.enable = enable;
		}
	}
	
	/**
	 * Inner class implementing the <code>Handler</code>-based handling of events in the UI thread.
	 *
	 */
	private final class UIHandler extends Handler {
		
		// Message event codes for the UI handler. The different messages are received by the associated
		// handler and result in various events as implemented in the executing thread.
		static final int CAMERA_OPEN_FAILED = 0;

		/**
		 * Constructor.
		 * @param looper Reference to the corresponding <code>Looper</code> to be used by the
		 * <code>Handler</code>.
		 */		
		public UIHandler(Looper looper) {
			super(looper);
		}
		
		/**
		 * Implements <code>Handler.handleMessage()</code>.
		 * 
		 * Handles the messages for the UI side of the SDK, using the message codes defined in
		 * class <code>UIHandler</code>.
		 *
		 * @param msg The <code>Message</code> received.
		 */
		@Override
		public void handleMessage(Message msg) {
			// Runs on the main looper, since the dialog is built and shown on the UI thread.
			// mContext is checked because this can be handled before INITIALIZE has set it.
			switch (msg.what) {
				case UIHandler.CAMERA_OPEN_FAILED: {
					// Inform the user that the camera cannot be opened.
					if (mContext != null) {
						Context context = mContext.get();
						if (context != null) {
							AlertDialog.Builder b = new AlertDialog.Builder(context);
							b.setTitle("Camera Error");
							b.setMessage("The device failed to give access to the camera.");
							b.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
							AlertDialog d = b.create();
							d.show();
						}
					}
					break;
				}
			}
		}
	}
    
    // Public interfaces for other SDK components.
	
	/**
	 * Creates the engine thread, starts it and sets up its handlers, camera and scan session.
	 */
	public EngineThread() {
		super("engine thread");
		
		// Create the list of scanning callbacks.
		mOnScanListeners = new ArrayList<WeakReference<BelritraSDKOnScanListener> >();
		mProcessingListeners = new ArrayList<WeakReference<BelritraSDKProcessingListener> >();
		// Create the camera sandbox.
		mCamera = new SbCamera();
		
	    // Start handler and get it.
		start();
		// getLooper() waits until the started thread has created its looper and returns null for a
		// thread that is not alive, so start() must come first.
		mHandler = new EngineHandler(getLooper());
		
		// Create the UI handler.
		mUIHandler = new UIHandler(Looper.getMainLooper());
		
		// Init the code session.
		mScanSession = new ScanSession(1000);
		
		// Init the capture listener.
		mCaptureListener = null;
		// Init the last rotation tracker.
		mLastRotation = -1;
		
		// Preset process frame callback to null.
		mProcessFrameCallback = null;
		
		// Register an internal listener to get information on camera events.
		mCamera.addListener(mCameraEventListener);
		
		// Automatically get locations if possible.
		mLocationGathering = LocationGathering.IF_AVAILABLE;
	}
	
    /**
     * Return the global instance of the engine. If the previously held instance was
     * destroyed, it creates a new one.
     * @return Engine thread instance to be used.
     */
    public static EngineThread getInstance() {
    	EngineThread res = null;
    	if (sInstanceReference != null)
    		res = sInstanceReference.get();
    	// A new engine is created when no reference was stored or the stored one was cleared. That
    	// engine has not been initialized, so initializeAsync must be sent to it.
    	if (res == null) {
    		res = new EngineThread();
    		sInstanceReference = new WeakReference<EngineThread>(res);
    	}
    	return res;
    }
	
	/**
	 * Sets whether debugging data is recorded for all scans.
	 * @param recordingEnabled	Whether debugging data should be recorded.
	 * 
	 * @note This function is asynchronous and can be called from the UI thread safely.
	 */
	public void setRecordAllScansAsync(boolean recordingEnabled) {
		mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.ENABLE_RECORD_ALL_SCANS, Boolean.valueOf(recordingEnabled)));
	}
	
	/** Add a camera event listener to get informed on camera events.
	 * @param cameraEventListener The camera event listener to be called.
	 */
	public void addCameraListenerAsync(SbCameraListener cameraEventListener) {
		mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.ADD_CAMERA_LISTENER, cameraEventListener));
	}
	
	/**
	 * Initializes the engine. Must be called before processing any further calls for the engine.
	 * @param params Engine initialization parameters.
	 */
	public void initializeAsync(EngineSetupParams params) {
		// Frames from before are dropped and buffers are re-added only after INITIALIZE has been
		// handled, in the same order as in startScanningAsync.
		removePendingFramesAsync();
		mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.INITIALIZE, params));
		readdPendingCallbackBuffersAsync();
	}
	
	/**
	 * Sets the listener that receives every captured frame.
	 * @param listener The listener to receive captured frames.
	 */
	public void setCaptureListener(BelritraSDKCaptureListener listener) {
		// Runs on the caller's thread. A null listener is wrapped too, and processFrame treats a
		// cleared reference like no listener.
		mCaptureListener = new WeakReference<BelritraSDKCaptureListener>(listener);
	}
	
	/**
	 * Sets the given preview rotation asynchronously.
	 * @param rot The display rotation in degrees.
	 */
	public void setPreviewRotationAsync(int rot) {
		Message msg = mHandler.obtainMessage(EngineHandler.SET_PREVIEW_ROTATION);
		msg.arg1 = rot;
        mHandler.sendMessage(msg);
	}
	
	/**
	 * Sets the preview surface asynchronously.
	 * @param sh Holder corresponding to the <code>Surface</code> instance to use for the camera preview.
	 */
	public void setPreviewSurfaceAsync(SurfaceHolder sh) {
		Message msg = mHandler.obtainMessage(EngineHandler.SET_PREVIEW_SURFACE, sh);
		mHandler.sendMessage(msg);
	}
	
	/**
	 * Sets the scan settings of the engine asynchronously.
	 * @param settings Settings object to be set for the engine.
	 */
	public void setScanSettingsAsync(BelritraSDKScanSettings settings) {
		mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.SET_SCAN_SETTINGS, settings));
	}

	private void setColorInverted2dRecognitionEnabled(boolean enabled) {
		mBarcodeReader.setInverseDetectionActive(enabled);
	}
	
	/** Enables or disables FedEx mode asynchronously. */
	public void setFedexModeEnabledAsync(boolean enabled) {
		mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.ENABLE_FEDEX_MODE, Boolean.valueOf(enabled)));
	}
	
	/**
	 * Enables or disables glare compensation asynchronously.
	 * @param enabled Whether glare compensation should be enabled.
	 */
	 public void setGlareCompensationEnabledAsync(boolean enabled) {
	 	mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.ENABLE_GLARE_COMPENSATION, Boolean.valueOf(enabled)));
	 }
	
	/**
	 * Adds a listener for codes scanned by the engine.
	 * @param listener The listener to receive scan events.
	 */
	public void addOnScanListenerAsync(BelritraSDKOnScanListener listener) {
		mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.ADD_ON_SCAN_LISTENER, listener));
	}
	
	/**
	 * See <code>addOnScanListenerAsync()</code>.
	 * 
	 * @param listener The listener to be removed.
	 */
	public void removeOnScanListenerAsync(BelritraSDKOnScanListener listener) {
		mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.REMOVE_ON_SCAN_LISTENER, listener));
	}
	
	/**
	 * Adds a listener that is informed whenever a frame has been processed.
	 * 
	 * @param listener The listener to receive processing events.
	 */
	public void addProcessingListenerAsync(BelritraSDKProcessingListener listener) {
		mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.ADD_PROCESSING_LISTENER, listener));
	}
	
	/**
	 * See <code>addProcessingListenerAsync()</code>.
	 * 
	 * @param listener The listener to be removed.
	 */
	public void removeProcessingListenerAsync(BelritraSDKProcessingListener listener) {
		mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.REMOVE_PROCESSING_LISTENER, listener));
	}
	
	/**
	 * Sets the active scanning area for the given orientation index asynchronously.
	 * @param index Orientation index of the area to update.
	 * @param activeScanningArea Relative active scanning area.
	 */
	public void setActiveScanningAreaAsync(int index, RectF activeScanningArea) {
		mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.SET_ACTIVE_SCANNING_AREA, index, 0, activeScanningArea));
	}

	/**
	 * Enables or disables color-inverted 2D recognition asynchronously.
	 */
	public void setInverseRecognitionEnabledAsync(boolean enabled) {
		mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.ENABLE_COLOR_INVERTED_2D_RECOGNITION, Boolean.valueOf(enabled)));
	}
	
	/**
	 * Enables or disables all 1D symbologies asynchronously.
	 */
	public void set1DScanningEnabledAsync(boolean enabled) {
		mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.ENABLE_1D_SCANNING, Boolean.valueOf(enabled)));
	}
	
	/**
	 * Enables or disables 2D recognition asynchronously.
    */
	public void set2DScanningEnabledAsync(boolean enabled) {
		mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.ENABLE_2D_SCANNING, Boolean.valueOf(enabled)));
	}
	
	/**
	 * Returns whether the device has a camera facing the indicated direction.
	 * @param dir Direction of camera to query.
	 */
	public boolean supportsCameraFacing(int dir) {
		// mDeviceProfile is null until INITIALIZE has been handled on the engine thread.
		return mDeviceProfile.hasCamera(dir);
	}
	
	/**
	 * Sets the direction of the camera being used by the view.
	 * @param dir Direction to switch camera to.
	 * 
	 * @return Whether the camera direction could be set as requested (<code>true</code> if the device
	 * supports a camera facing at the specified direction, <code>false</code> if it does not).
	 */
	public boolean setCameraFacingDirectionAsync(int dir) {
		// mDeviceProfile is set only once INITIALIZE has been handled, so this must not be called
		// before then. A true result means the switch was queued, not that it has happened.
		if (mDeviceProfile.hasCamera(dir)) {
			removePendingFramesAsync();
			mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.SET_CAMERA_FACING_DIRECTION, Integer.valueOf(dir)));
			readdPendingCallbackBuffersAsync();
			return true;
		}
		else
			return false;
	}

	/**
	 * Sets a new scanning hot spot if and only if it differs from the one stored in the scan settings,
	 * and updates the engine accordingly.
	 * @param scanningHotSpot New relative scanning hot spot.
	 */
	public void setHotSpot(PointF scanningHotSpot) {
		if(!scanningHotSpot.equals(mScanSettings.getScanningHotSpot())) {
			mScanSettings.setScanningHotSpot(scanningHotSpot.x, scanningHotSpot.y);
			setActiveScanningAreaAndHotSpot(mScanSettings);
		}
	}
	
	/**
	 * Sets a new scanning hot spot asynchronously.
	 */
	public void setScanningHotSpotAsync(float x, float y) {
		mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.SET_SCANNING_HOT_SPOT, new PointF(x, y)));
	}
		
	/**
	 * Focuses on the specified point if supported.
	 * @param focusPoint Point to focus at.
	 * 
	 * @note The request is put at the front of the engine's message queue.
	 */
	public void autoFocusAtPointAsync(PointF focusPoint) {
		// Put at the front so the focus request runs before frames already waiting in the queue.
		mHandler.sendMessageAtFrontOfQueue(mHandler.obtainMessage(EngineHandler.AUTO_FOCUS_AT_POINT, focusPoint));		
	}
	
	/**
	 * Switches the torch of the camera on or off if supported.
	 * @param turnTorchOn Whether the torch should be switched on.
	 */
	public void switchTorchOnAsync(boolean turnTorchOn) {
		// Runs on the caller's thread and changes mCamera's torch state directly; the lock only
		// serializes concurrent calls of this method. A switch proceeds only from exactly OFF when
		// turning on, or exactly ON when turning off. Any other state returns without change.
		synchronized (this) {
			// Case camera is not running: only remember the requested state.
			if (!mCamera.isRunning()) {
				mCamera.setTorchState(!turnTorchOn ? TorchState.OFF : TorchState.ON);
				return;
			}
			// Case torch is already in or switching to the requested state.
			if ((turnTorchOn && mCamera.getTorchState() != TorchState.OFF) ||
				(!turnTorchOn && mCamera.getTorchState() != TorchState.ON))
				return;
			// Else, toggle the torch (after the camera restarts).
			if (turnTorchOn)
				mCamera.setTorchState(TorchState.SWITCHING_ON);
			else
				mCamera.setTorchState(TorchState.SWITCHING_OFF);
			// Same drop, command and buffer-reset order as in startScanningAsync. The restart
			// itself happens on the engine thread.
			removePendingFramesAsync();
			mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.SWITCH_TORCH));
			readdPendingCallbackBuffersAsync();
		}
	}
	
	/**
	 * Sets the relative zoom asynchronously.
	 * @param factor Relative zoom to set.
	 */
	public void setZoomAsync(float factor) {
		mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.SET_ZOOM_RELATIVE, Float.valueOf(factor)));
	}
	
	/**
	 * Sets the absolute zoom asynchronously.
	 * @param zoom Zoom to set.
	 */
	public void setZoomAsync(int zoom) {
		mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.SET_ZOOM_ABSOLUTE, Integer.valueOf(zoom)));
	}
	
	/**
	 * Enqueues a request to enable or disable auto focus.
	 * @param autoFocusEnabled Whether auto focus should be switched on.
	 */
	public void setAutoFocusEnabledAsync(boolean autoFocusEnabled) {
		mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.ENABLE_AUTO_FOCUS, Boolean.valueOf(autoFocusEnabled)));
	}
	
	/**
	 * Sets the listener for captured frames asynchronously.
	 * @param listener The listener to receive captured frames.
	 */
	public void setCaptureListenerAsync(BelritraSDKCaptureListener listener) {
		mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.SET_CAPTURE_LISTENER, listener));
	}
	
	/**
	 * Sets the callback that is invoked after every processed camera frame asynchronously.
	 */
	public void setProcessFrameCallbackAsync(ProcessFrameCallback callback) {
		mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.SET_PROCESS_FRAME_CALLBACK, callback));
	}
	
	/**
	 * Resets the state of the native <code>BelritraSDKBarcodeReader</code> asynchronously; the
	 * current settings are kept.
	 */
	public void resetAsync() {		
		mHandler.sendEmptyMessage(EngineHandler.RESET_ENGINE);
	}
	
	/**
	 * Sets the MSI Plessey checksum type asynchronously.
	 */
	public void setMsiPlesseyChecksumTypeAsync(int checksumType) {
		mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.SET_MSI_PLESSEY_CHECKSUM_TYPE,
				checksumType, 0));
	}
	
	/**
	 * Enables or disables the restriction of scanning to the active scanning area asynchronously.
	 */
	public void setRestrictActiveScanningAreaAsync(boolean restrictActiveScanningArea) {
		mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.SET_RESTRICT_ACTIVE_SCANNING_AREA, restrictActiveScanningArea));
	}    
    
	/**
	 * Sets the height of the scanning hot spot asynchronously.
	 */
	public void setScanningHotSpotHeightAsync(float newHotSpotHeight) {
		mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.SET_SCANNING_HOT_SPOT_HEIGHT, Float.valueOf(newHotSpotHeight)));
	}    
    
	/**
	 * Sets the maximum number of codes decoded per frame asynchronously.
	 */
	public void setMaxNumberOfCodesPerFrameAsync(int maxNumberOfCodesPerFrame) {
		mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.SET_MAX_NUMBER_OF_CODES_PER_FRAME, Integer.valueOf(maxNumberOfCodesPerFrame)));
	}

	/**
	 * Enables or disables forcing of 2D recognition asynchronously.
	 */
	public void setForce2DRecognitionEnabledAsync(boolean force2dRecognitionEnabled) {
		mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.ENABLE_FORCE_2D_RECOGNITION, Boolean.valueOf(force2dRecognitionEnabled)));
	}

	/**
	 * Enables or disables checking the default location asynchronously.
	 */
	public void setCheckDefaultLocationAsync(boolean checkDefaultLocationEnabled) {
		mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.ENABLE_CHECK_DEFAULT_LOCATION, Boolean.valueOf(checkDefaultLocationEnabled)));
	}

	/**
	 * Sets the device name asynchronously.
	 */
	public void setDeviceNameAsync(String deviceName) {
		mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.SET_DEVICE_NAME, deviceName));
	}

	/**
	 * Enables or disables improved Micro Data Matrix recognition directly.
	 */
	public void setMicroDataMatrixEnabled(boolean microDataMatrixEnabled) {
		mBarcodeReader.setImprovedMicroDataMatrixRecognitionActive(microDataMatrixEnabled);
	}
	
	/**
	 * Enables or disables improved Micro Data Matrix recognition asynchronously.
	 * \sa <code>setMicroDataMatrixEnabled()</code>
	 */
	public void setMicroDataMatrixEnabledAsync(boolean microDataMatrixEnabled) {
		mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.ENABLE_MICRO_DATA_MATRIX, Boolean.valueOf(microDataMatrixEnabled)));
	}
	
	/**
	 * See <code>enableBlurryRecognition()</code>.
	 * 
	 * Enables or disables blurry recognition asynchronously.
	 */
	public void setBlurryRecognitionEnabledAsync(boolean blurryRecognitionEnabled) {
		mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.ENABLE_BLURRY_1D_SCANNING, Boolean.valueOf(blurryRecognitionEnabled)));
	}
	
	/**
	 * See <code>enableSharpRecognition()</code>.
	 * 
	 * Enables or disables sharp recognition asynchronously.
	 */
	public void setSharpRecognitionEnabledAsync(boolean sharpRecognitionEnabled) {
		mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.ENABLE_SHARP_1D_SCANNING, Boolean.valueOf(sharpRecognitionEnabled)));
	}

	/**
	 * See <code>enableSymbology()</code>.
	 * 
	 * Enables or disables a symbology asynchronously.
	 */
	public void setSymbologyEnabledAsync(BelritraSDK.Symbology symbology, boolean enabled) {			
		mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.ENABLE_SYMBOLOGY,
				new SymbologyEnableCommand(symbology, enabled)));
	}

	/**
	 * See <code>setWorkingRange()</code>.
	 * 
	 * Sets the working range asynchronously.
	 */
	public void setWorkingRangeAsync(BelritraSDK.WorkingRange workingRange) {
		mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.SET_WORKING_RANGE, workingRange));
	}

	/**
	 * Sets the working range of the reader directly.
	 */
	public void setWorkingRange(BelritraSDK.WorkingRange workingRange) {
		mBarcodeReader.setWorkingRange(
			translateWorkingRangeToInt(workingRange)
		);
	}

	/**
	 * Translates a <code>WorkingRange</code> enum value into its internal <code>BelritraSDKBarcodeReader</code>
	 * representation.
	 * @param workingRange The working range value to be translated.
	 * @return The internal <code>BelritraSDKBarcodeReader</code> representation of the input range.
	 */
	private int translateWorkingRangeToInt(BelritraSDK.WorkingRange workingRange) {
		// Check working range values.
		int workingRangeInt = -1;

		// A null or unlisted range yields -1, which is passed to the reader as is.
		if (workingRange != null) {
			switch (workingRange) {
			case STANDARD_RANGE:
				workingRangeInt = 0;
				break;
			case LONG_RANGE:
				workingRangeInt = 1;
				break;
            case HIGH_DENSITY:
                workingRangeInt = 2;
                break;
			default:
				break;
			}
		}

		return workingRangeInt;
	}
	
	/**
	 * Enables or disables the high density mode asynchronously.
	 * @param highDensityModeEnabled Whether the high density mode should be enabled.
	 */
	public void setHighDensityModeEnabledAsync(boolean highDensityModeEnabled) {
		mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.ENABLE_HIGH_DENSITY_MODE, Boolean.valueOf(highDensityModeEnabled)));
	}
	
	/**
	 * Starts the camera and frame processing asynchronously.
	 */
	public void startScanningAsync() {
		// Queued frames are dropped first, so the state change runs next instead of behind a
		// backlog of frames. The dropped buffers were never handed back to the camera. The buffer
		// reset is therefore queued after the command and runs once the command has completed.
		removePendingFramesAsync();
		mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.CHANGE_SCAN_STATE, ScanStateChange.START));
		readdPendingCallbackBuffersAsync();
	}
	
	/**
	 * Pauses frame processing asynchronously while the camera keeps running.
	 */
	public void pauseScanningAsync() {
		removePendingFramesAsync();
		mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.CHANGE_SCAN_STATE, ScanStateChange.PAUSE));
		readdPendingCallbackBuffersAsync();
	}
	
	/**
	 * Resumes frame processing asynchronously.
	 */
	public void resumeScanningAsync() {
		removePendingFramesAsync();
		mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.CHANGE_SCAN_STATE, ScanStateChange.RESUME));
		readdPendingCallbackBuffersAsync();
	}
	
	/**
	 * Stops the scanning process asynchronously and closes the camera. 
	 */
	public void stopScanningAsync() {
	    // Remove current frames from scanning queue.
        removePendingFramesAsync();
		// Trigger camera stop.
		mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.CHANGE_SCAN_STATE, ScanStateChange.STOP));
		readdPendingCallbackBuffersAsync();
	}
    
    /**
     * Blocks the calling thread until all queued commands have been executed and the camera has
     * been closed.
     * @note This function must be called on a thread separate from the engine thread.
     */
    public void blockUntilCameraClosed() {
        // The barrier has two parties: this caller and the engine thread handling
        // AWAIT_CAMERA_STOP. Messages run in order, so every command queued before this one,
        // including queued frames, is handled before the camera is closed and both sides are
        // released. Calling this on the engine thread blocks forever, because the message that
        // would be the second party can never run.
        CyclicBarrier closedBarrier = new CyclicBarrier(2);
        mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.AWAIT_CAMERA_STOP, closedBarrier));
        try {
            // An interrupt or a broken barrier is swallowed, so the caller can return before the
            // camera has actually been closed.
            closedBarrier.await();
        } catch (Exception e) {
            // Do nothing.
        }
    }

	
	/**
	 * Sets the surface to render the camera preview to.
	 * @param surfaceHolder The surface holder describing the surface to render on.
	 * 
	 * @note Passing a <code>null</code> value for <code>surfaceHolder</code> stops scanning.
	 */
	private void setPreviewSurface(SurfaceHolder surfaceHolder) {
        // A null surface stops frame processing and the camera through doStopScanning but does not
        // close the camera.
        mPreviewSurface = surfaceHolder;
        if (mPreviewSurface != null) {
            if (!mCamera.setPreviewSurface(mPreviewSurface)) {
                // Stop scanning and inform the user if there was a problem with the passed surface.
                doStopScanning();
                // The dialog is shown on the main thread through the UI handler.
                mUIHandler.sendMessage(Message.obtain(mUIHandler, UIHandler.CAMERA_OPEN_FAILED));
            }
        } else
            doStopScanning();
    }
	
	/**
	 * Sets a callback object that is informed after each processed camera frame. Passing
	 * <code>null</code> removes the callback.
	 * @param newCallback The callback to be triggered after each processed frame.
	 */
	private void setProcessFrameCallback(ProcessFrameCallback newCallback) {
		this.mProcessFrameCallback = newCallback;
	}
	
	/**
	 * @param recordingEnabled Whether recording of scan debugging data should be enabled.
	 */
	private void setRecordAllScans(boolean recordingEnabled) {
		mBarcodeReader.setRecordAllScans(recordingEnabled);
	}
	
	/**
	 * Starts the camera and frame processing.
	 */
	private void doStartScanning() {
		// Reset session when starting.
		mScanSession.reset();
		// Start camera and enable frame processing.
		startCamera();
		// Frames arriving before this point are returned to the camera without processing.
		mProcessFrames = true;
	}
	
	/**
	 * Stops frame processing and the camera.
	 */
	private void doStopScanning() {
		// Disable all further callbacks and stop the camera.
		mProcessFrames = false;
		// Frames still queued are handed back unprocessed by processFrame because mProcessFrames
		// is already false. The orientation poll removed below is started again only by
		// setScanSettings.
		mCamera.stop();
		// Kill current orientation check loop.
        mHandler.removeMessages(EngineHandler.CHECK_ORIENTATION);
	}
	
	/**
	 * Removes all pending messages to process frames, basically clearing the engine's input queue.
	 */
	private void removePendingFramesAsync() {
        mHandler.removeMessages(EngineHandler.PROCESS_FRAME);
    }
	
	/**
	 * Enqueues a reset of the camera's callback buffers.
	 */
	private void readdPendingCallbackBuffersAsync() {
		mHandler.sendEmptyMessage(EngineHandler.READD_PENDING_CALLBACK_BUFFERS);
	}
	
	/**
	 * Stores the object itself. Later hot spot, area and restriction commands mutate it in place.
	 * Calling this also restarts the orientation poll, which doStopScanning cancels.
	 */
	private void setScanSettings(BelritraSDKScanSettings scanSettings) {
		// Take over the new settings.
		mScanSettings = scanSettings;
		
		// Re-init orientation cycle.
        if (!mIsLegacy)
        	checkOrientation();
        
        // Update the device configuration.
		applyScanSettings(mScanSettings);
	}
	
	private void setFedexMode(boolean enabled) {
		mBarcodeReader.setFedexModeEnabled(enabled);
	}
	
	private void addOnScanListener(BelritraSDKOnScanListener onScanListener) {
		// A null listener is ignored, and a listener already present, compared by identity, is not
		// added twice.
		if (onScanListener != null) {
			for (WeakReference<BelritraSDKOnScanListener> ref : mOnScanListeners) {
				if (ref.get() == onScanListener)
					return;
			}
			mOnScanListeners.add(new WeakReference<BelritraSDKOnScanListener>(onScanListener));
		}
	}
	
	private void removeOnScanListener(BelritraSDKOnScanListener onScanListener) {
		// Removes the first entry whose referent is the argument. Passing null removes the first
		// entry whose listener has already been collected.
		for (WeakReference<BelritraSDKOnScanListener> ref : mOnScanListeners) {
			if (ref.get() == onScanListener) {
				mOnScanListeners.remove(ref);
				break;
			}
		}
	}
	
	private void addProcessingListener(BelritraSDKProcessingListener processingListener) {
		// Same rules as addOnScanListener.
		if (processingListener != null) {
			for (WeakReference<BelritraSDKProcessingListener> ref : mProcessingListeners) {
				if (ref.get() == processingListener)
					return;
			}
			mProcessingListeners.add(new WeakReference<BelritraSDKProcessingListener>(processingListener));
		}
	}
	
	private void removeProcessingListener(BelritraSDKProcessingListener processingListener) {
		// Same rules as removeOnScanListener.
		for (WeakReference<BelritraSDKProcessingListener> ref : mProcessingListeners) {
			if (ref.get() == processingListener) {
				mProcessingListeners.remove(ref);
				break;
			}
		}
	}
	
	private void setDeviceName(String deviceName) {
		mBarcodeReader.setDeviceName(deviceName);
	}
	
	/**
	 * Resets the state of the native <code>BelritraSDKBarcodeReader</code>; the current settings are kept.
	 */
	private void resetEngine() {
		mBarcodeReader.resetEngine();
	}
	
	/**
	 * Sets the camera facing direction and restarts the camera if it changed.
	 * @param newOrientation The new facing direction (1 for front, otherwise back).
	 */
	private void setCameraFacing(int newOrientation) {
		// Any value other than 1 selects the back camera. The camera restarts only on an actual
		// change. Without a context, the new facing is stored but the running camera is not
		// restarted.
		CameraFacing newCameraFacing = CameraFacing.BACK;
		if (newOrientation == 1)
			newCameraFacing = CameraFacing.FRONT;
		if (newCameraFacing != mCamera.getCameraFacing()) {
			// Switch the camera and restart it.
			mCamera.setCameraFacing(newCameraFacing);
			Context cachedContext = mContext.get();
			if (cachedContext != null)
				mCamera.restart(cachedContext);
		}
	}
	
	private void focusAtPoint(PointF focusPoint) {
		mBarcodeReader.focusAtPoint(focusPoint.x, focusPoint.y);		
	}
	
	private void doSwitchTorchOn() {
		// Restart the camera with the specified torch mode.
		Context cachedContext = mContext.get();
		// Without a context, no restart happens and the torch state stays SWITCHING_ON or
		// SWITCHING_OFF.
		if (cachedContext != null)
			mCamera.restart(cachedContext);
	}
	
	private void setMaxNumberOfCodesPerFrame(int maxNumCodesPerFrame) {
		mBarcodeReader.setMaxNumberOfCodesPerFrame(maxNumCodesPerFrame);		
	}
	
	private void setScanningHotSpotHeight(float newHeight) {
		mScanSettings.setScanningHotSpotHeight(newHeight);
		setActiveScanningAreaAndHotSpot(mScanSettings);
	}
	
	private void setRestrictActiveScanningArea(boolean restrictActiveScanningArea) {
		mScanSettings.enableRestrictedAreaScanning(restrictActiveScanningArea);
		setActiveScanningAreaAndHotSpot(mScanSettings);
	}
	
	private void setCheckDefaultLocation(boolean checkDefaultLocation) {
		mBarcodeReader.setEnableCheckDefaultLocation(checkDefaultLocation);		
	}
	
	private void setForce2dRecognition(boolean force2dRecognition) {
		mBarcodeReader.force2dRecognition(force2dRecognition);		
	}
	
	/**
	 * Sets the MSI Plessey checksum type; values outside of 0 to 4 fall back to 1.
	 */
	public void setMsiPlesseyChecksumType(int msiPlesseyChecksumType) {		
		// Check checksum type index.
		if (msiPlesseyChecksumType < 0 || msiPlesseyChecksumType > 4)
			msiPlesseyChecksumType = 1;

		mBarcodeReader.setMsiPlesseyChecksumType(msiPlesseyChecksumType);		
	}
	
	private void setGlareCompensationEnabled(boolean highDensityGlareCompensation) {
		mBarcodeReader.setGlareCompensationEnabled(highDensityGlareCompensation);	
	}
	
	/**
	 * Unlike processFrame, this ignores mProcessFrames, sends no focus event, skips
	 * mProcessFrameCallback and never gives the buffer to the camera, since it did not come from
	 * it.
	 */
	private void processUserDefinedBuffer(byte[] userBuffer, int width, int height) {
		mBarcodeReader.processImage(userBuffer, userBuffer.length, width, height);
        // Keep session up to date.
        ArrayList<Code> codes = getFrameBarcodes();
        mScanSession.update(codes);
        // Record the frame time.
        mScanSession.setLastFrameTime(mBarcodeReader.getLastFrameTime());
        // Inform data feed and the like.
        informOnScanListeners();
        informProcessingListeners(userBuffer, width, height);
        if (mCaptureListener != null && mCaptureListener.get() != null)
        	mCaptureListener.get().didCaptureImage(userBuffer, width, height);
	}
	 
	/**
	 * Private implementation of the actual scan settings application.
	 * @param scanSettings The set of scan settings to update the current <code>BelritraSDKBarcodeReader</code>
	 *        instance with.
	 */
	private void applyScanSettings(BelritraSDKScanSettings scanSettings) {
		// Everything is switched off first, so symbologies missing from the settings end up
		// disabled instead of keeping their earlier state.
		disableAllSymbologies();
		
		// Enable all symbologies as specified.
		for (Symbology symbol : scanSettings.getEnabledSymbologies()) {
			enableSymbology(symbol, true);
		}
		
		// Update other properties like the allowed max number of codes to decode per frame.
		setMaxNumberOfCodesPerFrame(scanSettings.getMaxNumCodesPerFrame());
        setWorkingRange(scanSettings.getWorkingRange());
        setHotSpot(scanSettings.getScanningHotSpot());
        setRelativeZoom(scanSettings.getRelativeZoom());
		setColorInverted2dRecognitionEnabled(scanSettings.isColorInverted2dRecognitionEnabled());
		setMsiPlesseyChecksumType(scanSettings.getMsiPlesseyChecksumType());
		setMicroDataMatrixEnabled(scanSettings.isMicroDataMatrixEnabled());
		// Also force 2D detection if Micro Data Matrix is switched on.
	    setForce2dRecognition(scanSettings.is2dRecognitionForced() || scanSettings.isMicroDataMatrixEnabled());
		
		// Inform code session about caching settings.
		mScanSession.setCodeCachingDuration(scanSettings.getCodeCachingDuration());
		mScanSession.setCodeDuplicateFilter(scanSettings.getCodeDuplicateFilter());
		// Set resolution mode accordingly.
		boolean highDensityModeEnabled = scanSettings.isHighDensityModeEnabled();
		// This also drops queued frames and resets the camera buffers; see setHighResolutionMode.
		setHighResolutionMode(highDensityModeEnabled);		
		// Uses mScanSettings, which is the same object as scanSettings when called from
		// setScanSettings.
		setActiveScanningAreaAndHotSpot(mScanSettings);
		// Set device name if it was provided.
		if (scanSettings.getDeviceName() != null)
			setDeviceName(scanSettings.getDeviceName());
		
		// Set all internal (hidden) properties read from the settings object.
		applyHiddenScanSettings(scanSettings);
	}
	
	/**
	 * Private implementation to apply hidden settings.
	 * @param scanSettings Scan settings to grab hidden properties from.
	 */
	private void applyHiddenScanSettings(BelritraSDKScanSettings scanSettings) {		
		// Every key is optional, and an absent key leaves the reader's current value unchanged.
		// Values are cast to Boolean, so a value of another type throws ClassCastException.
		HashMap<String, Object> hiddenSettings = scanSettings.getProperties();
		
		// Check for the existence of all supported hidden properties.
		if (hiddenSettings.containsKey("blurryRecognition"))
			mBarcodeReader.setEnableBlurryRecognition((Boolean) hiddenSettings.get("blurryRecognition"));
		if (hiddenSettings.containsKey("sharpRecognition"))
			mBarcodeReader.setEnableSharpRecognition((Boolean) hiddenSettings.get("sharpRecognition"));
		if (hiddenSettings.containsKey("checkDefaultLocation"))
			mBarcodeReader.setEnableCheckDefaultLocation((Boolean) hiddenSettings.get("checkDefaultLocation"));
		if (hiddenSettings.containsKey("fedexMode"))
			mBarcodeReader.setFedexModeEnabled((Boolean) hiddenSettings.get("fedexMode"));
		if (hiddenSettings.containsKey("glareCompensation"))
			mBarcodeReader.setGlareCompensationEnabled((Boolean) hiddenSettings.get("glareCompensation"));
	}

	/**
	 * Checks the display rotation and updates the preview rotation if it changed, then schedules the next check.
	 * @note Legacy devices don't need to poll the orientation.
	 */
	private void checkOrientation() {
		// Each run queues the next one 20 ms later, about 50 checks per second, for as long as the
		// context is alive. Once the context is collected, the loop ends. mLastRotation starts at
		// -1, so the first check always applies the rotation.
		Context cachedContext = mContext.get();
		if (cachedContext != null) {
			int currentRotation = SbSystemUtils.getDisplayRotation(cachedContext);
			if (currentRotation != mLastRotation) {
				setPreviewRotation(currentRotation);
				mLastRotation = currentRotation;
			}
			// Queue a new message to check again after a short time.
			mHandler.sendEmptyMessageDelayed(EngineHandler.CHECK_ORIENTATION, 20);
		}
	}
	
	/**
	 * Sets the given preview rotation.
	 * @param rot The display rotation in degrees.
	 */
	private void setPreviewRotation(int rot) {
		// Legacy mode ignores rot and does not set the camera's display orientation.
		if (mIsLegacy) {
			// Fixed values on legacy devices.
			mBarcodeReader.setDefaultDetectorAngle(90);
			mBarcodeReader.setOrientation(1);

			// Update active areas.
			setActiveScanningAreaAndHotSpot(mScanSettings);
		}
		else {
			mCamera.setDisplayOrientation(rot);
			
			boolean useFront = mCamera.getCameraFacing() == CameraFacing.FRONT;

			// Map the display rotation to the reader's detector angle and orientation code.
			switch (rot) {
				// A rotation other than 0, 90, 180 or 270 only sets the camera's display
				// orientation and leaves the reader unchanged. At 90 and 270 the two orientation
				// codes swap for the front camera.
				case 0:
					mBarcodeReader.setDefaultDetectorAngle(0);
					mBarcodeReader.setOrientation(4);
					break;
				case 90: {
					mBarcodeReader.setDefaultDetectorAngle(90);
					mBarcodeReader.setOrientation(useFront ? 2 : 1);
					break;
				}
				case 180:
					mBarcodeReader.setDefaultDetectorAngle(0);
					mBarcodeReader.setOrientation(3);
					break;
				case 270: {
					mBarcodeReader.setDefaultDetectorAngle(90);
					mBarcodeReader.setOrientation(useFront ? 1 : 2);
					break;
				}
			}
			
			// Update active areas.
			setActiveScanningAreaAndHotSpot(mScanSettings);
		}
	}
	
	/**
	 * Private method to update the engine's active scanning area and current hotspot.
	 * @param scanSettings The scan settings objects with all current requested states.
	*/
	private void setActiveScanningAreaAndHotSpot(BelritraSDKScanSettings scanSettings) {
		// Get current display rotation.
		int rotation = 90;
	    // Without a context, 90 is assumed, which is the same value legacy mode forces below.
	    Context cachedContext = mContext.get();
	    if (cachedContext != null)
	    	rotation = SbSystemUtils.getDisplayRotation(cachedContext);
		
		PointF currentScanningHotSpot = scanSettings.getScanningHotSpot();
		
		if (mIsLegacy)
			rotation = 90;

		Matrix currentMatrix = new Matrix();
		// Area and hot spot are relative coordinates, so rotating by -rotation about (0.5, 0.5)
		// keeps them inside the unit square. At 90: hot spot (0.5, 0.25) becomes (0.25, 0.5), and
		// area left 0, top 0.4, right 1, bottom 0.6 becomes left 0.4, top 0, right 0.6, bottom 1.
		// At 0 the matrix is the identity.
		currentMatrix.postRotate(-rotation, 0.5f, 0.5f);
		
		// Add any other preview mirroring conventions to the transformation.
		boolean useFront = mCamera.getCameraFacing() == CameraFacing.FRONT;
		// The mirror is applied after the rotation, so with the front camera at 90 the hot spot
		// above ends at (0.75, 0.5).
		if (useFront) {
				// Mirror x-axis.
				currentMatrix.postScale(-1, 1, 0.5f, 0.5f);
		}
				
	    RectF activeScanningArea;
	    // Pick the scanning area for the display orientation (0: portrait index, 1: landscape index).
		if (rotation == 0 || rotation == 180) {
			activeScanningArea = scanSettings.getActiveScanningArea(0);
		}
		else {
			activeScanningArea = scanSettings.getActiveScanningArea(1);
		}
		
		// Apply matrix to active scanning area.
	    RectF activeScanningAreaMapped = new RectF();
	    currentMatrix.mapRect(activeScanningAreaMapped, activeScanningArea);
	    
	    // Apply matrix also to current hot spot position.
	    float[] currentHotSpotData = new float[2];
	    currentHotSpotData[0] = currentScanningHotSpot.x;
	    currentHotSpotData[1] = currentScanningHotSpot.y;
	    currentMatrix.mapPoints(currentHotSpotData);
	    
	    mBarcodeReader.setHotSpot(currentHotSpotData[0], currentHotSpotData[1]);
	    // The reader takes left, top, width, height, so the example area above is passed as 0.4,
	    // 0, 0.2, 1.
	    mBarcodeReader.setRelativeRestrictedArea(activeScanningAreaMapped.left, activeScanningAreaMapped.top,
	    		activeScanningAreaMapped.width(), activeScanningAreaMapped.height());
	}
	
	/**
	 * Starts the camera, retrying once after a short delay.
	 *
	 */
	private void startCamera() {
		// Start camera capture and preview.
		try {
			Context cachedContext = mContext.get();
			// If the context has been collected, the camera is not started and no error is
			// reported.
			if (cachedContext != null)
				mCamera.start(cachedContext);
		} catch (Exception e) {
			// Wait 500ms to let the camera release its resources.
			try {
				// Sleeps on the engine thread, so no command or frame is handled during these 500
				// ms. An interrupt only cuts the wait short; the retry still happens.
				Thread.sleep(500);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			// Retry accessing the camera.
			try {
				Context cachedContext = mContext.get();
				if (cachedContext != null)
					mCamera.start(cachedContext);
			} catch (Exception e1) {
				// Did not work again, so inform the user that the camera was not accessible.
				e1.printStackTrace();
				// Only the second failure is reported. The dialog is shown on the main thread
				// through the UI handler.
				mUIHandler.sendMessage(Message.obtain(mUIHandler, UIHandler.CAMERA_OPEN_FAILED));
			}
		}
	}
	
	/**
	 * Switches the reader and the camera to high-resolution mode.
	 * @param highDensityModeEnabled	Whether high-resolution processing should be switched on.
	 */
	private void setHighResolutionMode(boolean highDensityModeEnabled) {
		// Without a context, nothing changes in either the reader or the camera. This runs on the
		// engine thread, so queued frames are removed and buffers reset directly instead of
		// through a queued reset. Frames from before the switch are not decoded.
		Context cachedContext = mContext.get();
		if (cachedContext != null) {
			mBarcodeReader.setHighDensityModeEnabled(highDensityModeEnabled);
			mCamera.setHighResolutionMode(highDensityModeEnabled, cachedContext);
			mHandler.removeMessages(EngineHandler.PROCESS_FRAME);
			mCamera.resetCallbackBuffers();
		}
	}
	
	/**
	 * Returns the codes found in the last processed frame.
	 * @return The <code>ArrayList</code> of <code>Code</code> objects associated
	 * 		   to the last result of the recognition process.
	 */
	private ArrayList<Code> getFrameBarcodes() {
		ArrayList<Code> codeList = new ArrayList<Code>();
		// Each result is JSON text decoded with the platform default charset. A result that fails
		// to parse is logged and skipped, so the list can hold fewer codes than the reader
		// returned.
		for (byte[] encodedResult : mBarcodeReader.fetchResults()) {
			// Create Code object from the given byte array (which represents
			// a JSON string describing a code).
			try {
				Code codeResult = Code.createFromJSON(new String(encodedResult));
				codeList.add(codeResult);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return codeList;
	}

	/**
	 * Builds a focus event for the camera from the engine's focus area, range restriction and trigger codes.
	 */
	@SuppressLint("InlinedApi")
	private SbFocusEvent generateFocusEvent(Rect area, int rangeRestriction, int trigger) {
		SbFocusEvent focusEvent = new SbFocusEvent();
		focusEvent.area = area;
		// Codes outside 0 to 2 leave rangeRestriction at the SbFocusEvent default.
		switch (rangeRestriction) {
			case 0:
				focusEvent.rangeRestriction = SbFocusEvent.RangeRestriction.NEAR;
				break;
			case 1:
				focusEvent.rangeRestriction = SbFocusEvent.RangeRestriction.FAR;
				break;
			case 2:
				focusEvent.rangeRestriction = SbFocusEvent.RangeRestriction.NONE;
				break;
		}
		// Must run after the range switch, because the ON_AREA case reads rangeRestriction to
		// choose macro focus. Trigger 0, or a code outside 0 to 2, sets no mode.
		switch (trigger) {
			case 0:
				focusEvent.trigger = SbFocusEvent.Trigger.NONE;
				break;
			case 1:
				focusEvent.trigger = SbFocusEvent.Trigger.ON_AREA;
				// Prefer macro focus for near range if the camera supports it.
				if (mCamera.hasMacroMode() && focusEvent.rangeRestriction == SbFocusEvent.RangeRestriction.NEAR)
					focusEvent.mode = "macro";
				else
					focusEvent.mode = "auto";
				break;
			case 2:
				focusEvent.trigger = SbFocusEvent.Trigger.CONTINUOUS;
				focusEvent.mode = "continuous-picture";
				break;
		}
		return focusEvent;
	}

	private SbFocusEvent generateFocusEventFromEngine() {
		// The engine returns the focus rectangle as (left, top, width, height).
		int[] focusRect = mBarcodeReader.getFocusRect();
		// For example, (100, 50, 200, 80) becomes Rect(100, 50, 300, 130). getFocusRect must
		// return at least four values.
		Rect area = new Rect(focusRect[0], focusRect[1], focusRect[2] + focusRect[0], focusRect[3] + focusRect[1]);
		return generateFocusEvent(area, mBarcodeReader.getFocusRangeRestriction(), mBarcodeReader.getFocusTrigger());
	}

	/**
	 * Processes a camera frame, updates the scan session and informs all callbacks and listeners.
	 */
	private void processFrame(byte[] buffer) {
		if (mCamera == null)
			return;
		
		// A PAUSE or STOP may have been handled after this frame was queued. The buffer is then
		// returned unprocessed so the camera keeps enough callback buffers.
		if (!mProcessFrames) {
			mCamera.reuseCallbackBuffer(buffer);
			return;
		}
		
		updateLocation();
		
        // Pass frame data to processor.
        mBarcodeReader.processImage(buffer, buffer.length,
        					mCamera.getPreviewWidth(),
							mCamera.getPreviewHeight());

        // The reader's focus state after this frame drives the camera's autofocus before the
        // results are read.
        SbFocusEvent focusEvent = generateFocusEventFromEngine();
        mCamera.handleAutoFocusEvent(focusEvent);
        // Keep session up to date.
        ArrayList<Code> codes = getFrameBarcodes();
        mScanSession.update(codes);
        // Record the frame time.
        mScanSession.setLastFrameTime(mBarcodeReader.getLastFrameTime());
        // Invoke callback object action if non-null.
        if (mProcessFrameCallback != null)
        	mProcessFrameCallback.onFrameCompleted(mScanSession);
        // Inform data feed and the like.
        informOnScanListeners();
        // Still reached when an on-scan listener stopped or paused scanning, because
        // informOnScanListeners returning early does not end this method.
        informProcessingListeners(buffer, mCamera.getPreviewWidth(), mCamera.getPreviewHeight());
        // Listeners get the same array that is handed back to the camera below. They must not keep
        // it past the call, because later frames are written into it.
        if (mCaptureListener != null && mCaptureListener.get() != null)
        	mCaptureListener.get().didCaptureImage(buffer, mCamera.getPreviewWidth(), mCamera.getPreviewHeight());
        // Hand the buffer back to the camera.
        mCamera.reuseCallbackBuffer(buffer);
	}
	
	private void setRelativeZoom(float factor) {
		mCamera.setRelativeZoom(factor);
	}
	
	private void setAbsoluteZoom(int zoom) {
		mCamera.setAbsoluteZoom(zoom);
	}
	
	/**
	 * Enqueues a user-provided image buffer of the given size for processing.
	 */
	public void processImageAsync(byte[] data, int width, int height) {
		// Width goes in arg1 and height in arg2, as the PROCESS_USER_DEFINED_BUFFER case reads
		// them.
		mHandler.sendMessage(mHandler.obtainMessage(EngineHandler.PROCESS_USER_DEFINED_BUFFER, width, height, data));
	}
	
	private void informOnScanListeners() {
		if (!mOnScanListeners.isEmpty()) {
			// Listeners are only called when the session holds newly decoded codes. The list only
			// changes through queued messages on this thread, so a listener calling add or
			// remove...Async does not disturb this loop.
			if (mScanSession.hasNewlyDecodedCodes()) {
				for (WeakReference<BelritraSDKOnScanListener> ref : mOnScanListeners) {
					if (ref.get() != null) {
						BelritraSDKOnScanListener listener = ref.get();
						listener.didScan(mScanSession);
						// Check if the scanning has been stopped.
						if (handlePauseStopByUser()) {
							// Once a listener has requested a pause or stop, the remaining
							// listeners are skipped for this frame.
							return;
						}
					}
				}
			}
		}
	}
	
	private void informProcessingListeners(byte[] processedFrame, int width, int height) {
		if (!mProcessingListeners.isEmpty()) {
			for (WeakReference<BelritraSDKProcessingListener> ref : mProcessingListeners) {
				if (ref.get() != null) {
					ref.get().didProcess(processedFrame, width, height, mScanSession);
					// As with on-scan listeners, a pause or stop request skips the remaining
					// processing listeners.
					if (handlePauseStopByUser())
						return;
				}
			}
		}
	}
	
	/**
	 * Turns pause and stop requests made on the session into state changes on this thread. Stop
	 * wins over pause. Stop resets the whole session before stopping, while pause clears only the
	 * requests, after pausing. Returns true when either was handled.
	 */
	private boolean handlePauseStopByUser() {
		boolean handledState = false;

		if (mScanSession.hasUserRequestedStop()) {
			mScanSession.reset();
			handledState = true;
			changeScanState(ScanStateChange.STOP);
		}
		else if (mScanSession.hasUserRequestedPause()) {
			handledState = true;
			changeScanState(ScanStateChange.PAUSE);	
			mScanSession.resetUserRequests();
		}
		
		return handledState;
	}
	
	/**
	 * Response to a request to change the scan state.
	 * @param state Scan state requested externally.
	 */
	private void changeScanState(ScanStateChange state) {
		switch (state) {
			case STOP:
				doStopScanning();
				doCloseCamera();
				break;
			// The camera keeps running; its frames are handed straight back by the preview
			// callback and by processFrame.
			case PAUSE: {
				mProcessFrames = false;
				break;
			}
			case START: {
				doStartScanning();
				// The reader is reset only after the camera has been started.
				mBarcodeReader.resetEngine();
				break;
			}
			case RESUME: {
				mProcessFrames = true;
				mBarcodeReader.resetEngine();
				if (mOnScanListeners.isEmpty()) {
					// If there are no listeners to invalidate the current code session, do it here.
					mScanSession.reset();
				}
				break;
			}
		}
	}

	private void doCloseCamera() {
		mCamera.close();
	}
		
	/**
	 * Leaves 2D symbologies and the two- and five-digit add-ons untouched.
	 */
	private void enable1dRecognition(boolean enable) {
		mBarcodeReader.enableEan13Upc12(enable);
		mBarcodeReader.enableEan13Upc12(enable);
		mBarcodeReader.enableUpce(enable);
		mBarcodeReader.enableCode39(enable);
		mBarcodeReader.enableItf(enable);
		mBarcodeReader.enableEan128(enable);
		mBarcodeReader.enableCode93(enable);
		mBarcodeReader.enableMsiPlessey(enable);
		mBarcodeReader.enableGS1DataBar(enable);
		mBarcodeReader.enableGS1DataBarExpanded(enable);
		mBarcodeReader.enableCodabar(enable);
		mBarcodeReader.enableEan8(enable);
	}
	
	private void enable2dRecognition(boolean enable) {
		mBarcodeReader.setEnable2dRecognition(enable);	
	}
	
	private void enableSymbology(SymbologyEnableCommand command) {	
		enableSymbology(command.symbology, command.enable);
	}
	
	public void enableBlurryRecognition(boolean blurryRecognitionEnabled) {
		mBarcodeReader.setEnableBlurryRecognition(blurryRecognitionEnabled);
	}
	
	public void enableColorInverted2dRecognition(boolean colorInverted2dRecognitionEnabled) {
		mBarcodeReader.setInverseDetectionActive(colorInverted2dRecognitionEnabled);
	}

	public void enableSharpRecognition(boolean sharpRecognitionEnabled) {
		mBarcodeReader.setEnableSharpRecognition(sharpRecognitionEnabled);
	}

	/**
	 * Returns whether the camera currently has a torch.
	 * @return TRUE if the camera has a torch, false otherwise
	 */
	public boolean hasTorch() {
		return mCamera.hasTorch();
	}

	/**
	 * Returns the current state of the torch.
	 * @return The torch state.
	 */
	public TorchState getTorchState() {
		return mCamera.getTorchState();
	}

	/**
	 * Disables all symbologies for scanning.
	 */
	public void disableAllSymbologies() {
		mBarcodeReader.enableEan13Upc12(false);
		mBarcodeReader.enableEan13Upc12(false);
		mBarcodeReader.enableUpce(false);
		mBarcodeReader.enableCode39(false);
		mBarcodeReader.enablePdf417(false);
		mBarcodeReader.enableDataMatrix(false);
		mBarcodeReader.enableQR(false);
		mBarcodeReader.enableItf(false);
		mBarcodeReader.enableEan128(false);
		mBarcodeReader.enableCode93(false);
		mBarcodeReader.enableMsiPlessey(false);
		mBarcodeReader.enableGS1DataBar(false);
		mBarcodeReader.enableGS1DataBarExpanded(false);
		mBarcodeReader.enableCodabar(false);
		mBarcodeReader.enableEan8(false);
		mBarcodeReader.enableAztec(false);
		mBarcodeReader.enableEanUpc2(false);
		mBarcodeReader.enableEanUpc5(false);
	}
	
	/**
	 * Returns the license information string of the reader.
	 */
	public String getLicenseString() {
		return mBarcodeReader.getLicenseString();
	}
	
	private void setupAnalytics(EngineSetupParams initParams) {
		String packageURL = initParams.packageName;
		
		// Check if the device ID has reasonable length.
		if (initParams.deviceId == null || initParams.deviceId.length() < 16) {
			// The replacement is written into initParams itself, so the caller's object sees the
			// changed deviceId.
			initParams.deviceId = "0000000000000000";
		}
		// Set up the device IDs.
	    mBarcodeReader.setLegacyDeviceId(initParams.deviceId);
	    mBarcodeReader.setDeviceId(initParams.deviceId);
	    
	    // Set the device model.
	    mBarcodeReader.setDeviceModel(Build.MODEL);
	    
	    // Set the platform.
	    mBarcodeReader.setPlatform("android");
	    
	    // Set the platform version.
	    mBarcodeReader.setPlatformVersion(Build.VERSION.RELEASE);
	    
	    // Set the framework name if we use a framework.
	    mBarcodeReader.setUsedFramework(BelritraSDKGlobals.usedFramework);
	    
	    mBarcodeReader.setupLicenseInformation(initParams.appKey, packageURL);
	}
	
	/**
	 * Runs on the engine thread for INITIALIZE. Most other handlers depend on state set here:
	 * mContext, mBarcodeReader, mDeviceProfile and mScanSettings. Only on-scan listeners are
	 * cleared; processing listeners added earlier survive re-initialization.
	 */
	private void initializeReader(EngineSetupParams initParams) {
		// Cache relevant settings. It is necessary to keep a reference to the
		// context, since the display rotation could change at any time.
		mContext = initParams.context;
		mPreviewSurface = null;
		// Init the callback arrays here.
		mOnScanListeners.clear();
		// Init the capture listener.
		mCaptureListener = null;
		// Init the last rotation tracker.
		mLastRotation = -1;
		// Preset process frame callback to null.
		mProcessFrameCallback = null;
		// Register an internal listener to get information on camera events.
		mCamera.addListener(mCameraEventListener);
		// Initialize the sandbox with the current device profile and the preview
		// callback (called once for every frame).
		mCamera.initialize(initParams.deviceProfile, mPreviewCallback);
		// Switch off the torch if it was active previously.
		mCamera.setTorchState(TorchState.OFF);
		// Use the back camera unless the scan settings prefer the front camera (1).
		CameraFacing finalCameraFacingDir = CameraFacing.BACK;
		// initParams.scanSettings must not be null, since it is dereferenced here and later stored
		// as mScanSettings. Any preference other than 1 selects the back camera.
		int cameraFacingPreference = initParams.scanSettings.getCameraFacingPreference();
		if (cameraFacingPreference == 1)
			finalCameraFacingDir = CameraFacing.FRONT;
		mCamera.setCameraFacing(finalCameraFacingDir);
	
		mDeviceProfile = initParams.deviceProfile;
		mIsLegacy = initParams.isLegacy;
		// The library, the reader and the license setup happen only on the first initialization;
		// later calls keep the existing reader. This must precede setScanSettings below, which
		// configures mBarcodeReader and relies on mContext and mIsLegacy set above.
		if (mBarcodeReader == null) {
			// Load the shared library and create the reader only once.
			System.loadLibrary(BELRITRA_SDK_SHARED_LIBRARY_NAME);
			
			mBarcodeReader = new BelritraSDKBarcodeReader();
			mBarcodeReader.initialize(initParams.workingDirectory);
	
			setupAnalytics(initParams);
		}
		
		// Apply current scan settings (specified in initParams).
		setScanSettings(initParams.scanSettings);
	}
	
	/**
	 * EAN13 and UPC12 share one reader switch, so enabling or disabling either affects both.
	 * Symbologies not listed are ignored, and a null symbology throws NullPointerException at the
	 * switch.
	 */
	public void enableSymbology(BelritraSDK.Symbology symbology, boolean enabled) {

		switch(symbology) {
			case EAN13:
				mBarcodeReader.enableEan13Upc12(enabled);
				break;
			case UPC12:
				mBarcodeReader.enableEan13Upc12(enabled);
				break;
			case UPCE:
				mBarcodeReader.enableUpce(enabled);
				break;
			case CODE39:
				mBarcodeReader.enableCode39(enabled);
				break;
			case PDF417:
				mBarcodeReader.enablePdf417(enabled);
				break;
			case DATAMATRIX:
				mBarcodeReader.enableDataMatrix(enabled);
				break;
			case QR:
				mBarcodeReader.enableQR(enabled);
				break;
			case ITF:
				mBarcodeReader.enableItf(enabled);
				break;
			case CODE128:
				mBarcodeReader.enableEan128(enabled);
				break;
			case CODE93:
				mBarcodeReader.enableCode93(enabled);
				break;
			case MSI_PLESSEY:
				mBarcodeReader.enableMsiPlessey(enabled);
				break;
			case GS1_DATABAR:
				mBarcodeReader.enableGS1DataBar(enabled);
				break;
			case GS1_DATABAR_EXPANDED:
				mBarcodeReader.enableGS1DataBarExpanded(enabled);
				break;
			case CODABAR:
				mBarcodeReader.enableCodabar(enabled);
				break;
			case EAN8:
				mBarcodeReader.enableEan8(enabled);
				break;
			case AZTEC:
				mBarcodeReader.enableAztec(enabled);
				break;
			case FIVE_DIGIT_ADD_ON:
				mBarcodeReader.enableEanUpc5(enabled);
				break;
			case TWO_DIGIT_ADD_ON:
				mBarcodeReader.enableEanUpc2(enabled);
				break;
		}
	
	}
	
	/**
	 * Gets the direction the camera is facing (1 for front, 0 for back).
	 */
	public int getCameraFacingDirection() {
		// setCameraFacing reads 1 as front and any other value as back, so this value can be
		// passed straight back to it.
		if (mCamera.getCameraFacing() == CameraFacing.FRONT)
			return 1;
		else
			return 0;
	}
	
	/**
	 * Returns whether frames are currently being processed.
	 */
	public boolean isScanning() {
		// PAUSE clears this while the camera keeps running, so false does not mean the camera is
		// closed.
		return mProcessFrames;
	}
	
	private void updateLocation() {
		// Update location if the engine is allowed to do so.
		if (mLocationGathering == LocationGathering.NO)
			return;
		// Poll every 10 seconds and only if a context is available.
		long currentTime = System.currentTimeMillis();
		// mLastLocationPoll starts at 0, so the first frame polls. The time is recorded only after
		// a poll with a context, so without one every frame tries again. This uses wall-clock
		// time: if the clock moves back, polling stops until it is 10 s past the recorded time.
		if (currentTime - mLastLocationPoll > 10000) {
			Context cachedContext = mContext.get();
			if (cachedContext != null) {
				Location lastKnown = LocationHub.getInstance().getLastKnownLocation(cachedContext);
				setScanLocation(lastKnown);
				mLastLocationPoll = currentTime;
			}
		}
	}
	
	/**
	 * Sets the location for current scans if provided.
	 * @param location Location to set or null if no location is available.
	 */
	private void setScanLocation(Location location) {
		if (mLocationGathering == LocationGathering.IF_AVAILABLE) {
			// A null location leaves the previously set scan location in place.
			if (location != null)
				mBarcodeReader.setScanLocation(location);
		}
	}
	
	/**
	 * Returns the current camera's device profile.
	 * @return The <code>SbDeviceProfile</code> instance of the currently used camera.
	 */
	public SbDeviceProfile getDeviceProfile() {
		return mDeviceProfile;
	}
	
	/**
	 * Returns whether the engine runs in legacy mode.
	 * @return Whether the engine runs in legacy mode.
	 */
	public boolean isLegacy() {
		return mIsLegacy;
	}
}
