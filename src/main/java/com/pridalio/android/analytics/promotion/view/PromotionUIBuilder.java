package com.pridalio.android.analytics.promotion.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.pridalio.android.analytics.GameAnalytics;
import com.pridalio.android.analytics.common.Analytics;
import com.pridalio.android.analytics.common.results.exceptions.NEAFlatException;
import com.pridalio.android.analytics.common.utils.Tracer;
import com.pridalio.android.analytics.promotion.PromotionManager;
import com.pridalio.android.analytics.promotion.model.Promotion;
import com.pridalio.android.analytics.promotion.model.dao.PromotionSQLHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class manages creating view, downloading resources, etc..
 *
 */
public class PromotionUIBuilder
{
    /* singleton instance */
    static PromotionUIBuilder _sInstance = new PromotionUIBuilder();
    /* handler of sqlite */
    static PromotionSQLHelper _sPromotionSqlHelper = null;
    /**
     * Constructor
     */
    private PromotionUIBuilder()
    {
        
    }
    /* key prefix for reward */
    private static String REWARD_PREFIX = "reward";
    /**
     * Returns a key for store the reward the user has.
     * It manages rewards each other consdering promotion id.
     * 
     * @param promotion_id : promotion id
     * 
     * @return
     * RETURN STRING
     */
    public static String getRewardKey(String promotion_id)
    {
    	// For example, promotion id "42" gives "reward_42".
    	return String.format("%s_%s", REWARD_PREFIX, promotion_id);
    }
    /* log tag */
    static final String TAG = "PromotionUIBuilder";
    /* handler for posting */
    Handler mHandler = new Handler(Looper.getMainLooper());
    /* resource of default unchecked image */
    static String mUnCheckedRadioButton = "iVBORw0KGgoAAAANSUhEUgAAAEAAAABACAYAAACqaXHeAAAAiElEQVR42u3QsQGAMAzEwMCoHiyrwgqhugJd7UL+tZIkSfJP1+nh3vvRsV/MzNFvtw7VGkAHaA2gA7QG0AFaA+gArQF0gNYAOkBrAB2gNYAO0BpAB2gNoAO0BtABWgPoAK0BdIDWADpAawAdoDWADtAaQAdoDaADtAbQAVoD6ACtAXRAkiRJYryxpARYv/R2EwAAAABJRU5ErkJggg==";
    /* resource of checked image */
    static String mCheckedRadioButton = "iVBORw0KGgoAAAANSUhEUgAAAEAAAABACAYAAACqaXHeAAAAGXRFWHRTb2Z0d2FyZQBBZG9iZSBJbWFnZVJlYWR5ccllPAAAA3NpVFh0WE1MOmNvbS5hZG9iZS54bXAAAAAAADw/eHBhY2tldCBiZWdpbj0i77u/IiBpZD0iVzVNME1wQ2VoaUh6cmVTek5UY3prYzlkIj8+IDx4OnhtcG1ldGEgeG1sbnM6eD0iYWRvYmU6bnM6bWV0YS8iIHg6eG1wdGs9IkFkb2JlIFhNUCBDb3JlIDUuNS1jMDE0IDc5LjE1MTQ4MSwgMjAxMy8wMy8xMy0xMjowOToxNSAgICAgICAgIj4gPHJkZjpSREYgeG1sbnM6cmRmPSJodHRwOi8vd3d3LnczLm9yZy8xOTk5LzAyLzIyLXJkZi1zeW50YXgtbnMjIj4gPHJkZjpEZXNjcmlwdGlvbiByZGY6YWJvdXQ9IiIgeG1sbnM6eG1wTU09Imh0dHA6Ly9ucy5hZG9iZS5jb20veGFwLzEuMC9tbS8iIHhtbG5zOnN0UmVmPSJodHRwOi8vbnMuYWRvYmUuY29tL3hhcC8xLjAvc1R5cGUvUmVzb3VyY2VSZWYjIiB4bWxuczp4bXA9Imh0dHA6Ly9ucy5hZG9iZS5jb20veGFwLzEuMC8iIHhtcE1NOk9yaWdpbmFsRG9jdW1lbnRJRD0ieG1wLmRpZDpjNWU5YWZmMS1kYTlhLTRhYzQtODljNS1kZjkzNjdhNjI1MjMiIHhtcE1NOkRvY3VtZW50SUQ9InhtcC5kaWQ6MThCOEY5NUYzNTZCMTFFNEIyQTM4QUY1QTA1NTQ4MDUiIHhtcE1NOkluc3RhbmNlSUQ9InhtcC5paWQ6MThCOEY5NUUzNTZCMTFFNEIyQTM4QUY1QTA1NTQ4MDUiIHhtcDpDcmVhdG9yVG9vbD0iQWRvYmUgUGhvdG9zaG9wIENDIChNYWNpbnRvc2gpIj4gPHhtcE1NOkRlcml2ZWRGcm9tIHN0UmVmOmluc3RhbmNlSUQ9InhtcC5paWQ6OGYxOGU2NDktNWFkNC00N2NmLWJjMjItMzZhMjMzNTBmMDgxIiBzdFJlZjpkb2N1bWVudElEPSJ4bXAuZGlkOmM1ZTlhZmYxLWRhOWEtNGFjNC04OWM1LWRmOTM2N2E2MjUyMyIvPiA8L3JkZjpEZXNjcmlwdGlvbj4gPC9yZGY6UkRGPiA8L3g6eG1wbWV0YT4gPD94cGFja2V0IGVuZD0iciI/PuPdhtoAAAJgSURBVHja7Ju/TsJAHMd/1Wh5DiejJroyYhw0usIT4ODowgphYdPJkKLPwGZoiHHiATQhahiIvoPFQJDzd9LGShC5u/659u6XfENDE9LPp9fSu/RnEEJgprYwRcwhZgNjQrJriOljbMwN5sm/0/AJWMdcYM4wK5DOmmCuMeeYD78ACn+LOQA16h5zhBl5Z/pSIXha++5o/x4B2/j5iFkFteoTs7vi3vBUgweXuUhHwDNubIKa9UIFDN2boIo1ogIIKFxagBagBWgBWoDKAhI762s0GlCtVsV/iCSwLMsihmHQkUsqlYrQb0GS4b2Uy2U1BMyDF5UAaYAXkQBpgeeVAGmC99Jut9MhgAe+VCqlYwREAS+tgKjgpRQQJbx0AqKGl0pAHPCBCBgMBmQ8HicSXliA4zgkl8uRQqHALSFOeCEBHrx3UPl8nlkCTmljhecWMAvPI0EGeC4Bf8GzSJAFnlnAf/DLSJAJnknAsvCLJMgGzySg0+kQ0zSZDt4vQUZ45kug1WpxSajX61LCc90EeSSwJip47r/BMCVECS/0IEQlZDKZRMMLPwoHKSEO+EAmQ0FIiAs+sOmwiIQ44QNdD+CREDd84AsiLBJkgA9lRWgZCbLAh7YktkiCTPChrgnOkyAbPK1Q3xCxbRuazSZks1no9XpQq9X0KzJagBagBWgBWoAWIJcAlRsm3umbon2FB8AbFWArLOCOXgI7uPEAarbN7dER0MVYCp59ytzVrbPuFyPMMeYKpg3Gaa2Je+ZPXOZf3eNe0VbaU/hpn19LOLSDeaU3PJi2z3f9O78EGADNLvwh6JNL4QAAAABJRU5ErkJggg==";
    /**
     * Downloads resources from the url.
     * The downloaded resource is stored with its expiration.
     * 
     * @param url : The url for download resource
     * @param expire : The expiration of the resource
     * 
     * @return
     * RETURN boolean
     * true if download successfully
     */
    private boolean downloadResource(String url, String expire)
    {
        if( (null == url) || (0 == url.length()) )
        {
            return false;
        }
        
        // Resources are cached by URL alone, so a URL already stored is never fetched again and
        // its stored expiration is left unchanged. A cache hit counts as success.
        if( null == _sPromotionSqlHelper.getResource(url) )
        {
        	/* open connection */
        	HttpURLConnection connection = null;
        	/* open reader stream */
        	InputStream in = null;
        	/* blob output stream */
        	ByteArrayOutputStream out = new ByteArrayOutputStream();
	
        	try
	        {
        	    connection = (HttpURLConnection) new URL(url).openConnection();
        	    // Connect and read each time out after 10000 ms (10 s), so a stalled server blocks
        	    // the caller for about that long per phase.
        	    connection.setConnectTimeout(10000);
        	    connection.setReadTimeout(10000);
        	    connection.setInstanceFollowRedirects(true);
        	    in = connection.getInputStream();
        		byte[] readBytes = new byte[1024];
        		int readLength = 0;
        		while( (readLength = in.read(readBytes)) > 0 )
        		{
        			out.write(readBytes, 0, readLength);
        		}
        		
        		/* store into sqlite */
        		if( null != readBytes )
        		{
        		    // The whole body is kept in memory and stored with its expiration.
        		    // cleanupExpiredResource later removes it based on that expiration.
        		    _sPromotionSqlHelper.setResource(out.toByteArray(), url, expire);
        		}
	        } catch (Exception e)
	        {
	            // Any failure returns false and stores nothing, so the next call retries the URL.
	            // For HTTP error statuses, HttpURLConnection.getInputStream throws, so those fail
	            // here too.
	            Tracer.debug(TAG, "downloadResource fail.." + e.getMessage());
	            return false;
	        } finally
	        {
				// Errors while closing are only printed and never change the result.
				try
				{
					if( null != in )
						in.close();
					if( null != connection )
						connection.disconnect();
					out.close();
				} catch (IOException e)
				{
					e.printStackTrace();
				}
				catch(Exception e)
				{
				    e.printStackTrace();
				}
	        }
        }
        
        return true;
    }
    
    
    /* instance of singleton */
    public static PromotionUIBuilder getInstance()
    {
        return _sInstance;
    }
    
    
    /**
     * Creates the SQL helper and decodes the default radio button images
     * from their base64 encoded strings.
     * 
     * @param context : context, used for creating database instance. 
     */
    public static void initialize(Context context)
    {
        /* initialize SQL helper */
        _sPromotionSqlHelper = new PromotionSQLHelper(context);

        /* load default unchecked radio button image */
        byte[] decodedString = Base64.decode(mUnCheckedRadioButton, Base64.DEFAULT);
        // initialize must run before any other method that touches the SQL helper, or those calls
        // throw NullPointerException. Until it runs, both bitmap getters return null, and
        // BitmapFactory also returns null for data it cannot decode.
        mUncheckedImageBitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        
        /* load default checked radio button image */
        byte[] decodedChecked = Base64.decode(mCheckedRadioButton, Base64.DEFAULT);
        mCheckedImageBitmap = BitmapFactory.decodeByteArray(decodedChecked, 0, decodedChecked.length);
    }
    
    /* Image bitmap for showing unchecked radio button */
    static Bitmap mUncheckedImageBitmap;
    /* Image bitmap for showing checked radio button */
    static Bitmap mCheckedImageBitmap;
    
    /**
     * Returns the bitmap for unchecked image
     * 
     * @return
     * RETURN Bitmap
     * The radio button image for undone
     */
    public Bitmap getUncheckedImageBitmap()
    {
        return mUncheckedImageBitmap;
    }
    
    /**
     * Returns the bitmap for checked image
     * 
     * @return
     * RETURN Bitmap
     * The radio button image for done
     */
    public Bitmap getCheckedImageBitmap()
    {
        return mCheckedImageBitmap;
    }
    
    /**
     * Values for setting the popup visibility 
     */
    public static String PROMOTION_INVISIBLE_FOREVER = "INVISIBLE_FOREVER";
    public static String PROMOTION_INVISIBLE_24HR = "INVISIBLE_24HR";
    public static String PROMOTION_VISIBLE = "VISIBLE";
    
    /**
     * Turns a specific popup visibility into now 'visible', 'invisible for 24 hours',
     * 'invisible forever' according to given value.
     * 
     * @param id : popup id
     * @param flag : visibility control flag
     * 
     * @return
     * RETURN void
     */
    public void setPromotionVisibility(String id, String flag)
    {
        // The old entry is removed first, so any flag, including VISIBLE or an unrecognised value,
        // clears an earlier hide setting. A null flag throws after that deletion has already
        // happened.
        _sPromotionSqlHelper.deletePromotionVisibility(id);
        
        // Only the two invisible values are persisted. Visible is represented by having no row at
        // all.
        if( (flag.equals(PROMOTION_INVISIBLE_24HR)) || (flag.equals(PROMOTION_INVISIBLE_FOREVER)) )
        {
            _sPromotionSqlHelper.addPromotionVisibility(id, flag);
        }
    }
    
    /**
     * Whether the popup is visible or not
     * 
     * @param key : key to query
     * 
     * @return
     * RETURN boolean
     * returns true if the popup is not stored in the table
     */
    public boolean isPromotionVisible(String key)
    {
        return _sPromotionSqlHelper.isPromotionVisible(key);
    }
    
    /* store the modified timestamp, the max value of all the timestamps of the promotions */
    static long mModifiedTime = 0L;

    /**
     * set modified time for refreshing
     * 
     * @param modified : modification time
     * 
     * @return
     * RETURN void
     */
    public void setModifiedTime(long modified)
    {
        mModifiedTime = modified;
    }
    
    /**
     * get modified timestamp.
     * 
     * @return
     * RETURN long
     * returns modified timestamp.
     */
    public long getModifiedTime()
    {
        return mModifiedTime;
    }
    /* campaign listener */
    GameAnalytics.CampaignListener mCampaignListener;
    /**
     * set the campaign listener
     * 
     * @param listener : listener instance which has onMissionComplete callback method
     * 
     * @return
     * RETURN void
     */
    public void setOnCampaignListener(GameAnalytics.CampaignListener listener)
    {
        // Whatever listener was set before, the field ends up holding the given one. Passing null
        // removes the listener.
        if( mCampaignListener != listener)
        {
            mCampaignListener = null;
        }
        
        mCampaignListener = listener;
    }
    
    int counter = 0;
    
    /**
     * Makes view based on the promotion argument.
     * Requires handler to post to UI thread
     * 
     * @param adspace : adspace name
     * @param promotion : promotion instance
     * @param checkLoaded
     * flag for showing whether to make sure if 
     * resources are loaded or not
     * 
     * @return
     * RETURN boolean
     * flag for showing if make view is successfull
     */
    public boolean makeView(final String adspace, Promotion promotion, final boolean checkLoaded)
    {
        boolean isDoneSuccessfull = true;
        final PromotionUICache instance = PromotionUICache.getInstance();
        // The view property is registered before any download, so the cache holds this adspace
        // even when the downloads below fail.
        instance.setViewProperty(adspace, promotion);
        
        // A popup cannot be shown without its close image. If that download fails, the portrait
        // and landscape images are not attempted at all.
        if( true == promotion.getImpressionType().equals("popup") )
        {
            if( false == downloadResource(promotion.getCloseImgUrl(), promotion.getExpire()) )
            {
                isDoneSuccessfull = false;
                notifyPendingOperationFail(adspace, promotion.getCloseImgUrl());
            }
        }
        
        if( true == isDoneSuccessfull )
        {
            boolean isPortraitOk = downloadResource(promotion.getPortraitImgUrl(), promotion.getExpire());
            boolean isLandscapeOk = downloadResource(promotion.getLandscapeImgUrl(), promotion.getExpire());
            // One orientation is enough: the promotion fails only when both the portrait and
            // landscape downloads fail, and a null or empty URL counts as a failure.
            if( (false == isPortraitOk) && (false == isLandscapeOk) )
            {
                isDoneSuccessfull = false;
                // There is no separator between the parts. Portrait "P" and landscape "L" give
                // "port Pland L".
                String failUrl = new StringBuffer().append("port " + promotion.getPortraitImgUrl())
                        .append("land " + promotion.getLandscapeImgUrl()).toString();
                notifyPendingOperationFail(adspace, failUrl);
            }
        }
        
        if( true == isDoneSuccessfull )
        {
            if(checkLoaded)
            {
                // This runs only when every download succeeded. It is posted to the main looper
                // because downloadResource blocks on the network, and Android rejects network
                // access on the main thread. makeView therefore has to be called from a background
                // thread.
                mHandler.post(new Runnable() {
                    @Override
                    public void run()
                    {
                        instance.executePendingOperation(adspace);
                    }
                });
            }
        }

        return isDoneSuccessfull;
    }
    
	/**
	 * returns promotion id list if the adspace has blocklist
	 * 
	 * @param adspace : adspace name
	 * 
	 * @return
	 * RETURN List<String>
	 * returns promotion list
	 */
    public List<String> getBlockedPromotionList(String adspace)
    {
        return _sPromotionSqlHelper.getBlockedPromotionList(adspace);
    }
    
    /**
     * Returns resource in blob format for specific resource key.
     * 
     * @param url : resource key
     * 
     * @return
     * RETURN byte array
     * returns blob it it exist. Otherwise, return null
     */
    public byte[] getResource(String url)
    {
        // A missing image yields null now. The polling thread is woken so the image can be
        // downloaded, and a later call may find it.
        byte[] byteArray = _sPromotionSqlHelper.getResource(url);
        
		/* if image does not exist, notify to thread for updating */
        if( null == byteArray )
        {
            Tracer.info(TAG, "wakeup promotion thread for dowloading image .." + url);
            PromotionManager.getInstance().wakeupPollingThread();
        }
        return byteArray;
    }
    /**
     * @see java.lang.Object#finalize()
     */
    @Override
    protected void finalize() throws Throwable
    {
    	try
    	{
    		if( null != mHandler )
    		{
    			// Passing null removes every runnable still queued by this instance.
    			mHandler.removeCallbacksAndMessages(null);
    			mHandler = null;
    		}
    	}
    	finally
    	{
    		super.finalize();
    	}
    }
    
    /**
     * Adds a promotion associated with adspace
     * 
     * @param json
     * JSON NOTATION:
	 * 
	 * The type of its root is JSONObject of {@linkplain org.json JSON}. The root has two items.
	 * "userType": Integer value
	 * "promotionList": JSONArray of promotion JSONObjects. 
	 *  
     * 
     * @return
     * RETURN int
     * counter for setting the number of promotion set
     * @throws NEAFlatException
     * Throws when the add process fail
     */
    public int addPromotionData(String json) throws NEAFlatException
    {
        // This local counter hides the field of the same name and counts only this call's entries.
        int counter = 0;
        
        try
        {
        	JSONObject promotionJSON = new JSONObject(json);
        	
	        // 10 is used when "userType" is absent or not an integer. Every promotion in the list
	        // gets the same user type.
	        int usertype = 10;
			try
			{
				usertype = promotionJSON.getInt("userType");
			} catch (JSONException e1)
			{
				e1.printStackTrace();
			}
	
	        // A missing "promotionList" or malformed JSON throws JSONException, which is caught
	        // below. In that case the promotions already handled stay applied, the listener is not
	        // called and the modified time is not reset.
	        JSONArray jsonArray = promotionJSON.getJSONArray("promotionList");
	        boolean isSuccess = true;
	        if(null != jsonArray)
	        {
	    		List<String> missionList = new ArrayList<String>();
	        	
	            int length = jsonArray.length();
				for (int i = 0 ; i < length ; ++i)
	            {
	                JSONObject promotionObject = (JSONObject)jsonArray.get(i);
	                Promotion promotion = Promotion.createWithMapData(promotionObject);
	                
	                promotion.setUserType(usertype);
	                // Every parsed entry is counted, whether or not its view was built.
	                ++counter;
	                long timeStamp = promotion.getModifiedTime();
	
	                /* handle modified time */
	                if( getModifiedTime() < timeStamp )
	                {
	                    setModifiedTime(timeStamp);
	                }
	                
	                /* handle promotion and reward case respectively */
                    if(promotion.isPromotion())
                    {
                        JSONArray adspaceJSONArray = promotionObject.getJSONArray("adspaceList");
                        int adspaceLength = adspaceJSONArray.length();
                        
                        /* iterate through adspaces */
                        for(int adspacePosition = 0 ; adspacePosition < adspaceLength ; ++adspacePosition)
                        {
                            String adspace = (String)adspaceJSONArray.get(adspacePosition);
                            // An adspace that already has a view keeps it. A later promotion for
                            // the same adspace does not replace it.
                            if( false == PromotionUICache.getInstance().isExistView(adspace) )
                            {
                                // The non-short-circuit & still calls makeView after an earlier
                                // failure, while any single failure keeps isSuccess false for the
                                // rest of the call.
                                isSuccess = makeView(adspace, promotion, true) & isSuccess;
                            }
                            Tracer.debug(
                                    TAG, String.format("adspace : %s promotion_id : %d", adspace, promotion.getPromoId()));
                        }
                        
                        if( true == promotion.isStartMission())
                        {
                            Tracer.debug(TAG, "start mission : " + promotion.getCustomKey() + " / " + promotion.getCustomValue());
                            // Entries take the form "key|value", for example "stage|3".
                            missionList.add(promotion.getCustomKey() + "|" + promotion.getCustomValue());
                        }
                    }
                    else
                    {
                    	// Rewards are cached under a key derived from the promotion id, for
                    	// example id 42 gives "reward_42".
                    	String rewardkey = getRewardKey(promotion.getPromoId() + "");
                        if( false == PromotionUICache.getInstance().isExistView(rewardkey) )
                        {
                            isSuccess = makeView(rewardkey, promotion, true) & isSuccess;
                        }
                        
                        // Achievement and reward are traced for every reward entry, even when its
                        // view already existed or failed to build.
                        Analytics.traceCampaignAchievement(promotion.getCampaignId() + "");
                        Analytics.traceCampaignReward(promotion.getCampaignId() + "");
                        
                        Tracer.debug(
                                TAG, String.format("reward_id : %d", promotion.getPromoId()));
                    }
	            }
                
                // The listener is called at most once per call, with every mission started in this
                // batch, and only when there is at least one.
                if( null != mCampaignListener)
                {
                    if( missionList.size() > 0)
                    {
                        mCampaignListener.onMissionComplete(missionList);
                    }
                }

	            if( false == isSuccess )
	            {
	                // On any view failure the modified time drops to 0, so the maximum timestamp
	                // is rebuilt from scratch on the next call.
	                setModifiedTime(0L);
	            }
	            
	            return counter;
	        }
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        return counter;
    }

    /**
     * notify error message
     * 
     * @param adspace
     * adspace name
     * @param url
     * url for connecting
     * 
     * @return
     * RETURN void
     * notify error message
     */
    private void notifyPendingOperationFail(final String adspace, final String url)
    {
        mHandler.post(new Runnable() {
            @Override
            public void run()
            {
                // This is posted to the main looper so the cache is notified on the same thread as
                // executePendingOperation.
                PromotionUICache.getInstance().notifyPendingOperationFail(adspace, 
                        28675, 
                        String.format("can't load image [%s]", url));
            }
        });
    }
    
    /**
     * Cleans up resource only for expired resources.
     * 
     * @return
     * RETURN void
     */
    public void cleanupExpiredResource()
    {
        _sPromotionSqlHelper.cleanupExpiredResource();
    }
}
