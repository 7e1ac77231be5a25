/*
 * Callback interface for an update check: per-song notifications and completion.
 */
package com.sellelor.lib.updates;

public interface UpdateCheckerListener {
	public void addJsSong(int id, String songName, String versionCode);
	public void updateCheckDone();
}
