/*
 * Pairs a provider's auth type with the id that provider knows the game by.
 */
package com.galvano.platform.common.idp;

import com.galvano.platform.common.AuthType;

/**
 * An identity provider that the game registers, with the id the provider knows the game by.
 */
public interface IIdpAuthInfo {
    String getAuthProviderId();

    AuthType getAuthType();
}
