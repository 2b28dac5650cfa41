/*
 * Wraps a secured object as a section header entry. Two headers are equal, and hash alike, when
 * their secured objects have equal ids, whichever object instances they hold.
 */
package de.zendero.blueid.client.sdk.demo.ops;

import de.zendero.blueid.sdk.api.SecuredObject;

public class HeaderItem implements ListItem {

  private SecuredObject securedObject;

  public HeaderItem(SecuredObject securedObject) {
    this.securedObject = securedObject;
  }

  public SecuredObject getSecuredObject() {
    return securedObject;
  }

  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof HeaderItem)) {
      return false;
    }
    HeaderItem headerItem = (HeaderItem)other;

    if (!this.securedObject.getId().equals(headerItem.securedObject.getId())) {
      return false;
    }
    return true;
  }

  public int hashCode() {
    return securedObject.getId().hashCode();
  }
}
