/*
 * Unwraps the ExecutionException thrown when an awaited future fails and answers by its cause.
 * Kafka ApiExceptions get their Kafka-specific status, and every other cause goes to the given
 * fallback mapper.
 */
package io.confluent.rbacapi.errormappers;

import io.confluent.rest.RestConfig;

import java.util.concurrent.ExecutionException;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

import org.apache.kafka.common.errors.ApiException;

/**
 * Answers a failed store operation by its cause.
 */
public class KafkaExecutionExceptionMapper implements ExceptionMapper<ExecutionException> {
  private final KafkaApiExceptionMapper apiExceptionMapper;
  private final ExceptionMapper<Throwable> fallback;

  public KafkaExecutionExceptionMapper(RestConfig restConfig,
                                       ExceptionMapper<Throwable> fallback) {
    this.apiExceptionMapper = new KafkaApiExceptionMapper(restConfig);
    this.fallback = fallback;
  }

  @Override
  public Response toResponse(ExecutionException exception) {
    if (exception.getCause() instanceof ApiException) {
      return apiExceptionMapper.toResponse((ApiException) exception.getCause());
    }
    // Other causes, such as an IllegalStateException, go to the fallback. With
    // MdsUncaughtExceptionMapper as the fallback, that means a 500 unless the cause is a web
    // exception.
    return fallback.toResponse(exception.getCause());
  }
}
