/*
 * Supplies a Bearer Authorization value. The configured token is returned as is, and
 * getCredentials stays null until configure runs.
 */
package io.confluent.security.auth.client.provider;

import java.util.Map;

public class HttpBearerCredentialProvider implements HttpCredentialProvider {
  private String token;

  @Override
  public void configure(Map<String, ?> configs) {
    token = (String) configs.get("confluent.metadata.token.auth.credential");
  }

  @Override
  public String getScheme() {
    return "Bearer";
  }

  @Override
  public String getCredentials() {
    return token;
  }
}
