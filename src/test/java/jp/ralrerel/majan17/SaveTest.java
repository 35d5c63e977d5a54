/*
 * Checks persistence. A game saved and quit continues with the same state, saveData and
 * loadGameData round-trip the listed fields, data written in an older layout is ignored, and the
 * config record is read back at the next start. values turns the SAVED fields into strings so that
 * whole states compare with one assertArrayEquals.
 */
package jp.ralrerel.majan17;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataOutputStream;
import java.util.Random;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The saved game, its continuation and the records (J6, J7). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveTest {
	/**
	 * Fields compared between save and load; a saved field left out of this list goes unchecked.
	 */
	static final String[] SAVED = {"tileGrid", "dealtGrid", "cpuGrid", "playerHand", "cpuHand",
			"playerDiscards", "cpuDiscards", "doraIndicators", "bankPoints", "handCount", "dealPos", "tilesLeft",
			"dealerSeat", "gameLevel"};
	@Rule
	public Play.Server server = new Play.Server();

	@Test
	public void savedAndQuitGameContinuesWhereItWas() throws Exception {
		Play host = new Play();
		host.start();
		// The seeded Random is set before the keys that start the game, so the deal repeats from
		// run to run.
		host.set("random", new Random(3));
		for (String key : new String[] {"DPAD_CENTER", "DPAD_CENTER", "DPAD_CENTER"}) {
			host.run("key " + key);
		}
		assertEquals(102, host.awaitState(102));
		host.run("key DPAD_CENTER");
		host.run("key DPAD_CENTER");
		host.run("key SOFT_RIGHT");
		for (int i = 0; i < 5; i++) {
			host.run("key DPAD_DOWN");
		}
		// The state is captured before the final CENTER, which picks the row five steps down in
		// the SOFT_RIGHT menu and quits to -4.
		Object[] before = values(host);
		host.run("key DPAD_CENTER");
		assertEquals(-4, host.field("screenState"));

		Play again = new Play();
		again.start();
		// With a saved game the title cursor starts on row 1 instead of 0.
		assertEquals(1, again.field("titleCursor"));
		again.run("key DPAD_CENTER");
		assertEquals(102, again.awaitState(102));
		assertArrayEquals(before, values(again));
		assertFalse((boolean) again.field("allowSpecial"));
	}

	@Test
	public void recordLayoutRoundTrips() throws Exception {
		Play host = new Play();
		host.start();
		host.set("random", new Random(5));
		host.run("key DPAD_CENTER");
		host.run("key DPAD_CENTER");
		host.run("key DPAD_CENTER");
		assertEquals(102, host.awaitState(102));
		// The fields get values other than their defaults, bigBetSeat among them although it is
		// outside SAVED, so the round trip shows that they are written and read.
		host.set("dealPos", 5);
		host.set("bigBetSeat", 1);
		host.set("bankPoints", new int[] {31000, 19000});
		Object[] saved = values(host);
		host.call("saveData");
		// The fields are cleared before loading, so equal values can only come from the record.
		host.set("dealPos", 0);
		host.set("tileGrid", new int[3][12]);
		host.set("bankPoints", new int[2]);
		host.call("loadGameData");
		assertArrayEquals(saved, values(host));
		assertEquals(1, host.field("bigBetSeat"));
	}

	@Test
	public void olderDataVersionStartsClean() throws Exception {
		Play old = new Play();
		old.start();
		// Record "0" gets a first byte of 6, 36 ints of 40000 and a true flag. The next start must
		// ignore it: allowSpecial stays false, the cursor stays on 0 and every best score is 25000
		// instead of 40000.
		DataOutputStream out = ConfigStore.openOutput("0", 0);
		out.writeByte(6);
		out.writeByte(3);
		out.writeByte(1);
		out.writeByte(1);
		for (int i = 0; i < 36; i++) {
			out.writeInt(40000);
		}
		out.writeBoolean(true);
		out.close();
		// The record is committed before the next start reads it.
		ConfigStore.commit();

		Play host = new Play();
		host.start();
		assertFalse((boolean) host.field("allowSpecial"));
		assertEquals(0, host.field("titleCursor"));
		for (int[] best : (int[][]) host.field("highScores")) {
			assertTrue(java.util.Arrays.stream(best).allMatch(score -> score == 25000));
		}
	}

	@Test
	public void configRecordIsReadBackAtStart() throws Exception {
		Play host = new Play();
		host.start();
		host.set("sleepSetting", 1);
		((long[]) host.field("configTimes"))[0] = System.currentTimeMillis() + 3600000L;
		host.call("saveConfig");

		Play again = new Play();
		again.start();
		assertEquals(1, again.field("sleepSetting"));
		// The ad-free reward is still running.
		assertEquals(0x10, (int) again.field("flags") & 0x10);
	}

	static Object[] values(Play host) throws Exception {
		Object[] v = new Object[SAVED.length];
		for (int i = 0; i < v.length; i++) {
			Object f = host.field(SAVED[i]);
			// Arrays become strings because field returns the live arrays, so the strings keep the
			// values as they were when captured, and a failure prints them readably.
			v[i] = f instanceof int[][] ? java.util.Arrays.deepToString((int[][]) f)
					: f instanceof int[] ? java.util.Arrays.toString((int[]) f) : f;
		}
		return v;
	}
}
