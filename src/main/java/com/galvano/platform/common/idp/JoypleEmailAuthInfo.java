/*
 * Describes email sign-in, which has no provider id of its own and uses AuthType.JOYPLE.
 */
package com.galvano.platform.common.idp;

import com.galvano.platform.common.AuthType;

public class JoypleEmailAuthInfo implements IIdpAuthInfo {
	
	@Override
	public String getAuthProviderId() {
		return "";
	}

	@Override
	public AuthType getAuthType() {
		return AuthType.JOYPLE;
	}
}
