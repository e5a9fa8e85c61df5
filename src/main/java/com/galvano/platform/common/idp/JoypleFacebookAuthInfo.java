/*
 * Describes Facebook sign-in, where the provider id is the Facebook app id given at construction,
 * paired with AuthType.FACEBOOK.
 */
package com.galvano.platform.common.idp;

import com.galvano.platform.common.AuthType;

public class JoypleFacebookAuthInfo implements IIdpAuthInfo {

	private String mFacebookAppId;
	
	public JoypleFacebookAuthInfo(String facebookAppId) {
		mFacebookAppId = facebookAppId;
	} 
	
	@Override
	public String getAuthProviderId() {
		return mFacebookAppId;
	}

	@Override
	public AuthType getAuthType() {
		return AuthType.FACEBOOK;
	}
}
