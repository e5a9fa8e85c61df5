/*
 * Keeps a set of check-name strings in the common shared preferences, stored as a JSON array of
 * objects like {"permission_check": name} under one key. Lookup, removal and saving each parse the
 * stored text, scan it from the end, and the last two write the whole array back with a
 * synchronous commit. Each single-string method wraps its argument in a one-element array, and a
 * null or empty argument does nothing. A separate helper reports which of three permissions have a
 * description.
 */
package com.galvano.platform.common.permission;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.galvano.platform.common.JoypleSharedPreferenceManager;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PermissionUtils {
    private final static String TAG = JoypleUtil.GetClassTagName(PermissionUtils.class);

    /**
     * True for exactly three permissions: writing or reading external storage and reading phone
     * state; every other value gives false.
     */
    public static boolean existDescription(RuntimePermissions.Permission permission) {
        if (permission == RuntimePermissions.Permission.WRITE_EXTERNAL_STORAGE
                || permission == RuntimePermissions.Permission.READ_EXTERNAL_STORAGE
                || permission == RuntimePermissions.Permission.READ_PHONE_STATE) {
            return true;
        }
        return false;
    }

    public static boolean isPermissionCheck(Context context, String permissionCheck) {
        if(permissionCheck != null && permissionCheck.length() > 0) {
            return isPermissionCheck(context, new String[]{permissionCheck});
        }
        return false;
    }

    /**
     * Returns true as soon as any given name is found in the stored array. Null, missing or
     * unparsable text gives false, and so does an object without the "permission_check" key,
     * because getString throws and the catch abandons the whole scan.
     */
    public static boolean isPermissionCheck(Context context, String[] permissionChecks) {
        if(permissionChecks != null && permissionChecks.length > 0) {
            String strJsonArray = JoypleSharedPreferenceManager.getCommonPreferences(context).getString(LOCAL_SAVE_PERMISSION_CHECK_KEY, "");

            if(!TextUtils.isEmpty(strJsonArray)) {
                try {
                    JSONArray jsonArray = new JSONArray(strJsonArray);

                    for (String strPermissionCheck : permissionChecks) {
                        for (int i = jsonArray.length() - 1; i >= 0; --i) {
                            JSONObject jsonObject = jsonArray.optJSONObject(i);
                            // Entries that are not JSON objects are skipped rather than failing
                            // the search.
                            if (jsonObject == null) {
                                continue;
                            }

                            if (jsonObject.getString("permission_check").equals(strPermissionCheck)) {
                                return true;
                            }
                        }
                    }
                } catch (JSONException e) {
                    JoypleLogger.d(TAG + " exception: " + e);
                }
            }
        }
        return false;
    }

    public static void removeLocalPermissionCheck(Context context, String permissionCheck) {
        if(permissionCheck != null && permissionCheck.length() > 0) {
            removeLocalPermissionCheck(context, new String[]{permissionCheck});
        }
    }

    /**
     * Reads, edits and rewrites the stored array. If the text is empty nothing is written; if it
     * fails to parse, or an object lacks the key, the exception skips the write and the stored
     * value stays as it was.
     */
    public static void removeLocalPermissionCheck(Context context, String[] permissionChecks) {
        if(permissionChecks != null && permissionChecks.length > 0) {
            SharedPreferences pref = JoypleSharedPreferenceManager.getCommonPreferences(context);
            String strJsonArray = pref.getString(LOCAL_SAVE_PERMISSION_CHECK_KEY, "");

            if(!TextUtils.isEmpty(strJsonArray)) {
                try {
                    JSONArray jsonArray = new JSONArray(strJsonArray);

                    for (String strPermissionCheck : permissionChecks) {
                        for (int i = jsonArray.length() - 1; i >= 0; --i) {
                            JSONObject jsonObject = jsonArray.optJSONObject(i);
                            if (jsonObject == null) {
                                continue;
                            }

                            // The break stops after the highest-index match, so only one copy of
                            // each name is removed; removing at i is safe because the loop ends
                            // right after it.
                            if (jsonObject.getString("permission_check").equals(strPermissionCheck)) {
                                jsonArray.remove(i);
                                break;
                            }
                        }
                    }

                    // The array is written back even when nothing matched, and commit blocks until
                    // the write finishes.
                    SharedPreferences.Editor prefEditor = pref.edit();
                    prefEditor.putString(LOCAL_SAVE_PERMISSION_CHECK_KEY, jsonArray.toString());
                    prefEditor.commit();
                } catch (JSONException e) {
                    JoypleLogger.d(TAG + " exception: " + e);
                }
            }
        }
    }

    public static void saveLocalPermissionCheck(Context context, String permissionCheck) {
        if(permissionCheck != null && permissionCheck.length() > 0) {
            saveLocalPermissionCheck(context, new String[]{permissionCheck});
        }
    }

    /**
     * Appends each given name that is not yet stored. Because names are added to the same array
     * being searched, repeats in the input are dropped too: with [{"permission_check":"A"}]
     * stored, saving ["A","B","B"] skips A, adds B, then finds B and skips it, leaving A and B.
     */
    public static void saveLocalPermissionCheck(Context context, String[] permissionChecks) {
        if(permissionChecks != null && permissionChecks.length > 0) {
            SharedPreferences pref = JoypleSharedPreferenceManager.getCommonPreferences(context);
            String strJsonArray = pref.getString(LOCAL_SAVE_PERMISSION_CHECK_KEY, "");

            try {
                JSONArray jsonArray;

                // No stored value yet starts a fresh array; stored text that fails to parse
                // throws, and nothing is saved.
                if (TextUtils.isEmpty(strJsonArray)) {
                    jsonArray = new JSONArray();
                } else {
                    jsonArray = new JSONArray(strJsonArray);
                }

                for (String strPermissionCheck : permissionChecks) {
                    boolean hasDuplicationPermissionCheck = false;

                    for (int i = jsonArray.length() - 1; i >= 0; --i) {
                        JSONObject jsonObject = jsonArray.optJSONObject(i);
                        if (jsonObject == null) {
                            continue;
                        }

                        if (jsonObject.getString("permission_check").equals(strPermissionCheck)) {
                            hasDuplicationPermissionCheck = true;
                            break;
                        }
                    }

                    if (hasDuplicationPermissionCheck == false) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("permission_check", strPermissionCheck);
                        jsonArray.put(jsonObject);
                    }
                }

                SharedPreferences.Editor prefEditor = pref.edit();
                prefEditor.putString(LOCAL_SAVE_PERMISSION_CHECK_KEY, jsonArray.toString());
                prefEditor.commit();
            } catch (JSONException e) {
                JoypleLogger.d(TAG + " exception: " + e);
            }
        }
    }

    /**
     * A static constant, so it is set when the class loads and the methods above can use it
     * despite its position.
     */
    private final static String LOCAL_SAVE_PERMISSION_CHECK_KEY = "local_save_permission_check";
}
