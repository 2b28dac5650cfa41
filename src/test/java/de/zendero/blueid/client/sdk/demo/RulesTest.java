/*
 * Plain JUnit checks, run without Robolectric, of the helpers behind the result dialogs: CBOR
 * rendering through a key dictionary, the header the parser requires, hex formatting and
 * big-endian reading.
 */
package de.zendero.blueid.client.sdk.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import co.nstant.in.cbor.CborBuilder;
import co.nstant.in.cbor.CborEncoder;

import de.zendero.blueid.client.sdk.demo.response.CborDataParser;
import de.zendero.blueid.client.sdk.demo.util.Hex;
import de.zendero.blueid.client.sdk.demo.util.Numbers;
import de.zendero.blueid.sdk.api.exceptions.ResponseDataParseException;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Properties;

/**
 * The rules the result dialogs rest on.
 */
public class RulesTest {

	private static ByteBuffer cbor(CborBuilder items) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Every payload starts with the bytes 0x06 0x00, which the parser accepts; the bytes 0x06
		// 0x01 in cborDataNeedsItsHeader are refused.
		out.write(new byte[] { 0x06, 0x00 });
		new CborEncoder(out).encode(items.build());
		return ByteBuffer.wrap(out.toByteArray());
	}

	@Test
	public void cborDataIsRenderedWithTheDictionary() throws Exception {
		Properties dict = new Properties();
		dict.setProperty("1", "Firmware version");
		dict.setProperty("2", "HW mode states");
		dict.setProperty("5", "Door");
		CborDataParser parser = new CborDataParser(dict);
		// Keys found in the dictionary print by name and others by number (7: 9); the array 2, 0,
		// 1, true becomes 2.0.1-SNAPSHOT, and the nested map is indented.
		assertEquals("Firmware version: 2.0.1-SNAPSHOT\nHW mode states: \n   Office mode: is not available\n   7: 9\n"
				+ "\n", parser.parseResponseData(cbor(new CborBuilder().addMap()
						.putArray(1).add(2).add(0).add(1).add(true).end()
						.putMap(2).put(0, 0).put(7, 9).end().end())));
		// Top-level items print one per line: 1 and 2 joined as 1, 2; the array 2, 0, false as 2.0
		// with nothing appended; and 5 tagged 3 as Door (Tag 3).
		assertEquals("1, 2\n2.0\nDoor (Tag 3)\n", parser.parseResponseData(cbor(new CborBuilder()
				.addArray().add(1).add(2).end().addArray().add(2).add(0).add(false).end().add(5).tagged(3))));
	}

	@Test
	public void cborDataNeedsItsHeader() {
		ByteBuffer data = ByteBuffer.wrap(new byte[] { 0x06, 0x01, 0x01 });
		assertThrows(ResponseDataParseException.class, () -> new CborDataParser().parseResponseData(data));
	}

	@Test
	public void hexIsWrittenInChunksAndLines() {
		byte[] bytes = { 1, 2, 3, 4, (byte) 0xAB };
		assertEquals("010203ab", Hex.toHex(new byte[] { 1, 2, 3, (byte) 0xAB }));
		// The three-argument form puts two bytes in each upper-case chunk and two chunks on each
		// line, each chunk followed by a space or a line break; the one-argument form is lower
		// case with no separators.
		assertEquals("0102 0304\nAB ", Hex.toHex(bytes, 2, 2));
	}

	@Test
	public void numbersAreReadBigEndianWhateverTheBufferOrder() {
		ByteBuffer data = ByteBuffer.wrap(new byte[] { 0, 0, 1, 2, 0x7F, (byte) 0xFF, (byte) 0xFF, (byte) 0xFE })
				.order(ByteOrder.LITTLE_ENDIAN);
		assertEquals(258, Numbers.readUnsignedInt(data));
		assertEquals(0x7FFFFFFE, Numbers.readUnsignedInt(data));
		assertEquals(0, data.remaining());
	}
}
