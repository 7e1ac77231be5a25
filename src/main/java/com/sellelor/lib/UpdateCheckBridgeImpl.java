/*
 * Implements the update-check bridge on Android around a context. Streaming is handed to a
 * DataStreamer. Stored files are written to a temp file beside the target and renamed over it.
 * User properties live in the private shared preferences named by DDUtil.PREFS_NAME, and the
 * device type is built from the build's manufacturer and model. Fetching data from a URL returns
 * an empty array, and the update alert only logs.
 */
package com.sellelor.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.Arrays;

public class UpdateCheckBridgeImpl implements UpdateCheckBridge {

	private Context context;

	public UpdateCheckBridgeImpl(Context context) {
		this.context = context;
	}

	/**
	 * Returns an empty array on every call without any network access.
	 */
	public byte[] loadDataFromUrl(String url) {
		Log.w("UpdateCheckBridgeImpl", "loadDataFromUrl");
		return new byte[0];
	}

	public void streamDataFromUrl(final String baseUrl, final byte[] postData,
			final long callback) throws MalformedURLException {
		// The method returns once start() does, so any result comes back through the callback
		// handed to DataStreamer, not a return value.
		DataStreamer streamer = new DataStreamer(baseUrl, postData, callback,
				context);
		streamer.start();
	}

	public boolean storeFile(String filePath, byte[] data) {
		Log.w("UpdateCheckBridgeImpl", "storeFile(" + filePath + ")");
		try {
			File f = new File(filePath);
			File parent = f.getParentFile();
			// The result of mkdirs is not checked; if the folder is missing, createTempFile below
			// throws and the method returns false.
			parent.mkdirs();

			// A uniquely named temp file in the same folder means the target is replaced only
			// after all bytes are written, and the rename stays within one directory.
			File tempFile = File.createTempFile("WCL_", f.getName(), parent);
			Log.i("UpdateCheckBridgeImpl", "Writing to temp file " + tempFile);
			FileOutputStream fout = new FileOutputStream(tempFile);
			try {
				fout.write(data);
			} catch (IOException e) {
				// A failed write deletes the partial temp file before the exception reaches the
				// outer catch, which returns false.
				tempFile.delete();
				throw e;
			} finally {
				fout.close();
			}
			// Deleting first clears the way for renameTo, whose handling of an existing target
			// depends on the platform; a failed delete is only logged, and the rename decides the
			// result.
			if (f.exists()) {
				if (!f.delete()) {
					Log.e("UpdateCheckBridgeImpl", "Could not delete " + f);
				}
			}
			if (tempFile.renameTo(f)) {
				return true;
			} else {
				Log.e("UpdateCheckBridgeImpl", "Could not rename " + tempFile
						+ " to " + filePath);
				return false;
			}
		} catch (IOException e) {
			Log.e("UpdateCheckBridgeImpl", "Error writing " + filePath, e);
			return false;
		}
	}

	public String getBundleString() {
		return DDUtil.getPackageName(context);
	}

	public String getBundleVersion() {
		return DDUtil.getPackageVersion(context);
	}

	/**
	 * Upper-cases only the first character: "abc" gives "Abc", an upper-case start returns s
	 * unchanged, and null or empty gives "".
	 */
	private String capitalize(String s) {
		if (s == null || s.length() == 0) {
			return "";
		}
		char first = s.charAt(0);
		if (Character.isUpperCase(first)) {
			return s;
		} else {
			return Character.toUpperCase(first) + s.substring(1);
		}
	}

	private String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// A model that already starts with the manufacturer, e.g. "Abc" and "Abc X1", is used
		// alone so the name isn't doubled; otherwise "abc" and "X1" give "Abc X1".
		if (model.startsWith(manufacturer)) {
			return capitalize(model);
		} else {
			return capitalize(manufacturer) + " " + model;
		}
	}

	public String getDeviceType() {
		String retval;
		try {
			// Every character other than letters, digits, underscore and hyphen becomes an
			// underscore, so "Abc X1 (2)" becomes "Abc_X1__2_".
			retval = getDeviceName().replaceAll("[^0-9a-zA-Z_-]", "_");
		} catch (Exception ex) {
			// Any exception while building the name, such as a null build field, makes the result
			// "unknown".
			Log.e("UpdateCheckBridge", "Error getting device type", ex);
			retval = "unknown";
		}
		return retval;
	}

	public String getUserProperty(String key) {
		SharedPreferences settings = context.getSharedPreferences(
				DDUtil.PREFS_NAME, android.content.Context.MODE_PRIVATE);
		// Returns null when the key has never been set.
		String retval = settings.getString(key, null);
		return retval;
	}

	public void setUserProperty(String key, String value) {
		try {
			SharedPreferences settings = context.getSharedPreferences(
					DDUtil.PREFS_NAME, android.content.Context.MODE_PRIVATE);
			SharedPreferences.Editor prefsEditor = settings.edit();
			prefsEditor.putString(key, value);
			// commit writes synchronously; its boolean result is not checked, and any exception is
			// logged with the key and value instead of reaching the caller.
			prefsEditor.commit();
		} catch (Exception ex) {
			Log.e("UpdateCheckBridgeImpl", key + " -> " + value, ex);
		}
	}

	public void showAppUpdateAlert(String url) {
		// TODO alert someone the app is out of date!
		Log.w("UpdateCheckBridgeImpl", "showAppUpdateAlert");
	}

	/**
	 * Copies the given files into the score folder from assets/scores/,
	 * falling back to assets/scores/songs/, unless they already exist there.
	 * Files starting with "trueThrushDemo" are always copied.
	 */
	public void copyFilesFromResourcesToScoreFolderIfNewer(
			String scoreFolderAbsolutePath, String[] resourcesToCopy) {
		Log.w("UpdateCheckBridgeImpl",
				"Attempting to copy assets to score folder: "
						+ Arrays.toString(resourcesToCopy));

		for (String filename : resourcesToCopy) {

			InputStream in = null;
			FileOutputStream out = null;
			try {
				File fileInScoreFolder = new File(scoreFolderAbsolutePath,
						filename);
				File scoreFolder = new File(scoreFolderAbsolutePath);
				// The folder is made before each file so createTempFile below has a directory to
				// write into.
				scoreFolder.mkdirs();

				if (!fileInScoreFolder.exists()
						|| filename.startsWith("trueThrushDemo")) {

					Log.i("UpdateCheckBridgeImpl", "Copying " + filename
							+ " to " + scoreFolderAbsolutePath);

					// try main score folder first
					try {
						in = context.getAssets().open("scores/" + filename);
					} catch (FileNotFoundException ex) {
						// try the songs folder
						try {
							in = context.getAssets().open(
									"scores/songs/" + filename);
						} catch (FileNotFoundException ex2) {
							// When neither asset path exists, the exception from the scores/
							// lookup is rethrown, so that is the one logged below.
							throw ex;
						}
					}

					// Copying into a temp file and renaming afterwards keeps any existing file in
					// the score folder intact until a full copy exists.
					File temp = File.createTempFile("WCL", filename, new File(
							scoreFolderAbsolutePath));

					out = new FileOutputStream(temp);

					byte[] buf = new byte[4000];
					int read;
					// Stops on a read of 0 or -1; if a read or write throws, the finally below closes
					// the streams.
					while ((read = in.read(buf)) > 0) {
						out.write(buf, 0, read);
					}
					// Both streams are closed before the rename so the temp file is complete when
					// it takes the target's place.
					in.close();
					out.close();
					try {
						// delete signals failure by returning false rather than throwing, so a
						// failure here surfaces only if the rename then fails.
						fileInScoreFolder.delete();
					} catch (Exception ex) {
						// ignored
					}
					if (!temp.renameTo(fileInScoreFolder)) {
						Log.e("UpdateCheckBridgeImpl", "Could not copy asset "
								+ filename);
					}
				}
			} catch (IOException ex) {
				// An IOException for one file is logged and the loop goes on to the next, so one
				// missing asset doesn't stop the rest.
				Log.w("UpdateCheckBridgeImpl", "Could not copy asset "
						+ filename, ex);
			} finally {
				try {
					if (in != null) {
						in.close();
					}
					if (out != null) {
						out.close();
					}
				} catch (IOException ex) {
					// ignored
				}
			}
		}
	}
}
