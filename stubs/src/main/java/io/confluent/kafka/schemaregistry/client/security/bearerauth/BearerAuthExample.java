// Stand-in for the schema registry client host, in short: how it loads and uses a bearer-auth
// provider.
package io.confluent.kafka.schemaregistry.client.security.bearerauth;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;

public class BearerAuthExample {
  public static void main(String[] args) throws Exception {
    Properties props = new Properties();
    try (InputStream in = new FileInputStream(args[0])) {
      props.load(in);
    }
    Map<String, Object> configs = new HashMap<>();
    props.forEach((k, v) -> configs.put((String) k, v));
    String source = props.getProperty("bearer.auth.credentials.source");
    for (BearerAuthCredentialProvider p : ServiceLoader.load(BearerAuthCredentialProvider.class)) {
      if (p.alias().equals(source)) {
        p.configure(configs);
        System.out.println(p.getBearerToken(null));
        return;
      }
    }
    throw new IllegalStateException("No bearer auth provider with alias " + source);
  }
}
