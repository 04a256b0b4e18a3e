/*
 * Fetches the device's advertising identifier through Google Play services, either blocking on the
 * caller's thread or on a new background thread that hands the result to a callback. Both paths
 * read the static context stored by initialize, which must run first; otherwise each request
 * throws an Error. The asynchronous path also records the callback in a static field, while the
 * thread it starts reports to the callback it was given.
 */
package com.pridalio.android.analytics.common.utils;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

public class AdvertisingIdUtil {
	static final String TAG = "AdvertisingIdUtil";
	static Context _sApplicationContext = null;
	
	public interface IOnLoadAdvertisingPolicy {
        void onComplete(String adId, boolean isLimitAdTrackingEnabled);
    }	
	
    static IOnLoadAdvertisingPolicy _sListener = null;	
	
	public static void initialize(Context context) {
		_sApplicationContext = context;
	}

	/** 비동기 광고 식별자를 요청   */
	public static void requestAdvertisingId(IOnLoadAdvertisingPolicy callback) {
		if(_sApplicationContext != null) {
			// Each request's thread keeps its own callback, so a later request does not take over
			// an earlier one's answer.
			AdvertisingIdUtil.setOnLoadAdvertisingPolicy(callback);
			new AdvertisingPolicyProcess(callback).start();
		}
		else {
			throw new Error("initialize!");
		}
	}

	/** 동기 광고 식별자를 요청	*/
	public static String requestSyncAdvertisingId() {
		
		// Blocks the calling thread on Play services; any exception is printed and turns into a
		// null result, so null means either no identifier or a failed lookup.
		if(_sApplicationContext != null) {
			AdvertisingIdClient.Info adInfo = null;
			try {
				adInfo = AdvertisingIdClient.getAdvertisingIdInfo(_sApplicationContext);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return adInfo != null ? adInfo.getId() : null;
		}
		
		throw new Error("initialize!");
	}

    public static void setOnLoadAdvertisingPolicy(
            IOnLoadAdvertisingPolicy listener) {
        if (_sListener != listener) {
            _sListener = null;
        }
        _sListener = listener;
    }	
	
    private static class AdvertisingPolicyProcess extends Thread {
	    final IOnLoadAdvertisingPolicy mListener;

	    AdvertisingPolicyProcess(IOnLoadAdvertisingPolicy listener) {
	        mListener = listener;
	    }

	    @Override
	    public void run() {
	        String advertisingId = null;
	        AdvertisingIdClient.Info adInfo  = null;
	        boolean isLimitAdTrackingEnabled = false;
	        try {
	            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(_sApplicationContext);
	        } catch (IOException e){
                Tracer.error(TAG, "IOException: " + e.getMessage());
	        } catch (GooglePlayServicesRepairableException e) {
	            Tracer.error(TAG, "GooglePlayServicesRepairableException: " + e.getMessage());
	        } catch (GooglePlayServicesNotAvailableException e) {
	            Tracer.error(TAG, "GooglePlayServicesNotAvailableException: " + e.getMessage());
	        }

	        // On any of the three caught failures adInfo stays null, so the listener still runs,
	        // with a null id and false for the limit flag.
	        if (adInfo != null){
	            advertisingId = adInfo.getId();
	            isLimitAdTrackingEnabled = adInfo.isLimitAdTrackingEnabled();
	        }
	        
	        // The callback runs on this background thread, not the caller's, so listeners that
	        // touch UI must switch threads themselves.
	        if (mListener != null) {
	            mListener.onComplete(advertisingId, isLimitAdTrackingEnabled);
	        }
	    }
    }
}
