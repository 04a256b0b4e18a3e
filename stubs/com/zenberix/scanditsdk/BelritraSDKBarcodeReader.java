package com.zenberix.scanditsdk;

import android.location.Location;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the scanning SDK's native barcode reader, which can't be had: it decodes each
 * frame's luminance (the first width x height bytes of NV21) with ZXing, for the enabled
 * symbologies (2D ones only while 2D recognition is on), within the restricted area and up to the
 * codes per frame that were set. QR codes are read each of several. ZXing reads 1D codes upside
 * down but can't turn the frame, so at detector angle 90 the area is also read turned by 90°. It
 * grants no licence. The setters that ZXing has no use for keep their values.
 */
public class BelritraSDKBarcodeReader {
	final EnumSet<BarcodeFormat> mFormats = EnumSet.noneOf(BarcodeFormat.class);
	boolean mEnable2d = true;
	float[] mArea = { 0, 0, 1, 1 };
	int mMaxCodes = 1;
	final List<byte[]> mResults = new ArrayList<byte[]>();
	float mLastFrameTime;
	float[] mFocusPoint;
	boolean mFocusRequested, mAutoFocus = true;
	int mFocusTrigger;
	public int orientation, workingRange, cameraUsed, cameraCapabilities, detectorAngle, msiPlesseyChecksumType;
	public float hotSpotX, hotSpotY;
	public Location scanLocation;
	public String workingDirectory, deviceId, legacyDeviceId, deviceModel, deviceName, platform, platformVersion, usedFramework;

	public void initialize(String workingDirectory) {
		this.workingDirectory = workingDirectory;
	}

	void enable(boolean enabled, BarcodeFormat... formats) {
		for (BarcodeFormat format : formats) {
			if (enabled) mFormats.add(format); else mFormats.remove(format);
		}
	}

	public void enableEan13Upc12(boolean enabled) { enable(enabled, BarcodeFormat.EAN_13, BarcodeFormat.UPC_A); }
	public void enableUpce(boolean enabled) { enable(enabled, BarcodeFormat.UPC_E); }
	public void enableEan8(boolean enabled) { enable(enabled, BarcodeFormat.EAN_8); }
	public void enableCode39(boolean enabled) { enable(enabled, BarcodeFormat.CODE_39); }
	public void enableCode93(boolean enabled) { enable(enabled, BarcodeFormat.CODE_93); }
	public void enableEan128(boolean enabled) { enable(enabled, BarcodeFormat.CODE_128); }
	public void enableItf(boolean enabled) { enable(enabled, BarcodeFormat.ITF); }
	public void enableCodabar(boolean enabled) { enable(enabled, BarcodeFormat.CODABAR); }
	public void enableGS1DataBar(boolean enabled) { enable(enabled, BarcodeFormat.RSS_14); }
	public void enableGS1DataBarExpanded(boolean enabled) { enable(enabled, BarcodeFormat.RSS_EXPANDED); }
	public void enableQR(boolean enabled) { enable(enabled, BarcodeFormat.QR_CODE); }
	public void enableDataMatrix(boolean enabled) { enable(enabled, BarcodeFormat.DATA_MATRIX); }
	public void enablePdf417(boolean enabled) { enable(enabled, BarcodeFormat.PDF_417); }
	public void enableAztec(boolean enabled) { enable(enabled, BarcodeFormat.AZTEC); }
	/**
	 * ZXing reads neither MSI Plessey nor the add-ons alone, and has no use for the engine's tuning
	 * switches: these are kept only.
	 */
	public boolean msiPlessey, eanUpc2, eanUpc5, force2d, blurry, sharp, checkDefaultLocation, fedex, glare, highDensity, microDataMatrix, inverse, recordAllScans;
	public void enableMsiPlessey(boolean enabled) { msiPlessey = enabled; }
	public void enableEanUpc2(boolean enabled) { eanUpc2 = enabled; }
	public void enableEanUpc5(boolean enabled) { eanUpc5 = enabled; }
	public void setEnable2dRecognition(boolean enabled) { mEnable2d = enabled; }
	public void force2dRecognition(boolean enabled) { force2d = enabled; }
	public void setEnableBlurryRecognition(boolean enabled) { blurry = enabled; }
	public void setEnableSharpRecognition(boolean enabled) { sharp = enabled; }
	public void setEnableCheckDefaultLocation(boolean enabled) { checkDefaultLocation = enabled; }
	public void setFedexModeEnabled(boolean enabled) { fedex = enabled; }
	public void setGlareCompensationEnabled(boolean enabled) { glare = enabled; }
	public void setHighDensityModeEnabled(boolean enabled) { highDensity = enabled; }
	public void setImprovedMicroDataMatrixRecognitionActive(boolean enabled) { microDataMatrix = enabled; }
	public void setInverseDetectionActive(boolean enabled) { inverse = enabled; }
	public void setRecordAllScans(boolean enabled) { recordAllScans = enabled; }
	public void setOrientation(int orientation) { this.orientation = orientation; }
	public void setDefaultDetectorAngle(int angle) { detectorAngle = angle; }
	public void setWorkingRange(int range) { workingRange = range; }
	public void setCameraUsed(int camera) { cameraUsed = camera; }
	public void setCameraCapabilities(int focusBitMask) { cameraCapabilities = focusBitMask; }
	public void setMsiPlesseyChecksumType(int type) { msiPlesseyChecksumType = type; }
	public void setHotSpot(float x, float y) { hotSpotX = x; hotSpotY = y; }
	public void setScanLocation(Location location) { scanLocation = location; }
	public void setDeviceId(String id) { deviceId = id; }
	public void setLegacyDeviceId(String id) { legacyDeviceId = id; }
	public void setDeviceModel(String model) { deviceModel = model; }
	public void setDeviceName(String name) { deviceName = name; }
	public void setPlatform(String name) { platform = name; }
	public void setPlatformVersion(String version) { platformVersion = version; }
	public void setUsedFramework(String framework) { usedFramework = framework; }

	/** There is no licence server here: no licence is set up, and none is reported. */
	public void setupLicenseInformation(String appKey, String packageName) {
	}

	public String getLicenseString() {
		return "";
	}

	public void setMaxNumberOfCodesPerFrame(int max) {
		mMaxCodes = max;
	}

	/** left, top, width and height as fractions of the frame. */
	public void setRelativeRestrictedArea(float left, float top, float width, float height) {
		mArea = new float[] { left, top, width, height };
	}

	public void resetEngine() {
		mResults.clear();
	}

	/** x and y as fractions of the frame. */
	public void focusAtPoint(float x, float y) {
		mFocusPoint = new float[] { x, y };
		mFocusRequested = true;
	}

	/** left, top, width, height of the area asked for, in the camera's -1000..1000 space. */
	public int[] getFocusRect() {
		if (mFocusPoint == null) {
			return new int[] { -100, -100, 200, 200 };
		}
		int x = Math.max(-1000, Math.min(800, (int) (mFocusPoint[0] * 2000 - 1100)));
		int y = Math.max(-1000, Math.min(800, (int) (mFocusPoint[1] * 2000 - 1100)));
		return new int[] { x, y, 200, 200 };
	}

	/** 2: no range restriction. */
	public int getFocusRangeRestriction() {
		return 2;
	}

	public void setAutoFocusEnabled(boolean enabled) {
		mAutoFocus = enabled;
	}

	/** 1 (on area) for the frame after focusAtPoint while auto focus is on, else 0 (none). */
	public int getFocusTrigger() {
		return mFocusTrigger;
	}

	public float getLastFrameTime() {
		return mLastFrameTime;
	}

	public void processImage(byte[] data, int length, int width, int height) {
		long start = System.nanoTime();
		mFocusTrigger = mFocusRequested && mAutoFocus ? 1 : 0;
		mFocusRequested = false;
		mResults.clear();
		int left = clamp(mArea[0] * width, width), top = clamp(mArea[1] * height, height);
		int cropWidth = clamp(mArea[2] * width, width - left), cropHeight = clamp(mArea[3] * height, height - top);
		if (cropWidth == 0 || cropHeight == 0) {
			left = top = 0;
			cropWidth = width;
			cropHeight = height;
		}
		Map<String, String> codes = new LinkedHashMap<String, String>();
		PlanarYUVLuminanceSource area = new PlanarYUVLuminanceSource(data, width, height, left, top, cropWidth, cropHeight, false);
		decode(area, codes, left, top, 0);
		if (detectorAngle == 90) {
			byte[] level = area.getMatrix(), turned = new byte[level.length];
			for (int y = 0; y < cropHeight; y++) {
				for (int x = 0; x < cropWidth; x++) {
					turned[(cropWidth - 1 - x) * cropHeight + y] = level[y * cropWidth + x];
				}
			}
			decode(new PlanarYUVLuminanceSource(turned, cropHeight, cropWidth, 0, 0, cropHeight, cropWidth, false), codes, left, top, cropWidth);
		}
		for (String code : codes.values()) {
			if (mResults.size() < Math.max(mMaxCodes, 1)) mResults.add(code.getBytes());
		}
		mLastFrameTime = (System.nanoTime() - start) / 1e9f;
	}

	/**
	 * Adds each code found in the source that no earlier reading found, under its text: QR codes
	 * with QRCodeMultiReader, the other formats with MultiFormatReader.
	 */
	void decode(LuminanceSource source, Map<String, String> codes, int left, int top, int turned) {
		EnumSet<BarcodeFormat> formats = EnumSet.copyOf(mFormats);
		if (!mEnable2d) formats.removeAll(EnumSet.of(BarcodeFormat.QR_CODE, BarcodeFormat.DATA_MATRIX, BarcodeFormat.PDF_417, BarcodeFormat.AZTEC));
		boolean qr = formats.remove(BarcodeFormat.QR_CODE);
		BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		List<Result> results = new ArrayList<Result>();
		try {
			if (qr) results.addAll(Arrays.asList(new QRCodeMultiReader().decodeMultiple(bitmap, hints)));
		} catch (NotFoundException e) {
		}
		hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
		MultiFormatReader reader = new MultiFormatReader();
		try {
			// with no format, MultiFormatReader would try them all
			if (!formats.isEmpty()) results.addAll(mMaxCodes > 1 ? Arrays.asList(new GenericMultipleBarcodeReader(reader).decodeMultiple(bitmap, hints))
					: Arrays.asList(reader.decode(bitmap, hints)));
		} catch (NotFoundException e) {
		}
		for (Result result : results) {
			if (!codes.containsKey(result.getText())) codes.put(result.getText(), toJson(result, left, top, turned));
		}
	}

	static int clamp(float value, int max) {
		return Math.max(0, Math.min(max, (int) value));
	}

	/**
	 * The code as Code.createFromJSON reads it, its position in the frame's coordinates. turned is
	 * the area's width when the code was read in the area turned by 90°, else 0.
	 */
	static String toJson(Result result, int left, int top, int turned) {
		float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
		for (ResultPoint point : result.getResultPoints()) {
			float x = turned == 0 ? point.getX() : turned - 1 - point.getY(), y = turned == 0 ? point.getY() : point.getX();
			minX = Math.min(minX, x);
			minY = Math.min(minY, y);
			maxX = Math.max(maxX, x);
			maxY = Math.max(maxY, y);
		}
		try {
			return new JSONObject().put("data", result.getText()).put("symbology", symbology(result.getBarcodeFormat()))
					.put("center_x", left + (int) ((minX + maxX) / 2)).put("center_y", top + (int) ((minY + maxY) / 2))
					.put("size_x", (int) (maxX - minX)).put("size_y", (int) (maxY - minY)).put("angle", 0).put("hint", 0).toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	static String symbology(BarcodeFormat format) {
		switch (format) {
			case EAN_13: return "EAN13";
			case UPC_A: return "UPC12";
			case UPC_E: return "UPCE";
			case EAN_8: return "EAN8";
			case CODE_39: return "CODE39";
			case CODE_93: return "CODE93";
			case CODE_128: return "CODE128";
			case RSS_14: return "GS1_DATABAR";
			case RSS_EXPANDED: return "GS1_DATABAR_EXPANDED";
			case QR_CODE: return "QR";
			case DATA_MATRIX: return "DATAMATRIX";
			case PDF_417: return "PDF417";
			default: return format.name();
		}
	}

	public List<byte[]> fetchResults() {
		return mResults;
	}
}
