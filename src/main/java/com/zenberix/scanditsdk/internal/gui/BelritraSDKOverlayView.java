/*
 * Draws scanning feedback over a camera preview and passes engine events on to app listeners.
 * Engine callbacks (frameCompleted, didInitializeCamera, didCloseCamera) only post messages to a
 * Handler created in the constructor, which is bound to the Looper of the thread that builds the
 * view. That handler then moves the barcode indicator, notifies listeners of decoded codes and
 * rebuilds the preview-to-view transform when the preview size or mirroring changes. Two matrices
 * are kept as inverses of each other: one places the indicator from normalized preview coordinates
 * into view pixels, the other maps touches back for autofocus. Setters store configuration and
 * invalidate, and dispatchDraw recomputes button visibility and placement on every pass.
 */
package com.zenberix.scanditsdk.internal.gui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zenberix.scanditsdk.interfaces.BelritraSDKCode;
import com.zenberix.scanditsdk.interfaces.BelritraSDKListener;
import com.zenberix.scanditsdk.interfaces.BelritraSDKOverlay;
import com.zenberix.scanditsdk.interfaces.BelritraSDKSearchBarListener;
import com.zenberix.scanditsdk.internal.Code;
import com.zenberix.scanditsdk.internal.EngineThread;
import com.zenberix.scanditsdk.internal.ScanSession;
import com.zenberix.scanditsdk.internal.gui.view.BelritraSDKCameraButton;
import com.zenberix.scanditsdk.internal.gui.view.BelritraSDKLogo;
import com.zenberix.scanditsdk.internal.gui.view.BelritraSDKSearchBar;
import com.zenberix.scanditsdk.internal.gui.view.BelritraSDKTorchButton;
import com.belritra.base.camera.SbCamera;
import com.belritra.base.camera.SbCameraListener;
import com.belritra.base.camera.SbDeviceProfile;
import com.belritra.base.geometry.SbRectangle;
import com.belritra.base.system.SbSystemUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The overlay drawn on top of the camera image while scanning barcodes. The
 * BelritraSDKOverlayView is responsible for drawing its children, e.g. the
 * viewfinder, the barcode indicator, the logo, the torch button, the camera
 * switch button and the optional search bar. Touch events initiate an
 * autofocus at the touched point. <b>Note:</b> This implementation is <b>not
 * thread safe</b> except for the frameCompleted-method! Therefore all calls to
 * the methods of this class must happen on the main thread.
 */
@SuppressLint("ViewConstructor")
public final class BelritraSDKOverlayView extends RelativeLayout implements
		BelritraSDKOverlay, SbCameraListener {

	/**
	 * Holds the view through a WeakReference so queued or delayed messages do not keep a detached
	 * overlay reachable; each message kind below is a distinct what value.
	 */
	private static final class BarcodeOverlayMessageHandler extends Handler {
		static final int HIDE_BARCODE_INDICATOR = 1;
		static final int DID_SCAN_BARCODE = 2;
		static final int INITIALIZED_CAMERA = 3;
		static final int CLOSED_CAMERA = 4;
		static final int CLEAR_SEARCH_BAR = 5;
		static final int FRAME_COMPLETED = 0;
		WeakReference<BelritraSDKOverlayView> mView;

		BarcodeOverlayMessageHandler(BelritraSDKOverlayView view) {
			mView = new WeakReference<BelritraSDKOverlayView>(view);
		}

		/**
		 * Reached from the delayed timer started in updateIndicator and from resetGUI. It hides
		 * the indicator, restores the viewfinder to the user's visibility choice and resets its
		 * border to the not-decoded colour (argument false).
		 */
		private void hideBarcodeIndicator() {
			BelritraSDKOverlayView view = mView.get();
			view.mIndicator.setVisible(false);
			view.mViewFinder.setVisible(view.mViewfinderVisible);
			view.mViewFinder.setBorderColor(view.mViewFinderUserSettings
					.getViewFinderColor(false));
			view.invalidate();
		}

		@Override
		public void handleMessage(Message msg) {
			// in worst case, the weak reference is null and we won't act
			BelritraSDKOverlayView view = mView.get();
			if (view == null) {
				return;
			}

			switch (msg.what) {
			// arg1 and arg2 carry the preview width and height and obj the best code, possibly
			// null. The transform is rebuilt only on a size change, for example the first 1280x720
			// frame against the stored 0x0.
			case FRAME_COMPLETED: {
				if (msg.arg1 != view.mPreviewWidth
						|| msg.arg2 != view.mPreviewHeight) {
					view.mPreviewWidth = msg.arg1;
					view.mPreviewHeight = msg.arg2;
					view.updateTransform(
							SbSystemUtils.getDisplayRotation(view.getContext()),
							view.getWidth(), view.getHeight(),
							view.mPreviewWidth, view.mPreviewHeight);
				}
				view.updateIndicator((Code) msg.obj);
				break;
			}

			case HIDE_BARCODE_INDICATOR: {
				hideBarcodeIndicator();
				break;
			}

			// obj is the list from getNewlyDecodedCodes, which frameCompleted only posts when it
			// is non-empty; only the first code of that list is reported to each listener.
			case DID_SCAN_BARCODE: {
				@SuppressWarnings("unchecked")
				Code code = ((List<Code>) msg.obj).get(0);
				for (BelritraSDKListener listener : view.mListeners) {
					listener.didScanBarcode(code.getData(),
							code.getSymbologyString());
				}
				break;
			}

			case INITIALIZED_CAMERA: {
				showTestLicenseBanner(view);
				view.mCameraButton.setEnabled(true);

				// Facing direction 1 is treated as mirrored. The transform is rebuilt with the
				// texture size from didInitializeCamera only when the mirror state flips;
				// mPreviewWidth and mPreviewHeight are not updated here, so the next frame of a
				// different size rebuilds it again.
				boolean cameraIsMirrored = view.mEngineThread
						.getCameraFacingDirection() == 1;
				if (cameraIsMirrored != view.mMirrorCoordinates) {
					view.mMirrorCoordinates = cameraIsMirrored;
					view.updateTransform(
							SbSystemUtils.getDisplayRotation(view.getContext()),
							view.getWidth(), view.getHeight(), msg.arg1,
							msg.arg2);
				}
				view.invalidate();
				break;
			}

			case CLOSED_CAMERA:
				view.invalidate();
				break;

			case CLEAR_SEARCH_BAR:
				if (view.mSearchBar != null) {
					view.mSearchBar.clear();
				}
				break;
			}
		}
	}

	/**
	 * Toggles the facing direction between 1 and 0 and disables the button until the
	 * INITIALIZED_CAMERA message enables it again, so a second tap cannot start another switch
	 * while one is pending.
	 */
	private final class CameraSwitchButtonListener implements
			View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (mEngineThread.getCameraFacingDirection() == 1) {
				mCameraButton.setEnabled(false);
				mEngineThread
						.setCameraFacingDirectionAsync(0);
			} else {
				mCameraButton.setEnabled(false);
				mEngineThread
						.setCameraFacingDirectionAsync(1);
			}
		}
	}

	private final class TorchSwitchButtonListener implements
			View.OnClickListener {
		@Override
		public void onClick(View v) {
			// The button icon changes at once, before the asynchronous torch request; torch states
			// other than OFF and ON leave both the button and the torch unchanged.
			if (mEngineThread.getTorchState() == SbCamera.TorchState.OFF) {
				mTorchButton.switchOn();
				mEngineThread.switchTorchOnAsync(true);
			} else if (mEngineThread.getTorchState() == SbCamera.TorchState.ON) {
				mTorchButton.switchOff();
				mEngineThread.switchTorchOnAsync(false);
			}
		}
	}

	private final ViewFinderUserSettings mViewFinderUserSettings;
	private final BelritraSDKTorchButton mTorchButton;
	private final BelritraSDKCameraButton mCameraButton;
	private final BelritraSDKLogo mLogo;
	private final ViewFinder mViewFinder;
	private BelritraSDKSearchBar mSearchBar = null;

	// forwards UI updates to the main thread
	Handler mHandler = null;
	/**
	 * Shared with the engine side: every camera, torch and autofocus request goes through it, and
	 * its getters are read on each draw.
	 */
	EngineThread mEngineThread = null;

	private ArrayList<BelritraSDKSearchBarListener> mSearchBarListeners = new ArrayList<BelritraSDKSearchBarListener>();

	// decoded feedback
	private BarcodeIndicator mIndicator = null;
	/**
	 * True while the active camera is the mirrored one; it decides whether both transforms include
	 * a horizontal flip.
	 */
	private boolean mMirrorCoordinates = false;
	/**
	 * Maps preview pixels to view pixels and is applied to the canvas only while the indicator is
	 * drawn; mViewToLandscapeTransform is its inverse, up to the unit square.
	 */
	private Matrix mLandscapeToViewTransform = new Matrix();
	private Matrix mViewToLandscapeTransform = new Matrix();
	/**
	 * Last preview size reported by a frame; the zero start values make updateTransform leave both
	 * matrices as identity until the first frame arrives.
	 */
	private int mPreviewWidth = 0;
	private int mPreviewHeight = 0;
	/**
	 * Starts false, so while it stays false only decoded codes reach the drawing branch of
	 * updateIndicator.
	 */
	private boolean mShowPresumedBarcodeLocation = false;
	private boolean mIsLegacy = false;
	/**
	 * The user's viewfinder choice; updateIndicator and hideBarcodeIndicator both check it before
	 * showing anything.
	 */
	private boolean mViewfinderVisible = true;

	private SbDeviceProfile mDeviceProfile = null;
	/* feedback sounds and vibration */
	private ScanFeedback mScanFeedback = null;
	/* listener interfacing bridge layer */
	private ArrayList<BelritraSDKListener> mListeners = new ArrayList<BelritraSDKListener>();

	/**
	 * Constructor retrieving the EngineThread object that needs to coordinates
	 * between this UI class and the underlying native processing.
	 * 
	 * @param engineThread
	 *            an instance of the EngineThread
	 */
	public BelritraSDKOverlayView(Context context, EngineThread engineThread,
			SbDeviceProfile deviceProfile, boolean isLegacy) {
		// The handler is created before the view registers as a camera listener, because the
		// camera callbacks post to mHandler.
		super(context);

		mHandler = new BarcodeOverlayMessageHandler(this);
		this.mEngineThread = engineThread;
		this.mIsLegacy = isLegacy;

		this.mDeviceProfile = deviceProfile;

		mLogo = new BelritraSDKLogo(context, mIsLegacy,
				mDeviceProfile.isTablet());
		mIndicator = new BarcodeIndicator(context);
		mViewFinder = new ViewFinder(context);
		mViewFinderUserSettings = new ViewFinderUserSettings();
		mIndicator.setVisible(false);

		mEngineThread.addCameraListenerAsync(this);

		mTorchButton = new BelritraSDKTorchButton(context, mIsLegacy);
		mTorchButton.setOnClickListener(new TorchSwitchButtonListener());
		addView(mTorchButton);

		mCameraButton = new BelritraSDKCameraButton(context, mIsLegacy);
		mCameraButton.setOnClickListener(new CameraSwitchButtonListener());
		addView(mCameraButton);

		// A ViewGroup skips onDraw by default; without this the logo, viewfinder and indicator
		// drawn there would never appear.
		setWillNotDraw(false);
		mScanFeedback = new ScanFeedback(context);
	}

	/**
	 * Only reachable through the search bar's click listener, so mSearchBar is set here; both
	 * listener lists receive the same current text.
	 */
	private void onSearchClicked() {
		for (BelritraSDKListener listener : mListeners) {
			listener.didManualSearch(mSearchBar.getText());
		}
		for (BelritraSDKSearchBarListener listener : mSearchBarListeners) {
			listener.didEnter(mSearchBar.getText());
		}
	}

	/**
	 * Setting 1 shows the button on tablets only, 2 always, and any other value never; the device
	 * must also have both cameras. Example: setting 1 on a phone with both cameras gives false.
	 */
	private boolean shouldDisplayCameraSwitchButton() {
		boolean visibleBySetting = false;
		if (mCameraButton.getVisibilityIfAvailable() == 1) {
			visibleBySetting = mDeviceProfile.isTablet();
		} else if (mCameraButton.getVisibilityIfAvailable() == 2) {
			visibleBySetting = true;
		}

		boolean hasBothCameras = mDeviceProfile.hasBackCamera()
				&& mDeviceProfile.hasFrontCamera();

		return visibleBySetting && hasBothCameras;
	}

	/**
	 * The engine must report a torch and the app must not have turned the button off through
	 * setTorchEnabled.
	 */
	private boolean shouldDisplayTorchOnOffButton() {
		return mEngineThread.hasTorch() && mTorchButton.isVisibleIfTorchAvailable();
	}

	/**
	 * Static because it is called from the handler with the view it resolved from the weak
	 * reference; the toast appears once per camera initialization whenever the license string
	 * equals "Test".
	 */
	private static void showTestLicenseBanner(BelritraSDKOverlayView view) {
		if (view.mEngineThread != null) {
			if (view.mEngineThread.getLicenseString().equals("Test")) {
				Toast.makeText(view.getContext(),
						"Belritra SDK test license. Requires internet access.",
						Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * A null code, which the session yields when there is no best code, changes nothing and leaves
	 * any running hide timer alone.
	 */
	private void updateIndicator(Code code) {
		if (code == null) {
			return;
		}

		// Success feedback runs for every decoded code, even when the viewfinder is hidden and
		// nothing is drawn.
		if (code.isDecoded()) {
			mScanFeedback.handleSuccessfulScan();
		}

		boolean drawViewfinder = (code.isDecoded() || mShowPresumedBarcodeLocation);
		if (drawViewfinder && mViewfinderVisible) {
			// The indicator replaces the viewfinder and is placed with the code's size, centre and
			// negated angle in preview pixels; onDraw maps those values to the screen through
			// mLandscapeToViewTransform.
			if (code.isNearlyRecognized() || code.isDecoded()) {
				mViewFinder.setVisible(false);
				mIndicator.setVisible(true);
				mIndicator.setRotation(-(float) code.getAngle());
				mIndicator.setSize(code.getSize().x, code.getSize().y);
				mIndicator.setLocation(code.getCenter().x, code.getCenter().y);
				mIndicator.setBorderColor(mViewFinderUserSettings
						.getViewFinderColor(true));
			} else {
				mViewFinder.setVisible(true);
				mIndicator.setVisible(false);
				mViewFinder.setBorderColor(mViewFinderUserSettings
						.getViewFinderColor(true));
			}

			invalidate();
			// Restarting the timer on every update means the indicator hides 1000 ms after the
			// last frame that showed it, not after the first.
			mHandler.removeMessages(BarcodeOverlayMessageHandler.HIDE_BARCODE_INDICATOR);
			mHandler.sendEmptyMessageDelayed(BarcodeOverlayMessageHandler.HIDE_BARCODE_INDICATOR, 1000);
		}
	}

	/**
	 * The forward matrix scales the preview to the unit square, flips it about the centre if
	 * mirrored, rotates it by the display rotation about the centre and scales it to the view.
	 * Example: preview 1280x720, rotation 90, view 1080x1920 maps (1280,0) to (1,0), then to
	 * (1,1), then to (1080,1920).
	 */
	private void updateTransform(int rotation, int width, int height,
			int previewWidth, int previewHeight) {
		mLandscapeToViewTransform.reset();
		mViewToLandscapeTransform.reset();
		// With no preview size yet both matrices stay identity, which avoids dividing by zero in
		// the scale below.
		if (previewWidth == 0 || previewHeight == 0) {
			return;
		}

		mLandscapeToViewTransform.postScale(1f / previewWidth, 1f
				/ previewHeight);

		// make the preview coordinates match the camera preview on the
		// screen
		if (mMirrorCoordinates) {
			mLandscapeToViewTransform.postScale(-1f, 1f, 0.5f, 0.5f);
		}
		mLandscapeToViewTransform.postRotate(rotation, 0.5f, 0.5f);

		mLandscapeToViewTransform.postScale(width, height);

		// transform in the other direction (screen to recognition coordinates)
		mViewToLandscapeTransform.postScale(1f / width, 1f / height);
		// The inverse runs the steps in reverse order, so it ends in unit-square coordinates and
		// not preview pixels; the mirror flip is its own inverse and is applied last.
		mViewToLandscapeTransform.postRotate(360 - rotation, 0.5f, 0.5f);
		if (mMirrorCoordinates) {
			mViewToLandscapeTransform.postScale(-1f, 1f, 0.5f, 0.5f);
		}
	}

	/**
	 * Null and already registered listeners are ignored, so each listener hears every event once.
	 */
	@Override
	public void addListener(BelritraSDKListener listener) {
		if (listener != null && !mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	/**
	 * Appends as given; a listener added twice is notified twice by onSearchClicked.
	 */
	@Override
	public void addSearchBarListener(BelritraSDKSearchBarListener listener) {
		mSearchBarListeners.add(listener);
	}

	@Override
	public void didCloseCamera() {
		// The camera callback only posts, so the redraw happens on the handler's thread.
		mHandler.sendEmptyMessage(BarcodeOverlayMessageHandler.CLOSED_CAMERA);
	}

	@Override
	public void didInitializeCamera(SbCamera.CameraFacing cameraFacing,
			int textureWidth, int textureHeight) {
		// The texture size travels in arg1 and arg2 and is used only if the mirror state changes.
		mHandler.sendMessage(mHandler.obtainMessage(
				BarcodeOverlayMessageHandler.INITIALIZED_CAMERA, textureWidth,
				textureHeight));
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Button visibility, the torch state and placement are recomputed on every draw pass, so
		// changes made elsewhere take effect on the next invalidate; placement receives the search
		// bar height, or 0 when no bar exists.
		super.dispatchDraw(canvas);
		mTorchButton
				.setVisibility((shouldDisplayTorchOnOffButton()) ? VISIBLE
						: GONE);
		mCameraButton
				.setVisibility((shouldDisplayCameraSwitchButton()) ? VISIBLE
						: GONE);
		
		int searchBarHeight = 0;
		if(mSearchBar != null)
			searchBarHeight = mSearchBar.getHeight();
		
		mTorchButton.updateEnabled(mEngineThread.getTorchState());
		mTorchButton.adjustPlacement(getWidth(), getHeight(), searchBarHeight);
		mCameraButton.adjustPlacement(getWidth(), getHeight(), searchBarHeight);
	}

	@Override
	public void drawViewfinder(boolean bool) {
		// Sets the viewfinder and the indicator to the same visibility; while it is false,
		// updateIndicator draws nothing new.
		mViewfinderVisible = bool;
		mViewFinder.setVisible(mViewfinderVisible);
		mIndicator.setVisible(mViewfinderVisible);
		invalidate();
	}

	@Override
	public void drawViewfinderTextHook(boolean drawHook) {
		// Has no effect beyond the warning log.
		Log.w("BelritraSDK", "The function 'drawViewfinderTextHook' is deprecated and has no functionality anymore.");
	}

	/**
	 * Called by the EngineThread to indicate that scanning results are
	 * present. This implementation then forwards those to the main thread on
	 * which there is a handler implementation processing this event.
	 * 
	 * @param session
	 *            the current scan session containing the scanning results, i.e.
	 *            codes recognized in this frame
	 */
	public void frameCompleted(final ScanSession session) {
		// Runs on the engine thread and only reads the session and posts. DID_SCAN_BARCODE is
		// posted before FRAME_COMPLETED, so listeners hear a decode before the indicator moves.
		// FRAME_COMPLETED is sent for every frame, even without a code, so a change in preview
		// size is noticed.
		List<BelritraSDKCode> codes = session.getNewlyDecodedCodes();
		if (!codes.isEmpty()) {
			mHandler.sendMessage(mHandler.obtainMessage(
					BarcodeOverlayMessageHandler.DID_SCAN_BARCODE, codes));
		}
		Code code = session.getBestNewCode();

		Message msg = mHandler.obtainMessage(BarcodeOverlayMessageHandler.FRAME_COMPLETED,
				session.getPreviewWidth(), session.getPreviewHeight(), code);
		mHandler.sendMessage(msg);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The logo and viewfinder are drawn in view pixels; only the indicator is drawn under the
		// preview transform, and save and restore keep that transform from reaching anything drawn
		// later.
		mLogo.draw(getContext(), canvas, mViewFinder, getHeight());
		mViewFinder.draw(canvas);
		canvas.save();
		canvas.concat(mLandscapeToViewTransform);
		mIndicator.draw(canvas);
		canvas.restore();
	}

	/**
	 * The viewfinder size and centre are fractions of the view; for example w=1080 with a width
	 * fraction of 0.8 gives 864 pixels. The transform is rebuilt for the new view size with the
	 * last known preview size.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		int rotation = SbSystemUtils.getDisplayRotation(getContext());
		PointF viewfinderSize = mViewFinderUserSettings.getViewFinderSize(rotation, mIsLegacy);
		PointF viewfinderCenter = mViewFinderUserSettings.getViewFinderCenter();
		mViewFinder.setSize((int) (w * viewfinderSize.x), (int) (h * viewfinderSize.y));
		mViewFinder.setLocation((int) (w * viewfinderCenter.x), (int) (h * viewfinderCenter.y));
		updateTransform(rotation, w, h, mPreviewWidth, mPreviewHeight);
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The touch is mapped back to normalized preview coordinates before the autofocus request;
		// every event passed here, moves included, issues a request.
		float[] points = { event.getX(), event.getY() };
		mViewToLandscapeTransform.mapPoints(points);
		mEngineThread.autoFocusAtPointAsync(new PointF(points[0], points[1]));
		return super.onTouchEvent(event);
	}

	@Override
	public void removeAllListenes() {
		mListeners.clear();
	}

	@Override
	public void removeListener(BelritraSDKListener listener) {
		mListeners.remove(listener);
	}

	@Override
	public void resetGUI() {
		// HIDE_BARCODE_INDICATOR is sent without delay so the indicator goes away at once. Both
		// messages run on the main thread, in this order.
		mHandler.sendEmptyMessage(BarcodeOverlayMessageHandler.HIDE_BARCODE_INDICATOR);
		mHandler.sendEmptyMessage(BarcodeOverlayMessageHandler.CLEAR_SEARCH_BAR);
	}

	@Override
	public void setBeepEnabled(boolean enabled) {
		mScanFeedback.setBeepEnabled(enabled);
	}
	
	@Override
	public void setCameraSwitchButtonPosition(float x, float y, int width, int height) {
		// The rectangle is stored on the button and applied by adjustPlacement in the next
		// dispatchDraw.
		mCameraButton.setRect(new SbRectangle(x, y, width, height));
	}
	
	@Override
	public void setCameraSwitchImage(Bitmap bitmap, Bitmap highlightedBitmap) {
		// The button bitmaps are keyed by the state names "normal" and "pressed".
		mCameraButton.setBitmapForState("normal", bitmap);
		mCameraButton.setBitmapForState("pressed", highlightedBitmap);
	}

	@Override
	public void setCameraSwitchVisibility(int visibility) {
		// The value is the code read by shouldDisplayCameraSwitchButton; invalidate makes
		// dispatchDraw apply it.
		mCameraButton.setVisibilityIfAvailable(visibility);
		invalidate();
	}

	@Override
	public void setInfoBannerY(float yPercent) {
		Log.w("BelritraSDK", "The method 'setInfoBannerY' is deprecated and has no functionality anymore. You can safely remove it from your app");
	}

	@Override
	public void setLeftButtonCaption(String caption) {
		Log.w("BelritraSDK", "The function 'setLeftButtonCaption' is deprecated and has no functionality anymore.");
	}

	@Override
	public void setLeftButtonCaptionWhenKeypadVisible(String caption) {
		Log.w("BelritraSDK", "The function 'setLeftButtonCaptionWhenKeypadVisible' is deprecated and has no functionality anymore.");
	}

	@Override
	public void setLogoOffsets(int portraitX, int portraitY, int landscapeX,
			int landscapeY) {
		// Separate offsets are kept for each orientation and passed to the logo, which draws them
		// in onDraw.
		mLogo.setOffsetPortrait(new Point(portraitX, portraitY));
		mLogo.setOffsetLandscape(new Point(landscapeX, landscapeY));
	}

	@Override
	public void setRightButtonCaption(String caption) {
		Log.w("BelritraSDK", "The function 'setRightButtonCaption' is deprecated and has no functionality anymore.");
	}

	@Override
	public void setRightButtonCaptionWhenKeypadVisible(String caption) {
		Log.w("BelritraSDK", "The function 'setRightButtonCaptionWhenKeypadVisible' is deprecated and has no functionality anymore.");
	}

	@Override
	public void setSearchBarKeyboardType(int keyboardType) {
		// Has no effect until showSearchBar(true) has created the bar, and is not reapplied to a
		// later bar.
		if (mSearchBar != null) {
			mSearchBar.setInputType(keyboardType);
		}
	}

	@Override
	public void setSearchBarPlaceholderText(String text) {
		if (mSearchBar != null) {
			mSearchBar.setHint(text);
		}
	}

	@Override
	public void setTextForBarcodeDecodingInProgress(String text) {
		Log.w("BelritraSDK", "The function 'setTextForBarcodeDecodingInProgress' is deprecated and has no functionality anymore.");
	}

	@Override
	public void setTextForBarcodePresenceDetected(String text) {
		Log.w("BelritraSDK", "The function 'setTextForBarcodePresenceDetected' is deprecated and has no functionality anymore.");
	}

	@Override
	public void setTextForInitialScanScreenState(String text) {
		Log.w("BelritraSDK", "The function 'setTextForInitialScanScreenState' is deprecated and has no functionality anymore.");
	}

	@Override
	public void setTextForMostLikelyBarcodeUIElement(String text) {
		Log.w("BelritraSDK", "The function 'setTextForMostLikelyBarcodeUIElement' is deprecated and has no functionality anymore.");
	}

	@Override
	public void setTextIfNoBarcodeWasRecognized(String text) {
		Log.w("BelritraSDK", "The function 'setTextIfNoBarcodeWasRecognized' is deprecated and has no functionality anymore.");
	}

	@Override
	public void setTextToSuggestManualEntry(String text) {
		Log.w("BelritraSDK", "The function 'setTextToSuggestManualEntry' is deprecated and has no functionality anymore.");
	}

	@Override
	public void setTitleMessage(String headerText) {
		Log.w("BelritraSDK", "The function 'setTitleMessage' is deprecated and has no functionality anymore.");
	}

	@Override
	public void setTorchButtonPosition(float x, float y, int width, int height) {
		mTorchButton.setRect(new SbRectangle(x, y, width, height));
	}
	
	@Override
	public void setTorchEnabled(boolean enabled) {
		mTorchButton.setVisibleIfTorchAvailable(enabled);
	}

	@Override
	public void setTorchOffImage(Bitmap bitmap) {
		Log.w("BelritraSDK", "The function 'setTorchOffImage(Bitmap)' is deprecated. Use setTorchOffImage(Bitmap,Bitmap) instead.");
		// The same bitmap is used for the normal and pressed off states.
		setTorchOffImage(bitmap, bitmap);
	}

	@Override
	public void setTorchOffImage(Bitmap bitmap, Bitmap pressedBitmap) {
		mTorchButton.setBitmapForState("off", bitmap);
		mTorchButton.setBitmapForState("off_pressed", pressedBitmap);
	}

	/*
	 * @deprecated
	 */
	@Override
	public void setTorchOnImage(Bitmap onBitmap) {
		Log.w("BelritraSDK", "The function 'setTorchOnImage(Bitmap)' is deprecated. Use setTorchOnImage(Bitmap,Bitmap) instead.");
		// The same bitmap is used for the normal and pressed on states.
		setTorchOnImage(onBitmap, onBitmap);
	}

	@Override
	public void setTorchOnImage(Bitmap bitmap, Bitmap pressedBitmap) {
		mTorchButton.setBitmapForState("on", bitmap);
		mTorchButton.setBitmapForState("on_pressed", pressedBitmap);
	}

	@Override
	public void setVibrateEnabled(boolean enabled) {
		mScanFeedback.setVibrateEnabled(enabled);
	}

	public void setViewfinderCenter(PointF center) {
		// The centre is read only in onSizeChanged; invalidate redraws the viewfinder at its
		// current location.
		mViewFinderUserSettings.setViewFinderCenter(center);
		invalidate();
	}

	@Override
	public void setViewfinderColor(float r, float g, float b) {
		mViewFinderUserSettings.setViewFinderColor(r, g, b);
		// The new colour is applied to the viewfinder at once as its not-decoded colour.
		mViewFinder.setBorderColor(mViewFinderUserSettings.getViewFinderColor(false));
		invalidate();
	}

	public void setViewfinderCornerRadius(int cornerRadius) {
		// The viewfinder and the indicator are given the same radius.
		mViewFinder.setCornerRadius(cornerRadius);
		mIndicator.setCornerRadius(cornerRadius);
		invalidate();
	}

	@Override
	public void setViewfinderDecodedColor(float r, float g, float b) {
		// Only stored; it is read the next time updateIndicator or hideBarcodeIndicator asks for a
		// colour.
		mViewFinderUserSettings.setViewFinderDecodedColor(r, g, b);
		invalidate();
	}

	@Override
	public void setViewfinderDimension(float widthInPercent,
			float heightInPercent) {
		// The same fractions serve both orientations; like the centre, they take effect on the
		// next size change.
		mViewFinderUserSettings.setViewFinderSize(new PointF(widthInPercent,
				heightInPercent), new PointF(widthInPercent, heightInPercent));
		invalidate();
	}

	@Override
	public void setViewfinderDimension(float portraitWidthInPercent,
			float portraitHeightInPercent, float landscapeWidthInPercent,
			float landscapeHeightInPercent) {
		mViewFinderUserSettings.setViewFinderSize(new PointF(
				portraitWidthInPercent, portraitHeightInPercent), new PointF(
				landscapeWidthInPercent, landscapeHeightInPercent));
		invalidate();
	}

	public void setViewfinderLineWidth(int lineWidth) {
		// The viewfinder and the indicator are given the same stroke width.
		mViewFinder.setStrokeWidth(lineWidth);
		mIndicator.setStrokeWidth(lineWidth);
		invalidate();
	}

	@Override
	public void showMostLikelyBarcodeUIElement(boolean boolValue) {
		Log.w("BelritraSDK", "The method 'showMostLikelyBarcodeUIElement' is deprecated and has no functionality anymore. You can safely remove it from your app");
	}

	@Override
	public void showSearchBar(boolean boolValue) {
		if (boolValue) {
			// The bar is created only once and never in legacy mode; it is added at the top with
			// full width and wraps its content.
			if (mSearchBar == null && !mIsLegacy) {
				mSearchBar = new BelritraSDKSearchBar(getContext(),
						new OnClickListener() {
							@Override
							public void onClick(View v) {
								onSearchClicked();
							}
						});

				LayoutParams layoutParams = new RelativeLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				layoutParams.addRule(ALIGN_PARENT_TOP);
				addView(mSearchBar, layoutParams);
				requestChildFocus(null, null);
			}
		} else if (mSearchBar != null) {
			// Clearing the reference makes a later showSearchBar(true) build a new bar, and
			// CLEAR_SEARCH_BAR skips it while it is null.
			removeView(mSearchBar);
			mSearchBar = null;
		}
	}

	@Override
	public void showTitleBar(boolean boolValue) {
		// Has no effect beyond the warning log.
		Log.w("BelritraSDK", "The method 'showTitleBar' is deprecated and has no functionality anymore. You can safely remove it from your app");
	}

	@Override
	public void showToolBar(boolean boolValue) {
		Log.w("BelritraSDK", "The method 'showToolBar' is deprecated and has no functionality anymore. You can safely remove it from your app");
	}
}
