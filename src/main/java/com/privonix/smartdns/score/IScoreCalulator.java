package com.privonix.smartdns.score;

import com.privonix.smartdns.SDnsCommon;

/**
 * A server's score on one network: lower is better.
 */
public interface IScoreCalulator {
	void addRtt(SDnsCommon.Rtt rtt);
	long getScore();
	void setScore(long score);
}
