/*
 * Posts an event ID, user name, password and fixed language and mobile-source fields as a
 * URL-encoded form to a web service on a background thread, then turns the JSON object in the
 * reply into participant data. doInBackground builds and runs the request, readStream collects the
 * reply body as one string, and parseServerResponse cuts that string down to its outermost braces
 * and parses it. Any exception while sending or reading gives a logged error and a null result. A
 * reply with no braces, or one that fails to parse, also gives null.
 */
package com.miretra.mea2.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.miretra.mea2.models.artez.ArtezMobileParticipantWithSourceData;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

/**
 * @desc this asyncTask gets the participant data from the Artez server
 */
public class ArtezGetDataTask extends AsyncTask<Void, Integer, ArtezMobileParticipantWithSourceData>
{
	//*****************************************************
	// region CONSTANTS
	//*****************************************************
	private static final String TAG = ArtezGetDataTask.class.getSimpleName();
	private static final String HEADER_CONTENT_TYPE = "Content-Type";
	private static final String HEADER_CONTENT_TYPE_VALUE = "application/x-www-form-urlencoded";

	/**
	 * Read once, when the class loads, from the system property mea.artezUrl; if the property is
	 * unset, the built-in service address is used.
	 */
	private static final String ARTEZ_URL = System.getProperty("mea.artezUrl", "https://secure.e2rm.com/webgetservice/mobile.asmx/mobileParticipantWithSource");

	private static final String LANGUAGE_CODE = "languageCode";
	private static final String LANGUAGE_CODE_EN = "en";
	private static final String MOBILE_SOURCE = "mobileSource";
	private static final String MOBILE_SOURCE_ANDROID = "android";
	private static final String EVENT_ID = "eventId";
	private static final String USER_NAME = "userName";
	private static final String PASSWORD = "password";
	// endregion

	//*****************************************************
	// region VARIABLES MEMBERS
	//*****************************************************
	private final String _eventId;
	private final String _user;
	private final String _password;
	//endregion

	//*****************************************************
	// region CONSTRUCTOR
	//*****************************************************
	public ArtezGetDataTask(String eventId, String user, String password)
	{
		// Stored as given; null values are not checked and go straight into the form pairs.
		_eventId = eventId;
		_user = user;
		_password = password;
	}
	// endregion

	//*****************************************************
	// region METHODS
	//*****************************************************
	@Override
	protected ArtezMobileParticipantWithSourceData doInBackground(Void... params) {
		HttpsURLConnection urlConnection = null;
		boolean destroyConnection = false;

		HttpResponse response;
		HttpEntity responseEntity;
		HttpClient httpClient = new DefaultHttpClient();
		try {
			HttpPost httpPost = new HttpPost(ARTEZ_URL);
			httpPost.setHeader(HEADER_CONTENT_TYPE, HEADER_CONTENT_TYPE_VALUE);
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair(EVENT_ID, _eventId));
			nameValuePairs.add(new BasicNameValuePair(USER_NAME, _user));
			nameValuePairs.add(new BasicNameValuePair(PASSWORD, _password));
			nameValuePairs.add(new BasicNameValuePair(LANGUAGE_CODE, LANGUAGE_CODE_EN));
			nameValuePairs.add(new BasicNameValuePair(MOBILE_SOURCE, MOBILE_SOURCE_ANDROID));
			// UrlEncodedFormEntity percent-encodes each value, so a password containing & or =
			// still travels as a single field.
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			response = httpClient.execute(httpPost);
			responseEntity = response.getEntity();
			InputStream in = responseEntity.getContent();

			String results = readStream(in);

			// Parsing runs inside the try, so the content stream has been read to its end before
			// the finally block shuts down the connection manager.
			return parseServerResponse(results);
		}
		catch (Exception e) {
			// Catching Exception handles network, I/O and encoding failures the same way; the
			// caller cannot tell them apart and only sees null.
			Log.e(TAG, "Could not get the participant data", e);
			return null;
		}
		finally {
			if (destroyConnection) {
				urlConnection.disconnect();
			}
			// Closes the response's connection, and with it its stream.
			httpClient.getConnectionManager().shutdown();
		}
	}

	private ArtezMobileParticipantWithSourceData parseServerResponse(String data)
	{
		ArtezMobileParticipantWithSourceData result = null;
		// Keep only the JSON object between the first '{' and the last '}'.
		if (data != null && !data.isEmpty()) {
			int start = data.indexOf('{');
			int end = data.lastIndexOf('}');
			// Example: for xx{"a":1}yy, start is 2 and end is 8, so substring(2, 9) gives {"a":1}.
			// For "}{" the '{' comes after the '}', so nothing is parsed.
			if (start != -1 && end != -1 && start <= end) {
				String ap = data.substring(start, end + 1);
				result = null;
				try {
					// The constructor parses the JSON text; a JSONException leaves result null.
					result = new ArtezMobileParticipantWithSourceData(ap);
				}
				catch (JSONException e) {
				}
			}
		}
		return result;
	}

	private String readStream(InputStream in) throws IOException {
		// InputStreamReader without a charset decodes with the platform default.
		InputStreamReader is = new InputStreamReader(in);
		StringBuilder sb=new StringBuilder();
		BufferedReader br = new BufferedReader(is);
		// readLine strips line terminators, so the lines are joined with no separators between
		// them.
		String read = br.readLine();

		while(read != null) {
			sb.append(read);
			read = br.readLine();
		}

		return sb.toString();
	}

	// endregion

}
