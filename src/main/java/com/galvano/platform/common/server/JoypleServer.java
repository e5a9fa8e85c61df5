/*
 * Keeps one shared table that maps each server role to its base URL, and fills it from a JSON
 * object that maps role keys to URLs. getInstance creates the single instance on first use, and
 * every caller reads the same map. The getters look up one fixed key each. They return an empty
 * string for any role that has not been stored yet, so URLs stay empty until setSevers has run.
 * setSevers also keeps the raw JSON object and its string form, which getServersJson and
 * getServersJsonString return.
 */
package com.galvano.platform.common.server;

import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;
import com.galvano.platform.common.utils.ObjectUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JoypleServer {
    private static JoypleServer INSTANCE = null;

    private static final String TAG = JoypleUtil.GetClassTagName(JoypleServer.class);

    // Account
    private static final String KEY_ACCOUNT = "account";
    // Bill
    private static final String KEY_BILL = "bill";
    // Branch
    private static final String KEY_BRANCH = "branch";
    // Common
    private static final String KEY_COMMON = "sys";
    // Content
    private static final String KEY_CONTENT = "content";

    private static final String KEY_GAME_CDN = "game_cdn";
    // Game
    private static final String KEY_GAME_SERVER = "game_server";
    // Log
    private static final String KEY_LOG = "log";
    private static final String KEY_PUSH = "push";

    private JSONObject rawJson;
    private String rawJsonString;
    /**
     * Every key in the incoming JSON is copied here as is, not only the nine role keys above, and
     * entries are never removed once stored.
     */
    private Map<String, String> mCachedServerMap = new HashMap<String, String>();

    private JoypleServer() {
    }

    public static JoypleServer getInstance() {
        if (INSTANCE == null)
            INSTANCE = new JoypleServer();

        return INSTANCE;
    }

    /**
     * Gives an empty string rather than null for an absent key, so a caller that appends a path
     * gets just the path back, not "null/...".
     */
    private String getServerValueByKey(String key) {
        String url = "";
        if (mCachedServerMap.containsKey(key))
            url = mCachedServerMap.get(key);
        return url;
    }


    public String getAccountServerUrl() {
        return getServerValueByKey(KEY_ACCOUNT);
    }

    public String getBillServerUrl() {
        return getServerValueByKey(KEY_BILL);
    }

    public String getBranchUrl() {
        return getServerValueByKey(KEY_BRANCH);
    }

    public String getCommonServerUrl() {
        return getServerValueByKey(KEY_COMMON);
    }

    public String getContentServerUrl() {
        return getServerValueByKey(KEY_CONTENT);
    }

    public String getGameCdnServerUrl() {
        return getServerValueByKey(KEY_GAME_CDN);
    }

    public String getGameServerUrl() {
        return getServerValueByKey(KEY_GAME_SERVER);
    }

    public String getLogServerUrl() {
        return getServerValueByKey(KEY_LOG);
    }

    public String getPushServerUrl() {
        return getServerValueByKey(KEY_PUSH);
    }

    public JSONObject getServersJson() {
        // Returns null when ObjectUtils.isEmpty reports rawJson as empty, and otherwise returns
        // the stored object itself, not a copy.
        return ObjectUtils.isEmpty(rawJson) ? null : rawJson;
    }

    public String getServersJsonString() {
        // Stays null until setSevers has been given a non-null object.
        return rawJsonString;
    }

    /**
     * A later setSevers call whose JSON contains a "branch" key overwrites this value.
     */
    protected void setBranchUrl(String branchServerUrl) {
        mCachedServerMap.put(KEY_BRANCH, branchServerUrl);
    }

    /**
     * Returns false for null input, and also when any value cannot be read as a string. rawJson
     * and rawJsonString are replaced before parsing starts, and keys copied before the failing one
     * remain in the map. So a false result can still leave the cache partly updated.
     */
    protected boolean setSevers(JSONObject json) {
        boolean isSuccess = true;
        if (json == null) {
            isSuccess = false;
        } else {
            rawJson = json;
            rawJsonString = json.toString();

            try {
                if (mCachedServerMap == null)
                    mCachedServerMap = new HashMap<String, String>();

                Iterator<?> keys = json.keys();

                while(keys.hasNext() ) {
                    String key = (String)keys.next();
                    String url = json.getString(key);
                    mCachedServerMap.put(key, url);
                }
            } catch (JSONException e) {
                JoypleLogger.d(TAG + "setSevers : " + "Json Parsing Error");
                isSuccess = false;
            }
        }

        return isSuccess;
    }
}
