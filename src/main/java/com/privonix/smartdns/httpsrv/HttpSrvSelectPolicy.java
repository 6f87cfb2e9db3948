/*
 * Builds HTTP DNS server lists from HttpSrvMgr: for one ISP, its lowest-scored server followed by
 * random others up to a cap; for a request excluding an ISP, the other ISPs' lists merged in turn,
 * one position per round. Both methods log when they take more than 3 ms.
 */
package com.privonix.smartdns.httpsrv;

import android.util.Log;

import com.privonix.smartdns.SDnsCommon;

import java.util.ArrayList;

public class HttpSrvSelectPolicy {
	public HttpSrvMgr mSrvMgr;
	public HttpSrvSelectPolicy(HttpSrvMgr m) {
		mSrvMgr = m;
	}
	/**
	 * Returns null for a null or unknown ISP or a non-positive cap. Otherwise maxScore is the list
	 * size and scorecount is 1.
	 */
	public ArrayList<String> makeSrvListByIsp(String strIsp, int maxScore) {
		long llTime = System.currentTimeMillis();
		ArrayList<String> dnsArrayList = null;
		if (strIsp == null || strIsp.equals(SDnsCommon.ISP_UNKNOWN)  )
			return dnsArrayList;
	
		if( maxScore <= 0 )
			return dnsArrayList;

		dnsArrayList = mSrvMgr.getByScoreAndIsp(maxScore, 1, strIsp);
		long cost = System.currentTimeMillis() - llTime;
		if(cost > 3 ) {
			Log.i(SDnsCommon.TAG, "HttpSrvSelectPolicy.makeSrvListByIsp cost=" + cost +" isp="+strIsp);
		}
		return dnsArrayList;
	}
	
	/*
	 * @eachIspMax each of isp max 
	 */
	public ArrayList<String> makeSrvListExcluIsp(String strIsp, int eachIspMax) {
		long llTime = System.currentTimeMillis();
		ArrayList<String> ispArrayList = new ArrayList<String>();
		
		ArrayList<String> ctlArrayList = new ArrayList<String>();
		// A null strIsp leaves all four lists empty, so the result is an empty list.
		if(strIsp != null && !strIsp.equals(SDnsCommon.ISP_CTL))
			ctlArrayList = makeSrvListByIsp(SDnsCommon.ISP_CTL, eachIspMax);

		ArrayList<String> cncArrayList = new ArrayList<String>();
		if(strIsp != null && !strIsp.equals(SDnsCommon.ISP_CNC))
			cncArrayList = makeSrvListByIsp(SDnsCommon.ISP_CNC, eachIspMax);

		ArrayList<String> cmcArrayList = new ArrayList<String>();
		if(strIsp != null && !strIsp.equals(SDnsCommon.ISP_CMC))
			cmcArrayList = makeSrvListByIsp(SDnsCommon.ISP_CMC, eachIspMax);

		ArrayList<String> eduArrayList = new ArrayList<String>();
		if(strIsp != null && !strIsp.equals(SDnsCommon.ISP_EDU))
			eduArrayList = makeSrvListByIsp(SDnsCommon.ISP_EDU, eachIspMax);

		// Interleaves by position in CTL, CNC, CMC, EDU order. Excluding the CTL key with
		// eachIspMax 2 and the defaults gives cnc[0], cmc[0], edu[0], cnc[1], cmc[1]. The null
		// checks cover makeSrvListByIsp returning null.
		for (int i = 0; i < eachIspMax; i++) {
			if (ctlArrayList != null && ctlArrayList.size() > i)
				ispArrayList.add(ctlArrayList.get(i));
			if (cncArrayList != null && cncArrayList.size() > i)
				ispArrayList.add(cncArrayList.get(i));

			if (cmcArrayList != null && cmcArrayList.size() > i)
				ispArrayList.add(cmcArrayList.get(i));
			if(eduArrayList != null && eduArrayList.size() > i)
				ispArrayList.add(eduArrayList.get(i));
		}
		
		long cost = System.currentTimeMillis() - llTime;
		if(cost > 3 ) {
			Log.i(SDnsCommon.TAG, "HttpSrvSelectPolicy.makeSrvListExcluIsp cost=" + cost);
		}
		
		return ispArrayList;
	}
	
	
}
