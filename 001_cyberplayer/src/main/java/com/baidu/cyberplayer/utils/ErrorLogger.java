package com.baidu.cyberplayer.utils;

public class ErrorLogger {
	public static void log(Exception e) {
		// The exception's message becomes the log text and may be null.
		Logger.warn(ErrorLogger.class.getSimpleName(), e.getMessage(), e);
	}
}
