/*
 * Wraps a compact JWT string as a Kafka OAuth bearer token, reading the subject, issued-at and
 * expiry claims once in the constructor and serving them from final fields. Any parse failure,
 * including a missing iat or exp claim, reaches the caller as IllegalArgumentException from the
 * constructor.
 */
package io.confluent.security.auth.common;

import java.util.Collections;
import java.util.Set;

import org.apache.kafka.common.security.oauthbearer.OAuthBearerToken;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;

/**
 * A JWT as Kafka's OAuth bearer token; its expiry is the lifetime, in absolute milliseconds.
 */
public class JwtBearerToken implements OAuthBearerToken {
  private final String jwt;
  private final String subject;
  private final long issuedAtMs;
  private final long expiresMs;

  public JwtBearerToken(String jwt) {
    this.jwt = jwt;
    try {
      // Read, not verified: the server that issued it verifies it.
      JwtClaims claims = new JwtConsumerBuilder().setSkipAllValidators()
          .setDisableRequireSignature().setSkipSignatureVerification().build()
          .processToClaims(jwt);
      // A missing sub claim is not an error here: the subject, and so principalName(), is then
      // null.
      subject = claims.getSubject();
      issuedAtMs = claims.getIssuedAt().getValueInMillis();
      expiresMs = claims.getExpirationTime().getValueInMillis();
    } catch (Exception e) {
      throw new IllegalArgumentException("Invalid JWT", e);
    }
  }

  @Override
  public String value() {
    return jwt;
  }

  @Override
  public Set<String> scope() {
    // No scope claim is read, so every token reports an empty scope set.
    return Collections.emptySet();
  }

  @Override
  public long lifetimeMs() {
    return expiresMs;
  }

  @Override
  public String principalName() {
    return subject;
  }

  @Override
  public Long startTimeMs() {
    return issuedAtMs;
  }
}
