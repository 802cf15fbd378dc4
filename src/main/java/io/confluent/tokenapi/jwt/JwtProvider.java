/*
 * Issues signed tokens for an authenticated subject. configure() must run before issueToken(): it
 * reads the lifetime and loads the private key, and until then the key is null and the lifetime
 * zero.
 */
package io.confluent.tokenapi.jwt;

import io.confluent.common.config.ConfigException;
import io.confluent.common.security.util.PemUtils;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.PrivateKey;
import java.util.Map;

import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.NumericDate;
import org.jose4j.lang.JoseException;

/**
 * Issues RS256 tokens signed with the key of token.key.path.
 */
public class JwtProvider {
  public final String issuer = "rbac-api";
  private PrivateKey privateKey;
  private long lifetimeMs;

  public void configure(Map<String, ?> configs) {
    Object lifetime = configs.get("token.lifetime.ms");
    // The default is one hour, 3600000 ms; a non-numeric value throws NumberFormatException, which
    // is not turned into a ConfigException.
    lifetimeMs = lifetime == null ? 3600000L : Long.parseLong(lifetime.toString());
    // A missing token.key.path becomes the path "null" through String.valueOf, so it fails as an
    // unreadable file and lands in the catch below.
    try (InputStream in = new FileInputStream(String.valueOf(configs.get("token.key.path")))) {
      privateKey = PemUtils.loadPrivateKey(in);
    } catch (Exception e) {
      throw new ConfigException("Problem loading key for token.key.path: " + e);
    }
  }

  public long lifetimeMs() {
    return lifetimeMs;
  }

  public String issueToken(String subject) throws JoseException {
    JwtClaims claims = new JwtClaims();
    claims.setIssuer(issuer);
    claims.setSubject(subject);
    claims.setGeneratedJwtId();
    claims.setIssuedAtToNow();
    // jose4j keeps NumericDate in whole seconds, so with the default lifetime exp lands about 3600
    // s after iat, both truncated to the second.
    claims.setExpirationTime(NumericDate.fromMilliseconds(System.currentTimeMillis() + lifetimeMs));
    JsonWebSignature jws = new JsonWebSignature();
    jws.setPayload(claims.toJson());
    jws.setKey(privateKey);
    jws.setAlgorithmHeaderValue(AlgorithmIdentifiers.RSA_USING_SHA256);
    return jws.getCompactSerialization();
  }
}
