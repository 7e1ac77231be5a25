package com.miretra.mea2.models;

import android.content.Context;
import android.util.Log;

import com.miretra.mea2.AppConfig;
import com.miretra.util.JSONUtils;
import com.miretra.util.network.HttpClientFactory;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps event counters in the private file stats_<appId>.json and uploads them in synchronize().
 * The posted counts are taken off only after the server answers 200.
 */
public class StatsData {
	private static final String TAG = StatsData.class.getCanonicalName();
	
	private static final String STATS_JSON_FILE_PREFIX= "stats_";
	private static final String STATS_JSON_FILE_SUFFIX = ".json";
	
	private Context context = null;
	
	private long appId;
	
	/**
	 * Loaded from stats_<appId>.json by the first track, and again after a successful post sets
	 * stats to null.
	 */
	private JSONObject stats = null;
	
	public StatsData(Context mContext, long appId) {
		context = mContext;
		this.appId = appId;
	}
	
	private String getStatsFileName() {
		return STATS_JSON_FILE_PREFIX + appId + STATS_JSON_FILE_SUFFIX; // stats_999.json
	}
	
	/**
	 * Gets an anonymous counter for use when tracking any non-stateful event
	 */
	public Counter getCounter(final Counter.Type key)
	{
		assert !key.toString().contains("<id>") : "This key needs an id";
		return getCounter(key.toString(), "");
	}
	
	public Counter getCounter(final Counter.Type key, long id)
	{
		assert id >= 0 : "WHAT DID YOU DO!? Int less than 0?";
		assert key.toString().contains("<id>") : "Either you've called this incorrectly or the key doesn't need an id";
		
		return getCounter(key.toString(), id + "");
	}
	
	public Counter getCounter(final Counter.Type key, String id)
	{
		assert id != null : "WHAT DID YOU DO!? No id?";
		assert key.toString().contains("<id>") : "Either you've called this incorrectly or the key doesn't need an id";
		
		return getCounter(key.toString(), id);
	}
	
	/**
	 * Builds the final key by replacing "<id>" in the key with id. When id is empty, the
	 * placeholder is simply removed.
	 */
	private Counter getCounter(final String key, final String id)
	{
		return new Counter(){
			public void increment()
			{
				track(key.replace("<id>", id), 1);
			}
			
			@Override
			public void add(int i) {
				track(key.replace("<id>", id), i);
			}
		};
	}
	
	/**
	 * Synchronized, so concurrent increments do not lose counts. The whole file is rewritten on
	 * every call.
	 */
	private synchronized void track(String key, int value)
	{
		if(stats == null)
			stats = getStatsObject();
		
		try {
			if(stats.has(key)) {
				int curCount = stats.getInt(key);
				stats.put(key, curCount + value);
				
			} else {
				stats.put(key, value);
			}
			
			writeJSON(getStatsFileName(), stats);
			
		} catch (JSONException e) {
			Log.e(TAG, "Could not track stats", e);
		}
	}
	
	/**
	 * Retrieves the local stats object from persistent storage
	 */
	private JSONObject getStatsObject() {
		return loadJSON(getStatsFileName());
	}
	
	/**
	 * Gets JSON from the given file
	 * @param jsonFile The filename containing valid json data
	 * @return A JSONObject based on the data in the JSON file
	 */
	private JSONObject loadJSON(String jsonFile) {		
		JSONObject json = JSONUtils.loadJSONObjectFromFile(context, jsonFile);
		
		if (json == null) {
			json = new JSONObject();
		}
		
		return json;
	}
	
	/**
	 * Failures are only logged, so counts that were never written are lost when the process ends.
	 */
	private void writeJSON(String jsonFn, JSONObject jsonObject) {
		OutputStream s;
		
		try {
			s = context.openFileOutput(jsonFn, Context.MODE_PRIVATE);
			try {
				s.write(jsonObject.toString().getBytes());
			} finally {
				s.close();
			}
		} catch (Exception e) {
			Log.e(TAG, "Could not write file to disk", e);
		}
	}
	
	/**
	 * Posts local stats to the server
	 * @return whether or not posting was successful. If false is returned then it is unsafe to remove the local stats.
	 */
	private boolean postStats() throws JSONException, UnsupportedEncodingException, ClientProtocolException, IOException {
		// The stats are reread from disk, not taken from the in-memory object, so an update that
		// failed to write is not posted.
		JSONObject statsToPost = getStatsObject();
		
		// Don't bother posting if there are no stats to post
		if (statsToPost.length() > 0) {
			Log.d(TAG, "Posting stats to app ID " + appId + ": " + statsToPost);
			
			List<NameValuePair> params = buildPostParams(statsToPost);
			HttpPost request = new HttpPost(AppConfig.API_PREFIX + appId + AppConfig.API_SUFFIX + "/stats");
			request.setEntity(new UrlEncodedFormEntity(params));
			
			HttpClient client = HttpClientFactory.getClient();
			
			HttpResponse response = client.execute(request);
			
			if (response.getStatusLine().getStatusCode() == 200) {
				// Takes the posted counts off the file and sets stats to null under the same lock as
				// track, so the next track call reloads from the file. Counts tracked between the
				// read above and this point stay for the next post.
				synchronized (StatsData.this) {
					JSONObject left = getStatsObject();
					for (Iterator<String> keys = statsToPost.keys(); keys.hasNext(); ) {
						String key = keys.next();
						int count = left.optInt(key) - statsToPost.getInt(key);
						if (count > 0) {
							left.put(key, count);
						} else {
							left.remove(key);
						}
					}
					writeJSON(getStatsFileName(), left);
					stats = null;
				}
			} else {
				Log.w(TAG, "Could not post stats to server. Status code: " + response.getStatusLine().getStatusCode());
				return false;
			}				
		}

		return true;
	}
	
	/**
	 * Sends the stats as numbered pairs: key1/value1, key2/value2, and so on, counting from 1.
	 */
	private List<NameValuePair> buildPostParams(JSONObject statsToPost) throws JSONException {
		Iterator<String> keys = statsToPost.keys();
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		
		int keyCount = 0;
		
		while (keys.hasNext()) {
			String key = keys.next();
			keyCount++;
			
			params.add(new BasicNameValuePair("key" + keyCount, key));
			params.add(new BasicNameValuePair("value" + keyCount, statsToPost.getInt(key) + ""));
		}
		
		return params;
	}
	
	/**
	 * Posts stats to server and removes local cache if successful.
	 */
	public boolean synchronize() throws SynchronizeException {
		// IO and JSON errors are wrapped in SynchronizeException; a non-200 reply gives false and
		// keeps the local stats.
		try {
			boolean statsPushed = postStats();
			
			return statsPushed;
		} catch (IOException e) {
			throw new SynchronizeException(e);
		} catch (JSONException e) {
			throw new SynchronizeException("Error parsing stats.json", e);
		}
	}

}
