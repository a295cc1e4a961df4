/*
 * Formats the current date in the device's default time zone and locale. Each call builds its own
 * SimpleDateFormat, so callers on different threads share no formatter.
 */
package com.weldenia.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期工具
 */
public class VeDate {

	/**
	 * 今天的日期，格式 yyyy-MM-dd，例如 2026-12-16
	 */
	public static String getStringDateShort() {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		return formatter.format(new Date());
	}

	/**
	 * 今天的月和日，显示在启动页的日历上，例如 12.16
	 */
	public static String getStringMDDateShort() {
		SimpleDateFormat formatter = new SimpleDateFormat("MM.dd");
		return formatter.format(new Date());
	}
}
