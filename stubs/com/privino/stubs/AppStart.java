/*
 * The start: Robolectric stands in for the phone and its Android system (the host). It does the
 * host's part and no more: ADB on in Settings, the SMS store stand-in registered as "sms", the
 * status screen launched as the PC's "am start" does, the selector launched with the PC's action
 * "com.privino.connector", ConnectorService created and bound for the activities that start and
 * bind it. Once the screens show it brings the status screen to the front again, as the phone does
 * when the user comes back to it. It prints the ports that listen, writes a PNG of each screen into
 * target/ and keeps the main looper running for the seconds given (300 by default); then it closes
 * the status screen, as the phone does when the app closes, and the SMS store. The phone's user is
 * the console: each question that the phone shows (whether a PC may work with it) is printed, and
 * a line typed on the console answers it, "y" for yes and anything else for no.
 *   mvn -q test-compile exec:exec -Dstart.seconds=300
 */
package com.privino.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.privino.connector.ConnectorActivity;
import com.privino.connector.ConnectorEngine;
import com.privino.connector.ConnectorSelectorActivity;
import com.privino.connector.ConnectorService;
import com.privino.meconnector.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	public static void main(String[] args) {
		System.setProperty("start.seconds", args.length > 0 ? args[0] : "300");
		Result result = JUnitCore.runClasses(AppStart.class);
		for (Failure failure : result.getFailures())
			System.out.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	static void png(Activity activity, String name) throws IOException {
		View view = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream("target/" + name + ".png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	static void loop(long millis) throws InterruptedException {
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
			// On a phone the main looper runs tasks as they arrive. Here they run only in these 50
			// ms steps, so posted work waits up to 50 ms and nothing runs between calls to loop.
			shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
			Thread.sleep(50);
		}
	}

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ContentResolver cr = app.getContentResolver();
		Settings.Global.putString(cr, Settings.Global.ADB_ENABLED, "1");
		Settings.Secure.putString(cr, Settings.Secure.ADB_ENABLED, "1");
		SmsProvider sms = Robolectric.setupContentProvider(SmsProvider.class, "sms");

		ActivityController<MainActivity> statusScreen = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity status = statusScreen.get();

		ServiceController<ConnectorService> service = Robolectric.buildService(ConnectorService.class).create();
		// Android passes the binding Intent to onBind. Here null is passed, and the same binder
		// goes to every bindService for this component.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, ConnectorService.class), service.get().onBind(null));
		ConnectorSelectorActivity selector = Robolectric.buildActivity(ConnectorSelectorActivity.class,
				new Intent("com.privino.connector")).setup().get();
		Intent started = shadowOf(selector).getNextStartedActivity();
		ConnectorActivity usb = Robolectric.buildActivity(ConnectorActivity.class, started).setup().get();
		Intent startedService = shadowOf(app).getNextStartedService();
		System.out.println("started " + started.getComponent().getShortClassName()
				+ " and " + startedService.getComponent().getShortClassName());
		loop(1000);
		// the user comes back to the status screen once the screens show: its onResume draws the state
		statusScreen.pause().resume();

		java.lang.reflect.Field field = MainActivity.class.getDeclaredField("server");
		field.setAccessible(true);
		ServerSocket server = (ServerSocket) field.get(status);
		System.out.println("status screen listens on 127.0.0.1:" + server.getLocalPort());
		System.out.println("engine listens on 127.0.0.1:" + ConnectorEngine.PORT);
		long seconds = Long.parseLong(System.getProperty("start.seconds"));
		BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
		AlertDialog asked = null;
		for (long s = 0; s < seconds; s += 2) {
			png(selector, "screen-selector");
			png(usb, "screen-usb");
			png(status, "screen-status");
			loop(2000);
			// the user answers the phone's question on the console
			AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
			if (question == null || !question.isShowing())
				continue;
			if (question != asked)
				System.out.println("the phone asks: " + shadowOf(question).getMessage() + " (y/n)");
			asked = question;
			// A phone acts on the user's tap at once. Here an answer is read only when input is
			// waiting at a check every two seconds, so a reply can take that long to land.
			if (console.ready())
				question.getButton(console.readLine().trim().equals("y")
						? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
		}
		// the app closes: the status screen's onDestroy cancels its timer and closes its server socket
		statusScreen.pause().stop().destroy();
		sms.helper.close(); // the phone shuts down: its SMS store closes its database
	}
}
