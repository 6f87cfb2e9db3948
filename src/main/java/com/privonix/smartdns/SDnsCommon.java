/*
 * Shared constants and small value types for the resolver: result and path labels handed to the
 * stats recorder, ISP and area labels, RTT defaults and protocol codes, plus a network descriptor
 * and an RTT sample. NetworkHPInfo decides when two network snapshots count as the same network,
 * and it can round-trip itself through a Marshallable byte buffer. getBytes and the byte-array
 * constructor must keep the same field order. The UUID and cache-expiry values are mutable atomics
 * that any thread may read or replace.
 */
package com.privonix.smartdns;

import android.util.Base64;

import com.privonix.smartdns.util.HttpUtil;
import com.privonix.smartdns.util.Marshallable;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public class SDnsCommon {

    public static String TAG = "smartdns";
    
    /**
     * Holds the Base64 form of the client UUID; it starts as the encoding of "unknown", and
     * Base64.DEFAULT ends that text with a line break.
     */
    public static AtomicReference<String> mUUid = new AtomicReference(Base64.encodeToString("unknown".getBytes(), Base64.DEFAULT));

    public static final String RES_SUCCESS 		= "res_success";
    public static final String RES_FAIL 		= "res_fail";
    public static final String UNRES_TIMEOUT 	= "unres_timeout";		// request timeout
    public static final String CDN_SUCCESS 		= "cdn_success";
    public static final String CDN_FAIL 		= "cdn_fail";
    public static final String CDN_TIMEOUT 		= "cdn_timeout";
    public static final String UNKNOWN_ERROR 	= "unknow_error";
    
    public static final String RES_LOC_CACHE 	= "res_local_cache";	// get ip from cache
    public static final String RES_PATH_HTTP 	= "res_http";			// normal
    public static final String RES_PATH_GETAPI 	= "res_getApi";
    public static final String RES_PATH_CDN     = "res_cdn"; 	    	// cdn
    public static final String RES_PATH_CDN_WANGSU     = "res_cdn_ws"; 	    	// cdn
    public static final String RES_PATH_CDN_KUAIWANG     = "res_cdn_kw"; 	    	// cdn
    public static final String RES_PATH_UNKNOW  = "resp_unkown"; 	// unknown	
    
    public static final String ISP_UNKNOWN 		= "ISP_UNKNWON";		// isp
    public static final String ISP_CTL 			= "ISP_DianXin";
    public static final String ISP_CNC 			= "ISP_LianTong";
    public static final String ISP_CMC 			= "ISP_YiDong";
    public static final String ISP_EDU 			= "ISP_JiaoYuWang";
    
    public static final String AREA_UNKNOWN 	= "AREA_UNKNOWN";
    
    public static final String KUNKNOWN 		= "UNKNOWN";
    public static final String KGETHOSTBYNAME 	= "kGetHostbyName";		// request
    
    
    /**
     * How long a cached answer is served when its host has no expire time of its own.
     */
    public static AtomicLong MaxDnsCacheExpireTimeMs = new AtomicLong(60 * 1000L);

    /**
     * Passes url and params to HttpUtil with null as the third argument and returns its result
     * string unchanged.
     */
    public static String getHttpURLConnectionResult(String url, String params) {
        return HttpUtil.getHttpURLConnectionResult(url, params, null);
    }

    /**
     * getByName records this as the network cost of a lookup that timed out with no answer.
     */
    public static final long RTT_UNREACHABLE = 5000L;
    public static final long RTT_INIT        = 1000L;
    
    public static final int PROTO_HTTP          = 1;
    public static final int PROTO_UDP           = 2;
    public static final int PROTO_ISPDNS        = 3;
    
    /**
     * Snapshot of the active network: a name, an ISP label and an integer type that starts at 1
     * when not given; the no-arg form fills in the unknown ISP and name labels.
     */
    public static class NetworkHPInfo {
    	public String mName;
    	public String mIsp;
    	public int    mNetType = 1;
        public NetworkHPInfo () { mIsp = SDnsCommon.ISP_UNKNOWN; mName=SDnsCommon.KUNKNOWN; }
        public NetworkHPInfo (String netname, int netType, String ispName) { mName=netname; mNetType=netType; mIsp=ispName; }
        
        @Override
        public boolean equals (Object obj){
        	if(this == obj)  
        		return true;
        	if(obj==null || (this.getClass() != obj.getClass()) )  
        		return false;
        	NetworkHPInfo info = (NetworkHPInfo)obj;
        	if( this.mNetType != info.mNetType ) {
        		return false;
        	}
        	// wifi networks compare by name, mobile networks by ISP
        	if( this.mNetType == 2 ) {
        		if( this.mName == null )
        			return this.mName == info.mName ;
        		else
        			return this.mName.equals(info.mName);
        	} else if( this.mNetType == 3 || this.mNetType == 4 || this.mNetType == 5 ) {
        		if( mIsp == null )
        			return this.mIsp == info.mIsp;
        		else
        			return this.mIsp.equals(info.mIsp);
        	}
        	return true;
        }
        
        @Override
        public int hashCode() {
        	// Hashes exactly the fields that equals compares for each type, so equal objects hash
        	// alike; e.g. type 2 with name "a" gives 2 + 97 = 99, while types outside 2..5 hash to
        	// the type alone.
        	int ret = this.mNetType;
        	if( this.mNetType == 2 && this.mName != null ) {
        		ret += this.mName.hashCode();
        	} else if( this.mNetType == 3 || this.mNetType == 4 || this.mNetType == 5 ) {
        		 if( this.mIsp != null ) 
        			ret += this.mIsp.hashCode();
        	}
        	return ret;
        }
        @Override
        public String toString() {
        	String ret = "{";
        	ret += "mname:" + ( mName == null ? "null" : mName );
        	ret += " misp:" + ( mIsp == null ? "null" : mIsp );
        	ret += " nettype:" + mNetType;
        	ret += "}";
        	return ret;
        }
        /**
         * Writes name, ISP, then type; the byte-array constructor pops them in this same order.
         */
        public byte[] getBytes() {
        	Marshallable m = new Marshallable(true);
        	m.pushString16(mName);
        	m.pushString16(mIsp);
        	m.pushInt(mNetType);
        	return m.marshall();
        }
        /**
         * Null input leaves both strings null and the type at 1; a decode failure is printed and
         * keeps whatever fields were popped before it.
         */
        public NetworkHPInfo(byte[] info) {
        	if( info == null ) return;
        	try{
        		final Marshallable m = new Marshallable(false);
        		m.unmarshall(info);
        		this.mName = m.popString16();
        		this.mIsp  = m.popString16();
        		this.mNetType = m.popInt();
        	}catch(Exception e) {
        		e.printStackTrace();
        	}
        }
    }
    
    /**
     * One RTT sample, stamped with the wall-clock time at construction.
     */
    public static class Rtt {
        public long mRtt   ;
        public long mTimeMs = System.currentTimeMillis();
        public Rtt(long rtt){ mRtt=rtt; }
    }
}
