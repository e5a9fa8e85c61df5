/*
 * Stand-in for Google Play Games' com.google.android.gms.games.achievement.AchievementBuffer: the
 * achievements a load returned.
 */
package com.google.android.gms.games.achievement;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Has no get or getCount, which the public buffer offers; release only empties the list.
 */
public class AchievementBuffer implements Iterable<Achievement> {
	private final List<Achievement> mAchievements;

	public AchievementBuffer(List<Achievement> achievements) {
		mAchievements = new ArrayList<>(achievements);
	}

	@Override
	public Iterator<Achievement> iterator() {
		return mAchievements.iterator();
	}

	public void release() {
		mAchievements.clear();
	}
}
