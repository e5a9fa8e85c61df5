/*
 * Looks up resource IDs by name and type at run time, through the Resources and package name of
 * the context GameInfoManager holds.
 */
package com.galvano.platform.common;

import android.content.res.Resources;

public class JR {
	/**
	 * packageName and res are cached on first use and never refreshed, so they follow the context
	 * stored at that time.
	 */
	private static String packageName;
	private static Resources res;

	public static int anim(final String name) {
		return pick(name, "anim");
	}

	public static int array(final String name) {
		return pick(name, "array");
	}
	
	public static int attr(final String name) {
		return pick(name, "attr");
	}
	
	public static int bool(final String name) {
		return pick(name, "bool");
	}
	
	public static int color(final String name) {
		return pick(name, "color");
	}
	
	public static int colorData(final String name) {
		return getResources().getColor(color(name));
	}
	
	public static int dimen(final String name) {
		return pick(name, "dimen");
	}
	
	public static int drawable(final String name) {
		return pick(name, "drawable");
	}

	private static Resources getResources() {
		
		// Returns null without a context, so colorData and getString need Initialize to have run
		// first.
		if (GameInfoManager.GetInstance().GetMainContext() == null) {
			return null;
		}
		
		if (res == null) {
			res = GameInfoManager.GetInstance().GetMainContext().getResources();
		}
		
		return res;
	}
 
	public static String getString(final String name) {
		return getResources().getString(JR.string(name));
	}
	
	public static int id(final String name) {
		return pick(name, "id");
	}

	public static int integer(final String name) {
		return pick(name, "integer");
	}
	
	public static int layout(final String name) {
		return pick(name, "layout");
	}
	
	public static int menu(final String name) {
		return pick(name, "menu");
	}

	private static String packageName() {
		if (packageName == null) {
			packageName = GameInfoManager.GetInstance().GetMainContext().getPackageName();
		}
		return packageName;
	}
	
	/**
	 * Returns -1 before Initialize. Otherwise it returns getIdentifier's result, which is 0 when
	 * no resource has that name and type; for example, pick("x", "layout") looks up layout/x in
	 * this package.
	 */
	private static int pick(final String name, final String resType) {
		if (GameInfoManager.GetInstance().GetMainContext() == null) {
			return -1;
		}
		
		return getResources().getIdentifier(name, resType, packageName());
	}
 
	public static int raw(final String name) {
		return pick(name, "raw");
	}
 
	public static int string(final String name) {
		return pick(name, "string");
	}
 
	public static int style(final String name) {
		return pick(name, "style");
	}
}
