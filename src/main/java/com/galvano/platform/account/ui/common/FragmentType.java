/*
 * Lists the account UI screens, each bound at construction to a header style and a back behaviour.
 * Host code reads the two through the getters when a screen starts or is popped.
 */
package com.galvano.platform.account.ui.common;

/**
 * The screens of the account UI. The enum name is also the fragment's tag and back stack name
 * (JoypleActivity), read back with valueOf.
 */
public enum FragmentType {
    // Root screens, added without a back stack entry.
    JOYPLE_LOGIN(MenuType.MAIN, BackType.NORMAL),
    JOYPLE_ACCOUNT_SETTING(MenuType.MAIN, BackType.NORMAL),
    JOYPLE_GUEST_ACCOUNT_LINK_UI(MenuType.MAIN, BackType.NORMAL),

    // Screens switched in over a root, each with a back stack entry.
    JOYPLE_REGISTER(MenuType.LAYER, BackType.NORMAL),
    JOYPLE_ENROLL(MenuType.LAYER, BackType.NORMAL),
    JOYPLE_FIND_PASSWORD(MenuType.LAYER, BackType.NORMAL),
    JOYPLE_FIND_PASSWROD_FINISHED(MenuType.LAYER, BackType.PASS),
    JOYPLE_DELETE_ACCOUNT(MenuType.LAYER, BackType.NORMAL),
    JOYPLE_CHANGE_PASSWORD(MenuType.LAYER, BackType.NORMAL),
    /**
     * Declaration order fixes ordinal() and values(); reordering the constants changes both, but
     * lookup by name through valueOf does not change.
     */
    JOYPLE_CHANGE_PASSWORD_CONFIRM(MenuType.LAYER, BackType.PASS);

    /**
     * How the main header shows the screen: MAIN keeps the header as it is (menu button for the
     * setting UIs), LAYER shows the back button and hides the menu button.
     */
    public enum MenuType {
        MAIN, LAYER
    }

    /**
     * What back does on the screen: NORMAL pops the screen alone; PASS pops it together with the
     * screen beneath it, the first step it replaced (the "sent" screen of find password, the
     * second step of change password).
     */
    public enum BackType {
        NORMAL, PASS
    }

    /**
     * Set once by the constructor, and every constant passes non-null values, so neither getter
     * returns null.
     */
    private final MenuType menuType;
    private final BackType backType;

    FragmentType(MenuType menuType, BackType backType) {
        this.menuType = menuType;
        this.backType = backType;
    }

    public MenuType getMenuType() {
        return menuType;
    }

    public BackType getBackType() {
        return backType;
    }
}
