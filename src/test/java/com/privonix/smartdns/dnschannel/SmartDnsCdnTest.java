/*
 * Tests vendor detection from a CNAME and the two vendor HTTP DNS clients against the same
 * StubServer that SmartDnsTest starts, once per class. setUp creates the SmartDnsImpl singleton
 * before each test and tearDown releases it. The Kuaiwang test swaps the static master and backup
 * URLs and puts them back, along with bMaster, so later tests start on the master.
 */
package com.privonix.smartdns.dnschannel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.privonix.smartdns.SmartDns;
import com.privonix.smartdns.SmartDnsImpl;
import com.privonix.smartdns.SmartDnsTest;
import com.privonix.smartdns.stubs.StubServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmartDnsCdnTest {
	static StubServer stub;

	@BeforeClass
	public static void setUpClass() throws Exception {
		stub = SmartDnsTest.startStub();
	}

	@AfterClass
	public static void tearDownClass() {
		stub.stop();
	}

	@Before
	public void setUp() {
		SmartDnsImpl.Instance();
	}

	@After
	public void tearDown() {
		SmartDns.release();
	}

	@Test
	public void vendorComesFromTheCname() {
		// The vendor is picked from the CNAME's zone; a name under neither zone gives "unknown".
		assertEquals("wangsu", SmartDnsCdn.getCdnVendor("ws.example.com.wscdns.com"));
		assertEquals("kuaiwang", SmartDnsCdn.getCdnVendor("kw.example.com.cloudcdn.net"));
		assertEquals("unknown", SmartDnsCdn.getCdnVendor("www.example.com"));
	}

	@Test
	public void wangsuSkipsLinesWithTtlZero() {
		// ws.example.com has two addresses, so cnt is 2. ws0's TTL of 0 makes the lookup fail, and
		// nothing is cached for it.
		assertEquals(2, SmartDnsCdn.CdnWangsu.resolveDomain(101, "ws.example.com").cnt);
		assertFalse(SmartDnsCdn.CdnWangsu.resolveDomain(102, "ws0.example.com").bSucess);
		assertNull(SmartDnsImpl.Instance().getDatabase().getIPInfo("ws0.example.com"));
	}

	@Test
	public void kuaiwangNullFailsAndTimeoutSwitchesToBackup() {
		// The stub returns the address "NULL" for a name it does not hold, which must count as a
		// failure.
		assertFalse(SmartDnsCdn.CdnKuaiWang.resolveDomain(103, "unheld.example.com").bSucess);
		String master = SmartDnsCdn.CdnKuaiWang.kSmartDnsHttpDNSVendorGLBServiceBaseURL;
		String backup = SmartDnsCdn.CdnKuaiWang.kSmartDnsHttpDNSVendorGLBBackupServiceBaseURL;
		try {
			// The master is set to an address expected to fail, and the working URL is made the
			// backup. The first call then fails, and the second, with the same id, gets kw's one
			// address from the backup.
			SmartDnsCdn.CdnKuaiWang.kSmartDnsHttpDNSVendorGLBServiceBaseURL = "http://127.0.0.1:1/httpdns?dn=";
			SmartDnsCdn.CdnKuaiWang.kSmartDnsHttpDNSVendorGLBBackupServiceBaseURL = master;
			assertFalse(SmartDnsCdn.CdnKuaiWang.resolveDomain(104, "kw.example.com").bSucess);
			assertEquals(1, SmartDnsCdn.CdnKuaiWang.resolveDomain(104, "kw.example.com").cnt);
		} finally {
			SmartDnsCdn.CdnKuaiWang.kSmartDnsHttpDNSVendorGLBServiceBaseURL = master;
			SmartDnsCdn.CdnKuaiWang.kSmartDnsHttpDNSVendorGLBBackupServiceBaseURL = backup;
			// The failure left the client on the backup, so it is put back on the master.
			SmartDnsCdn.CdnKuaiWang.bMaster.set(true);
		}
	}

	@Test
	public void secondTriggerWithinASecondDoesNotAskAgain() {
		// The first call asks Wangsu and gets 2 addresses. The repeat within a second is expected
		// to succeed with cnt 0, without asking again, and its requestStats must contain "CSO".
		assertEquals(2, SmartDnsCdn.process(105, "ws.example.com.wscdns.com", "ws.example.com").cnt);
		SmartDnsCdn.CdnRes again = SmartDnsCdn.process(105, "ws.example.com.wscdns.com", "ws.example.com");
		assertTrue(again.bSucess);
		assertEquals(0, again.cnt);
		assertTrue(again.requestStats.contains("CSO"));
	}
}
