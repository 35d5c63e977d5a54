/*
 * Follows the reward video from the options dialog: the question is answered はい, the video is
 * checked through the activity's moviePlaying, and a tap at 235,136 ends it. Flag bit 0x10 is then
 * set, with configTimes[0] about 24 hours ahead. Reopening the options shows the time left as the
 * fourth button label.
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
public class RewardTest {
	@Rule
	public Play.Server server = new Play.Server();

	@Test
	public void watchedVideoHidesAdsFor24HoursAndTheRowShowsTheTimeLeft() throws Exception {
		Play host = new Play();
		host.start();
		host.run("key SOFT_RIGHT");
		host.run("tap 276 119");
		host.run("key SOFT_LEFT");
		// The question starts on いいえ.
		host.run("key DPAD_LEFT");
		host.run("key DPAD_CENTER");
		assertTrue(host.activity.moviePlaying);
		host.run("tap 235 136");
		assertEquals(0x10, (int) host.field("flags") & 0x10);
		long left = ((long[]) host.field("configTimes"))[0] - System.currentTimeMillis();
		// The window is over 23 h and at most 24 h because the test's own steps take time after
		// the end is stored.
		assertTrue(left > 23 * 3600000L && left <= 24 * 3600000L);
		host.run("key DPAD_CENTER");
		host.run("key SOFT_RIGHT");
		assertEquals("後24時間00分", ((String[]) host.field("buttonLabels"))[3]);
	}
}
