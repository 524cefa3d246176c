package com.dradania.premium.oceanus;

import android.app.Application;
import android.content.Intent;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.CasioLibConfig;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.util.CasioLibUtil;

import md5d0a04015aae7ff2abf80a42134126ca6.CasioLibApplicationApiImpl;

/**
 * The start: creates the app's CasioLibApplicationApi, initialises the watch library with the
 * shipped config and starts its service.
 */
public class MainApplication extends Application
{
	@Override
	public void onCreate ()
	{
		super.onCreate ();
		new CasioLibApplicationApiImpl ();
		CasioLib.getInstance ().init (this, CasioLibConfig.load (this));
		CasioLibUtil.startService (this, new Intent (this, GattClientService.class));
	}
}
