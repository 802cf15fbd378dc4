/*
 * Tests token login on the shared server: a token from /authenticate, got with Basic credentials,
 * must open /roles both as a Bearer header and as an access_token query parameter. Tampered,
 * expired, foreign-issuer or doubly supplied tokens must get a 401 with a Bearer challenge. The
 * last test builds JwtLoginService directly over a folder of public keys.
 */
package io.confluent.common.security.jetty;

import static io.confluent.rbacapi.app.TestServer.basic;
import static io.confluent.rbacapi.app.TestServer.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.confluent.common.security.util.PemUtils;
import io.confluent.rbacapi.app.TestServer;

import java.io.FileInputStream;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;

import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.NumericDate;
import org.junit.Test;

public class TokenLoginTest {

  /**
   * Logs in with Basic credentials through /authenticate and returns the auth_token field of the
   * JSON answer.
   */
  private static String token(String user) throws Exception {
    return new ObjectMapper().readTree(call("GET", TestServer.shared() + "/authenticate",
        basic(user), null).body()).get("auth_token").asText();
  }

  /** A token of alice signed with the example key. */
  private static String sign(String issuer, long lifetimeMs) throws Exception {
    JwtClaims claims = new JwtClaims();
    claims.setIssuer(issuer);
    claims.setSubject("alice");
    claims.setGeneratedJwtId();
    // A negative lifetime, as in sign("rbac-api", -2000), gives a token that expired two seconds
    // ago.
    claims.setExpirationTime(NumericDate.fromMilliseconds(System.currentTimeMillis() + lifetimeMs));
    JsonWebSignature jws = new JsonWebSignature();
    jws.setPayload(claims.toJson());
    // Tokens signed with this key verify against config/token-public.pem, as the key-folder test
    // shows, so only issuer or expiry can make them fail.
    jws.setKey(PemUtils.loadPrivateKey(new FileInputStream("config/token-key.pem")));
    jws.setAlgorithmHeaderValue(AlgorithmIdentifiers.RSA_USING_SHA256);
    return jws.getCompactSerialization();
  }

  /**
   * Expects a 401 whose WWW-Authenticate header names realm rbac and the given error code; query,
   * when given, is sent as access_token.
   */
  private static void assertRejected(String error, String auth, String query) throws Exception {
    HttpResponse<String> response = call("GET", TestServer.shared() + "/roles"
        + (query == null ? "" : "?access_token=" + query), auth, null);
    assertEquals(401, response.statusCode());
    assertEquals("Bearer realm=\"rbac\",error=\"" + error + "\"",
        response.headers().firstValue("WWW-Authenticate").get());
  }

  @Test
  public void basicLoginGivesATokenThatLogsIn() throws Exception {
    String token = token("alice");
    assertEquals(200, call("GET", TestServer.shared() + "/roles", "Bearer " + token, null)
        .statusCode());
    assertEquals(200, call("GET", TestServer.shared() + "/roles?access_token=" + token, null,
        null).statusCode());
  }

  @Test
  public void badCredentialsAreRejected() throws Exception {
    assertEquals(401, call("GET", TestServer.shared() + "/authenticate",
        "Basic YWxpY2U6d3Jvbmc=", null).statusCode());
    String[] parts = token("alice").split("\\.");
    // Re-encodes the payload with alice swapped for admin but keeps the old signature, so only
    // signature checking can catch it.
    parts[1] = Base64.getUrlEncoder().withoutPadding().encodeToString(
        new String(Base64.getUrlDecoder().decode(parts[1])).replace("alice", "admin").getBytes());
    assertRejected("invalid_token", "Bearer " + String.join(".", parts), null);
    assertRejected("invalid_token", null, sign("rbac-api", -2000));
    assertRejected("invalid_token", "Bearer " + sign("another-issuer", 60000), null);
    // The same token in both the header and the query is a malformed request, not a bad token.
    assertRejected("invalid_request", "Bearer " + token("alice"), token("alice"));
  }

  @Test
  public void badKeyIsSkippedAndAMissingKeyPathFailsStart() throws Exception {
    Path keys = Files.createTempDirectory("keys");
    Files.copy(Paths.get("config/token-public.pem"), keys.resolve("good.pem"));
    // A body too short to be a key, so loading it fails; the service must still start from
    // good.pem.
    Files.writeString(keys.resolve("bad.pem"), "-----BEGIN PUBLIC KEY-----\nAAAA\n");
    JwtLoginService service = new JwtLoginService("rbac", "rbac-api", keys.toString(), "");
    service.start();
    assertNotNull(service.login(null, sign("rbac-api", 60000), null));
    try {
      // A key path that does not exist must make start() throw IllegalStateException.
      new JwtLoginService("rbac", "rbac-api", keys.resolve("missing").toString(), "").start();
      fail("started without a key");
    } catch (IllegalStateException expected) {
    }
  }
}
