/*
 * Describes Apple sign-in, with the fixed provider id "apple" and AuthType.APPLE.
 */
package com.galvano.platform.common.idp;

import com.galvano.platform.common.AuthType;

public class JoypleAppleAuthInfo implements IIdpAuthInfo {
	
	@Override
	public String getAuthProviderId() {
		return "apple";
	}

	@Override
	public AuthType getAuthType() {
		return AuthType.APPLE;
	}
}
