/*
 * Drives the help screen through the Play host: from the title, two DPAD_DOWN presses and
 * DPAD_CENTER open help on page 1. Keys, taps and a held key then turn the pages, and each step is
 * checked through the view's helpPage field. Each test starts its own Play and relies on the
 * Server rule so that start-up reaches the title.
 */
package jp.ralrerel.majan17;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HelpTest {
	@Rule
	public Play.Server server = new Play.Server();

	@Test
	public void pagesTurnOncePerKeyAndByTheArrowsAndTheLastPageLinks() throws Exception {
		Play host = new Play();
		host.start();
		host.run("key DPAD_DOWN");
		host.run("key DPAD_DOWN");
		host.run("key DPAD_CENTER");
		assertEquals(1, host.field("helpPage"));
		host.run("key DPAD_RIGHT");
		assertEquals(2, host.field("helpPage"));
		host.run("key DPAD_LEFT");
		host.run("key DPAD_LEFT");
		// From page 2, two LEFT presses end on 7, so stepping back from page 1 wraps round to the
		// last page, 7.
		assertEquals(7, host.field("helpPage"));
		assertEquals("ｱｸｾｽ", host.field("leftLabel").toString());
		// Taps at x 153 and x 313 in the top row step back and forward one page, here 7 to 6 and
		// back to 7.
		host.run("tap 153 15");
		assertEquals(6, host.field("helpPage"));
		host.run("tap 313 15");
		assertEquals(7, host.field("helpPage"));
		// On the last page the left soft key, labelled ｱｸｾｽ, starts a browser activity, and
		// SOFT_RIGHT leaves help for the title, screenState 0.
		host.run("key SOFT_LEFT");
		assertEquals("http://developer.example/app/Majan.phtml",
				shadowOf(host.activity).getNextStartedActivity().getDataString());
		host.run("key SOFT_RIGHT");
		assertEquals(0, host.field("screenState"));
	}

	@Test
	public void heldKeyRepeatsUntilReleased() throws Exception {
		Play host = new Play();
		host.start();
		host.run("key DPAD_DOWN");
		host.run("key DPAD_DOWN");
		host.run("key DPAD_CENTER");
		// The raw down event is sent without Play.run so the key stays held for 800 ms; the repeat
		// must carry the page at least two steps past 1.
		host.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		host.waitFor(800);
		host.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
		host.waitFor(100);
		int page = (Integer) host.field("helpPage");
		assertTrue(page >= 3);
		// After the release and 100 ms for a last step to settle, another 500 ms must leave the
		// page unchanged, so the repeat stops on release.
		host.waitFor(500);
		assertEquals(page, host.field("helpPage"));
	}
}
