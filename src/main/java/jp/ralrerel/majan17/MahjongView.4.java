package jp.ralrerel.majan17;

import android.graphics.Color;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

/**
 * Surface callbacks and the game thread share this view, so fields read by both should be changed
 * only with that in mind.
 */
class MahjongView extends SurfaceView implements SurfaceHolder.Callback, Runnable{
	public static Painter drawer;
	private boolean hasFlipped;
	private int buttonOffsetA;
	private Sprite bgSprite;
	private boolean isDealer;
	private Sprite backBuffer;
	private boolean paused;
	private byte dataVersion;
	private int defaultLevel;
	private int cursorIndex;
	private int cursorColumn;
	private boolean drawing;
	private byte recordVersion;
	private int bonusLevel;
	private Sprite dealButton;
	private int currentLevel;
	private byte optionVersion;
	private int startLevel;
	private Sprite discardButtonA;
	private boolean optionEnabled;
	private Sprite continueButton;
	private int boardX;
	private Sprite discardButtonC;
	private boolean gameOver;
	private int dealerIndex;
	private Sprite discardButtonD;
	private long lastTapTime;
	private boolean busy;
	private boolean keyMode;
	private Sprite buttonB;
	private Sprite buttonA;
	private Random random;
	private Sprite backBitmap;
	private boolean soundEnabled;
	private boolean promptHighlight;
	private float touchX;
	private Sprite buttonD;
	private boolean vibrationEnabled;
	private float touchY;
	private Sprite iconSprite;
	private boolean autoPlay;
	private boolean hintShown;
	private long startTime;
	private boolean touching;
	private Sprite frameSprite;
	private int tapCount;
	private volatile boolean surfaceReady;
	public int appVersion;
	private Sprite cursorSprite;
	private int menuCount;
	private int menuCursor;
	private Sprite titleSprite;
	private Painter renderer;
	public int lastVersion;
	private int resultCode;
	public int flags;
	private Majan17 activity;
	public int launchCount;
	private boolean adjusting;
	private int lastLaunchDay;
	private int adjustCount;
	private int scrollY;
	private int extraLaunches;
	private boolean showNotice;
	private int roundCount;
	private boolean initialized;
	private int frameCount;
	private int turnCount;
	private boolean dialogOpen;
	private int discardCount;
	private boolean extraFlag;
	private boolean riichiDeclared;
	private int currentPlayer;
	private int gameMode;
	private int selectedIndex2;
	private boolean firstTurn;
	private boolean canChi;
	private boolean waiting;
	private Sprite tileSprite;
	private String message;
	private boolean animDone;
	private int activeButtonIndex;
	private int bonusIndex;
	private boolean confirming2;
	private int selectedItem;
	private boolean menuVisible;
	private int previousState;
	private boolean redrawNeeded;
	private int scoreDelta;
	public int playCount;
	private boolean animDone2;
	private boolean tutorialDone;
	private int logCount;
	private int currentTile;
	private boolean tsumoWin;
	private int touchState;
	private boolean ronWin;
	private boolean extraMenuEnabled;
	private int calledBits;
	private int handSize2;
	private int bestScore;
	private Sprite andUpImage;
	private int bestAssist;
	private int buttonX;
	private Sprite andDownImage;
	private int bestHanPoints;
	private int cursorY;
	private int buttonY;
	private Sprite andLeftImage;
	private int buttonOffsetB;
	private Sprite andRightImage;
	private int[] handTiles3 = new int[4];
	private int[] seatOrder = new int[6];
	private int[] bestHand = new int[14];
	private int[] bestHandType = new int[14];
	private int state = -10341;
	private int[][] handTiles;
	private int[] bonusByPlayer;
	private int[][] discards;
	private int[][] meldTiles;
	private int[][] playerHands;
	private int[] scores;
	private int[] riichiTurns;
	private int[] windOrder;
	private int[] doraTiles;
	private boolean[] riichiFlags;
	private boolean[] furitenFlags;
	private int tileCount;
	private Thread gameThread;
	private boolean[] channelEnabled;
	private int[] channelValues;
	private boolean[] pressed;
	private long[] pressTimes;
	private String profileName;
	private boolean[] touchEnabled;
	private int[] itemStates;
	private int[] buttonXs;
	private int[] buttonYs;
	private int[] buttonWidths;
	private int[] buttonHeights;
	private int[] logTimes;
	private int[] menuItems;
	private int[] handX;
	private int[] countArray2;
	final int[][] paletteTable;
	private String[] labels;
	private SurfaceHolder surfaceHolder;
	private Storage store;

	private boolean flushPendingRedraw(){
		if(this.initialized){
			this.initialized = false;
			this.renderer.flush();
			return true;
		}
		return false;
	}

	// Fills the list of menu entries shown for the current dialog mode.
	private void buildMenuList(){
		// At most six entries are written, so menuItems must hold at least six. Entry 0 appears
		// only with the dialog closed, and entry 1 only with it open, extraMenuEnabled set and
		// flag 0x400 set.
		this.menuCount = 0;
		boolean open = this.dialogOpen;
		if(!open){
			this.menuItems[this.menuCount++] = 0;
		}
		if(open && this.extraMenuEnabled && (this.flags & 0x400) != 0){
			this.menuItems[this.menuCount++] = 1;
		}
		this.menuItems[this.menuCount++] = 2;
		this.menuItems[this.menuCount++] = 3;
		this.menuItems[this.menuCount++] = 4;
		this.menuItems[this.menuCount++] = 5;
		this.menuItems[this.menuCount++] = 6;
	}

	private void drawTextWhite(String s, int x, int y){
		drawTextColored(s, x, y, true);
	}

	private void drawFullBoard(){
		drawBackground();
		drawFrontRows(24, 138);
		drawTopRows(24, 36);
		drawPlayerTiles(8, 208, true);
		drawOpponentSlots(216, 0, true);
		drawCenterRows(94);
		drawDoraTiles(16, 136);
		drawOpponentTiles(16, 36);
	}

	private Sprite getButtonForIndex(int index) {
		boolean open = this.dialogOpen;
		Sprite bs = null;
		if(open) {
			switch (index) {
			case 0: bs = this.andUpImage; break;
			case 1: bs = this.andDownImage; break;
			case 2: bs = this.andLeftImage; break;
			case 3: bs = this.andRightImage; break;
			case 4: bs = this.dealButton; break;
			case 5:
			case 6:
				bs = this.animDone ? this.backBuffer : this.bgSprite;
				if(this.confirming2) bs = this.bannerSprite();
				break;
			case 7:
			case 8:
			case 9:
			case 10: bs = this.bannerSprite(); break;
			case 11:
			case 12: bs = this.buttonA; break;
			case 13: bs = this.backBitmap; break;
			case 22:
			case 23:
			case 24:
			case 25:
			case 26:
			case 27:
			case 28:
			case 29:
			case 30: bs = this.buttonD; break;
			default: break;
			}
		}else {
			switch (index) {
			case 0: bs = this.discardButtonA; break;
			case 1: bs = this.continueButton; break;
			case 2: bs = this.discardButtonC; break;
			case 3: bs = this.discardButtonD; break;
			case 4:
			case 11:
			case 12: bs = this.buttonA; break;
			case 5:
			case 6: bs = this.buttonB; break;
			case 7:
			case 8:
			case 9:
			case 10: bs = this.bannerSprite(); break;
			case 13: bs = this.backBitmap; break;
			default: break;
			}
		}
		// Once layoutDialogButtons has run, indices 0 to 4 use these sprites whether or not the
		// dialog is open.
		if(this.animDone2) {
			if(index == 0) {
				bs = this.discardButtonA;
			}else if(index == 1) {
				bs = this.continueButton;
			}else if(index == 2) {
				bs = this.discardButtonC;
			}else if(index == 3) {
				bs = this.discardButtonD;
			}else if(index == 4) {
				bs = this.buttonA;
			}
		}
		// Indices with no sprite return null without calling selectButton.
		return bs != null ? selectButton(index, bs) : bs;
	}

	private Sprite bannerSprite(){
		return this.confirmSprite;
	}

	private int calcSlotX(int colIndex, int slotOffset){
		int noIdx = noIndex(colIndex);
		// A result of -3 anchors the slot 50 px in from the right edge of the 240 px area. For
		// example, offset 10 gives 180.
		if(noIdx == -3) {
			return 240 - slotOffset - 50;
		}
		if(noIdx == -2 || noIdx == -1) {
			return slotOffset + 136;
		}
		return slotOffset + noIndex(colIndex);
	}

	/**
	 * Unlike flushPendingRedraw, this always sleeps, whether or not a flush was pending.
	 */
	private boolean consumePendingAt(int i){
		if(this.initialized){
			this.initialized = false;
			this.renderer.flush();
			sleepAndRefresh(i);
			return true;
		}
		sleepAndRefresh(i);
		return false;
	}

	private void layoutDialogButtons(int x, int y) {
		int[] offsets = getItemOffsets(-1, x, y);
		// Setting this makes getButtonForIndex use the fixed sprites for indices 0 to 4.
		this.animDone2 = true;
		this.buttonX = offsets[0] + x;
		this.buttonY = offsets[1] + y;
		this.buttonOffsetB = percentOf(88);
		this.buttonOffsetA = percentOf(88);
		// Mirrors the 94 px wide group to the other side of the 240 px area.
		if (this.dialogOpen && this.extraFlag) {
			this.buttonX = 240 - (this.buttonX + 94);
		}
		// Items 0 and 1 are stacked 20x38 keys, and items 2 and 3 are 38x26 keys side by side 34
		// px lower.
		int columnX = x + 34;
		addMenuItem(0, columnX, y, 20, 38, true, "");
		addMenuItem(1, columnX, y + 50, 20, 38, true, "");
		int rowY = y + 34;
		addMenuItem(2, x, rowY, 38, 26, true, "");
		addMenuItem(3, x + 50, rowY, 38, 26, true, "");
	}

	private void updateBestHand(int[] tiles, int[] types, boolean flag, boolean flag1) {
		int empty = 1;
		int score = 0;
		for (int i = 0; i < 14; i++) {
			int tile = tiles[i];
			// Tiles 0 and 0x102 are skipped. Tile 0x106 still counts as present but keeps the type
			// the caller passed.
			if (tile != 0 && tile != 0x102) {
				if (tile != 0x106) {
					int type = (tile & 0xf00) >> 8;
					types[i] = type;
					if (!this.hasFlipped && (tiles[i] & 0x1000) != 0) {
						type--;
						types[i] = type;
					}
				}
				empty = 0;
			}
		}
		int hiScore = calcPayout(tiles, types, flag, flag1);
		int hiHanPoints = sumArray(tiles, types);
		if (empty == 0) {
			score = hiScore;
		}
		// Either a higher payout or more han replaces the best. The arrays are kept by reference,
		// so later changes by the caller also change the stored best.
		if (score > this.bestScore || hiHanPoints > this.bestHanPoints) {
			this.bestScore = score;
			this.bestHand = tiles;
			this.bestHandType = types;
			this.bestHanPoints = hiHanPoints;
			this.bestAssist = calcScore(flag, flag1);
		}
	}

	private void drawTextColored(String text, int x, int y, boolean highlighted){
		int level;
		if(highlighted){
			level = 255;
		}else{
			level = 170;
		}
		drawShadowedText(text, x, y, Color.rgb(level, level, level), Color.rgb(0, 0, 0));
	}

	private void drawSimpleBoard(){
		drawBackground();
		drawFrontRows(24, 108);
		drawBackRows(216, 44);
		drawPlayerTiles(8, 208, false);
		drawCenterRows(66);
	}

	private byte[] downloadPage(String url){
		String target = replaceAll(replaceAll(url, "http://android.vendor.example/", "https://vendor.example/sp/android/"),
				"http://vendor.example/", "https://vendor.example/");
		// Only URLs with a query string get the extra parameters. The nvl key is added only when
		// the URL does not already carry one.
		if(target.indexOf("?") >= 0) {
			target = target + "&android=on";
		}
		String full = target.indexOf("?") >= 0 && target.indexOf("nvl=") < 0 ? target + "&nvl=" + buildLookupKey() : target;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(full).openConnection();
			conn.setRequestMethod("GET");
			conn.connect();
			InputStream in = conn.getInputStream();
			byte[] buff = readAllBytes(in);
			in.close();
			conn.disconnect();
			return buff;
		} catch (Exception e) {
			return null;
		}
	}

	private int findHitIndex(int x, int y){
		for (int k = 0; k < this.logCount; k++) {
			int btnLeft = this.buttonXs[k];
			// Hits are tested with a 12 px margin around each item. The first match in list order
			// wins, and the item's id is returned, not its index.
			if (btnLeft - 12 <= x && x <= btnLeft + this.buttonWidths[k] + 12) {
				int btnTop = this.buttonYs[k];
				if (btnTop - 12 <= y && y <= btnTop + this.buttonHeights[k] + 12) {
					return this.logTimes[k];
				}
			}
		}
		return -1;
	}

	private void showMessage(String message, int code){
		drawer.reset();
		drawer.setFontSize(12);
		this.message = message;
		this.bonusIndex = code;
		this.activity.handler.post(new Runnable() {
			@Override
			public void run() {
				MahjongView view = MahjongView.this;
				view.showInputDialog(view.message);
			}
		});
	}

	// Breaks the text into lines no wider than maxWidth, keeping punctuation and short digit runs together.
	private String wrapText(String text, int maxWidth){
		int pos = 0;
		String result = "";
		int lineStart = 0;
		while (pos < text.length()) {
			// Only one leading space is dropped from each line.
			if (text.charAt(lineStart) == ' ') {
				lineStart++;
				pos++;
			}
			int breakAt = text.indexOf('\n', lineStart);
			int newlineAt;
			// An explicit newline is used only when the text before it fits. Otherwise the line
			// grows one character at a time until it is too wide.
			if (breakAt == -1 || this.renderer.textWidth(text.substring(lineStart, breakAt)) > maxWidth) {
				int next;
				for (; pos < text.length(); pos = next) {
					Painter painter = this.renderer;
					next = pos + 1;
					if (painter.textWidth(text.substring(lineStart, next)) > maxWidth) {
						break;
					}
				}
				breakAt = pos;
				newlineAt = -1;
			} else {
				newlineAt = breakAt;
			}
			adjust: {
				if (breakAt < text.length()) {
					char c = text.charAt(breakAt);
					switch (c) {
					// These punctuation marks stay at the end of the current line instead of
					// starting the next one.
					case '\u2026':
					case '\u3001':
					case '\u3002':
					case '\uff01':
					case '\uff1f':
					case '\uff9e':
					case '\uff9f':
						break;
					default:
						// A break inside a number moves back to before the digits, up to about
						// five of them. For example, "abc123" breaking at '3' gives the line
						// "abc", and "123" starts the next line.
						if (Character.isDigit(c)) {
							int lookahead = 5;
							while (true) {
								breakAt--;
								char prev = text.charAt(breakAt);
								int remaining = lookahead - 1;
								if (lookahead == 0 || !Character.isDigit(prev)) {
									break;
								}
								lookahead = remaining;
							}
							break;
						}
						break adjust;
					}
					breakAt++;
				}
			}
			String line = result + text.substring(lineStart, breakAt);
			if (newlineAt != -1) {
				breakAt++;
			}
			if (newlineAt == -1) {
				// Every line, including the last, ends with a newline. Empty text returns an empty
				// string.
				result = line + "\n";
				if (breakAt < text.length() && text.charAt(breakAt) == '\n') {
					lineStart = breakAt + 1;
					pos = breakAt + 1;
					continue;
				}
			} else {
				result = line + "\n";
			}
			lineStart = breakAt;
			pos = breakAt;
		}
		return result;
	}

	private void addTileCombo(int tile, int pos1, int pos2, int pos3,
			boolean isConcealed){
		if(isConcealed) {
			// handTiles3 holds four entries, so a fifth combo in one hand throws. Positions must
			// be 0 to 31, because Java masks int shift counts.
			this.handTiles3[this.handSize2] = tile | 0x20000;
		}else {
			this.handTiles3[this.handSize2] = tile | 0x10000;
		}
		this.calledBits = this.calledBits | 1 << pos1 | 1 << pos2 | 1 << pos3;
		this.handSize2++;
	}

	private void drawCenteredLine(String s, int y){
		drawCenteredText(s, y, true);
	}

	private void drawSimpleBoardWithSlots(){
		drawBackground();
		drawFrontRows(24, 108);
		drawBackRows(216, 44);
		drawPlayerTiles(8, 208, false);
		drawOpponentSlots(216, 0, false);
		drawCenterRows(66);
	}

	private int calcScore(boolean cpuWin, boolean isPlayerWin) {
		if(isPlayerWin) {
			this.selectedIndex2 = 3;
			return 25;
		}
		int base;
		// Base fu is 30 only when hasFlipped is set and drawing is not. Otherwise it is 20.
		if(this.hasFlipped && !this.drawing) {
			base = 30;
		}else {
			base = 20;
		}
		if(cpuWin) {
			this.selectedIndex2 = 0;
			return base;
		}
		this.selectedIndex2 = 2;
		int score = base + countTileFlags(this.currentTile) * 2;
		if(this.drawing) {
			score += 2;
		}
		for(int k = 0; k < 4; k++) {
			int tile = this.handTiles3[k];
			// Entries tagged 0x20000 add no fu. Entries tagged 0x2000 by markWaitMeld score 2, or
			// 4 for terminals and honors, instead of 4 or 8.
			if((0x20000 & tile) == 0) {
				if((tile & 0x2000) == 0) {
					if((0x8000 & tile) != 0) {
						if(isTerminalOrHonor(tile)) {
							score += 16;
							continue;
						}
						score += 8;
						continue;
					}
					boolean terminal = isTerminalOrHonor(tile);
					if((tile & 0x1000) != 0) {
						if(terminal) {
							score += 32;
							continue;
						}
						score += 16;
						continue;
					}
					if(terminal) {
						score += 8;
						continue;
					}
				}else if(!isTerminalOrHonor(tile)) {
					score += 2;
					continue;
				}
				score += 4;
			}
		}
		int winTile = this.boardX;
		if(winTile == this.currentTile || isSequenceNext(this.handTiles3[0], winTile) || isSequenceNext(this.handTiles3[1], this.boardX)
				|| isSequenceNext(this.handTiles3[2], this.boardX) || isSequenceNext(this.handTiles3[3], this.boardX)) {
			score += 2;
		}
		int lastTile = this.boardX;
		// The order of the checks matters. A match with currentTile gives 3, a sequence containing
		// the tile gives 0, a next-in-sequence match gives 1, and anything else keeps 2.
		if(lastTile == this.currentTile) {
			this.selectedIndex2 = 3;
		}else if(!isSequenceTile(this.handTiles3[0], lastTile) && !isSequenceTile(this.handTiles3[1], this.boardX)
				&& !isSequenceTile(this.handTiles3[2], this.boardX) && !isSequenceTile(this.handTiles3[3], this.boardX)) {
			if(isSequenceNext(this.handTiles3[0], this.boardX) || isSequenceNext(this.handTiles3[1], this.boardX)
					|| isSequenceNext(this.handTiles3[2], this.boardX) || isSequenceNext(this.handTiles3[3], this.boardX)) {
				this.selectedIndex2 = 1;
			}
		}else {
			this.selectedIndex2 = 0;
		}
		// Fu are rounded up to the next multiple of ten.
		int rem = score % 10;
		// For example, 22 becomes 30, and 40 stays 40.
		if(rem == 0) {
			return score;
		}
		return score - rem + 10;
	}

	private int findItemIndex(int id){
		for (int k = 0; k < this.logCount; k++) {
			if (this.logTimes[k] == id) {
				return k;
			}
		}
		return -1;
	}

	private void initGame(){
		setChannel(0, 100, true);
		loadGameData();
		// A record reset forces the score reset below, because recordVersion is set to -1.
		if(this.dataVersion != 7) {
			writeRecord(0, 28000, 0);
			loadGameData();
			this.gameMode = 3;
			saveConfig();
			this.recordVersion = -1;
		}
		if(this.recordVersion != 4) {
			for(int i = 0; i < 3; i++) {
				for(int j = 0; j < 10; j++) {
					this.handTiles[i][j] = 25000;
				}
				this.bonusByPlayer[i] = 25000;
			}
			saveConfig();
		}
		if(this.optionVersion != 1) {
			this.optionEnabled = false;
			saveConfig();
		}
		this.random = new Random();
		this.state = -2;
		if(this.optionEnabled) {
			this.bonusLevel = 1;
		}
		this.startLevel = this.currentLevel = this.defaultLevel;
		this.renderer.setFontSize(12);
	}

	private void setChannel(int index, int value, boolean enabled){
		this.channelValues[index] = value;
		this.channelEnabled[index] = enabled;
	}

	// Marks the concealed meld that completed the hand on the winning tile.
	private void markWaitMeld(){
		// Wins where drawing is set are never marked.
		if(this.drawing) {
			return;
		}
		int j = 0;
		for(int k = 0; k < 4; k++) {
			int[] melds = this.handTiles3;
			int meld = melds[k];
			if((meld & 0x20000) == 0 && (0xf000 & meld) == 0) {
				int winTile = this.boardX;
				if(winTile == (meld & 0xffff)) {
					if((winTile & 0xf00) != 0) {
						melds[k] = meld | 0x2000;
						return;
					}
					// A matching combo tagged 0x20000 that covers the tile, the tile minus 1 or
					// the tile minus 2 leaves the meld unmarked.
					for(; j < 4; j++) {
						int other = this.handTiles3[j];
						if((other & 0x20000) != 0) {
							int tile = this.boardX;
							if((other & 0xffff) == tile || (other & 0xffff) + 1 == tile || (other & 0xffff) + 2 == tile) {
								return;
							}
						}
					}
					this.handTiles3[k] |= 0x2000;
					return;
				}
			}
		}
	}

	private void drawCenteredText(String s, int y, boolean highlighted){
		drawTextColored(s, (240 - stringWidth(s)) / 2, y, highlighted);
	}

	private void showDoubleUpPrompt(){
		setPlayerNames("", "\u623b\u308b");
		drawTextLine("\u5927\u52dd\u8ca0\u306b\u51fa\u307e\u3059\u304b\uff1f\n\u5f97\u70b9\u304c\u500d\u3067\u8a08\u7b97\u3055\u308c\u307e\u3059\u3002",
				this.promptHighlight);
	}

	private int calcPayout(int[] tiles, int[] yaku, boolean isTsumo, boolean isRiichi){
		int hanCount = sumArray(tiles, yaku);
		int mangan;
		if (this.isDealer) {
			mangan = 12000;
		} else {
			mangan = 8000;
		}
		if (hanCount == 0) {
			return 0;
		}
		if (hanCount <= 4) {
			int fu = calcScore(isTsumo, isRiichi);
			// Four han with at least 40 fu, or three han with at least 70 fu, is capped at the
			// limit.
			if ((fu >= 40 && hanCount == 4) || (fu >= 70 && hanCount == 3)) {
				return mangan;
			}
			// A ron at 20 fu is counted as 30.
			if (!isTsumo && fu == 20) {
				fu = 30;
			}
			// For a worked example, take a non-dealer with 30 fu and 2 han: 30*320/20 = 480, times
			// 4 is 1920, which rounds up to 2000. A dealer with 30 fu and 1 han gets 720, times 2
			// is 1440, which rounds up to 1500.
			int basePoint = (this.isDealer ? fu * 480 : fu * 320) / 20;
			for (int k = 0; k < hanCount; k++) {
				basePoint *= 2;
			}
			int rem = basePoint % 100;
			return rem != 0 ? basePoint - rem + 100 : basePoint;
		}
		if (hanCount >= 13) {
			// Every full 13 han adds four limits, so 26 han pays eight times the limit.
			return hanCount / 13 * mangan * 4;
		}
		if (hanCount >= 11) {
			return mangan * 3;
		}
		if (hanCount >= 8) {
			return mangan * 2;
		}
		if (hanCount >= 6) {
			return mangan * 3 / 2;
		}
		// Only five han reaches this point, because four or fewer returned earlier.
		if (hanCount >= 4) {
			return mangan;
		}
		return 0;
	}

	private int findTouchedItem(int x, int y, boolean wide){
		// Touches count only while the state matches touchState and touch is enabled. The strict
		// pass allows 4 px sideways, 0 px above and 2 px below. The wide pass allows 12 px
		// sideways, 4 px above and 6 px below.
		if (this.state == this.touchState) {
			boolean[] enabled = this.touchEnabled;
			if (enabled[0]) {
				for (int k = 0; k < this.logCount; k++) {
					int btnLeft = this.buttonXs[k];
					if (btnLeft - 4 <= x && x <= btnLeft + this.buttonWidths[k] + 4) {
						int btnTop = this.buttonYs[k];
						if (btnTop <= y && y <= btnTop + this.buttonHeights[k] + 2) {
							return this.logTimes[k];
						}
					}
				}
				if (wide) {
					for (int k = 0; k < this.logCount; k++) {
						int btnLeft = this.buttonXs[k];
						if (btnLeft - 12 <= x && x <= btnLeft + this.buttonWidths[k] + 12) {
							int btnTop = this.buttonYs[k];
							if (btnTop - 4 <= y && y <= btnTop + this.buttonHeights[k] + 6) {
								return this.logTimes[k];
							}
						}
					}
				}
			}
		}
		return -1;
	}

	private void updateLaunchStats(){
		if (isRankingValid(0)) {
			this.flags |= 0x10;
			Log.i("MyTrace", "isRewardValid(REWARD_ID_NOAD) is valid!");
		} else {
			this.flags &= ~0x10;
		}
		this.lastVersion = this.appVersion;
		// This is the day number since the epoch, in UTC.
		int today = (int) (System.currentTimeMillis() / 86400000L);
		int launches = this.launchCount + 1;
		this.launchCount = launches;
		if (launches > 3) {
			this.extraLaunches++;
			// This must read lastLaunchDay before it is overwritten below. A gap of five or more
			// days resets the count and shows the notice.
			if (today - this.lastLaunchDay >= 5) {
				this.extraLaunches = 0;
				this.showNotice = true;
			}
		} else {
			// During the first three launches this gives -2, -1 or 0.
			this.extraLaunches = launches - 3;
		}
		// A stored day of 0 means no earlier launch was recorded.
		if (this.lastLaunchDay == 0) {
			this.showNotice = true;
		}
		this.lastLaunchDay = today;
		checkRewardExpiry();
		saveData();
	}

	private void idle() {}

	private boolean handleTap(int x, int y, boolean isTouch){
		if(!isTouch) {
			return false;
		}
		int current = this.state;
		if(current != -10398) {
			if(current == -10340) {
				this.adjusting = false;
				int times = this.adjustCount;
				// At most nine calibration points are taken. A tap is accepted only within 32 px
				// of the target on both axes.
				if(times >= 9) {
					return false;
				}
				int[] tPos = this.paletteTable[times];
				int xzure = x - tPos[0];
				int yzure = y - tPos[1];
				Log.i("MyTrace", "andSetTPosTimes = " + this.adjustCount + " xzure = " + xzure + " yzure = " + yzure);
				if((xzure > 0 ? xzure : -xzure) <= 32 && (yzure > 0 ? yzure : -yzure) <= 32) {
					int index = this.adjustCount;
					this.handX[index] = xzure;
					this.countArray2[index] = yzure;
					this.adjustCount = index + 1;
					this.canChi = true;
					return true;
				}
				return false;
			}
			if(current != 5) {
				return false;
			}
		}
		// A tap outside every item sends key 1.
		if(findHitIndex(x, y) == -1 && this.state != this.activeButtonIndex) {
			tapKey(1);
			return true;
		}
		return false;
	}

	private int drawMessageBox(String text, int yOffset, int boxW, boolean darkFrame){
		// Each extra line adds 14 px to a 52 px base. For example, one newline with yOffset 0
		// gives a box 66 px high at y 87, and the method returns 127.
		int boxH = countChar(text, '\n') * 14 + 52 + yOffset;
		int x = (240 - boxW) / 2;
		int y = (240 - boxH) / 2;
		drawYesNoDialog(x, y, boxW, boxH, darkFrame);
		int textY = y + 8;
		drawCenteredLine(text, textY);
		return textY + (countChar(text, '\n') + 1) * 14 + 4;
	}
}
