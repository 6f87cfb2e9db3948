/*
 * Keeps a registry of HTTP DNS servers grouped by ISP key in three maps guarded by mSrvLocks:
 * address to HttpSrvInfo, ISP to address list (shuffled, for random picks), and ISP to HttpSrvInfo
 * list (kept in score order). Each per-ISP info list is also locked on itself while it is sorted
 * or iterated, and it is only entered after mSrvLocks is taken or released. setRtt feeds RTT
 * samples into a server's HttpSrvInfo and re-sorts that ISP's list now and then; the get methods
 * then pick by score, at random, or across ISPs. store writes every server's info to a cache, and
 * restore only fills mRestoreHttp2SrvInfo, which is applied when an address is newly inserted. The
 * constructor inserts the defaults before restore can run, so restored bytes reach only servers
 * inserted after it.
 */
package com.privonix.smartdns.httpsrv;

import android.util.Log;

import com.privonix.smartdns.SDnsCommon;
import com.privonix.smartdns.SmartDnsImpl;
import com.privonix.smartdns.util.CommonUtil;
import com.privonix.smartdns.util.Marshallable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/*
 * 用来管理 http dns地址
 * 注意：有可能多个线程同时向该类中插入dns，但是在由context构造该类的时候，
 * 	  初始化还是在单线程中的，此处特意加锁，以防多个线程向dns库中插入、查询的时候，
 * 	  导致崩溃(非hash)
 */
public class HttpSrvMgr {
	/**
	 * Default servers per ISP. The disable branch of setDefaultHttpSrv reads these arrays by fixed
	 * index, so it expects lengths of 3, 2, 1 and 2.
	 */
	public static String[] s_CtlHttpDnsArray = { "203.0.113.1","203.0.113.2","203.0.113.3"};
	
	public static String[] s_CncHttpDnsArray = { "203.0.113.4","203.0.113.5"};

	public static String[] s_EduHttpDnsArray = { "203.0.113.6"};
	
	public static String[] s_CMcHttpDnsArray = { "203.0.113.7","203.0.113.8"};

	/* 服务器地址 --> HttpSrvInfo 的对应关系 */
	public HashMap<String, HttpSrvInfo> mHttpSrvInfos ;
	/**
	 * ISP to server addresses. It is reshuffled on every insert, so its order carries no ranking.
	 */
	public HashMap<String, ArrayList<String>> mIsp2Server ;

	/**
	 * Records whether the defaults are registered, so that repeated enable or disable calls do
	 * nothing.
	 */
	private AtomicBoolean mDefaultEnable ; /*默认是否开启了 httpdnssrv*/
	
	public SmartDnsImpl mSmartDnsImpl = null;
	public void setDefaultHttpSrv(boolean benable) {
		// getAndSet makes only the false-to-true change insert the defaults, even with racing
		// callers.
		if(benable && !mDefaultEnable.getAndSet(true)) {
			{
				// Reusing one list is possible because InsertHttpDnsSrv copies each string out and
				// keeps no reference to the list.
				ArrayList<String> dnsArrayList = new ArrayList<String>();
				dnsArrayList.addAll(Arrays.asList(s_CMcHttpDnsArray));
				InsertHttpDnsSrv(dnsArrayList, SDnsCommon.ISP_CMC);
				
				dnsArrayList.clear();
				dnsArrayList.addAll(Arrays.asList(s_CtlHttpDnsArray));
				InsertHttpDnsSrv(dnsArrayList, SDnsCommon.ISP_CTL);
				
				dnsArrayList.clear();
				dnsArrayList.addAll(Arrays.asList(s_CncHttpDnsArray));
				InsertHttpDnsSrv(dnsArrayList, SDnsCommon.ISP_CNC);
				
				dnsArrayList.clear();
				dnsArrayList.addAll(Arrays.asList(s_EduHttpDnsArray));
				InsertHttpDnsSrv(dnsArrayList, SDnsCommon.ISP_EDU);
			}
		} else if(!benable && mDefaultEnable.getAndSet(false) ){
			{
				// Removes every default address by index. Servers that share an address with a
				// default are dropped too.
				ArrayList<String> dnsArrayList = new ArrayList<String>();
				dnsArrayList.add(s_CMcHttpDnsArray[0]);
				dnsArrayList.add(s_CMcHttpDnsArray[1]);

				dnsArrayList.add(s_CtlHttpDnsArray[0]);
				dnsArrayList.add(s_CtlHttpDnsArray[1]);
				dnsArrayList.add(s_CtlHttpDnsArray[2]);
				
				dnsArrayList.add(s_CncHttpDnsArray[0]);
				dnsArrayList.add(s_CncHttpDnsArray[1]);
				
				dnsArrayList.add(s_EduHttpDnsArray[0]);
				removeHttpDnsSrv(dnsArrayList);
			}
		}
	}
		
	/**
	 * dig试探法,更新的数据
	 * @param strHttpDns
	 * @param uiRTT
	 */
	public void setRtt(SDnsCommon.NetworkHPInfo hopInfo,String strHttpDns , long uiRTT) {
		HttpSrvInfo tmpInfo = null;
		
		// Only the lookup is locked. addRtt runs after the lock is released.
		synchronized (mSrvLocks) {
			tmpInfo = mHttpSrvInfos.get(strHttpDns);
		}
		
		
		
		if(tmpInfo == null) {			
			return ;
		}
		tmpInfo.addRtt(hopInfo,new SDnsCommon.Rtt(uiRTT) );

		/*
		 * 随着数据的更新减小排序的频率
		 * 1 - 10 每一次更新都排序一次
		 * 大于10 每当更新次数是5的倍数的时候排序一次
		 */
		AtomicLong lastSort = mIsp2RttUpdates.get(tmpInfo.mIsp);
		// The counter is null once the ISP's last address was removed, so no sort happens for it.
		if ( lastSort != null ) {
			// getAndAdd returns the old count. Calls 1 to 10 see 0 to 9 and sort. Call 11 sees 10
			// and sorts, calls 12 to 15 skip, and call 16 sees 15 and sorts.
			long updateCount = lastSort.getAndAdd(1);
			if ( (updateCount < 10) 
					|| ( updateCount % 5 == 0) ){
				ArrayList<HttpSrvInfo> tmpInfoArrayList = null;
				synchronized (mSrvLocks) {
					tmpInfoArrayList = mIsp2SrvInfos.get(tmpInfo.mIsp);
				}
				
				if( tmpInfoArrayList == null )
					return;
				
				// Sorting under the list's monitor keeps getters, which iterate under the same
				// monitor, from seeing a half-sorted list.
				synchronized (tmpInfoArrayList) {
					Collections.sort(tmpInfoArrayList, new SortByScore(this));
				}
			}
		}
	}

	
	public void dealloc() {
		store();
	}

	/**
	 * Orders servers by ascending score for the current network. getByScore and getByScoreAndIsp
	 * take from the front, so the lowest scores are picked first.
	 */
	public static class SortByScore implements Comparator<HttpSrvInfo> {
		private HttpSrvMgr mSrvMgr;
		public SortByScore(HttpSrvMgr m ) {
			mSrvMgr = m;
		}

		@Override
		public int compare(HttpSrvInfo h1, HttpSrvInfo h2) {
			SDnsCommon.NetworkHPInfo hopInfo = mSrvMgr.mSmartDnsImpl.curentNetworkInfo();
			return (int)(h1.getScore(hopInfo) - h2.getScore(hopInfo));
		}
		
	}
	
	/**
	 * Every map, the counter table and mSrvLocks must exist before setDefaultHttpSrv(true),
	 * because InsertHttpDnsSrv uses all of them.
	 */
	public HttpSrvMgr(SmartDnsImpl localService) {
		mHttpSrvInfos = new HashMap<String, HttpSrvInfo>();
		mIsp2Server = new HashMap<String, ArrayList<String>>();

		mSmartDnsImpl = localService;
		mDefaultEnable = new AtomicBoolean(false);
	
		mIsp2SrvInfos = new HashMap<String, ArrayList<HttpSrvInfo>>();
		mSelectPolicy = new HttpSrvSelectPolicy(this);
		mRestoreHttp2SrvInfo = new ConcurrentHashMap<String, byte[]>();
		mIsp2RttUpdates = new ConcurrentHashMap<String, AtomicLong>();
		mSrvLocks = new Object();

		setDefaultHttpSrv(true);
	}

	/*
	 * 调用之前要protect 	
	 */
	private ArrayList<String> getSrvList(String isp,boolean bcreate) {
		// The caller must hold mSrvLocks. An empty list is created and stored when the key is
		// absent, so the result is never null whatever bcreate is.
		ArrayList<String> tmpList = mIsp2Server.get(isp);
		if(tmpList == null) {
			tmpList = new ArrayList<String>();
			mIsp2Server.put(isp, tmpList);
		}
		
		return tmpList;
	}

	/**
	 * Same contract as getSrvList, for the score-ordered info lists.
	 */
	private ArrayList<HttpSrvInfo> getSrvInfoList(String isp,boolean bcreate) {
		ArrayList<HttpSrvInfo> tmpList = mIsp2SrvInfos.get(isp);
		if(tmpList == null) {
			tmpList = new ArrayList<HttpSrvInfo>();
			mIsp2SrvInfos.put(isp, tmpList);
		}

		return tmpList;
	}
	
	public void InsertHttpDnsSrv(ArrayList<String> strDns, String isp) {
		// An empty input returns before locking, so no empty ISP entries or counters get created.
		if (strDns.size() == 0)
			return;

		synchronized (mSrvLocks) {
	
			ArrayList<String> srvList = getSrvList(isp, true);
			ArrayList<HttpSrvInfo> srvInfoList = getSrvInfoList(isp, true);
	
			// Lock order here is mSrvLocks, then the list, as in removeHttpDnsSrv.
			synchronized(srvInfoList) {
				for(String dnssrv : strDns) {
					// A known address is skipped even under another ISP, so it stays with the ISP
					// it was first inserted under.
					if(!mHttpSrvInfos.containsKey(dnssrv)) {
						HttpSrvInfo tmpHttpInfo = new HttpSrvInfo(isp,dnssrv);
						mHttpSrvInfos.put(dnssrv, tmpHttpInfo);
						srvInfoList.add(tmpHttpInfo);
						srvList.add(dnssrv);
						/*从保存的数据中恢复*/
						byte[] tmpbyte = mRestoreHttp2SrvInfo.get(dnssrv);
						// Saved state is applied only here, on first insertion of an address.
						if (tmpbyte != null ) {
							tmpHttpInfo.restore(tmpbyte);
						}
					}			
				}
			}
			
			Collections.shuffle(srvList);			
			// Created once per ISP. Later inserts keep the running count, so the sort throttling
			// in setRtt is not reset.
			if( ! mIsp2RttUpdates.containsKey(isp) ) {
				mIsp2RttUpdates.put(isp, new AtomicLong(0));
			}
		}
		
	}
	
	/**
	 * Sorts the ISP's list, then logs each server's score for the current network.
	 */
	public void dumpScore(String isp) {
		ArrayList<HttpSrvInfo> tmpInfoArrayList = null;
		
		synchronized (mSrvLocks) {
			tmpInfoArrayList = mIsp2SrvInfos.get(isp);
		}
		
		if(tmpInfoArrayList != null) {
			synchronized (tmpInfoArrayList) {
				Collections.sort(tmpInfoArrayList, new SortByScore(this));
				SDnsCommon.NetworkHPInfo hpInfo = mSmartDnsImpl.curentNetworkInfo();
				for(HttpSrvInfo info : tmpInfoArrayList) {
					Log.i(SDnsCommon.TAG, "dumpScore: httpdns="+info.mServerAddr+", score=" + info.getScore( hpInfo )+" networkInfo="+hpInfo.toString() );
				}
			}
		}
	}
	
	public void removeHttpDnsSrv(ArrayList<String> strDns) {
		if (strDns.size() == 0)
			return;

		synchronized (mSrvLocks) {
			for (String dnssrv : strDns) {
				HttpSrvInfo tmpHttpInfo = mHttpSrvInfos.get(dnssrv);
				if (tmpHttpInfo == null)
					continue;
				
				ArrayList<String> srvList = getSrvList(tmpHttpInfo.mIsp, false);
				if(srvList != null) {
					srvList.remove(dnssrv);
					// When the ISP's last address goes, its counter goes too. A later insert
					// starts a new counter at 0.
					if (srvList.size() == 0) {
						mIsp2Server.remove(tmpHttpInfo.mIsp);
						mIsp2RttUpdates.remove(tmpHttpInfo.mIsp);
					}
				}
				ArrayList<HttpSrvInfo> srvInfoList = getSrvInfoList(tmpHttpInfo.mIsp, false);
				synchronized(srvInfoList) {
					if(srvInfoList != null) {
						srvInfoList.remove(tmpHttpInfo);
						if(srvInfoList.size() == 0)
							mIsp2SrvInfos.remove(tmpHttpInfo.mIsp);
					}
				}
				mHttpSrvInfos.remove(dnssrv);
			}
		}
	}
	
	/* 按分数取前scorecount个，再从剩下的里面随机够max个*/
	public ArrayList<String> getByScoreAndIsp(int max,int scorecount,String isp) {
		
		// Bad arguments give null, not an empty list.
		if(scorecount > max ) {
			return null;
		}
		
		if(max <= 0 ){
			return null;
		}
		
		if(isp.equals(SDnsCommon.ISP_UNKNOWN)) {
			return null;
		}
		

		ArrayList<String> dnsSrvsArrayList  = null;
		ArrayList<HttpSrvInfo> tmpInfoArrayList = null;
		
		synchronized (mSrvLocks) {
			tmpInfoArrayList = mIsp2SrvInfos.get(isp);
		}
		
		// An ISP with no info list also gives null.
		if(tmpInfoArrayList != null) {
			synchronized (tmpInfoArrayList) {
				dnsSrvsArrayList = new ArrayList<String>();
				ArrayList<String> remainArrayList = new ArrayList<String>();
				
				// A negative scorecount collects nothing. For example, scorecount -1 and max 3
				// give remain 4, which is clipped to the empty remainder size of 0, so the result
				// is an empty list.
				if(scorecount >=0 ){
					Iterator<HttpSrvInfo> iter = tmpInfoArrayList.iterator();
					int icount = 0;
					while(iter.hasNext()){
						// Splits the score-ordered list. With [a,b,c,d,e], max 3 and scorecount 1,
						// the result starts as [a], the remainder is [b,c,d,e], and remain is 2,
						// so two random picks follow, giving three servers.
						if(icount ++ < scorecount)
							dnsSrvsArrayList.add(iter.next().mServerAddr);
						else
							remainArrayList.add(iter.next().mServerAddr);
					}
				}
				
				int remain = max - scorecount;
				// Clips to what is left. With 2 servers, max 5 and scorecount 1, remain becomes 1.
				remain = (remain > remainArrayList.size())? remainArrayList.size(): remain;
				if(remain > 0 ){
					Collections.shuffle(remainArrayList);
					Iterator<String> iterRemain = remainArrayList.iterator();
					int i = 0;
					while(iterRemain.hasNext()  ) {
						if(i ++ < remain)
							dnsSrvsArrayList.add(iterRemain.next());
						else
							break;
					}
				}
			}
		}
		return dnsSrvsArrayList;
	}
	
	/**
	 * Takes the first max entries in the list's current order and does not re-sort. For example,
	 * max 2 yields the first two servers.
	 */
	public synchronized ArrayList<String> getByScore(int max,String isp) {
		if (max <= 0 ) {
			return null;
		}
	
		ArrayList<String> dnsSrvsArrayList  = null;
		ArrayList<HttpSrvInfo> tmpInfoArrayList = null;
		
		synchronized (mSrvLocks) {
			tmpInfoArrayList = mIsp2SrvInfos.get(isp);
		}
		
		if(tmpInfoArrayList != null) {
			synchronized (tmpInfoArrayList) {
				dnsSrvsArrayList = new ArrayList<String>();
				int i = 0;
				for(HttpSrvInfo iter: tmpInfoArrayList) {
					if( ++i > max) {
						break;
					}
					dnsSrvsArrayList.add(iter.mServerAddr);
				}
			}
		}
		
		return dnsSrvsArrayList;
		
	}
	 /**
	  * Built in the constructor with this manager as its source of server lists.
	  */
	 public HttpSrvSelectPolicy mSelectPolicy;
	
	/**
	 * 应该保存一个版本号
	 */
	public void store() {
		// The layout is a count, then for each entry the address bytes followed by the HttpSrvInfo
		// bytes. restore reads back in the same order.
		synchronized (mSrvLocks) {
			try {
				Marshallable mar = new Marshallable(true);
				mar.pushInt(mHttpSrvInfos.size());
				/*每一项依次存储服务器地址和该服务器的序列化信息*/
				Iterator<Map.Entry<String, HttpSrvInfo>> iter = mHttpSrvInfos
						.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry<String, HttpSrvInfo> entry = iter.next();
					mar.pushBytes(entry.getKey().getBytes());
					mar.pushBytes(entry.getValue().storeInfo());
				}
	
				CommonUtil.cacheData("smartdns_httpsrv", mar.marshall(), mSmartDnsImpl.getContext());
			} catch (Exception e) {
				// Any failure is only printed, and the cache is left unwritten.
				e.printStackTrace();
			}

		}
		
	}
	
	
	/**
	 * Address to saved HttpSrvInfo bytes, filled by restore and read by InsertHttpDnsSrv.
	 */
	public ConcurrentHashMap<String, byte[]> mRestoreHttp2SrvInfo;
	/**
	 * Per-ISP count of setRtt calls, used to throttle sorting.
	 */
	public ConcurrentHashMap<String, AtomicLong> mIsp2RttUpdates;
	
	
	/**
	 * Guards mHttpSrvInfos, mIsp2Server and mIsp2SrvInfos.
	 */
	public Object mSrvLocks;
	/**
	 * ISP to HttpSrvInfo list, in ascending score order after each sort.
	 */
	public HashMap<String , ArrayList<HttpSrvInfo> > mIsp2SrvInfos ;
	public synchronized void clearRestoreData(){
		mRestoreHttp2SrvInfo.clear();
	}
	
	/**
	 * Entries with a null address or null data are skipped. On an exception, entries read so far
	 * stay in the map.
	 */
	public synchronized void restore() {
		byte[] binDataByte = CommonUtil.getDataFromCache("smartdns_httpsrv", mSmartDnsImpl.getContext());
		if (binDataByte != null) {
			try {
				Marshallable mar = new Marshallable(false);
				mar.unmarshall(binDataByte);

				int dnssize = mar.popInt();
				for (int i = 0; i < dnssize; i++) {
					byte[] httpdns = mar.popBytes();
					byte[] srvInfoBytes = mar.popBytes();

					if (httpdns != null && srvInfoBytes != null)
						mRestoreHttp2SrvInfo.put(new String(httpdns), srvInfoBytes);
				}	
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		
	}
	
	/* 在该运营商中随机选max个*/
	public synchronized  ArrayList<String> getByIsp(String isp ,int max) {
		if (max <= 0 ) {
			return null;
		}
	
		ArrayList<String> dnsSrvsArrayList  = null;
		ArrayList<String> srvList = null;
		synchronized (mSrvLocks) {
			srvList = mIsp2Server.get(isp);
		}
		
		if(srvList != null) {
			synchronized (mSrvLocks) {
				// The list is copied under mSrvLocks, the lock its writers hold, and the copy is
				// shuffled, so the stored order is left alone.
				dnsSrvsArrayList = new ArrayList<String>(srvList);
			}
			Collections.shuffle(dnsSrvsArrayList);
			// Cuts the shuffled copy to max. With 3 servers and max 2, two random servers are
			// returned.
			if (dnsSrvsArrayList.size() > max) {
				try {
					dnsSrvsArrayList = new ArrayList<String>(dnsSrvsArrayList.subList(0, max));
				} catch( Exception e) {
					Log.i(SDnsCommon.TAG, "getByIsp exception, message: "+ e.toString());
				}
			}
		}
		
		return dnsSrvsArrayList;
	}

	/**
	 * Takes up to onemax random servers from each ISP other than strexclu, then shuffles them
	 * together. With only the defaults registered, excluding the CTL key with onemax 1 gives one
	 * server each from CNC, CMC and EDU.
	 */
	public ArrayList<String> getExcluIsp(String strexclu,int onemax) {
		if( onemax <= 0){
			return null;
		}
		
		ArrayList<String>randomArrayList = new ArrayList<String>();
		
		synchronized (mSrvLocks) {
			Iterator<Map.Entry<String, ArrayList<String>>> Iter = mIsp2Server.entrySet().iterator();
			while(Iter.hasNext()) {
				Map.Entry<String, ArrayList<String>> entry = Iter.next();
				if( !entry.getKey().equals(strexclu)) {
					
					List<String> srvList = new ArrayList<String>(entry.getValue());
					Collections.shuffle(srvList);
					if(srvList.size()> onemax ){
						// The sublist view is fine because addAll copies its elements into the
						// result.
						srvList = srvList.subList(0, onemax);
					}
					randomArrayList.addAll(srvList);
				}
			}
		}	
		
		// Null, not an empty list, when nothing was collected.
		if(randomArrayList.size() == 0) {
			return null;
		} else {
			
			Collections.shuffle(randomArrayList);
		}
		
		return randomArrayList;
	}
	
	/*
	 * 获得所有的服务器
	 */
	public ArrayList<String> getAllIsp(int onemax) {
		if( onemax <= 0){
			return null;
		}		
		ArrayList<String>randomArrayList = new ArrayList<String>();
		
		synchronized (mSrvLocks) {

			Iterator<Map.Entry<String, ArrayList<String>>> Iter = mIsp2Server.entrySet().iterator();
			while(Iter.hasNext()) {
				Map.Entry<String, ArrayList<String>> entry = Iter.next();
				{
					
					List<String> srvList = new ArrayList<String>(entry.getValue());
					Collections.shuffle(srvList);
					if(srvList.size()> onemax ){
						srvList = srvList.subList(0, onemax);
					}
					randomArrayList.addAll(srvList);
				}
			}
		}	
		
		if(randomArrayList.size() == 0) {
			return null;
		} else {
			
			Collections.shuffle(randomArrayList);
		}
		
		return randomArrayList;
	}
}
