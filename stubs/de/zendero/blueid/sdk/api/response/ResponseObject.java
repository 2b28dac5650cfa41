/*
 * Stand-in for the mobile access SDK, which cannot be had here (see README.md).
 */
package de.zendero.blueid.sdk.api.response;

/**
 * What a lock answers to a command, decoded.
 */
public interface ResponseObject {
}
