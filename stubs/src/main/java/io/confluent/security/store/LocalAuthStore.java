// Stand-in for the role-binding store that a Kafka cluster replicates between the metadata
// service nodes, which no registry here serves: this one keeps the bindings in this process.
package io.confluent.security.store;

import io.confluent.security.auth.metadata.AuthCache;
import io.confluent.security.auth.metadata.AuthStore;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.RoleBinding;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.stream.Collectors;

import org.apache.kafka.common.security.auth.KafkaPrincipal;

public class LocalAuthStore implements AuthStore {
  private final AuthCache authCache;
  private final List<URL> nodes = new ArrayList<>();
  private final boolean masterWriter;

  /** The first of the nodes is the master writer; this node listens on the listeners. */
  public LocalAuthStore(AuthCache authCache, List<String> nodes, List<String> listeners)
      throws MalformedURLException {
    this.authCache = authCache;
    for (String node : nodes) {
      this.nodes.add(new URL(node));
    }
    this.masterWriter = listeners.contains(nodes.get(0));
  }

  @Override
  public AuthCache authCache() {
    return authCache;
  }

  @Override
  public boolean isMasterWriter() {
    return masterWriter;
  }

  @Override
  public URL masterWriterUrl(String protocol) {
    return activeNodeUrls(protocol).stream().findFirst().orElse(null);
  }

  @Override
  public Collection<URL> activeNodeUrls(String protocol) {
    return nodes.stream().filter(url -> url.getProtocol().equals(protocol))
        .collect(Collectors.toList());
  }

  @Override
  public CompletionStage<Void> addRoleBinding(KafkaPrincipal principal, String role, Scope scope) {
    return CompletableFuture.runAsync(
        () -> authCache.addRoleBinding(new RoleBinding(principal, role, scope)));
  }

  @Override
  public CompletionStage<Void> removeRoleBinding(KafkaPrincipal principal, String role,
                                                 Scope scope) {
    return CompletableFuture.runAsync(
        () -> authCache.removeRoleBinding(new RoleBinding(principal, role, scope)));
  }
}
