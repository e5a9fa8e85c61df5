/*
 * Describes Google sign-in, where the provider id is the server client id given at construction,
 * paired with AuthType.GOOGLE.
 */
package com.galvano.platform.common.idp;

import com.galvano.platform.common.AuthType;

public class JoypleGoogleAuthInfo implements IIdpAuthInfo {

	private String mServerClientId;
	
	public JoypleGoogleAuthInfo(String serverClientId) {
		mServerClientId = serverClientId;
	} 
	
	@Override
	public String getAuthProviderId() {
		return mServerClientId;
	}

	@Override
	public AuthType getAuthType() {
		return AuthType.GOOGLE;
	}
}
