package com.privonix.smartdns.nio;

import java.nio.ByteBuffer;

/**
 * A link's side of NetMgr: it is told of its id, its timers, its connection and the data that
 * arrives for it.
 */
public interface INetLinkHandler {
	int getLinkId();
	void setLinkId(int linkId);
	void onTimer(int timerId);
	INetLinkHandler onAccept();
	void onConnected(int linkId);
	void onDisconnected();
	void onData(ByteBuffer buffer);
}
