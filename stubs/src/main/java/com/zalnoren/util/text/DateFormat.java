// Stands in for the platform: HTTP-style date text (RFC 1123, GMT).
package com.zalnoren.util.text;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

public class DateFormat {

	/** Two-digit day, e.g. "Sun, 06 Nov 1994 08:49:37 GMT" (29 characters). */
	private static final DateTimeFormatter FORMAT =
			DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);

	public static String format(long millis) {
		return FORMAT.format(Instant.ofEpochMilli(millis));
	}

	/** Parses an RFC 1123 date; throws DateTimeParseException for other text. */
	public static long parse(String date) {
		return ZonedDateTime.parse(date.trim(), DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli();
	}
}
