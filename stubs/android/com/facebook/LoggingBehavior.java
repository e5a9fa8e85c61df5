/*
 * Stand-in for the Facebook SDK's com.facebook.LoggingBehavior (the kinds of debug logging).
 */
package com.facebook;

/**
 * Only three of the SDK's values; the SDK's enum also has others, such as CACHE and
 * INCLUDE_ACCESS_TOKENS.
 */
public enum LoggingBehavior {
	REQUESTS,
	APP_EVENTS,
	DEVELOPER_ERRORS
}
