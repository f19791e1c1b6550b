package com.privino.connector;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.gsm.SmsMessage;
import android.widget.Toast;

import com.privino.meconnector.R;

public class MessageReceiver extends BroadcastReceiver {

	/**
	 * Starts at 1 and goes up by one per notification, so each message from this instance gets its
	 * own notification entry.
	 */
	int notificationId = 1;
	
	@Override
	public void onReceive(Context context, Intent intent) {
        handlePdus(context, intent);
	}

    void handlePdus(Context context, Intent intent){
    	Bundle bundle = intent.getExtras(); 
    	   if(bundle != null){ 
   	    	if(bundle.containsKey("pdus")){
   	    		try {
    	    	      Object[] rawSms = (Object[])bundle.get("pdus"); 
    	    	      int smsCount = rawSms.length; 
    	    	      
    	    	      SmsMessage[] smsMessages = new SmsMessage[smsCount];

    	    	      // Each element of "pdus" is expected to be a byte array; any other type
    	    	      // throws and is caught below.
    	    	      for(int i = 0 ; i < smsCount ; i ++) 
    				     smsMessages[i] = SmsMessage.createFromPdu((byte[])rawSms[i]); 
    	            
    	    	      processSmsMessages(context, intent, smsMessages);
   	    		} catch (Exception e){
   	    			
   	    		}
   	    	}
    	}
    }
    
    void processSmsMessages(Context context, Intent intent, SmsMessage[] messages){
    	// Other actions are parsed but produce nothing.
    	if (intent.getAction().equals("android.provider.Telephony.SMS_DELIVER")){
			for (SmsMessage sms : messages){
				Toast.makeText(context, "Received message from " + sms.getOriginatingAddress() +
						" :" + sms.getMessageBody(), Toast.LENGTH_SHORT).show();

   				Uri inboxURI = Uri.parse("content://sms/");
   				ContentValues message = new ContentValues();

   				message.put("address", sms.getDisplayOriginatingAddress());
   				message.put("date", sms.getTimestampMillis());
   				message.put("read", 0);
   				// Type 1 marks an inbox message and read 0 marks it unread, following the
   				// telephony provider's columns.
   				message.put("type", 1);
   				message.put("body", sms.getMessageBody());
   				
   				context.getContentResolver().insert(inboxURI, message);
   				message.clear();
   					
    			showNotification(context, sms.getDisplayOriginatingAddress(), sms.getDisplayMessageBody());
			}
    	}
    }
    
    /**
     * Notification.Builder.build() needs API level 16.
     */
    @TargetApi(16) void showNotification(Context context, String name, String text){
    	Notification notification = new Notification.Builder(context)
    	.setContentTitle(name)
    	.setContentText(text)
    	.setSmallIcon(R.drawable.icon)
    	.build();

		NotificationManager notificationManager = (NotificationManager) 
				context.getSystemService(Context.NOTIFICATION_SERVICE); 
		notificationManager.notify(
				notificationId, 
				notification);
		
		notificationId ++;

    }
}
