package com.galvano.platform;

/**
 * SDK version definitions.
 */
public class GalvanoConfig {
	// SDK version.
	public static final String JOYPLE_SDK_VERSION = "2.16.5";
}
