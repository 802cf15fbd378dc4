// Stand-in for the common config library's ConfigException, which no registry here serves.
package io.confluent.common.config;

public class ConfigException extends RuntimeException {
  public ConfigException(String message) {
    super(message);
  }
}
