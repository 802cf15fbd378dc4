/*
 * Jackson failures to bind JSON to request types become a 400 JSON error.
 */
package io.confluent.rbacapi.errormappers;

import com.fasterxml.jackson.databind.JsonMappingException;

public class MdsJacksonBindingErrorMapper extends MdsExceptionMapper<JsonMappingException> {

  public MdsJacksonBindingErrorMapper() {
    super(400);
  }
}
