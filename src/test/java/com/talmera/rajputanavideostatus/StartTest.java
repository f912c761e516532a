/*
 * Drives the app from its launcher under Robolectric, using AppStart's launch, open and
 * nextStarted on a paused main looper whose clock idleFor advances. home() launches, moves 3000 ms
 * past the splash and opens whatever the splash started, so the home tests always begin on
 * MainActivity. The tests pin the splash delay within a 40 ms window, check that the banner shows
 * and that Start reaches VideosActivity only after a looper turn, walk the exit dialog's No and
 * Yes buttons, and check ThankYouActivity's window and its finish after two seconds.
 */
package com.talmera.rajputanavideostatus;

import static com.talmera.rajputanavideostatus.AppStart.launch;
import static com.talmera.rajputanavideostatus.AppStart.nextStarted;
import static com.talmera.rajputanavideostatus.AppStart.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.talmera.rajputanavideostatus.activities.MainActivity;
import com.talmera.rajputanavideostatus.activities.ThankYouActivity;
import com.talmera.rajputanavideostatus.activities.VideosActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** Splash, home, exit and thank-you, from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Advances the looper's clock by ms and runs every message due by then; with 0 it runs only
     * what is already queued.
     */
    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * nextStarted takes the intent off Robolectric's record, so a second call without a new start
     * returns null; an intent with no component would throw here.
     */
    private static String started() {
        Intent intent = nextStarted();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /** Launches the app and returns the home screen it reaches after the splash. */
    private static Activity home() throws Exception {
        launch();
        // 3000 ms is enough because the splash test shows the start lands between 2980 and 3020
        // ms.
        idleFor(3000);
        // If the splash had started nothing yet, open would fail on a null intent.
        return open(nextStarted());
    }

    @Test
    public void splashWaitsThenOpensHomeAndFinishes() throws Exception {
        Activity splash = launch();
        // Setting the activity up runs a few frames, so the delay is checked within 20 ms.
        idleFor(2980);
        // At 2980 ms the splash has started nothing.
        assertNull(started());
        idleFor(40);
        // 40 ms later MainActivity has been started and the splash is finishing, so the splash
        // hands over rather than staying in the back stack.
        assertEquals(MainActivity.class.getName(), started());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void homeShowsBannerAndStartOpensVideosAfterTheAd() throws Exception {
        Activity home = home();
        // The banner slot is read as a TextView here and must say "Ad".
        assertEquals("Ad", ((TextView) home.findViewById(R.id.adView)).getText().toString());
        home.findViewById(R.id.ivStarted).performClick();
        // The Start tap starts nothing by itself; VideosActivity appears only after idleFor(0)
        // runs the work it queued on the main looper.
        assertNull(started());
        idleFor(0);
        assertEquals(VideosActivity.class.getName(), started());
    }

    @Test
    public void backAsksToExitNoStaysYesThanks() throws Exception {
        Activity home = home();
        // Back does not leave home; it shows a dialog with No and Yes buttons.
        home.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btnNo).performClick();
        idleFor(0);
        // No closes the dialog once the looper runs, and home stays alive with nothing started.
        assertFalse(dialog.isShowing());
        assertFalse(home.isFinishing());
        assertNull(started());

        home.onBackPressed();
        dialog = ShadowDialog.getLatestDialog();
        // Yes hides the dialog at once, but ThankYouActivity is started and home finished only
        // after the next looper turn.
        dialog.findViewById(R.id.btnYes).performClick();
        assertFalse(dialog.isShowing());
        idleFor(0);
        assertEquals(ThankYouActivity.class.getName(), started());
        assertTrue(home.isFinishing());
    }

    @Test
    public void thankYouIsFullScreenWithNoTitleAndFinishesAfter2s() throws Exception {
        AppCompatActivity thanks = (AppCompatActivity) open(new Intent(RuntimeEnvironment.getApplication(), ThankYouActivity.class));
        // FLAG_FULLSCREEN is one bit of the window's flags, so it is masked out rather than
        // compared.
        assertTrue((thanks.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue(thanks.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        // A null support action bar shows that no bar was installed on top of the title-less
        // window.
        assertNull(thanks.getSupportActionBar());
        // 1980 ms and then 2020 ms bound the finish to a 40 ms window around two seconds.
        idleFor(1980);
        assertFalse(thanks.isFinishing());
        idleFor(40);
        assertTrue(thanks.isFinishing());
    }
}
