/*
 * Lists the roles of the RBAC policy, or returns one role by name.
 */
package io.confluent.rbacapi.resources;

import io.confluent.security.rbac.RbacRoles;
import io.confluent.security.rbac.Role;

import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("/security/1.0/roles")
@Produces(MediaType.APPLICATION_JSON)
public class RolesResource {
  private final RbacRoles rbacRoles;

  public RolesResource(RbacRoles rbacRoles) {
    this.rbacRoles = rbacRoles;
  }

  @GET
  public List<Role> roles() {
    return rbacRoles.roles();
  }

  @GET
  @Path("{roleName}")
  public Role role(@PathParam("roleName") String roleName) {
    Role role = rbacRoles.role(roleName);
    // An unknown name becomes a 404 through the uncaught-exception mapper, which keeps a web
    // exception's status. The message names the requested role.
    if (role == null) {
      throw new NotFoundException("Unknown role: " + roleName);
    }
    return role;
  }
}
