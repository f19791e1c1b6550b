/*
 * Serves one OBEX client over a socket. run gathers bytes until ObexParser accepts a whole packet,
 * and processCommand answers it. Requests go by operation and headers to folder-listing, get,
 * put/delete and set-path handlers, which work on files under mCurrentFolder. A get or put can
 * span several packets, so the open streams and send buffers carry state from one request to the
 * next. An unauthorized connection has every request refused.
 */
package com.privino.connector;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class ObexServer implements Runnable  {

	// Null-terminated OBEX type "x-obex/folder-listing"
	final static  byte[] TYPE_X_OBEX_FOLDER_LISTING = { 
														(byte) 'x',(byte) '-',(byte) 'o',(byte) 'b',
														(byte) 'e',(byte) 'x',(byte) '/',(byte) 'f',
														(byte) 'o',(byte) 'l',(byte) 'd',(byte) 'e',
														(byte) 'r',(byte) '-',(byte) 'l',(byte) 'i',
														(byte) 's',(byte) 't',(byte) 'i',(byte) 'n',
														(byte) 'g',(byte) 0 };

	
	Socket mSocket;
	volatile boolean mRunning;
	ObexResponse mObexResponse;
	ObexParser mObexParser;
	String mCurrentFolder; 

	/**
	 * Holds the open source of a multi-packet Get between requests and is nulled after its last
	 * chunk is sent.
	 */
	InputStream mStreamToSend;
	OutputStream mStreamToWrite;
	/**
	 * mBufferToSend holds the chunk read on the previous Get packet (mBytesInBuffer bytes), and
	 * mBufferToSendBackup takes the next read.
	 */
	byte[] mBufferToSend;
	byte[] mBufferToSendBackup;
	int mBytesInBuffer;
	
	boolean mAuthorized;

	MainActivity mMainActivity;
	
	
	public ObexServer(MainActivity activity, Socket socket, boolean authorized) {
		mSocket = socket;
		mCurrentFolder = "";
		mBufferToSend = new byte[8000];
		mBufferToSendBackup = new byte[8000];
		mBytesInBuffer = 0;
		mMainActivity = activity;
		mAuthorized = authorized;
	}
	
	/**
	 * Builds the listing XML in memory and puts it in mStreamToSend, so it is sent by the same
	 * chunked path as a file.
	 */
	void prepareGetFolderListing() {
		File fCurrentFolder = new File(mCurrentFolder + "/");
		File[] files = fCurrentFolder.listFiles();
		
		final ByteArrayOutputStream resultStream = new ByteArrayOutputStream();

		try {
			XmlWriter writer = new XmlWriter(resultStream); 
			writer.beginTag("folder-listing");
			writer.addAttr("version", "1.0");
			
			// listFiles gives null for a missing or unreadable folder, which leaves the listing
			// with no entries.
			if (files != null) {
				for (File file : files) {
					if (file.isDirectory()) {
						writer.beginTag("folder");
					} else {
						writer.beginTag("file");
						writer.addAttr("size", Long.toString(file.length()));
						writer.addAttr("modified", new SimpleDateFormat("yyyyMMdd'T'HHmmss").format(new Date(file.lastModified())));
					}
	
					writer.addAttr("name", file.getName());
					writer.endTag();
				}
			}
			writer.endTag();
		}
		catch (IOException e) {}

		mStreamToSend = new ByteArrayInputStream(resultStream.toByteArray());

	}
	
	/**
	 * Any failure to delete, including a missing file, is answered with 0xC1.
	 */
	void doDelete(CharSequence name) throws IOException {
		
		String filename = mCurrentFolder + "/" + name;
		File f = new File (filename);
		
		if (f.delete()) {
			mObexResponse.writeHeader((byte) 0xA0, 3); // Okay
		} else {
			mObexResponse.writeHeader((byte) 0xC1, 3); // Unauthorized
		}
	}
	
	/**
	 * A named packet starts a new Put: with no body header it is a delete, otherwise the file is
	 * created and this chunk written. Unnamed packets append to the stream opened earlier. A Body
	 * chunk answers Continue, and End-of-Body closes the file and answers Okay.
	 */
	void processFsPut(CharSequence name) throws IOException {
		try {
			byte[] bytes;
			boolean body = mObexParser.mRawValues.containsKey((byte) 0x48);
			boolean lastBody = mObexParser.mRawValues.containsKey((byte) 0x49);

			if (name != null) {
				
				if (!body && !lastBody) {
					doDelete(name);
					return;
				}
				
				mStreamToWrite = new FileOutputStream(mCurrentFolder + "/" + name);
			}

			bytes = mObexParser.mRawValues.get(body ? (byte) 0x48 : (byte) 0x49);

			if (bytes != null) {
				mStreamToWrite.write(bytes);
				
				if (body) {
					mObexResponse.writeHeader((byte) 0x90, 3); // Continue
				} else {
					mStreamToWrite.close();
					mStreamToWrite = null;
					mObexResponse.writeHeader((byte) 0xA0, 3); // Okay
				}
			}
		} catch (SecurityException e) {
			sendResponse((byte) 0xC1); // Unauthorized
		} catch (IOException e) {
			sendResponse((byte) 0xC4); // Not found
		}

	}

	/**
	 * Each call sends the previous chunk and reads the next, so the last packet can carry
	 * End-of-Body. For a 10000-byte file, call one reads 8000 and sends an empty Continue, call
	 * two reads 2000 and sends 8000, and call three hits the end and sends 2000 with Okay. The
	 * length adds 6 for the response and body headers.
	 */
	void processGetFromStream() throws IOException {
		int readed;

		try {
			readed = mStreamToSend.read(mBufferToSendBackup);
		} catch (IOException e) {
			sendResponse((byte) 0xC1); // Unauthorized
			mStreamToSend.close();
			mStreamToSend = null;
			return;
		}

		if (readed == -1) {
			mObexResponse.writeHeader((byte) 0xA0, mBytesInBuffer + 6);
			mObexResponse.writeRawParam((byte) 0x49, mBufferToSend, 0, mBytesInBuffer);
			mBytesInBuffer = 0;
			mStreamToSend.close();
			mStreamToSend = null;
		} else {
			mObexResponse.writeHeader((byte) 0x90, mBytesInBuffer + 6);
			mObexResponse.writeRawParam((byte) 0x48, mBufferToSend, 0, mBytesInBuffer);
		
			// Swapping avoids a copy, because the chunk just read becomes the next one to send.
			byte[] t = mBufferToSend;
			mBufferToSend = mBufferToSendBackup;
			mBufferToSendBackup = t;
			
			mBytesInBuffer = readed;
		}
	}
	
	void processFolderListing() throws IOException {
		prepareGetFolderListing();
		processFsGet(null);
	}

	/**
	 * A null name continues a stream opened by an earlier packet or by the folder listing.
	 */
	void processFsGet(CharSequence name) throws IOException {
		try {
			if (name != null) {
				mStreamToSend = new FileInputStream(mCurrentFolder + "/" + name);
			}
			processGetFromStream();
			
		} catch (SecurityException e) {
			sendResponse((byte) 0xC1); // Unauthorized
		} catch (FileNotFoundException e) {
			sendResponse((byte) 0xC4); // Not found
		}
	}
	
	/**
	 * Relative names are appended, names starting with '/' replace the path, and an empty name
	 * means the root. If the result is not a directory and cannot be created, the old folder is
	 * restored.
	 */
	void processFsSetPath(CharSequence name, boolean createIfNotExists) throws IOException {

		String previousFolder = mCurrentFolder;
		// For example, "/a/b" becomes "/a", and "/a" becomes "" because lastIndexOf returns 0.
		if (name == null) {
			// no name: the parent folder
			mCurrentFolder = mCurrentFolder.substring(0, Math.max(0, mCurrentFolder.lastIndexOf('/')));
		} else if (name.length() == 0) {
			mCurrentFolder = "";
		} else if (name.charAt(0) == '/') {
			mCurrentFolder = name.toString();
		} else {
			mCurrentFolder += "/"+name;
		}
		
		File f = new File(mCurrentFolder.length()==0?"/":mCurrentFolder);
		
		if (!f.isDirectory()) {
			if (!createIfNotExists || !f.mkdir()) {
				// Folder is missing and could not (or should not) be created
				mCurrentFolder = previousFolder;
				sendResponse((byte) 0xC1); // Unauthorized
				return;
			}
		}
		
		sendResponse((byte) 0xA0); // Okay
	}

	void sendResponse(byte response) throws IOException {
		mObexResponse.writeHeader(response, 3);
	}

	void processFsCommand(CharSequence name) throws IOException {
		switch (mObexParser.mOperation) {
		case 2: // Put
			processFsPut(name);
			break;

		case 3: // Get
			processFsGet(name);
			break;

		case 5: // SetPath
			// The folder may be created only when flag bit value 2 is clear.
			processFsSetPath(name, (mObexParser.mSetPathFlags & 2) == 0);
			break;

		}
	}

	void processCommand() throws IOException {
		
		if (!mAuthorized) {
			// We are not authorized - sending simple response denying access
			mObexResponse.writeHeader((byte) 0xC1, 3);
			return;
		}
		
		// A folder-listing Type header wins over the operation and the Name header.
		byte[] intType = mObexParser.mRawValues.get((byte) 0x42);
		if (intType != null) {
			if (Arrays.equals(intType, TYPE_X_OBEX_FOLDER_LISTING)) {

				processFolderListing();
				return;
			}
		}

		CharSequence name = mObexParser.mStrings.get((byte) 0x01);
		processFsCommand(name);
	}
	
	public void stop() {
		mRunning= false;  
	}
	

	public void run() {
		try {
			mRunning = true;
			InputStream is = mSocket.getInputStream();
			mObexResponse = new ObexResponse(new BufferedOutputStream(mSocket.getOutputStream()));
	
			// Partial reads accumulate from buffLen until Parse accepts the packet, and the offset
			// resets after each reply.
			byte[] buff = new byte[65536];
			
			int buffLen = 0;
			int availableLen =  buff.length;
			
			mObexParser = new ObexParser();
			while(mRunning) {
				int readed = is.read(buff, buffLen, availableLen);
				
				if (readed == -1){
					// the peer closed the connection
					break;
				}

				if (!mObexParser.Parse(buff, buffLen + readed)) {
					buffLen += readed;
					availableLen -= readed;
					continue;
				}
				
				mMainActivity.setWorkStatus(12);
				processCommand();
				mObexResponse.flush();
				buffLen = 0;
				availableLen = buff.length;
				
			}
			
			mSocket.close();
		
		} catch (IOException e) {
			try {
				mSocket.close();
			} catch (IOException e2) {}
		}
	}
}
