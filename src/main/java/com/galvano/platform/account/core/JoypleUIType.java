/*
 * Converts between the integer login view codes 0 to 4 and UI kinds: valueOf(int) turns a code
 * into a constant, and getLoginUIType returns the code that constant was built with.
 */
package com.galvano.platform.account.core;

public enum JoypleUIType
{
    NONE(0),
    LOGIN_UI(1),
    SWITCH_ACCOUNT_UI(2),
    ACCOUNT_SETTING_UI(3),
    GUEST_ACCOUNT_LINK_UI(4);

    private int mLoginViewType;

    private JoypleUIType( int loginViewType )
    {
        mLoginViewType = loginViewType;
    }

    /**
     * Overloads the enum's built-in valueOf(String). A code outside 0 to 4, such as -1 or 7,
     * matches no case and yields LOGIN_UI, not NONE.
     */
    public static JoypleUIType valueOf( int loginViewType )
    {
        JoypleUIType result = LOGIN_UI;

        switch( loginViewType )
        {
            case 0:
                result = NONE;
                break;
            case 1:
                result = LOGIN_UI;
                break;
            case 2:
                result = SWITCH_ACCOUNT_UI;
                break;
            case 3:
                result = ACCOUNT_SETTING_UI;
                break;
            case 4:
                result = GUEST_ACCOUNT_LINK_UI;
                break;
        }

        return result;
    }

    public int getLoginUIType()
    {
        return mLoginViewType;
    }
}
