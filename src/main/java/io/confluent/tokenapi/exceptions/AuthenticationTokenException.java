/*
 * Unchecked token-endpoint error; giving a cause routes it to the mapper's fallback instead of a
 * 401.
 */
package io.confluent.tokenapi.exceptions;

public class AuthenticationTokenException extends RuntimeException {

  public AuthenticationTokenException(String message) {
    super(message);
  }

  public AuthenticationTokenException(String message, Throwable cause) {
    super(message, cause);
  }
}
