package com.v1.v1golf2.library.util;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A date or date-time in RFC 3339 form, e.g. "2019-02-26", "2019-02-26T17:04:05Z" or
 * "2019-02-26T17:04:05.123-05:00", held as milliseconds since the epoch. A time without an offset
 * is read as UTC.
 */
public class RFC3339DateTime {
  /**
   * Accepts 'T', 't' or a space before the time, and 'Z' or 'z'. The offset may also follow a bare
   * date.
   */
  private static final Pattern RFC3339_PATTERN = Pattern.compile(
      "^(\\d{4})-(\\d{2})-(\\d{2})" // date
      + "(?:[Tt ](\\d{2}):(\\d{2}):(\\d{2})(?:\\.(\\d+))?)?" // optional time and fraction
      + "(?:([Zz])|([+-])(\\d{2}):(\\d{2}))?$"); // optional offset

  private final long value;

  public RFC3339DateTime(long value) {
    this.value = value;
  }

  /** Milliseconds since 1970-01-01T00:00:00Z. */
  public long getValue() {
    return value;
  }

  /**
   * Throws NumberFormatException when the text is not an RFC 3339 date or date-time.
   */
  public static RFC3339DateTime parseRfc3339(String str) {
    // A null reads as empty and fails the match.
    Matcher matcher = RFC3339_PATTERN.matcher(str == null ? "" : str.trim());
    if (!matcher.matches()) {
      throw new NumberFormatException("Invalid RFC 3339 date/time format: " + str);
    }
    Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
    calendar.clear();
    // Not lenient, so month 13, 30 February, hour 24 or second 60 make getTimeInMillis throw. That
    // is reported as a NumberFormatException.
    calendar.setLenient(false);
    calendar.set(Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)) - 1,
        Integer.parseInt(matcher.group(3)));
    if (matcher.group(4) != null) {
      calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(matcher.group(4)));
      calendar.set(Calendar.MINUTE, Integer.parseInt(matcher.group(5)));
      calendar.set(Calendar.SECOND, Integer.parseInt(matcher.group(6)));
      if (matcher.group(7) != null) {
        // Only the first three digits of the fraction are milliseconds.
        String fraction = (matcher.group(7) + "00").substring(0, 3);
        // ".5" becomes "500" and so 500 ms; ".123456" is cut to "123".
        calendar.set(Calendar.MILLISECOND, Integer.parseInt(fraction));
      }
    }
    long millis;
    try {
      millis = calendar.getTimeInMillis();
    } catch (IllegalArgumentException e) {
      throw new NumberFormatException("Invalid RFC 3339 date/time: " + str);
    }
    if (matcher.group(9) != null) {
      int offsetMinutes = Integer.parseInt(matcher.group(10)) * 60 + Integer.parseInt(matcher.group(11));
      if (matcher.group(9).equals("-")) {
        offsetMinutes = -offsetMinutes;
      }
      // UTC is the local time minus the offset. For 17:04:05-05:00, offsetMinutes is -300, so 5
      // hours are added, giving 22:04:05Z.
      millis -= offsetMinutes * 60000L;
    }
    return new RFC3339DateTime(millis);
  }
}
