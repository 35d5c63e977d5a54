/*
 * Runs under the 12key-dpad qualifiers, where the game starts in orientation mode 2 with flag bit
 * 0x200 set. A tap at 175,334 toggles that bit off and on and starts a timed message, and a
 * trackball move steps the title cursor.
 */
package jp.ralrerel.majan17;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "12key-dpad")
public class KeyModeTest {
	@Rule
	public Play.Server server = new Play.Server();

	@Test
	public void keyButtonSwitchesTheKeypadModeAndTheTrackballMovesTheCursor() throws Exception {
		Play host = new Play();
		host.start();
		assertEquals(2, host.field("configOrientation"));
		assertEquals(0x200, host.field("flags"));
		host.run("tap 175 334");
		assertEquals(0, host.field("flags"));
		assertEquals(false, host.field("showModeMessage"));
		// The toggle sets messageUntil rather than showModeMessage, so the message ends at a set
		// time.
		assertNotEquals(0L, host.field("messageUntil"));
		host.run("tap 175 334");
		assertEquals(0x200, host.field("flags"));
		long t = SystemClock.uptimeMillis();
		// A y movement of 1 moves the cursor down; after 1 s it sits on row 2, the same row one
		// DPAD_DOWN reaches in PauseTest.
		host.view.onTrackballEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 0, 1, 0));
		host.waitFor(1000);
		assertEquals(2, host.field("titleCursor"));
	}
}
