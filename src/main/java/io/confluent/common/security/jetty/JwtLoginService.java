/*
 * Jetty login service that turns a JWT credential into a UserIdentity. On start it loads PEM
 * public keys from a single file or from every *.pem file in a directory, then builds a consumer
 * that verifies signatures against those keys and requires the configured issuer, an expiry, a JWT
 * ID and a subject. login verifies a token with that consumer, wraps the claims in a JwtPrincipal
 * inside a fresh Subject, and takes role names from the configured claim; rejected tokens yield
 * null. Equality and hashing use only the four constructor settings.
 */
package io.confluent.common.security.jetty;

import io.confluent.common.security.auth.JwtPrincipal;
import io.confluent.common.security.util.PemUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.security.auth.Subject;
import javax.servlet.ServletRequest;

import org.eclipse.jetty.security.DefaultIdentityService;
import org.eclipse.jetty.security.IdentityService;
import org.eclipse.jetty.security.LoginService;
import org.eclipse.jetty.server.UserIdentity;
import org.eclipse.jetty.util.component.AbstractLifeCycle;
import org.jose4j.jwk.JsonWebKey;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.MalformedClaimException;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.jwt.consumer.JwtConsumer;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.jose4j.keys.resolvers.JwksVerificationKeyResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Login service for JWT auth tokens.
 */
public class JwtLoginService extends AbstractLifeCycle implements LoginService {
    private static final Logger log = LoggerFactory.getLogger(JwtLoginService.class);

    private final String realmName;
    private final String jwtIssuer;
    /**
     * Resolved at construction; a null argument throws NullPointerException with the given
     * message.
     */
    private final Path publicKeyPath;
    /**
     * Name of the claim whose string-list value becomes the user's roles.
     */
    private final String rolesClaim;

    /**
     * Built in loadKeys; login relies on doStart having created it.
     */
    private transient JwtConsumer jwtConsumer;
    /**
     * Replaced by a DefaultIdentityService at start if none was supplied through
     * setIdentityService.
     */
    private transient IdentityService identityService;

    public JwtLoginService(
            final String realmName,
            final String jwtIssuer,
            final String publicKeyPath,
            final String rolesClaim
    ) {
        this.realmName = realmName;
        this.jwtIssuer = jwtIssuer;
        this.publicKeyPath = Paths.get(Objects.requireNonNull(publicKeyPath,
                "public key must not be null"));
        this.rolesClaim = rolesClaim;
    }

    /**
     * True when the identity's subject carries at least one JwtPrincipal, which login always adds.
     */
    static boolean isJwtUser(final UserIdentity user) {
        return !user.getSubject().getPrincipals(JwtPrincipal.class).isEmpty();
    }

    @Override
    protected void doStart() throws Exception {
        super.doStart();

        // An identity service injected before start is kept, and only a missing one is defaulted.
        if (identityService == null) {
            identityService = new DefaultIdentityService();
        }

        // Throws IllegalStateException when no key can be loaded and none was loaded before, which
        // fails the start.
        loadKeys();
    }

    @Override
    public String getName() {
        return realmName;
    }

    @Override
    public UserIdentity login(
            final String username,
            final Object credentials,
            final ServletRequest request) {
        // The credential must be the raw token String; the username argument is ignored because
        // the identity comes from the token.
        final String jwt = (String) credentials;

        try {
            // Verifies the signature and the issuer, exp, jti and sub requirements set in
            // loadKeys, throwing InvalidJwtException on any failure.
            final JwtClaims claims = jwtConsumer.processToClaims(jwt);
            final Subject subject = new Subject();
            final JwtPrincipal principal = new JwtPrincipal(claims, jwt);
            subject.getPrincipals().add(principal);

            // Throws MalformedClaimException when the roles claim is not a list of strings.
            final List<String> roles = claims.getStringListClaimValue(rolesClaim);
            return identityService.newUserIdentity(
                    subject,
                    principal,
                    roles.toArray(new String[0])
            );
        } catch (final InvalidJwtException iwe) {
            // Both failure kinds are logged only at debug level and return null, which
            // OAuthBearerAuthenticator reports as invalid_token.
            log.debug("Invalid JWT", iwe);
            return null;
        } catch (final MalformedClaimException mce) {
            log.debug("Malformed JWT", mce);
            return null;
        }
    }

    @Override
    public boolean validate(final UserIdentity user) {
        return true; // validation is via the JWT token embedded in the UserIdentity
    }

    @Override
    public IdentityService getIdentityService() {
        return identityService;
    }

    @Override
    public void setIdentityService(final IdentityService service) {
        this.identityService = service;
    }

    @Override
    public void logout(final UserIdentity user) {
        // no-op
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final JwtLoginService that = (JwtLoginService) o;
        return Objects.equals(realmName, that.realmName)
               && Objects.equals(jwtIssuer, that.jwtIssuer)
               && Objects.equals(publicKeyPath, that.publicKeyPath)
               && Objects.equals(rolesClaim, that.rolesClaim);
    }

    @Override
    public int hashCode() {
        return Objects.hash(
                realmName,
                jwtIssuer,
                publicKeyPath,
                rolesClaim
        );
    }

    private void loadKeys() {
        try {
            final List<Path> keys = getPublicKeyPaths();

            // Each file is loaded separately through tryLoadKey, so one unreadable file is logged
            // and skipped without blocking the rest.
            final List<JsonWebKey> jsonWebKeys = keys.stream()
                    .map(JwtLoginService::tryLoadKey)
                    .filter(Optional::isPresent)
                    .map(Optional::get)
                    .collect(Collectors.toList());
            // A consumer already exists only when the service is started again, since loadKeys is
            // called from doStart.
            if (jsonWebKeys.isEmpty()) {
                if (jwtConsumer != null) {
                    // skip terminating the consumer if already created,
                    // this prevents the loss of the previous valid key
                    return;
                }

                // in case no key was already initialized, terminating consumer is the right
                // thing to block requests
                throw new IllegalStateException(
                        "No public key files could be loaded. path: " + publicKeyPath);
            }

            final JwksVerificationKeyResolver keyResolver =
                    new JwksVerificationKeyResolver(jsonWebKeys);
            // When several keys could match a token, the resolver tries each one against the
            // signature to choose the key.
            keyResolver.setDisambiguateWithVerifySignature(true);

            // Tokens lacking an exp, jti or sub claim, or carrying a different issuer, are
            // rejected.
            jwtConsumer = new JwtConsumerBuilder().setExpectedIssuer(jwtIssuer)
                    .setVerificationKeyResolver(keyResolver)
                    .setRequireExpirationTime()
                    .setRequireJwtId()
                    .setRequireSubject().build();
        } catch (IOException e) {
            // A listing failure keeps any consumer built earlier; with none, the start fails.
            if (jwtConsumer == null) {
                throw new IllegalStateException(
                        "Unable to load JWT public key(s). path: " + publicKeyPath, e);
            }
            log.error("Unable to load JWT public key(s). path:" + publicKeyPath, e);
        }
    }

    /**
     * A regular file is used alone whatever its extension; any other path is listed as a
     * directory, non-recursively and only for *.pem entries. A missing path makes
     * newDirectoryStream throw IOException.
     */
    private List<Path> getPublicKeyPaths() throws IOException {
        if (Files.isRegularFile(publicKeyPath)) {
            return Collections.singletonList(publicKeyPath);
        }

        final List<Path> keys = new ArrayList<>();

        try (DirectoryStream<Path> stream = Files.newDirectoryStream(publicKeyPath, "*.pem")) {
            stream.forEach(keys::add);
        }
        return keys;
    }

    /**
     * Catches every exception so that a bad file becomes an empty result after its error is
     * logged.
     */
    private static Optional<JsonWebKey> tryLoadKey(final Path path) {
        try (InputStream is = Files.newInputStream(path)) {
            final PublicKey publicKey = PemUtils.loadPublicKey(is);
            return Optional.of(JsonWebKey.Factory.newJwk(publicKey));
        } catch (final Exception e) {
            log.error("Unable to load JWT public key. path:" + path, e);
            return Optional.empty();
        }
    }
}
