/*
 * End-to-end tests of the RBAC REST API on the shared test server, with Basic credentials of the
 * example users admin and bob. They cover listing and reading roles, adding and removing a binding
 * and seeing the change in lookups and authorize, reading the cluster id and active nodes, the 403
 * answers for callers without rights on security metadata, and the JSON error format.
 */
package io.confluent.rbacapi.app;

import static io.confluent.rbacapi.app.TestServer.SCOPE;
import static io.confluent.rbacapi.app.TestServer.basic;
import static io.confluent.rbacapi.app.TestServer.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;

import org.junit.Test;

public class RbacApiTest {

  /**
   * The response body is the assertion message, so a wrong status shows what the server said.
   */
  private static void assertAnswer(int status, String body, HttpResponse<String> response) {
    assertEquals(response.body(), status, response.statusCode());
    assertEquals(body, response.body());
  }

  private static void assertError(int status, String message, HttpResponse<String> response) {
    assertEquals(response.body(), status, response.statusCode());
    // Errors must be JSON starting with error_code equal to the status, then message; the message
    // only needs to contain the given text.
    assertTrue(response.body(), response.body().startsWith("{\"error_code\":" + status
        + ",\"message\":\"") && response.body().contains(message));
  }

  @Test
  public void emptyClusterIdStopsTheStart() {
    // Uses start() rather than shared(), since this server must fail to build.
    assertEquals("Metadata cluster id must be non-empty", assertThrows(
        IllegalArgumentException.class, () -> TestServer.start(TestServer.config(
            "metadata.cluster.id", ""))).getMessage());
  }

  @Test
  public void listsRolesAndReadsOne() throws Exception {
    String url = TestServer.shared() + "/roles";
    assertTrue(call("GET", url, basic("admin"), null).body().contains(
        "{\"name\":\"SystemAdmin\",\"accessPolicy\":{\"*\":[\"All\"]}}"));
    assertAnswer(200, "{\"name\":\"DeveloperWrite\",\"accessPolicy\":{\"Topic\":[\"Write\","
        + "\"Describe\"]}}", call("GET", url + "/DeveloperWrite", basic("bob"), null));
    assertError(404, "Unknown role: Nope", call("GET", url + "/Nope", basic("bob"), null));
  }

  @Test
  public void bindingChangesLookupsAndAuthorize() throws Exception {
    String url = TestServer.shared();
    String binding = url + "/principals/User:carol/roles/DeveloperRead";
    String authorize = "{\"userPrincipal\":\"User:carol\",\"actions\":["
        + "{\"scope\":" + SCOPE + ",\"resourceType\":\"Topic\",\"operation\":\"Read\"},"
        + "{\"scope\":" + SCOPE + ",\"resourceType\":\"Topic\",\"operation\":\"Write\"}]}";
    // Before the binding exists, carol is denied both actions.
    assertAnswer(200, "[\"DENIED\",\"DENIED\"]",
        call("PUT", url + "/authorize", basic("admin"), authorize));
    // A binding is made by posting the scope as the body to the principal and role path; success
    // is 204 with an empty body.
    assertAnswer(204, "", call("POST", binding, basic("admin"), SCOPE));
    assertAnswer(200, "[{\"principal\":\"User:carol\",\"role\":\"DeveloperRead\",\"scope\":"
        + SCOPE + "}]", call("POST", url + "/lookup/principals/User:carol/roleBindings",
        basic("admin"), SCOPE));
    assertAnswer(200, "[\"User:carol\"]",
        call("POST", url + "/lookup/role/DeveloperRead", basic("admin"), SCOPE));
    // DeveloperRead at SCOPE allows Topic Read but not Write, giving one ALLOWED and one DENIED in
    // action order.
    assertAnswer(200, "[\"ALLOWED\",\"DENIED\"]",
        call("PUT", url + "/authorize", basic("admin"), authorize));
    assertAnswer(204, "", call("DELETE", binding, basic("admin"), SCOPE));
    assertAnswer(200, "[]",
        call("POST", url + "/lookup/role/DeveloperRead", basic("admin"), SCOPE));
  }

  @Test
  public void readsClusterIdAndActiveNodes() throws Exception {
    String url = TestServer.shared();
    assertAnswer(200, "example-cluster",
        call("GET", url + "/metadataClusterId", basic("bob"), null));
    // Only one node is active, the shared server itself, listed as its root URL.
    assertAnswer(200, "[\"" + url.replace("/security/1.0", "") + "\"]",
        call("GET", url + "/activenodes/http", basic("bob"), null));
  }

  @Test
  public void securityMetadataNeedsTheRole() throws Exception {
    String url = TestServer.shared();
    // bob may neither change bindings nor read another principal's; the message names the
    // operation, Alter or Describe.
    assertError(403, "User:bob may not Alter security metadata", call("POST",
        url + "/principals/User:bob/roles/SystemAdmin", basic("bob"), SCOPE));
    assertError(403, "User:bob may not Describe security metadata", call("POST",
        url + "/lookup/principals/User:admin/roleBindings", basic("bob"), SCOPE));
    assertError(403, "User:bob may not Describe security metadata", call("PUT",
        url + "/authorize", basic("bob"), "{\"userPrincipal\":\"User:admin\",\"actions\":[{"
            + "\"scope\":" + SCOPE + ",\"resourceType\":\"Topic\",\"operation\":\"Read\"}]}"));
    // Reading his own bindings needs no such right, and bob gets an empty list.
    assertAnswer(200, "[]", call("POST", url + "/lookup/principals/User:bob/roleBindings",
        basic("bob"), SCOPE));
  }

  @Test
  public void errorsAreJson() throws Exception {
    String url = TestServer.shared() + "/principals/User:bob/roles/";
    assertError(400, "Unexpected character", call("POST", url + "DeveloperRead", basic("admin"),
        "{bad"));
    assertError(400, "clusters must not be empty", call("POST", url + "DeveloperRead",
        basic("admin"), "{}"));
    // Unlike GET /roles/Nope, which answers 404, binding an unknown role answers 400.
    assertError(400, "Unknown role: Nope", call("POST", url + "Nope", basic("admin"), SCOPE));
    // A path principal without a type, here just bob, is refused with a message naming the
    // expected principalType:principalName form.
    assertError(400, "principalType:principalName",
        call("POST", url.replace("User:bob", "bob") + "DeveloperRead", basic("admin"), SCOPE));
  }
}
