/*
 * Supplies a Basic Authorization value built from the user-info setting.
 */
package io.confluent.security.auth.client.provider;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

public class HttpBasicCredentialProvider implements HttpCredentialProvider {
  private String credentials;

  @Override
  public void configure(Map<String, ?> configs) {
    // The value, such as "alice:secret", is Base64-encoded once when configure runs.
    // getCredentials therefore holds a value only after configure.
    String userInfo = String.valueOf(configs.get("confluent.metadata.basic.auth.user.info"));
    credentials = Base64.getEncoder().encodeToString(userInfo.getBytes(StandardCharsets.UTF_8));
  }

  @Override
  public String getScheme() {
    return "Basic";
  }

  @Override
  public String getCredentials() {
    return credentials;
  }
}
