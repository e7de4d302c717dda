/*
 * Turns a resource name into its id through Resources.getIdentifier in the app's own package, and
 * falls back to a caller-given R id when the name is empty or unknown. The strings, colours and
 * dimensions are then read through that id. Every public method ends in lookUp, either directly or
 * through resolveResourceId. All of them use the application context held by the AppCore
 * singleton, except the string methods that take a Context. Most methods are aliases of one
 * another, so they all follow the same fallback rule.
 */
package com.ralderia.app.util;

import android.content.Context;
import android.content.res.Resources;

import com.ralderia.app.AppCore;

/**
 * Resources by name: the id of a resource is looked up by its type and name in the app's
 * package; when the name is empty or no such resource exists, the R id that the caller passes
 * is used instead.
 */
public class AppResource {

	/** The resource types that are looked up by name. */
	public enum ResType {
		/**
		 * The constant names are passed to getIdentifier as the resource type, so they must spell
		 * the Android type names exactly; renaming one makes every lookup of that type return the
		 * fallback.
		 */
		id, drawable, string, layout, color, dimen, style
	}

	/** The same types under their R-like names. */
	public static final class R2 {
		/**
		 * Holds no entry for style; code that needs it uses ResType.style directly.
		 */
		public static final ResType color = ResType.color;
		public static final ResType dimen = ResType.dimen;
		public static final ResType drawable = ResType.drawable;
		public static final ResType id = ResType.id;
		public static final ResType layout = ResType.layout;
		public static final ResType string = ResType.string;
	}

	/**
	 * The context is read from the AppCore singleton on every call, so AppCore must be set up
	 * before any method without a Context argument runs.
	 */
	private static Context context() {
		return AppCore.getInstance().getAppContext();
	}

	/**
	 * A null or empty name returns the fallback without a lookup, and getIdentifier's 0 for "no
	 * such resource" is mapped to the fallback too; with a fallback of 0, lookUp(ctx, string,
	 * "missing", 0) therefore returns 0.
	 */
	private static int lookUp(Context context, ResType type, String name, int fallback) {
		if (name == null || name.length() == 0)
			return fallback;
		int id = context.getResources().getIdentifier(name, type.name(), context.getPackageName());
		return id != 0 ? id : fallback;
	}

	/* ------------------------------ ids ------------------------------ */

	public static int resolveResourceId(ResType type, String name, int fallback) {
		// This is the shared core of the id aliases below and always looks up in the application
		// context.
		return lookUp(context(), type, name, fallback);
	}

	public static int getId(ResType type, String name, int fallback) {
		return resolveResourceId(type, name, fallback);
	}

	public static int getResId(ResType type, String name, int fallback) {
		return resolveResourceId(type, name, fallback);
	}

	public static int getResourceId(ResType type, String name, int fallback) {
		return resolveResourceId(type, name, fallback);
	}

	public static int getIdentifier(ResType type, String name, int fallback) {
		return resolveResourceId(type, name, fallback);
	}

	public static int getIdByLayoutId(ResType type, String name, int fallback) {
		return resolveResourceId(type, name, fallback);
	}

	/* ------------------------------ strings ------------------------------ */

	public static String getStringRes(Context context, String name, int fallback) {
		// When both the name and the fallback fail to resolve, getString throws
		// Resources.NotFoundException for the id.
		return context.getString(lookUp(context, ResType.string, name, fallback));
	}

	public static String getString(Context context, String name, int fallback) {
		return getStringRes(context, name, fallback);
	}

	public static String loadString(Context context, String name, int fallback) {
		return getStringRes(context, name, fallback);
	}

	public static String getAppStringRes(String name, int fallback) {
		return getStringRes(context(), name, fallback);
	}

	public static String getString(String name, int fallback) {
		return getAppStringRes(name, fallback);
	}

	public static String getString2(String name, int fallback) {
		return getAppStringRes(name, fallback);
	}

	public static String getStringRes(ResType type, String name, int fallback) {
		// The type is passed to the lookup as given rather than forced to string.
		return context().getString(resolveResourceId(type, name, fallback));
	}

	public static String getAppStringRes(ResType type, String name, int fallback) {
		return getStringRes(type, name, fallback);
	}

	public static String getResString(ResType type, String name, int fallback) {
		return getStringRes(type, name, fallback);
	}

	public static String getResourceString(ResType type, String name, int fallback) {
		return getStringRes(type, name, fallback);
	}

	/** A string by its name only; throws Resources.NotFoundException when there is none. */
	public static String getAppStringByName(String name) {
		// Passing 0 as the fallback lets a missing name show up as 0, which is then raised as an
		// exception instead of reading some other string.
		int id = lookUp(context(), ResType.string, name, 0);
		if (id == 0)
			throw new Resources.NotFoundException(name);
		return context().getString(id);
	}

	/* ------------------------------ colours and dimensions ------------------------------ */

	@SuppressWarnings("deprecation")
	public static int getColor(String name, int fallback) {
		// Resources.getColor(int) is the deprecated form without a theme, hence the suppression;
		// the result is a packed ARGB int.
		return context().getResources().getColor(lookUp(context(), ResType.color, name, fallback));
	}

	public static int getColor2(String name, int fallback) {
		return getColor(name, fallback);
	}

	public static int getColorValue(String name, int fallback) {
		return getColor(name, fallback);
	}

	public static int getDimension(String name, int fallback) {
		// getDimension returns density-scaled pixels as a float, and the cast truncates: 10.7
		// becomes 10.
		return (int) context().getResources().getDimension(lookUp(context(), ResType.dimen, name, fallback));
	}

	public static float getDimension2(String name, int fallback) {
		// This widens the already truncated int, so the fraction stays lost.
		return getDimension(name, fallback);
	}

	public static int getDimensionPixelSize(String name, int fallback) {
		// getDimensionPixelSize rounds to whole pixels and keeps a non-zero size at least 1,
		// unlike the truncation in getDimension.
		return context().getResources().getDimensionPixelSize(lookUp(context(), ResType.dimen, name, fallback));
	}

	public static int getDimensionPixelSize2(String name, int fallback) {
		return getDimensionPixelSize(name, fallback);
	}
}
