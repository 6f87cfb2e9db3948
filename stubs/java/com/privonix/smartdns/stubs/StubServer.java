/*
 * Stand-in, not part of the library: on this machine's loopback it plays the HTTP DNS servers
 * (the YYDnsProto protocol over UDP and GET /dns_query?dns=NAME, port 15189), Wangsu's and
 * Kuaiwang's HTTP DNS, and the ISP's DNS (through dnsjava's message classes), all from one hosts
 * file. Each line: name, group, addresses (comma-separated), TTL in seconds. The group is an ISP
 * name (the HTTP DNS servers hold the name), or wangsu / kuaiwang (the ISP's DNS gives a CNAME
 * under wscdns.com / cloudcdn.net, and that vendor holds the name). A name that is not held gets
 * a failure status.
 *
 * Run: StubServer HOSTS_FILE [--no-udp] [--isp USER_ISP]
 */
package com.privonix.smartdns.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.CNAMERecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class StubServer {
	/** The HTTP DNS servers' addresses, as HttpSrvMgr's arrays hold them: DianXin, LianTong, JiaoYuWang, YiDong. */
	public static final String[][] SERVERS = { { "127.0.0.11", "127.0.0.12", "127.0.0.13" },
			{ "127.0.0.14", "127.0.0.15" }, { "127.0.0.16" }, { "127.0.0.17", "127.0.0.18" } };
	public static final int SRV_PORT = 15189;
	public static final int VENDOR_PORT = 15190;
	public static final int DNS_PORT = 15353;

	static class Host {
		String group;
		String[] addrs;
		long ttl;
	}

	public volatile boolean mUdpOn = true;
	private final String mUserIsp;
	private final Map<String, Host> mHosts = new HashMap<String, Host>();
	private final List<DatagramSocket> mSockets = new ArrayList<DatagramSocket>();
	private final List<HttpServer> mHttpServers = new ArrayList<HttpServer>();

	public StubServer(List<String> hostLines, String userIsp) {
		mUserIsp = userIsp;
		for (String line : hostLines) {
			String[] f = line.trim().split("\\s+");
			if (f.length < 4 || f[0].startsWith("#")) continue;
			Host h = new Host();
			h.group = f[1];
			h.addrs = f[2].split(",");
			h.ttl = Long.parseLong(f[3]);
			mHosts.put(f[0], h);
		}
	}

	public StubServer start() throws IOException {
		HttpHandler yyHttp = new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				String name = param(ex, "dns");
				try {
					reply(ex, answer(0, name == null ? new JSONArray() : new JSONArray().put(name),
							ex.getRemoteAddress().getAddress().getHostAddress()).toString());
				} catch (JSONException e) {
					throw new IOException(e);
				}
			}
		};
		for (String[] group : SERVERS) {
			for (String addr : group) {
				final DatagramSocket socket = new DatagramSocket(new InetSocketAddress(addr, SRV_PORT));
				mSockets.add(socket);
				serve(socket, new Responder() {
					public byte[] reply(DatagramPacket in) throws Exception { return udpAnswer(in); }
				});
				HttpServer http = HttpServer.create(new InetSocketAddress(addr, SRV_PORT), 0);
				http.createContext("/dns_query", yyHttp);
				mHttpServers.add(http);
			}
		}
		HttpServer vendors = HttpServer.create(new InetSocketAddress("127.0.0.1", VENDOR_PORT), 0);
		vendors.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				Host h = held(param(ex, "ws_domain"), "wangsu");
				StringBuilder body = new StringBuilder();
				for (int i = 0; h != null && i < h.addrs.length; i++) {
					body.append(h.addrs[i]).append(' ').append(h.ttl).append('\n');
				}
				reply(ex, body.toString());
			}
		});
		vendors.createContext("/httpdns", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				Host h = held(param(ex, "dn"), "kuaiwang");
				String address = (h == null) ? "NULL" : String.join(",", h.addrs);
				try {
					reply(ex, new JSONArray().put(new JSONObject().put("address", address)).toString());
				} catch (JSONException e) {
					throw new IOException(e);
				}
			}
		});
		mHttpServers.add(vendors);
		for (HttpServer http : mHttpServers) {
			http.setExecutor(Executors.newCachedThreadPool());
			http.start();
		}
		// The ISP's DNS is served over UDP only, with no TCP listener on this port, while standard
		// DNS servers also answer over TCP, for example when a UDP answer comes back truncated.
		final DatagramSocket dns = new DatagramSocket(new InetSocketAddress("127.0.0.1", DNS_PORT));
		mSockets.add(dns);
		serve(dns, new Responder() {
			public byte[] reply(DatagramPacket in) throws Exception { return dnsAnswer(in); }
		});
		return this;
	}

	public void stop() {
		for (DatagramSocket socket : mSockets) socket.close();
		for (HttpServer http : mHttpServers) http.stop(0);
	}

	private Host held(String name, String group) {
		Host h = (name == null) ? null : mHosts.get(name);
		return (h != null && h.group.equals(group)) ? h : null;
	}

	/** A YYDnsProto answer: each name an HTTP DNS server holds gets its addresses, any other status 1. */
	private JSONObject answer(long seqId, JSONArray names, String userIp) throws JSONException {
		JSONObject resultSet = new JSONObject();
		for (int i = 0; i < names.length(); i++) {
			String name = names.optString(i);
			Host h = mHosts.get(name);
			boolean isp = h != null && !isVendor(h);
			JSONArray datas = new JSONArray();
			for (int j = 0; isp && j < h.addrs.length; j++) {
				datas.put(new JSONObject().put("rtype", 1).put("data", h.addrs[j]).put("ttl", h.ttl).put("weight", 100));
			}
			JSONObject data = isp ? new JSONObject().put(h.group, datas) : new JSONObject();
			resultSet.put(name, new JSONObject().put("status", isp ? 0 : 1).put("data", data));
		}
		return new JSONObject().put("seq_id", seqId).put("status", 0).put("user_ip", userIp)
				.put("user_isp", mUserIsp).put("result_set", resultSet);
	}

	private byte[] udpAnswer(DatagramPacket in) throws Exception {
		if (!mUdpOn) return null;
		JSONObject req = new JSONObject(new String(in.getData(), 0, in.getLength(), "UTF-8"));
		return answer(req.getLong("seq_id"), req.optJSONArray("dns_name") == null ? new JSONArray()
				: req.getJSONArray("dns_name"), in.getAddress().getHostAddress()).toString().getBytes("UTF-8");
	}

	/** The ISP's DNS: a CNAME for a vendor's name, A records for an HTTP DNS server's, else NXDOMAIN. */
	private byte[] dnsAnswer(DatagramPacket in) throws Exception {
		Message query = new Message(java.util.Arrays.copyOf(in.getData(), in.getLength()));
		Message resp = new Message(query.getHeader().getID());
		resp.getHeader().setFlag(Flags.QR);
		resp.getHeader().setFlag(Flags.RA);
		Record question = query.getQuestion();
		resp.addRecord(question, Section.QUESTION);
		Name qname = question.getName();
		// The question's record type is never checked, so a query of any type gets these A records
		// or the CNAME; a standard DNS server answers only with records of the asked type, plus
		// any CNAME for the name.
		Host h = mHosts.get(qname.toString(true));
		if (h == null) {
			resp.getHeader().setRcode(Rcode.NXDOMAIN);
		} else if (isVendor(h)) {
			String zone = h.group.equals("wangsu") ? "wscdns.com." : "cloudcdn.net.";
			resp.addRecord(new CNAMERecord(qname, DClass.IN, h.ttl, Name.fromString(qname.toString(true) + "." + zone)), Section.ANSWER);
		} else {
			for (String addr : h.addrs) {
				resp.addRecord(new ARecord(qname, DClass.IN, h.ttl, InetAddress.getByName(addr)), Section.ANSWER);
			}
		}
		return resp.toWire();
	}

	private static boolean isVendor(Host h) {
		return h.group.equals("wangsu") || h.group.equals("kuaiwang");
	}

	/** What a UDP socket answers a datagram with; null sends nothing. */
	interface Responder {
		byte[] reply(DatagramPacket in) throws Exception;
	}

	/** Answers each datagram on the socket from its own daemon thread until the socket closes. */
	private static void serve(final DatagramSocket socket, final Responder responder) {
		Thread t = new Thread(new Runnable() {
			public void run() {
				byte[] buf = new byte[65536];
				while (!socket.isClosed()) {
					try {
						DatagramPacket in = new DatagramPacket(buf, buf.length);
						socket.receive(in);
						byte[] out = responder.reply(in);
						if (out != null) socket.send(new DatagramPacket(out, out.length, in.getSocketAddress()));
					} catch (Exception e) {
						if (!socket.isClosed()) e.printStackTrace();
					}
				}
			}
		}, "stub-server");
		t.setDaemon(true);
		t.start();
	}

	private static String param(HttpExchange ex, String key) throws IOException {
		String query = ex.getRequestURI().getRawQuery();
		if (query == null) return null;
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0 && pair.substring(0, eq).equals(key)) return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
		}
		return null;
	}

	private static void reply(HttpExchange ex, String body) throws IOException {
		byte[] out = body.getBytes("UTF-8");
		ex.sendResponseHeaders(200, out.length);
		OutputStream os = ex.getResponseBody();
		os.write(out);
		os.close();
	}

	public static void main(String[] args) throws Exception {
		String userIsp = "ISP_DianXin";
		boolean udp = true;
		for (int i = 1; i < args.length; i++) {
			if (args[i].equals("--no-udp")) udp = false;
			if (args[i].equals("--isp") && i + 1 < args.length) userIsp = args[++i];
		}
		StubServer stub = new StubServer(Files.readAllLines(Paths.get(args[0])), userIsp);
		stub.mUdpOn = udp;
		stub.start();
		System.out.println("stub servers up: HTTP DNS on 127.0.0.11-18:" + SRV_PORT + (udp ? " (UDP and HTTP)" : " (HTTP only)")
				+ ", vendors on 127.0.0.1:" + VENDOR_PORT + ", ISP DNS on 127.0.0.1:" + DNS_PORT);
		Thread.currentThread().join();
	}
}
