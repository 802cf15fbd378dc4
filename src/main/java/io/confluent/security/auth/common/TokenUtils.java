/*
 * Reads a PEM-encoded public key from a stream through PemUtils, passing its IO and security
 * exceptions straight to the caller.
 */
package io.confluent.security.auth.common;

import io.confluent.common.security.util.PemUtils;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.PublicKey;

public class TokenUtils {

  public static PublicKey loadPublicKey(InputStream in)
      throws IOException, GeneralSecurityException {
    return PemUtils.loadPublicKey(in);
  }
}
