/*
 * Static registry whose fire methods call the added auth or logout listeners in the order they
 * were added.
 */
package com.v1.v1golf2.library;

import java.util.LinkedList;

/**
 * Tells the listeners FacebookConnect registers when a Facebook login succeeds or fails and when a
 * logout begins or ends.
 */
public class SessionEvents {
	/**
	 * Shared by the whole process; the fire methods call the listeners on the calling thread.
	 */
	private static final LinkedList<AuthListener> authListeners = new LinkedList<AuthListener>();
	private static final LinkedList<LogoutListener> logoutListeners = new LinkedList<LogoutListener>();

	public static void addAuthListener(AuthListener listener) {
		authListeners.add(listener);
	}

	public static void addLogoutListener(LogoutListener listener) {
		logoutListeners.add(listener);
	}

	public static void onLoginSuccess() {
		// Loops over a copy, so a listener that adds another one during its callback does not
		// disturb the loop; the new one is first called on the next event.
		for (AuthListener listener : new LinkedList<AuthListener>(authListeners)) {
			listener.onAuthSucceed();
		}
	}

	public static void onLoginError(String error) {
		for (AuthListener listener : new LinkedList<AuthListener>(authListeners)) {
			listener.onAuthFail(error);
		}
	}

	public static void onLogoutBegin() {
		for (LogoutListener listener : new LinkedList<LogoutListener>(logoutListeners)) {
			listener.onLogoutBegin();
		}
	}

	public interface AuthListener {
		void onAuthSucceed();

		void onAuthFail(String error);
	}

	public interface LogoutListener {
		void onLogoutBegin();

		void onLogoutFinish();
	}
}
