/*
 * Tests VideosActivity against the local video server that AppStart.host points the app's HTTP at,
 * serving either the sample catalogue or a per-test temporary folder filled by writeCatalogue.
 * Answers arrive from network threads, so the tests poll with waitFor until the refresh spinner
 * stops or rows and thumbnails have appeared, rather than idling once. The list, text and
 * adsOnFiveTaps helpers are package-visible so WatchVideoActivityTest reuses them. Cases cover
 * listing and the action bar, refresh replacing content, empty and failed answers showing tvError,
 * a tap opening WatchVideoActivity with the video as JSON, a refresh failing while an ad shows,
 * and the interstitial's tap pattern.
 */
package com.talmera.rajputanavideostatus.activities;

import static com.talmera.rajputanavideostatus.AppStart.host;
import static com.talmera.rajputanavideostatus.AppStart.idle;
import static com.talmera.rajputanavideostatus.AppStart.nextStarted;
import static com.talmera.rajputanavideostatus.AppStart.open;
import static com.talmera.rajputanavideostatus.AppStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.talmera.rajputanavideostatus.R;
import com.talmera.rajputanavideostatus.model.Video;
import com.talmera.rajputanavideostatus.utils.AdUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedMessageQueue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The video list from the server, refresh, errors and opening a video. */
@RunWith(RobolectricTestRunner.class)
public class VideosActivityTest {
    /**
     * A fresh empty folder per test; serving it without catalogue.json makes the fetch fail, which
     * the tests use as the failed answer.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Relative to the working directory; WatchVideoActivityTest serves it too and compares
     * downloads with its media files.
     */
    static final File SAMPLE = new File("stubs/catalogue");

    /**
     * The caller's declared type picks the cast through findViewById's generic return.
     */
    static RecyclerView list(Activity activity, int id) {
        return activity.findViewById(id);
    }

    /**
     * Works on a row or a whole decor view; a missing id or a non-TextView fails with an
     * exception.
     */
    static String text(View item, int id) {
        return ((TextView) item.findViewById(id)).getText().toString();
    }

    /**
     * position is an index among the laid-out children, not an adapter position.
     */
    private static Drawable thumbnail(RecyclerView list, int position) {
        return ((ImageView) list.getChildAt(position).findViewById(R.id.ivImage)).getDrawable();
    }

    /** Palace Lights' thumbnail is missing on the server, so it shows the error colour. */
    private static boolean thumbnailsShown(Activity activity, RecyclerView list) {
        // All three rows must exist, the first two holding decoded bitmaps and the third the
        // red_700 colour, so waitFor keeps polling until every image has settled.
        return list.getChildCount() == 3
                && thumbnail(list, 0) instanceof BitmapDrawable
                && thumbnail(list, 1) instanceof BitmapDrawable
                && thumbnail(list, 2) instanceof ColorDrawable
                && ((ColorDrawable) thumbnail(list, 2)).getColor() == activity.getResources().getColor(R.color.red_700);
    }

    /** Opens the list and waits for the fetch that onCreate starts. */
    private static VideosActivity openList() throws Exception {
        // Waiting for the spinner to stop means the answer, success or failure, has been applied
        // before the test reads the list.
        VideosActivity activity = (VideosActivity) open(new Intent(RuntimeEnvironment.getApplication(), VideosActivity.class));
        SwipeRefreshLayout srl = activity.findViewById(R.id.srl);
        waitFor(() -> !srl.isRefreshing());
        return activity;
    }

    /** Pulls to refresh, as the user's swipe does. */
    private static void pull(VideosActivity activity) throws Exception {
        SwipeRefreshLayout srl = activity.findViewById(R.id.srl);
        // mListener is private in SwipeRefreshLayout, so reflection fetches the listener the
        // activity set and calls it directly, with no gesture or spinner animation.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(srl)).onRefresh();
    }

    /** Pulls to refresh and waits for the answer. */
    private static void refresh(VideosActivity activity) throws Exception {
        pull(activity);
        SwipeRefreshLayout srl = activity.findViewById(R.id.srl);
        // The same spinner wait as openList, so each refresh's answer is applied before the
        // asserts.
        waitFor(() -> !srl.isRefreshing());
    }

    private void writeCatalogue(String... categories) throws Exception {
        // Each entry carries only category and a videoname equal to it; ("god") gives
        // [{"category":"god","videoname":"god"}].
        StringBuilder json = new StringBuilder("[");
        for (String category : categories) {
            // The comma goes in only once the buffer holds more than the opening "[", i.e. before
            // every entry but the first.
            json.append(json.length() > 1 ? "," : "").append("{\"category\":\"").append(category)
                    .append("\",\"videoname\":\"").append(category).append("\"}");
        }
        // The file is overwritten in the served folder, and the refreshes below expect to see it
        // without hosting again.
        Files.write(new File(folder.getRoot(), "catalogue.json").toPath(), json.append(']').toString().getBytes());
    }

    @Test
    public void listsTheCategoryFromTheServerWithThumbnails() throws Exception {
        host(SAMPLE);
        VideosActivity activity = openList();
        RecyclerView list = list(activity, R.id.rvVideos);
        // Texts are read only after the thumbnails settle, so all three rows are bound.
        waitFor(() -> thumbnailsShown(activity, list));
        assertEquals("Fort at Dawn", text(list.getChildAt(0), R.id.tvTitle));
        // The sample's first video has 12 likes and the second 0.
        assertEquals("12", text(list.getChildAt(0), R.id.tvLikeCount));
        assertEquals("Desert Ride", text(list.getChildAt(1), R.id.tvTitle));
        assertEquals("0", text(list.getChildAt(1), R.id.tvLikeCount));
        assertEquals(View.GONE, activity.findViewById(R.id.tvError).getVisibility());

        ActionBar actionBar = activity.getSupportActionBar();
        assertEquals(activity.getString(R.string.app_name), actionBar.getTitle());
        // The title is the app name and the up arrow is on; Up, sent as android.R.id.home,
        // finishes the screen.
        assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refreshReplacesAndEmptyOrFailedAnswersShowTheError() throws Exception {
        // Two entries both named "rajputana" and one "god": the list shows 2, so only rajputana
        // entries are listed and equal names are both kept.
        writeCatalogue("rajputana", "god", "rajputana");
        host(folder.getRoot());
        VideosActivity activity = openList();
        RecyclerView.Adapter<?> adapter = list(activity, R.id.rvVideos).getAdapter();
        View tvError = activity.findViewById(R.id.tvError);
        assertEquals(2, adapter.getItemCount());

        // The same catalogue again still gives 2, so a refresh replaces the list rather than
        // appending to it.
        refresh(activity);
        assertEquals(2, adapter.getItemCount());
        assertEquals(View.GONE, tvError.getVisibility());

        // With only a god entry nothing matches: no items and tvError shown.
        writeCatalogue("god");
        refresh(activity);
        assertEquals(0, adapter.getItemCount());
        assertEquals(View.VISIBLE, tvError.getVisibility());

        writeCatalogue("rajputana");
        refresh(activity);
        // One match hides the error again.
        assertEquals(1, adapter.getItemCount());
        assertEquals(View.GONE, tvError.getVisibility());
        // With the file gone the server's answer fails; the failure clears the list as well as
        // showing the error.
        assertTrue(new File(folder.getRoot(), "catalogue.json").delete());
        refresh(activity);
        assertEquals(0, adapter.getItemCount());
        assertEquals(View.VISIBLE, tvError.getVisibility());
    }

    @Test
    public void tappingAVideoOpensItAsJson() throws Exception {
        host(SAMPLE);
        VideosActivity activity = openList();
        // The shared AdUtils loads an interstitial and idle lets the load finish, so this first
        // tap goes through a loaded ad.
        AdUtils.getInstance().loadInterstitialAds(activity);
        idle();
        RecyclerView list = list(activity, R.id.rvVideos);
        waitFor(() -> list.getChildCount() == 3);
        list.getChildAt(1).performClick();
        // The tap starts nothing at once; the activity is started when idle runs the ad's
        // continuation.
        assertNull(nextStarted());
        idle();
        Intent intent = nextStarted();
        assertEquals(WatchVideoActivity.class.getName(), intent.getComponent().getClassName());
        // The "video" extra is the whole Video as JSON, read back here into the model class.
        Video video = new Gson().fromJson(intent.getStringExtra("video"), Video.class);
        assertEquals("Desert Ride", video.getVideoname());
        // The URL keeps the catalogue's host name; it reaches the local server only through the
        // proxy host sets.
        assertEquals("http://videoapi.example/media/ride.mp4", video.getVideourl());
    }

    @Test
    public void aRefreshThatFailsWhileTheAdShowsStillOpensTheTappedVideo() throws Exception {
        host(SAMPLE);
        VideosActivity activity = openList();
        AdUtils ads = AdUtils.getInstance();
        ads.loadInterstitialAds(activity);
        RecyclerView list = list(activity, R.id.rvVideos);
        // Both the ad load and the thumbnails must be done so no earlier callback lands after the
        // pull.
        waitFor(() -> ads.interstitial.isLoaded() && thumbnailsShown(activity, list));
        // Serving the empty folder replaces the server, so the pull's request fails.
        host(folder.getRoot());
        // The paused looper's queue is read through its shadow so the test can see the answer
        // being posted.
        ShadowPausedMessageQueue queue = Shadow.extract(Looper.getMainLooper().getQueue());
        pull(activity);
        // The failed answer is queued on the main thread before the tap, so it lands while the ad shows.
        int queued = queue.internalGetSize();
        // Spins on real time and never idles, so the posted answer stays pending until the tap's
        // idle.
        while (queue.internalGetSize() == queued) {
            Thread.sleep(10);
        }
        // The tap shows the ad; idle then runs both the failed answer, which empties the adapter,
        // and the ad's continuation.
        list.getChildAt(1).performClick();
        idle();
        assertEquals(0, list.getAdapter().getItemCount());
        Intent intent = nextStarted();
        // The list is empty by now, yet the intent carries Desert Ride, so the video is taken at
        // tap time, not looked up after the ad.
        assertEquals("Desert Ride", new Gson().fromJson(intent.getStringExtra("video"), Video.class).getVideoname());
    }

    /** Taps the first item of the list five times and tells which taps showed an interstitial. */
    static List<Boolean> adsOnFiveTaps(Activity activity, int listId) throws Exception {
        AdUtils ads = AdUtils.getInstance();
        ads.loadInterstitialAds(activity);
        RecyclerView list = list(activity, listId);
        // At least one row must be laid out as well as the ad loaded before tapping.
        waitFor(() -> ads.interstitial.isLoaded() && list.getChildCount() > 0);
        List<Boolean> shown = new ArrayList<>();
        for (int tap = 0; tap < 5; tap++) {
            list.getChildAt(0).performClick();
            // A shown ad is no longer loaded right after the click, which is read as shown; idle
            // then runs the continuation and the reload.
            shown.add(!ads.interstitial.isLoaded());
            idle();
        }
        return shown;
    }

    @Test
    public void interstitialOnFirstAndEveryFourthTapOfBothLists() throws Exception {
        host(SAMPLE);
        // Taps 1 and 5 show the ad and taps 2 to 4 do not: the first tap, then every fourth after
        // it.
        List<Boolean> expected = Arrays.asList(true, false, false, false, true);
        assertEquals(expected, adsOnFiveTaps(openList(), R.id.rvVideos));
        // All five taps opened the first video; one of the watch screens they started is opened
        // here.
        Activity watch = open(nextStarted());
        assertEquals(expected, adsOnFiveTaps(watch, R.id.rvRelatedVideos));
        // Related-list taps keep the watch screen open, switching the video in place.
        assertFalse(watch.isFinishing());
    }
}
