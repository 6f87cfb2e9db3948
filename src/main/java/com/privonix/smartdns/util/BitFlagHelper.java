package com.privonix.smartdns.util;

public class BitFlagHelper {
	/**
	 * True when any bit of bit is set in flag.
	 */
	public static boolean testFlag(int flag, int bit) {
		return (flag & bit) != 0;
	}
}
