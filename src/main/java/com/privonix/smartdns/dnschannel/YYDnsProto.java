/*
 * JSON models for the YY DNS exchange. UDPRequest serializes a sequence id and a host list, and
 * YYDnsResponse parses a reply into per-host YYDnsResult objects. Each YYDnsResult parses its
 * per-ISP YYDnsIspDataEntry lists, and each of those parses its YYDnsDataEntry records.
 */
package com.privonix.smartdns.dnschannel;

import android.util.Log;

import com.privonix.smartdns.SDnsCommon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YYDnsProto {
	/**
	 * UDP请求封装
	 * 
	 * 入参:请求的流水号，以及请求的域名
	 * 输出:请求的协议体
	 */
	public static class UDPRequest
	{
		public  long  mSeqId;
		public  ArrayList<String> mDnsArray = new ArrayList<String>();
		
		public  UDPRequest(long seqId, ArrayList<String> dnsArray)
		{
			mSeqId = seqId;
			mDnsArray = dnsArray;
		}
		
		/**
		 * Always writes seq_id but writes dns_name only for a nonempty list, so seq 7 with no
		 * names gives {"seq_id":7}. Returns null if the JSON library throws, and getBytes uses the
		 * platform default charset.
		 */
		public byte[] Serialize()
		{
			JSONObject json_obj = new JSONObject();
			try 
			{
				json_obj.put("seq_id", mSeqId);
				if (mDnsArray.size() > 0)
				{	
					JSONArray  jArray = new JSONArray();
					for (String dns : mDnsArray)
						jArray.put(dns);
					json_obj.put("dns_name", jArray);
				}
				return json_obj.toString().getBytes();
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
			return null;
		}	
	}
	
	/**
	 * YYDns域名解析返回结果
	 * 成功后，会生成多个解析结果，所以在这里对每个结果生成实体
	 */
	public static class YYDnsDataEntry
	{
		public int mReqType = 0;
		public String mIp = null;
		public long ttl =0;
		public int weight = 0;
		
		/**
		 * All four keys are required. A missing or mistyped one throws JSONException, which aborts
		 * the whole YYDnsResponse.parse.
		 */
		public void parse(JSONObject jobj)throws JSONException
		{
			mReqType = jobj.getInt("rtype");
			mIp = jobj.getString("data");
			ttl = jobj.getLong("ttl");
			weight = jobj.getInt("weight");			
		}
	}
	
	public static class YYDnsIspDataEntry
	{
		public ArrayList<YYDnsDataEntry> mdatas = new ArrayList<YYDnsDataEntry>();
		
		public void parse(JSONArray  jArray)throws JSONException
		{
			// Records are appended in array order, so an empty array leaves mdatas empty.
			for(int i = 0 ; i < jArray.length(); i++)
			{
				YYDnsDataEntry  entry = new YYDnsDataEntry();
				JSONObject  jobj = jArray.getJSONObject(i);
				entry.parse(jobj);
				mdatas.add(entry);
			}
		}
	}
	
	public static class YYDnsResult{
		public  int mStatus;
		public  HashMap<String, YYDnsIspDataEntry> mIsp2Datas;
		
		public YYDnsResult()
		{
			mStatus = 0;
			mIsp2Datas = new HashMap<String,YYDnsIspDataEntry>();
		}
		
		public void parse(JSONObject jobj)throws JSONException
		{
			mStatus  = jobj.getInt("status");
			JSONObject data = jobj.getJSONObject("data");
			String key = null;
			JSONArray dataArray = null;
			// Each key of "data" becomes an ISP entry, so an empty object yields an empty map with
			// only the status set.
			Iterator<String> it = data.keys();
			while(it.hasNext())
			{
				key = it.next();
				dataArray = data.getJSONArray(key);
				YYDnsIspDataEntry ispDataEntry = new YYDnsIspDataEntry();
				ispDataEntry.parse(dataArray);
				mIsp2Datas.put(key, ispDataEntry);
			}
		}
	}
	/**
	 * 
	 *  为了解析多个并发的返回情况，所以用一个流水号，关联所有请求发送的域名个数
	 *  并且记录每个域名的解析结果
	 */
	public static class YYDnsResponse
	{
		public  long mSeqId = -1;
		public  int mStatus;
		public  String muser_ip = null;
		public 	String muser_isp = null;
		public  HashMap<String, YYDnsResult> mDns2Results = new HashMap<String,YYDnsResult>();	
	
		/**
		 * 返回的解析协议是:
		 * {"seq_id":流水号,"status":0,"user_ip":"请求的IP","user_isp":"请求运营商","result_set":{"域名":{yydnsres},...}}
		 * 其中YYDnsRes为该域名解析的结果
		 *   {"status":"该域名的解析状态","data":{"edu":"edu相关":[{"rtype":"解析CNAME的类型","data":"解析结果","ttl":"缓存的时间","weight":"权重"}],...}
		 *   其中edu和通通代表某一个运营商情况，对应的value是该运营商的所有ip集合
		 */
		
		public boolean parse(String strProto)
		{
			try{
				JSONObject resp = new JSONObject(strProto);
				mSeqId = resp.getLong("seq_id");
				mStatus = resp.getInt("status");
				muser_ip = resp.getString("user_ip");
				muser_isp = resp.getString("user_isp");
				
				String key  = null;
				JSONObject _jobj = null;
				JSONObject result_setObj = resp.getJSONObject("result_set");
				Iterator<String> it = result_setObj.keys();
				while(it.hasNext())
				{
					key = it.next();
					_jobj = result_setObj.getJSONObject(key);
					YYDnsResult dnsResult = new YYDnsResult();
					dnsResult.parse(_jobj);
					mDns2Results.put(key, dnsResult);
				}
			}
			catch(JSONException  json_ex)
			{
				Log.i(SDnsCommon.TAG, "YYDnsResponse parse error!!, json exception=" + json_ex.toString());
				json_ex.printStackTrace();
				return false;
			}
			catch(Exception ex)
			{
				Log.i(SDnsCommon.TAG, "YYDnsResponse parse error!!, exception=" + ex.toString());
				ex.printStackTrace();
				return false;
			}
			return true;
		}
	}
}
