/*
 * Drives the socket built-ins through BuiltinWrappers against a loopback ServerSocket that plays
 * the peer. Each test writes frames in the server's layout and reads what the client sends. The
 * tests check message encoding, decoding of plain and gzip bodies, dropping of a repeated sequence
 * number, keep-alives, the dead-link result after silence or a refused connection, and a large
 * frame. The last test calls AdaSocket.connect directly. Every test disconnects and closes the
 * server afterwards.
 */
package network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static testing.BuiltinWrappers.call;

import adapter.AdaSocket;

import common.ObjectList;

import engine.detail.Variant;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testing.BuiltinWrappers;

/** Socket messages through the script built-ins, against a ServerSocket on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class SocketMessageTest {

	/**
	 * Each constant is the hash of one built-in, and start() pairs it with its arity: connect and
	 * send take 4 arguments, receive and disconnect none.
	 */
	static final int CONNECT = -933553187, SEND = -1232834732, RECEIVE = 1450650531, DISCONNECT = 1704062009;

	private ServerSocket server;

	@Before
	public void start() throws Exception {
		// Port 0 picks a free port and binds to loopback only. The 5 s accept timeout makes a
		// client that never connects fail the test instead of hanging it.
		server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		server.setSoTimeout(5000);
		BuiltinWrappers.start(new int[][] { { CONNECT, 4 }, { SEND, 4 }, { RECEIVE, 0 }, { DISCONNECT, 0 } });
	}

	@After
	public void stop() throws IOException {
		// The disconnect runs after every test, so the next test's connect starts without an open
		// link.
		call(DISCONNECT);
		server.close();
	}

	/** A message node as the server writes it: [number, string]. */
	static byte[] node(int number, String text) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// The node starts with 5 and a count of 2, then each element carries its tag: 2 before the
		// int and 3 before the UTF string.
		out.writeByte(5);
		out.writeShort(2);
		out.writeByte(2);
		out.writeInt(number);
		out.writeByte(3);
		out.writeUTF(text);
		return bytes.toByteArray();
	}

	/** A server frame: sequence, limit, body length, body (raw size 0 and the node, or raw size and gzip). */
	static void frame(DataOutputStream out, int sequence, int limit, byte[] node, boolean gzip) throws IOException {
		byte[] body = node;
		if (gzip) {
			ByteArrayOutputStream packed = new ByteArrayOutputStream();
			try (GZIPOutputStream zip = new GZIPOutputStream(packed)) {
				zip.write(node);
			}
			body = packed.toByteArray();
		}
		out.writeInt(sequence);
		out.writeInt(limit);
		// The length counts the 4-byte raw-size field plus the body.
		out.writeInt(body.length + 4);
		// A raw size of 0 marks an unpacked body; otherwise it is the unzipped node length.
		out.writeInt(gzip ? node.length : 0);
		out.write(body);
		out.flush();
	}

	/** Polls the receive built-in until it gives something other than "" (nothing queued). */
	static String receive() throws InterruptedException {
		// Polls every 10 ms for up to 5 s.
		long end = System.currentTimeMillis() + 5000;
		for (Variant v; System.currentTimeMillis() < end; Thread.sleep(10)) {
			v = call(RECEIVE);
			// A string that is not empty, or any non-string such as the null of a dead link, is
			// returned at once.
			if (v.getType() != 3 || v.getString().length() > 0) return v.toString();
		}
		// On timeout the result is "", so the caller's assertion fails showing empty text.
		return "";
	}

	@Test
	public void messagesGoOutAndComeBackDecoded() throws Exception {
		call(CONNECT, "127.0.0.1", server.getLocalPort(), 3, 1);
		Socket peer = server.accept();
		DataInputStream in = new DataInputStream(peer.getInputStream());
		DataOutputStream out = new DataOutputStream(peer.getOutputStream());

		ObjectList list = new ObjectList();
		list.add(new Variant(7));
		list.add(new Variant("hi"));
		// The client writes 3, 1 and 99 as ints, then the node length and the node. The node has
		// the same layout node() builds for the server.
		assertTrue(call(SEND, 3, 1, 99, new Variant(list)).isTrue());
		assertEquals(3, in.readInt());
		assertEquals(1, in.readInt());
		assertEquals(99, in.readInt());
		byte[] sent = new byte[in.readInt()];
		in.readFully(sent);
		assertArrayEquals(node(7, "hi"), sent);

		out.write(new byte[12]); // the server's keep-alive, skipped
		frame(out, 5, 9, node(3, "x"), false);
		// Only two messages come back, because the second frame repeats sequence 5.
		frame(out, 5, 9, node(3, "x"), false); // repeated sequence number, dropped
		frame(out, 6, 4, node(8, "zipped"), true);
		// Each message reads as the frame's limit, then 2, then the node's values, so limit 9 with
		// [3,"x"] gives [9,2,3,x].
		assertEquals("[9,2,3,x]", receive());
		assertEquals("[4,2,8,zipped]", receive());

		// Nothing sent for the keep-alive interval: 16 zero bytes go out.
		byte[] keepAlive = new byte[16];
		// A non-zero byte is set first, so an all-zero array afterwards proves all 16 bytes were
		// actually read.
		keepAlive[0] = 1;
		in.readFully(keepAlive);
		assertArrayEquals(new byte[16], keepAlive);

		// The server stays silent past the timeout: the link is dead.
		assertEquals("jsnull", receive());
		assertFalse(call(SEND, 3, 2, 0, new Variant(list)).isTrue());

		call(DISCONNECT);
		// After disconnect the peer drains until end of stream, with a 5 s limit in case the
		// client never closes. Receive then gives "", meaning nothing is queued and there is no
		// dead-link null.
		peer.setSoTimeout(5000);
		while (in.read() >= 0) {
		}
		assertEquals("", call(RECEIVE).toString());
		peer.close();
	}

	@Test
	public void aFrameLargerThanTheSocketBufferArrives() throws Exception {
		call(CONNECT, "127.0.0.1", server.getLocalPort(), 10, 60);
		Socket peer = server.accept();
		// 250 KB: the reader takes up to 256 KB, far more than the socket buffer holds at once.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream node = new DataOutputStream(bytes);
		node.writeByte(5);
		node.writeShort(5);
		// Each of the five strings is 50000 chars, under writeUTF's 65535-byte limit, so the body
		// totals about 250 KB.
		String text = new String(new char[50000]).replace('\0', 'a');
		for (int i = 0; i < 5; i++) {
			node.writeByte(3);
			node.writeUTF(text);
		}
		frame(new DataOutputStream(peer.getOutputStream()), 1, 9, bytes.toByteArray(), false);
		String got = receive();
		// The comparison uses equals, so a failure prints only the length instead of the whole
		// text.
		assertTrue(got.length() + " chars", got.equals("[9,2," + String.join(",", text, text, text, text, text) + "]"));
		peer.close();
	}

	@Test
	public void aByteArrayNodeIsReadWithWhatFollowsIt() throws Exception {
		call(CONNECT, "127.0.0.1", server.getLocalPort(), 10, 60);
		Socket peer = server.accept();
		// [bytes {7, 9}, 8]
		byte[] node = { 5, 0, 2, 4, 0, 0, 0, 2, 7, 9, 2, 0, 0, 0, 8 };
		frame(new DataOutputStream(peer.getOutputStream()), 1, 9, node, false);
		String got = receive();
		// A byte array prints as Java's default "[B@..." text, so only the prefix and the trailing
		// ",8]" are checked. The trailing part shows that the int after the array was read
		// correctly.
		assertTrue(got, got.startsWith("[9,2,[B@") && got.endsWith(",8]"));
		peer.close();
	}

	@Test
	public void aRefusedConnectionIsADeadLink() throws Exception {
		int port = server.getLocalPort();
		// Closing the server first makes the connect fail. Receive then gives the dead-link null,
		// and send gives false.
		server.close();
		call(CONNECT, "127.0.0.1", port, 10, 60);
		assertEquals("jsnull", receive());
		assertFalse(call(SEND, 1, 1, 0, new Variant()).isTrue());
	}

	@Test
	public void aRequestToAServerThatNeverRepliesFailsAtItsTimeout() throws Exception {
		// The connect runs on its own thread with a 5 s bound, so if it never gave up the test
		// fails instead of hanging.
		FutureTask<byte[]> request = new FutureTask<>(() -> AdaSocket.connect("127.0.0.1", server.getLocalPort(), 300, new byte[] {1}));
		new Thread(request).start();
		assertNull(request.get(5, TimeUnit.SECONDS));
		assertEquals(AdaSocket.Error_IO, AdaSocket.getErrorCode());
	}
}
