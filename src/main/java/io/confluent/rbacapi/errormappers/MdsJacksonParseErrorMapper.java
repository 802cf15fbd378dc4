/*
 * Malformed JSON bodies become a 400 in the shared JSON error shape rather than a plain-text
 * reply.
 */
package io.confluent.rbacapi.errormappers;

import com.fasterxml.jackson.core.JsonParseException;

import javax.annotation.Priority;

// Its priority puts it before Jackson's plain-text JsonParseExceptionMapper.
@Priority(1)
public class MdsJacksonParseErrorMapper extends MdsExceptionMapper<JsonParseException> {

  public MdsJacksonParseErrorMapper() {
    super(400);
  }
}
