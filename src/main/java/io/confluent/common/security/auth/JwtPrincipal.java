/*
 * Exposes the subject claim of already-parsed JWT claims as the Principal name, so servlet code
 * reads the token's user through the standard interface.
 */
package io.confluent.common.security.auth;

import java.security.Principal;

import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.MalformedClaimException;

/**
 * The user of a verified JWT: its subject.
 */
public class JwtPrincipal implements Principal {
    private final String name;

    public JwtPrincipal(final JwtClaims claims, final String jwt) throws MalformedClaimException {
        this.name = claims.getSubject();
    }

    @Override
    public String getName() {
        return name;
    }
}
