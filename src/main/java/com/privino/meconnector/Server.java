package com.privino.meconnector;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.telephony.gsm.SmsManager;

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
import java.util.Random;

public class Server implements Runnable {
	private static final String INSTALLATION = "IMEI";
	Socket mainSocket;
	ContentResolver contentResolver;
	TelephonyManager telephonyManager;
	MainActivity mainActivity;
	Cursor cursor;
	int blobIdx;
	boolean cursorAtEnd;
	private String imei = null;

	public Server(Socket s, ContentResolver contentResolver,
			TelephonyManager tm, MainActivity ma) {
		mainSocket = s;
		this.contentResolver = contentResolver;
		this.telephonyManager = tm;
		this.mainActivity = ma;
	}

	void getVersion(SSE output) {
		output.add(MEConnector.ERROR_SUCCESS);
		output.add(13);
	}

	void getInfo(SSE output) {
		output.add(MEConnector.ERROR_SUCCESS);
		output.add(android.os.Build.MODEL);
		output.add(android.os.Build.BRAND);
		output.add(android.os.Build.DEVICE);
		output.add(android.os.Build.PRODUCT);
		output.add(android.os.Build.VERSION.RELEASE);
		output.add(android.os.Build.VERSION.SDK);
	}

	String[] getStrings(SSE sse) {
		String[] ret = new String[sse.getExprCount()];
		for (int i = 0; i < sse.getExprCount(); i++)
			ret[i] = sse.getExprAt(i).token;
		return ret;
	}

	ContentValues getValues(SSE sse) {
		if (sse.getExprCount() == 0)
			return null;
		else {
			ContentValues values = new ContentValues();
			for (int i = 0; i < sse.getExprCount() - 1; i += 2) {
				String key = sse.getExprAt(i).token;
				String value = sse.getExprAt(i + 1).token;
				if (key.length() > 0 && key.charAt(0) == '*')
					values.put(key.substring(1), Base64.decode(value));
				else
					values.put(key, value);
			}
			return values;
		}
	}

	void openDatabase(SSE input, SSE output) {
		if (input.getExprCount() < 2 || !input.getExprAt(1).isToken()) {
			output.add(MEConnector.ERROR_INVALID_PARAMETER);
			return;
		}

		Uri uri = Uri.parse(input.getExprAt(1).token);
		String[] projection = input.getExprCount()>2?getStrings(input.getExprAt(2)):new String[0];
		blobIdx = -1;
		for (int ii=0;ii<projection.length;++ii) {
		    if (projection[ii].length()>1 && projection[ii].charAt(0)=='*') {
		        projection[ii] = projection[ii].substring(1);
		        blobIdx = ii;
		    }
		}
		String selection = input.getExprCount()>3?input.getExprAt(3).token:null;
		String[] selectionArgs = input.getExprCount()>4?getStrings(input.getExprAt(4)):null;
		String sortOrder = input.getExprCount()>5?input.getExprAt(5).token:"";

		if (cursor != null)
			cursor.close();
		cursor = contentResolver.query(uri, projection, selection,
				selectionArgs, sortOrder);
		if (cursor == null)
			output.add(MEConnector.ERROR_INVALID_HANDLE);
		else {
			output.add(MEConnector.ERROR_SUCCESS);
			cursorAtEnd = !cursor.moveToFirst();
		}
	}

	void getCursorColumns(SSE output) {
		if (cursor == null)
			output.add(MEConnector.ERROR_INVALID_HANDLE);
		else {
			int c = cursor.getColumnCount();
			output.add(MEConnector.ERROR_SUCCESS);
			for (int i = 0; i < c; ++i)
				output.add(cursor.getColumnName(i));
		}
	}

	void setProgress(SSE input, SSE output) {
		if (input.getExprCount() > 2) {
			int position = Integer.parseInt(input.getExprAt(1).token);
			int max = Integer.parseInt(input.getExprAt(2).token);
			mainActivity.setProgress(position,max);
		} else {
			mainActivity.setProgress(0,0);
		}
		output.add(MEConnector.ERROR_SUCCESS);
	}

	void getNextRow(SSE input, SSE output) {
		if (input.getExprCount() > 2) {
			int position = Integer.parseInt(input.getExprAt(1).token);
			int max = Integer.parseInt(input.getExprAt(2).token);
			mainActivity.setProgress(position,max);
		}
		if (cursor == null && !cursorAtEnd)
			output.add(MEConnector.ERROR_INVALID_HANDLE);
		else if (cursorAtEnd)
			output.add(MEConnector.ERROR_NO_MORE_FILES);
		else {
			int c = cursor.getColumnCount();
			output.add(MEConnector.ERROR_SUCCESS);
			for (int i = 0; i < c; ++i) {
				if (i == blobIdx)
				    output.add(Base64.encode(cursor.getBlob(i)));
				else
				    output.add(cursor.getString(i));
			}
			cursorAtEnd = !cursor.moveToNext();
			if (cursorAtEnd) {
				cursor.close();
				cursor = null;
			}
		}
	}

	void getRowCount(SSE output) {
		if (cursor == null)
			output.add(MEConnector.ERROR_INVALID_HANDLE);
		else {
			output.add(MEConnector.ERROR_SUCCESS);
			output.add(cursor.getCount());
		}
	}

	void closeDatabase(SSE input, SSE output) {
		if (input.getExprCount() > 2) {
			int position = Integer.parseInt(input.getExprAt(1).token);
			int max = Integer.parseInt(input.getExprAt(2).token);
			mainActivity.setProgress(position,max);
		}
		if (cursor == null)
			output.add(MEConnector.ERROR_INVALID_HANDLE);
		else {
			cursor.close();
			cursor = null;
			output.add(MEConnector.ERROR_SUCCESS);
		}
	}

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
        return new String(bytes);
    }

    private void writeImeiFile(File installation) throws IOException {
        FileOutputStream out = new FileOutputStream(installation);
        String imei = telephonyManager.getDeviceId();
        if (imei==null) {
            Random random = new Random();
            out.write('3');
            out.write('5');
            for (int i=0;i<10;++i)
                out.write('0'+random.nextInt(10));
        } else
            out.write(imei.getBytes());
        out.close();
    }

	void getImei(SSE output) {
		String imei = getImei();
		if (imei != null) {
			output.add(MEConnector.ERROR_SUCCESS);
			output.add(imei);
		} else
			output.add(MEConnector.ERROR_ACCESS_DENIED);
	}

	void getImsi(SSE output) {
		String imsi = telephonyManager.getSubscriberId();
		if (imsi != null) {
			output.add(MEConnector.ERROR_SUCCESS);
			output.add(imsi);
			output.add(telephonyManager.getSimSerialNumber());
		} else
			output.add(MEConnector.ERROR_ACCESS_DENIED);
	}

	void getNetworkInfo(SSE output) {
		output.add(MEConnector.ERROR_SUCCESS);
		output.add(telephonyManager.getNetworkType());
		output.add(telephonyManager.getNetworkOperator());
		output.add(telephonyManager.getNetworkOperatorName());
	}

	void getBatteryInfo(SSE output) {
		output.add(MEConnector.ERROR_SUCCESS);
		output.add(mainActivity.batteryLevel);
		output.add(mainActivity.batteryScale);
		output.add(mainActivity.batteryPlugged);
	}

	void getSignalStrength(SSE output) {
		output.add(MEConnector.ERROR_SUCCESS);
		output.add(mainActivity.signalLevel);
		output.add(mainActivity.signalMax);
	}

	void getStatInfo(SSE input, SSE output) {
		if (input.getExprCount() < 2)
			output.add(MEConnector.ERROR_INVALID_PARAMETER);
		else {
			try {
				StatFs statFs = new StatFs(input.getExprAt(1).token);
				output.add(MEConnector.ERROR_SUCCESS);
				output.add(statFs.getBlockSize());
				output.add(statFs.getBlockCount());
				output.add(statFs.getAvailableBlocks());
				output.add(statFs.getFreeBlocks());
			} catch (Exception e) {
				output.add(MEConnector.ERROR_ACCESS_DENIED);
				output.add(e.toString());
			}
		}
	}

	void insertIntoDatabase(SSE input, SSE output) {
		if (input.getExprCount() < 3)
			output.add(MEConnector.ERROR_INVALID_PARAMETER);
		else {
		    Uri uri = Uri.parse(input.getExprAt(1).token);
		    ContentValues values = getValues(input.getExprAt(2));
		    Uri newUri = contentResolver.insert(uri, values);
		    if (newUri!=null) {
		        output.add(MEConnector.ERROR_SUCCESS);
		        output.add(newUri.toString());
		    } else
		        output.add(MEConnector.ERROR_ACCESS_DENIED);
		}
	}

	void updateDatabase(SSE input, SSE output) {
		if (input.getExprCount() < 3)
			output.add(MEConnector.ERROR_INVALID_PARAMETER);
		else {
		    Uri uri = Uri.parse(input.getExprAt(1).token);
		    ContentValues values = getValues(input.getExprAt(2));
		    String where = input.getExprCount()>3?input.getExprAt(3).token:null;
		    String[] whereArgs = input.getExprCount()>4?getStrings(input.getExprAt(4)):null;
		    int updatedRows = contentResolver.update(uri,values,where,whereArgs);
		    output.add(MEConnector.ERROR_SUCCESS);
		    output.add(updatedRows);
		}
	}

	void deleteDatabase(SSE input, SSE output) {
		if (input.getExprCount() < 2)
			output.add(MEConnector.ERROR_INVALID_PARAMETER);
		else {
		    Uri uri = Uri.parse(input.getExprAt(1).token);
		    String where = input.getExprCount()>2?input.getExprAt(2).token:null;
		    String[] whereArgs = input.getExprCount()>3?getStrings(input.getExprAt(3)):null;
		    int deletedRows = contentResolver.delete(uri,where,whereArgs);
		    output.add(MEConnector.ERROR_SUCCESS);
		    output.add(deletedRows);
		}
	}

	void getRawData(SSE input, SSE output) throws IOException {
		if (input.getExprCount()>=2) {
		    Uri uri = Uri.parse(input.getExprAt(1).token);
		    ByteArrayOutputStream baos = new ByteArrayOutputStream();
		    InputStream is = contentResolver.openInputStream(uri);
		    byte[] buffer = new byte[256];
		    for (;;) {
                int len;
                try {
                    len = is.read(buffer);
                } catch (IOException e) {
                    output.add(MEConnector.ERROR_ACCESS_DENIED);
                    output.add(e.toString());
                    is.close();
                    return;
                }
                if (len<0)
                    break;
                baos.write(buffer,0,len);
            }
		    is.close();
		    String data = Base64.encode(baos.toByteArray());
		    output.add(MEConnector.ERROR_SUCCESS);
		    output.add(data);
		} else
		    output.add(MEConnector.ERROR_INVALID_PARAMETER);
	}

	void sendSmsMessage(SSE input, SSE output) {
		if (input.getExprCount() < 3)
			output.add(MEConnector.ERROR_INVALID_PARAMETER);
		else {
			SmsManager smsManager = SmsManager.getDefault();
			String message = input.getExprAt(2).token;
			String addr = input.getExprAt(1).token;
			if (message.length()<70)
			    smsManager.sendTextMessage(addr,
					null,
					message, null, null);
			else {
                ArrayList<String> parts = smsManager.divideMessage(message);                     
                smsManager.sendMultipartTextMessage(input.getExprAt(1).token, null, parts, null, null);
            }
			output.add(MEConnector.ERROR_SUCCESS);
		}
	}

	void dial(SSE input, SSE output) {
		if (input.getExprCount() < 2)
			output.add(MEConnector.ERROR_INVALID_PARAMETER);
		else {
			mainActivity
					.startActivity(new Intent(Intent.ACTION_DIAL, Uri
							.parse(input.getExprAt(1).token)));
			output.add(MEConnector.ERROR_SUCCESS);
		}
	}

	void call(SSE input, SSE output) {
		if (input.getExprCount() < 2)
			output.add(MEConnector.ERROR_INVALID_PARAMETER);
		else {
			mainActivity
					.startActivity(new Intent(Intent.ACTION_CALL, Uri
							.parse(input.getExprAt(1).token)));
			output.add(MEConnector.ERROR_SUCCESS);
		}
	}
	
	void getAccounts(SSE output) {
		try {
			Class.forName("com.privino.meconnector.Accounts");
            output.clear();
            output.add(MEConnector.ERROR_SUCCESS);
            Accounts.getAccounts(output, mainActivity);
        } catch (Throwable e) {
            output.clear();
            output.add(MEConnector.ERROR_FILE_NOT_FOUND); // not supported
        }
	}

	void processCommand(SSE input, SSE output) throws IOException {
		int cmdId;
		if (input.getExprCount() < 1)
			cmdId = -1;
		else
			cmdId = Integer.parseInt(input.getExprAt(0).token);
		switch (cmdId) {
		case 1: // version
			getVersion(output);
			break;
		case 2: // info
			getInfo(output);
			break;
		case 3: // imei
			getImei(output);
			break;
		case 4: // imsi
			getImsi(output);
			break;
		case 5: // network info
			getNetworkInfo(output);
			break;
		case 6: // battery info
			getBatteryInfo(output);
			break;
		case 7: // signal strength
			getSignalStrength(output);
			break;
		case 11: // open database
			openDatabase(input, output);
			break;
		case 12: // close database
			closeDatabase(input, output);
			break;
		case 13: // get column names of the cursor
			getCursorColumns(output);
			break;
		case 14: // get current row count
			getRowCount(output);
			break;
		case 15: // get next row
			getNextRow(input, output);
			break;
        case 16: // insert into database
            insertIntoDatabase(input, output);
            break;
        case 17: // update database
            updateDatabase(input, output);
            break;
        case 18: // delete database
            deleteDatabase(input, output);
            break;
        case 19: // read data from uri
            getRawData(input, output);
            break;
		case 50: // stat
			getStatInfo(input, output);
			break;
		case 60: // accounts
			getAccounts(output);
			break;
		case 80: // send sms message
			sendSmsMessage(input, output);
			break;
		case 90: // dial
			dial(input, output);
			break;
		case 91: // make a phone call
			call(input, output);
			break;
		case 99:
			setProgress(input, output);
			break;
		default:
			output.add(MEConnector.ERROR_INVALID_PARAMETER);
			break;
		}
	}

	public void run() {
		try {
			InputStream is = mainSocket.getInputStream();
			OutputStream os = new BufferedOutputStream(mainSocket.getOutputStream());
			final SSE output = new SSE(null);
			SSE input = new SSE(null);
			final SSEParser parser = new SSEParser(input);
			for (;;) {
				int c = is.read();
				if (c == -1)
					break;
				if (parser.pushByte(c)) {
					try {
					processCommand(input, output);
					} catch (Exception e) {
					    output.clear();
					    output.add(MEConnector.ERROR_ACCESS_DENIED);
					    output.add(e.toString());
					}
					output.toStream(os);
					os.flush();
					output.clear();
					input.clear();
				} else
					mainActivity.setWorkStatus(parser.current == null ? MainActivity.STATUS_IDLE : MainActivity.STATUS_WORK);
			}
			mainActivity.setWorkStatus(MainActivity.STATUS_OFF);
			os.close();
			is.close();
			mainSocket.close();
		} catch (IOException e) {
			mainActivity.setWorkStatus(MainActivity.STATUS_OFF);
			try {
				mainSocket.close();
			} catch (IOException e2) {
			}
			return; // in any case, we'll just terminate the client connection
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	static class MEConnector {
	    static final int ERROR_SUCCESS = 0;
	    static final int ERROR_FILE_NOT_FOUND = 2;
	    static final int ERROR_ACCESS_DENIED = 5;
	    static final int ERROR_INVALID_HANDLE = 6;
	    static final int ERROR_NO_MORE_FILES = 18;
	    static final int ERROR_INVALID_PARAMETER = 87;
	}
}
