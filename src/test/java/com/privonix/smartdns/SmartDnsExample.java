/*
 * Drives the library the way a host app would, with every built-in server list, vendor URL and the
 * ISP DNS address pointed at loopback. It then sets a context, adds two servers for ISP_CTL,
 * resolves each name in the comma-separated hosts property and prints the result fields, then
 * releases the library.
 */
package com.privonix.smartdns;

import com.privonix.smartdns.dnschannel.SmartDnsCdn;
import com.privonix.smartdns.httpsrv.HttpSrvMgr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The host app's part, under Robolectric, against the stand-ins in stubs/ (see README); not part
 * of the normal test run: mvn -q test -Dtest=SmartDnsExample -Dhosts=www.example.com,ws.example.com
 */
@RunWith(RobolectricTestRunner.class)
public class SmartDnsExample {
	@Test
	public void run() {
		// These addresses, port 15190 for the vendors and 15353 for dns.server are the ones
		// StubServer binds, so a StubServer started on this machine answers every channel.
		HttpSrvMgr.s_CtlHttpDnsArray = new String[] { "127.0.0.11", "127.0.0.12", "127.0.0.13" };
		HttpSrvMgr.s_CncHttpDnsArray = new String[] { "127.0.0.14", "127.0.0.15" };
		HttpSrvMgr.s_EduHttpDnsArray = new String[] { "127.0.0.16" };
		HttpSrvMgr.s_CMcHttpDnsArray = new String[] { "127.0.0.17", "127.0.0.18" };
		SmartDnsCdn.CdnWangsu.kSmartDnsHttpDNSVendorCNCServiceBaseURL = "http://127.0.0.1:15190/?ws_domain=%@&ws_cli_IP=%@";
		SmartDnsCdn.CdnKuaiWang.kSmartDnsHttpDNSVendorGLBServiceBaseURL = "http://127.0.0.1:15190/httpdns?dn=";
		System.setProperty("dns.server", "127.0.0.1:15353");

		SmartDns.setContext(RuntimeEnvironment.getApplication());
		// The two added servers are already in the ISP_CTL array above, so they get no new
		// addresses, only the ISP_CTL grouping.
		SmartDns.SetHttpDnsAddr(new ArrayList<String>(Arrays.asList("127.0.0.11", "127.0.0.12")), SDnsCommon.ISP_CTL);
		for (String host : System.getProperty("hosts", "www.example.com").split(",")) {
			// The 3000 is the wait in milliseconds; on failure errMsg holds a code rather than a
			// server address.
			SmartDns.DNS_RES res = SmartDns.getByName(host, 3000, SmartDns.GFLAG_NONE);
			System.out.println(host + ": success=" + res.success + " IPList=" + res.IPList + " errMsg=" + res.errMsg
					+ " dnsResFlag=" + res.dnsResFlag);
		}
		// Lets a later run in the same JVM start from setContext again.
		SmartDns.release();
	}
}
