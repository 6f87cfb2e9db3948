/*
 * Keeps per-request statistics in a concurrent map keyed by request id. The first call that
 * touches an id creates its record, which insertRequest, setRequestInfo and setRequestRes then
 * fill. Detail strings are added along the way. Each record is locked on its own monitor, so
 * writers and the periodic sweep never see it half-updated.
 */
package com.privonix.smartdns;

import android.util.Log;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One record per request id: the fastest server's answer, each server's details and the result.
 * onDelayWorkTimer logs each closed request and drops it, and drops records left open a minute.
 */
public class SmartDnsStats {
	public static class DnsReqDetaiStats {
		public String reqType;
		public String srv;
		public String res;
		public String msg;
		public long cost;

		@Override
		public String toString() {
			return "{type:" + reqType + " srv:" + srv + " res:" + res + " msg:" + msg + " cost:" + cost + "}";
		}
	}

	public static class DnsReqInfo {
		/**
		 * Creation time of the record. It is the only clock the sweep uses to age out records that
		 * never got a result.
		 */
		public long mBeginMs = System.currentTimeMillis();
		public String mHost;
		public int mTimeoutMs;
		public int mNetType;
		public String mFastestSrv;
		public long mFristResRtt;
		public long mNetworkCost;
		public String mResPath;
		public int mProto;
		public String mRes;
		public long mCost;
		public ArrayList<String> mDetails = new ArrayList<String>();
	}

	/**
	 * 60,000 ms: a record still without a result this long after mBeginMs is dropped without being
	 * logged.
	 */
	private static final long kOutOfDataMs = 60 * 1000L;
	private ConcurrentHashMap<Integer, DnsReqInfo> mRid2Info = new ConcurrentHashMap<Integer, DnsReqInfo>();

	public SmartDnsStats(SmartDnsImpl smartDns) {
	}

	public void start() {
		Log.i(SDnsCommon.TAG, "SmartDnsStats start, uuid=" + SDnsCommon.mUUid.get().trim());
	}

	private DnsReqInfo getOrCreate(int rid) {
		DnsReqInfo info = mRid2Info.get(rid);
		if( info == null ) {
			// putIfAbsent followed by get makes two threads racing on the same rid share one
			// record; the losing thread's new object is discarded.
			mRid2Info.putIfAbsent(rid, new DnsReqInfo());
			info = mRid2Info.get(rid);
		}
		return info;
	}

	public void insertRequestInfo(int rid) {
		getOrCreate(rid);
	}

	public void insertRequest(int rid, int timeoutMs, String host, int netType) {
		DnsReqInfo info = getOrCreate(rid);
		synchronized(info) {
			info.mTimeoutMs = timeoutMs;
			info.mHost = host;
			info.mNetType = netType;
		}
	}

	/**
	 * Only the first answer of a request is kept: it names the fastest server.
	 */
	public void setRequestInfo(int rid, String srv, long rtt, String path, int proto) {
		DnsReqInfo info = getOrCreate(rid);
		synchronized(info) {
			// A later answer returns here, so mFristResRtt and mNetworkCost both keep the first
			// answer's rtt until setRequestRes overwrites them.
			if( info.mFastestSrv != null ) return;
			info.mFastestSrv = srv;
			info.mFristResRtt = rtt;
			info.mNetworkCost = rtt;
			info.mResPath = path;
			info.mProto = proto;
		}
	}

	/**
	 * The request's record once a server has answered it, else null.
	 */
	public DnsReqInfo getRequestInfo(int rid) {
		DnsReqInfo info = mRid2Info.get(rid);
		if( info == null ) return null;
		synchronized(info) {
			// Returns the live record, not a copy, so callers read its fields outside this lock.
			return info.mFastestSrv == null ? null : info;
		}
	}

	private void addDetail(int rid, String detail) {
		DnsReqInfo info = mRid2Info.get(rid);
		// Unlike the setters, this creates no record, so details for an unknown or already swept
		// rid are dropped.
		if( info == null ) return;
		synchronized(info) {
			info.mDetails.add(detail);
		}
	}

	public void setRequestDetai(int rid, DnsReqDetaiStats stats) {
		addDetail(rid, stats.toString());
	}

	public void setRequestDetai(int rid, JSONObject stats) {
		addDetail(rid, stats.toString());
	}

	/**
	 * Closes the request with its result.
	 */
	public void setRequestRes(int rid, String res, String path, long cost, String fastSrv, long fstResRtt, long networkCost) {
		DnsReqInfo info = getOrCreate(rid);
		synchronized(info) {
			info.mRes = res;
			info.mResPath = path;
			info.mCost = cost;
			// A null fastSrv keeps the server that setRequestInfo chose; the other fields are
			// overwritten every time.
			if( fastSrv != null ) info.mFastestSrv = fastSrv;
			info.mFristResRtt = fstResRtt;
			info.mNetworkCost = networkCost;
		}
	}

	public void onDelayWorkTimer() {
		long now = System.currentTimeMillis();
		Iterator<Map.Entry<Integer, DnsReqInfo>> iter = mRid2Info.entrySet().iterator();
		while( iter.hasNext() ) {
			Map.Entry<Integer, DnsReqInfo> entry = iter.next();
			DnsReqInfo info = entry.getValue();
			// The record's lock keeps a setter from changing it mid-log. The map's iterator
			// tolerates remove and concurrent inserts, which this scan may or may not see.
			synchronized(info) {
				// A non-null mRes is what marks a request closed, and only setRequestRes sets it.
				if( info.mRes != null ) {
					Log.i(SDnsCommon.TAG, "request rid=" + entry.getKey() + " uuid=" + SDnsCommon.mUUid.get().trim()
							+ " host=" + info.mHost + " res=" + info.mRes + " path=" + info.mResPath + " cost=" + info.mCost
							+ " fastest=" + info.mFastestSrv + " rtt=" + info.mFristResRtt + " details=" + info.mDetails);
					iter.remove();
				} else if( now - info.mBeginMs > kOutOfDataMs ) {
					iter.remove();
				}
			}
		}
	}
}
