/*
 * Five email account operations; a plugin string that matches no constant name makes valueOf throw
 * IllegalArgumentException.
 */
package com.galvano.platform.account.core;

/**
 * Operations of Joyple.managementEmailAccount. The UE4 plugin picks one by name (valueOf).
 */
public enum EmailOperationType {
    EMAIL_REGISTER,
    EMAIL_DUPLICATE,
    EMAIL_FIND_PASSWD,
    EMAIL_CHANGE_PASSWORD,
    EMAIL_CHECK_PASSWORD
}
