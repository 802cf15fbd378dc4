/*
 * Turns PEM text into RSA key objects. decode finds the block with the requested label, strips the
 * armour lines and Base64-decodes the body. The two loaders then pass those bytes to an RSA
 * KeyFactory as an X.509 or PKCS#8 spec.
 */
package io.confluent.common.security.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/**
 * Reads RSA keys from PEM: "PUBLIC KEY" (X.509) and "PRIVATE KEY" (PKCS#8).
 */
public class PemUtils {

    public static PublicKey loadPublicKey(final InputStream in)
            throws IOException, GeneralSecurityException {
        return KeyFactory.getInstance("RSA").generatePublic(
                new X509EncodedKeySpec(decode(in, "PUBLIC KEY")));
    }

    public static PrivateKey loadPrivateKey(final InputStream in)
            throws IOException, GeneralSecurityException {
        return KeyFactory.getInstance("RSA").generatePrivate(
                new PKCS8EncodedKeySpec(decode(in, "PRIVATE KEY")));
    }

    private static byte[] decode(final InputStream in, final String type) throws IOException {
        final String pem = new String(in.readAllBytes(), StandardCharsets.US_ASCII);
        final int begin = pem.indexOf("-----BEGIN " + type + "-----");
        final int end = pem.indexOf("-----END " + type + "-----");
        // Rejects input when the header is missing, or when the end marker is absent (-1) or comes
        // before the header. This check runs before any substring is taken.
        if (begin < 0 || end < begin) {
            throw new IOException("No PEM " + type + " found");
        }
        // 16 is the length of "-----BEGIN " plus "-----". For "PUBLIC KEY" the body therefore
        // starts 26 characters after begin. The MIME decoder skips the line breaks inside the
        // body.
        return Base64.getMimeDecoder().decode(pem.substring(begin + type.length() + 16, end));
    }
}
