package com.v1.v1golf2.library;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.android.Facebook;

/**
 * Keeps FacebookConnect's access token and its expiry in a private preference file, so a
 * connection survives restarts.
 */
public class SessionStore {
	private static final String PREFS = "facebook-session";
	private static final String TOKEN = "access_token";
	private static final String EXPIRES = "expires_in";

	public static boolean save(Facebook session, Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
		editor.putString(TOKEN, session.getAccessToken());
		editor.putLong(EXPIRES, session.getAccessExpires());
		// commit writes synchronously and reports whether the write succeeded.
		return editor.commit();
	}

	/** Puts the stored token back on the session; true when the session is then valid. */
	public static boolean restore(Facebook session, Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String token = prefs.getString(TOKEN, null);
		// With no stored token the session is left as it was, and its own state decides the
		// result.
		if (token != null) {
			session.setAccessToken(token);
			// A missing expiry reads as 0.
			session.setAccessExpires(prefs.getLong(EXPIRES, 0));
		}
		return session.isSessionValid();
	}

	public static void clear(Context context) {
		// Removes both the token and the expiry.
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().commit();
	}
}
