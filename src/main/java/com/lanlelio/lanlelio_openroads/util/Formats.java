package com.lanlelio.lanlelio_openroads.util;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Utility class to ensure a uniform application-wide format of items
 * 
 *
 */
public class Formats {

	/*
	 * Two places after the decimal point
	 */
	public static final String DECIMAL_TWO_PLACES = "%.2f";

	/*
	 * Date & time formats
	 */
	public static final SimpleDateFormat FILE_TIME = new SimpleDateFormat(
			"dd/MM/yyyy", Locale.US);

	/**
	 * Minutes wrap after 59, so use FILE_DURATION_LONG for spans of an hour or more.
	 */
	public static final SimpleDateFormat FILE_DURATION = new SimpleDateFormat(
			"mm:ss", Locale.US);

	public static final SimpleDateFormat FILE_DURATION_LONG = new SimpleDateFormat(
			"HH:mm:ss", Locale.US);

	/**
	 * Fourteen fixed-width digits, so names built from this sort in time order as plain text.
	 */
	public static final SimpleDateFormat DATE_MEDIAFILE_NAME = new SimpleDateFormat(
			"yyyyMMddHHmmss", Locale.US);

	public static final SimpleDateFormat KML_FILE_DESCRIPTION = new SimpleDateFormat(
			"dd/MM/yyyy HH:mm:ss", Locale.US);

	/**
	 * These instances are shared, and SimpleDateFormat is not thread-safe, so use each one from
	 * one thread at a time. Locale.US keeps the output digits ASCII whatever the device locale.
	 */
	public static final SimpleDateFormat UTC_TIME = new SimpleDateFormat(
			"HH:mm:ss", Locale.US);

	public static final SimpleDateFormat UTC_DATE = new SimpleDateFormat(
			"dd/MM/yyyy", Locale.US);

	/*
	 * File size formats
	 */
	public static final DecimalFormat FILE_SIZE = new DecimalFormat(
			"#,###,###,##0.00 MB");

	public static final DecimalFormat FILE_SIZE_PARENTH = new DecimalFormat(
			"#,###,###,##0.00 (MB)");

	/*
	 * File names and file description formats
	 */
	public static final String VIDEOFILE_FULL_NAME = "iGV_%s.mp4";

	/**
	 * Takes the file name string, then the size in MB as a floating value.
	 */
	public static final String VIDEOFILE_SHARE = "Video file - %s (%.2f MB)";

	public static final String FILE_SUMMARY = "%d files - size %s";

	/**
	 * Takes six arguments that alternate a number and its unit label: speed, altitude, distance.
	 */
	public static final String FILE_STATS = "Max Speed:%.2f%s  Max Alt:%.2f%s  Dist:%.2f%s";

	public static final String MEGABYTES_TWO_PLACES = "%.2f MB";

	/**
	 * Util method to convert strings to hex
	 * 
	 * @param arg
	 * @return
	 */
	public static String ToHex(String arg) {
		// Uses the platform default charset. Each byte becomes two uppercase hex digits, so "A"
		// gives "41".
		byte[] buf = arg.getBytes();
		StringBuilder sb = new StringBuilder();
		for (int ii = 0; ii < buf.length; ii++)
			sb.append(String.format("%02X", buf[ii]));
		return sb.toString();
	}
}
