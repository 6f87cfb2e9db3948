package com.privonix.smartdns.score;

import com.privonix.smartdns.SDnsCommon;

/**
 * Starts at RTT_INIT; each RTT moves the score halfway to it, so the score follows the recent
 * RTTs. Thread-safe.
 */
public class RttScoreCalulator implements IScoreCalulator {
	private long mScore = SDnsCommon.RTT_INIT;

	public synchronized void addRtt(SDnsCommon.Rtt rtt) {
		mScore = (mScore + rtt.mRtt) / 2;
	}

	public synchronized long getScore() {
		return mScore;
	}

	public synchronized void setScore(long score) {
		mScore = score;
	}
}
