/*
 * Static, process-wide device details; densityDpi starts at -1, platform at ANDROID.
 */
package za.co.zalrenor.config;

public class DeviceInfo {
	
	public static String appVersion;
	public static String osVersion;
	public static String platform = "ANDROID";
	public static int densityDpi = -1;
	

}
