/*
 * Offers two ways to talk over TCP. connect makes a fresh socket, does one length-prefixed request
 * and reply, closes it and records failures in a static error code. An instance instead keeps one
 * socket open and exposes its data streams for the caller's own protocol.
 */
package adapter;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

public class AdaSocket {
	public static final int SendBufferSize = 65536;
	public static final int ReceiveBufferSize = 65536;
	
	public static final int Error_Security = 0x01;
	public static final int Error_IO = 0x02;
	
	private static int errorCode;
	
	private Socket socket;
	private DataOutputStream dos;
	private DataInputStream dis;
	
	/**
	 * One request and reply: a 4-byte length plus data each way. Returns null on failure, also
	 * when connecting or a read takes longer than timeout milliseconds (0 waits for ever).
	 * errorCode is never cleared, so it keeps the last failure.
	 */
	public static byte[] connect(String ip, int port, int timeout, byte[] data) {
		Socket s;
		try {
			s = new Socket();
			s.connect(new InetSocketAddress(InetAddress.getByName(ip), port), timeout);
			// The same timeout applies to each later read.
			s.setSoTimeout(timeout);
			s.setTcpNoDelay(true);
		} catch (SecurityException e) {
			errorCode = Error_Security;
			return null;
		} catch (IOException e) {
			errorCode = Error_IO;
			return null;
		}
		try {
			DataOutputStream dos = new DataOutputStream(s.getOutputStream());
			dos.writeInt(data.length);
			dos.write(data);
			dos.flush();
			DataInputStream dis = new DataInputStream(s.getInputStream());
			// The reply's length comes first as a 4-byte int.
			data = readBlock(dis, dis.readInt());
		} catch (Exception e) {
			data = null;
			errorCode = Error_IO;
		}
		// The socket is closed even after a failed exchange; if closing fails, null is returned as
		// well.
		try {
			s.close();
			s = null;
		} catch (IOException e) {
			errorCode = Error_IO;
			return null;
		}
		return data;
	}
	
	public static int getErrorCode() {
		return errorCode;
	}
	
	/**
	 * Reads in chunks of at most 64 KiB and grows the output as data arrives, instead of
	 * allocating the claimed length at once. A negative length or an early end of stream throws.
	 * Example: 100000 bytes take at least two reads, of 65536 and 34464 bytes.
	 */
	private static byte[] readBlock(DataInputStream dis, int length) throws IOException {
		if (length < 0) {
			throw new IOException("Invalid length: " + length);
		}
		int size = Math.min(length, ReceiveBufferSize);
		ByteArrayOutputStream out = new ByteArrayOutputStream(size);
		byte[] chunk = new byte[size];
		int remaining = length;
		while (remaining > 0) {
			int n = dis.read(chunk, 0, Math.min(remaining, chunk.length));
			if (n < 0) {
				throw new EOFException();
			}
			out.write(chunk, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}
	
	public AdaSocket(String ip, int port) throws SecurityException,
		IOException {
		// No connect or read timeout is set here.
		socket = new Socket(InetAddress.getByName(ip), port);
		socket.setSendBufferSize(SendBufferSize);
		socket.setReceiveBufferSize(ReceiveBufferSize);
		socket.setTcpNoDelay(true);
		dos = new DataOutputStream(socket.getOutputStream());
		dis = new DataInputStream(socket.getInputStream());
	}
	
	public DataOutputStream getOutputStream() {
		return dos;
	}
	
	public DataInputStream getInputStream() {
		return dis;
	}
	
	/**
	 * Errors are ignored; the fields are cleared only if closing succeeded.
	 */
	public void close() {
		try {
			socket.close();
			dos = null;
			dis = null;
			socket = null;
		} catch (Exception e) {
		}
	}
}
