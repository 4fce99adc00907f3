/*
 * Exposes two methods to WebView JavaScript: handleSecretCode always returns false, and
 * getAppVersion returns DeviceInfo.appVersion.
 */
package za.co.zalrenor.web;

import android.webkit.JavascriptInterface;

import za.co.zalrenor.config.DeviceInfo;
import za.co.zalrenor.main.App;

public class AppJsInterface {

	@JavascriptInterface
	public boolean handleSecretCode(String secretCode){
		App.getInstance();
		return false;
	}
	
	@JavascriptInterface
	public String getAppVersion(){
		return DeviceInfo.appVersion;
	}
	
}
