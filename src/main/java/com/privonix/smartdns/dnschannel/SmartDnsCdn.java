/*
 * Picks one of two HTTP DNS services from the CNAME a host resolved to, spaces those lookups per
 * request id, and stores the IPs they return in the current cache. process() classifies the domain
 * with getCdnVendor and asks checkTriggerTime whether a lookup may run. It then calls the matching
 * resolveDomain, whose success marks the request in mRid2CdnInfos through setSuccessFlag. That map
 * is shared static state guarded by the SmartDnsCdn.class monitor and pruned by clear().
 * setSmartDns must be called before any resolveDomain, because both read the cache and the client
 * IP through getSmartDns.
 */
package com.privonix.smartdns.dnschannel;

import android.annotation.SuppressLint;
import android.util.Log;

import com.privonix.smartdns.SDnsCommon;
import com.privonix.smartdns.SmartDnsImpl;
import com.privonix.smartdns.cache.DnsIPInfo;
import com.privonix.smartdns.util.HttpUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmartDnsCdn{
	private static SmartDnsImpl mSmartDns = null;
	
	/**
	 * CDN厂商类型定义
	 */
	private static final String kVendorWangsu = "wangsu";
	private static final String kVendorKuaiwang = "kuaiwang";
	
	 /**
	  * Outcome of one CDN step. bSucess is set when IPs were gained or when a lookup was skipped
	  * because the request already succeeded. requestStats holds a JSON stats string, and cnt is
	  * the number of IPs the cache accepted.
	  */
	 public static class CdnRes{
		 
		 public  boolean bSucess  = false;
		 public  String requestStats = null;
		 public  int  cnt = 0;
		 
		 public  CdnRes(boolean success, String stat){
			 bSucess =  success;
			 requestStats = stat;
			 cnt = 0;
		 }
		 
	 }
	
    /**
     * 函数名称: getCdnVendor
     * 函数功能: 判断CDN厂商，检查cname中包含的域名，来判断cdn厂商是CDN还是GLB
     */
	public static String getCdnVendor(String domain)
	{
		String ret = "unknown";
		// The [\\s|\\S]{0,} runs on both sides match any characters, newlines included, so each
		// pattern is a contains test on its suffix list. The first list is tried first, and a
		// domain matching neither keeps "unknown".
		if (domain.matches("[\\s|\\S]{0,}(wscdns\\.com|lxdns\\.com|cdn20\\.com|cdn30\\.com|ourplat\\.net|wsdvs\\.com|wsglb0\\.com|wswebcdn\\.com|wswebpic\\.com)[\\s|\\S]{0,}"))
		{
			ret = kVendorWangsu;
		}
		else if (domain.matches("[\\s|\\S]{0,}(cloudcdn\\.net)[\\s|\\S]{0,}"))
		{
			ret = kVendorKuaiwang;
		}
		return ret;
	}
	
	/**
	 * CDN 触发 和 数据控制
	 */
	public static class ReqCdnInfo
	{
		public long mStartTime = 0;
		public boolean mSuccess = false;
		HashSet<Long> mTriggerTimes = null;
		ReqCdnInfo(long startTime)
		{
			mStartTime = startTime;			
			mTriggerTimes = new HashSet<Long>();
		}
	}
	
	@SuppressLint("UseSparseArrays") 
	public static HashMap<Integer,ReqCdnInfo> mRid2CdnInfos = new HashMap<Integer,ReqCdnInfo>();
	public static final long kTriggerInterval = 1000L;
	public static final long kOutOfDataInterval = 60L*1000L;
	public static AtomicInteger mRidSize = new AtomicInteger(0);
	public static final int kSmartDnsHttpRequestTimeoutInterval = 2;
	
	public static void clear()
	{
		long now = System.currentTimeMillis();
		int size = mRidSize.get();
		// Sweeps only when the counter is a nonzero multiple of 11: 22 sweeps, while 0 or 23
		// return at once after a single atomic read.
		if(size % 11 != 0 || size == 0)
			return;		
		
		synchronized(SmartDnsCdn.class)
		{
			Iterator<Map.Entry<Integer,SmartDnsCdn.ReqCdnInfo>> iter = mRid2CdnInfos.entrySet().iterator();
			while(iter.hasNext()) 
			{
				Map.Entry<Integer,SmartDnsCdn.ReqCdnInfo> entry = iter.next();
				// Entries whose first trigger is more than 60 s old are dropped whatever their
				// success flag, so a later checkTriggerTime for that rid starts afresh.
				if(now - entry.getValue().mStartTime > kOutOfDataInterval)
				{
					iter.remove(); 
					Log.i(SDnsCommon.TAG, "SmartdnsCdn clear out of data");
				}
			}
			
			mRidSize.set(mRid2CdnInfos.size());
		}
	}
	
	/**
	 * Spaces lookups for one rid at least kTriggerInterval apart. The first call for a rid records
	 * now and returns true at once. Later calls compare now with the latest slot, and a slot
	 * last+1000 is reserved when 0 < diff < 1000. Worked case: last slot 5000 and now 5300
	 * reserves 6000 and sleeps 700 ms. A caller at 5400 then sees max 6000 and diff -600, reserves
	 * nothing and sleeps 1600 ms.
	 */
	public static boolean checkTriggerTime(int rid)
	{
		boolean ret = true;
		long diff = kTriggerInterval;
		synchronized(SmartDnsCdn.class)
		{
			long now = System.currentTimeMillis();
			ReqCdnInfo req_cdn = mRid2CdnInfos.get(rid);
			if(req_cdn == null)
			{
				req_cdn = new ReqCdnInfo(now);
				req_cdn.mTriggerTimes.add(now);
				mRid2CdnInfos.put(rid, req_cdn);
			}
			else			
			{
				long lastTriggerTime = Collections.max(req_cdn.mTriggerTimes);
				diff = now - lastTriggerTime;
				if(diff < kTriggerInterval && diff > 0)
				{
					req_cdn.mTriggerTimes.add(lastTriggerTime + kTriggerInterval);
				}
			}
		}

		// The sleep runs outside the lock so other threads can record success meanwhile. A diff of
		// 1000 or more, which includes every first call, skips both the sleep and the success
		// check.
		if(diff < kTriggerInterval)
		{
			try
	        {
				Thread.sleep(kTriggerInterval - diff );
	        }
			catch(InterruptedException e)
	        {
				Log.i(SDnsCommon.TAG, "SmartdnsCdn sleep exception:" + e.toString());
	            e.printStackTrace();
	        }
			
			// isSuccess also answers true when the entry is gone, for example after clear()
			// removed it during the sleep, so that case skips the lookup too.
			if(isSuccess(rid))		
				ret = false;
			else
				ret = true;
		}
		
		return ret;
	}
	
	public static void setSuccessFlag(int rid)
	{		
		synchronized(SmartDnsCdn.class)
		{
			ReqCdnInfo req_cdn = mRid2CdnInfos.get(rid);
			if(req_cdn != null)			
				req_cdn.mSuccess = true;
		}
	}
	
	public static boolean isSuccess(int rid)
	{
		synchronized(SmartDnsCdn.class)
		{
			ReqCdnInfo req_cdn = mRid2CdnInfos.get(rid);
			if(req_cdn == null || req_cdn.mSuccess)		
				return true;
			return false;
		}
	}
	
	public static CdnRes process(int rid, String domain, String host)
	{
		Log.i(SDnsCommon.TAG, "CDN process, domain=" + domain + " host =" + host);
		CdnRes  cdn_res = new CdnRes(false, "unknown");
		
		String vendor = getCdnVendor(domain);
		// Identity comparison matches because getCdnVendor returns these very constant references.
		if(vendor == kVendorWangsu)
		{
			if(checkTriggerTime(rid))
				cdn_res =  CdnWangsu.resolveDomain(rid, host);
			else
			{
				// A throttled call whose request already succeeded reports success without a
				// lookup, with stats {"msg":"CSO"} and cnt 0.
				cdn_res.bSucess = true;
				try 
				{
					cdn_res.requestStats = new JSONObject().put("msg", "CSO").toString(); 
				} catch (JSONException e) {                                     
					e.printStackTrace();                                      
				} 
				Log.i(SDnsCommon.TAG, "already query ip info of host("+ host +")" + 
						" from cdn for request id("+rid+"), so do nothing now");
				
			}
		}
		else if(vendor == kVendorKuaiwang)
		{
			if(checkTriggerTime(rid))
				cdn_res = CdnKuaiWang.resolveDomain(rid, host);
			else
			{
				cdn_res.bSucess = true;
				try 
				{
					cdn_res.requestStats = new JSONObject().put("msg", "CSO").toString(); 
				} catch (JSONException e) {                                     
					e.printStackTrace();                                      
				} 
				Log.i(SDnsCommon.TAG, "already query ip info of host(" + host + ")" + 
							" from cdn for request id("+rid+"), so do nothing now");
			}
		}
		else  
		{
			// Unknown vendors keep the default result: bSucess false, requestStats "unknown", and
			// no throttling entry is created.
			Log.i(SDnsCommon.TAG, "CDN process, unknow CDN Vendor=" + domain + " host=" + host);
		}
		return cdn_res;
	}

	public static SmartDnsImpl getSmartDns() {
		return mSmartDns;
	}

	public static void setSmartDns(SmartDnsImpl mSmartDns) {
		SmartDnsCdn.mSmartDns = mSmartDns;
	}
	
	@SuppressLint("NewApi") public static class CdnWangsu
	{
		/**
		 * 请求URL
		 */
		public static String kSmartDnsHttpDNSVendorCNCServiceBaseURL = "http://58.215.139.22?ws_domain=%@&ws_cli_IP=%@";
		/**
		 * The two %@ of the base URL are the host and the client's IP, the WAN address the HTTP
		 * DNS servers reported, or 192.168.0.1 while none has.
		 */
		public static String getRequestUrl(String host){
			String cliIp = getSmartDns().getClientWanIp();
			return kSmartDnsHttpDNSVendorCNCServiceBaseURL.replaceFirst("%@", host)
					.replaceFirst("%@", cliIp == null ? "192.168.0.1" : cliIp);
		}
		
		public static CdnRes resolveDomain(int rid, String host)
		{
			Log.i(SDnsCommon.TAG, "CDN process, CNC reslove start");
			CdnRes cdn_res = new CdnRes(false, "unknown");
			JSONObject  jstats = new JSONObject();
			long  beginTime =  System.currentTimeMillis();
			HashMap<String, String>  requestProperties = new HashMap<String,String>();
			requestProperties.put("Host", host);
			String requestUrl = getRequestUrl(host);
			String res = HttpUtil.getHttpURLConnectionResult(requestUrl,"", requestProperties);
			try
			{
				// A null body is recorded as UNRES_TIMEOUT, and the result stays unsuccessful with
				// no success flag set.
				if(res == null)
				{
					jstats.put("httpRes", SDnsCommon.UNRES_TIMEOUT);
					jstats.put("cdnType", "CNC");
					cdn_res.requestStats = jstats.toString();
					Log.i(SDnsCommon.TAG, "CDN process, CNC timeout");
				} else	{
					Log.i(SDnsCommon.TAG, "CDN process for rid " + rid + " CNC res=" + res);
					jstats.put("cdnType", "CNC");
					jstats.put("httpCost", (System.currentTimeMillis() - beginTime)); 	
					res = res.trim();
					// Expected body: one IP per line followed by its TTL in seconds, separated by
					// any number of spaces. Empty tokens are dropped before indexing.
					String[] ipArray = res.split("\n");
					HashMap<String , Integer> ip2TTls = new HashMap<String, Integer>();
					for (String ipStr : ipArray)
					{
						String[] tempArray = ipStr.split(" ");
						ArrayList<String> ipElemts = new ArrayList<String>();
						for (String element : tempArray){
							if(!element.isEmpty())
								ipElemts.add(element);
						}
						// Lines with fewer than two tokens or a TTL of 0 are skipped. The TTL is
						// stored in milliseconds, so a TTL of 300 becomes 300000, and a repeated
						// IP keeps the last line's TTL. A non-numeric TTL throws
						// NumberFormatException, which the outer catch turns into a failure for
						// the whole body.
						if (ipElemts.size() >= 2 && Integer.valueOf(ipElemts.get(1)) != 0 ){
							ip2TTls.put(ipElemts.get(0),Integer.valueOf(ipElemts.get(1))*1000);
						}
					}
					// Only a positive inserted count marks the rid successful, and that makes
					// callers sleeping in checkTriggerTime for the same rid skip their lookup.
					int cnt = getSmartDns().getCacheMgr().currentCache().InsertIPs(host,ip2TTls,DnsIPInfo.WANGSU_FLAG);
					if (cnt > 0)
					{
						jstats.put("httpRes", SDnsCommon.RES_SUCCESS);  
						jstats.put("msg", cnt);
						cdn_res.bSucess  = true;
						cdn_res.requestStats = jstats.toString();
						cdn_res.cnt = cnt;	
						setSuccessFlag(rid);
					}					
					else
					{
						jstats.put("httpRes", SDnsCommon.RES_FAIL);
						jstats.put("msg", "no valid ip");
						cdn_res.bSucess  = false;
						cdn_res.requestStats = jstats.toString();
					}
				}
			}
			catch (Exception e)
			{
		        try 
		        {
					e.printStackTrace();
					jstats.put("httpRes", SDnsCommon.RES_FAIL);  
					jstats.put("msg", "exception:" + e.toString());
					cdn_res.bSucess  = false;
					cdn_res.requestStats = jstats.toString();
		        } 
		        catch (JSONException je) 
		        {                                         
		        	cdn_res.bSucess  = false;
		        } 		
			}
			
			Log.i(SDnsCommon.TAG, "CDN process, CNC reslove end");
			return cdn_res;
		}		
	}
	
	@SuppressLint("NewApi") public static class CdnKuaiWang
	{	
		public static String kSmartDnsHttpDNSVendorGLBServiceBaseURL = "http://111.1.38.138/httpdns?dn=";
		public static String kSmartDnsHttpDNSVendorGLBBackupServiceBaseURL = "http://112.25.11.133/httpdns?dn=";
		static final Integer kCacheTimeMs = 89000;
		static AtomicBoolean bMaster = new AtomicBoolean(true);
		
		public static String getRequestUrl(String host){
			return bMaster.get() ? kSmartDnsHttpDNSVendorGLBServiceBaseURL+host : 
									kSmartDnsHttpDNSVendorGLBBackupServiceBaseURL+host;
		}

		public static CdnRes resolveDomain(int rid, String host)
		{
			Log.i(SDnsCommon.TAG, "CDN process, GLB reslove start");
			CdnRes cdn_res = new CdnRes(false, "unknown");
			JSONObject  jstats = new JSONObject();
			long  beginTime =  System.currentTimeMillis();
			String  requestUrl = getRequestUrl(host);
			HashMap<String, String>  requestProperties = new HashMap<String,String>();
			requestProperties.put("ContentType", "text/html;charset=utf-8");			
			Log.i(SDnsCommon.TAG, "CDN process, GLB reslove url" + requestUrl);
			String res = HttpUtil.getHttpURLConnectionResult(requestUrl, "", requestProperties);
			try
			{
				if(res == null)
				{
					jstats.put("httpRes", SDnsCommon.UNRES_TIMEOUT);
					jstats.put("cdnType", "GLB");
					cdn_res.requestStats = jstats.toString();
					Log.i(SDnsCommon.TAG, "CDN process, GLB timeout");
					// switch between master and backup server after a timeout
					bMaster.set(!bMaster.get());
				}
				else
				{
					Log.i(SDnsCommon.TAG, "CDN process, GLB res=" + res);
					jstats.put("cdnType", "GLB");
					jstats.put("httpCost", (System.currentTimeMillis() - beginTime));
					// The body must be a JSON array whose first object has an "address" string. An
					// empty array or a missing key throws JSONException and ends in the catch as
					// RES_FAIL.
					JSONArray array = new JSONArray(res);
					JSONObject element = array.getJSONObject(0);
					String  address = element.getString("address").trim();
					if( address == null )
					{						
					}
					else if( address.equals("NULL") )
					{
						jstats.put("httpRes", SDnsCommon.RES_FAIL);
						jstats.put("msg", "host is not GLB host");
						cdn_res.requestStats = jstats.toString();
					}
					else
					{
						// Addresses are comma separated, and each non-empty one gets the fixed
						// kCacheTimeMs TTL. For example, "a,,b" inserts a and b for 89000 ms, and
						// spaces next to commas are kept.
						String[] addressArray = address.split(",");
						HashMap<String , Integer> ip2TTls = new HashMap<String, Integer>();
						for (String ip : addressArray)
						{
							if(!ip.isEmpty())
								ip2TTls.put(ip,kCacheTimeMs);
						}
						int cnt = getSmartDns().getCacheMgr().currentCache().InsertIPs(host,ip2TTls,DnsIPInfo.KUAIWANG_FLAG);
						if (cnt > 0)
						{
							jstats.put("httpRes", SDnsCommon.RES_SUCCESS);  
							jstats.put("msg", cnt);
							cdn_res.bSucess  = true;
							cdn_res.requestStats = jstats.toString();
							cdn_res.cnt = cnt;
							setSuccessFlag(rid);
						}					
						else
						{
							jstats.put("httpRes", SDnsCommon.RES_FAIL);
							jstats.put("msg", "no valid ip");
							cdn_res.bSucess  = false;
							cdn_res.requestStats = jstats.toString();
						}
					}					
				}		
			}
			catch(Exception e)
			{
		        try 
		        {
					e.printStackTrace();
					jstats.put("httpRes", SDnsCommon.RES_FAIL);  
					jstats.put("msg", "exception:" + e.toString());
					cdn_res.bSucess  = false;
					cdn_res.requestStats = jstats.toString();
		        } 
		        catch (JSONException je) 
		        {                                         
		        	cdn_res.bSucess  = false;
		        } 
			}
			
			Log.i(SDnsCommon.TAG, "CDN process, GLB reslove end");
			return cdn_res;
		}
		
	}
}
