/*
 * Drives the selector and the connection screens in Robolectric against a real ConnectorService,
 * whose engine listens on a real local port. Each test opens a screen and feeds it engine messages
 * through its reply Messenger, or connects a real socket. It then checks the status, hint, dialogs
 * and started activities.
 */
package com.privino.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.privino.connector.core.ClipboardHelper;
import com.privino.meconnector.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.net.Socket;

/** The selector and the connection screens, with ConnectorService bound as the system binds it. */
@RunWith(RobolectricTestRunner.class)
public class ConnectorScreensTest {

	Application app = RuntimeEnvironment.getApplication();
	ServiceController<ConnectorService> service;
	ActivityController<ConnectorActivity> screen;

	/**
	 * Registering the service's binder makes the activity's bindService connect to this instance
	 * instead of finding nothing.
	 */
	@Before
	public void setUp() {
		service = Robolectric.buildService(ConnectorService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, ConnectorService.class), service.get().onBind(null));
	}

	@After
	public void tearDown() {
		if (screen != null)
			screen.pause().stop().destroy();
		service.destroy();
	}

	/**
	 * Runs queued main-looper work, including the service connection callback and handler
	 * messages.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	ConnectorActivity open(int type) {
		// "connection_type" chooses the screen's helper and the engine type: 1 USB, 2 Wi-Fi, 4
		// Bluetooth.
		Intent intent = new Intent(app, ConnectorActivity.class).putExtra("connection_type", type);
		screen = Robolectric.buildActivity(ConnectorActivity.class, intent).setup();
		// Lets the binding callback run, so REGISTER and START reach the engine before the test
		// goes on.
		idle();
		return screen.get();
	}

	/**
	 * Wraps the report under "CM" as the engine's send does, then runs the screen's handler.
	 */
	static void send(ConnectorActivity activity, ConnectorMessage message) throws Exception {
		Message msg = Message.obtain(null, ConnectorService.MESSAGE_CONNECTOR);
		Bundle data = new Bundle();
		data.putParcelable("CM", message);
		msg.setData(data);
		activity.replyMessenger.send(msg);
		idle();
	}

	/** Lets the engine's thread report until the screen's status is, or is no longer, "Connected". */
	static void waitForConnected(ConnectorActivity activity, boolean connected) throws Exception {
		// Polls up to 250 times with 20 ms between, about 5 seconds, stopping once the status
		// matches; the engine reports from its own thread.
		for (int i = 0; i < 250 && "Connected".equals(activity.statusMessage.getText().toString()) != connected; i++) {
			Thread.sleep(20);
			idle();
		}
	}

	static int percent(MeProgress progress) throws Exception {
		// Reflection reaches the progress bar's private percent field, which has no getter.
		Field field = MeProgress.class.getDeclaredField("percent");
		field.setAccessible(true);
		return field.getInt(progress);
	}

	@Test
	public void selectorOpensEachTypeAndThePcActionOpensUsb() {
		ActivityController<ConnectorSelectorActivity> selector = Robolectric.buildActivity(ConnectorSelectorActivity.class).setup();
		ConnectorSelectorActivity activity = selector.get();
		// Each pair is the selector button id and the connection type its started screen must
		// carry.
		int[][] buttons = {{R.id.connectorUsb, 1}, {R.id.connectorWifi, 2}, {R.id.connectorBt, 4}};
		for (int[] button : buttons) {
			activity.findViewById(button[0]).performClick();
			Intent started = shadowOf(activity).getNextStartedActivity();
			assertEquals(ConnectorActivity.class.getName(), started.getComponent().getClassName());
			assertEquals(button[1], started.getIntExtra("connection_type", 0));
		}
		// An Intent with action "com.privino.connector", arriving while open or at launch, always
		// opens the USB screen.
		selector.newIntent(new Intent("com.privino.connector"));
		assertEquals(1, shadowOf(activity).getNextStartedActivity().getIntExtra("connection_type", 0));

		Activity fromPc = Robolectric.buildActivity(ConnectorSelectorActivity.class, new Intent("com.privino.connector")).setup().get();
		assertEquals(1, shadowOf(fromPc).getNextStartedActivity().getIntExtra("connection_type", 0));

		// The About dialog shows the version label and closes from its positive button.
		shadowOf(activity).clickMenuItem(R.id.con_menu_about);
		AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("v 1.1.41-20202(13)", ((TextView) about.findViewById(R.id.lAboutVersion)).getText().toString());
		about.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(about.isShowing());
	}

	@Test
	public void usbScreenShowsProgressHintsAndThePcConnection() throws Exception {
		// With ADB off, the USB hint asks to enable it and its link opens developer options.
		Settings.Global.putString(app.getContentResolver(), Settings.Global.ADB_ENABLED, "0");
		ConnectorActivity activity = open(1);
		assertTrue(activity.connectionHelper instanceof AdbHelper);
		assertEquals(activity.getString(R.string.con_phoneAdbEnable), activity.hintMessage.getText().toString());
		activity.hintLink.performClick();
		assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

		Settings.Global.putString(app.getContentResolver(), Settings.Global.ADB_ENABLED, "1");
		// A progress report's text splits at ": " into status "Copying" and user message
		// "photo.jpg"; 512 of 2048 gives 25 percent.
		send(activity, new ConnectorMessage(1, 12, 512, 2048, 1, "Copying: photo.jpg", null));
		assertEquals(25, percent(activity.progressBar));
		assertEquals("Copying", activity.statusMessage.getText().toString());
		assertEquals("photo.jpg", activity.userMessage.getText().toString());
		assertEquals(View.INVISIBLE, activity.hintMessage.getVisibility());
		// State 2 shows -1 even with current and total given, an empty user message, and the USB
		// connect hint once ADB is on.
		send(activity, new ConnectorMessage(1, 2, 5, 10, 1, "Waiting", null));
		assertEquals(-1, percent(activity.progressBar));
		assertEquals("", activity.userMessage.getText().toString());
		assertEquals(activity.getString(R.string.strUsbConnect), activity.hintMessage.getText().toString());

		Socket pc = new Socket("127.0.0.1", ConnectorEngine.PORT);
		waitForConnected(activity, true);
		assertEquals("Connected", activity.statusMessage.getText().toString());
		pc.close();
		// After the PC closes, the engine reports waiting again and the status follows.
		waitForConnected(activity, false);
		assertEquals("Waiting for connection", activity.statusMessage.getText().toString());

		// Pausing unbinds from the service and resuming binds again.
		screen.pause();
		assertFalse(activity.bound);
		screen.resume();
		assertTrue(activity.bound);
	}

	@Test
	public void clipboardErrorsCameraAndAbout() throws Exception {
		ConnectorActivity activity = open(1);
		// Clipboard button reports: arg 1 shows the view and arg 0 hides it.
		send(activity, new ConnectorMessage(4, 1, 0, 0, 1, "", null));
		assertEquals(View.VISIBLE, activity.clipboardView.getVisibility());
		send(activity, new ConnectorMessage(4, 0, 0, 0, 1, "", null));
		assertEquals(View.INVISIBLE, activity.clipboardView.getVisibility());

		ClipboardHelper clipboard = new ClipboardHelper();
		clipboard.addItem("from the pc");
		Message msg = Message.obtain(null, ConnectorService.MESSAGE_CLIPBOARD);
		// Message.getData() creates the Bundle if absent, so the helper can be put straight into
		// it.
		msg.getData().putParcelable("CH", clipboard);
		activity.replyMessenger.send(msg);
		idle();
		AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(1, list.getListView().getAdapter().getCount());
		// Tapping the single row puts its text on the phone's clipboard through
		// ClipboardItemClickListener.
		shadowOf(list).clickOnItem(0);
		idle();
		ClipboardManager phone = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("from the pc", phone.getPrimaryClip().getItemAt(0).getText().toString());
		ClipboardHelper next = new ClipboardHelper();
		next.addItem("first");
		next.addItem("second");
		msg = Message.obtain(null, ConnectorService.MESSAGE_CLIPBOARD);
		msg.getData().putParcelable("CH", next);
		activity.replyMessenger.send(msg);
		idle();
		// the second reply shows its own items, not the first dialog's
		assertEquals(2, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().getCount());

		// An error report shows a dialog whose message includes the extra detail.
		send(activity, new ConnectorMessage(3, 0, 0, 0, 1, "Cannot wait for the PC", "port taken"));
		idle();
		AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(shadowOf(error).getMessage().toString().contains("port taken"));

		// Report type 6 starts CameraActivity, passing arg 1 as the CAMERA extra.
		send(activity, new ConnectorMessage(6, 1, 0, 0, 1, "", null));
		Intent camera = shadowOf(activity).getNextStartedActivity();
		assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
		assertEquals(1, camera.getIntExtra("CAMERA", 0));
		// The result's filename comes back through the engine as "Picture: /cache/p.jpg", whose
		// part after ": " is the user message.
		shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("result_filename", "/cache/p.jpg"));
		idle();
		assertEquals("/cache/p.jpg", activity.userMessage.getText().toString());

		shadowOf(activity).clickMenuItem(R.id.con_menu_about);
		AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("v 1.1.41-20202(13)", ((TextView) about.findViewById(R.id.lAboutVersion)).getText().toString());
	}

	@Test
	public void wifiScreenHoldsItsLockAndHintsUntilThePcConnectsOrOffersTheSettings() throws Exception {
		// Wi-Fi is switched on first, so the screen keeps its lock and shows the hint instead of
		// offering settings.
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(true);
		ConnectorActivity activity = open(2);
		assertTrue(activity.connectionHelper instanceof WifiHelper2);
		// The screen holds exactly one Wi-Fi lock while open.
		assertEquals(1, shadowOf(wifi).getActiveLockCount());
		assertEquals(activity.getString(R.string.strWifiConnect), activity.hintMessage.getText().toString());
		assertEquals(View.VISIBLE, activity.hintMessage.getVisibility());
		// The Wi-Fi listener binds every address, so loopback reaches it as well.
		Socket pc = new Socket("127.0.0.1", ConnectorEngine.PORT);
		waitForConnected(activity, true);
		assertEquals("Connected", activity.statusMessage.getText().toString());
		assertEquals(View.INVISIBLE, activity.hintMessage.getVisibility());
		pc.close();
		// screen is cleared so that tearDown does not shut down this screen a second time.
		screen.pause().stop().destroy();
		screen = null;
		// Destroying the screen gives the lock back.
		assertEquals(0, shadowOf(wifi).getActiveLockCount());

		// With Wi-Fi off, opening the screen offers the settings; accepting opens wireless
		// settings and finishes the screen.
		wifi.setWifiEnabled(false);
		activity = open(2);
		AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void bluetoothScreenHintsAndAsksToSwitchBluetoothOn() {
		// With Bluetooth off, the screen asks for it with ACTION_REQUEST_ENABLE, started for a
		// result.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		ConnectorActivity activity = open(4);
		assertTrue(activity.connectionHelper instanceof BtHelper);
		assertEquals(activity.getString(R.string.strBtConnect), activity.hintMessage.getText().toString());
		assertEquals(View.VISIBLE, activity.hintMessage.getVisibility());
		Intent ask = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
		activity.hintLink.performClick();
		assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
	}
}
