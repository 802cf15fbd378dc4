/*
 * Maps Kafka ApiExceptions to HTTP statuses in the shared JSON error shape. When the REST config's
 * debug flag is on, it sends the full stack trace instead of the message.
 */
package io.confluent.rbacapi.errormappers;

import io.confluent.rest.RestConfig;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

import org.apache.kafka.common.errors.ApiException;
import org.apache.kafka.common.errors.AuthenticationException;
import org.apache.kafka.common.errors.AuthorizationException;
import org.apache.kafka.common.errors.InvalidRequestException;
import org.apache.kafka.common.errors.TimeoutException;
import org.apache.kafka.common.utils.Utils;

public class KafkaApiExceptionMapper implements ExceptionMapper<ApiException> {
  private final boolean debug;

  public KafkaApiExceptionMapper(RestConfig restConfig) {
    this.debug = restConfig.getBoolean("debug");
  }

  @Override
  public Response toResponse(ApiException exception) {
    // The first matching type wins, and any other ApiException gives 500. For example, a Kafka
    // TimeoutException gives 504.
    int status = exception instanceof InvalidRequestException ? 400
        : exception instanceof AuthenticationException ? 401
        : exception instanceof AuthorizationException ? 403
        : exception instanceof TimeoutException ? 504 : 500;
    return MdsExceptionMapper.response(status,
        debug ? Utils.stackTrace(exception) : exception.getMessage());
  }
}
