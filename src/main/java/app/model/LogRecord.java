/*
 * Holds one log record's fields, with priority kept as a plain int that nothing here ties to
 * Severity, alongside a Severity enum grouping letters into coarse levels.
 */
package app.model;

import java.util.Date;

public class LogRecord {
  public enum Severity {
    T(0),
    I(0),
    D(0),
    W(1),
    E(2),
    F(2);
    public final int level;

    Severity(int level) {
      this.level = level;
    }
  }
  
  public int priority;
  public int count;
  public long timestamp;
  public Date date;
  public String name;
  public String message;
  public String stackTrace;
  public String source;
  public String thread;
  public String extra;

  public LogRecord(int priority,
                   int count,
                   long timestamp,
                   Date date,
                   String name,
                   String message,
                   String stackTrace,
                   String source,
                   String thread,
                   String extra) {
    this.priority = priority;
    this.count = count;
    this.timestamp = timestamp;
    this.date = date;
    this.name = name;
    this.message = message;
    this.stackTrace = stackTrace;
    this.source = source;
    this.thread = thread;
    this.extra = extra;
  }
}
