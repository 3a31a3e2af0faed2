package com.obtania.haxi.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads and writes the ISO 8601 dates the server uses.
 * <ul>
 * <li> "2015-03-01T12:34:56Z", with an optional fraction ".123" and a zone "Z", "+01:00" or
 * "-0530" (no zone means UTC) </li>
 * <li> "2015-03-01", a day (birthday, driver's license) read and written in the device's time
 * zone, so the day picked in a date picker is the day sent and shown </li>
 * </ul>
 */
public class ISO8601DateParser {

	private static final Pattern PATTERN = Pattern.compile(
			"(\\d{4})-(\\d{2})-(\\d{2})"
			+ "(?:T(\\d{2}):(\\d{2})(?::(\\d{2})(?:[.,](\\d+))?)?(Z|[+-]\\d{2}(?::?\\d{2})?)?)?");

	private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

	public static Date parse(String input) throws ParseException {
		Matcher m = PATTERN.matcher(input.trim());
		if (!m.matches()) {
			throw new ParseException("Not an ISO 8601 date: " + input, 0);
		}

		boolean isDateOnly = m.group(4) == null;
		Calendar calendar = Calendar.getInstance(isDateOnly ? TimeZone.getDefault() : toTimeZone(m.group(8)));
		calendar.clear();
		calendar.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(3)));

		if (!isDateOnly) {
			calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(m.group(4)));
			calendar.set(Calendar.MINUTE, Integer.parseInt(m.group(5)));
			if (m.group(6) != null) {
				calendar.set(Calendar.SECOND, Integer.parseInt(m.group(6)));
			}
			if (m.group(7) != null) {
				// Only milliseconds are kept: ".5" is 500 ms, ".123456" is 123 ms.
				String millis = (m.group(7) + "00").substring(0, 3);
				calendar.set(Calendar.MILLISECOND, Integer.parseInt(millis));
			}
		}
		return calendar.getTime();
	}

	/**
	 * Full date and time in UTC, e.g. "2015-03-01T12:34:56.000Z".
	 */
	public static String toString(Date date) {
		return toString(date, false);
	}

	/**
	 * With dateOnly the day in the device's time zone, e.g. "2015-03-01"; otherwise as
	 * toString(Date).
	 */
	public static String toString(Date date, boolean dateOnly) {
		SimpleDateFormat format;
		if (dateOnly) {
			format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		} else {
			format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
			format.setTimeZone(UTC);
		}
		return format.format(date);
	}

	private static TimeZone toTimeZone(String zone) {
		if (zone == null || zone.equals("Z")) {
			return UTC;
		}
		String minutes = zone.length() > 3 ? zone.substring(zone.length() - 2) : "00";
		return TimeZone.getTimeZone("GMT" + zone.substring(0, 3) + ":" + minutes);
	}
}
