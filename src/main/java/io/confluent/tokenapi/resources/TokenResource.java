/*
 * JAX-RS endpoint that trades a caller already authenticated in the SecurityContext for a token
 * from JwtProvider. Its JSON answer holds the token, the type Bearer and expires_in in seconds;
 * e.g. token.lifetime.ms 2000 gives expires_in 2.
 */
package io.confluent.tokenapi.resources;

import io.confluent.tokenapi.exceptions.AuthenticationTokenException;
import io.confluent.tokenapi.jwt.JwtProvider;

import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.SecurityContext;

import org.jose4j.lang.JoseException;

@Path("/security/1.0/authenticate")
@Produces(MediaType.APPLICATION_JSON)
public class TokenResource {
  private final JwtProvider jwtProvider;

  public TokenResource(JwtProvider jwtProvider) {
    this.jwtProvider = jwtProvider;
  }

  /** A token for the caller. */
  @GET
  public Map<String, Object> authenticate(@Context SecurityContext context) {
    // Without a principal the exception has no cause, so the mapper answers 401.
    if (context.getUserPrincipal() == null) {
      throw new AuthenticationTokenException("No authenticated user");
    }
    try {
      return Map.of("auth_token", jwtProvider.issueToken(context.getUserPrincipal().getName()),
          "token_type", "Bearer", "expires_in", jwtProvider.lifetimeMs() / 1000);
    } catch (JoseException e) {
      throw new AuthenticationTokenException("Failed to sign the token", e);
    }
  }
}
