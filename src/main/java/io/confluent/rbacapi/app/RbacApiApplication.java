package io.confluent.rbacapi.app;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.jaxrs.base.JsonParseExceptionMapper;
import com.google.common.annotations.VisibleForTesting;

import io.confluent.common.security.jetty.JwtLoginService;
import io.confluent.common.security.jetty.JwtWithFallbackLoginService;
import io.confluent.common.security.jetty.OAuthOrBasicAuthenticator;
import io.confluent.rbacapi.authorizer.SecurityMetadataAuthorizer;
import io.confluent.rbacapi.errormappers.ConstraintViolationExceptionMapper;
import io.confluent.rbacapi.errormappers.KafkaApiExceptionMapper;
import io.confluent.rbacapi.errormappers.KafkaExecutionExceptionMapper;
import io.confluent.rbacapi.errormappers.Mds400ExceptionMapper;
import io.confluent.rbacapi.errormappers.MdsJacksonBindingErrorMapper;
import io.confluent.rbacapi.errormappers.MdsJacksonParseErrorMapper;
import io.confluent.rbacapi.errormappers.MdsJacksonProcessingErrorMapper;
import io.confluent.rbacapi.errormappers.MdsUncaughtExceptionMapper;
import io.confluent.rbacapi.errormappers.MdsValidationExceptionMapper;
import io.confluent.rbacapi.errormappers.TimeoutExceptionMapper;
import io.confluent.rbacapi.jackson.MdsJacksonMessageBodyProvider;
import io.confluent.rbacapi.jackson.MdsJacksonModule;
import io.confluent.rbacapi.login.MdsLoginService;
import io.confluent.rbacapi.resources.AuthorizeResource;
import io.confluent.rbacapi.resources.LookupResource;
import io.confluent.rbacapi.resources.MetadataServiceResource;
import io.confluent.rbacapi.resources.PrincipalsResource;
import io.confluent.rbacapi.resources.RolesResource;
import io.confluent.rbacapi.rest.LeaderAwareApplication;
import io.confluent.rbacapi.rest.MdsWriterProxyServlet;
import io.confluent.rbacapi.rest.MdsWritesFilter;
import io.confluent.rest.Application;
import io.confluent.rest.auth.AuthUtil;
import io.confluent.security.auth.common.TokenUtils;
import io.confluent.security.auth.metadata.AuthStore;
import io.confluent.security.authorizer.Authorizer;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.Role;
import io.confluent.tokenapi.errormappers.AuthenticationTokenExceptionMapper;
import io.confluent.tokenapi.jwt.JwtProvider;
import io.confluent.tokenapi.resources.TokenResource;

import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.util.Collection;
import java.util.stream.Collectors;

import javax.ws.rs.core.Configurable;
import javax.ws.rs.ext.ExceptionMapper;

import org.apache.kafka.common.security.auth.AuthenticateCallbackHandler;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.LoginService;
import org.eclipse.jetty.security.authentication.BasicAuthenticator;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RbacApiApplication extends Application<RbacApiAppConfig>
    implements LeaderAwareApplication {

  private static final Logger log = LoggerFactory.getLogger(RbacApiApplication.class);

  /**
   * Shared by getJsonMapper and the JSON body provider, so both serialize with the module
   * registered in the constructor.
   */
  private final ObjectMapper objectMapper = new ObjectMapper();
  private final RbacApiAppConfig config;
  private final Authorizer authorizer;
  private final AuthStore authStore;
  private final JwtProvider jwtProvider;
  private final AuthenticateCallbackHandler authenticateCallbackHandler;
  private final MdsWriterProxyServlet proxyWriter;
  private final String metadataClusterId;
  private final Scope metadataClusterScope;

  public RbacApiApplication(RbacApiAppConfig config,
                            Authorizer authorizer,
                            AuthStore authStore,
                            JwtProvider jwtProvider,
                            AuthenticateCallbackHandler authenticateCallbackHandler,
                            String metadataClusterId) {
    super(config);
    objectMapper.registerModule(new MdsJacksonModule());
    this.config = config;
    this.authorizer = authorizer;
    this.authStore = authStore;
    this.jwtProvider = jwtProvider;
    this.authenticateCallbackHandler = authenticateCallbackHandler;

    // Rejects a null or empty id before the cluster scope is built from it.
    if (metadataClusterId == null || metadataClusterId.isEmpty())
      throw new IllegalArgumentException("Metadata cluster id must be non-empty");

    this.metadataClusterId = metadataClusterId;
    this.metadataClusterScope = Scope.kafkaClusterScope(metadataClusterId);

    // Receives this application so it can query leadership; created here so
    // configurePreResourceHandling mounts and configures this same instance.
    this.proxyWriter = new MdsWriterProxyServlet(this);
  }

  @Override
  public boolean isLeader() {
    // Leadership is whatever the auth store reports as master writer; these three methods only
    // delegate to it.
    return authStore.isMasterWriter();
  }

  @Override
  public URL getLeader(String protocol) {
    return authStore.masterWriterUrl(protocol);
  }

  @Override
  public Collection<URL> getNodes(String protocol) {
    return authStore.activeNodeUrls(protocol);
  }

  @Override
  protected void configurePreResourceHandling(ServletContextHandler context) {
    // Mapped to every path and handed this application, which gives it the leader queries above.
    context.addFilter(new FilterHolder(new MdsWritesFilter(this)), "/*", null);
    context.addServlet(new ServletHolder(proxyWriter), "/leader/*");
    // The proxy is given the server's SSL context factory only when the server has one.
    if (getSslContextFactory() != null) {
      proxyWriter.setSslContextFactory(getSslContextFactory());
    }
  }

  @Override
  public void setupResources(Configurable<?> config, RbacApiAppConfig appConfig) {
    // When enabled, the token provider is configured from all original properties before the token
    // endpoint is registered with it.
    final boolean enableJWT = appConfig.getBoolean(RbacApiAppConfig.METADATA_SERVER_JWT_AUTH_ENABLE_PROP);
    if (enableJWT) {
      jwtProvider.configure(appConfig.originals());
      config.register(new TokenResource(jwtProvider));
    }
    Long configuredTimeoutNanos = getConfiguredTimeoutNanos(appConfig);
    // One authorizer, scoped to the metadata cluster, is shared by the authorize, principals and
    // lookup resources.
    SecurityMetadataAuthorizer metadataAuthorizer = new SecurityMetadataAuthorizer(authorizer,
        metadataClusterScope);
    config.register(new AuthorizeResource(authorizer, metadataAuthorizer));
    config.register(new RolesResource(authStore.authCache().rbacRoles()));
    config.register(new PrincipalsResource(authStore, metadataAuthorizer, configuredTimeoutNanos));
    config.register(new MetadataServiceResource(authStore, metadataClusterId));
    config.register(new LookupResource(authStore.authCache(), metadataAuthorizer));
  }

  @VisibleForTesting
  protected Long getConfiguredTimeoutNanos(RbacApiAppConfig appConfig) {
    // Converts milliseconds to nanoseconds, e.g. 30000 ms gives 30,000,000,000 ns.
    return appConfig.getLong("idle.timeout.ms") * 1000000L;
  }

  @Override
  protected ObjectMapper getJsonMapper() {
    return objectMapper;
  }

  @Override
  protected void registerJsonProvider(Configurable<?> config,
                                      RbacApiAppConfig restConfig,
                                      boolean registerExceptionMapper) {
    // Uses the shared mapper so request and response bodies go through the MDS module.
    MdsJacksonMessageBodyProvider jsonProvider = new MdsJacksonMessageBodyProvider(objectMapper);
    config.register(jsonProvider);

    // Only Jackson's parse exception mapper depends on the flag; the body provider is registered
    // in every case.
    if (registerExceptionMapper) {
      config.register(JsonParseExceptionMapper.class);
    }
  }

  @Override
  protected void registerExceptionMappers(Configurable<?> config, RbacApiAppConfig restConfig) {
    // Catch-all for any Throwable; this same instance is also passed to the token-exception and
    // Kafka execution-exception mappers.
    ExceptionMapper<Throwable> fallbackMapper  = new MdsUncaughtExceptionMapper();
    config.register(fallbackMapper);

    config.register(new MdsJacksonProcessingErrorMapper());
    config.register(new MdsJacksonParseErrorMapper());
    config.register(new MdsJacksonBindingErrorMapper());
    config.register(new Mds400ExceptionMapper());
    config.register(new MdsValidationExceptionMapper());
    config.register(new ConstraintViolationExceptionMapper());
    config.register(new AuthenticationTokenExceptionMapper(fallbackMapper));
    config.register(new TimeoutExceptionMapper());
    config.register(new KafkaApiExceptionMapper(restConfig));
    config.register(new KafkaExecutionExceptionMapper(restConfig, fallbackMapper));
  }

  /**
   * No shutdown work is done here.
   */
  @Override
  public void onShutdown() {
  }

  @Override
  protected void configureSecurityHandler(ServletContextHandler context) {
    // With method NONE no security handler is installed at all, so the token settings are not
    // read.
    if (config.getString("authentication.method")
        .equalsIgnoreCase("NONE")) {
      return;
    }

    final boolean enableJWT = config.getBoolean(RbacApiAppConfig.METADATA_SERVER_JWT_AUTH_ENABLE_PROP);
    final String realm = config.getString("authentication.realm");
    // The handler starts with the global constraint, realm, role names and unsecured paths; the
    // authenticator and login service are set below.
    final ConstraintSecurityHandler securityHandler = initializeSecurityHandler(realm);

    // With a callback handler, Basic credentials are checked by MdsLoginService against the auth
    // cache.
    if (authenticateCallbackHandler != null) {
      log.trace("Confluent authenticate callback handler is enabled.");

      securityHandler.setAuthenticator(new BasicAuthenticator());
      securityHandler.setLoginService(
          new MdsLoginService(realm, authStore.authCache(), authenticateCallbackHandler));
    }

    if (enableJWT) {
      // Replaces any Basic authenticator set above, while the login service chosen above is kept
      // for combining below.
      securityHandler.setAuthenticator(new OAuthOrBasicAuthenticator());

      final String publicKeyPath = config.getString(RbacApiAppConfig.PUBLIC_KEY_PATH_PROP);
      // Passed to JwtLoginService as the roles claim name; it is left empty.
      String rolesClaim = "";
      // A missing key file stops startup with the config name and path in the message.
      if (!new File(publicKeyPath).exists()) {
        throw new IllegalArgumentException(
                String.format("No file found for config:%s with path:%s",
                        RbacApiAppConfig.PUBLIC_KEY_PATH_PROP, publicKeyPath));
      }
      // Fail fast if the configured key cannot be parsed
      try (FileInputStream publicKey = new FileInputStream(publicKeyPath)) {
        // Any Throwable, including read errors, is wrapped with the config name and path;
        // try-with-resources closes the stream either way.
        TokenUtils.loadPublicKey(publicKey);
      } catch(Throwable t) {
        throw new IllegalArgumentException(String.format(
                "Problem loading key for config:%s with path:%s",
                        RbacApiAppConfig.PUBLIC_KEY_PATH_PROP, publicKeyPath), t);
      }

      // Verifies tokens against the provider's issuer and the key at the configured path.
      final JwtLoginService jwtLoginService = new JwtLoginService(realm, jwtProvider.issuer,
              publicKeyPath, rolesClaim);

      // Fall back to any login service configured above for non-token credentials
      final LoginService loginService = securityHandler.getLoginService();
      // A null login service here means no callback handler was given, so only the token service
      // is installed.
      if (loginService != null) {
        securityHandler.setLoginService(
            new JwtWithFallbackLoginService(jwtLoginService, loginService));
      } else {
        securityHandler.setLoginService(jwtLoginService);
      }
    }

    // Installed whenever the method is not NONE, even if neither branch above set a login service.
    context.setSecurityHandler(securityHandler);
  }

  private ConstraintSecurityHandler initializeSecurityHandler(String realm) {
    final ConstraintSecurityHandler securityHandler = new ConstraintSecurityHandler();
    // The global constraint comes from the config first; the unsecured-path constraints are added
    // after it.
    securityHandler.addConstraintMapping(AuthUtil.createGlobalAuthConstraint(config));
    securityHandler.setRealmName(realm);
    // Every RBAC role name in the auth cache is declared as a role known to this handler.
    securityHandler.setRoles(authStore.authCache().rbacRoles().roles().stream()
        .map(Role::name).collect(Collectors.toSet()));

    AuthUtil.createUnsecuredConstraints(config).forEach(securityHandler::addConstraintMapping);

    return securityHandler;
  }
}
