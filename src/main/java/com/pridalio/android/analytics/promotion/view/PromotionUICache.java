/*
 * Builds and shows promotion overlays from downloaded images, one at a time, using a queue of show
 * requests shared by a single process-wide instance. setVisibility is the entry point. It rejects
 * unknown, blocked or expired promotions, appends the request to mArrVisible, and either leaves it
 * waiting or calls setVisible, which builds or reuses the view through makeView and attaches it to
 * the activity. Hiding removes the request from the queue; when the hide animation ends,
 * hideViewAndNextPatch detaches the view and shows whatever is now at the head of the queue. The
 * view cache, the promotion data map and the queue are shared state, and many accessors take the
 * instance lock on them. A main-looper handler runs the optional auto-hide timer.
 */
package com.pridalio.android.analytics.promotion.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pridalio.android.analytics.GameAnalytics;
import com.pridalio.android.analytics.common.Analytics;
import com.pridalio.android.analytics.common.config.Settings;
import com.pridalio.android.analytics.common.network.PromotionRequest;
import com.pridalio.android.analytics.common.network.RequestLoggingAnalyticsDataOperation;
import com.pridalio.android.analytics.common.network.RequestOperation;
import com.pridalio.android.analytics.common.utils.InformationUtil;
import com.pridalio.android.analytics.common.utils.Tracer;
import com.pridalio.android.analytics.common.utils.TransactionIdCounter;
import com.pridalio.android.analytics.exception.CampaignException;
import com.pridalio.android.analytics.model.RequestData;
import com.pridalio.android.analytics.promotion.PromotionManager;
import com.pridalio.android.analytics.promotion.model.Promotion;
import com.pridalio.android.analytics.promotion.model.PromotionViewProperty;
import com.pridalio.android.analytics.promotion.model.enums.NEAFlatPromotionViewAnimationType;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * 전면형 Promotion UI의 Visibility 관리 및 UI View 객체를 생성 하는 Cache 클래스.<br/>
 */
public class PromotionUICache {
    /** Log tag */
    static final String TAG = "PromotionUICache";
    /**
     * Created eagerly; the constructor is private, so getInstance always hands out this one
     * object.
     */
    static PromotionUICache _sInstance = new PromotionUICache();

    /**
     * Milliseconds for both the fade-in and the fade-out.
     */
    private static final int FADE_ANIMATION_DURATION = 500;

    /**
     * Milliseconds for the slide-in and slide-out.
     */
    private static final int ANIMATION_DURATION = 250;

    static Activity mPromotionActivity = null;

    /**
     * Stored as Integer tags on a container by setVisible and hideViewAndNextPatch, and read back
     * in executePendingOperation and setVisibility to tell a view on screen from one being
     * removed.
     */
    private static final int VIEW_IS_SHOWING = 0;
    private static final int VIEW_IS_HIDING = 1;

    /**
     * A queued request to show one adspace, remembering its animation code, its lifetime in
     * milliseconds and the activity to attach to. The activity is held weakly, so queued requests
     * do not keep it from being collected.
     */
    private static class PendingShowOperation {

        public PendingShowOperation(Activity parent, int animation, String adspaceName, int lifeTime) {
            mParent = new WeakReference<Activity>(parent);
            mAnimation = animation;
            mAdspaceName = adspaceName;
            mLifeTime = lifeTime;
        }

        public String getAdspaceName() {
            return mAdspaceName;
        }

        public int getAnimation() {
            return mAnimation;
        }

        public int getLifeTime() {
            return mLifeTime;
        }

        /**
         * Returns null once the weakly held activity has been collected.
         */
        public Activity getParent() {
            return mParent.get();
        }

        /**
         * Replaces the activity reference; updateAllParent uses it so queued requests point at a
         * recreated activity.
         */
        public void setParent(Activity parent) {
            mParent = new WeakReference<Activity>(parent);
        }

        String mAdspaceName;
        WeakReference< Activity> mParent;;
        int mAnimation;
        int mLifeTime;
    }

    /** adspacename 을 key로 guide view 를 저장하는 hash map */
    HashMap< String, ViewGroup> mViewCacheMap = new HashMap< String, ViewGroup>();

    /**
     * Promotion data keyed by adspace name. Once it holds any entry, setVisibility rejects
     * adspaces that are absent from it, and cleanUpPendingShowOperation drops queued requests for
     * them.
     */
    HashMap< String, Promotion> mViewPropertyCacheMap = new HashMap< String, Promotion>();
    /**
     * FIFO queue of show requests. Index 0 is the adspace that is on screen or about to be; hiding
     * it lets hideViewAndNextPatch show the next one.
     */
    List< PendingShowOperation> mArrVisible = new LinkedList< PendingShowOperation>();

    GameAnalytics.CampaignListener mOnCampaignListener;

    /**
     * Bound to the main looper so the auto-hide runnable touches views on the UI thread. Every
     * visibility change clears all its callbacks, so at most one lifetime timer is pending at
     * once.
     */
    Handler mAutoHideHandler = new Handler(Looper.getMainLooper());

    private PromotionUICache() {

    }

    /**
     * Orientation 0 prefers the portrait URL and falls back to the landscape one; orientation 1
     * does the reverse. For example, orientation 1 with an empty landscape URL returns the
     * portrait URL. The result is null when both URLs are null or empty, or when the orientation
     * is neither 0 nor 1.
     */
    public String getBackgroundImageUrl(Promotion promotionVO, int orientation) {

        String portraitImageUrl = promotionVO.getPortraitImgUrl();
        String landscapeImageUrl = promotionVO.getLandscapeImgUrl();

        String resultImageUrl = null;

        // check the url is null and it's length is zero
        if ((portraitImageUrl == null || portraitImageUrl.length() == 0)
                && (landscapeImageUrl == null || landscapeImageUrl.length() == 0)
        ) {

            Log.e(TAG, "[ERROR] Promotion 's both background image url is null ...");

        }
        else {

            // makeView passes the value from Settings.getDeviceOrientation. Any value other than 0
            // or 1 leaves resultImageUrl null, so getResource is asked for a null URL.
            switch (orientation) {
                case 0:
                    resultImageUrl = (promotionVO.getPortraitImgUrl() != null &&
                            promotionVO.getPortraitImgUrl().length() > 0) ?
                        promotionVO.getPortraitImgUrl() : promotionVO.getLandscapeImgUrl();
                    break;

                case 1:
                    resultImageUrl = (promotionVO.getLandscapeImgUrl() != null &&
                            promotionVO.getLandscapeImgUrl().length() > 0) ?
                        promotionVO.getLandscapeImgUrl() : promotionVO.getPortraitImgUrl();
                    break;
            }
        }

        return resultImageUrl;
    }

    public static PromotionUICache getInstance() {

        return _sInstance;
    }

    /**
     * Builds the per-user visibility key "promoId_dataType_userId". For example, promoId 42,
     * dataType "promo" and user "u1" give "42_promo_u1". PromotionUIBuilder stores the show/hide
     * state under this key.
     */
    private String getPromotionVisibleKey(Promotion promotionVO) {

        String compoundUserId = InformationUtil.getCampaignUserId();

        return String.format("%d_%s_%s",
            promotionVO.getPromoId(),
            promotionVO.getDataType(),
            compoundUserId
        );
    }

    /**
     * Same key format, but with an explicit data type. setVisible uses it with "promo" so that
     * showing a reward also blocks the promotion sharing its promoId.
     */
    private String getPromotionVisibleKey(Promotion promotionVO, String dataType) {

        String compoundUserId = InformationUtil.getCampaignUserId();

        return String.format("%d_%s_%s",
            promotionVO.getPromoId(),
            dataType,
            compoundUserId
        );
    }

    /**
     * Gets the Point of Screen.<br/>
     * Screen size Point must be positive.<br/>
     * @param activity
     * @return Point
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private static Point getSizeOfScreenHigherThanHoneyComb(Activity activity) {

        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    /**
     * Gets the Point of Screen. It is used to support low api version than 13.<br/>
     * Screen size Point must be positive.<br/>
     * @param activity
     * @return Point
     */
    private static Point getSizeOfScreenLowerThanHoneyComb(Activity activity) {

        // Before API 13, DisplayMetrics width and height pixels stand in for Display.getSize.
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetric = new DisplayMetrics();
        display.getMetrics(displayMetric);
        return new Point(displayMetric.widthPixels, displayMetric.heightPixels);
    }

    /**
     * Runs after the hide animation ends, or at once when there is no animation. It relies on
     * setVisibility having already removed the hidden adspace from the queue, so the head read
     * here is the next request. That request is shown with isNotAddPendingShowOperation true, so
     * it is not queued a second time.
     */
    private void hideViewAndNextPatch(final ViewManager parent, final ViewGroup currentView) {

        // The tag is set before detaching, so executePendingOperation sees this cached view as
        // HIDING and may show it again.
        currentView.setTag(VIEW_IS_HIDING);

        parent.removeView(currentView);

        if (mArrVisible.size() > 0) {

            PendingShowOperation op = getTopPendingShowOperation();

            setVisibility(op.getAdspaceName(), true, op.getAnimation(), op.getParent(), op.getLifeTime(), true);
        }
    }

    /**
     * guideSize is the shorter screen side. The image is 9% of it and the button twice that, so
     * 1080 gives an image of 97, a button of 194 and a margin of 97. The negative right and top
     * margins push the button half outside the corner of view id 1. A click hides the adspace with
     * the same animation.
     */
    private ImageButton makeCloseButton(Activity parent, int guideSize,
        Bitmap closeBitmap, final String adspaceName, final int animation, Promotion property) {

        ImageButton imageButton = new ImageButton(parent);
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        // make half size of close image size
        int size = (int) (guideSize * 0.09f);

        rlp.width = rlp.height = (int) (size * 2.0f);

        // we want to move circular button outside of the guide. So half size of image has been used as a margin
        int margin = rlp.width / 2;

        // Id 1 is the background image view that makeView adds first; these rules anchor the
        // button to its top-right corner.
        rlp.addRule(RelativeLayout.ALIGN_RIGHT, 1);
        rlp.addRule(RelativeLayout.ALIGN_TOP, 1);

        rlp.setMargins(0, -margin, -margin, 0);

        // An ARGB colour whose alpha byte is 00, so the button background is fully transparent.
        imageButton.setBackgroundColor(Color.parseColor("#00FF00FF"));
        imageButton.setImageBitmap(Bitmap.createScaledBitmap(closeBitmap, size, size, true));
        imageButton.setLayoutParams(rlp);
        imageButton.setId(2);
        imageButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Goes through setVisibility so the request also leaves the queue; the null parent
                // is fine because hiding never builds a view.
                setVisibility(adspaceName, false, animation, null, 0, false);
            }
        });

        return imageButton;
    }

    /**
     * Matches "white" or "black" case-insensitively, and any other colour name gives red. The
     * label gets id 4 and 13sp text, and sits beside the checkbox.
     */
    private TextView makeForegroundRatioText(Activity parent, int guideSize, String text, String colorStr) {

        int strColor = Color.RED;

        if (colorStr.equalsIgnoreCase("white")) {

            strColor = Color.WHITE;
        }
        else if (colorStr.equalsIgnoreCase("black")) {

            strColor = Color.BLACK;
        }

        return makeRadioTextView(parent, guideSize, 4, 13, text, strColor);
    }

    /** make request data to promotion exec API. */
    private RequestData makePromotionExecData(int promotionId) {

        // Builds the body for the exec call: a header holding the transaction id, plus user, app,
        // promotion, device, logging-user and country fields. Any exception is logged and null is
        // returned, and notifyCampaignShowToServer then sends nothing.
        Settings settings = Settings.getInstance();

        Map< String, Object> map = new HashMap< String, Object>();
        RequestData requestData = null;

        try {
            Map< String, Object> header = new HashMap< String, Object>();
            header.put("transactionId", (int) TransactionIdCounter.getInstance().getTransactionId());

            map.put("header", header);
            map.put("userId", InformationUtil.getCampaignUserId());
            map.put("appId", settings.getObjectForKey("appId"));
            map.put("promoId", promotionId);
            map.put("deviceId", InformationUtil.getDeviceId());
            map.put("loggingUserId", InformationUtil.getCampaignDeviceId());

            map.put("countryCode", InformationUtil.getCountryCode());

            requestData = RequestData.createWithMapData(map);
        }
        catch (Exception e) {

            Tracer.error(TAG, e.getMessage());
        }

        return requestData;
    }

    /**
     * The check image is 5% of guideSize and the tappable view 1.5 times that, with padding equal
     * to half the difference. 1080 gives 54, 81 and a padding of 13. The view is anchored to the
     * bottom-left of image id 1. It starts unchecked when the key is still visible and checked
     * otherwise.
     */
    private ImageView makeRadioButton(Activity parent, int guideSize, final String adspaceName, final int repeatOptionType, final Promotion promotionVO) {

        ImageView imageView = new ImageView(parent);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        int imageWidth = (int) (guideSize * 0.05f);
        int margin = imageWidth / 2;

        int imageWidthHandle = (int) (imageWidth * 1.5f);
        int imageMarginHandle = (imageWidthHandle - imageWidth) / 2;

        params.width = params.height = imageWidthHandle;
        params.addRule(RelativeLayout.ALIGN_LEFT, 1);
        params.addRule(RelativeLayout.ALIGN_BOTTOM, 1);

        imageView.setPadding(imageMarginHandle, imageMarginHandle, imageMarginHandle, imageMarginHandle);

        imageView.setBackgroundColor(Color.parseColor("#00FF00FF"));

        if (PromotionUIBuilder.getInstance().isPromotionVisible(getPromotionVisibleKey(promotionVO))) {

            imageView.setImageBitmap(PromotionUIBuilder.getInstance().getUncheckedImageBitmap());
        }
        else {

            imageView.setImageBitmap(PromotionUIBuilder.getInstance().getCheckedImageBitmap());
        }

        imageView.setLayoutParams(params);
        imageView.setId(3);
        imageView.setOnClickListener(new View.OnClickListener() {

            // Counts clicks for this one listener, starting at 0. Odd counts check the box and
            // block the key; even counts uncheck it and restore visibility. The state follows
            // parity alone, not the image the view started with.
            int clickCount = 0;
            @Override
            public void onClick(View v) {

                clickCount++;

                if ((clickCount % 2) == 0) { // visible

                    imageView.setImageBitmap(PromotionUIBuilder.getInstance().getUncheckedImageBitmap());

                    PromotionUIBuilder.getInstance().setPromotionVisibility(getPromotionVisibleKey(promotionVO), PromotionUIBuilder.PROMOTION_VISIBLE);
                }
                else { // invisible

                    imageView.setImageBitmap(PromotionUIBuilder.getInstance().getCheckedImageBitmap());

                    // Option 1 blocks for 24 hours and any other value blocks forever, matching
                    // the label makeView picked for the same option.
                    if (repeatOptionType == 1) {
                        PromotionUIBuilder.getInstance().setPromotionVisibility(getPromotionVisibleKey(promotionVO), PromotionUIBuilder.PROMOTION_INVISIBLE_24HR);
                    }
                    else {
                        PromotionUIBuilder.getInstance().setPromotionVisibility(getPromotionVisibleKey(promotionVO), PromotionUIBuilder.PROMOTION_INVISIBLE_FOREVER);
                    }
                }
            }
        });

        return imageView;
    }

    /**
     * Placed right of view id 3, the checkbox, and aligned to its baseline and bottom. The padding
     * repeats the checkbox padding so the text lines up with the icon's image rather than its tap
     * area.
     */
    private TextView makeRadioTextView(Activity parent, int guideSize, int id, int fontSize, String text, int textColor) {

        TextView textView = new TextView(parent);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        int imageWidth = (int) (guideSize * 0.05f);

        int imageWidthHandle = (int) (imageWidth * 1.5f);
        int imageMarginHandle = (imageWidthHandle - imageWidth) / 2;

        params.addRule(RelativeLayout.RIGHT_OF, 3);
        params.addRule(RelativeLayout.ALIGN_BASELINE, 3);
        params.addRule(RelativeLayout.ALIGN_BOTTOM, 3);

        textView.setPadding(0, imageMarginHandle, imageMarginHandle, imageMarginHandle);
        textView.setLayoutParams(params);
        textView.setId(id);
        textView.setText(text);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        textView.setTextColor(textColor);
        textView.setTypeface(null, Typeface.BOLD);

        return textView;
    }

    /**
     * Returns the container for the adspace. A cached container is reused with fresh MATCH_PARENT
     * params. Otherwise the close image (popup only) and the background are fetched through
     * getResource, and a missing image returns null, which makes setVisible do nothing. Both paths
     * detach the container from any old parent and add it to the activity's content. A null
     * activity throws an Error.
     */
    private ViewGroup makeView(Activity parent, Promotion promotionVO, final String adspaceName, final int animation) {

        if (parent == null) {

            throw new Error("cannot find activity!");
        }

        int screenWidth = 0;
        int screenHeight = 0;
        float guideMarginPercentage = 0.0f;
        float imageRatioPercentage = 0.0f;
        float guideMarginPixel = 0.0f;
        float guideHeightRatio = 0.0f;
        int imageWidth = 0;
        int imageHeight = 0;

        RelativeLayout.LayoutParams containerLayoutParams = null;
        RelativeLayout.LayoutParams imageLayoutParam  = null;

        RelativeLayout containerView = null;
        ImageView guideBackGroundImageView = new ImageView(parent);

        // "popup" is centred with a close button. Any other impression type is placed at the top
        // or bottom with a margin and has no close control.
        boolean isPopupType = promotionVO.getImpressionType().equalsIgnoreCase("popup");

        // The loop runs once; the cached-view branch breaks out of it to reach the shared attach
        // code below.
        do {

            Bitmap closeBitmap = null;

            if (isExistView(adspaceName)) {

                containerView = (RelativeLayout) getView(adspaceName);

                containerLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

                break;
            }

            PromotionUIBuilder templateLoader = PromotionUIBuilder.getInstance();

            if (isPopupType) {

                byte[] imageByteArray = templateLoader.getResource(promotionVO.getCloseImgUrl());

                if (imageByteArray == null) {

                    Tracer.debug(TAG, "close image is null...");

                    return null;
                }

                closeBitmap = BitmapFactory.decodeByteArray(imageByteArray, 0, imageByteArray.length);
            }

            int currentOrientation = Settings.getInstance().getDeviceOrientation(parent);

            String backGroundImageUrl = getBackgroundImageUrl(promotionVO, currentOrientation);
            byte[] imageByteArray = templateLoader.getResource(backGroundImageUrl);

            PromotionViewProperty property = promotionVO.getPromotionViewProperty();

            // 등록된 default promotion popup UI가 없으면 생성하지 않고 그냥 return을 한다.
            if (imageByteArray == null) {

                Tracer.debug(TAG, adspaceName + " background image is null...");

                return null;
            }

            Bitmap guideBackGroundImageBitmap = BitmapFactory.decodeByteArray(imageByteArray, 0, imageByteArray.length);

            // Parent Container Max Size
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {

                final Point size = getSizeOfScreenHigherThanHoneyComb(parent);
                screenWidth = size.x;
                screenHeight = size.y;
            }
            else {

                final Point size = getSizeOfScreenLowerThanHoneyComb(parent);
                screenWidth = size.x;
                screenHeight = size.y;
            }

            // Height over width of the bitmap, for example 1600 / 1200 = 1.333.
            guideHeightRatio = (float)guideBackGroundImageBitmap.getHeight() / guideBackGroundImageBitmap.getWidth();

            // An orientation other than 0 or 1 leaves the ratio at 0, giving a zero-width image.
            switch (currentOrientation) {
                case 0: {

                    imageRatioPercentage = property.getPortImgHorizontalRatio();
                    break;
                }
                case 1: {

                    imageRatioPercentage = property.getLandImgHorizontalRatio();
                    break;
                }
            }

            // calculate pixel size through percentage.
            imageWidth = (int) (screenWidth * imageRatioPercentage);
            // Width is a fraction of screen width, and height keeps the bitmap's aspect. On a
            // 1080x1920 screen with ratio 0.9, the width is 972 and the height 1296. If the height
            // would exceed the screen, it is clamped and the width recomputed: on 1920x1080 with
            // 0.8, 1536 wide would need 2048 high, so the image becomes 810x1080.
            imageHeight = (int) (imageWidth * guideHeightRatio);

            if (imageHeight > screenHeight) {

                imageHeight = screenHeight;
                imageWidth = (int)(imageHeight / guideHeightRatio);
            }

            guideMarginPercentage = property.getMargin();
            // The margin is a fraction of screen height, for example 0.05 × 1920 = 96 pixels.
            guideMarginPixel = screenHeight * guideMarginPercentage;

            containerView = new RelativeLayout(parent);
            containerLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

            imageLayoutParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

            imageLayoutParam.width = imageWidth;
            imageLayoutParam.height = imageHeight;

            if (!isPopupType) {

                // The margin type "bottom", in any case, pins the image to the bottom; any other
                // value pins it to the top.
                if (property.getMarginType().equalsIgnoreCase("bottom")) {

                    imageLayoutParam.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                    imageLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                    imageLayoutParam.bottomMargin = (int) guideMarginPixel;
                }
                else {

                    imageLayoutParam.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                    imageLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                    imageLayoutParam.topMargin = (int) guideMarginPixel;
                }
            }
            else {

                imageLayoutParam.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            }

            guideBackGroundImageView.setLayoutParams(imageLayoutParam);
            guideBackGroundImageView.setImageBitmap(guideBackGroundImageBitmap);
            guideBackGroundImageView.setScaleType(ImageView.ScaleType.FIT_XY);
            // Id 1 is the anchor that the close button and checkbox rules refer to.
            guideBackGroundImageView.setId(1);
            guideBackGroundImageView.setOnClickListener(null);
            containerView.addView(guideBackGroundImageView);

            if (isPopupType) {

                // The control size comes from the shorter side, so the buttons keep the same size
                // in both orientations.
                int size = Math.min(screenWidth, screenHeight);

                containerView.addView(makeCloseButton(parent, size, closeBitmap, adspaceName, animation, promotionVO));

                // A promotion marked repeatable ("y") gets the do-not-show-again checkbox and
                // label. Otherwise, whether it is a non-repeatable promotion or a reward, tapping
                // the image itself hides the popup.
                if (promotionVO.isPromotion() && (promotionVO.getIsRepeatImpression().equalsIgnoreCase("y"))) {

                    // A non-numeric repeat option text throws NumberFormatException. Option 1 gets
                    // a "stop for today" label and any other value a "never again" label.
                    int optionType = Integer.parseInt(promotionVO.getRepeatOptionText());

                    String nonRepeatText = "";

                    if (optionType == 1) {

                        nonRepeatText = "오늘은 그만보기";
                    }
                    else {

                        nonRepeatText = "다시 보지 않기";
                    }

                    String repeatTextColor = promotionVO.getRepeatOptionColor();

                    containerView.addView(makeRadioButton(parent, size, adspaceName, optionType, promotionVO));
                    containerView.addView(makeForegroundRatioText(parent, size, nonRepeatText, repeatTextColor));
                }
                else {

                    guideBackGroundImageView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            setVisibility(adspaceName, false, animation, null, 0, false);
                        }
                    });
                }
            }

            // setVisible overwrites this tag with VIEW_IS_SHOWING for the slide, fade and
            // no-animation types.
            containerView.setTag("container");

            // Later calls reuse this container, so onCampaignLoadSuccess fires only on the first
            // build per adspace until the cache is cleared.
            addView(adspaceName, containerView);

            if (mOnCampaignListener != null) {

                mOnCampaignListener.onCampaignLoadSuccess(adspaceName);
            }

        } while (false);

        // A view can have only one parent. Without this removal, addContentView would throw for a
        // cached container still attached to an older window.
        if (containerView.getParent() != null) {
            ((ViewGroup) containerView.getParent()).removeView(containerView);
        }

        containerView.invalidate();
        // addContentView layers the container over the activity's existing content.
        parent.addContentView(containerView, containerLayoutParams);

        return containerView;
    }

    /**
     * Sends the exec notification on a new background thread so the UI thread never waits on the
     * network. Success and failure are only logged.
     */
    private void notifyCampaignShowToServer(final Promotion promotionVO) {

        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {

                RequestData reqData = makePromotionExecData(promotionVO.getPromoId());

                if (reqData != null) {

                    // The target host is read from settings under the key promotionExecHost.
                    String serverUrl = Settings.getInstance().getObjectForKey("promotionExecHost");

                    RequestLoggingAnalyticsDataOperation op = new RequestLoggingAnalyticsDataOperation();

                    op.setOnCompleteListener(new RequestOperation.IOnCompleteListener< String>() {

                        @Override
                        public void onComplete(String result) {

                            Tracer.debug(TAG, "execute_promotion success " + promotionVO.getPromoId() + " " + result);
                        }
                    });

                    op.setOnFailListener(new RequestOperation.IOnFailListener() {

                        @Override
                        public void onFail(Exception e) {

                            Tracer.debug(TAG, "execute_promotion fail " + promotionVO.getPromoId() + " " + e.getMessage());
                        }
                    });

                    Tracer.debug(TAG, "execute_promotion \n" + reqData.getJsonData());

                    op.setRequest(new PromotionRequest(reqData, serverUrl));
                    op.execute();
                }
            }
        });
        thread.start();
    }

    /**
     * Performs the show or hide after setVisibility's checks. With no promotion data, a stable
     * network drops the queued request and returns 28677, while an unstable one keeps it and
     * returns 28674. A hide uses the cached view. A null or detached container returns 0 with no
     * animation, logging or callback. isRefresh is not read here.
     */
    private int setVisible(final String adspaceName, boolean isVisible, final int animation, Activity parent, int lifeTime, boolean isRefresh) {

        ViewGroup containerView = null;
        Promotion promotionVO = getViewProperty(adspaceName);

        if (isVisible) {

            if (promotionVO == null) {

                if (PromotionManager.getInstance().isNetworkStable()) {
                    Tracer.debug(TAG, ">>>>> promotion is empty, but network is stable ... delete top pending...");

                    // 캠페인 로딩 실패시 top pending operation을 지워준다.
                    removePendingShowOperation(adspaceName);

                    return 28677;
                }
                else {

                    Tracer.debug(TAG, ">>>>> promotion is empty caused by network unstable ..");

                    // 네트워크가 불안정시 top pending을 지우지 않는다.
                    return 28674;
                }
            }

            containerView = makeView(parent, promotionVO, adspaceName, animation);
        }
        else {
            // visible false - remove.
            containerView = getView(adspaceName);
        }

        if (containerView != null) {

            // Cancels any pending auto-hide so an older timer cannot hide this view or the one
            // shown after it.
            mAutoHideHandler.removeCallbacksAndMessages(null);

            final ViewManager viewManager = (ViewManager) containerView.getParent();

            if (viewManager == null) {

                // A container with no parent has nothing to animate or remove, so the method
                // leaves without notifying the listener.
                return 0;
            }

            final ViewGroup currentView = containerView;

            currentView.clearAnimation();

            // The animation code picks slide, fade or none. The default branch neither tags nor
            // removes the view, so a hide with another code leaves the view attached.
            switch(NEAFlatPromotionViewAnimationType.valueOf(animation)) {
                case ANIMATION_SLIDE:
                {
                    Animation viewAnimation;

                    if (isVisible) {

                        currentView.setTag(VIEW_IS_SHOWING);

                        // Absolute pixel offsets: the view slides in from 1001 pixels below its
                        // place up to 1 pixel. The hide version moves it from 1 to 800 pixels
                        // down.
                        viewAnimation = new TranslateAnimation(1.0f, 1.0f, 1001.0f, 1.0f);
                        viewAnimation.setDuration(ANIMATION_DURATION);
                        currentView.startAnimation(viewAnimation);
                    }
                    else {

                        // create
                        viewAnimation = new TranslateAnimation(1.0f, 1.0f, 1.0f, 800.0f);
                        viewAnimation.setDuration(ANIMATION_DURATION);

                        // set animation listener
                        viewAnimation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {

                                // Detaching and showing the next request wait for the end of the
                                // animation, so the view stays visible while it slides out.
                                hideViewAndNextPatch(viewManager, currentView);
                            }
                        });

                        // start animation
                        currentView.startAnimation(viewAnimation);
                    }
                }
                break;

                case ANIMATION_FADE:
                {
                    Animation viewAnimation;

                    if (isVisible) {

                        currentView.setTag(VIEW_IS_SHOWING);

                        // create
                        viewAnimation = new AlphaAnimation(0.0f, 1.0f);
                        viewAnimation.setInterpolator(new DecelerateInterpolator());
                        viewAnimation.setDuration(FADE_ANIMATION_DURATION);

                        // start animation
                        currentView.startAnimation(viewAnimation);
                    }
                    else {

                        // create
                        viewAnimation = new AlphaAnimation(1.0f, 0.0f);
                        viewAnimation.setInterpolator(new AccelerateInterpolator());
                        viewAnimation.setDuration(FADE_ANIMATION_DURATION);

                        // register animation listener
                        viewAnimation.setAnimationListener(new Animation.AnimationListener() {

                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {

                                hideViewAndNextPatch(viewManager, currentView);
                            }
                        });

                        // start animation
                        currentView.startAnimation(viewAnimation);
                    }
                }
                break;

                case ANIMATION_NONE:
                {
                    if (isVisible) {

                        currentView.setTag(VIEW_IS_SHOWING);
                    }
                    else {

                        hideViewAndNextPatch(viewManager, currentView);
                    }
                }
                break;

                default:
                    break;
            }

            // Exposure runs once per show. A promotion notifies the server, is traced, and is
            // blocked forever if it is not repeatable. A reward blocks its own key and the "promo"
            // key for the same promoId.
            if (isVisible) {
                // 캠페인 별 Exposure 발생.

                if (promotionVO.isPromotion()) {

                    notifyCampaignShowToServer(promotionVO);

                    Analytics.traceCampaignExposure(promotionVO.getCampaignId() + "");

                    if (promotionVO.getIsRepeatImpression().equalsIgnoreCase("n")) {

                        PromotionUIBuilder.getInstance().setPromotionVisibility(getPromotionVisibleKey(promotionVO), PromotionUIBuilder.PROMOTION_INVISIBLE_FOREVER);
                    }
                }
                else {

                    PromotionUIBuilder.getInstance().setPromotionVisibility(getPromotionVisibleKey(promotionVO), PromotionUIBuilder.PROMOTION_INVISIBLE_FOREVER);

                    // 보상형 promtion 타입은 promtion 캠페인과 reward 캠페인과 한번에 visible을 설정한다.
                    PromotionUIBuilder.getInstance().setPromotionVisibility(getPromotionVisibleKey(promotionVO, "promo"), PromotionUIBuilder.PROMOTION_INVISIBLE_FOREVER);
                }
            }

            if (mOnCampaignListener != null) {

                mOnCampaignListener.onCampaignVisibilityChanged(adspaceName, isVisible);
            }

            // life time 처리
            if (isVisible && lifeTime > 0) {
                // lifeTime is in milliseconds, so 5000 hides the view 5 s after it is shown. The
                // runnable hides through setVisibility, which removes the request from the queue.
                mAutoHideHandler.removeCallbacksAndMessages(null);

                mAutoHideHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        setVisibility(adspaceName, false, animation, null, 0, true);
                    }
                }, lifeTime);
            }
        }

        return 0;
    }

    /**
     * Points every queued request at the new activity so later shows attach to it and not to a
     * dead one.
     */
    private void updateAllParent(Activity parent) {
        synchronized(this) {
            Iterator< PendingShowOperation> it = mArrVisible.iterator();

            while(it.hasNext()) {

                PendingShowOperation op = it.next();

                op.setParent(parent);
            }
        }
    }

    /**
     * Appends to the tail; order of addition is the order of showing.
     */
    public void addPendingShowOperation(PendingShowOperation op) {
        synchronized(this) {
            mArrVisible.add(op);
        }
    }

    /** add a view to cache */
    public void addView(String adspaceName, ViewGroup view) {

        synchronized(this) {
            mViewCacheMap.put(adspaceName, view);
        }
    }

    public void cleanUpPendingShowOperation() {
        /* mViewPropertyCacheMap에 pop up 정보가 있지 않은 항목들은 지워준다. */
        synchronized(this) {
            // Removing through the iterator avoids ConcurrentModificationException while walking
            // the queue.
            Iterator< PendingShowOperation> it = mArrVisible.iterator();

            while (it.hasNext()) {

                PendingShowOperation op = it.next();

                if (!mViewPropertyCacheMap.containsKey(op.getAdspaceName())) {

                    it.remove();

                    Tracer.debug(TAG, "[Warning] cleanup pending show operation ... " + op.getAdspaceName());
                }
            }
        }
    }

    /**
     * Forces makeView to rebuild every view on its next show; redrawPromotion uses it so views are
     * rebuilt for the new activity and screen size.
     */
    public void clearViewCache() {
        synchronized(this) {
            mViewCacheMap.clear();
        }
    }

    /** delete a view from cache */
    public void deleteView(String adspaceName) {

        synchronized(this) {

            mViewCacheMap.remove(adspaceName);
        }
    }

    /**
     * Acts only when the adspace is queued and at the head. With no cached view, it shows the
     * adspace without queuing it again. If the cached view is being hidden, it shows it again with
     * the queuing flag false. o2 is the same request as op, because getPendingShowOperation
     * returns the first match.
     */
    public void executePendingOperation(String adspaceName) {
        synchronized(this) {
            if (getVisibility(adspaceName))
            {
                PendingShowOperation op = getTopPendingShowOperation();

                if (op != null && op.getAdspaceName().equals(adspaceName))
                {
                    ViewGroup v = mViewCacheMap.get(adspaceName);

                    if (v == null) {

                        Tracer.debug(TAG, "execute top pendingShowOperation " + op.getAdspaceName());
                        PendingShowOperation o2 = getPendingShowOperation(adspaceName);
                        setVisibility(adspaceName, true, o2.getAnimation(), o2.getParent(), o2.getLifeTime(), true);
                    }
                    else {

                        if ((Integer) v.getTag() == VIEW_IS_HIDING) {

                            PendingShowOperation o2 = getPendingShowOperation(adspaceName);
                            setVisibility(adspaceName, true, o2.getAnimation(), o2.getParent(), o2.getLifeTime(), false);
                        }
                    }
                }
            }
        }
    }

    /**
     * Linear search that returns the first queued request for the adspace, or null.
     */
    public PendingShowOperation getPendingShowOperation(String adspaceName) {
        PendingShowOperation op = null;
        synchronized(this) {
            Iterator< PendingShowOperation> it = mArrVisible.iterator();

            while(it.hasNext()) {

                op = it.next();

                if (adspaceName.equals(op.getAdspaceName())) {

                    return op;
                }
            }

            op = null;
        }

        return op;
    }

    /**
     * Returns the head of the queue, or null when the queue is empty.
     */
    public PendingShowOperation getTopPendingShowOperation() {
        PendingShowOperation op = null;
        synchronized(this) {
            if (mArrVisible.size() > 0) {

                op = mArrVisible.get(0);
            }
        }

        return op;
    }

    /** get a view from cache */
    public ViewGroup getView(String adspaceName) {

        synchronized(this) {

            return mViewCacheMap.get(adspaceName);
        }
    }

    public Promotion getViewProperty(String adspaceName) {

        return mViewPropertyCacheMap.get(adspaceName);
    }

    /**
     * setVisibility treats a count of zero as "no data loaded yet" and lets requests through to be
     * queued.
     */
    public int getViewPropertyCount() {

        return mViewPropertyCacheMap.size();
    }

    /** The adspaces that hold a promotion (not a reward), in the map's order. */
    public List<String> getPromotionAdspaces() {
        List<String> adspaces = new LinkedList<String>();
        synchronized(this) {
            for (Map.Entry< String, Promotion> entry : mViewPropertyCacheMap.entrySet()) {

                if (entry.getValue().isPromotion()) {

                    adspaces.add(entry.getKey());
                }
            }
        }

        return adspaces;
    }

    /**
     * True when the adspace is queued, whether or not its view is on screen yet.
     */
    public boolean getVisibility(String adspaceName) {
        synchronized(this) {
            PendingShowOperation op = getPendingShowOperation(adspaceName);

            return (op != null);
        }
    }

    /** determine if the view exist in cache */
    public boolean isExistView(String adspaceName) {

        synchronized(this) {

            return !(mViewCacheMap.get(adspaceName) == null);
        }
    }

    /**
     * Reacts only when the failing adspace is at the head of the queue. It dequeues the adspace
     * and passes the code and message to the listener as a CampaignException. Failures for
     * requests further back are ignored.
     */
    public void notifyPendingOperationFail(String adspaceName, int errorCode, String errorMessage) {
        synchronized(this) {
            PendingShowOperation op = getTopPendingShowOperation();

            if (op != null && op.getAdspaceName().equals(adspaceName))
            {
                removePendingShowOperation(adspaceName);

                if (mOnCampaignListener != null) {
                    mOnCampaignListener.onCampaignLoadFail(adspaceName, new CampaignException(errorCode, errorMessage));
                }
            }
        }
    }

    /**
     * Rebuilds the display for a new activity. It empties the view cache, repoints queued
     * requests, and then calls setVisible directly for the head, skipping setVisibility's queue
     * checks. The head stays in the queue.
     */
    public void redrawPromotion(Activity parent) {
        clearViewCache();

        updateAllParent(parent);

        PendingShowOperation op = getTopPendingShowOperation();

        if (op != null) {

            setVisible(op.getAdspaceName(), true, op.getAnimation(), parent, op.getLifeTime(), false);
        }
    }

    /**
     * Removes the first matching request and returns the index it held, or -1 if none matched.
     * Index 0 means it was the adspace on screen.
     */
    public int removePendingShowOperation(String adspaceName) {
        int result = -1;
        synchronized(this) {
            int max = mArrVisible.size();

            for (int i = 0; i < max; i++) {

                PendingShowOperation op = mArrVisible.get(i);

                if (adspaceName.equals(op.getAdspaceName())) {

                    mArrVisible.remove(i);
                    result = i;

                    break;
                }
            }
        }

        return result;
    }

    /**
     * Whatever listener was set before, the net effect is that the given one replaces it; null
     * clears it.
     */
    public void setOnCampaignListener(GameAnalytics.CampaignListener listener) {

        if (mOnCampaignListener != listener) {

            mOnCampaignListener = null;
        }

        mOnCampaignListener = listener;
    }

    public void setViewProperty(String adspaceName, Promotion promotionVO) {

        mViewPropertyCacheMap.put(adspaceName, promotionVO);
    }

    /**
     * Public entry for showing or hiding an adspace, serialised on the instance lock. It returns 0
     * when the change is started, queued or ignored, and otherwise a code. 28677 means an adspace
     * is missing from loaded data. 28676 means the key is blocked. 28672 means the promotion has
     * expired. 28673 means a show repeats the queue tail or a hide targets an unqueued adspace.
     * 28674 means the request waits behind a showing view.
     */
    @SuppressLint("SimpleDateFormat")
    public int setVisibility(String adspaceName, boolean isVisible, int animation, Activity parent, int lifeTime, boolean isNotAddPendingShowOperation) {
        synchronized(this) {

            // Once any data is loaded, an adspace without data is rejected here. With none loaded,
            // the request continues and setVisible decides by network state.
            if (getViewPropertyCount() > 0) {

                if (getViewProperty(adspaceName) == null) {

                    Tracer.debug(TAG, "[Warning] campaign data miss match.. " + adspaceName);
                    return 28677;
                }
            }

            Promotion promotionVO = mViewPropertyCacheMap.get(adspaceName);

            if (isVisible && promotionVO != null) {

                // impression blocked
                if (!PromotionUIBuilder.getInstance().isPromotionVisible(getPromotionVisibleKey(promotionVO))) {

                    if (promotionVO.isPromotion()) {

                        if (promotionVO.getIsRepeatImpression().equalsIgnoreCase("n")) {

                            Tracer.debug(TAG, adspaceName + " promoid " + promotionVO.getPromoId() + " is non repeatable promotion..");
                        }
                        else {

                            Tracer.debug(TAG, adspaceName + " promoid " + promotionVO.getPromoId() + " is repeatable but set to invisible by user..");
                        }
                    }
                    else {

                        Tracer.debug(TAG, adspaceName + " reward " + promotionVO.getPromoId() + " already showed..");
                    }

                    for (Object item : PromotionUIBuilder.getInstance().getBlockedPromotionList(adspaceName)) {

                        Tracer.debug(TAG, "blocked promtion =>" + item);
                    }

                    return 28676;
                }
            }

            // Expiry applies only to user type 10. The text is parsed as "yyyy-MM-dd HH:mm:ss" in
            // UTC, and a time before now returns 28672. An unparsable value is only logged, and
            // the promotion still shows.
            if (isVisible && promotionVO != null && promotionVO.getExpire() != null && promotionVO.getUserType() == 10) {

                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

                Calendar calendar = Calendar.getInstance();
                Date nowDate = calendar.getTime();
                Date serverDate = null;

                try {
                    serverDate = dateFormat.parse(promotionVO.getExpire());
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                if (serverDate != null && (serverDate.compareTo(nowDate) < 0)) {
                    return 28672;
                }
            }

            if (isVisible) {

                /*
                 * Add pending operation unless it is already pending.
                 * If the current top view is showing, the new operation only stays pending.
                 */
                ViewGroup topView = null;

                // The head and its view are read before the new request is appended, so a showing
                // head can hold the new request back.
                PendingShowOperation topOp = getTopPendingShowOperation();

                if (topOp != null) {

                    topView = mViewCacheMap.get(topOp.getAdspaceName());
                }

                // Refresh callers pass true because their request is already in the queue.
                if (isNotAddPendingShowOperation) {

                }
                else {

                    // check last added == adspaceName
                    int size = mArrVisible.size();
                    boolean isDuplicateLastTop = false;

                    if (size > 0) {

                        // Only the tail is compared, so an adspace queued earlier is added again.
                        // A queue [A, B] given A becomes [A, B, A].
                        PendingShowOperation lastOp = mArrVisible.get(size - 1);

                        if (lastOp != null) {
                            if (lastOp.getAdspaceName().equals(adspaceName)){

                                isDuplicateLastTop = true;
                            }
                        }
                    }

                    if (isDuplicateLastTop) {

                        return 28673;
                    }
                    else {

                        addPendingShowOperation(new PendingShowOperation(parent, animation, adspaceName, lifeTime));
                    }
                }

                // The new request waits when the head has a view tagged SHOWING and at least two
                // requests are queued. For example, with A showing, a request for B makes the
                // queue [A, B] and returns 28674; B appears when A is hidden. With no cached head
                // view, the new adspace is shown at once.
                if (topView != null &&
                        (Integer) topView.getTag() == VIEW_IS_SHOWING &&
                        isNotAddPendingShowOperation == false &&
                        mArrVisible.size() >= 2) {

                    return 28674;
                }

                setVisible(adspaceName, true, animation, parent, lifeTime, isNotAddPendingShowOperation);
            }
            else {

                // Dequeuing first means hideViewAndNextPatch finds the next request at the head.
                // Only index 0 is on screen and gets animated out; any other position just leaves
                // the queue.
                int index = removePendingShowOperation(adspaceName);

                if (index == -1) {

                    return 28673;
                }

                if (index == 0) {

                    setVisible(adspaceName, false, animation, parent, lifeTime, isNotAddPendingShowOperation);
                }
            }
        }

        return 0;
    }
}
