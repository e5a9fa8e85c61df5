/*
 * Maps numeric login-type codes to authentication providers. Each constant also carries a flag for
 * whether completion is signaled through an external callback; only REFRESH_TOKEN and RETRY_API
 * set it.
 */
package com.galvano.platform.common;

public enum AuthType {

    NONE(0, false),
    GUEST(1, false),
    JOYPLE(3, false),
    FACEBOOK(4, false),
    GOOGLE(5, false),
    TWITTER(6, false),
    NAVER(7, false),
    GOOGLE_PLAY(8, false),
    REFRESH_TOKEN(9, true),
    JOIN(10, false),
    RETRY_API(11, true),
    CHINA_360(12, false),   // 중국
    KAKAO(28, false),
    APPLE(31, false);

    /**
     * A numeric code, not the ordinal: KAKAO has code 28 but ordinal 12.
     */
    private int loginType;

    // 해당 타입이 외부 콜백에서 종료를 원하는지 아닌지 여부
    private boolean notifyExternal;

    AuthType(int loginType, boolean notifyExternal) {
        this.loginType = loginType;
        this.notifyExternal = notifyExternal;
    }

    /**
     * Overloads the built-in valueOf(String) with a lookup by code. Unknown codes fall back to
     * GUEST; for example, 2 or 99 yields GUEST.
     */
    public static AuthType valueOf(int loginType) {

        AuthType authType = GUEST;

        switch (loginType) {

            case 0:
                authType = NONE;
                break;
            case 1:
                authType = GUEST;
                break;
            case 3:
                authType = JOYPLE;
                break;
            case 4:
            // Codes 22 and 23 have no constant of their own and map to FACEBOOK, so getLoginType
            // on the result gives 4, not the input code.
            case 22:
            case 23:
                authType = FACEBOOK;
                break;
            case 5:
                authType = GOOGLE;
                break;
            case 6:
                authType = TWITTER;
                break;
            case 7:
                authType = NAVER;
                break;
            case 8:
                authType = GOOGLE_PLAY;
                break;
            case 9:
                authType = REFRESH_TOKEN;
                break;
            case 10:
                authType = JOIN;
                break;
            case 11:
                authType = RETRY_API;
                break;
            case 12:
                authType = CHINA_360;
                break;
            case 28:
                authType = KAKAO;
                break;
            case 31:
                authType = APPLE;
                break;
            default:
                break;
        }

        return authType;
    }

    public int getLoginType() {
        return loginType;
    }

    public boolean isNotifyExternal() {
        return notifyExternal;
    }

}
