/*
 * Runs one card session on the shadow reader. It plugs the reader in with permission, builds
 * HY_RFID on a main-looper handler and a 64-byte command buffer, then sends request, select,
 * login, write and read in turn. After each command, print waits for the handler to store the
 * reply's what, then dumps the frame left in the buffer.
 */
package hy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Reads and writes a card as an app does, against the reader stand-in from stubs/. */
@RunWith(RobolectricTestRunner.class)
public class ReadCardExample {
	/**
	 * Stays null until the handler stores a reply's what; print sets it back to null so the next
	 * wait cannot see the previous reply.
	 */
	private Integer what;

	@Test
	public void readCard() throws InterruptedException {
		Application app = RuntimeEnvironment.getApplication();
		UsbManager manager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
		ShadowHyReader.plugIn(manager, true);
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				what = msg.what;
			}
		};
		PendingIntent intent = PendingIntent.getBroadcast(app, 0, new Intent("hy.USB_PERMISSION"), PendingIntent.FLAG_IMMUTABLE);
		byte[] cmdBuf = new byte[64];
		HY_RFID rfid = new HY_RFID(handler, manager, null, intent, cmdBuf);
		System.out.println(rfid.get_libHYRFID_ver());

		byte[] key = {-1, -1, -1, -1, -1, -1};
		byte[] data = "Hello, card 0001".getBytes();
		rfid.RFID_request();
		print("request", cmdBuf);
		rfid.RFID_select();
		print("select", cmdBuf);
		rfid.RFID_login((byte) 1, (byte) 0x60, key);
		print("login", cmdBuf);
		rfid.RFID_writeBlock((byte) 4, data);
		print("writeBlock", cmdBuf);
		rfid.RFID_readBlock((byte) 4);
		print("readBlock", cmdBuf);
	}

	/** Waits for the reply's message, then prints its what and the reply frame in hex. */
	private void print(String command, byte[] cmdBuf) throws InterruptedException {
		for (int i = 0; i < 500 && what == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (what == null) Thread.sleep(10);
		}
		StringBuilder hex = new StringBuilder();
		// A frame is ED, length, status, data, xor, so it spans cmdBuf[1] + 2 bytes; a 16-byte
		// read gives length 18 and 20 bytes.
		for (int i = 0; what != null && i < cmdBuf[1] + 2; i++) hex.append(String.format("%02X ", cmdBuf[i]));
		System.out.println(command + ": what=" + what + " reply=" + hex.toString().trim());
		what = null;
	}
}
