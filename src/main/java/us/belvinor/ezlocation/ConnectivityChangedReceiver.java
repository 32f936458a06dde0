/*
 * Turns connectivity broadcasts into a true/false callback on the listener given at construction.
 * The flag is the inverse of the no-connectivity extra, so a broadcast that lacks that extra is
 * reported as connected.
 */
package us.belvinor.ezlocation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import us.belvinor.utility.Logging;

class ConnectivityChangedReceiver extends BroadcastReceiver {

    protected static String TAG = "ConnectivityChangedReceiver";

    private IEZLocationListener ezLocationListener;
    
    ConnectivityChangedReceiver(IEZLocationListener ezl) {
    	this.ezLocationListener = ezl;
    }
    
    public void onReceive(Context context, Intent intent) {
    	boolean connected = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
		Logging.debug(EZLocation.TAG, TAG, ":onReceive(), connected = " + connected);
    	ezLocationListener.onConnectivityChanged(connected);
    }
}
