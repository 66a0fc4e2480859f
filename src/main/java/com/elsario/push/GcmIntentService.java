/*
 * Turns each incoming GCM message into a status-bar notification that opens MainActivity, and
 * stores the message's subtitle under the "push" key. When the app has been marked foreground, it
 * also shows the subtitle as an in-app alert. The foreground flag and activity context are static
 * state set through setAppForeground, and the alert path runs only after it is called with true.
 */
package com.elsario.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.elsario.DataStorage;
import com.elsario.MainActivity;
import com.elsario.amaliadart.R;
import com.google.android.gms.gcm.GcmListenerService;

public class GcmIntentService extends GcmListenerService {


	public static boolean appForeground = false;
	/**
	 * When appForeground is true, this is cast to MainActivity, so callers passing true must pass
	 * a MainActivity.
	 */
	public static Context mainContext;

	@Override
	public void onMessageReceived(String from, Bundle data) {
		showNotification(from, data);
	}

	// Creates notification based on title and body received
	private void showNotification(String from, Bundle data) {
		String title=data.getString("title");
		// Declared final so the Runnable below can capture it.
		final String pushMessage = data.getString("subtitle");
		DataStorage dataStorage = new DataStorage(this);
		dataStorage.saveData("push", pushMessage);
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
		.setDefaults( Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE ).setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher) )
		.setWhen(System.currentTimeMillis()).setSmallIcon(R.drawable.notification)
		.setAutoCancel(true).setTicker(title)
		.setContentTitle(title).setContentText(pushMessage);
		Intent notificationIntent = new Intent(getApplicationContext(),
				MainActivity.class);
		notificationIntent
		.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

		PendingIntent intent = PendingIntent.getActivity(this, 0,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(intent);
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// The fixed id 1 means each new push replaces the previous notification instead of
		// stacking.
		manager.cancel(1);
		manager.notify(1, builder.build());
		
		if(appForeground){
			final MainActivity mainActivity = (MainActivity) mainContext;
			// GCM delivers messages on a background thread, so the alert is posted to the
			// activity's UI thread.
			mainActivity.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					mainActivity.showPushAlert(pushMessage);
					
				}
				
			});
		}
	}
	
	public static void setAppForeground(boolean foreground,Context context){
		GcmIntentService.appForeground = foreground;
		mainContext = context;
	}

}
