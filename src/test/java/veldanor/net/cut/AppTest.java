/*
 * Checks the application's start-up, the hourly save of cuts to SharedPreferences and its alarm,
 * and the forwarding of network changes while DaemonService runs. Each test begins with
 * Start.startApp, which creates the application lazily, so its start-up code runs anew every time.
 * The started-service queue is then either read by nextStartedService, which only takes intents
 * off the queue, or run by Start.runStartedServices.
 */
package veldanor.net.cut;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;

import com.facebook.drawee.backends.pipeline.Fresco;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;

import veldanor.net.cut.broadcast.SaveImageCutPendingBCR;
import veldanor.net.cut.example.Start;
import veldanor.net.cut.service.DaemonService;
import veldanor.net.cut.service.DownloadService;
import veldanor.net.cut.service.SaveImageCutInfoService;
import veldanor.net.cut.util.SharedPreferencesHelper;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1, 11 and 12: the app's start, the hourly save and the daemon. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AppTest {
    private Application app;

    @Before
    public void start() {
        app = Start.startApp();
    }

    /**
     * Takes one intent off the app's started-service queue and gives its class name, or null when
     * none is left; the queue is consumed, so repeated calls walk the starts in order.
     */
    private String nextStartedService() {
        Intent intent = shadowOf(app).getNextStartedService();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void appStartMakesFoldersSetsUpFrescoAndStartsServices() {
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Cut/Cache").isDirectory());
        assertTrue(Fresco.hasBeenInitialized());
        // These two reads in sequence check that the daemon is started before the save service.
        assertEquals(DaemonService.class.getName(), nextStartedService());
        assertEquals(SaveImageCutInfoService.class.getName(), nextStartedService());
        // The low-memory callback must leave Fresco's pipeline usable, with its bitmap memory
        // cache still reachable.
        app.onLowMemory();
        assertTrue(Fresco.getImagePipeline().getBitmapMemoryCache() != null);
    }

    @Test
    public void hourlySaveWritesEveryCutAndFiresAgainFromItsAlarm() throws Exception {
        // The downloaded cut exists only in memory; running the queued start-up services, the save
        // service among them, must write it to SharedPreferences.
        ImageCutList.globalImageCutMap.put("a", Cuts.cut("a", 0, true, false));
        Start.runStartedServices();
        assertTrue(SharedPreferencesHelper.readAllImageCutsFromSP(app).get("a").allDownloaded);

        // The save must also arm an alarm whose PendingIntent targets SaveImageCutPendingBCR;
        // sending it and idling the looper delivers that broadcast, whose receiver must start the
        // save service again.
        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(SaveImageCutPendingBCR.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        alarm.operation.send();
        shadowOf(getMainLooper()).idle();
        assertEquals(SaveImageCutInfoService.class.getName(), nextStartedService());
    }

    @Test
    public void daemonPassesNetworkChangesOnOnlyWhileItRuns() throws Exception {
        // Runs the start-up services first, so DaemonService is live in Start.running with its
        // receiver registered and the queue is empty before the boot broadcast.
        Start.runStartedServices();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(getMainLooper()).idle();
        assertEquals(DaemonService.class.getName(), nextStartedService());

        // With Wi-Fi reported, the connectivity broadcast must reach the daemon's receiver and
        // start DownloadService.
        Start.network(ConnectivityManager.TYPE_WIFI);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(getMainLooper()).idle();
        assertEquals(DownloadService.class.getName(), nextStartedService());

        // Destroying the kept controller runs onDestroy, which unregisters the receiver, so the
        // same broadcast must now start nothing.
        Start.running.get(DaemonService.class).destroy();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(getMainLooper()).idle();
        assertNull(nextStartedService());
    }
}
