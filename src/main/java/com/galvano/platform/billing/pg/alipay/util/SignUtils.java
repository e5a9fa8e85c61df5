/*
 * Produces a Base64 RSA signature of an order string from a Base64 PKCS#8 private key, with the
 * digest chosen by a flag. Every failure, from an unreadable key to an unavailable algorithm, is
 * logged and becomes an empty result. Callers must therefore test for "" instead of catching an
 * exception.
 */
package com.galvano.platform.billing.pg.alipay.util;

import android.util.Base64;

import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * RSA signing of Alipay order strings.
 */
public class SignUtils {
    private static final String TAG = JoypleUtil.GetClassTagName(SignUtils.class);

    /**
     * Key algorithm for KeyFactory; the two digest-with-RSA names below select the signature
     * scheme.
     */
    private static final String ALGORITHM = "RSA";
    private static final String SIGN_ALGORITHMS = "SHA1WithRSA";
    private static final String SIGN_SHA256RSA_ALGORITHMS = "SHA256WithRSA";
    private static final String DEFAULT_CHARSET = "UTF-8";

    /**
     * Signs the UTF-8 bytes of content with the Base64 PKCS#8 private key: SHA256withRSA (RSA2)
     * when rsa2 is true, else SHA1withRSA (RSA). Returns the signature as one line of Base64, or
     * "" when the key cannot be read or signing fails.
     */
    public static String sign(String content, String privateKey, boolean rsa2) {
        try {
            // Base64.DEFAULT decoding accepts line breaks in the key text. The decoded bytes must
            // form a PKCS#8 structure, or generatePrivate throws and the method returns "".
            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(Base64.decode(privateKey, Base64.DEFAULT));
            PrivateKey key = KeyFactory.getInstance(ALGORITHM).generatePrivate(keySpec);

            Signature signature = Signature.getInstance(rsa2 ? SIGN_SHA256RSA_ALGORITHMS : SIGN_ALGORITHMS);
            signature.initSign(key);
            signature.update(content.getBytes(DEFAULT_CHARSET));

            return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
        } catch (Exception e) {
            JoypleLogger.e(TAG + "sign failed : " + e);
        }

        return "";
    }
}
