/*
 * LocationListener that also gets connectivity and battery-state callbacks from EZLocation.
 */
package us.belvinor.ezlocation;

import android.location.LocationListener;

public interface IEZLocationListener extends LocationListener {
	public void onConnectivityChanged(boolean connectionAlive);
	public void onPowerStateChanged(int powerState);
}
