/*
 * Writes the whole image cut map to SharedPreferences on each start command when the map exists
 * and is not empty. It then sets an alarm that broadcasts to SaveImageCutPendingBCR one hour of
 * elapsed realtime later and wakes the device.
 */
package veldanor.net.cut.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;

import veldanor.net.cut.ImageCutList;
import veldanor.net.cut.broadcast.SaveImageCutPendingBCR;
import veldanor.net.cut.util.SharedPreferencesHelper;

public class SaveImageCutInfoService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (ImageCutList.globalImageCutMap != null && !ImageCutList.globalImageCutMap.isEmpty())
            SharedPreferencesHelper.writeAllToSP(this, ImageCutList.globalImageCutMap);
        AlarmManager manager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // 60 * 60 * 1000 = 3,600,000 ms, one hour.
        int anHour = 60 * 60 * 1000;
        long triggerAtTime = SystemClock.elapsedRealtime() + anHour;
        Intent i = new Intent(this, SaveImageCutPendingBCR.class);
        // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent each time, so
        // setting the alarm again replaces the pending one.
        PendingIntent pi = PendingIntent.getBroadcast(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        manager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtTime, pi);
        return super.onStartCommand(intent, flags, startId);
    }
}
