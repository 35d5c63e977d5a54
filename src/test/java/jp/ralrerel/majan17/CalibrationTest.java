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

	// The targets at board x/y 40, 120 and 200 in view pixels (x = 7 + 1.275 bx, y = 1.275 (by + 2)).
	static final int[] X = {58, 160, 262};
	static final int[] Y = {54, 156, 258};

	@Test
	public void nineTapsSetTheOffsetsThatLaterTouchesLoseAgain() throws Exception {
		Play host = new Play();
		host.start();
		host.run("key SOFT_RIGHT");
		host.run("tap 220 140");
		assertEquals(-10340, host.field("screenState"));
		for (int y : Y) {
			for (int x : X) {
				host.run("tap " + (x + 10) + " " + (y - 6));
			}
		}
		assertEquals("設定", host.field("logBuffer").toString());
		host.run("key SOFT_LEFT");
		assertEquals(0, host.field("screenState"));
		assertArrayEquals(new int[] {7, 7, 7}, (int[]) host.field("avgDx"));
		assertArrayEquals(new int[] {-5, -5, -5}, (int[]) host.field("avgDy"));
		host.run("tap 169 152");
		assertEquals(120, ((int[]) host.field("faceMap"))[0]);
	}

	@Test
	public void unfinishedTapsSetNothingAndBackLeavesWithoutSaving() throws Exception {
		Play host = new Play();
		host.start();
		host.run("key SOFT_RIGHT");
		host.run("tap 220 140");
		host.run("tap 68 48");
		host.run("tap 100 200");
		assertEquals(1, host.field("adjustCount"));
		host.run("key SOFT_LEFT");
		assertEquals(-10340, host.field("screenState"));
		host.run("key SOFT_RIGHT");
		assertEquals(0, host.field("screenState"));
		assertArrayEquals(new int[] {0, 0, 0}, (int[]) host.field("avgDx"));
	}
}
