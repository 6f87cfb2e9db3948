/*
 * Resolves one host for one request id, first by asking one HTTP DNS server and optionally by
 * falling back to the system resolver, and writes the addresses into the shared SmartDatabase.
 * Each path records its outcome in m_jStats, which queryByHttpDns hands to the stats object under
 * the request id once its attempts are done. On success the shared waiter is woken with notifyAll,
 * so a thread blocked on it can read the new addresses from the database.
 */
package com.privonix.smartdns;

import android.util.Log;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmartDnsRequest {
	private String mHost;
	private String mHttpDns;
	private SmartDnsImpl mSmartDns;
	private int mrid;
	JSONObject m_jStats;
	/**
	 * httpDns may be null when only queryByHostName will run, as on the getApi path that
	 * DnsQueryMgr schedules.
	 */
	public SmartDnsRequest(SmartDnsImpl smartDns,String host,String httpDns,int rid){
		mHost = host;
		mHttpDns = httpDns;
		mSmartDns = smartDns;
		m_jStats = new JSONObject();
		mrid = rid;
	}

    /**
     * Expects a JSON object: status 1 carries the addresses as a message array and ISP text in
     * results.result, and status 0 carries an error text in message. Returns true only when at
     * least one address was stored.
     */
    private boolean handleHttpJson(String jsonStr){
    	boolean ret = false;
    	String stat_httpRes = SDnsCommon.RES_SUCCESS;
    	String stats_msg = "0";
        try {
            JSONObject json = new JSONObject(jsonStr);
            int status = json.getInt("status");
            if (status == 1) {
                JSONArray ipArray = json.getJSONArray("message");
                ArrayList<String> ipList = new ArrayList<String>();
                for (int i = 0; i < ipArray.length(); i++) {
                    ipList.add(ipArray.getString(i));
                }
                String dns_isp = SDnsCommon.ISP_UNKNOWN;
                // getJSONObject and getString throw JSONException when a key is missing, so a
                // status 1 reply without results.result, user_isp or dns_isp stores no addresses
                // and is recorded as res_json_exception.
                JSONObject resultsJson = json.getJSONObject("results");
                if(resultsJson != null){
                    JSONObject ispInfo = resultsJson.getJSONObject("result");
                    if(ispInfo != null){
                        String user_isp = ispInfo.getString("user_isp");
                        if(user_isp != null){
                            Log.i(SDnsCommon.TAG,"user_isp=" + user_isp);
                            // user_isp sets the device's ISP on the SmartDnsImpl; a value without
                            // any of the four markers leaves it unchanged.
                            if(user_isp.contains("DianXin")){
                                mSmartDns.setIsp(SDnsCommon.ISP_CTL);
                                Log.i(SDnsCommon.TAG,"user_isp=CTL");
                            }
                            else if(user_isp.contains("JiaoYuWang")){
                            	mSmartDns.setIsp(SDnsCommon.ISP_EDU);
                                Log.i(SDnsCommon.TAG,"user_isp=ISP_EDU");
                            }
                            else if(user_isp.contains("LianTong")){
                            	mSmartDns.setIsp(SDnsCommon.ISP_CNC);
                                Log.i(SDnsCommon.TAG,"user_isp=ISP_CNC");
                            }
                            else if(user_isp.contains("YiDong")){
                            	mSmartDns.setIsp(SDnsCommon.ISP_CMC);
                                Log.i(SDnsCommon.TAG,"user_isp=ISP_CMC");
                            }
                        }
                        // dns_isp becomes the ISP tag stored with the addresses; a value with no
                        // known marker is kept as the server's raw text.
                        dns_isp = ispInfo.getString("dns_isp");
                        if(dns_isp == null){
                            dns_isp = SDnsCommon.ISP_UNKNOWN;
                        }
                        else {
                            Log.i(SDnsCommon.TAG, "dns_isp=" + dns_isp);
                            if (dns_isp.contains("DianXin")) {
                                Log.i(SDnsCommon.TAG, "dns_isp=CTL");
                                dns_isp = SDnsCommon.ISP_CTL;
                            } else if(dns_isp.contains("JiaoYuWang")){
                            	Log.i(SDnsCommon.TAG,"user_isp=ISP_EDU");
                                dns_isp = SDnsCommon.ISP_EDU;
                            }
                            else if (dns_isp.contains("LianTong")) {
                                Log.i(SDnsCommon.TAG, "user_isp=ISP_CNC");
                                dns_isp = SDnsCommon.ISP_CNC;
                            } else if (dns_isp.contains("YiDong")) {
                                Log.i(SDnsCommon.TAG, "user_isp=ISP_CMC");
                                dns_isp = SDnsCommon.ISP_CMC;
                            }
                        }
                    }
                }

                // Only valid IPv4 entries of message count, so a reply of three entries with one
                // valid address gives cnt 1 and counts as success.
                int cnt = mSmartDns.getDatabase().InsertIPs(mHost, ipList, true,dns_isp);
                if(cnt <= 0){
                	Log.i(SDnsCommon.TAG, "handleHttpJson shit message, status field is 1, but no valid ip in messages filed");
                	stat_httpRes = SDnsCommon.RES_FAIL;
                }else{
                	stat_httpRes = SDnsCommon.RES_SUCCESS;
                	stats_msg = Integer.valueOf(cnt).toString();
                	ret = true;
                }
            }else if(status == 0) {
                String errMsg = json.getString("message");
                Log.i(SDnsCommon.TAG, "handleHttpJson fail, err msg =" + errMsg + "rid="+ mrid);
                stat_httpRes = SDnsCommon.RES_FAIL;
                stats_msg = errMsg;
            }

        } catch (JSONException e) {
        	stat_httpRes = SDnsCommon.RES_FAIL;
        	stats_msg = "res_json_exception";
            e.printStackTrace();
        }

        // Written after the parse so that every path, a parse failure included, leaves httpRes and
        // msg in the stats. msg holds the stored count, the server's error text or
        // res_json_exception.
        try {
			m_jStats.put("httpRes", stat_httpRes);
			m_jStats.put("msg", stats_msg);
		} catch (JSONException e) {
			e.printStackTrace();
		}
        return ret;
    }
    /**
     * Uses InetAddress.getAllByName, the system resolver, and stores the results with the HTTP
     * flag off. Only IPv4 text survives InsertIPs, so IPv6 addresses are dropped, though getApiRes
     * counts every returned address. Returns true whenever any address came back, stored or not.
     * Within this method JSONException can only come from writing m_jStats.
     */
    private boolean getHostByName() throws JSONException{
    	long beginTime = System.currentTimeMillis();
        try {
            InetAddress []addrArray = InetAddress.getAllByName(mHost);
            if(addrArray.length > 0){
            	ArrayList<String> ipList = new ArrayList<String>();
            	for(InetAddress addr:addrArray){
            		ipList.add(addr.getHostAddress());
            	}
                mSmartDns.getDatabase().InsertIPs(mHost, ipList, false,"ISP_UNKOWN");
                Log.i(SDnsCommon.TAG, "finish gethostbyname: name="+mHost+" addr=" + addrArray.toString());

                m_jStats.put("getApiRes", Integer.valueOf(ipList.size()).toString());
                m_jStats.put("getApiCost", System.currentTimeMillis() - beginTime);
                return true;
            }
        } catch (UnknownHostException e) {
            Log.i(SDnsCommon.TAG, "InetAddress.getByName exception, name=" + mHost);
            e.printStackTrace();
            m_jStats.put("getApiRes", "UnknownHostException");
            m_jStats.put("getApiCost", System.currentTimeMillis() - beginTime);
            return false;
        }

        return false;
    }

    /**
     * Runs one HTTP query that sends the request host as the dns parameter. A null reply is
     * recorded as a timeout, without the server name or the cost. With switchByName set, any
     * failure falls back to getHostByName before the stats are reported. The waiter is notified
     * only on success, so a failed request wakes nobody.
     */
    public void queryByHttpDns(Integer waiter,boolean switchByName){
    	long beginTime = System.currentTimeMillis();
    	boolean bSuccess = false;
    	Log.i(SDnsCommon.TAG,"SmartDnsRequest.run begin, time="+ System.currentTimeMillis() 
    			+" tid="+Thread.currentThread().getId()+" rid ="+ mrid +" httpDns="+mHttpDns);
    	String res = SDnsCommon.getHttpURLConnectionResult(mHttpDns,"dns=" + mHost);
    	try {
	        if (res == null) {
	        	m_jStats.put("httpRes", SDnsCommon.UNRES_TIMEOUT);
	        	m_jStats.put("msg", "0");
	        }else {
	        	Log.i(SDnsCommon.TAG, "res: " + res + " host="+mHost +" httpdns="+mHttpDns+" rid="+mrid);
	        	bSuccess = handleHttpJson(res);
	        	m_jStats.put("httpDns", mHttpDns);
	        	m_jStats.put("httpCost", System.currentTimeMillis() - beginTime);
	        	
	        }

	        if (!bSuccess && switchByName ) {
	            bSuccess = getHostByName();
	        }
    	} catch (JSONException e) {
			e.printStackTrace();
		}
    	// Reported on every path, after the fallback has added its getApi fields.
    	mSmartDns.getStats().setRequestDetai(mrid, m_jStats);
        if(bSuccess){
        	// notifyAll needs the waiter's monitor, otherwise it throws
        	// IllegalMonitorStateException.
        	synchronized(waiter){
                Log.i(SDnsCommon.TAG, "SmartDnsRequest.run notify , time=" + System.currentTimeMillis());
                waiter.notifyAll();
            }
        }
    }

    /**
     * Resolves only through the system resolver and wakes the waiter when addresses were found.
     */
    public void queryByHostName(Object waiter){
		try {
			if(getHostByName()){
				synchronized(waiter){
		            Log.i(SDnsCommon.TAG,"SmartDnsRequest.run notify , time="+ System.currentTimeMillis());
		            waiter.notifyAll();
		        }
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
}
