/*
 * Stand-in for the HY RFID + MSR reader (USB 0F39:2151), not the reader: a Robolectric shadow of
 * UsbDeviceConnection, registered by shadows= in src/test/resources/robolectric.properties, that
 * answers HY_RFID's HID reports the way the library's code implies, with one Mifare card of its
 * own and the magnetic-stripe settings kept in memory. HY_RFID opens a connection per command,
 * so the state is static; plugIn starts it afresh.
 */
package hy;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

@Implements(UsbDeviceConnection.class)
public class ShadowHyReader extends ShadowUsbDeviceConnection {
	private static final byte[] VERSION = "HY stand-in 1.0".getBytes();
	private static final byte[] ATQA = {0x04, 0x00};
	private static final byte[] UID = {0x5A, 0x3C, 0x11, 0x7E};
	private static final byte[] ATS = {0x05, 0x78, (byte) 0x80, 0x70, 0x02};
	private static final byte STATUS_LOGIN_FAIL = 0x20;
	private static final byte STATUS_NOT_AUTHENTICATED = 0x22;
	private static final byte STATUS_FAIL = (byte) 0xFF;

	private static final ByteArrayOutputStream request = new ByteArrayOutputStream();
	private static final ArrayDeque<Byte> reply = new ArrayDeque<>();
	private static final byte[][] blocks = new byte[64][16];
	private static final byte[][] keysA = new byte[16][6];
	private static final Map<Byte, byte[]> msrKeys = new HashMap<>();
	private static byte[] msrConfig = new byte[8];
	private static int loggedSector = -1;
	private static int claimedConnections;
	private boolean claimed;

	/** Plugs a new reader into manager, with or without the user's permission. */
	public static void plugIn(UsbManager manager, boolean permitted) {
		synchronized (ShadowHyReader.class) {
			request.reset();
			reply.clear();
			for (byte[] block : blocks) Arrays.fill(block, (byte) 0);
			for (byte[] key : keysA) Arrays.fill(key, (byte) 0xFF);
			msrKeys.clear();
			msrConfig = new byte[8];
			loggedSector = -1;
		}
		UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 50);
		configuration.setInterfaces(new UsbInterface[] {
				new UsbInterface(0, 0, null, 3, 0, 0), new UsbInterface(1, 0, null, 3, 0, 0)});
		UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0F39, 0x2151, 0, 0, 0,
				"HY", "RFID + MSR", "2.0", new UsbConfiguration[] {configuration}, "0001",
				false, false, false, false, false).build(new IUsbSerialReader.Default());
		shadowOf(manager).addOrUpdateUsbDevice(device, permitted);
	}

	/**
	 * Connections that claimed the reader's interface and were not closed since. plugIn keeps the
	 * count, as a connection from before it may still close.
	 */
	public static synchronized int claimedConnections() {
		return claimedConnections;
	}

	/**
	 * Always succeeds and only counts the claim, ignoring intf and force, whereas the platform's
	 * UsbDeviceConnection asks the system to claim the interface and can return false.
	 */
	@Implementation
	protected boolean claimInterface(UsbInterface intf, boolean force) {
		synchronized (ShadowHyReader.class) {
			if (!claimed) claimedConnections++;
			return claimed = true;
		}
	}

	/**
	 * Only drops this connection from the claim count, whereas the platform's close releases the
	 * device connection.
	 */
	@Implementation
	protected void close() {
		synchronized (ShadowHyReader.class) {
			if (claimed) claimedConnections--;
			claimed = false;
		}
	}

	/**
	 * The timeout is never used. Only HID SET_REPORT (0x21, 9) and GET_REPORT (0xA1, 1) are
	 * answered and every other request gets -1, whereas the platform passes any control request to
	 * the device. A GET_REPORT with nothing queued returns 0, and otherwise it reports the full
	 * length even when fewer bytes remain, zero-filling the rest.
	 */
	@Implementation
	protected int controlTransfer(int requestType, int requestId, int value, int index,
			byte[] buffer, int length, int timeout) {
		synchronized (ShadowHyReader.class) {
			if ((requestType & 0xFF) == 0x21 && requestId == 9) {
				request.write(buffer, 1, length - 1);
				byte[] frame = request.toByteArray();
				if (frame.length >= 2 && frame.length >= (frame[1] & 0xFF) + 2) {
					request.reset();
					queue(run(Arrays.copyOf(frame, (frame[1] & 0xFF) + 2)));
				}
				return length;
			}
			if ((requestType & 0xFF) == 0xA1 && requestId == 1) {
				if (reply.isEmpty()) return 0;
				Arrays.fill(buffer, 0, length, (byte) 0);
				for (int i = 0; i < length && !reply.isEmpty(); i++) buffer[i] = reply.poll();
				return length;
			}
			return -1;
		}
	}

	private static void queue(byte[] statusAndData) {
		byte[] frame = new byte[statusAndData.length + 3];
		frame[0] = (byte) 0xED;
		frame[1] = (byte) (statusAndData.length + 1);
		System.arraycopy(statusAndData, 0, frame, 2, statusAndData.length);
		frame[frame.length - 1] = xor(frame, frame.length - 1);
		for (byte b : frame) reply.add(b);
	}

	private static byte xor(byte[] bytes, int size) {
		byte sum = 0;
		for (int i = 0; i < size; i++) sum ^= bytes[i];
		return sum;
	}

	private static byte[] ok(byte[] data) {
		byte[] out = new byte[data.length + 1];
		System.arraycopy(data, 0, out, 1, data.length);
		return out;
	}

	/** Runs one command frame, EA L payload xor, and returns the reply's status and data. */
	private static byte[] run(byte[] frame) {
		int end = frame.length - 1;
		if (frame[0] != (byte) 0xEA || end < 3 || xor(frame, end) != frame[end]) return new byte[] {STATUS_FAIL};
		byte[] args = Arrays.copyOfRange(frame, 3, end);
		int block = args.length > 0 ? args[0] & 0xFF : -1;
		boolean blockCommand = frame[2] >= 0x03 && frame[2] <= 0x09;
		int sector = frame[2] == 0x07 ? block : block / 4;
		if (blockCommand && sector != loggedSector) return new byte[] {STATUS_NOT_AUTHENTICATED};
		switch (frame[2]) {
		case (byte) 0xB0: return ok(VERSION);
		case 0x0D: return ok(ATQA);
		case 0x01: return ok(UID);
		case 0x0B: case 0x1B: return ok(new byte[0]);
		case 0x1A: return ok(ATS);
		case 0x02:
			if (block >= 16 || !Arrays.equals(keysA[block], Arrays.copyOfRange(args, 2, 8))) return new byte[] {STATUS_LOGIN_FAIL};
			loggedSector = block;
			return ok(new byte[0]);
		case 0x07:
			keysA[sector] = Arrays.copyOfRange(args, 1, 7);
			return ok(keysA[sector]);
		case 0x03: return ok(blocks[block]);
		case 0x04:
			blocks[block] = Arrays.copyOfRange(args, 1, 17);
			return ok(new byte[0]);
		case 0x05: return ok(Arrays.copyOf(blocks[block], 4));
		case 0x06:
			System.arraycopy(args, 1, blocks[block], 0, 4);
			return ok(new byte[0]);
		case 0x08: case 0x09:
			int value = littleEndian(blocks[block]), change = littleEndian(Arrays.copyOfRange(args, 1, 5));
			value = frame[2] == 0x08 ? value + change : value - change;
			for (int i = 0; i < 4; i++) blocks[block][i] = (byte) (value >> (8 * i));
			return ok(new byte[0]);
		case 0x1C:
			byte[] apdu = Arrays.copyOf(args, args.length + 1);
			apdu[args.length - 1] = (byte) 0x90;
			apdu[args.length] = 0x00;
			return ok(apdu);
		case 0x30:
			msrConfig = Arrays.copyOf(args, 8);
			return ok(new byte[0]);
		case 0x31: return ok(msrConfig);
		case 0x32:
			msrKeys.put(args[0], Arrays.copyOfRange(args, 2, args.length));
			return ok(new byte[0]);
		case 0x33: return ok(msrKeys.getOrDefault(args[0], new byte[0]));
		default: return new byte[] {STATUS_FAIL};
		}
	}

	private static int littleEndian(byte[] bytes) {
		return (bytes[0] & 0xFF) | (bytes[1] & 0xFF) << 8 | (bytes[2] & 0xFF) << 16 | (bytes[3] & 0xFF) << 24;
	}
}
