/*
 * Stand-in for cwac-cam2's OrientationLockMode (not served).
 */
package com.commonsware.cwac.cam2;

public enum OrientationLockMode { DEFAULT, PORTRAIT, LANDSCAPE }
