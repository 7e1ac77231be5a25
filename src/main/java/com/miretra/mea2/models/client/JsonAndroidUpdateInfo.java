/*
 * Implements AndroidUpdateInfo over a JSON object, with each getter reading one fixed key through
 * the inherited AbstractJsonObject helpers. It uses getLong for id and versionCode and getString
 * for version, download URL, deployment package, and the update message title and body. It holds
 * no state beyond the wrapped JSON.
 */
package com.miretra.mea2.models.client;

import com.miretra.mea2.models.AbstractJsonObject;
import com.miretra.mea2.models.AppData;

import org.json.JSONObject;

public class JsonAndroidUpdateInfo
extends AbstractJsonObject
implements AndroidUpdateInfo {

	public JsonAndroidUpdateInfo(JSONObject json, AppData appData) {
		super(json, appData);
	}

	@Override
	public long getId() {
		return getLong("id");
	}
	
	@Override
	public String getVersion() {
		return getString("version");
	}

	@Override
	public String getDownloadUrl() {
		return getString("downloadUrl");
	}

	@Override
	public String getDeploymentPackage() {
		return getString("deploymentPackage");
	}

	@Override
	public long getVersionCode() {
		return getLong("versionCode");
	}
	
	@Override
	public String getUpdateMessageTitle() {
		return getString("updateMessageTitle");
	}
	
	@Override
	public String getUpdateMessageBody() {
		return getString("updateMessageBody");
	}

}
