/*
 * Pausing through the controller sets Majan17.isWaiting and holds the game loop. A DPAD_DOWN sent
 * during the pause leaves titleCursor at 0 for 500 ms, and after resume the held-back key moves it
 * to 2.
 */
package jp.ralrerel.majan17;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PauseTest {
	@Rule
	public Play.Server server = new Play.Server();

	@Test
	public void pauseHoldsTheGameLoopUntilResume() throws Exception {
		Play host = new Play();
		host.start();
		host.controller.pause();
		assertTrue(Majan17.isWaiting);
		host.run("key DPAD_DOWN");
		host.waitFor(500);
		assertEquals(0, host.field("titleCursor"));
		host.controller.resume();
		host.waitFor(1200);
		assertEquals(2, host.field("titleCursor"));
	}
}
