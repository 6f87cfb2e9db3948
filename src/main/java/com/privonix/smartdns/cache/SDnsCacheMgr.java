package com.privonix.smartdns.cache;

import com.privonix.smartdns.SDnsCommon;
import com.privonix.smartdns.SmartDatabase;
import com.privonix.smartdns.SmartDnsImpl;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the current cache, which a network change replaces, and the expire times that all caches
 * share: one for each host that has its own, else the global one.
 */
public class SDnsCacheMgr {
	private static final ConcurrentHashMap<String, Long> s_Host2ExpireTimeMs = new ConcurrentHashMap<String, Long>();
	private volatile SmartDatabase mCache = new SmartDatabase();

	public SDnsCacheMgr(SmartDnsImpl smartDns) {
	}

	public static void setDnsCacheExpireTimeMs(long ms) {
		SDnsCommon.MaxDnsCacheExpireTimeMs.set(ms);
	}

	public static void setDnsCacheExpireTimeMs(String host, long ms) {
		s_Host2ExpireTimeMs.put(host, ms);
	}

	public static long getDnsCacheExpireTimeMs(String host) {
		Long ms = s_Host2ExpireTimeMs.get(host);
		return ms != null ? ms : SDnsCommon.MaxDnsCacheExpireTimeMs.get();
	}

	public SmartDatabase currentCache() {
		return mCache;
	}

	public void clearCache(String host) {
		mCache.clearCache(host);
	}

	public void clearAllCache() {
		mCache = new SmartDatabase();
	}
}
