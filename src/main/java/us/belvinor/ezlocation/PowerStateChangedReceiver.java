/*
 * Maps battery broadcasts onto IEZLocationListener.onPowerStateChanged, passing BATTERY_LOW or
 * BATTERY_OK.
 */
package us.belvinor.ezlocation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import us.belvinor.utility.Logging;

class PowerStateChangedReceiver extends BroadcastReceiver {

    protected static String TAG = "PowerStateChangedReceiver";

    private IEZLocationListener ezLocationListener;
    
    PowerStateChangedReceiver(IEZLocationListener ezl) {
    	this.ezLocationListener = ezl;
    }
    
    public void onReceive(Context context, Intent intent) {
    	String action = intent.getAction();
    	
    	// Any action other than ACTION_BATTERY_LOW counts as OK; EZLocation registers this
    	// receiver only for BATTERY_LOW and BATTERY_OKAY, so the other case is OKAY.
    	boolean batteryLow = action.equals(Intent.ACTION_BATTERY_LOW);
    	if(batteryLow) {
			Logging.debug(EZLocation.TAG, TAG, "");
    		ezLocationListener.onPowerStateChanged(EZLocationConstants.BATTERY_LOW);
    	}
    	else {
			Logging.debug(EZLocation.TAG, TAG, "");
    		ezLocationListener.onPowerStateChanged(EZLocationConstants.BATTERY_OK);
    	}
    }
}
