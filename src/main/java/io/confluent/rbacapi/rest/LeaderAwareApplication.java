/*
 * Lets the write filter and the proxy ask whether this node leads and, for each protocol, where
 * the leader and the other nodes are.
 */
package io.confluent.rbacapi.rest;

import java.net.URL;
import java.util.Collection;

/**
 * An application that knows which node takes the writes.
 */
public interface LeaderAwareApplication {

  boolean isLeader();

  URL getLeader(String protocol);

  Collection<URL> getNodes(String protocol);
}
