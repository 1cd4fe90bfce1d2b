/*
 * Shows one coupon passed in the launching Intent under COUPON_OBJECT. Type 1 coupons load their
 * image through the web service into a full-screen NetworkImageView. Type 2 coupons load couponURL
 * into a full-screen WebView. Tapping the image replaces it with a WebView on the same couponURL,
 * so an image coupon needs a URL as well. The action bar's up arrow acts as back, and a missing
 * extra ends the activity at once.
 */
package com.welbezo;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.android.volley.toolbox.NetworkImageView;
import com.welbezo.model.web.Coupon;
import com.welbezo.service.api.WelbeZoWebService;

import org.apache.log4j.Logger;

/**
 * This class displays the details of a coupon, either in a {@link WebView} 
 * or in a {@link NetworkImageView} instance.
 * */
public class CouponDetailsActivity extends Activity implements View.OnClickListener {
    
    /**
     * Key of the Parcelable Coupon extra that onCreate reads.
     */
    public static final String COUPON_OBJECT = "coupon_object";
    
    /**
     * Compared with Coupon.type. Any other value leaves no content view set, though the action bar
     * is still configured.
     */
    public static final int TYPE_IMAGE = 1;
    public static final int TYPE_WEB = 2;
    
    private WelbeZoManager mWelbeZoManager;
    
    private Logger mLog = Logger.getLogger("CouponDetailsActivity");
    
    private NetworkImageView mCouponImageView;
    private WebView mCouponWebView;
    
    /**
     * Whenever onClick runs this is non-null, because the click listener is only attached after
     * the null check.
     */
    private Coupon mCoupon;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        mWelbeZoManager = WelbeZoApplication.getWelbeZoManager(this);
        mCoupon = getIntent().getParcelableExtra(COUPON_OBJECT);
        
        // With no coupon there is nothing to show. The else branch keeps the action bar code from
        // dereferencing a null coupon after finish().
        if(mCoupon == null) {
            finish();
        } else {
            mLog.info("Display coupon. Type id " + mCoupon.type + ", type as text " + mCoupon.typeText + ", URL " + mCoupon.couponURL);
            
            if(mCoupon.type == TYPE_IMAGE) {
                mCouponImageView = new NetworkImageView(this);
                mCouponImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                // A tap switches to the coupon's web page in onClick.
                mCouponImageView.setOnClickListener(this);
                
                WelbeZoWebService.getInstance(this).loadImage(mCoupon.image, mCouponImageView);
                
                // The view fills the window, and CENTER_INSIDE scales the image down to fit
                // without cropping.
                setContentView(mCouponImageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            } else if(mCoupon.type == TYPE_WEB) {
                mCouponWebView = new WebView(this);
                // A plain WebViewClient keeps link navigation inside this WebView rather than
                // passing it to another app.
                mCouponWebView.setWebViewClient(new WebViewClient());
                mCouponWebView.setWebChromeClient(new WebChromeClient());
                mCouponWebView.getSettings().setJavaScriptEnabled(true); 
                
                setContentView(mCouponWebView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                // Loading starts only after the view is set as content.
                mCouponWebView.loadUrl(mCoupon.couponURL);
            }
            
            final ActionBar actionBar = getActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            // Up arrow shown, app icon hidden, and the coupon name used as title.
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(mCoupon.name);
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success;

        // Only android.R.id.home is handled, and it maps to back navigation. Returning false
        // leaves other items to default handling.
        switch (item.getItemId()) {

            case android.R.id.home:
                onBackPressed();
                success = true;
                break;
                
            default:
                success = false;
                break;
            
        }

        return success;
    }
    
    @Override
    public void onClick(View v) {
        // Replaces the shown image with a new WebView configured as in onCreate's web branch. Once
        // the image is gone it can't be tapped again.
        mCouponWebView = new WebView(this);
        mCouponWebView.setWebViewClient(new WebViewClient());
        mCouponWebView.setWebChromeClient(new WebChromeClient());
        mCouponWebView.getSettings().setJavaScriptEnabled(true); 
        
        setContentView(mCouponWebView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mCouponWebView.loadUrl(mCoupon.couponURL);
    }

}
