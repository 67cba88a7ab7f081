/*
 * Parses one logcat text line into an entry of priority, tag and message: parse runs the shared
 * regex, takes its three groups and maps the priority letter through level.
 */
package app.logcat;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.logging.LogcatReader.InvalidTraceException;

public class LogcatEntry {
  /**
   * For "E/Net( 123): timeout" group 1 is "E", group 2 "Net" (lazy, so it ends at the first
   * parenthesised run of digits and spaces before ": ") and group 3 "timeout"; find lets text
   * precede the match.
   */
  public static final Pattern pattern = Pattern.compile("(.)/(.*?)\\([\\d\\s]+\\):\\s(.*)");

  public final Priority priority;
  public final String tag;
  public final String message;

  public static LogcatEntry parse(String trace) {
    Matcher matcher = pattern.matcher(trace);

    if (!matcher.find()) {
      throw new InvalidTraceException("The trace is not valid");
    }

    if (matcher.groupCount() < 3) {
      throw new InvalidTraceException("The trace is not valid");
    }

    String priority = matcher.group(1);
    String tag = matcher.group(2);
    String message = matcher.group(3);

    return new LogcatEntry(level(priority.charAt(0)), tag, message);
  }

  private static Priority level(char level) {
    switch (level) {
      case 'V':
        return Priority.VERBOSE;
      case 'D':
        return Priority.DEBUG;
      case 'I':
        return Priority.INFO;
      case 'W':
        return Priority.WARNING;
      case 'E':
        return Priority.ERROR;
      case 'A':
        return Priority.ASSERT;
      case 'F':
        return Priority.WTF;
      // Any other letter, including lowercase ones, falls back to DEBUG.
      default:
        return Priority.DEBUG;
    }
  }

  public LogcatEntry(Priority priority, String tag, String message) {
    this.priority = priority;
    this.tag = tag;
    this.message = message;
  }
}
