/*
 * Starts the game under Robolectric and checks the title screen, then walks its menu to the help
 * screen. The title screen must be state 0, with something drawn and the left label shown; two
 * downs and a select must then reach state 12.
 */
package jp.ralrerel.majan17;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Color;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TitleTest {
	/**
	 * As a JUnit rule, this server is set up before each test and torn down after it.
	 */
	@Rule
	public Play.Server server = new Play.Server();

	@Test
	public void startReachesTitleAndItsMenuLeadsToHelp() throws Exception {
		Play host = new Play();
		host.start();
		assertEquals(0, host.field("screenState"));
		// Native graphics mode makes the canvas really draw, so this pixel can differ from black.
		assertNotEquals(Color.BLACK, host.screen().getPixel(160, 40));
		assertEquals("ｻｲﾄ", host.field("leftLabel").toString());
		// 「続きから」 is skipped without a save: two steps down reach 「遊び方」.
		host.run("key DPAD_DOWN");
		host.run("key DPAD_DOWN");
		assertEquals(3, host.field("titleCursor"));
		host.run("key DPAD_CENTER");
		assertEquals(12, host.field("screenState"));
	}
}
