/*
 * Answers read-only questions about role bindings from the AuthCache. It can return the bindings a
 * principal has in one scope, or the principals that hold a role in a scope. The scope arrives as
 * the JSON body of a POST, and the metadata authorizer gates each query where required.
 */
package io.confluent.rbacapi.resources;

import io.confluent.rbacapi.authorizer.SecurityMetadataAuthorizer;
import io.confluent.security.auth.metadata.AuthCache;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.RoleBinding;

import java.util.List;
import java.util.stream.Collectors;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.SecurityContext;

import org.apache.kafka.common.security.auth.KafkaPrincipal;

@Path("/security/1.0/lookup")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class LookupResource {
  private final AuthCache authCache;
  private final SecurityMetadataAuthorizer authorizer;

  public LookupResource(AuthCache authCache, SecurityMetadataAuthorizer authorizer) {
    this.authCache = authCache;
    this.authorizer = authorizer;
  }

  /** A principal's bindings in the scope; only another principal's need Describe. */
  @POST
  @Path("principals/{principal}/roleBindings")
  public List<RoleBinding> roleBindings(@Context SecurityContext context,
                                        @PathParam("principal") String principal,
                                        @NotNull @Valid Scope scope) {
    // The path text is parsed first, so a malformed principal fails with a 400 before any
    // permission check.
    KafkaPrincipal kafkaPrincipal = SecurityMetadataAuthorizer.principal(principal);
    if (!kafkaPrincipal.equals(SecurityMetadataAuthorizer.caller(context))) {
      authorizer.authorize(context, "Describe");
    }
    // Only bindings whose scope equals the requested one are kept. A binding in any other scope is
    // dropped, however the scopes are related.
    return authCache.roleBindings(kafkaPrincipal).stream()
        .filter(binding -> binding.scope().equals(scope)).collect(Collectors.toList());
  }

  /** The principals bound to the role in the scope. */
  @POST
  @Path("role/{roleName}")
  public List<KafkaPrincipal> principals(@Context SecurityContext context,
                                         @PathParam("roleName") String roleName,
                                         @NotNull @Valid Scope scope) {
    // Listing the holders of a role always needs Describe, even when the caller is one of them.
    authorizer.authorize(context, "Describe");
    return authCache.roleBindings(scope).stream()
        .filter(binding -> binding.role().equals(roleName))
        .map(RoleBinding::principal).distinct().collect(Collectors.toList());
  }
}
