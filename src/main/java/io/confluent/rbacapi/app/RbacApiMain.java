/*
 * Builds the RBAC REST server from properties. The config, an AuthCache loaded with the default
 * role policy, a LocalAuthStore and an Authorizer all share that one cache. An optional PLAIN
 * callback handler is made from a JAAS entry. main loads the file named by its first argument,
 * starts the application and blocks in join.
 */
package io.confluent.rbacapi.app;

import io.confluent.security.auth.metadata.AuthCache;
import io.confluent.security.authorizer.Authorizer;
import io.confluent.security.rbac.RbacRoles;
import io.confluent.security.store.LocalAuthStore;
import io.confluent.tokenapi.jwt.JwtProvider;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.kafka.common.config.types.Password;
import org.apache.kafka.common.security.JaasContext;
import org.apache.kafka.common.security.plain.internals.PlainServerCallbackHandler;
import org.apache.kafka.common.utils.SecurityUtils;

/**
 * Starts the RBAC REST server with the settings of the properties file given as argument.
 */
public class RbacApiMain {

  public static void main(String[] args) throws Exception {
    Properties props = new Properties();
    try (InputStream in = new FileInputStream(args[0])) {
      props.load(in);
    }
    RbacApiApplication application = create(props);
    application.start();
    application.join();
  }

  public static RbacApiApplication create(Properties props) throws Exception {
    RbacApiAppConfig config = new RbacApiAppConfig(props);
    AuthCache authCache = new AuthCache(RbacRoles.loadDefaultPolicy());
    List<String> listeners = config.getList("listeners");
    // Without metadata.server.nodes, the node list defaults to this server's own listeners. They
    // are joined with commas so split reads both forms the same way.
    String nodes = props.getProperty("metadata.server.nodes", String.join(",", listeners));
    LocalAuthStore authStore = new LocalAuthStore(authCache, split(nodes, ","), listeners);
    // super.users is separated by semicolons, so "User:admin;User:ops" gives two principals. An
    // absent property gives an empty set.
    Authorizer authorizer = new Authorizer(authCache,
        split(props.getProperty("super.users", ""), ";").stream().map(SecurityUtils::parseKafkaPrincipal).collect(Collectors.toSet()));
    PlainServerCallbackHandler callbackHandler = null;
    String jaasConfig = props.getProperty("sasl.jaas.config");
    // Without sasl.jaas.config, the handler stays null and is passed on as null.
    if (jaasConfig != null) {
      callbackHandler = new PlainServerCallbackHandler();
      callbackHandler.configure(Map.of(), "PLAIN", JaasContext.loadClientContext(
          Map.of("sasl.jaas.config", new Password(jaasConfig))).configurationEntries());
    }
    return new RbacApiApplication(config, authorizer, authStore, new JwtProvider(),
        callbackHandler, props.getProperty("metadata.cluster.id"));
  }

  /**
   * Trims each piece and drops empty ones: "a, ,b," gives [a, b] and "" gives an empty list. The
   * separator is a regular expression, as String.split requires.
   */
  private static List<String> split(String list, String separator) {
    return Arrays.stream(list.split(separator)).map(String::trim).filter(s -> !s.isEmpty())
        .collect(Collectors.toList());
  }
}
