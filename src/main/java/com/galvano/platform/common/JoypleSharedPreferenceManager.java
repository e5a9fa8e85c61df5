/*
 * Stores account, consent, notification and device settings in one private SharedPreferences file,
 * through static getters and setters keyed by the constants below. Every accessor goes through
 * getPreference, which caches the preferences object in a static field on first use. Each setter
 * opens an editor and applies the change asynchronously. Local push event IDs are kept as one
 * comma-joined string that the add, list and remove methods parse and rewrite.
 * getCommonPreferences opens a separate file and does not cache it.
 */
package com.galvano.platform.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class JoypleSharedPreferenceManager {
  private static final String GALVANO_COMMON_PREF_KEY = "com.galvano.platform.pref";
  private static final String TOKEN_LOCAL_STORE_KEY = "com.galvano.platform.account.sdk.PreferenceKey";
  private static final String LONG_TOKEN_NAME = "refreshToken";
  private static final String SHORT_TOKEN_NAME = "accessToken";
  private static final String ALREADY_LOGIN_NAME = "alreadyLogin";
  private static final String LOGIN_EMAIL = "login_email";
  private static final String AGREEMENT_STATUS_NAME = "agreementStatus";
  private static final String AGREEMENT_PUSH_MARKETING_NAME = "agreementPushMarketing";
  private static final String NOTIFICATION_SMALL_ICON_NAME = "notification_small_icon_name";
  private static final String NOTIFICATION_LARGE_ICON_NAME = "notification_large_icon_name";
  private static final String NOTIFICATION_LOCAL_EVENT_IDS = "local_push_event_ids";
  private static final String HASH_USERKEY = "hashUserKey";
  private static final String HASH_ADVERTISING_ID = "hashAdvertisingId";
  private static final String COLLECT_ADVERTISING_ID_STATE = "collectAdvertisingIdState_new";
  private static final String GAME_LANGUAGE_NAME = "gameLanguage";
  private static final String IS_GUEST = "isguest";
  private static final String LOGIN_TYPE_NAME = "loginType";
  private static final String CONNECTED_PLAYGAMES = "connected_pgs";

  private static final String TAG = JoypleUtil.GetClassTagName(JoypleSharedPreferenceManager.class);

  /**
   * Shared by all accessors; it is set once and never cleared.
   */
  private static SharedPreferences mPreferences;

  /**
   * Opens the token store on the first call. Later calls return the cached instance and ignore the
   * context they are given.
   */
  private static SharedPreferences getPreference(Context context) {
    if (null == mPreferences) {
      mPreferences = context.getSharedPreferences(TOKEN_LOCAL_STORE_KEY, Context.MODE_PRIVATE);
    }

    return mPreferences;
  }

  public static String getAccessToken(Context context) {
    // Returns null when no token has been stored, or after clearTokens.
    return getPreference(context).getString(SHORT_TOKEN_NAME, null);
  }

  public static String getRefreshToken(Context context) {
    return getPreference(context).getString(LONG_TOKEN_NAME, null);
  }

  public static boolean getAlreadyLoginStatus(Context context) {
    return getPreference(context).getBoolean(ALREADY_LOGIN_NAME, false);
  }

  public static String getLoginEmail(Context context){
    return getPreference(context).getString(LOGIN_EMAIL, "");
  }

  /**
   * Both tokens go into one editor, so a single apply writes them together. Passing null for a
   * token removes that key, as putString with null does.
   */
  public static void setTokens(Context context, String accessToken, String refreshToken) {
    SharedPreferences.Editor prefEdit = getPreference(context).edit();
    prefEdit.putString(SHORT_TOKEN_NAME, accessToken);
    prefEdit.putString(LONG_TOKEN_NAME, refreshToken);

    // DO NOT use commit!!
    prefEdit.apply();
    JoypleLogger.d(TAG + "%s", "access_token/refresh_token has been stored to preferences.");
  }


  public static void clearTokens(Context context) {
    SharedPreferences.Editor prefEdit = getPreference(context).edit();
    prefEdit.remove(SHORT_TOKEN_NAME);
    prefEdit.remove(LONG_TOKEN_NAME);

    // DO NOT use commit!!
    prefEdit.apply();
    JoypleLogger.d(TAG + "%s", "access_token & refresh_token preferences has been removed.");
  }

  public static boolean getAgreementStatus(Context context){
    return getPreference(context).getBoolean(AGREEMENT_STATUS_NAME, false);
  }

  public static void setAgreementStatus(Context context, boolean agreementStatus){
    SharedPreferences.Editor editor = getPreference(context).edit();
    editor.putBoolean(AGREEMENT_STATUS_NAME, agreementStatus);
    editor.apply();
  }

  public static void setAgreementPushMarketing(Context context, boolean agreementPushMarketing){
    SharedPreferences.Editor editor = getPreference(context).edit();
    editor.putBoolean(AGREEMENT_PUSH_MARKETING_NAME, agreementPushMarketing);
    editor.apply();
  }

  public static void setAlreadyLoginStatus(Context context, boolean loginStatus){
    SharedPreferences.Editor editor = getPreference(context).edit();
    editor.putBoolean(ALREADY_LOGIN_NAME, loginStatus);
    editor.apply();
  }

  /**
   * Null or empty names are stored as empty strings, so the getters below return "" both when
   * nothing was set and when a name was cleared.
   */
  public static void setNotificationIconName(Context context, String smallIcon, String largeIcon){
    if(TextUtils.isEmpty(smallIcon)) {smallIcon = "";}
    if(TextUtils.isEmpty(largeIcon)) {largeIcon = "";}

    SharedPreferences.Editor editor = getPreference(context).edit();
    editor.putString(NOTIFICATION_SMALL_ICON_NAME, smallIcon);
    editor.putString(NOTIFICATION_LARGE_ICON_NAME, largeIcon);
    editor.apply();
  }

  public static String getNotificationSmallIconName(Context context){
    return getPreference(context).getString(NOTIFICATION_SMALL_ICON_NAME, "");
  }

  public static String getNotificationLargeIconName(Context context){
    return getPreference(context).getString(NOTIFICATION_LARGE_ICON_NAME, "");
  }


  /**
   * Appends with a leading comma even when nothing is stored yet: starting from "", adding 3 and
   * then 7 stores ",3,7". Duplicates are not checked, so adding 3 twice stores it twice.
   */
  public static void addLocalPushEventID(Context context, int id){
    SharedPreferences sp = getPreference(context);
    SharedPreferences.Editor editor = sp.edit();

    String ids = sp.getString(NOTIFICATION_LOCAL_EVENT_IDS, "");

    try{
      ids += "," + id;
      editor.putString(NOTIFICATION_LOCAL_EVENT_IDS, ids);
      editor.apply();
    }catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Always returns a new list that is never null; an unset or empty string gives an empty list.
   */
  public static List<Integer> getLocalPushEventIDs(Context context){
    List<Integer> ret = null;

    String noti_event_ids = getPreference(context).getString(NOTIFICATION_LOCAL_EVENT_IDS, "");

    if(TextUtils.isEmpty(noti_event_ids)) {
      ret = new ArrayList<Integer>();
    }else{
      ret = new ArrayList<Integer>();
      // Splitting ",3,7" gives ["", "3", "7"]; the empty first entry fails to parse, so the result
      // is [3, 7].
      String[] ids_str = noti_event_ids.split(",");
      for(String i : ids_str) {
        try {
          ret.add(Integer.parseInt(i));
        }catch (NumberFormatException e){
          // entries that are not numbers (e.g. the leading empty one) are skipped
        }
      }
    }

    return ret;
  }

  /**
   * Reads the parsed list, removes every occurrence of id and writes the rest back without a
   * leading comma: ",4,7,4" with id 4 becomes "7". When nothing is stored, it returns without
   * writing.
   */
  public static void removeLocalPushEventID(Context context, int id){
    List<Integer> ids = getLocalPushEventIDs(context);
    if(ids.size() == 0) {
      return;
    }
    // Arrays.asList(id) boxes id into a one-element Integer list, so removeAll matches by value.
    // List.remove(int) would treat id as an index instead.
    ids.removeAll(Arrays.asList(id));

    SharedPreferences.Editor editor = getPreference(context).edit();
    // An emptied list is written as "", which getLocalPushEventIDs reads back as an empty list;
    // the next add starts again with a leading comma.
    editor.putString(NOTIFICATION_LOCAL_EVENT_IDS, TextUtils.join(",", ids));
    editor.apply();
  }

  /**
   * Returns the name() of the AuthType last stored by setLoginType, or null if none was stored.
   */
  public static String getLoginType(Context context) {
    return getPreference(context).getString(LOGIN_TYPE_NAME, null);
  }

  public static void setLoginEmail(Context context, String email){
    SharedPreferences.Editor editor = getPreference(context).edit();
    editor.putString(LOGIN_EMAIL, email);
    editor.apply();
  }

  /**
   * type must not be null, because its name() is what gets stored.
   */
  public static void setLoginType(Context context, AuthType type) {
    SharedPreferences.Editor editor = getPreference(context).edit();
    editor.putString(LOGIN_TYPE_NAME, type.name());
    editor.apply();
  }

  public static String getHashUserkey(Context context){
    return getPreference(context).getString(HASH_USERKEY, null);
  }

  public static void setHashUserkey(Context context, String hashuserkey){
    SharedPreferences.Editor editor = getPreference(context).edit();
    editor.putString(HASH_USERKEY, hashuserkey);
    editor.apply();
  }

  public static String getHashAdvertisingId(Context context){
    return getPreference(context).getString(HASH_ADVERTISING_ID, null);
  }

  public static void setHashAdvertisingId(Context context, String hashAdvertisingId){
    SharedPreferences.Editor editor = getPreference(context).edit();
    editor.putString(HASH_ADVERTISING_ID, hashAdvertisingId);
    editor.apply();
  }

  public static boolean getCollectAdvertisingIdState(Context context){
    return getPreference(context).getBoolean(COLLECT_ADVERTISING_ID_STATE, false);
  }

  public static void setCollectAdvertisingIdState(Context context, boolean advertisingIdState){
    SharedPreferences.Editor editor = getPreference(context).edit();
    editor.putBoolean(COLLECT_ADVERTISING_ID_STATE, advertisingIdState);
    editor.apply();
  }

  public static boolean getIsGuest(Context context) {
    return getPreference(context).getBoolean(IS_GUEST, false);
  }

  public static void  setIsGuest(Context context, boolean isGuest) {
    SharedPreferences.Editor editor = getPreference(context).edit();
    editor.putBoolean(IS_GUEST, isGuest);
    editor.apply();
  }

  public static void  setAllowedPlayGames(Context context, boolean isAllowed) {
    SharedPreferences.Editor editor = getPreference(context).edit();
    editor.putBoolean(CONNECTED_PLAYGAMES, isAllowed);
    editor.apply();
  }

  public static boolean getAllowedPlayGames(Context context) {
    return getPreference(context).getBoolean(CONNECTED_PLAYGAMES, false);
  }

  /**
   * Uses a different preferences file from the one getPreference caches. Nothing is cached here,
   * so each call asks the context again.
   */
  public static SharedPreferences getCommonPreferences(Context context) {
    return context.getSharedPreferences(GALVANO_COMMON_PREF_KEY, Context.MODE_PRIVATE);
  }
}
