/*
 * Relays an integer status flag from received broadcasts to a single registered callback, so a UI
 * component can react to network and content states without handling broadcasts itself. Senders
 * such as NetChangeBCR put one of the flag constants under PARAM_NETWORK_FLAG.
 */
package veldanor.net.cut.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class UpdateUIBCR extends BroadcastReceiver {

    public static final String ACTION_UPDATE_UI = "veldanor.net.cut.updateuibcr.action.update.ui";
    public static final String PARAM_NETWORK_FLAG = "veldanor.net.cut.updateuibcr.param.network.flag";
    public static final int NO_WIFI = 0;
    public static final int NO_ENOUGH_SOURCE = 2;
    public static final int NO_ENOUGH_UNFINISHED_IMAGE_CUT = 3;
    public static final int COVER_READY = 4;

    private UpdateUICallBack updateUICallBack;

    public UpdateUIBCR() {
    }

    public interface UpdateUICallBack {
        void onUpdateUI(int flag);
    }

    public void setUpdateUICallBack(UpdateUICallBack updateUICallBack) {
        this.updateUICallBack = updateUICallBack;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra gives -1, which matches none of the flag constants and is still passed
        // on.
        int networkFlag = intent.getIntExtra(PARAM_NETWORK_FLAG, -1);

        // Broadcasts that arrive before setUpdateUICallBack is called, or after it is set to null,
        // are dropped.
        if (updateUICallBack != null) {
            updateUICallBack.onUpdateUI(networkFlag);
        }
    }
}
