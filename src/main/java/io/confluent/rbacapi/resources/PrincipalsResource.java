/*
 * Changes role bindings through the AuthStore after checking that the caller may Alter security
 * metadata. It then blocks until the store completes the write or the timeout passes. A POST adds
 * and a DELETE removes the binding of the path's principal to the path's role, in the scope given
 * as the JSON body. Both answer 204 with no body on success.
 */
package io.confluent.rbacapi.resources;

import io.confluent.rbacapi.authorizer.SecurityMetadataAuthorizer;
import io.confluent.security.auth.metadata.AuthStore;
import io.confluent.security.authorizer.Scope;

import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.SecurityContext;

/**
 * Adds and removes role bindings; the binding holds for the whole scope in the body.
 */
@Path("/security/1.0/principals/{principal}/roles/{roleName}")
@Consumes(MediaType.APPLICATION_JSON)
public class PrincipalsResource {
  private final AuthStore authStore;
  private final SecurityMetadataAuthorizer authorizer;
  private final long timeoutNanos;

  public PrincipalsResource(AuthStore authStore, SecurityMetadataAuthorizer authorizer,
                            long timeoutNanos) {
    this.authStore = authStore;
    this.authorizer = authorizer;
    this.timeoutNanos = timeoutNanos;
  }

  @POST
  public void addRoleBinding(@Context SecurityContext context,
                             @PathParam("principal") String principal,
                             @PathParam("roleName") String roleName,
                             @NotNull @Valid Scope scope) throws Exception {
    // The permission check comes before the path principal is parsed, so a caller without Alter
    // gets a 403 even for a malformed principal.
    authorizer.authorize(context, "Alter");
    await(authStore.addRoleBinding(SecurityMetadataAuthorizer.principal(principal), roleName,
        scope));
  }

  @DELETE
  public void removeRoleBinding(@Context SecurityContext context,
                                @PathParam("principal") String principal,
                                @PathParam("roleName") String roleName,
                                @NotNull @Valid Scope scope) throws Exception {
    authorizer.authorize(context, "Alter");
    await(authStore.removeRoleBinding(SecurityMetadataAuthorizer.principal(principal), roleName,
        scope));
  }

  private void await(CompletionStage<Void> write) throws Exception {
    // A timeout throws TimeoutException, which maps to 504. A failed write throws
    // ExecutionException, which is mapped by its cause.
    write.toCompletableFuture().get(timeoutNanos, TimeUnit.NANOSECONDS);
  }
}
