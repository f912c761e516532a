package com.talmera.rajputanavideostatus;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import videoapi.VideoServer;

/**
 * The app's host under Robolectric, and its start (README): it serves a catalogue with the stand-in
 * video server, launches the manifest's launcher activity, runs the main looper through the splash,
 * taps the views named in -Dtaps, opens each activity the app starts and prints every screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    public static final String PACKAGE = "com.talmera.rajputanavideostatus";
    private static HttpServer server;

    /**
     * Does what Android and a device would: serves the folder's catalogue on 127.0.0.1 as the HTTP
     * proxy (the setting that points the app's unchanged URLs at it), installs Picasso's provider and
     * puts Movies under external storage, with FileProvider's root cache empty as in a new process.
     */
    public static void host(File folder) throws Exception {
        // A second call swaps the served folder mid-test, and the app's next request sees the new
        // catalogue.
        if (server != null) {
            server.stop(0);
        }
        // Port 0 lets the system choose a free port, and the proxy port is read back from the
        // bound address.
        server = VideoServer.start(folder, 0);
        // The JDK's HTTP stack reads these properties, so plain http URLs reach this server with
        // no change to the app.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        // Picasso takes its context from this provider, so it must be set up before any image
        // loads.
        Robolectric.setupContentProvider(PicassoProvider.class, PACKAGE + ".com.squareup.picasso");
        File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        // The root is the parent of Movies, so the public Movies directory lies under the external
        // storage root the app checks.
        ShadowEnvironment.setExternalStorageDirectory(movies.getParentFile().toPath());
        // FileProvider keeps each authority's path roots in this static map, and a root from an
        // earlier test would outlive that test's storage.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** Starts the manifest's launcher activity. */
    public static Activity launch() throws Exception {
        return open(RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(PACKAGE));
    }

    /** Creates, starts and resumes the activity that the intent names. */
    @SuppressWarnings("unchecked")
    public static Activity open(Intent intent) throws Exception {
        // The intent must name a component; a chooser has none, and follow prints it instead of
        // opening it.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() runs create, start, post-create and resume before returning.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The intent of the activity the app started last, or null. */
    public static Intent nextStarted() {
        // Each call removes the intent it returns, so a second call gives the next one or null.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Runs what is due on the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; network callbacks come from other threads. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // This gives up after 10 s of wall time and sleeps 10 ms per round so other threads can
        // post to the main looper.
        for (long end = System.currentTimeMillis() + 10_000; !condition.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Each round also moves the looper clock 1 ms, so about 1000 rounds in 10 s let
            // roughly 1 s of delayed posts fall due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        }
    }

    @Test
    public void start() throws Exception {
        // A relative path is taken from the working directory.
        host(new File(System.getProperty("catalogue", "stubs/catalogue")));
        // The user allows storage when the app asks for it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity screen = launch();
        print(screen);
        // Three seconds is the splash delay that StartTest checks; less leaves the splash on
        // screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        // Each tap first follows to whatever the previous tap opened, and for a RecyclerView the
        // first child is clicked.
        for (String tap : (System.getProperty("taps", "ivStarted,rvVideos")).split(",")) {
            screen = follow(screen);
            // Every name must be an id in this package's R.id.
            View view = screen.findViewById(screen.getResources().getIdentifier(tap, "id", PACKAGE));
            System.out.println("tap " + tap);
            (view instanceof RecyclerView ? ((RecyclerView) view).getChildAt(0) : view).performClick();
        }
        follow(screen);
        server.stop(0);
    }

    /** Lets the screen settle, opens the activity the app started, if any, and prints what shows. */
    private static Activity follow(Activity screen) throws Exception {
        settle();
        Intent next = nextStarted();
        // An intent with no component is a chooser; its inner send intent is printed, because it
        // names no activity to build.
        if (next != null && next.getComponent() == null) {
            Intent send = next.getParcelableExtra(Intent.EXTRA_INTENT);
            System.out.println("chooser [" + next.getStringExtra(Intent.EXTRA_TITLE) + "] " + send.getType() + " "
                    + send.getParcelableExtra(Intent.EXTRA_STREAM) + " to " + send.getPackage());
        } else if (next != null) {
            // The screen is replaced only when a named activity was started, so taps continue on
            // the new one.
            screen = open(next);
            settle();
        }
        print(screen);
        return screen;
    }

    private static void settle() throws InterruptedException {
        // 50 rounds of 20 ms give background threads about 1 s, while idle() runs only what is due
        // and never moves the clock.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            idle();
        }
    }

    private static void print(Activity screen) {
        StringBuilder texts = new StringBuilder();
        collectTexts(screen.getWindow().getDecorView(), texts);
        // The toast is reset once printed, so each screen shows only toasts raised since the last
        // print.
        if (ShadowToast.getTextOfLatestToast() != null) {
            texts.append(" toast [").append(ShadowToast.getTextOfLatestToast()).append(']');
            ShadowToast.reset();
        }
        System.out.println("screen " + screen.getClass().getSimpleName() + ":" + texts);
    }

    private static void collectTexts(View view, StringBuilder texts) {
        // A hidden view's whole subtree is skipped, children included.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out, so blank fields add nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
