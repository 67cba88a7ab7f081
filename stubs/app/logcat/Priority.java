// Stand-in for the remote-logging SDK's logcat priority (not served).
package app.logcat;

public enum Priority { VERBOSE, DEBUG, INFO, WARNING, ERROR, ASSERT, WTF }
