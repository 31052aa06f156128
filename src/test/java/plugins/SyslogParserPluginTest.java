/*
 * Tests SyslogParserPlugin through the LogParserPlugin interface by handing it a JSON event that
 * holds a raw line and a fixed received time. On success parse returns null and writes the parsed
 * fields onto that same event object, so each test reads its assertions back from the event it
 * passed in. On failure parse returns a reason string, and the timestamp stays at the received
 * time. The cases cover RFC 5424 and RFC 3164 lines, a line with only a PRI, a line with no PRI, a
 * relay prefix, an out-of-range facility, unknown zones and an oversized PRI.
 */
package plugins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.vertx.core.json.JsonObject;

import java.time.Instant;
import java.time.Year;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Locale;

import org.junit.jupiter.api.Test;

class SyslogParserPluginTest {
  /**
   * Fixed epoch seconds, so a test can tell a timestamp taken from the line apart from one that
   * fell back to the received time.
   */
  private static final long RECEIVED = 1700000000L;

  private final LogParserPlugin plugin = new SyslogParserPlugin();

  /**
   * Builds the minimal input parse reads: the raw line under "event" and the received epoch
   * seconds under "event.received.time".
   */
  private static JsonObject event(String line) {
    return new JsonObject().put("event", line).put("event.received.time", RECEIVED);
  }

  @Test
  void rfc5424LineBecomesFields() {
    JsonObject event = event("<165>1 2003-10-11T22:14:15.003Z mymachine.example.com evntslog - ID47 "
        + "[exampleSDID@32473 iut=\"3\"] An application event");
    assertNull(plugin.parse(event));
    // PRI 165 is 20*8+5, which the assertions below turn into facility local4 and severity notice.
    assertEquals("165", event.getString("priority"));
    assertEquals("1", event.getString("version"));
    // The .003 fraction is dropped: the timestamp holds whole epoch seconds.
    assertEquals(Instant.parse("2003-10-11T22:14:15Z").getEpochSecond(), event.getLong("timestamp"));
    assertEquals("mymachine.example.com", event.getString("hostname"));
    assertEquals("evntslog", event.getString("app.name"));
    // A "-" PROCID is the nil value, so no key is written for it at all.
    assertFalse(event.containsKey("process.id"));
    assertEquals("ID47", event.getString("message.id"));
    assertEquals("[exampleSDID@32473 iut=\"3\"]", event.getString("structured.data"));
    assertEquals("An application event", event.getString("log.message"));
    assertEquals("local4", event.getString("facility"));
    assertEquals("notice", event.getString("severity"));
    assertEquals("syslog event", event.getString("event.category"));
  }

  @Test
  void rfc3164LineBecomesFieldsInConfiguredZone() {
    JsonObject event = event("<34>Oct 11 22:14:15 mymachine su[123]: 'su root' failed")
        .put("event.timezone", "America/New_York");
    assertNull(plugin.parse(event));
    // The RFC 3164 stamp carries no year, so the expected value uses the current year and the zone
    // given in "event.timezone".
    long expected = ZonedDateTime.of(Year.now().getValue(), 10, 11, 22, 14, 15, 0,
        ZoneId.of("America/New_York")).toEpochSecond();
    assertEquals(expected, event.getLong("timestamp"));
    assertEquals("mymachine", event.getString("hostname"));
    assertEquals("su", event.getString("tag"));
    assertEquals("123", event.getString("process.id"));
    assertEquals("'su root' failed", event.getString("log.message"));
    // PRI 34 is 4*8+2, giving auth and critical.
    assertEquals("auth", event.getString("facility"));
    assertEquals("critical", event.getString("severity"));
    assertEquals("syslog event", event.getString("event.category"));

    // English month names parse whatever the JVM's default locale
    Locale locale = Locale.getDefault();
    try {
      // Under a German default locale a locale-sensitive parser would not accept "Oct"; the null
      // result shows parsing does not depend on the default locale.
      Locale.setDefault(Locale.GERMANY);
      assertNull(plugin.parse(event("<34>Oct 11 22:14:15 mymachine su: failed")));
    } finally {
      // Restores the JVM-wide default so other tests do not run under the German locale.
      Locale.setDefault(locale);
    }
  }

  @Test
  void priOnlyLineFallsBack() {
    JsonObject event = event("<13>some text");
    assertNull(plugin.parse(event));
    assertEquals("13", event.getString("priority"));
    assertEquals("some text", event.getString("log.message"));
    // PRI 13 is 1*8+5, giving user and notice; with no timestamp in the line, the received time is
    // used.
    assertEquals("user", event.getString("facility"));
    assertEquals("notice", event.getString("severity"));
    assertEquals(RECEIVED, event.getLong("timestamp"));
  }

  @Test
  void lineWithoutPriReturnsReason() {
    JsonObject event = event("no priority here");
    // The exact reason text is asserted, so any change to its wording breaks this test.
    assertEquals("Unable to parser log, reason: No match found", plugin.parse(event));
    assertEquals(RECEIVED, event.getLong("timestamp"));
  }

  @Test
  void prefixesPrioritiesAndBadZones() {
    // A relay prefix before the PRI is dropped; a nil timestamp keeps the received time
    JsonObject relayed = event("relay.example.net: <165>1 - host app 99 - - hello");
    assertNull(plugin.parse(relayed));
    assertEquals("host", relayed.getString("hostname"));
    assertEquals("99", relayed.getString("process.id"));
    assertEquals("hello", relayed.getString("log.message"));
    assertEquals(RECEIVED, relayed.getLong("timestamp"));

    // Facility 24 is past the table: only the severity is set
    JsonObject unknownFacility = event("<197>text");
    // 197 is 24*8+5, and facility codes in the table only run from 0 to 23.
    assertNull(plugin.parse(unknownFacility));
    assertFalse(unknownFacility.containsKey("facility"));
    assertEquals("notice", unknownFacility.getString("severity"));

    // An unknown zone ID returns the reason and keeps the received time
    JsonObject badZone = event("<34>Oct 11 22:14:15 mymachine su: failed").put("event.timezone", "Bad/Zone");
    assertTrue(plugin.parse(badZone).startsWith("Unable to parser log, reason: "));
    assertEquals(RECEIVED, badZone.getLong("timestamp"));
    JsonObject badZone5424 = event("<165>1 2003-10-11T22:14:15.003Z host app - ID47 - text")
        .put("event.timezone", "Bad/Zone");
    assertTrue(plugin.parse(badZone5424).startsWith("Unable to parser log, reason: "));
    assertEquals(RECEIVED, badZone5424.getLong("timestamp"));

    // An oversized PRI returns the reason and keeps the received time, not the line's time
    JsonObject bigPri = event("<99999999999>1 2003-10-11T22:14:15Z host app - - - text");
    assertTrue(plugin.parse(bigPri).startsWith("Unable to parser log, reason: "));
    assertEquals(RECEIVED, bigPri.getLong("timestamp"));
  }
}
