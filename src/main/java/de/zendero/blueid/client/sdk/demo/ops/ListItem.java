/*
 * Common marker type for header and command entries in the adapter.
 */
package de.zendero.blueid.client.sdk.demo.ops;

public interface ListItem {
}
