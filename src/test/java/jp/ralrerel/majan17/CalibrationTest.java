/*
 * Drives the touch-calibration screen through Play. SOFT_RIGHT and a tap open it, nine taps at the
 * same offset from the nine targets store that offset, and a later tap shifted the same way maps
 * back onto its target. The second test shows that an unfinished set and the back key store
 * nothing.
 */
package jp.ralrerel.majan17;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CalibrationTest {
	@Rule
	public Play.Server server = new Play.Server();

	// The targets at board x/y 40, 120 and 200 in view pixels (x = 131 + 0.8667 bx, y = 0.8667 (by + 2)).
	static final double[] X = {165.7, 235, 304.3};
	static final double[] Y = {36.4, 105.7, 175};

	@Test
	public void nineTapsSetTheOffsetsThatLaterTouchesLoseAgain() throws Exception {
		Play host = new Play();
		host.start();
		host.run("key SOFT_RIGHT");
		host.run("tap 276 95");
		assertEquals(-10340, host.field("screenState"));
		for (double y : Y) {
			for (double x : X) {
				// Each tap is 6.5 view pixels right of and 4 above its target, about 7.5 and -4.6
				// board units, which the assertions below find stored as 7 and -5.
				host.run("tap " + (x + 6.5) + " " + (y - 4));
			}
		}
		assertEquals("設定", host.field("leftLabel").toString());
		host.run("key SOFT_LEFT");
		assertEquals(0, host.field("screenState"));
		assertArrayEquals(new int[] {7, 7, 7}, (int[]) host.field("avgDx"));
		assertArrayEquals(new int[] {-5, -5, -5}, (int[]) host.field("avgDy"));
		// (241.5 - 131) / 0.8667 is about 127.5 on the board; less the stored 7 this is about 120,
		// the target's x.
		host.run("tap 241.5 103");
		assertEquals(120, ((int[]) host.field("touchX"))[0]);
	}

	@Test
	public void unfinishedTapsSetNothingAndBackLeavesWithoutSaving() throws Exception {
		Play host = new Play();
		host.start();
		host.run("key SOFT_RIGHT");
		host.run("tap 276 95");
		host.run("tap 172 33");
		host.run("tap 194 136");
		// Two taps give a count of 1, so the set of nine is unfinished: SOFT_LEFT stays on the
		// screen and SOFT_RIGHT leaves it with no offsets.
		assertEquals(1, host.field("adjustCount"));
		host.run("key SOFT_LEFT");
		assertEquals(-10340, host.field("screenState"));
		host.run("key SOFT_RIGHT");
		assertEquals(0, host.field("screenState"));
		assertArrayEquals(new int[] {0, 0, 0}, (int[]) host.field("avgDx"));
	}
}
