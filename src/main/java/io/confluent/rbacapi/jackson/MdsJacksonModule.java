/*
 * Lets Jackson treat KafkaPrincipal as a plain JSON string in both directions. Request and
 * response bodies carry "User:alice" rather than an object.
 */
package io.confluent.rbacapi.jackson;

import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.FromStringDeserializer;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;

import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.utils.SecurityUtils;

/**
 * Writes and reads Kafka principals as "Type:name".
 */
public class MdsJacksonModule extends SimpleModule {

  public MdsJacksonModule() {
    addSerializer(KafkaPrincipal.class, ToStringSerializer.instance);
    // Parsing goes through Kafka's SecurityUtils, the same parser used for path parameters and
    // super.users, so all three forms agree.
    addDeserializer(KafkaPrincipal.class, new FromStringDeserializer<>(KafkaPrincipal.class) {
      @Override
      protected KafkaPrincipal _deserialize(String value, DeserializationContext context) {
        return SecurityUtils.parseKafkaPrincipal(value);
      }
    });
  }
}
