/*
 * Binds one principal to a role name at a scope; equality uses all three.
 */
package io.confluent.security.rbac;

import io.confluent.security.authorizer.Scope;

import org.apache.kafka.common.security.auth.KafkaPrincipal;

public record RoleBinding(KafkaPrincipal principal, String role, Scope scope) {
}
