/*
 * Clears images held by Fresco's image pipeline: everything, only memory, or only the disk entries
 * of finished image cuts. The last path also drops each finished cut from ImageCutList's global
 * map and from its SharedPreferences record, so the three stores stay in step.
 */
package veldanor.net.cut.util;

import android.content.Context;
import android.net.Uri;

import veldanor.net.cut.ImageCut;
import veldanor.net.cut.ImageCutList;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipeline;

import java.util.List;

/**
 * Description 缓存清理类
 */

public class CacheUtil {

    /**
     * 清空图片缓存
     */
    public static void clearAllCaches() {
        // Fresco must already be initialized before any of these methods run, since each one
        // fetches the pipeline from it.
        ImagePipeline imagePipeline = Fresco.getImagePipeline();
        imagePipeline.clearCaches();
    }

    /**
     * 清除内存中的缓存
     */
    public static void clearMemoryCaches() {
        ImagePipeline imagePipeline = Fresco.getImagePipeline();
        imagePipeline.clearMemoryCaches();
    }

    /**
     * 清空阅读完成的缓存
     */
    public static void clearFinishReadingCaches(Context context) {
        List<ImageCut> finishReadingImageCuts = ImageCutList.getFinishReadingImageCuts();
        // An empty list skips fetching the pipeline. Each finished cut then loses its disk cache
        // entries, keyed by its source URLs, along with its global map entry and its stored JSON.
        if (finishReadingImageCuts.size() > 0) {
            ImagePipeline imagePipeline = Fresco.getImagePipeline();
            for (ImageCut imageCut : finishReadingImageCuts) {
                for (String url : imageCut.sourceUrls.keySet()) {
                    // 删除缓存
                    imagePipeline.evictFromDiskCache(Uri.parse(url));
                }
                // 从全局列表中移除
                ImageCutList.globalImageCutMap.remove(imageCut.name);
                // 删除SharedPreferences中的数据
                SharedPreferencesHelper.removeFromSP(context, imageCut.name);
            }
        }
    }
}
