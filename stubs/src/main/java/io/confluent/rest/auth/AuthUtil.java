// Stand-in for the REST host library's AuthUtil, which no registry here serves.
package io.confluent.rest.auth;

import io.confluent.rest.RestConfig;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.util.security.Constraint;

public class AuthUtil {

  public static ConstraintMapping createGlobalAuthConstraint(RestConfig config) {
    return mapping("/*", true, config.getList("authentication.roles"));
  }

  public static List<ConstraintMapping> createUnsecuredConstraints(RestConfig config) {
    return config.getList("authentication.skip.paths").stream()
        .map(path -> mapping(path, false, List.of())).collect(Collectors.toList());
  }

  private static ConstraintMapping mapping(String path, boolean authenticate, List<String> roles) {
    Constraint constraint = new Constraint();
    constraint.setAuthenticate(authenticate);
    constraint.setRoles(roles.toArray(new String[0]));
    ConstraintMapping mapping = new ConstraintMapping();
    mapping.setConstraint(constraint);
    mapping.setPathSpec(path);
    return mapping;
  }
}
