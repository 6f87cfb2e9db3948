/*
 * Turns the device's connectivity state into the codes and NetworkHPInfo keys the DNS code uses;
 * getNetworkInfo calls getNetworkType and, off Wi-Fi, getISP. A missing Context or system service
 * yields a fallback value instead of an exception.
 */
package com.privonix.smartdns.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.privonix.smartdns.SDnsCommon;
import com.privonix.smartdns.SDnsCommon.NetworkHPInfo;

public class DevNetHelper {
	/**
	 * 0 no network, 1 another or an unknown one (also with no Context), 2 Wi-Fi, 3/4/5 a mobile
	 * 2G/3G/4G network.
	 */
	@SuppressWarnings("deprecation")
	public static int getNetworkType(Context ctx) {
		// With no Context the type is 1, not 0, so the caller treats the device as online on an
		// unknown network.
		if( ctx == null ) return 1;
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = (cm == null) ? null : cm.getActiveNetworkInfo();
		if( info == null || !info.isConnected() ) return 0;
		if( info.getType() == ConnectivityManager.TYPE_WIFI ) return 2;
		// Ethernet and other non-mobile types land here.
		if( info.getType() != ConnectivityManager.TYPE_MOBILE ) return 1;
		// Only the listed subtypes map to 3, 4 or 5. For example, HSPAP gives 4 and LTE gives 5,
		// while any subtype not listed falls to the default 1.
		switch( info.getSubtype() ) {
		case TelephonyManager.NETWORK_TYPE_GPRS:
		case TelephonyManager.NETWORK_TYPE_EDGE:
		case TelephonyManager.NETWORK_TYPE_CDMA:
		case TelephonyManager.NETWORK_TYPE_1xRTT:
		case TelephonyManager.NETWORK_TYPE_IDEN:
			return 3;
		case TelephonyManager.NETWORK_TYPE_UMTS:
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
		case TelephonyManager.NETWORK_TYPE_EVDO_B:
		case TelephonyManager.NETWORK_TYPE_HSDPA:
		case TelephonyManager.NETWORK_TYPE_HSUPA:
		case TelephonyManager.NETWORK_TYPE_HSPA:
		case TelephonyManager.NETWORK_TYPE_EHRPD:
		case TelephonyManager.NETWORK_TYPE_HSPAP:
			return 4;
		case TelephonyManager.NETWORK_TYPE_LTE:
			return 5;
		default:
			return 1;
		}
	}

	/**
	 * The current network: Wi-Fi by its SSID, a mobile network by its ISP.
	 */
	@SuppressWarnings("deprecation")
	public static NetworkHPInfo getNetworkInfo(Context ctx) {
		int type = getNetworkType(ctx);
		// getNetworkType has already returned 1 for a null Context, so this check only keeps any
		// system service from being asked.
		if( ctx == null ) return new NetworkHPInfo();
		if( type == 2 ) {
			WifiManager wm = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			// Null when the Wi-Fi manager or its connection info is missing.
			String ssid = (wm == null || wm.getConnectionInfo() == null) ? null : wm.getConnectionInfo().getSSID();
			return new NetworkHPInfo(ssid, type, SDnsCommon.ISP_UNKNOWN);
		}
		// Every non-Wi-Fi type, including 0 for no network, is keyed by the SIM's ISP.
		return new NetworkHPInfo(SDnsCommon.KUNKNOWN, type, getISP(ctx));
	}

	/**
	 * The SIM operator's ISP from its MCC+MNC, else ISP_UNKNOWN.
	 */
	public static String getISP(Context ctx) {
		if( ctx == null ) return SDnsCommon.ISP_UNKNOWN;
		TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		String op = (tm == null) ? null : tm.getSimOperator();
		if( op == null ) return SDnsCommon.ISP_UNKNOWN;
		// For example, op "46001" is MCC 460 with MNC 01 and maps to ISP_CNC. An empty operator
		// from a missing SIM matches none of these codes.
		if( op.equals("46000") || op.equals("46002") || op.equals("46004") || op.equals("46007") || op.equals("46008") )
			return SDnsCommon.ISP_CMC;
		if( op.equals("46001") || op.equals("46006") || op.equals("46009") )
			return SDnsCommon.ISP_CNC;
		if( op.equals("46003") || op.equals("46005") || op.equals("46011") )
			return SDnsCommon.ISP_CTL;
		return SDnsCommon.ISP_UNKNOWN;
	}
}
