/*
 * Any other Jackson processing failure is answered as a 400 JSON error.
 */
package io.confluent.rbacapi.errormappers;

import com.fasterxml.jackson.core.JsonProcessingException;

public class MdsJacksonProcessingErrorMapper extends MdsExceptionMapper<JsonProcessingException> {

  public MdsJacksonProcessingErrorMapper() {
    super(400);
  }
}
