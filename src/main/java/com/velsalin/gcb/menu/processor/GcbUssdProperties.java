/*
 * Exposes the gateway URL and application id, read afresh on each call from the properties that
 * Utils loads.
 */
package com.velsalin.gcb.menu.processor;

import com.test.gcb.util.Utils;

public class GcbUssdProperties {

	public static String getMobileGateUrl() {
		return Utils.property.getProperty("MOBILEGATE_URL");
	}

	public static String getAppId() {
		return Utils.property.getProperty("MOBILEGATE_APPID");
	}
}
