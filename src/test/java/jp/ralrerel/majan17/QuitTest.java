/*
 * Checks the quit question that BACK opens on the title, during which altLayout is true. RIGHT
 * then CENTER, or a tap at 272,117, answers no and keeps the title. CENTER alone answers yes,
 * moving to state -4 and finishing the activity. The second test also toggles sleepSetting with
 * POUND in the options dialog.
 */
package jp.ralrerel.majan17;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QuitTest {
	@Rule
	public Play.Server server = new Play.Server();

	@Test
	public void backAsksBeforeQuittingAndOnlyYesFinishes() throws Exception {
		Play host = new Play();
		host.start();
		host.run("key BACK");
		assertTrue((Boolean) host.field("altLayout"));
		host.run("key DPAD_RIGHT");
		host.run("key DPAD_CENTER");
		assertEquals(0, host.field("screenState"));
		assertFalse(host.activity.isFinishing());
		host.run("key BACK");
		// With no move the answer is yes, which is why RIGHT was needed for no.
		host.run("key DPAD_CENTER");
		assertEquals(-4, host.field("screenState"));
		assertTrue(host.activity.isFinishing());
	}

	@Test
	public void touchedNoButtonKeepsTheGameAndPoundTogglesSleepInTheOptions() throws Exception {
		Play host = new Play();
		host.start();
		host.run("key BACK");
		host.run("tap 272 117");
		assertEquals(false, host.field("altLayout"));
		assertEquals(0, host.field("screenState"));
		host.run("key SOFT_RIGHT");
		host.run("key POUND");
		assertEquals(1, host.field("sleepSetting"));
		// The first button label follows the setting: with sleepSetting 1 it reads しない.
		assertEquals("しない", ((String[]) host.field("buttonLabels"))[0]);
	}
}
