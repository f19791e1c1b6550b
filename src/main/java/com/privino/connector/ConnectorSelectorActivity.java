/*
 * Offers buttons that start ConnectorActivity with a "connection_type" extra: 4 for connectorBt, 2
 * for connectorWifi, and 1 for any other clicked view. The Bluetooth and Wi-Fi buttons are hidden
 * when their enable string resource equals "false". An intent with the action
 * "com.privino.connector", whether at creation or through onNewIntent, starts type 1 straight
 * away. The options menu opens an about dialog built by the static createAboutDialog, which
 * ConnectorActivity also uses.
 */
package com.privino.connector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.privino.meconnector.R;

public class ConnectorSelectorActivity extends Activity implements OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.con_main2);

        findViewById(R.id.connectorBt).setOnClickListener(this);
        findViewById(R.id.connectorWifi).setOnClickListener(this);
        findViewById(R.id.connectorUsb).setOnClickListener(this);

        // If reading the resource throws, the exception is swallowed and the button stays visible.
        try {
        	if (getString(R.string.enable_bt_control).equals("false"))
        		findViewById(R.id.connectorBt).setVisibility(View.GONE);
        } catch (Exception e){ }

        try {
        	if (getString(R.string.enable_wifi_control).equals("false"))
        		findViewById(R.id.connectorWifi).setVisibility(View.GONE);
        } catch (Exception e){ }

		// The "com.privino.connector" action starts a USB connection right away. onNewIntent
		// does the same when this activity is brought back.
		Intent intent = getIntent();
		if (intent != null && intent.getAction() != null && intent.getAction().equals("com.privino.connector"))
			startConnector(1);
	}

	@Override
	protected void onNewIntent(Intent intent){
		if (intent != null && intent.getAction() != null && intent.getAction().equals("com.privino.connector"))
			startConnector(1);
	}

	void startConnector(int connectionType){
		Intent intent = new Intent(this, ConnectorActivity.class);
	    intent.putExtra("connection_type", connectionType);
	    startActivity(intent);
	}
	
	@Override
	public void onClick(View v) {
		// Two steps: connectorBt gives 4 and everything else 1, then connectorWifi overrides that
		// with 2. A USB click therefore ends at 1.
		int connectionType = (v.getId() == R.id.connectorBt) ? 4 : 1;
		connectionType = (v.getId() == R.id.connectorWifi) ? 2 : connectionType;
		startConnector(connectionType);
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
		if (item.getItemId() == R.id.con_menu_about) {
			// 10000 must match the id that onCreateDialog checks.
			showDialog(10000);
		}
		else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		if (id == 10000)
			dialog = ConnectorSelectorActivity.createAboutDialog(this);
		else 
			dialog = null;
		return dialog;
	}

	/**
	 * Builds a fresh dialog on each call; the caller's showDialog caching decides when it is
	 * reused.
	 */
	static Dialog createAboutDialog(Activity activity) {
		Dialog dialog;
		
		View messageView = LayoutInflater.from(activity).inflate(
				R.layout.con_about, null);
		TextView tv = (TextView) messageView.findViewById(R.id.lAboutVersion);
		if (tv != null)
			try {
				String packageName = activity.getPackageName();
				// Produces text such as "v " + versionName + "(" + protocol_version + ")". On any
				// failure the text is left empty.
				tv.setText("v "
						+ activity.getPackageManager().getPackageInfo(
								packageName, 0).versionName
						+ "("
						+ activity.getString(R.string.protocol_version) + ")");
			} catch (Exception e) {
				try {
					tv.setText("");
				} catch (Exception e1) {
					tv.setText("");
				}

			}

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		// The positive button is handled by CloseDialogListener.
		builder.setView(messageView)
				.setTitle(activity.getString(R.string.con_main_label))
				.setIcon(android.R.drawable.ic_dialog_info)
				.setInverseBackgroundForced(true)
				.setPositiveButton(activity.getString(R.string.btn_close), 
						new CloseDialogListener());

		dialog = builder.create();
		return dialog;
	}	
}
