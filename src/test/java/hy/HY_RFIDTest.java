package hy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HY_RFIDTest {
	/**
	 * The tests expect a status s to arrive as what = s + 0x1A, as the login-failure checks show;
	 * 26 is 0x1A, the case of status 0.
	 */
	private static final int OK = 26;
	private static final byte[] KEY = {-1, -1, -1, -1, -1, -1};

	private final List<Integer> messages = new ArrayList<>();
	private UsbManager manager;
	private PendingIntent intent;
	private Handler handler;
	/**
	 * Passed to HY_RFID as its command buffer, so each reply frame lands here for data() to read.
	 */
	private byte[] buf = new byte[64];
	private HY_RFID rfid;

	@Before
	public void setUp() {
		Application app = RuntimeEnvironment.getApplication();
		manager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
		intent = PendingIntent.getBroadcast(app, 0, new Intent("hy.USB_PERMISSION"), PendingIntent.FLAG_IMMUTABLE);
		handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				messages.add(msg.what);
			}
		};
		rfid = new HY_RFID(handler, manager, null, intent, buf);
	}

	/** Waits for the next message that the library posts, idling the main looper. */
	private int reply() throws InterruptedException {
		// Up to 500 rounds of 10 ms, about five seconds; idling runs the handler, and the sleep
		// gives a reply that is not yet posted time to come.
		for (int i = 0; i < 500 && messages.isEmpty(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (messages.isEmpty()) Thread.sleep(10);
		}
		assertFalse("no message", messages.isEmpty());
		return messages.remove(0);
	}

	/** The reply's data bytes: ED, length, status, then data. */
	private byte[] data() {
		// With length L at buf[1], the data runs from index 3 to L, so a 16-byte block read (L =
		// 18) gives buf[3..18].
		return Arrays.copyOfRange(buf, 3, buf[1] + 1);
	}

	@Test
	public void libraryVersion() {
		assertEquals("Ver2.0 RFID + MSR", rfid.get_libHYRFID_ver());
	}

	@Test
	public void firmwareVersion() throws Exception {
		ShadowHyReader.plugIn(manager, true);
		assertTrue(rfid.check_firmware_version());
		assertEquals(OK, reply());
		assertEquals("HY stand-in 1.0", new String(data()));
		// The connection may close after the message is posted, so this waits up to a second
		// before checking that no claim is left open.
		for (int i = 0; i < 100 && ShadowHyReader.claimedConnections() > 0; i++) Thread.sleep(10);
		assertEquals(0, ShadowHyReader.claimedConnections());
	}

	@Test
	public void requestThenSelect() throws Exception {
		ShadowHyReader.plugIn(manager, true);
		rfid.RFID_request();
		assertEquals(OK, reply());
		assertArrayEquals(new byte[] {0x04, 0x00}, data());
		rfid.RFID_select();
		assertEquals(OK, reply());
		assertArrayEquals(new byte[] {0x5A, 0x3C, 0x11, 0x7E}, data());
	}

	@Test
	public void halt() throws Exception {
		ShadowHyReader.plugIn(manager, true);
		rfid.RFID_halt();
		assertEquals(OK, reply());
		// A length of 2 covers only the status and the xor, so halt returns no data.
		assertEquals(2, buf[1]);
	}

	@Test
	public void loginWithRightThenWrongKey() throws Exception {
		ShadowHyReader.plugIn(manager, true);
		rfid.RFID_login((byte) 1, (byte) 0x60, KEY);
		assertEquals(OK, reply());
		// Six zero bytes differ from the 0xFF key that plugIn gives every sector, so this login
		// fails.
		rfid.RFID_login((byte) 1, (byte) 0x60, new byte[6]);
		assertEquals(rfid.HY_STATUS_LOGIN_FAIL + 0x1A, reply());
	}

	@Test
	public void changeKeyA() throws Exception {
		ShadowHyReader.plugIn(manager, true);
		byte[] newKey = {1, 2, 3, 4, 5, 6};
		rfid.RFID_login((byte) 2, (byte) 0x60, KEY);
		assertEquals(OK, reply());
		rfid.RFID_changeKeyA((byte) 2, newKey);
		assertEquals(OK, reply());
		assertArrayEquals(newKey, data());
		rfid.RFID_login((byte) 2, (byte) 0x60, newKey);
		assertEquals(OK, reply());
		rfid.RFID_login((byte) 2, (byte) 0x60, KEY);
		assertEquals(rfid.HY_STATUS_LOGIN_FAIL + 0x1A, reply());
	}

	@Test
	public void writeThenReadBlock() throws Exception {
		ShadowHyReader.plugIn(manager, true);
		// Sector 1 holds block 5 (5 / 4 = 1).
		rfid.RFID_login((byte) 1, (byte) 0x60, KEY);
		assertEquals(OK, reply());
		byte[] block = "sixteen byte blk".getBytes();
		rfid.RFID_writeBlock((byte) 5, block);
		assertEquals(OK, reply());
		// Cleared so the read's data cannot be left over from earlier frames.
		Arrays.fill(buf, (byte) 0);
		rfid.RFID_readBlock((byte) 5);
		assertEquals(OK, reply());
		assertEquals(18, buf[1]);
		assertArrayEquals(block, data());
	}

	@Test
	public void valueBlock() throws Exception {
		ShadowHyReader.plugIn(manager, true);
		// Sector 3 holds block 12; values are four bytes little-endian, with F4 01 being 500.
		rfid.RFID_login((byte) 3, (byte) 0x60, KEY);
		assertEquals(OK, reply());
		rfid.RFID_writeValue((byte) 12, new byte[] {(byte) 0xF4, 0x01, 0, 0});
		assertEquals(OK, reply());
		rfid.RFID_increment((byte) 12, new byte[] {0x0C, 0x01, 0, 0});
		assertEquals(OK, reply());
		rfid.RFID_decrement((byte) 12, new byte[] {0x20, 0, 0, 0});
		assertEquals(OK, reply());
		rfid.RFID_readValue((byte) 12);
		assertEquals(OK, reply());
		assertArrayEquals(new byte[] {(byte) 0xE0, 0x02, 0, 0}, data()); // 500 + 268 - 32 = 736
	}

	@Test
	public void iso14443Card() throws Exception {
		ShadowHyReader.plugIn(manager, true);
		rfid.RFID_getATS();
		assertEquals(OK, reply());
		assertArrayEquals(new byte[] {0x05, 0x78, (byte) 0x80, 0x70, 0x02}, data());
		byte[] apdu = {0x00, (byte) 0xA4, 0x04, 0x00, 0x02, 0x3F, 0x00};
		rfid.RFID_exchangeAPDU(apdu, apdu.length);
		assertEquals(OK, reply());
		// The test expects the sent APDU back, followed by 90 00.
		assertArrayEquals(new byte[] {0x00, (byte) 0xA4, 0x04, 0x00, 0x02, 0x3F, 0x00, (byte) 0x90, 0x00}, data());
		rfid.RFID_deselect();
		assertEquals(OK, reply());
	}

	@Test
	public void msrConfig() throws Exception {
		ShadowHyReader.plugIn(manager, true);
		assertTrue(rfid.MSR_setConfig((byte) 0x07, "2-3-1"));
		assertEquals(OK, reply());
		rfid.MSR_getConfig();
		assertEquals(OK, reply());
		assertEquals(0x07, buf[3]);
		assertEquals(0x1E, buf[10]);
	}

	@Test
	public void msrProgramKey() throws Exception {
		ShadowHyReader.plugIn(manager, true);
		rfid.MSR_programKey(1, "PIN42");
		assertEquals(OK, reply());
		rfid.MSR_readProgramKey(4);
		assertEquals(OK, reply());
		assertEquals("PIN42", new String(data()));
	}

	@Test
	public void noReaderOrNoPermission() throws Exception {
		// No device is plugged in for the first call; the second has a device but no permission,
		// and both must fail with what -1.
		assertFalse(rfid.check_firmware_version());
		assertEquals(-1, reply());
		ShadowHyReader.plugIn(manager, false);
		assertFalse(rfid.check_firmware_version());
		assertEquals(-1, reply());
	}

	@Test
	public void cmdBufTooSmallForTheReply() throws Exception {
		ShadowHyReader.plugIn(manager, true);
		byte[] small = new byte[8];
		HY_RFID tight = new HY_RFID(handler, manager, null, intent, small);
		tight.RFID_getATS();
		// The ATS frame would be nine bytes (ED, 7, status, five ATS bytes, xor), one more than
		// small holds. This waits for the header to land, then 200 ms more and an idle, so that a
		// late message would show.
		for (int i = 0; i < 500 && small[1] == 0; i++) Thread.sleep(10);
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(messages.isEmpty());
		// Only ED and the length reach small; the rest stays zero and no message is posted.
		assertArrayEquals(new byte[] {(byte) 0xED, 7, 0, 0, 0, 0, 0, 0}, small);
	}
}
