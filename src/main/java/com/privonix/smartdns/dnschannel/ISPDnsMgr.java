package com.privonix.smartdns.dnschannel;

import android.util.Log;

import com.privonix.smartdns.SDnsCommon;

import org.xbill.DNS.CNAMERecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.Type;

/**
 * Asks the ISP's DNS (the system's resolver settings, or dnsjava's dns.server property) for a
 * host that an HTTP DNS server could not resolve. A CNAME that points at a CDN vendor sends the
 * lookup to that vendor's HTTP DNS; any other answer is left to the other paths.
 */
public class ISPDnsMgr {
	private DnsQueryMgr mQueryMgr;

	public ISPDnsMgr(DnsQueryMgr queryMgr) {
		mQueryMgr = queryMgr;
	}

	public void checkSwitchISPDns(String host, int rid, Integer waiter, boolean udp) {
		long beginMs = System.currentTimeMillis();
		try {
			Record question = Record.newRecord(Name.fromString(host, Name.root), Type.A, DClass.IN);
			Message answer = new SimpleResolver().send(Message.newQuery(question));
			for (Record record : answer.getSection(Section.ANSWER)) {
				if (!(record instanceof CNAMERecord)) {
					continue;
				}
				String cname = ((CNAMERecord) record).getTarget().toString(true);
				String vendor = SmartDnsCdn.getCdnVendor(cname);
				if (vendor.equals("unknown")) {
					continue;
				}
				SmartDnsCdn.CdnRes res = SmartDnsCdn.process(rid, cname, host);
				if (res.bSucess && res.cnt > 0) {
					String path = vendor.equals("wangsu") ? SDnsCommon.RES_PATH_CDN_WANGSU : SDnsCommon.RES_PATH_CDN_KUAIWANG;
					mQueryMgr.mSmart.getStats().setRequestInfo(rid, vendor, System.currentTimeMillis() - beginMs,
							path, SDnsCommon.PROTO_ISPDNS);
					synchronized (waiter) {
						waiter.notifyAll();
					}
				}
				return;
			}
		} catch (Exception e) {
			Log.i(SDnsCommon.TAG, "ISP dns failed, host=" + host + " udp=" + udp + " " + e.toString());
		}
	}
}
