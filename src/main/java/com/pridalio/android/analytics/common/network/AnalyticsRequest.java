/*
 * Uploads a RequestData's JSON to a URL with a single HTTP POST through a fresh Apache HttpClient,
 * returning the body of a 200 reply. Encoding, protocol and I/O failures are logged and rethrown
 * as NEAFlatException types. close() can run from another caller to abort the POST that request()
 * is executing. The client is shut down after every call, so each request() builds its own
 * connection.
 */
package com.pridalio.android.analytics.common.network;

import com.pridalio.android.analytics.common.config.Settings;
import com.pridalio.android.analytics.common.interfaces.IRequest;
import com.pridalio.android.analytics.common.results.exceptions.NEAFlatException;
import com.pridalio.android.analytics.common.utils.Tracer;
import com.pridalio.android.analytics.model.RequestData;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

public class AnalyticsRequest implements IRequest{
	private static final String TAG = "AnalyticsRequest";
 
	HttpPost mHttpPost;
	HttpClient mHttpClient;

	HttpEntity mHttpEntity = null;
	HttpResponse mHttpResponse = null;
	
	String mResponse = null;
	String mUrl;
	RequestData mRequestData;

	boolean mIsCanceled = false;
	
	/**
	 * Constructor
	 * 
	 * @param requestData
	 * 			RequestData which contains upload data.
	 * @param url
	 * 			Server address.
	 */
	public AnalyticsRequest(RequestData requestData, String url)
	{
		mRequestData = requestData;
		mUrl = url;
	}
	
	/**
	 * Send data to server via HttpPost request
	 * 
	 * @return 
	 * 			Response string 
	 * @throws NEAFlatException
	 * 			  Thrown when a problem occurs during the request.
	 */
	@Override
	public String request() throws NEAFlatException
	{
		try
		{
			// The setting is stored in seconds and converted to milliseconds, e.g. "15" becomes
			// 15000. Only the connection timeout is set from it.
			int httpTimeout = Integer.parseInt(Settings.getInstance().getObjectForKey("httpTimeout")) * 1000;

			mHttpClient = new DefaultHttpClient();
			HttpConnectionParams.setConnectionTimeout(mHttpClient.getParams(), httpTimeout);

			mHttpPost = new HttpPost(mUrl);
			String jsonData = mRequestData.getJsonData();
			// The JSON is percent-encoded before it becomes the body, e.g. a space is sent as "+".
			StringEntity stringEntity = new StringEntity(URLEncoder.encode(jsonData, "UTF-8"));
			mHttpPost.setEntity(stringEntity);
			mHttpPost.setHeader("Accept", "application/json");
			mHttpPost.setHeader("Content-type", "application/json");
			
			mHttpResponse = mHttpClient.execute(mHttpPost);

			if (mHttpResponse != null)
			{
				// Only status 200 reads the body. Any other status returns mResponse unchanged,
				// which is null unless an earlier call on this instance set it, and throws no
				// exception.
				switch(mHttpResponse.getStatusLine().getStatusCode())
				{
					case HttpStatus.SC_OK:
					{
						InputStream inputStream = mHttpResponse.getEntity().getContent(); 
						if(inputStream != null)
						{
							mResponse = convertInputStreamToString(inputStream);
						}
					}
				}
			}
		}catch(UnsupportedEncodingException e) {
			// UnsupportedEncodingException and ClientProtocolException are subclasses of
			// IOException, so their handlers must stay ahead of the IOException one to keep their
			// own types.
			Tracer.error(TAG, "==UnsupportedEncodingException: "+e.getMessage());
			throw new NEAFlatException(NEAFlatException.NEExceptionType.UNSUPPORTEDENCODING_EXCEPTION);
		}
		catch(ClientProtocolException e){
			Tracer.error(TAG, "==ClientProtocolException: "+e.getMessage());
			throw new NEAFlatException(NEAFlatException.NEExceptionType.CLIENT_PROTOCOL_EXCEPTION);
		}catch (IOException e) {
			// Every other I/O failure, not only a timeout, is reported as
			// SOCKET_TIME_OUT_EXCEPTION.
			Tracer.error(TAG, "==IOException: "+e.getMessage());
			throw new NEAFlatException(NEAFlatException.NEExceptionType.SOCKET_TIME_OUT_EXCEPTION);
		}finally {
			// Runs on success and failure alike, releasing the connections of the client created
			// by this call.
			mHttpClient.getConnectionManager().shutdown();
		}
		return mResponse;
	}

	/**
	 * Converts an InputStream to a String.
	 * 
	 * @param inputStream
	 * 			A InputStream to convert.
	 * @return
	 * 			converted String value.
	 * @throws IOException
	 */
	public static String convertInputStreamToString(InputStream inputStream) throws IOException{
		// The reader uses the platform default charset.
		BufferedReader bufferedReader = new BufferedReader( new InputStreamReader(inputStream));		      

		String line = "";
		String result = "";
		while((line = bufferedReader.readLine()) != null){
			// Lines are joined without separators, so "a\nb" comes back as "ab".
			result += line;
		}
				
		inputStream.close();
		
		return result;
	}

	@Override
	public void close() {
		// Aborting an in-flight POST makes execute() in request() fail with an IOException.
		mIsCanceled = true;
		if(mHttpPost != null){
			mHttpPost.abort();
		}
		mRequestData = null;
		mUrl = null;
	}
}
