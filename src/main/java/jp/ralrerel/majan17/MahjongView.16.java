package jp.ralrerel.majan17;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * SurfaceView that runs the game loop and takes key and touch input. It also holds the CPU's hand
 * evaluation and discard logic.
 */
class MahjongView extends SurfaceView implements SurfaceHolder.Callback, Runnable {

	static Context appContext;
	public static Renderer sharedRenderer;
	private boolean isInit;
	private boolean soundEnabled;
	private boolean rongP;
	private boolean ready;
	private int level;
	private boolean isCount;
	private int usrSel;
	private int phase;
	private boolean display;
	private boolean loaded;
	private int step;
	private boolean needPromptClose;
	private boolean started;
	private int draw_value_deja;
	private boolean finished;
	private int adInterCnt;
	private int town;
	private long andInterTimePrev;
	private int callCounts;
	private int bou;
	private boolean busy;
	private int preFlag2;
	private boolean matchFound;
	private int currentKeyStates;
	private boolean backPressed;
	private long startTime;
	private boolean altMatchFound;
	private boolean hasFlipped;
	SoundPlayer board;
	private int blinkCounter;
	private boolean isDealer;
	private int menuSel;
	private boolean lockInput;
	private int clickPosY;
	private boolean changed;
	private Sprite overlaySprite;
	private boolean doubleRiichi;
	private long keyDownTime;
	private int round;
	private Renderer renderer;
	private int turn;
	public int flags;
	private Majan17 activity;
	private Sprite baseSprite;
	private volatile boolean running;
	private int frame;
	private int areaX;
	private int colorCnt;
	private int areaY;
	private float mLayout;
	private boolean isInf;
	private int areaWidth;
	private float mMenuItemsTextHeight;
	private boolean exitRequested;
	private int animCnt;
	private int areaHeight;
	private int messageType3;
	private boolean isLand;
	private boolean autoClose;
	private boolean visible;
	private int repeatCount;
	private boolean layoutNarrow;
	private boolean renewRequested;
	private boolean prepared;
	private int index;
	private int adCount;
	private int winValue;
	private boolean scoLevel;
	private boolean active;
	private boolean locked;
	private Sprite bufferSprite;
	private String dialogstr;
	private boolean layoutWide;
	private int position;
	private int messageIndex;
	private boolean layoutFixed;
	private boolean resumeAuto;
	private boolean padActive;
	private String message;
	private boolean layoutPortrait;
	private boolean isPrevFire;
	private boolean padBackHeld;
	private int offsetY;
	private boolean dirty;
	private int total;
	private int maxScore;
	private int[] tiles;
	private int minScore;
	private long lastTime;
	private int cursor;
	private int maxYakuCount;
	private int cdCount;
	private int minYakuCount;
	private int pairTile;
	private int bestTile;
	private boolean pending;
	private int optionCount;
	private int candidateCount;
	private int usedMask;
	private boolean selected;
	private int setCount;
	private boolean itil;
	private boolean shown;
	private int bestScore;
	private boolean stopped;
	private boolean autoMode;
	private int yakuCount;
	private boolean helpPending;
	private boolean paused;
	private int dc;
	private int limit;
	private Sprite panelSprite;
	private int[] digout = new int[4];
	private int[] handOptions = new int[6];
	private int[] resultTiles = new int[14];
	private int[] resultIds = new int[14];
	private int state = -10341;
	private int[] openMelds;
	private int[] hand;
	private int[] ow;
	private int[] ih;
	private int[] candidateTiles;
	private int[] candidateValues;
	private boolean[] keyStates;
	private int[] table;
	private int[] list;
	private boolean[] keyDownStates;
	private boolean[] keyUpStates;
	private long[] keyUpTime;
	private boolean[] touching;
	private int[] counts;
	private int[] touchPosX;
	private int[] touchPosY;
	private int[] marks;
	private int[] slots;
	private int[] levels;
	private int[] params;
	private boolean[] flagsTable;
	private int[] offsets;
	private String[] labels;
	private String[] captions;
	private int[] sizes;
	private int[] history;
	private int[] entries;
	private int[] stack;
	private int[] queue;
	private int[] callCnt;
	private String[] links;

	// Rates how good it is to keep the given tile; the CPU discards the lowest rated one
	private int evaluateTile(int addr) {

		hand[13] = addr;
		setHandState(false, false, 1, colorCnt >= 32, false, false, false, 14, openMelds, getRoundScore(), getPanelY(1), addr);

		int score;
		if (evaluateHand(hand, ow, ih) != -1) {
			score = -6400;
		} else {
			score = 0;
		}
		// Slot 13 is set back to the same value setHandState uses for unset option slots, whatever
		// it held before the call.
		hand[13] = 8388608;
		if (countTsumoTiles(addr) > 0) {
			score += 9600;
		}

		// Randomness of behavior
		int sel = usrSel;
		if (sel != 0) {
			if (sel == 1) score += randomInt(1000);
		} else {
			score = randomInt(1000);
		}

		if (nextTileCode(openMelds[0]) == addr) score -= 800;
		if (getPanelY(0) == addr) score -= 500;
		if (getRoundScore() == addr || 1806 == addr || 2063 == addr || 2304 == addr) score -= 300;

		if ((addr & 0xF00) != 0) {
			// In case the tile is an honor
			switch (countTileOnBoard(addr)) {
			case 1:
				score -= callCnt[0] * 100 + 800 + callCnt[1] * 20;
				break;
			case 2:
				score += 300 - callCnt[0] * 50 + callCnt[1] * 10;
				break;
			case 3:
				score += 1600;
				break;
			case 4:
				score += 2400;
				break;
			default:
				break;
			}
		} else {
			int number = addr & 0xF;
			switch (number) {
			case 1:
			case 2:
			case 3:
				// The low nibble is the number, so ±3 stays inside the suit. For example 2 checks
				// 5, and 5 checks 2 and 8.
				if (isHeld(addr + 3)) {
					// The cap of 2 on callCnt[4] limits the deduction to 1000, so the bonus can go
					// negative. For example callCnt[2] = 10 and callCnt[4] = 3 gives 600 - 1000 =
					// -400.
					score += (500 + callCnt[2] * 10) - Math.min(callCnt[4], 2) * 500;
				}
				break;
			case 4:
			case 5:
			case 6:
				if (isHeld(addr + 3) && isHeld(addr - 3)) {
					score += (500 + callCnt[2] * 10) - Math.min(callCnt[4], 2) * 500;
				}
				if (testTileWin(addr + 3)) {
					score += 300;
				}
				if (testTileWin(addr - 3)) {
					score += 300;
				}
				break;
			case 7:
			case 8:
			case 9:
				if (isHeld(addr - 3)) {
					score += (500 + callCnt[2] * 10) - Math.min(callCnt[4], 2) * 500;
				}
				break;
			default:
				break;
			}
			if (number == 1 || number == 9) {
				score += 100 - callCnt[3] * 20;
			}

			if (colorCnt < 17) {
				score += countMeld(addr + 2) * 10 + countMeld(addr + 1) * 20 + countMeld(addr - 1)
						* 20 + countMeld(addr - 2) * 10 + countVisibleTiles(addr) * 50;
			}

			if (canFormSequenceByV(addr, 0)) {
				score += 1200;
			} else if (canFormSequenceByV(addr, 1)) {
				score += 600;
			} else if (canFormSequenceByV(addr, 1)) {
				score += 200;
			} else {
				int penalty;
				switch (countTileOnBoard(addr)) {
				case 1:
					penalty = countRemainingTiles(addr) * 25 + 100;
					break;
				case 2:
					penalty = countRemainingTiles(addr) * 50 + 200;
					break;
				case 3:
					penalty = countRemainingTiles(addr) * 100 + 400;
					break;
				case 4:
					penalty = countRemainingTiles(addr) * 200 + 800;
					break;
				default:
					return score;
				}
				score -= penalty;
			}
		}

		return score;
	}

	private int mapKey(int code) {
		// In state -4 only, codes 7 and 20 are remapped to 1 and 6.
		if (state == -4) {
			if (code == 7) { return 1; }
			if (code == 20) { return 6; }
		}
		return passThrough(code);
	}

	private void updateTick() {

		updateInputs();

		if (doubleRiichi) { return; }

		// Close after 8 seconds on screen
		if (changed && (System.currentTimeMillis() - startTime) >= 8000L) {
			changed = false;
			doubleRiichi = true;
			renewRequested = true;
		}

		int current = state;
		if (current == -10399 || current == 0) {
			if (touching[0] && changed) {
				int x = touchPosX[0];
				int y = touchPosY[0];
				if (isInside(areaX, areaX + areaWidth, areaY, areaY + areaHeight, x, y)) {
					openUrl(links[clickPosY + 1]);
				}
			}

			if ((state == -10399 || autoClose) && (layoutWide || layoutFixed || offsetY <= 82)) {
				changed = false;
				doubleRiichi = true;
				renewRequested = true;
			}
		}

	}

	// Waits until all keys are released, then for a key press or until the timeout (ms) runs out; -1 waits forever
	private void waitTurns(int i_turns) {

		prepared = true;
		// One poll per 15 ms, so for example 3000 gives 200 polls, about 3 s.
		int rnd = i_turns / 15;

		// The first loop waits for every key to be released, so a key still held from earlier is
		// not taken as the answer.
		clearPressed(0);
		while (pollInputState() != 0) {
			sleepAndRefresh(15);
		}

		while (pollInputState() == 0) {
			sleepAndRefresh(15);
			if (i_turns != -1 && --rnd == 0) break;
		}

		resetTurnState();
		clearPressed(0);
		clearReleased(0);
		resetInput();

		prepared = false;
	}

	public void pressKey(int touchCode) {
		int code = mapKey(touchCode);

		// The timer is reset even when the key maps to nothing.
		keyDownTime = 0L;

		if (code == -1) return;
		// code must be below 32 to fit the bit mask, and within the keyDownStates array.
		currentKeyStates |= (1 << code);
		keyDownStates[code] = true;
	}

	public void releaseKey(int touchCode) {
		int code = mapKey(touchCode);
		if (code == -1) return;
		currentKeyStates &= ~(1 << code);
		keyUpStates[code] = true;
	}

	public void setGame(Majan17 majan) {

		activity = majan;

	}

	public void tapKey(int touchCode) {
		pressKey(touchCode);
		holdKey(touchCode);
	}

	public void holdKey(int touchCode) {

		int code = mapKey(touchCode);

		// Records a time 100 ms ahead for this code, so a tap is a press plus a scheduled release.
		keyUpTime[code] = System.currentTimeMillis() + 100L;

	}

	public void setOrientation(int orientation, int width, int height) {

		Log.i("MyTrace", "orient = " + orientation + " width = " + width + " height = " + height);

		// orientation 1 : portrait, otherwise landscape
		boolean landscape = orientation != 1;
		isLand = landscape;

		// scoLevel takes priority: when it is set, layoutWide and layoutPortrait are false. For
		// example landscape with only 0x100 gives layoutWide and layoutPortrait true and
		// layoutNarrow false. layoutFixed is read as it stands at call time.
		scoLevel = landscape && (flags & 0x200) != 0;
		layoutWide = !scoLevel && landscape && (flags & 0x100) != 0;
		layoutNarrow = landscape && !layoutWide && (flags & 0x80) != 0;
		layoutPortrait = !scoLevel && (orientation == 1 || layoutWide
				|| landscape && !layoutWide && !layoutFixed && (flags & 0x400) == 0);

		mLayout = width;
		mMenuItemsTextHeight = height;
	}

	public int evaluateHand(int[] sl, int[] hole, int[] hanId) {
		int[] addr = new int[14];
		// Copies into a fresh array because computeShanten sorts in place and keeps the array in
		// tiles, so the caller's hand stays untouched.
		maskTiles(sl, addr);

		matchFound = false;
		altMatchFound = false;

		return computeShanten(addr, hole, hanId);
	}

	public int computeShanten(int[] addr, int[] hole, int[] hid) {

		sortTiles(addr);

		usedMask = 0;
		tiles = addr;
		bestScore = -1;
		setCount = 0;

		// Collect the melds already fixed in the hand (marked in bits 0xF000)
		for (int zz1 = 0; zz1 < 14; zz1++) {
			int tile = tiles[zz1];
			if ((tile & 0xF000) != 0) {
				int next = zz1 + 1;
				// A fixed meld takes three slots from zz1. Kind 65536 is stored when the first two
				// match in the low 16 bits, otherwise 131072. Setting zz1 to next + 1 plus the
				// loop's ++ resumes after the third slot. digout holds at most four such melds.
				int kind = (tile & 0xFFFF) == (tiles[next] & 0xFFFF) ? 65536 : 131072;
				digout[setCount] = kind | tile;
				int mask = 1 << zz1 | usedMask;
				zz1 = next + 1;
				usedMask = mask | 1 << next | 1 << zz1;
				setCount++;
			}
		}

		// Try every pair as the head and search the melds of the rest
		for (int zz1 = 0; zz1 < 13; zz1++) {
			int tile = tiles[zz1];
			// Relies on the ascending sort placing the fixed-meld tiles after the free ones, so
			// the pair search stops at the first of them.
			if ((tile & 0xF000) != 0) break;

			int next = zz1 + 1;
			if (tile == tiles[next]) {
				int bit = 1 << zz1;
				int nextBit = 1 << next;
				usedMask = usedMask | bit | nextBit;
				pairTile = tile;
				searchMelds();
				usedMask = usedMask & ~bit & ~nextBit;

				// Skip the other copies of the same tile
				while (zz1 < 13) {
					int following = zz1 + 1;
					if (tiles[zz1] != tiles[following]) break;
					zz1 = following;
				}
			}
		}

		if (isInit) {
			if (bestScore == -1) checkSevenPairs();
			if (bestScore == -1) checkThirteenOrphans();
		}

		for (int x1 = 0; x1 < 14; x1++) {
			hole[x1] = resultTiles[x1];
			hid[x1] = resultIds[x1];
		}

		// 7700 with four yaku is raised to 8000, the same as in findDiscards.
		if (bestScore == 7700 && yakuCount == 4) bestScore = 8000;

		return bestScore;
	}

	public void setHandState(boolean i_turns, boolean i_isLand, int i_passState, boolean i_isCount, boolean i_display, boolean i_needPromptClose, boolean i_stat, int waitSlot, int[] i_hand, int i_town, int i_callCounts, int i_bou) {

		draw_value_deja = waitSlot;

		// isInit is the inverse of the first argument. When true, computeShanten also tries seven
		// pairs and thirteen orphans.
		isInit = !i_turns;
		rongP = i_isLand;
		dc = i_passState;
		isCount = i_isCount;
		display = i_display;
		needPromptClose = i_needPromptClose;

		for (int i = 0, j = 0; i < 6; i++) {
			// Slot 1 is taken from the hand only when passState is positive and not 3. The other
			// slots are taken only below optionCount.
			if (i == 1) {
				if (i_passState > 0 && i_passState != 3)
					handOptions[j++] = i_hand[i];
				else
					handOptions[j++] = 8388608;
			}
			else
				handOptions[j++] = (i < optionCount) ? i_hand[i] : 8388608;
		}

		town = i_town;
		callCounts = i_callCounts;
		bou = i_bou;
	}

	public void clearState() {

		if (keyStates[0]) {
			sharedRenderer.select(3);

			// In state -4 this returns early, leaving the held bits and resumeAuto as they were.
			if (state == -4) return;

			fireVariables();
		}

		currentKeyStates = 0;
		resumeAuto = state != -4 && autoMode;
	}

	public void releaseSound() {

		if (board != null) {
			board.stop();
		}

	}

	public boolean findDiscards(int[] i_hand, int addr2) {

		int[] ss2 = new int[14];
		int[] ss3 = new int[14];
		int[] ss = new int[34];
		int[] work = new int[14];

		// The loop counts kinds from the hand with the addr2 slot replaced, so the tile being
		// swapped out is not counted.
		maskTiles(i_hand, work);
		work[addr2] = 8388608;

		for (int i = 0; i < 34; i++) {
			ss[i] = countRun(work, tileCodeToId(i));
		}

		matchFound = false;
		altMatchFound = false;
		minScore = 999999;
		maxScore = 0;
		minYakuCount = 99;
		maxYakuCount = 0;
		candidateCount = 0;

		boolean found = false;

		for (int i = 0; i < 34; i++) {

			maskTiles(i_hand, work);
			int tile = tileCodeToId(i);
			int cnt = ss[i];

			// A kind whose four copies are already in the hand cannot be drawn, so it is not a
			// candidate.
			if (cnt < 4) {
				int number = tile & 0xF;
				// Skip middle tiles that cannot connect to anything in the hand
				if (2 > number || number > 8 || ss[i - 1] != 0 || cnt != 0 || ss[i + 1] != 0) {

					work[addr2] = tile;
					// bou keeps the last kind tested, not the best one.
					bou = tile;
					// This is written before the test and overwritten only on success, so the slot
					// just past the last candidate can still hold 4.
					candidateValues[candidateCount] = 4;

					boolean saved = isInit;
					// Forced on so seven pairs and thirteen orphans are also tried, then restored.
					isInit = true;
					int myweight = computeShanten(work, ss2, ss3);
					isInit = saved;

					if (myweight != -1) {

						if (myweight == 7700 && yakuCount == 4) myweight = 8000;

						if (maxScore < myweight) {
							maxScore = myweight;
							bestTile = tile;
						}
						if (minScore > myweight) minScore = myweight;
						if (maxYakuCount < yakuCount) maxYakuCount = yakuCount;
						if (minYakuCount > yakuCount) minYakuCount = yakuCount;

						candidateValues[candidateCount] = winValue;
						candidateTiles[candidateCount] = tile;
						candidateCount++;
						found = true;
					}
				}
			}
		}

		// The sentinels become 0 when no candidate completes the hand.
		if (minScore == 999999)
			minScore = 0;
		if (minYakuCount == 99)
			minYakuCount = 0;

		return found;
	}

	public void playEffect(boolean cnt) {

		// Playback
		int volume = adCount;
		// Volume is adCount × 20, so for example 3 gives 60. Zero volume or a false flag stops
		// playback.
		if (volume > 0 && cnt) {

			board.setVolume(volume * 20);
			board.play();

		} else {

			board.stop();

		}

	}

	public void handleInput(int type, int value) {

		busy = false;
		switch (type) {

		case 0:
			busy = true;
			// Remembers the key so onTick can repeat it, restarting the repeat count.
			repeatCount = 0;
			messageType3 = value;
			keyProcess(value);
			break;

		case 1:
			if (helpPending) {
				helpPending = false;
				showHelpDialog("", 0);
			}
			break;

		case 2:
			onTick(value);
			break;

		case 3:
			busy = true;
			break;

		default:
			break;
		}

		// Any handled event that set busy redraws and cancels a pending renew.
		if (busy) {
			requestRedraw();
			renewRequested = false;
		}
	}

	public void setMessage(int mode, String mes) {

		// Only modes 1 and 2 change the message. An empty text goes to state 10 and restarts at
		// index 0.
		if (mode == 2 || mode == 1) {
			message = mes;
			if (!"".equals(mes)) {
				state = 8;
			} else {
				state = 10;
				messageIndex = 0;
			}
			requestRedraw();
		}
	}

	// Shows an interstitial ad on every other call, at most once per 10 minutes
	void showAdIfDue() {
		int count = adInterCnt;
		boolean show;
		if (count + 1 != 1 && (count + 1 - 1) % 2 != 0) {
			show = false;
		} else {
			Log.i("MyTrace", "System.currentTimeMillis() - andInterTimePrev = " + (System.currentTimeMillis() - andInterTimePrev));
			if (System.currentTimeMillis() - andInterTimePrev < 600000L) {
				return;
			}
			andInterTimePrev = System.currentTimeMillis();
			show = true;
		}

		if (show) {
			activity.showInterstitial();
			renderer.beginDraw();
			drawText(0, 0, 240, 240, Color.rgb(0, 0, 0));
			renderer.endDraw();
			while (Majan17.adShowing) sleepFor(30L);
		}

		adInterCnt++;
		Log.i("MyTrace", "adInterCnt = " + adInterCnt + " todisp = " + show);
	}

	public void waitForExit() {

		int cnt = 0;
		while (Majan17.isWaiting) {

			// give up after 24 hours
			if (cnt++ >= 86400 * 2) {
				endGame();
				break;
			}

			try {
				Thread.sleep(500L);
			} catch (Exception ex) {
			}
		}
	}

	public void maskTiles(int[] src, int[] dst) {
		for (int i = 0; i < 14; i++) dst[i] = src[i] & 0xFFFFF;
	}

	public boolean canInput() {
		// State -4 always accepts input. Otherwise input needs isInf false and state -10399 or 0.
		int current = state;
		if (current != -4) {
			if (isInf) return false;
			if (current != -10399 && current != 0) return false;
		}
		return true;
	}

	public void sortTiles(int[] addr) {
		bubbleSort(addr, 14);
	}

	/**
	 * Ascending, in place, over the first length entries. It swaps only on strict greater-than, so
	 * equal values keep their order.
	 */
	public void bubbleSort(int[] values, int length) {
		for (int i = 0; i < length - 1; i++) {
			for (int j = length - 1; j > i; j--) {
				int prev = values[j - 1];
				int cur = values[j];
				if (prev > cur) {
					values[j] = prev;
					values[j - 1] = cur;
				}
			}
		}
	}

	public void onTick(int type) {

		if (type == 0) {
			if (menuSel > 0) menuSel--;
			if (inputEnabled()) {
				int current = messageType3;
				if (current == 2 || current == 3 || current == 4 || current == 5) {
					int keys = pollInputState();
					int key = messageType3;
					if ((keys & (1 << key)) != 0) {
						// key repeat while held
						repeatCount++;
						// A held repeat key fires on the 3rd tick and then on every tick from the
						// 5th. The 4th tick is skipped to give an initial delay.
						if (repeatCount == 3 || repeatCount >= 5) {
							busy = true;
							keyProcess(key);
						}
					} else {
						repeatCount = 0;
					}
				}
			}

			// The blink flag toggles on counter values 0, 5, 10 …, and only state 5 asks for a
			// redraw for it.
			if (blinkCounter++ % 5 == 0) {
				itil ^= true;
				if (state == 5) {
					busy = true;
				}
			}
		}

	}

	public boolean isDisplayReady() {
		return Majan17.portraitAds && !isLand;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == 4) backPressed = true;
		if (keyCode == 82) hasFlipped = true;
		if (keyCode == 24) isDealer = true;
		if (keyCode == 25) lockInput = true;

		// 0x401 : gamepad source, 0x1000010 : joystick source
		int current = state;
		if ((current == -10399 || current == 0)
				&& (event.getSource() & 0x401) != 1025
				&& (event.getSource() & 0x1000010) != 16777232
				&& keyCode == 4
				&& !isInf) {
			exitRequested = true;
		}

		// preFlag2 blocks the auto-repeat of the same key until onKeyUp sets it back to -1.
		if (!exitRequested && preFlag2 != keyCode) {
			if ((event.getSource() & 0x401) == 1025 || (event.getSource() & 0x1000010) == 16777232) {

				Log.i("MyTrace", "onKeyDown by Joystick key=" + keyCode + ",isPrevFire=" + isPrevFire);

				if (keyCode == 4) padBackHeld = true;
				if (padBackHeld && keyCode == 4) return true;
				// On a gamepad, center is ignored unless the previous accepted key was 97. When it
				// passes, it is treated as 97.
				if (!isPrevFire && keyCode == 23 && (event.getSource() & 0x401) == 1025) {
					return true;
				}
				if (keyCode == 4 || (keyCode == 23 && (event.getSource() & 0x401) == 1025)) {
					keyCode = 97;
				}

				switch (keyCode) {
				case 96:
				case 97:
				case 99:
				case 100:
					padActive = true;
					break;
				default:
					break;
				}

				isPrevFire = keyCode == 97;

				// once the pad is in use, only face buttons, d-pad and shoulder buttons pass
				if (padActive && keyCode != 96 && keyCode != 97 && keyCode != 99 && keyCode != 100) {
					switch (keyCode) {
					case 19:
					case 20:
					case 21:
					case 22:
					case 102:
					case 103:
					case 104:
					case 105:
					case 106:
					case 107:
						break;
					default:
						return true;
					}
				}
			}

			preFlag2 = keyCode;
			pressKey(keyCodeToAction(keyCode));
		}

		// for normal operation(compatibility)
		if (keyCode != 4 && keyCode != 82) return super.onKeyDown(keyCode, event);
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		if (keyCode == 4) backPressed = false;
		if (keyCode == 82) hasFlipped = false;
		if (keyCode == 24) isDealer = false;
		if (keyCode == 25) lockInput = false;

		preFlag2 = -1;

		// Only gamepad or joystick keys release a bit here. Back clears every held bit below
		// regardless of source.
		if ((event.getSource() & 0x401) == 1025 || (event.getSource() & 0x1000010) == 16777232) {

			Log.i("MyTrace", "onKeyUp by Joystick key=" + keyCode);

			if (keyCode == 4) { padBackHeld = false; }

			if (keyCode == 4 || (keyCode == 23 && (event.getSource() & 0x401) == 1025)) {
				keyCode = 97;
			}

			releaseKey(keyCodeToAction(keyCode));
		}

		animCnt = -1;
		cdCount = -1;

		if (keyCode == 4) { currentKeyStates = 0; }

		// for normal operation(compatibility)
		if (keyCode != 4 && keyCode != 82) return super.onKeyUp(keyCode, event);
		return true;
	}

}
