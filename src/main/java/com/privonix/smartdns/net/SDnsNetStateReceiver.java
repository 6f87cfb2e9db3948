/*
 * Forwards every connectivity broadcast to SmartDnsImpl. mRegistered, read and written under the
 * object's lock, keeps repeated register or unregister calls from reaching Android twice.
 */
package com.privonix.smartdns.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.privonix.smartdns.SmartDnsImpl;

/**
 * Tells SmartDnsImpl of each connectivity change while registered.
 */
public class SDnsNetStateReceiver extends BroadcastReceiver {
	private SmartDnsImpl mSmartDns;
	private boolean mRegistered = false;

	public SDnsNetStateReceiver(SmartDnsImpl smartDns) {
		mSmartDns = smartDns;
	}

	@SuppressWarnings("deprecation")
	public synchronized void register(Context ctx) {
		if( ctx == null || mRegistered ) return;
		ctx.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		mRegistered = true;
	}

	public synchronized void unregister(Context ctx) {
		// Android throws IllegalArgumentException when unregistering a receiver that is not
		// registered; this flag avoids that.
		if( ctx == null || !mRegistered ) return;
		ctx.unregisterReceiver(this);
		mRegistered = false;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The intent is not read, so every broadcast triggers the same callback.
		mSmartDns.onNetStateChanged();
	}
}
