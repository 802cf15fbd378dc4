/*
 * A named role whose allows() checks one policy entry at a time, so type and operation must match
 * within the same entry; e.g. {"Topic": ["Write", "Describe"]} allows Topic Describe but not Topic
 * Read.
 */
package io.confluent.security.rbac;

import java.util.Collection;
import java.util.Map;

/**
 * A role's access policy maps resource types to operations; type "*" and operation "All" match
 * anything.
 */
public record Role(String name, Map<String, Collection<String>> accessPolicy) {

  public boolean allows(String resourceType, String operation) {
    return accessPolicy.entrySet().stream().anyMatch(e ->
        (e.getKey().equals("*") || e.getKey().equals(resourceType))
            && (e.getValue().contains("All") || e.getValue().contains(operation)));
  }
}
