package jp.ralrerel.majan17;
import android.graphics.Color;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.io.DataOutputStream;
import java.util.Calendar;

// This file shows one part of the MahjongView class: tile and button handling, saving,
// touch input and drawing helpers. The members this part uses but declares elsewhere are:
//   private void storeByMode(int mode)
//   private void setPlayerNames(String first, String second)
//   private void waitAnyKeyAndClear()
//   private String fetchPageText(String url)
//   private String[] splitString(char separator, String text)
//   private void openUrl(String url)
//   private void drawHandScreen()
//   private void fillRect(int x, int y, int w, int h, int color)
//   private int findTileIndex(int id)
//   private void handleAction(int code)
//   private int findHandValue(int first, int second, int slot)
//   private void showTitleScreen()
//   private int maxTextWidth(String text)
//   private boolean tryStartGame()
//   private boolean flushPendingRedraw()
//   private boolean consumePendingAt(int index)
//   private int findAltHitIndex(int x, int y, boolean flag)
//   private int findTappedCell(int x, int y)
//   private void setDisplayMode(int mode, int slot, boolean on)
//   private int mapTileIndex(int id)
//   private boolean checkAndCommit(int tile)
//   private boolean handleTouchAction(int x, int y)
//   private void updateTextField(int id, String text)
//   private void drawSpriteAt(int x, int y, int w, int h)
//   private void shuffleWall(int[][] grid, boolean flag)
//   private int nextGameMode(int mode)
//   private int getLayoutId()
//   private void onIdle(int code)
//   private int parseLeadingInt(String text)
//   private void drawButton(int id, String text, int x, int y, int w, int h, boolean lit)
//   private void onSlotReleased(int action)
//   private void drawMultiline(String text, int x, int y)
//   private void setSlotLit(int action, boolean lit)
//   private void refreshTime(boolean running)
//   private void clearPanels()
//   private void setClaimLit(int code, boolean lit)
//   private int computeAction(int undo)
//   private int evaluateTile(int tile)
//   public void pressKey(int action)
//   public void releaseKey(int action)
//   public void tapKey(int action)
//   public void handleInput(int x, int y)
class MahjongView extends SurfaceView implements SurfaceHolder.Callback, Runnable{
	// Drawing
	public static Painter drawer;
	private boolean hasPong;
	private boolean hasKan;
	private boolean scrollEnabled;
	private int currentPhase;
	private boolean darkMode;
	private int maxRounds;
	private boolean redrawingRankSlots;
	private int adCounter;
	private int lastTile;
	private boolean touchDisabled;
	private Sprite andBaseImage;
	private boolean slotHeld;
	private int dealerSeat;
	private boolean doubleRiichi;
	private boolean hasNorth;
	private int activeSeat;
	private int discardCount;
	private int heldCount;
	private int selectedIndex;
	private int callIndex;
	private Sprite andRightImage;
	private int lastX;
	private Sprite buttonSprite;
	private boolean answerYes;
	private Sprite backBitmap;
	private boolean claimPending;
	public int gameMode;
	private Painter screenPainter;
	public int flags;
	private Majan17 activity;
	private Sprite backBuffer2;
	private Sprite buttonDown;
	private boolean switchFrame;
	private int handSize2;
	private int freeSlots;
	private int discardIndex;
	private int rightMargin;
	private boolean forceFetch;
	private int dealPos;
	// (0, 0) of the MahjongView on the screen
	private int boardOffsetX;
	private int drawOffset;
	private int colorCount;
	private int boardOffsetY;
	private boolean extendedSpeedOption;
	private int dealerSeat2;
	private boolean levelSelectMode;
	private int dealerSeat3;
	private int touchedCell;
	private boolean clockAlwaysOn;
	private int lastDiscard2;
	private boolean dialogOpen;
	private int handSize3;
	private boolean needsRepaint;
	private int candidateCount;
	private int adCount;
	private int selectedIndex2;
	private boolean confirming2;
	private boolean dataReady;
	private boolean animDone;
	private Sprite buttonUp;
	private String noticeText;
	private int callTileX;
	private int deckSize;
	private boolean tallScreen;
	private boolean slotRedrawPending;
	private boolean wideScreen;
	private int pressedCell;
	private boolean settingsChanged;
	private boolean slotsHidden;
	private boolean connected;
	private boolean showModeMessage;
	private long messageUntil;
	private boolean needsRedraw;
	private int touchedAltIndex;
	private int canPon;
	private int canChi;
	private int blink;
	private boolean animating;
	private int pendingDraw;
	private int calledBits;
	private boolean adjusting;
	private boolean slot7Dirty;
	private String noticeTitle;
	private int callTileY;
	private boolean isLandscape;
	private boolean autoPlay;
	private boolean slot8Dirty;
	private int bestTile;
	private boolean canKan;
	private boolean canKan2;
	private boolean slot9Dirty;
	private Sprite buttonD;
	private int cursor;
	private boolean isSoundOn;
	private boolean slot10Dirty;
	private int claimTileX;
	private boolean slot4Visible;
	private int claimTileY;
	private boolean listSlotsVisible;
	private int bestScore;
	private int claimSeat;
	private boolean pagingEnabled;
	private Sprite buttonA;
	// Tile codes: 0x20000 and 0x10000 are kind flags, 0xf0 the suit, 0xf the number
	private int[] handTiles3 = new int[4];
	private int state = -10341;
	private int[] scoreBuf = new int[3];
	private int[][] handTiles;
	private int[] bonusByPlayer;
	private int[][] tileGrid;
	private int[][] cellCounts;
	private int[][] buttonTiles;
	private int[] discardHand;
	private int[] dorTiles;
	private int[] delayTable;
	private int[] handTiles2;
	private int[] handArray;
	private int[] buttonXs;
	private int[] bankPoints;
	private boolean[] bonusFlags;
	private boolean[] bonusEnabled;
	private int[] buttonYs;
	private int[] buttonWidths;
	private String[] logExtras;
	// Main thread
	private Thread gameThread;
	private boolean[] doraFlags;
	private int[] faceValues;
	private int handSize4;
	private int currentItem;
	private boolean[] touchActive;
	private boolean[] hitFlags;
	private int[] heldSlot;
	private int[] heldKey;
	int[] candidateIds;
	private int[] slotX;
	private int[] slotY;
	private int[] slotWidth;
	private int[] slotHeight;
	private boolean[] slotHasText;
	private boolean[] slotLit;
	private StringBuffer[] textBuffers;
	private int[] fanCounts;
	private int[] actionTurns;
	private int[] pointTable;
	private String[] fullMenuLabels;
	private int[] candidateTiles;
	private int[] callCounts;
	private String[] menuLabels;
	private TouchTracker soundPlayer;

	/**
	 * Writes the save record in a fixed field order, and that order is the file format: a reader
	 * must take the same sequence of bytes, ints, booleans and UTF strings. The leading byte is 7,
	 * followed by three more header bytes.
	 */
	private void saveData() {
		DataOutputStream os = null;
		int a,b;
		final int ver = 7;

		try {
			os = ConfigStore.openOutput("0", 0);
			os.writeByte(ver);
			os.writeByte(4);
			os.writeByte(1);
			os.writeByte(1);
			// Each of the 3 players gets 10 hand ints, then bonus, then score, so this block is 36
			// ints.
			for (int player=0; player<3;player++) {
				for(a=0;a<10;a++){
					os.writeInt(handTiles[player][a]);
				}
				os.writeInt(bonusByPlayer[player]);
				os.writeInt(scoreBuf[player]);
			}
			os.writeBoolean(hasNorth);
			os.writeBoolean(doubleRiichi);
			os.writeBoolean(doubleRiichi);
			os.writeBoolean(hasKan);
			os.writeInt(adCount);
			os.writeInt(deckSize);
			os.writeInt(deckSize);
			os.writeInt(deckSize);
			// The 3 by 12 board stores three ints per cell (tile, count, button tile), which is
			// 108 ints in row order.
			for(b=0;b<3;b++){
				for(a=0;a<12;a++){
					os.writeInt(tileGrid[b][a]);
					os.writeInt(cellCounts[b][a]);
					os.writeInt(buttonTiles[b][a]);
				}
			}
			for (a= 0; a <6; ++a) {
				os.writeInt(discardHand[a]);
			}
			// The loop variable only counts the 17 entries of each table; it does not index
			// players.
			for (int player=0; player<17;player++) {
				os.writeInt(dorTiles[player]);
				os.writeInt(delayTable[player]);
			}
			for (int player=0; player<14;player++) {
				os.writeInt(handTiles2[player]);
				os.writeInt(handArray[player]);
			}
			for (int player=0; player<2;player++) {
				os.writeInt(bankPoints[player]);
				os.writeBoolean(bonusFlags[player]);
				os.writeBoolean(bonusEnabled[player]);
			}
			for(a=0;a<5;a++){
				os.writeInt(callCounts[a]);
			}
			
			os.writeInt(currentPhase);
			os.writeInt(dealPos);
			os.writeInt(colorCount);
			os.writeInt(freeSlots);
			os.writeInt(discardIndex);
			os.writeInt(dealerSeat3);
			os.writeInt(lastDiscard2);
			os.writeInt(claimTileX);
			os.writeInt(claimTileY);
			os.writeInt(claimSeat);
			os.writeInt(pendingDraw);
			os.writeInt(drawOffset);
			os.writeInt(maxRounds);
			os.writeInt(callIndex);
			os.writeInt(lastX);
			// Each of the 20 labels goes through writeUTF, which throws on a null entry. Any
			// exception lands in the catch block.
			for(a=0;a<20;a++){
				os.writeUTF(menuLabels[a]);
			}
			os.close();
			ConfigStore.commit();
			
		} catch (Exception e) {
			// On failure the stream is still closed and the commit still runs, so whatever was
			// written so far is committed. Errors raised here are dropped.
			try {
				os.close();
				ConfigStore.commit();
			} catch (Exception g) {}
		}
	}

	private boolean canSelect(int x, int x0, int key) {
		findHandValue(x, x0, key);
		int pos = heldSlot[key];
		return false;
	}

	private boolean canUseAction(int key) {
		return false;
	}

	private void drawTextWithColor(String text, int x, int y, int color) {
		drawer.setColor(color);
		drawMultiline(text, x, y);
	}

	/**
	 * Text slots draw as buttons shifted from screen to board coordinates. Other slots repaint
	 * their background, unless a visibility rule below hides them, and a hidden slot keeps its
	 * slotLit value.
	 */
	private void drawSlot(int id, boolean lit) {
		int index = findTileIndex(id);
		if (index >= 0) {
			if (slotHasText[index]) {
				drawButton(id, new String(textBuffers[index]), slotX[index] - boardOffsetX, slotY[index] - boardOffsetY, slotWidth[index], slotHeight[index], lit);
				slotLit[index] = lit;
			} else if (!slotsHidden) {
				if (id == 4 && !slot4Visible) {
					return;
				}
				if (21 <= id && id <= 30 && !listSlotsVisible) {
					return;
				}
				if (11 <= id && id <= 12 && !scrollEnabled && !pagingEnabled) {
					return;
				}
				if (id == 12 && !pagingEnabled && !scrollEnabled) {
					return;
				}
				if (7 <= id && id <= 10 && !redrawingRankSlots) {
					return;
				}
				int x, y, w, h;
				if (dialogOpen && !tallScreen && !wideScreen && (flags & 0x400) == 0 && (14 > id || id > 20)) {
					x = slotX[index];
					y = slotY[index];
					w = slotWidth[index];
					h = slotHeight[index];
				} else {
					// Covers one pixel past each edge, for example a 10x10 slot at (5,5) repaints
					// 12x12 from (4,4).
					x = slotX[index] - 1;
					y = slotY[index] - 1;
					w = slotWidth[index] + 2;
					h = slotHeight[index] + 2;
				}
				drawSpriteAt(x, y, w, h);
				slotLit[index] = false;
			}
		}
	}

	/**
	 * Ends by returning state to the value kept in drawOffset, but only after a key is pressed.
	 */
	private void goBack() {
		setPlayerNames("", "\u623b\u308b");
		tryStartGame();
		drawHandScreen();
		flushPendingRedraw();
		waitAnyKeyAndClear();
		state = drawOffset;
	}

	/**
	 * Counts copies among the 36 board cells, the first discardHand entry and the 14 handArray
	 * entries.
	 */
	private int countVisibleTile(int val) {
		int ans=0;
		for(int b=0;b<3;b++){
			for(int a=0;a<12;a++){
				if(buttonTiles[b][a]==val){
					ans++;
				}
			}
		}
		if(discardHand[0]==val){
			ans++;
		}
		for(int a=0;a<14;a++){
			if(handArray[a]==val){
				ans++;
			}
		}
		return ans;
	}

	// True for 1-4-7 of one suit in any order
	private boolean isSameSuit(int idx1, int idx2, int idx3) {
		int[] tiles = handTiles3;
		int t1 = tiles[idx1];
		if ((t1 & 0x20000) != 0) {
			int t2 = tiles[idx2];
			if ((t2 & 0x20000) != 0) {
				int t3 = tiles[idx3];
				if ((t3 & 0x20000) != 0 && (t1 & 0xf0) == (t2 & 0xf0) && (t2 & 0xf0) == (t3 & 0xf0)) {
					int n1 = t1 & 0xf;
					int n2 = t2 & 0xf;
					int n3 = t3 & 0xf;
					if (n1 == 1 && n2 == 4 && n3 == 7) {
						return true;
					}
					if (n1 == 1 && n2 == 7 && n3 == 4) {
						return true;
					}
					if (n1 == 4 && n2 == 1 && n3 == 7) {
						return true;
					}
					if (n1 == 4 && n2 == 7 && n3 == 1) {
						return true;
					}
					if (n1 == 7 && n2 == 1 && n3 == 4) {
						return true;
					}
					if (n1 == 7 && n2 == 4 && n3 == 1) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * A touch consumed by handleTouchAction does not reach handleInput.
	 */
	private void dispatchTouch(int x, int y) {
		if (handleTouchAction(x, y)) {
			return;
		}
		handleInput(x, y);
	}

	/**
	 * The slot is the pointer index. The held id is reset to -1 first, so a press that hits
	 * nothing leaves no held id.
	 */
	private void onTouchDown(int x, int y, int slot) {
		if (touchDisabled) {
			return;
		}
		int[] held = heldSlot;
		held[slot] = -1;
		touchedCell = -1;
		touchedAltIndex = -1;
		if ((held[slot] = findHandValue(x, y, slot)) != -1) {
			setDisplayMode(heldSlot[slot], slot, true);
			slotHeld = true;
			drawer.beginFrame();
			setSlotLit(heldSlot[slot], true);
			drawer.endFrame();
			int id = heldSlot[slot];
			boolean press;
			// Ids 13 to 16, 18 and 20 only act on release, so they hold key 8 and send no press.
			if (id != 18 && id != 20) {
				switch (id) {
				case 13:
				case 14:
				case 15:
				case 16:
					heldKey[slot] = 8;
					press = false;
					break;
				default:
					switch (id) {
					// Ids 31 to 34 press a direction (4 or 5) at once, then press 2 or 3 as the
					// held key below.
					case 31:
						pressKey(4);
						heldKey[slot] = 2;
						break;
					case 32:
						pressKey(5);
						heldKey[slot] = 2;
						break;
					case 33:
						pressKey(4);
						heldKey[slot] = 3;
						break;
					case 34:
						pressKey(5);
						heldKey[slot] = 3;
						break;
					default:
						heldKey[slot] = mapTileIndex(id);
						break;
					}
					press = true;
					break;
				}
			} else {
				heldKey[slot] = 8;
				press = false;
			}
			if (press) {
				pressKey(heldKey[slot]);
			}
		}
		if (slot != 0) {
			return;
		}
		int cell = findTappedCell(x, y);
		touchedCell = cell;
		if (cell != -1) {
			storeByMode(cell);
			needsRepaint = true;
		}
		if ((touchedAltIndex = findAltHitIndex(x, y, true)) != -1) {
			drawer.beginFrame();
			setClaimLit(touchedAltIndex, true);
			drawer.endFrame();
			int index = touchedAltIndex;
			switch (index) {
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
				// In state 13, items 7 to 15 pick entries 0 to 8 instead of going to onIdle.
				if (state == 13) {
					index -= 7;
					selectedIndex = index;
					needsRepaint = true;
					break;
				}
				onIdle(index);
				break;
			default:
				break;
			}
		}
	}

	private int defaultSelection(int key) {
		return -1;
	}

	private void drawCenteredText(String text, int y, int color) {
		drawer.setColor(color);
		// Centres on the 240 pixel board, so text 100 wide starts at x 70.
		drawMultiline(text, (240 - maxTextWidth(text)) / 2, y);
	}

	private void redrawSlot(int id) {
		int index = findTileIndex(id);
		if (index >= 0) {
			drawSlot(id, slotLit[index]);
		}
	}

	// Stores the column and row of the best rated tile in result[0] and result[1]
	private void findBestTile(int[] result) {
		result[0] = 0;
		result[1] = 0;
		int best = -99999999;
		for (int b = 0; b < 3; b++) {
			for (int a = 0; a < 12; a++) {
				int tile = buttonTiles[b][a];
				// 8388608 marks an empty cell
				if (tile != 8388608) {
					int score = evaluateTile(tile);
					if (best < score) {
						result[0] = a;
						result[1] = b;
						best = score;
					}
				}
			}
		}
	}

	private int countDoraTile(int val) {
		int ans = 0;
		for (int a = 0; a < 17; a++) {
			if (dorTiles[a] == val) {
				ans++;
			}
		}
		return ans;
	}

	/**
	 * Result is 0 to 4 over the four hand entries.
	 */
	private int countFlaggedTiles() {
		int ans = 0;
		for (int a = 0; a < 4; a++) {
			if ((handTiles3[a] & 0x20000) != 0) {
				ans++;
			}
		}
		return ans;
	}

	// True for one number in three different suits
	private boolean isSameNumberMixedSuits(int idx1, int idx2, int idx3) {
		int[] tiles = handTiles3;
		int t1 = tiles[idx1];
		if ((t1 & 0x20000) != 0) {
			int t2 = tiles[idx2];
			if ((t2 & 0x20000) != 0) {
				int t3 = tiles[idx3];
				if ((t3 & 0x20000) != 0 && (t1 & 0xf) == (t2 & 0xf) && (t2 & 0xf) == (t3 & 0xf)
						&& (t1 & 0xf0) != (t2 & 0xf0) && (t2 & 0xf0) != (t3 & 0xf0) && (t3 & 0xf0) != (t1 & 0xf0)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Only touches that were marked active reach this point. Slot 0 is the only pointer that also
	 * resolves board cells and alternate items.
	 */
	private void onTouchUp(int x, int y, int slot) {
		if (!touchActive[slot]) {
			return;
		}
		int id = heldSlot[slot];
		int key = 0;
		if (id != -1) {
			setDisplayMode(id, slot, false);
			drawer.beginFrame();
			setSlotLit(heldSlot[slot], false);
			drawer.endFrame();
			onSlotReleased(heldSlot[slot]);
			if (heldSlot[slot] == 13) {
				openUrl("https://app-maker.example/");
			}
			int released = heldSlot[slot];
			// Ids 14, 15, 16 and 19 flip the flag bits 0x20, 0x40, 0x80 and 0x400. Ids 18 and 20
			// change the speed and the game mode.
			if (released == 14) {
				settingsChanged = true;
				flags ^= 0x20;
			}
			if (released == 15) {
				settingsChanged = true;
				flags ^= 0x40;
			}
			if (released == 16) {
				settingsChanged = true;
				flags ^= 0x80;
			}
			if (released == 19) {
				settingsChanged = true;
				flags ^= 0x400;
			}
			if (released == 18) {
				settingsChanged = true;
				int newFlags;
				if (extendedSpeedOption) {
					int f = flags;
					// With the extended option, no bit becomes 0x200 and 0x200 becomes none. A
					// 0x100 left by the plain toggle also becomes none.
					newFlags = (f & 0x200) != 0 ? f & ~0x100 & ~0x200 : (f & 0x100) != 0 ? f & ~0x100 : f | 0x200;
				} else {
					newFlags = flags ^ 0x100;
				}
				flags = newFlags;
				showModeMessage = false;
				messageUntil = System.currentTimeMillis() + 2500L;
			}
			if (heldSlot[slot] == 20) {
				settingsChanged = true;
				gameMode = nextGameMode(gameMode);
				showModeMessage = true;
				messageUntil = System.currentTimeMillis() + 4000L;
			}
			heldSlot[slot] = -1;
			if (!canUseAction(heldKey[slot])) {
				releaseKey(heldKey[slot]);
			}
			if (heldCount == 0) {
				slotHeld = false;
			}
		}
		if (slot != 0) {
			return;
		}
		int cell = touchedCell;
		if (cell != -1) {
			int action = computeAction(cell);
			if (action != 0) {
				// The cell is cleared only when it maps to a non-zero action. Otherwise it stays
				// set.
				touchedCell = -1;
				pressedCell = -1;
				tapKey(action);
			}
		}
		int index = touchedAltIndex;
		if (index != -1) {
			if (levelSelectMode) {
				switch (index) {
				case 7:
				case 8:
				case 9:
				case 10:
				case 11:
				case 12:
				case 13:
				case 14:
				case 15:
					// In level select, items 7 to 15 become choices 0 to 8 and send no key below.
					index -= 7;
					handleAction(index);
					break;
				default:
					break;
				}
			}
			drawer.beginFrame();
			setClaimLit(touchedAltIndex, false);
			drawer.endFrame();
			// Items 0 and 1 both send key 1 and differ only in answerYes. Items 3 to 6 send keys
			// 4, 5, 2 and 3, and any other item sends key 1.
			switch (touchedAltIndex) {
			case 0:
				answerYes = true;
				key = 1;
				break;
			case 1:
				answerYes = false;
				key = 1;
				break;
			case 3:
				key = 4;
				break;
			case 4:
				key = 5;
				break;
			case 5:
				key = 2;
				break;
			case 6:
				key = 3;
				break;
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
				if (levelSelectMode) {
					break;
				}
				if (state == 13) {
					key = 5;
					break;
				}
				key = getLayoutId();
				break;
			default:
				key = 1;
				break;
			}
			touchedAltIndex = -1;
			if (key != 0) {
				tapKey(key);
			}
		}
	}

	private int passThrough(int key) {
		return key;
	}

	private void updateClock() {
		int f = flags;
		boolean inDialog = true;
		if ((f & 1) == 0 && !clockAlwaysOn) {
			inDialog = false;
		}
		// Runs when outside a dialog with the clock on, or when no time has been drawn yet. State
		// -4 never refreshes.
		if(((dialogOpen == false) && inDialog || currentItem == 0) && state != 0xFFFFFFFC) {
			Calendar cal = Calendar.getInstance();
			// Minutes since midnight, 0 to 1439, for example 13:05 gives 785.
			int a =cal.get(Calendar.HOUR_OF_DAY)*60 + cal.get(Calendar.MINUTE);
			int last = currentItem;
			if(last != a || last == 0) {
				currentItem= a;
				refreshTime(inDialog);
			}
		}
	}

	private void drawGradientPanel(int x, int y, int w, int h, boolean lit) {
		boolean dark = darkMode;
		int row = 0;
		if (dark) {
			if (!lit) {
				fillRect(x, y, w, h, Color.rgb(0, 0, 0));
				int innerW = w - 1;
				int innerH = h - 1;
				// Rows run to h-2 and width is w-1, so a one pixel black edge stays on the right
				// and bottom. Needs h of at least 3, since h = 2 divides by zero.
				for (; row < innerH; row++) {
					// Dark shade falls from 238 on row 0 to 11900/65 = 183 on the last row.
					int level = 11900 / (row * 15 / (innerH - 1) + 50);
					fillRect(x, y + row, innerW, 1, Color.rgb(level, level, level));
				}
				return;
			}
		} else if (!lit) {
			fillRect(x, y, w, h, Color.rgb(0, 0, 0));
			int innerW = w - 1;
			int innerH = h - 1;
			for (; row < innerH; row++) {
				// Level goes from 50 to 85, so colour goes from rgb(80,160,255) on row 0 to
				// rgb(47,94,150) on the last row.
				int level = row * 35 / (innerH - 1) + 50;
				fillRect(x, y + row, innerW, 1, Color.rgb(4000 / level, 8000 / level, 12750 / level));
			}
			return;
		}
		fillRect(x, y, w, h, Color.rgb(255, 255, 0));
	}

	private boolean discardBestTile() {
		int[] pos = new int[2];
		findBestTile(pos);
		int[] discards = delayTable;
		int index = discardIndex;
		int[][] grid = buttonTiles;
		// The chosen tile is appended to delayTable, which saveData stores with 17 entries, and
		// its cell is marked empty.
		int tile = discards[index] = grid[pos[1]][pos[0]];
		grid[pos[1]][pos[0]] = 8388608;
		discardIndex = index + 1;
		colorCount--;
		shuffleWall(grid, false);
		tryStartGame();
		showTitleScreen();
		consumePendingAt(100);
		if (checkAndCommit(tile)) {
			return true;
		}
		return false;
	}

	/**
	 * Counts the same places as countVisibleTile, plus both 17-entry tables.
	 */
	private int countTileOnBoard(int val) {
		int ans=0;
		for(int b=0;b<3;b++){
			for(int a=0;a<12;a++){
				if(buttonTiles[b][a]==val){
					ans++;
				}
			}
		}
		for(int a=0;a<17;a++){
			if(dorTiles[a] == val)
				ans++;
			if(delayTable[a]==val)
				ans++;
		}
		if(discardHand[0]==val){
			ans++;
		}
		for(int a=0;a<14;a++){
			if(handArray[a]==val){
				ans++;
			}
		}
		return ans;
	}

	// Fetches the notice lines at most once a month unless forced
	private boolean fetchNews(boolean showWait) {
		Calendar cal = Calendar.getInstance();
		// Calendar.MONTH counts from 0, so March of year Y gives Y*100+3. callIndex holds the
		// month of the last successful fetch.
		int month = cal.get(Calendar.YEAR) * 100 + cal.get(Calendar.MONTH) + 1;
		if (month == callIndex && !forceFetch) {
			return true;
		}
		int next = lastX;
		// lastX is the earliest month for the next fetch, as sent in reply field 1. It is honoured
		// only when the wait screen is shown.
		if (month < next && next != 0 && showWait && !forceFetch) {
			return true;
		}
		int a = 0;
		if (showWait) {
			fillRect(0, 0, 240, 240, Color.rgb(0, 0, 0));
			screenPainter.flush();
		}
		String[] fields = splitString('|', fetchPageText("http://info.app-maker.example/common/getinfo.php?last=" + callIndex + "&app=Majan17&type=2"));
		if (showWait) {
			tryStartGame();
		}
		// The reply is split on '|' and must hold "OK", the next month and 20 labels, which is at
		// least 22 fields. Fewer fields throw.
		if (fields[0].equals("OK")) {
			for (; a < 20; a++) {
				menuLabels[a] = fields[a + 2];
			}
			callIndex = month;
			lastX = parseLeadingInt(fields[1]);
			saveData();
			return true;
		}
		return false;
	}

	/**
	 * Needs the 0x10000 flag on all three tiles and compares only number bits, so 0x10005 and
	 * 0x10025 match.
	 */
	private boolean isTriplet(int idx1, int idx2, int idx3) {
		int[] tiles = handTiles3;
		int t1 = tiles[idx1];
		if ((t1 & 0x10000) != 0) {
			int t2 = tiles[idx2];
			if ((t2 & 0x10000) != 0) {
				int t3 = tiles[idx3];
				if ((t3 & 0x10000) != 0 && (t1 & 0xf) == (t2 & 0xf) && (t2 & 0xf) == (t3 & 0xf)) {
					return true;
				}
			}
		}
		return false;
	}

	private void clearMargins() {
		// Coordinates are relative to the board, so the top band above it sits at negative y. In
		// dialog layout only tall or wide screens get that band. Otherwise the left and right
		// bands are painted.
		if (!dialogOpen || !Majan17.fullScreen) {
			activity.setFullScreen(true);
			updateTextField(1, "");
			updateTextField(2, "");
			clearPanels();
			if (dialogOpen) {
				if (!tallScreen && !wideScreen) {
					return;
				}
				screenPainter.beginFrame();
				int top = boardOffsetY;
				fillRect(0, -top, 240, top, Color.rgb(0, 0, 0));
			} else {
				screenPainter.beginFrame();
				int left = boardOffsetX;
				fillRect(-left, 0, left, 240, Color.rgb(0, 0, 0));
				fillRect(240, 0, rightMargin, 240, Color.rgb(0, 0, 0));
			}
			screenPainter.endFrame();
		}
	}

	private void flushPendingSlots() {
		if (!slot7Dirty && !slot8Dirty && !slot9Dirty && !slot10Dirty) {
			return;
		}
		// Lets drawSlot paint ids 7 to 10, which it skips otherwise.
		redrawingRankSlots = true;
		synchronized (Lock.lock) {
			// A frame that is already open is drawn into directly. A frame in progress is used
			// only from the game thread. Otherwise a frame of its own is opened.
			if (drawer.isFrameOpen()) {
				if (slot7Dirty) {
					redrawSlot(7);
				}
				if (slot8Dirty) {
					redrawSlot(8);
				}
				if (slot9Dirty) {
					redrawSlot(9);
				}
				if (slot10Dirty) {
					redrawSlot(10);
				}
			} else if (drawer.isDrawing()) {
				// Only the main thread may draw now; others leave it for later
				if (Thread.currentThread().getId() != gameThread.getId()) {
					// The dirty flags stay set, so a later call still draws these slots.
					slotRedrawPending = true;
					return;
				}
				if (!drawer.isCanvasHeld()) {
					drawer.holdCanvas();
				}
				if (slot7Dirty) {
					redrawSlot(7);
				}
				if (slot8Dirty) {
					redrawSlot(8);
				}
				if (slot9Dirty) {
					redrawSlot(9);
				}
				if (slot10Dirty) {
					redrawSlot(10);
				}
				if (!drawer.isCanvasHeld()) {
					drawer.releaseCanvas();
				}
			} else {
				drawer.beginFrame();
				if (slot7Dirty) {
					redrawSlot(7);
				}
				if (slot8Dirty) {
					redrawSlot(8);
				}
				if (slot9Dirty) {
					redrawSlot(9);
				}
				if (slot10Dirty) {
					redrawSlot(10);
				}
				drawer.endFrame();
			}
			// Flags are cleared inside the lock so that a concurrent set is not lost between
			// drawing and clearing.
			slot7Dirty = false;
			slot8Dirty = false;
			slot9Dirty = false;
			slot10Dirty = false;
		}
		redrawingRankSlots = false;
	}

	/**
	 * In states 102 and 103, keys 2 to 5 flag a claim, 20 becomes 9 and 21 becomes 18. In state
	 * 104, 21 becomes 1 and sets dealerSeat2 to 3.
	 */
	private int remapKey(int ret) {
		switch(state) {
		case 102:
		case 103:
			if (2 <= ret&&ret <= 5) {
				claimPending = true;
			} else if (ret == 20){
				ret = 9;
			} else if (ret == 21){
				ret = 18;
			}
			break;
		case 104:
			if (ret == 21){
				ret = 1;
				dealerSeat2 = 3;
			}
			break;
		default:
			break;
		}
		return ret;
	}
}
