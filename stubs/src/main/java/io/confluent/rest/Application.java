// Stand-in for the REST host library's Application, which no registry here serves: a Jetty 9.4
// server with one Jersey servlet, configured through the hooks that subclasses override.
package io.confluent.rest;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;

import java.net.URI;

import javax.ws.rs.core.Configurable;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;

public abstract class Application<T extends RestConfig> {
  protected final T config;
  private Server server;
  private SslContextFactory sslContextFactory;

  public Application(T config) {
    this.config = config;
  }

  public abstract void setupResources(Configurable<?> config, T appConfig);

  /**
   * This stub ignores the flag and restConfig and registers only the JSON provider, unlike the
   * REST library, which also registers a JSON parse exception mapper when the flag is true.
   */
  protected void registerJsonProvider(Configurable<?> config, T restConfig,
                                      boolean registerExceptionMapper) {
    config.register(new JacksonJsonProvider(getJsonMapper()));
  }

  /**
   * Empty in this stub, unlike the REST library, whose default registers its generic, validation
   * and web-application exception mappers.
   */
  protected void registerExceptionMappers(Configurable<?> config, T restConfig) {
  }

  protected ObjectMapper getJsonMapper() {
    return new ObjectMapper();
  }

  protected void configurePreResourceHandling(ServletContextHandler context) {
  }

  protected void configureSecurityHandler(ServletContextHandler context) {
  }

  public void onShutdown() {
  }

  /** The factory of the https listeners, or null when there are none. */
  protected SslContextFactory getSslContextFactory() {
    return sslContextFactory;
  }

  public Server createServer() {
    server = new Server();
    for (String listener : config.getList("listeners")) {
      URI uri = URI.create(listener);
      boolean https = "https".equals(uri.getScheme());
      if (https && sslContextFactory == null) {
        SslContextFactory.Server ssl = new SslContextFactory.Server();
        ssl.setKeyStorePath(config.getString("ssl.keystore.location"));
        ssl.setKeyStorePassword(config.getPassword("ssl.keystore.password").value());
        ssl.setKeyManagerPassword(config.getPassword("ssl.key.password").value());
        sslContextFactory = ssl;
      }
      ServerConnector connector = https ? new ServerConnector(server, sslContextFactory)
          : new ServerConnector(server);
      connector.setHost(uri.getHost());
      connector.setPort(uri.getPort());
      connector.setIdleTimeout(config.getLong("idle.timeout.ms"));
      server.addConnector(connector);
    }
    ResourceConfig resourceConfig = new ResourceConfig();
    registerJsonProvider(resourceConfig, config, true);
    registerExceptionMappers(resourceConfig, config);
    setupResources(resourceConfig, config);
    ServletContextHandler context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
    context.addServlet(new ServletHolder(new ServletContainer(resourceConfig)), "/*");
    configurePreResourceHandling(context);
    configureSecurityHandler(context);
    // Every servlet and filter may go async, as a proxying servlet needs.
    for (ServletHolder holder : context.getServletHandler().getServlets()) {
      holder.setAsyncSupported(true);
    }
    for (FilterHolder holder : context.getServletHandler().getFilters()) {
      holder.setAsyncSupported(true);
    }
    server.setHandler(context);
    return server;
  }

  public void start() throws Exception {
    createServer().start();
  }

  public void stop() throws Exception {
    server.stop();
    onShutdown();
  }

  public void join() throws InterruptedException {
    server.join();
  }
}
