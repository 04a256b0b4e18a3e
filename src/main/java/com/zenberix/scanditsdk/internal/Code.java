/*
 * Represents one barcode result: the decoded text and symbology, an optional location given by
 * center, size and angle, and a hint about how it was found. The timestamp is taken when the
 * object is built. createFromJSON parses a JSON string into a Code, turning the numeric hint into
 * a Hint. ScanSession uses getScore to pick its best new code, and symbologyAndDataMatches
 * together with the timestamp to spot duplicates.
 */
package com.zenberix.scanditsdk.internal;

import android.graphics.Point;

import com.zenberix.scanditsdk.interfaces.BelritraSDKCode;

import org.json.JSONException;
import org.json.JSONObject;

public class Code implements BelritraSDKCode {

    /**
     * intToHint maps 0, 1, 2, 4, 5 and 6 to these values in order; 3 and every other number become
     * UNKNOWN.
     */
    public enum Hint { RECOGNIZED_WITH_LOCATION,
        RECOGNIZED_WITHOUT_LOCATION,
        NEARLY_RECOGNIZED_WITH_LOCATION,
        LOCATED_WITH_LOW_CONFIDENCE,
        LOCATED_WITH_HIGH_CONFIDENCE,
        NO_BARCODE,
        UNKNOWN }
	
	private float mAngle;	
	private Point mCenter;
    private Hint mHint;
	private Point mSize;
    private final String mSymbology;
    private final String mData;
    private final long mTimeStamp;
    
    public Code(String data, String symbology) {
    	super();
    	// Location stays null for codes built directly and is only filled in by createFromJSON.
    	mCenter = null;
    	mSize = null;
    	mAngle = 0.0f;
    	mHint = Hint.UNKNOWN;
        mSymbology = symbology;
        mData = data;
        // ScanSession compares this timestamp against its caching and duplicate-filter windows.
        mTimeStamp = System.currentTimeMillis();
    }

    public static Code createFromJSON(String json) throws JSONException {
    	JSONObject obj = new JSONObject(json);
    	String data = null;
    	String symbology = null;
    	// Data and symbology are optional; a missing key leaves null, and isDecoded then returns
    	// false.
    	if (obj.has("data")) {
    		data = obj.getString("data");
        }
        if (obj.has("symbology")) {
        	symbology = obj.getString("symbology");
        }
        Code code = new Code(data, symbology);
    	// The location and hint keys are required: getInt and getDouble throw JSONException when a
    	// key is missing, and the exception propagates to the caller.
    	int x = obj.getInt("center_x");
    	int y = obj.getInt("center_y");
    	int w = obj.getInt("size_x");
    	int h = obj.getInt("size_y");
    	code.mCenter = new Point(x, y);
    	code.mSize = new Point(w, h);
    	code.mAngle = (float)obj.getDouble("angle");
    	code.mHint = intToHint(obj.getInt("hint"));
    	return code;
    }
    
    /**
    * Creates a Hint enumeration element from a int element.
    *
    * @param value Integer to convert to a Hint element
    * @return Hint enumeration element corresponding to the input integer
    */
    private static Hint intToHint(int value) {
        Hint hint;
        switch (value) {
        case 0:
            hint = Hint.RECOGNIZED_WITH_LOCATION;
            break;
        case 1:
            hint = Hint.RECOGNIZED_WITHOUT_LOCATION;
            break;
        case 2:
            hint = Hint.NEARLY_RECOGNIZED_WITH_LOCATION;
            break;
        case 4:
            hint = Hint.LOCATED_WITH_LOW_CONFIDENCE;
            break;
        case 5:
            hint = Hint.LOCATED_WITH_HIGH_CONFIDENCE;
            break;
        case 6:
            hint = Hint.NO_BARCODE;
            break;
        // For example, an input of 3, 7 or -1 ends here.
        default:
            hint = Hint.UNKNOWN;
        }
        return hint;
    }
    
    /**
     * The float field is widened to double on return.
     */
    public double getAngle() {
    	return mAngle;
    }
    
    public Point getCenter() {
    	return mCenter;
    }
    
    @Override
    public String getData() { 
    	return mData; 
    }
    
    public Hint getHint() {
    	return mHint;
    }
    
    /**
     * Higher means a better result: recognized with location 5, without location 4, nearly
     * recognized 3, high-confidence location 2, low-confidence 1, and NO_BARCODE or UNKNOWN 0.
     */
    public int getScore() {
        int score = 0;
        switch (mHint) {
        case RECOGNIZED_WITH_LOCATION:
            score = 5;
            break;
        case RECOGNIZED_WITHOUT_LOCATION:
            score = 4;
            break;
        case NEARLY_RECOGNIZED_WITH_LOCATION:
            score = 3;
            break;
        case LOCATED_WITH_LOW_CONFIDENCE:
            score = 1;
            break;
        case LOCATED_WITH_HIGH_CONFIDENCE:
            score = 2;
            break;
        default:
        	break;
        }
        return score;
    }
    
    public Point getSize() {
    	return mSize;
    }
    
    @Override
    public String getSymbologyString() { 
    	return mSymbology; 
    }
    
    public long getTimeStamp() {
    	return mTimeStamp;
    }
	
	public boolean hasAccurateLocation() {
		// RECOGNIZED_WITHOUT_LOCATION and LOCATED_WITH_LOW_CONFIDENCE count as inaccurate.
		return (mHint == Hint.LOCATED_WITH_HIGH_CONFIDENCE) || 
				(mHint == Hint.NEARLY_RECOGNIZED_WITH_LOCATION) ||
			   (mHint == Hint.RECOGNIZED_WITH_LOCATION); 
	}
	
    public boolean isDecoded() { 
    	return (mData != null) && (mSymbology != null); 
    }
    
    public boolean isNearlyRecognized() { 
    	return mHint == Hint.NEARLY_RECOGNIZED_WITH_LOCATION; 
    }
    
    public boolean symbologyAndDataMatches(Code code) {
        // The null checks come before equals, so two undecoded codes never match.
        return ((code.getData() != null) && (mData != null) && 
        		(code.getSymbologyString() != null) && (mSymbology != null) &&
        		(code.mData.equals(mData)) && (code.mSymbology.equals(mSymbology)));
    }
}
