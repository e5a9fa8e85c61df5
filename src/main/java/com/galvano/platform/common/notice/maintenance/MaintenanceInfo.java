/*
 * Holds one maintenance notice, built either from plain values or from a server JSON reply. The
 * reply has a "joyple_check" object with the type flag and the bypass user keys, and an "info"
 * object with the notice text, the platform code, the game servers and the start and end times.
 * Comma-separated strings are split into lists, and isBypassUser checks a user key against one of
 * them. If parsing throws, the error is logged and any field not yet reached keeps its Java
 * default of null or 0.
 */
package com.galvano.platform.common.notice.maintenance;

import com.galvano.platform.common.log.JoypleLogger;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

public class MaintenanceInfo {
    private MaintenanceType maintenanceType;
    private List<String> bypassUsers;
    private long startDate;
    private long endDate;
    private int index;
    private String title;
    private String url;
    private String content;
    private List<String> gameServers;
    private int platformCode;
    /**
     * Set only by the JSON constructor, so it stays null for objects made with the public
     * constructor.
     */
    private JSONObject rawData;

    public MaintenanceInfo(final MaintenanceType maintenanceType, final List<String> bypassUsers, final long startDate, final long endDate,
                           final int index, final String title, final String url, final String content, final List<String>gameServers, final int platformCode) {
         this.maintenanceType = maintenanceType;
         this.bypassUsers = bypassUsers;
         this.startDate = startDate;
         this.endDate = endDate;
         this.index = index;
         this.title = title;
         this.url = url;
         this.content = content;
         this.gameServers = gameServers;
         this.platformCode = platformCode;
    }

    /**
     * Every read sits inside the try, so construction never fails. A missing key stops parsing at
     * that point: with no "url", title and content are set, but url, gameServers, platformCode and
     * both dates stay null or 0.
     */
    protected MaintenanceInfo(final JSONObject joypleServerData) {
        rawData =  joypleServerData;

        try {
            JSONObject joypleCheckObject = joypleServerData.getJSONObject("joyple_check");
            // A flag other than 0 or 1 maps to null, so maintenanceType can be null even when
            // parsing succeeds.
            maintenanceType = MaintenanceType.getMaintenanceTypeByServerValue(joypleCheckObject.getInt("flag"));

            final String bypassUserKeyString = joypleCheckObject.getString("bypass_userkey");
            // An empty string, a single space and the literal text "null" all mean no bypass
            // users.
            if (bypassUserKeyString == null || bypassUserKeyString.equals("") || bypassUserKeyString.equals(" ") || bypassUserKeyString.equals("null")) {
                bypassUsers = new LinkedList<>();
            } else {
                // Entries keep their surrounding spaces, so "a, b" gives "a" and " b".
                // Arrays.asList returns a fixed-size list, so adding to it or removing from it
                // throws.
                bypassUsers = Arrays.asList(bypassUserKeyString.split(","));
            }

            JSONObject infoObject = joypleServerData.getJSONObject("info");
            index = infoObject.getInt("idx");
            title = infoObject.getString("title");
            content = infoObject.getString("content");
            url = infoObject.getString("url");
            platformCode = infoObject.getInt("platform");

            final String gameServerString =  infoObject.getString("gserver");

            // Same empty-value rule as for the bypass keys.
            if (gameServerString == null || gameServerString.equals("") || gameServerString.equals(" ") || gameServerString.equals("null")) {
                gameServers = new LinkedList<>();
            } else {
                gameServers = Arrays.asList(gameServerString.split(","));
            }

            // Read as seconds; MaintenanceManager multiplies them by 1000 before formatting.
            startDate =  infoObject.getLong("start_date");
            endDate = infoObject.getLong("end_date");

        } catch (Exception e) {
            // Logs the cause when there is one, otherwise the exception itself.
            JoypleLogger.e(String.valueOf(e.getCause() != null ? e.getCause() : e));
        }
    }

    public List<String> getBypassUsers() {
        return bypassUsers;
    }

    public String getContent() {
        return content;
    }

    public long getEndDate() {
        return endDate;
    }

    public List<String> getGameServers() {
        return gameServers;
    }

    public int getIndex() {
        return index;
    }

    public MaintenanceType getMaintenanceType() {
        return maintenanceType;
    }

    public int getPlatformCode() {
        return platformCode;
    }

    public JSONObject getRawData() {
        return rawData;
    }

    public long getStartDate() {
        return startDate;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Each stored key is trimmed and then compared exactly with userKey, which is not trimmed. For
     * stored " b", "b" matches but " b" does not. An empty list gives false.
     */
    public boolean isBypassUser(String userKey) {

        for(String user: bypassUsers) {
            if(user.trim().equals(userKey)) {
                return true;
            }
        }
        return false;
    }
}
