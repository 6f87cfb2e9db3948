/*
 * Keeps one RTT score calculator per network for a server address and persists their scores.
 * addRtt creates a calculator the first time a network is seen, and getScore reads it, falling
 * back to RTT_INIT. storeInfo writes an entry count followed by pairs of network bytes and a
 * 64-bit score, and restore reads that layout back through setScore. Map access happens under the
 * instance lock, but addRtt updates the calculator outside it.
 */
package com.privonix.smartdns.httpsrv;

import android.util.Log;

import com.privonix.smartdns.SDnsCommon;
import com.privonix.smartdns.score.IScoreCalulator;
import com.privonix.smartdns.score.RttScoreCalulator;
import com.privonix.smartdns.util.Marshallable;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class HttpSrvInfo {
	public HashMap<SDnsCommon.NetworkHPInfo,IScoreCalulator> mNetworkHPInfoScoreMap = null;
	public String mIsp;
	public String mServerAddr;
	
	public HttpSrvInfo(String isp, String http) {
		mNetworkHPInfoScoreMap = new HashMap<SDnsCommon.NetworkHPInfo,IScoreCalulator>();
		// Both arguments must be non-null; new String throws NullPointerException otherwise.
		mIsp = new String(isp);
		mServerAddr = new String(http);
	}
	
	public void addRtt(SDnsCommon.NetworkHPInfo networkInfo,SDnsCommon.Rtt rtt) {
		IScoreCalulator scoreCaltor = null;
		synchronized(this) {
			scoreCaltor = mNetworkHPInfoScoreMap.get(networkInfo);
			if(scoreCaltor == null) {
				scoreCaltor = new RttScoreCalulator();
				mNetworkHPInfoScoreMap.put(networkInfo, scoreCaltor);
			}
		}

		// Runs outside the lock, so concurrent calls for one network can reach the same calculator
		// together.
		scoreCaltor.addRtt(rtt);
	}
	
	public long getScore(SDnsCommon.NetworkHPInfo networkInfo) {
		IScoreCalulator scoreCaltor = null;
		synchronized(this) {
			scoreCaltor = mNetworkHPInfoScoreMap.get(networkInfo);
			if(scoreCaltor == null) {
				// A network with no recorded RTT starts at the RTT_INIT score.
				return SDnsCommon.RTT_INIT;
			}
			
			return scoreCaltor.getScore();
		}
	}

	public synchronized byte[] storeInfo()
	{
		Log.i(SDnsCommon.TAG, "HttpSrvInfo storeInfo begin, http="+ mServerAddr);
		byte[] ret = null;
		// An empty map yields null rather than an empty array, and restore treats null or empty
		// input as nothing to load.
		if(mNetworkHPInfoScoreMap.size() == 0) {
			Log.i(SDnsCommon.TAG, "HttpSrvInfo storeInfo end, http="+ mServerAddr+" has no score container");
			return ret;
		}
		
		try {
			Marshallable m = new Marshallable(true);
			m.pushInt(mNetworkHPInfoScoreMap.size());
			Iterator<Map.Entry<SDnsCommon.NetworkHPInfo,IScoreCalulator>> iter = mNetworkHPInfoScoreMap.entrySet().iterator();
			while(iter.hasNext()) {
				Map.Entry<SDnsCommon.NetworkHPInfo,IScoreCalulator> entry = iter.next();
				m.pushBytes(entry.getKey().getBytes());
				// Only the current score is stored, not the RTT samples behind it.
				m.pushInt64(entry.getValue().getScore());
				Log.i(SDnsCommon.TAG, "HttpSrvInfo storeInfo, http="+ mServerAddr+" networkInfo="+entry.getKey().toString()+" score="+entry.getValue().getScore());
			}
			
			ret = m.marshall();
		} catch (Exception e) {
			e.printStackTrace();
			ret = null;
		}
		Log.i(SDnsCommon.TAG, "HttpSrvInfo storeInfo end, http="+ mServerAddr + " ret="+((ret==null)?"null":ret.length));
		return ret;
	}
	
	public synchronized void restore(byte[] data) {
		if(data == null || data.length == 0) {
			return;
		}
		
		Log.i(SDnsCommon.TAG, "HttpSrvInfo restore begin, http="+ mServerAddr+" info.len="+data.length);
		
		IScoreCalulator scoreCaltor = null;
		try {
			Marshallable m = new Marshallable(false);
			m.unmarshall(data);
			int size = m.popInt();
			for(int n = 0; n < size; ++n) {
				SDnsCommon.NetworkHPInfo networkHPInfo = new SDnsCommon.NetworkHPInfo(m.popBytes());
				long score = m.popInt64();
				// A stored score overwrites an existing calculator's; networks absent from the
				// data keep their current calculators.
				scoreCaltor = mNetworkHPInfoScoreMap.get(networkHPInfo);
				if(scoreCaltor == null) {
					scoreCaltor = new RttScoreCalulator();
					mNetworkHPInfoScoreMap.put(networkHPInfo, scoreCaltor);
					Log.i(SDnsCommon.TAG, "HttpSrvInfo storeInfo, http="+ mServerAddr+" networkInfo="+networkHPInfo.toString()+" score="+score);
				}

				scoreCaltor.setScore(score);
			}
		} catch (Exception e) {
			// Entries read before the failure stay applied; the rest are skipped.
			e.printStackTrace();
			// nothing to do.
		}
		
		// Logs the score of the last entry processed, or null if none was.
		Log.i(SDnsCommon.TAG, "HttpSrvInfo restore end, http="+ mServerAddr+" score="+
			       ((scoreCaltor==null)?"null":scoreCaltor.getScore()));
	}
}
