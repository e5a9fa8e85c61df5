/*
 * Stand-in for Google Play Games' com.google.android.gms.games.achievement.Achievement: one
 * achievement of the game with the player's state and steps.
 */
package com.google.android.gms.games.achievement;

/**
 * A class with a public constructor here; the public Achievement is an interface.
 */
public class Achievement {
	public static final int TYPE_STANDARD = 0;
	public static final int TYPE_INCREMENTAL = 1;

	public static final int STATE_UNLOCKED = 0;
	public static final int STATE_REVEALED = 1;
	public static final int STATE_HIDDEN = 2;

	private final String mId;
	private final int mType;
	private final int mState;
	private final int mCurrentSteps;
	private final int mTotalSteps;

	public Achievement(String id, int type, int state, int currentSteps, int totalSteps) {
		mId = id;
		mType = type;
		mState = state;
		mCurrentSteps = currentSteps;
		mTotalSteps = totalSteps;
	}

	public String getAchievementId() {
		return mId;
	}

	public int getType() {
		return mType;
	}

	public int getState() {
		return mState;
	}

	/**
	 * Incremental achievements only, as in the real API.
	 */
	public int getCurrentSteps() {
		if (mType != TYPE_INCREMENTAL) {
			throw new IllegalStateException("Achievement is not incremental");
		}
		return mCurrentSteps;
	}

	public int getTotalSteps() {
		if (mType != TYPE_INCREMENTAL) {
			throw new IllegalStateException("Achievement is not incremental");
		}
		return mTotalSteps;
	}
}
