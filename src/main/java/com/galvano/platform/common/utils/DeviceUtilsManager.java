/*
 * Collects device facts for server requests through one lazily created singleton and a few static
 * helpers. initialize must run first: it stores a context and computes the device id, and until
 * then the instance getters return null or "". The country and network codes share getOperator,
 * which prefers the SIM operator and falls back to the network operator; getVendor follows the
 * same order for names. The other answers (local IPv4 address, root file check, locale country,
 * language code, declared permissions) are read fresh on each call.
 */
package com.galvano.platform.common.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.galvano.platform.common.log.JoypleLogger;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Device facts sent to the servers: the device id, the SIM's country and network codes, the
 * carrier, the local address, root traces and the language. The instance answers from the
 * context given to initialize(); the static methods take the context themselves.
 */
public class DeviceUtilsManager {
    private static final String TAG = JoypleUtil.GetClassTagName(DeviceUtilsManager.class);

    /**
     * Read once, when the class loads.
     */
    public static final String DEVICE_MODEL = Build.MODEL;

    /**
     * Places where a su binary or a root manager is found on rooted devices.
     */
    private static final String[] ROOT_PATHS = {
            "/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su", "/data/local/su",
            "/data/local/bin/su", "/data/local/xbin/su", "/system/sd/xbin/su", "/system/app/Superuser.apk"
    };

    /**
     * The holder class loads at the first getInstance call, so the instance is created lazily and
     * only once, with thread safety given by class initialization.
     */
    private static final class DeviceUtilsManagerHolder {
        public static final DeviceUtilsManager instance = new DeviceUtilsManager();
    }

    public static DeviceUtilsManager getInstance() {
        return DeviceUtilsManagerHolder.instance;
    }

    /**
     * Null until initialize runs. The getters that need it check for null and answer "".
     */
    private Context mContext;
    private String mDeviceId;

    private DeviceUtilsManager() {
    }

    /**
     * Keeps the application context and computes the device id once.
     */
    public void initialize(Context context) {
        // The application context is kept so the singleton does not hold on to an activity; the
        // given context is used when the application context is null.
        Context applicationContext = context.getApplicationContext();
        mContext = applicationContext != null ? applicationContext : context;
        mDeviceId = getJoypleDeviceId(mContext);
        // This runs after mContext is set, because getMcc() answers "" before that.
        JoypleLogger.d(TAG + "deviceId : %s, mcc : %s", mDeviceId, getMcc());
    }

    /**
     * Null until initialize() ran, or when the device gives no Android id.
     */
    public String getDeviceId() {
        return mDeviceId;
    }

    public String getJoypleDeviceId() {
        return mDeviceId;
    }

    /**
     * "" when not initialized or when no SIM or network operator is known.
     */
    public String getMcc() {
        return mContext == null ? "" : getMcc(mContext);
    }

    public String getMnc() {
        String operator = mContext == null ? "" : getOperator(mContext);
        // Example: operator "12345" gives MNC "45"; a three-character operator gives "".
        return operator.length() > 3 ? operator.substring(3) : "";
    }

    /**
     * The carrier's name, "" when unknown.
     */
    public String getVendor() {
        TelephonyManager telephonyManager = mContext == null ? null : (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        // The SIM's name is preferred; a null or empty one falls back to the network operator's
        // name.
        String name = telephonyManager == null ? null : telephonyManager.getSimOperatorName();
        if (name == null || name.length() == 0) {
            name = telephonyManager == null ? null : telephonyManager.getNetworkOperatorName();
        }
        return name == null ? "" : name;
    }

    /**
     * The first IPv4 address of a network interface other than loopback, "" when there is none.
     */
    public String getLocalIpAddress() {
        try {
            // Interfaces and addresses are scanned in platform order and the first match wins; any
            // exception while listing ends in "".
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            JoypleLogger.d(TAG + "getLocalIpAddress : %s", e.getMessage());
        }
        return "";
    }

    public boolean isRooted() {
        // Returns true as soon as one listed path exists; only the presence of a file is checked.
        for (String path : ROOT_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Country of the default locale, e.g. "KR".
     */
    public String getLocale() {
        return Locale.getDefault().getCountry();
    }

    /**
     * Hex SHA-1 of the Android id and serial, or null when the device gives no Android id.
     */
    public static String getJoypleDeviceId(Context context) {
        return ApplicationUtils.getDeviceIdentifierId(context);
    }

    /**
     * Mobile country code of the SIM, else of the network; never null ("" when unknown).
     */
    public static String getMcc(Context context) {
        String operator = getOperator(context);
        // Example: "12345" gives "123"; an operator shorter than three characters gives "".
        return operator.length() >= 3 ? operator.substring(0, 3) : "";
    }

    /**
     * The device language as a column code of the language database: ko, en, ja, zh (simplified),
     * zt (traditional), de, fr, id, th, es, it, pt, ru, tr or vn. Any other language gives en.
     */
    public static String getDeviceLanguage(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        // Java reports Indonesian as "in" on older runtimes, so both codes map to "id".
        switch (language) {
            case "zh":
                String country = locale.getCountry();
                // Chinese counts as traditional when the script is Hant or the country is TW, HK
                // or MO: zh_TW gives zt, while zh_CN gives zh.
                if ("Hant".equals(locale.getScript()) || "TW".equals(country) || "HK".equals(country) || "MO".equals(country)) {
                    return "zt";
                }
                return "zh";
            case "in":
            case "id":
                return "id";
            case "vi":
                // Vietnamese uses the column code vn, not the ISO code vi.
                return "vn";
            case "ko":
            case "en":
            case "ja":
            case "de":
            case "fr":
            case "th":
            case "es":
            case "it":
            case "pt":
            case "ru":
            case "tr":
                return language;
            default:
                return "en";
        }
    }

    /**
     * True when the app's manifest declares every one of the given permissions.
     */
    public static boolean isValidPermissions(Context context, List<String> permissions) {
        try {
            String[] requested = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            if (requested == null) {
                // A manifest that requests no permissions passes only an empty list.
                return permissions.isEmpty();
            }
            List<String> declared = Arrays.asList(requested);
            for (String permission : permissions) {
                if (!declared.contains(permission)) {
                    JoypleLogger.d(TAG + "permission not declared : %s", permission);
                    return false;
                }
            }
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private static String getOperator(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            return "";
        }
        String operator = telephonyManager.getSimOperator();
        // The SIM code is used only when it has at least three characters; otherwise the network's
        // code is tried, and a null result ends as "".
        if (operator == null || operator.length() < 3) {
            operator = telephonyManager.getNetworkOperator();
        }
        return operator == null ? "" : operator;
    }
}
