// Stand-in for the log-collecting host, which is not part of this project: it hands each line
// on standard input to the plug-in as an event and prints what comes back.
package plugins;

import io.vertx.core.json.JsonObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class SyslogParserExample {
  public static void main(String[] args) throws Exception {
    LogParserPlugin plugin = new SyslogParserPlugin();
    BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
    String line;
    while ((line = reader.readLine()) != null) {
      JsonObject event = new JsonObject()
          .put("event", line)
          .put("event.received.time", System.currentTimeMillis() / 1000);
      // The first argument, when given, is the zone ID the host would configure
      if (args.length > 0) {
        event.put("event.timezone", args[0]);
      }
      String error = plugin.parse(event);
      System.out.println(event.encode());
      if (error != null) {
        System.out.println(error);
      }
    }
  }
}
