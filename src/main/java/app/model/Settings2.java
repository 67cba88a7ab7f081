/*
 * Immutable settings triple; DEFAULT is one shared instance with both flags off and a limit of 0.
 */
package app.model;

public class Settings2 {
  public static final Settings2 DEFAULT = new Settings2(false, false, 0);

  public final boolean enabled;
  public final boolean sendOnCrash;
  public final int limit;

  public Settings2(boolean enabled, boolean sendOnCrash, int limit) {
    this.enabled = enabled;
    this.sendOnCrash = sendOnCrash;
    this.limit = limit;
  }
}
