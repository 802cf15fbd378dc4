// Stand-in for the schema registry client's bearer-auth credential provider interface, which
// no registry here serves.
package io.confluent.kafka.schemaregistry.client.security.bearerauth;

import java.net.URL;

import org.apache.kafka.common.Configurable;

public interface BearerAuthCredentialProvider extends Configurable {
  String alias();

  String getBearerToken(URL url);
}
