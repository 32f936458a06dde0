/*
 * Checks that Logging.verbose and Logging.debug write under the given tag at the VERBOSE and DEBUG
 * levels, with each message prefixed by the component and a colon.
 */
package us.belvinor.utility;

import static org.junit.Assert.assertEquals;

import android.util.Log;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LoggingTest {

	@Test
	public void loggableMessagesReachTheLogWithTheirComponent() {
		// Makes the tag loggable at every level so that neither call is filtered; the items come
		// back in call order.
		ShadowLog.setLoggable("EZLocation", Log.VERBOSE);
		Logging.verbose("EZLocation", "Component", "one");
		Logging.debug("EZLocation", "Component", "two");
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("EZLocation");
		assertEquals(Log.VERBOSE, logs.get(0).type);
		assertEquals("Component:one", logs.get(0).msg);
		assertEquals(Log.DEBUG, logs.get(1).type);
		assertEquals("Component:two", logs.get(1).msg);
	}
}
