package com.dorvodex.carkit.utils;

/**
 * Result of comparing two dates.
 */
public enum DateFormatUtil$DateCompare {
		GREATER, EQUAL, LESS
	}
