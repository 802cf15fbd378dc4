package io.confluent.security.authorizer;

import io.confluent.security.auth.metadata.AuthCache;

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
    return actions.stream()
        .map(action -> superUsers.contains(principal) || authCache.roleBindings(principal).stream()
            .anyMatch(binding -> binding.scope().equals(action.scope())
                && authCache.rbacRoles().role(binding.role())
                    .allows(action.resourceType(), action.operation()))
            ? AuthorizeResult.ALLOWED : AuthorizeResult.DENIED)
        .collect(Collectors.toList());
  }
}
