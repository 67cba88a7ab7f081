/*
 * Stand-in for cwac-cam2's FlashMode (not served).
 */
package com.commonsware.cwac.cam2;

public enum FlashMode { OFF, AUTO, ALWAYS }
