/*
 * Keeps a NetChangeBCR registered for connectivity broadcasts for as long as the service lives.
 * onStartCommand registers it at most once per instance, and onDestroy unregisters it, so network
 * changes reach it only between the first start and destruction.
 */
package veldanor.net.cut.service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.IBinder;

import veldanor.net.cut.broadcast.NetChangeBCR;

/**
 * 常驻服务，保持网络变化广播接收器的注册
 */
public class DaemonService extends Service {
    private NetChangeBCR netChangeBCR;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (netChangeBCR == null) {
            netChangeBCR = new NetChangeBCR();
            registerReceiver(netChangeBCR, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (netChangeBCR != null) {
            unregisterReceiver(netChangeBCR);
        }
        super.onDestroy();
    }
}
