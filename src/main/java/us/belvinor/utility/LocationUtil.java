package us.belvinor.utility;

import android.location.Location;

public class LocationUtil {

	
	public static final int BETTER = 1;
	public static final int WORSE = -1;
	public static final int EQUALS = 0;
	
	
	
	/**
	 * Returns int that indicates if the current location is 
	 * better, worse, or equal to the previous location
	 * 
	 * @param currentLocation
	 * @param previousLocation
	 * @return BETTER, WORSE, or EQUALS depending on the currentLocation
	 */
	public static int compare(Location currentLocation, Location previousLocation) {
		
		//Is it newer/older?
		long timeDelta = currentLocation.getTime() - previousLocation.getTime();
		boolean isSameTime = timeDelta == 0;
		boolean isNewer = timeDelta > 0;

		//Does it have better accuracy? (a smaller accuracy radius is better)
		int accuracyDelta = (int) (currentLocation.getAccuracy() - previousLocation.getAccuracy());
		// The cast truncates toward zero, so radii less than a metre apart count as equal: 10.4
		// and 10.0 give a delta of 0.
		boolean accuraciesAreEqual = accuracyDelta == 0;
		boolean isMoreAccurate = accuracyDelta < 0;
		

		// Check if the old and new location are from the same provider
		boolean isFromSameProvider = isSameProvider(currentLocation.getProvider(),
			previousLocation.getProvider());

		// Determine location quality using a combination of timeliness and accuracy
		if (isSameTime && accuraciesAreEqual && isFromSameProvider) {
			//They are the same location!
			return EQUALS;
			
		//A more accurate location is always better
		} else if (isMoreAccurate) {
			// Accuracy is checked before time, so an older fix with a smaller radius still wins.
			return BETTER;
			
		//If it is newer and has an equivalent accuracy -or- if it is newer, and a greater or equal accuracy, and is from the same provider
		} else if (isNewer && accuraciesAreEqual || isNewer && (isMoreAccurate || accuraciesAreEqual) && isFromSameProvider)  {
			return BETTER;
		} else {
			// Older fixes, and newer ones with a larger radius, end up here.
			return WORSE;
		}	
	}
	
	/** Checks whether two providers are the same */
	private static boolean isSameProvider(String provider1, String provider2) {
	    // Two null providers count as the same provider.
	    if (provider1 == null) {
	      return provider2 == null;
	    }
	    return provider1.equals(provider2);
	}
}
