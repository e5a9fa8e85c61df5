/*
 * Packages one plugin result as a fixed-shape JSON reply and delivers it by reflection to the game
 * activity. Builder collects the callback id, the code and any optional parts, and build copies
 * them into an immutable object. toJSONString writes all six keys, and SendUE4Message looks up the
 * reply method by name at send time and invokes it. The reflection exceptions it catches are
 * logged and not rethrown.
 */
package com.galvano.platform.ue4;

import android.app.Activity;

import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One reply to the engine. Built with Builder and sent with SendUE4Message, which hands the reply
 * as one JSON string to the game activity's reply method (UE4_REPLY_METHOD), a native method that
 * the engine adds to its GameActivity. Keys of the JSON:
 * callbackID, code (1 success, 0 failure), methodName, errorCode, errorMessage, responseData.
 * Values that were not set are sent as JSON null, so every reply has the same keys.
 */
public class UE4SendObject {

	private static final String TAG = JoypleUtil.GetClassTagName(UE4SendObject.class);

	/**
	 * Name of the method, taking one String, that the game activity declares to receive replies.
	 */
	public static final String UE4_REPLY_METHOD = "nativeJoypleReply";

	public static final String KEY_CALLBACK_ID = "callbackID";
	public static final String KEY_CODE = "code";
	public static final String KEY_METHOD_NAME = "methodName";
	public static final String KEY_ERROR_CODE = "errorCode";
	public static final String KEY_ERROR_MESSAGE = "errorMessage";
	public static final String KEY_RESPONSE_DATA = "responseData";

	/**
	 * Copied from the Builder by build, so later builder calls do not change a built object.
	 * mResponseData, however, refers to the same JSONObject instance the builder held.
	 */
	private final String mCallbackID;
	private final int mCode;
	private final String mMethodName;
	private final String mLogTag;
	private final Integer mErrorCode;
	private final String mErrorMessage;
	private final JSONObject mResponseData;

	private UE4SendObject(Builder builder) {
		mCallbackID = builder.mCallbackID;
		mCode = builder.mCode;
		mMethodName = builder.mMethodName;
		mLogTag = builder.mLogTag;
		mErrorCode = builder.mErrorCode;
		mErrorMessage = builder.mErrorMessage;
		mResponseData = builder.mResponseData;
	}

	public static class Builder {
		private final String mCallbackID;
		private final int mCode;
		private String mMethodName;
		private String mLogTag;
		/**
		 * Integer rather than int, so an unset error code can be told apart from 0.
		 */
		private Integer mErrorCode;
		private String mErrorMessage;
		private JSONObject mResponseData;

		public Builder(String callbackID, int code) {
			mCallbackID = callbackID;
			mCode = code;
		}

		public Builder methodName(String methodName) {
			mMethodName = methodName;
			return this;
		}

		/**
		 * Used only as the prefix of the log line written when the reply is sent.
		 */
		public Builder logTag(String logTag) {
			mLogTag = logTag;
			return this;
		}

		/**
		 * null leaves the error code out (sent as JSON null).
		 */
		public Builder errorCode(Integer errorCode) {
			mErrorCode = errorCode;
			return this;
		}

		public Builder errorMessage(String errorMessage) {
			mErrorMessage = errorMessage;
			return this;
		}

		/**
		 * null leaves the response data out (sent as JSON null).
		 */
		public Builder responseData(JSONObject responseData) {
			mResponseData = responseData;
			return this;
		}

		/**
		 * The map becomes a JSON object. Enum values are sent by name, other values as
		 * JSONObject.wrap gives them (strings, numbers, booleans, maps, collections), anything else
		 * by its toString.
		 */
		public Builder responseData(Map<String, Object> responseData) {
			if (responseData == null) {
				mResponseData = null;
				return this;
			}

			JSONObject json = new JSONObject();
			for (Map.Entry<String, Object> entry : responseData.entrySet()) {
				Object value = entry.getValue();
				Object wrapped;
				// Null values are stored as JSONObject.NULL so the key stays in the object;
				// JSONObject.put with a plain null removes the key instead.
				if (value == null) {
					wrapped = JSONObject.NULL;
				} else if (value instanceof Enum) {
					// Enum constants are sent by name, so a constant RED goes out as "RED" even if
					// its toString is overridden.
					wrapped = ((Enum<?>) value).name();
				} else {
					wrapped = JSONObject.wrap(value);
					// wrap returns null for types it does not handle, and toString is the
					// fallback, so every entry with a non-null value reaches put.
					if (wrapped == null) {
						wrapped = value.toString();
					}
				}

				try {
					json.put(entry.getKey(), wrapped);
				} catch (JSONException e) {
					JoypleLogger.d(TAG + "responseData JSONException = %s", e.getMessage());
				}
			}
			mResponseData = json;
			return this;
		}

		public UE4SendObject build() {
			return new UE4SendObject(this);
		}
	}

	/**
	 * The reply as the engine receives it.
	 */
	public String toJSONString() {
		JSONObject json = new JSONObject();
		try {
			json.put(KEY_CALLBACK_ID, mCallbackID != null ? mCallbackID : JSONObject.NULL);
			// code is written as the raw int, so a code other than 1 or 0 passes through
			// unchanged.
			json.put(KEY_CODE, mCode);
			json.put(KEY_METHOD_NAME, mMethodName != null ? mMethodName : JSONObject.NULL);
			json.put(KEY_ERROR_CODE, mErrorCode != null ? mErrorCode : JSONObject.NULL);
			json.put(KEY_ERROR_MESSAGE, mErrorMessage != null ? mErrorMessage : JSONObject.NULL);
			json.put(KEY_RESPONSE_DATA, mResponseData != null ? mResponseData : JSONObject.NULL);
		} catch (JSONException e) {
			JoypleLogger.d(TAG + "JSONException = %s", e.getMessage());
		}
		return json.toString();
	}

	/**
	 * Hands the reply to JoypleConfig.UEGameActivity on the calling thread. Without a game
	 * activity, or when it has no reply method, the reply is only logged.
	 */
	public void SendUE4Message() {
		String message = toJSONString();
		// A custom log tag changes only this first log line; the error lines below always use this
		// class's TAG.
		String logTag = (mLogTag != null) ? mLogTag : TAG;
		JoypleLogger.d(logTag + "SendUE4Message : %s", message);

		// Read at send time, so the reply goes to whichever activity is set now. A reply sent
		// before the activity is set is lost, not queued.
		Activity gameActivity = JoypleConfig.UEGameActivity;
		if (gameActivity == null) {
			JoypleLogger.e(TAG + "SendUE4Message : JoypleConfig.UEGameActivity is not set, reply dropped : %s", message);
			return;
		}

		try {
			// getMethod finds only public methods, declared on the class or inherited, so the game
			// activity's reply method must be public.
			Method replyMethod = gameActivity.getClass().getMethod(UE4_REPLY_METHOD, String.class);
			replyMethod.invoke(gameActivity, message);
		} catch (NoSuchMethodException e) {
			JoypleLogger.e(TAG + "SendUE4Message : %s has no %s(String), reply dropped : %s", gameActivity.getClass().getName(), UE4_REPLY_METHOD, message);
		} catch (IllegalAccessException e) {
			JoypleLogger.e(e, TAG + "SendUE4Message : %s", e.getMessage());
		} catch (InvocationTargetException e) {
			// Unwraps the exception thrown by the reply method itself, so the log shows the real
			// cause rather than the reflection wrapper.
			JoypleLogger.e(e.getCause(), TAG + "SendUE4Message : reply method failed : %s", String.valueOf(e.getCause()));
		}
	}
}
