/*
 * True for null or zero-length text; whitespace alone counts as not empty.
 */
package com.pridalio.android.analytics.common.utils;

public class StringUtil {
	public static boolean isEmpty(String value) {
		return value == null || value.length() == 0;
	}
}
