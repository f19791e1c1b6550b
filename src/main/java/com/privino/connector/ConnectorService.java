/*
 * A bound service whose Messenger passes each incoming command to a ConnectorEngine; replies go to
 * the messengers registered through replyTo. onCreate reads three protocol version numbers from
 * string resources; if any of them fails to parse, all three become 999. It then creates the
 * ServiceHelper and calls the engine's init. onStartCommand returns START_STICKY. onDestroy stops
 * the engine, releases the helper and shuts SessionManager down. Apart from reset, every command
 * is ignored while connector is null.
 */
package com.privino.connector;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.privino.connector.core.SessionManager;
import com.privino.meconnector.R;

public class ConnectorService extends Service {

	ConnectorEngine connector;
	ServiceHelper serviceHelper;
	
    /**
     * Built in a field initializer when the service is created, so it handles messages on the main
     * thread.
     */
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_REGISTER:
                    if (connector != null)
                    	connector.register(msg.replyTo);
                    break;
                case MESSAGE_UNREGISTER:
                    if (connector != null)
                    	connector.unregister(msg.replyTo);
                    break;
                case MESSAGE_RESET_CONNECTOR:
                	// Handled without checking connector, so it still acts after onDestroy has
                	// cleared it.
                	SessionManager.reset();
                    break;
                case MESSAGE_START:
                	if (connector != null){
                		// Among the types ConnectorActivity sends (1, 2 and 4), only 4 has this
                		// bit set. Only that type registers the engine with SessionManager before
                		// starting.
                		if ((msg.arg1 & 4) != 0){
                			SessionManager.register(connector);
                		}
                    	connector.start(msg.arg1);
                	}
                	break;
                case MESSAGE_CANCEL:
                	if (connector != null)
                		connector.cancel();
                	break;
                case MESSAGE_POST_CLIPBOARD:
                	if (connector != null)
                		connector.postClipboard();
                	break;
                case MESSAGE_SET_CLIPBOARD_STATE:
                	if (connector != null)
                		connector.setClipboardState(msg.arg1 != 0);
                	break;
                case MESSAGE_USE_MY_STUFF:
                	if (connector != null)
                		connector.useMyStuff();
                	break;
                case MESSAGE_CAMERA_RESULT:
                	if (connector != null)
                		connector.onCameraResult(msg.arg1, msg.getData().getString("result_filename"));
                	break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * Target we publish for clients to send messages to IncomingHandler.
     */
    final Messenger messenger = new Messenger(new IncomingHandler());

	@Override
	public void onCreate() {
		super.onCreate();
		getSystemService(CLIPBOARD_SERVICE);
		Log.i("ConnectorService", "onCreate:" + connector + ":" + this);
		if (connector == null){
			connector = new ConnectorEngine(this);
		}
		
		try {
			connector.protocolVersion = Integer.parseInt(getString(R.string.protocol_version));
			connector.protocolVersionMin = Integer.parseInt(getString(R.string.protocol_version_min));
			connector.protocolVersionMax = Integer.parseInt(getString(R.string.protocol_version_max));
		} catch (Exception e) {
			// All three values fall back together, even if only a later parse failed.
			connector.protocolVersion = 999;
			connector.protocolVersionMin = 999;
			connector.protocolVersionMax = 999;
		}
		serviceHelper = ServiceHelper.create(this);
		connector.init(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		return START_STICKY;
	}
	
	@Override
	public void onDestroy() {
		Log.i("ConnectorService", "onDestroy" + connector);
		if (connector != null) {
			connector.stop();
			// Cleared so that messages arriving after destruction fall into the null checks.
			connector = null;
		}
		serviceHelper.release();
		SessionManager.shutdown();
		super.onDestroy();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.i("ConnectorService", "onUnbind:" + intent);
		return super.onUnbind(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.i("ConnectorService", "onBind:" + intent);
		return messenger.getBinder();
	}

	/**
	 * MESSAGE_CONNECTOR and MESSAGE_CLIPBOARD are what codes for messages sent to clients'
	 * handlers, a separate channel from these commands. That is why their values can repeat
	 * command values.
	 */
	static final int MESSAGE_REGISTER 			= 1;
	static final int MESSAGE_UNREGISTER 		= 2;
	static final int MESSAGE_CONNECTOR 			= 0; 
	static final int MESSAGE_CLIPBOARD 			= 1; 
	static final int MESSAGE_RESET_CONNECTOR	= 3; 
	static final int MESSAGE_SET_CLIPBOARD_STATE = 4; 
	static final int MESSAGE_START				= 5; 
	static final int MESSAGE_CAMERA_RESULT  	= 9; 
	static final int MESSAGE_CANCEL				= 6; 
	static final int MESSAGE_USE_MY_STUFF		= 8; 
	static final int MESSAGE_POST_CLIPBOARD 	= 7;
}
