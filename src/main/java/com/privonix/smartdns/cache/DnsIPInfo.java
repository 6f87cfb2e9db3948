package com.privonix.smartdns.cache;

/**
 * Cached address for one host name. flag is a bit set: HTTP_FLAG marks an address returned by
 * an HTTP lookup, and GETAPI_FLAG marks one returned by the system resolver; KUAIWANG_FLAG and
 * WANGSU_FLAG mark addresses from those CDN vendors' HTTP DNS. ttlMs is the answer's TTL, 0 when
 * it gave none.
 */
public class DnsIPInfo{
    public static final int HTTP_FLAG = 1;
    public static final int GETAPI_FLAG = 1<<1;
    public static final int KUAIWANG_FLAG = 1<<2;
    public static final int WANGSU_FLAG = 1<<3;
    public String ip;
    public long flushTimeMs;
    public int flag;
    public String mIsp;
    public long ttlMs;

    public DnsIPInfo(String strIp,long ftime,boolean http,String isp){
        ip = new String(strIp);
        flushTimeMs = ftime;
        setHttpFlag(http);
        mIsp = new String(isp);
    }

    /**
     * Copy given to callers of getIPInfo, so their changes to time or flags do not reach the
     * cached entry.
     */
    public DnsIPInfo(DnsIPInfo _right){
        ip = new String(_right.ip);
        flag = _right.flag;
        flushTimeMs = _right.flushTimeMs;
        ttlMs = _right.ttlMs;
        mIsp = new String(_right.mIsp);
    }

    /**
     * Only ever sets bits, so an address reported by both sources keeps both flags. Nothing
     * here clears a flag.
     */
    public void setHttpFlag(boolean http){
        if(http) {
            flag |= HTTP_FLAG;
        }
        else{
            flag |= GETAPI_FLAG;
        }
    }

    public boolean hasHttpFlag(){
        return (flag & HTTP_FLAG) != 0;
    }

    public boolean hasGetAPIFlag(){
        return (flag & GETAPI_FLAG) != 0 ;
    }
}
