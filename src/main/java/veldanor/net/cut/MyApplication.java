/*
 * At process start, creates the Cut and Cut/Cache folders through FileUtil and points Fresco's
 * main disk cache at the directory FileUtil.getCacheFile returns. It then initializes Fresco with
 * that cache and starts DaemonService and SaveImageCutInfoService. On low memory it asks CacheUtil
 * to clear the memory caches.
 */
package veldanor.net.cut;

import android.app.Application;
import android.content.Intent;
import android.util.Log;

import veldanor.net.cut.service.DaemonService;
import veldanor.net.cut.service.SaveImageCutInfoService;
import veldanor.net.cut.util.CacheUtil;
import veldanor.net.cut.util.FileUtil;

import com.facebook.cache.disk.DiskCacheConfig;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;

import java.io.File;

/**
 * 初始化Fresco
 */
public class MyApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("MyApplication","OnCreate");
        // The parent folder is created before the Cache folder inside it.
        FileUtil.createNewFolder(File.separator + "Cut");
        FileUtil.createNewFolder(File.separator + "Cut" + File.separator + "Cache");
        String fileDirectory = FileUtil.getCacheFile();
        // An empty path falls back to the relative name image_cache.
        if (fileDirectory.equals("")) fileDirectory = "image_cache";
        // Limits in bytes: 1024*1024*1024 (1 GiB) normally, 100 MiB when disk space is low, 30 MiB
        // when it is very low.
        DiskCacheConfig diskCacheConfig = DiskCacheConfig.newBuilder(this)
                .setMaxCacheSize(1024 * 1024 * 1024)
                .setBaseDirectoryPath(new File(fileDirectory))
                .setMaxCacheSizeOnLowDiskSpace(100 * 1024 * 1024)
                .setMaxCacheSizeOnVeryLowDiskSpace(30 * 1024 * 1024)
                .build();
        ImagePipelineConfig config = ImagePipelineConfig.newBuilder(this).setMainDiskCacheConfig(diskCacheConfig).build();
        // Must run before any SimpleDraweeView is inflated; the select activity's layouts rely on
        // it.
        Fresco.initialize(this, config);
        // Both services are started each time the application process is created.
        startService(new Intent(this, DaemonService.class));
        startService(new Intent(this, SaveImageCutInfoService.class));
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.d("MyApplication", "OnLowMem");
        CacheUtil.clearMemoryCaches();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }
}
