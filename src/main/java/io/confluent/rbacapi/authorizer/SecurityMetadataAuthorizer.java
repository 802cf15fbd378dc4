/*
 * Guards the REST resources that read or change role bindings. Each check asks the shared
 * Authorizer whether the caller may perform an operation on the SecurityMetadata resource in the
 * metadata cluster scope. caller and principal turn the servlet user and path text into Kafka
 * principals. Resources can then compare the two and skip the check when callers ask about
 * themselves.
 */
package io.confluent.rbacapi.authorizer;

import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.AuthorizeResult;
import io.confluent.security.authorizer.Authorizer;
import io.confluent.security.authorizer.Scope;

import java.util.List;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.ForbiddenException;
import javax.ws.rs.core.SecurityContext;

import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.utils.SecurityUtils;

/**
 * Checks callers for operations on the security metadata of the metadata cluster.
 */
public class SecurityMetadataAuthorizer {
  private final Authorizer authorizer;
  private final Scope metadataClusterScope;

  public SecurityMetadataAuthorizer(Authorizer authorizer, Scope metadataClusterScope) {
    this.authorizer = authorizer;
    this.metadataClusterScope = metadataClusterScope;
  }

  /** Throws ForbiddenException unless the caller may do the operation. */
  public void authorize(SecurityContext context, String operation) {
    Action action = new Action(metadataClusterScope, "SecurityMetadata", operation);
    // Exactly one action is sent, so the result list has one entry. Any result other than ALLOWED
    // becomes a 403.
    if (authorizer.authorize(caller(context), List.of(action)).get(0) != AuthorizeResult.ALLOWED) {
      throw new ForbiddenException(
          caller(context) + " may not " + operation + " security metadata");
    }
  }

  /** The authenticated user, or User:ANONYMOUS. */
  public static KafkaPrincipal caller(SecurityContext context) {
    // Any authenticated name, whether from Basic login or a JWT subject, is treated as a User
    // principal.
    return context.getUserPrincipal() == null ? KafkaPrincipal.ANONYMOUS
        : new KafkaPrincipal(KafkaPrincipal.USER_TYPE, context.getUserPrincipal().getName());
  }

  /** A principal given in a request path, e.g. User:alice. */
  public static KafkaPrincipal principal(String principal) {
    try {
      return SecurityUtils.parseKafkaPrincipal(principal);
    } catch (IllegalArgumentException e) {
      // Parse errors become a 400 for the client instead of reaching the generic 500 mapper.
      throw new BadRequestException(e.getMessage());
    }
  }
}
