package com.privonix.smartdns;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SmartDatabase {
	/**
	 * Cached address for one host name. flag is a bit set: HTTP_FLAG marks an address returned by
	 * an HTTP lookup, and GETAPI_FLAG marks one returned by the system resolver.
	 */
	public static class DnsIPInfo{
	    public final int HTTP_FLAG = 1;
	    public final int GETAPI_FLAG = 1<<1;
	    public String ip;
	    public long flushTimeMs;
	    public int flag;
	    public String mIsp;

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

	class Rtt{
	    long timeMs;
	    int rtt;
	}

	public class HttpDnsInfo{
	    public HttpDnsInfo(String isp,String srv){
	        mRtts = new HashSet<Rtt>();
	        mIsp = new String(isp);
	        mServerAddr = new String(srv);
	    }
	    HashSet<Rtt> mRtts = null;
	    String mIsp;
	    String mServerAddr;
	}
	private boolean isValidIP(String ip){
        String reg = "((2[0-4]\\d|25[0-5]|[01]?\\d\\d?)\\.){3}(2[0-4]\\d|25[0-5]|[01]?\\d\\d?)";
        return ip.matches(reg);
    }

    /**
     * Maps host name to (IP text -> entry).
     */
    public HashMap<String,HashMap<String,DnsIPInfo>> mName2IPSet;

    /**
     * mDnsSrvInfos maps server to info, and mIsp2Server maps ISP to a server set. InsertHttpDnsSrv
     * and removeHttpDnsSrv update both together.
     */
    public HashMap<String,HttpDnsInfo> mDnsSrvInfos;
    public HashMap<String,HashSet<String>> mIsp2Server;


    public SmartDatabase(){
        mName2IPSet = new HashMap<String, HashMap<String, DnsIPInfo>>();
        mDnsSrvInfos = new HashMap<String,HttpDnsInfo>();
        mIsp2Server = new HashMap<String,HashSet<String>>();
    }

    /**
     * Returns null when the name was never inserted, and an empty list when every entry has
     * expired. Expired entries are dropped as a side effect of reading.
     */
    public synchronized ArrayList<DnsIPInfo> getIPInfo(String name){
        ArrayList<DnsIPInfo> ret = null;
        HashMap<String,DnsIPInfo> DnsIPMap = mName2IPSet.get(name);
        Set<String> keySet = null;
        if(DnsIPMap != null && (keySet = DnsIPMap.keySet()) != null){
            ArrayList<String> toRemove = new ArrayList<String>();
            ret = new ArrayList<DnsIPInfo>();
            long now = System.currentTimeMillis();
            for(String key : keySet){
                DnsIPInfo ipInfo = DnsIPMap.get(key);
                // An entry expires once it is older than the limit. For example, with a 60000 ms
                // limit an entry flushed at t is served until t+60000.
                if(now - ipInfo.flushTimeMs > SDnsCommon.MaxDnsCacheExpireTimeMs.get()){
                    toRemove.add(key);
                }else{
                    ret.add(new DnsIPInfo(ipInfo));
                }
            }

            // Removal waits until after the loop because removing during the keySet iteration
            // would throw ConcurrentModificationException.
            for(String host:toRemove){
                DnsIPMap.remove(host);
            }
        }
        return ret;
    }

    public synchronized void clearCache(String host){
        if(host == null){
            return;
        }
        mName2IPSet.remove(host);
    }

    public ArrayList<String> toIPArray(ArrayList<DnsIPInfo> ipInfos){
        ArrayList<String> ret  = null;
        if(ipInfos != null){
            ret = new ArrayList<String>();
            for(DnsIPInfo ipInfo:ipInfos){
                String ip = new String(ipInfo.ip);
                ret.add(ip);
            }
        }
        return ret;
    }

    /**
     * Returns how many list items are valid IPv4 text. Refreshed and new entries both count, and a
     * repeated item counts each time. The map for the name is created before validation, so a list
     * with no valid IP leaves an empty map, and getIPInfo then returns an empty list instead of
     * null.
     */
    public synchronized int InsertIPs(String name,ArrayList<String> IPList,boolean bHttp,String isp){
        int ret = 0;
        HashMap<String,DnsIPInfo> DnsIPMap = mName2IPSet.get(name);
        if(DnsIPMap == null){
            DnsIPMap = new HashMap<String,DnsIPInfo>();
            mName2IPSet.put(name, DnsIPMap);
        }

        for(String ip:IPList){
            if(isValidIP(ip)){
                DnsIPInfo ipInfo = DnsIPMap.get(ip);
                // A known address keeps its first isp. Only its time and flags change.
                if(ipInfo != null){
                    ipInfo.flushTimeMs = System.currentTimeMillis();
                    ipInfo.setHttpFlag(bHttp);
                }
                else{
                    ipInfo = new DnsIPInfo(ip,System.currentTimeMillis(),bHttp,isp);
                    DnsIPMap.put(ip,ipInfo);
                }
                ret++;
            }
        }
        return ret;
    }

    /**
     * Validates first, so an invalid ip never creates an empty map for the name.
     */
    public synchronized int InsertIPs(String name,String ip,boolean bHttp,String isp){
        if(!isValidIP(ip)) {
            return 0;
        }

        HashMap<String,DnsIPInfo> DnsIPMap = mName2IPSet.get(name);
        if(DnsIPMap == null){
            DnsIPMap = new HashMap<String,DnsIPInfo>();
            mName2IPSet.put(name, DnsIPMap);
        }

        DnsIPInfo ipInfo = DnsIPMap.get(ip);
        if(ipInfo != null){
            ipInfo.flushTimeMs = System.currentTimeMillis();
            ipInfo.setHttpFlag(bHttp);
        }
        else{
            ipInfo = new DnsIPInfo(ip,System.currentTimeMillis(),bHttp,isp);
            DnsIPMap.put(ip,ipInfo);
        }
        int ret = 1;
        return ret;
    }

    /**
     * Re-adding a server replaces its HttpDnsInfo. Its Rtt set starts empty again and its ISP
     * becomes the latest one given.
     */
    public synchronized void InsertHttpDnsSrv(ArrayList<String> dnsSrv,String isp){
        if(dnsSrv.size() == 0){
            return;
        }
        HashSet<String> srvSet = mIsp2Server.get(isp);
        if(srvSet == null){
            srvSet = new HashSet<String>();
            mIsp2Server.put(isp, srvSet);
        }

        for(String dns:dnsSrv){
            mDnsSrvInfos.put(dns, new HttpDnsInfo(isp, dns));
            srvSet.add(dns);
        }
    }

    public synchronized void removeHttpDnsSrv(ArrayList<String> dnsSrv){
        for(String dns:dnsSrv){
            HttpDnsInfo info = mDnsSrvInfos.get(dns);
            HashSet<String> srvSet = mIsp2Server.get(info.mIsp);
            if(srvSet != null){
                srvSet.remove(dns);
            }
            mDnsSrvInfos.remove(dns);
        }
    }

    // Shuffled copy of the servers for the ISP, or null when there are none
    private List<String> getRamdonList(String isp){
    	List<String> ret = null;
    	HashSet<String> srvSet = mIsp2Server.get(isp);
    	if(srvSet != null && srvSet.size() > 0){
    		ret = new ArrayList<String>(srvSet);
    		Collections.shuffle(ret);
    	}
    	return ret;
    }

    /**
     * Takes one random server per ISP in a fixed ISP order, then a second per ISP. The list holds
     * at most eight entries and covers every ISP before repeating one.
     */
    private ArrayList<String> _getDefaultHttpDns() {
    	ArrayList<String> ret = new ArrayList<String>();
    	List<String> ctlList = getRamdonList("ISP_DianXin");
    	List<String> cncList = getRamdonList("ISP_LianTong");
    	List<String> cmcList = getRamdonList("ISP_YiDong");
    	List<String> eduList = getRamdonList("ISP_JiaoYuWang");
    	if(ctlList.size() > 0){
    		ret.add(ctlList.get(0));
    	}
    	if(cncList.size() > 0){
    		ret.add(cncList.get(0));
    	}
    	if(cmcList.size() > 0){
    		ret.add(cmcList.get(0));
    	}
    	if(eduList.size() > 0){
    		ret.add(eduList.get(0));
    	}
    	if(ctlList.size() > 1){
    		ret.add(ctlList.get(1));
    	}
    	if(cncList.size() > 1){
    		ret.add(cncList.get(1));
    	}
    	if(cmcList.size() > 1){
    		ret.add(cmcList.get(1));
    	}
    	if(eduList.size() > 1){
    		ret.add(eduList.get(1));
    	}
    	return ret;
    }

    /**
     * Picks one random server from each ISP other than isp.
     */
    private ArrayList<String> _getOnceSrvExcepte(String isp){
    	ArrayList<String> ret = new ArrayList<String>();
    	List<String> ctlList = getRamdonList("ISP_DianXin");
    	List<String> cncList = getRamdonList("ISP_LianTong");
    	List<String> cmcList = getRamdonList("ISP_YiDong");
    	List<String> eduList = getRamdonList("ISP_JiaoYuWang");
    	if(isp != "ISP_DianXin" && ctlList.size() > 0){
    		ret.add(ctlList.get(0));
    	}
    	if(isp != "ISP_LianTong" && cncList.size() > 0){
    		ret.add(cncList.get(0));
    	}
    	if(isp != "ISP_YiDong"&& cmcList.size() > 0){
    		ret.add(cmcList.get(0));
    	}
    	if(isp != "ISP_JiaoYuWang" && eduList.size() > 0){
    		ret.add(eduList.get(0));
    	}

    	return ret;
    }

    /**
     * All same-ISP servers in random order come first, then one from each other ISP. With no
     * same-ISP server the result is the default mix.
     */
    public synchronized ArrayList<String> getBestHttpDns(String isp){
        if(isp == "ISP_UNKNWON"){
            return _getDefaultHttpDns();
        }

        List<String> sameIspList = getRamdonList(isp);
        if(sameIspList == null || sameIspList.size() == 0){
        	return _getDefaultHttpDns();
        }

        ArrayList<String> ret = new ArrayList<String>();
        ret.addAll(sameIspList);

        ret.addAll(_getOnceSrvExcepte(isp));
        return ret;
    }

    public synchronized ArrayList<String> getDefaultHttpDns(){
        return _getDefaultHttpDns();
    }

    /**
     * Returns null when the ISP has no servers, because getRamdonList returns null for an empty
     * set as well.
     */
    public synchronized ArrayList<String> getHttpDnsSrvWithSameIsp(String isp){
        ArrayList<String> ret = null;
        List<String> sameIspList = getRamdonList(isp);
        if(sameIspList != null){
        	ret = new ArrayList<String>();
        	ret.addAll(sameIspList);
        }

        return ret;
    }

    public synchronized ArrayList<String>getOnceSrvExcepte(String isp){
    	ArrayList<String> ret = new ArrayList<String>();
    	ret.addAll(_getOnceSrvExcepte(isp));
        return ret;
    }
}
