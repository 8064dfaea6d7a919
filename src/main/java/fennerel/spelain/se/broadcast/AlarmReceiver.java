/*
 * Reacts to a fired alarm broadcast: onReceive hands the intent to onAlarm on a worker thread,
 * which rebuilds an Alarm from the extras and finds the exactly matching stored alarm in
 * ContentManager. While the tabs screen is active it shows a dialog and deletes that alarm;
 * otherwise it posts a notification and saves the alarm list back.
 */
package fennerel.spelain.se.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import java.util.List;

import fennerel.spelain.se.R;
import fennerel.spelain.se.activity.PVRBaseActivity;
import fennerel.spelain.se.activity.TabsActivity;
import fennerel.spelain.se.model.Alarm;
import fennerel.spelain.se.soap.ContentManager;
import fennerel.spelain.se.util.Log;

public class AlarmReceiver extends BroadcastReceiver {

	private static String TAG = AlarmReceiver.class.getCanonicalName(); 
	
	
	@Override
	public void onReceive(final Context context, final Intent intent) {

		// Work runs on a new thread so onReceive returns at once; the broadcast is kept going
		// until onAlarm is done.
		final PendingResult result = goAsync();
		new Thread(){
			@Override
			public void run() {
				try {
					onAlarm(context, intent);
				} finally {
					result.finish();
				}
			};
		}.start();
		return;
	}

	
	/**
	 * Synchronized on this receiver object; every exception is caught and logged here, so the
	 * finally in onReceive still finishes the broadcast.
	 */
	public synchronized void onAlarm(Context context, Intent intent) {
		try {
			Log.d(TAG, "onAlarm");
			Bundle bundle = intent.getExtras();
			final Alarm bundleAlarm=new Alarm(bundle);
			if(ContentManager.INSTANCE.getContext()==null)
				ContentManager.INSTANCE.setContext(context);
			final List<Alarm> alarms=ContentManager.getAlarmsHash();
			if(alarms==null)
				return;
			Alarm tmpAlarm=null;
			// The bundle alarm only serves as a key: the first stored match is used, and without
			// one nothing happens.
			for(Alarm a:alarms)
				if(a.matchExact(bundleAlarm)){
					tmpAlarm=a;
					break;
				}
			if(tmpAlarm==null)
				return;
			final Alarm alarm=tmpAlarm;
			// When the app is in the foreground a dialog is shown instead of a notification
			boolean isOSActive=false;
			// Without a TabsActivity instance or current view, isOSActive stays false and the
			// notification branch runs.
			if(ContentManager.INSTANCE!=null&&TabsActivity.INSTANCE!=null&&TabsActivity.INSTANCE.getCurrentView()!=null){
				boolean sameNameAsUser=false;

				isOSActive=TabsActivity.isActive;
				if(isOSActive){
					// A saved user whose name equals the alarm's login, ignoring case, gets a
					// Yes/No dialog whose Yes opens the alarm details; anyone else gets a plain
					// message.
					if(ContentManager.INSTANCE.getCurrentUser().isUserSaved())
						sameNameAsUser = ContentManager.INSTANCE.getCurrentUser().getName().equalsIgnoreCase(alarm.getUserLogin());
					if(sameNameAsUser)
						PVRBaseActivity.showMessageOKCancel(alarm.getTitle(), alarm.getMessage(), R.string.YES, R.string.NO, new View.OnClickListener() {
							public void onClick(View v) {
								alarm.showDetailsView();
							}
						} , new View.OnClickListener() {
							public void onClick(View v) {
							}
						}, TabsActivity.INSTANCE.getCurrentView());
					else
						PVRBaseActivity.showMessage(alarm.getTitle(), alarm.getMessage(), new View.OnClickListener() {
							public void onClick(View v) {
							}
						}, TabsActivity.INSTANCE.getCurrentView());
				}
			}
			if(!isOSActive){
				PVRBaseActivity.showNotification(alarm,context, System.currentTimeMillis()) ;
				// alarm is an element of alarms, so saving the whole list keeps its zeroed
				// padding.
				alarm.setPadding(0);
				ContentManager.storeAlarmsInDb(alarms);
			}else
				ContentManager.deleteAlarm(alarm);
		} catch (Exception e) {
			Log.e(TAG, "",e);
		}
	}
	
	
}
