/*
 * Loads every row of the Language table from the bundled SQLite database into a static map keyed
 * by the row's name column, then answers localized-string lookups from memory. initialize() must
 * run first: until it does, and whenever the table is empty, both lookups return an empty string,
 * as they do for an unknown name. getLocalizeString takes the language from GameInfoManager, while
 * GetLocalizeStringWithLanguageCode takes it from the caller.
 */
package com.galvano.platform.common.database;

import android.database.Cursor;

import com.galvano.platform.common.GameInfoManager;
import com.galvano.platform.common.database.model.JoypleLanguage;
import com.galvano.platform.common.utils.JoypleUtil;

import java.util.HashMap;
import java.util.Map;

public class LanguageDataAdapter {

	private final static String TAG = JoypleUtil.GetClassTagName(LanguageDataAdapter.class);

	private static final String DB_NAME = "joyple_sdk.db";

	private SQLiteHelper mDbHelper = null;
	/**
	 * Static, so every instance reads the same map; each initialize() replaces it with a new one.
	 */
	private static Map<String, JoypleLanguage> mLanguageMap = null;

	public static LanguageDataAdapter getInstance() {
		return LanguageDataAdapterHolder.instance;
	}

	private static final class LanguageDataAdapterHolder {
		public static final LanguageDataAdapter instance = new LanguageDataAdapter();
	}

	public LanguageDataAdapter() {
		mDbHelper = new SQLiteHelper(GameInfoManager.GetInstance().GetMainContext(), DB_NAME);
	}

	public String GetLocalizeStringWithLanguageCode(String textName, String languageCode) {
		String result = "";

		if (mLanguageMap != null && mLanguageMap.size() > 0) {
			JoypleLanguage language = mLanguageMap.get(textName);
			result = (language == null) ? "" : language.getLanguageValue(languageCode);
		}

		return result;
	}

	public String getLocalizeString(String textName) {
		String result = "";

		if (mLanguageMap != null && mLanguageMap.size() > 0) {
			JoypleLanguage language = mLanguageMap.get(textName);
			result = (language == null) ? "" : language.getLanguageValue(GameInfoManager.GetInstance().GetJoypleLanguage());
		}

		return result;
	}

	public void initialize() {
		mDbHelper.initialize();

		Cursor cursor = null;

		String table = "Language";

		cursor = mDbHelper.rawQuery("SELECT * FROM " + table, null);

		// The map is built only after the query has run, so a query that throws leaves the
		// previous map in place.
		mLanguageMap = new HashMap<String, JoypleLanguage>();

		try {
			while (cursor.moveToNext()) {
				JoypleLanguage language = new JoypleLanguage(cursor);

				// Rows are keyed by their name column, so a later row with a duplicate name
				// replaces the earlier one.
				mLanguageMap.put(cursor.getString(cursor.getColumnIndex(JoypleLanguage.NAME_COLUMN)), language);
			}
		} finally {
			cursor.close();
		}

		// The database is closed once the map is filled; lookups never touch it afterwards.
		mDbHelper.close();
	}
}
