/*
 * On a node that is not the leader, role-binding changes are sent on through a server-side forward
 * to the /leader proxy path. Reads, and all requests on the leader, pass through the chain
 * unchanged.
 */
package io.confluent.rbacapi.rest;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * On a node that is not the leader, forwards role-binding writes to the proxy under /leader.
 */
public class MdsWritesFilter implements Filter {
  private final LeaderAwareApplication application;

  public MdsWritesFilter(LeaderAwareApplication application) {
    this.application = application;
  }

  @Override
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
      throws IOException, ServletException {
    String path = ((HttpServletRequest) request).getRequestURI();
    // Every non-GET method under /security/1.0/principals/, which covers POST and DELETE of
    // bindings, is forwarded. Lookups live under /lookup and are not affected.
    if (!application.isLeader() && !"GET".equals(((HttpServletRequest) request).getMethod())
        && path.startsWith("/security/1.0/principals/")) {
      request.getRequestDispatcher("/leader" + path).forward(request, response);
    } else {
      chain.doFilter(request, response);
    }
  }

  @Override
  public void init(FilterConfig filterConfig) {
  }

  @Override
  public void destroy() {
  }
}
