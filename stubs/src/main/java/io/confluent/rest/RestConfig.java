// Stand-in for the REST host library's RestConfig, which no registry here serves: the host's
// own settings.
package io.confluent.rest;

import java.util.Collections;
import java.util.Map;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigDef.Importance;
import org.apache.kafka.common.config.ConfigDef.Type;

public class RestConfig extends AbstractConfig {

  public static ConfigDef baseConfigDef(int port, String listeners) {
    // Defines only these host settings, where the library's RestConfig also defines many others,
    // such as the CORS, metrics and request-logging settings.
    return new ConfigDef()
        .define("listeners", Type.LIST, listeners, Importance.HIGH, "URLs to listen on.")
        .define("port", Type.INT, port, Importance.LOW, "Port used when no listener is given.")
        .define("authentication.method", Type.STRING, "NONE", Importance.HIGH, "NONE or BASIC.")
        .define("authentication.realm", Type.STRING, "", Importance.MEDIUM, "Security realm.")
        .define("authentication.roles", Type.LIST, "*", Importance.MEDIUM, "Roles allowed in.")
        .define("authentication.skip.paths", Type.LIST, "", Importance.LOW, "Unsecured paths.")
        .define("idle.timeout.ms", Type.LONG, 30000L, Importance.LOW, "Connection idle timeout.")
        .define("debug", Type.BOOLEAN, false, Importance.LOW, "Stack traces in error messages.")
        .define("ssl.keystore.location", Type.STRING, "", Importance.HIGH, "Keystore file.")
        .define("ssl.keystore.password", Type.PASSWORD, "", Importance.HIGH, "Keystore password.")
        .define("ssl.key.password", Type.PASSWORD, "", Importance.HIGH, "Key password.");
  }

  public RestConfig(ConfigDef definition) {
    this(definition, Collections.emptyMap());
  }

  public RestConfig(ConfigDef definition, Map<?, ?> props) {
    super(definition, props);
  }
}
