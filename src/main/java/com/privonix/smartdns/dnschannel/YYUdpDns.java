/*
 * Sends single-host DNS lookups over UDP to port 15189 of a server and matches replies to pending
 * requests by a random sequence id. queryByName stores a YYUdpRequest in a shared map keyed by
 * that id, and the request serializes the query and sends it through UdpLinkMgr, which creates one
 * network link per server address on first use. Datagrams arrive via UdpLink.onData, are copied,
 * then parsed on the task thread pool and routed to the request whose id and server both match.
 * onResendTimer resends unfinished requests on a backoff schedule, and onDelayTimer records stats
 * for finished requests and removes them.
 */
package com.privonix.smartdns.dnschannel;

import android.util.Log;

import com.privonix.smartdns.SDnsCommon;
import com.privonix.smartdns.SmartDnsImpl;
import com.privonix.smartdns.SmartDnsStats;
import com.privonix.smartdns.SmartDnsThread;
import com.privonix.smartdns.nio.INetLinkHandler;
import com.privonix.smartdns.nio.NetMgr;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;


public class YYUdpDns {
	public  static class UdpLinkMgr {
		/**
		 * Per-server handler registered with NetMgr; only the data callback does anything, and
		 * every other event is ignored.
		 */
		public static class UdpLink implements INetLinkHandler {
			public int mLinkId = 0;
			public String mAddrSrv = null;
			public UdpLinkMgr mLinkMgr = null;

			public UdpLink(UdpLinkMgr linkMgr, String addrSrv) {
				mLinkMgr = linkMgr;
				mAddrSrv = addrSrv;
			}

			public int getLinkId() {
				return mLinkId;
			}

			public void setLinkId(int linkId) {
				mLinkId = linkId;
			}

			public void onTimer(int timerId) {

			}

			public INetLinkHandler onAccept() {
				return null;
			}

			public void onConnected(int linkId) {

			}

			public void onDisconnected() {

			}

			public void onData(ByteBuffer buffer) {
				// Empty datagrams are dropped here, so the parser never sees a zero-length
				// payload.
				if( buffer.remaining() <= 0 ) {
					return ;
				}
				
				// The server address this link was created for travels with the data, and onData
				// compares it with the request's server.
				mLinkMgr.onData(buffer, mAddrSrv);
			}

		}

		public static final short kUdpPort= 15189;
		/**
		 * Keyed by server address; entries are only added inside getUdpLinkId while holding the
		 * manager lock.
		 */
		private ConcurrentHashMap<String,UdpLink > mSrv2NetUdpLinkIds = new ConcurrentHashMap<String,UdpLink >();
		public YYUdpDns mUdpMgr = null;

		public UdpLinkMgr(YYUdpDns udpMgr) {
			mUdpMgr = udpMgr;
		}

		/**
		 * Returns data.length once the data is handed to NetMgr, not a count of bytes sent; -1
		 * only when no link exists and none could be created.
		 */
		public int sendData(byte[] data,String srvAddr) {
			int linkId = getUdpLinkId(srvAddr,true);
			if(linkId != -1) {
				NetMgr.getInstance().sendDirect(linkId, data);
				return data.length;
			}
			Log.i(SDnsCommon.TAG, "sendData failed! cann't find the udp link");
			return -1;
		}
		
		public int onData(ByteBuffer data,String srvAddr) {
			return mUdpMgr.onData(data,srvAddr);
		}

		public void close() {
			// Holding the manager lock keeps getUdpLinkId from creating a link while the links are
			// being closed.
			synchronized(this) {
				Iterator<Map.Entry<String, UdpLink>> iter = mSrv2NetUdpLinkIds.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry<String, UdpLink> entry = iter.next();
					int linkId = entry.getValue().getLinkId();
					NetMgr.getInstance().close(linkId);
					NetMgr.getInstance().removeTimer(linkId);
				}
			}
		}

		public int getUdpLinkId(String srvAddr, boolean bCreatedIfNoExist) {
			// Existing links are looked up without the lock. Creation is synchronized and looks
			// again, so two threads never both create a link for one server.
			if (mSrv2NetUdpLinkIds.containsKey(srvAddr)) {
				return mSrv2NetUdpLinkIds.get(srvAddr).getLinkId();
			}
			
			if (bCreatedIfNoExist) {
				synchronized (this) {
					if (mSrv2NetUdpLinkIds.containsKey(srvAddr)) {
						return mSrv2NetUdpLinkIds.get(srvAddr).getLinkId();
					}
					UdpLink udpLink = new UdpLink(this, srvAddr);
					int linkId = NetMgr.getInstance().create(false, udpLink);
					// A -1 id means creation failed; nothing is stored, so the next call for this
					// server tries again.
					if (linkId == -1) {
						Log.i(SDnsCommon.TAG, "YYUdpDns fail to create udp link");
						return -1;
					}
					
					Log.i(SDnsCommon.TAG, "YYUDPRequest, query, link created");
					NetMgr.getInstance().connectDirect(linkId, srvAddr, kUdpPort);
					Log.i(SDnsCommon.TAG, "YYUDPRequest, query, link connectDirect!");
					// The id is set on the link before the map entry is published, so a reader
					// that finds the entry without the lock sees a real id.
					udpLink.setLinkId(linkId);
					mSrv2NetUdpLinkIds.put(srvAddr, udpLink);

					return linkId;
				}

			} 

			return -1;
		}
	}

	/**
	 * One query for one host to one server; mFinished is set on any response or when retries run
	 * out, after which onDelayTimer removes it.
	 */
	public static class YYUdpRequest {
		private int mRetryCnt = 0;
		/**
		 * Delays in ms since the last send: the first resend fires at the first timer tick more
		 * than 80 ms after the initial send, the next more than 160 ms after that, and after the
		 * fifth resend the next tick marks the request finished, so at most six sends happen.
		 */
		private static final int[] retryIntervals = { 80, 160, 1000, 3000, 5000 };
		public String mHost;
		public int mRid;
		/**
		 * Its monitor is notified once a successful result is cached.
		 */
		public Integer mWaiter;
		public String mSrvAddr;
		private YYUdpDns mUdpMgr;
		private long mBeginMs = 0;
		private long mUdpRequestId = 0;
		private long mLastSendTime = 0;
		SmartDnsStats.DnsReqDetaiStats  mstats = null;
		/**
		 * Atomic because it is set on the thread pool and read by the timer passes.
		 */
		AtomicBoolean mFinished = new AtomicBoolean(false);

		public YYUdpRequest(YYUdpDns udpMgr, String host, int rid, long udpSeqId, String srvAddr, Integer waiter) {
			mHost = host;
			mRid = rid;
			mSrvAddr = srvAddr;
			mWaiter = waiter;
			mUdpMgr = udpMgr;
			mstats = new SmartDnsStats.DnsReqDetaiStats();
			mUdpRequestId = udpSeqId;
		}
		
		public boolean finished() {
			return mFinished.get();
		}

		public void doQuery() {
			// Stamped before sending so the retry delay counts from this attempt; a null
			// serialization sends nothing but still counts as an attempt.
			mLastSendTime  = System.currentTimeMillis();
			Log.i(SDnsCommon.TAG, "YYUDPRequest, doQuery, begin srvAddr="+mSrvAddr+" rid=" + mRid);
			ArrayList<String> dnsArray = new ArrayList<String>();
			dnsArray.add(mHost);

			// Every attempt reuses the same sequence id, so a reply to any of them matches this
			// request.
			byte[] data = (new YYDnsProto.UDPRequest(mUdpRequestId,dnsArray)).Serialize();
			if (data != null) {
				mUdpMgr.mLinkMgr.sendData(data,mSrvAddr);
			}

			Log.i(SDnsCommon.TAG, "YYUDPRequest, doQuery, end SrvAddr="+mSrvAddr+" rid=" + mRid);
		}
		
		public void onResponse(YYDnsProto.YYDnsResponse response,long rcvTimeMs,boolean bSuccess) {
			// Set first so timers stop resending even when the result is a failure.
			mFinished.set(true);
			boolean bSucRes = false;
			if(!bSuccess) {
				mstats.msg = "EParse";
			} else if(response.mStatus != 0) {
				mstats.msg = "EResFail-"+response.mStatus;
			} else {
				int cnt = mUdpMgr.getSmartContext().getCacheMgr().currentCache().insertYYResult(response);
				if(cnt < 0) {
					mstats.msg = "EIPS";
				} else {
					bSucRes = true;
					mstats.res = "res_sucess";
					mUdpMgr.getSmartContext().setIsp(response.muser_isp);
					mUdpMgr.getSmartContext().getCacheMgr().currentCache().setUserWanIP(response.muser_ip);
					// Measured up to the receive time captured before the task was queued, so pool
					// wait and parsing are excluded from the reported RTT.
					mstats.cost = rcvTimeMs - mBeginMs;
					mUdpMgr.getSmartContext().getStats().setRequestInfo(mRid, mSrvAddr, mstats.cost,"yyudp",SDnsCommon.PROTO_UDP);
					
					// Only success notifies here; on failure the waiter is passed to
					// checkSwitchISPDns instead.
					synchronized(mWaiter) {
						Log.i(SDnsCommon.TAG,"YYUdpRequest.run notify , time="+System.currentTimeMillis()+",SrvAddr="+mSrvAddr);
						mWaiter.notifyAll();
					}
					mUdpMgr.mQueryMgr.addUdpResCnt(mSrvAddr, 1);
					mUdpMgr.getSmartContext().getHttpSrvMgr().setRtt(mUdpMgr.getSmartContext().curentNetworkInfo(),
							mSrvAddr, mstats.cost);
					// Overwritten with the current time after the RTT was reported, so the stored
					// detail stats include processing time.
					mstats.cost = System.currentTimeMillis() - mBeginMs;
				}
			}
			
			if(!bSucRes) {
				mstats.res = SDnsCommon.RES_FAIL;
				mUdpMgr.mQueryMgr.mISPDnsMgr.checkSwitchISPDns(mHost, mRid, mWaiter, true);
				mstats.cost = System.currentTimeMillis() - mBeginMs;
			}
		}
		
		/**
		 * Must run before the timers act on this request: it sets mBeginMs and the default
		 * UNRES_TIMEOUT result.
		 */
		public void query() {
			Log.i(SDnsCommon.TAG, "YYUDPRequest, query begin rid=" + mRid + " seqid="+mUdpRequestId);
			
			mBeginMs = System.currentTimeMillis();
			mstats.reqType = "yyudp";
			mstats.srv = mSrvAddr;
			mstats.res = SDnsCommon.UNRES_TIMEOUT;
			mUdpMgr.getSmartContext().getStats().insertRequestInfo(mRid);
			
			doQuery();
		}
		
		public void onReSendTimer(long now) {
			// A request that runs out of retries keeps the UNRES_TIMEOUT result set in query().
			if( mRetryCnt >= retryIntervals.length) {
				mFinished.set(true);
				return;
			}
			
			long triggerTime = retryIntervals[mRetryCnt];
			// Strictly greater: with the last send at 1000 and an 80 ms interval, now=1080 does
			// not resend but now=1081 does.
			if( now - mLastSendTime > triggerTime) {
				++mRetryCnt;
				Log.i(SDnsCommon.TAG, "YYUDPRequest.resend request, rid="+mRid + " mRetryCnt="+mRetryCnt+" seqid="+mUdpRequestId);
				doQuery();
				return;
			}
		}

	}
	private UdpLinkMgr mLinkMgr = null;
	private DnsQueryMgr mQueryMgr;

	public YYUdpDns(DnsQueryMgr mgr) {
		mQueryMgr = mgr;
		mLinkMgr = new	UdpLinkMgr(this);
	}

	/**
	 * Creates a link for each address before any query; a failed creation is only logged.
	 */
	public void preInitUdpLink(ArrayList<String> arrayIps) {
		Iterator<String> iter = arrayIps.iterator();
		while(iter.hasNext()) {
			String srvAddr = iter.next();
			mLinkMgr.getUdpLinkId(srvAddr, true);
		}
	}

	public void stop() {
		
	}

	/**
	 * Captures the receive time and copies the payload into a String before handing off, so the
	 * task never touches the buffer. Returns -1 only when the pool rejects the task; that reply is
	 * dropped and the request's timer may resend.
	 */
	public int onData(final ByteBuffer buffer,final String SrvAddr) {
		final long rcvTimeMs = System.currentTimeMillis();
		byte[] bytes = new byte[buffer.remaining()];
		buffer.get(bytes);
		// Decodes with the platform default charset.
		final String proto = new String(bytes);

		try {
			getTaskThreadPool().addTask(new Runnable() {
				@Override
				public void run() {
					boolean bSuccess = true;
					String msg = null;
			
					YYDnsProto.YYDnsResponse dnsResponse = new YYDnsProto.YYDnsResponse();
					if (!dnsResponse.parse(proto)) {
						bSuccess = false;
					}
					
					// A reply that failed to parse but still carries a sequence id reaches its
					// request with bSuccess false and ends as EParse.
					if(dnsResponse.mSeqId != -1) {
						YYUdpRequest request = getUdpRequest(dnsResponse.mSeqId);
						// The reply must arrive on the link of the server this request was sent
						// to.
						if(request != null && request.mSrvAddr != null && request.mSrvAddr.equals(SrvAddr)) {
							request.onResponse(dnsResponse, rcvTimeMs, bSuccess);
						} else if(request != null) {
							Log.i(SDnsCommon.TAG, "YYUdpDns onData, response server mismatch, seqid="+dnsResponse.mSeqId+" SrvAddr="+SrvAddr);
						} else {
							Log.i(SDnsCommon.TAG, "YYUdpDns onData, damn can't find request, seqid="+dnsResponse.mSeqId);
							YYUdpDns.this.dumpUdpRequest();
						}
					}
				}
			});
		} catch (RejectedExecutionException e) {
			e.printStackTrace();
			Log.i(SDnsCommon.TAG, "YYUdpDns thread reject task, " + getTaskThreadPool().dump());
			return -1;
		}

		return 0;
	}

	/**
	 * Shared by receive tasks and both timers; the iteration passes lock on the map object, while
	 * lookups and inserts do not.
	 */
	private ConcurrentHashMap<Long, YYUdpRequest> mUdpRequestHashMap = new ConcurrentHashMap<Long, YYUdpRequest>();
	private final SecureRandom mUdpRequestRandom = new SecureRandom();
	
	void queryByName(String host, int rid,String srvAddr ,Integer waiter) {
		Log.i(SDnsCommon.TAG, "YYUdpDns queryByName");
		
		long udpSeqId;
		do {
			// nextInt gives 0..MAX_VALUE-1, so ids run from 1 to Integer.MAX_VALUE and are never 0
			// or -1; the loop redraws an id that is in use.
			udpSeqId = 1L + mUdpRequestRandom.nextInt(Integer.MAX_VALUE);
		} while (mUdpRequestHashMap.containsKey(udpSeqId));
		YYUdpRequest request = new YYUdpRequest(this, host, rid,udpSeqId,srvAddr, waiter);
		// Stored before query() sends, so even a very fast reply finds the request.
		mUdpRequestHashMap.put(udpSeqId, request);
		request.query();
	}
	
	public YYUdpRequest getUdpRequest(long udpSeqId) {
		return mUdpRequestHashMap.get(udpSeqId);
	}
	
	private void dumpUdpRequest() {
		Log.i(SDnsCommon.TAG, "dumpUdpRequest, begin");
		synchronized(mUdpRequestHashMap) {
			Iterator<Map.Entry<Long, YYUdpRequest>> iter = mUdpRequestHashMap.entrySet().iterator();
			while(iter.hasNext()) {
				Map.Entry<Long, YYUdpRequest> entry = iter.next();
				Long udpSeqId = entry.getKey();
				
				Log.i(SDnsCommon.TAG, "dumpUdpRequest, seqid="+udpSeqId);
			}
		}
		Log.i(SDnsCommon.TAG, "dumpUdpRequest, end");
	}
	
	public void onResendTimer() {
		long now = System.currentTimeMillis();
		// The lock keeps onDelayTimer from removing requests during this pass.
		synchronized(mUdpRequestHashMap) {
			Iterator<Map.Entry<Long, YYUdpRequest>> iter = mUdpRequestHashMap.entrySet().iterator();
			while(iter.hasNext()) {
				Map.Entry<Long, YYUdpRequest> entry = iter.next();
				YYUdpRequest udpRequest = entry.getValue();
				if(!udpRequest.finished()) {
					udpRequest.onReSendTimer(now);
				} 
			}
		}
	}

	public void onDelayTimer() {
		synchronized(mUdpRequestHashMap) {
			Iterator<Map.Entry<Long, YYUdpRequest>> iter = mUdpRequestHashMap.entrySet().iterator();
			while(iter.hasNext()) {
				Map.Entry<Long, YYUdpRequest> entry = iter.next();
				YYUdpRequest udpRequest = entry.getValue();
				// Stats are written once, when a finished request is removed; removing during
				// iteration is allowed by ConcurrentHashMap's iterator.
				if(udpRequest.finished()) {
					getSmartContext().getStats().setRequestDetai(udpRequest.mRid, udpRequest.mstats);
					mUdpRequestHashMap.remove(entry.getKey());
				}
			}
		}
	}

	SmartDnsImpl getSmartContext() {
		return mQueryMgr.mSmart;
	}

	SmartDnsThread getTaskThreadPool() {
		return mQueryMgr.mSmart.getThreadPool();
	}
}
