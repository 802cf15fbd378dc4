/*
 * Passing the mapper in lets its registered modules and settings apply to every JSON body the
 * resources read or write.
 */
package io.confluent.rbacapi.jackson;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;

/**
 * Reads and writes JSON bodies with the application's mapper.
 */
public class MdsJacksonMessageBodyProvider extends JacksonJsonProvider {

  public MdsJacksonMessageBodyProvider(ObjectMapper mapper) {
    super(mapper);
  }
}
