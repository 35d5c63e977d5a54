package jp.ralrerel.majan17;

import android.graphics.Color;
import android.os.Build;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

// SurfaceView および Runnable を実装する麻雀ゲームのメインビュークラス
class MahjongView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
	public static Painter drawer;
	public static boolean debugMode;
	private boolean ready;
	private int scoreBase;
	private boolean soundEnabled;
	private Sprite tileSprite;
	private boolean confirming;
	private int handBiasCode;
	private boolean drawing;
	private boolean focused;
	private boolean flipped;
	private Sprite leftBackground;
	private boolean dirty;
	private Sprite rightBackground;
	private int roundNumber;
	private Sprite meldSprite;
	private int boardX;
	private Sprite effectSprite;
	private int heldKeys;
	private Sprite buttonSprite;
	private int redrawLevel;
	private Sprite cursorSprite;
	private int honbaCount;
	private int messageTimer;
	private int riichiSticks;
	private boolean dialogAccepted;
	private Sprite numberSprite;
	private long keyPressTime;
	public int configRound;
	private Painter renderer;
	private Sprite backBuffer;
	private Sprite screenBuffer;
	public int flags;
	private String savedLeftLabel;
	public int configSpeed;
	private String savedRightLabel;
	private Sprite buttonA;
	private int dialogTop;
	private Sprite savedScreen;
	private Sprite buttonB;
	private int dialogButtons;
	private boolean isVertical;
	private Sprite buttonC;
	private int dividerWidth;
	public int gameMode;
	private boolean isWinner;
	private boolean scrollAlt;
	private int topAreaHeight;
	private int screenW;
	private int bottomAreaHeight;
	private int screenH;
	private int margin;
	private Sprite buttonD;
	private boolean keyCheck;
	private int offsetX;
	private int colorCount;
	private int offsetY;
	private boolean isLandscape;
	private int dealerSeat2;
	private boolean dialogOpen;
	private int cpuStatus;
	private int displayMode;
	private boolean isCompact;
	private boolean displayModeSet;
	private int dealerIndex2;
	private boolean gameOver3;
	private boolean busy2;
	private int turnCount;
	private int matchCount;
	private boolean canPon;
	private boolean canChi;
	private boolean canRon;
	private Sprite cursorBitmap;
	private String statusText2;
	private int lastDiscard;
	private boolean animDone;
	private boolean confirming2;
	private boolean keyCheckA;
	private int logCount;
	private boolean keyCheckB;
	private int logMode;
	private boolean padCheck;
	private boolean hasNet;
	private int[] handTiles4;
	private int maxHandSize;
	private int discardLimit;
	private boolean autoPlay;
	private boolean showRankings;
	private int bonusPoints;
	private boolean isSelected;
	private int returnKeyVal;
	private boolean dirtyDiscard;
	private String dialogText;
	private boolean cheatMode;
	private boolean countTilesB;
	private Sprite compactBackground;
	private boolean countTilesC;
	private int cursorX;
	private boolean hitReset;
	private int frameCounter4;
	private String blankRight = "　　";
	private int[] handTiles3 = new int[4];
	private int[] counts2 = new int[6];
	private int state = -10341;
	private int[] discardHand;
	private int[] drawPool;
	private int[] handTiles2;
	private int[] handArray;
	private int[] discardTiles;
	private int[] kanTiles;
	private int[] ponTiles;
	private boolean[] bonusFlags;
	private int[] chiTiles;
	private boolean[] shownItems;
	private boolean[] changedItems;
	private int[] itemHeights;
	private int[] itemStates;
	private StringBuffer logBuffer;
	private StringBuffer debugBuffer;
	private int deckSize;
	private boolean[] hitFlags;
	private boolean[] isDirtyAt;
	private boolean[] keyPressed;
	private boolean[] isCalled;
	private int[] actions;
	private int[] actionTurns;
	private int[] faceMap;
	private int[] heightRange;
	private int[] dorTiles;
	private int[] drawCounts;
	private boolean[] keyReleased;
	private StringBuffer[] textBuffers;
	private boolean[] keyDown;
	private int[] cpuDelays;
	private int[] discardCounts;
	private int[] actionTypes;
	final int[][] paletteTable;
	private int[] menuOrder;
	private int[] handStats;
	private int stageNum;
	private String[] menuLabels;
	
	// 手牌の状態コードを集めて表示を更新
	private void applyRenderState() {
		int[] c2 = new int[14];
		int[] n2 = new int[14];
		if (skipsYakuCheck()) return;
		int handCount = 0;
		
		// 共通の状態を収集
		handCount = addRenderStates(c2, n2, handCount);
		boolean ready1 = false;
		if (hasReadyHand()) {
			c2[handCount++] = 0x2105; ready1 = true;
		}
		int handLen = countHandTiles();
		if (handLen != 0) {
			// n2 holds the count for the code at the same index in c2, here the hand-tile count
			// for 0x0106.
			n2[handCount] = handLen;
			c2[handCount++] = 0x0106;
		}
		switch (getTripletState()) {
			case 1: c2[handCount++] = 0x2107; break;
			case 2: c2[handCount++] = 0x2302; break;
		}
		if (hasMeld()) c2[handCount++] = 0x1201;
		if (hasPlainMeld()) c2[handCount++] = 0x0202;
		if (hasYaku()) c2[handCount++] = 0x1203;
		if (isDoubleWait()) {
			c2[handCount++] = 0x0207;
		} else {
			switch (getWinType()) {
				case 2: c2[handCount++] = 0x1204; break;
				case 3: c2[handCount++] = 0x1300; break;
			}
		}
		if (countFlaggedTiles() == 4) {
			c2[handCount++] = 0x0205;
		}
		if (countTriplets() >= 3) {
			c2[handCount++] = 0x0206;
		}
		if (isSpecialScreen()) {
			c2[handCount++] = 0x0208;
		}
		if (countSpecialTiles() >= 3) {
			c2[handCount++] = 0x0209;
		}
		if (isFlushHand()) {
			// The flush code is written last and handCount is not advanced. It is checked before
			// allSameSuit, so at most one of the two codes is added.
			c2[handCount] = 0x1600;
		}
		else if (allSameSuit()) {
			c2[handCount] = 0x1301;
		}
		updateBestHand(c2, n2, ready1, false);
	}
	
	// 対象コードのときだけ表示モードを設定する
	private void setDisplayMode(int code, int stat, boolean arg) {
		if (arg) {
			switch (code) {
				case 0: case 1: case 2: case 3:
				case 31: case 32: case 33: case 34:
					break;
				// For any other code, displayModeSet and displayMode keep their previous values.
				default: return;
			}
			displayModeSet = true;
			this.displayMode = stat;
		} else {
			displayModeSet = false;
		}
	}
	
	private void showCommunicatingMessage() {
		drawTextLine("通信中…");
		renderer.endFrame();
		renderer.beginFrame();
	}
	
	private void drawSprite(int x, int y, int width, int height, int index) {
		renderer.setColor(index);
		renderer.drawRect(x, y, width, height);
	}
	
	// 九蓮宝燈の形かを判定（不成立0・成立1・対子が和了牌なら2）
	private int checkNineGates() {
		// Any bit in 0xf00 on the first tile, or a hand that is not ready, rules the shape out at
		// once.
		if ((handTiles4[0] & 0xf00) != 0 || !ready) {
			return 0;
		}
		int base = handTiles4[0] & 0xf0;
		for (int i = 0; i < 4; i++) {
			// A 0x1000 bit on any handTiles3 entry also rules it out.
			if ((handTiles3[i] & 0x1000) != 0) return 0;
		}
		// 0x00800000 marks "no pair found yet", the same value that marks an empty slot 13 in
		// checkAndCommit.
		int candidate = 0x00800000, index = 0;
		boolean valid = false;
		// 14枚すべてが同じ種類で、対子は1組だけか
		for (int i = 0; i < 14; i++) {
			if ((handTiles4[i] & 0xf0) != base) return 0;
			// A pair is only looked for at positions 2 to 10, and i skips its second tile. So i
			// walks 14 tiles while index walks the 13 places of 1112345678999. For example, with
			// an extra 5 the two 5s count as one place.
			if (2 <= i && i <= 10 && handTiles4[i] == handTiles4[i + 1]) {
				// A second pair means the hand is not this shape.
				if (candidate != 0x00800000) return 0;
				candidate = handTiles4[i]; i++;
			}
			// 「1112345678999」の並びかチェック
			switch (index) {
				case 0: case 1: case 2:
					valid = ((handTiles4[i] & 0xf) == 1); break;
				case 3: valid = ((handTiles4[i] & 0xf) == 2); break;
				case 4: valid = ((handTiles4[i] & 0xf) == 3); break;
				case 5: valid = ((handTiles4[i] & 0xf) == 4); break;
				case 6: valid = ((handTiles4[i] & 0xf) == 5); break;
				case 7: valid = ((handTiles4[i] & 0xf) == 6); break;
				case 8: valid = ((handTiles4[i] & 0xf) == 7); break;
				case 9: valid = ((handTiles4[i] & 0xf) == 8); break;
				case 10: case 11: case 12:
					valid = ((handTiles4[i] & 0xf) == 9); break;
			}
			if (!valid) return 0;
			index++;
		}
		if (candidate == boardX) return 2;
		return 1;
	}
	
	// インデックスを別の番号に変換（該当なしは-1）
	private int mapTileIndex(int confirmed2) {
		switch (confirmed2) {
			case 0:  return 2;
			case 1:  return 3;
			case 2:  return 4;
			case 3:  return 5;
			case 4:  return 1;
			case 5:  return 6;
			case 6:  return 7;
			case 7:  return 20;
			case 8:  return 21;
			case 9:  return 22;
			case 10: return 23;
			case 11: return 24;
			case 12: return 25;
			case 21: return 8;
			case 22: return 9;
			case 23: return 10;
			case 24: return 11;
			case 25: return 12;
			case 26: return 13;
			case 27: return 14;
			case 28: return 15;
			case 29: return 16;
			case 30: return 17;
			default: return -1;
		}
	}
	
	private void setSpriteCoords(int x, int y, int index) {
		x = filterKey(x);
		y = filterHeldKey(y);
		if (isCompact) {
			// Only in compact mode is x clamped to 0..239.
			if (x >= 239) x = 239;
			if (x <= 0) x = 0;
		}
		faceMap[index] = x;
		heightRange[index] = y;
		isCalled[index] = false;
		flipped = false;
		// Only index 0 updates the scroll speed and can take the touch-release path.
		if (index == 0) updateScrollSpeed();
		if (!gameOver3 && !canRon && !isWinner && !dialogOpen && index == 0) {
			if (handleTouchRelease(faceMap[index], heightRange[index], isVertical)) {
				// This early return leaves isDirtyAt, busy2 and onTileReleased untouched for this
				// index.
				if (actions[index] == -1) {
					hitFlags[index] = false;
					return;
				}
			}
		}
		onTileReleased(faceMap[index], heightRange[index], index);
		isDirtyAt[index] = false;
		hitFlags[index] = false;
		busy2 = false;
	}
	
	// 共通の状態コードを配列に追加し、次の位置を返す
	private int addRenderStates(int[] c2, int[] n2, int handCount) {
		if (frameCounter4 == 1 || frameCounter4 == 3) {
			c2[handCount++] = 0x0100;
		}
		if (frameCounter4 == 2) {
			c2[handCount++] = 0x0200;
		}
		if (confirming) {
			c2[handCount++] = 0x0101;
		}
		if (focused) {
			c2[handCount++] = 0x0109;
		}
		if (colorCount == 0) {
			c2[handCount++] = 0x010a;
		}
		int c5, c3 = 0;
		for (c5 = 0; c5 < 6; c5++) {
			c3 += countTile(counts2[c5]);
		}
		if (c3 != 0) {
			// c3 is stored next to 0x0102 and is added only when the total over the six counts2
			// entries is non-zero.
			n2[handCount] = c3;
			c2[handCount++] = 0x0102;
		}
		if (ready && drawing) {
			c2[handCount++] = 0x2103;
		}
		if (isFirstTurnWin()) {
			c2[handCount++] = 0x0104;
		}
		return handCount;
	}
	
	// 手牌が対子7組で構成されているか判定し、表示を更新
	private void evaluateSevenPairs() {
		int[] c2 = new int[14];
		int[] n2 = new int[14];
		// Only neighbouring tiles are compared, so a pair is found only when its two tiles sit
		// side by side.
		for (int i = 0; i < 14; i += 2) {
			if (handTiles4[i] != handTiles4[i + 1]) return;
			// A pair equal to the next pair (four of a kind) is rejected. The i <= 10 guard keeps
			// i + 2 inside the 14 slots.
			if (i <= 10 && handTiles4[i + 1] == handTiles4[i + 2]) return;
		}
		// If any special state is found, it decides the result and the normal seven-pairs codes
		// are skipped.
		if (addSpecialStates(c2, 0) > 0) {
			chooseBestHand(c2);
			return;
		}
		int handCount = addRenderStates(c2, n2, 0);
		c2[handCount++] = 0x020a;
		if (isDoubleWait()) {
			c2[handCount++] = 0x0207;
		}
		if (isFlushHand()) {
			c2[handCount] = 0x1600;
		}
		else if (allSameSuit()) {
			c2[handCount] = 0x1301;
		}
		updateBestHand(c2, n2, false, true);
	}
	
	private void drawCenteredText(String text, boolean keyCheck) {
		drawCenteredText2(text, 0, keyCheck);
	}
	
	// 1pxずつ外側へ広げながら枠を重ねて描画
	private void drawRepeatedSprites(int srcY, int srcX, int dstY, int dstX, int index, int count) {
		renderer.setColor(index);
		// Each pass moves the first two arguments back by 1 and grows the last two by 2, so the
		// frame widens by 1px on every side. With count 3 and a start of (10,10,20,20), it draws
		// that rectangle, then (9,9,22,22), then (8,8,24,24).
		while (count-- > 0) {
			renderer.drawRect(srcY, srcX, dstY, dstX);
			srcY--; srcX--;
			dstY += 2; dstX += 2;
		}
	}
	
	// 表示設定・操作設定の説明文を返す
	private String getScreenModeLabel(boolean highlight) {
		String str = "";
		if (!highlight) {
			// Bit 256 is read in portrait and bit 512 in landscape to choose the recommended
			// control label.
			if ((flags & 256) != 0 && !isLandscape) {
				str = "タッチ操作（推奨）";
			} else if ((flags & 512) != 0 && isLandscape) {
				str = "ガラケー風操作（推奨）";
			} else {
				str = "キー/タッチ操作併用";
			}
		} else {
			switch (configRound) {
				case 1:
					str = "横向き表示でプレイ";
					break;
				case 2:
					if ((flags & 512) == 0) {
						str = "縦向き表示でプレイ";
					} else {
						str = "縦向き表示（ガラケー風操作）";
					}
					break;
				case 4:
					str = "縦向き表示（ガラケー風操作）";
					break;
				case 6:
					if (isLandscape) str = "場面に応じて自動回転表示";
					else str = "場面に応じて自動回転表示（推奨）";
					break;
				default:
					str = "";
					break;
			}
		}
		return str;
	}
	
	private int indexOfFirstFlagA() {
		boolean[] items = shownItems;
		for (int i = 1; i < 26; i++) {
			if (items[i]) return i;
		}
		
		return -1;
	}
	
	// 手牌14枚の種類がすべて同じか
	private boolean isFlushHand() {
		if ((handTiles4[0] & 0xf00) != 0) return false;
		
		int suit = handTiles4[0] & 0xf0;
		for (int i = 0; i < 14; i++) {
			if ((handTiles4[i] & 0xf0) != suit) return false;
		}
		return true;
	}
	
	// ソフトキーのラベルを更新
	private void setLabels(String label1, String label2, String label3, String label4) {
		// Labels stay unchanged while a dirty frame is animating or confirming, and in state -4.
		if (dirty && (animDone || confirming2)) return;
		if (state == -4) return;
		// In compact mode with flag bit 2 and no finished animation, only states 0, 5, -10399 and
		// -10398 update labels.
		if (!animDone && isCompact && (flags & 2) != 0) {
			if (state != -10399 && state != -10398) {
				if (state != 0 && state != 5) return;
			}
		}
		dirtyDiscard = setTileLabel(7, label1);
		cheatMode = setTileLabel(8, label2);
		countTilesB = setTileLabel(9, label3);
		countTilesC = setTileLabel(10, label4);
		flushRedraws();
	}
	
	private boolean checkAndCommit(int code) {
		int i;
		
		// Once bonusFlags[0] is set, this method always returns false at once.
		if (bonusFlags[0]) return false;
		
		// The code is placed in slot 13 only for the check. The slot is reset to 0x800000 unless
		// state became 104.
		handTiles2[13] = code;
		setHandState(false, false, 3, colorCount >= 32, false, false, false,
				14, discardHand, getRoundScore(), getSeatWind(0), code);
		
		i = countArray(handTiles2, kanTiles, ponTiles);
		// A result of 8000 or more moves to state 104. Any other positive result sets
		// bonusFlags[0], and the message is shown only when colorCount > 0.
		if (i >= 8000) {
			setPlayerNames("", "");
			
			setHandState(false, false, 1,
					colorCount >= 32, false, false, false, 14, discardHand, getRoundScore(), getSeatWind(0), code);
			cpuStatus = 0; dealerIndex2 = countArray(handTiles2, kanTiles, ponTiles);
			
			dealerSeat2 = 3;
			state = 104;
		} else if (i > 0) {
			if (!bonusFlags[0] && colorCount > 0) {
				setPlayerNames("", "");
				
				tryStartGame();
				drawTextLine("振聴状態になりました…");
				consumePendingAt(1500);
			}
			bonusFlags[0] = true;
		}
		
		if (state != 104) handTiles2[13] = 0x800000;
		handArray[13] = code;
		
		setHandState(false, false, 3, colorCount >= 32, false, false, false,
				14, discardHand, getRoundScore(), getSeatWind(1), code);
		
		// bonusFlags[1] is only ever set here, never cleared.
		if (countArray(handArray, kanTiles, ponTiles) != -1) bonusFlags[1] = true;
		
		handArray[13] = 0x800000;
		
		if (state == 104) {
			setHandState(false, false, 1, colorCount >= 32,
				false, false, false, 14, discardHand, getRoundScore(), getSeatWind(0), code);
			
			dealerIndex2 = countArray(handTiles2, kanTiles, ponTiles);
			return true;
		}
		return false;
	}
	
	private void drawMenuItem(int index, int menuIndex) {
		String str, str2;
		switch (actionTypes[index]) {
			case 0:
				str = "時計表示"; str2 = flagStatusText();
				break;
			case 1:
				str = "サブキー位置"; str2 = getPositionLabel();
				break;
			case 2:
				str = "画面スリープ" + (canPon ? "(#)" : "");
				str2 = getTerminalSettingLabel();
				break;
			case 3:
				str = "\uff85\uff8b\uff9e\uff79\uff9e\uff70\uff7c\uff6e\uff9d\uff8a\uff9e\uff70"; str2 = getHiddenLabel();
				break;
			case 4:
				str = "タッチ位置";
				str2 = "調整する";
				break;
			case 5:
				str = (getAdFreeDays(0) > 20 ?
						"広告非表示中" : "広告非表示");
				str2 = (isFullScreen(0) ?
						"後" + formatTimeLeft(0) : "する");
				break;
			case 6:
				str = "\uff8c\uff9f\uff97\uff72\uff8a\uff9e\uff7c\uff70\uff8e\uff9f\uff98\uff7c\uff70";
				str2 = "確認する";
				break;
			default:
				str = "";
				str2 = "";
		}
		drawOutlinedText2(
				str, 28, menuIndex + 6, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
		logEvent(128, menuIndex, 80, 22, index, str2);
	}
	
	private void redrawFrame() {
		drawer.beginFrame();
		drawSpriteAt(this.dialogText);
		drawer.endFrame();
	}
	
	private String getDeviceName() {
		return Build.PRODUCT + " " + Build.MODEL;
	}
	
	private int indexOfFirstFlagB() {
		boolean[] items = changedItems;
		for (int i = 1; i < 26; i++) {
			if (items[i]) return i;
		}
		
		return -1;
	}
	
	private boolean isSpecialHand() {
		// The chance is (handBiasCode - 25000) / 100 in integer division, so 27500 gives 25. At
		// 35000 or more, both checks can roll.
		if (handBiasCode >= 25000 &&
				rollChance((handBiasCode - 25000) / 100)) {
			if (handStats[4] >= 2 && handStats[5] >= 6) {
				return true;
			}
		}
		if (handBiasCode >= 35000 &&
				rollChance((handBiasCode - 35000) / 100)) {
			return true;
		}
		return false;
	}
	
	// 調整画面でのキー入力を処理し、処理したらtrueを返す
	private boolean handleTouchAction(int keyCode, int value) {
		boolean flag = false;
		switch (keyCode) {
			case 0:
				// state is read again after applyAdjustment, so the start screen is redrawn only
				// if the state is still -10340.
				if (state == -10340) {
					applyAdjustment(value);
					flag = true;
				}
				if (state == -10340) {
					renderer.beginFrame();
					drawStartScreen();
					renderer.endFrame();
					flag = true;
				}
				break;
			case 3:
				if (state == -10340) {
					renderer.beginFrame();
					drawStartScreen();
					renderer.endFrame();
					flag = true;
				}
				break;
		}
		return flag;
	}
	
	// 左右の表示欄（id 1 / 2）の文字列を更新
	private void updateTextField(int id, String str) {
		int index;
		String str2 = getLabel(id, normalizeLabel(id, str));
		if (str2 == null) return;
		
		switch (id) {
			case 1:
				// Nothing is updated unless the text changed. An empty string clears the item flag
				// instead of setting its text.
				if (!logBuffer.toString().equals(str2)) {
					logBuffer = new StringBuffer(str2); showRankings = true;
					index = 5;
					if (findTileIndex(index) >= 0) {
						if (!str2.equals("")) {
							setTileFlag(index, true);
							setItemText(index, str2);
						} else {
							setTileFlag(index, false);
						}
					}
				}
				break;
			case 2:
				if (!debugBuffer.toString().equals(str2)) {
					debugBuffer = new StringBuffer(str2); isSelected = true;
					index = 6;
					if (findTileIndex(index) >= 0) {
						if (!str2.equals("")) {
							setTileFlag(index, true);
							setItemText(index, str2);
						} else {
							setTileFlag(index, false);
						}
					}
				}
				break;
		}
	}
	
	private void playSoundEffect() {
		int[] c2 = new int[14];
		switch (getDrawHandType()) {
			case 1:
				c2[0] = 0x2a02;
				break;
			case 2:
				c2[0] = 0x2b03;
				break;
			default: return;
		}
		chooseBestHand(c2);
	}
	
	// 背景画像の一部を描き直す（画面の上下または左右で画像を切り替える）
	private void drawBackgroundRegion(int x, int y, int width, int height) {
		Painter painter;
		Sprite sprite;
		int srcX, srcY, dstX, dstY;
		if (isCompact) {
			// Compact mode splits the background at y = 240, otherwise at x = 240.
			if (y >= 240) {
				if (bottomAreaHeight <= 0) return;
				painter = drawer;
				sprite = compactBackground;
				srcY = y - offsetY - 240;
				dstX = x;
				dstY = y - offsetY;
				srcX = x;
			} else {
				if (topAreaHeight <= 0) return;
				painter = drawer;
				sprite = compactBackground;
				dstY = y - offsetY;
				dstX = x;
				srcX = x;
				srcY = y;
			}
		} else {
			painter = drawer;
			if (x >= 240) {
				sprite = rightBackground;
				// For example, x = 300 with offsetX = 20 copies from srcX 40 of the right image to
				// dstX 280.
				srcX = x - offsetX - 240;
				dstX = x - offsetX;
				dstY = y;
			} else {
				sprite = leftBackground;
				dstX = x - offsetX;
				dstY = y;
				srcX = x;
			}
			srcY = y;
		}
		painter.drawRegion(sprite, dstX, dstY, srcX, srcY, width, height);
	}
	
	// 画面を退避してダイアログを表示し、選択結果を返す
	private boolean runPauseDialog() {
		dialogOpen = true;
		dialogAccepted = false;
		savedLeftLabel = new String(logBuffer);
		savedRightLabel = new String(debugBuffer);
		Sprite sprite = savedScreen = Sprite.create(getWidth(), getHeight());
		new Painter(sprite).drawImage(screenBuffer, 0, 0);
		updateTextField(1, "");
		updateTextField(2, "");
		redrawSoftKeys();
		pauseTimers();
		drawer.setFontSize(12);
		redrawFrame();
		// Waiting until every key is released keeps the key that opened the dialog from counting
		// as an answer.
		while (pollInputState() != 0) {
			sleepFor(15L);
		}
		// Bit 0x10 or 0x20 toggles the choice and bit 2 confirms it. The calling thread is blocked
		// in 15 ms sleeps until then.
		while ((pollInputState() & 2) == 0) {
			if ((pollInputState() & 0x10) == 0 && (pollInputState() & 0x20) == 0) {
				sleepFor(15L);
				continue;
			}
			dialogAccepted ^= true;
			redrawFrame();
			while (pollInputState() != 0) {
				sleepFor(15L);
			}
		}
		clearKeys();
		rebuildLayout();
		redrawLevel = 3;
		// The screen saved before the dialog is copied back, so the dialog leaves no trace.
		new Painter(screenBuffer).drawImage(savedScreen, 0, 0);
		drawer.setDrawMode(3);
		// In state -4 the labels are not restored. The title screen is redrawn only when the
		// dialog was declined.
		if (state != -4) {
			updateTextField(1, savedLeftLabel);
			updateTextField(2, savedRightLabel);
			redrawSoftKeys();
		} else if (!dialogAccepted) {
			redrawTitleScreen();
		}
		dialogOpen = false;
		if (dialogAccepted) {
			prepareRestart();
			restartRound();
		}
		return dialogAccepted;
	}
	
	private String getHiddenLabel() {
		String str = "";
		if ((flags & 4096) != 0) {
			str = "表示無し";
		} else {
			str = "有り";
		}
		return str;
	}
	
	// キー状態を返す（同じ押下状態が3秒続いたらクリア）
	private int pollInputState() {
		clearExpiredTimers(System.currentTimeMillis());
		if (!isCalled[0] && heldKeys != 0) {
			// keyPressTime 0 means no hold is being timed.
			if (keyPressTime == 0) {
				keyPressTime = System.currentTimeMillis();
			} else {
				// Keys held for 3000 ms or more are cleared along with the timer. No timing
				// happens while isCalled[0] is set.
				if (System.currentTimeMillis() - keyPressTime >= 3000) {
					keyPressTime = 0;
					heldKeys = 0;
				}
			}
		}
		return heldKeys;
	}
	
}
