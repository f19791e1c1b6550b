/*
 * Serves one client connection: bytes read from the socket are fed to an SSEParser until a full
 * command expression is parsed, the first token picks a handler in processCommand, and the filled
 * SSE result is written back before both expressions are cleared for the next command. Handlers
 * put a numeric status code first in the reply, then their values. Device, version, time and
 * telephony queries answer without authorization, while content-provider access, raw data, SMS,
 * dialing and accounts check mAuthorized, which the authorize handshake sets. Query results share
 * one cursor: openDatabase creates it, getNextRow walks and closes it, and closeDatabase or the
 * end of run releases it.
 */
package com.privino.connector;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;
import android.telephony.gsm.SmsManager;
import android.text.format.Time;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Random;

import com.privino.meconnector.Accounts;
import com.privino.meconnector.Base64;
import com.privino.meconnector.MainActivity;
import com.privino.meconnector.SSE;

public class Server implements Runnable {

    /**
     * Status codes that handlers add as the first element of a reply.
     */
    static class MEConnector {
        static final int ERROR_SUCCESS = 0;
        static final int ERROR_FILE_NOT_FOUND = 2;
        static final int ERROR_ACCESS_DENIED = 5;
        static final int ERROR_INVALID_HANDLE = 6;
        static final int ERROR_NO_MORE_FILES = 18;
        static final int ERROR_NOT_READY = 21;
        static final int ERROR_INVALID_PARAMETER = 87;
    }

    Socket mainSocket;
    ContentResolver contentResolver;
    TelephonyManager telephonyManager;
    MainActivity mainActivity;
    
    /**
     * Guid from a four-argument authorize request, held until setAuthorized either persists it or
     * drops it.
     */
    String mGuidToSave;
    /**
     * File name, under the activity's files directory, where the device id is cached across runs.
     */
    private final static String INSTALLATION = "IMEI";
    private String imei = null;
    boolean mAuthorized;
    boolean mRunning;
    
    /**
     * Cursor state shared by the query commands; only one query can be open per connection.
     */
    Cursor cursor;
    /**
     * Index of the projection column that openDatabase found prefixed with '*'; that column is
     * sent Base64-encoded, and -1 means none.
     */
    int blobIdx;
    /**
     * True once the cursor has no current row; getNextRow checks it before touching the cursor.
     */
    boolean cursorAtEnd;
    
    public Server(Socket socket, ContentResolver cr, TelephonyManager tm, MainActivity act) {
	mainSocket = socket;
	contentResolver = cr;
	telephonyManager = tm;
	mainActivity = act;
	setAuthorized(false, false);
    }

    /**
     * Persists the pending guid only when toSave is true and a guid is pending, and clears it in
     * every case, so a later three-argument authorize with that guid gets ERROR_ACCESS_DENIED
     * instead of ERROR_NOT_READY.
     */
    public void setAuthorized(boolean toSave, boolean authorized) {
	if (toSave && mGuidToSave != null) 
	    writeAuthorizedGuid(mGuidToSave);
	mGuidToSave = null;
	mAuthorized = authorized;
	mainActivity.setWorkStatus(3);
    }
    
    /**
     * Three expressions [id, guid, name] log in: a match with the stored guid succeeds, a match
     * with the still-pending guid returns ERROR_NOT_READY, anything else is denied. Four
     * expressions [id, guid, a, b] start a request: tokens 3 and 2 go to authorizeServer in that
     * order and the guid waits in mGuidToSave. With no stored guid, readAuthorizedGuid gives null
     * and equals is simply false.
     */
    void authorize(SSE args, SSE result) {
	String guid = args.getExprAt(1).token;
	String currentGuid = readAuthorizedGuid();
	if (args.getExprCount() == 3) {
	    if (guid.equals(currentGuid)) {
		result.add(MEConnector.ERROR_SUCCESS);
		setAuthorized(false, true);	    
		mainActivity.setAuthorizedName(args.getExprAt(2).token);
	    }
	    else if (guid.equals(mGuidToSave)) {
		result.add(MEConnector.ERROR_NOT_READY);
	    }
	    else {
		result.add(MEConnector.ERROR_ACCESS_DENIED);
	    }
	}
	else if (args.getExprCount() == 4) {
	    mainActivity.authorizeServer(this, args.getExprAt(3).token, args.getExprAt(2).token);
	    mGuidToSave = guid;
	    result.add(MEConnector.ERROR_SUCCESS);
	}
	else {
	    result.add(MEConnector.ERROR_INVALID_PARAMETER);
	}
    }

    /**
     * A request without a version token is treated as version "0". Both outcomes still reply with
     * the phone's protocol version and package name.
     */
    void getVersion(SSE args, SSE result) {
	// No authorization needed
	String clientVersion = "0";		
	if (args.getExprCount() > 1) {
	    clientVersion = args.getExprAt(1).token;
	}
	if (clientVersion.contentEquals(mainActivity.protocolVersion)) {
	    result.add(MEConnector.ERROR_SUCCESS);
	}
	else {
	    result.add(MEConnector.ERROR_ACCESS_DENIED);
	    mainActivity.versionAlert(clientVersion); 
	}
	result.add(mainActivity.protocolVersion);
	result.add(mainActivity.getPackageName());
    }

    void getInfo(SSE result) {
	// No authorization needed
        result.add(MEConnector.ERROR_SUCCESS);
        result.add(Build.MODEL);
        result.add(Build.BRAND);
        result.add(Build.DEVICE);
        result.add(Build.PRODUCT);
        result.add(Build.VERSION.RELEASE);
        result.add(Build.VERSION.SDK);
    }

    void getTime(SSE result) {
	// No authorization needed
	result.add(MEConnector.ERROR_SUCCESS);
	Time time = new Time();
	time.setToNow();
	// Replies with epoch milliseconds, the offset from UTC in seconds, and the daylight-saving
	// flag.
	result.add(Long.toString(time.toMillis(true)));
	result.add(Long.toString(time.gmtoff));
	result.add(time.isDst);
    }

    /**
     * Collects the token of each sub-expression in order, one array slot per expression.
     */
    String[] getStrings(SSE arg) {
	String[] ret = new String[arg.getExprCount()];
	for (int i = 0; i < arg.getExprCount(); i++) {
	    ret[i] = arg.getExprAt(i).token;
	}
	return ret;
    }

    /**
     * Reads a flat key, value, key, value list. A key starting with '*' has the star stripped and
     * its value Base64-decoded into bytes. An odd trailing element is ignored: with 5 elements the
     * loop runs for i = 0 and 2 only. An empty list yields null values.
     */
    ContentValues getValues(SSE arg) {
	ContentValues values;
	if (arg.getExprCount() == 0) {
	    values = null;
	}
	else {
	    values = new ContentValues();
	    for (int i = 0; i < arg.getExprCount() - 1; i+=2) {
		String key = arg.getExprAt(i).token;
		String s = arg.getExprAt(i + 1).token;
		if (key.length() > 0 && key.charAt(0) == '*')
		    values.put(key.substring(1), Base64.decode(s));
		else
		    values.put(key, s);
	    }
	}
	return values;
    }

    /**
     * Arguments are [id, uri, projection?, selection?, selectionArgs?, sortOrder?]. A projection
     * entry needs more than one character to be treated as starred, so a lone "*" is passed
     * through unchanged; if several are starred, only the last sets blobIdx.
     */
    void openDatabase(SSE args, SSE result) {
	if (!mAuthorized) {
	    result.add(MEConnector.ERROR_INVALID_PARAMETER);
	    result.add("Not authorized");
	}
	else if (args.getExprCount() < 2 || !args.getExprAt(1).isToken()) {
	    result.add(MEConnector.ERROR_INVALID_PARAMETER);
	}
	else {
	    Uri uri = Uri.parse(args.getExprAt(1).token);
	    String[] projection = args.getExprCount() > 2 ? getStrings(args.getExprAt(2)) : new String[] {};
	    blobIdx = -1;
	    for (int i = 0; i < projection.length; i++) {
		if (projection[i].length() > 1 && projection[i].charAt(0) == '*') {
		    projection[i] = projection[i].substring(1);
		    blobIdx = i;
		}
	    }
	    String selection = args.getExprCount() > 3 ? args.getExprAt(3).token : null;
	    String[] selectionArgs = args.getExprCount() > 4 ? getStrings(args.getExprAt(4)) : null;
	    String sortOrder = args.getExprCount() > 5 ? args.getExprAt(5).token : "";
	    // The previous query is closed before its cursor is replaced, so only one stays open.
	    if (cursor != null)
		cursor.close();
	    cursor = contentResolver.query(uri, projection, selection, selectionArgs, sortOrder);	    	    
	    if (cursor == null) {
		result.add(MEConnector.ERROR_INVALID_HANDLE);
	    }
	    else {
		result.add(MEConnector.ERROR_SUCCESS);
		// An empty result leaves the cursor open but marks it at end.
		cursorAtEnd = !cursor.moveToFirst();
	    }
	}
    }

    void getCursorColumns(SSE result) {
	if (cursor == null) {
	    result.add(MEConnector.ERROR_INVALID_HANDLE);
	}
	else {
	    int c = cursor.getColumnCount();
	    result.add(MEConnector.ERROR_SUCCESS);
	    for (int i = 0; i < c; i++) 
		result.add(cursor.getColumnName(i));
	}
    }
    
    /**
     * Tokens 1 and 2 must parse as ints; otherwise NumberFormatException reaches run and is
     * reported as ERROR_ACCESS_DENIED.
     */
    void setProgress(SSE args, SSE result) {
	if (args.getExprCount() > 2) {
	    mainActivity.setProgress(Integer.parseInt(args.getExprAt(1).token),
			Integer.parseInt(args.getExprAt(2).token));
	}
	else {
	    mainActivity.setProgress(0, 0);
	}
	result.add(MEConnector.ERROR_SUCCESS);
    }

    /**
     * Returns one row per call and closes the cursor right after the last row. With two rows: call
     * 1 sends row 1, call 2 sends row 2 and closes, and call 3 finds cursor null with cursorAtEnd
     * true, so it replies ERROR_NO_MORE_FILES instead of ERROR_INVALID_HANDLE.
     */
    void getNextRow(SSE args, SSE result) {
	if (args.getExprCount() > 2) {
	    mainActivity.setProgress(Integer.parseInt(args.getExprAt(1).token),
					Integer.parseInt(args.getExprAt(2).token));
	}
	if (cursor == null && !cursorAtEnd) {
	    result.add(MEConnector.ERROR_INVALID_HANDLE);
	}
	else if (cursorAtEnd) {
	    result.add(MEConnector.ERROR_NO_MORE_FILES);
	}
	else {
	    int c = cursor.getColumnCount();
	    result.add(MEConnector.ERROR_SUCCESS);
	    for (int i = 0; i < c; i++) {
		if (i == blobIdx) {
		    result.add(Base64.encode(cursor.getBlob(i)));
		}
		else {
		    result.add(cursor.getString(i));
		}
	    }
	    cursorAtEnd = !cursor.moveToNext();
	    if (cursorAtEnd) {
		cursor.close();
		cursor = null;
	    }
	}
    }
    
    /**
     * After getNextRow has closed the cursor, this reports ERROR_INVALID_HANDLE instead of a
     * count.
     */
    void getRowCount(SSE result) {
	if (cursor == null) {
	    result.add(MEConnector.ERROR_INVALID_HANDLE);
	}
	else {
	    result.add(MEConnector.ERROR_SUCCESS);
	    result.add(cursor.getCount());
	}
    }

    void closeDatabase(SSE args, SSE result) {
	if (args.getExprCount() > 2) {
	    mainActivity.setProgress(Integer.parseInt(args.getExprAt(1).token),
			Integer.parseInt(args.getExprAt(2).token));
	}
	if (cursor == null) {
	    result.add(MEConnector.ERROR_INVALID_HANDLE);
	}
	else {
	    cursor.close();
	    cursor = null;
	    result.add(MEConnector.ERROR_SUCCESS);
	}
    }

    /**
     * The id is cached in memory and in the INSTALLATION file, which the first call creates. I/O
     * errors are rethrown unchecked, and run turns them into an ERROR_ACCESS_DENIED reply.
     */
    public String getImei() {
	if (imei == null) {
	    File installation = new File(mainActivity.getFilesDir(), INSTALLATION);
	    try {
		if (!installation.exists())
		    writeImeiFile(installation);
		imei = readImeiFile(installation);
	    } catch (Exception e) {
		throw new RuntimeException(e);
	    }
	}
	return imei;
    }	

    private String readImeiFile(File installation) throws IOException {
	RandomAccessFile f = new RandomAccessFile(installation, "r");
	byte[] bytes = new byte[(int) f.length()];
	f.readFully(bytes);
	f.close();
	// The file is decoded with the platform default charset.
	return new String(bytes);
    }

    private void writeImeiFile(File installation) throws IOException {
	FileOutputStream out = new FileOutputStream(installation);
	String id = telephonyManager.getDeviceId();
	// Without a device id, a 12-digit value is written: "35" followed by ten random digits.
	if (id == null) {
	    Random random = new Random();
	    out.write('3');
	    out.write('5');
	    for (int i = 0; i < 10; i++) {
		out.write(random.nextInt(10) + '0');
	    }
	}
	else {
	    out.write(id.getBytes());
	}
	out.close();
    }
    
    public String readAuthorizedGuid() {
	// Activity-private preferences under the key "mAuthorizedGuid"; they return null until a guid
	// has been saved.
	SharedPreferences settings = mainActivity.getPreferences(MainActivity.MODE_PRIVATE);
	return settings.getString("mAuthorizedGuid", null);
    }
    
    private void writeAuthorizedGuid(String data) {
	SharedPreferences settings = mainActivity.getPreferences(MainActivity.MODE_PRIVATE);
	SharedPreferences.Editor editor = settings.edit();
	editor.putString("mAuthorizedGuid", data);
	// commit writes synchronously, so the guid is stored before the reply goes out.
	editor.commit();
    }    
    
    void getImei(SSE result) {
	// No authorization needed
	String id = getImei();
	if (id != null) {
	    result.add(MEConnector.ERROR_SUCCESS);
	    result.add(id);
	}
	else {
	    result.add(MEConnector.ERROR_ACCESS_DENIED);
	}
    }

    /**
     * Fails only when both ids are missing; a single missing id is sent as an empty string.
     */
    void getImsi(SSE result) {
	// No authorization needed
	String imsi = telephonyManager.getSubscriberId();
	String iccid = telephonyManager.getSimSerialNumber();
	if (imsi == null && iccid == null) {
	    result.add(MEConnector.ERROR_ACCESS_DENIED);
	}
	else {
	    result.add(MEConnector.ERROR_SUCCESS);
	    result.add(imsi != null ? imsi : "");
	    result.add(iccid != null ? iccid : "");
	}
    }

    void getNetworkInfo(SSE result) {
	// No authorization needed
	result.add(MEConnector.ERROR_SUCCESS);
	result.add(telephonyManager.getNetworkType());
	result.add(telephonyManager.getNetworkOperator());
	result.add(telephonyManager.getNetworkOperatorName());
    }

    void getBatteryInfo(SSE result) {
	// No authorization needed
	result.add(MEConnector.ERROR_SUCCESS);
	result.add(mainActivity.batteryLevel);
	result.add(mainActivity.batteryScale);
	result.add(mainActivity.batteryPlugged);
    }

    void getSignalStrength(SSE result) {
	// No authorization needed
	result.add(MEConnector.ERROR_SUCCESS);
	result.add(mainActivity.signalLevel);
	result.add(mainActivity.signalMax);
    }

    /**
     * The path comes from token 1. StatFs rejects an unusable path by throwing, and the message is
     * sent with ERROR_ACCESS_DENIED.
     */
    void getStatInfo(SSE args, SSE result) {
	// No authorization needed
	if (args.getExprCount() < 2) {
	    result.add(MEConnector.ERROR_INVALID_PARAMETER);
	}
	else {
	    try {
		StatFs stat = new StatFs(args.getExprAt(1).token);
		result.add(MEConnector.ERROR_SUCCESS);
		result.add(stat.getBlockSize());
		result.add(stat.getBlockCount());
		result.add(stat.getAvailableBlocks());
		result.add(stat.getFreeBlocks());
	    }
	    catch (Exception e) {
		result.add(MEConnector.ERROR_ACCESS_DENIED);
		result.add(e.toString());
	    }
	}
    }
    
    /**
     * Arguments are [id, uri, values]. A null uri from insert means the provider refused the row.
     */
    void insertIntoDatabase(SSE args, SSE result) {
	if (!mAuthorized) {
	    result.add(MEConnector.ERROR_INVALID_PARAMETER);
	    result.add("Not authorized");
	}
	else if (args.getExprCount() < 3) {
	    result.add(MEConnector.ERROR_INVALID_PARAMETER);
	}
	else {
	    Uri uri = Uri.parse(args.getExprAt(1).token);
	    ContentValues values = getValues(args.getExprAt(2));
	    Uri id = contentResolver.insert(uri, values);
	    if (id != null) {
		result.add(MEConnector.ERROR_SUCCESS);
		result.add(id.toString());
	    }
	    else {
		result.add(MEConnector.ERROR_ACCESS_DENIED);
	    }
	}
    }

    /**
     * Arguments are [id, uri, values, where?, whereArgs?]; the reply carries the number of rows
     * changed.
     */
    void updateDatabase(SSE args, SSE result) {
	if (!mAuthorized) {
	    result.add(MEConnector.ERROR_INVALID_PARAMETER);
	    result.add("Not authorized");
	}
	else if (args.getExprCount() < 3) {
	    result.add(MEConnector.ERROR_INVALID_PARAMETER);
	}
	else {
	    Uri uri = Uri.parse(args.getExprAt(1).token);
	    ContentValues values = getValues(args.getExprAt(2));
	    String where = args.getExprCount() > 3 ? args.getExprAt(3).token : null;
	    String[] whereArgs = args.getExprCount() > 4 ? getStrings(args.getExprAt(4)) : null;
	    int updated = contentResolver.update(uri, values, where, whereArgs);
	    result.add(MEConnector.ERROR_SUCCESS);
	    result.add(updated);
	}
    }

    /**
     * Arguments are [id, uri, where?, whereArgs?]; the reply carries the number of rows removed.
     */
    void deleteDatabase(SSE args, SSE result) {
	if (!mAuthorized) {
	    result.add(MEConnector.ERROR_INVALID_PARAMETER);
	    result.add("Not authorized");
	}
	else if (args.getExprCount() < 2) {
	    result.add(MEConnector.ERROR_INVALID_PARAMETER);
	}
	else {
	    Uri uri = Uri.parse(args.getExprAt(1).token);
	    String where = args.getExprCount() > 2 ? args.getExprAt(2).token : null;
	    String[] whereArgs = args.getExprCount() > 3 ? getStrings(args.getExprAt(3)) : null;
	    int deleted = contentResolver.delete(uri, where, whereArgs);
	    result.add(MEConnector.ERROR_SUCCESS);
	    result.add(deleted);
	}
    }

    /**
     * Reads the whole stream into memory in 256-byte chunks and sends it as a single Base64 token.
     * Read errors are answered here; an exception from openInputStream itself propagates to run.
     */
    void getRawData(SSE arg, SSE result) throws IOException {
	if (!mAuthorized) {
	    result.add(MEConnector.ERROR_INVALID_PARAMETER);
	    result.add("Not authorized");
	}
	else if (arg.getExprCount() < 2) {
	    result.add(MEConnector.ERROR_INVALID_PARAMETER);
	}
	else {
	    Uri uri = Uri.parse(arg.getExprAt(1).token);
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    InputStream is = contentResolver.openInputStream(uri);
    	    byte[] buffer = new byte[256];
    	    while(true) {
    		int len;
		try {
		    len = is.read(buffer);
		} catch (IOException e) {
		    result.add(MEConnector.ERROR_ACCESS_DENIED);
		    result.add(e.toString());
		    is.close();
		    return;
		}
		if (len < 0)
		    break;
		baos.write(buffer, 0, len);
	    }
 	    is.close();

	    String data = Base64.encode(baos.toByteArray());
	    result.add(MEConnector.ERROR_SUCCESS);
	    result.add(data);
	}
    }
    
    void sendSmsMessage(SSE args, SSE result) {
	if (!mAuthorized) {
	    result.add(MEConnector.ERROR_INVALID_PARAMETER);
	    result.add("Not authorized");
	}
	else if (args.getExprCount() < 3) {
	    result.add(MEConnector.ERROR_INVALID_PARAMETER);
	}
	else {
	    SmsManager smsManager = SmsManager.getDefault();
	    String smsMsg = args.getExprAt(2).token;
	    String smsPhone = args.getExprAt(1).token;
	    // 70 characters is the single-part limit for UCS-2 text, so messages of 70 or more
	    // characters are split by divideMessage and sent as multipart.
	    if (smsMsg.length() < 70) {
		smsManager.sendTextMessage(smsPhone, null, smsMsg, null, null);
	    }
	    else {
		ArrayList<String> fragments = smsManager.divideMessage(smsMsg);
		smsManager.sendMultipartTextMessage(args.getExprAt(1).token, null, fragments, null, null);
	    }
	    result.add(MEConnector.ERROR_SUCCESS);
	}
    }
    
    void dial(SSE args, SSE result) {
	if (!mAuthorized) {
	    result.add(MEConnector.ERROR_INVALID_PARAMETER);
	    result.add("Not authorized");
	}
	else if (args.getExprCount() < 2) {
	    result.add(MEConnector.ERROR_INVALID_PARAMETER);
	}
	else {
	    // ACTION_DIAL only opens the dialer with the number filled in.
	    mainActivity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(args.getExprAt(1).token)));
	    result.add(MEConnector.ERROR_SUCCESS);
	}
    }
    
    void call(SSE args, SSE result) {
	if (!mAuthorized) {
	    result.add(MEConnector.ERROR_INVALID_PARAMETER);
	    result.add("Not authorized");
	}
	else if (args.getExprCount() < 2) {
	    result.add(MEConnector.ERROR_INVALID_PARAMETER);
	}
	else {
	    // ACTION_CALL places the call without showing the dialer first.
	    mainActivity.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse(args.getExprAt(1).token)));
	    result.add(MEConnector.ERROR_SUCCESS);
	}
    }
    
    void getAccounts(SSE result) {
	if (!mAuthorized) {
	    result.add(MEConnector.ERROR_INVALID_PARAMETER);
	    result.add("Not authorized");
	    return;
	}
	try {
	    // Probing the class first means a platform that cannot load Accounts ends in the Throwable
	    // catch, which replies ERROR_FILE_NOT_FOUND.
	    Class.forName("com.privino.meconnector.Accounts");
	    result.clear();
	    result.add(MEConnector.ERROR_SUCCESS);
	    Accounts.getAccounts(result, mainActivity);
	}
	catch (Throwable e) {
	    result.clear();
	    result.add(MEConnector.ERROR_FILE_NOT_FOUND);
	}
    }
    
    void ping(SSE args, SSE result) {
	// No authorization needed
	if (args.getExprCount() < 2) {
	    result.add(MEConnector.ERROR_INVALID_PARAMETER);
	}
	else {
	    result.add(MEConnector.ERROR_SUCCESS);
	    result.add(args.getExprAt(1).token);
	}
    }

    void getCellInfo(SSE result) {
	// No authorization needed
	List<NeighboringCellInfo> cellList = telephonyManager.getNeighboringCellInfo();
	if (cellList == null || cellList.isEmpty()) {
	    result.add(MEConnector.ERROR_ACCESS_DENIED);
	}
	else {
	    // Only the first neighbouring cell is reported.
	    ListIterator<NeighboringCellInfo> li = cellList.listIterator();
	    NeighboringCellInfo cellInfo = li.next();
	    result.add(MEConnector.ERROR_SUCCESS);
	    int ntype = 0;
	    int cid = cellInfo.getCid();
	    int lac = 65535;
	    try {
            	Class.forName("com.privino.connector.CellInfo2");
        	ntype = CellInfo2.getNetworkType(cellInfo);
        	// When the cell id is 65535, the primary scrambling code is sent instead, and a code
        	// of 8191 is sent as 65535.
        	if (cid == 65535) {
        	    cid = CellInfo2.getPsc(cellInfo);
        	    if (cid == 8191)	cid = 65535;
        	}
        	lac = CellInfo2.getLac(cellInfo);
	    } catch (ClassNotFoundException e) {}
	    result.add(cid);
	    result.add(lac);
	    result.add(ntype);
	}
    }

    /**
     * With no type token, this replies with the root external storage directory; with one, it asks
     * Storage2 for that public directory type.
     */
    void getExternalInfo(SSE arg, SSE result) {
        File dir = Environment.getExternalStorageDirectory();
        if (arg.getExprCount() > 1) {
            String type = arg.getExprAt(1).token;
            try {
                Class.forName("com.privino.connector.Storage2");
                dir = Storage2.getExternalStoragePublicDirectory(type);
            }
            catch (ClassNotFoundException e) {
                result.add(MEConnector.ERROR_ACCESS_DENIED);
                result.add("Method on supported on API version " + Build.VERSION.SDK_INT);
                return;
            }
            catch (Throwable ex) {
                result.add(MEConnector.ERROR_ACCESS_DENIED);
                result.add(ex.toString());
                return;
            }
        }        
        result.add(MEConnector.ERROR_SUCCESS);
        result.add(dir.getAbsolutePath());
        result.add(Environment.getExternalStorageState());
    }

    /**
     * An empty expression maps to id -1, which falls to the default reply; a non-numeric first
     * token throws NumberFormatException into run.
     */
    void processCommand(SSE args, SSE result) throws IOException  {
	int id = -1;
	if (args.getExprCount() >= 1) {
	    id = Integer.parseInt(args.getExprAt(0).token);
	}
	switch (id) {
	    case 1:  getVersion(args, result); break;
	    case 2:  getInfo(result); break;
	    case 3:  getImei(result); break;
	    case 4:  getImsi(result); break;
	    case 5:  getNetworkInfo(result); break;
	    case 6:  getBatteryInfo(result); break;
	    case 7:  getSignalStrength(result); break;
	    case 50:  getStatInfo(args, result); break;
	    case 51:  getTime(result); break;
	    case 8:  authorize(args, result); break;
	    case 11:  openDatabase(args, result); break;
	    case 12:  closeDatabase(args, result); break;
	    case 13:  getCursorColumns(result); break;
	    case 14:  getRowCount(result); break;
	    case 15:  getNextRow(args, result); break;
	    case 16:  insertIntoDatabase(args, result); break;
	    case 17:  updateDatabase(args, result); break;
	    case 18:  deleteDatabase(args, result); break;
	    case 19: getRawData(args, result); break;
	    case 99:  setProgress(args, result); break;
	    case 80:  sendSmsMessage(args, result); break;
	    case 90:  dial(args, result); break;
	    case 91:  call(args, result); break;
	    case 60:  getAccounts(result); break;
	    case 9:  ping(args, result); break;
	    case 31: getCellInfo(result); break;
	    case 52: getExternalInfo(args, result); break;
	    default: result.add(MEConnector.ERROR_INVALID_PARAMETER);
	}
    }
    
    /**
     * The flag is checked only between bytes and between commands, so a read blocked on the socket
     * keeps waiting.
     */
    public void stop() {
	mRunning = false;
    }

    public void run() {
	try {
	mRunning = true;
	InputStream is = mainSocket.getInputStream();
	OutputStream os = new BufferedOutputStream(mainSocket.getOutputStream());
	SSE result = new SSE(null);
	SSE args = new SSE(null);
	SSEParser parser = new SSEParser(args);
	// Before authorization, status 2 is shown; after it, work or idle depending on whether the
	// parser is inside an expression.
	mainActivity.setWorkStatus(mAuthorized ? (parser.current != null ? MainActivity.STATUS_WORK : MainActivity.STATUS_IDLE) : 2);
	    while(mRunning) {
		while (mRunning) {
		    // Bytes are pushed one at a time until pushByte reports a complete expression.
		    int ch = is.read();
		    // When the client disconnects, everything is closed and run returns here; the finally
		    // block still closes any open cursor.
		    if (ch == -1) {
			mainActivity.setWorkStatus(MainActivity.STATUS_OFF);
			os.close();
			is.close();
			mainSocket.close();
			return;
		    }
		    if (parser.pushByte(ch)) break;
		    mainActivity.setWorkStatus(mAuthorized ? (parser.current != null ? MainActivity.STATUS_WORK : MainActivity.STATUS_IDLE) : 2);
		}
		try {
		    processCommand(args, result);
		}
		catch (Exception e) {
		    result.clear();
		    result.add(MEConnector.ERROR_ACCESS_DENIED);
		    result.add(e.toString());
		}
		result.toStream(os);
		os.flush();
		// Both expressions are cleared after each reply, because they are reused for every
		// command.
		result.clear();
		args.clear();
	    }
	    mainSocket.close();
	} catch (IOException e) {
	    try {
		mainSocket.close();
	    } catch (IOException e2) {}
	} finally {
	    if (cursor != null)
		cursor.close();
	}
	mainActivity.setWorkStatus(MainActivity.STATUS_OFF);
    }
}
