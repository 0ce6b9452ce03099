/*
 * Keeps one socket open on its own thread and moves framed byte messages between it and two
 * queues. Callers use send to frame a PacketWriter as a 16-byte header plus body on the send
 * queue, and receive to pop one incoming message into a PacketReader. Every 10 ms the worker
 * flushes the send queue, queues a keep-alive frame when nothing was sent for the interval, and
 * splits the available input into messages. Both sides treat the link as dead once no byte has
 * arrived within the timeout.
 */
package network;

import adapter.AdaSocket;

import common.ObjectDeque;

import engine.EngineException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

public class ConnectionThread implements Runnable {

	/**
	 * Sent as the keep-alive frame: sixteen zero bytes, which reads as a send header with channel,
	 * sequence, checksum and length all zero.
	 */
	public static final byte[] ZERO_HEADER = new byte[16];

	private AdaSocket socket; // 实际通讯对象

	private String host; // 服务器地址
	private int port; // 端口号

	private DataOutputStream out;
	private DataInputStream in;

	/**
	 * Both queues hold byte arrays and are shared between caller threads and the worker. Every add
	 * and remove locks the queue itself, while socket I/O happens outside the lock.
	 */
	private ObjectDeque sendQueue = new ObjectDeque();
	private ObjectDeque receiveQueue = new ObjectDeque();

	/**
	 * Header state of the frame being parsed by readIncoming. receiving is true only between
	 * reading a 12-byte header and reading its body.
	 */
	private boolean receiving;
	private int headerSequence;
	private int headerLimit;
	private int bodyLength;

	private boolean running = true;
	private Thread thread;

	private long timeout; // 超时时间，单位为毫秒
	private long keepAliveInterval; // 保活间隔，单位为毫秒
	private long lastSendTime; // 最后的发送时间
	private long lastReceiveTime; // 最后的接收时间

	/**
	 * Starts the worker at once; every field is assigned before start, so the new thread sees
	 * them. Both timestamps begin at now, so the timeout clock runs from construction, even before
	 * the socket connects.
	 */
	public ConnectionThread(String host, int port, int timeout, int keepAliveInterval) {
		this.host = host;
		this.port = port;
		this.timeout = timeout;
		this.keepAliveInterval = keepAliveInterval;
		this.lastSendTime = System.currentTimeMillis();
		this.lastReceiveTime = this.lastSendTime;
		this.thread = new Thread(this);
		this.thread.start();
	}

	/**
	 * The interrupt wakes the worker from its 10 ms sleep, which ends run through the
	 * InterruptedException branch and closes the socket.
	 */
	public void stop() {
		this.running = false;
		this.thread.interrupt();
	}

	// 发送，把请求放到待发送队列
	public boolean send(PacketWriter packet) {
		// Refuses to queue anything once no data has arrived for longer than timeout, so the
		// caller gets false instead.
		if (System.currentTimeMillis() - this.lastReceiveTime > timeout) {
			return false;
		}
		this.lastSendTime = System.currentTimeMillis();
		// For a 20-byte body the array is 36 bytes and the length field holds 20. size must be
		// read before drainTo, because drainTo empties the writer.
		byte[] pack = new byte[packet.size() + 16]; // channel + sequence + checksum + length
		this.writeInt(pack, 0, packet.getChannel());
		this.writeInt(pack, 4, packet.getSequence());
		this.writeInt(pack, 8, packet.getChecksum());
		this.writeInt(pack, 12, pack.length - 16);
		packet.drainTo(pack, 16);
		synchronized (this.sendQueue) {
			this.sendQueue.addLast(pack);
		}
		return true;
	}

	// 接收，从已接收的数据包中获取队列中的请求
	public void receive(PacketReader packet) {
		// A sequence and limit of -1 tell the caller the link timed out; a limit of 0 means only
		// that nothing is queued yet.
		if (System.currentTimeMillis() - this.lastReceiveTime > timeout) {
			packet.setSequence(-1);
			packet.setLimit(-1);
			return;
		}
		byte[] message = null;
		synchronized (this.receiveQueue) {
			if (this.receiveQueue.size() > 0) {
				message = (byte[]) this.receiveQueue.removeFirst();
			}
		}
		if (message != null) {
			packet.setSequence(this.readInt(message, 0));
			packet.setLimit(this.readInt(message, 4));
			// Bytes 8 to 11 of a stored message hold the uncompressed size. Zero means the rest is
			// plain; any other value means it is a gzip stream expanded to that size.
			int rawSize = this.readInt(message, 8);
			if (rawSize == 0) {
				packet.fill(message, 12, message.length - 12);
			} else { // 解压内容
				byte[] newBuffer = this.decompress(message, 12, rawSize);
				packet.fill(newBuffer, 0, newBuffer.length);
			}
		} else {
			packet.setLimit(0);
		}
	}

	/**
	 * Reads at most size bytes in 4096-byte chunks and stops early if the gzip stream ends; for
	 * size 10000 the reads are 4096, 4096 and 1808. Any failure, a negative size included, becomes
	 * EngineException code 4.
	 */
	private byte[] decompress(byte[] data, int offset, int size) {
		try {
			if (size < 0) {
				throw new IOException("Invalid content size");
			}
			ByteArrayOutputStream result = new ByteArrayOutputStream(Math.min(size, 4096));
			byte[] chunk = new byte[4096];
			GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data, offset, data.length));
			for (int remaining = size, read = 0; remaining > 0
					&& (read = in.read(chunk, 0, Math.min(chunk.length, remaining))) > 0; remaining -= read) {
				result.write(chunk, 0, read);
			}
			in.close();
			return result.toByteArray();
		} catch (Exception exp) {
			throw new EngineException(4, "Invaild message content");
		}
	}

	/**
	 * Big-endian, the same order DataInputStream.readInt uses when reading; 258 becomes 00 00 01
	 * 02.
	 */
	private void writeInt(byte[] dest, int offset, int v) {
		dest[offset++] = (byte) ((v >>> 24) & 0xFF);
		dest[offset++] = (byte) ((v >>> 16) & 0xFF);
		dest[offset++] = (byte) ((v >>> 8) & 0xFF);
		dest[offset++] = (byte) ((v >>> 0) & 0xFF);
	}

	/**
	 * Inverse of writeInt; masking each byte with 255 stops sign extension.
	 */
	private int readInt(byte[] source, int offset) {
		return ((source[offset++] & 255) << 24) | ((source[offset++] & 255) << 16)
				| ((source[offset++] & 255) << 8) | ((source[offset++] & 255) << 0);
	}

	/**
	 * Drains the whole queue each tick, holding the lock only to take one array, so senders are
	 * blocked only briefly. A write failure propagates to run and ends the connection.
	 */
	private void flushSend() throws IOException {
		while (true) {
			byte[] pack = null;
			synchronized (this.sendQueue) {
				if (this.sendQueue.size() > 0) {
					pack = (byte[]) this.sendQueue.removeFirst();
				} else {
					break;
				}
			}
			this.out.write(pack);
			this.out.flush();
		}
	}

	private void readIncoming() throws IOException {
		// Any available byte counts as proof of life and refreshes lastReceiveTime, keep-alive
		// frames included.
		while (this.in.available() > 0) {
			this.lastReceiveTime = System.currentTimeMillis();
			// A header is read only once all 12 bytes are present; with fewer, the loop breaks and
			// tries again on the next tick.
			if (!this.receiving && this.in.available() >= 12) { // 读取包头
				this.headerSequence = this.in.readInt();
				this.headerLimit = this.in.readInt();
				this.bodyLength = this.in.readInt();
				// Frames whose second int is zero are dropped here and never reach the receive
				// queue.
				if (this.headerLimit == 0) {
					continue;
				}
				if (this.bodyLength < 0) {
					throw new IOException("Invalid packet length");
				}
				this.receiving = true;
			}
			if (!this.receiving) {
				break;
			}
			// 读取包体: read in full, since a body larger than the socket buffer never shows as
			// available at once.
			byte[] packet = new byte[this.bodyLength + 12];
			// Stored layout is sequence, then limit, then the body from offset 8, where receive
			// reads its size word.
			this.writeInt(packet, 0, this.headerSequence);
			this.writeInt(packet, 4, this.headerLimit);
			this.in.readFully(packet, 8, this.bodyLength);
			synchronized (this.receiveQueue) {
				this.receiveQueue.addLast(packet);
			}
			this.receiving = false;
		}
	}

	@Override
	public void run() {
		try {
			// Connects on the worker thread, so the constructor never blocks on the network.
			this.socket = new AdaSocket(this.host, this.port);
			this.out = this.socket.getOutputStream();
			this.in = this.socket.getInputStream();
			while (this.running) {
				long now = System.currentTimeMillis();
				// True once more than keepAliveInterval ms have passed since the last send. With
				// 5000 and a last send at 1000, the first keep-alive is queued at 6001.
				if (now - this.keepAliveInterval > this.lastSendTime) { // 发送保活请求
					this.lastSendTime = now;
					synchronized (this.sendQueue) {
						this.sendQueue.addLast(ZERO_HEADER);
					}
				}
				this.flushSend();
				this.readIncoming();
				Thread.sleep(10);
			}
		} catch (InterruptedException ie) {
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
			// Zeroed timestamps make later send and receive calls see a timeout, which is how
			// callers learn that the connection failed.
			this.lastSendTime = 0;
			this.lastReceiveTime = 0;
		} finally {
			if (this.socket != null) {
				this.socket.close();
			}
			this.socket = null;
		}
	}
}
