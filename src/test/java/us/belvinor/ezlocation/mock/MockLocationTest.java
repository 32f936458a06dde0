/*
 * Robolectric tests of MockLocation, run with a LocationManager shadow that routes test-provider
 * calls to simulated providers and fixes. The mock package is instrumented so that this shadow
 * applies to it. The tests check that a mock provider needs the mock-location setting, and that
 * mock fixes reach an EZLocation service with a bearing and speed derived from the previous fix.
 * They also check removal of the provider and the speed rule.
 */
package us.belvinor.ezlocation.mock;

import static android.location.LocationManager.GPS_PROVIDER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import us.belvinor.ezlocation.EZLocation;
import us.belvinor.ezlocation.EZLocationConstants;
import us.belvinor.ezlocation.EZLocationTest;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTestProviderLocationManager.class, instrumentedPackages = "us.belvinor.ezlocation.mock")
public class MockLocationTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/** The last intent forwarded to the app's service since the previous call, after the looper has run. */
	private Intent lastForwarded() {
		shadowOf(Looper.getMainLooper()).idle();
		Intent last = null;
		// Drains every started service and keeps the last one, so each call also discards
		// everything earlier.
		for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService())
			last = i;
		return last;
	}

	@Test
	public void mockProviderNeedsMockLocationsOnAndAProviderName() {
		// With mock locations disallowed, build succeeds but setUpMockProvider throws
		// SecurityException; build itself rejects the empty provider name.
		Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION, 0);
		MockLocation mockLocation = new MockLocation.MockLocationBuilder(app, GPS_PROVIDER).build();
		assertThrows(SecurityException.class, mockLocation::setUpMockProvider);
		assertThrows(IllegalArgumentException.class, () -> new MockLocation.MockLocationBuilder(app, "").build());
	}

	@Test
	public void mockFixesReachTheServiceWithBearingsFromThePreviousFix() {
		Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION, 1);
		MockLocation mockLocation = new MockLocation.MockLocationBuilder(app, GPS_PROVIDER).build();
		mockLocation.setUpMockProvider();
		// Service mode is started after the mock provider exists, so the mock fixes are forwarded
		// as intents.
		new EZLocation(app, EZLocationTest.SomeService.class, null, 0, 0, 0, 0).start();

		mockLocation.setMockLocation(0, 0);
		// Waiting 1900 ms between fixes makes the second one's speed its distance divided by 1.9
		// seconds.
		SystemClock.sleep(1900);
		mockLocation.setMockLocation(1, 0);
		Location north = lastForwarded().getParcelableExtra(EZLocationConstants.EXTRA_KEY_LOCATION);
		assertEquals(1, north.getLatitude(), 0);
		// Moving from 0,0 to 1,0 heads due north, giving bearing 0, and a fresh Location sits at
		// 0,0, so distanceTo it is the distance travelled.
		assertEquals(0, north.getBearing(), 0.01);
		assertEquals(north.distanceTo(new Location("")) / 1.9, north.getSpeed(), 0.1);
		mockLocation.setMockLocation(1, 1);
		// Moving from 1,0 to 1,1 heads east, giving bearing 90.
		assertEquals(90, lastForwarded().<Location>getParcelableExtra(EZLocationConstants.EXTRA_KEY_LOCATION).getBearing(), 0.01);

		mockLocation.removeProvider();
		// Removing the provider forwards the provider-disabled action, and the provider then
		// counts as off.
		assertEquals(EZLocationConstants.LOCATION_PROVIDER_DISABLED, lastForwarded().getAction());
		assertFalse(mockLocation.providerEnabled());
	}

	@Test
	public void speedIsDistanceOverTimeAndNoneUnderASecond() {
		MockLocation mockLocation = new MockLocation.MockLocationBuilder(app, GPS_PROVIDER).build();
		Location from = new Location(GPS_PROVIDER);
		Location to = new Location(GPS_PROVIDER);
		to.setLongitude(1);
		// 2999 ms gives distance / 2.999, while any gap under a second, here 999 ms, gives speed
		// 0; getSpeed works without a mock provider being set up.
		assertEquals(from.distanceTo(to) / 2.999, mockLocation.getSpeed(from, to, 2999), 0.01);
		assertEquals(0, mockLocation.getSpeed(from, to, 999), 0);
	}
}
