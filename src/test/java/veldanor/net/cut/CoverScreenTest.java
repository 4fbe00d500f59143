/*
 * Exercises the cover screen, ImageCutSelectActivity, from a fresh app in each test. The cases are
 * a first fetch from CutServer, a refused storage permission, an unreachable server, the daily
 * switch of cuts, taps, landscape sizing, and back, recreate and save. Tests prepare stored cuts
 * through Cuts and move the saved date back with yesterday before or between launches. coverPager
 * and showPage then wait through Start.settle, because the pager and its adapter can appear only
 * after services and the looper have run.
 */
package veldanor.net.cut;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;

import veldanor.net.cut.activity.ImageCutSelectActivity;
import veldanor.net.cut.activity.MainActivity;
import veldanor.net.cut.broadcast.NetChangeBCR;
import veldanor.net.cut.broadcast.UpdateUIBCR;
import veldanor.net.cut.example.Start;
import veldanor.net.cut.stubs.CutServer;
import veldanor.net.cut.util.SharedPreferencesHelper;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 2, 3, 4, 7, 8 and 13: the cover screen. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class CoverScreenTest {
    private Application app;

    @Before
    public void start() {
        app = Start.startApp();
    }

    /**
     * The permission has to be granted before setup for the activity to see it; launch(false)
     * leaves it ungranted, so the activity asks for it instead.
     */
    private ActivityController<ImageCutSelectActivity> launch(boolean granted) {
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return Robolectric.buildActivity(ImageCutSelectActivity.class).setup();
    }

    /** Six stored cuts, unseen for 6 to 1 days; the first ones given are finished. */
    private void storeSix(int finished) {
        // Cut ci is unseen for 7 - i days, so c1 has been unseen longest (6 days) and c6 for 1
        // day; with finished = 4, c1 to c4 are finished and only c5 and c6 stay open.
        for (int i = 1; i <= 6; i++) Cuts.store(Cuts.cut("c" + i, 7 - i, true, i <= finished));
    }

    private ViewPager coverPager(ImageCutSelectActivity activity) throws Exception {
        // Waits up to 10 seconds; the pager is returned even if the wait timed out, and may then
        // be null or lack an adapter.
        Start.settle(() -> activity.findViewById(R.id.activity_main_image_cut_select_vp) != null
                && ((ViewPager) activity.findViewById(R.id.activity_main_image_cut_select_vp)).getAdapter() != null, 10);
        return activity.findViewById(R.id.activity_main_image_cut_select_vp);
    }

    private View showPage(ViewPager pager, int page) throws Exception {
        // Jumping without smooth scrolling lets one settle pass lay out the target page, so
        // shownPage can find it by its left edge.
        pager.setCurrentItem(page, false);
        Start.settle(() -> true, 0);
        return Start.shownPage(pager);
    }

    private static void yesterday(Application app) {
        // Moves the saved date exactly 86,400,000 ms (24 hours) back, which normally falls on the
        // previous calendar day, so the next check sees a new day.
        SharedPreferencesHelper.writeDateToSP(app, new Date(System.currentTimeMillis() - 86400000L));
    }

    @Test
    public void firstStartFetchesStoresAndShowsThreeMoviesFromTheServer() throws Exception {
        CutServer server = new CutServer(0);
        // The app reads the server address from the cut.server system property, so it is set
        // before the activity is built.
        System.setProperty("cut.server", server.address());
        try {
            ImageCutSelectActivity activity = launch(true).get();
            // The loading dialog must already be showing straight after setup, before any
            // settling.
            assertEquals("Loading...", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
            ViewPager pager = coverPager(activity);
            // Read relative to the working directory; a page matches when its title, score and
            // intro appear tab-separated right after a newline, each followed by a tab.
            String catalogue = new String(Files.readAllBytes(Paths.get("stubs", "catalogue.txt")), StandardCharsets.UTF_8);
            for (int i = 0; i < 3; i++) {
                View page = showPage(pager, i);
                String title = Start.text(page, R.id.activity_image_cut_select_title);
                String mark = Start.text(page, R.id.activity_image_cut_select_mark);
                // The screen appends 分 to the score, so a mark shown as 8.0分 is compared as 8.0
                // against the catalogue.
                assertTrue(title, catalogue.contains("\n" + title + "\t" + mark.replace("分", "") + "\t"
                        + Start.text(page, R.id.activity_image_cut_select_brief_intro) + "\t"));
            }
            // Only three cuts are shown, but all six fetched cuts must be stored.
            assertEquals(6, SharedPreferencesHelper.readAllImageCutsFromSP(app).size());
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            server.stop();
        }
    }

    @Test
    public void refusedPermissionShowsNoWifiPictureAndToast() {
        ImageCutSelectActivity activity = launch(false).get();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The denial is delivered by calling the callback directly, with request code 1 and
        // PERMISSION_DENIED.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(View.VISIBLE, activity.findViewById(R.id.activity_image_cut_select_no_wifi).getVisibility());
        assertEquals("需要打开读写SD卡权限", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void unreachableServerShowsNoWifiPictureAndAsksForCaching() throws Exception {
        ImageCutSelectActivity activity = launch(true).get();
        // No CutServer is started in this test, so the fetch has no server to reach; the wait is
        // for the no-Wi-Fi view to exist.
        Start.settle(() -> activity.findViewById(R.id.activity_image_cut_select_no_wifi) != null, 10);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.activity_image_cut_select_no_wifi).getVisibility());
        // The shadow records every broadcast the app has sent, so the check passes if any of them
        // carried ACTION_WIFI_START_CACHE.
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(intent -> NetChangeBCR.ACTION_WIFI_START_CACHE.equals(intent.getAction())));
    }

    @Test
    public void newDaySwitchesToThreeUnfinishedCutsLongestUnseenFirst() throws Exception {
        storeSix(1);
        ActivityController<ImageCutSelectActivity> controller = launch(true);
        coverPager(controller.get());
        // The first fetch chose c1, c2, c3 (c1 finished); the switch marks them seen now.
        yesterday(app);
        // Stopping and starting the same activity with a saved date from the day before must bring
        // up the switching dialog.
        controller.stop().start();
        assertEquals("切换影片中...", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
        Start.settle(() -> ImageCutList.todayImageCuts.contains("c6"), 10);
        // c1 to c3 have just been marked seen and c1 is finished, so the three unfinished cuts
        // unseen longest are c4, c5 and c6, at 3, 2 and 1 days.
        assertEquals(new HashSet<>(Arrays.asList("c4", "c5", "c6")), new HashSet<>(ImageCutList.todayImageCuts));

        controller.stop().start();
        // A second stop and start on the same day must start no service, so no second switch
        // happens.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void newDayWithTooFewUnfinishedCutsSaysSo() throws Exception {
        // With c1 to c4 finished, only c5 and c6 are open, fewer than the three needed, so the
        // screen must say there are not enough movies.
        storeSix(4);
        yesterday(app);
        ImageCutSelectActivity activity = launch(true).get();
        Start.settle(() -> Cuts.shows(activity.getWindow().getDecorView(), "没有足够的电影资源"), 10);
        assertTrue(Cuts.shows(activity.getWindow().getDecorView(), "没有足够的电影资源"));
    }

    @Test
    public void tapOnCentreFrameOpensReaderAtThatPage() throws Exception {
        storeSix(0);
        ViewPager pager = coverPager(launch(true).get());
        showPage(pager, 1).findViewById(R.id.activity_image_cut_select_center_frame).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // -1 as the default makes a missing CURRENT_PAGE extra fail rather than pass as page 0.
        assertEquals(1, intent.getIntExtra(ImageCutSelectActivity.CURRENT_PAGE, -1));
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeCentreFrameKeepsTheScreensShape() throws Exception {
        storeSix(0);
        View page = showPage(coverPager(launch(true).get()), 0);
        int height = page.getResources().getDisplayMetrics().heightPixels;
        // The delta of 1 allows rounding to whole pixels: on a 720-pixel-high screen the frame
        // should be 576 px and the cover parent 0.6 of that, 345.6, so 345 or 346 passes.
        assertEquals(height * 0.8, page.findViewById(R.id.activity_image_cut_select_center_frame).getLayoutParams().height, 1);
        assertEquals(height * 0.8 * 0.6, page.findViewById(R.id.activity_image_cut_select_cover_parent_frame).getLayoutParams().height, 1);
    }

    @Test
    public void backGoesHomeRecreationKeepsPageAndLeavingSavesEveryCut() throws Exception {
        storeSix(0);
        ActivityController<ImageCutSelectActivity> controller = launch(true);
        showPage(coverPager(controller.get()), 2);
        // Back must send the user to the home screen, recorded as an intent with the HOME
        // category, rather than just finishing.
        controller.get().onBackPressed();
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

        ArrayMap<String, ImageCut> cuts = ImageCutList.globalImageCutMap;
        // This cut exists only in memory; recreating must keep the same static map object and save
        // its cuts on the way out.
        cuts.put("unsaved", Cuts.cut("unsaved", 0, false, false));
        controller.recreate();
        assertSame(cuts, ImageCutList.globalImageCutMap);
        Bundle state = new Bundle();
        // Saving state after the recreation must still give page 2, so the page chosen before
        // survives it.
        controller.saveInstanceState(state);
        assertEquals(2, state.getInt(ImageCutSelectActivity.CURRENT_PAGE));
        assertTrue(SharedPreferencesHelper.readAllImageCutsFromSP(app).containsKey("unsaved"));
    }

    @Test
    public void updateWithoutFlagOnlyClosesTheDialog() {
        // Launched without the permission, so the no-Wi-Fi view is never built; a bare UPDATE_UI
        // broadcast with no network flag must only dismiss the dialog.
        ImageCutSelectActivity activity = launch(false).get();
        app.sendBroadcast(new Intent(UpdateUIBCR.ACTION_UPDATE_UI));
        shadowOf(getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(activity.findViewById(R.id.activity_image_cut_select_no_wifi));
    }
}
