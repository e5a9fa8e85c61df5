/*
 * Records how the account settings screen closed, as an immutable state plus optional data set
 * after construction.
 */
package com.galvano.platform.account.core;

/**
 * How the account settings screen (Joyple.showProfileByUI) ended, with the data it handed back.
 */
public class JProfileUIState {

    public enum UIStateType {
        WITHDRAW,
        DUPLICATE_ACCOUNT,
        CLOSED
    }

    private final UIStateType uiStateType;
    /**
     * Not final, because the data is added with setUiStateData after the state is known.
     */
    private String uiStateData;

    public JProfileUIState(UIStateType type) {
        uiStateType = type;
    }

    /**
     * The state's name ("WITHDRAW", "DUPLICATE_ACCOUNT" or "CLOSED"). The UE4 plugin puts it into
     * a reply map that is sent as JSON, so it is a String rather than the enum.
     */
    public String getUiStateType() {
        return uiStateType.name();
    }

    /**
     * The duplicate account info for DUPLICATE_ACCOUNT; null for the other states.
     */
    public String getUiStateData() {
        return uiStateData;
    }

    public void setUiStateData(String data) {
        uiStateData = data;
    }
}
