/*
 * Maps AuthenticationTokenException to a response, passing status 401 to MdsExceptionMapper for
 * the plain case and handing any cause, such as a signing failure from TokenResource, to the
 * injected fallback mapper.
 */
package io.confluent.tokenapi.errormappers;

import io.confluent.rbacapi.errormappers.MdsExceptionMapper;
import io.confluent.tokenapi.exceptions.AuthenticationTokenException;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

/**
 * 401, unless the token could not be made: then the cause is answered by the fallback.
 */
public class AuthenticationTokenExceptionMapper
    extends MdsExceptionMapper<AuthenticationTokenException> {
  private final ExceptionMapper<Throwable> fallback;

  public AuthenticationTokenExceptionMapper(ExceptionMapper<Throwable> fallback) {
    super(401);
    this.fallback = fallback;
  }

  @Override
  public Response toResponse(AuthenticationTokenException exception) {
    // Only the cause reaches the fallback, so the outer message is not passed to it.
    return exception.getCause() == null ? super.toResponse(exception)
        : fallback.toResponse(exception.getCause());
  }
}
