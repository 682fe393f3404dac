// Stand-in for the Firebase push-service instance id (not served here): it makes one random token
// per process and talks to no service.
package com.google.firebase.iid;

import java.util.UUID;

public final class FirebaseInstanceId {

	private static FirebaseInstanceId instance;

	/**
	 * Firebase keeps its token across restarts; this one doesn't.
	 */
	private final String token = UUID.randomUUID().toString();

	private FirebaseInstanceId() {
	}

	public static synchronized FirebaseInstanceId getInstance() {
		if (instance == null) {
			instance = new FirebaseInstanceId();
		}
		return instance;
	}

	public String getToken() {
		return token;
	}
}
