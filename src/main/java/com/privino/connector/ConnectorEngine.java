/*
 * Runs one listener at a time for the PC and reports every change as a ConnectorMessage to all
 * registered Messengers. start(type) first calls cancel(), then opens a TCP or RFCOMM listener and
 * hands it to a worker thread running serve(). cancel() clears the shared volatile worker field
 * and closes the sockets, which ends serve(). The clipboard listener added in init() feeds texts
 * into a ClipboardHelper, which postClipboard() sends out, so init() must run before clipboard
 * changes are seen and stop() undoes it.
 */
package com.privino.connector;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.os.RemoteException;

import com.privino.connector.core.ClipboardHelper;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Waits for the PC on the chosen connection, holds its connection and tells every registered
 * client what happens. It also keeps the phone's recent clipboard texts for the PC.
 */
public class ConnectorEngine {

	/** The engine's own TCP port, beside the status screen's 10158 and 10159. */
	public static final int PORT = 10160;
	/**
	 * Service UUID published with the RFCOMM record; a Bluetooth client has to look up this same
	 * UUID to find the listener.
	 */
	static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	public int protocolVersion;
	public int protocolVersionMin;
	public int protocolVersionMax;

	ConnectorService service;
	Context context;
	/**
	 * A copy-on-write list lets send() remove a dead client while sendToAll() is still iterating,
	 * because the iterator walks a snapshot and never throws ConcurrentModificationException.
	 */
	final CopyOnWriteArrayList<Messenger> clients = new CopyOnWriteArrayList<Messenger>();
	/**
	 * The last progress report, replayed to each new client in register(); it starts as state 0 on
	 * connection type 1 until start() replaces it.
	 */
	ConnectorMessage progress = new ConnectorMessage(1, 0, 0, 0, 1, "", null);
	/**
	 * Kept after a failed start, so getConnectionType() still gives the type to retry, for example
	 * 4 while Bluetooth is off.
	 */
	int connectionType = 1;
	/**
	 * Remembered so serve() can show the same waiting text again after each PC disconnects.
	 */
	String waitingText;

	ServerSocket listener;
	BluetoothServerSocket btListener;
	/**
	 * The PC link currently held, closed either by serve() when the PC leaves or by cancel().
	 */
	Closeable connection;
	/**
	 * The serve() loop compares itself against this field to know whether it is still current;
	 * volatile so that cancel() clearing it on another thread is seen by the worker.
	 */
	volatile Thread worker;

	ClipboardHelper clipboard = new ClipboardHelper();
	ClipboardManager clipboardManager;
	/**
	 * Fires on every change of the phone's primary clip and takes the new text through
	 * useMyStuff().
	 */
	ClipboardManager.OnPrimaryClipChangedListener clipListener = new ClipboardManager.OnPrimaryClipChangedListener() {
		@Override
		public void onPrimaryClipChanged() {
			useMyStuff();
		}
	};

	public ConnectorEngine(ConnectorService service) {
		this.service = service;
	}

	/**
	 * Needs a Context for the clipboard service and, on Wi-Fi, for the local address; with no
	 * clipboard service, clipboard tracking stays off.
	 */
	public void init(Context context) {
		this.context = context;
		clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		if (clipboardManager != null)
			clipboardManager.addPrimaryClipChangedListener(clipListener);
	}

	public int getConnectionType() {
		return connectionType;
	}

	public void register(Messenger client) {
		// A null or already registered client is ignored, so a second register never yields
		// duplicate reports.
		if (client != null && !clients.contains(client)) {
			clients.add(client);
			// The new client gets the current progress at once instead of waiting for the next
			// change.
			send(client, ConnectorService.MESSAGE_CONNECTOR, "CM", progress);
		}
	}

	public void unregister(Messenger client) {
		clients.remove(client);
	}

	/**
	 * Stops what ran, then waits for the PC: USB (1, and any other value) on 127.0.0.1, Wi-Fi (2)
	 * on all addresses, Bluetooth (4) as an RFCOMM server.
	 */
	public synchronized void start(int type) {
		// Frees the port or RFCOMM channel held by a previous start before binding again;
		// otherwise the new ServerSocket on the same port would fail.
		cancel();
		connectionType = type;
		try {
			if (type == 4) {
				BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
				// With no adapter or Bluetooth off, a type 2 message asks the clients to switch it
				// on and no worker starts; a later start with the same type can then succeed.
				if (adapter == null || !adapter.isEnabled()) {
					sendMessage(new ConnectorMessage(2, 0, 0, 0, type, "", null));
					return;
				}
				btListener = adapter.listenUsingRfcommWithServiceRecord("MeConnector", SERIAL_PORT);
				waitingText = "Waiting for connection";
			} else if (type == 2) {
				// Backlog of 50 on every local address, so the PC can reach the phone over the
				// network.
				listener = new ServerSocket(PORT, 50);
				waitingText = "Waiting for connection: " + WifiHelper2.getLocalIpAddress(context);
			} else {
				// InetAddress.getByName(null) gives the loopback address, so only connections made
				// on the phone itself, such as a forwarded USB port, are accepted.
				listener = new ServerSocket(PORT, 50, InetAddress.getByName(null));
				waitingText = "Waiting for connection";
			}
		} catch (IOException e) {
			// The exception text goes in extra; for a port already in use it holds the exception's
			// class name and its message.
			sendMessage(new ConnectorMessage(3, 0, 0, 0, type, "Cannot wait for the PC", e.toString()));
			return;
		}
		setProgress(1, waitingText);
		// accept() blocks, so the loop runs on its own thread; start() returns once the waiting
		// state has been reported.
		worker = new Thread(new Runnable() {
			@Override
			public void run() {
				serve();
			}
		}, "ConnectorEngine");
		worker.start();
	}

	/** Accepts one PC at a time and holds its connection until the PC closes it. */
	void serve() {
		// Captured once so that a later start(), which installs a new worker, makes this loop's
		// check fail and ends it.
		Thread self = Thread.currentThread();
		try {
			while (self == worker) {
				InputStream in;
				String peer;
				// Only one of the two listeners is set by start(), and btListener takes precedence
				// when it is.
				if (btListener != null) {
					BluetoothSocket socket = btListener.accept();
					connection = socket;
					in = socket.getInputStream();
					peer = socket.getRemoteDevice().getName();
				} else {
					Socket socket = listener.accept();
					connection = socket;
					in = socket.getInputStream();
					peer = socket.getInetAddress().getHostAddress();
				}
				setProgress(8, "Connected: " + peer);
				try {
					byte[] buffer = new byte[1024];
					// Incoming bytes are read and dropped; the loop ends when read returns -1
					// because the PC closed, or throws because cancel() closed the socket.
					while (in.read(buffer) >= 0) {
					}
				} catch (IOException e) {
				}
				close(connection);
				// After a cancel the worker is null, so no "waiting" report follows the "Stopped"
				// one.
				if (self == worker)
					setProgress(1, waitingText);
			}
		} catch (IOException e) {
		}
	}

	/** Closes the listener and the connection. */
	public synchronized void cancel() {
		// Clearing worker before closing the listener means a serve() loop woken by the close sees
		// it is no longer current.
		Thread running = worker;
		worker = null;
		close(listener);
		close(btListener);
		close(connection);
		listener = null;
		btListener = null;
		connection = null;
		// "Stopped" (state 0) is reported only if a worker existed, so cancelling when nothing is
		// running sends no message.
		if (running != null)
			setProgress(0, "Stopped");
	}

	/**
	 * Unlike cancel(), this also drops the clipboard listener and every client, so the engine
	 * reports nothing afterwards.
	 */
	public void stop() {
		cancel();
		if (clipboardManager != null)
			clipboardManager.removePrimaryClipChangedListener(clipListener);
		clients.clear();
	}

	public void postClipboard() {
		sendToAll(ConnectorService.MESSAGE_CLIPBOARD, "CH", clipboard);
	}

	/**
	 * cancel=true replaces the collected texts with an empty helper and hides the button (arg 0).
	 * cancel=false shows it again (arg 1) only if texts remain, so on an emptied clipboard it
	 * sends nothing.
	 */
	public void setClipboardState(boolean cancel) {
		if (cancel) {
			clipboard = new ClipboardHelper();
			sendMessage(new ConnectorMessage(4, 0, 0, 0, connectionType, "", null));
		} else if (clipboard.size() > 0) {
			sendMessage(new ConnectorMessage(4, 1, 0, 0, connectionType, "", null));
		}
	}

	/** Takes the phone's current clipboard text and shows the clipboard button. */
	public void useMyStuff() {
		// Only the first item's text is taken; a missing clip, an empty clip or a clip with no
		// text leaves the helper unchanged and sends nothing.
		ClipData clip = clipboardManager != null ? clipboardManager.getPrimaryClip() : null;
		if (clip == null || clip.getItemCount() == 0 || clip.getItemAt(0).getText() == null)
			return;
		clipboard.addItem(clip.getItemAt(0).getText().toString());
		sendMessage(new ConnectorMessage(4, 1, 0, 0, connectionType, "", null));
	}

	public void onCameraResult(int resultCode, String filename) {
		// The state number stays that of the current progress and only the text changes; a non-OK
		// result, or OK with a null filename, reports "Picture cancelled".
		if (resultCode == Activity.RESULT_OK && filename != null)
			setProgress(progress.arg, "Picture: " + filename);
		else
			setProgress(progress.arg, "Picture cancelled");
	}

	void setProgress(int state, String text) {
		// Stored before sending so clients registering later get this same report.
		progress = new ConnectorMessage(1, state, 0, 0, connectionType, text, null);
		sendMessage(progress);
	}

	void sendMessage(ConnectorMessage message) {
		sendToAll(ConnectorService.MESSAGE_CONNECTOR, "CM", message);
	}

	/**
	 * Iterates over a snapshot of clients, so one that send() removes mid-loop does not disturb
	 * the remaining sends.
	 */
	void sendToAll(int what, String key, Parcelable value) {
		for (Messenger client : clients)
			send(client, what, key, value);
	}

	void send(Messenger client, int what, String key, Parcelable value) {
		// Every message carries one Parcelable in a Bundle under the given key: "CM" for reports,
		// "CH" for the clipboard.
		Message message = Message.obtain(null, what);
		Bundle data = new Bundle();
		data.putParcelable(key, value);
		message.setData(data);
		try {
			client.send(message);
		} catch (RemoteException e) {
			// A RemoteException means the client's process or handler is gone, so it is dropped
			// and not tried again.
			clients.remove(client);
		}
	}

	/**
	 * Accepts null and swallows close errors, so cancel() can close every field, whatever state
	 * each one is in.
	 */
	static void close(Closeable closeable) {
		try {
			if (closeable != null)
				closeable.close();
		} catch (IOException e) {
		}
	}
}
