/*
 * Base for the app's Robolectric tests. Before each test it starts the content server on the
 * sample content folder through AppStart. Afterwards it stops the server and resets the app's
 * shared state. A subclass may replace server with another one, and stop then acts on whichever
 * server is current.
 */
package kr.co.sysavan.christmas13iap;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import kr.co.sysavan.stubs.AppStart;
import kr.co.sysavan.stubs.ContentServer;

/**
 * Each test runs against the content server stand-in on loopback and leaves no process-wide state
 * behind for the next.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1136dp-h640dp-land-mdpi")
public abstract class AppTestBase {
	protected ContentServer server;

	@Before
	public void serve() throws Exception {
		server = AppStart.serve(new File("stubs/content"));
	}

	@After
	public void stop() throws Exception {
		server.stop();
		AppStart.reset();
	}
}
