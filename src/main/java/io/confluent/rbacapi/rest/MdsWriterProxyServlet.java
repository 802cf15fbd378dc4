/*
 * A Jetty proxy that forwards requests to the current leader, using TLS settings when they are
 * given.
 */
package io.confluent.rbacapi.rest;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.proxy.ProxyServlet;
import org.eclipse.jetty.util.ssl.SslContextFactory;

/**
 * Sends a request under /leader, with its headers, query and body, to the same path on the
 * leader and returns the leader's answer.
 */
public class MdsWriterProxyServlet extends ProxyServlet {
  private final LeaderAwareApplication application;
  private SslContextFactory sslContextFactory;

  public MdsWriterProxyServlet(LeaderAwareApplication application) {
    this.application = application;
  }

  public void setSslContextFactory(SslContextFactory sslContextFactory) {
    this.sslContextFactory = sslContextFactory;
  }

  @Override
  protected HttpClient newHttpClient() {
    // The SSL factory must be set before the servlet is initialised, because the proxy creates its
    // client at that point.
    return sslContextFactory == null ? super.newHttpClient() : new HttpClient(sslContextFactory);
  }

  @Override
  protected String rewriteTarget(HttpServletRequest request) {
    String query = request.getQueryString();
    return application.getLeader(request.getScheme())
        + request.getRequestURI().substring(request.getServletPath().length())
        + (query == null ? "" : "?" + query);
  }
}
