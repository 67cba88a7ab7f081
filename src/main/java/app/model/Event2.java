/*
 * Plain holder of fifteen public fields describing one event, among them app info, a KeyValue,
 * timing and size figures and text; the constructor copies each argument straight into its field
 * with no checks, so nulls and any numeric values pass through unchanged.
 */
package app.model;

import java.util.Date;

public class Event2 {
  public KeyValue keyValue;
  public AppInfo appInfo;
  public float ratio;
  public long duration;
  public Date occurredAt;
  public String title;
  public String detail;
  public String origin;
  public long start;
  public long end;
  public int count;
  public String label;
  public long sizeBytes;
  public long offset;
  public String text;

  /**
   * Arguments follow field order; adjacent longs such as start and end, or sizeBytes and offset,
   * swap silently if passed in the wrong order.
   */
  public Event2(KeyValue keyValue,
                AppInfo appInfo,
                float ratio,
                long duration,
                Date occurredAt,
                String title,
                String detail,
                String origin,
                long start,
                long end,
                int count,
                String label,
                long sizeBytes,
                long offset,
                String text) {
    this.keyValue = keyValue;
    this.appInfo = appInfo;
    this.ratio = ratio;
    this.duration = duration;
    this.occurredAt = occurredAt;
    this.title = title;
    this.detail = detail;
    this.origin = origin;
    this.start = start;
    this.end = end;
    this.count = count;
    this.label = label;
    this.sizeBytes = sizeBytes;
    this.offset = offset;
    this.text = text;
  }
}
