/*
 * Turns every broadcast delivered to this receiver into an app-local broadcast with action
 * networkStateChanged, so components registered with LocalBroadcastManager can react.
 */
package pl.com.norveno.android.libs.mlas;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

public class NetworkStatusChange extends BroadcastReceiver {

    public static final String ACTION_NETWORK_STATE_CHANGED = "networkStateChanged";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The incoming intent's action and extras are not copied, so listeners learn only that a
        // broadcast arrived.
        Intent i = new Intent(ACTION_NETWORK_STATE_CHANGED);
        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
    }
}
