/*
 * Declares what an update check needs from the platform: fetching, streaming and storing data,
 * identifying the app and device, keeping user properties and seeding the score folder.
 */
package com.sellelor.lib;

import java.net.MalformedURLException;

public interface UpdateCheckBridge {

	byte[] loadDataFromUrl(String url);

	void streamDataFromUrl(String baseUrl, byte[] postData, long callback) throws MalformedURLException;
	
	boolean storeFile(String filePath, byte[] data);

	String getBundleString();

	String getBundleVersion();

	String getDeviceType();

	String getUserProperty(String key);

	void setUserProperty(String key, String value);

	void showAppUpdateAlert(String url);
	
	void copyFilesFromResourcesToScoreFolderIfNewer(String scoreFolderAbsolutePath, String[] resourcesToCopy);
}
