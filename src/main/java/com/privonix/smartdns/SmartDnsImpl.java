/*
 * Resolves host names through a process-wide singleton that wires together a query manager, an
 * HTTP server manager, a cache manager, a stats recorder, a thread pool and a network-state
 * receiver. getByName answers from the cache when it can. On a miss or a forced sync, it sends
 * requests to HTTP DNS servers chosen by ISP, blocks on a per-host monitor until woken or timed
 * out, then reads the cache again for the answer. A repeating timer drives periodic work in the
 * query manager and in stats. After Release, getByName fails with code -1 and the server setters
 * return early.
 */
package com.privonix.smartdns;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.privonix.smartdns.SDnsCommon.NetworkHPInfo;
import com.privonix.smartdns.SmartDns.DNS_RES;
import com.privonix.smartdns.cache.DnsIPInfo;
import com.privonix.smartdns.cache.SDnsCacheMgr;
import com.privonix.smartdns.dnschannel.DnsQueryMgr;
import com.privonix.smartdns.dnschannel.SmartDnsCdn;
import com.privonix.smartdns.httpsrv.HttpSrvMgr;
import com.privonix.smartdns.net.DevNetHelper;
import com.privonix.smartdns.net.SDnsNetStateReceiver;
import com.privonix.smartdns.nio.NetMgr;
import com.privonix.smartdns.util.BitFlagHelper;
import com.privonix.smartdns.util.CommonUtil;
import com.privonix.smartdns.util.IPUtil;

import org.xbill.DNS.config.AndroidResolverConfigProvider;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class SmartDnsImpl {

	private static SmartDnsImpl s_pInstance = null;
	private SDnsNetStateReceiver mNetRecver	= null;
	private SmartDnsThread 	mThreadPool     = null;
	private DnsQueryMgr     mDnsQryMgr      = null;
	private HttpSrvMgr      mHttpSrvMgr     = null;
	private SDnsCacheMgr    mCacheMgr       = null;
	private AtomicBoolean   mRelease;
	private AtomicInteger   mIndex	  ;
	private AtomicReference<String> mIsp;	// country default ISP
	private AtomicReference<String> mProvinceIsp;	// default province ISP
	private AtomicReference<Context> mContext = new AtomicReference(null);
	private Timer mDelayWorkTimer = null;
	private TimerTask m10SecTimerTask = null;
	private SmartDnsStats mStats ;
	private AtomicReference<NetworkHPInfo> mCurentNetworkInfo = new AtomicReference<NetworkHPInfo>();
	/**
	 * Creates the instance lazily under the class lock, so concurrent first calls share one
	 * object.
	 */
	public static synchronized SmartDnsImpl Instance (){
		if( s_pInstance == null ) {
			s_pInstance = new SmartDnsImpl();
		}
		return s_pInstance;
	}
	/**
	 * Clears the static reference after dealloc so that the next Instance() call builds a new
	 * object with fresh managers.
	 */
	public static synchronized void Release() {
		if( s_pInstance == null ) return;
		Log.i(SDnsCommon.TAG, "SmartDnsImpl release begin");
		s_pInstance.dealloc();
		s_pInstance = null;
		Log.i(SDnsCommon.TAG, "SmartDnsImpl release end");
	}
		
	public Context getContext(){
		return mContext.get();
	}
	public void setDefaultHttpDnsAddr(boolean sync) {
		if( mRelease.get() == true ) return;
    	this.getHttpSrvMgr().setDefaultHttpSrv(sync);
    }

	private SmartDnsImpl (){
		Log.i(SDnsCommon.TAG, "SmartDnsImpl created, version:2.0.7");
		mRelease 	= new AtomicBoolean(false);
		// Request ids start at 1, and each getByName takes the next one with getAndAdd.
		mIndex   	= new AtomicInteger(1);
		mIsp     	= new AtomicReference<String>(SDnsCommon.ISP_UNKNOWN);
		mProvinceIsp = new AtomicReference<String>(SDnsCommon.ISP_UNKNOWN);
		mCurentNetworkInfo.set(new NetworkHPInfo());
		
		NetMgr.getInstance();
		mDelayWorkTimer = new Timer();
		mHostWaiters = new ConcurrentHashMap(); 
		setThreadPool( new SmartDnsThread(5, 140) );
		SmartDnsCdn.setSmartDns(this);
		// smartdns stats
		setStats(new SmartDnsStats(this));
		getStats().start();
		// dns query manager
		mDnsQryMgr  = new DnsQueryMgr(this);
		mDnsQryMgr.start();
		// network state receiver
		mNetRecver  = new SDnsNetStateReceiver(this);
		setHttpSrvMgr(new HttpSrvMgr(this));
		setCacheMgr(new SDnsCacheMgr(this));
		// Server setup runs on the pool rather than on the caller's thread; it needs mDnsQryMgr
		// and mHttpSrvMgr, which are both assigned above.
		mThreadPool.addTask(new Runnable(){
			public void run() {
                mDnsQryMgr.initYYHttpSrv( mHttpSrvMgr.getAllIsp(3) );				
			}});
		m10SecTimerTask = new TimerTask() {
		 	@Override
		    public void run() {
		    		mDnsQryMgr.onDelayWorkTimer();
		    		mStats.onDelayWorkTimer();
		    } 
		}; 
		// First run after 5 seconds, then every 10 seconds, on the timer's own thread.
		mDelayWorkTimer.schedule(m10SecTimerTask, 5*1000L, 10*1000L); 			
	}
	
	private void dealloc(){
		// mRelease turns a second dealloc into a no-op and keeps getByName and the server setters
		// away from the managers being torn down.
		if( mRelease.get() == true ) return;
		mRelease.set(true);
		// DnsQueryMgr.stop() queues its timer cancel on the pool, so it goes before the pool stops.
		mDnsQryMgr.stop();
		getThreadPool().stop(50L);
		mNetRecver.unregister(mContext.get());
		mHttpSrvMgr.dealloc();
		NetMgr.release();
		mDelayWorkTimer.cancel();
	}

	public void setContext(Context ctxt) {
		if( mContext.get() != null ) return ;
		if( ctxt == null )           return;
		synchronized(this){
			mContext.set(ctxt);
			// On a device, dnsjava reads the system's resolver settings (the ISP's DNS) through it.
			AndroidResolverConfigProvider.setContext(ctxt);
			mNetRecver.register(ctxt);
			// Restores the saved server state once a context exists, then reads the current
			// network from that context.
			mHttpSrvMgr.restore();
			mCurentNetworkInfo.set(DevNetHelper.getNetworkInfo(ctxt));
		}
	}

	/**
	 * Stores the given ISP as the province ISP and its country-level form as the default that
	 * getByName uses. The network info is replaced by a copy carrying the new ISP instead of being
	 * edited in place, because other threads read the shared object through mCurentNetworkInfo.
	 */
	public void setIsp(String ispName){
		mProvinceIsp.set(ispName);
		String countryIsp = IPUtil.toCountryIsp(ispName);
		mIsp.set( countryIsp );
		NetworkHPInfo info = this.curentNetworkInfo();
		if( !info.mIsp.equals(countryIsp) ){
			info = new NetworkHPInfo(info.mName, info.mNetType, info.mIsp);
			info.mIsp = countryIsp;
			this.setCurentNetworkInfo(info);
		}
	}

	public void addHttpDnsSrv( ArrayList<String> dnsSrv, String ISP ) {
		if( mRelease.get() == true ) return;
		getHttpSrvMgr().InsertHttpDnsSrv(dnsSrv, ISP);
	}

	public void removeHttpDnsSrv (ArrayList<String> dnsSrv) {
		if( mRelease.get() == true ) return;
		getHttpSrvMgr().removeHttpDnsSrv(dnsSrv);
	}
		
	/**
	 * A network change refreshes the snapshot and drops every cached answer, so the next lookups
	 * go to the servers.
	 */
	public void onNetStateChanged (){
	    // current network information;
		NetworkHPInfo info = DevNetHelper.getNetworkInfo(mContext.get());
		mCurentNetworkInfo.set(info);
		mCacheMgr.clearAllCache();
	}
	
	/**
	 * Sends the query to up to three servers of the given ISP. If none was sent, it falls back to
	 * two servers of other ISPs and returns -3 when that send reports a negative count. It then
	 * waits up to fixedTimeoutMs and returns 0 whether it was woken or timed out, or -4 on
	 * interrupt.
	 */
	private int queryMobileIsp (String host, String isp, int reqid, long fixedTimeoutMs){
		// putIfAbsent keeps the first request's id as the entry, so concurrent lookups of the same
		// host lock and wait on the same Integer object.
		mHostWaiters.putIfAbsent( host, reqid );
		Integer _waitnotifycond = mHostWaiters.get( host );
		synchronized(_waitnotifycond) {
			// Scheduling and sending happen while this thread holds the monitor, and notify needs
			// that monitor, so any notify on this object waits until wait releases the lock.
			mDnsQryMgr.scheduleGetApiTask(host, reqid, _waitnotifycond, fixedTimeoutMs);
			ArrayList<String> srvList = this.getHttpSrvMgr().mSelectPolicy.makeSrvListByIsp(isp, 3);
			int cnt = mDnsQryMgr.sendRequest(srvList, host, reqid, _waitnotifycond, 3);
			if( cnt <= 0 ) {
				srvList = mHttpSrvMgr.mSelectPolicy.makeSrvListExcluIsp(isp, 2);
				if( mDnsQryMgr.sendRequest(srvList, host, reqid, _waitnotifycond, 7) < 0 )
					return -3;
			}		
			try {
				_waitnotifycond.wait(fixedTimeoutMs);
			} catch (InterruptedException e) {
				e.printStackTrace();
				return -4;
			}//wait period at most
			return 0;
		}
	}
	
	/**
	 * Sends first to same-ISP servers. With none sent, it tries the other servers and returns -3
	 * only on -1; with more than one sent, it hands the other list to ScheduleRequest; with
	 * exactly one sent, it adds nothing. The wait and return codes match queryMobileIsp, with -4
	 * also returned on any other exception.
	 */
	private int queryExclMobileIsp (String host, int reqid, String isp, long fixedTimeoutMs){
		Log.i(SDnsCommon.TAG, "smartdnsimp.queryExclMobileIsp begin");
		mHostWaiters.putIfAbsent( host, reqid );
		Integer _waitnotifycond = mHostWaiters.get( host );
		synchronized(_waitnotifycond) {
			Log.i(SDnsCommon.TAG, "smartdnsimp.queryExclMobileIsp get waiter!!!");
			mDnsQryMgr.scheduleGetApiTask(host, reqid, _waitnotifycond, fixedTimeoutMs);
			Log.i(SDnsCommon.TAG, "smartdnsimp.makeSrvListByIsp begin");
			ArrayList<String> srvSameIsp = mHttpSrvMgr.mSelectPolicy.makeSrvListByIsp(isp, 3);
			Log.i(SDnsCommon.TAG, "smartdnsimp.makeSrvListByIsp end");
			int cnt = mDnsQryMgr.sendRequest(srvSameIsp, host, reqid, _waitnotifycond, 2);
			Log.i(SDnsCommon.TAG, "smartdnsimp.makeSrvListExcluIsp begin");
			ArrayList<String> srvList = mHttpSrvMgr.mSelectPolicy.makeSrvListExcluIsp(isp, 3);
			Log.i(SDnsCommon.TAG, "smartdnsimp.makeSrvListExcluIsp end");
			if( cnt <= 0 ) {
				if( mDnsQryMgr.sendRequest(srvList, host, reqid, _waitnotifycond, 7) == -1 )
					return -3;
			} else if (cnt != 1) {
				mDnsQryMgr.ScheduleRequest(srvList, host, reqid, _waitnotifycond);
			}
			try {
				_waitnotifycond.wait(fixedTimeoutMs);
			} catch (InterruptedException e) {
				e.printStackTrace();
				return -4;
			} 
			catch(Exception e1){
				e1.printStackTrace();
				Log.i(SDnsCommon.TAG, "exception:" + e1.toString() );
				return -4;
			}
			return 0;
		}
	}
	
	/**
	 * Result codes passed to setDnsRes are -1 after release, -2 with no network, -3 or -4 from the
	 * query helpers, and -5 when the wait ended with nothing cached. An IP literal comes back
	 * unchanged with errMsg "host_is_ip".
	 */
	public DNS_RES getByName(String host, long timeoutMs, int flag) {
		long beginTimeMs = System.currentTimeMillis();
		long fixedTimeoutMs = CommonUtil.fixTimeout(timeoutMs);	
		final DNS_RES res = CommonUtil.newDnsRes(false, null, "unknow", 0);
		if( mRelease.get() == true ) {
			CommonUtil.setDnsRes(res, false, -1);
			return res;
		} else if ( IPUtil.isValidIP(host) ) {
			CommonUtil.setDnsRes(res, true, 0 );
			res.IPList = new ArrayList<String>();
			res.IPList.add(host);
			res.errMsg = "host_is_ip";
			return res;
		}
		// A sync request drops the cached entry here and, below, skips the cache read, so the
		// servers are always asked.
		if( BitFlagHelper.testFlag(flag, SmartDns.GFLAG_SYNC_SERVER) == true ) {
			mCacheMgr.clearCache( host );
		}
		
		final int rid = mIndex.getAndAdd(1);
		long fstResRtt = 0, networkCost = 0;
		String fastSrv = null;
		ArrayList<DnsIPInfo> list = null;
		// With the sync flag set, the short-circuit skips the cache read, so list stays null until
		// the read that follows the query.
		if( BitFlagHelper.testFlag(flag, SmartDns.GFLAG_SYNC_SERVER) == true 
					|| (list=mCacheMgr.currentCache().getIPInfo(host)) == null ) {
		    // network-available checking
			int ntype = DevNetHelper.getNetworkType(mContext.get());
			if(  ntype == 0 ){
		        CommonUtil.setDnsRes(res, false, -2);
				Log.i(SDnsCommon.TAG, "getByName end, host=" + host + " cost=" + (System.currentTimeMillis()-beginTimeMs) + " " + CommonUtil.toString(res)  );
				return res;
			}
			
			String isp = mIsp.get();
			int ret = 0;
			// Types 1 and 2 query with the stored default ISP; otherwise the ISP from
			// DevNetHelper.getISP selects queryMobileIsp, with a fallback to the default when it
			// is unknown.
			if( ntype == 1 
					|| ntype == 2 ) {
				ret = queryExclMobileIsp(host, rid, isp, fixedTimeoutMs);

			} else {
				Log.i(SDnsCommon.TAG, "getByName smartdnsImp getCliIsp begin");				
				String cip = DevNetHelper.getISP(mContext.get());
				Log.i(SDnsCommon.TAG, "getByName smartdnsImp getCliIsp end");
				if( cip.equals(SDnsCommon.ISP_UNKNOWN ) ){
					ret = queryExclMobileIsp (host, rid, isp, fixedTimeoutMs);
				} else {
					ret = queryMobileIsp(host, cip, rid, fixedTimeoutMs);
				}
			}
			
			Log.i(SDnsCommon.TAG, "SmartdnsImpl getByName recv notify");			
			// Answers reach this method only through the cache, so it is read again after the
			// wait.
			list = mCacheMgr.currentCache().getIPInfo(host);
			Log.i(SDnsCommon.TAG, "SmartdnsImpl getByName get ip from database again");
			String resFlag;
			if( list == null ){
				// Only a plain timeout is recorded in stats, with RTT_UNREACHABLE as the network
				// cost; error codes are reported to the caller alone.
				if( ret == 0 ) {
					CommonUtil.setDnsRes(res, false, -5);
					resFlag = SDnsCommon.UNRES_TIMEOUT;
					getStats().setRequestRes(rid, resFlag, SDnsCommon.RES_PATH_HTTP, 10L, null, 0L, SDnsCommon.RTT_UNREACHABLE);
				}else if ( ret < 0 ) {
					CommonUtil.setDnsRes(res, false, ret);
				}
			}else{
				// Flag value 2 matches FLAG_FROM_SERVER; the cache-hit branch below uses 1, which
				// matches FLAG_FROM_CACHED.
				CommonUtil.setDnsRes(res, true, 0, CommonUtil.toIPArray(list), 2 );
				resFlag = CommonUtil.getResPath(list);
				// Once an answer has come by any path other than getApi, the remaining requests
				// for the host are cancelled.
				if( resFlag.equals(SDnsCommon.RES_PATH_GETAPI) == false ){
					mDnsQryMgr.cancelRequest(host);
					Log.i(SDnsCommon.TAG, "SmartdnsImpl getByName cancel request end");	
				}
	        	SmartDnsStats.DnsReqInfo pInfo = mStats.getRequestInfo(rid);
	        	// When stats hold this request, errMsg becomes the fastest server, and the
	        	// recorded path and protocol replace the values taken from the list.
	        	if( pInfo != null ){
	        		res.errMsg = pInfo.mFastestSrv;
	        		networkCost = pInfo.mNetworkCost;
	        		Log.i(SDnsCommon.TAG, "SmartdnsImpl getByName http rtt end, networkCost=" + networkCost);
	        		fastSrv     = pInfo.mFastestSrv;
	        		fstResRtt 	= pInfo.mFristResRtt;
	        		resFlag     = pInfo.mResPath;
	        		CommonUtil.setDnsResProtoFlag(res, pInfo.mProto);
	        	}
		    	long cost = System.currentTimeMillis() - beginTimeMs;
		    	getStats().setRequestRes(rid, SDnsCommon.RES_SUCCESS, resFlag, cost, fastSrv, fstResRtt, networkCost);	
			}
			
		} else {// single domain data directly from cache;
			CommonUtil.setDnsRes(res, true, 0, CommonUtil.toIPArray(list), 1);
			String resFlag = SDnsCommon.RES_LOC_CACHE;
			getStats().setRequestRes(rid, SDnsCommon.RES_SUCCESS, resFlag, 10L, null, 0L, 0L);
			// Stats insertion for a cache hit runs on the pool, so the caller returns without
			// waiting for it.
			mThreadPool.addTask(new Runnable(){public void run() {
					mStats.insertRequest(rid, (int)fixedTimeoutMs, host, curentNetworkInfo().mNetType);
					Log.i(SDnsCommon.TAG, "getByName smartdnsImp insertRequest end");
			}});
		}
		long cost = System.currentTimeMillis() - beginTimeMs;
		// sdkcost is the time spent outside the network; e.g. 120 ms in total with 90 ms of
		// network cost gives 30 ms. Cache hits keep networkCost at 0.
		long sdkcost = cost - networkCost;
		Log.i(SDnsCommon.TAG, "getByName end, host=" + host + " cost=" + cost + "sdkcost=" + sdkcost + "networkCost=" + networkCost + " "
				+ CommonUtil.toString(res) + " fstResRtt=" + fstResRtt );
		return res;	
	}
	
	public SmartDnsStats getStats() {
		return mStats;
	}
	private void setStats(SmartDnsStats mStats) {
		this.mStats = mStats;
	}
	public SmartDnsThread getThreadPool() {
		return mThreadPool;
	}
	public void setThreadPool(SmartDnsThread mThreadPool) {
		this.mThreadPool = mThreadPool;
	}
	public NetworkHPInfo curentNetworkInfo() {
		return mCurentNetworkInfo.get();
	}
	public void setCurentNetworkInfo(NetworkHPInfo mCurentNetworkInfo) {
		this.mCurentNetworkInfo.set(mCurentNetworkInfo);
		Log.i(SDnsCommon.TAG, "setCurentNetworkInfo, hpInfo=" + mCurentNetworkInfo.toString() );
	}
	/**
	 * Exposes the current cache as the database that getIPInfo and getUserWanIP read from.
	 */
	public SmartDatabase getDatabase() {
		return mCacheMgr.currentCache();
	}
	public SDnsCacheMgr getCacheMgr() {
		return mCacheMgr;
	}
	public void setCacheMgr(SDnsCacheMgr mCacheMgr) {
		this.mCacheMgr = mCacheMgr;
	}
	public HttpSrvMgr getHttpSrvMgr() {
		return mHttpSrvMgr;
	}
	protected void setHttpSrvMgr(HttpSrvMgr mHttpSrvMgr) {
		this.mHttpSrvMgr = mHttpSrvMgr;
	}
	
	public void SetHttpDnsAddr(ArrayList<String> dnsSrvArray, String ISP) {
		addHttpDnsSrv(dnsSrvArray, ISP);
	}
	
    public void setDnsCacheExpireTimeMs(long ms){
    	SDnsCacheMgr.setDnsCacheExpireTimeMs(ms);
    }
    public void setDnsCacheExpireTimeMs(String host, long ms){
    	SDnsCacheMgr.setDnsCacheExpireTimeMs(host, ms);
    }
    public void setUUid(String ui){
    	if( ui != null ) {	    		
    		// NO_WRAP keeps the encoded text on a single line with no trailing break.
    		String encodedUUid = Base64.encodeToString(ui.getBytes(), Base64.NO_WRAP);
    		SDnsCommon.mUUid.set(encodedUUid);
    	}
    }
    
    public  String getClientWanIp( ){
    	return mCacheMgr.currentCache().getUserWanIP();
    }
    
	/**
	 * Maps each host to the Integer whose monitor all waiters on that host share; the query
	 * manager is given the same object so it can wake them.
	 */
	ConcurrentMap<String, Integer> mHostWaiters;
	public Timer getDelayWorkTimer() {
		return mDelayWorkTimer;
	}
}
