package com.zebra.standin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for a Bluetooth scanner device, for tests. It speaks SSI over a pair of streams (what
 * the host writes, what the host reads). A packet is: length (bytes before the checksum), type,
 * source, status, data, and a 2-byte checksum, the negated sum of the bytes before it. Its thread
 * answers each host packet a few milliseconds after the host wrote it (the host starts waiting
 * only after its write): a 0x80 management request with a 0x80 reply from its RsmAttributeTable,
 * a host init (0x90) with a scanner init (0x91), which also turns SSI+ on, a known command with
 * an ACK, anything else with a NAK. The host's ACKs, NAKs, multipacket ACKs and host results are
 * counted (and drive an image being sent, below). A scan goes out as one decode packet (0xF3:
 * code type, then data) or, when too long, as multipackets (0x73) each awaiting the host's
 * multipacket ACK; the data is the ASCII text or, with SSI+ on, the ADF record 0x01, 2-byte
 * length, text. A multipacket is: packet number (one byte, wrapping), then in packet 0 only the
 * payload type and the 4-byte total length of the payload (plus, for a decode, the code type),
 * then payload bytes. The imager mode command (0xF7) with 0x01 puts it in image mode, with
 * anything else back in decode mode; a trigger pull (0xE4) in image mode is ACKed and then sends
 * its picture as an image payload (177) in multipackets, each the next one after the host's
 * multipacket ACK of the last (a NAK ends it): a 10-byte preamble, whose byte 8 is the image type
 * ('1', JPEG) and the rest 0, then the picture's bytes.
 */
public class SsiScannerStandIn {
	public static final int ACK = 0xD0, NAK = 0xD1, MGMT = 0x80, MULTIPACKET = 0x73, MP_ACK = 0x74,
			HOST_INIT = 0x90, SCANNER_INIT = 0x91, HOST_RESULT = 0x96, DECODE_DATA = 0xF3, PULL_TRIGGER = 0xE4,
			IMAGER_MODE = 0xF7, IMAGE = 177;
	public static final int NAK_RESEND = 0x01, NAK_DENIED = 0x06;
	/** Commands answered with an ACK: aim, beep, LEDs, scan enable/disable, triggers, sleep, imager mode. */
	private static final String ACKED = "\u00C4\u00C5\u00CA\u00E4\u00E5\u00E6\u00E7\u00E8\u00E9\u00EA\u00EB\u00F7";
	private static final int REPLY_DELAY_MS = 20, TIMEOUT_MS = 5000, MAX_DATA = 251;

	private final InputStream fromHost;
	private final OutputStream toHost;
	private final RsmAttributeTable attributes = new RsmAttributeTable();
	private final List<Integer> received = new CopyOnWriteArrayList<>();
	private final BlockingQueue<int[]> answers = new LinkedBlockingQueue<>();
	private final CountDownLatch hostClosed = new CountDownLatch(1);
	private volatile boolean ssiPlus, closed;
	private final byte[] picture = new byte[600];
	/** Touched by the serving thread only: image mode, and the image being sent with its next byte and packet. */
	private boolean imageMode;
	private byte[] image;
	private int imageFrom, imageNumber;
	private Thread thread;

	public SsiScannerStandIn(InputStream fromHost, OutputStream toHost) {
		this.fromHost = fromHost;
		this.toHost = toHost;
		for (int i = 0; i < picture.length; i++) {
			picture[i] = (byte) (i * 7);
		}
	}

	/** A stand-in on the far end of a Robolectric Bluetooth socket, not started yet. */
	public static SsiScannerStandIn on(BluetoothSocket socket) {
		return new SsiScannerStandIn(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
	}

	/**
	 * Connects to the host listening on serverSocket, as a scanner does after reading the pairing
	 * barcode. The stand-in is not started yet: what the host writes waits until start().
	 */
	public static SsiScannerStandIn connectOverRfcomm(BluetoothServerSocket serverSocket, BluetoothDevice scanner) {
		return on(shadowOf(serverSocket).deviceConnected(scanner));
	}

	public SsiScannerStandIn start() {
		thread = new Thread(this::serve, "SsiScannerStandIn");
		thread.setDaemon(true);
		thread.start();
		return this;
	}

	public RsmAttributeTable attributes() {
		return attributes;
	}

	public boolean isSsiPlus() {
		return ssiPlus;
	}

	/** The picture a trigger pull in image mode sends, in three multipackets. */
	public byte[] picture() {
		return picture.clone();
	}

	/** How many packets of this type the host sent. */
	public int received(int type) {
		int count = 0;
		for (int t : received) {
			count += t == type ? 1 : 0;
		}
		return count;
	}

	public boolean awaitHostClosed(long timeoutMs) throws InterruptedException {
		return hostClosed.await(timeoutMs, TimeUnit.MILLISECONDS);
	}

	/** Drops the link: the host reads the end of the stream. */
	public void close() throws IOException {
		closed = true;
		toHost.close();
		if (thread != null) {
			thread.interrupt();
		}
	}

	/** Sends a decode of data; true once the host acknowledged it (ACK, or host result with SSI+ and multipackets). */
	public boolean scan(String data, int codeType) throws IOException, InterruptedException {
		byte[] text = data.getBytes(StandardCharsets.ISO_8859_1);
		ByteArrayOutputStream payload = new ByteArrayOutputStream();
		if (ssiPlus) {
			payload.write(0x01);
			payload.write(text.length >> 8);
			payload.write(text.length);
		}
		payload.write(text);
		byte[] decode = payload.toByteArray();
		answers.clear();
		if (decode.length < MAX_DATA) {
			send(DECODE_DATA, 0, concat(new byte[] { (byte) codeType }, decode, 0, decode.length));
			return awaitAnswer(ssiPlus ? HOST_RESULT : ACK);
		}
		for (int number = 0, from = 0; from < decode.length; number++) {
			from += sendMultipacket(number, DECODE_DATA, decode, from, (byte) codeType);
			if (!awaitAnswer(MP_ACK)) {
				return false;
			}
		}
		return awaitAnswer(HOST_RESULT);
	}

	/**
	 * Sends multipacket number with payload bytes from from on; packet 0 first has the payload
	 * type, the total length and the bytes in first. Returns how many payload bytes went out.
	 */
	private int sendMultipacket(int number, int payloadType, byte[] payload, int from, byte... first) throws IOException {
		byte[] head = number == 0
				? concat(new byte[] { 0, (byte) payloadType, (byte) (payload.length >> 24), (byte) (payload.length >> 16), (byte) (payload.length >> 8), (byte) payload.length }, first, 0, first.length)
				: new byte[] { (byte) number };
		int length = Math.min(MAX_DATA - head.length, payload.length - from);
		send(MULTIPACKET, 0, concat(head, payload, from, length));
		return length;
	}

	/** Sends the image's next multipacket, or ends the transfer once every byte went out. */
	private void sendImagePacket() throws IOException {
		if (imageFrom < image.length) {
			imageFrom += sendMultipacket(imageNumber++, IMAGE, image, imageFrom);
		} else {
			image = null;
		}
	}

	private boolean awaitAnswer(int type) throws InterruptedException {
		long end = System.currentTimeMillis() + TIMEOUT_MS;
		for (int[] answer; (answer = answers.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null;) {
			if (answer[0] == type) {
				return true;
			}
			if (answer[0] == NAK) {
				return false;
			}
		}
		return false;
	}

	private void serve() {
		try {
			for (int length; (length = readByte()) >= 0;) {
				byte[] packet = new byte[length + 2];
				packet[0] = (byte) length;
				for (int i = 1; i < packet.length; i++) {
					int b = readByte();
					if (b < 0) {
						return;
					}
					packet[i] = (byte) b;
				}
				if (length >= 2) {
					received(packet);
				}
			}
		} catch (IOException | InterruptedException e) {
			// closed by this side
		} finally {
			hostClosed.countDown();
		}
	}

	/** The next byte from the host, -1 at the end of the stream. */
	private int readByte() throws IOException, InterruptedException {
		while (true) {
			try {
				return fromHost.read();
			} catch (IOException e) {
				// A pipe fails reads while the thread that last wrote to it has ended; the host
				// writes again from other threads.
				if (closed) {
					throw e;
				}
				Thread.sleep(5);
			}
		}
	}

	private void received(byte[] packet) throws IOException, InterruptedException {
		int length = packet[0] & 0xFF, type = packet[1] & 0xFF, status = length >= 4 ? packet[3] & 0xFF : 0;
		if (checksum(packet, length) != word(packet, length)) {
			send(NAK, 0, new byte[] { NAK_RESEND });
			return;
		}
		received.add(type);
		if (type == ACK || type == NAK || type == MP_ACK || type == HOST_RESULT) {
			answers.add(new int[] { type, status });
			if (type == NAK) {
				image = null;
			} else if (type == MP_ACK && image != null && status == ((imageNumber - 1) & 0xFF)) {
				sendImagePacket();
			}
			return;
		}
		Thread.sleep(REPLY_DELAY_MS);
		if (type == MGMT) {
			byte[] request = new byte[length - 4];
			System.arraycopy(packet, 4, request, 0, request.length);
			send(MGMT, 0, attributes.answer(request));
		} else if (type == HOST_INIT) {
			ssiPlus = true;
			send(SCANNER_INIT, 0, new byte[0]);
		} else if (ACKED.indexOf(type) >= 0) {
			if (type == IMAGER_MODE) {
				imageMode = length >= 5 && packet[4] == 0x01;
			}
			send(ACK, 0, new byte[0]);
			if (type == PULL_TRIGGER && imageMode) {
				byte[] preamble = new byte[10];
				preamble[8] = '1';
				image = concat(preamble, picture, 0, picture.length);
				imageFrom = imageNumber = 0;
				sendImagePacket();
			}
		} else if (length >= 4) {
			send(NAK, 0, new byte[] { NAK_DENIED });
		}
	}

	private synchronized void send(int type, int status, byte[] data) throws IOException {
		byte[] packet = new byte[4 + data.length + 2];
		packet[0] = (byte) (4 + data.length);
		packet[1] = (byte) type;
		packet[2] = 0; // source: decoder
		packet[3] = (byte) status;
		System.arraycopy(data, 0, packet, 4, data.length);
		int checksum = checksum(packet, 4 + data.length);
		packet[packet.length - 2] = (byte) (checksum >> 8);
		packet[packet.length - 1] = (byte) checksum;
		toHost.write(packet);
		toHost.flush();
	}

	private static int checksum(byte[] packet, int length) {
		int sum = 0;
		for (int i = 0; i < length; i++) {
			sum += packet[i] & 0xFF;
		}
		return -sum & 0xFFFF;
	}

	private static int word(byte[] data, int at) {
		return (data[at] & 0xFF) << 8 | (data[at + 1] & 0xFF);
	}

	private static byte[] concat(byte[] head, byte[] data, int from, int length) {
		byte[] out = new byte[head.length + length];
		System.arraycopy(head, 0, out, 0, head.length);
		System.arraycopy(data, from, out, head.length, length);
		return out;
	}
}
