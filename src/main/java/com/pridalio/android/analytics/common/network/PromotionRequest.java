/*
 * Posts a RequestData's JSON as UTF-8 to a URL through HttpURLConnection, using an
 * HttpsURLConnection when the scheme is https. request() sends the body, returns the 200 reply as
 * text, and throws for any other status. The connection is disconnected in a finally block after
 * each call. close() can also drop the connection and clear the URL.
 */
package com.pridalio.android.analytics.common.network;

import android.annotation.SuppressLint;

import com.pridalio.android.analytics.common.interfaces.IRequest;
import com.pridalio.android.analytics.common.utils.Tracer;
import com.pridalio.android.analytics.model.RequestData;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

@SuppressLint("TrulyRandom")
public class PromotionRequest implements IRequest{
	private static final String TAG = "PromotionRequest";
 
	HttpURLConnection mConnection;
	HttpsURLConnection mHttpsUrlConnection;

	String mUrl;
	RequestData mRequestData;
	
	
	/**
	 * Constructor
	 * 
	 * @param requestData	RequestData which contains upload data.
	 * @param url			Server address.
	 */
	public PromotionRequest(RequestData requestData, String url)
	{
		mRequestData    = requestData;
		mUrl			= url;
	}
	
	/**
	 * Send data to server via POST request
	 * @throws Exception
	 */
	@Override
	public String request()  throws Exception
	{
		String response = null;
		StringBuilder stringBuilder = new StringBuilder();
		
		try
		{
			URL url = new URL(mUrl);
			// Both fields then refer to the same connection object. The typed reference is kept
			// only for the https case.
			if(url.getProtocol().equals("https")){
				mHttpsUrlConnection = (HttpsURLConnection) url.openConnection();
			    mConnection = mHttpsUrlConnection;
			}else{
				mConnection = (HttpURLConnection) url.openConnection();
			}
			// Connect and read each give up after 10 seconds.
			mConnection.setConnectTimeout( 10000 ) ;
			mConnection.setReadTimeout( 10000 ) ;
			mConnection.setRequestMethod("POST");
			mConnection.setRequestProperty("Content-Type", "application/json");
			mConnection.setRequestProperty("Accept", "application/json");
			mConnection.setDoInput( true ) ;
			mConnection.setDoOutput( true ) ;
			
			mConnection.connect();
			
			OutputStream out = mConnection.getOutputStream();
			BufferedWriter writer    = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
			// The JSON goes out raw, not percent-encoded, and the writer is closed before the
			// response code is read.
			writer.write(mRequestData.getJsonData());
			writer.flush();
			writer.close();
			out.close();


			int responseCode = mConnection.getResponseCode();

			if ( responseCode == HttpURLConnection.HTTP_OK ) {
				BufferedReader bis = new BufferedReader(new InputStreamReader(mConnection.getInputStream()));
				String line;
				while ((line = bis.readLine()) != null) {
					// A newline is appended after every line, so a non-empty reply always ends
					// with '\n'.
					stringBuilder.append(line + '\n');
				}
				bis.close();
			}else{
				// The message carries the status, e.g. "PromotionRequestException 404 Not Found".
				throw new Exception("PromotionRequestException "+mConnection.getResponseCode()+" "+mConnection.getResponseMessage());
			}
		}catch(Exception e) {
			// Failures are logged and rethrown unchanged. The finally block still disconnects.
			Tracer.error(TAG, e.getMessage());
			throw e;
		}finally {
			if(mConnection != null){
				mConnection.disconnect();
			}
		}
		response = stringBuilder.toString();
		return response;
	}
	
	@Override
	public void close(){
		if(mConnection != null){
			mConnection.disconnect();
		}
		// For https this disconnects the same object a second time. mRequestData is left in place.
		if(mHttpsUrlConnection != null){
			mHttpsUrlConnection.disconnect();
		}
		mHttpsUrlConnection = null;
		mConnection = null;
		mUrl = null;
	}
}
