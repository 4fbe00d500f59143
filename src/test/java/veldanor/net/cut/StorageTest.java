package veldanor.net.cut;

import android.app.Application;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import veldanor.net.cut.example.Start;
import veldanor.net.cut.service.DownloadService;
import veldanor.net.cut.util.DateUtil;
import veldanor.net.cut.util.FileUtil;
import veldanor.net.cut.util.ImageCutJsonHelper;
import veldanor.net.cut.util.SharedPreferencesHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 14 and the rules under the jobs: storage helpers, JSON, the choosers and the cut flags. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StorageTest {
    private Application app;

    @Before
    public void start() {
        app = Start.startApp();
    }

    @Test
    public void sharedPreferencesKeepCutsAndTheRefreshDate() {
        assertEquals(0, SharedPreferencesHelper.getDateFromSP(app).getTime());
        SharedPreferencesHelper.writeDateToSP(app, new Date(1234));
        assertEquals(1234, SharedPreferencesHelper.getDateFromSP(app).getTime());

        Cuts.store(Cuts.cut("a", 0, false, false));
        ImageCutList.globalImageCutMap.put("b", Cuts.cut("b", 0, true, false));
        SharedPreferencesHelper.writeAllToSP(app, ImageCutList.globalImageCutMap);
        assertEquals(new HashSet<>(Arrays.asList("a", "b")), SharedPreferencesHelper.readAllImageCutsFromSP(app).keySet());
        SharedPreferencesHelper.removeFromSP(app, "a");
        assertEquals(new HashSet<>(Arrays.asList("b")), SharedPreferencesHelper.readAllImageCutsFromSP(app).keySet());
    }

    @Test
    public void fileUtilMakesFoldersOneLevelAtATimeAndAppends() throws Exception {
        assertFalse(FileUtil.createNewFolder("/Cut/Log/Old/New"));
        assertTrue(FileUtil.createNewFolder("/Cut/Log"));
        FileUtil.writeSDFile(FileUtil.getLogFilePath(), "a");
        FileUtil.writeSDFile(FileUtil.getLogFilePath(), "b");
        File log = new File(Environment.getExternalStorageDirectory(), "Cut/Log/log.txt");
        assertEquals("ab", new String(Files.readAllBytes(log.toPath())));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        assertTrue(FileUtil.isExternalStorageReadable());
        assertEquals("", FileUtil.getLogFilePath());
        assertEquals("", FileUtil.getCacheFile());
    }

    @Test
    public void cutJsonKeepsEveryFieldAndThePageOrder() {
        ImageCut cut = Cuts.cut("a", 3, true, true);
        cut.sourceUrls.put("http://127.0.0.1:9/a/0.png", false);
        cut.briefIntro.put("http://127.0.0.1:9/a/0.png", "last");
        cut.preReadPos = 2;
        ImageCut read = ImageCutJsonHelper.readImageCutJson("a", ImageCutJsonHelper.writeImageCutJson(cut));
        assertEquals(Arrays.asList(cut.name, cut.cover, cut.mark, cut.comments, cut.preShowTime, cut.preReadPos),
                Arrays.asList(read.name, read.cover, read.mark, read.comments, read.preShowTime, read.preReadPos));
        assertEquals(Arrays.asList(cut.coverDownloaded, cut.allDownloaded, cut.hasFinished),
                Arrays.asList(read.coverDownloaded, read.allDownloaded, read.hasFinished));
        assertEquals(new ArrayList<>(cut.sourceUrls.entrySet()), new ArrayList<>(read.sourceUrls.entrySet()));
        assertEquals(cut.briefIntro, read.briefIntro);

        ImageCut broken = ImageCutJsonHelper.readImageCutJson("a", "{\"cover\":");
        assertNull(broken.name);
        assertTrue(broken.sourceUrls.isEmpty());
    }

    @Test
    public void serverJsonSkipsFirstImageTakesCoverAndStopsAtABrokenItem() {
        String item = "{\"image\":[{\"image_url\":\"u0\",\"image_comment\":\"\"},{\"image_url\":\"u1\",\"image_comment\":\"\"},"
                + "{\"image_url\":\"u2\",\"image_comment\":\"two\"},{\"image_url\":\"u3\",\"image_comment\":\"three\"}],"
                + "\"information\":{\"movie_name\":\"m\",\"introduce\":\"i\",\"score\":\"7.5\"}}";
        List<ImageCut> cuts = ImageCutJsonHelper.Json2ImageCut("[" + item + ",{\"image\":[]}," + item.replace("\"m\"", "\"n\"") + "]");
        assertEquals(1, cuts.size());
        ImageCut cut = cuts.get(0);
        assertEquals(Arrays.asList("m", "i", "7.5", "u1"), Arrays.asList(cut.name, cut.comments, cut.mark, cut.cover));
        assertEquals(Arrays.asList("u2", "u3"), new ArrayList<>(cut.sourceUrls.keySet()));
        assertFalse(cut.sourceUrls.containsValue(true));
        assertEquals("three", cut.briefIntro.get("u3"));
    }

    private void put(ImageCut... cuts) {
        ImageCutList.globalImageCutMap.clear();
        for (ImageCut cut : cuts) ImageCutList.globalImageCutMap.put(cut.name, cut);
    }

    @Test
    public void choosersTakeDownloadedFirstThenLongestUnseenAndSwitchLeavesFinishedOut() throws Exception {
        put(Cuts.cut("d1", 1, true, false), Cuts.cut("d2", 3, true, false), Cuts.cut("u1", 9, false, false),
                Cuts.cut("u2", 5, false, false), Cuts.cut("u3", 2, false, false), Cuts.cut("u4", 1, false, false));
        DownloadService.startActonFirstFetchUrls(app);
        Start.runStartedServices();
        assertEquals(new HashSet<>(Arrays.asList("d1", "d2", "u1")), new HashSet<>(ImageCutList.todayImageCuts));

        ImageCutList.todayImageCuts.clear();
        put(Cuts.cut("d1", 9, true, true), Cuts.cut("d2", 1, true, false), Cuts.cut("u1", 8, false, false),
                Cuts.cut("u2", 2, false, false), Cuts.cut("u3", 1, false, false), Cuts.cut("f", 10, false, true));
        DownloadService.startActionChangeImageCuts(app);
        Start.runStartedServices();
        assertEquals(new HashSet<>(Arrays.asList("d2", "u1", "u2")), new HashSet<>(ImageCutList.todayImageCuts));

        ImageCutList.globalImageCutMap.remove("f");
        DownloadService.startActionChangeImageCuts(app);
        Robolectric.buildIntentService(DownloadService.class, shadowOf(app).getNextStartedService()).create().handleIntent();
        assertEquals("veldanor.net.cut.action.fetch.image.cut.infos", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void cutFlagsNeedEveryPageAndEveryCover() {
        ImageCut empty = Cuts.cut("empty", 0, false, false);
        empty.sourceUrls.clear();
        ImageCut partial = Cuts.cut("partial", 0, true, false);
        partial.sourceUrls.put("http://127.0.0.1:9/partial/5.png", false);
        put(empty, partial);
        ImageCutList.setAllDownloaded("empty");
        ImageCutList.setAllDownloaded("partial");
        assertTrue(empty.allDownloaded);
        assertFalse(partial.allDownloaded);

        assertFalse(ImageCutList.allCoverDownloaded());
        empty.coverDownloaded = true;
        assertTrue(ImageCutList.allCoverDownloaded());
    }

    @Test
    public void sameDateMeansSameCalendarDay() {
        Date morning = new Date(2026 - 1900, 11, 17, 0, 5);
        assertTrue(DateUtil.isSameDate(morning, new Date(2026 - 1900, 11, 17, 23, 55)));
        assertFalse(DateUtil.isSameDate(morning, new Date(2026 - 1900, 11, 16, 23, 55)));
        assertFalse(DateUtil.isSameDate(morning, new Date(2025 - 1900, 11, 17, 0, 5)));
    }
}
