/*
 * Runs a local HTTP server that logs each request's method and URI, sends three URLs through the
 * notify built-in, and expects exactly those requests in call order.
 */
package com.zenravio.s80;

import static org.junit.Assert.assertEquals;
import static testing.BuiltinWrappers.call;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testing.BuiltinWrappers;
import testing.Game;

/** The notify built-in (served by the activity) sends one request per URL, in order. */
@RunWith(RobolectricTestRunner.class)
public class HttpNotifyTest {

	static final int NOTIFY = -1990370973;

	@Test
	public void notifiedUrlsArriveOnePerUrlInOrder() throws Exception {
		System.clearProperty("http.proxyHost");
		BlockingQueue<String> arrived = new LinkedBlockingQueue<>();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A thread pool rather than one thread lets a later request be handled while the first is
		// still sleeping, so request order is set only by the sender.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			arrived.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
			try {
				// A slow first reply: a later URL must still not overtake it.
				if (arrived.size() == 1) Thread.sleep(300);
			} catch (InterruptedException e) {
			}
			exchange.sendResponseHeaders(200, 2);
			exchange.getResponseBody().write("ok".getBytes());
			exchange.close();
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort();
		BuiltinWrappers.start(new int[][] { { NOTIFY, 1 } });
		Game.activity.initModule();

		call(NOTIFY, url + "/a?x=1");
		call(NOTIFY, url + "/b");
		call(NOTIFY, url + "/c");
		List<String> got = new ArrayList<>();
		// Waits up to 5 s for each of the three expected requests, then 1 s for a fourth that must
		// not come; a duplicate request would make the list four long and fail the comparison.
		for (String s; got.size() < 4 && (s = arrived.poll(got.size() < 3 ? 5 : 1, TimeUnit.SECONDS)) != null;) got.add(s);
		assertEquals(Arrays.asList("GET /a?x=1", "GET /b", "GET /c"), got);
		Game.activity.notifier.stop();
		server.stop(0);
	}
}
