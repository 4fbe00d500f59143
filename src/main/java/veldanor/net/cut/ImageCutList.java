/*
 * Keeps the app-wide in-memory cache of entries, keyed by name, in a static ArrayMap, plus the
 * static list of names chosen for today. The static synchronized helpers all lock on
 * ImageCutList.class, so other code that holds that same lock can read the map without these
 * helpers changing it mid-read. The helpers check cover and download completion, refresh an
 * entry's show time and persist it, and collect finished entries.
 */
package veldanor.net.cut;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.util.ArrayMap;

import veldanor.net.cut.util.SharedPreferencesHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 电影剪接数据处理类
 */
public class ImageCutList implements Serializable {

    /**
     * Names here are keys into globalImageCutMap; the select screen reads them by page index.
     */
    public static ArrayList<String> todayImageCuts = new ArrayList<>(); //今天的图片剪接列表
    public static final int PLACE_HOLDER_IMAGE_H = R.drawable.place_holder_horizontal;
    public static final int PLACE_HOLDER_IMAGE_V = R.drawable.place_holder_vertical;
    public static final int MAX_NUM = 6; //剪接图片的最大数量
    public static ArrayMap<String, ImageCut> globalImageCutMap = new ArrayMap<>(); //缓存在内存中的所有剪接图片，键name值ImageCut对象
    public List<ImageCut> imageCutList = new ArrayList<>();
    /**
     * 判断globalImageCutMap里面所有项的coverDownloaded是否都为true
     */
    public synchronized static boolean allCoverDownloaded() {
        // An empty map returns true, because no entry fails the check.
        for (ImageCut imageCut : globalImageCutMap.values()) {
            if (!imageCut.coverDownloaded) {
                return false;
            }
        }
        return true;
    }
    /**
     * 更新预览时间为现在的时间，并更新SP中此imageCut的信息
     * @param context,上下文
     * @param name，所需更新的ImageCut的名字
     */
    public synchronized static void updatePreShowTime(Context context, String name) {
        // An unknown name is ignored: nothing is updated or written.
        if (globalImageCutMap.containsKey(name)) {
            ImageCut imageCut = globalImageCutMap.get(name);
            imageCut.setPreviousShowTime();
            globalImageCutMap.setValueAt(globalImageCutMap.indexOfKey(name), imageCut);
            // Passes the updated entry to SharedPreferencesHelper so the stored copy carries the
            // new time.
            SharedPreferencesHelper.writeToSP(context, imageCut);
        }
    }
    /**
     * 设置globalImageCutMap里name对应的ImageCut的allDownloaded
     * @param name,所需设置的剪接图片的名字
     */
    public synchronized static void setAllDownloaded(@NonNull String name) {
        // A null result, from an absent name, leaves everything unchanged.
        ImageCut imageCut = globalImageCutMap.get(name);
        if (imageCut != null) {
            // The flag starts true, so an entry with no sourceUrls counts as fully downloaded.
            boolean flag = true;
            for (String url :
                    imageCut.sourceUrls.keySet()) {
                // The scan stops at the first URL whose value is false.
                if (!imageCut.sourceUrls.get(url)) {
                    flag = false;
                    break;
                }
            }
            // Written in both outcomes, so a true flag can go back to false if a URL is marked
            // undownloaded again.
            imageCut.allDownloaded = flag;
            if (flag)
                globalImageCutMap.setValueAt(globalImageCutMap.indexOfKey(name), imageCut);
        }
    }

    /**
     * 获取全局剪接图片集合中全部阅读完毕的剪接图片
     * @return List<ImageCut>
     */
    public synchronized static List<ImageCut> getFinishReadingImageCuts() {
        // Builds a new list in the map's iteration order; it is empty if no entry has hasFinished
        // set.
        Iterator<ImageCut> iterator = globalImageCutMap.values().iterator();
        List<ImageCut> finishReadingICL = new ArrayList<>();
        while (iterator.hasNext()) {
            ImageCut imageCut = iterator.next();
            if (imageCut.hasFinished) {
                finishReadingICL.add(imageCut);
            }
        }
        return finishReadingICL;
    }

    /**
     * 工具方法，将ArrayMap转换为List
     * @param arrayMap，需要被转换的ArrayMap
     * @return List<ImageCut>
     */
    public static @NonNull List<ImageCut> arrayMap2List(@NonNull ArrayMap<String, ImageCut> arrayMap) {
        // Copies the values into a new list in the map's iteration order; the map itself is left
        // unchanged.
        List<ImageCut> imageCutList = new ArrayList<>();
        for (ImageCut imageCut:
             arrayMap.values()) {
            imageCutList.add(imageCut);
        }
        return imageCutList;
    }
}
