/*
 * Shows the connector's status screen and runs a loopback server that hands each accepted PC
 * connection to a Server on its own thread. onCreate registers battery and signal listeners whose
 * readings land in public fields, binds the socket, and starts the accept loop and a 500 ms timer.
 * Status changes from the timer or other threads go through setWorkStatus, which caches what the
 * views show and posts updates to the UI thread; onResume clears that cache so everything is
 * redrawn. onDestroy stops the timer, closes the socket to end the accept loop and unregisters the
 * listeners.
 */
package com.privino.meconnector;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.BatteryManager;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity implements Runnable
{
    /**
     * Levels are ordered: at or below STATUS_OFF the LED is off, up to STATUS_IDLE it is on, above
     * that it shows work.
     */
    public static final int STATUS_ADB_DISABLED = 0;
    public static final int STATUS_OFF = 1;
    public static final int STATUS_IDLE = 8;
    public static final int STATUS_WORK = 12;
    int currentStatus;
    Bitmap ledOff, ledOn, ledWork;
    /**
     * Bitmap last posted to imageView, compared by reference so an unchanged LED is not posted
     * again.
     */
    Bitmap ledCurrent;
    Timer timer;
    /**
     * Written by the phone state listener, whose constructor sets signalMax to 32.
     */
    public int signalLevel, signalMax;
    ProgressBar progressBar;
    ImageView imageView;
    TextView textView1, textView2;
    /**
     * Updated on every battery broadcast; batteryScale falls back to 100 when the extra is absent.
     */
    public int batteryLevel, batteryScale, batteryPlugged;
    BroadcastReceiver batteryReceiver;
    PhoneStateListener phoneStateListener;
    /**
     * Resource ids last posted to the two text views; 0 means empty text and -1 forces the next
     * post.
     */
    int text1, text2;
    ServerSocket server;
    public String protocolVersion;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        progressBar = (ProgressBar)findViewById(R.id.ProgressBar01);
        imageView = (ImageView)findViewById(R.id.ImageView01);
        textView1 = (TextView)findViewById(R.id.TextView01);
        textView2 = (TextView)findViewById(R.id.TextView02);
        if (batteryReceiver == null)
        {
        	batteryReceiver = new BroadcastReceiver()
        	{
        		public void onReceive(Context context, Intent intent)
        		{
        			batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        			batteryScale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        			batteryPlugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
        		}
        	};
			// The battery broadcast is sticky, so registering delivers the current state at once.
			registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        }
        if (phoneStateListener == null)
        {
			try
			{
				// If loading MyPhoneStateListenerNew throws an exception, the listener that
				// handles only the asu callback is used instead.
				Class.forName("com.privino.meconnector.MyPhoneStateListenerNew");
				phoneStateListener = new MyPhoneStateListenerNew(this);
			}
			catch (Exception e)
			{
				phoneStateListener = new MyPhoneStateListenerOld(this);
			}
	        ((TelephonyManager)getSystemService(TELEPHONY_SERVICE)).listen(phoneStateListener,
	        	PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_SIGNAL_STRENGTH);
        }
        ledOff = BitmapFactory.decodeResource(getResources(), R.drawable.led_off);
        ledOn = BitmapFactory.decodeResource(getResources(), R.drawable.led_on);
        ledWork = BitmapFactory.decodeResource(getResources(), R.drawable.led_work);
        ledCurrent = ledOff;
        if (server == null)
			for (int i = 0; i < 2; i++)
				try
				{
					// Binds to the loopback address on port 10158, then 10159; if both fail server
					// stays null and no accept thread starts.
					server = new ServerSocket(10158 + i, 50, InetAddress.getByName(null));
					break;
				}
				catch (IOException e)
				{
					e.printStackTrace();
					server = null;
				}
		protocolVersion = getString(R.string.protocol_version);
		if (server != null)
			new Thread(this).start();
        currentStatus = STATUS_ADB_DISABLED;
        text1 = R.string.hello3a;
        text2 = R.string.hello4a;
        if (timer == null)
        {
        	timer = new Timer();
            timer.schedule(new IconTimer(), 500, 500);
        }
    }

	@Override
	protected void onResume()
	{
		super.onResume();
        // No cached value can match now, so setWorkStatus reposts the LED and both texts.
        ledCurrent = null;
        text1 = text2 = -1;
        setWorkStatus(currentStatus);
	}

	@Override
    protected void onDestroy()
    {
		try
		{
	        if (timer != null)
	            timer.cancel();
	        if (server != null)
	        	server.close();
	        if (batteryReceiver != null)
	        	unregisterReceiver(batteryReceiver);
	        if (phoneStateListener != null)
	        	((TelephonyManager)getSystemService(TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		}
		catch (IOException e) {}
    	super.onDestroy();
    }
    
    public void setProgress(int progress, int max)
    {
		int iProgressVisibility;
		// A non-positive max hides the bar; progress 0 of 1 keeps the values valid while hidden.
		if (max <= 0)
		{
			iProgressVisibility = View.INVISIBLE;
			progress = 0;
			max = 1;
		}
		else
		{
			iProgressVisibility = View.VISIBLE;
		}
		try
		{
	    	// Runs on any thread by posting to the bar's handler; when the bar has no handler the
	    	// call throws and the catch drops the update.
	    	progressBar.getHandler().post(new ProgressSetter(progress, max, iProgressVisibility));
		}
		catch (Exception e) {}
    }
    
    Bitmap getProperBitmap(int status)
    {
    	// For example 12 to 9 show ledWork, 8 to 2 ledOn, and 1 and 0 ledOff.
    	return status <= STATUS_OFF ? ledOff : status <= STATUS_IDLE ? ledOn : ledWork;
    }
    
    public void setWorkStatus(int newStatus)
    {
    	currentStatus = newStatus;
        // A view with no handler gets no update, but currentStatus is still recorded and onResume
        // redraws it.
        if (imageView != null && imageView.getHandler() != null)
        {
	    	Bitmap ledNew = getProperBitmap(currentStatus);
	    	if (ledNew != ledCurrent)
	    	{
	    		ledCurrent = ledNew;
	        	imageView.getHandler().post(new IconStatusSetter(ledNew));
	    	}
        }
        if (textView1 != null && textView1.getHandler() != null)
        {
    		int resText = currentStatus > STATUS_OFF ? R.string.hello3b : R.string.hello3a;
	    	if (resText != text1)
	    	{
	    		text1 = resText;
	    		textView1.getHandler().post(new TextSetter(textView1, text1, -1));
	    	}
        }
        if (textView2 != null && textView2.getHandler() != null)
        {
    		// Colour -2 asks TextSetter for the default secondary text colour; statuses above
    		// STATUS_OFF keep resText 0, which clears the text.
    		int color = -2, resText = 0;
    		if (currentStatus == STATUS_ADB_DISABLED)
    		{
    			color = Color.RED;
    			resText = R.string.hello4a;
    		}
    		if (currentStatus == STATUS_OFF)
    			resText = R.string.hello4b;
	    	if (resText != text2)
	    	{
	    		text2 = resText;
	    		textView2.getHandler().post(new TextSetter(textView2, text2, color));
	    	}
        }
    }
    
    /**
     * Tells the user that the PC speaks another protocol version than this phone.
     */
    public void versionAlert(final String clientVersion)
    {
    	runOnUiThread(new Runnable()
    	{
    		public void run()
    		{
    			Toast.makeText(MainActivity.this, "PC protocol version " + clientVersion
    				+ " differs from the phone's " + protocolVersion, Toast.LENGTH_LONG).show();
    		}
    	});
    }

    /**
     * Asks the user whether the PC may work with the phone; the answer authorises the server.
     */
    public void authorizeServer(final com.privino.connector.Server server, final String detail, final String name)
    {
    	runOnUiThread(new Runnable()
    	{
    		public void run()
    		{
    			// The dialog cannot be cancelled, so it closes only through Yes or No, and each of
    			// them calls setAuthorized.
    			new AlertDialog.Builder(MainActivity.this)
    				.setTitle(R.string.app_name)
    				.setMessage("Allow the PC " + name + " (" + detail + ") to work with this phone?")
    				.setCancelable(false)
    				.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener()
    				{
    					public void onClick(DialogInterface dialog, int id)
    					{
    						server.setAuthorized(true, true);
    					}
    				})
    				.setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener()
    				{
    					public void onClick(DialogInterface dialog, int id)
    					{
    						server.setAuthorized(false, false);
    					}
    				})
    				.show();
    		}
    	});
    }

    public void setAuthorizedName(final String name)
    {
    	runOnUiThread(new Runnable()
    	{
    		public void run()
    		{
    			setTitle(name);
    		}
    	});
    }

    class TextSetter implements Runnable
    {
    	TextView view;
    	int resId;
    	
    	@Override
		public void run()
		{
			if (resId == 0)
				view.setText("");
			else
				view.setText(resId);
					
			// -1 leaves the colour unchanged; -2 is resolved here, on the UI thread, to the
			// platform secondary text colour.
			if (color != -1)
			{
				if (color == -2)
					color = getResources().getColor(android.R.color.secondary_text_dark);
				view.setTextColor(color);
			}
		}
		
		int color;
		TextSetter(TextView view, int resId, int color)
		{
			this.view = view;
			this.resId = resId;
			this.color = color;
		}
    }

    class IconStatusSetter implements Runnable
    {
    	Bitmap ledNew;
    	
    	@Override
		public void run()
		{
    		imageView.setImageBitmap(ledNew);
		}
		
		IconStatusSetter(Bitmap ledNew)
		{
			this.ledNew = ledNew;
		}
    }
    
    class IconTimer extends TimerTask
    {
    	@Override
         public void run()
    	{
            // ADB switched off forces STATUS_ADB_DISABLED; once it is back on, the status rises to
            // STATUS_OFF.
            if (Settings.Secure.getString(getContentResolver(), Settings.Secure.ADB_ENABLED).equals("0"))
            	setWorkStatus(STATUS_ADB_DISABLED);
            else if (currentStatus == STATUS_ADB_DISABLED)
            	setWorkStatus(STATUS_OFF);
            // Any higher status decays by one per tick, so STATUS_WORK (12) reaches STATUS_IDLE
            // after 4 ticks (2 s) and STATUS_OFF 7 ticks (3.5 s) later.
            if (currentStatus > STATUS_OFF)
            	setWorkStatus(currentStatus - 1);
        }
    }
    
    class ProgressSetter implements Runnable
    {
    	int progress, max;
    	int visibility;
    	
    	@Override
		public void run()
		{
			progressBar.setProgress(progress);
			progressBar.setMax(max);
			progressBar.setVisibility(visibility);
		}
		
		ProgressSetter(int progress, int max, int visibility)
		{
			this.progress = progress;
			this.max = max;
			this.visibility = visibility;
		}
    }

	@Override
	public void run()
	{
		while (true)
		{
		    try
			{
		        // Closing the socket in onDestroy makes accept throw; the next pass sees it closed
		        // and leaves the loop.
		        if (server.isClosed())
		        	break;
				Socket client = server.accept();
		        // Each connection gets its own thread and a Server given the content resolver, the
		        // telephony manager and this activity for its callbacks.
		        new Thread(new com.privino.connector.Server(client, getContentResolver(),
		        	(TelephonyManager)getSystemService(TELEPHONY_SERVICE), this),
		        	"MEConnector server").start();
			}
			catch (IOException e) {}
		}
	}
}
