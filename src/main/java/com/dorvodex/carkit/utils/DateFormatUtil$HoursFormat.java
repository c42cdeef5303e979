package com.dorvodex.carkit.utils;

/**
 * 12- or 24-hour clock display.
 */
public enum DateFormatUtil$HoursFormat {
		H12, H24
	}
