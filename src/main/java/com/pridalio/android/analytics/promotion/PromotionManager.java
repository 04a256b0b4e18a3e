/*
 * Singleton that drives promotion polling and shows or hides promotion views through
 * PromotionUICache. start creates a PromotionPollingThread and registers itself as its job
 * listener, but the thread begins only through run. The first time, run needs both a stored
 * campaign user id and completed device id collection; setUserId and onDeviceIdCollect each check
 * the other condition, so whichever happens second starts it. When the job completes, the thread
 * is dropped and the next start builds a new one.
 */
package com.pridalio.android.analytics.promotion;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.pridalio.android.analytics.GameAnalytics;
import com.pridalio.android.analytics.common.config.Settings;
import com.pridalio.android.analytics.common.interfaces.IScheduledJobListener;
import com.pridalio.android.analytics.common.utils.InformationUtil;
import com.pridalio.android.analytics.common.utils.StringUtil;
import com.pridalio.android.analytics.common.utils.Tracer;
import com.pridalio.android.analytics.promotion.interfaces.IPromotionManager;
import com.pridalio.android.analytics.promotion.job.PromotionPollingThread;
import com.pridalio.android.analytics.promotion.model.enums.NEAFlatPromotionViewAnimationType;
import com.pridalio.android.analytics.promotion.view.PromotionUIBuilder;
import com.pridalio.android.analytics.promotion.view.PromotionUICache;

public class PromotionManager implements IScheduledJobListener, IPromotionManager {
    /** Constants.    */
    static final String TAG = "PromotionManager";
    static PromotionManager _sInstance = new PromotionManager();
    
    public static PromotionManager getInstance() {
        return _sInstance;
    }

    static Context _sContext = null;

	public static void initialize(Context context) {
		_sContext = context;
		PromotionUIBuilder.initialize(context);
	}    

    PromotionPollingThread mPromotionPollingThread;

    boolean mPollingEnabled = false;

    int mThreadCreationCount = 0;

    @Override
    public void completeScheduledJob(String jobId) {
        synchronized (this) {
            // Detaching and clearing the thread lets the next start() create a fresh one instead
            // of waking a finished thread.
            if (mPromotionPollingThread != null) {
                Tracer.debug(TAG, "completeScheduledJob: " + jobId);
                mPromotionPollingThread.setScheduledJobListener(null);
                mPromotionPollingThread = null;
            }            
        }
    }
    
    @Override
    public int hidePromotion(String name) {
        return hidePromotion(name, 0);
    }
    
    @Override
    public int hidePromotion(String name, int effect) {
    	
        return PromotionUICache.getInstance().setVisibility(name, false,
        		effect, null, 0, false);
    }

	/**
	 * Requires a polling thread to exist, that is, start() must have been called and the job not
	 * yet completed.
	 */
	public boolean isNetworkStable() {
		return mPromotionPollingThread.isNetworkStable();
	}
    
    public void onDeviceIdCollect(){
    	Tracer.debug(TAG, "@onDeviceIdCollect()");
    	synchronized (this) {
			if(!StringUtil.isEmpty(Settings.getInstance().getObjectForKey("campaign_userId"))){
				run();
			}
		}
    }

    public void run() {
		// Does nothing before start() has created a thread, and never starts a thread that is
		// already running.
		if ( mPromotionPollingThread != null ){
			if(!mPromotionPollingThread.isRunning()){
				mPromotionPollingThread.start();
				Tracer.debug(TAG, "Promotion Polling thread actually stated @run() call  ...");
			}
		}
    }
    
    /** Sets the listener for promotion's events. */
    @Override
    public void setOnCampaignListener(GameAnalytics.CampaignListener listener) {
        PromotionUIBuilder.getInstance().setOnCampaignListener(listener);
        PromotionUICache.getInstance().setOnCampaignListener(listener);
    }
    
    /** userId를 설정해 줌  */
    public void setUserId(String userId) {
    	Tracer.debug(TAG, "@setUserId()");
    	synchronized (this) {
    		Settings.getInstance().setValueForKey("campaign_userId", userId);
    		if(InformationUtil.isDeviceIdCollectionComplete()){
    			run();
    		}
		}
    }
    
    @Override
    public int showPromotion(String name, Activity activity) {
        return showPromotion(name, activity, NEAFlatPromotionViewAnimationType.ANIMATION_NONE
                .getType(), 0);
    }

    @Override
    public int showPromotion(String name, Activity activity, int effect, int delay) {
        
    	int showResult;
    	if(!InformationUtil.getCanExecutePromotion()){
			Tracer.debug(TAG, "[Warning] campaign is disabled by user");
			// Fixed result code returned without touching the cache when promotions are disabled.
			showResult = 28678;
		}
    	else{
    		showResult = PromotionUICache.getInstance().setVisibility(name, true, effect,
                    activity, delay, false);    		
    	}
        
        return showResult;
    }


    @Override
    public void start() {
        if(mPromotionPollingThread == null){
        	Tracer.debug(TAG, "Promotion Polling Thread Create..");
        	mPromotionPollingThread = new PromotionPollingThread();
        	mPromotionPollingThread.setScheduledJobListener(this);
        	mThreadCreationCount++;
        	// Example: the first start() sets the count to 1 and waits for the user id and device
        	// id conditions; after completeScheduledJob clears the thread, the next start() makes
        	// the count 2 and runs the new thread at once without checking those conditions again.
        	if(mThreadCreationCount > 1){
        		run();
        	}
        }
        else if(mPromotionPollingThread != null){
        	Tracer.debug(TAG, "Promotion Polling Thread wakeup..");
        	// An existing thread is only woken so it polls early, not restarted.
        	mPromotionPollingThread.wakeup();
        }
    }

    @Override
    public void stop() {
		if (mPromotionPollingThread != null) {
			// Only reserves termination; the thread ends at its own next check.
			mPromotionPollingThread.stop();
		}
    }
        
    public void wakeupPollingThread() {
    	Log.w(TAG, "wakeup promotion polling thread..");
    	// Same precondition as isNetworkStable: a polling thread must exist.
    	mPromotionPollingThread.wakeup();
    }

}
