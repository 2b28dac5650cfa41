/*
 * Holds the arguments of a command execution that a channel requirement blocked, so InterfaceMode
 * can replay the same call later through sdkExecutePendingCommand. Values are fixed at
 * construction, and the payload array reference is returned as stored.
 */
package de.zendero.blueid.client.sdk.demo.util;

import de.zendero.blueid.sdk.api.Channel;
import de.zendero.blueid.sdk.api.Command;
import de.zendero.blueid.sdk.api.SecuredObject;

public class PendingCommandExecution {
	private SecuredObject securedObject;
	private Channel channel;
	private Command command;
	private byte[] payload;
	/**
	 * When replayed, this decides whether the command task gets the running-text dialog title.
	 */
	private boolean showDialog;

	public PendingCommandExecution(final SecuredObject securedObject, final Channel channel,
			final Command command, final byte[] payload,
			final boolean showDialog) {
		this.securedObject = securedObject;
		this.channel = channel;
		this.command = command;
		this.payload = payload;
		this.showDialog = showDialog;
	}

	public SecuredObject getSecuredObject() {
		return securedObject;
	}

	public Channel getChannel() {
		return channel;
	}

	public Command getCommand() {
		return command;
	}

	public byte[] getPayload() {
		return payload;
	}

	public boolean isShowDialog() {
		return showDialog;
	}
}
