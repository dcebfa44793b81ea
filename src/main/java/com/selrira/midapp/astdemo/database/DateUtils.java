/*
 * Formats the current time and parses stored timestamps with one shared pattern. The pattern is
 * the device's system date format followed by " HH:mm:ss", or "dd-MM-yyyy HH:mm:ss" when no system
 * format is set. formatElapsed formats now, parses that string and the given one back into dates,
 * and turns the gap into a short seconds, minutes or hours label.
 */
package com.selrira.midapp.astdemo.database;

import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.Settings;

import com.selrira.midapp.astdemo.R;
import com.selrira.midapp.astdemo.util.AppUtils;
import com.selrira.midapp.astdemo.util.Logger;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {
	/**
	 * Read only once, when the class loads, through the top activity's content resolver, so an
	 * activity must be available the first time any method here runs.
	 */
	private static final String dateFormatSetting = Settings.System.getString(
			AppUtils.getTopActivity().getContentResolver(),
			Settings.System.DATE_FORMAT);
	private static String dateFormatPattern = "dd-MM-yyyy HH:mm:ss";

	// Returns now date and time in string
	public static String formatNow() {
		Date date = new Date();

		// The pattern is rebuilt on every call; when the setting is null, the pattern already in
		// the static field stays.
		if (dateFormatSetting != null) {
			dateFormatPattern = dateFormatSetting + " HH:mm:ss";
		}

		SimpleDateFormat dateFormat = new SimpleDateFormat(dateFormatPattern);
		String dateFormatted = dateFormat.format(date);

		return dateFormatted;
	}

	// Return the difference between now date and given date in human readable
	public static String formatElapsed(String date, Context context) {
		String nowDate = formatNow();
		// Now goes through the same format-and-parse round trip as the stored date, so both have
		// whole-second precision under the same pattern.
		Date future = parseDate(nowDate);
		Date past = parseDate(date);
		if (future == null || past == null) {
			return date;
		}

		// Gap in whole seconds. For example, 7500 seconds fails the first two tests and lands in
		// the hour branch, giving 7500 / 3600 = 2.
		long diff = (future.getTime() - past.getTime()) / 1000;

		if (diff < 60) { // second
			return new StringBuilder().append(diff).append(" ").append(
					context.getString(R.string.sec)).toString();
		} else if (diff < 3600) { // after second,before hour
			long minute = diff / 60;
			return new StringBuilder().append(minute).append(" ").append(
					context.getString(R.string.min)).toString();
		} else if (diff < 86400) { // after hour,before a full day
			long hour = diff / 3600;
			return new StringBuilder().append(hour).append(" ").append(
					context.getString(R.string.hour)).toString();
		}
		// At a day or more apart, the caller gets the original string back, the same result as
		// when either date fails to parse.
		return date;
	}

	// Convert String to Date
	@SuppressLint("SimpleDateFormat")
	public static Date parseDate(String date) {
		Date parsed = null;

		if (dateFormatSetting != null) {
			dateFormatPattern = dateFormatSetting + " HH:mm:ss";
		}

		SimpleDateFormat sdf = new SimpleDateFormat(dateFormatPattern);
		try {
			parsed = (Date) sdf.parse(date);
		} catch (Exception e) {
			// A string that does not fit the pattern is logged here and null is returned, which
			// formatElapsed checks before using the date.
			Logger.logWithException(3, "Error string to date", e);
		}
		return parsed;
	}
}
