/*
 * Tests DownloadService and ClearCacheService against a new CutServer in each test, whose address
 * goes into the cut.server property before the test and which is stopped after it. changeNetwork
 * fakes a connectivity change and reports which service action it started. cacheAll runs a
 * complete first fetch on Wi-Fi. cached asks Fresco's disk cache directly. Results are checked in
 * the in-memory ImageCutList map, in SharedPreferences and in the image cache.
 */
package veldanor.net.cut;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipeline;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.Collection;

import veldanor.net.cut.activity.ImageCutSelectActivity;
import veldanor.net.cut.broadcast.UpdateUIBCR;
import veldanor.net.cut.example.Start;
import veldanor.net.cut.service.ClearCacheService;
import veldanor.net.cut.service.DownloadService;
import veldanor.net.cut.stubs.CutServer;
import veldanor.net.cut.util.CacheUtil;
import veldanor.net.cut.util.SharedPreferencesHelper;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 5, 6 and 10: network changes, image caching and clearing finished cuts. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class DownloadTest {
    private Application app;
    private CutServer server;

    @Before
    public void start() throws Exception {
        app = Start.startApp();
        server = new CutServer(0);
        System.setProperty("cut.server", server.address());
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Updates the reported network, broadcasts the change and idles so the registered receiver
     * runs, then takes the next started service off the queue without running it and gives its
     * action, or null if the change started none.
     */
    private String changeNetwork(int type) {
        Start.network(type);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        return started == null ? null : started.getAction();
    }

    private long noWifiBroadcasts() {
        // Counts every broadcast sent so far whose network flag equals NO_WIFI; the -1 default
        // keeps broadcasts without the flag out of the count.
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(intent -> intent.getIntExtra(UpdateUIBCR.PARAM_NETWORK_FLAG, -1) == UpdateUIBCR.NO_WIFI).count();
    }

    /** The app's first fetch with Wi-Fi on, until every cut is saved with all its images. */
    private void cacheAll() throws Exception {
        Start.network(ConnectivityManager.TYPE_WIFI);
        DownloadService.startActonFirstFetchUrls(app);
        // Waits up to 30 seconds until SharedPreferences hold six cuts, each with its cover and
        // all its images downloaded.
        Start.settle(() -> {
            Collection<ImageCut> saved = SharedPreferencesHelper.readAllImageCutsFromSP(app).values();
            return saved.size() == 6 && saved.stream().allMatch(cut -> cut.coverDownloaded && cut.allDownloaded);
        }, 30);
    }

    private static boolean cached(String url) {
        // Checks only Fresco's disk cache, synchronously on this thread; an image held only in
        // memory does not count.
        return Fresco.getImagePipeline().isInDiskCacheSync(Uri.parse(url));
    }

    @Test
    public void wifiStartsTheDownloadOtherNetworksCancelItAndSayNoWifi() throws Exception {
        // Six downloaded, unfinished cuts are stored before the cover screen is launched.
        for (int i = 1; i <= 6; i++) Cuts.store(Cuts.cut("c" + i, i, true, false));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ImageCutSelectActivity activity = Robolectric.buildActivity(ImageCutSelectActivity.class).setup().get();
        Start.settle(() -> activity.findViewById(R.id.activity_main_image_cut_select_vp) != null, 10);

        // Mobile data must start the cancel action and leave the no-Wi-Fi text on screen.
        assertEquals("veldanor.net.cut.action.download.cancel", changeNetwork(ConnectivityManager.TYPE_MOBILE));
        assertTrue(Cuts.shows(activity.getWindow().getDecorView(), "没有WIFI网络"));
        assertEquals("veldanor.net.cut.action.download.pictures", changeNetwork(ConnectivityManager.TYPE_WIFI));
        long noWifi = noWifiBroadcasts();
        // Losing every network must start no service, yet send exactly one more NO_WIFI broadcast
        // than before.
        assertNull(changeNetwork(-1));
        assertEquals(noWifi + 1, noWifiBroadcasts());
    }

    @Test
    public void downloadCachesCoversAndPagesAndSavesTheCuts() throws Exception {
        cacheAll();
        for (ImageCut cut : SharedPreferencesHelper.readAllImageCutsFromSP(app).values()) {
            assertTrue(cut.coverDownloaded && cut.allDownloaded && !cut.sourceUrls.containsValue(false));
            assertTrue(cached(cut.cover));
            for (String url : cut.sourceUrls.keySet()) assertTrue(cached(url));
        }
    }

    @Test
    public void cancelStopsAQueuedDownloadAndTheFetchesHandedOutAndWifiResumesIt() throws Exception {
        Start.network(-1);
        DownloadService.startActonFirstFetchUrls(app);
        // The first fetch runs with no active network reported; the wait is for it to fill the
        // in-memory map with six cuts.
        Start.settle(() -> ImageCutList.globalImageCutMap.size() == 6, 10);
        DownloadService.startActionDownload(app);
        // The download and the cancel are queued together before the next settle runs them, and
        // afterwards no cover may be in the disk cache.
        DownloadService.startActionCancel(app);
        Start.settle(() -> false, 1);
        for (ImageCut cut : ImageCutList.globalImageCutMap.values()) assertFalse(cached(cut.cover));

        DownloadService.startActionDownload(app);
        Start.runStartedServices();
        // This time the download is run before the cancel is queued, so its work is already under
        // way when the cancel arrives; not every cut may end up fully downloaded.
        DownloadService.startActionCancel(app);
        Start.settle(() -> false, 2);
        assertFalse(ImageCutList.globalImageCutMap.values().stream().allMatch(cut -> cut.allDownloaded));

        DownloadService.startActionDownload(app);
        // A new download after the cancel must finish every cut, covers and pages alike.
        Start.settle(() -> ImageCutList.globalImageCutMap.values().stream().allMatch(cut -> cut.allDownloaded), 30);
        assertTrue(ImageCutList.globalImageCutMap.values().stream().allMatch(cut -> cut.coverDownloaded && cut.allDownloaded));
    }

    @Test
    public void downloadFetchesWhatAnEarlierPassMissedAndSavesTheCut() throws Exception {
        // p's first page failed before, while its five later pages came in; q's cover failed.
        ImageCut p = Cuts.cut("p", 0, true, false), q = Cuts.cut("q", 0, true, false);
        p.sourceUrls.clear();
        // Pages i = 2 to 7 give six entries under image/0, and only i = 2 is marked not
        // downloaded, so it is the single page left to fetch.
        for (int i = 2; i <= 7; i++) p.sourceUrls.put(server.address() + "/image/0/" + i + ".png", i > 2);
        p.allDownloaded = false;
        // The cover now points at the server, so fetching it again can succeed.
        q.cover = server.address() + "/image/1/1.png";
        q.coverDownloaded = false;
        ImageCutList.globalImageCutMap.put("p", p);
        ImageCutList.globalImageCutMap.put("q", q);
        DownloadService.startActionDownload(app);
        // The wait watches the very objects placed in the map, up to 10 seconds.
        Start.settle(() -> p.allDownloaded && q.coverDownloaded, 10);
        ImageCut savedP = SharedPreferencesHelper.readAllImageCutsFromSP(app).get("p");
        assertTrue(savedP != null && savedP.allDownloaded && !savedP.sourceUrls.containsValue(false));
        assertTrue(cached(q.cover));
    }

    @Test
    public void clearingRemovesFinishedCutsImagesAndRecords() throws Exception {
        cacheAll();
        ImageCut finished = ImageCutList.globalImageCutMap.valueAt(0);
        ImageCut kept = ImageCutList.globalImageCutMap.valueAt(1);
        String page = finished.sourceUrls.keySet().iterator().next();
        // Only the in-memory flag is set; the clearing service has to find the cut from it, then
        // drop its images, its map entry and its stored record.
        finished.hasFinished = true;
        ClearCacheService.startActionClearFinishedCache(app);
        Start.settle(() -> !cached(page), 10);
        assertFalse(cached(page));
        assertFalse(ImageCutList.globalImageCutMap.containsKey(finished.name));
        assertFalse(SharedPreferencesHelper.readAllImageCutsFromSP(app).containsKey(finished.name));
        assertTrue(cached(kept.cover));

        // Clearing everything must also drop images of cuts that are not finished, within 10
        // seconds.
        CacheUtil.clearAllCaches();
        Start.settle(() -> !cached(kept.cover), 10);
        assertFalse(cached(kept.cover));
    }
}
