/*
 * Publishes two values: the metadata cluster id given at construction, and the URLs of the active
 * metadata nodes for a protocol such as http or https. Neither endpoint checks permissions.
 */
package io.confluent.rbacapi.resources;

import io.confluent.security.auth.metadata.AuthStore;

import java.net.URL;
import java.util.Collection;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("/security/1.0")
@Produces(MediaType.APPLICATION_JSON)
public class MetadataServiceResource {
  private final AuthStore authStore;
  private final String metadataClusterId;

  public MetadataServiceResource(AuthStore authStore, String metadataClusterId) {
    this.authStore = authStore;
    this.metadataClusterId = metadataClusterId;
  }

  @GET
  @Path("metadataClusterId")
  public String metadataClusterId() {
    return metadataClusterId;
  }

  @GET
  @Path("activenodes/{protocol}")
  public Collection<URL> activeNodes(@PathParam("protocol") String protocol) {
    // The AuthStore decides which nodes count as active and which URLs match the protocol.
    return authStore.activeNodeUrls(protocol);
  }
}
