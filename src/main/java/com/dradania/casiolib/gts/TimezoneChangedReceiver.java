package com.dradania.casiolib.gts;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.dradania.casiolib.application.WakefulBroadcastReceiver;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.util.Log;

/**
 * Receives {@link Intent#ACTION_TIMEZONE_CHANGED} (extra "time-zone": the new zone ID) and
 * GTSClock's report of a change made while connected (extra "time-zone-before"), and hands them to
 * GattClientService as a GTS command with those extras and "isAutoTimeZone" (whether the zone is
 * set automatically; true when the setting cannot be read), keeping the device awake until
 * GTSClock completes it.
 */
public class TimezoneChangedReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        boolean isAutoTimeZone = true;
        try {
            isAutoTimeZone = Settings.Global.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME_ZONE) != 0;
        } catch (Settings.SettingNotFoundException e) {
            Log.e(Log.Tag.GTS, "Failed to get AUTO_TIME_ZONE settings.", e);
        }
        Log.d(Log.Tag.GTS, "TimezoneChangedReceiver#onReceive() action=" + intent.getAction() + ", isAutoTimeZone=" + isAutoTimeZone);
        Intent service = new Intent(context, GattClientService.class);
        service.setAction(GattClientService.ACTION_GTS_COMMAND);
        service.putExtra(GattClientService.EXTRA_ACTION, intent.getAction());
        service.putExtra("isAutoTimeZone", isAutoTimeZone);
        if (intent.hasExtra(Intent.EXTRA_TIMEZONE)) {
            service.putExtra(Intent.EXTRA_TIMEZONE, intent.getStringExtra(Intent.EXTRA_TIMEZONE));
        }
        if (intent.hasExtra("time-zone-before")) {
            service.putExtra("time-zone-before", intent.getStringExtra("time-zone-before"));
        }
        startWakefulService(context, service);
    }
}
