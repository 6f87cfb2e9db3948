/*
 * Checks single rules of the cache, server ranking, vendor paths and request counting by calling
 * SmartDatabase, HttpSrvMgr, DnsQueryMgr and SmartDnsRequest directly rather than through
 * getByName. Time is simulated: age() moves an entry's flushTimeMs back instead of sleeping. The
 * expire times set through SmartDns are global, so each test that changes one resets it, and
 * tearDown releases the SmartDnsImpl singleton so no server scores or settings reach the next
 * test.
 */
package com.privonix.smartdns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.privonix.smartdns.cache.DnsIPInfo;
import com.privonix.smartdns.dnschannel.DnsQueryMgr;
import com.privonix.smartdns.dnschannel.YYDnsProto;
import com.privonix.smartdns.httpsrv.HttpSrvMgr;
import com.privonix.smartdns.util.CommonUtil;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class SmartDnsRulesTest {
	/**
	 * JUnit builds a new instance per test, so each test gets an empty database; it is not
	 * SmartDnsImpl's own database, yet the expire times set through SmartDns still decide what it
	 * returns.
	 */
	SmartDatabase db = new SmartDatabase();

	@After
	public void tearDown() {
		SmartDns.release();
		SmartDns.setDnsCacheExpireTimeMs(60 * 1000L);
	}

	void age(String host, String ip, long ms) {
		// Throws a NullPointerException if the host or address was never inserted, which keeps the
		// tests from aging an entry that is not there.
		db.mName2IPSet.get(host).get(ip).flushTimeMs -= ms;
	}

	/**
	 * The value is read as milliseconds by these tests; the flag passed with it to InsertIPs picks
	 * the vendor path.
	 */
	static HashMap<String, Integer> ttl(String ip, int ms) {
		HashMap<String, Integer> map = new HashMap<String, Integer>();
		map.put(ip, ms);
		return map;
	}

	@Test
	public void entriesLiveForTheHostOrGlobalExpireCutByTtl() {
		db.InsertIPs("a.com", new ArrayList<String>(Arrays.asList("10.0.0.1")), true, SDnsCommon.ISP_CTL);
		db.InsertIPs("b.com", "10.0.0.2", true, SDnsCommon.ISP_CTL);
		db.InsertIPs("c.com", ttl("10.0.0.3", 100), 8);
		SmartDns.setDnsCacheExpireTimeMs(1000);
		SmartDns.setDnsCacheExpireTimeMs("b.com", 100);
		age("a.com", "10.0.0.1", 500);
		age("b.com", "10.0.0.2", 500);
		age("c.com", "10.0.0.3", 500);
		assertNotNull(db.getIPInfo("a.com"));
		assertNull(db.getIPInfo("b.com"));
		assertNull(db.getIPInfo("c.com"));
		age("a.com", "10.0.0.1", 600);
		assertNull("nothing live is left", db.getIPInfo("a.com"));
		// Per-host expire times are not reset by tearDown, so this one is put back here.
		SmartDns.setDnsCacheExpireTimeMs("b.com", 60 * 1000L);
	}

	@Test
	public void yyResultStoresHostsWithStatusZeroOnly() {
		YYDnsProto.YYDnsResponse res = new YYDnsProto.YYDnsResponse();
		// ok.com has status 0 with an A record and a CNAME (rtype 5); bad.com has status 1 and
		// must not be stored.
		res.parse("{\"seq_id\":1,\"status\":0,\"user_ip\":\"1.1.1.1\",\"user_isp\":\"DianXin\",\"result_set\":{"
				+ "\"ok.com\":{\"status\":0,\"data\":{\"ISP_DianXin\":[{\"rtype\":1,\"data\":\"10.0.0.4\",\"ttl\":1,\"weight\":1},"
				+ "{\"rtype\":5,\"data\":\"cname.ok.com\",\"ttl\":1,\"weight\":1}]}},"
				+ "\"bad.com\":{\"status\":1,\"data\":{\"ISP_DianXin\":[{\"rtype\":1,\"data\":\"10.0.0.5\",\"ttl\":1,\"weight\":1}]}}}}");
		// The expected 1 is for the one host stored.
		assertEquals(1, db.insertYYResult(res));
		assertNull(db.getIPInfo("bad.com"));
		// The answer's ttl of 1 is in seconds, so aging by 1100 ms passes it even though the 60 s
		// global expire has not passed.
		age("ok.com", "10.0.0.4", 1100);
		assertNull("the answer's TTL of 1 s ended it", db.getIPInfo("ok.com"));
		res.mDns2Results.remove("ok.com");
		// With only the status-1 host left, nothing is stored and -1 is expected.
		assertEquals(-1, db.insertYYResult(res));
	}

	@Test
	public void resultPathFollowsTheEntriesFlags() {
		// An entry inserted without the HTTP flag and with ISP_UNKNOWN reports the GETAPI path.
		db.InsertIPs("api.com", "10.0.0.1", false, SDnsCommon.ISP_UNKNOWN);
		assertEquals(SDnsCommon.RES_PATH_GETAPI, CommonUtil.getResPath(db.getIPInfo("api.com")));
		// Adding a second address with flag 8 switches api.com's reported path to the Wangsu one.
		db.InsertIPs("api.com", ttl("10.0.0.2", 1000), 8);
		assertEquals(SDnsCommon.RES_PATH_CDN_WANGSU, CommonUtil.getResPath(db.getIPInfo("api.com")));
		db.InsertIPs("kw.com", ttl("10.0.0.3", 1000), 4);
		assertEquals(SDnsCommon.RES_PATH_CDN_KUAIWANG, CommonUtil.getResPath(db.getIPInfo("kw.com")));
		// The same address arriving again through the HTTP channel keeps the Kuaiwang bit and adds
		// HTTP_FLAG, and the HTTP path then wins.
		db.InsertIPs("kw.com", "10.0.0.3", true, SDnsCommon.ISP_CTL);
		ArrayList<DnsIPInfo> both = db.getIPInfo("kw.com");
		assertEquals(SDnsCommon.RES_PATH_HTTP, CommonUtil.getResPath(both));
		assertEquals(DnsIPInfo.KUAIWANG_FLAG | DnsIPInfo.HTTP_FLAG, both.get(0).flag);
	}

	@Test
	public void lowestRecentRttRanksFirst() {
		HttpSrvMgr mgr = SmartDnsImpl.Instance().getHttpSrvMgr();
		SDnsCommon.NetworkHPInfo net = SmartDnsImpl.Instance().curentNetworkInfo();
		String slow = HttpSrvMgr.s_CncHttpDnsArray[0], fast = HttpSrvMgr.s_CncHttpDnsArray[1];
		// With samples of 300 ms and 10 ms, the faster server ranks first; four 2000 ms samples
		// then push its score above the slower one's.
		mgr.setRtt(net, slow, 300);
		mgr.setRtt(net, fast, 10);
		assertEquals(fast, mgr.mSelectPolicy.makeSrvListByIsp(SDnsCommon.ISP_CNC, 1).get(0));
		for (int i = 0; i < 4; i++) mgr.setRtt(net, fast, 2000);
		assertEquals(slow, mgr.mSelectPolicy.makeSrvListByIsp(SDnsCommon.ISP_CNC, 1).get(0));
	}

	@Test
	public void serverListsSkipIspsWithNoServers() {
		// Only ISP_CTL gets servers here, so both lists are expected to hold just these two.
		db.InsertHttpDnsSrv(new ArrayList<String>(Arrays.asList("10.0.1.1", "10.0.1.2")), SDnsCommon.ISP_CTL);
		assertEquals(2, db.getDefaultHttpDns().size());
		assertEquals(2, db.getBestHttpDns(SDnsCommon.ISP_CTL).size());
		assertEquals("random servers fill what the score leaves", 2,
				SmartDnsImpl.Instance().getHttpSrvMgr().getByScoreAndIsp(2, 0, SDnsCommon.ISP_CTL).size());
	}

	@Test
	public void sendRequestCountsTheRequestsItStarts() {
		DnsQueryMgr mgr = new DnsQueryMgr(SmartDnsImpl.Instance());
		// Three addresses are passed but a last argument of 2 is used, and 2 started requests are
		// expected.
		assertEquals(2, mgr.sendRequest(new ArrayList<String>(Arrays.asList("127.0.0.91", "127.0.0.92", "127.0.0.93")),
				"count.com", 1, 1, 2));
		// Stops the manager's work before the singleton is released.
		mgr.stop();
	}

	@Test
	public void httpJsonSuccessIsRecordedInTheStats() throws Exception {
		// Port 0 lets the system pick a free port, read back below to build the request URL.
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", ex -> {
			// A status of 1 with one address in message is expected to be recorded as res_success
			// with msg "1".
			byte[] body = ("{\"status\":1,\"message\":[\"10.0.0.9\"],"
					+ "\"results\":{\"result\":{\"user_isp\":\"DianXin\",\"dns_isp\":\"DianXin\"}}}").getBytes();
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		http.start();
		try {
			SmartDnsRequest req = new SmartDnsRequest(SmartDnsImpl.Instance(), "json.com",
					"http://127.0.0.1:" + http.getAddress().getPort() + "/?", 1);
			req.queryByHttpDns(1, false);
			assertEquals("res_success", req.m_jStats.getString("httpRes"));
			assertEquals("1", req.m_jStats.getString("msg"));
		} finally {
			// Stopped in finally so the server thread and port are freed even when an assertion
			// fails.
			http.stop(0);
		}
	}
}
