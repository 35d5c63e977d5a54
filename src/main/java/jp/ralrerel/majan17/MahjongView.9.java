package jp.ralrerel.majan17;

import android.graphics.Color;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

class MahjongView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
	public static Painter drawer;
	private boolean darkMode;
	private int aggression;
	private int selectedIndex;
	private int filterKey;
	private int cursorX;
	private long startTime;
	private boolean hoverActive;
	private int phase;
	private int cursorColumn;
	private int bannedSuit;
	private int initialTiles;
	private int handCount;
	private boolean allowSpecial;
	private int hintCount;
	private boolean busy;
	private long lastFrameTime;
	private int menuIndex;
	private Sprite buttonA;
	private int dealerSeat;
	private Sprite titleImage;
	private boolean canWin;
	private Sprite buttonD;
	private boolean changed;
	private Painter renderer;
	private Sprite buttonUp;
	private int andOrigX;
	private Sprite bonusSprite;
	private int andOrigY;
	private Sprite buttonDown;
	private Sprite cursorBitmap;
	private Sprite discardImage;
	private int boardOffsetX;
	private int areaX;
	private int drawOffset;
	private int cursor;
	private int boardOffsetY;
	private int areaY;
	private int buttonX;
	private float drawHorizontalBar;
	private boolean doraShown;
	private int buttonY;
	private int areaWidth;
	private int handCursorX;
	private int dealerSeat3;
	private float drawSplash;
	private boolean canPon;
	private int handCursorY;
	private int filterHeldKey;
	private int areaHeight;
	private boolean canChi;
	private int roundCount;
	private int turnCount;
	private float scale2;
	private boolean canUndo;
	private int scoreValue;
	private int bonusValue;
	private boolean confirmFlag;
	private int frameCount;
	private boolean dialogOpen;
	private boolean handCursorEnabled;
	private int waitCount;
	private boolean doubleRiichi;
	private boolean gameOver3;
	private int touchX;
	private int touchY;
	private boolean countTile;
	private boolean dataReady;
	private boolean canRon;
	private Sprite backBuffer2;
	private int activeButtonIndex;
	private int dialogButtons;
	private int loopCount;
	private String statusText;
	private boolean abortRequested;
	private boolean hasNet;
	private boolean isFullScreen;
	public int currentScreen;
	private int[] handTiles4;
	private boolean blink;
	private long lastActionTime;
	private long lastRightTime;
	private int logCount;
	private boolean discardable;
	private long kanAvailable;
	private int logSelected;
	private boolean paused;
	private boolean soundEnabled;
	private long deadlineMs;
	private String footerText;
	private boolean running;
	private boolean isNetworkAllowed;
	private int claimTileX;
	private int lastDiscard;
	private int claimTileY;
	private int discardCount;
	private int messageIndex;
	private int connectionStatus;
	private int pendingAction;
	private String blankLabel = "　　";
	private int state = -10341;
	private int[][] handTiles;
	private int[] bonusByPlayer;
	private int[][] tileGrid;
	private boolean[] slotLit;
	private String[] difficultyLabels;
	private String[] fullMenuLabels;
	private String[] captions;
	private int[] discardPile;
	private boolean[] tileVisible;
	private int[] mold;
	private int[] heightRange;
	private int[] handSize;
	private int[] scores;
	private StringBuffer[] messageLines;
	private int[] buttonXs;
	private int[] buttonYs;
	private int[] buttonWidths;
	private int[] buttonHeights;
	private int[] logTimes;
	private int[] buttonLabelHeights;
	private String[] logTexts;
	private String[] logExtras;
	private long[] recordTimes;
	private int[] discardPool;
	private int[] wallTiles;
	private SurfaceHolder surfaceHolder;
	private TouchTracker soundPlayer;

	/**
	 * A zero delay returns at once without clearing the slot. An interrupted sleep is ignored.
	 */
	private void sleepAndRefresh(int ms) {
		if (ms == 0) {
			return;
		}
		clearSlot(0);
		try {
			Thread.sleep(ms);
		} catch (Exception e) {
		}
		clearSlot(0);
		resetSlot(0);
	}

	private void resetGame() {
		resetState(false);
	}

	private void clearSpecialAndSave() {
		allowSpecial = false;
		saveData();
	}

	private void drawTipScreen() {
		renderer.drawSprite(titleImage, 0, 0);
		drawMenu(difficultyLabels, 120, initialTiles);
		drawCenteredOutlined("(C)Example Studio Ver.2.0", 224,
				/* 白色 */Color.rgb(255, 255, 255), /* 黒色 */Color.rgb(0, 0, 0));
		String str;
		switch (initialTiles) {
		case 0:
			str = "初心者の為、勝ちやすい。";
			break;
		case 1:
			str = "とにかく大きな手が好き。";
			break;
		case 2:
			str = "攻守にバランス取れた強敵。";
			break;
		// Any other difficulty draws no tip line.
		default:
			return;
		}
		drawCenteredLine(str, 192);
	}

	private void fillBars(int x, int y, int width, int height) {
		for (int i = 0; i < height; i++) {
			var color = Color.rgb(48, 48, 48);
			fillRect(x, y + i, width, 1, color);
		}
	}

	/**
	 * Searching starts after start, so passing -1 scans the whole pool.
	 */
	private int findTileFrom(int tile, int start) {
		while (++start < 34)
			if (discardPool[start] == tile)
				return start;
		return -1;
	}

	/**
	 * Within 1200 ms of a key in 24..215, keys pass through unchanged. Otherwise, if the previous
	 * call was under 600 ms ago and left hasNet or isFullScreen set, key 0..19 becomes -8 and key
	 * 220..239 becomes 248.
	 */
	private int filterPress(int keyCode) {
		if (dialogOpen || Majan17.touchMode) {
			return keyCode;
		}
		var now = System.currentTimeMillis();
		if (now - deadlineMs < 1200) {
			return keyCode;
		}
		// a key pressed soon after the previous one may be remapped
		var flag = hasNet || isFullScreen;
		if (now - lastActionTime < 600) {
			if (flag && 0 <= keyCode && keyCode < 20) {
				keyCode = -8;
			}
			// Recomputed after the remap, so a key just turned into -8 sets hasNet for the next
			// press.
			hasNet = (-128 <= keyCode && keyCode < 0);
		} else {
			hasNet = false;
		}
		lastActionTime = now;
		if (now - lastRightTime < 600) {
			if (flag && 220 <= keyCode && keyCode < 240) {
				keyCode = 248;
			}
			isFullScreen = (240 <= keyCode && keyCode < 288);
		} else {
			isFullScreen = false;
		}
		lastRightTime = now;
		if (24 <= keyCode && keyCode < 216) {
			deadlineMs = now;
		}
		return keyCode;
	}

	private boolean allTerminalOrHonor() {
		for (int i = 0; i < 14; i++) {
			if (!isTerminalOrHonor(handTiles4[i])) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Key 1 starts a game only when canWin is set; otherwise it, like key 7, falls through to
	 * state 102. Keys 4 and 5 toggle canWin.
	 */
	private void handleMenuKey(int keyCode) {
		switch (keyCode) {
		case 1:
			if (canWin) {
				clearSlot(0);
				setPlayerNames("", "");
				if (dealerSeat3 == 0) { // あなたから開始
					startDealing();
				}
				claimTileX = 3;
				claimTileY = 0;
				tryStartGame();
				setupResultLayout();
				consumePendingAt(500);
				tryStartGame();
				drawTextLine((dealerSeat3 == 0 ? "あなた" : "CPU") + "から開始です！");
				consumePendingAt(1500);
				shuffleWall(tileGrid, true);
				state = 103;
				// When the CPU deals, it takes its first tile right away, before the screen is
				// refreshed.
				if (dealerSeat3 != 0) { // CPUから開始
					tryStartGame();
					showTitleScreen();
					consumePendingAt(500);
					tryTakeTile();
				}
				clearSlot(0);
				resetSlot(0);
				refreshDisplay();
				return;
			}
			break;
		case 7:
			break;
		case 4:
		case 5:
			canWin ^= true;
			return;
		default:
			busy = false;
			return;
		}
		state = 102;
	}

	/**
	 * The parameter shadows the field. logSelected takes the current screen state, and darkMode
	 * takes the argument.
	 */
	private void resetState(boolean state) {
		dialogButtons = activeButtonIndex = 0;
		activeButtonIndex = -1;
		logCount = 0;
		logSelected = this.state;
		darkMode = state;
		selectedIndex = -1;
		hoverActive = false;
	}

	private void pressLeft() {
		int idx;
		boolean flg;
		// connectionStatus stays -1 unless submitRanking succeeds. It becomes 1 when a hand tile
		// was sent and 0 when -1 was sent.
		connectionStatus = -1;
		clearSlot(0);
		if (isNetworkAllowed) {
			flg = submitRanking(handTiles[idx = cursorColumn][0], cursorColumn);
			if (flg) {
				bonusByPlayer[cursorColumn] = handTiles[cursorColumn][0];
				saveData();
				connectionStatus = 1;
			}
		} else {
			flg = submitRanking(-1, cursorColumn);
			if (flg) {
				connectionStatus = 0;
			}
		}
		clearSlot(0);
		resetSlot(0);
		refreshDisplay();
	}

	/**
	 * discardable makes this a one-shot: the flag is cleared before drawing, so a second call
	 * returns early.
	 */
	private void drawReward() {
		if (!discardable)
			return;
		Log.i("MyTrace", "drawGetReward!");
		discardable = false;
		doubleRiichi = true;
		drawer.beginOverlay();
		drawer.setFontSize(12);
		drawMessage(footerText);
		drawer.endOverlay();
		if (state != -4)
			showRewardNotice();
	}

	private void showSplash() {
		var splash = ImageLoader.loadImage("AndSplash.png");
		splash.load();
		backBuffer2 = splash.createSprite();
		drawer.lockCanvas();
		// Screen metrics are divided by scale2 to get unscaled coordinates, then a 200 by 33 area
		// is centred.
		int height = (int) (drawSplash / scale2);
		int offsetX = (int) (andOrigX / scale2);
		int offsetY = (int) (andOrigY / scale2);
		drawer.drawSprite(backBuffer2, ((int) (drawHorizontalBar / scale2) - 200) / 2 - offsetX - boardOffsetX,
				(height - 33) / 2 - offsetY - boardOffsetY);
		drawer.unlockCanvas();
		// Painter上のBitmapを削除
		backBuffer2.recycle();
		backBuffer2 = null;
		sleepFor(250);
	}

	private int countMatching(int tile) {
		int n = 0;
		for (int i = 0; i < 34; i++)
			if (discardPool[i] == tile)
				++n;
		return n;
	}

	/**
	 * Works only while a dialog is open, the reverse of filterPress. A key in 220..239 becomes 248
	 * when it follows a 240..263 key within 600 ms.
	 */
	private int filterHeldPress(int keyCode) {
		if (!dialogOpen || Majan17.touchMode) {
			return keyCode;
		}
		var now = System.currentTimeMillis();
		if (now - deadlineMs < 1200) {
			return keyCode;
		}
		var flag = blink && 220 <= keyCode && keyCode < 240;
		if (now - kanAvailable < 600) {
			if (flag) {
				keyCode = 248;
			}
			blink = (240 <= keyCode && keyCode <= 263);
		} else {
			blink = false;
		}
		kanAvailable = now;
		if (24 <= keyCode && keyCode < 216) {
			deadlineMs = now;
		}
		return keyCode;
	}

	private boolean isAvailable() {
		return true;
	}

	private void handleMainMenuKey(int keyCode) {
		switch (keyCode) {
		case 1:
			var bs = getMenuEnabled();
			if (!bs[handCount]) {
				break;
			}
			switch (handCount) {
			case 0:
				startFirstOption();
				state = drawOffset;
				break;
			case 1:
				canWin = false;
				state = 106;
				break;
			case 2:
				resetRound();
				break;
			case 3:
				drawOffset = 102;
				openSubMenu();
				break;
			case 4:
				cursorX = 1;
				allowSpecial = true;
				saveData();
				state = 0;
				break;
			case 5:
				allowSpecial = true;
				saveData();
				quitGame();
				break;
			}
			break;
		case 2:
			// Up and down wrap around. A menu entry whose flag in getMenuEnabled is false ignores
			// key 1.
			handCount = (handCount <= 0 ? fullMenuLabels.length : handCount) - 1;
			break;
		case 3:
			handCount = (handCount < fullMenuLabels.length - 1) ? handCount + 1 : 0;
			break;
		case 7:
			state = drawOffset;
			break;
		}
	}

	private void sleepFor(long ms) {
		try {
			Thread.sleep(ms);
		} catch (Exception e) {
		}
	}

	private void resetStateDark() {
		resetState(true);
	}

	private void endRound() {
		clearSpecialAndSave();
		loadGameData();
		state = drawOffset;
	}

	/**
	 * The sprite sheet holds 9 tiles per row in 16x22 cells. For example, index 17 is read from
	 * (128, 22). Both -1 and 8388608 map to cell (0,0), and 8388608 draws nothing in every mode.
	 */
	private void drawTile(int faceValue, int x, int y, int mode, int marker) {
		int col, row;
		if (faceValue == -1 || faceValue == 8388608) {
			col = row = 0;
		} else {
			int index = tileCodeToIndex(faceValue);
			col = index % 9;
			row = index / 9;
		}
		switch (mode) {
		case 0:
			if (faceValue == 8388608) {
				break;
			}
			renderer.drawSprite(bonusSprite, x, y);
			renderer.drawSpriteRegion(buttonUp, x, y + 6, col * 16, row * 22, 16, 22);
			break;
		case 1:
			if (faceValue == 8388608) {
				break;
			}
			renderer.drawSprite(buttonDown, x, y);
			break;
		case 2:
			if (faceValue == 8388608) {
				break;
			}
			if (faceValue == -1) {
				renderer.drawSprite(discardImage, x, y);
				break;
			}
			renderer.drawSprite(cursorBitmap, x, y);
			switch (marker) {
			case 1:
				fillRect(x + 1, y + 1, 14, 22, Color.rgb(170, 170, 170));
				break;
			case 2:
				fillRect(x + 1, y + 1, 14, 22, Color.rgb(255, 136, 136));
				break;
			}
			renderer.drawSpriteRegion(buttonUp, x, y + 1, col * 16, row * 22, 16, 22);
			break;
		case 3:
			if (faceValue == 8388608) {
				break;
			}
			renderer.drawSprite(cursorBitmap, x, y);
			// Blend mode 3 applies only to this face. It is reset to 0 so later drawing is
			// unaffected.
			renderer.setBlendMode(3);
			renderer.drawSpriteRegion(buttonUp, x - 1, y + 1, col * 16, row * 22, 16, 22);
			renderer.setBlendMode(0);
			break;
		default:
			break;
		}
	}

	/**
	 * y is the top of the first line; the first baseline is one font height minus the descent
	 * below it. Later lines step a fixed 14 px whatever the font size.
	 */
	private void drawMultiline(String value, int x, int y) {
		y += renderer.getFontHeight() - renderer.getFontDescent();
		for (int start = 0;;) {
			int end = value.indexOf('\n', start);
			if (end == -1) {
				renderer.drawString(value.substring(start), x, y);
				break;
			}
			renderer.drawString(value.substring(start, end), x, y);
			start = end + 1;
			y += 14;
		}
	}

	private void discardTiles(int count) {
		int discarded = 0;
		for (int index = 0; index < 34; index++) {
			if (discardPool[index] != 8388608) {
				moveTileToDiscard(index);
				if (++discarded >= count) {
					return;
				}
			}
		}
	}

	/**
	 * Each replacement's output never appears as an input of a later one, so every character is
	 * mapped at most once and the order of the calls does not change the result. A null userCode
	 * falls back to a fixed string.
	 */
	private String buildKey() {
		String value = Majan17.userCode;
		if (value == null) {
			value = "62bw245v46";
		}
		value = replaceAll(value, "1", "4");
		value = replaceAll(value, "3", "0");
		value = replaceAll(value, "5", "2");
		value = replaceAll(value, "7", "8");
		value = replaceAll(value, "9", "6");
		value = replaceAll(value, "a", "z");
		value = replaceAll(value, "c", "u");
		value = replaceAll(value, "e", "f");
		value = replaceAll(value, "g", "k");
		value = replaceAll(value, "j", "b");
		value = replaceAll(value, "l", "d");
		value = replaceAll(value, "o", "r");
		value = replaceAll(value, "q", "h");
		value = replaceAll(value, "t", "i");
		value = replaceAll(value, "v", "m");
		value = replaceAll(value, "w", "n");
		return value;
	}

	/**
	 * Checks run in priority order: canRon blocks everything, and gameOver3 allows everything
	 * before the button, log and area tests.
	 */
	private boolean canPlaceAt(int x, int y) {
		if (canRon) {
			return false;
		}
		if (gameOver3) {
			return true;
		}
		if ((dialogButtons > 0) && (activeButtonIndex == this.state))
			return false;
		if ((logCount > 0) && (logSelected == this.state))
			return false;
		if ((this.state == -10399) || (this.state == 0)) {
			if (this.changed) {
				if (isInRect(this.areaX, this.areaX + this.areaWidth, this.areaY, this.areaY + this.areaHeight, x, y))
					return false;
			}
		}
		if (this.confirmFlag) {
			if (isInRect(this.areaX, this.areaX + this.areaWidth, this.areaY, this.areaY + this.areaHeight, x, y))
				return false;
		}
		return true;
	}

	private void handleTitleKey(int keyCode) {
		switch (keyCode) {
		case 2:
			hintCount = (hintCount <= 0 ? captions.length : hintCount) - 1;
			return;
		case 3:
			hintCount = (hintCount < captions.length - 1) ? hintCount + 1 : 0;
			return;
		case 7:
			state = drawOffset;
			return;
		case 1:
			switch (hintCount) {
			case 0:
				resetRound();
				return;
			case 1:
				drawOffset = 103;
				openSubMenu();
				return;
			case 2:
				cursorX = 1;
				allowSpecial = true;
				saveData();
				state = 0;
				return;
			case 3:
				allowSpecial = true;
				saveData();
				quitGame();
				return;
			}
			break;
		default:
		}
	}

	/**
	 * Copies the first 34 cells of the 3x12 grid (row-major), sorts them and writes them back. The
	 * last two cells of row 2 are never read or written. 8388608 marks an empty slot.
	 */
	private void shuffleWall(int[][] tiles, boolean skipBonus) {
		var values = new int[34];
		var index = 0;
		for (int row = 0; row < 3; row++) {
			for (int col = 0; col < 12; col++) {
				if (index < 34)
					values[index] = tiles[row][col];
				++index;
			}
		}
		bubbleSort(values, 34);
		if (skipBonus) {
			int tileCount = 0;
			for (int i = 0; i < values.length; i++) {
				if (values[i] != 8388608) {
					tileCount++;
				}
			}
			// shift the tiles back so that 24 slots end up filled
			var offset = 24 - tileCount;
			for (int i = values.length - 1; i >= 0; i--) {
				index = i - offset;
				if (index >= 0) {
					values[i] = values[index];
				} else {
					values[i] = 8388608;
				}
			}
		}
		index = 0;
		for (int row = 0; row < 3; row++) {
			for (int col = 0; col < 12; col++) {
				if (index < 34)
					tiles[row][col] = values[index];
				++index;
			}
		}
	}

	private void addLogRecord(int x, int y, int width, int height, int slot, String title, String time) {
		// Stored slots are offset by 7. logCount must be below the length of the button arrays.
		slot += 7;
		this.buttonXs[logCount] = x;
		this.buttonYs[logCount] = y;
		this.logTexts[logCount] = title;
		this.logExtras[logCount] = time;
		this.buttonWidths[logCount] = width;
		this.buttonLabelHeights[logCount] = drawer.getFontHeight();
		this.buttonHeights[logCount] = height;
		this.logTimes[logCount++] = slot;
		setSlotState(slot, findAltHitIndex(mold[0], heightRange[0], false) == slot);
	}

	private void drawTileGrid(int x, int y) {
		for (int row = 0; row < 3; row++) {
			int cx = x;
			for (int col = 0; col < 12; col++) {
				drawTile(tileGrid[row][col], cx, y, 0, 0);
				cx += 16;
			}
			y += 32;
		}
	}

	private void drawMultilineColored(String value, int x, int y, int color) {
		renderer.setColor(color);
		drawMultiline(value, x, y);
	}

	/**
	 * tile & 0xF is the number and tile & 0xF0 the suit. In phase 2 only tiles of bannedSuit, or
	 * tiles with 0xF00 bits set, are considered. In phase 3 only numbers 1 and 7 are considered.
	 */
	private boolean tryTakeMeld() {
		for (int i = 0; i < 34; i++) {
			int tile = discardPool[i];
			if (tile == 8388608) {
				continue;
			}
			if (phase == 2) {
				if (((tile & 0xF0) != bannedSuit) && ((tile & 0xF00) == 0)) {
					continue;
				}
			}
			int number = tile & 0xF;
			if (phase == 3) {
				if ((number != 1) && (number != 7)) {
					continue;
				}
			}
			if (rollChance(aggression / 2)) {
				// skip the run of identical tiles
				while (discardPool[i] == discardPool[i + 1]) {
					i++;
				}
			} else if (1 <= number && number <= 7) {
				tile += 2;
				int idx = findTileFrom(tile, i);
				if (idx != -1) {
					moveTileToDiscard(i);
					moveTileToDiscard(idx);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Since 4 and 6 are always skipped, the result is only ever 1 or 2: 1 gives 2, 2 gives 1, and
	 * 4, 6 or an unlisted value give 1.
	 */
	private int nextSuit(int suit) {
		int[] cycle = {1, 2, 4, 6};
		int pos = -1;
		for (int index = 0; index < cycle.length; index++) {
			if (cycle[index] == suit) {
				pos = index;
				break;
			}
		}
		// 4 and 6 are skipped
		while (true) {
			pos = (pos + 1 < cycle.length) ? (pos + 1) : 0;
			if ((cycle[pos] != 4) && (cycle[pos] != 6))
				break;
		}
		return cycle[pos];
	}

}
