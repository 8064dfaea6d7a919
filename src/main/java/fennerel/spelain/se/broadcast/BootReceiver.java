/*
 * On each broadcast it receives, sets ContentManager's context and passes every stored alarm to
 * PVRBaseActivity.setReminder with false, doing nothing when no alarm list is available.
 */
package fennerel.spelain.se.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;

import fennerel.spelain.se.activity.PVRBaseActivity;
import fennerel.spelain.se.model.Alarm;
import fennerel.spelain.se.soap.ContentManager;
import fennerel.spelain.se.util.Log;

public class BootReceiver extends BroadcastReceiver {
	private static String TAG = BootReceiver.class.getCanonicalName(); 


	@Override
	public void onReceive(Context context, Intent arg1) {
		Log.d(TAG, "BootReceiver()");
		ContentManager.INSTANCE.setContext(context);
		List<Alarm> alarms=ContentManager.getAlarmsHash();
		
		if(alarms==null)
			return;
		// Nothing here catches errors, so a failing setReminder call stops the remaining alarms
		// from being registered.
		for(Alarm alarm:alarms){
			PVRBaseActivity.setReminder(alarm,context, false);
			
			}
	}

}
