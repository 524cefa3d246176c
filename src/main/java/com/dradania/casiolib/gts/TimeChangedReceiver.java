package com.dradania.casiolib.gts;

import android.content.Context;
import android.content.Intent;

import com.dradania.casiolib.application.WakefulBroadcastReceiver;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.util.Log;

/**
 * Receives {@link Intent#ACTION_TIME_CHANGED} (the device clock was set) and hands it to
 * GattClientService as a GTS command, keeping the device awake until GTSClock completes it.
 */
public class TimeChangedReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(Log.Tag.GTS, "TimeChangedReceiver#onReceive()");
        Intent service = new Intent(context, GattClientService.class);
        service.setAction(GattClientService.ACTION_GTS_COMMAND);
        service.putExtra(GattClientService.EXTRA_ACTION, intent.getAction());
        startWakefulService(context, service);
    }
}
