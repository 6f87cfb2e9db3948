/*
 * Static entry points for the resolver; each call forwards to the SmartDnsImpl singleton or to the
 * static expiry setters of SDnsCacheMgr. release tears the singleton down, and a later call that
 * reaches Instance() builds a fresh one.
 */
package com.privonix.smartdns;

import android.content.Context;
import android.util.Base64;

import com.privonix.smartdns.cache.SDnsCacheMgr;

import java.util.ArrayList;

public class SmartDns {
	
	/**
	 * Bits OR-ed into DNS_RES.dnsResFlag; getByName sets 1 for a cache answer and 2 for a server
	 * answer, matching the first two bits.
	 */
	public static class DnsResFlag {
		public static final int FlAG_NONE         = 0;
		public static final int FLAG_FROM_CACHED  = 1;
		public static final int FLAG_FROM_SERVER  = 1<<1;
		public static final int FLAG_PROTO_UDP    = 1<<2;
		public static final int FLAG_PROTO_HTTP   = 1<<3;
		public static final int FLAG_PROTO_ISPDNS = 1<<4;
	}
	public static class DNS_RES {
		public boolean       success;
		public ArrayList<String> IPList;
		public String        errMsg;
		public int     dnsResFlag;
	}
	
	public static final int GFLAG_NONE        = 0;
	public static final int GFLAG_SYNC_SERVER = 1;
	
	public static DNS_RES getByName(String host, long timeoutMs, int flag) {
		return SmartDnsImpl.Instance().getByName(host, timeoutMs, flag);
	}
    public static void setContext (Context c){ 
    	SmartDnsImpl.Instance().setContext(c); 
    }
    
	public static void release() {
		SmartDnsImpl.Release();
	}

    public static void setDnsCacheExpireTimeMs(long ms){
    	SDnsCacheMgr.setDnsCacheExpireTimeMs(ms);
    }

    public static void setDnsCacheExpireTimeMs(String host, long ms){
    	SDnsCacheMgr.setDnsCacheExpireTimeMs(host, ms);
    }
    
    /**
     * Null leaves the stored value unchanged; otherwise the Base64.DEFAULT encoding is stored,
     * which ends with a line break.
     */
    public static void setUUid(String uuid){
    	if( uuid != null ) {
    		uuid = Base64.encodeToString(uuid.getBytes(), Base64.DEFAULT);
    		SDnsCommon.mUUid.set(uuid);
    	}
    }
    
    public static String getClientWanIp( ){
    	return SmartDnsImpl.Instance().getClientWanIp();
    }
    
    public static void SetHttpDnsAddr(ArrayList<String> dnsSrvArray, String ISP) {
    	SmartDnsImpl.Instance().SetHttpDnsAddr(dnsSrvArray, ISP);
    }
	
    public static void setDefaultHttpDnsAddr(boolean sync) {
    	SmartDnsImpl.Instance().setDefaultHttpDnsAddr(sync);
    }
}
