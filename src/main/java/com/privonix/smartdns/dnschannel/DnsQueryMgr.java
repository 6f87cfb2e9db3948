/*
 * Routes HTTP DNS queries for host names to the UDP and HTTP channels it builds in its
 * constructor, passing itself to each. Immediate sends go through sendRequest. Deferred ones wait
 * as ReqTask entries in mHost2TaskList, keyed by host and then by server, until onSendTimer finds
 * them due. mHost2TaskList is guarded by its own monitor and mUdpResCnt is a concurrent map, since
 * timer threads and callers both touch them. start must run once before deferred sends happen, and
 * stop cancels the shared Timer for good.
 */
package com.privonix.smartdns.dnschannel;

import android.util.Log;

import com.privonix.smartdns.SDnsCommon;
import com.privonix.smartdns.SmartDnsImpl;
import com.privonix.smartdns.SmartDnsRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Sends HTTP DNS queries over UDP and HTTP either at once or later through a one-second timer
 * that drains mHost2TaskList. A short timer drives the UDP resends.
 */
public class DnsQueryMgr {
	
	SmartDnsImpl mSmart;
	public ISPDnsMgr mISPDnsMgr;
	YYUdpDns mUdpDns;
	YYHttpDns mHttpDns;
	/**
	 * Server to the number of its UDP answers.
	 */
	ConcurrentHashMap<String,AtomicInteger> mUdpResCnt = new ConcurrentHashMap<String,AtomicInteger>();
	TimerTask mResendTimerTask;
	/**
	 * Host to server to pending task, so a server has at most one pending task per host.
	 */
	HashMap<String,HashMap<String,ReqTask>> mHost2TaskList;
	/**
	 * One deferred send. It becomes due once more than mInterval ms have passed since mNow, its
	 * creation time.
	 */
	public class ReqTask{
		public ReqTask(long interval,String host,boolean switchGetApi,Integer waiter,String httpSrv,int rid){
			mInterval = interval;
			mHost = new String(host);
			mHttpSrv = new String(httpSrv);
			mSwitchGetApi = switchGetApi;
			mWaiter = waiter;
			mRid = rid;
			mNow = System.currentTimeMillis();
		}
		
		String mHost;
		String mHttpSrv;
		public long mInterval;
		public long mNow;
		boolean mSwitchGetApi;
		Integer mWaiter;
		int mRid;
	}
	
	Timer mSendTimer;
	TimerTask m1SecTimerTask;
	int mtick = 0;
	
	/**
	 * Schedules both tasks on the shared Timer from a pool thread: the send check every 1000 ms
	 * and the UDP resend every 40 ms, both starting at once. A TimerTask can be scheduled only
	 * once, so a second start throws IllegalStateException on that thread.
	 */
	public void start(){
		mSmart.getThreadPool().addTask(new Runnable(){
			@Override
			public void run() {
				mSendTimer.schedule(m1SecTimerTask,0,1000);
				mSendTimer.schedule(mResendTimerTask,0,40);
				
			}
			
		});
	}
	
	public DnsQueryMgr(SmartDnsImpl smart){
		mSmart = smart;
		mISPDnsMgr = new ISPDnsMgr(this);
		mUdpDns = new YYUdpDns(this);
		mHttpDns = new YYHttpDns(this);
		mResendTimerTask = new TimerTask(){
			@Override
			public void run() {
				mUdpDns.onResendTimer();
			}
		};
		mHost2TaskList = new HashMap<String,HashMap<String,ReqTask>>();
		mSendTimer = new Timer();
		m1SecTimerTask = new TimerTask(){
			@Override
			public void run() {
				onSendTimer();
			}
		};
	}
	
	/**
	 * Sends at once to the first max servers in list order and returns how many were sent: with
	 * five servers and max 2 it sends to two and returns 2. A negative max sends to none.
	 */
	public int sendRequest(ArrayList<String> httpSrvList, String host, int rid, Integer waiter, int max){
		if(httpSrvList == null || httpSrvList.size() == 0 || max == 0){
			return 0;
		}
		int i=0;
		for (String httpSrv : httpSrvList) {
	    	if(i >= max){
	    		break;
	    	}
			i++;
	        send(httpSrv, host, rid, waiter);
		}
		return i;
	}
	
	public void ScheduleRequest(ArrayList<String> httpSrvList, String host, int rid, Integer waiter){
		if(httpSrvList == null || httpSrvList.size() == 0 || host == null){
			return;
		}
		
		synchronized(mHost2TaskList){
			HashMap<String, ReqTask> http2Tasks = mHost2TaskList.get(host);
	        if (http2Tasks == null) {
	            http2Tasks = new HashMap<String, ReqTask>();
	            mHost2TaskList.put(host, http2Tasks);
	        }
	        // i counts only newly added tasks, so the first three new servers are due after 1000
	        // ms and later ones after 1500 ms. A server already pending for the host keeps its
	        // task, waiter and rid and takes no slot. With [a, b, c, d] and b already pending, a,
	        // c and d all get 1000 ms.
	        int i=0;
	        for(String httpSrv:httpSrvList){
	        	long interval = 1000;
	        	if(i < 3){
	        		interval = 1000;
	        	}else{
	        		interval = 1500;
	        	}
	        	
	        	if(http2Tasks.containsKey(httpSrv)){
	        		continue;
	        	}
	        	http2Tasks.put(httpSrv, new ReqTask(interval,host,false,waiter,httpSrv,rid));
	        	i++;
	        }
		}
		
	}
	
	/**
	 * Drops only the pending tasks of the host; queries already sent keep running.
	 */
	public void cancelRequest(String host){
		if(host == null){
			return;
		}
		
		synchronized(mHost2TaskList){
			mHost2TaskList.remove(host);
		}
	}
	
	/**
	 * Once the Timer is cancelled, no further sends or resends run and pending tasks stay unsent;
	 * the Timer cannot be scheduled again.
	 */
	public void stop(){
		mSmart.getThreadPool().addTask(new Runnable(){
			@Override
			public void run() {
				mSendTimer.cancel();
			}
		});
	}
	
	/**
	 * Runs on the Timer thread once a second. Due tasks are moved out under the lock and sent
	 * after it is released, so network calls never block ScheduleRequest or cancelRequest. Checks
	 * happen only on ticks and need more than mInterval to have elapsed, so a 1000 ms task made at
	 * t=500 is sent at the t=2000 tick.
	 */
	public void onSendTimer(){
		ArrayList<ReqTask> runTask = new ArrayList<ReqTask>();
		
		synchronized(mHost2TaskList){
			if(mHost2TaskList.size() == 0){
				return;
			}
			long now = System.currentTimeMillis();
			Set<String> keys = mHost2TaskList.keySet();
			if(keys == null){
				return ;
			}
			ArrayList<String> toRemove = new ArrayList<String>();
			ArrayList<String> toRemoveOut = new ArrayList<String>();
			for(String host:keys){
				HashMap<String,ReqTask> http2Tasks = mHost2TaskList.get(host);
				Set<String> httpKeys = http2Tasks.keySet();
				if(httpKeys == null){
					continue;
				}
				
				for(String http:httpKeys){
					ReqTask task = http2Tasks.get(http);
					if(now - task.mNow > task.mInterval){
						runTask.add(task);
						toRemove.add(http);
					}
				}
				
				// Removal waits until the server loop ends, since removing from a HashMap while
				// iterating its key set throws ConcurrentModificationException. toRemove is then
				// cleared for the next host.
				for(String http:toRemove){
					http2Tasks.remove(http);
				}
				toRemove.clear();
				if(http2Tasks.size() == 0){
					toRemoveOut.add(host);
				}
			}
			
			// Hosts left with no tasks are dropped, so the next tick does not scan them.
			for(String host:toRemoveOut){
				mHost2TaskList.remove(host);
			}
		}
		
		for(final ReqTask task:runTask){
			// mWaiter must be non-null, because synchronizing on null throws NullPointerException.
			synchronized(task.mWaiter){
				send(task.mHttpSrv, task.mHost, task.mRid, task.mWaiter);
			}
		}
	}

	/**
	 * A server that has answered over UDP is asked over UDP; one that has not yet is asked over
	 * UDP and HTTP both, and the first answer wins.
	 */
	private void send(String httpSrv, String host, int rid, Integer waiter){
		mUdpDns.queryByName(host, rid, httpSrv, waiter);
		// HTTP is added while the server has no count or a count of zero. Once addUdpResCnt raises
		// the count above zero, sends to that server go over UDP only.
		AtomicInteger udpCnt = mUdpResCnt.get(httpSrv);
		if(udpCnt == null || udpCnt.get() == 0){
			mHttpDns.queryByName(host, rid, httpSrv, waiter);
		}
	}

	/**
	 * Calling putIfAbsent before get means two threads racing on a new server share one
	 * AtomicInteger, so no count is lost.
	 */
	public void addUdpResCnt(String httpSrv, int cnt){
		mUdpResCnt.putIfAbsent(httpSrv, new AtomicInteger(0));
		mUdpResCnt.get(httpSrv).addAndGet(cnt);
	}

	/**
	 * A null list is ignored.
	 */
	public void initYYHttpSrv(ArrayList<String> httpSrvList){
		if(httpSrvList != null){
			mUdpDns.preInitUdpLink(httpSrvList);
		}
	}

	public void onDelayWorkTimer(){
		mUdpDns.onDelayTimer();
	}

	/**
	 * Halfway through the timeout, a host that still has no answer is asked of the system
	 * resolver (the getApi path), which wakes the waiter when it finds addresses.
	 */
	public void scheduleGetApiTask(final String host, final int rid, final Integer waiter, long timeoutMs){
		final Runnable getApi = new Runnable(){
			@Override
			public void run() {
				new SmartDnsRequest(mSmart, host, null, rid).queryByHostName(waiter);
			}
		};
		try {
			mSmart.getDelayWorkTimer().schedule(new TimerTask(){
				@Override
				public void run() {
					// Checked when the task fires, not when it is scheduled, so an answer that
					// arrived in the meantime cancels the lookup; with timeoutMs 4000 the check
					// happens at 2000 ms.
					if(mSmart.getDatabase().getIPInfo(host) != null){
						return;
					}
					try {
						mSmart.getThreadPool().addTask(getApi);
					} catch (RejectedExecutionException e) {
						Log.i(SDnsCommon.TAG, "getApi task rejected, " + mSmart.getThreadPool().dump());
					}
				}
			}, timeoutMs / 2);
		} catch (IllegalStateException e) {
			Log.i(SDnsCommon.TAG, "scheduleGetApiTask after release, host=" + host);
		}
	}
}
