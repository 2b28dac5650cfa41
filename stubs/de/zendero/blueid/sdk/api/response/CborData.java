/*
 * Stand-in for the mobile access SDK, which cannot be had here (see README.md).
 */
package de.zendero.blueid.sdk.api.response;

import java.nio.ByteBuffer;

/**
 * User data in CBOR: the header bytes 0x06 0x00, then the encoded items; getData() starts at
 * the header.
 */
public class CborData extends UserSpecifiedData {

	public CborData(ByteBuffer data) {
		super(data);
	}
}
