/*
 * Gives every subclass test its own StubServer in the protected server field, started before and
 * stopped after each test, so no two tests ever share one.
 */
package com.quanetix.android;

import org.junit.After;
import org.junit.Before;

import stubserver.StubServer;

/** A job test against the stand-in server: started on a free 127.0.0.1 port before each test, stopped after it. */
public abstract class ServerTest {
	protected StubServer server;

	@Before
	public void startServer() throws Exception {
		server = StubServer.start(0);
	}

	@After
	public void stopServer() {
		server.stop();
	}
}
