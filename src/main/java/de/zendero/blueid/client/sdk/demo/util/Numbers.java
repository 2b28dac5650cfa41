/*
 * A static-only helper that decodes four-byte lock values by shifting bytes into an int, most
 * significant first.
 */
package de.zendero.blueid.client.sdk.demo.util;

import java.nio.ByteBuffer;

/**
 * Number helpers for the data that locks send.
 */
public final class Numbers {

	private Numbers() {
	}

	/**
	 * Reads the next four bytes as one big-endian value, whatever byte order the buffer is set to:
	 * 00 00 01 02 gives 258. The position moves on by four.
	 */
	public static int readUnsignedInt(ByteBuffer buffer) {
		int value = 0;
		for (int i = 0; i < 4; i++) {
			// The 0xFF mask keeps a byte such as 0xFE at 254 rather than -2 before it is shifted
			// in.
			value = (value << 8) | (buffer.get() & 0xFF);
		}
		return value;
	}
}
