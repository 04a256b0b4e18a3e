/*
 * Tracks barcode results across frames. update receives each frame's codes, drops cached codes
 * older than the caching duration, and checks decoded codes against the cache for duplicates. It
 * also fills the new-code list that getNewCodes, getBestNewCode and the newly-decoded queries
 * read. Those queries reflect only the latest update, because each update clears the list first.
 * The session also holds the preview size, the last frame time and pause and stop flags that
 * callers set and read.
 */
package com.zenberix.scanditsdk.internal;

import com.zenberix.scanditsdk.interfaces.BelritraSDKCode;
import com.zenberix.scanditsdk.interfaces.BelritraSDKScanSession;

import java.util.ArrayList;
import java.util.List;

public class ScanSession implements BelritraSDKScanSession {

    /**
     * Milliseconds subtracted from the current time to find the eviction cutoff; -1 turns eviction
     * off.
     */
    private int mCodeCachingDuration;
    private int mDuplicateFilter; /* In ms. 0: no duplicate detection, -1: infinity, anything else = time interval */
    private boolean mHasNewlyLocalizedCodes;
    private int mPreviewWidth, mPreviewHeight;
    private boolean mUserRequestsStop;
    private boolean mUserRequestsPause;
    private float mLastFrameTime;
    private ArrayList<Code> mAllCodes;
    private ArrayList<Code> mNewCodes;

    public ScanSession(int codeCachingDuration) {
    	super();
        // Overwritten by the constructor argument below.
        mCodeCachingDuration = 0;
        mDuplicateFilter = 0;
    	mHasNewlyLocalizedCodes = false;
        mUserRequestsStop = false;
        mUserRequestsPause = false;
        mLastFrameTime = 0.0f;
        mAllCodes = new ArrayList<Code>();        
        mNewCodes = new ArrayList<Code>();
        
        mCodeCachingDuration = codeCachingDuration;
        // Clears both lists and the user flags; preview size and filter settings are left as they
        // are.
        reset();
    }
    
    private boolean addUniqueCode(Code code, long currentTimeMillis)
    {
        boolean uniqueCode = true;
        for (Code existing : mAllCodes) {
            if (code.symbologyAndDataMatches(existing)) {
                // With filter 500 and the current time 10000, an existing match stamped 9600 is a
                // duplicate because 9500 < 9600, while one stamped 9400 is not. With filter 0 a
                // code already cached is never a duplicate.
                if (mDuplicateFilter == -1 || 
                		(currentTimeMillis - mDuplicateFilter) < existing.getTimeStamp()){
                    uniqueCode = false;
                    break;
                }
            }
        }
        if (uniqueCode) {
            // A duplicate is not added, so the cached copy keeps its first timestamp and the
            // filter window does not restart.
            mAllCodes.add(code);
        }
        return uniqueCode;
    }
    
    private void removeCodesOlderThan(long timeStamp) {
        ArrayList<Code> newCodes = new ArrayList<Code>();
        for (Code code : mAllCodes) {
            // Codes stamped exactly at the cutoff are kept.
            if (code.getTimeStamp() >= timeStamp) {
            	newCodes.add(code);
            }
        }
        mAllCodes = newCodes;
    }

	public void clear() {
		mAllCodes.clear();
        mNewCodes.clear();
	}

	public List<BelritraSDKCode> getAllCodes() {
		// Returns a copy, so callers cannot change the cache through it.
		return new ArrayList<BelritraSDKCode>(mAllCodes);
	}
	
	public Code getBestNewCode() {
	    // Starting at 0 means codes scoring 0 are never chosen, and the result is null when no
	    // code scores higher; on a tie the earlier code wins.
	    int bestValue = 0;
	    int bestElem = -1;
	    int i = 0;
	    for (Code code : mNewCodes) {
	        int value = code.getScore();
	        if (value > bestValue) {
	            bestValue = value;
	            bestElem = i;
	        }
	        i++;
	    }
	    return (bestElem >= 0) ? mNewCodes.get(bestElem) : null;
	}
	
	public float getLastFrameTime() {
		return mLastFrameTime;
	}
	
	public ArrayList<Code> getNewCodes() {
		// Returns the live list, which the next update clears.
		return mNewCodes;
	}
	
	public List<BelritraSDKCode> getNewlyDecodedCodes() {
	    List<BelritraSDKCode> ret = new ArrayList<BelritraSDKCode>();
	    for (Code code : mNewCodes) {
	        if (code.isDecoded()) {
	            ret.add(code);
	        }
	    }
	    return ret;
	}
	
	public int getPreviewHeight() {
		return mPreviewHeight;
	}
	
	public int getPreviewWidth() {
		return mPreviewWidth;
	}
	
    public boolean hasNewlyDecodedCodes() {
        for (Code code : mNewCodes) {
            if (code.isDecoded()) {
                return true;
            }
        }
        return false;
    }
    
    public boolean hasNewlyLocalizedCodes() {
        return mHasNewlyLocalizedCodes;
    }
    
    public boolean hasUserRequestedPause() {
        return mUserRequestsPause;
    }
    
    public boolean hasUserRequestedStop() {
        return mUserRequestsStop;
    }
    
    public void pauseScanning() {
        mUserRequestsPause = true;
    }
    
    void reset() {
        clear();
        mUserRequestsStop = false;
        mUserRequestsPause = false;
        mLastFrameTime  = 0.0f;
    }
    
    public void resetUserRequests() {
        mUserRequestsPause = false;
        mUserRequestsStop = false;
    }

    public void setCodeCachingDuration(int codeCachingDuration) {
        mCodeCachingDuration = codeCachingDuration;
    }
    
    public void setCodeDuplicateFilter(int codeDuplicateFilter) {
        mDuplicateFilter = codeDuplicateFilter;
    }
    
    public void setLastFrameTime(float lastFrameTime) {
    	mLastFrameTime = lastFrameTime;
    }
    
    public void setPreviewSize(int previewWidth, int previewHeight) {
        mPreviewWidth = previewWidth;
        mPreviewHeight = previewHeight;
    }
    
	public void stopScanning() {
		mUserRequestsStop = true;
	}
	
	public void update(List<Code> codes)
    {
		long currentTimeMillis =  System.currentTimeMillis();
        // With -1 the cached codes are kept indefinitely.
        if (mCodeCachingDuration != -1) {
            // cache duration is configured -> remove the outtimed codes
            removeCodesOlderThan(currentTimeMillis - mCodeCachingDuration);
        }
        
        mNewCodes.clear();
        // Reset every frame, so the flag describes only the current call's codes.
        mHasNewlyLocalizedCodes = false;
        for (Code code : codes) {
            boolean decoded = code.isDecoded();
            // True when any code in the frame is decoded or nearly recognized.
            mHasNewlyLocalizedCodes |= (decoded || code.isNearlyRecognized());
            // Undecoded codes always become new codes; decoded ones only when addUniqueCode
            // accepts and caches them.
            if (!decoded || (decoded && addUniqueCode(code, currentTimeMillis))) {
                mNewCodes.add(code);
            }
        }
    }
}
