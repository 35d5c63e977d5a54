/*
 * Checks the option screens, each verified in the view's fields and in what ConfigStore holds
 * afterwards. The volume screen is reached from the title's last row, and the menu dialog is
 * opened by SOFT_RIGHT.
 */
package jp.ralrerel.majan17;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OptionsTest {
	@Rule
	public Play.Server server = new Play.Server();

	@Test
	public void volumeScreenStepsTheValueAndSavesItOnLeaving() throws Exception {
		Play host = new Play();
		host.start();
		host.run("key DPAD_UP");
		host.run("key DPAD_CENTER");
		assertEquals(13, host.field("screenState"));
		host.run("key DPAD_LEFT");
		assertEquals(2, host.field("bgmVolume"));
		// The tap at 276,95 acts on the value like a key, raising it from 2 to 3.
		host.run("tap 276 95");
		assertEquals(3, host.field("bgmVolume"));
		host.run("key DPAD_RIGHT");
		host.run("key DPAD_RIGHT");
		host.run("key DPAD_RIGHT");
		assertEquals(0, host.field("bgmVolume"));
		host.run("key SOFT_RIGHT");
		assertEquals(0, host.field("screenState"));
		// Leaving writes the volume, and openInput("0", 152) must give back the saved 0 as its
		// first int.
		try (DataInputStream in = ConfigStore.openInput("0", 152)) {
			assertEquals(0, in.readInt());
		}
	}

	@Test
	public void menuSoftKeyOpensTheDialogWhoseRowsActAndOkSavesThem() throws Exception {
		Play host = new Play();
		host.start();
		host.run("key SOFT_RIGHT");
		assertTrue((Boolean) host.field("altLayout"));
		// The taps on rows at y 51 and y 73 change settings in the dialog, and SOFT_LEFT is the OK
		// that closes it and writes the config record.
		host.run("tap 276 51");
		host.run("tap 276 73");
		assertEquals(1, host.field("sleepSetting"));
		host.run("key SOFT_LEFT");
		assertEquals(false, host.field("altLayout"));
		// The first int is the orientation mode, as OrientationTest reads it; the second carries
		// bit 0x1000 and the third holds sleepSetting.
		try (DataInputStream in = ConfigStore.openInput("config", 0)) {
			in.readInt();
			assertEquals(0x1000, in.readInt() & 0x1000);
			assertEquals(1, in.readInt());
		}
	}
}
