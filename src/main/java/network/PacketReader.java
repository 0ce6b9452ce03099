/*
 * Holds one received message in a fixed buffer and decodes it with DataInputStream primitives.
 * ConnectionThread.receive sets sequence and limit and calls fill; the read methods then walk the
 * bytes from the start, and readNode rebuilds a Variant tree written by PacketWriter.writeNode.
 */
package network;

import common.ObjectList;

import engine.detail.Variant;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/*
 * 数据报读取器，通常来说外部只需要使用它的读取方法即可
 * 数据报解析后失效，当下个数据报需要被解析时，这个对象会被重置，读取器需要注意之前解析的数据是否有遗留的引用。
 */
public class PacketReader {

	private ReadBuffer buffer; // 实现byte数组的读取
	private DataInputStream input; // 用于对buffer进行扫描
	private int sequence;
	private int limit;
	private byte[] data; // 数据报的容器

	/**
	 * capacity bounds the largest message fill can accept. buffer and input wrap this same array
	 * for the object's whole life.
	 */
	public PacketReader(int capacity) {
		this.data = new byte[capacity];
		this.buffer = new ReadBuffer(data);
		this.input = new DataInputStream(this.buffer);
	}

	public void setSequence(int v) {
		this.sequence = v;
	}

	public int getSequence() {
		return this.sequence;
	}

	public void setLimit(int v) {
		this.limit = v;
	}

	public int getLimit() {
		return this.limit;
	}

	/**
	 * length must not exceed the constructor capacity, or arraycopy throws. Reading restarts at
	 * offset 0 and stops at length, and bytes left over from the previous message are no longer
	 * readable.
	 */
	public void fill(byte[] source, int offset, int length) {
		System.arraycopy(source, offset, this.data, 0, length);
		this.buffer.setCount(length);
	}

	public boolean readBoolean() throws IOException {
		return this.input.readBoolean();
	}

	public byte readByte() throws IOException {
		return this.input.readByte();
	}

	public short readShort() throws IOException {
		return this.input.readShort();
	}

	public int readInt() throws IOException {
		return this.input.readInt();
	}

	public String readString() throws IOException {
		return this.input.readUTF();
	}

	/**
	 * The tag byte selects the payload. Tags other than 1 to 5 set null and consume nothing more.
	 * Tag 5 reads a signed short count, then appends that many child nodes to the node's existing
	 * list, decoding each one recursively.
	 */
	public void readNode(Variant node) throws IOException {
		byte type = this.readByte();
		switch (type) {
		case 1: // 布尔类型
			node.setBoolean(this.readBoolean());
			break;
		case 2: // 数字类型
			node.setNumber(this.readInt());
			break;
		case 3: // 字符串类型
			node.setString(this.readString());
			break;
		case 4: // 字节数组类型
			byte[] values = new byte[this.readInt()];
			this.input.readFully(values);
			node.setObject(values);
			break;
		case 5: // 数组类型
			ObjectList list = node.getArrayList();
			short length = this.readShort();
			for (int i = 0; i < length; i++) {
				Variant value = new Variant();
				list.add(value);
				this.readNode(value);
			}
			break;
		default:
			node.setNull();
		}
	}

	private class ReadBuffer extends ByteArrayInputStream {
		public ReadBuffer(byte[] data) {
			super(data);
		}

		/**
		 * Moves the end of the readable data to v and rewinds. The backing array is the reader's
		 * data, so fill's copy is visible without reallocating.
		 */
		public void setCount(int v) {
			this.count = v;
			this.pos = 0;
			this.mark = 0;
		}
	}
}
