/*
 * Builds the configuration definition for the RBAC API server and wraps property maps in it. The
 * inherited REST settings get this server's port and listener defaults, and two settings are
 * added: a boolean that turns on token authentication and the path of the public key used to
 * verify tokens. The constructors either validate against the shared definition built here or
 * against one the caller supplies.
 */
package io.confluent.rbacapi.app;

import io.confluent.rest.RestConfig;

import java.util.Map;
import java.util.TreeMap;

import org.apache.kafka.common.config.ConfigDef;

public class RbacApiAppConfig extends RestConfig {

  /**
   * Built once when the class loads; the constructors that take no ConfigDef validate against this
   * definition.
   */
  private static ConfigDef config = baseConfigDef();

  public static final int RBAC_SERVER_PORT_DEFAULT = 8090;

  public static final String RBAC_SERVER_LISTENERS_DEFAULT = "http://0.0.0.0:8090";

  public static final String METADATA_SERVER_JWT_AUTH_ENABLE_PROP = "token.auth.enable";

  public static final boolean METADATA_SERVER_JWT_AUTH_ENABLE_DEFAULT = true;

  private static final String METADATA_SERVER_JWT_AUTH_DOC = "Enable JWT Bearer authentication.";

  public static final String PUBLIC_KEY_PATH_PROP = "public.key.path";

  protected static final String PUBLIC_KEY_PATH_DOC =
          "Location of the PEM encoded public key to be used  by a loginService to verify "
                  + "Authentication Tokens. Since the token service only supports RS256 signatures "
                  + " key pairs must be generated using the RSA algorithm.";

  public static ConfigDef baseConfigDef() {
    // Starts from the inherited definition with this server's port and listener defaults, then
    // chains the two extra settings; token authentication defaults to on, and the key path
    // defaults to an empty string.
    return baseConfigDef(RBAC_SERVER_PORT_DEFAULT, RBAC_SERVER_LISTENERS_DEFAULT)
            .define(METADATA_SERVER_JWT_AUTH_ENABLE_PROP,
                    ConfigDef.Type.BOOLEAN,
                    METADATA_SERVER_JWT_AUTH_ENABLE_DEFAULT,
                    ConfigDef.Importance.HIGH, METADATA_SERVER_JWT_AUTH_DOC
            ).define(PUBLIC_KEY_PATH_PROP, ConfigDef.Type.STRING, "", ConfigDef.Importance.LOW,
            PUBLIC_KEY_PATH_DOC
    );
  }

  public RbacApiAppConfig() {
    super(config);
  }

  public RbacApiAppConfig(Map<?, ?> props) {
    super(config, props);
  }

  public RbacApiAppConfig(ConfigDef definition) {
    // An empty TreeMap means every setting takes its default value.
    super(definition, new TreeMap<>());
  }

  public RbacApiAppConfig(ConfigDef definition, Map<?, ?> props) {
    super(definition, props);
  }
}
