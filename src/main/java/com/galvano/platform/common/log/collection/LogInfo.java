/*
 * Models one log record as a flat JSON object plus a type used for level filtering. The
 * package-private Builder fills the JSON through chained setters; setCrash, setError or setInfo
 * picks the type and the nested "data" value, and build hands both the JSON and the type to a
 * LogInfo. A builder can be copied, so shared fields are set once and reused. The public JSON
 * constructor rebuilds a stored record with no type, so it is never filtered out.
 */
package com.galvano.platform.common.log.collection;

import com.galvano.platform.account.model.JoypleUser;
import com.galvano.platform.common.Market;
import com.galvano.platform.common.utils.ObjectUtils;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class LogInfo {

    /**
     * Each constant's string is what setLogSubType writes under log_sub_type.
     */
    public enum LogSubType {
        JOYPLE("joyple"),
        SYSTEM("system");

        private String typeStr;

        LogSubType(String typeStr) {
            this.typeStr = typeStr;
        }

        public String getTypeName() {
            return typeStr;
        }
    }

    /**
     * value is the filter rank: enableSendLog lets a log through when its value is no greater than
     * the manager's level. The two INFO constants write the same "info" name and differ only in
     * rank.
     */
    enum LogType {
        CRASH(1, "crash"),
        ERROR(2, "error"),
        INFO_BILLING(3, "info"),
        INFO_ACCOUNT(4, "info"),
        ;

        private int value;
        private String typeStr;

        LogType(int value, String typeStr) {
            this.value = value;
            this.typeStr = typeStr;
        }

        public String getTypeName() {
            return typeStr;
        }

        public int getValue() {
            return this.value;
        }
    }

    /**
     * Each stage is matched by a substring of the server branch URL; typeStr is what is written
     * under "stage".
     */
    enum StageType {
        QA("qa", "joyple-qa"),
        REVIEW("review", "gbranchrev"),
        LIVE("live", "gbranch.joycityglobal"),
        NONE("", "");

        private String typeStr;
        private String branchKeyword;

        StageType(String typeStr, String branchKeyword) {
            this.typeStr = typeStr;
            this.branchKeyword = branchKeyword;
        }

        public String getTypeName() {
            return this.typeStr;
        }

        /**
         * Scans the constants in declaration order and returns the first whose keyword occurs in
         * the URL; for example, a URL containing "gbranchrev" gives REVIEW. NONE's empty keyword
         * matches any string, so a non-empty URL with no other match ends on NONE. A null or empty
         * URL returns NONE directly.
         */
        public static StageType getStageTypeByBranchUrl(String branchUrl) {
            if (!ObjectUtils.isEmpty(branchUrl)) {
                for (StageType stageType : StageType.values()) {
                    if (branchUrl.contains(stageType.branchKeyword))
                        return stageType;
                }

                return NONE;

            }

            return NONE;

        }

    }

    /**
     * Each setter writes one top-level key, replacing any earlier value for it, and returns this
     * for chaining.
     */
    static class Builder {

        private JSONObject infoJson;
        private LogType logType;

        /**
         * Set only by setCrash; build copies it so that IsSaveLocalData can report it.
         */
        private boolean isSaveLocalData;

        Builder() {
            this.infoJson = new JSONObject();

            put("sdk", "joyple");
            put("device_os_type", "Android");
            // local_date is the build time in microseconds taken from a millisecond clock, so its
            // last three digits are always 0; for example, 1500 ms becomes "1500000". It is stored
            // as a string.
            put("local_date", String.valueOf(TimeUnit.MILLISECONDS.toMicros(System.currentTimeMillis())));
        }

        /**
         * Deep-copies the source JSON by serializing and reparsing it, so setters on the copy
         * never change the source. The type and save flag are not copied and start unset. If
         * parsing fails, the copy starts with an empty object.
         */
        Builder(Builder builder) {
            try {
                this.infoJson = new JSONObject(builder.infoJson.toString());
            } catch (Exception e) {
                this.infoJson = new JSONObject();
            }

            // Writes the fixed fields again and replaces local_date with the time of this copy, so
            // each log built from a shared base gets its own timestamp.
            put("sdk", "joyple");
            put("device_os_type", "Android");
            put("local_date", String.valueOf(TimeUnit.MILLISECONDS.toMicros(System.currentTimeMillis())));

        }

        /**
         * JSON errors are swallowed so that setters never throw. With Android's JSONObject, a null
         * value removes the key instead of storing it.
         */
        private void put(String key, Object value) {
            try {
                this.infoJson.put(key, value);
            } catch (Exception ignored) {
            }
        }

        /**
         * Writes into a nested object that the caller already holds; every caller here passes a
         * non-null one.
         */
        private void putWithJSONObject(JSONObject jsonObject, String key, Object value) {
            if (jsonObject == null)
                jsonObject = new JSONObject();

            try {
                jsonObject.put(key, value);
            } catch (Exception ignored) {
            }
        }

        LogInfo build() {
            return new LogInfo(this);
        }

        Builder setAppPackageName(String appPackageName) {
            put("app_package_name", appPackageName);
            return this;
        }

        Builder setAppVersionCode(int appVersionCode) {
            put("app_build_version", appVersionCode);
            return this;
        }

        Builder setAppVersionName(String appVersionName) {
            put("app_version", appVersionName);
            return this;
        }

        Builder setCrash(Throwable e) {
            this.isSaveLocalData = true;
            this.logType = LogType.CRASH;

            put("log_type", LogType.CRASH.getTypeName());

            JSONObject dataJson = new JSONObject();
            putWithJSONObject(dataJson, "reason", e.toString());

            // call_stack lists the top frames, then a "Caused by:" line and its frames for each
            // cause in the chain, one entry per line.
            StackTraceElement[] sts = e.getStackTrace();
            StringBuilder sb = new StringBuilder();
            for (StackTraceElement st : sts) {
                sb.append(st.toString()).append("\n");
            }

            Throwable throwable = e.getCause();
            while (throwable != null) {
                sb.append("Caused by: ").append(throwable.toString()).append("\n");
                for (StackTraceElement st : throwable.getStackTrace()) {
                    sb.append(st.toString()).append("\n");
                }

                throwable = throwable.getCause();
            }

            putWithJSONObject(dataJson, "call_stack", sb.toString());

            put("data", dataJson);
            return this;
        }

        Builder setDeviceADID(String deviceADID) {
            put("device_adid", deviceADID);
            return this;
        }

        Builder setDeviceApBoard(String deviceApBoard) {
            put("device_ap_board", deviceApBoard);
            return this;
        }

        Builder setDeviceApHardware(String deviceApHardware) {
            put("device_ap_hardware", deviceApHardware);
            return this;
        }

        Builder setDeviceBrand(String deviceBrand) {
            put("device_brand", deviceBrand);
            return this;
        }

        Builder setDeviceCarrier(String deviceCarrier) {
            put("device_carrier", deviceCarrier);
            return this;
        }

        Builder setDeviceCodeName(String deviceCodeName) {
            put("device_codename", deviceCodeName);
            return this;
        }

        Builder setDeviceFingerPrint(String deviceFingerPrint) {
            put("device_fingerprint", deviceFingerPrint);
            return this;
        }

        Builder setDeviceMCC(String deviceMCC) {
            put("device_mcc", deviceMCC);
            return this;
        }

        Builder setDeviceMNC(String deviceMNC) {
            put("device_mnc", deviceMNC);
            return this;
        }

        Builder setDeviceManufacturer(String deviceManufacturer) {
            put("device_manufacturer", deviceManufacturer);
            return this;
        }

        Builder setDeviceModelName(String deviceModelName) {
            put("device_model", deviceModelName);
            return this;
        }

        Builder setDeviceOsVersion(String deviceOsVersion) {
            put("device_os_version", deviceOsVersion);
            return this;
        }

        Builder setDeviceRooting(boolean isRooted) {
            // Stored as the string "1" or "0", not as a JSON boolean.
            put("device_rooting", isRooted ? "1" : "0");
            return this;
        }

        Builder setDeviceUDID(String deviceUDID) {
            put("device_udid", deviceUDID);
            return this;
        }

        Builder setError(int errorCode, String errorMessage, ExtraLogInfo... extraLogInfos) {
            this.logType = LogType.ERROR;

            put("log_type", LogType.ERROR.getTypeName());

            JSONObject dataJson = new JSONObject();
            putWithJSONObject(dataJson, "error_code", errorCode);
            putWithJSONObject(dataJson, "error_message", errorMessage);

            // ERROR Extra Data 가 있으면 추가해 줌
            if (extraLogInfos.length > 0) {
                JSONObject errorExtraJson = new JSONObject();

                for (ExtraLogInfo info : extraLogInfos) {
                    putWithJSONObject(errorExtraJson, info.getKey(), info.getValue());
                }

                putWithJSONObject(dataJson, "error_extra", errorExtraJson);

            }

            put("data", dataJson);
            return this;
        }

        Builder setInfo(String infoString) {
            // Every info log gets the INFO_BILLING type (rank 3), and "data" holds the raw string
            // rather than a nested object.
            this.logType = LogType.INFO_BILLING;

            put("log_type", LogType.INFO_BILLING.getTypeName());
            put("data", infoString);

            return this;
        }

        Builder setJoypleGameCode(int joypleGameCode) {
            put("joyple_game_code", joypleGameCode);
            return this;
        }

        Builder setJoypleSdkVersion(String joypleSdkVersion) {
            put("joyple_sdk_version", joypleSdkVersion);
            return this;
        }

        Builder setJoypleUserKey(JoypleUser user) {
            // A null user leaves joyple_userkey out.
            if (user != null) {
                put("joyple_userkey", user.getUserKey());
            }
            return this;
        }

        Builder setLogCode(int logCode) {
            put("log_code", logCode);
            return this;
        }

        Builder setLogSubType(LogSubType logSubType) {
            put("log_sub_type", logSubType.getTypeName());
            return this;
        }

        Builder setMarketType(Market marketType) {
            // Any exception from the lookup, including one from a null market, leaves market_type
            // out instead of failing the build.
            try {
                put("market_type", marketType.GetMarketCode(false));
            } catch (Exception ignore) {
            }
            return this;
        }

        Builder setStageType(StageType stageType) {
            put("stage", stageType.getTypeName());
            return this;
        }

        @Override
        public String toString() {
            return this.infoJson != null ? this.infoJson.toString() : super.toString();
        }

    }

    private LogInfo(Builder builder) {
        mInfoJson = builder.infoJson;
        mLogType = builder.logType;

        mIsSaveLocalData = builder.isSaveLocalData;
    }

    /**
     * Used for records read back from storage: the type stays null and the save flag stays false.
     */
    public LogInfo(JSONObject savedJsonData) {
        this.mInfoJson = savedJsonData;
    }

    public JSONObject getInfoJson() {
        return this.mInfoJson;
    }

    /**
     * A null type, as in records restored from JSON, always passes. Otherwise, for example, an
     * ERROR log (rank 2) passes at level 2 or 3 but not at level 1.
     */
    public boolean enableSendLog(int logLevel) {
        return mLogType == null || mLogType.getValue() <= logLevel;
    }

    public boolean IsSaveLocalData() {
        return this.mIsSaveLocalData;
    }

    private JSONObject mInfoJson;
    private LogType mLogType;

    private boolean mIsSaveLocalData = false;

}
