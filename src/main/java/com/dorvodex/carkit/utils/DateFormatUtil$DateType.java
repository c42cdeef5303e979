package com.dorvodex.carkit.utils;

/**
 * Position of a date relative to today.
 */
public enum DateFormatUtil$DateType {
		TODAY, BEFORE, AFTER
	}
