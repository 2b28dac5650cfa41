/*
 * Stand-in for the mobile access SDK, which cannot be had here (see README.md).
 */
package de.zendero.blueid.sdk.api;

/**
 * A command that a ticket allows on a secured object. Equal by id.
 */
public class Command {

	private final String id;

	Command(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof Command && id.equals(((Command) other).id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}
}
