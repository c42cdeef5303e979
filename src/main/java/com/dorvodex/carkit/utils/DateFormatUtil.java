package com.dorvodex.carkit.utils;

public class DateFormatUtil {

	/**
	 * Result of comparing two dates.
	 */
	public enum DateCompare {
		GREATER, EQUAL, LESS
	}

	/**
	 * Position of a date relative to today.
	 */
	public enum DateType {
		TODAY, BEFORE, AFTER
	}

	/**
	 * 12- or 24-hour clock display.
	 */
	public enum HoursFormat {
		H12, H24
	}
}
