/*
 * For each screen configuration, starts StubServer, launches the app through Host, and saves a
 * screenshot and the visible texts. With the name property set, it goes on either through the
 * account page when "Create account" shows, or through Sign in and the registration form. It then
 * runs the app for up to two minutes and captures again. The server is stopped in finally,
 * whatever throws.
 */
package com.quanetix.android;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import stubserver.StubServer;

/**
 * Starts the app the way its host does (see Host): the stand-in server on a free port, base_url
 * pointed at it, MainActivity from the launcher, until the app is idle; then writes
 * target/start-<device>.png and prints the texts on the screen (a new install: the preview page). A
 * user's input, when given, is typed into the sign-in form that the page's Sign in opens:
 * -Dname="First Last" -Demail=... -Dprofession=<label> (Register stays disabled without one).
 * -Dcreator_id=medl starts the literature-only product, whose account page takes -Dname, -Demail and -Dpassword.
 * Run: mvn -B test -Dtest=AppStart [-Dname=... -Demail=...]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	@Config(qualifiers = "w411dp-h891dp")
	public void phone() throws Exception {
		start("phone");
	}

	@Test
	@Config(qualifiers = "sw720dp-w1280dp-h800dp-land")
	public void tablet() throws Exception {
		start("tablet");
	}

	private void start(String device) throws Exception {
		StubServer server = StubServer.start(0);
		try {
			Host host = Host.launch(server, System.getProperty("creator_id"));
			show(host, device);
			String name = System.getProperty("name");
			if (name != null) {
				// The branch is chosen by what is on screen, not by the creator_id property.
				if (host.find("Create account") != null) { // the literature-only product's account page
					host.createAccount(name, System.getProperty("email", ""), System.getProperty("password", ""));
				} else {
					host.tap("Sign in");
					show(host, device + "-signin");
					host.register(name, System.getProperty("email", ""), System.getProperty("profession"));
				}
				// Up to 120 s, less if the app stays quiet for 1.5 s.
				host.run(120000);
				show(host, device + "-registered");
			}
		} finally {
			server.stop();
		}
	}

	private static void show(Host host, String device) throws Exception {
		File png = new File("target/start-" + device + ".png");
		host.shoot(png);
		// One header line gives the device label, the top activity's simple name, " (dialog)" when
		// a dialog shows, and the PNG path; the visible texts follow.
		System.out.println("== " + device + ": " + host.top().getClass().getSimpleName()
				+ (Host.dialog() != null ? " (dialog)" : "") + ", screen " + png + "\n" + host.texts());
	}
}
