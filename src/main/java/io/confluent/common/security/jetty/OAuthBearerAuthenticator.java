/*
 * Jetty authenticator that takes a bearer token from the Authorization header or the access_token
 * query parameter and hands it to the login service. A successful login yields a
 * UserAuthentication; otherwise a 401 response with a WWW-Authenticate challenge is sent, naming
 * the realm and, when one is known, an error code. Requests where authentication is not mandatory
 * are deferred without being inspected.
 */
package io.confluent.common.security.jetty;

import java.io.IOException;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.security.ServerAuthException;
import org.eclipse.jetty.security.UserAuthentication;
import org.eclipse.jetty.security.authentication.DeferredAuthentication;
import org.eclipse.jetty.security.authentication.LoginAuthenticator;
import org.eclipse.jetty.server.Authentication;
import org.eclipse.jetty.server.UserIdentity;

/**
 * Jetty Authenticator for OAuth/JWT bearer auth.
 *
 * <p>The authenticator expects the bearer token to be passed either in the HTTP 'Authorization'
 * header or in the 'access_token' query parameter.
 */
public class OAuthBearerAuthenticator extends LoginAuthenticator {
    static final String ACCESS_TOKEN = "access_token";

    static final String BEARER_KEYWORD = "Bearer";

    private enum ErrorCode {
        INVALID_REQUEST("invalid_request"),
        INVALID_TOKEN("invalid_token");

        final String error;

        ErrorCode(String error) {
            this.error = error;
        }

        /**
         * Example: INVALID_TOKEN renders as error="invalid_token".
         */
        public String asHeaderAttribute() {
            return "error=\"" + this.error + '"';
        }

    }

    @Override
    public String getAuthMethod() {
        return "BEARER";
    }

    @Override
    public Authentication validateRequest(
            final ServletRequest req,
            final ServletResponse res,
            final boolean mandatory
    ) throws ServerAuthException {
        final HttpServletRequest request = (HttpServletRequest) req;
        final HttpServletResponse response = (HttpServletResponse) res;

        final String authHeader = request.getHeader(HttpHeader.AUTHORIZATION.asString());
        final String queryParam = request.getParameter(ACCESS_TOKEN);

        // Non-mandatory requests are deferred before the header and parameter are used.
        if (!mandatory) {
            return new DeferredAuthentication(this);
        }

        String token;
        ErrorCode err = null;

        if (authHeader != null && queryParam != null) {
            // the token must not be passed in more than one way
            return sendError(response, ErrorCode.INVALID_REQUEST);
        } else if (authHeader != null) {
            // A header that is not of the form "Bearer <token>" gives a null token, so the request
            // is answered with invalid_request and login is skipped.
            token = extractToken(authHeader);
            if (token == null) {
                err = ErrorCode.INVALID_REQUEST;
            }
        } else {
            // With neither source present the token is null and err stays null, so the challenge
            // carries only the realm.
            token = queryParam;
        }

        if (token != null) {
            if (queryParam != null) {
                // A token in the URL marks the response private so that shared caches do not store
                // it.
                response.setHeader(HttpHeader.CACHE_CONTROL.toString(), "private");
            }

            // The username is null; JwtLoginService takes the identity from the token.
            final UserIdentity user = getLoginService().login(null, token, req);
            if (user != null) {
                return new UserAuthentication(getAuthMethod(), user);
            } else {
                err = ErrorCode.INVALID_TOKEN;
            }
        }

        // When the response is wrapped for deferred authentication, no error is sent and the
        // request is left unauthenticated.
        if (!DeferredAuthentication.isDeferred(response)) {
            return sendError(response, err);
        }

        return Authentication.UNAUTHENTICATED;
    }

    private String extractToken(final String authHeader) {
        // The scheme match is case-sensitive: "bearer abc" yields null, "Bearer abc def" yields
        // "abc def", and a leading space yields null.
        final int space = authHeader.indexOf(' ');
        if (space > 0) {
            final String method = authHeader.substring(0, space);
            if (BEARER_KEYWORD.equals(method)) {
                return authHeader.substring(space + 1);
            }
        }

        return null;
    }

    private Authentication sendError(
            final HttpServletResponse response,
            final ErrorCode error
    ) throws ServerAuthException {
        // Example: for a realm named api with an invalid token, the header becomes: Bearer
        // realm="api",error="invalid_token".
        final StringBuilder value = new StringBuilder()
                .append(BEARER_KEYWORD)
                .append(" realm=\"").append(getLoginService().getName()).append('"');

        if (error != null) {
            value.append(',').append(error.asHeaderAttribute());
        }

        response.setHeader(HttpHeader.WWW_AUTHENTICATE.asString(), value.toString());

        try {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
        } catch (IOException e) {
            throw new ServerAuthException(e);
        }

        // Signals that authentication failed and the response has already been sent.
        return Authentication.SEND_FAILURE;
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
