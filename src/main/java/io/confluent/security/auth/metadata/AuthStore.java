/*
 * Exposes the node's AuthCache for reads, says whether this node is the master writer and which
 * URLs it and the active nodes listen on for a protocol, and applies binding changes
 * asynchronously through a CompletionStage.
 */
package io.confluent.security.auth.metadata;

import io.confluent.security.authorizer.Scope;

import java.net.URL;
import java.util.Collection;
import java.util.concurrent.CompletionStage;

import org.apache.kafka.common.security.auth.KafkaPrincipal;

/**
 * The role-binding store that the metadata service nodes share; one node, the master writer,
 * takes the writes.
 */
public interface AuthStore {

  AuthCache authCache();

  boolean isMasterWriter();

  URL masterWriterUrl(String protocol);

  Collection<URL> activeNodeUrls(String protocol);

  CompletionStage<Void> addRoleBinding(KafkaPrincipal principal, String role, Scope scope);

  CompletionStage<Void> removeRoleBinding(KafkaPrincipal principal, String role, Scope scope);
}
