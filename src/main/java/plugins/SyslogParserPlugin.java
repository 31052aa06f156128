/*
 * Parses a raw syslog line from the event's "event" field and writes the results as named keys on
 * the same JsonObject. It tries RFC 5424 first, then RFC 3164, then a bare priority-plus-message
 * form. Each match copies regex groups into keys by position from a field list, turns the
 * timestamp into epoch seconds, and derives facility and severity from the priority. The method
 * returns null on success and an error string otherwise; on failure "timestamp" falls back to
 * "event.received.time".
 */
package plugins;

import io.vertx.core.json.JsonObject;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public class SyslogParserPlugin implements LogParserPlugin {
  /**
   * Order must match the capture groups of PATTERN_RFC5424: group i is stored under element i-1,
   * so nine names serve nine groups.
   */
  private static final List<String> FIELDS_RFC5424 = List.of(
      "priority",
      "version",
      "timestamp",
      "hostname",
      "app.name",
      "process.id",
      "message.id",
      "structured.data",
      "log.message");

  /**
   * Group i+1 of PATTERN_RFC3164 is stored under element i; adding a group without a name here
   * shifts every later key.
   */
  private static final List<String> FIELDS_RFC3164 = List.of(
      "priority",
      "timestamp",
      "hostname",
      "tag",
      "process.id",
      "log.message");

  private static final DateTimeFormatter FLEXIBLE_ISO = ISODateTimeFormat.dateTimeParser()
      .withOffsetParsed();
  /**
   * English locale lets month abbreviations such as "Oct" parse whatever the default locale is;
   * the pattern expects the year prefixed by the code below.
   */
  private static final DateTimeFormatter DATE_TIME_FORMATTER_RFC3164 = DateTimeFormat
      .forPattern("yyyy MMM dd HH:mm:ss").withLocale(Locale.ENGLISH);

  private static final Pattern PATTERN_RFC5424 = Pattern.compile(
      // PRI
      "^<(\\d+)>"
      // VERSION and then space
      + "(\\d+)\\s+"
      // ISO8601 timestamp (or "-") and then space
      + "((?:\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}(?:\\.\\d{1,6})?(?:Z|[+\\-]\\d{2}:\\d{2})|-))\\s+"
      // HOSTNAME and then space
      + "([^\\s]+)\\s+"
      // APP-NAME and then space
      + "([^\\s]+)\\s+"
      // PROCID and then space
      + "([^\\s]+)\\s+"
      // MSGID and then space
      + "([^\\s]+)\\s+"
      // SD (either [..] or "-")
      + "((?:\\[.*?\\]|-))\\s*"
      // optional free-text message
      + "(.*)$");

  /**
   * Strips any leading text that has no '<' before the first "<digits>", so "host: <34>1 ..."
   * becomes "<34>1 ...".
   */
  private static final Pattern PRI_PATTERN = Pattern.compile("^[^<]*?(<\\d+>.*)$");

  private static final Pattern PATTERN_RFC3164 = Pattern.compile(
      // PRI
      "^<(\\d+)>"
      // SYSLOG TIMESTAMP e.g. "Oct 11 13:55:36"
      + "((?:Jan|Feb|Mar|Apr|May|Jun|Jul|Aug|Sep|Oct|Nov|Dec)\\s+\\d{1,2}\\s+\\d{2}:\\d{2}:\\d{2})"
      + "\\s+"
      // HOSTNAME
      + "([^\\s]+)\\s+"
      // TAG
      + "([^\\[:\\s]+)"
      // Optional [PROCID]
      + "(?:\\[(\\d+)\\])?"
      // Colon/space delimiter
      + "(?::|\\s)\\s*"
      // Optional message
      + "(.*)$");

  private static final Pattern PATTERN_FALLBACK = Pattern.compile("^<(\\d+)>(.*)$");

  public String parse(JsonObject event) {
    boolean parsed = false;
    String error = String.format("Unable to parser log, reason: %s", "Unknown");
    // Starts as the receive time, which stays the result whenever no usable timestamp is captured.
    Long timestampEpoch = event.getLong("event.received.time");

    try {
      String rawLog = event.getString("event");

      // Drop anything before the PRI part
      Matcher priMatcher = PRI_PATTERN.matcher(rawLog);
      // With no PRI found the raw log is kept as is, and every later pattern then fails because
      // each one requires a leading "<digits>".
      if (priMatcher.find()) {
        rawLog = priMatcher.group(1);
      }

      Matcher rfc5424Matcher = PATTERN_RFC5424.matcher(rawLog);
      if (rfc5424Matcher.find()) {
        for (int i = 1; i <= FIELDS_RFC5424.size(); i++) {
          String part = rfc5424Matcher.group(i);
          // "-" is the syslog nil value, so such groups leave their key unset rather than storing
          // a dash.
          if (part != null && !part.isEmpty() && !part.equals("-")) {
            event.put(FIELDS_RFC5424.get(i - 1), part.trim());
          }
        }

        // Dividing the parsed milliseconds by 1000 truncates them to whole epoch seconds.
        if (event.containsKey("timestamp")) {
          if (event.containsKey("event.timezone")) {
            timestampEpoch = FLEXIBLE_ISO.withZone(DateTimeZone.forID(event.getString("event.timezone")))
                .parseDateTime(event.getString("timestamp").trim()).getMillis() / 1000;
          } else {
            timestampEpoch = FLEXIBLE_ISO.parseDateTime(event.getString("timestamp").trim()).getMillis() / 1000;

          }
        }
        putFacilityAndSeverity(event);
        // This replaces the timestamp string with epoch seconds; a "-" timestamp leaves the
        // receive time.
        event.put("timestamp", timestampEpoch);
        event.put("event.category", "syslog event");
        parsed = true;
      } else {
        Matcher rfc3164Matcher = PATTERN_RFC3164.matcher(rawLog);
        // Example: "<13>Oct 11 13:55:36 host app[123]: msg" gives priority 13, tag "app",
        // process.id 123 and log.message "msg".
        if (rfc3164Matcher.find()) {
          for (int i = 0; i < FIELDS_RFC3164.size(); i++) {
            String part = rfc3164Matcher.group(i + 1);
            if (part != null && !part.isEmpty() && !part.equals("-")) {
              event.put(FIELDS_RFC3164.get(i), part.trim());
            }
          }
          if (event.containsKey("timestamp")) {
            // RFC3164 timestamps carry no year, so the current one is assumed
            event.put("timestamp",
                DateTime.now().getYear() + " " + event.getString("timestamp").replaceAll("\\s+", " "));
            // RFC 3164 text carries no offset, so the zone named by "event.timezone" decides the
            // instant; without it the formatter uses the JVM default zone.
            if (event.containsKey("event.timezone")) {
              timestampEpoch = DATE_TIME_FORMATTER_RFC3164
                  .withZone(DateTimeZone.forID(event.getString("event.timezone")))
                  .parseDateTime(event.getString("timestamp").trim()).getMillis()
                  / 1000;
            } else {
              timestampEpoch = DATE_TIME_FORMATTER_RFC3164.parseDateTime(event.getString("timestamp").trim())
                  .getMillis() / 1000;
            }

            event.put("timestamp", timestampEpoch);
          }
          putFacilityAndSeverity(event);
          event.put("timestamp", timestampEpoch);
          event.put("event.category", "syslog event");
          parsed = true;
        } else {
          Matcher fallbackMatcher = PATTERN_FALLBACK.matcher(rawLog);
          // Group 2 may be empty when nothing follows the PRI, and then no log.message is set.
          if (fallbackMatcher.find()) {
            String priStr = fallbackMatcher.group(1);
            if (priStr != null && !priStr.isEmpty()) {
              event.put("priority", priStr.trim());
              putFacilityAndSeverity(event);
            }

            String msg = fallbackMatcher.group(2);
            if (msg != null && !msg.isEmpty()) {
              event.put("log.message", msg.trim());
            }
            event.put("timestamp", timestampEpoch);
            event.put("event.category", "syslog event");
            parsed = true;
          } else {
            error = String.format("Unable to parser log, reason: %s", "No match found");
          }
        }
      }
    } catch (Exception e) {
      // A bad priority number, an unknown zone ID, an unparseable timestamp or a missing "event"
      // all land here, and any keys already written stay on the event.
      error = String.format("Unable to parser log, reason: %s", e.getMessage());
    }
    if (!parsed) {
      event.put("timestamp", event.getLong("event.received.time"));
    }
    // Null means success; callers get a message only on failure.
    return parsed ? null : error;
  }

  private void putFacilityAndSeverity(JsonObject event) {
    if (event.getValue("priority") != null) {
      // Priority 34 gives facility 34/8 = 4 and severity 34 - 32 = 2.
      int facility = Integer.parseInt(event.getString("priority")) / 8;
      int logLevel = Integer.parseInt(event.getString("priority")) - facility * 8;

      // Only codes present in the lookup table produce a facility or severity key.
      if (FACILITIES.getString(String.valueOf(facility)) != null) {
        event.put("facility", FACILITIES.getString(String.valueOf(facility)));
      }

      if (SEVERITIES.getString(String.valueOf(logLevel)) != null) {
        event.put("severity", SEVERITIES.getString(String.valueOf(logLevel)));
      }
    }
  }
}
