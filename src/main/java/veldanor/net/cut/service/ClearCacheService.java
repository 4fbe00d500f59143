package veldanor.net.cut.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import veldanor.net.cut.ImageCutList;
import veldanor.net.cut.util.CacheUtil;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class ClearCacheService extends IntentService {
    private static final String ACTION_CLEAR_CACHE = "veldanor.net.cut.service.action.clear.cache";

    private static final String PARAM_CLEAR_CACHE_PATHS = "veldanor.net.cut.service.param.clear.cache.paths";

    public ClearCacheService() {
        super("ClearCacheService");
    }

    /**
     * Starts this service to clear the caches of finished image cuts. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void startActionClearFinishedCache(Context context) {
        Intent intent = new Intent(context, ClearCacheService.class);
        intent.setAction(ACTION_CLEAR_CACHE);
        context.startService(intent);
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CLEAR_CACHE.equals(action)) {
                synchronized (ImageCutList.class) {
                    handleActionClearFinishedCache();
                }
            }
        }
    }

    private void handleActionClearFinishedCache() {
        CacheUtil.clearFinishReadingCaches(this);
    }
}
