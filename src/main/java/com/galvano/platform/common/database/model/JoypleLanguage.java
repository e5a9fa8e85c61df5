/*
 * Holds one Language row as a map from language code to text, read from a cursor already on that
 * row. Each LanguageType code is read as a column of the same name.
 */
package com.galvano.platform.common.database.model;

import android.database.Cursor;

import java.util.HashMap;
import java.util.Map;

public class JoypleLanguage {
	public static final String NAME_COLUMN = "name";
	
	private Map<String, String> mLanguageValueMap;

	public JoypleLanguage(Cursor cursor) {
		mLanguageValueMap = new HashMap<String, String>();
		
		if (cursor != null) {
			for (LanguageType languageType : LanguageType.values()) {
				String languageCode = languageType.getLanguageCode();
				String languageValue = cursor.getString(cursor.getColumnIndex(languageCode));
				mLanguageValueMap.put(languageCode, languageValue);
			}
		}
	}

	/**
	 * A code that is missing, or whose column was null, falls back to English: asking for "xx"
	 * returns the "en" text.
	 */
	public String getLanguageValue(String languageCode) {
		String value = mLanguageValueMap.get(languageCode);
		if (value == null) {
			value = mLanguageValueMap.get(LanguageType.EN.getLanguageCode());
		}
		return value;
	}
	
	/**
	 * Each code here is both a column name in the Language table and a key in the value map.
	 */
	enum LanguageType {
		EN("en"), KO("ko"), JA("ja"), ZH("zh"), ZT("zt"), DE("de"), FR("fr"), ID("id"), TH("th"), ES("es"), IT("it"), PT("pt"), RU("ru"), TR("tr"), VN("vn");

		private String mLanguageCode = null;

		LanguageType(String languageCode) {
			mLanguageCode = languageCode;
		}

		public String getLanguageCode() {
			return mLanguageCode;
		}
	};
	
}
