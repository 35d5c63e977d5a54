/*
 * Plays matches through Play with key and tap commands after a seeded new game, then checks the
 * game's fields by name: wall counts, moves between grid and hand, discards, ron payouts and
 * redeals. toDiscardPhase rigs the hand, both grids, the dora indicators and the CPU's hand, so
 * each test sets exactly which tile each side throws. The ron tests use TENPAI, whose waits the
 * wait-check test finds to be 52 and 55.
 */
package jp.ralrerel.majan17;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Random;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** A match against the CPU, played through the activity with keys (J3-J5). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameTest {
	/**
	 * E fills unused slots: the fourteenth entry of each 13-tile hand and the grid cells that
	 * toDiscardPhase leaves empty; the deal count skips it.
	 */
	static final int E = 8388608, CHUN = 2304, NORTH = 1549;
	// Riichi, tanyao, pinfu and iipeikou waiting on 4s/7s: 30 fu 4 han.
	static final int[] TENPAI = {18, 19, 20, 18, 19, 20, 38, 39, 40, 36, 36, 53, 54, E};
	Play host = new Play();
	@Rule
	public Play.Server server = new Play.Server();

	@Before
	public void newGame() throws Exception {
		host.start();
		// Seeded right after start, so the deal that follows is the same on every run.
		host.set("random", new Random(7));
		host.run("key DPAD_CENTER");
		host.run("key DPAD_DOWN");
		host.run("key DPAD_CENTER");
		host.run("key DPAD_CENTER");
		assertEquals(102, host.awaitState(102));
	}

	@Test
	public void newGameDealsBothGridsFromTheWall() throws Exception {
		assertEquals(1, host.field("gameLevel"));
		assertArrayEquals(new int[] {25000, 25000}, (int[]) host.field("bankPoints"));
		assertEquals(0, host.field("dealPos"));
		int[] drawn = (int[]) host.field("drawnCounts");
		int[] seen = new int[34];
		for (String grid : new String[] {"tileGrid", "cpuGrid"}) {
			for (int[] row : (int[][]) host.field(grid)) {
				for (int tile : row) {
					if (tile != E) {
						seen[tileIndex(tile)]++;
					}
				}
			}
		}
		int[] dora = (int[]) host.field("doraIndicators");
		seen[tileIndex(dora[0])]++;
		seen[tileIndex(dora[1])]++;
		assertArrayEquals(drawn, seen);
		// 70 draws: the tiles counted in both grids plus the two dora indicators.
		assertEquals(70, Arrays.stream(drawn).sum());
		assertTrue(Arrays.stream(drawn).allMatch(n -> n <= 4));
	}

	@Test
	public void wallHoldsFourOfEachOf34Kinds() throws Exception {
		// Zeroing the counts gives back the tiles the deal took, so 136 draws (34 kinds times 4)
		// empty the whole wall and each kind comes out exactly 4 times.
		host.set("drawnCounts", new int[34]);
		int[] count = new int[34];
		for (int i = 0; i < 136; i++) {
			count[tileIndex(host.call("drawRandomTile"))]++;
		}
		int[] four = new int[34];
		Arrays.fill(four, 4);
		assertArrayEquals(four, count);
	}

	@Test
	public void tappedTileGoesToTheHandAndTappedHandTileGoesBack() throws Exception {
		int tile = ((int[][]) host.field("tileGrid"))[0][4];
		// The two tap points hit grid cell [0][4] and then hand slot 0, as the assertions show.
		host.run("tap 214 110");
		assertEquals(tile, ((int[]) host.field("playerHand"))[0]);
		assertEquals(E, ((int[][]) host.field("tileGrid"))[0][4]);
		host.run("tap 145 194");
		assertEquals(0, host.field("handCount"));
		assertEquals(tile, ((int[][]) host.field("tileGrid"))[0][4]);
	}

	@Test
	public void buildConfirmAndDiscardAgainstTheCpu() throws Exception {
		// Twelve centre presses, then down and centre, leave 13 tiles in the hand.
		for (int i = 0; i < 12; i++) {
			host.run("key DPAD_CENTER");
		}
		host.run("key DPAD_DOWN");
		host.run("key DPAD_CENTER");
		assertEquals(13, host.field("handCount"));
		host.run("key SOFT_LEFT");
		// SOFT_LEFT asks for confirmation (state 105); DPAD_LEFT and centre answer it and reach
		// the discard phase, 103, as in toDiscardPhase.
		assertEquals(105, host.field("screenState"));
		host.run("key DPAD_LEFT");
		host.run("key DPAD_CENTER");
		assertEquals(103, host.awaitState(103));
		host.run("key DPAD_CENTER");
		host.waitFor(1500);
		assertEquals(1, host.field("playerDiscardCount"));
		assertEquals(1, host.field("discardIndex"));
		// Two fewer than the 34 a new round starts with, as the redeal test shows.
		assertEquals(32, host.field("tilesLeft"));
	}

	@Test
	public void ronInABigBetPaysDoubleAndTheLastRoundEndsTheMatchInTheRecords() throws Exception {
		// These five keys return to state 102 with the big bet set, which the doubled payout below
		// bears out.
		host.run("key SOFT_RIGHT");
		host.run("key DPAD_DOWN");
		host.run("key DPAD_CENTER");
		host.run("key DPAD_LEFT");
		host.run("key DPAD_CENTER");
		assertEquals(102, host.awaitState(102));
		// The CPU's grid is all 55, one of TENPAI's waits, so its discard can be ronned.
		toDiscardPhase(TENPAI, CHUN, 55);
		// Makes this the last round, so after the payout the match ends at state 5 and the score
		// enters highScores.
		host.set("dealPos", 7);
		host.run("key DPAD_CENTER");
		assertEquals(104, host.awaitState(104));
		host.run("key DPAD_CENTER");
		assertEquals(108, host.awaitState(108));
		assertEquals(0, host.field("winnerSeat"));
		assertEquals(8000, host.field("winScore"));
		host.run("key DPAD_CENTER");
		host.run("key DPAD_CENTER");
		assertEquals(109, host.awaitState(109));
		// 25000 plus and minus twice the 8000 winScore: 41000 and 9000.
		assertArrayEquals(new int[] {41000, 9000}, (int[]) host.field("bankPoints"));
		host.run("key DPAD_CENTER");
		assertEquals(5, host.awaitState(5));
		assertEquals(41000, ((int[][]) host.field("highScores"))[1][0]);
	}

	@Test
	public void cpuRonsYourDiscardThenDealsTheNextRound() throws Exception {
		toDiscardPhase(new int[] {17, 20, 23, 33, 36, 39, 49, 52, 55, 778, 1035, 1292, 1549, E}, 55, 51);
		// Set after toDiscardPhase's own CPU hand, so the CPU now waits on 55, the tile filling
		// the player's grid.
		host.set("cpuHand", TENPAI.clone());
		host.run("key DPAD_CENTER");
		assertEquals(108, host.awaitState(108));
		assertEquals(1, host.field("winnerSeat"));
		for (int i = 0; i < 3; i++) {
			host.run("key DPAD_CENTER");
		}
		assertEquals(102, host.awaitState(102));
		// Exactly 8000 moves from the player to the CPU, and dealPos goes on to the next round.
		assertArrayEquals(new int[] {17000, 33000}, (int[]) host.field("bankPoints"));
		assertEquals(1, host.field("dealPos"));
	}

	@Test
	public void cpuLetsAHandUnderAManganPassAndIsFuriten() throws Exception {
		toDiscardPhase(new int[] {17, 20, 23, 33, 36, 39, 49, 52, 55, 778, 1035, 1292, 1549, E}, 56, 51);
		// Riichi and pinfu waiting on 5s/8s: 2000.
		host.set("cpuHand", new int[] {18, 19, 20, 37, 38, 39, 51, 52, 53, 54, 55, 41, 41, E});
		host.run("key DPAD_CENTER");
		// After 1.5 s the state is still 103: the CPU let the 56 pass, no win screen came, and its
		// furiten flag is set.
		host.waitFor(1500);
		assertEquals(103, host.field("screenState"));
		assertTrue(((boolean[]) host.field("furitenFlags"))[1]);
		assertEquals(1, host.field("discardIndex"));
	}

	@Test
	public void waitCheckShowsTheWaitsAndStarReturnsAllTiles() throws Exception {
		host.set("playerHand", TENPAI.clone());
		host.set("handCount", 13);
		// Key 1 starts the wait check on the 13-tile hand; centre returns to 102.
		host.run("key 1");
		assertEquals(2, host.field("candidateCount"));
		assertEquals(52, ((int[]) host.field("candidateTiles"))[0]);
		assertEquals(55, ((int[]) host.field("candidateTiles"))[1]);
		host.run("key DPAD_CENTER");
		assertEquals(102, host.field("screenState"));
		host.run("key STAR");
		assertEquals(0, host.field("handCount"));
		// STAR sends every hand tile back to its cell, so the grid equals the dealt one again.
		assertArrayEquals((int[][]) host.field("dealtGrid"), (int[][]) host.field("tileGrid"));
	}

	@Test
	public void lastDiscardWithoutRonDealsTheRoundAgain() throws Exception {
		toDiscardPhase(new int[] {17, 20, 23, 33, 36, 39, 49, 52, 55, 778, 1035, 1292, 1549, E}, CHUN, CHUN);
		// One exchange costs 2 tiles (34 to 32 in buildConfirmAndDiscardAgainstTheCpu), so this
		// discard and its reply end the wall.
		host.set("tilesLeft", 2);
		host.set("bigBetSeat", 0);
		((boolean[]) host.field("bigBetAvailable"))[0] = false;
		host.run("key DPAD_CENTER");
		assertEquals(107, host.awaitState(107));
		for (int i = 0; i < 3; i++) {
			host.run("key DPAD_CENTER");
		}
		assertEquals(102, host.awaitState(102));
		// The round is dealt again with no change of dealPos, and the wall is back to 34.
		assertEquals(0, host.field("dealPos"));
		assertEquals(34, host.field("tilesLeft"));
		assertTrue(((boolean[]) host.field("bigBetAvailable"))[0]);
	}

	/**
	 * Gives you the 13-tile hand, fills your grid with mine and the CPU's with its, 21 tiles each,
	 * makes the CPU's hand one that waits on nothing you throw, and confirms into the discard phase.
	 */
	void toDiscardPhase(int[] hand, int mine, int its) throws Exception {
		host.set("playerHand", hand.clone());
		host.set("handCount", 13);
		// 36 cells in rows of 12 (i / 12, i % 12): the first 21 get the given tile, the other 15
		// E.
		for (int i = 0; i < 36; i++) {
			((int[][]) host.field("tileGrid"))[i / 12][i % 12] = i < 21 ? mine : E;
			((int[][]) host.field("cpuGrid"))[i / 12][i % 12] = i < 21 ? its : E;
		}
		host.set("doraIndicators", new int[] {NORTH, NORTH, E, E, E, E});
		host.run("key SOFT_LEFT");
		// When the other answer is selected, DPAD_LEFT moves the choice before centre confirms.
		if (!(boolean) host.field("answerYes")) {
			host.run("key DPAD_LEFT");
		}
		host.run("key DPAD_CENTER");
		assertEquals(103, host.awaitState(103));
		// Set only after state 103 is reached, so this is the hand the CPU holds during the
		// discard phase.
		host.set("cpuHand", new int[] {17, 21, 25, 33, 37, 41, 49, 53, 57, 778, 1035, 1292, 1806, E});
	}

	int tileIndex(Object code) throws Exception {
		return (int) host.call("tileIndex", code);
	}
}
