/*
 * Checks the active network on every broadcast it receives and acts on its type: on Wi-Fi it
 * starts the download in DownloadService, on any other network it cancels downloads and broadcasts
 * UpdateUIBCR.NO_WIFI, and with no network it only broadcasts NO_WIFI.
 */
package veldanor.net.cut.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import veldanor.net.cut.service.DownloadService;

public class NetChangeBCR extends BroadcastReceiver {

    /**
     * onReceive does not check the incoming action, so it behaves the same for any broadcast it is
     * registered for.
     */
    public static final String ACTION_WIFI_START_CACHE =
            "veldanor.net.cut.netchangeBCR.action.wifi.start.cache";

    public NetChangeBCR() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();

        if (activeNetInfo != null) {
            if (activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                DownloadService.startActionDownload(context);
            } else {
                DownloadService.startActionCancel(context);
                Intent updateUIIntent = new Intent(UpdateUIBCR.ACTION_UPDATE_UI);
                updateUIIntent.putExtra(UpdateUIBCR.PARAM_NETWORK_FLAG, UpdateUIBCR.NO_WIFI);
                context.sendBroadcast(updateUIIntent);
            }
        } else {    // No network at all
            // No cancel is sent in this branch, only the UI notice.
            Intent updateUIIntent = new Intent(UpdateUIBCR.ACTION_UPDATE_UI);
            updateUIIntent.putExtra(UpdateUIBCR.PARAM_NETWORK_FLAG, UpdateUIBCR.NO_WIFI);
            context.sendBroadcast(updateUIIntent);
        }
    }
}
