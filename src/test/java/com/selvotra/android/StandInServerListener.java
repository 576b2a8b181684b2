/*
 * Starts the StandInServer once per test run, using the port, data directory and key directory
 * given as system properties, and stops it when the run ends.
 */
package com.selvotra.android;

import com.selvotra.server.StandInServer;

import java.io.File;

import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.RunListener;

/**
 * Starts the stand-in backend before the tests and stops it after them (surefire's listener).
 */
public class StandInServerListener extends RunListener {

	private StandInServer server;

	@Override
	public void testRunStarted(Description description) throws Exception {
		// Sets AWT to headless mode before the server is built.
		System.setProperty("java.awt.headless", "true");
		server = new StandInServer(Integer.getInteger("standin.port"),
				new File(System.getProperty("standin.data")), new File(System.getProperty("standin.keys")));
	}

	@Override
	public void testRunFinished(Result result) throws Exception {
		server.stop();
	}
}
