/*
 * Formats a millisecond timestamp as a year/month/day string, in the device's default time zone,
 * with a new formatter on each call.
 */
package com.pellavo.mobile.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

	public static String formatDate(long dateTime) {
		Date date = new Date(dateTime);
		return new SimpleDateFormat("yyyy/MM/dd").format(date);
	}
}
