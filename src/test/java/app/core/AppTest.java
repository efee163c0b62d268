/*
 * Checks with Robolectric that App.openUrl starts a dial intent for a "tel:" URL and a view intent
 * for an http URL.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.main.JZlaucher.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

	@Test
	public void openUrlDialsPhoneNumbersAndViewsTheRest() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
		App.instance.openUrl("tel:123");
		Intent dial = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:123", dial.getDataString());
		App.instance.openUrl("http://127.0.0.1/");
		// getNextStartedActivity consumes one intent per call, so this call reads the second
		// intent rather than the dial intent again.
		assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
	}
}
