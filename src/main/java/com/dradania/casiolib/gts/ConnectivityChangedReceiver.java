package com.dradania.casiolib.gts;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dradania.casiolib.application.WakefulBroadcastReceiver;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.util.Log;

/**
 * Receives {@link ConnectivityManager#CONNECTIVITY_ACTION} and hands it to GattClientService as a
 * GTS command with extra "isInside" (whether the device is inside the mobile network area now),
 * keeping the device awake until GTSClock completes it.
 */
public class ConnectivityChangedReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        boolean isInside = isMobileNetworkAreaInside(context);
        Log.d(Log.Tag.GTS, "ConnectivityChangedReceiver#onReceive() isInside=" + isInside);
        Intent service = new Intent(context, GattClientService.class);
        service.setAction(GattClientService.ACTION_GTS_COMMAND);
        service.putExtra(GattClientService.EXTRA_ACTION, intent.getAction());
        service.putExtra("isInside", isInside);
        startWakefulService(context, service);
    }

    /**
     * Whether the device is inside the mobile network area: a mobile network is available (the
     * device is in its coverage and airplane mode is off), connected or not.
     */
    public static boolean isMobileNetworkAreaInside(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return mobile != null && mobile.isAvailable();
    }
}
