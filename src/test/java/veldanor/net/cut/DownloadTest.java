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

    private String changeNetwork(int type) {
        Start.network(type);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        return started == null ? null : started.getAction();
    }

    private long noWifiBroadcasts() {
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(intent -> intent.getIntExtra(UpdateUIBCR.PARAM_NETWORK_FLAG, -1) == UpdateUIBCR.NO_WIFI).count();
    }

    /** The app's first fetch with Wi-Fi on, until every cut is saved with all its images. */
    private void cacheAll() throws Exception {
        Start.network(ConnectivityManager.TYPE_WIFI);
        DownloadService.startActonFirstFetchUrls(app);
        Start.settle(() -> {
            Collection<ImageCut> saved = SharedPreferencesHelper.readAllImageCutsFromSP(app).values();
            return saved.size() == 6 && saved.stream().allMatch(cut -> cut.coverDownloaded && cut.allDownloaded);
        }, 30);
    }

    private static boolean cached(String url) {
        return Fresco.getImagePipeline().isInDiskCacheSync(Uri.parse(url));
    }

    @Test
    public void wifiStartsTheDownloadOtherNetworksCancelItAndSayNoWifi() throws Exception {
        for (int i = 1; i <= 6; i++) Cuts.store(Cuts.cut("c" + i, i, true, false));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ImageCutSelectActivity activity = Robolectric.buildActivity(ImageCutSelectActivity.class).setup().get();
        Start.settle(() -> activity.findViewById(R.id.activity_main_image_cut_select_vp) != null, 10);

        assertEquals("veldanor.net.cut.action.download.cancel", changeNetwork(ConnectivityManager.TYPE_MOBILE));
        assertTrue(Cuts.shows(activity.getWindow().getDecorView(), "没有WIFI网络"));
        assertEquals("veldanor.net.cut.action.download.pictures", changeNetwork(ConnectivityManager.TYPE_WIFI));
        long noWifi = noWifiBroadcasts();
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
    public void clearingRemovesFinishedCutsImagesAndRecords() throws Exception {
        cacheAll();
        ImageCut finished = ImageCutList.globalImageCutMap.valueAt(0);
        ImageCut kept = ImageCutList.globalImageCutMap.valueAt(1);
        String page = finished.sourceUrls.keySet().iterator().next();
        finished.hasFinished = true;
        ClearCacheService.startActionClearFinishedCache(app);
        Start.settle(() -> !cached(page), 10);
        assertFalse(cached(page));
        assertFalse(ImageCutList.globalImageCutMap.containsKey(finished.name));
        assertFalse(SharedPreferencesHelper.readAllImageCutsFromSP(app).containsKey(finished.name));
        assertTrue(cached(kept.cover));

        CacheUtil.clearAllCaches();
        Start.settle(() -> !cached(kept.cover), 10);
        assertFalse(cached(kept.cover));
    }
}
