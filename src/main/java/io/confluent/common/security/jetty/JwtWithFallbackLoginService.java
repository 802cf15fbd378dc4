/*
 * Routes Jetty logins between a JWT login service and a fallback service. Validation uses the same
 * split, asking JwtLoginService whether the identity came from a token. Both services are added as
 * beans, so the container's lifecycle starts and stops them together with this one. Both also
 * receive whatever identity service is set here.
 */
package io.confluent.common.security.jetty;

import javax.servlet.ServletRequest;

import org.eclipse.jetty.security.IdentityService;
import org.eclipse.jetty.security.LoginService;
import org.eclipse.jetty.server.UserIdentity;
import org.eclipse.jetty.util.component.ContainerLifeCycle;

/**
 * Logs bearer tokens (no user name) in with the JWT service and anything else with the fallback.
 */
public class JwtWithFallbackLoginService extends ContainerLifeCycle implements LoginService {
    private final JwtLoginService jwtLoginService;
    private final LoginService fallback;

    public JwtWithFallbackLoginService(final JwtLoginService jwtLoginService,
                                       final LoginService fallback) {
        this.jwtLoginService = jwtLoginService;
        this.fallback = fallback;
        addBean(jwtLoginService);
        addBean(fallback);
    }

    @Override
    public String getName() {
        return jwtLoginService.getName();
    }

    @Override
    public UserIdentity login(final String username, final Object credentials,
                              final ServletRequest request) {
        // A null user name marks a token login. Every named login, such as Basic, goes to the
        // fallback.
        return username == null ? jwtLoginService.login(null, credentials, request)
                : fallback.login(username, credentials, request);
    }

    @Override
    public boolean validate(final UserIdentity user) {
        return JwtLoginService.isJwtUser(user) ? jwtLoginService.validate(user)
                : fallback.validate(user);
    }

    @Override
    public IdentityService getIdentityService() {
        // The JWT service's identity service is the one reported. After setIdentityService, both
        // services hold that same instance.
        return jwtLoginService.getIdentityService();
    }

    @Override
    public void setIdentityService(final IdentityService service) {
        jwtLoginService.setIdentityService(service);
        fallback.setIdentityService(service);
    }

    @Override
    public void logout(final UserIdentity user) {
        fallback.logout(user);
    }
}
