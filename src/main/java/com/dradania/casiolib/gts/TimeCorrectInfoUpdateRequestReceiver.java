package com.dradania.casiolib.gts;

import android.content.Context;
import android.content.Intent;

import com.dradania.casiolib.application.WakefulBroadcastReceiver;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.util.Log;

/**
 * Receives GTSClock's update requests (its own broadcasts and the interval alarm, each with the
 * {@link GTSClock.UpdateReason} name in extra "reason") and hands them to GattClientService as a
 * GTS command, keeping the device awake until GTSClock completes it.
 */
public class TimeCorrectInfoUpdateRequestReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String reason = intent.getStringExtra(GattClientService.EXTRA_REASON);
        Log.d(Log.Tag.GTS, "TimeCorrectInfoUpdateRequestReceiver#onReceive() reason=" + reason);
        Intent service = new Intent(context, GattClientService.class);
        service.setAction(GattClientService.ACTION_GTS_COMMAND);
        service.putExtra(GattClientService.EXTRA_ACTION, intent.getAction());
        service.putExtra(GattClientService.EXTRA_REASON, reason);
        startWakefulService(context, service);
    }
}
