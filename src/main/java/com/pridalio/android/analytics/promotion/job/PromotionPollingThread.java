/*
 * Background job that repeatedly asks the promotion server for data and feeds each response into
 * PromotionUIBuilder and PromotionUICache. execute loops while the worker runs: the first round
 * goes out at once, and later rounds first sleep pollingInterval seconds (300, so five minutes)
 * unless a wakeup or a stop is pending. Each round sends an asynchronous request and then waits on
 * mLock until the success or failure callback notifies it, so only one request is in flight at a
 * time. stop and wakeup are called from other threads and act through the volatile flags, the lock
 * and the thread's state.
 */
package com.pridalio.android.analytics.promotion.job;

import com.pridalio.android.analytics.common.config.Settings;
import com.pridalio.android.analytics.common.job.WorkerThread;
import com.pridalio.android.analytics.common.network.PromotionRequest;
import com.pridalio.android.analytics.common.network.RequestLoggingAnalyticsDataOperation;
import com.pridalio.android.analytics.common.network.RequestOperation;
import com.pridalio.android.analytics.common.results.exceptions.NEAFlatException;
import com.pridalio.android.analytics.common.utils.InformationUtil;
import com.pridalio.android.analytics.common.utils.Tracer;
import com.pridalio.android.analytics.common.utils.TransactionIdCounter;
import com.pridalio.android.analytics.model.RequestData;
import com.pridalio.android.analytics.promotion.view.PromotionUIBuilder;
import com.pridalio.android.analytics.promotion.view.PromotionUICache;

import java.util.HashMap;
import java.util.Map;

public class PromotionPollingThread extends WorkerThread {
	public static final String NAME = "PromotionPollingThread";
    /** Constants.    */
    private static final String TAG = "PromotionPollingThread";
    private static final int INTERVAL_PROMOTION_POLLING = 300;

    /**
     * Set by wakeup when the thread is neither waiting nor sleeping; it makes the next loop skip
     * its sleep and is cleared by either request callback.
     */
    volatile boolean mWakeup = false;
    /**
     * Turns true after the first successful response and is never reset here.
     */
    volatile boolean mNetworkStable = false;
    /**
     * Rounds finished so far; while it is 0, the loop polls without sleeping.
     */
    volatile int mPollingCount = 0;

    int pollingInterval;

    public PromotionPollingThread() {
        super();
        mName = NAME;
        pollingInterval = INTERVAL_PROMOTION_POLLING;
    }

    private void addPollingCount() {
        ++mPollingCount;
    }

    private int getPollingCount() {
        return mPollingCount;
    }
    
    private RequestData makePromotionPollingData() {
        RequestData ret = null;
        Settings commonSettings = Settings.getInstance();
        try {
            Map<String, Object> dataMap = new HashMap<String, Object>();
            
            // header
            Map<String, Object> headerMap = new HashMap<String, Object>();
            // The counter value is narrowed to int before it goes into the header.
            headerMap.put("transactionId", (int) TransactionIdCounter.getInstance()
                    .getTransactionId());
            dataMap.put("header", headerMap);
            
            dataMap.put("userId", InformationUtil.getCampaignUserId());            
            dataMap.put("appId", commonSettings.getObjectForKey("appId"));
            dataMap.put("appVersion", commonSettings.getObjectForKey("appVersion"));
            dataMap.put("operatingSystem", "aos");            
            dataMap.put("countryCode", InformationUtil.getCountryCode());
            dataMap.put("deviceId", InformationUtil.getDeviceId());            
            dataMap.put("lastModifiedTime", PromotionUIBuilder.getInstance().getModifiedTime());
            dataMap.put("loggingUserId", InformationUtil.getCampaignDeviceId());
            
            ret = RequestData.createWithMapData(dataMap);
        } catch (Exception e) {
            Tracer.error(TAG, "====makePromotionPollingData" + e.getMessage());
            Tracer.error(TAG, e.getMessage());
        }

        return ret;
    }

    private void polling() {
        synchronized (mLock) {
            try {
                request();
                // wait releases mLock so the response callback can enter its own synchronized
                // block and notify; if no request was sent, nothing in this class but wakeup's
                // notify ends this wait.
                mLock.wait();
            } catch (InterruptedException e) {
                Tracer.debug(TAG, "====polling interrupted" + e.getMessage());
            }
        }
        // Counted even when the wait was interrupted, so later rounds sleep first.
        addPollingCount();
    }

    private void request() {
        Settings commonSettings = Settings.getInstance();
        RequestData requestData = makePromotionPollingData();
        Tracer.debug(TAG, "=> request promotion : " + String.valueOf(requestData));
        if (requestData != null) {
            String url = commonSettings.getObjectForKey("promotionHost");
            RequestLoggingAnalyticsDataOperation httpOp = new RequestLoggingAnalyticsDataOperation();
            httpOp.setOnCompleteListener(new RequestOperation.IOnCompleteListener<String>() {
                @Override
                public void onComplete(String result) {
                    Tracer.debug(TAG, "=> response promotion : " + result);
                    setNetworkStable();
                    synchronized (mLock) {
                        try {
                            PromotionUIBuilder.getInstance().addPromotionData(result);
                            PromotionUICache.getInstance().cleanUpPendingShowOperation();
                        } catch (NEAFlatException e) {
                            e.printStackTrace();
                        } finally {
                            if (pollingInterval == 0) {
                                pollingInterval = INTERVAL_PROMOTION_POLLING;
                            }
                            mWakeup = false;
                            mLock.notifyAll();
                        }
                    }

                    Tracer.debug(TAG, String.format("promotion fetch success.. length:%d polling:%d",
                            result.length(), pollingInterval));
                }
            });
            
            httpOp.setOnFailListener(new RequestOperation.IOnFailListener() {
                @Override
                public void onFail(Exception e) {
                    synchronized (mLock) {
                        // A failure leaves pollingInterval unchanged, so the next round still
                        // waits the full interval.
                        mWakeup = false;
                        mLock.notifyAll();
                    }
                    Tracer.debug(TAG, String.format("promotion data fetch fail, polling:%d",
                            pollingInterval));
                }
            });

            httpOp.setRequest(new PromotionRequest(requestData, url));
            httpOp.execute();
        }
    }

    private void setNetworkStable() {
        mNetworkStable = true;
    }
    
    public void cancelStop() {
        Tracer.debug(TAG, "Promotion Thread Termination Canceled...");
        // Clearing the reservation before the loop reaches its check lets polling continue.
        mTerminationReserved = false;
	}
    
    @Override
    protected void close() {
        super.close();
    }    

    @Override
    public void execute() {
        Tracer.debug(TAG, "PromotionPollingThread start");
        
        // Expired resources are cleaned once per thread run, before the first request.
        PromotionUIBuilder.getInstance().cleanupExpiredResource();
        
        try {
            while (mRunning) {
                if (getPollingCount() > 0) {
                    // Waits pollingInterval seconds between rounds; wakeup interrupts the wait.
                    if (!mWakeup && !mTerminationReserved) {
                        try {
                            Thread.sleep(pollingInterval * 1000L);
                        } catch (InterruptedException e) {
                            Tracer.debug(TAG, "====polling wakeup");
                        }
                    }
                    // Termination is checked only here, after the sleep, so a stop reserved during
                    // a request takes effect after that round's response, at the start of the next
                    // loop.
                    if (mTerminationReserved)
                        break;                    
                }
                
                polling();
            }
        } finally {
            Tracer.debug(TAG, "PromotionPollingThread execute post process");
            
            // Runs even if a round throws, so close always follows the loop.
            close();
        }
        Tracer.debug(TAG, "PromotionPollingThread end");
    }
    
    public boolean isNetworkStable() {
		return mNetworkStable;
	}
    
    public boolean isPromotionCreated() {
    	return PromotionUICache.getInstance().getViewPropertyCount() > 0;
    }
    
    /** Stops polling thread.    */
    @Override
    public void stop() {
        Tracer.debug(TAG, "Promotion Thread Termination Reserved...");
        if(mRunning){
        	// Only reserved while mRunning is true; the loop then exits at its next termination
        	// check instead of at once.
        	mTerminationReserved = true;
        }                
    }

    public void wakeup() {
        // WAITING means the thread is blocked in polling() waiting for a response, so notifying
        // ends that wait and the next loop then sleeps the full interval; TIMED_WAITING means it
        // is in the interval sleep, which the interrupt cuts short; in any other state, the flag
        // makes the next loop skip its sleep.
        if (mThread == null) {
            Tracer.debug(TAG, "[WARNING] promotion polling thread is null");
        } else if (mThread.getState() == Thread.State.WAITING) {
            synchronized (mLock) {
                mLock.notifyAll();
            }
        } else if (mThread.getState() == Thread.State.TIMED_WAITING) {
            mThread.interrupt();
        } else {
            mWakeup = true;
        }
    }
}
