package com.pelrero.channeliconprovider;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

/**
 * Class to determine when to update
 *
 */

public class UpdateTrigger {
	
    private static final String DATE_UPDATED = "dateUpdated";
	/**
	 * One day in milliseconds: 1000 * 60 * 60 * 24 = 86,400,000.
	 */
	private static final long OFFSET = 1000 * 60 * 60 * 24;
	SharedPreferences settings;
	
	public UpdateTrigger(Context c) {
		settings = c.getSharedPreferences(DATE_UPDATED, Context.MODE_PRIVATE);
	}
	
	public boolean isUpdateNeeded(){
		boolean update = true;
		try{
		    Date currentTime = new Date();	    
		    // With no stored time the default 0 makes nextUpdate fall one day after the epoch, so
		    // the first check always asks for an update.
		    Date nextUpdate = new Date(settings.getLong(DATE_UPDATED, 0) + OFFSET);
		    update = currentTime.after(nextUpdate);
		} catch(Exception e){} // if exception occur, update again
		
		return update;
		
	}
	
	/* Register date for latest update 
	 * (currently miliseconds from January 1, 1970, 00:00:00 GMT)
	 */
		
	public void markUpdated(){
		SharedPreferences.Editor editor = settings.edit();
	    editor.putLong(DATE_UPDATED, new Date().getTime());
	    // commit() writes synchronously before returning.
	    editor.commit();
	}
}
