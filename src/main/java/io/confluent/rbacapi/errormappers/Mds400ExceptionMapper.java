/*
 * Answers a JAX-RS BadRequestException with a 400 JSON error carrying its message.
 */
package io.confluent.rbacapi.errormappers;

import javax.ws.rs.BadRequestException;

public class Mds400ExceptionMapper extends MdsExceptionMapper<BadRequestException> {

  public Mds400ExceptionMapper() {
    super(400);
  }
}
