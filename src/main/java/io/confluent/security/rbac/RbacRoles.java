/*
 * The defined roles, found by name with a linear scan; by default they are read with Jackson from
 * a JSON resource on the classpath.
 */
package io.confluent.security.rbac;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;

public record RbacRoles(List<Role> roles) {

  /** The role with this name, or null. */
  public Role role(String name) {
    // If two roles share a name, the first in the list wins.
    return roles.stream().filter(r -> r.name().equals(name)).findFirst().orElse(null);
  }

  public static RbacRoles loadDefaultPolicy() {
    try {
      return new ObjectMapper().readValue(
          RbacRoles.class.getResourceAsStream("/default_rbac_roles.json"), RbacRoles.class);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
