/*
 * Runs SmartDns.getByName end to end against one StubServer started per class, which plays the
 * HTTP DNS servers, the two vendors and the ISP's DNS on loopback. Before each test the server
 * arrays are copied from StubServer.SERVERS. After each one, tearDown releases the library, resets
 * the global expire time and turns UDP back on, so tests can run in any order. Where an answer
 * came from is read from the dnsResFlag bits. On success errMsg holds the answering server's
 * address, and on failure a code such as -2 or -5.
 */
package com.privonix.smartdns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Base64;

import org.robolectric.RuntimeEnvironment;

import com.privonix.smartdns.SmartDns.DNS_RES;
import com.privonix.smartdns.SmartDns.DnsResFlag;
import com.privonix.smartdns.dnschannel.SmartDnsCdn;
import com.privonix.smartdns.httpsrv.HttpSrvMgr;
import com.privonix.smartdns.stubs.StubServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SmartDnsTest {
	static final String HOST = "www.example.com";
	/**
	 * These must match HOST's line in startStub, since assertions compare against them.
	 */
	static final List<String> HOST_IPS = Arrays.asList("198.51.100.10", "198.51.100.11");
	static StubServer stub;

	/** Points the library at the stand-ins, as a run on this machine does. */
	public static StubServer startStub() throws Exception {
		// The ISP's DNS address is given as a system property, host and port, before any lookup.
		System.setProperty("dns.server", "127.0.0.1:" + StubServer.DNS_PORT);
		SmartDnsCdn.CdnWangsu.kSmartDnsHttpDNSVendorCNCServiceBaseURL = "http://127.0.0.1:" + StubServer.VENDOR_PORT + "/?ws_domain=%@&ws_cli_IP=%@";
		SmartDnsCdn.CdnKuaiWang.kSmartDnsHttpDNSVendorGLBServiceBaseURL = "http://127.0.0.1:" + StubServer.VENDOR_PORT + "/httpdns?dn=";
		// HOST is held by the HTTP DNS servers under ISP_DianXin with a 300 s TTL. The ws and kw
		// names are vendor names, so the ISP DNS answers them with a CNAME. ws0 has TTL 0, which
		// SmartDnsCdnTest expects the Wangsu lookup to reject.
		return new StubServer(Arrays.asList(
				HOST + " ISP_DianXin " + String.join(",", HOST_IPS) + " 300",
				"ws.example.com wangsu 198.51.100.30,198.51.100.31 120",
				"ws0.example.com wangsu 198.51.100.32 0",
				"kw.example.com kuaiwang 198.51.100.40 120"), "ISP_DianXin").start();
	}

	static void useStubServers() {
		// Copies, so anything written into HttpSrvMgr's arrays never changes StubServer.SERVERS.
		HttpSrvMgr.s_CtlHttpDnsArray = StubServer.SERVERS[0].clone();
		HttpSrvMgr.s_CncHttpDnsArray = StubServer.SERVERS[1].clone();
		HttpSrvMgr.s_EduHttpDnsArray = StubServer.SERVERS[2].clone();
		HttpSrvMgr.s_CMcHttpDnsArray = StubServer.SERVERS[3].clone();
	}

	@BeforeClass
	public static void setUpClass() throws Exception {
		// Once per class, because the sockets stay bound until stop and binding the same ports
		// again would fail.
		stub = startStub();
	}

	@AfterClass
	public static void tearDownClass() {
		stub.stop();
	}

	Context ctx;

	@Before
	public void setUp() {
		useStubServers();
		ctx = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		SmartDns.release();
		SmartDns.setDnsCacheExpireTimeMs(60 * 1000L);
		// httpAnswersWhenUdpIsOff turns UDP off, and the stub is shared by every test in the
		// class.
		stub.mUdpOn = true;
	}

	static boolean has(DNS_RES res, int flag) {
		// True when any bit of flag is set, unlike the assertEquals checks that need the exact set
		// of bits.
		return (res.dnsResFlag & flag) != 0;
	}

	static List<String> allServers() {
		List<String> all = new ArrayList<String>();
		// Flattens the four groups into all eight server addresses.
		for (String[] group : StubServer.SERVERS) all.addAll(Arrays.asList(group));
		return all;
	}

	@Test
	public void literalIpIsItsOwnAnswer() {
		// A literal address is answered with itself; no setContext or server is needed.
		DNS_RES res = SmartDns.getByName("10.1.2.3", 1000, SmartDns.GFLAG_NONE);
		assertTrue(res.success);
		assertEquals(Arrays.asList("10.1.2.3"), res.IPList);
	}

	@Test
	public void serverAnswersOverUdpThenCacheThenSyncServer() throws Exception {
		SmartDns.setContext(ctx);
		DNS_RES first = SmartDns.getByName(HOST, 3000, SmartDns.GFLAG_NONE);
		assertTrue(first.success);
		assertTrue(first.IPList.containsAll(HOST_IPS));
		assertTrue(has(first, DnsResFlag.FLAG_FROM_SERVER));
		assertTrue(allServers().contains(first.errMsg));
		// The stub reports the requester's address as user_ip, which on loopback is 127.0.0.1.
		assertEquals("127.0.0.1", SmartDns.getClientWanIp());

		DNS_RES cached = SmartDns.getByName(HOST, 3000, SmartDns.GFLAG_NONE);
		// Exactly FROM_CACHED, with no server or protocol bits.
		assertEquals(DnsResFlag.FLAG_FROM_CACHED, cached.dnsResFlag);
		assertTrue(cached.IPList.containsAll(HOST_IPS));

		// Once the first request's answers are all in (a late one for the host would wake a
		// request too), the fastest server's score has improved, and, having answered over UDP,
		// it is asked over UDP alone.
		Thread.sleep(500);
		HttpSrvMgr mgr = SmartDnsImpl.Instance().getHttpSrvMgr();
		assertTrue(mgr.mHttpSrvInfos.get(first.errMsg).getScore(SmartDnsImpl.Instance().curentNetworkInfo()) < SDnsCommon.RTT_INIT);
		// Drops the built-in servers and adds back only the one that answered first, so the
		// GFLAG_SYNC_SERVER request can only go to it and must carry the UDP bit.
		SmartDns.setDefaultHttpDnsAddr(false);
		SmartDns.SetHttpDnsAddr(new ArrayList<String>(Arrays.asList(first.errMsg)), SDnsCommon.ISP_CTL);
		DNS_RES synced = SmartDns.getByName(HOST, 3000, SmartDns.GFLAG_SYNC_SERVER);
		assertEquals(DnsResFlag.FLAG_FROM_SERVER | DnsResFlag.FLAG_PROTO_UDP, synced.dnsResFlag);
		assertEquals(first.errMsg, synced.errMsg);
	}

	@Test
	public void httpAnswersWhenUdpIsOff() {
		// The stub's UDP handler then returns null and sends nothing, so the answer must come over
		// HTTP.
		stub.mUdpOn = false;
		DNS_RES res = SmartDns.getByName(HOST, 3000, SmartDns.GFLAG_NONE);
		assertTrue(res.success);
		assertEquals(DnsResFlag.FLAG_FROM_SERVER | DnsResFlag.FLAG_PROTO_HTTP, res.dnsResFlag);
	}

	@Test
	public void expiredAnswersAreAskedAgain() throws Exception {
		// With a 200 ms global expire, a 300 ms sleep makes the next lookup go to a server again.
		SmartDns.setDnsCacheExpireTimeMs(200);
		assertTrue(has(SmartDns.getByName(HOST, 3000, 0), DnsResFlag.FLAG_FROM_SERVER));
		Thread.sleep(300);
		assertTrue(has(SmartDns.getByName(HOST, 3000, 0), DnsResFlag.FLAG_FROM_SERVER));

		SmartDns.setDnsCacheExpireTimeMs(60 * 1000L);
		// With the global expire back at 60 s, only the per-host 200 ms can end the entry. The
		// first call fills the cache, the second is cached, and after 300 ms the server is asked
		// again.
		SmartDns.setDnsCacheExpireTimeMs(HOST, 200);
		SmartDns.getByName(HOST, 3000, 0);
		assertTrue(has(SmartDns.getByName(HOST, 3000, 0), DnsResFlag.FLAG_FROM_CACHED));
		Thread.sleep(300);
		assertTrue(has(SmartDns.getByName(HOST, 3000, 0), DnsResFlag.FLAG_FROM_SERVER));
		// Not reset by tearDown, which resets only the global time.
		SmartDns.setDnsCacheExpireTimeMs(HOST, 60 * 1000L);
	}

	@Test
	public void systemResolverAnswersWhatNoServerHolds() {
		// The stub holds no localhost line, so its ISP DNS gives NXDOMAIN and its HTTP DNS gives
		// status 1; the expected answer carries FROM_SERVER with no protocol bit.
		DNS_RES res = SmartDns.getByName("localhost", 2000, 0);
		assertTrue(res.success);
		assertTrue(res.IPList.contains("127.0.0.1"));
		assertEquals(DnsResFlag.FLAG_FROM_SERVER, res.dnsResFlag);
	}

	@Test
	public void unknownNameTimesOut() {
		long begin = System.currentTimeMillis();
		// The name is held nowhere, so the call is expected to wait out the 600 ms and fail with
		// -5. The bound of 590 allows for clock granularity.
		DNS_RES res = SmartDns.getByName("nohost.invalid", 600, 0);
		assertFalse(res.success);
		assertEquals("-5", res.errMsg);
		assertTrue(System.currentTimeMillis() - begin >= 590);
	}

	@Test
	public void cdnCnameGoesToTheVendor() {
		// The stub's ISP DNS answers with a CNAME under the vendor's zone, and the addresses must
		// then come from that vendor. Both results carry the ISPDNS protocol bit.
		DNS_RES ws = SmartDns.getByName("ws.example.com", 3000, 0);
		assertTrue(ws.success);
		assertTrue(ws.IPList.containsAll(Arrays.asList("198.51.100.30", "198.51.100.31")));
		assertEquals(DnsResFlag.FLAG_FROM_SERVER | DnsResFlag.FLAG_PROTO_ISPDNS, ws.dnsResFlag);

		DNS_RES kw = SmartDns.getByName("kw.example.com", 3000, 0);
		assertEquals(Arrays.asList("198.51.100.40"), kw.IPList);
		assertEquals(DnsResFlag.FLAG_FROM_SERVER | DnsResFlag.FLAG_PROTO_ISPDNS, kw.dnsResFlag);
	}

	@Test
	public void noNetworkFailsBeforeAnyRequest() {
		SmartDns.setContext(ctx);
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the lookup is expected to fail with -2 before any request is
		// sent.
		shadowOf(cm).setActiveNetworkInfo(null);
		DNS_RES res = SmartDns.getByName(HOST, 3000, 0);
		assertFalse(res.success);
		assertEquals("-2", res.errMsg);
	}

	@Test
	public void mobileSimAsksSameIspServers() {
		SmartDns.setContext(ctx);
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A connected LTE mobile network, with the SIM operator set below.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
		shadowOf((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("46000");
		DNS_RES res = SmartDns.getByName(HOST, 3000, 0);
		assertTrue(res.success);
		// With this SIM operator the answer is expected from SERVERS[3], the group StubServer's
		// comment names YiDong.
		assertTrue(Arrays.asList(StubServer.SERVERS[3]).contains(res.errMsg));
	}

	@Test
	public void networkChangeDropsTheCache() {
		SmartDns.setContext(ctx);
		SmartDns.getByName(HOST, 3000, 0);
		assertTrue(has(SmartDns.getByName(HOST, 3000, 0), DnsResFlag.FLAG_FROM_CACHED));
		// The broadcast is delivered on the main looper, so it is idled for the receiver to run
		// before the next lookup, which must then go to a server.
		ctx.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(has(SmartDns.getByName(HOST, 3000, 0), DnsResFlag.FLAG_FROM_SERVER));
	}

	@Test
	public void releaseKeepsScoresForServersAddedAgain() {
		ArrayList<String> added = new ArrayList<String>(Arrays.asList("127.0.0.99"));
		SmartDns.setContext(ctx);
		SmartDns.SetHttpDnsAddr(added, SDnsCommon.ISP_EDU);
		SDnsCommon.NetworkHPInfo net = SmartDnsImpl.Instance().curentNetworkInfo();
		SmartDnsImpl.Instance().getHttpSrvMgr().setRtt(net, "127.0.0.99", 40);
		long score = SmartDnsImpl.Instance().getHttpSrvMgr().mHttpSrvInfos.get("127.0.0.99").getScore(net);
		assertTrue(score < SDnsCommon.RTT_INIT);
		SmartDns.release();
		// A second release in a row is called to check it does no harm.
		SmartDns.release();

		SmartDns.setContext(ctx);
		SmartDns.SetHttpDnsAddr(added, SDnsCommon.ISP_EDU);
		// After release and a fresh setContext, adding the same address again is expected to bring
		// back its old score.
		assertEquals(score, SmartDnsImpl.Instance().getHttpSrvMgr().mHttpSrvInfos.get("127.0.0.99").getScore(net));
	}

	@Test
	public void addedServersReplaceTheBuiltIns() {
		SmartDns.setDefaultHttpDnsAddr(false);
		// With the built-ins off, the manager starts with no servers at all.
		assertTrue(SmartDnsImpl.Instance().getHttpSrvMgr().mHttpSrvInfos.isEmpty());
		SmartDns.SetHttpDnsAddr(new ArrayList<String>(Arrays.asList("127.0.0.16")), SDnsCommon.ISP_CTL);
		assertEquals("127.0.0.16", SmartDns.getByName(HOST, 3000, 0).errMsg);
		SmartDns.setDefaultHttpDnsAddr(true);
		// Turning the built-ins back on is expected to restore all eight StubServer addresses.
		assertEquals(allServers().size(), SmartDnsImpl.Instance().getHttpSrvMgr().mHttpSrvInfos.size());
	}

	@Test
	public void statsLogCarriesTheUuid() {
		SmartDns.setUUid("client-1");
		SmartDns.getByName(HOST, 3000, 0);
		// Runs the stats timer now so the request's log line is written without waiting.
		SmartDnsImpl.Instance().getStats().onDelayWorkTimer();
		// Base64.DEFAULT ends the text with a line break, hence the trim; the space after it in
		// the check below stops a longer uuid from matching.
		String uuid = Base64.encodeToString("client-1".getBytes(), Base64.DEFAULT).trim();
		boolean logged = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(SDnsCommon.TAG)) {
			logged |= item.msg.startsWith("request rid=") && item.msg.contains("uuid=" + uuid + " ");
		}
		assertTrue(logged);
	}
}
