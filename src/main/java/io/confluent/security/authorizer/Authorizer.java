/*
 * Answers a list of actions for one principal with a list of ALLOWED or DENIED of the same length
 * and order. Super users come from the constructor; bindings and roles are read from the AuthCache
 * on each call.
 */
package io.confluent.security.authorizer;

import io.confluent.security.auth.metadata.AuthCache;
import io.confluent.security.rbac.RoleBinding;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.kafka.common.security.auth.KafkaPrincipal;

/**
 * Allows an action to a super user, or to a principal bound at exactly the action's scope to a
 * role that allows the action.
 */
public class Authorizer {
  private final AuthCache authCache;
  private final Set<KafkaPrincipal> superUsers;

  public Authorizer(AuthCache authCache, Set<KafkaPrincipal> superUsers) {
    this.authCache = authCache;
    this.superUsers = superUsers;
  }

  public List<AuthorizeResult> authorize(KafkaPrincipal principal, List<Action> actions) {
    boolean superUser = superUsers.contains(principal);
    List<RoleBinding> bindings = authCache.roleBindings(principal);
    // Bindings are read once before the loop, so every action in one call sees the same list; e.g.
    // a DeveloperRead binding at cluster a allows Topic Read at a but not at b, since scopes must
    // be equal.
    return actions.stream()
        .map(action -> superUser || bindings.stream().anyMatch(binding -> binding.scope().equals(action.scope())
                && authCache.rbacRoles().role(binding.role())
                    .allows(action.resourceType(), action.operation()))
            ? AuthorizeResult.ALLOWED : AuthorizeResult.DENIED)
        .collect(Collectors.toList());
  }
}
