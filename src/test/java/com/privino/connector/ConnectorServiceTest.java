/*
 * Drives ConnectorService through its Messenger the way ConnectorActivity does, with a reply
 * Messenger on the main looper. Reports arrive there after idle() or, from the engine's thread,
 * after polling in awaitState(). Each test registers first, since only registered clients get
 * reports; tearDown destroys the service.
 */
package com.privino.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.privino.connector.core.ClipboardHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/** The engine, driven through ConnectorService's Messenger as ConnectorActivity drives it. */
@RunWith(RobolectricTestRunner.class)
public class ConnectorServiceTest {

	ServiceController<ConnectorService> controller;
	Messenger service;
	final List<ConnectorMessage> messages = new ArrayList<ConnectorMessage>();
	final List<ClipboardHelper> clipboards = new ArrayList<ClipboardHelper>();
	/**
	 * Sorts replies by what: connector reports under "CM" into messages, everything else as
	 * clipboards under "CH".
	 */
	final Messenger client = new Messenger(new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == ConnectorService.MESSAGE_CONNECTOR)
				messages.add((ConnectorMessage) msg.getData().getParcelable("CM"));
			else
				clipboards.add((ClipboardHelper) msg.getData().getParcelable("CH"));
		}
	});

	@Before
	public void setUp() {
		controller = Robolectric.buildService(ConnectorService.class).create();
		service = new Messenger(controller.get().onBind(null));
	}

	@After
	public void tearDown() {
		controller.destroy();
	}

	void command(int what, int arg, String filename) throws RemoteException {
		// arg goes in arg1, which carries the connection type, the clipboard state or the camera
		// result code.
		Message msg = Message.obtain(null, what, arg, 0);
		// replyTo tells the service which client REGISTER and UNREGISTER mean.
		msg.replyTo = client;
		if (filename != null) {
			Bundle data = new Bundle();
			data.putString("result_filename", filename);
			msg.setData(data);
		}
		service.send(msg);
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	ConnectorMessage last() {
		return messages.get(messages.size() - 1);
	}

	/** Waits for the engine's thread to report the given state. */
	ConnectorMessage awaitState(int state) throws InterruptedException {
		// Polls up to 250 times, 20 ms apart, for a progress report (type 1) whose arg is the
		// wanted state; fails after about 5 seconds.
		for (int i = 0; i < 250; i++) {
			idle();
			if (!messages.isEmpty() && last().type == 1 && last().arg == state)
				return last();
			Thread.sleep(20);
		}
		throw new AssertionError("no state " + state);
	}

	@Test
	public void usbStartReportsPcConnectionsAndCancelStops() throws Exception {
		command(ConnectorService.MESSAGE_REGISTER, 0, null);
		// Registering alone yields one message: the engine's current progress.
		assertEquals(1, messages.size());
		command(ConnectorService.MESSAGE_START, 1, null);
		assertEquals("Waiting for connection", awaitState(1).text);

		Socket pc = new Socket("127.0.0.1", ConnectorEngine.PORT);
		assertEquals("Connected: 127.0.0.1", awaitState(8).text);
		pc.close();
		assertEquals("Waiting for connection", awaitState(1).text);

		command(ConnectorService.MESSAGE_CANCEL, 0, null);
		// Cancel reports state 0, "Stopped".
		assertEquals(0, last().arg);
		// the listener closes once the engine's blocked accept has woken up
		boolean refused = false;
		for (int i = 0; i < 250 && !refused; i++) {
			try {
				new Socket("127.0.0.1", ConnectorEngine.PORT).close();
				Thread.sleep(20);
			} catch (ConnectException expected) {
				refused = true;
			}
		}
		assertTrue("still listening", refused);

		// Type 2 reports the waiting text with the phone's address after the colon, and the report
		// carries connection type 2.
		command(ConnectorService.MESSAGE_START, 2, null);
		assertTrue(awaitState(1).text.startsWith("Waiting for connection: "));
		assertEquals(2, last().connectionType);

		// After UNREGISTER this client gets nothing more, so the cancel adds no messages.
		command(ConnectorService.MESSAGE_UNREGISTER, 0, null);
		int seen = messages.size();
		command(ConnectorService.MESSAGE_CANCEL, 0, null);
		assertEquals(seen, messages.size());
	}

	@Test
	public void bluetoothOffAsksToSwitchOnThenResetListens() throws Exception {
		command(ConnectorService.MESSAGE_REGISTER, 0, null);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		command(ConnectorService.MESSAGE_START, 4, null);
		// Bluetooth off gives a type 2 report and no listener.
		assertEquals(2, last().type);

		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// Reset restarts with the kept type 4, now that Bluetooth is on.
		command(ConnectorService.MESSAGE_RESET_CONNECTOR, 0, null);
		assertEquals(4, awaitState(1).connectionType);
	}

	@Test
	public void portTakenIsAnError() throws Exception {
		// Holding the engine's port on every address makes the engine's loopback bind fail, giving
		// a type 3 report whose extra is the exception's text.
		ServerSocket taken = new ServerSocket(ConnectorEngine.PORT);
		try {
			command(ConnectorService.MESSAGE_REGISTER, 0, null);
			command(ConnectorService.MESSAGE_START, 1, null);
			assertEquals(3, last().type);
			assertTrue(last().extra.contains("Exception"));
		} finally {
			taken.close();
		}
	}

	@Test
	public void clipboardTextsGoToThePcAndCameraResultsAreReported() throws Exception {
		command(ConnectorService.MESSAGE_REGISTER, 0, null);
		ClipboardManager phone = (ClipboardManager) controller.get().getSystemService(Context.CLIPBOARD_SERVICE);
		// A clipboard change alone, without any command, shows the button (type 4, arg 1).
		phone.setPrimaryClip(ClipData.newPlainText("t", "first"));
		idle();
		assertEquals(4, last().type);
		assertEquals(1, last().arg);
		phone.setPrimaryClip(ClipData.newPlainText("t", "second"));
		// The second clip is added after the first, so the posted helper holds two texts with
		// "second" at index 1.
		command(ConnectorService.MESSAGE_POST_CLIPBOARD, 0, null);
		assertEquals(2, clipboards.get(0).size());
		assertEquals("second", clipboards.get(0).getItemText(1));
		// the clipboard holds texts only: an intent may carry it
		assertFalse(new Intent().putExtra("CH", clipboards.get(0)).hasFileDescriptors());

		// State 1 empties the list and hides the button; state 0 on an empty list sends nothing,
		// so the last report is still arg 0.
		command(ConnectorService.MESSAGE_SET_CLIPBOARD_STATE, 1, null);
		assertEquals(0, last().arg);
		command(ConnectorService.MESSAGE_SET_CLIPBOARD_STATE, 0, null);
		assertEquals(0, last().arg);
		// USE_MY_STUFF takes the current clip again, giving one text and the button shown.
		command(ConnectorService.MESSAGE_USE_MY_STUFF, 0, null);
		assertEquals(1, last().arg);
		command(ConnectorService.MESSAGE_POST_CLIPBOARD, 0, null);
		assertEquals(1, clipboards.get(1).size());
		command(ConnectorService.MESSAGE_SET_CLIPBOARD_STATE, 0, null);
		assertEquals(1, last().arg);

		// The camera result code goes in arg1 and the filename in the Bundle; a cancelled result
		// without a filename reports "Picture cancelled".
		command(ConnectorService.MESSAGE_CAMERA_RESULT, Activity.RESULT_OK, "/cache/photo1.jpg");
		assertEquals("Picture: /cache/photo1.jpg", last().text);
		command(ConnectorService.MESSAGE_CAMERA_RESULT, Activity.RESULT_CANCELED, null);
		assertEquals("Picture cancelled", last().text);
	}
}
