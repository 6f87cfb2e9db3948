package com.privonix.smartdns.util;

import android.content.Context;

import com.privonix.smartdns.SDnsCommon;
import com.privonix.smartdns.SmartDatabase;
import com.privonix.smartdns.SmartDns.DNS_RES;
import com.privonix.smartdns.SmartDns.DnsResFlag;
import com.privonix.smartdns.cache.DnsIPInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class CommonUtil {
	/**
	 * A timeout of 0 or less would make the caller wait forever, so it becomes RTT_UNREACHABLE.
	 */
	public static long fixTimeout(long timeoutMs) {
		return timeoutMs > 0 ? timeoutMs : SDnsCommon.RTT_UNREACHABLE;
	}

	public static DNS_RES newDnsRes(boolean success, ArrayList<String> ipList, String errMsg, int flag) {
		DNS_RES res = new DNS_RES();
		res.success = success;
		res.IPList = ipList;
		res.errMsg = errMsg;
		res.dnsResFlag = flag;
		return res;
	}

	/**
	 * errMsg becomes the code: 0 on success, else the failure code.
	 */
	public static void setDnsRes(DNS_RES res, boolean success, int code) {
		res.success = success;
		res.errMsg = String.valueOf(code);
	}

	/**
	 * source 1 marks an answer from the cache, 2 one from the servers.
	 */
	public static void setDnsRes(DNS_RES res, boolean success, int code, ArrayList<String> ipList, int source) {
		setDnsRes(res, success, code);
		res.IPList = ipList;
		res.dnsResFlag |= (source == 1) ? DnsResFlag.FLAG_FROM_CACHED : DnsResFlag.FLAG_FROM_SERVER;
	}

	/**
	 * Adds the flag of an SDnsCommon.PROTO_* value.
	 */
	public static void setDnsResProtoFlag(DNS_RES res, int proto) {
		if( proto == SDnsCommon.PROTO_HTTP ) {
			res.dnsResFlag |= DnsResFlag.FLAG_PROTO_HTTP;
		} else if( proto == SDnsCommon.PROTO_UDP ) {
			res.dnsResFlag |= DnsResFlag.FLAG_PROTO_UDP;
		} else if( proto == SDnsCommon.PROTO_ISPDNS ) {
			res.dnsResFlag |= DnsResFlag.FLAG_PROTO_ISPDNS;
		}
	}

	public static String toString(DNS_RES res) {
		return "{success:" + res.success + " IPList:" + res.IPList + " errMsg:" + res.errMsg
				+ " dnsResFlag:" + res.dnsResFlag + "}";
	}

	public static ArrayList<String> toIPArray(ArrayList<DnsIPInfo> list) {
		return SmartDatabase.toIPArray(list);
	}

	/**
	 * The path the entries came by: an HTTP DNS server, a CDN vendor, else the system resolver.
	 */
	public static String getResPath(ArrayList<DnsIPInfo> list) {
		String ret = SDnsCommon.RES_PATH_UNKNOW;
		for( DnsIPInfo info : list ) {
			if( info.hasHttpFlag() ) {
				return SDnsCommon.RES_PATH_HTTP;
			} else if( BitFlagHelper.testFlag(info.flag, DnsIPInfo.WANGSU_FLAG) ) {
				ret = SDnsCommon.RES_PATH_CDN_WANGSU;
			} else if( BitFlagHelper.testFlag(info.flag, DnsIPInfo.KUAIWANG_FLAG) ) {
				ret = SDnsCommon.RES_PATH_CDN_KUAIWANG;
			} else if( info.hasGetAPIFlag() && ret.equals(SDnsCommon.RES_PATH_UNKNOW) ) {
				ret = SDnsCommon.RES_PATH_GETAPI;
			}
		}
		return ret;
	}

	/**
	 * Saves data under name in the app's private storage; nothing happens with no Context.
	 */
	public static void cacheData(String name, byte[] data, Context ctx) {
		if( ctx == null || data == null ) return;
		try {
			FileOutputStream out = new FileOutputStream(new File(ctx.getFilesDir(), name));
			out.write(data);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * What cacheData saved under name, or null.
	 */
	public static byte[] getDataFromCache(String name, Context ctx) {
		if( ctx == null ) return null;
		File file = new File(ctx.getFilesDir(), name);
		if( !file.exists() ) return null;
		try {
			byte[] data = new byte[(int) file.length()];
			FileInputStream in = new FileInputStream(file);
			int off = 0, n;
			while( off < data.length && (n = in.read(data, off, data.length - off)) > 0 ) {
				off += n;
			}
			in.close();
			return data;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
