/*
 * Jetty authenticator that sends each mandatory request to either a bearer-token or a Basic
 * authenticator, depending on how the credentials arrive, and shares its configuration with both.
 * An access_token query parameter or an Authorization header whose scheme is exactly "Bearer" goes
 * to bearer handling; everything else, including a request with no credentials, goes to Basic.
 */
package io.confluent.common.security.jetty;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.security.Authenticator;
import org.eclipse.jetty.security.ServerAuthException;
import org.eclipse.jetty.security.authentication.BasicAuthenticator;
import org.eclipse.jetty.security.authentication.DeferredAuthentication;
import org.eclipse.jetty.security.authentication.LoginAuthenticator;
import org.eclipse.jetty.server.Authentication;

/**
 * Jetty Authenticator that accepts either an OAuth bearer token
 * or basic authentication with username and password.
 */
public class OAuthOrBasicAuthenticator extends LoginAuthenticator {

    /**
     * Static, so every instance of this class shares these two delegates and whichever
     * configuration was set on them last.
     */
    private static final OAuthBearerAuthenticator oauth = new OAuthBearerAuthenticator();
    private static final BasicAuthenticator basic = new BasicAuthenticator();

    private static final String BASIC_KEYWORD = "basic";

    @Override
    public String getAuthMethod() {
        return "BEARER+BASIC";
    }

    @Override
    public Authentication validateRequest(
            ServletRequest req,
            ServletResponse res,
            boolean mandatory
    ) throws ServerAuthException {

        final HttpServletRequest request = (HttpServletRequest) req;

        final String authHeader = request.getHeader(HttpHeader.AUTHORIZATION.asString());
        final String queryParam = request.getParameter(OAuthBearerAuthenticator.ACCESS_TOKEN);

        // Deferral happens here, which is why the delegates below are always called with mandatory
        // set to true.
        if (!mandatory) {
            return new DeferredAuthentication(this);
        }

        // The query parameter takes precedence even when an Authorization header is also present;
        // the bearer authenticator then rejects that pair with invalid_request.
        if (queryParam != null) {
            return oauth.validateRequest(req, res, true);
        } else if (authHeader != null) {
            final int space = authHeader.indexOf(' ');
            if (space > 0) {
                final String method = authHeader.substring(0, space);
                // Uses the same case-sensitive test as OAuthBearerAuthenticator.extractToken, so
                // "bearer x" falls through to Basic.
                if (OAuthBearerAuthenticator.BEARER_KEYWORD.equals(method)) {
                    return oauth.validateRequest(req, res, true);
                }
            }
        }

        return basic.validateRequest(req, res, true);
    }

    @Override
    public void setConfiguration(final Authenticator.AuthConfiguration configuration) {
        // Each delegate needs the configuration so that its getLoginService() returns the
        // configured login service for login and for the realm name.
        super.setConfiguration(configuration);
        basic.setConfiguration(configuration);
        oauth.setConfiguration(configuration);
    }

    @Override
    public boolean secureResponse(
            final ServletRequest request,
            final ServletResponse response,
            final boolean mandatory,
            final Authentication.User validatedUser
    ) {
        return true;
    }
}
