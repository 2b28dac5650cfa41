/*
 * Stand-in for a lock, a device that cannot be had here (see README.md).
 */
package de.zendero.blueid.sdk.api;

import co.nstant.in.cbor.CborBuilder;
import co.nstant.in.cbor.CborEncoder;
import co.nstant.in.cbor.CborException;

import de.zendero.blueid.sdk.api.response.CborData;
import de.zendero.blueid.sdk.api.response.LockServerBatteryState;
import de.zendero.blueid.sdk.api.response.LockServerLogLevel;
import de.zendero.blueid.sdk.api.response.LockServerTime;
import de.zendero.blueid.sdk.api.response.LockServerVersion;
import de.zendero.blueid.sdk.api.response.ResponseObject;
import de.zendero.blueid.sdk.api.response.StringResponse;
import de.zendero.blueid.sdk.api.response.UserAccessLog;
import de.zendero.blueid.sdk.api.response.UserSpecifiedData;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The lock of one secured object: a card whitelist, a toggle time, a log level and an access log,
 * kept as long as the SDK. Card ids come and go as 4 bytes big-endian, log level and toggle time
 * as one byte.
 */
class Lock {

	private static final int[] FIRMWARE = { 1, 4, 2 };

	private final String securedObjectId;
	private final Set<Integer> cards = new LinkedHashSet<>();
	private int toggleTime = 5;
	private LockServerLogLevel logLevel = LockServerLogLevel.INFO;
	private final List<UserAccessLog.Entry> accessLog = new ArrayList<>();

	Lock(String securedObjectId) {
		this.securedObjectId = securedObjectId;
	}

	synchronized CommandExecutionResponse execute(String deviceId, String commandId, byte[] payload) {
		accessLog.add(new UserAccessLog.Entry(System.currentTimeMillis() / 1000, deviceId, commandId, "granted"));
		int responseCode = 0;
		ResponseObject result = null;
		switch (commandId) {
			case "adcd":
				cards.add(ByteBuffer.wrap(payload).getInt());
				break;
			case "rmcd":
				responseCode = cards.remove(ByteBuffer.wrap(payload).getInt()) ? 0 : 1;
				break;
			case "gcwl":
				ByteBuffer whitelist = ByteBuffer.allocate(4 * (cards.size() + 1)).putInt(cards.size());
				for (int card : cards)
					whitelist.putInt(card);
				whitelist.flip();
				result = new UserSpecifiedData(whitelist);
				break;
			case "slol":
				logLevel = LockServerLogLevel.values()[payload[0]];
				break;
			case "glol":
				result = logLevel;
				break;
			case "stot":
				toggleTime = payload[0];
				break;
			case "gtot":
				result = new UserSpecifiedData(ByteBuffer.wrap(new byte[] { (byte) toggleTime }));
				break;
			case "gver":
				result = new LockServerVersion(FIRMWARE[0] + "." + FIRMWARE[1] + "." + FIRMWARE[2]);
				break;
			case "gtim":
				result = new LockServerTime(new Date());
				break;
			case "gbat":
				result = LockServerBatteryState.OK;
				break;
			case "gual":
				result = new UserAccessLog(new ArrayList<>(accessLog));
				break;
			case "ginf":
				result = new CborData(info());
				break;
			case "gnam":
				result = new StringResponse("Lock " + securedObjectId);
				break;
			case "gusd":
				result = new UserSpecifiedData(ByteBuffer.wrap(securedObjectId.getBytes(StandardCharsets.UTF_8)));
				break;
		}
		return new CommandExecutionResponse(responseCode, result);
	}

	/**
	 * The header 0x06 0x00, then a CBOR map: 1 firmware version [major, minor, patch, snapshot],
	 * 2 HW mode states (mode: state), 3 serial number. The buffer starts at the header.
	 */
	private ByteBuffer info() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x06);
		out.write(0x00);
		try {
			new CborEncoder(out).encode(new CborBuilder().addMap()
					.putArray(1).add(FIRMWARE[0]).add(FIRMWARE[1]).add(FIRMWARE[2]).add(false).end()
					.putMap(2).put(0, 1).put(1, 2).end()
					.put(3, "SN-" + securedObjectId)
					.end().build());
		} catch (CborException e) {
			throw new IllegalStateException(e);
		}
		return ByteBuffer.wrap(out.toByteArray());
	}
}
