/*
 * Shows the splash layout and starts interstitial loading through AdUtils at once. After a 3000 ms
 * delay it runs two interstitials back to back, then opens the home screen and finishes. The
 * handler field holds the delayed task so that onDestroy can drop it.
 */
package com.talmera.rajputanavideostatus.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.talmera.rajputanavideostatus.R;
import com.talmera.rajputanavideostatus.common.BaseActivity;
import com.talmera.rajputanavideostatus.utils.AdUtils;

public class SplashActivity extends BaseActivity {

    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // Loading starts in onCreate so the ads have the whole delay to arrive before
        // showInterstitial is first called.
        AdUtils.getInstance().loadInterstitialAds(this);
        initViews();
        updateViews();
        setListeners();
    }

    @Override
    protected void setListeners() {
        // setListeners holds the timed navigation rather than a listener; the second
        // showInterstitial is called only from the first one's onAdClose.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AdUtils.getInstance().showInterstitial(activity, new AdUtils.OnAdListener() {
                    @Override
                    public void onAdClose() {

                        AdUtils.getInstance().showInterstitial(activity, new AdUtils.OnAdListener() {
                            @Override
                            public void onAdClose() {
                                startActivity(new Intent(activity, MainActivity.class));
                                // finish() keeps the splash off the back stack, so back from the
                                // home screen does not return here.
                                finish();
                            }
                        });
                    }
                });
            }
        }, 3000);
    }

    @Override
    protected void onDestroy() {
        // Leaving during the delay cancels the pending ads and home screen.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void initViews() {

    }

    @Override
    protected void updateViews() {

    }
}
