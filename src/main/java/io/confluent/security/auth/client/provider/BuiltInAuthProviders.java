/*
 * Names the HTTP credential schemes a client can be configured with.
 */
package io.confluent.security.auth.client.provider;

public class BuiltInAuthProviders {
  public enum HttpCredentialProviders { BASIC, BEARER }
}
