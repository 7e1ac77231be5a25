// Stand-in for the Facebook SDK 3.x Request (com.facebook): the "me" request answers the signed-in
// identity of the session (see Session), later, on the main thread; without an open session the
// user is null.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Request {

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	public static void executeMeRequestAsync(final Session session, final GraphUserCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (session != null && session.isOpened()) {
					final String id = session.getUserId();
					final String name = session.getUserName();
					callback.onCompleted(new GraphUser() {
						@Override
						public String getId() {
							return id;
						}

						@Override
						public String getName() {
							return name;
						}
					}, new Response(null));
				} else {
					callback.onCompleted(null, new Response("Session is not open"));
				}
			}
		});
	}
}
