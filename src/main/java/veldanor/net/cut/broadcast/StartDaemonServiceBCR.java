/*
 * Logs and starts DaemonService with an explicit intent on every broadcast it receives, whatever
 * the incoming action or extras.
 */
package veldanor.net.cut.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import veldanor.net.cut.service.DaemonService;

/**
 * This Broadcast Receiver is used to start DaemonService.
 */
public class StartDaemonServiceBCR extends BroadcastReceiver {
    public StartDaemonServiceBCR() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("onReceive", "Start daemon service");
        Intent startDaemonServiceIntent = new Intent(context, DaemonService.class);
        context.startService(startDaemonServiceIntent);
    }
}
