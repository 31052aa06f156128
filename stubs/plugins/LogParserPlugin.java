// Stand-in for the host's plug-in interface: the log-collecting host that loads parser plug-ins
// ships the real one and is not part of this project. Only what the plug-in uses is here.
package plugins;

import io.vertx.core.json.JsonObject;

public interface LogParserPlugin {
  // Syslog facility names keyed by code (RFC 5424, 6.2.1)
  JsonObject FACILITIES = new JsonObject()
      .put("0", "kern")
      .put("1", "user")
      .put("2", "mail")
      .put("3", "daemon")
      .put("4", "auth")
      .put("5", "syslog")
      .put("6", "lpr")
      .put("7", "news")
      .put("8", "uucp")
      .put("9", "cron")
      .put("10", "authpriv")
      .put("11", "ftp")
      .put("12", "ntp")
      .put("13", "security")
      .put("14", "console")
      .put("15", "solaris-cron")
      .put("16", "local0")
      .put("17", "local1")
      .put("18", "local2")
      .put("19", "local3")
      .put("20", "local4")
      .put("21", "local5")
      .put("22", "local6")
      .put("23", "local7");

  // Syslog severity names keyed by code (RFC 5424, 6.2.1)
  JsonObject SEVERITIES = new JsonObject()
      .put("0", "emergency")
      .put("1", "alert")
      .put("2", "critical")
      .put("3", "error")
      .put("4", "warning")
      .put("5", "notice")
      .put("6", "informational")
      .put("7", "debug");

  /**
   * Puts the parsed fields on the event; returns null on success, the reason text otherwise.
   */
  String parse(JsonObject event);
}
