/*
 * Obtains a JWT from the authenticate endpoint of the metadata servers. It uses Basic or Bearer
 * credentials, chosen by configuration.
 */
package io.confluent.security.auth.client.rest;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.confluent.security.auth.client.provider.BuiltInAuthProviders.HttpCredentialProviders;
import io.confluent.security.auth.client.provider.HttpBasicCredentialProvider;
import io.confluent.security.auth.client.provider.HttpBearerCredentialProvider;
import io.confluent.security.auth.client.provider.HttpCredentialProvider;
import io.confluent.security.auth.common.JwtBearerToken;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.apache.kafka.common.errors.AuthenticationException;

/**
 * Logs in to the first metadata server that answers, with the configured credentials.
 */
public class RestClient {
  private final String[] urls;
  private HttpCredentialProvider provider;

  public RestClient(Map<String, ?> configs) {
    // The bootstrap setting is a comma-separated list of base URLs, and each entry is trimmed when
    // used.
    urls = ((String) configs.get("confluent.metadata.bootstrap.server.urls")).split(",");
    Object name = configs.get("confluent.metadata.http.auth.credentials.provider");
    // Only the exact text BEARER picks the token provider. Any other value, or none, gives Basic.
    provider = HttpCredentialProviders.BEARER.name().equals(name)
        ? new HttpBearerCredentialProvider() : new HttpBasicCredentialProvider();
    provider.configure(configs);
  }

  public JwtBearerToken login() {
    String last = "no server";
    for (String url : urls) {
      try {
        HttpURLConnection connection = (HttpURLConnection)
            new URL(url.trim() + "/security/1.0/authenticate").openConnection();
        // The header is the scheme, a space and the credentials, for example Basic followed by the
        // encoded user info.
        connection.setRequestProperty("Authorization",
            provider.getScheme() + " " + provider.getCredentials());
        int status = connection.getResponseCode();
        // A non-200 answer or an I/O error moves on to the next URL. Only the last reason is kept,
        // for the final error message.
        if (status == 200) {
          // The token is the auth_token field of the JSON body.
          return new JwtBearerToken(new ObjectMapper().readTree(connection.getInputStream())
              .path("auth_token").asText());
        }
        last = "HTTP status " + status;
      } catch (IOException e) {
        last = e.toString();
      }
    }
    // Reached only after every URL has failed, so the message shows the last server's reason.
    throw new AuthenticationException("Login failed: " + last);
  }

  public void setCredentialProvider(HttpCredentialProvider provider) {
    this.provider = provider;
  }
}
