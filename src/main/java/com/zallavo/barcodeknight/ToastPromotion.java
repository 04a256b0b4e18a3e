/*
 * Shows a promotion page through the GameAnalytics SDK and then sends the user back to
 * BarcodeKnight. onCreate sets up the SDK and the campaign listener, then starts CheckTask, which
 * polls in the background until a promotion is available or the retries run out. On the UI thread
 * the task either opens the promotion page or returns to the game. Hiding the promotion also
 * returns to the game through the listener. A completed mission is reported by an asynchronous
 * JSON POST, whose result the shared static handler only logs.
 */
package com.zallavo.barcodeknight;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.pridalio.android.analytics.GameAnalytics;
import com.pridalio.android.analytics.common.config.Settings;
import com.pridalio.android.analytics.exception.CampaignException;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.entity.ByteArrayEntity;

public class ToastPromotion extends Activity {

	/**
	 * Holds this activity so the listener and CheckTask can use it as the context for the
	 * promotion page and for the POST.
	 */
	private Activity mActivity;
	private static final String TAG = "Analytics:sample";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = this;
		
		
		// Debug mode and the listener are set, then the SDK is initialized and the user is traced;
		// CheckTask starts last, after the SDK has been set up.
		GameAnalytics.setDebugMode(true);
		GameAnalytics.setCampaignListener(campaignListener);
		GameAnalytics.initializeSdk(getApplicationContext(),
				"YOUR_TOAST_APP_ID",
				"YOUR_TOAST_COMPANY_ID",
				"1.0",
				false);
		GameAnalytics.setUserId("TestUserID", true);
	 	GameAnalytics.traceActivation(this);
	 	new CheckTask().execute(new String[0]);
	 }

	/** Starts BarcodeKnight again, with CLEAR_TOP, which drops the activities above it. */
	private void returnToGame() {
		Intent intent = new Intent(this, BarcodeKnight.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
	 
	/**
	 * Only the visibility and mission callbacks act; the load and per-campaign callbacks do
	 * nothing.
	 */
	GameAnalytics.CampaignListener campaignListener = new GameAnalytics.CampaignListener() {
	        @Override
	        public void onCampaignLoadSuccess(String campaignId) {
	            // campaign load 성공 시
	        }
	 
	        @Override
	        public void onCampaignLoadFail(String campaignId, CampaignException e) {
	            // campaign load시 에러 발생 시
	        }
	 
	        @Override
	        public void onCampaignVisibilityChanged(String campaignId, boolean visible) {
	            // 개별 캠페인 화면 출력시
	        }
	 
	        @Override
	        public void onPromotionVisibilityChanged(boolean visible) {
	            if (visible) {
	                Log.d(TAG, "show true");
	            } else {
	                Log.d(TAG, "show false");
					// A promotion going hidden is the normal way back from an opened promotion
					// page.
					returnToGame();
					
	            }
	        }
	 
	        @Override
	        public void onMissionComplete(List<String> missions) {
	            // 미션 수행 시
	        	String mission = missions.get(0);
	            // The pipe is escaped because split takes a regex; "stage|3" gives ["stage", "3"],
	            // and a string with no pipe has no array[1], which throws
	            // ArrayIndexOutOfBoundsException.
	            String[] array =  mission.split("\\|");
	            // 미션 완료 콜백 로그 전송
	            if (HOST_CHECKMISSION_URL.length() != 0) {
	                // "%s%s" simply joins the two parts, so the configured host must already end
	                // with the separator that the path needs.
	                String url = String.format("%s%s", HOST_CHECKMISSION_URL, "check-mission");
	                String data = makeJsonForPromotionCheckMission(array[0], array[1]);
	                post(mActivity.getApplicationContext(), handler, url, data);
	            }
	 
	        }
	    };
	 
	    /**
	     * Waits on a background thread for the SDK to report a promotion, then hands the button
	     * image path to the UI thread.
	     */
	    private class CheckTask extends AsyncTask<String, Void, String> {
	        @Override
	        protected String doInBackground(String... strings) {
	 
	            String imagePath;
	            int retry = 0;
	            while (true) {
	                try {
	                    // An interruption is only printed, and the loop goes on to the check.
	                    Thread.sleep(2000);
	                } catch (InterruptedException e) {
	                    e.printStackTrace();
	                }
	 
	                // Because of short-circuiting, retry counts only the failed checks; the sixth
	                // failure ends the loop, so the wait is at most six sleeps, about 12 seconds,
	                // and the path is read either way.
	                if (GameAnalytics.isPromotionAvailable() || ++retry > 5) {
	                    imagePath = GameAnalytics.getPromotionButtonImagePath();
	                    break;
	                }
	 
	            }
	 
	            return imagePath;
	        }
	 
	        @Override
	        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	        protected void onPostExecute(String imagePath) {
	 
	            // Runs on the UI thread. The page opens only when a button image path exists. When
	            // no page opens, the activity goes back to BarcodeKnight as a hidden page does.
	            if (imagePath == null || imagePath.length() == 0 || GameAnalytics.launchPromotionPage(mActivity) != 0) {
					returnToGame();
	            }
	        }
	    }
	    
	    /**
	     * The JSON is built by string formatting with no escaping. missionValue goes in unquoted,
	     * so it must already be a JSON literal: key "lv" with value "3" gives "missionKey": "lv",
	     * "missionValue": 3. transactionId is the current time in milliseconds.
	     */
	    private String makeJsonForPromotionCheckMission(String missionKey, String missionValue) {
	        String data = String.format("{\"header\":{\"transactionId\" : %d}, \"userId\": \"%s\", \"appId\": \"%s\", \"missionKey\": \"%s\", \"missionValue\": %s}",
	                System.currentTimeMillis(), "TestUserID", "YOUR_TOAST_APP_ID", missionKey, missionValue);
	 
	        Log.d(TAG, "check-mission data : " + data);
	 
	        return data;
	    }
	    
	    /**
	     * Read once, when the class loads, from the SDK's settings under "checkMissionHost".
	     */
	    private static final String HOST_CHECKMISSION_URL = Settings.getInstance().getObjectForKey("checkMissionHost");
	 
	    /**
	     * One static handler is shared by every post; its two callbacks only log.
	     */
	    private static AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {
	 
	        @Override
	        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
	            //Successful HTTP Return Code(ex: 200)
	            Log.d(TAG, "Http Request Success : " + String.format("[%d] %s", statusCode, new String(responseBody)));
	        }
	 
	        @Override
	        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
	            //Error in accessing the server
	            //(ex: Host not found / Access not allowed) (ex: 400, 401, 403, 404, etc.)
	            Log.d(TAG, "Http Request Faile : " + statusCode);
	        }
	    };
	 
	 
	    /**
	     * Every Java platform must support UTF-8, so the catch is not expected to run. The request
	     * is sent asynchronously with the content type application/json, and its outcome goes to
	     * the handler that was passed in.
	     */
	    public static void post(Context context, AsyncHttpResponseHandler handler, String url, String body) {
	        AsyncHttpClient client = new AsyncHttpClient();
	        ByteArrayEntity entity = null;
	        try {
	            entity = new ByteArrayEntity(body.getBytes("UTF-8"));
	        } catch (UnsupportedEncodingException e) {
	            e.printStackTrace();
	        }
	 
	        client.post(context, url, entity, "application/json", handler);
	    }
}
