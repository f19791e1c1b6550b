/*
 * Robolectric tests that drive MainActivity as a PC would. start() sets the ADB switches, builds
 * the activity and opens a loopback socket to its server socket. call() sends one SSE expression
 * and parses exactly one reply into nested lists of strings, whose first token is a status ("0" on
 * success). Effects the server posts to the main thread show only after idle(), so checks of
 * views, dialogs and toasts follow it. Commands past identification need authorize() first, and
 * tearDown releases what start() made.
 */
package com.privino.meconnector;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;

import com.privino.stubs.SmsProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.CellIdentityGsmBuilder;
import org.robolectric.shadows.CellInfoGsmBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The status screen and the PC protocol that it serves through connector.Server. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	ActivityController<MainActivity> controller;
	MainActivity activity;
	Socket socket;

	@Before
	public void setUp() {
		Robolectric.setupContentProvider(SmsProvider.class, "sms");
	}

	@After
	public void tearDown() throws IOException {
		// Both fields are null in a test that fails or ends before start() sets them.
		if (socket != null)
			socket.close();
		if (controller != null)
			controller.pause().stop().destroy();
	}

	/**
	 * The ADB value goes into both the Global and Secure settings before the activity is built, so
	 * it is in place when setup() runs. The port is whatever the activity's server socket got, so
	 * that socket must already be bound when setup() returns.
	 */
	void start(String adb) throws IOException {
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		Settings.Global.putString(cr, Settings.Global.ADB_ENABLED, adb);
		Settings.Secure.putString(cr, Settings.Secure.ADB_ENABLED, adb);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		socket = new Socket("127.0.0.1", activity.server.getLocalPort());
	}

	/** Sends one expression: a String[] argument is a nested list. Returns the reply's tokens. */
	List<Object> call(Object... args) throws IOException {
		// Each plain argument becomes one token through toString, so call(8, ...) sends "8". A
		// String[] becomes one nested expression holding its items in order.
		SSE request = new SSE(null);
		for (Object arg : args) {
			if (arg instanceof String[]) {
				SSE list = request.addExpr();
				for (String s : (String[]) arg)
					list.add(s);
			} else
				request.add(arg.toString());
		}
		OutputStream out = socket.getOutputStream();
		request.toStream(out);
		out.flush();
		SSE reply = new SSE(null);
		SSEParser parser = new SSEParser(reply);
		InputStream in = socket.getInputStream();
		int b;
		// Reads byte by byte until pushByte reports a complete expression, so no byte of a later
		// reply is taken. If the stream ends first, whatever was parsed is returned.
		while ((b = in.read()) >= 0 && !parser.pushByte(b)) {
		}
		return tokens(reply);
	}

	static List<Object> tokens(SSE sse) {
		List<Object> list = new ArrayList<Object>();
		// Tokens become Strings and nested expressions recurse, so the account reply compares
		// equal to Arrays.asList("0", Arrays.asList(...)).
		for (int i = 0; i < sse.getExprCount(); i++)
			list.add(sse.getExprAt(i).isToken() ? sse.getExprAt(i).token : tokens(sse.getExprAt(i)));
		return list;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Pairs the PC as it does on its first connection: the user says yes on the phone. */
	void authorize() throws IOException {
		// A third argument makes command 8 ask the user about an unknown PC. The reply is "0" at
		// once, the dialog exists only after the first idle(), and the second idle() lets the yes
		// be handled before the next command.
		assertEquals(Arrays.asList("0"), call(8, "guid-pc", "Test PC", "x"));
		idle();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void statusScreenFollowsAdbAndThePcsWork() throws Exception {
		assertEquals(0x7f020002, R.drawable.led_off);
		assertEquals(0x7f040004, R.string.hello4a);
		start("0");
		// The red state is not there straight after setup(). This loop polls up to 100 times, 50
		// ms apart, idling the looper each time, for about five seconds in all.
		for (int i = 0; i < 100 && activity.textView2.getCurrentTextColor() != Color.RED; i++) {
			Thread.sleep(50);
			idle();
		}
		assertSame(activity.ledOff, ((BitmapDrawable) activity.imageView.getDrawable()).getBitmap());
		assertEquals(activity.getString(R.string.hello4a), activity.textView2.getText().toString());
		assertEquals(Color.RED, activity.textView2.getCurrentTextColor());

		// Only the Secure setting is turned on here; the Global one stays "0" from start("0").
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ADB_ENABLED, "1");
		authorize();
		// Command 9 echoes its argument after the status. After it runs, the screen shows the work
		// LED and hello3b.
		assertEquals(Arrays.asList("0", "abc"), call(9, "abc"));
		idle();
		assertSame(activity.ledWork, ((BitmapDrawable) activity.imageView.getDrawable()).getBitmap());
		assertEquals(activity.getString(R.string.hello3b), activity.textView1.getText().toString());

		// Command 99 takes progress and then maximum: 5 and 10 show the bar at 5 of 10.
		assertEquals(Arrays.asList("0"), call(99, 5, 10));
		idle();
		assertEquals(View.VISIBLE, activity.progressBar.getVisibility());
		assertEquals(5, activity.progressBar.getProgress());
		assertEquals(10, activity.progressBar.getMax());
	}

	@Test
	public void versionInfoAndPhoneIdentity() throws Exception {
		start("1");
		String pkg = activity.getPackageName();
		// The reply carries "13" and the package name whatever version is sent. Sending 12 changes
		// only the status, to "5", and brings a toast naming 12.
		assertEquals(Arrays.asList("0", "13", pkg), call(1, 13));
		assertEquals(Arrays.asList("5", "13", pkg), call(1, 12));
		idle();
		assertTrue(ShadowToast.getTextOfLatestToast().contains("12"));

		assertEquals(Arrays.asList("0", Build.MODEL, Build.BRAND, Build.DEVICE, Build.PRODUCT,
				Build.VERSION.RELEASE, Build.VERSION.SDK), call(2));

		List<Object> id = call(3);
		assertEquals("0", id.get(0));
		// The identifier is the content of files/IMEI. The repeated call getting the same reply
		// shows it is kept between calls.
		assertEquals(id.get(1), new String(Files.readAllBytes(new File(activity.getFilesDir(), "IMEI").toPath())));
		assertEquals(id, call(3));

		TelephonyManager tm = (TelephonyManager) activity.getSystemService(TelephonyManager.class);
		// Command 4 fails with "5" until a subscriber id and a SIM serial are set; then it returns
		// both, in that order.
		assertEquals(Arrays.asList("5"), call(4));
		shadowOf(tm).setSubscriberId("310150123456789");
		shadowOf(tm).setSimSerialNumber("8901");
		assertEquals(Arrays.asList("0", "310150123456789", "8901"), call(4));

		shadowOf(tm).setNetworkOperator("31015");
		shadowOf(tm).setNetworkOperatorName("Test");
		assertEquals(Arrays.asList("0", Integer.toString(tm.getNetworkType()), "31015", "Test"), call(5));

		activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 40).putExtra(BatteryManager.EXTRA_SCALE, 100)
				.putExtra(BatteryManager.EXTRA_PLUGGED, 2));
		// idle() lets the battery receiver handle the broadcast before command 6 asks. Command 6
		// then returns level 40, scale 100 and plugged 2.
		idle();
		assertEquals(Arrays.asList("0", "40", "100", "2"), call(6));

		activity.phoneStateListener.onSignalStrengthChanged(17);
		assertEquals(Arrays.asList("0", "17", "32"), call(7));

		// With no cell info, command 31 fails with "5". With one GSM cell of lac 18 and cid 52, it
		// returns cid, then lac, then the GPRS network type.
		assertEquals(Arrays.asList("5"), call(31));
		shadowOf(tm).setAllCellInfo(Collections.singletonList(CellInfoGsmBuilder.newBuilder()
				.setCellIdentity(CellIdentityGsmBuilder.newBuilder().setLac(18).setCid(52).build()).build()));
		assertEquals(Arrays.asList("0", "52", "18", Integer.toString(TelephonyManager.NETWORK_TYPE_GPRS)), call(31));
	}

	@Test
	public void authorisationKnownPendingUnknownAndRefused() throws Exception {
		start("1");
		// a connection, even over loopback, is not authorised until a paired PC names itself
		assertEquals(Arrays.asList("87", "Not authorized"), call(16, "content://sms/", new String[] {"body", "x"}));
		// nothing paired yet: an empty identifier is no match for it
		assertEquals(Arrays.asList("5"), call(8, "", "Any PC"));
		assertEquals(Arrays.asList("87", "Not authorized"), call(11, "content://sms/"));
		// For an unknown identifier, command 8 without a third argument fails with "5". With one,
		// it answers "0" and queues a question, and a repeat while that question is open gets
		// "21".
		assertEquals(Arrays.asList("5"), call(8, "guid-1", "Office PC"));
		assertEquals(Arrays.asList("0"), call(8, "guid-1", "Office PC", "x-data"));
		assertEquals(Arrays.asList("21"), call(8, "guid-1", "Office PC"));
		idle();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().contains("Office PC"));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// After yes, identifier plus name answers "0" and the title becomes the PC's name. An
		// identifier alone is rejected with "87".
		assertEquals(Arrays.asList("0"), call(8, "guid-1", "Office PC"));
		idle();
		assertEquals("Office PC", activity.getTitle().toString());
		assertEquals(Arrays.asList("87"), call(8, "guid-1"));

		assertEquals(Arrays.asList("0"), call(8, "guid-2", "Other PC", "x"));
		idle();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		// Refusing the second PC leaves the connection unauthorised, even though guid-1 was
		// accepted on it earlier.
		assertEquals(Arrays.asList("87", "Not authorized"), call(11, "content://sms/"));
		assertEquals(Arrays.asList("87", "Not authorized"), call(60));
	}

	@Test
	public void smsDatabaseCommands() throws Exception {
		start("1");
		authorize();
		assertEquals("0", call(16, "content://sms/", new String[] {"address", "5550100", "body", "hello", "date", "2"}).get(0));
		String blob = Base64.encode(new byte[] {1, 2, 3, 0, (byte) 250});
		// A "*" before a column name marks the value as Base64 bytes stored as a blob. The 0 and
		// 250 bytes make the round trip below test binary data rather than text.
		assertEquals("0", call(16, "content://sms/", new String[] {"address", "5550111", "*body", blob, "date", "1"}).get(0));

		// Command 11 only runs the query (uri, projection, selection, its arguments, sort order).
		// Results come through 13 (column names without the "*"), 14 (row count) and 15 (next
		// row). Sorting by date puts 5550111, dated 1, first.
		assertEquals(Arrays.asList("0"), call(11, "content://sms/", new String[] {"address", "*body"},
				"address LIKE ?", new String[] {"555%"}, "date"));
		assertEquals(Arrays.asList("0", "address", "body"), call(13));
		assertEquals(Arrays.asList("0", "2"), call(14));
		assertEquals(Arrays.asList("0", "5550111", blob), call(15));
		// a text value read as a blob keeps SQLite's closing zero
		assertEquals(Arrays.asList("0", "5550100", Base64.encode("hello\0".getBytes())), call(15, 1, 2));
		// With the rows used up, command 15 fails with "18".
		assertEquals(Arrays.asList("18"), call(15));
		// Command 12 answers "6" here and "0" right after a fresh query.
		assertEquals(Arrays.asList("6"), call(12));
		assertEquals(Arrays.asList("0"), call(11, "content://sms/", new String[] {"_id"}));
		assertEquals(Arrays.asList("0"), call(12));

		// Commands 17 (update) and 18 (delete) each answer the number of rows affected. The direct
		// query then finds one row left, with read set to 1.
		assertEquals(Arrays.asList("0", "1"), call(17, "content://sms/", new String[] {"read", "1"},
				"address = ?", new String[] {"5550100"}));
		assertEquals(Arrays.asList("0", "1"), call(18, "content://sms/", "address = ?", new String[] {"5550111"}));
		Cursor c = activity.getContentResolver().query(Uri.parse("content://sms/"), null, null, null, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals(1, c.getInt(c.getColumnIndex("read")));
		c.close();

		// Command 19 returns the bytes behind a URI, here a file: URI, in Base64.
		File file = new File(activity.getCacheDir(), "raw.bin");
		FileOutputStream out = new FileOutputStream(file);
		out.write(new byte[] {9, 8, 7});
		out.close();
		assertEquals(Arrays.asList("0", Base64.encode(new byte[] {9, 8, 7})), call(19, Uri.fromFile(file).toString()));
	}

	@Test
	public void phoneActionsAndStorage() throws Exception {
		start("1");
		authorize();
		// Command 80 sends an SMS. Short text goes through the single-message call; 400 characters
		// go through the multipart call with more than one part.
		assertEquals(Arrays.asList("0"), call(80, "5550100", "short text"));
		assertEquals("short text", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
		String longText = new String(new char[400]).replace('\0', 'a');
		assertEquals(Arrays.asList("0"), call(80, "5550100", longText));
		assertTrue(shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getParts().size() > 1);

		// Command 90 opens the dialler, while 91 starts ACTION_CALL with the given tel: URI.
		assertEquals(Arrays.asList("0"), call(90, "tel:5550100"));
		Intent dial = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals(Arrays.asList("0"), call(91, "tel:5550111"));
		Intent dialled = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, dialled.getAction());
		assertEquals("tel:5550111", dialled.getDataString());

		shadowOf(AccountManager.get(activity)).addAccount(new Account("me@example.com", "com.example"));
		// Command 60 lists each account as a nested list of name, an empty string and type.
		assertEquals(Arrays.asList("0", Arrays.asList("me@example.com", "", "com.example")), call(60));

		// For a path, command 50 returns four values after the status, and 51 returns three; only
		// their counts are checked. Command 52 gives external storage and its state, or, given a
		// type, that public directory.
		List<Object> stat = call(50, activity.getFilesDir().getPath());
		assertEquals(5, stat.size());
		assertEquals("0", stat.get(0));
		List<Object> time = call(51);
		assertEquals(4, time.size());
		assertEquals("0", time.get(0));
		assertEquals(Arrays.asList("0", Environment.getExternalStorageDirectory().getAbsolutePath(),
				Environment.getExternalStorageState()), call(52));
		assertEquals(Environment.getExternalStoragePublicDirectory("Pictures").getAbsolutePath(), call(52, "Pictures").get(1));

		// Command 42, and commands 9 and 50 without arguments, also get "87", so that code alone
		// does not mean unauthorised.
		assertEquals(Arrays.asList("87"), call(42));
		assertEquals(Arrays.asList("87"), call(9));
		// a trailing empty token is kept, both ways
		assertEquals(Arrays.asList("0", ""), call(9, ""));
		assertEquals(Arrays.asList("87"), call(50));
	}
}
