/*
 * Last-resort mapper for any Throwable, giving every error the shared JSON shape.
 */
package io.confluent.rbacapi.errormappers;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Web exceptions keep their status; anything else is an internal error.
 */
public class MdsUncaughtExceptionMapper extends MdsExceptionMapper<Throwable> {
  private static final Logger log = LoggerFactory.getLogger(MdsUncaughtExceptionMapper.class);

  public MdsUncaughtExceptionMapper() {
    super(500);
  }

  @Override
  public Response toResponse(Throwable exception) {
    if (exception instanceof WebApplicationException) {
      // The status comes from the exception's own response, so a NotFoundException keeps 404.
      // Nothing is logged in this case.
      return response(((WebApplicationException) exception).getResponse().getStatus(),
          exception.getMessage());
    }
    // Only errors that are not web exceptions are logged, with their stack trace, before the 500
    // is sent.
    log.error("Unhandled exception", exception);
    return super.toResponse(exception);
  }
}
