/*
 * Throws from a new thread so that the uncaught-exception handler set up at the app's start
 * handles it, then waits for the server's recorded crash reports and checks that exactly one
 * arrived with the package name and the thrown message.
 */
package com.pridevia.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pridevia.AppHost;

import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J20: an uncaught error in the app reaches the server through ACRA and PrideviaCrashReportSender.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

	private AppHost host;

	@After
	public void tearDown() {
		host.close();
	}

	@Test
	public void uncaughtErrorIsReportedToTheServer() throws Exception {
		// the crash reporter was set up at the app's start, with the settings of then
		host = AppHost.onStartSettings();
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				throw new IllegalStateException("boom in the app");
			}
		});
		t.start();
		t.join();
		List<JsonNode> reports = host.server.state().crashReports;
		// The report is sent after the thread has ended, so poll at most 100 times at 50 ms, about
		// five seconds, and stop as soon as a report is in.
		for (int i = 0; i < 100 && reports.isEmpty(); i++) {
			Thread.sleep(50);
		}
		assertEquals(1, reports.size());
		assertEquals("com.pridevia.radio", reports.get(0).path("packageName").asText());
		assertTrue(reports.get(0).path("stackTrace").asText().contains("boom in the app"));
	}
}
