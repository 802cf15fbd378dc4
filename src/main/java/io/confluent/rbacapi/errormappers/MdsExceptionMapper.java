/*
 * Base class for the error mappers. A subclass only fixes a status, and toResponse wraps the
 * exception's message in an ErrorMessage JSON body with that status.
 */
package io.confluent.rbacapi.errormappers;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

/**
 * Answers an exception with one status and the JSON error {"error_code": …, "message": …}.
 */
public abstract class MdsExceptionMapper<E extends Throwable> implements ExceptionMapper<E> {
  private final int status;

  protected MdsExceptionMapper(int status) {
    this.status = status;
  }

  @Override
  public Response toResponse(E exception) {
    return response(status, exception.getMessage());
  }

  /**
   * Static, so mappers that compute the status per exception reuse the same body shape.
   */
  public static Response response(int status, String message) {
    return Response.status(status).type(MediaType.APPLICATION_JSON_TYPE)
        .entity(new ErrorMessage(status, message)).build();
  }

  public record ErrorMessage(@JsonProperty("error_code") int errorCode, String message) {
  }
}
