/*
 * Stand-in for the mobile access SDK, which cannot be had here (see README.md).
 */
package de.zendero;

/**
 * Callback of a Bluetooth LE scanner: the SDK hands it to the scanner that looks for a lock.
 */
public interface x {
}
