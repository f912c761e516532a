/*
 * Lazily created singleton that loads one interstitial ad and shows it on request, calling the
 * caller's one-shot callback when the ad closes, or at once if no ad is ready. loadInterstitialAds
 * must run before showInterstitial. After each close the same request is loaded again, so a later
 * show can find an ad ready.
 */
package com.talmera.rajputanavideostatus.utils;

import android.app.Activity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.talmera.rajputanavideostatus.R;

public class AdUtils {
    public InterstitialAd interstitial;
    AdRequest adRequest;
    /**
     * Callback for the show in progress; it is set to null after one call, so it fires at most
     * once.
     */
    OnAdListener onAdListener;
    private static AdUtils mInstance;

    public static AdUtils getInstance() {
        if (mInstance == null) {
            mInstance = new AdUtils();
        }
        return mInstance;
    }

    public void loadInterstitialAds(Activity activity) {
        // The application context keeps the long-lived singleton from holding the activity.
        interstitial = new InterstitialAd(activity.getApplicationContext());
        interstitial.setAdUnitId(activity.getResources().getString(R.string.interstial_ad_unit_id));

        adRequest = new AdRequest.Builder().build();
        interstitial.loadAd(adRequest);
        interstitial.setAdListener(new AdListener() {
            public void onAdLoaded() {
            }

            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
            }

            public void onAdClosed() {
                super.onAdClosed();
                if (onAdListener != null) {
                    onAdListener.onAdClose();
                    onAdListener = null;
                }
                // Load the next ad right after the close so a later showInterstitial can display
                // it.
                interstitial.loadAd(adRequest);
            }

            public void onAdOpened() {
                super.onAdOpened();
            }
        });
    }

    public void showInterstitial(Activity activity, OnAdListener onAdListener) {
        this.onAdListener = onAdListener;
        // Before loadInterstitialAds has run there is no ad, so the caller continues at once.
        if (interstitial == null) {
            if (onAdListener != null) {
                onAdListener.onAdClose();
                this.onAdListener = null;
            }
            return;
        }
        if (interstitial.isLoaded()) {
            interstitial.show();
        } else if (!interstitial.isLoading()) {
            interstitial.loadAd(adRequest);
            if (onAdListener != null) {
                onAdListener.onAdClose();
                this.onAdListener = null;
            }
        } else {
            if (onAdListener != null) {
                onAdListener.onAdClose();
                this.onAdListener = null;
            }
        }
    }

    public interface OnAdListener {
        void onAdClose();
    }
}
