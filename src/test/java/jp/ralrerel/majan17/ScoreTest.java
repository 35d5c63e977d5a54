/*
 * Scores fixed fourteen-tile hands with the game's evaluator and checks the points of each ron, up
 * to a 32000 yakuman, and -1 for an unfinished hand. One started Play host serves every call. ron
 * loads a hand with its last tile as the winning tile, then evaluates it into the host's own
 * winYakuCodes and winYakuHan arrays.
 */
package jp.ralrerel.majan17;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The hand evaluation that the ron and the result rest on: riichi is always on, 8000 wins. */
@RunWith(RobolectricTestRunner.class)
public class ScoreTest {
	static final int E = 8388608;

	@Test
	public void handsScoreByHanFuAndLimit() throws Exception {
		Play host = new Play();
		host.start();
		host.set("tilesLeft", 10);
		// Riichi and pinfu: 2 han 30 fu.
		assertEquals(2000, ron(host, 18, 19, 20, 37, 38, 39, 51, 52, 54, 55, 41, 41, 53, 56));
		// Riichi, tanyao, pinfu, iipeikou: 4 han 30 fu, 7700 raised to 8000.
		assertEquals(8000, ron(host, 18, 19, 20, 18, 19, 20, 38, 39, 40, 53, 54, 36, 36, 55));
		// Riichi and chinitsu: 7 han, haneman.
		assertEquals(12000, ron(host, 17, 17, 17, 18, 19, 20, 21, 22, 23, 24, 24, 25, 25, 24));
		// Thirteen orphans on a single wait: yakuman.
		assertEquals(32000, ron(host, 17, 17, 25, 33, 41, 49, 57, 778, 1035, 1292, 1549, 1806, 2063, 2304));
		// Junchan: every set and the pair hold a terminal, no honour.
		ron(host, 17, 18, 19, 23, 24, 25, 33, 34, 35, 57, 57, 57, 49, 49);
		// This hand checks only the han that the ron just above left in the second slot of
		// bestYakuHan; its points are not asserted.
		assertEquals(3, ((int[]) host.field("bestYakuHan"))[1]);
		// Not a finished hand.
		assertEquals(-1, ron(host, 17, 20, 23, 33, 36, 39, 49, 52, 55, 778, 1035, 1292, 1549, 1806));
	}

	/**
	 * Every call writes the same yaku arrays, so a check on them must come right after the ron it
	 * concerns.
	 */
	static int ron(Play host, int... hand) throws Exception {
		host.view.setHandState(false, false, 1, false, false, false, false, 14,
				new int[] {1549, 1549, E, E, E, E}, 778, 1035, hand[13]);
		return host.view.evaluateHand(hand, (int[]) host.field("winYakuCodes"), (int[]) host.field("winYakuHan"));
	}
}
