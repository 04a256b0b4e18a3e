/*
 * Declares the calls that configure a scan overlay. They cover listeners for scans, manual entries
 * and search-bar text, and the viewfinder's drawing, colours and size. They also set the torch and
 * camera-switch buttons, captions and status texts, beep and vibration, and which bars are shown.
 */
package com.zenberix.scanditsdk.interfaces;

import android.graphics.Bitmap;

/** The scan overlay's settings, as BelritraSDKOverlayView offers them. */
public interface BelritraSDKOverlay {
	/**
	 * Listeners added here get scanned barcodes and manual searches; removeListener drops one and
	 * removeAllListenes drops them all.
	 */
	void addListener(BelritraSDKListener listener);

	void addSearchBarListener(BelritraSDKSearchBarListener listener);

	void drawViewfinder(boolean bool);

	void drawViewfinderTextHook(boolean drawHook);

	void removeAllListenes();

	void removeListener(BelritraSDKListener listener);

	void resetGUI();

	void setBeepEnabled(boolean enabled);

	void setCameraSwitchButtonPosition(float x, float y, int width, int height);

	void setCameraSwitchImage(Bitmap bitmap, Bitmap highlightedBitmap);

	void setCameraSwitchVisibility(int visibility);

	void setInfoBannerY(float yPercent);

	void setLeftButtonCaption(String caption);

	void setLeftButtonCaptionWhenKeypadVisible(String caption);

	void setLogoOffsets(int portraitX, int portraitY, int landscapeX, int landscapeY);

	void setRightButtonCaption(String caption);

	void setRightButtonCaptionWhenKeypadVisible(String caption);

	void setSearchBarKeyboardType(int keyboardType);

	void setSearchBarPlaceholderText(String text);

	void setTextForBarcodeDecodingInProgress(String text);

	void setTextForBarcodePresenceDetected(String text);

	void setTextForInitialScanScreenState(String text);

	void setTextForMostLikelyBarcodeUIElement(String text);

	void setTextIfNoBarcodeWasRecognized(String text);

	void setTextToSuggestManualEntry(String text);

	void setTitleMessage(String headerText);

	void setTorchButtonPosition(float x, float y, int width, int height);

	void setTorchEnabled(boolean enabled);

	void setTorchOffImage(Bitmap bitmap);

	/**
	 * The two-bitmap overloads take an image for the pressed state beside the normal one.
	 */
	void setTorchOffImage(Bitmap bitmap, Bitmap pressedBitmap);

	void setTorchOnImage(Bitmap onBitmap);

	void setTorchOnImage(Bitmap bitmap, Bitmap pressedBitmap);

	void setVibrateEnabled(boolean enabled);

	/**
	 * Colours are passed as three float channels: red, green and blue.
	 */
	void setViewfinderColor(float r, float g, float b);

	void setViewfinderDecodedColor(float r, float g, float b);

	void setViewfinderDimension(float widthInPercent, float heightInPercent);

	/**
	 * The four-value form sets portrait and landscape sizes separately; the two-value form takes
	 * one width and height in percent.
	 */
	void setViewfinderDimension(float portraitWidthInPercent, float portraitHeightInPercent, float landscapeWidthInPercent, float landscapeHeightInPercent);

	void showMostLikelyBarcodeUIElement(boolean boolValue);

	void showSearchBar(boolean boolValue);

	void showTitleBar(boolean boolValue);

	void showToolBar(boolean boolValue);
}
