/*
 * Holds a hex key string, a hex IV string and a cipher transformation for CryptoUtil's AES
 * methods. Type 1 selects CFB8 with no padding and type 2 selects CBC with PKCS5 padding. Any
 * other type leaves the transformation empty, so IsValidCrypto returns false.
 */
package com.galvano.platform.common.utils;

public class CryptoInfo {
	private String mGKey;
	private String mIvkey;
	private String mEncryptType;

	public CryptoInfo(final int encryptType, final String gKey, final String ivKey) {
		mEncryptType = "";
		if(encryptType == 1) { // AES 사용
			mEncryptType = "AES/CFB8/NoPadding";
		} else if(encryptType == 2) { // AES 128/CBC/PKCS5Padding 사용
			mEncryptType = "AES/CBC/PKCS5Padding";
		}
		mGKey = gKey;
		mIvkey = ivKey;
	}

	public String GetEncryptType() {
		return mEncryptType;
	}

	public String GetIvkey() {
		return mIvkey;
	}

	public String GetgKey() {
		return mGKey;
	}

	public boolean IsValidCrypto() {
		return !ObjectUtils.isEmpty(mEncryptType) && !ObjectUtils.isEmpty(mGKey) && !ObjectUtils.isEmpty(mIvkey);
	}
}
