package com.privonix.smartdns.util;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;

/**
 * Little-endian packing: built with true it is pushed to and marshalled, with false it is
 * unmarshalled and popped in the same order. Bytes are an int32 length and the bytes, strings a
 * uint16 length and UTF-8; a null is pushed as empty. A pop past the end throws.
 */
public class Marshallable {
	private static final Charset UTF8 = Charset.forName("UTF-8");
	private ByteArrayOutputStream mOut;
	private ByteBuffer mIn;

	public Marshallable(boolean forPush) {
		if( forPush ) mOut = new ByteArrayOutputStream();
	}

	private void push(ByteBuffer b) {
		mOut.write(b.array(), 0, b.position());
	}

	public void pushInt(int v) {
		push(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(v));
	}

	public void pushInt64(long v) {
		push(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(v));
	}

	public void pushBytes(byte[] v) {
		if( v == null ) v = new byte[0];
		pushInt(v.length);
		mOut.write(v, 0, v.length);
	}

	public void pushString16(String v) {
		byte[] b = (v == null) ? new byte[0] : v.getBytes(UTF8);
		push(ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort((short) b.length));
		mOut.write(b, 0, b.length);
	}

	public byte[] marshall() {
		return mOut.toByteArray();
	}

	public void unmarshall(byte[] data) {
		mIn = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
	}

	public int popInt() {
		return mIn.getInt();
	}

	public long popInt64() {
		return mIn.getLong();
	}

	public byte[] popBytes() {
		byte[] b = new byte[mIn.getInt()];
		mIn.get(b);
		return b;
	}

	public String popString16() {
		byte[] b = new byte[mIn.getShort() & 0xFFFF];
		mIn.get(b);
		return new String(b, UTF8);
	}
}
