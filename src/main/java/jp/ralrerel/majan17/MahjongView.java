package jp.ralrerel.majan17;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.util.Random;

class MahjongView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
	static Context appContext = null;
	public static Painter drawer = null;
	public static boolean debugMode = false;
	private boolean animating;
	private boolean animatingTiles;
	private int discardCount;
	private boolean animating2;
	private Sprite backBuffer;
	private int aggression;
	private boolean hasTsumoBar;
	private int bonusPoints;
	private int bonusLevel;
	private boolean hoverActive;
	private Sprite bannerSprite;
	private boolean darkMode;
	private int maxRounds;
	private boolean connected;
	private byte configByte0;
	private int boardTop;
	private String boardCaption;
	private boolean drawing;
	private Sprite dealButton;
	private int dealCount;
	private int dealOffset;
	private boolean focused;
	private byte configByte1;
	private int cursorX;
	private long lastTickTime;
	private boolean flipped;
	private Sprite buttonSprite;
	private boolean dirty;
	private int bannedSuit;
	private boolean dirtyFlag;
	private byte configByte2;
	private int cursorColumn;
	private long startTime;
	private boolean gameOver;
	private Sprite discardButton;
	private boolean busy;
	private int discardCount2;
	private int boardX;
	private byte configByte3;
	private int initialTiles;
	private boolean needsInit;
	private Sprite discardButtonC;
	private int dealerSeat;
	private int cursorIndex;
	private boolean loaded;
	private int handCount;
	private Sprite discardButtonA;
	private long turnStartTime;
	private int callIndex;
	private boolean gameOver2;
	private int hintCount;
	private Sprite discardButtonD;
	private long waitStartTime;
	private int lastDiscard;
	private boolean isGameOver;
	private int lastX;
	private Sprite buttonB;
	private boolean replayMode;
	private boolean isDealer;
	private int menuIndex;
	private int menuCount;
	private boolean fadeIn;
	private Sprite buttonA;
	private long fadeStartTime;
	private boolean lockInput;
	private boolean canWin;
	private int keyState;
	private boolean changed;
	private Sprite reachImage;
	private boolean animating3;
	private int claimX;
	Scene assets;
	private int claimY;
	private int itemCount;
	private boolean claimPending;
	private Sprite buttonD;
	private boolean confirmPending;
	private int confirmIndex;
	private Sprite cursorSprite;
	private int cursorFrame;
	private Random random;
	private boolean claimInHand;
	private Sprite cursorSprite2;
	private boolean isVertical;
	private int verticalOffset;
	private Sprite titleImage;
	private boolean titleShown;
	private float scaleX;
	private Sprite messageSprite;
	private boolean autoPlay;
	private Sprite boardSprite;
	private float scaleY;
	private Sprite backgroundBitmap;
	private boolean hasSaveData;
	private boolean isLandscape;
	private Sprite meldSprite;
	private long lastFrameTime;
	private boolean initialized;
	private Sprite effectSprite;
	private int areaX;
	private Sprite bonusSprite;
	private volatile boolean surfaceReady;
	public int gameMode;
	private Sprite buttonUp;
	private int areaY;
	private int areaWidth;
	private Sprite buttonDown;
	private Painter renderer;
	public int currentPlayer;
	private int areaHeight;
	private int dealerSeat2;
	private boolean hasKan;
	private Sprite discardImage;
	private Sprite backgroundImage;
	public int flags;
	private String statusText;
	private Sprite cursorImage;
	private Majan17 activity;
	public int configSpeed;
	private String subStatusText;
	private Sprite panelSprite;
	private int configRound;
	private Sprite frameSprite;
	private Sprite tileSprite;
	private int discardLimit;
	private boolean confirmFlag;
	private volatile boolean running;
	private Sprite iconSprite;
	private int adjustCount;
	public int centerX;
	private boolean dialogOpen;
	private boolean chankan;
	private int cursorY;
	private int freeSlots;
	private int dealPos;
	private int colorCount;
	private int dealerSeat3;
	private int filterKey;
	private int filterHeldKey;
	private int cpuStatus;
	private Sprite scoreSprite;
	private int buttonOffsetA;
	private int dealerIndex;
	private boolean altLayout;
	private Sprite numberSprite;
	private int cursor;
	private int roundCount;
	private int popupX;
	private int colorIndex;
	private int textColor;
	private int outlineColor;
	private boolean furiten;
	private int popupY;
	private int dealtCount;
	private float touchScaleX;
	private boolean touchDown;
	private int touchStartX;
	private int popupWidth;
	private int eastSeat;
	private int southSeat;
	private float touchScaleY;
	private boolean hideMenuLabel;
	private int touchStartY;
	private int scrollOffset;
	private int popupHeight;
	private boolean paused;
	private int westSeat;
	private int northSeat;
	private float touchScale;
	private boolean touchMoved;
	private int touchLastX;
	private int scrollMax;
	private boolean popupShown;
	private int playerScore;
	private int cpuScore;
	private boolean pointerDown;
	private boolean soundOn;
	private int touchLastY;
	private boolean scrolling;
	private boolean popupClosing;
	private int totalScore;
	private int roundScore;
	private boolean pointerMoved;
	private boolean vibrationOn;
	private boolean gameOver3;
	private boolean scrollEnabled;
	private NoEmojiEditText nameInput;
	private int frameCount;
	private int winCount;
	private int loseCount;
	private boolean pointerUp;
	private boolean autoSort;
	private boolean waitingInput;
	private Sprite dialogSprite;
	private String playerName;
	private int frameWait;
	private int drawCount;
	private boolean multiTouch;
	private boolean showHints;
	private long inputWaitTime;
	private int activeButtonIndex;
	private int inputMaxLength;
	private int tick;
	private int playCount;
	private boolean secondTouch;
	private boolean showDora;
	private boolean inputActive;
	private int dialogButtons;
	private boolean inputDone;
	private int subTick;
	private String recordText;
	private boolean longPress;
	private boolean quickMode;
	private boolean inputCancelled;
	private int aiLevel;
	private boolean menuOpen;
	private int matchCount;
	private boolean pinching;
	private boolean showTimer;
	private boolean inputShown;
	private int dialogTop;
	private boolean editing;
	private int bestScore;
	private boolean firstPlay;
	private boolean dragging;
	private boolean showScores;
	private boolean keyboardShown;
	private int dialogWidth;
	private int streak;
	private int tileIndex;
	private boolean flinging;
	private boolean showRecords;
	private boolean editorVisible;
	private int canPlaceButton;
	public int currentScreen;
	private int[] handTiles4;
	private int bestStreak;
	private int tileCount;
	private long lastTouchTime;
	private boolean textChanged;
	private int blinkCount;
	private int roundIndex;
	private int selectedTile;
	private boolean tapped;
	private long blinkTime;
	private int logCount;
	private boolean confirmed2;
	private int handIndex;
	private int hoverTile;
	private boolean doubleTapped;
	private boolean soundLoaded;
	private long logTime;
	private int logIndex;
	private boolean movieWatched;
	private int seat;
	private int turnCount;
	private int selectedIndex;
	private boolean swiped;
	private boolean bgmOn;
	private long messageTime;
	private int logScroll;
	private boolean dataReady;
	private int turn;
	private int previousIndex;
	private boolean touchHandled;
	private boolean effectsOn;
	private long animTime;
	private String statusText2;
	private int phase;
	private boolean reached;
	private boolean touchReleased;
	private boolean hintsOn;
	private String footerText;
	private int subPhase;
	private boolean doubleReach;
	private boolean touchCancelled;
	private boolean tutorialOn;
	private Sprite winSprite;
	private int nextPhase;
	private boolean ippatsu;
	private boolean tenpai;
	private boolean touchLocked;
	private boolean fastMode;
	private Sprite loseSprite;
	private int viewX;
	private boolean tsumo;
	private int tenpaiCount;
	private int touchX;
	private boolean autoDiscard;
	private Sprite drawSprite;
	private int viewY;
	private boolean ron;
	private int waitCount;
	private int touchY;
	private boolean autoWin;
	private Sprite yakuSprite;
	private int viewWidth;
	private int doraCount;
	private int uraDoraCount;
	private int touchCount;
	private boolean autoPass;
	private Sprite pointSprite;
	private String addLogEntry = "　　";
	private String blankRight = "　　";
	private int[] handTiles3 = new int[4];
	private int[] counts2 = new int[6];
	private int[] bestHandType = new int[14];
	private int[] tileWork = new int[14];
	/**
	 * The starting value matches none of the states tested in storeByMode or getLabel.
	 */
	private int state = -10341;
	private int[] scoreBuf = new int[3];
	private int[][] handTiles = new int[3][10];
	private int[] bonusByPlayer = new int[3];
	private int[][] tileGrid = new int[3][12];
	private int[][] cellCounts = new int[3][12];
	private int[][] buttonTiles = new int[3][12];
	private int[] discardHand = new int[6];
	private int[] dorTiles = new int[17];
	private int[] delayTable = new int[17];
	private int[] handTiles2 = new int[14];
	private int[] handWork = new int[14];
	private int[] discardTiles = new int[34];
	private int[] kanTiles = new int[14];
	private int[] ponTiles = new int[14];
	private int[] bonusValues = new int[2];
	private int[] bonusCounts = new int[2];
	private boolean[] bonusFlags = new boolean[2];
	private boolean[] bonusEnabled = new boolean[2];
	private int[] candidateTiles = new int[13];
	private int[] candidateIds = new int[13];
	private String[] labelTexts = new String[] {
			"ゲーム開始", "続きから", "成績表示", "遊び方",
			"オプション"
	};
	private String[] difficultyLabels = new String[] {
			"vs 初心者", "vs 自称中級者", "vs 麻雀名人"
	};
	private String[] fullMenuLabels = new String[] {
			"牌を全て戻す(*)", "大勝負に出る", "当たり牌確認(1)",
			"保存して継続(#)", "保存してタイトル", "保存して終了"
	};
	private String[] captions = new String[] {
			"当たり牌確認(1)", "保存して継続(#)",
			"保存してタイトル", "保存して終了"
	};
	private int pageCount = Build.VERSION.SDK_INT;
	private Thread gameThread = null;
	private boolean[] handOpen = new boolean[7];
	private boolean[] discardCalled = new boolean[7];
	private int[] handSize = new int[7];
	private int[] countArray = new int[7];
	private int activeSeat2 = 0;
	private boolean[] keyPressed = new boolean[26];
	private boolean[] keyReleased = new boolean[26];
	private long[] keyTimeouts = new long[26];
	private int[] avgDx = new int[3];
	private int[] avgDy = new int[3];
	private boolean hasSaveData2 = false;
	private StringBuffer logBuffer = new StringBuffer("");
	private StringBuffer debugBuffer = new StringBuffer("");
	private String kishuText = "";
	private int currentItem = 0;
	private boolean[] hitFlags = new boolean[4];
	private boolean[] isDirtyAt = new boolean[4];
	private boolean[] doubleRowFlags = new boolean[4];
	private boolean[] isCalled = new boolean[4];
	private int[] actions = new int[4];
	private int[] actionTurns = new int[4];
	private int[] faceMap = new int[4];
	private int[] heightRange2 = new int[4];
	private int[] meldTypes = new int[4];
	private int[] meldRows = new int[4];
	int[] fanCounts = new int[] {
			7, 1, 6, 20
	};
	private int[] itemXs = new int[31];
	private int[] faceValues = new int[31];
	private int[] counts = new int[31];
	private int[] itemHeights = new int[31];
	private int[] itemStates = new int[31];
	private int[] flowerSlots = new int[31];
	private int[] itemIds = new int[31];
	private int[] itemHalves = new int[31];
	private int[] handPoints2 = new int[31];
	private boolean[] changedFlags = new boolean[31];
	private boolean[] doraFlags = new boolean[31];
	private StringBuffer[] textBuffers = new StringBuffer[31];
	private boolean[] cellEnabled = new boolean[16];
	private int[] buttonXs = new int[16];
	private int[] buttonYs = new int[16];
	private int[] buttonWidths = new int[16];
	private int[] buttonHeights = new int[16];
	private int[] logTimes = new int[16];
	private int[] buttonLabelHeights = new int[16];
	private String[] logTexts = new String[16];
	private String[] logExtras = new String[16];
	private int[] actionTypes = new int[7];
	private int[] handX = new int[9];
	private int[] countArray2 = new int[9];
	/**
	 * Nine points on a 3 by 3 grid, with each coordinate being 40, 120 or 200.
	 */
	final int[][] paletteTable = new int[][] {
			{40, 40}, {120, 40}, {200, 40}, {40, 120}, {120, 120}, {200, 120}, {40, 200}, {120, 200},
			{200, 200}
	};
	private int[] configTiles = new int[50];
	private long[] configTimes = new long[15];
	private int[] drawWall = new int[] {
			24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24
	};
	private int[] discardPool = new int[36];
	private int[] drawPool = new int[36];
	private int[] discardSlots = new int[14];
	private int[] bonusTable = new int[14];
	private int[] discardPile = new int[7];
	private int[] handStats = new int[7];
	private int[] callCounts = new int[5];
	private int maxHandSize = 7;
	private String[] menuLabels = new String[20];
	private SurfaceHolder surfaceHolder;
	private TouchTracker soundPlayer = null;

	public MahjongView(Context context) {
		super(context);
		// appContext is static, so each new view replaces the one stored by the previous view.
		appContext = context;
		this.surfaceHolder = getHolder();
		this.surfaceHolder.addCallback(this);
		setFocusable(true);
		setFocusableInTouchMode(true);
		// soundPlayer stays null on API levels below 5.
		if (pageCount >= 5) {
			this.soundPlayer = new TouchTracker();
		}
	}

	/**
	 * States 0, 1, 2, 110 and 111 each choose a field to store into. In any other state the value
	 * is discarded.
	 */
	private void storeByMode(int value) {
		int mode = this.state;
		if (mode != 0) {
			if (mode != 1) {
				if (mode != 2) {
					if (mode != 110) {
						if (mode == 111) {
							hintCount = value;
						}
					} else {
						handCount = value;
					}
				} else {
					this.cursorColumn = value;
				}
			} else {
				this.initialTiles = value;
			}
		} else {
			cursorX = value;
		}
	}

	private void drawAt(int x, int y) {
		renderer.drawImage(this.cursorImage, x, y);
	}

	/**
	 * メニュー番号に応じた見出し画像（boardSprite の一部）を、枠付きで中央に描く
	 */
	private void drawMenuIcon(int icon) {
		// Source rows in boardSprite are 20 pixels tall. Icons 5 and 6 take rows 6 and 5
		// respectively, icon 7 is twice as wide, and any other value uses row 0.
		int index, width = 64;

		switch (icon) {
		case 1:
			index = 1;
			break;
		case 2:
			index = 2;
			break;
		case 3:
			index = 3;
			break;
		case 4:
			index = 4;
			break;
		case 5:
			index = 6;
			break;
		case 6:
			index = 5;
			break;
		case 7:
			index = 7;
			width = 128;
			break;
		default:
			index = 0;
		}
		// A width of 64 gives x 88 and a width of 128 gives x 56. The copied region is 4 pixels
		// narrower than the box so that it fits inside it.
		int x = (240 - width) / 2;
		drawBox(x, 106, width, 28);
		renderer.drawImageRegion(this.boardSprite, x + 2, 110, 0, index * 20, width - 4, 20);
	}

	/**
	 * 基準時間に延長分を加えた時間で二つの文言を置き換え、表示の準備をする
	 */
	private void setTimeLimit(int screen, int hours, String s1, String s2) {
		int nT = hours;

		// In state -4 the text fields are cleared and no extension is added.
		if (state == -4) {
			updateTextField(1, "");
			updateTextField(2, "");
			clearTexts();
		} else {
			if (isRankingValid(screen)) {
				// The extension applies only when the ranking is valid and at most 3 hours are
				// left. Example: hours 24 with 2 hours left gives 26, so "24時間" becomes "26時間".
				if (getHoursLeft(screen) <= 3) {
					nT = hours + getHoursLeft(screen);
				}
			}
		}
		this.currentScreen = screen;
		// blinkCount receives the extended value, not the base hours.
		blinkCount = nT;
		statusText2 = replaceText(s1, hours + "時間", nT + "時間");
		footerText = replaceText(s2, hours + "時間", nT + "時間");
		dataReady = true;
	}

	/**
	 * Returns the successor within fixed cycles. 17..25, 33..41 and 49..57 wrap to their first
	 * value. 778, 1035, 1292 and 1549 cycle in steps of 257, and 1806 → 2063 → 2304 → 1806. Any
	 * other code gives code + 1, for example 25 → 17 and 1292 → 1549.
	 */
	private int nextTileCode(int code) {
		int next = 0;

		switch (code) {
		case 25:
			next = 17;
			break;
		case 41:
			next = 33;
			break;
		case 57:
			next = 49;
			break;
		case 778:
		case 1035:
		case 1292:
			next = code + 257;
			break;
		case 1549:
			next = 778;
			break;
		case 1806:
			next = 2063;
			break;
		case 2063:
			next = 2304;
			break;
		case 2304:
			next = 1806;
			break;
		default:
			next = code + 1;
			break;
		}
		return next;
	}

	/** Board offset: 83 when isDisplayReady(), else 100. */
	private int getBoardOffset() {
		return (isDisplayReady()) ? 83 : 100;
	}

	private void onStateChanged() {
	}

	/**
	 * Waits for a fresh press with no time limit, keeping gameOver3 set while waiting.
	 */
	private void waitIdle() {
		gameOver3 = true;
		waitForDraw(-1);
		resetSelection();
		gameOver3 = false;
	}

	private void showDialog(int left, int top, int width, int height, int count, boolean flag0,
			boolean flag1, boolean flag2) {
		// The state at the moment the dialog opens is kept in activeButtonIndex.
		activeButtonIndex = state;
		this.aiLevel = left;
		this.dialogTop = top;
		this.dialogWidth = width;
		this.canPlaceButton = height;
		this.dialogButtons = count;
		// count must not exceed 16, the length of cellEnabled. Only the first three cells take
		// their value from the flags; the rest are enabled.
		for (int i = 0; i < count; i++) {
			cellEnabled[i] = true;
		}
		if (0 < count) {
			cellEnabled[0] = flag0;
		}
		if (1 < count) {
			cellEnabled[1] = flag1;
		}
		if (2 < count) {
			cellEnabled[2] = flag2;
		}
		onStateChanged();
	}

	private void drawMenu(String[] items, int x, int y) {
		drawMenuItems(items, x, y, null);
	}

	/**
	 * Draws five bars, 10, 8, 6, 4 and 2 pixels tall, centred on y. Each bar is shifted by the
	 * offset: mode 0 shifts left by 2, mode 1 shifts right by 2, and any other mode stacks them.
	 * Example: x 100 with mode 1 puts the bars at 100, 102, 104, 106 and 108.
	 */
	private void drawGauge(int x, int y, int color, int mode) {
		int offset = (mode != 0) ? ((mode != 1) ? 0 : 2) : -2;
		fillRect(x, y - 5, 2, 10, color);

		int x1 = x + offset;
		fillRect(x1, y - 4, 2, 8, color);

		int x2 = x1 + offset;
		fillRect(x2, y - 3, 2, 6, color);

		int x3 = x2 + offset;
		fillRect(x3, y - 2, 2, 4, color);
		fillRect(x3 + offset, y - 1, 2, 2, color);
	}

	/**
	 * Requests a video through the activity's flags and waits until it is ready or has failed.
	 * When ready, waits for the touch to be released, starts playback and waits until it ends
	 * or fails; otherwise shows an error message.
	 */
	private void loadMovieAndPlay() {
		Majan17 ma = activity;

		// Both result flags are cleared before the request is raised, so a result left over from
		// an earlier request is not read as this one.
		ma.movieReady = false;
		ma.movieFailed = false;
		ma.movieRequested = true;
		drawer.beginFrame();
		drawer.clearScreen(12);
		drawMessage("動画取得中…");
		drawer.endFrame();
		Majan17 ma2;
		boolean ready;
		// Polls every 30 ms until the activity reports either ready or failed. There is no timeout
		// here.
		for (;;) {
			ma2 = activity;
			ready = ma2.movieReady;
			if (ready || ma2.movieFailed) {
				break;
			}
			sleepAndRefresh(30);
		}
		// If both ready and failed are set, the failure path is taken.
		if (!ready || ma2.movieFailed) {
			drawer.beginFrame();
			drawMessage("動画取得ができません\n通信環境等をご確認ください\nまたは表示できる広告がありません");
			drawer.endFrame();
			showMovieError();
			return;
		}
		drawer.beginFrame();
		drawMessage("動画準備ができました\nタッチで動画視聴開始");
		drawer.endFrame();
		// Playback is started only once pollInputState reports 0.
		while (pollInputState() != 0) {
			sleepAndRefresh(15);
		}
		confirmed2 = true;
		activity.moviePlaying = true;
		// Returns when the activity clears moviePlaying or sets movieFailed.
		for (;;) {
			Majan17 ma3 = activity;
			if ((ma3.moviePlaying) && !(ma3.movieFailed)) {
				sleepAndRefresh(30);
			} else {
				return;
			}
		}
	}

	/**
	 * Counts the first 14 entries of handTiles4 whose low 12 bits equal the successor of code, so
	 * handTiles4 must hold at least 14 entries.
	 */
	private int countTile(int code) {
		// This code always counts as zero, without looking at the hand.
		if (code == 8388608) {
			return 0;
		}
		int target = nextTileCode(code);
		int count = 0;
		int kanCount = 0;
		for (int i = 0; i < 14; i++) {
			int tile = handTiles4[i];
			if ((tile & 0x0FFF) == target) {
				count++;
				if ((tile & 0x1000) != 0 || (tile & 0x8000) != 0) {
					kanCount++;
				}
			}
		}
		// Every three matches flagged with 0x1000 or 0x8000 add one more. For example, three
		// flagged matches give 3 + 3 / 3 = 4.
		return count + kanCount / 3;
	}

	private String getLabel(int i, String s) {
		if (s == null)
			return "";
		// In states 0, 1 and -1 the label "終了" is shown as "ﾒﾆｭｰ", or as empty when hideMenuLabel
		// is set.
		if (((state == 0) || (state == 1) || (state == -1)) && s.equals("終了")) {
			return (hideMenuLabel) ? "" : "ﾒﾆｭｰ";
		}
		return s;
	}

	/**
	 * The timeout is in milliseconds and is polled every 15 ms, so 3000 allows 200 polls. A
	 * timeout of -1 waits with no limit.
	 */
	private void waitForDraw(int timeout) {
		gameOver3 = true;
		int limit = timeout / 15;

		clearSlot(0);
		// First waits until bit 2 clears, so a press already held when the wait starts cannot end
		// it.
		while ((pollInputState() & 2) != 0) {
			sleepAndRefresh(15);
		}
		while ((pollInputState() & 2) == 0) {
			sleepAndRefresh(15);
			if ((timeout != -1) && (--limit == 0)) {
				break;
			}
		}
		// The slot and selection are reset only after the wait ends, whether it ended by a press
		// or by the timeout.
		finishTurn();
		clearSlot(0);
		resetSlot(0);
		resetSelection();
		gameOver3 = false;
	}

	/**
	 * Measure the width of the widest entry in items[].
	 */
	private int maxTextWidth(String[] items) {
		// An empty array gives 0.
		int max = 0;
		for (int i = 0; i < items.length; i++) {
			if (max <= renderer.stringWidth(items[i])) {
				max = renderer.stringWidth(items[i]);
			}
		}
		return max;
	}

	/**
	 * Draw the menu items horizontally centred, in a box sized to the widest item.
	 */
	private void drawMenuItems(String[] items, int x, int y, boolean[] flags) {
		int len = items.length;
		int maxW = 0;
		for (int i = 0; i < len; i++) {
			if (maxW <= renderer.stringWidth(items[i])) {
				maxW = renderer.stringWidth(items[i]);
			}
		}
		// The box is the widest item plus 34 pixels, centred on 240. For example, a widest item of
		// 100 gives a box 134 wide at x 53, and an empty array gives a box 34 wide.
		maxW += 28;
		int w = maxW + 6;
		int x2 = (240 - w) / 2;
		drawMenuBody(items, x2, x, y, w, flags);
	}

	private void drawCopyright() {
		renderer.drawImage(this.titleImage, 0, 0);
		drawCenteredOutlined("(C)Sample Studio Ver.2.0", 224, Color.rgb(0xFF, 0xFF, 0xFF),
				Color.rgb(0, 0, 0));
		drawMenu(this.labelTexts, 120, cursorX);
		drawPopup(4, 4);
	}

	/**
	 * The whole dispatch runs under Lock.lock. While drawer is busy, the event is dropped and
	 * false is returned.
	 */
	private boolean handleTouch(int action, int index, int count, float[] xs, float[] ys) {
		synchronized (Lock.lock) {
			if (drawer.isBusy()) {
				return false;
			}
			switch (action) {
			case 0:
				setPointerPos((int) xs[index], (int) ys[index], index);
				break;
			case 1:
				setSpriteCoords((int) xs[index], (int) ys[index], index);
				break;
			// Action 2 updates every pointer from 0 to count - 1, so xs and ys need at least count
			// entries. Actions 0 and 1 read only the entry at index.
			case 2:
				for (int k = 0; k < count; k++) {
					movePointer((int) xs[k], (int) ys[k], k);
				}
				break;
			default:
				break;
			}
			return true;
		}
	}

	/**
	 * Builds a code of the form <check % 10>DY<digits>XU<check / 10>. The digits are g4, g2, g6,
	 * g3 and g5 written one after another, and check is their digit sum. A fresh Random is made
	 * here rather than using the field, so two calls with the same seed differ.
	 */
	private String makeCheckCode(int seed) {
		Random random = new Random();

		int g = random.nextInt() / 10;
		// The division by 10 comes before the modulo. After the sign is dropped and one is added
		// below, g2 lies in 1..9.
		int g2 = g % 9;
		g = random.nextInt() / 10;
		// After the sign is dropped and 10 is added, g3 lies in 10..99, so it always adds exactly
		// two digits.
		int g3 = g % 90;
		g = random.nextInt() / 10;
		int g4 = g % 10;
		g = random.nextInt() / 10;
		int g5 = g % 10;
		if (g2 < 0)
			g2 *= -1;
		if (g3 < 0)
			g3 *= -1;
		if (g5 < 0)
			g5 *= -1;
		g2++;
		g3 += 10;
		// Example: seed 5, g3 15 and g2 2 give (10 + 15) * 2 = 50.
		int g6 = (seed * 2 + g3) * g2;
		// g4 may be negative, but only its magnitude is written, as a single digit 0..9.
		String str = (g4 < 0) ? "" + (g4 * -1) : "" + g4;
		str += g2;
		str += g6;
		str = str + g3;
		str = str + g5;
		int check = 0;
		// Example: g4 3, g2 2, g6 50, g3 15 and g5 7 give "3250157". The digit sum is 23, so the
		// result is "3DY3250157XU2".
		for (int i = 0; i < str.length(); i++) {
			check += (int) (str.charAt(i)) - 48;
		}
		return "" + (check % 10) + "DY" + str + "XU" + (check / 10);
	}

}
