/*
 * Provides stateless helpers around the Android application and device. It checks by reflection
 * whether the Firebase and Google Play services classes are present, derives a hashed device
 * identifier, computes the app's signing-certificate hash and reads manifest metadata. The device
 * identifier is built from the shared hex-digest routine, and getMetadata uses the notNull
 * argument check.
 */
package com.galvano.platform.common.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import com.galvano.platform.common.log.JoypleLogger;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ApplicationUtils {
    private static final String HASH_ALGORITHM_SHA1 = "SHA-1";

    private static final String TAG = JoypleUtil.GetClassTagName(ApplicationUtils.class);

    /**
     * Any Exception here counts as the library being absent, while existsGoogleLib catches only
     * ClassNotFoundException, so other exceptions propagate from that method.
     */
    public static boolean existsFCMLib()
    {
        try {
            Class.forName("com.google.firebase.FirebaseOptions");
            // Class or one of its dependencies is available
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean existsGoogleLib() {
        try
        {
            Class.forName("com.google.android.gms.common.GoogleApiAvailability");
        } catch (ClassNotFoundException e) {
            return false;
        }
        return true;
    }

    /**
     * Returns null when ANDROID_ID is null, and also when SHA-1 is unavailable. Otherwise it
     * returns the 40-character lowercase hex SHA-1 of ANDROID_ID followed by the serial. When the
     * serial cannot be read it is empty, and the hash then depends on ANDROID_ID alone.
     */
    public static String getDeviceIdentifierId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        if (androidId == null) {
            return null;
        }
        return sha1hash(androidId + getDeviceSerialNumber());
    }

    /**
     * The serial is read from the Build.SERIAL field by reflection. Any failure leaves the empty
     * default.
     */
    private static String getDeviceSerialNumber() {
        String serial = "";
        try {
            serial = (String) Build.class.getField("SERIAL").get(null);
        } catch (Exception e) {
        }
        return serial;
    }

    /**
     * Only the first signature is hashed, because of the break. The result is Base64 with DEFAULT
     * flags, which adds a trailing newline. An empty string is returned when the package lookup
     * fails, the "SHA" digest is missing or there are no signatures.
     */
    public static final String getKeyHash(Context context) {
        PackageInfo packageInfo = null;
        String key = "";

        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);

            for (Signature signature : packageInfo.signatures) {
                MessageDigest messageDigest = MessageDigest.getInstance("SHA");
                messageDigest.update(signature.toByteArray());
                key = Base64.encodeToString(messageDigest.digest(), Base64.DEFAULT);
                break;
            }
        } catch (PackageManager.NameNotFoundException e) {
            JoypleLogger.d(TAG + "getKeyHas Error:%s", e.getMessage());
        } catch (NoSuchAlgorithmException e) {
            JoypleLogger.d(TAG + "getKeyHas Error:%s", e.getMessage());
        }

        return key;
    }

    /**
     * Throws NullPointerException for a null context. Returns null when the app has no metadata
     * bundle or its package cannot be resolved; otherwise it returns whatever Bundle.getString
     * gives for name.
     */
    public static String getMetadata(Context context, String name) {
        notNull(context, "context");

        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (ai.metaData != null) {
                return ai.metaData.getString(name);
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return null;
    }

    /**
     * Returns null if the algorithm is not available. The input is encoded with the platform
     * default charset, and each digest byte becomes two lowercase hex digits, high nibble first.
     */
    private static String hashWithAlgorithm(String algorithm, String input) {
        MessageDigest md;

        try {
            md = MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException ex) {
            return null;
        }

        md.update(input.getBytes());
        byte[] hash = md.digest();
        StringBuilder hex = new StringBuilder();

        for (byte element: hash) {
            // The & 0xf mask discards the sign extension. For example, byte 0xA5 (-91) shifted
            // right by 4 is -6, and masking leaves 10, which prints as "a".
            hex.append(Integer.toHexString((element >> 4) & 0xf));
            hex.append(Integer.toHexString((element >> 0) & 0xf));
        }

        return hex.toString();
    }

    /**
     * Throws NullPointerException with a message that names the offending argument.
     */
    public static void notNull(Object arg, String name) {
        if (arg == null) {
            throw new NullPointerException("Argument '" + name + "' cannot be null");
        }
    }

    private static String sha1hash(String toHash) {
        return hashWithAlgorithm(HASH_ALGORITHM_SHA1, toHash);
    }

}
