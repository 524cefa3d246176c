/*
 * Pairs this AppCompatActivity with a managed Mono object, forwarding only onResume and onPause to
 * native methods registered when the class loads. Every other callback keeps AppCompatActivity's
 * Java behavior.
 */
package com.dradania.premium.oceanus;

import android.support.v7.app.AppCompatActivity;

import mono.android.IGCUserPeer;

public class SplashActivity extends AppCompatActivity implements IGCUserPeer
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onResume:()V:GetOnResumeHandler\n" +
			"n_onPause:()V:GetOnPauseHandler\n" +
			"";
		mono.android.Runtime.register ("OCEANUS_Plus.Droid.SplashActivity, OCEANUS_Plus.Droid", SplashActivity.class, __md_methods);
	}


	public SplashActivity ()
	{
		super ();
		if (getClass () == SplashActivity.class)
			mono.android.TypeManager.Activate ("OCEANUS_Plus.Droid.SplashActivity, OCEANUS_Plus.Droid", "", this, new java.lang.Object[] {  });
	}


	public void onResume ()
	{
		n_onResume ();
	}

	private native void n_onResume ();


	public void onPause ()
	{
		n_onPause ();
	}

	private native void n_onPause ();

	/**
	 * Same lazily created keep-alive list as in MainActivity: objects stay strongly referenced
	 * until monodroidClearReferences empties it.
	 */
	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
