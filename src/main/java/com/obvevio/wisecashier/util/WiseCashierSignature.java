package com.obvevio.wisecashier.util;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * SHA256withRSA signatures over request text, with keys given as PEM text.
 */
public class WiseCashierSignature {

    /**
     * Signs content's bytes in charset with a PKCS#8 PEM private key and returns the signature in Base64.
     */
    public static String sign(String content, String privateKey, String charset) throws IOException {
        try {
            PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(pemBytes(privateKey)));
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(key);
            signature.update(content.getBytes(charset));
            return Base64.encodeBase64String(signature.sign());
        } catch (GeneralSecurityException e) {
            throw new IOException("Cannot sign with the private key: " + e.getMessage(), e);
        }
    }

    /**
     * Reads an X.509 PEM public key.
     */
    public static PublicKey getPublicKey(String publicKey) throws GeneralSecurityException {
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(pemBytes(publicKey)));
    }

    // Drops the armour lines and whitespace and decodes the Base64 between them
    private static byte[] pemBytes(String pem) {
        return Base64.decodeBase64(pem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", ""));
    }
}
