/*
 * Checks the layout modes. configOrientation 1 asks the activity for landscape with a
 * 470-pixel-wide view, mode 2 asks for portrait with 320, and after every switch the drawn bitmap
 * must match the view's size. Play.waitFor runs Play.rotate, which carries out the orientation the
 * activity asked for, so each layout tap is followed by a one-second wait. Other tests tap the
 * landscape arrows and the button row, and check that a saved mode is applied at start.
 */
package jp.ralrerel.majan17;

import static org.junit.Assert.assertEquals;

import android.content.pm.ActivityInfo;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OrientationTest {
	@Rule
	public Play.Server server = new Play.Server();

	void assertScreenHasTheViewsShape(Play host) throws Exception {
		// The bitmap is read anew from the view on each call, so a screen image left at the old
		// orientation's size fails here.
		assertEquals(host.view.getWidth(), host.screen().getWidth());
		assertEquals(host.view.getHeight(), host.screen().getHeight());
	}

	@Test
	public void eachLayoutFitsTheViewThroughModeChangesAndTheLayoutButton() throws Exception {
		Play host = new Play();
		host.start();
		assertEquals(1, host.field("configOrientation"));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, host.activity.getRequestedOrientation());
		assertEquals(470, host.view.getWidth());
		assertEquals(true, host.field("portraitLayout"));
		assertScreenHasTheViewsShape(host);
		// The tap at 154,224 switches to mode 2, and the mode is written at once as the first int
		// of the config record.
		host.run("tap 154 224");
		host.waitFor(1000);
		assertEquals(2, host.field("configOrientation"));
		assertEquals(320, host.view.getWidth());
		assertEquals(true, host.field("showModeMessage"));
		assertScreenHasTheViewsShape(host);
		try (DataInputStream in = ConfigStore.openInput("config", 0)) {
			assertEquals(2, in.readInt());
		}
		// In portrait the layout button sits at 41,330 and switches back to mode 1.
		host.run("tap 41 330");
		host.waitFor(1000);
		assertEquals(1, host.field("configOrientation"));
		assertEquals(470, host.view.getWidth());
		assertScreenHasTheViewsShape(host);
		// The tap at 189,224 sets flag bit 0x400 and clears portraitLayout.
		host.run("tap 189 224");
		host.waitFor(1000);
		assertEquals(0x400, (int) host.field("flags") & 0x400);
		assertEquals(false, host.field("portraitLayout"));
		assertScreenHasTheViewsShape(host);
	}

	/** Taps the picture at x, y (a point of the arrow's own colour) and waits for the game. */
	void tapArrow(Play host, int x, int y) throws Exception {
		// The pixel check makes a layout change that moves the arrow fail here, instead of the tap
		// silently missing.
		assertEquals(0xffc9ced6, host.screen().getPixel(x, y));
		host.run("tap " + x + " " + y);
	}

	@Test
	public void eachLandscapeArrowAnswersWhereItsPictureIs() throws Exception {
		Play host = new Play();
		host.start();
		host.run("tap 189 224");
		host.waitFor(1000);
		// 下, then 上; 「続きから」 is skipped without a save.
		tapArrow(host, 28, 268);
		assertEquals(2, host.field("titleCursor"));
		tapArrow(host, 28, 191);
		assertEquals(0, host.field("titleCursor"));
		tapArrow(host, 28, 268);
		tapArrow(host, 28, 268);
		// Two DOWN taps from row 0 reach the help row, as the two DPAD_DOWN presses do in
		// HelpTest.
		host.run("key DPAD_CENTER");
		assertEquals(1, host.field("helpPage"));
		// 右, then 左.
		tapArrow(host, 100, 230);
		assertEquals(2, host.field("helpPage"));
		tapArrow(host, 12, 230);
		assertEquals(1, host.field("helpPage"));
	}

	@Test
	public void flipButtonAndATapBesideAButtonLeaveEveryButtonAnswering() throws Exception {
		Play host = new Play();
		host.start();
		// The tap at 224,224 sets flags to exactly 0x80, and the same button, now standing at
		// 312,224, clears it again.
		host.run("tap 224 224");
		host.waitFor(1000);
		assertEquals(0x80, (int) host.field("flags"));
		// 「ボタン反転」 now stands on the right.
		host.run("tap 312 224");
		host.waitFor(1000);
		assertEquals(0, (int) host.field("flags"));
		host.run("tap 189 224");
		host.waitFor(1000);
		// Beside 「決定」: the wide area still selects.
		host.run("tap 402 209");
		assertEquals(1, host.field("screenState"));
		host.run("key BACK");
		// After BACK, a tap at 59,144 must still reach a button, here the one that selects mode 2.
		host.run("tap 59 144");
		host.waitFor(1000);
		assertEquals(2, host.field("configOrientation"));
	}

	@Test
	public void savedModeTheDeviceAlreadyHasIsHandedToTheActivity() throws Exception {
		// ConfigStore needs the application context before start so that mode 2 can be written for
		// the activity to read when it is created.
		AppContext.appContext = RuntimeEnvironment.getApplication();
		try (DataOutputStream out = ConfigStore.openOutput("config", 0)) {
			out.writeInt(2);
		}
		Play host = new Play();
		host.start();
		assertEquals(2, host.field("configOrientation"));
		// The activity is created asking for portrait, so the view is 320 wide without any
		// rotation step.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, host.activity.getRequestedOrientation());
		assertEquals(320, host.view.getWidth());
		assertEquals(false, host.field("initialLayout"));
	}
}
