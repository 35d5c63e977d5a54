package jp.ralrerel.majan17;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

	@Test
	public void layoutButtonGivesTheLandscapeLayoutAndTheModeButtonTurnsToPortrait() throws Exception {
		Play host = new Play();
		host.start();
		assertEquals(1, host.field("gameMode"));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, host.activity.getRequestedOrientation());
		assertEquals(470, host.view.getWidth());
		host.run("tap 100 335");
		host.waitFor(1000);
		assertEquals(0x400, (int) host.field("flags") & 0x400);
		assertEquals(false, host.field("dialogOpen"));
		assertTrue(host.screen().getWidth() > host.screen().getHeight());
		host.run("tap 60 140");
		host.waitFor(1000);
		assertEquals(2, host.field("gameMode"));
		assertEquals(320, host.view.getWidth());
		assertEquals(true, host.field("showModeMessage"));
		try (DataInputStream in = ConfigStore.openInput("config", 0)) {
			assertEquals(2, in.readInt());
		}
	}

	@Test
	public void savedModeTheDeviceAlreadyHasIsHandedToTheActivity() throws Exception {
		AppContext.appContext = RuntimeEnvironment.getApplication();
		try (DataOutputStream out = ConfigStore.openOutput("config", 0)) {
			out.writeInt(2);
		}
		Play host = new Play();
		host.start();
		assertEquals(2, host.field("gameMode"));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, host.activity.getRequestedOrientation());
		assertEquals(320, host.view.getWidth());
		assertEquals(false, host.field("initialLayout"));
	}
}
