// Stand-in for the Facebook SDK 3.x Session (com.facebook): a plain sign-in without Facebook. It
// signs in the identity that the Java system property "facebook.identity" names ("<id>" or
// "<id>:<name>", e.g. "1234:Jane Doe"); with none set the login fails as a refused login does
// (CLOSED_LOGIN_FAILED). As with the real login screen, the outcome reaches the callback later,
// on the main thread.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class Session {

	/** The system property naming the identity that signs in. */
	public static final String IDENTITY_PROPERTY = "facebook.identity";

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	private static Session activeSession;

	private SessionState state = SessionState.CREATED;
	private String accessToken;
	private String userId;
	private String userName;

	public static Session getActiveSession() {
		return activeSession;
	}

	public static Session openActiveSession(Activity activity, boolean allowLoginUI, final StatusCallback callback) {
		final Session session = new Session();
		activeSession = session;
		session.state = SessionState.OPENING;
		final String identity = System.getProperty(IDENTITY_PROPERTY, "").trim();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Exception exception = null;
				if (identity.length() == 0) {
					session.state = SessionState.CLOSED_LOGIN_FAILED;
					exception = new Exception("Log in refused: no identity set in " + IDENTITY_PROPERTY);
				} else {
					int colon = identity.indexOf(':');
					session.userId = colon < 0 ? identity : identity.substring(0, colon);
					session.userName = colon < 0 ? identity : identity.substring(colon + 1);
					session.accessToken = UUID.randomUUID().toString();
					session.state = SessionState.OPENED;
				}
				if (callback != null) {
					callback.call(session, session.state, exception);
				}
			}
		});
		return session;
	}

	/** The stand-in's login shows no screen, so no result is ever its own. */
	public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	public boolean isOpened() {
		return state.isOpened();
	}

	public boolean isClosed() {
		return state.isClosed();
	}

	public String getAccessToken() {
		return isOpened() ? accessToken : null;
	}

	String getUserId() {
		return userId;
	}

	String getUserName() {
		return userName;
	}
}
