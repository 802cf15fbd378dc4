/*
 * An operation on a resource type in a scope; the nested scope is validated too.
 */
package io.confluent.security.authorizer;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

public record Action(@NotNull @Valid Scope scope, @NotNull String resourceType,
                     @NotNull String operation) {
}
