/*
 * Holds an API key string that must be non-null when constructed.
 */
package app.model;

import java.util.Objects;

public class ApiKey {
  public String key;

  public ApiKey(String key) {
    Objects.requireNonNull(key, "Key must be not null");
    this.key = key;
  }
}
