/*
 * Stand-in state of Google Play Games services (what Google's games servers keep): the player of
 * each signed-in account, the achievements defined for the game in the Play Console with each
 * player's progress, and the best leaderboard scores. Kept in the stand-in's own preferences.
 * defineAchievement plays the Play Console: the game's achievements exist only once defined there.
 */
package com.google.android.gms.games.internal;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.games.achievement.Achievement;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GamesStore {

	private static final String PREFS = "com.google.android.gms.games.standin";
	private static final String KEY_CATALOG = "achievement_catalog";

	private static GamesStore sInstance;

	private final SharedPreferences mPrefs;

	private GamesStore(Context context) {
		mPrefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static synchronized GamesStore getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new GamesStore(context);
		}
		return sInstance;
	}

	/**
	 * Defines an achievement of the game, as the Play Console does: type is
	 * Achievement.TYPE_STANDARD or TYPE_INCREMENTAL; totalSteps is used for incremental ones.
	 */
	public static void defineAchievement(Context context, String achievementId, int type, int totalSteps) {
		GamesStore store = getInstance(context);
		synchronized (store) {
			JSONObject catalog = store.readJson(KEY_CATALOG);
			JSONObject def = new JSONObject();
			try {
				def.put("type", type);
				def.put("total", type == Achievement.TYPE_INCREMENTAL ? totalSteps : 0);
				catalog.put(achievementId, def);
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
			store.mPrefs.edit().putString(KEY_CATALOG, catalog.toString()).commit();
		}
	}

	/**
	 * The player id of the account, made on first use.
	 */
	public synchronized String getPlayerId(String accountId) {
		String key = "player_" + accountId;
		String id = mPrefs.getString(key, null);
		// Made per account on this device only, so the same account gets another id on another
		// device or after the app's data is cleared, whereas the servers keep one player id for
		// the account.
		if (id == null) {
			SecureRandom random = new SecureRandom();
			StringBuilder sb = new StringBuilder("g");
			for (int i = 0; i < 20; i++) {
				sb.append(random.nextInt(10));
			}
			id = sb.toString();
			mPrefs.edit().putString(key, id).commit();
		}
		return id;
	}

	/**
	 * Every achievement of the game with the account's progress.
	 */
	public synchronized List<Achievement> loadAchievements(String accountId) {
		List<Achievement> list = new ArrayList<>();
		JSONObject catalog = readJson(KEY_CATALOG);
		JSONObject progress = readJson(progressKey(accountId));
		Iterator<String> ids = catalog.keys();
		while (ids.hasNext()) {
			String id = ids.next();
			JSONObject def = catalog.optJSONObject(id);
			int type = def.optInt("type");
			int total = def.optInt("total");
			int steps = progress.optInt(id, 0);
			// An achievement that is not unlocked always comes back as STATE_REVEALED; the servers
			// can also return STATE_HIDDEN, which never happens here.
			boolean unlocked = (type == Achievement.TYPE_INCREMENTAL) ? (total > 0 && steps >= total) : steps > 0;
			list.add(new Achievement(id, type, unlocked ? Achievement.STATE_UNLOCKED : Achievement.STATE_REVEALED,
					type == Achievement.TYPE_INCREMENTAL ? Math.min(steps, total) : 0, total));
		}
		return list;
	}

	/**
	 * Sets the steps of an incremental achievement; steps never go down. Unknown ids are ignored,
	 * as the servers ignore them.
	 */
	public synchronized void setSteps(String accountId, String achievementId, int numSteps) {
		JSONObject def = readJson(KEY_CATALOG).optJSONObject(achievementId);
		if (def == null || def.optInt("type") != Achievement.TYPE_INCREMENTAL) {
			return;
		}
		JSONObject progress = readJson(progressKey(accountId));
		int steps = Math.min(Math.max(progress.optInt(achievementId, 0), numSteps), def.optInt("total"));
		putAndSave(progressKey(accountId), progress, achievementId, steps);
	}

	public synchronized void unlock(String accountId, String achievementId) {
		JSONObject def = readJson(KEY_CATALOG).optJSONObject(achievementId);
		if (def == null) {
			return;
		}
		JSONObject progress = readJson(progressKey(accountId));
		int steps = (def.optInt("type") == Achievement.TYPE_INCREMENTAL) ? def.optInt("total") : 1;
		putAndSave(progressKey(accountId), progress, achievementId, steps);
	}

	/**
	 * Keeps the best (highest) score of the account on the leaderboard.
	 */
	public synchronized void submitScore(String accountId, String leaderboardId, long score) {
		JSONObject scores = readJson(scoreKey(accountId));
		// A higher score always replaces a lower one, whereas the servers keep the smaller one for
		// a leaderboard set in the Play Console to rank smaller scores first.
		if (!scores.has(leaderboardId) || scores.optLong(leaderboardId) < score) {
			try {
				scores.put(leaderboardId, score);
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
			mPrefs.edit().putString(scoreKey(accountId), scores.toString()).commit();
		}
	}

	/**
	 * The account's best score on each leaderboard it has a score on.
	 */
	public synchronized JSONObject loadScores(String accountId) {
		return readJson(scoreKey(accountId));
	}

	private static String progressKey(String accountId) {
		return "progress_" + accountId;
	}

	private static String scoreKey(String accountId) {
		return "scores_" + accountId;
	}

	private void putAndSave(String key, JSONObject json, String name, long value) {
		try {
			json.put(name, value);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		mPrefs.edit().putString(key, json.toString()).commit();
	}

	private JSONObject readJson(String key) {
		try {
			return new JSONObject(mPrefs.getString(key, "{}"));
		} catch (JSONException e) {
			return new JSONObject();
		}
	}
}
