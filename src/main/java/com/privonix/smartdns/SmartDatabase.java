/*
 * Holds the in-memory DNS state shared by the resolver: resolved addresses per host name, the HTTP
 * DNS servers known per ISP, and the user's WAN IP. The insert methods check for IPv4 text, then
 * either refresh an existing entry's flush time or add a new DnsIPInfo, and getIPInfo reads
 * entries back while pruning those past their expiry. Servers are kept in two maps, server to
 * HttpDnsInfo and ISP to server set, which InsertHttpDnsSrv and removeHttpDnsSrv keep in step, and
 * the selection methods build shuffled lists from them. The public instance methods that touch the
 * maps are synchronized, and the private selection helpers rely on their synchronized callers for
 * that lock.
 */
package com.privonix.smartdns;

import com.privonix.smartdns.cache.DnsIPInfo;
import com.privonix.smartdns.cache.SDnsCacheMgr;
import com.privonix.smartdns.dnschannel.YYDnsProto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SmartDatabase {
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
	public static boolean isValidIP(String ip){
        String reg = "((2[0-4]\\d|25[0-5]|[01]?\\d\\d?)\\.){3}(2[0-4]\\d|25[0-5]|[01]?\\d\\d?)";
        return ip.matches(reg);
    }

    /**
     * Host name to a map keyed by IP text, so each address appears at most once per host.
     */
    public HashMap<String,HashMap<String,DnsIPInfo>> mName2IPSet;

    /**
     * Server address to its HttpDnsInfo; each key is also held in the mIsp2Server set named by
     * that info's mIsp.
     */
    public HashMap<String,HttpDnsInfo> mDnsSrvInfos;
    public HashMap<String,HashSet<String>> mIsp2Server;


    public SmartDatabase(){
        mName2IPSet = new HashMap<String, HashMap<String, DnsIPInfo>>();
        mDnsSrvInfos = new HashMap<String,HttpDnsInfo>();
        mIsp2Server = new HashMap<String,HashSet<String>>();
    }

    /**
     * Returns null when the name was never inserted or when every entry has expired. Expired
     * entries are dropped as a side effect of reading.
     */
    public synchronized ArrayList<DnsIPInfo> getIPInfo(String name){
        ArrayList<DnsIPInfo> ret = null;
        HashMap<String,DnsIPInfo> DnsIPMap = mName2IPSet.get(name);
        Set<String> keySet = null;
        if(DnsIPMap != null && (keySet = DnsIPMap.keySet()) != null){
            ArrayList<String> toRemove = new ArrayList<String>();
            ret = new ArrayList<DnsIPInfo>();
            long now = System.currentTimeMillis();
            long limit = SDnsCacheMgr.getDnsCacheExpireTimeMs(name);
            for(String key : keySet){
                DnsIPInfo ipInfo = DnsIPMap.get(key);
                // An entry expires once it is older than the limit, the host's expire time or
                // else the global one, cut short by a smaller TTL from the answer. For example,
                // with a 60000 ms limit an entry flushed at t is served until t+60000.
                long entryLimit = (ipInfo.ttlMs > 0 && ipInfo.ttlMs < limit) ? ipInfo.ttlMs : limit;
                if(now - ipInfo.flushTimeMs > entryLimit){
                    toRemove.add(key);
                }else{
                    ret.add(new DnsIPInfo(ipInfo));
                }
            }

            // Removal waits until the loop ends, because removing from a HashMap while iterating
            // its key set throws ConcurrentModificationException.
            for(String host:toRemove){
                DnsIPMap.remove(host);
            }
            if(ret.isEmpty()){
                ret = null;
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

    /**
     * Keeps the input order and maps null to null; an empty list gives an empty list.
     */
    public static ArrayList<String> toIPArray(ArrayList<DnsIPInfo> ipInfos){
        ArrayList<String> ret  = null;
        if(ipInfos != null){
            ret = new ArrayList<String>();
            for(DnsIPInfo ipInfo:ipInfos){
                ret.add(ipInfo.ip);
            }
        }
        return ret;
    }

    /**
     * Returns how many list items are valid IPv4 text. Refreshed and new entries both count, and a
     * repeated item counts each time. The map for the name is created before validation, so a list
     * with no valid IP leaves an empty map, for which getIPInfo returns null.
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
                // A repeated address keeps its original ISP: only the flush time and the HTTP flag
                // change, so its expiry window restarts from now.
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
     * Unlike the list form, the address is checked before the host map is created, so invalid text
     * leaves no empty map behind. Returns 1 for both a refresh and a new entry, and 0 for invalid
     * text.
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
        return 1;
    }

    /**
     * Stores each valid address of ip2TTLMs with its TTL (ms) under the given flag bits (see
     * DnsIPInfo); returns how many were stored.
     */
    public synchronized int InsertIPs(String name,HashMap<String,Integer> ip2TTLMs,int flag){
        int ret = 0;
        for(Map.Entry<String,Integer> entry:ip2TTLMs.entrySet()){
            HashMap<String,DnsIPInfo> DnsIPMap = mName2IPSet.get(name);
            // The old flag is read before the insert, so the stored flag becomes the old bits ORed
            // with the new ones: with 0x1 already stored and flag 0x2 the entry ends as 0x3, while
            // a new entry gets just flag.
            DnsIPInfo known = (DnsIPMap == null) ? null : DnsIPMap.get(entry.getKey());
            int knownFlag = (known == null) ? 0 : known.flag;
            if(InsertIPs(name, entry.getKey(), true, SDnsCommon.ISP_UNKNOWN) > 0){
                // The insert succeeded, so both the host map and this entry exist here.
                DnsIPInfo ipInfo = mName2IPSet.get(name).get(entry.getKey());
                ipInfo.flag = knownFlag | flag;
                // Replaces any earlier TTL; getIPInfo uses it only when it is positive and below
                // the host's expire limit.
                ipInfo.ttlMs = entry.getValue();
                ret++;
            }
        }
        return ret;
    }

    /**
     * Stores the addresses of every host whose result status is 0, each with its TTL and the ISP
     * it was given for. Returns the number stored, or -1 when none was.
     */
    public synchronized int insertYYResult(YYDnsProto.YYDnsResponse response){
        int ret = 0;
        for(Map.Entry<String,YYDnsProto.YYDnsResult> result:response.mDns2Results.entrySet()){
            // A host whose status is non-zero is skipped whole, with none of its ISP data stored.
            if(result.getValue().mStatus != 0){
                continue;
            }
            for(Map.Entry<String,YYDnsProto.YYDnsIspDataEntry> isp:result.getValue().mIsp2Datas.entrySet()){
                for(YYDnsProto.YYDnsDataEntry data:isp.getValue().mdatas){
                    if(InsertIPs(result.getKey(), data.mIp, true, isp.getKey()) > 0){
                        // The answer's TTL is in seconds; multiplying by 1000L works in long
                        // arithmetic, so 300 becomes 300000 ms. When one address is listed under
                        // two ISPs, the entry keeps the first ISP but takes the TTL of the last
                        // listing.
                        mName2IPSet.get(result.getKey()).get(data.mIp).ttlMs = data.ttl * 1000L;
                        ret++;
                    }
                }
            }
        }
        return ret > 0 ? ret : -1;
    }

    /**
     * Only stored and returned here, always under the instance lock.
     */
    private String mUserWanIP = null;

    public synchronized void setUserWanIP(String ip){
        mUserWanIP = ip;
    }

    public synchronized String getUserWanIP(){
        return mUserWanIP;
    }

    /**
     * Re-adding a server replaces its HttpDnsInfo. Its Rtt set starts empty again and its ISP
     * becomes the latest one given, leaving the set of its old ISP.
     */
    public synchronized void InsertHttpDnsSrv(ArrayList<String> dnsSrv,String isp){
        // Returns before touching mIsp2Server, so an empty list creates no ISP set.
        if(dnsSrv.size() == 0){
            return;
        }
        HashSet<String> srvSet = mIsp2Server.get(isp);
        if(srvSet == null){
            srvSet = new HashSet<String>();
            mIsp2Server.put(isp, srvSet);
        }

        for(String dns:dnsSrv){
            HttpDnsInfo old = mDnsSrvInfos.put(dns, new HttpDnsInfo(isp, dns));
            // When a server moves to another ISP, it is taken out of the old set. That set exists
            // because every stored server was added to the set of its ISP, and removeHttpDnsSrv
            // drops both records together.
            if(old != null && !old.mIsp.equals(isp)){
                mIsp2Server.get(old.mIsp).remove(dns);
            }
            // A server re-added under the same ISP is already in the set, which ignores the
            // duplicate.
            srvSet.add(dns);
        }
    }

    public synchronized void removeHttpDnsSrv(ArrayList<String> dnsSrv){
        for(String dns:dnsSrv){
            HttpDnsInfo info = mDnsSrvInfos.get(dns);
            if(info == null){
                continue;
            }
            // An emptied set stays in mIsp2Server; getRamdonList treats it as having no servers.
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
    		// A fresh list is built on each call, so shuffling leaves the stored set alone and
    		// callers taking index 0 get a random server.
    		ret = new ArrayList<String>(srvSet);
    		Collections.shuffle(ret);
    	}
    	return ret;
    }

    /**
     * Builds up to eight servers. First it takes one random server from each ISP in the order CTL,
     * CNC, CMC, EDU, then a second from each ISP that has two or more. With three CTL servers, one
     * CNC server and none for the others, the result is [ctl1, cnc1, ctl2]. The list is empty,
     * never null, when no ISP has servers.
     */
    private ArrayList<String> _getDefaultHttpDns() {
    	ArrayList<String> ret = new ArrayList<String>();
    	List<String> ctlList = getRamdonList(SDnsCommon.ISP_CTL);
    	List<String> cncList = getRamdonList(SDnsCommon.ISP_CNC);
    	List<String> cmcList = getRamdonList(SDnsCommon.ISP_CMC);
    	List<String> eduList = getRamdonList(SDnsCommon.ISP_EDU);
    	if(ctlList != null){
    		ret.add(ctlList.get(0));
    	}
    	if(cncList != null){
    		ret.add(cncList.get(0));
    	}
    	if(cmcList != null){
    		ret.add(cmcList.get(0));
    	}
    	if(eduList != null){
    		ret.add(eduList.get(0));
    	}
    	if(ctlList != null && ctlList.size() > 1){
    		ret.add(ctlList.get(1));
    	}
    	if(cncList != null && cncList.size() > 1){
    		ret.add(cncList.get(1));
    	}
    	if(cmcList != null && cmcList.size() > 1){
    		ret.add(cmcList.get(1));
    	}
    	if(eduList != null && eduList.size() > 1){
    		ret.add(eduList.get(1));
    	}
    	return ret;
    }

    /**
     * Takes one random server from each of the four ISPs other than isp; an isp outside the four,
     * such as ISP_UNKNOWN, excludes none. Each call shuffles anew, so the picks vary between
     * calls.
     */
    private ArrayList<String> _getOnceSrvExcepte(String isp){
    	ArrayList<String> ret = new ArrayList<String>();
    	List<String> ctlList = getRamdonList(SDnsCommon.ISP_CTL);
    	List<String> cncList = getRamdonList(SDnsCommon.ISP_CNC);
    	List<String> cmcList = getRamdonList(SDnsCommon.ISP_CMC);
    	List<String> eduList = getRamdonList(SDnsCommon.ISP_EDU);
    	if(!SDnsCommon.ISP_CTL.equals(isp) && ctlList != null){
    		ret.add(ctlList.get(0));
    	}
    	if(!SDnsCommon.ISP_CNC.equals(isp) && cncList != null){
    		ret.add(cncList.get(0));
    	}
    	if(!SDnsCommon.ISP_CMC.equals(isp) && cmcList != null){
    		ret.add(cmcList.get(0));
    	}
    	if(!SDnsCommon.ISP_EDU.equals(isp) && eduList != null){
    		ret.add(eduList.get(0));
    	}

    	return ret;
    }

    /**
     * Returns every server of the given ISP in random order, followed by one from each other ISP.
     * When the ISP is unknown or has no servers, it falls back to the default mix. The result is
     * never null, though it may be empty.
     */
    public synchronized ArrayList<String> getBestHttpDns(String isp){
        if(SDnsCommon.ISP_UNKNOWN.equals(isp)){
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
     * Unlike the other selectors, this returns null rather than an empty list when the ISP has no
     * servers.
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

    /**
     * Public form of _getOnceSrvExcepte, taking the instance lock the helper needs while it reads
     * mIsp2Server.
     */
    public synchronized ArrayList<String>getOnceSrvExcepte(String isp){
    	ArrayList<String> ret = new ArrayList<String>();
    	ret.addAll(_getOnceSrvExcepte(isp));
        return ret;
    }
}
