/*
 * Reports bean-validation failures as a 400. The message joins every violation as "path message",
 * sorted so the text is stable; two violations become "p1 m1; p2 m2".
 */
package io.confluent.rbacapi.errormappers;

import java.util.stream.Collectors;

import javax.validation.ConstraintViolationException;
import javax.ws.rs.core.Response;

public class ConstraintViolationExceptionMapper
    extends MdsExceptionMapper<ConstraintViolationException> {

  public ConstraintViolationExceptionMapper() {
    super(400);
  }

  @Override
  public Response toResponse(ConstraintViolationException exception) {
    return response(400, exception.getConstraintViolations().stream()
        .map(violation -> violation.getPropertyPath() + " " + violation.getMessage())
        .sorted().collect(Collectors.joining("; ")));
  }
}
