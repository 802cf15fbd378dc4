/*
 * Supplies bearer tokens for Schema Registry client requests by logging in to the Metadata Service
 * with the options of the client's single JAAS entry. configure parses sasl.jaas.config, builds a
 * RestClient from the login options, performs the first login, and gives the RestClient a
 * credential provider that holds the new token. A single daemon thread then repeats the login at
 * 80% of each token's span, replacing currentToken and the provider's credential, and schedules
 * the next run only after a successful refresh. getBearerToken reads the volatile currentToken
 * from any thread, and it depends on configure having run first.
 */
package io.confluent.common.security.auth.schemaregistry;

import io.confluent.common.config.ConfigException;
import io.confluent.kafka.schemaregistry.client.security.bearerauth.BearerAuthCredentialProvider;
import io.confluent.security.auth.client.provider.BuiltInAuthProviders;
import io.confluent.security.auth.client.provider.HttpBearerCredentialProvider;
import io.confluent.security.auth.client.provider.HttpCredentialProvider;
import io.confluent.security.auth.client.rest.RestClient;
import io.confluent.security.auth.common.JwtBearerToken;

import java.net.URL;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.security.auth.login.AppConfigurationEntry;

import org.apache.kafka.common.config.types.Password;
import org.apache.kafka.common.security.JaasContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of a MDS HTTP bearer authentication provider.
 *
 * <p>This provider logs in to the Metadata Service with the options of the client's
 * JAAS configuration and passes the resulting token as the Bearer token to a secured
 * Schema Registry instance. The token is refreshed in the background before it expires.
 *
 * <p>The following options are used for the login:
 * <ul>
 *   <li>{@link #LOGIN_SERVER_OPTION}: The Metadata Service server addresses,
 *   comma separated e.g. {@code http://localhost:8083,http://localhost:8084}
 *   <li>{@link #USER_OPTION} and {@link #PASSWORD_OPTION}: are used to authenticate with MDS
 *   <li>Note: instead of username and password {@link #TOKEN_OPTION}:
 *   an authentication token must be present.
 * </ul>
 */
public class MdsBearerAuthProvider implements BearerAuthCredentialProvider {
    private static final Logger log = LoggerFactory.getLogger(MdsBearerAuthProvider.class);

    /**
     * The point in the current token's life time at which we will attempt to
     * re-acquire a new token.
     */
    private static final double TOKEN_REFRESH_RATE = 0.8d;

    /**
     * Runs the refresh tasks on one thread; each successful task schedules the next one from
     * inside the task itself.
     */
    private ScheduledExecutorService tokenRefreshScheduler;
    /**
     * Set by a failed refresh and cleared only in configure; once it is set no further refresh is
     * scheduled, so every later getBearerToken call logs the warning.
     */
    private volatile Throwable refreshError;
    private RestClient restClient;
    /**
     * Volatile because the refresh thread writes it while request threads read it without any
     * locking.
     */
    private volatile JwtBearerToken currentToken;
    /**
     * Handed to restClient in configure and reconfigured with each new token value on refresh.
     */
    private HttpCredentialProvider restClientCredentialProvider;

    @Override
    public void configure(final Map<String, ?> configuration) {
        // extractSaslConfig first wraps a String sasl.jaas.config in the Password type that
        // JaasContext reads for that key.
        final JaasContext jaasContext = JaasContext.loadClientContext(
                extractSaslConfig(configuration));
        // jaasConfigDef rejects anything but exactly one login entry, and createRestClient throws
        // ConfigException on missing credentials or server URLs.
        createRestClient(jaasConfigDef(jaasContext.configurationEntries()));
        // The first login runs synchronously, so its failure propagates out of configure instead
        // of being stored in refreshError.
        this.currentToken = restClient.login();
        this.refreshError = null;

        // The provider is seeded with the token just obtained, under the same key that
        // createRestClient uses for the token option.
        this.restClientCredentialProvider = new HttpBearerCredentialProvider();
        this.restClientCredentialProvider.configure(Collections.singletonMap(
                "confluent.metadata.token.auth.credential",
                currentToken.value()));

        this.restClient.setCredentialProvider(restClientCredentialProvider);

        // Created only after currentToken is set, because scheduleNextTokenRefresh reads the token
        // to compute its delay.
        this.tokenRefreshScheduler = newTokenRefreshService();
        scheduleNextTokenRefresh();
    }

    /**
     * Daemon threads keep a pending refresh from holding the JVM open at shutdown.
     */
    private static ScheduledExecutorService newTokenRefreshService() {
        return Executors.newSingleThreadScheduledExecutor(r -> {
            final Thread t = Executors.defaultThreadFactory().newThread(r);
            t.setDaemon(true);
            return t;
        });
    }

    @Override
    public String alias() {
        return "MDS";
    }

    @Override
    public String getBearerToken(final URL url) {
        // A failed refresh does not stop token delivery: the last token is still returned even
        // though it may have expired.
        if (refreshError != null) {
            log.warn("An error occurred while trying to refresh the current "
                            + "token; as a result, it may be expired",
                    refreshError);
        }
        return currentToken.value();
    }

    private void scheduleNextTokenRefresh() {
        // lifetimeMs is treated as an absolute expiry time, as the Date logging shows. Example:
        // start 1,000,000 and lifetimeMs 4,600,000 give a span of 3,600,000; 80% of that is
        // 2,880,000, so the refresh is due at 3,880,000. The cast drops any fractional
        // millisecond.
        final long nextRefreshTimeMs = currentToken.startTimeMs() +
                (long) ((currentToken.lifetimeMs() - currentToken.startTimeMs())
                        * TOKEN_REFRESH_RATE);
        log.info("[Principal={}]: Expiring credential valid from {} to {}",
                currentToken.principalName(),
                new Date(currentToken.startTimeMs()),
                new Date(currentToken.lifetimeMs()));
        log.info("[Principal={}]: Expiring credential re-login sleeping until: {}",
                currentToken.principalName(),
                new Date(nextRefreshTimeMs));

        // The delay is the due time minus now; a zero or negative delay makes the scheduler run
        // the task immediately.
        this.tokenRefreshScheduler.schedule(() -> {
            try {
                // The new token is published to request threads through the volatile field before
                // the provider is updated.
                currentToken = restClient.login();
                this.restClientCredentialProvider
                        .configure(Collections.singletonMap(
                                "confluent.metadata.token.auth.credential",
                                currentToken.value()));
                // Rescheduling happens only on success, so one failed login ends automatic refresh
                // and nothing retries.
                scheduleNextTokenRefresh();
            } catch (Throwable t) {
                log.error("Failed to refresh token", t);
                this.refreshError = t;
            }

        }, nextRefreshTimeMs - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
    }

    /**
     * Option keys read from the options of the single JAAS login entry.
     */
    private static final String LOGIN_SERVER_OPTION = "metadataServerUrls";
    private static final String USER_OPTION = "username";
    private static final String PASSWORD_OPTION = "password";
    private static final String TOKEN_OPTION = "authenticationToken";

    private void createRestClient(
            final Map<String, String> configuration) {
        // Absent options default to empty strings, so the emptiness checks below also cover keys
        // that are missing.
        final String loginServer = configuration.getOrDefault(LOGIN_SERVER_OPTION, "");
        final String user = configuration.getOrDefault(USER_OPTION, "");
        final String password = configuration.getOrDefault(PASSWORD_OPTION, "");
        final String token = configuration.getOrDefault(TOKEN_OPTION, "");

        // Credentials are checked before the server URLs, so a config missing both reports the
        // credential error.
        validateHaveCredentials(user, password, token);

        if (loginServer == null || loginServer.isEmpty()) {
            throw new ConfigException(String.format(
                    "Missing required configuration %s which has no default value.",
                    LOGIN_SERVER_OPTION
            ));
        }
        final Map<String, String> restClientConfig = new HashMap<>();
        restClientConfig.put(
                "confluent.metadata.bootstrap.server.urls",
                loginServer);
        // Always set; with token-only login the value is just ":".
        restClientConfig.put(
                "confluent.metadata.basic.auth.user.info",
                user + ":" + password);
        restClientConfig.put(
                "confluent.metadata.token.auth.credential",
                token);
        // With no user, the client is switched to the BEARER provider so it authenticates with the
        // token option. When both a user and a token are given, this branch is skipped.
        if (user.isEmpty()) {
            restClientConfig.put(
                    "confluent.metadata.http.auth.credentials.provider",
                    BuiltInAuthProviders.HttpCredentialProviders.BEARER.name());
        }
        this.restClient = new RestClient(restClientConfig);
    }

    /**
     * Works on a copy so the caller's map is unchanged; only a String value is wrapped, and a
     * value that is already a Password is left as it is.
     */
    private Map<String, Object> extractSaslConfig(final Map<String, ?> configs) {
        final Map<String, Object> updatedConfigs = new HashMap<>(configs);
        if (updatedConfigs.containsKey("sasl.jaas.config")) {
            final Object saslJaasConfig = updatedConfigs.get("sasl.jaas.config");
            if (saslJaasConfig instanceof String) {
                updatedConfigs.put("sasl.jaas.config", new Password((String) saslJaasConfig));
            }
        }
        return updatedConfigs;
    }

    private Map<String, String> jaasConfigDef(
            final List<AppConfigurationEntry> jaasConfigEntries) {
        // requireNonNull throws NullPointerException for a null list. A JAAS config that declares
        // two login modules fails here with size 2.
        if (Objects.requireNonNull(jaasConfigEntries).size() != 1
                || jaasConfigEntries.get(0) == null) {
            throw new IllegalArgumentException(String.format(
                    "Must supply exactly 1 non-null JAAS mechanism configuration (size was %d)",
                    jaasConfigEntries.size()));
        }

        // The unchecked cast assumes every option value is a String; the returned view is
        // read-only.
        return Collections.unmodifiableMap(
                (Map<String, String>) jaasConfigEntries.get(0).getOptions());
    }

    /**
     * Requires a user or a token; a user also needs a non-empty password, while a token-only login
     * needs no password.
     */
    private void validateHaveCredentials(
            final String user,
            final String password,
            final String authToken) throws ConfigException {
        if (user.isEmpty() && authToken.isEmpty()) {
            throw new ConfigException("Must supply either a user or token credentials");
        }

        if (!user.isEmpty()) {
            if (password.isEmpty()) {
                throw new ConfigException(
                        "Option " + USER_OPTION + " specified with an empty password");
            }
        }
    }
}
