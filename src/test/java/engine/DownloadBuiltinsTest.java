/*
 * Drives the script's download built-ins through BuiltinWrappers against a local HttpServer whose
 * replies come from a path-to-body map. Each request is logged as method, URI and body, so the
 * test can check how GET and POST arguments are sent. The fetch helper follows the order the
 * built-ins need: open, optionally send, poll the size until it is known, then fetch and poll
 * until every byte has been counted and the content is available. The tests then read the body as
 * JSON, XML, text, a zip archive or a file, and check the error sizes for failed, missing and
 * unsized replies.
 */
package engine;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testing.BuiltinWrappers.call;

import adapter.AdaResource;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testing.BuiltinWrappers;

/** Downloads through the script built-ins, against an HTTP server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class DownloadBuiltinsTest {

	/**
	 * Built-in identifiers passed to call; start registers each one with its argument count (1 for
	 * those given an argument, 0 otherwise).
	 */
	static final int OPEN = -2011758053, GET = 157235680, POST = 846228218, SIZE = 378410111, FETCH = 2039140921,
			RECEIVED = -1454060139, CLOSE = 2006572433, TEXT = -991651026, XML = -988292331, JSON = -967483636,
			UNZIP = -986560608, WRITE = -1091333471;

	/**
	 * Response bodies keyed by request path; a path with no entry gets a 404.
	 */
	private final Map<String, byte[]> bodies = new HashMap<>();
	/**
	 * Synchronized because the handler adds entries on the server's threads while the test thread
	 * reads the list.
	 */
	private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
	private HttpServer server;
	private String url;

	@Before
	public void start() throws Exception {
		System.clearProperty("http.proxyHost");
		// Port 0 lets the system choose a free port, which is read back to build the URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String sent = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
			requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + sent);
			byte[] body = bodies.get(exchange.getRequestURI().getPath());
			boolean chunked = exchange.getRequestURI().getPath().equals("/chunked");
			// A length of 0 makes the reply chunked, -1 sends no body, and any other value is a
			// fixed Content-Length. "/chunked" therefore has no declared size, and 404 or empty
			// replies send no body.
			exchange.sendResponseHeaders(body == null ? 404 : 200, chunked ? 0 : body == null || body.length == 0 ? -1 : body.length);
			if (body != null) exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort();
		BuiltinWrappers.start(new int[][] { { OPEN, 1 }, { GET, 1 }, { POST, 1 }, { SIZE, 0 }, { FETCH, 0 }, { RECEIVED, 0 },
				{ CLOSE, 0 }, { TEXT, 0 }, { XML, 0 }, { JSON, 0 }, { UNZIP, 1 }, { WRITE, 1 } });
	}

	@After
	public void stop() {
		// Closes any open download before the server goes away.
		call(CLOSE);
		server.stop(0);
	}

	/** Opens, sends the request and asks the size in the same tick, then downloads the body; returns the size. */
	private int fetch(String address, int request, String args) throws Exception {
		call(OPEN, address);
		if (request != 0) call(request, args);
		// The size is read in the same call sequence as the open, before the worker has finished.
		int size = call(SIZE).getNumber();
		// -2 means the size is not known yet, so polling continues every 5 ms for up to 5 seconds.
		for (long end = System.currentTimeMillis() + 5000; size == -2 && System.currentTimeMillis() < end; Thread.sleep(5)) {
			size = call(SIZE).getNumber();
		}
		// A negative size, such as -1 for errors, returns before any body is fetched.
		if (size < 0) return size;
		call(FETCH);
		// All bytes are counted a moment before the content is handed over (it is null until then).
		for (long end = System.currentTimeMillis() + 5000; call(RECEIVED).getNumber() < size || call(TEXT).getType() == 0;) {
			assertTrue("body not received", System.currentTimeMillis() < end);
			Thread.sleep(5);
		}
		return size;
	}

	@Test
	public void downloadedBodyIsUsedAsJsonXmlTextZipAndFile() throws Exception {
		byte[] json = "{\"a\":1,\"b\":[true,\"x\",{\"c\":null}]}".getBytes(UTF_8);
		bodies.put("/j", json);
		bodies.put("/x", "<r><a>1</a><b><c>x</c></b></r>".getBytes(UTF_8));
		bodies.put("/t", "h\u00e9!".getBytes(UTF_8));
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			out.putNextEntry(new ZipEntry("d/f.txt"));
			out.write("zipped".getBytes(UTF_8));
		}
		bodies.put("/z", zip.toByteArray());

		// The size is asked in the tick that opens the download: the worker must not miss it.
		assertEquals(json.length, fetch(url + "/j", GET, "a=1&b=2"));
		// JSON objects become lists of [key, value] pairs, arrays become lists, and null reads as
		// jsnull.
		assertEquals("[[a,1],[b,[true,x,[[c,jsnull]]]]]", call(JSON).toString());
		// POST sends its arguments as the body, while GET appends them to the query.
		fetch(url + "/x?v=3", POST, "k=v");
		assertEquals("[[a,1],[b,[[c,x]]]]", call(XML).toString());
		fetch(url + "/z", 0, null);
		// UNZIP extracts into "out" under the resource base directory, keeping the entry's
		// subfolder.
		assertTrue(call(UNZIP, "out").isTrue());
		String base = AdaResource.getBaseDirectory();
		assertEquals("zipped", new String(Files.readAllBytes(new File(base, "out/d/f.txt").toPath()), UTF_8));
		// The URL already has "?q", so the arguments are joined with "&", giving "/t?q&r=1".
		fetch(url + "/t?q", GET, "r=1");
		assertEquals("h\u00e9!", call(TEXT).getString());
		assertTrue(call(WRITE, "t.txt").isTrue());
		assertEquals("h\u00e9!", new String(Files.readAllBytes(new File(base, "t.txt").toPath()), UTF_8));
		// GET requests carry empty bodies, which leaves the trailing space after the URI.
		assertEquals(Arrays.asList("GET /j?a=1&b=2 ", "POST /x?v=3 k=v", "GET /z ", "GET /t?q&r=1 "), requests);
		call(CLOSE);
		assertEquals(0, call(TEXT).getType()); // no content once closed
	}

	@Test
	public void unreachableServerNon200OrUnsizedReplyGivesTheErrorSize() throws Exception {
		int port;
		// Binding a port and closing it at once gives a port that is most likely unused, so the
		// connection is refused.
		try (ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
			port = closed.getLocalPort();
		}
		assertEquals(-1, fetch("http://127.0.0.1:" + port + "/j", GET, "a=1"));
		// A 404 reply gives -1.
		assertEquals(-1, fetch(url + "/missing", 0, null));
		bodies.put("/chunked", "abc".getBytes(UTF_8));
		// A chunked reply has no Content-Length and also gives -1, even though it carries a body.
		assertEquals(-1, fetch(url + "/chunked", 0, null));
	}
}
