/*
 * Drives the app end to end under Robolectric and also supplies the static helpers that the tests
 * reuse. main runs this class's test through JUnitCore. startApp resets the app's static cut lists
 * and mounts storage, and network sets the connectivity the app sees. runStartedServices turns
 * queued service intents into real service instances and keeps long-lived ones in running, so that
 * later starts reach the same object. settle alternates those service runs with main-looper idling
 * until a condition holds or a deadline passes, so callers set the server address, network and
 * permissions first, then build activities, then settle before reading views.
 */
package veldanor.net.cut.example;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import veldanor.net.cut.ImageCutList;
import veldanor.net.cut.R;
import veldanor.net.cut.activity.ImageCutSelectActivity;
import veldanor.net.cut.activity.MainActivity;
import veldanor.net.cut.stubs.CutServer;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs Cut in its host, Robolectric, against the Cut server stand-in, the way a person
 * would use it, and prints and saves (target/cover.png, target/reader.png) what the screens show.
 * Run it with: mvn -q test-compile exec:exec@start
 * Its static methods are the host's part (storage, network, running started services), which the
 * tests share.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class Start {
    /** Services that are running, as Android keeps them between start commands. */
    public static final Map<Class<?>, ServiceController<?>> running = new HashMap<>();
    /**
     * A counter shared by every start command, so each delivered intent gets a rising startId;
     * startApp does not reset it.
     */
    private static int startId;

    /**
     * Prints the stack trace of each failure, then exits with 1 if any test failed and 0
     * otherwise, so a build step can react to the status.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** A fresh process (the app's statics empty), external storage mounted, MyApplication from the manifest. */
    public static Application startApp() {
        // Dropping controllers from a previous test makes runStartedServices create fresh
        // instances instead of sending commands to old ones.
        running.clear();
        // The cut lists are static, so they are emptied here to make each start look like a fresh
        // process.
        ImageCutList.todayImageCuts.clear();
        ImageCutList.globalImageCutMap.clear();
        // Set before the application is fetched: with LazyApplication on, getApplication is what
        // creates it, so its start-up code already sees mounted storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        return RuntimeEnvironment.getApplication();
    }

    /** Connects the given network type (ConnectivityManager.TYPE_*), or none for -1. */
    public static void network(int type) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A negative type installs no active network at all; any other type is reported as a
        // connected, available NetworkInfo of that type with subtype 0.
        shadowOf(manager).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Runs each service that the app has started, as Android would. */
    @SuppressWarnings("unchecked")
    public static void runStartedServices() throws ClassNotFoundException {
        Intent intent;
        // getNextStartedService removes the intent it returns, so the loop runs until the queue is
        // empty and also picks up intents that the services run here queue in turn.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // The class comes from the intent's component, so only explicit intents are expected
            // here; an unknown class name ends the call with ClassNotFoundException.
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(type)) {
                // An IntentService is created, given this one intent through handleIntent on the
                // current thread, and destroyed at once, so no instance is kept between intents.
                Robolectric.buildIntentService((Class<IntentService>) type, intent).create().handleIntent().destroy();
            } else if (running.containsKey(type)) {
                ((Service) running.get(type).get()).onStartCommand(intent, 0, ++startId);
            } else {
                // First start of any other service: it is created, sent its first command and kept
                // in running, so later intents go to the same instance through onStartCommand,
                // which is how DaemonService keeps a single receiver registration.
                running.put(type, Robolectric.buildService((Class<Service>) type, intent).create().startCommand(0, ++startId));
            }
        }
    }

    /** Runs started services and idles the main looper until done is true or seconds have passed. */
    public static void settle(BooleanSupplier done, int seconds) throws Exception {
        // The deadline is wall-clock time, while looper time moves only by the idleFor steps; for
        // example, seconds = 2 gives end = now + 2000 ms, and seconds = 0 still runs the loop body
        // once because of the do-while.
        long end = System.currentTimeMillis() + seconds * 1000L;
        do {
            runStartedServices();
            // Each pass advances the paused main looper by 100 ms so posted and delayed messages
            // run, then sleeps 20 ms of real time to let work on other threads progress.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        } while (!done.getAsBoolean() && System.currentTimeMillis() < end);
        // After the condition holds or time runs out, one more service pass and a 500 ms idle
        // deliver whatever the last pass queued.
        runStartedServices();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** The page that the ViewPager shows. */
    public static View shownPage(ViewPager pager) {
        // ViewPager scrolls by whole page widths, so the shown child is the one whose left edge
        // equals the scroll offset; with 1080-pixel pages, no margin and item 1 current, scrollX
        // is 1080 and the child laid out at left 1080 is returned. Null comes back when no child
        // lines up, such as before layout.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) return pager.getChildAt(i);
        }
        return null;
    }

    public static String text(View view, int id) {
        // If the id is absent, findViewById gives null and getText throws NullPointerException; a
        // view that is not a TextView throws ClassCastException.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static void save(Activity activity, String file) throws Exception {
        // The decor view holds the whole window, so the action bar is captured along with the
        // content.
        View screen = activity.getWindow().getDecorView();
        // Uses the decor's laid-out size; createBitmap rejects a zero width or height, so the
        // activity must already be set up and laid out.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        // The first frame starts Fresco's fade-in; the one a second later shows it done.
        screen.draw(new Canvas(bitmap));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so target/ must exist there;
        // try-with-resources closes the stream even if compression throws.
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + file);
    }

    /**
     * The server address is set before startApp creates the application, and Wi-Fi and the storage
     * permission are in place before the cover activity is built, so both see them from the start.
     */
    @Test
    public void run() throws Exception {
        CutServer server = new CutServer(0);
        System.setProperty("cut.server", server.address());
        Application app = startApp();
        network(ConnectivityManager.TYPE_WIFI);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        ImageCutSelectActivity cover = Robolectric.buildActivity(ImageCutSelectActivity.class).setup().get();
        // Waits up to 60 seconds for three cuts chosen for today, their covers downloaded, and
        // every known cut fully downloaded.
        settle(() -> ImageCutList.todayImageCuts.size() == 3 && ImageCutList.allCoverDownloaded()
                && ImageCutList.globalImageCutMap.values().stream().allMatch(cut -> cut.allDownloaded), 60);
        ViewPager pager = cover.findViewById(R.id.activity_main_image_cut_select_vp);
        System.out.println("Cover screen:");
        for (int i = 0; i < 3; i++) {
            pager.setCurrentItem(i, false);
            // A condition that is already true with 0 seconds gives one pass plus the 500 ms idle,
            // which is enough to lay out the newly selected page.
            settle(() -> true, 0);
            View page = shownPage(pager);
            System.out.println("  " + (i + 1) + ". " + text(page, R.id.activity_image_cut_select_title) + "  "
                    + text(page, R.id.activity_image_cut_select_mark) + "  "
                    + text(page, R.id.activity_image_cut_select_brief_intro));
        }
        pager.setCurrentItem(0, false);
        // The condition is never true, so this always spends the full two seconds, giving images
        // time to appear before the screenshot.
        settle(() -> false, 2);
        save(cover, "target/cover.png");

        shownPage(pager).findViewById(R.id.activity_image_cut_select_center_frame).performClick();
        // The tap only records the activity start, so the reader is built by hand from the
        // recorded intent and keeps the extras the cover put in it.
        Intent open = shadowOf(app).getNextStartedActivity();
        AppCompatActivity reader = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        settle(() -> false, 2);
        SeekBar seekBar = reader.findViewById(R.id.activity_main_seekbar);
        System.out.println("Reader: " + reader.getSupportActionBar().getTitle()
                + "\n  page intro: " + text(reader.getWindow().getDecorView(), R.id.activity_main_image_cut_brief_intro)
                + "\n  seek bar: " + seekBar.getProgress() + " of " + seekBar.getMax());
        save(reader, "target/reader.png");
        server.stop();
    }
}
