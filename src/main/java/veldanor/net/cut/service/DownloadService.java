/*
 * Downloads image cut metadata and picture files in the background. Static start methods queue
 * intents, and onHandleIntent runs each one on the service's single worker thread while holding
 * the ImageCutList.class monitor. A fetch action pulls new cut descriptions from a server into
 * ImageCutList.globalImageCutMap and picks three cuts for todayImageCuts. A download action hands
 * every missing cover and page to the Fresco pipeline and records each DataSource in dataSources.
 * MyDataSubscriber callbacks take the same monitor, mark covers and pages as downloaded or not,
 * persist finished cuts and broadcast UI updates, while a volatile flag set from the caller's
 * thread stops a running download loop.
 */
package veldanor.net.cut.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.util.ArrayMap;

import veldanor.net.cut.ImageCut;
import veldanor.net.cut.ImageCutList;
import veldanor.net.cut.broadcast.NetChangeBCR;
import veldanor.net.cut.broadcast.UpdateUIBCR;
import veldanor.net.cut.util.ImageCutJsonHelper;
import veldanor.net.cut.util.SharedPreferencesHelper;

import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.BaseDataSubscriber;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.memory.PooledByteBuffer;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class DownloadService extends IntentService {
    private static final String ACTION_DOWNLOAD_PICTURES = "veldanor.net.cut.action.download.pictures";
    private static final String ACTION_DOWNLOAD_CANCEL = "veldanor.net.cut.action.download.cancel";
    private static final String ACTION_FIRST_FETCH_IMAGE_CUT_INFOS = "veldanor.net.cut.action.fetch.image.cut.infos";
    private static final String ACTION_CHANGE_IMAGECUTS = "veldanor.net.cut.action.change.image.cuts";

    /**
     * Static and volatile because startActionCancel writes it on the caller's thread while
     * handleActionDownload reads it on the worker thread, so a cancel takes effect at the loop's
     * next check without waiting for the intent queue.
     */
    private static volatile boolean isCanceled = false;
    /**
     * Fetches handed to the image pipeline and not finished yet. A cancel closes them.
     */
    private static final List<DataSource<CloseableReference<PooledByteBuffer>>> dataSources = new ArrayList<>();

    public DownloadService() {
        super("DownloadService");
    }

    /**
     * Starts this service to download the pictures, or to fetch the image cut
     * infos first if none are known yet. If the service is already performing
     * a task this action will be queued.
     *
     * @see IntentService
     */
    public static void startActionDownload(Context context) {
        // The flag follows the order of the requests, so a later download runs again.
        isCanceled = false;
        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction(ACTION_DOWNLOAD_PICTURES);
        // With no cuts known, only the fetch action is queued and the download intent built above
        // is not sent.
        if (ImageCutList.globalImageCutMap.size() == 0) {
            startActonFirstFetchUrls(context);
        } else {
            context.startService(intent);
        }
    }

    public static void startActionChangeImageCuts(Context context) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction(ACTION_CHANGE_IMAGECUTS);
        context.startService(intent);
    }

    /**
     * Cancels the download at once: a running or queued download hands out no
     * more fetches, and the queued cancel action closes the fetches handed out
     * before it.
     *
     * @see IntentService
     */
    public static void startActionCancel(Context context) {
        // Set before queuing, so the current download loop stops requesting at its next check even
        // though the cancel intent itself waits behind any queued work.
        isCanceled = true;
        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction(ACTION_DOWNLOAD_CANCEL);
        context.startService(intent);
    }

    public static void startActonFirstFetchUrls(Context context) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction(ACTION_FIRST_FETCH_IMAGE_CUT_INFOS);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_DOWNLOAD_PICTURES.equals(action)) {
                // Each action holds the ImageCutList.class monitor, the same one MyDataSubscriber
                // callbacks and ClearCacheService take, so pipeline results cannot change
                // globalImageCutMap while a handler reads or selects from it.
                synchronized (ImageCutList.class) {
                    handleActionDownload();
                }
            } else if (ACTION_DOWNLOAD_CANCEL.equals(action)) {
                synchronized (ImageCutList.class) {
                    // This runs only after the download handler has returned and released the
                    // monitor; finished fetches have already removed themselves, so closing each
                    // remaining one and clearing the list drops only results still pending.
                    for (DataSource<CloseableReference<PooledByteBuffer>> dataSource : dataSources) {
                        dataSource.close();
                    }
                    dataSources.clear();
                }
            } else if (ACTION_FIRST_FETCH_IMAGE_CUT_INFOS.equals(action)) {
                synchronized (ImageCutList.class) {
                    handleActionFetchImageCutUrls();
                }
            } else if (ACTION_CHANGE_IMAGECUTS.equals(action)) {
                synchronized (ImageCutList.class) {
                    handleActionChangeImageCuts();
                }
            }
        }
    }

    /**
     * Rotates today's three cuts: it marks the current ones as shown, then picks up to three cuts
     * not yet finished, preferring fully downloaded ones.
     */
    private void handleActionChangeImageCuts() {

        int totalSize = ImageCutList.globalImageCutMap.size();
        // Fewer than MAX_NUM known cuts queues a metadata fetch, which runs after this handler
        // because the service handles one intent at a time.
        if (totalSize < ImageCutList.MAX_NUM) {
            startActonFirstFetchUrls(this);
        }

        // With fewer than three cuts, nothing is selected or broadcast.
        if (totalSize >= 3) {
            for (String todayImageCut : ImageCutList.todayImageCuts) {
                ImageCutList.updatePreShowTime(this, todayImageCut);
            }

            //更新todayImageCuts组
            ArrayMap<String, ImageCut> unDownloadedImageCuts = getUnDownloadedImageCuts(ImageCutList.globalImageCutMap);
            ArrayMap<String, ImageCut> downloadedImageCuts = getDownloadedImageCuts(ImageCutList.globalImageCutMap);
            ArrayMap<String, ImageCut> target = pop3UnFinishedImageCuts(downloadedImageCuts, unDownloadedImageCuts);
            // Only a full set of three replaces today's cuts; e.g. one unfinished downloaded cut
            // plus one unfinished undownloaded cut gives two, so the old selection stays and the
            // UI gets NO_ENOUGH_UNFINISHED_IMAGE_CUT.
            if (target.size() >= 3) {
                ImageCutList.todayImageCuts.clear();
                for (String s : target.keySet()) {
                    ImageCutList.todayImageCuts.add(s);
                }

                // The queued cache clearing waits on the same monitor, so it starts only after
                // this handler releases it.
                ClearCacheService.startActionClearFinishedCache(this);
                Intent intent = new Intent(UpdateUIBCR.ACTION_UPDATE_UI);
                intent.putExtra(UpdateUIBCR.PARAM_NETWORK_FLAG, UpdateUIBCR.COVER_READY);
                sendBroadcast(intent);
            } else {
                Intent in = new Intent(UpdateUIBCR.ACTION_UPDATE_UI);
                in.putExtra(UpdateUIBCR.PARAM_NETWORK_FLAG, UpdateUIBCR.NO_ENOUGH_UNFINISHED_IMAGE_CUT);
                sendBroadcast(in);
            }
        }
    }

    /**
     * This and getDownloadedImageCuts split the map by allDownloaded into two disjoint maps whose
     * sizes add up to the map's size, which pop3ImageCuts relies on.
     */
    private ArrayMap<String, ImageCut> getUnDownloadedImageCuts(ArrayMap<String, ImageCut> allValues) {
        ArrayMap<String, ImageCut> unDownloadedImageCut = new ArrayMap<>();
        Iterator<Map.Entry<String, ImageCut>> iterator = allValues.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, ImageCut> entry = iterator.next();
            if (!entry.getValue().allDownloaded) {
                unDownloadedImageCut.put(entry.getKey(), entry.getValue());
            }
        }
        return unDownloadedImageCut;
    }

    private ArrayMap<String, ImageCut> getDownloadedImageCuts(ArrayMap<String, ImageCut> allValues) {
        ArrayMap<String, ImageCut> downloadedImageCut = new ArrayMap<>();
        Iterator<Map.Entry<String, ImageCut>> iterator = allValues.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, ImageCut> entry = iterator.next();
            if (entry.getValue().allDownloaded) {
                downloadedImageCut.put(entry.getKey(), entry.getValue());
            }
        }
        return downloadedImageCut;
    }

    private void handleActionFetchImageCutUrls() {

        if (ImageCutList.globalImageCutMap.size() < ImageCutList.MAX_NUM) {
            OkHttpClient okHttpClient = new OkHttpClient();
            // The base address can be overridden through the cut.server system property.
            Request request = new Request.Builder().url(System.getProperty("cut.server", "http://203.0.113.2") + "/cut/get/random/6").build();

            Response response;
            try {
                response = okHttpClient.newCall(request).execute();
                // Each parsed cut is saved to SharedPreferences and put into the map under its
                // name, so a name already present is replaced by the server's copy.
                List<ImageCut> imageCutList = ImageCutJsonHelper.Json2ImageCut(response.body().string());
                for (int i = 0; i < imageCutList.size(); i++) {
                    SharedPreferencesHelper.writeToSP(this, imageCutList.get(i));
                    ImageCutList.globalImageCutMap.put(imageCutList.get(i).name, imageCutList.get(i));
                }

            } catch (IOException e) {
                e.printStackTrace();
                // A failed request tells the UI there is not enough source and still sends the
                // caching broadcast, but returns before any selection, so todayImageCuts stays
                // unchanged.
                Intent intent = new Intent(UpdateUIBCR.ACTION_UPDATE_UI);
                intent.putExtra(UpdateUIBCR.PARAM_NETWORK_FLAG, UpdateUIBCR.NO_ENOUGH_SOURCE);
                sendBroadcast(intent);
                Intent netChangeIntent = new Intent(this, NetChangeBCR.class);
                netChangeIntent.setAction(NetChangeBCR.ACTION_WIFI_START_CACHE);
                sendBroadcast(netChangeIntent);
                return;
            }
        }

        // Selection happens only when fewer than three cuts are chosen and at least three exist,
        // which gives pop3ImageCuts at least three entries across its two inputs.
        if (ImageCutList.todayImageCuts.size() < 3 && ImageCutList.globalImageCutMap.size() >= 3) {
            ArrayMap<String, ImageCut> unDownloadedImageCuts = getUnDownloadedImageCuts(ImageCutList.globalImageCutMap);
            ArrayMap<String, ImageCut> downloadedImageCuts = getDownloadedImageCuts(ImageCutList.globalImageCutMap);
            ArrayMap<String, ImageCut> target = pop3ImageCuts(downloadedImageCuts, unDownloadedImageCuts);
            ImageCutList.todayImageCuts.clear();
            for (String s : target.keySet()) {
                ImageCutList.todayImageCuts.add(s);
            }
        }

        // COVER_READY is sent whenever three cuts are chosen, whether they were picked just now or
        // earlier.
        if (ImageCutList.todayImageCuts.size() == 3) {
            Intent intent = new Intent(UpdateUIBCR.ACTION_UPDATE_UI);
            intent.putExtra(UpdateUIBCR.PARAM_NETWORK_FLAG, UpdateUIBCR.COVER_READY);
            sendBroadcast(intent);
        }

        // This explicit broadcast to NetChangeBCR is sent on every path that gets past the
        // request.
        Intent intent = new Intent(this, NetChangeBCR.class);
        intent.setAction(NetChangeBCR.ACTION_WIFI_START_CACHE);
        sendBroadcast(intent);

    }

    //从已有的剪接图片中选出三张，优先选已下载完的
    private ArrayMap<String, ImageCut> pop3ImageCuts(ArrayMap<String, ImageCut> downloaded, ArrayMap<String, ImageCut> unDownloaded) {
        // needs is how many undownloaded cuts fill up the three; e.g. 1 downloaded and 5
        // undownloaded give needs 2, so the result is the first downloaded cut plus the first two
        // undownloaded ones in sorted order, while 4 downloaded give needs -2 and the first three
        // downloaded are taken.
        int needs = 3 - downloaded.size();
        List<ImageCut> downloadedList = ImageCutList.arrayMap2List(downloaded);
        List<ImageCut> unDownloadedList = ImageCutList.arrayMap2List(unDownloaded);

        // Order comes from ImageCut's natural ordering, so its compareTo decides which cuts are
        // chosen first.
        Collections.sort(downloadedList);
        Collections.sort(unDownloadedList);

        ArrayMap<String, ImageCut> returnValue = new ArrayMap<>();

        if (needs <= 0) {
            for (int i = 0; i < 3; i++) {
                ImageCut imageCut = downloadedList.get(i);
                returnValue.put(imageCut.name, imageCut);
            }
        } else {
            for (int i = 0; i < downloaded.size(); i++) {
                ImageCut imageCut = downloadedList.get(i);
                returnValue.put(imageCut.name, imageCut);
            }
            for (int i = 0; i < needs; i++) {
                ImageCut imageCut = unDownloadedList.get(i);
                returnValue.put(imageCut.name, imageCut);
            }
        }

        return returnValue;
    }

    //从已有的剪接图片中选出三张，尽量都是未看完的
    private ArrayMap<String, ImageCut> pop3UnFinishedImageCuts(ArrayMap<String, ImageCut> downloaded, ArrayMap<String, ImageCut> unDownloaded) {
        List<ImageCut> downloadedList = ImageCutList.arrayMap2List(downloaded);
        List<ImageCut> unDownloadedList = ImageCutList.arrayMap2List(unDownloaded);

        List<ImageCut> down = new ArrayList<>();
        List<ImageCut> unDown = new ArrayList<>();

        for (ImageCut imageCut : downloadedList) {
            if (!imageCut.hasFinished) {
                down.add(imageCut);
            }
        }

        for (ImageCut imageCut : unDownloadedList) {
            if (!imageCut.hasFinished) {
                unDown.add(imageCut);
            }
        }

        // Only cuts with hasFinished false count, and the fill loop stops when unDown runs out, so
        // the result may hold fewer than three; e.g. no unfinished downloaded cuts and two
        // unfinished undownloaded ones give needs 3 but only two entries.
        int needs = 3 - down.size();
        Collections.sort(down);
        Collections.sort(unDown);

        ArrayMap<String, ImageCut> returnValue = new ArrayMap<>();

        if (needs <= 0) {
            for (int i = 0; i < 3; i++) {
                ImageCut imageCut = down.get(i);
                returnValue.put(imageCut.name, imageCut);
            }
        } else {
            for (int i = 0; i < down.size(); i++) {
                ImageCut imageCut = down.get(i);
                returnValue.put(imageCut.name, imageCut);
            }
            for (int i = 0; i < needs && i < unDown.size(); i++) {
                ImageCut imageCut = unDown.get(i);
                returnValue.put(imageCut.name, imageCut);
            }
        }

        return returnValue;
    }

    /**
     * Works in two passes over globalImageCutMap: the first requests every missing cover and the
     * second every page url still mapped to false, so all cover requests are issued before any
     * page request; results come back through MyDataSubscriber.
     */
    private void handleActionDownload() {
        ImagePipeline imagePipeline = Fresco.getImagePipeline();

        if (ImageCutList.globalImageCutMap.size() <= 0) {
            return;
        }

        //利用boolean数组存储每个ImageCut的封面下载情况
        boolean coverDownloaded[] = new boolean[ImageCutList.globalImageCutMap.size()];
        for (int i = 0; i < coverDownloaded.length; i++) {
            coverDownloaded[i] = false;
        }

        //这轮循环快速遍历剪接图片，下载封面
        for (int i = 0; i < ImageCutList.globalImageCutMap.size(); i++) {
            ImageCut imageCut = ImageCutList.globalImageCutMap.get(ImageCutList.globalImageCutMap.keyAt(i));
            if (isCanceled) {
                break;
            }
            // Both true branches mean the cover is already marked downloaded; only a missing cover
            // starts a fetch.
            if (imageCut.allDownloaded && imageCut.coverDownloaded) {
                coverDownloaded[i] = true;
            } else if (!imageCut.coverDownloaded) {
                ImageRequest imageRequest = ImageRequestBuilder
                        .newBuilderWithSource(Uri.parse(imageCut.cover))
                        .setAutoRotateEnabled(true)
                        .setLowestPermittedRequestLevel(ImageRequest.RequestLevel.FULL_FETCH).build();

                // Each fetch is tracked before subscribing so a cancel can close it, and the
                // subscriber removes it when it finishes or fails; CallerThreadExecutor runs
                // callbacks on the delivering thread, and the monitor is reentrant, so a result
                // delivered during subscribe on this thread does not block.
                DataSource<CloseableReference<PooledByteBuffer>> dataSource = imagePipeline.fetchEncodedImage(imageRequest, null);
                dataSources.add(dataSource);

                // Position -1 marks this request as a cover.
                MyDataSubscriber dataSubscriber = new MyDataSubscriber(imageCut.cover, imageCut.name, -1);
                dataSource.subscribe(dataSubscriber, CallerThreadExecutor.getInstance());
            } else {
                coverDownloaded[i] = true;
            }
        }

        //检查：是否所有的ImageCut封面都下载完了
        boolean allDownloaded = true;
        for (boolean aCoverDownloaded : coverDownloaded) {
            if (!aCoverDownloaded) {
                allDownloaded = false;
                break;
            }
        }

        // This broadcast carries no PARAM_NETWORK_FLAG and is sent only when this pass requested
        // no cover and was not cut short by a cancel.
        if (allDownloaded) {
            Intent intent = new Intent(UpdateUIBCR.ACTION_UPDATE_UI);
            sendBroadcast(intent);
        }

        //开始下载剪接图片的各页图片
        for (int i = 0; i < ImageCutList.globalImageCutMap.size(); i++) {
            ImageCut imageCut = ImageCutList.globalImageCutMap.get(ImageCutList.globalImageCutMap.keyAt(i));

            //若收到了取消的指令则停止下载
            if (isCanceled) {
                // Returning stops further page requests; fetches already handed out stay in
                // dataSources for the queued cancel to close.
                return;
            }

            if (!imageCut.allDownloaded) {
                Iterator<String> iterator = imageCut.sourceUrls.keySet().iterator();
                // Counts every url in the key order of sourceUrls, including ones already
                // downloaded, so the position given to the subscriber is the url's index in that
                // order, starting at 0.
                int urlPosInLinkedMap = -1;
                while (iterator.hasNext()) {
                    String url = iterator.next();
                    urlPosInLinkedMap++;
                    // Only urls mapped to false are fetched, so a page reset by onFailureImpl is
                    // requested again on the next download.
                    if (!imageCut.sourceUrls.get(url)) {
                        ImageRequest imageRequest = ImageRequestBuilder
                                .newBuilderWithSource(Uri.parse(url))
                                .setAutoRotateEnabled(true)
                                .setLowestPermittedRequestLevel(ImageRequest.RequestLevel.FULL_FETCH).build();

                        DataSource<CloseableReference<PooledByteBuffer>> dataSource = imagePipeline.fetchEncodedImage(imageRequest, null);
                        dataSources.add(dataSource);

                        MyDataSubscriber dataSubscriber = new MyDataSubscriber(url, imageCut.name, urlPosInLinkedMap);
                        dataSource.subscribe(dataSubscriber, CallerThreadExecutor.getInstance());
                    }
                }
            }
        }
    }

    /**
     * Handles the result of one fetch: path is the requested url, imageCutName finds the cut in
     * the map again, and urlPosition is -1 for a cover or the page's index.
     */
    public class MyDataSubscriber extends BaseDataSubscriber<CloseableReference<PooledByteBuffer>> {

        private final String path;
        private final int urlPosition;
        private final String imageCutName;

        public MyDataSubscriber(String path, String imageCutName, int urlPosition) {
            this.path = path;
            this.urlPosition = urlPosition;
            this.imageCutName = imageCutName;
        }

        @Override
        protected void onNewResultImpl(DataSource<CloseableReference<PooledByteBuffer>> dataSource) {
            // Only a finished result updates state.
            if (dataSource.isFinished()) {
                CloseableReference<PooledByteBuffer> ref = dataSource
                        .getResult();

                //结果来自图片管线的线程，与服务和界面共用globalImageCutMap
                synchronized (ImageCutList.class) {
                    // A cut removed from the map after its request was issued is skipped, but its
                    // data source is still removed from the list and closed.
                    if (ref != null
                            && ImageCutList.globalImageCutMap.containsKey(imageCutName)) {
                        ImageCut imageCut = ImageCutList.globalImageCutMap.get(imageCutName);
                        if (-1 == urlPosition) {
                            imageCut.coverDownloaded = true;
                            // The callback that completes the last missing cover, as judged by
                            // ImageCutList.allCoverDownloaded, sends COVER_READY to the UI.
                            if (ImageCutList.allCoverDownloaded()) {
                                Intent intent = new Intent(UpdateUIBCR.ACTION_UPDATE_UI);
                                intent.putExtra(UpdateUIBCR.PARAM_NETWORK_FLAG, UpdateUIBCR.COVER_READY);
                                DownloadService.this.sendBroadcast(intent);
                            }
                        } else {
                            imageCut.sourceUrls.put(path, true);
                        }
                        // get returned the stored object itself, so this writes back the same
                        // instance already updated in place.
                        ImageCutList.globalImageCutMap.setValueAt(ImageCutList.globalImageCutMap.indexOfKey(imageCutName), imageCut);
                        //若最后几张图片之一或最后一张未下载的图片下载完成，则标记是否全部下载并保存到SharedPreferences
                        if (urlPosition >= imageCut.sourceUrls.size() - 5 || !imageCut.sourceUrls.containsValue(false)) {
                            ImageCutList.setAllDownloaded(imageCutName);
                            SharedPreferencesHelper.writeToSP(DownloadService.this, imageCut);
                        }
                    }
                    // Removal happens under the monitor, so the list stays consistent with the
                    // cancel loop that iterates it.
                    dataSources.remove(dataSource);
                }
                // Both the result reference and the data source are closed after the monitor is
                // released.
                CloseableReference.closeSafely(ref);
                dataSource.close();
            }
        }

        /**
         * A failure resets the flag to false, so the next download pass requests the same cover or
         * page again.
         */
        @Override
        protected void onFailureImpl(
                DataSource<CloseableReference<PooledByteBuffer>> dataSource) {
            Throwable t = dataSource.getFailureCause();
            synchronized (ImageCutList.class) {
                if (ImageCutList.globalImageCutMap.containsKey(imageCutName)) {
                    ImageCut imageCut = ImageCutList.globalImageCutMap.get(imageCutName);
                    if (-1 == urlPosition) {
                        imageCut.coverDownloaded = false;
                    } else {
                        imageCut.sourceUrls.put(path, false);
                    }
                    ImageCutList.globalImageCutMap.setValueAt(ImageCutList.globalImageCutMap.indexOfKey(imageCutName), imageCut);
                }
                dataSources.remove(dataSource);
            }
            assert t != null;
            t.printStackTrace();
            dataSource.close();
        }
    }
}
