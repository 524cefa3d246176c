/*
 * Relays every broadcast it receives to GattClientService by starting that service through
 * CasioLibUtil with a new intent that carries the received action, so the service handles it.
 */
package com.dradania.casiolib.application;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.util.CasioLibUtil;

public class BootCompletedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(context, GattClientService.class);
        service.setAction(intent.getAction());
        CasioLibUtil.startService(context, service);
    }
}
