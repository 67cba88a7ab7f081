/*
 * Bundles an application's API key with its version name and code, throwing NullPointerException
 * if any is null; the fields stay public and can be reassigned afterwards.
 */
package app.model;

import com.google.common.base.Preconditions;

public class AppInfo {
  public ApiKey application;
  public String versionName;
  public String versionCode;

  public AppInfo(
    ApiKey key,
    String versionName,
    String versionCode) {
    Preconditions.checkNotNull(key, "Application must be not null");
    Preconditions.checkNotNull(versionName, "Version name must be not null");
    Preconditions.checkNotNull(versionCode, "Version code must be not null");

    this.application = key;
    this.versionName = versionName;
    this.versionCode = versionCode;
  }
}
