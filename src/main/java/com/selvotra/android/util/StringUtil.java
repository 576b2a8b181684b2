package com.selvotra.android.util;

/**
 * Null-safe text helpers for the values that come back from the server.
 */
public class StringUtil {

	/**
	 * Text of a value; null gives "".
	 */
	public static String from(Object value) {
		// String.valueOf of a non-null value is never null, so callers always get text.
		return value == null ? "" : String.valueOf(value);
	}

	/**
	 * Text of a value, or defaultValue when the value is null or empty.
	 */
	public static String from(Object value, String defaultValue) {
		String text = from(value);
		// Whitespace counts as text, so "  " is returned rather than defaultValue.
		return isEmpty(text) ? defaultValue : text;
	}

	public static boolean isEmpty(String text) {
		return text == null || text.length() == 0;
	}

	/**
	 * The number in text, or 0 when it is empty or not a number.
	 */
	public static double toDouble(String text) {
		if (isEmpty(text)) {
			return 0;
		}
		try {
			// Example: " 12.5 " gives 12.5.
			return Double.parseDouble(text.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
