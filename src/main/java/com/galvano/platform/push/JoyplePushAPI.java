/*
 * Builds push endpoint URLs by appending a fixed path to whatever push base URL JoypleServer holds
 * at the moment of the call.
 */
package com.galvano.platform.push;

import com.galvano.platform.common.server.JoypleServer;

/**
 * Push server endpoints, under the "push" base URL of JoypleServer. The server stand-in serves the
 * same paths:
 * <ul>
 * <li>GET  {push}/push/status : userkey, game_code; replies status (0 on, 2 off, 1 unregistered)</li>
 * <li>POST {push}/push/token : userkey, game_code, market, token, mcc, lan</li>
 * <li>POST {push}/push/send : userkey_list, game_code, title, body</li>
 * <li>POST {push}/push/status/update : userkey, game_code, status</li>
 * </ul>
 * Each request reads the push base URL when it is made, so it follows the server map that
 * RequestJoypleServiceURL received last.
 */
public class JoyplePushAPI {
	public static final String PUSH_STATUS_PATH = "/push/status";
	public static final String PUSH_SETTING_PATH = "/push/token";
	public static final String PUSH_EACH_SEND_PATH = "/push/send";
	public static final String PUSH_UPDATED_STATUS_PATH = "/push/status/update";

	/**
	 * The URL of a push path under the current push base URL.
	 */
	public static String url(String path) {
		// Plain concatenation with no separator handling. A base URL ending in a slash gives a
		// double slash, and a base ending in /push gives .../push/push/status.
		return JoypleServer.getInstance().getPushServerUrl() + path;
	}
}
