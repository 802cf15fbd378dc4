/*
 * Record whose equality, and so binding matching, depends on the whole clusters map;
 * kafkaClusterScope builds the common one-entry form.
 */
package io.confluent.security.authorizer;

import java.util.Map;

import javax.validation.constraints.NotEmpty;

/**
 * Where a role binding or an action holds, e.g. {"clusters": {"kafka-cluster": "id"}}.
 */
public record Scope(@NotEmpty Map<String, String> clusters) {

  public static Scope kafkaClusterScope(String clusterId) {
    return new Scope(Map.of("kafka-cluster", clusterId));
  }
}
