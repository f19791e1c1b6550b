/*
 * Runs the connection screen. A helper is chosen from the "connection_type" extra: 2 gives
 * WifiHelper2, 4 gives BtHelper, and any other value gives AdbHelper.create(). The activity then
 * starts and binds ConnectorService and talks to it through Messengers. Commands leave through
 * sendCommandWithFile, with replyMessenger set as replyTo. Replies reach MessageHandler, which
 * unpacks either a ConnectorMessage (progress, Bluetooth prompt, error, clipboard state, camera
 * request) or a ClipboardHelper list shown as a dialog. The service is bound in onCreate and
 * onResume and unbound in onPause; the bound flag stops onResume from binding a second time.
 * Bluetooth-enable and camera results return under request codes 11150 and 11151.
 */
package com.privino.connector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.privino.connector.core.ClipboardHelper;
import com.privino.meconnector.R;

public class ConnectorActivity extends Activity implements ClipboardSwitch {

	/**
	 * The last newState given to updateProgress.
	 */
	int state;
	/**
	 * Set by connect; cleared by disconnect only after unbindService returns without an exception.
	 */
	boolean bound;
	MeProgress progressBar;
	public TextView hintMessage;
	public TextView statusMessage;
	public TextView userMessage;
	public TextView hintLink;
	View clipboardView;
	ConnectorLauncher connector;
	boolean clipboardHidden;
	/**
	 * The latest list from the service; onCreateDialog(0) builds its adapter from this field.
	 */
	ClipboardHelper clipboard;
	int connectionType;
	IConHelper connectionHelper; 
	
	class MessageHandler extends Handler {
		@Override
		public void handleMessage(Message inMessage) {
			Bundle bundle = inMessage.getData(); 
            switch (inMessage.what) {
  			case ConnectorService.MESSAGE_CONNECTOR:
  				// The Bundle needs the app's class loader to unparcel ConnectorMessage; the
  				// default loader cannot find app classes.
  				bundle.setClassLoader(ConnectorMessage.class.getClassLoader());
  				ConnectorMessage message = bundle.getParcelable("CM");
  				processMessage(message);
  				break;
  			case ConnectorService.MESSAGE_CLIPBOARD:
  				bundle.setClassLoader(ClipboardHelper.class.getClassLoader());
  				ClipboardHelper clipboard = bundle.getParcelable("CH");
  				showClipboard(clipboard);
  				break;
            default:
                super.handleMessage(inMessage);
            }
		}
	}
	
    /**
     * Attached to every outgoing command so the service knows where to send its replies.
     */
    final Messenger replyMessenger = new Messenger(new MessageHandler());
    /**
     * While this is null, sendCommandWithFile only logs a warning and the command is dropped.
     */
    protected Messenger service;
    
	private ServiceConnection serviceConnection = new ConnectorServiceConnection(this); 
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		connector = ConnectorLauncher.getInstance();
		
		// Defaults to 1 when the extra is missing, and 1 falls to the AdbHelper branch below.
		connectionType = getIntent().getIntExtra("connection_type", 1);	
		
		switch (connectionType) {
		case 2:
			connectionHelper = new WifiHelper2();
			break;
		case 4:
			connectionHelper = new BtHelper();
			break;
		default:
			connectionHelper = AdbHelper.create();
			break;
		}
		
		connectionHelper.onCreate(this);
		// State 0 with an empty text gives a gray, indeterminate ring, and both status views are
		// cleared.
		updateProgress(0, 0, 0, connectionType, "");
		
	    connect();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.con_menu2, menu);
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		if (item.getItemId() == R.id.con_menu_about)
			showDialog(1);
		else
			handled = super.onOptionsItemSelected(item);
		return handled;
	}
	
	/**
	 * The views may be absent from the layout, hence the null checks.
	 */
	protected void initViews(){
		state = 0;

		progressBar = (MeProgress) findViewById(R.id.ProgressBar01);

		hintMessage = (TextView) findViewById(R.id.MainTextViewHintMessage);

		statusMessage = (TextView) findViewById(R.id.MainTextViewStatusMessage);
		userMessage = (TextView) findViewById(R.id.MainTextViewUserMessage);
		
		hintLink = (TextView) findViewById(R.id.hintLink);
		if (hintLink != null)
			hintLink.setOnClickListener(new HintLinkClickListener(this));

		bound = false;
		clipboardHidden = true;
		clipboardView = findViewById(R.id.con_clipboard);
		if (clipboardView != null){
			clipboardView.setOnClickListener(new ClipboardClickListener(this));
			clipboardView.setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		connectionHelper.onDestroy(this);
	}

	@Override
	protected void onPause() {
		// Unregistering and unbinding happen before the helper's own pause handling.
		disconnect();
		super.onPause();
		connectionHelper.onPause(this);
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		if (!bound)
			connect();
	}


	protected void connect(){
		if (connector == null){
			connector = ConnectorLauncher.getInstance();
		}
		
		Intent intent = connector.getServiceIntent(this);
		
		// The service is started as well as bound, so it keeps running after unbindService.
		startService(intent);
        bindService (intent, serviceConnection, BIND_AUTO_CREATE);
        bound = true;
	}
	
	/**
	 * Posts the clipboard first, then asks the service to start again with the same connection
	 * type.
	 */
	protected void cancelConnection(){
		postClipboard();
		sendCommand(ConnectorService.MESSAGE_START, connectionType);
	}
	
	void disconnect(){
		if (bound){
			// Sent while still bound so the service can drop this activity's replyTo before the
			// binding goes away.
			sendCommand(ConnectorService.MESSAGE_UNREGISTER, 0);

			try
			{
				// If unbindService throws, the exception is swallowed and bound stays true.
				unbindService(serviceConnection);
				bound = false;
			} catch (Exception e){ }
		}
	}
	
	void showStatus(String status){

		// Example: "Connecting: please wait" puts "Connecting" in statusMessage and "please wait"
		// in userMessage.
		int i = status.indexOf(": ");
		if (i >= 0){
			if (statusMessage != null)
				statusMessage.setText(status.substring(0, i));
			if (userMessage != null)
				userMessage.setText(status.substring(i + 2));
		}
		else {
			if (statusMessage != null)
				statusMessage.setText(status);
			if (userMessage != null)
				userMessage.setText("");							
		}
	}
	
	/**
	 * States below 2 are gray, 2–3 red and 4–8 blue, and all of these force total to -1 so the
	 * ring is indeterminate. Only states 9 and above are green and show a real percentage.
	 */
	protected void updateProgress(int newState, long current, long total, int connectionType, String statusMessage){
		connectionHelper.onSetWorkStatus(this, newState);
		state = newState;
		if (newState < 2){
			progressBar.setColor(getResources().getColor(R.color.meMedGray));
			total = -1;
		}
		else if (newState < 4){
			progressBar.setColor(getResources().getColor(R.color.meRed));
			total = -1;
		}
		else if (newState <= 8){
			progressBar.setColor(getResources().getColor(R.color.newBlue));
			total = -1;
		}
		else {
			progressBar.setColor(getResources().getColor(R.color.newGreen));
		}

		if (progressBar != null){
			if (total <= 0)
				progressBar.setPercent(-1);
			else 
				progressBar.setPercent((int)(current * 100 / total));
		}
		
		showStatus(statusMessage);
	}
	
	/**
	 * Asks the user to switch Bluetooth on when it is off; a yes resets the connector.
	 */
	void startBluetooth(){
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter != null && !adapter.isEnabled())
			startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 11150);
	}

	public void resetConnector(){
		sendCommand(ConnectorService.MESSAGE_RESET_CONNECTOR, 0);
	}

	public void cancel(){
		sendCommand(ConnectorService.MESSAGE_CANCEL, 0);
	}

	public void postClipboard(){
		sendCommand(ConnectorService.MESSAGE_POST_CLIPBOARD, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 11150: bluetooth enable request, 11151: camera picture
		if (requestCode == 11150 &&
				resultCode == RESULT_OK){
			// Runs only when the user agreed to turn Bluetooth on.
			resetConnector();
		}
		else if (requestCode == 11151) {
			// The camera's resultCode travels as arg1; the path is null when the camera activity
			// returned no data.
			sendCommandWithFile(ConnectorService.MESSAGE_CAMERA_RESULT, resultCode, 
					data != null ? data.getStringExtra("result_filename") : null);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
		
	void processMessage(ConnectorMessage message){
		// Message types that are not listed here are ignored.
		switch (message.type){
			case 1:
				updateProgress(message.arg, message.current, message.total, message.connectionType, message.text);
				break;
			case 2:
		        startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 
		        		11150);
				break;
			case 3:
				// the error is shown on the UI thread
				getWindow().getDecorView().getHandler().post(
					new ErrorReporter(this, this, message.text, message.extra));
				break;
			case 4:
				setClipboardState(message.arg);
				break;
			case 6:
				Intent intent = new Intent(this, CameraActivity.class);
				intent.putExtra("CAMERA", message.arg);
				startActivityForResult(intent, 
					11151);
				break;
		}
	}

	void setClipboardState(int state){
		// A state of 0 hides the clipboard view; any other value shows it.
		clipboardHidden = (state == 0);
		if (clipboardView != null)
			clipboardView.setVisibility(clipboardHidden ? View.INVISIBLE : View.VISIBLE);
	}
	
	void showClipboard(ClipboardHelper clipboard){
		this.clipboard = clipboard;
		// showDialog reuses a cached dialog, so removing it first makes onCreateDialog build a new
		// adapter for the new list.
		removeDialog(0);
		showDialog(0);
	}
	
	class ClipboardAdapter extends BaseAdapter {
		ClipboardHelper clipboard;
		LayoutInflater inflater;
		
		public ClipboardAdapter(ClipboardHelper clipboard, LayoutInflater inflater) {
			this.clipboard = clipboard;
			this.inflater = inflater;
		}

		@Override
		public int getCount() {
			return clipboard.size();
		}

		@Override
		public Object getItem(int position) {
			return clipboard.getItemText(position);
		}

		@Override
		public long getItemId(int position) {
			// The item id is simply the row position.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewGroup layout;
			
			// A recycled row is reused when the list offers one; otherwise a new row is inflated.
			if (convertView == null){
				layout = (ViewGroup) inflater.inflate(R.layout.con_clipboard_item, null);
			} else {
				layout = (ViewGroup) convertView;
			}
			String itemText = clipboard.getItemText(position);
	    	TextView txtClipboardItemName = (TextView)layout.findViewById(android.R.id.text1);
	    	txtClipboardItemName.setText(itemText);

			return layout;
		}
		
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		if (id == 1)
			dialog = ConnectorSelectorActivity.createAboutDialog(this);
		else if (id == 0){
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	builder.setCancelable(true);
	    	builder.setAdapter(new ClipboardAdapter(clipboard, getLayoutInflater()), 
	    			new ClipboardItemClickListener(this));
	    	dialog = builder.create();
		}
		else
			dialog = null;
    	return dialog;
	}

	@Override
	public void sendClipboardState(boolean cancel) {
		// Maps true to 1 and false to 0, which ConnectorService reads back as arg1 != 0.
		sendCommand(ConnectorService.MESSAGE_SET_CLIPBOARD_STATE, cancel ? 1 : 0);	
	}
	
	protected void sendCommand(int command, int param){
		sendCommandWithFile(command, param, null);
	}
	
	protected void sendCommandWithFile(int command, int param, String filename){
        if (service == null)
        	Log.w("MainActivityBase", "sendMessageToWorker: service is NULL");
        else {
            try {
                // The command goes into what, param into arg1, and arg2 is always 0.
                Message msg = Message.obtain(null, command, param, 0);
                msg.replyTo = replyMessenger;
                if (filename != null) {
                	Bundle data = new Bundle();
                	// ConnectorService reads this key when handling MESSAGE_CAMERA_RESULT.
                	data.putString("result_filename", filename);
                	msg.setData(data);
                }
                // A RemoteException is swallowed, so the command is lost if the service process is
                // gone.
                service.send(msg);
            } catch (RemoteException e) {
            }
        }
	}
}
