package com.privonix.smartdns.util;

import com.privonix.smartdns.SDnsCommon;
import com.privonix.smartdns.SmartDatabase;

public class IPUtil {
	/**
	 * True for dotted IPv4 text.
	 */
	public static boolean isValidIP(String ip) {
		if( ip == null ) return false;
		return SmartDatabase.isValidIP(ip);
	}

	/**
	 * Maps an ISP name such as a server's user_isp to the country-wide ISP_* name it holds, or
	 * ISP_UNKNOWN.
	 */
	public static String toCountryIsp(String ispName) {
		if( ispName == null ) return SDnsCommon.ISP_UNKNOWN;
		if( ispName.contains("DianXin") ) return SDnsCommon.ISP_CTL;
		if( ispName.contains("JiaoYuWang") ) return SDnsCommon.ISP_EDU;
		if( ispName.contains("LianTong") ) return SDnsCommon.ISP_CNC;
		if( ispName.contains("YiDong") ) return SDnsCommon.ISP_CMC;
		return SDnsCommon.ISP_UNKNOWN;
	}
}
