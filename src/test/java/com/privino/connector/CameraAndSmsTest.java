/*
 * Robolectric tests of the camera screen's shutter and of SMS handling, which stores messages in a
 * stub provider, toasts and notifies. The camera tests check the result code and the saved file.
 * The SMS test checks the stored rows in _id order.
 */
package com.privino.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.FrameLayout;

import com.privino.meconnector.R;
import com.privino.stubs.SmsProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.math.BigInteger;
import java.util.List;

/** The camera screen's picture, and the SMS receiver storing what the phone delivers. */
@RunWith(RobolectricTestRunner.class)
public class CameraAndSmsTest {

	Application app = RuntimeEnvironment.getApplication();

	/**
	 * setup() takes the activity through create, start and resume, so the preview and buttons
	 * exist; CAMERA 0 selects the first camera.
	 */
	CameraActivity openCamera() {
		Intent intent = new Intent(app, CameraActivity.class).putExtra("CAMERA", 0);
		return Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
	}

	@Test
	public void shutterSavesThePictureIntoTheCache() {
		CameraActivity activity = openCamera();
		FrameLayout frame = (FrameLayout) activity.findViewById(R.id.frameLayout1);
		// The preview is expected to be the frame's first child, placed there by the activity.
		assertTrue(frame.getChildAt(0) instanceof CameraPreview);
		activity.findViewById(R.id.button1).performClick();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// The result Intent carries the saved path under "result_filename".
		File picture = new File(shadowOf(activity).getResultIntent().getStringExtra("result_filename"));
		assertEquals(activity.getCacheDir(), picture.getParentFile());
		// Robolectric's camera hands over an empty frame: the file holds exactly that
		assertTrue(picture.exists());
		assertEquals(0, picture.length());
	}

	@Test
	public void unwritableCacheCancelsThePicture() throws Exception {
		File cache = app.getCacheDir();
		// With the directory gone and a plain file in its place, no picture file can be created
		// under the cache path.
		for (File f : cache.listFiles())
			f.delete();
		cache.delete();
		cache.createNewFile();
		CameraActivity activity = openCamera();
		activity.findViewById(R.id.button1).performClick();
		// A failed save is reported as RESULT_CANCELED.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
	}

	/**
	 * Hex to bytes with leading zeros kept: the "10" prefix keeps BigInteger from dropping leading
	 * zero bytes or adding a sign byte, and the prefix byte is then dropped. For example "00FF"
	 * becomes 0x1000FF, that is bytes 10 00 FF, returned as 00 FF. The input must have an even
	 * length.
	 */
	static byte[] hex(String s) {
		byte[] b = new BigInteger("10" + s, 16).toByteArray();
		byte[] out = new byte[b.length - 1];
		System.arraycopy(b, 1, out, 0, out.length);
		return out;
	}

	@Test
	public void deliveredSmsAreStoredShownAndNotified() {
		Robolectric.setupContentProvider(SmsProvider.class, "sms");
		Object[] pdus = {
				hex("07911326040000F0040B911346610089F60000208062917314080CC8F71D14969741F977FD07"),
				hex("07917283010010F5040BC87238880900F10000993092516195800AE8329BFD4697D9EC37")};
		// Neither broadcast may store or show anything: one has the received action, the other has
		// no pdus; the later count of two rows shows both were ignored.
		app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", pdus));
		app.sendBroadcast(new Intent("android.provider.Telephony.SMS_DELIVER"));
		// Broadcast receivers run on the main looper, so it is drained before asserting.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, ShadowToast.shownToastCount());

		app.sendBroadcast(new Intent("android.provider.Telephony.SMS_DELIVER").putExtra("pdus", pdus));
		shadowOf(Looper.getMainLooper()).idle();
		// Rows are sorted by _id, so the first row is the first PDU.
		Cursor c = app.getContentResolver().query(Uri.parse("content://sms/"),
				new String[] {"address", "read", "type", "body", "date"}, null, null, "_id");
		assertEquals(2, c.getCount());
		c.moveToFirst();
		assertEquals("+31641600986", c.getString(0));
		// The message is stored unread, with type 1, the inbox type in the Telephony schema.
		assertEquals(0, c.getInt(1));
		assertEquals(1, c.getInt(2));
		assertEquals("How are you?", c.getString(3));
		assertTrue(c.getLong(4) > 0);
		c.moveToNext();
		assertEquals("hellohello", c.getString(3));
		c.close();

		// One toast and one notification for each of the two messages; the first notification is
		// titled with the sender's address.
		assertEquals(2, ShadowToast.shownToastCount());
		List<Notification> notes = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals(2, notes.size());
		assertEquals("+31641600986", shadowOf(notes.get(0)).getContentTitle().toString());
	}
}
