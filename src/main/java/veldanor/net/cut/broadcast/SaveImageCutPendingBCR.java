/*
 * Starts SaveImageCutInfoService with an explicit intent each time a broadcast arrives; the
 * incoming intent's action and extras are not read.
 */
package veldanor.net.cut.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import veldanor.net.cut.service.SaveImageCutInfoService;

/**
 * This broadcast receiver is used to wake up SaveImageCutInfoService.
 */
public class SaveImageCutPendingBCR extends BroadcastReceiver {
    public SaveImageCutPendingBCR() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent saveImageServiceIntent = new Intent(context, SaveImageCutInfoService.class);
        context.startService(saveImageServiceIntent);
    }
}
