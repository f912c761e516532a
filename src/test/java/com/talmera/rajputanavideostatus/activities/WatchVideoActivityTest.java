/*
 * Tests WatchVideoActivity, built by watch() from a hand-written "video" extra, with the sample
 * catalogue served before every test so the video and related lists load from it. Storage
 * permission is either granted up front with grantStorage or answered through answerPermission;
 * downloads land under the external Movies folder as name plus ".mp4", which movie() resolves.
 * Cases cover playback and switching to a related video, a single download with progress, sharing
 * through a chooser with a content URI, back going through an ad after a share or download tap,
 * the permission round trip, and a name that would leave Movies.
 */
package com.talmera.rajputanavideostatus.activities;

import static com.talmera.rajputanavideostatus.AppStart.host;
import static com.talmera.rajputanavideostatus.AppStart.idle;
import static com.talmera.rajputanavideostatus.AppStart.nextStarted;
import static com.talmera.rajputanavideostatus.AppStart.waitFor;
import static com.talmera.rajputanavideostatus.activities.VideosActivityTest.SAMPLE;
import static com.talmera.rajputanavideostatus.activities.VideosActivityTest.list;
import static com.talmera.rajputanavideostatus.activities.VideosActivityTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.widget.VideoView;

import com.talmera.rajputanavideostatus.R;
import com.talmera.rajputanavideostatus.utils.AdUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.nio.file.Files;

/** Watching, downloading, sharing and leaving the watch screen. */
@RunWith(RobolectricTestRunner.class)
public class WatchVideoActivityTest {
    /**
     * Its bytes are served from stubs/catalogue/media/fort.mp4, which the download test compares
     * against.
     */
    private static final String FORT = "http://videoapi.example/media/fort.mp4";

    @Before
    public void serveSample() throws Exception {
        // host also clears FileProvider's cached roots and places external storage at Movies'
        // parent before each test.
        host(SAMPLE);
    }

    private static ActivityController<WatchVideoActivity> watch(String name, String url, String likes) {
        // The JSON is joined by hand with no escaping, so arguments must not contain quotes;
        // imageurl is left out, and setup runs create, start and resume.
        String json = "{\"videoname\":\"" + name + "\",\"videourl\":\"" + url + "\",\"total_like\":\"" + likes + "\"}";
        return Robolectric.buildActivity(WatchVideoActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), WatchVideoActivity.class).putExtra("video", json)).setup();
    }

    private static void grantStorage() {
        // Granting before a tap lets the activity's permission check pass with no request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private static File movie(String name) {
        // "Fort at Dawn" gives Movies/Fort at Dawn.mp4; "../escaped" points outside Movies.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), name + ".mp4");
    }

    private static ShadowVideoView player(Activity activity) {
        // The shadow records the URI set on the player and the last play or pause call.
        return shadowOf((VideoView) activity.findViewById(R.id.betterPlayer));
    }

    @Test
    public void playsTheVideoAndSwitchesToARelatedOne() throws Exception {
        String palace = "http://videoapi.example/media/palace.mp4";
        ActivityController<WatchVideoActivity> controller = watch("Palace Lights", palace, "");
        WatchVideoActivity activity = controller.get();
        assertEquals("Palace Lights", text(activity.getWindow().getDecorView(), R.id.tvName));
        // An empty total_like shows as "0".
        assertEquals("0", text(activity.getWindow().getDecorView(), R.id.tvLikeCount));
        assertEquals(palace, player(activity).getVideoURIString());
        // START means setup already began playback.
        assertEquals(ShadowVideoView.START, player(activity).getCurrentVideoState());
        ActionBar actionBar = activity.getSupportActionBar();
        // The bar's title is blank while the up arrow stays on.
        assertEquals("", actionBar.getTitle());
        assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        RecyclerView related = list(activity, R.id.rvRelatedVideos);
        // The sample's three videos fill the related list; a laid-out row is awaited too.
        waitFor(() -> related.getAdapter().getItemCount() == 3 && related.getChildCount() > 0);
        assertEquals("Fort at Dawn", text(related.getChildAt(0), R.id.tvTitle));
        related.getChildAt(0).performClick();
        // A related tap swaps name, likes and the player's URI in the same activity.
        idle();
        assertEquals("Fort at Dawn", text(activity.getWindow().getDecorView(), R.id.tvName));
        assertEquals("12", text(activity.getWindow().getDecorView(), R.id.tvLikeCount));
        assertEquals(FORT, player(activity).getVideoURIString());

        controller.pause();
        // Pausing the activity pauses the player.
        assertEquals(ShadowVideoView.PAUSE, player(activity).getCurrentVideoState());
    }

    @Test
    public void downloadsIntoMoviesOnceWithProgress() throws Exception {
        grantStorage();
        WatchVideoActivity activity = watch("Fort at Dawn", FORT, "12").get();
        activity.findViewById(R.id.ivBtnDownload).performClick();
        // The progress dialog shows at once; the download runs off the main thread, so the test
        // waits for the toast.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        waitFor(() -> "Download completed!".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(progress.isShowing());
        // Progress ends at 100 and the saved file equals the served bytes.
        assertEquals(100, progress.getProgress());
        assertArrayEquals(Files.readAllBytes(new File(SAMPLE, "media/fort.mp4").toPath()),
                Files.readAllBytes(movie("Fort at Dawn").toPath()));

        activity.findViewById(R.id.ivBtnDownload).performClick();
        // With the file present a second tap only toasts and does not download again.
        assertEquals("Already downloaded", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesThroughTheChooserWithAContentUri() throws Exception {
        grantStorage();
        WatchVideoActivity activity = watch("Fort at Dawn", FORT, "12").get();
        activity.findViewById(R.id.ivBtnWhatsapp).performClick();
        Intent[] chooser = new Intent[1];
        // The chooser is not started at once, so the test polls; the one-element array lets the
        // lambda keep the intent it found.
        waitFor(() -> (chooser[0] = nextStarted()) != null);
        assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
        assertEquals("Share Video", chooser[0].getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/mp4", send.getType());
        // The WhatsApp button aims an ACTION_SEND of video/mp4 at com.whatsapp, with the store
        // link as text.
        assertEquals("com.whatsapp", send.getPackage());
        assertEquals("https://play.google.com/store/apps/details?id=com.talmera.rajputanavideostatus",
                send.getStringExtra(Intent.EXTRA_TEXT));
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        // The stream is a content URI under the app's provider authority, not a file path.
        assertEquals("com.talmera.rajputanavideostatus.provider", uri.getAuthority());

        activity.findViewById(R.id.ivBtnShare).performClick();
        // This chooser is read right after the tap, with no wait, and sends the same URI with no
        // target package.
        send = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertNull(send.getPackage());
        assertEquals(uri, send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void backIsPlainUntilAShareOrDownloadTapThenGoesThroughAnAd() throws Exception {
        WatchVideoActivity plain = watch("Fort at Dawn", FORT, "12").get();
        plain.onBackPressed();
        // With no share or download tap, back finishes at once.
        assertTrue(plain.isFinishing());

        WatchVideoActivity activity = watch("Fort at Dawn", FORT, "12").get();
        // Loads an interstitial so leaving has an ad to show.
        AdUtils.getInstance().loadInterstitialAds(activity);
        idle();
        activity.findViewById(R.id.ivBtnDownload).performClick();
        // After the download tap, Up shows the ad instead of finishing; the screen finishes only
        // once idle runs the continuation.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertFalse(activity.isFinishing());
        idle();
        assertTrue(activity.isFinishing());
    }

    /** Answers the permission dialog as Android does, through the activity's result. */
    private static void answerPermission(Activity activity, int result) {
        ShadowActivity shadow = shadowOf(activity);
        // RESULT_OK with the permission names and an index-aligned results array is delivered as
        // the activity's permission answer.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES",
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result}));
    }

    @Test
    public void permissionIsAskedAndAGrantResumesTheTappedAction() throws Exception {
        WatchVideoActivity activity = watch("Fort at Dawn", FORT, "12").get();
        ShadowActivity shadow = shadowOf(activity);
        activity.findViewById(R.id.ivBtnDownload).performClick();
        ShadowActivity.PermissionsRequest first = shadow.getLastRequestedPermission();
        // The download tap asks with request code 13.
        assertEquals(13, first.requestCode);

        // A denial is told and not asked again at once; the next tap asks again.
        answerPermission(activity, PackageManager.PERMISSION_DENIED);
        // After the denial the same request object is still the last one, so nothing was asked
        // again.
        assertSame(first, shadow.getLastRequestedPermission());
        assertEquals("Storage permission denied", ShadowToast.getTextOfLatestToast());
        // A denied tap downloads nothing.
        assertFalse(movie("Fort at Dawn").exists());
        activity.findViewById(R.id.ivBtnDownload).performClick();
        assertNotSame(first, shadow.getLastRequestedPermission());

        // grantStorage makes the platform report the permission as held, matching the granted
        // answer that follows; the tapped download then resumes.
        grantStorage();
        answerPermission(activity, PackageManager.PERMISSION_GRANTED);
        waitFor(() -> "Download completed!".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(movie("Fort at Dawn").exists());
    }

    @Test
    public void aNameThatLeavesMoviesDownloadsAndSharesNothing() throws Exception {
        grantStorage();
        // "../escaped" would resolve outside Movies.
        WatchVideoActivity activity = watch("../escaped", FORT, "12").get();
        activity.findViewById(R.id.ivBtnDownload).performClick();
        activity.findViewById(R.id.ivBtnShare).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Neither tap shows a dialog, starts an activity, toasts or writes a file.
        assertTrue(dialog == null || !dialog.isShowing());
        idle();
        assertNull(nextStarted());
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(movie("../escaped").exists());
    }
}
