package com.zebra.standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The attribute table of a scanner stand-in (stand-ins for scanner devices, for tests) and its
 * answers to management (RSM) requests. A request or reply payload is: 2-byte big-endian length
 * of the whole payload, opcode, status byte (0 = success), then for GET the attribute ids (2 bytes
 * each), and for SET, STORE and the GET/GETALL replies records of attribute id (2 bytes), type
 * letter, value. Values are big-endian: B, C and F one byte, W and I two, D and L four; X is the
 * action code and a zero byte; A, S and P are a 2-byte length and that many bytes.
 */
public class RsmAttributeTable {
	public static final int GETALL = 1, GET = 2, SET = 5, STORE = 6, GET_PACKETSIZE = 0x20;
	public static final int STATUS_UNKNOWN_CMD = 1;
	/** The largest management payload one SSI packet carries. */
	public static final int MAX_REPLY = 251;

	/** A value: numeric types hold a Long, S a String, A and P a byte[]. */
	public static final class Attribute {
		public final char type;
		public final Object value;

		Attribute(char type, Object value) {
			this.type = type;
			this.value = value instanceof Number ? (Object) ((Number) value).longValue() : value;
		}
	}

	private final Map<Integer, Attribute> table = new ConcurrentSkipListMap<>();
	/** Action codes the host set (attribute 6000, type X), in order. */
	public final List<Integer> actions = new CopyOnWriteArrayList<>();
	/** Ids the host stored permanently. */
	public final List<Integer> stored = new CopyOnWriteArrayList<>();

	public Map<Integer, Attribute> map() {
		return table;
	}

	public void put(int id, char type, Object value) {
		table.put(id, new Attribute(type, value));
	}

	public Object get(int id) {
		Attribute attribute = table.get(id);
		return attribute == null ? null : attribute.value;
	}

	/** The reply to one request payload. */
	public byte[] answer(byte[] request) {
		int opcode = request[2] & 0xFF, status = 0;
		ByteArrayOutputStream records = new ByteArrayOutputStream();
		switch (opcode) {
		case GETALL:
			for (Map.Entry<Integer, Attribute> entry : table.entrySet()) {
				byte[] record = record(entry.getKey(), entry.getValue());
				if (records.size() + record.length <= MAX_REPLY - 4) {
					records.write(record, 0, record.length);
				}
			}
			break;
		case GET:
			for (int i = 4; i + 1 < request.length; i += 2) {
				int id = word(request, i);
				if (table.containsKey(id)) {
					byte[] record = record(id, table.get(id));
					records.write(record, 0, record.length);
				}
			}
			break;
		case SET:
		case STORE:
			for (int i = 4; i + 3 <= request.length;) {
				int id = word(request, i);
				char type = (char) request[i + 2];
				int at = i + 3, size = size(type, request, at);
				if (at + size > request.length) {
					break;
				}
				if (type == 'X') {
					actions.add(request[at] & 0xFF);
				} else {
					table.put(id, new Attribute(type, value(type, request, at, size)));
					if (opcode == STORE) {
						stored.add(id);
					}
				}
				i = at + size;
			}
			break;
		case GET_PACKETSIZE:
			records.write(0);
			records.write(MAX_REPLY + 4);
			break;
		default:
			status = STATUS_UNKNOWN_CMD;
		}
		int length = 4 + records.size();
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		reply.write(length >> 8);
		reply.write(length);
		reply.write(opcode);
		reply.write(status);
		reply.write(records.toByteArray(), 0, records.size());
		return reply.toByteArray();
	}

	private static byte[] record(int id, Attribute attribute) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(id >> 8);
		out.write(id);
		out.write(attribute.type);
		if (attribute.value instanceof Long) {
			int size = size(attribute.type, null, 0);
			long v = attribute.type == 'X' ? (Long) attribute.value << 8 : (Long) attribute.value;
			for (int shift = 8 * (size - 1); shift >= 0; shift -= 8) {
				out.write((int) (v >> shift));
			}
		} else {
			byte[] bytes = attribute.value instanceof String ? ((String) attribute.value).getBytes(StandardCharsets.ISO_8859_1) : (byte[]) attribute.value;
			out.write(bytes.length >> 8);
			out.write(bytes.length);
			out.write(bytes, 0, bytes.length);
		}
		return out.toByteArray();
	}

	/** Bytes of the value at data[at]; data is only read for the length of A, S and P. */
	private static int size(char type, byte[] data, int at) {
		switch (type) {
		case 'B': case 'C': case 'F':
			return 1;
		case 'W': case 'I': case 'X':
			return 2;
		case 'D': case 'L':
			return 4;
		default:
			return data == null || at + 2 > data.length ? 0 : 2 + word(data, at);
		}
	}

	private static Object value(char type, byte[] data, int at, int size) {
		if (type == 'S') {
			return new String(data, at + 2, size - 2, StandardCharsets.ISO_8859_1);
		}
		if (type == 'A' || type == 'P') {
			byte[] bytes = new byte[size - 2];
			System.arraycopy(data, at + 2, bytes, 0, bytes.length);
			return bytes;
		}
		long v = 0;
		for (int i = 0; i < size; i++) {
			v = v << 8 | (data[at + i] & 0xFF);
		}
		return type == 'I' ? (short) v : type == 'L' ? (int) v : v;
	}

	private static int word(byte[] data, int at) {
		return (data[at] & 0xFF) << 8 | (data[at + 1] & 0xFF);
	}
}
