/*
 * Converts strings to and from hex-encoded ciphertext in two ways. One is AES through
 * javax.crypto, using the transformation, key and IV carried by a CryptoInfo. The other is a
 * repeating-key XOR, where encrypting and decrypting are the same byte operation. Both paths
 * render bytes as lowercase hex with byteArrayToHex and read them back with hexToByteArray, so
 * each encrypt method's output is the matching decrypt method's input.
 */
package com.galvano.platform.common.utils;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtil {
    private CryptoUtil() {
    }

    /**
     * The key and IV are decoded from hex. AES needs a 16-, 24- or 32-byte key, which is 32, 48 or
     * 64 hex characters, and a 16-byte IV. Any JCE failure propagates as one of the declared
     * exceptions.
     */
    public static String AesDecryptWithCryptoInfo(final String encryptedHex, final CryptoInfo cInfo, final String joypleGameId, final String joyplePengoId) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecretKeySpec skeySpec = new SecretKeySpec(hexToByteArray(cInfo.GetgKey()), "AES");
        IvParameterSpec iv = new IvParameterSpec(hexToByteArray(cInfo.GetIvkey()));
        Cipher cipher = Cipher.getInstance(cInfo.GetEncryptType());
        cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);
        byte[] original = cipher.doFinal(hexToByteArray(encryptedHex));

        return new String(original, "UTF-8");
    }

    /**
     * The plaintext is encoded as UTF-8. With CBC and PKCS5 padding the output is at least 16
     * bytes. With CFB8, an empty plaintext gives zero bytes, and byteArrayToHex then returns null.
     */
    public static String AesEncryptWithCryptoInfo(final String plainText, final CryptoInfo cInfo) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecretKeySpec skeySpec = new SecretKeySpec(hexToByteArray(cInfo.GetgKey()), "AES");
        IvParameterSpec iv = new IvParameterSpec(hexToByteArray(cInfo.GetIvkey()));
        Cipher cipher = Cipher.getInstance(cInfo.GetEncryptType());
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
        byte[] encrypted = cipher.doFinal(plainText.getBytes("UTF-8"));

        return byteArrayToHex(encrypted);
    }

    /**
     * Each byte is XORed with the key character at position i mod keyLen, and the cast keeps the
     * low 8 bits. For example, 'A' (0x41) XOR key "k" (0x6B) gives 0x2A. An empty key makes the
     * modulo throw ArithmeticException for any non-empty input.
     */
    static byte[] XorCrypt(final byte[] input, final String key) {
        int keyLen = key.length();
        byte[] out = new byte[input.length];

        for (int i = 0; i < input.length; ++i)
            out[i] = (byte) ((char) input[i] ^ key.charAt(i % keyLen));

        return out;
    }

    /**
     * byte[] to Hex String
     */
    static String byteArrayToHex(final byte[] ba) {
        // Null or empty input gives null, not an empty string.
        if (ba == null || ba.length == 0) {
            return null;
        }

        StringBuffer sb = new StringBuffer(ba.length * 2);

        for (int x = 0; x < ba.length; x++) {
            // Prefixing "0" and keeping the last two characters always yields two digits. For
            // example, 0x0A gives "0a" and 0xFF gives "0ff", which becomes "ff".
            String s = "0" + Integer.toHexString((int) ba[x] & 0xff);
            sb.append(s.substring(s.length() - 2));
        }

        return sb.toString();
    }

    /**
     * Null arguments throw CryptoException. An empty encryptedHex becomes a null array, and
     * XorCrypt then throws NullPointerException. The result is decoded as UTF-8, while enCrypt
     * encodes with the platform default charset.
     */
    public static String deCrypt(final String encryptedHex, final String keyStr) throws CryptoException, UnsupportedEncodingException {
        if (encryptedHex == null || keyStr == null) {
            throw new CryptoException("string : null or keystring : null");
        } else {
            byte[] encryptedBytes = hexToByteArray(encryptedHex);
            byte[] out = XorCrypt(encryptedBytes, keyStr);

            return new String(out, "UTF-8");
        }
    }

    /**
     * Empty plainText produces an empty byte array, so the result is null.
     */
    public static String enCrypt(final String plainText, final String keyStr) throws CryptoException {
        if (plainText == null || keyStr == null) {
            throw new CryptoException("string : null or keystring : null");
        } else {
            byte[] out = XorCrypt(plainText.getBytes(), keyStr);
            return byteArrayToHex(out);
        }
    }

    /**
     * Hex String to byte[]
     */
    static byte[] hexToByteArray(final String s) {
        // Null or empty input gives null. An odd length drops the last character, so "abc" gives
        // the single byte 0xab. A non-hex pair throws NumberFormatException, and "ff" parses to
        // 255, which is stored as -1.
        if (s == null || s.length() == 0) {
            return null;
        }

        byte[] ba = new byte[s.length() / 2];

        for (int i = 0; i < ba.length; i++) {
            ba[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }

        return ba;
    }
}
