/*
 * Pairs a Joyple orientation number with an Android value and looks up either way, falling back to
 * AUTO for unknown numbers.
 */
package com.galvano.platform.common.internal;

public enum JoypleScreenOrientation {
	AUTO(1, 4),
	LANDSCAPE(2, 6),
	PORTRAIT(3, 7);

	int android;
	int joyple;

	/**
	 * The Joyple value comes first, so AUTO(1, 4) means Joyple 1 and Android 4.
	 */
	private JoypleScreenOrientation(int _joyple,int _android) {
		joyple = _joyple;
		android = _android;
	}

	public int getAndroidScreenValue() {
		return android;
	}

	public int getJoypleScreenValue() {
		return joyple;
	}

	public static JoypleScreenOrientation findByJoypleScreenValue(int value){
		for (JoypleScreenOrientation orientation : JoypleScreenOrientation.values()) {
			if(value == orientation.getJoypleScreenValue())
				return orientation;
		}

		return JoypleScreenOrientation.AUTO;
	}

	/**
	 * An input of 7 gives PORTRAIT, while 5 matches nothing and returns AUTO.
	 */
	public static JoypleScreenOrientation findByAndroidScreenValue(int value){
		for (JoypleScreenOrientation orientation : JoypleScreenOrientation.values()) {
			if(value == orientation.getAndroidScreenValue())
				return orientation;
		}

		return JoypleScreenOrientation.AUTO;
	}
}
