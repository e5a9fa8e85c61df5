package com.galvano.platform.push;

import com.galvano.platform.common.server.JoypleServer;

/**
 * Push server endpoints, under the "push" base URL of JoypleServer. The server stand-in serves the
 * same paths:
 * <ul>
 * <li>GET  {push}/push/status : userkey, game_code; replies status (0 on, 2 off, 1 unregistered)</li>
 * <li>POST {push}/push/token : JSON userkey, game_code, market, token, mcc, lan</li>
 * <li>POST {push}/push/send : userkey_list, game_code, title, body</li>
 * <li>POST {push}/push/status/update : userkey, game_code, status</li>
 * </ul>
 * The URLs are made when this class is first used, that is by the first push request that is
 * sent, so the server map (RequestJoypleServiceURL) must have been received before that.
 */
public class JoyplePushAPI {
	public static final String PUSH_STATUS_PATH = "/push/status";
	public static final String PUSH_SETTING_PATH = "/push/token";
	public static final String PUSH_EACH_SEND_PATH = "/push/send";
	public static final String PUSH_UPDATED_STATUS_PATH = "/push/status/update";

	public static final String GALVANO_PUSH_STATUS_API = JoypleServer.getInstance().getPushServerUrl() + PUSH_STATUS_PATH;
	public static final String GALVANO_PUSH_SETTING_API = JoypleServer.getInstance().getPushServerUrl() + PUSH_SETTING_PATH;
	public static final String GALVANO_PUSH_EACH_SEND_API = JoypleServer.getInstance().getPushServerUrl() + PUSH_EACH_SEND_PATH;
	public static final String GALVANO_PUSH_UDATED_STATUS_API = JoypleServer.getInstance().getPushServerUrl() + PUSH_UPDATED_STATUS_PATH;
}
