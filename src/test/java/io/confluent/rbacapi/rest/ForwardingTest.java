/*
 * Starts two servers, gives the second a node list naming both, posts a binding to the second and
 * checks that the first one stores it. Both servers use the example config on their own ports.
 */
package io.confluent.rbacapi.rest;

import static io.confluent.rbacapi.app.TestServer.SCOPE;
import static io.confluent.rbacapi.app.TestServer.basic;
import static io.confluent.rbacapi.app.TestServer.call;
import static org.junit.Assert.assertEquals;

import io.confluent.rbacapi.app.TestServer;

import java.util.Properties;

import org.junit.Test;

public class ForwardingTest {

  @Test
  public void followerForwardsWritesToTheLeader() throws Exception {
    Properties leader = TestServer.config();
    Properties follower = TestServer.config();
    // Only the follower gets the node list; the leader keeps the example config.
    follower.setProperty("metadata.server.nodes",
        leader.getProperty("listeners") + "," + follower.getProperty("listeners"));
    String leaderUrl = TestServer.start(leader);
    String followerUrl = TestServer.start(follower);
    assertEquals(204, call("POST", followerUrl + "/principals/User:dave/roles/DeveloperWrite",
        basic("admin"), SCOPE).statusCode());
    String lookup = "/lookup/role/DeveloperWrite";
    assertEquals("[\"User:dave\"]", call("POST", leaderUrl + lookup, basic("admin"), SCOPE).body());
    // Lookups are not forwarded: the follower answers from its own store.
    assertEquals("[]", call("POST", followerUrl + lookup, basic("admin"), SCOPE).body());
    // Plain reads such as /roles still succeed on the follower.
    assertEquals(200, call("GET", followerUrl + "/roles", basic("admin"), null).statusCode());
  }
}
