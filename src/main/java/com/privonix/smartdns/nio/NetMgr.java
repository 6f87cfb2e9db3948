/*
 * Runs the process's UDP links over one Selector on a daemon thread. create opens a non-blocking
 * DatagramChannel, registers it with its handler as attachment and maps it to an int id, which
 * connectDirect, sendDirect and close look up. sendDirect writes to the connected peer, so
 * connectDirect must run first. The selector thread calls onData on itself, with one shared
 * buffer.
 */
package com.privonix.smartdns.nio;

import android.util.Log;

import com.privonix.smartdns.SDnsCommon;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * UDP links served by one selector thread, which hands each datagram to its link's onData.
 */
public class NetMgr implements Runnable {
	private static NetMgr s_pInstance = null;
	private final ConcurrentHashMap<Integer, DatagramChannel> mLinks = new ConcurrentHashMap<Integer, DatagramChannel>();
	private final AtomicInteger mNextLinkId = new AtomicInteger(1);
	/**
	 * Pairs with the empty block in run. register waits for a select in progress, so create wakes
	 * the selector and holds this lock until register returns.
	 */
	private final Object mRegisterLock = new Object();
	private Selector mSelector;
	private volatile boolean mRunning = true;

	public static synchronized NetMgr getInstance() {
		if( s_pInstance == null ) {
			s_pInstance = new NetMgr();
		}
		return s_pInstance;
	}

	/**
	 * Closes every link and ends the selector thread; the next getInstance starts a new one.
	 */
	public static synchronized void release() {
		if( s_pInstance == null ) return;
		s_pInstance.mRunning = false;
		for( Integer linkId : s_pInstance.mLinks.keySet() ) {
			s_pInstance.close(linkId);
		}
		// Wakes the blocked select so the loop sees mRunning false. The selector is closed by its
		// own thread after the loop ends.
		s_pInstance.mSelector.wakeup();
		s_pInstance = null;
	}

	private NetMgr() {
		try {
			mSelector = Selector.open();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		Thread thread = new Thread(this, "smartdns-netmgr");
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Returns the new link's id, or -1: only UDP links (tcp false) are made.
	 */
	public int create(boolean tcp, INetLinkHandler handler) {
		if( tcp ) return -1;
		try {
			DatagramChannel channel = DatagramChannel.open();
			channel.configureBlocking(false);
			synchronized(mRegisterLock) {
				mSelector.wakeup();
				channel.register(mSelector, SelectionKey.OP_READ, handler);
			}
			// Ids start at 1 and only grow, so they never equal the -1 failure value.
			int linkId = mNextLinkId.getAndIncrement();
			mLinks.put(linkId, channel);
			return linkId;
		} catch (IOException e) {
			Log.i(SDnsCommon.TAG, "NetMgr create failed, " + e.toString());
			return -1;
		}
	}

	public void connectDirect(int linkId, String addr, int port) {
		DatagramChannel channel = mLinks.get(linkId);
		try {
			if( channel != null ) channel.connect(new InetSocketAddress(addr, port));
		} catch (IOException e) {
			Log.i(SDnsCommon.TAG, "NetMgr connect failed, addr=" + addr + " " + e.toString());
		}
	}

	public void sendDirect(int linkId, byte[] data) {
		DatagramChannel channel = mLinks.get(linkId);
		try {
			if( channel != null ) channel.write(ByteBuffer.wrap(data));
		} catch (IOException e) {
			Log.i(SDnsCommon.TAG, "NetMgr send failed, linkId=" + linkId + " " + e.toString());
		}
	}

	public void close(int linkId) {
		// Removing the id first makes a second close of it a no-op. Closing the channel also
		// cancels its selection key.
		DatagramChannel channel = mLinks.remove(linkId);
		try {
			if( channel != null ) channel.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Links get no timers here, so there is none to remove.
	 */
	public void removeTimer(int linkId) {
	}

	public void run() {
		// One buffer is reused for every datagram. onData sees it flipped, with position 0 and
		// limit set to the datagram's length, and must copy what it keeps before returning.
		ByteBuffer buffer = ByteBuffer.allocate(64 * 1024);
		while( mRunning ) {
			try {
				mSelector.select();
				// Blocks here while create is registering a channel, so the next select includes
				// it.
				synchronized(mRegisterLock) {}
				Iterator<SelectionKey> iter = mSelector.selectedKeys().iterator();
				while( iter.hasNext() ) {
					SelectionKey key = iter.next();
					// The selector never clears the selected set itself; without this a key would
					// be handled again on the next round.
					iter.remove();
					buffer.clear();
					try {
						if( key.isValid() && key.isReadable() && ((DatagramChannel) key.channel()).read(buffer) > 0 ) {
							buffer.flip();
							((INetLinkHandler) key.attachment()).onData(buffer);
						}
					} catch (IOException e) {
						// nothing listens at the link's address (yet): the datagram is lost
					}
				}
			} catch (Exception e) {
				// The loop keeps running after an error; only mRunning ends it.
				Log.i(SDnsCommon.TAG, "NetMgr select failed, " + e.toString());
			}
		}
		try {
			mSelector.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
