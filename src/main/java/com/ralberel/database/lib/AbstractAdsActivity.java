/*
 * Shows banner and interstitial ads from AdMob, AppLovin and AppBrain unless the user owns an
 * ad-removing purchase or subscription. onCreate sets the content view, then posts one runnable
 * that, after 1000 ms, initializes the AppLovin SDK and sets up each network in turn; until it
 * runs, the ad view fields are null. AdMob is tried first for both the banner and the
 * interstitial, and its failure listeners fall back to AppLovin. updateUi hides both banner
 * containers when a purchase is reported after setup.
 */
package com.ralberel.database.lib;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.UiThread;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.appbrain.AdId;
import com.appbrain.InterstitialBuilder;
import com.applovin.adview.AppLovinAdView;
import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class AbstractAdsActivity extends AbstractInAppActivity {

    private AdView admobBanner;
    private InterstitialAd admobInterstitial;
    protected InterstitialBuilder abrainInterstitialExit;

    private AppLovinAdView applovinBanner;
    private LinearLayout adContainerAppLovin;
    private AppLovinInterstitialAdDialog appLovinInterstitialAdDialog;
    private AppLovinAd applovinInterstitialAd;

    /**
     * Held so onDestroy can cancel the delayed setup if the activity closes within the first
     * second.
     */
    private Runnable setupAds;

    /**
     * Read only when the delayed setup runs, so a subclass can set it in its own onCreate; true
     * initializes the AppLovin SDK and skips the AdMob interstitial, false does the reverse.
     */
    protected boolean isMainScreen = false;
    protected Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before the ad setup, which looks up R.id.adView and R.id.applovin_container in
        // the inflated layout.
        setCustomContentView();

        // Order matters: the AdMob banner listener registered in setupAdmob uses applovinBanner
        // and adContainerAppLovin, which setupApplovin assigns next in this same runnable.
        setupAds = () -> {
            initializeAdLibs();
            setupAdmob();
            setupApplovin();
            setupAppbrain();
        };

        handler.postDelayed(setupAds, 1000);
    }

    /**
     * Subclasses override this to inflate their own layout, which must hold the adView and
     * applovin_container views that the ad setup finds.
     */
    public void setCustomContentView() {
        setContentView(0);
    }

    protected void initializeAdLibs() {
        Log.d("ZDNPLX_ADS", "inside initializeAdLibs");

        // Both conditions are needed, so a non-main screen or a user without ads never initializes
        // the SDK here.
        if (!isRemoveAds() && isMainScreen) {
            Log.d("ZDNPLX_ADS", "START initializeAdLibs");
            AppLovinSdk.initializeSdk(this);
        }
    }

    protected void setupAdmob() {
        // One request is built and reused for both the banner load and the interstitial load
        // below.
        final AdRequest admobAdRequest = new AdRequest.Builder()
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .addTestDevice(getString(R.string.test_device_galaxy4))
                .addTestDevice(getString(R.string.test_device_galaxy5))
                .addTestDevice(getString(R.string.test_device_meizu))
                .addTestDevice(getString(R.string.test_device_serj))
                .build();

        admobBanner = findViewById(R.id.adView);

        // Visibility is set even when no ad is loaded, so the banner stays hidden for users who
        // removed ads.
        admobBanner.setVisibility(isRemoveAds() ? View.GONE : View.VISIBLE);
        admobBanner.setAdListener(adMobBannerAdListener);
        if (!isRemoveAds()) {
            admobBanner.loadAd(admobAdRequest);
        }

        admobInterstitial = new InterstitialAd(this);
        admobInterstitial.setAdUnitId(getResources().getString(R.string.interstitial_ad_unit_id));
        admobInterstitial.setAdListener(admobInterstitialListener);
        // Only non-main screens preload an interstitial; on the main screen displayInterstitial
        // finds nothing loaded from AdMob.
        if (!isRemoveAds() && !isMainScreen) {
            admobInterstitial.loadAd(admobAdRequest);
        }
    }

    protected void setupApplovin() {
        // The AppLovin banner is only created and attached here; it is loaded later, from the
        // AdMob banner failure callback.
        applovinBanner = new AppLovinAdView(AppLovinAdSize.BANNER, this);
        applovinBanner.setAdLoadListener(bannerAppLovinAdLoadListener);

        adContainerAppLovin = findViewById(R.id.applovin_container);
        adContainerAppLovin.addView(applovinBanner, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
                Gravity.CENTER));

        // The dialog has no ad yet; applovinInterstitialAd is filled in by
        // applovinInterstitialListener after an AdMob interstitial load fails.
        appLovinInterstitialAdDialog = AppLovinInterstitialAd.create(AppLovinSdk.getInstance(this), this);
        appLovinInterstitialAdDialog.setAdVideoPlaybackListener(applovinVideoPlayListener);
    }

    protected void setupAppbrain() {
        // Preloads the AppBrain exit interstitial that onBackPressed in the main screen shows;
        // until this runs the field stays null.
        abrainInterstitialExit = InterstitialBuilder.create()
                .setAdId(AdId.EXIT)
                .setFinishOnExit(this)
                .preload(this);
    }

    /**
     * Keeps the two banners mutually exclusive: a loaded AdMob banner hides the AppLovin
     * container, and a failed one loads an AppLovin ad and shows its container instead.
     */
    AdListener adMobBannerAdListener = new AdListener() {

        @Override
        public void onAdLoaded() {
            Log.d("ZDNPLX_ADS", "AdMob banner load");
            admobBanner.setVisibility(isRemoveAds() ? View.GONE : View.VISIBLE);
            adContainerAppLovin.setVisibility(View.GONE);
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            Log.d("ZDNPLX_ADS", "AdMob banner failed, errorCode = " + errorCode);
            applovinBanner.loadNextAd();
            adContainerAppLovin.setVisibility(isRemoveAds() ? View.GONE : View.VISIBLE);
        }

    };

    AdListener admobInterstitialListener = new AdListener() {

        @Override
        public void onAdFailedToLoad(int errorCode) {
            Log.d("ZDNPLX_ADS", "AdMob intestitial onAdFailedToLoad, errorCode = " + errorCode);
            if (!isRemoveAds()) {
                // Requests an AppLovin interstitial as the fallback; the received ad is stored for
                // displayInterstitial.
                AppLovinSdk.getInstance(AbstractAdsActivity.this).getAdService().loadNextAd(AppLovinAdSize.INTERSTITIAL, applovinInterstitialListener);
            }
        }

        @Override
        public void onAdLoaded() {
            Log.d("ZDNPLX_ADS", "AdMob intestitial onAdLoaded");
        }

        @Override
        public void onAdClosed() {
            Log.d("ZDNPLX_ADS", "AdMob intestitial onAdClosed");
        }

    };

    AppLovinAdLoadListener bannerAppLovinAdLoadListener = new AppLovinAdLoadListener() {
        @Override
        public void adReceived(AppLovinAd ad) {
            Log.d("ZDNPLX_ADS", "Apploving banner load");
        }

        @Override
        public void failedToReceiveAd(int code) {
            // Code 204 is logged as no-fill and any other code as a plain error; neither case
            // retries.
            if (code == 204) {
                Log.d("ZDNPLX_ADS", "Apploving banner no-fill: No ads are currently available for this device/country");
            } else {
                Log.d("ZDNPLX_ADS", "Apploving banner errorcode = " + code);
            }
        }
    };

    AppLovinAdLoadListener applovinInterstitialListener = new AppLovinAdLoadListener() {
        @Override
        public void adReceived(AppLovinAd appLovinAd) {
            Log.d("ZDNPLX_ADS", "Applovin Interstitial adReceived");
            applovinInterstitialAd = appLovinAd;
        }

        @Override
        public void failedToReceiveAd(int errorCode) {
            Log.d("ZDNPLX_ADS", "Applovin Interstitial error load code = " + errorCode);
        }
    };

    public AppLovinAdVideoPlaybackListener applovinVideoPlayListener = new AppLovinAdVideoPlaybackListener() {
        @Override
        public void videoPlaybackBegan(AppLovinAd ad) {
            Log.d("ZDNPLX_ADS", "Applovin Interstitial video play start");
        }

        @Override
        public void videoPlaybackEnded(AppLovinAd ad, double percentViewed, boolean fullyWatched) {
            Log.d("ZDNPLX_ADS", "Applovin Interstitial video play end");
        }
    };

    /**
     * Tries AdMob first and AppLovin second; if ads are removed or neither network has an ad
     * ready, nothing is shown and no new load is started.
     */
    public void displayInterstitial() {
        if (!isRemoveAds()) {
            if (admobInterstitial.isLoaded()) {
                admobInterstitial.show();
            } else {
                if (appLovinInterstitialAdDialog.isAdReadyToDisplay()) {
                    appLovinInterstitialAdDialog.showAndRender(applovinInterstitialAd);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Cancels the setup if it has not run yet; the banner is still null in that case, hence
        // the check below.
        handler.removeCallbacks(setupAds);

        if (admobBanner != null) {
            admobBanner.destroy();
        }

        super.onDestroy();
    }

    @Override
    @UiThread
    protected void updateUi() {
        Log.d("ZDNPLX_INAPP", "Updating the UI. Thread: " + Thread.currentThread().getName());

        // Same three flags as isRemoveAds; this only hides banners and never shows them again, and
        // either view is null if setup has not run.
        if (isGoldMonthlySubscribed() || isGoldYearlySubscribed() || isRemovedAdsPurchased()) {
            if (admobBanner != null) {
                admobBanner.setVisibility(View.GONE);
            }

            if (adContainerAppLovin != null) {
                adContainerAppLovin.setVisibility(View.GONE);
            }
        }
    }
}
