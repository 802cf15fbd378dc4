/*
 * Checks Authorizer against the default policy with bindings at cluster a only: alice as
 * DeveloperRead, sys as SystemAdmin, and admin as a super user with no bindings.
 */
package io.confluent.security.authorizer;

import static org.junit.Assert.assertEquals;

import io.confluent.security.auth.metadata.AuthCache;
import io.confluent.security.rbac.RbacRoles;
import io.confluent.security.rbac.RoleBinding;

import java.util.List;
import java.util.Set;

import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.junit.Test;

public class AuthorizerTest {

  @Test
  public void followsTheRbacRule() {
    AuthCache cache = new AuthCache(RbacRoles.loadDefaultPolicy());
    KafkaPrincipal alice = new KafkaPrincipal("User", "alice");
    KafkaPrincipal sys = new KafkaPrincipal("User", "sys");
    Scope scope = Scope.kafkaClusterScope("a");
    cache.addRoleBinding(new RoleBinding(alice, "DeveloperRead", scope));
    cache.addRoleBinding(new RoleBinding(sys, "SystemAdmin", scope));
    Authorizer authorizer = new Authorizer(cache, Set.of(new KafkaPrincipal("User", "admin")));
    List<Action> actions = List.of(new Action(scope, "Topic", "Read"),
        new Action(Scope.kafkaClusterScope("b"), "Topic", "Read"),
        new Action(scope, "Topic", "Write"),
        new Action(scope, "Cluster", "Alter"));
    // alice: DeveloperRead allows Topic Read and not Write or Cluster Alter, and only at a, so
    // only the first action is allowed.
    assertEquals(List.of(AuthorizeResult.ALLOWED, AuthorizeResult.DENIED, AuthorizeResult.DENIED,
        AuthorizeResult.DENIED), authorizer.authorize(alice, actions));
    // sys: SystemAdmin's "*" with All allows every action at a, but its binding does not reach
    // cluster b.
    assertEquals(List.of(AuthorizeResult.ALLOWED, AuthorizeResult.DENIED, AuthorizeResult.ALLOWED,
        AuthorizeResult.ALLOWED), authorizer.authorize(sys, actions));
    // admin has no binding at all, yet as a super user is allowed every action, cluster b
    // included.
    assertEquals(List.of(AuthorizeResult.ALLOWED, AuthorizeResult.ALLOWED, AuthorizeResult.ALLOWED,
        AuthorizeResult.ALLOWED), authorizer.authorize(new KafkaPrincipal("User", "admin"),
        actions));
  }
}
