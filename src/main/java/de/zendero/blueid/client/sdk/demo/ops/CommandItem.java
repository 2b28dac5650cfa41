/*
 * Pairs a secured object with one of its commands as a list entry. Equality and hashing combine
 * the command's own equals and hashCode with the secured object's id, so items holding different
 * secured-object instances with the same id and command compare equal.
 */
package de.zendero.blueid.client.sdk.demo.ops;

import de.zendero.blueid.sdk.api.Command;
import de.zendero.blueid.sdk.api.SecuredObject;

public class CommandItem implements ListItem {

  private SecuredObject securedObject;
  private Command command;

  public CommandItem(SecuredObject securedObject, Command command) {
    this.securedObject = securedObject;
    this.command = command;
  }

  public Command getCommand() {
    return command;
  }

  public SecuredObject getSecuredObject() {
    return securedObject;
  }

  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof CommandItem)) {
      return false;
    }
    CommandItem commandItem = (CommandItem)other;

    if (!this.command.equals(commandItem.command)) {
      return false;
    }
    if (!this.securedObject.getId().equals(commandItem.securedObject.getId())) {
      return false;
    }
    return true;
  }

  public int hashCode() {
    // Uses id hash * 31 + command hash, built from the same two values that equals compares.
    return securedObject.getId().hashCode() * 31 + command.hashCode();
  }
}
