/*
 * Runs one HTTP DNS query per call on the shared thread pool and feeds its outcome into the cache,
 * the statistics and the waiting caller. queryByName wraps a YYHttpDnsRequest in a task.
 * queryByHttpDns fetches the server's answer, parses it with YYDnsProto.YYDnsResponse and inserts
 * it into the current cache. On success it notifies the threads waiting on the waiter object, and
 * on a parse or insert failure it hands the host to the ISP DNS fallback. Each run ends by
 * recording RTT and request statistics and calling SmartDnsCdn.clear().
 */
package com.privonix.smartdns.dnschannel;

import android.util.Log;

import com.privonix.smartdns.SDnsCommon;
import com.privonix.smartdns.SmartDnsImpl;
import com.privonix.smartdns.SmartDnsStats;
import com.privonix.smartdns.util.HttpUtil;

import java.util.concurrent.RejectedExecutionException;

public class YYHttpDns {
    /**
     * HTTP 请求
     */
    public static class YYHttpDnsRequest
    {
        /**
         * Filled in during the run and handed to the stats under the request id at the end.
         */
        SmartDnsStats.DnsReqDetaiStats  m_stats = null;
        private  int  mrid;
        private  Integer  mWaiter;
        private  String mHost;
        private  String mSrvAddr;
        private  YYHttpDns mHttpDnsMgr;

        public YYHttpDnsRequest(String host,String srvAddr, int rid, Integer  waiter, YYHttpDns httpDns){
            mHost = host;
            m_stats = new SmartDnsStats.DnsReqDetaiStats();
            setRid(rid);
            mSrvAddr = srvAddr;
            mWaiter = waiter;
            mHttpDnsMgr = httpDns;
        }

        public void queryByHttpDns()
        {             
            long beginTime = System.currentTimeMillis();
            SmartDnsImpl smartImpl = mHttpDnsMgr.getSmartDnsImpl();
            long httpRtt = -1;
            m_stats.reqType = "yyhttp";
            m_stats.srv = mSrvAddr;
            boolean bSuccess = false;
            Log.i(SDnsCommon.TAG, "queryByHttpDns.run begin, time=" 
                                    + System.currentTimeMillis() + " tid=" + Thread.currentThread().getId()
                                    + " rid =" + getRid() + " httpDns=" + mSrvAddr);
            
            smartImpl.getStats().insertRequestInfo(mrid);
            // Queries port 15189 of the given server with the host as the dns parameter, and a
            // null body is treated as a timeout.
            String httpAddr = "http://" + mSrvAddr + ":15189/dns_query";
            String res = HttpUtil.getHttpURLConnectionResult(httpAddr, "?dns=" + mHost, null);
            // A null body triggers neither the ISP fallback nor a notify, and the recorded RTT is
            // RTT_UNREACHABLE.
            if(res == null) 
            {
            	m_stats.res = SDnsCommon.UNRES_TIMEOUT;
            	m_stats.msg = "0";
            	httpRtt = SDnsCommon.RTT_UNREACHABLE;
            } 
            else
            {
                Log.i(SDnsCommon.TAG, "HttpDnsRequest res: " +  res + " host="+ mHost
                                   + " httpdns=" + mSrvAddr + " rid=" + getRid());
               
            	httpRtt = System.currentTimeMillis() - beginTime;
            	YYDnsProto.YYDnsResponse dnsResponse = new YYDnsProto.YYDnsResponse();
            	// do/while(false) lets each failed check break out with its own stats msg: EParse,
            	// EParse plus the nonzero status, or EIPS for a negative insert count. A count of
            	// 0 still counts as success.
            	do{
            		if (!dnsResponse.parse(res))
            		{
            			m_stats.msg = "EParse";
            			break;
            		}
            		if(dnsResponse.mStatus != 0) 
            		{
            			m_stats.msg = "EParse" + dnsResponse.mStatus;
            			break;
            		}
            		int count = mHttpDnsMgr.getSmartDnsImpl().getCacheMgr().currentCache().insertYYResult(dnsResponse);
            		if(count < 0)
            		{
            			m_stats.msg = "EIPS";
            			break;
            		}
            		else
            		{
            			bSuccess = true;
            			m_stats.msg = "" + count;
            			break;
            		}
            	}while(false);
            	
            	if(bSuccess)
            	{
            		// The ISP and WAN IP the server saw for this client are saved only after the
            		// cache accepted the answer.
            		mHttpDnsMgr.getSmartDnsImpl().setIsp(dnsResponse.muser_isp);
            		mHttpDnsMgr.getSmartDnsImpl().getCacheMgr().currentCache().setUserWanIP(dnsResponse.muser_ip);
            		m_stats.res = "res_sucess";
            		if(httpRtt  != -1)
            			smartImpl.getStats().setRequestInfo(mrid, mSrvAddr, httpRtt, "yyhttp",SDnsCommon.PROTO_HTTP);
            		// Waiters must wait on this same object for notifyAll to reach them, and only
            		// the success path notifies here.
            		synchronized(mWaiter)
                    {
                    	Log.i(SDnsCommon.TAG, "queryByHttpDns.run notify , time="  + System.currentTimeMillis());
                    	mWaiter.notifyAll();          			
                    }
            	}
            	else
            	{
            		m_stats.res = SDnsCommon.RES_FAIL;
            		//isp dns
            		mHttpDnsMgr.mQueryMgr.mISPDnsMgr.checkSwitchISPDns(mHost, mrid, mWaiter, false);
            	}
            }
            m_stats.cost = httpRtt;
            // Half of the measured round trip is passed as the server's RTT; on a timeout that is
            // half of RTT_UNREACHABLE.
            smartImpl.getHttpSrvMgr().setRtt(smartImpl.curentNetworkInfo(),mSrvAddr,httpRtt/2);
            smartImpl.getStats().setRequestDetai(getRid(), m_stats);
            // Each finished query also gives SmartDnsCdn a chance to prune its throttling map.
            SmartDnsCdn.clear();
        }

        public int getRid() {
            return mrid;
        }

        public void setRid(int mrid) {
            this.mrid = mrid;
        }
    }

    public DnsQueryMgr mQueryMgr = null;

    public YYHttpDns(DnsQueryMgr queryMgr)
    {
        mQueryMgr = queryMgr;
    }

    /**
     * Returns true once the task is queued, not when it finishes. Returns false when the pool
     * rejects the task, and then no query is made.
     */
    public boolean  queryByName(final String host,
                                int rid,
                                String srvAddr,
                                Integer   waiter)
    {
    	final  YYHttpDnsRequest request = new YYHttpDnsRequest(host, srvAddr, rid, waiter, this);
    	try
    	{
    		mQueryMgr.mSmart.getThreadPool().addTask(new Runnable(){
				@Override
				public void run() {
					request.queryByHttpDns();				
				}
    		});
    	}
    	catch(RejectedExecutionException  e)
    	{
			e.printStackTrace(); 
			Log.i(SDnsCommon.TAG, "onSendTimer, thread pool reject, poolSize=" 
		                 + mQueryMgr.mSmart.getThreadPool().getPoolSize()
		                 + " activeCount=" +  mQueryMgr.mSmart.getThreadPool().getActiveCount()
		                 + " ts=" + System.currentTimeMillis());
             return false;
    	}
    	
    	return true;
    }
    
    /**
     * Package-private accessor that requests use to reach the cache, the stats and the server
     * manager.
     */
    SmartDnsImpl getSmartDnsImpl()
    {
        return mQueryMgr.mSmart;
    }
}
