/*
 * Authenticates Basic logins for Jetty by passing the name and password to a Kafka PLAIN callback
 * handler. It then builds a UserIdentity whose roles are the distinct role names the AuthCache
 * binds to that user. The identity service defaults to Jetty's DefaultIdentityService and can be
 * replaced. validate accepts any identity, and logout has nothing to clear.
 */
package io.confluent.rbacapi.login;

import io.confluent.security.auth.metadata.AuthCache;
import io.confluent.security.rbac.RoleBinding;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.servlet.ServletRequest;

import org.apache.kafka.common.security.auth.AuthenticateCallbackHandler;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.security.plain.PlainAuthenticateCallback;
import org.eclipse.jetty.security.DefaultIdentityService;
import org.eclipse.jetty.security.IdentityService;
import org.eclipse.jetty.security.LoginService;
import org.eclipse.jetty.server.UserIdentity;
import org.eclipse.jetty.util.component.AbstractLifeCycle;

/**
 * Checks Basic user names and passwords with Kafka's callback handler; the user's roles are the
 * roles it is bound to.
 */
public class MdsLoginService extends AbstractLifeCycle implements LoginService {
  private final String realm;
  private final AuthCache authCache;
  private final AuthenticateCallbackHandler callbackHandler;
  private IdentityService identityService = new DefaultIdentityService();

  public MdsLoginService(String realm, AuthCache authCache,
                         AuthenticateCallbackHandler callbackHandler) {
    this.realm = realm;
    this.authCache = authCache;
    this.callbackHandler = callbackHandler;
  }

  @Override
  public String getName() {
    return realm;
  }

  @Override
  public UserIdentity login(String username, Object credentials, ServletRequest request) {
    // The callback carries the password, and the handler marks it authenticated when the name and
    // password match.
    PlainAuthenticateCallback password =
        new PlainAuthenticateCallback(String.valueOf(credentials).toCharArray());
    try {
      callbackHandler.handle(new Callback[]{new NameCallback("username", username), password});
    } catch (Exception e) {
      return null;
    }
    if (!password.authenticated()) {
      return null;
    }
    // The Kafka principal is both the subject's only principal and the identity's user principal.
    // getName therefore later returns the bare user name.
    KafkaPrincipal principal = new KafkaPrincipal(KafkaPrincipal.USER_TYPE, username);
    Subject subject = new Subject();
    subject.getPrincipals().add(principal);
    // Roles are role names only, deduplicated across scopes, so the same role bound in two scopes
    // appears once.
    return identityService.newUserIdentity(subject, principal, authCache.roleBindings(principal)
        .stream().map(RoleBinding::role).distinct().toArray(String[]::new));
  }

  @Override
  public boolean validate(UserIdentity user) {
    return true;
  }

  @Override
  public IdentityService getIdentityService() {
    return identityService;
  }

  @Override
  public void setIdentityService(IdentityService service) {
    this.identityService = service;
  }

  @Override
  public void logout(UserIdentity user) {
  }
}
