/*
 * Builds an issue report through a mutable Builder whose public fields build copies into the
 * Issue; only the title gets a default.
 */
package app.model;

import android.text.TextUtils;

import java.util.UUID;

public class Issue {
  public UUID uuid;
  public String title;
  public String description;
  public String category;
  public String tag;
  public Long createdAt;
  public ApiKey apiKey;

  public static Builder builder() {
    return new Builder();
  }

  private Issue(Builder builder) {
    uuid = builder.uuid;
    // TextUtils.isEmpty is true for both null and "", so either becomes "issue".
    title = TextUtils.isEmpty(builder.title) ? "issue" : builder.title;
    description = builder.description;
    category = builder.category;
    tag = builder.tag;
    createdAt = builder.createdAt;
    apiKey = builder.apiKey;
  }

  public static final class Builder {
    public UUID uuid;
    public String title;
    public String description;
    public String category;
    public String tag;
    /**
     * Primitive, so an unset builder yields createdAt 0 rather than null.
     */
    public long createdAt;
    public ApiKey apiKey;

    public Builder() {
    }

    public Issue build() {
      return new Issue(this);
    }
  }
}
