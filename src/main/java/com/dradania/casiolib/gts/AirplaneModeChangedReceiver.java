package com.dradania.casiolib.gts;

import android.content.Context;
import android.content.Intent;

import com.dradania.casiolib.application.WakefulBroadcastReceiver;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.util.Log;

/**
 * Receives {@link Intent#ACTION_AIRPLANE_MODE_CHANGED} and hands it to GattClientService as a GTS
 * command (extra "state": true when airplane mode went on), keeping the device awake until
 * GTSClock completes it.
 */
public class AirplaneModeChangedReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        boolean state = intent.getBooleanExtra("state", false);
        Log.d(Log.Tag.GTS, "AirplaneModeChangedReceiver#onReceive() state=" + state);
        Intent service = new Intent(context, GattClientService.class);
        service.setAction(GattClientService.ACTION_GTS_COMMAND);
        service.putExtra(GattClientService.EXTRA_ACTION, intent.getAction());
        service.putExtra("state", state);
        startWakefulService(context, service);
    }
}
