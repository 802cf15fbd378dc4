/*
 * Holds the loaded role definitions and a concurrent set of role bindings that authorization and
 * lookups query. A binding is added only if its role exists in the RbacRoles given at
 * construction. Lookups by principal or by exact scope scan the whole set and return a new list.
 */
package io.confluent.security.auth.metadata;

import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.RbacRoles;
import io.confluent.security.rbac.RoleBinding;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.kafka.common.errors.InvalidRequestException;
import org.apache.kafka.common.security.auth.KafkaPrincipal;

/**
 * The roles and the role bindings that authorization reads.
 */
public class AuthCache {
  private final RbacRoles rbacRoles;
  /**
   * A concurrent key set, so reads may run alongside writes; a binding equal to one already held
   * is not stored twice, since records compare all three fields.
   */
  private final Set<RoleBinding> roleBindings = ConcurrentHashMap.newKeySet();

  public AuthCache(RbacRoles rbacRoles) {
    this.rbacRoles = rbacRoles;
  }

  public RbacRoles rbacRoles() {
    return rbacRoles;
  }

  public List<RoleBinding> roleBindings(KafkaPrincipal principal) {
    return find(binding -> binding.principal().equals(principal));
  }

  public List<RoleBinding> roleBindings(Scope scope) {
    return find(binding -> binding.scope().equals(scope));
  }

  public void addRoleBinding(RoleBinding binding) {
    if (rbacRoles.role(binding.role()) == null) {
      throw new InvalidRequestException("Unknown role: " + binding.role());
    }
    roleBindings.add(binding);
  }

  public void removeRoleBinding(RoleBinding binding) {
    // Removing a binding that is not held does nothing.
    roleBindings.remove(binding);
  }

  private List<RoleBinding> find(Predicate<RoleBinding> filter) {
    return roleBindings.stream().filter(filter).collect(Collectors.toList());
  }
}
