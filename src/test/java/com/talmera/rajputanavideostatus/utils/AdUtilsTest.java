/*
 * Checks AdUtils.showInterstitial in three states of the shared singleton, counting listener
 * calls. With no ad it continues at once, while loading it continues after a looper turn, and with
 * a loaded ad it continues only after idle, leaving a fresh ad loaded.
 */
package com.talmera.rajputanavideostatus.utils;

import static com.talmera.rajputanavideostatus.AppStart.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Every show call continues exactly once, and a closed ad is loaded again. */
@RunWith(RobolectricTestRunner.class)
public class AdUtilsTest {
    /**
     * Each show must add exactly one to this count.
     */
    private int continued;
    private final AdUtils.OnAdListener listener = () -> continued++;

    @Test
    public void eachShowContinuesOnceWhetherNoneLoadingOrShown() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        AdUtils ads = AdUtils.getInstance();

        // interstitial is package-visible, so the test clears it to reach the no-ad case.
        ads.interstitial = null;
        ads.showInterstitial(activity, listener);
        assertEquals(1, continued);

        ads.loadInterstitialAds(activity);
        assertTrue(ads.interstitial.isLoading());
        ads.showInterstitial(activity, listener);
        // A show while loading continues only once the looper runs.
        idle();
        assertEquals(2, continued);

        assertTrue(ads.interstitial.isLoaded());
        ads.showInterstitial(activity, listener);
        // A loaded ad defers continuing until idle, and afterwards an ad is loaded again.
        assertEquals(2, continued);
        idle();
        assertEquals(3, continued);
        assertTrue(ads.interstitial.isLoaded());
    }
}
