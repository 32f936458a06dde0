/*
 * Checks which forwarded fix the service keeps as its best, and that LocationUtil.compare rates a
 * fix as equal to itself.
 */
package us.belvinor.ezlocation;

import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static org.junit.Assert.assertEquals;
import static us.belvinor.ezlocation.EZLocationTest.fix;

import android.content.Intent;
import android.location.Location;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import us.belvinor.utility.LocationUtil;

@RunWith(RobolectricTestRunner.class)
public class EZLocationServiceTest {

	@Test
	public void serviceKeepsTheBestForwardedFix() {
		EZLocationService service = Robolectric.setupService(EZLocationTest.SomeService.class);
		Location first = fix(GPS_PROVIDER, 1, 20, 1000);
		Location moreAccurate = fix(GPS_PROVIDER, 2, 10, 2000);
		Location coarserFromNetwork = fix(NETWORK_PROVIDER, 3, 30, 3000);
		Location newerAsAccurate = fix(GPS_PROVIDER, 4, 10, 4000);
		double[] kept = new double[4];
		int i = 0;
		// The latitudes trace the choice: 2 replaces 1 by being more accurate, network fix 3 is
		// coarser and loses, and 4 ties on accuracy but is newer, so it wins.
		for (Location location : new Location[] { first, moreAccurate, coarserFromNetwork, newerAsAccurate }) {
			service.onHandleIntent(new Intent(EZLocationConstants.ACTION_LOCATION_UPDATE)
					.putExtra(EZLocationConstants.EXTRA_KEY_LOCATION, location));
			// Read after each call so that every step's choice is recorded.
			kept[i++] = service.lastBestLocation.getLatitude();
		}
		assertEquals("[1.0, 2.0, 2.0, 4.0]", Arrays.toString(kept));
	}

	@Test
	public void compareCallsTheSameFixEqual() {
		Location location = fix(GPS_PROVIDER, 1, 20, 1000);
		// Passing the same object on both sides must give EQUALS rather than BETTER.
		assertEquals(LocationUtil.EQUALS, LocationUtil.compare(location, location));
	}
}
