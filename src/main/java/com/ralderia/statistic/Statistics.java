/*
 * Keeps a per-event counter in a private SharedPreferences file named "statistics". All the alias
 * methods lead to onEvent, which does nothing while the static flag is off or an argument is null.
 * setUserTags stores the user id and channel in the same file. getCount reads the counters back
 * and ignores the flag.
 */
package com.ralderia.statistic;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralderia.app.logger.AppLog;

import java.util.Map;

/**
 * 统计：counts the app's usage events on the device (one counter per event id) while tracking is
 * on; the user can turn tracking off in the settings.
 */
public class Statistics {

	private static final String PREFS_NAME = "statistics";
	private static final Statistics INSTANCE = new Statistics();
	/**
	 * Static, so one switch governs every caller. Volatile, so a change made on one thread is seen
	 * by the others.
	 */
	private static volatile boolean enabled = true;

	public static Statistics getInstance() {
		return INSTANCE;
	}

	public static Statistics instance() {
		return getInstance();
	}

	public static void enable() {
		enabled = true;
	}

	public static void disable() {
		enabled = false;
	}

	public static void startTracking() {
		enable();
	}

	public static void stopTracking() {
		disable();
	}

	public void onEvent(Context context, String eventId) {
		if (!enabled || context == null || eventId == null)
			return;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Reads and then writes, so a count of 4 becomes 5. apply saves asynchronously.
		prefs.edit().putInt(eventId, prefs.getInt(eventId, 0) + 1).apply();
		AppLog.debug("Statistics", eventId);
	}

	/** An event with attributes; each attribute is counted as "event.key=value" as well. */
	public void onEventValue(Context context, String eventId, Map<String, String> values) {
		onEvent(context, eventId);
		if (values != null) {
			// For example, eventId "open" with {src=mail} counts "open" and "open.src=mail" once
			// each.
			for (Map.Entry<String, String> entry : values.entrySet())
				onEvent(context, eventId + "." + entry.getKey() + "=" + entry.getValue());
		}
	}

	public void logEvent(Context context, String eventId) {
		onEvent(context, eventId);
	}

	public void recordEvent(Context context, String eventId) {
		onEvent(context, eventId);
	}

	public void track(Context context, String eventId) {
		onEvent(context, eventId);
	}

	public void trackEvent(Context context, String eventId) {
		onEvent(context, eventId);
	}

	/** Who the events belong to from now on (after a login or logout) and the app's channel. */
	public void setUserTags(Context context, String userId, String channel) {
		if (context == null)
			return;
		// A null user id or channel is stored as an empty string.
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putString("user_id", userId == null ? "" : userId)
				.putString("channel", channel == null ? "" : channel).apply();
	}

	/** How often the event has been counted. */
	public int getCount(Context context, String eventId) {
		// Returns 0 for an event that has never been counted.
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getInt(eventId, 0);
	}
}
