/*
 * Tests the bearer-auth credential provider registered under alias MDS, found through
 * ServiceLoader as a schema registry client would find it, against a real test server. One test
 * logs in with a short token lifetime, checks that the token works and that a new one is fetched
 * after it expires; the other checks the configuration error messages.
 */
package io.confluent.common.security.auth.schemaregistry;

import static io.confluent.rbacapi.app.TestServer.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import io.confluent.common.config.ConfigException;
import io.confluent.kafka.schemaregistry.client.security.bearerauth.BearerAuthCredentialProvider;
import io.confluent.rbacapi.app.TestServer;

import java.util.Map;
import java.util.ServiceLoader;

import org.junit.Test;

public class MdsBearerAuthProviderTest {

  /** The provider that a client loads for alias MDS, configured with these login options. */
  private static BearerAuthCredentialProvider provider(String options) {
    BearerAuthCredentialProvider provider = ServiceLoader.load(BearerAuthCredentialProvider.class)
        .stream().map(ServiceLoader.Provider::get).filter(p -> p.alias().equals("MDS"))
        .findFirst().get();
    // The options are wrapped in a PlainLoginModule JAAS line, so each test passes only the
    // key="value" pairs.
    provider.configure(Map.of("sasl.jaas.config",
        "org.apache.kafka.common.security.plain.PlainLoginModule required " + options + ";"));
    return provider;
  }

  @Test
  public void loginGivesATokenThatIsRefreshed() throws Exception {
    String url = TestServer.start(TestServer.config("token.lifetime.ms", "2000"));
    BearerAuthCredentialProvider provider = provider("metadataServerUrls=\""
        + url.replace("/security/1.0", "") + "\" username=\"alice\" password=\"alice-secret\"");
    String token = provider.getBearerToken(null);
    assertEquals(200, call("GET", url + "/roles", "Bearer " + token, null).statusCode());
    // Sleeping 3 s outlasts the 2000 ms lifetime, so the next call must fetch a new token.
    Thread.sleep(3000);
    assertNotEquals(token, provider.getBearerToken(null));
    assertEquals(200, call("GET", url + "/roles", "Bearer " + provider.getBearerToken(null), null)
        .statusCode());
  }

  @Test
  public void configurationErrors() {
    assertEquals("Must supply either a user or token credentials",
        assertThrows(ConfigException.class, () -> provider("")).getMessage());
    assertEquals("Option username specified with an empty password",
        assertThrows(ConfigException.class, () -> provider("username=\"alice\"")).getMessage());
    // With user credentials present, this case fails only on the missing server URLs.
    assertEquals("Missing required configuration metadataServerUrls which has no default value.",
        assertThrows(ConfigException.class, () -> provider("username=\"a\" password=\"b\""))
            .getMessage());
  }
}
