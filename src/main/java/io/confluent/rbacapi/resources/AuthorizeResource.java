/*
 * Serves batch permission checks. The body names a principal and a list of actions; validation
 * rejects a missing principal or an empty list with a 400. The shared Authorizer then answers each
 * action. Callers checking themselves need nothing more, but checking anyone else first needs
 * Describe on the security metadata.
 */
package io.confluent.rbacapi.resources;

import io.confluent.rbacapi.authorizer.SecurityMetadataAuthorizer;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.AuthorizeResult;
import io.confluent.security.authorizer.Authorizer;

import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.ws.rs.Consumes;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.SecurityContext;

import org.apache.kafka.common.security.auth.KafkaPrincipal;

@Path("/security/1.0/authorize")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class AuthorizeResource {
  private final Authorizer authorizer;
  private final SecurityMetadataAuthorizer metadataAuthorizer;

  public AuthorizeResource(Authorizer authorizer, SecurityMetadataAuthorizer metadataAuthorizer) {
    this.authorizer = authorizer;
    this.metadataAuthorizer = metadataAuthorizer;
  }

  /**
   * Validation also runs on each element, so a single null or invalid action rejects the whole
   * request.
   */
  public record AuthorizeRequest(@NotNull KafkaPrincipal userPrincipal,
                                 @NotEmpty List<@NotNull @Valid Action> actions) {
  }

  /** One answer per action, in order; another principal's check needs Describe. */
  @PUT
  public List<AuthorizeResult> authorize(@Context SecurityContext context,
                                         @NotNull @Valid AuthorizeRequest request) {
    // Equality compares type and name. User:alice asking about User:alice skips the extra check,
    // but asking about Group:alice does not.
    if (!request.userPrincipal().equals(SecurityMetadataAuthorizer.caller(context))) {
      metadataAuthorizer.authorize(context, "Describe");
    }
    return authorizer.authorize(request.userPrincipal(), request.actions());
  }
}
