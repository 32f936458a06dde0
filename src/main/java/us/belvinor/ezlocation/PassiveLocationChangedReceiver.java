/*
 * Turns passive-provider broadcasts into service starts for serviceClass; broadcasts without a
 * location extra are only logged.
 */
package us.belvinor.ezlocation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import us.belvinor.utility.Logging;

class PassiveLocationChangedReceiver extends BroadcastReceiver {
	
    private final static String TAG = "PassiveLocationChangedReceiver";
    
    private Class<?> serviceClass;
    
    PassiveLocationChangedReceiver(Class<?> serviceClass) {
    	this.serviceClass = serviceClass;
    }
    public void onReceive(Context context, Intent intent) {
    	Location location = null;
    	
		if (intent.hasExtra(LocationManager.KEY_LOCATION_CHANGED)) {
			Logging.debug(EZLocation.TAG, TAG, ":onReceive(), KEY_LOCATION_CHANGED");
	        location = (Location)intent.getExtras().get(LocationManager.KEY_LOCATION_CHANGED);
	
	        // Forward the new location to the service
	        Intent updateServiceIntent = new Intent(context, serviceClass);
	        // Uses the active action, not ACTION_PASSIVE_LOCATION_UPDATE, so the service treats
	        // passive and active fixes the same way.
	        updateServiceIntent.setAction(EZLocationConstants.ACTION_LOCATION_UPDATE);
	        updateServiceIntent.putExtra(EZLocationConstants.EXTRA_KEY_LOCATION, location);
	        context.startService(updateServiceIntent);
		}
		else {
			// Without a location extra nothing is forwarded to the service.
			Logging.debug(EZLocation.TAG, TAG, "onReceive - action = " + intent.getAction());
		}	    
    }
}
