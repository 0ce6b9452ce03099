/*
 * Encodes one outgoing message into a reusable in-memory buffer using DataOutputStream primitives.
 * It also carries the channel, sequence and checksum values that ConnectionThread.send puts in the
 * frame header. send reads size, then drainTo copies the bytes out and empties the buffer for the
 * next message.
 */
package network;

import common.ObjectList;

import engine.detail.Variant;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class PacketWriter {

	private WriteBuffer buffer;
	private DataOutputStream output;
	private int channel;
	private int sequence;
	private int checksum;

	/**
	 * size is only the starting capacity; the buffer grows as writes need.
	 */
	public PacketWriter(int size) {
		this.buffer = new WriteBuffer(size);
		this.output = new DataOutputStream(this.buffer);
	}

	public void setChannel(int v) {
		this.channel = v;
	}

	public int getChannel() {
		return this.channel;
	}

	public void setSequence(int v) {
		this.sequence = v;
	}

	public int getSequence() {
		return this.sequence;
	}

	public void setChecksum(int v) {
		this.checksum = v;
	}

	public int getChecksum() {
		return this.checksum;
	}

	/**
	 * dest must have room for size() bytes from offset. Afterwards size() is 0, but the grown
	 * array is kept for reuse.
	 */
	public void drainTo(byte[] dest, int offset) {
		int count = this.buffer.getCount();
		System.arraycopy(this.buffer.getBuffer(), 0, dest, offset, count);
		this.buffer.reset();
	}

	public int size() {
		return this.buffer.getCount();
	}

	public void writeBytes(byte[] v) throws IOException {
		this.output.write(v);
	}

	public void writeBoolean(boolean v) throws IOException {
		this.output.writeBoolean(v);
	}

	public void writeByte(int v) throws IOException {
		this.output.writeByte(v);
	}

	public void writeShort(int v) throws IOException {
		this.output.writeShort(v);
	}

	public void writeInt(int v) throws IOException {
		this.output.writeInt(v);
	}

	/**
	 * writeUTF prefixes a two-byte length, matching readUTF in PacketReader.
	 */
	public void writeString(String v) throws IOException {
		this.output.writeUTF(v);
	}

	/**
	 * Writes a tag byte, then the payload, mirrored by PacketReader.readNode. Unknown types become
	 * tag 0, which the reader turns into null. Type 4 expects getObject to hold a byte array, and
	 * type 5 writes its element count as a short, then each element recursively.
	 */
	public void writeNode(Variant node) throws IOException {
		switch (node.getType()) {
		case 1:
			this.writeByte(1);
			this.writeBoolean(node.isTrue());
			break;
		case 2:
			this.writeByte(2);
			this.writeInt(node.getNumber());
			break;
		case 3:
			this.writeByte(3);
			this.writeString(node.getString());
			break;
		case 4:
			this.writeByte(4);
			byte[] values = (byte[]) node.getObject();
			this.writeInt(values.length);
			this.writeBytes(values);
			break;
		case 5:
			this.writeByte(5);
			ObjectList list = node.getArrayList();
			this.writeShort(list.size());
			for (int i = 0; i < list.size(); i++) {
				this.writeNode((Variant) list.get(i));
			}
			break;
		default:
			this.writeByte(0);
		}
	}

	private class WriteBuffer extends ByteArrayOutputStream {
		public WriteBuffer(int size) {
			super(size);
		}

		/**
		 * Exposes the internal array; only the first getCount bytes are meaningful.
		 */
		public byte[] getBuffer() {
			return this.buf;
		}

		@Override
		public void reset() {
			this.count = 0;
		}

		public int getCount() {
			return this.count;
		}
	}
}
