/*
 * Stand-in for the mobile access SDK, which cannot be had here (see README.md).
 */
package de.zendero.blueid.sdk.api;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A secured object (a lock) with the commands that this device's tickets allow on it, each with
 * its channels. Equal by id.
 */
public class SecuredObject {

	private final String id;
	private final Map<Command, Set<Channel>> channelsByCommand = new HashMap<>();

	SecuredObject(String id) {
		this.id = id;
	}

	void addCommand(Command command, Set<Channel> channels) {
		channelsByCommand.put(command, channels);
	}

	public String getId() {
		return id;
	}

	public Set<Command> getCommands() {
		return new HashSet<>(channelsByCommand.keySet());
	}

	/**
	 * A new set on each call: the caller may change it.
	 */
	public Set<Channel> getChannelsForCommand(Command command) {
		Set<Channel> channels = channelsByCommand.get(command);
		return channels == null ? new HashSet<Channel>() : new HashSet<>(channels);
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof SecuredObject && id.equals(((SecuredObject) other).id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}
}
