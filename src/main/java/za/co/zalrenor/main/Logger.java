/*
 * Static logging entry points with empty bodies, so each call does nothing, though callers still
 * build their message strings first.
 */
package za.co.zalrenor.main;

public class Logger {
	public static void logDebugWithTag(String className, String method, String message) {}

	public static void logDebug(String message) {}

	public static void logWarningWithTag(String className, String method, String message) {}

	public static void logWarning(String message) {}

	public static void logInfoWithTag(String className, String method, String message) {}

	public static void logInfo(String message) {}
}
