/*
 * Answers bean-validation exceptions that have no more specific mapper with a 400 JSON error.
 */
package io.confluent.rbacapi.errormappers;

import javax.validation.ValidationException;

public class MdsValidationExceptionMapper extends MdsExceptionMapper<ValidationException> {

  public MdsValidationExceptionMapper() {
    super(400);
  }
}
