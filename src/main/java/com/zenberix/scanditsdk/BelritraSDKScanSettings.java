/*
 * A mutable set of scanner options: enabled symbologies, working range, recognition flags, zoom,
 * camera, caching and duplicate filtering, codes per frame, and the restricted scan areas with
 * their hotspot. Instances come only from the two factory methods. Restricted scanning keeps one
 * landscape and one portrait rectangle in 0..1 units. setScanningHotSpot and
 * setScanningHotSpotHeight rebuild both rectangles as full-width bands centered on the hotspot's
 * y. setActiveScanningArea sets one rectangle directly, after a range check. fromJSON and toJSON
 * carry only the symbologies, the working range, the four recognition flags and the boolean
 * properties.
 */
package com.zenberix.scanditsdk;

import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;

import com.zenberix.scanditsdk.interfaces.BelritraSDK.Symbology;
import com.zenberix.scanditsdk.interfaces.BelritraSDK.WorkingRange;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BelritraSDKScanSettings {

    /**
     * Filled only by the enable methods. getEnabledSymbologies returns this same set, so changes a
     * caller makes to it change these settings.
     */
    private Set<Symbology> mEnabledSymbologies = null;
    private WorkingRange mWorkingRange = WorkingRange.STANDARD_RANGE;
    private boolean mEnableMicroDataMatrix = false;
    private boolean mEnableColorInverted2dCodes = false;
    /**
     * In the same 0..1 units as the scan areas; only its y affects the areas.
     */
    private PointF mScanningHotSpot = new PointF(0.5f, 0.5f);
    private int mMsiPlesseyChecksumType = 1;
    private boolean mForce2dRecognition = false;
    private boolean mHighDensityModeEnabled = false;
    private boolean mEnableRestrictedAreaScanning = false;
    private float mZoomPercentage =  0.0f;
    private int mCodeCachingDuration = -1;
    private int mCodeDuplicateFilter = 500;
    private int mCameraFacingPreference  = 0;
    /**
     * Both defaults are full-width bands from 0.375 to 0.625, 0.25 high and centered on the
     * default hotspot y of 0.5.
     */
    private RectF mLandscapeScanArea = new RectF(0.0f, 0.375f, 1.0f, 0.625f);
    private RectF mPortraitScanArea = new RectF(0.0f, 0.375f, 1.0f, 0.625f);
    private String mDeviceName = null;
    private HashMap<String, Object> mOptions = null;
    private int mMaxNumCodesPerFrame = 1;


    private BelritraSDKScanSettings() {
        mEnabledSymbologies = new HashSet<Symbology>();
        mOptions = new HashMap<String, Object>();
    }

    /**
     * Starts with no symbology enabled; the caller must enable each one it needs.
     */
    public static BelritraSDKScanSettings getDefaultSettings() {
        return new BelritraSDKScanSettings();
    }

    /**
     * Enables the nine listed symbologies on top of the defaults.
     */
    public static BelritraSDKScanSettings getPre43DefaultSettings() {
        BelritraSDKScanSettings settings = new BelritraSDKScanSettings();
        settings.enableSymbologies(new Symbology[] {
                Symbology.EAN13, Symbology.UPC12, Symbology.EAN8, Symbology.UPCE, Symbology.CODE39, Symbology.CODE93,
                Symbology.CODE128, Symbology.QR, Symbology.DATAMATRIX
        });
        return settings;
    }

    public void enableColorInverted2dRecognition(boolean enable) {
        this.mEnableColorInverted2dCodes = enable;
    }

    public void enableHighDensityMode(boolean enable) {
        this.mHighDensityModeEnabled = enable;
    }

    public void enableMicroDataMatrix(boolean enable) {
        this.mEnableMicroDataMatrix = enable;
    }

    public void enableRestrictedAreaScanning(boolean enable) {
        this.mEnableRestrictedAreaScanning = enable;
    }

    public void enableSymbologies(Symbology[] symbologies) {
        // Duplicates have no effect because the target is a set.
        Collections.addAll(mEnabledSymbologies, symbologies);
    }

    public void enableSymbology(Symbology symbology) {
        mEnabledSymbologies.add(symbology);
    }

    public void force2dRecognition(boolean force) {
        mForce2dRecognition = force;
    }

    /**
     * With restriction off this is always a fresh full-frame rectangle. With it on, the stored
     * rectangle itself is returned, so changes a caller makes to it change the settings.
     */
    public RectF getActiveScanningArea(int orientation) {
        if (!mEnableRestrictedAreaScanning) {
            return new RectF(0.0f, 0.0f, 1.0f, 1.0f);
        }

        // 0 is the landscape preview, 1 the portrait preview
        if (orientation == 0) {
            return mLandscapeScanArea;
        } else if (orientation == 1) {
            return mPortraitScanArea;
        } else {
            // Orientations other than 0 and 1 have no area.
            return null;
        }
    }

    public int getCameraFacingPreference() {
        return mCameraFacingPreference;
    }

    public int getCodeCachingDuration() {
        return mCodeCachingDuration;
    }

    public int getCodeDuplicateFilter() {
        return mCodeDuplicateFilter;
    }
    
    public String getDeviceName() {
        return mDeviceName;
    }

    public Set<Symbology> getEnabledSymbologies() {
        return mEnabledSymbologies;
    }

    public int getMaxNumCodesPerFrame() {
        return mMaxNumCodesPerFrame;
    }

    public int getMsiPlesseyChecksumType() {
        return mMsiPlesseyChecksumType;
    }
    
    public HashMap<String, Object> getProperties() {
        return mOptions;
    }

    public float getRelativeZoom() {
        return mZoomPercentage;
    }

    public PointF getScanningHotSpot() {
        return mScanningHotSpot;
    }

    public float getScanningHotSpotHeight() {
        // Reads the portrait area only; setActiveScanningArea(0, ...) can leave the landscape
        // height different.
        return mPortraitScanArea.height();
    }

    public WorkingRange getWorkingRange() {
        return mWorkingRange;
    }

    public boolean is2dRecognitionForced() {
        return mForce2dRecognition;
    }

    public boolean isColorInverted2dRecognitionEnabled() {
        return mEnableColorInverted2dCodes;
    }

    public boolean isHighDensityModeEnabled() {
        return mHighDensityModeEnabled;
    }

    public boolean isMicroDataMatrixEnabled() {
        return mEnableMicroDataMatrix;
    }

    public boolean isRestrictedAreaScanningEnabled() {
        return mEnableRestrictedAreaScanning;
    }

    public boolean isSymbologyEnabled(Symbology symbology) {
        return mEnabledSymbologies.contains(symbology);
    }

    public void setActiveScanningArea(int orientation, RectF rect) {
        // the active areas are always between 0.0f and 1.0f so making sure this
        // won't cause any issues

        if (rect.height() < 0 || rect.width() < 0 || rect.top > 1 || rect.top < 0 || rect.left > 1 || rect.left < 0
                || rect.bottom > 1 || rect.bottom < 0 || rect.right > 1 || rect.right < 0) {
            Log.e("BelritraSDK", "calling setActiveScanningArea with an invalid rectangle.");
            return;
        }

        if (orientation == 0) {
            // set copies the values, so later changes to the caller's rect have no effect here.
            mLandscapeScanArea.set(rect);
            mEnableRestrictedAreaScanning = true;
        }

        // Any orientation other than 0 or 1 passes the check but stores nothing and leaves
        // restriction off.
        if (orientation == 1) {
            mPortraitScanArea.set(rect);
            mEnableRestrictedAreaScanning = true;
        }
    }

    public void setCameraFacingPreference(int cameraIndex) {
        mCameraFacingPreference = cameraIndex;
    }

    public void setCodeCachingDuration(int duration) {
        mCodeCachingDuration = duration;
    }

    public void setCodeDuplicateFilter(int duration) {
        mCodeDuplicateFilter = duration;
    }
    
    public void setDeviceName(String name) {
        mDeviceName = name;
    }

    public void setMaxNumCodesPerFrame(int maxNumCodes) {
        // Clamps to the range 1..6: 0 becomes 1 and 10 becomes 6.
        maxNumCodes = Math.max(1, Math.min(maxNumCodes, 6));
        mMaxNumCodesPerFrame = maxNumCodes;
    }

    public void setMsiPlesseyChecksumType(int type) {
        mMsiPlesseyChecksumType = type;
    }
    
    public void setProperty(String key, Object option) {
        mOptions.put(key, option);
    }

    public void setRelativeZoom(float zoom) {
        mZoomPercentage = zoom;
    }

    public void setScanningHotSpot(float x, float y) {
        // x is stored but the areas always span 0..1 horizontally; only y recenters them. With
        // height 0.25 and y 0.3 the band becomes 0.175..0.425, and unlike setActiveScanningArea no
        // range check is made.
        mScanningHotSpot.set(x, y);

        // scanning hot spot is the middle of the area, so dividing by 2
        float halfLandscapeHeight = mLandscapeScanArea.height() * 0.5f;
        mLandscapeScanArea.set(0.0f, y - halfLandscapeHeight, 1.0f, y + halfLandscapeHeight);
        float halfPortraitHeight = mPortraitScanArea.height() * 0.5f;
        mPortraitScanArea.set(0.0f, y - halfPortraitHeight, 1.0f, y + halfPortraitHeight);
    }

    public void setScanningHotSpotHeight(float height) {
        // scanning hotspot height is the full height of the area
        // so dividing by 2
        height = height * 0.5f;
        mPortraitScanArea.set(0.0f, mScanningHotSpot.y-height, 1.0f, mScanningHotSpot.y + height);
        mLandscapeScanArea.set(0.0f, mScanningHotSpot.y-height, 1.0f, mScanningHotSpot.y + height);
    }

    public void setWorkingRange(WorkingRange workingRange) {
        mWorkingRange = workingRange;
    }
    
    /**
     * Starts from the default settings, so a missing key keeps its default. An unknown symbology
     * or range name makes the enum's valueOf throw IllegalArgumentException. A property value that
     * getBoolean cannot read as a boolean throws JSONException.
     */
    public static BelritraSDKScanSettings fromJSON(JSONObject json) throws JSONException
    {
        BelritraSDKScanSettings settings = BelritraSDKScanSettings.getDefaultSettings();
    	JSONArray symbologies = json.optJSONArray("enabledSymbologies");
    	if (symbologies != null)
    	{
    		for (int i = 0; i < symbologies.length(); i++)
    		{
    	        settings.enableSymbology(Symbology.valueOf(symbologies.getString(i)));
    		}
    	}
    	if (json.has("workingRange"))
    	{
        	settings.setWorkingRange(
        			WorkingRange.valueOf(
        					json.getString("workingRange")));        	    		
    	}
    	if (json.has("microDataMatrixEnabled"))
    	{
    		settings.enableMicroDataMatrix(
    				json.getBoolean("microDataMatrixEnabled"));
    	}
    	if (json.has("inverted2DCodesEnabled"))
    	{
    		settings.enableColorInverted2dRecognition(
    				json.getBoolean("inverted2DCodesEnabled"));
    	}
    	if (json.has("2dRecognitionForced"))
        {
            settings.force2dRecognition(
                    json.getBoolean("2dRecognitionForced"));
        }
    	if (json.has("restrictedAreaScanning"))
        {
            settings.enableRestrictedAreaScanning(
                    json.getBoolean("restrictedAreaScanning"));
        }
    	if (json.has("properties"))
    	{
    		JSONObject properties = json.getJSONObject("properties");
    		Iterator<String> keys = properties.keys();
    		while (keys.hasNext()) {
    	        String key = keys.next();
    	        // Only boolean property values are accepted when reading.
    	        settings.setProperty(key, properties.getBoolean(key));
    		}
    	}
    	return settings;
    }
    
    /**
     * Writes only the keys that fromJSON reads. The hotspot, scan areas, zoom, camera, caching,
     * duplicate filter, device name, checksum type and codes per frame are not written.
     */
    public JSONObject toJSON() throws JSONException {
    	JSONObject json = new JSONObject();
    	JSONArray symArray = new JSONArray();
    	// The set is a HashSet, so the order of the names in the array is not fixed.
    	for (Symbology s : mEnabledSymbologies)
    	{
    		symArray.put(s.toString());
    	}
    	json.put("enabledSymbologies", symArray);
    	json.put("workingRange", mWorkingRange.toString());
    	json.put("microDataMatrixEnabled", mEnableMicroDataMatrix);
    	json.put("inverted2DCodesEnabled", mEnableColorInverted2dCodes);
        json.put("2dRecognitionForced", mForce2dRecognition);
        json.put("restrictedAreaScanning", mEnableRestrictedAreaScanning);
    	JSONObject properties = new JSONObject();
    	// Values are copied as they are stored; a value that is not a boolean would be written out
    	// but fail when read back by fromJSON.
    	for(Map.Entry<String, Object> entry : mOptions.entrySet()) {
    	    String key = entry.getKey();
    	    Object value = entry.getValue();
    	    properties.put(key, value);
    	}
    	json.put("properties", properties);
    	return json;
    }
}
