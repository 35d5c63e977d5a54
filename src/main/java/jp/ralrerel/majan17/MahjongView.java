package jp.ralrerel.majan17;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

/**
 * The game screen, drawn on a SurfaceView. It serves as its own surface callback and its own
 * Runnable, and mainLoopThread holds the thread.
 */
class MahjongView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
	static Context appContext = null;
	// Drawing
	/**
	 * This is static, so every instance shares it. drawPopup changes font size through this field,
	 * not through renderer.
	 */
	public static Painter drawer = null;
	public static boolean surfaceLost = false;
	private boolean closedHand;
	private boolean handSelecting;
	private int buttonOffsetA;
	private boolean scrollEnabled;
	private Sprite andLabel2Image;
	private int discardCount;
	private boolean isDealer;
	private int inputDialogResult;
	private int handCount;
	private boolean dragging;
	private Sprite andLabel3Image;
	private boolean darkMode;
	private int aggression;
	private boolean isIppatsu;
	private byte dataVersion;
	private int gameLevel;
	private String inputText;
	private boolean redrawingRankSlots;
	private Sprite andLabel4Image;
	private int selectedIndex;
	private int bestTrialScore;
	private boolean selfDrawn;
	private byte scoreTableVersion;
	private int titleCursor;
	private long lastKeyRepeatTime;
	private boolean hoverActive;
	private Sprite buttonSprite;
	private boolean touchHeld;
	private int phase;
	private boolean isRinshan;
	private byte configByte2;
	private int difficultyIndex;
	private long lastDirEventTime;
	private boolean flipped;
	private Sprite andYBase1Image;
	private boolean canTsumo;
	private int targetSuit;
	private int waitSlot;
	private byte specialFlagVersion;
	private int selectedMode;
	private boolean needsInit;
	private Sprite andYBase2Image;
	private int adInterCnt;
	private int roundWindTile;
	private boolean gameOver;
	private int cursorColumn;
	private Sprite andYUpImage;
	private long lastInterstitialTime;
	private int seatWindTile;
	private boolean allowSpecial;
	private int captionCursor;
	private Sprite andYDownImage;
	private long lastUpdateMs;
	private int winningTile;
	private boolean busy;
	private int lastKeyDownCode;
	private Sprite andYLeftImage;
	private boolean resumed;
	private boolean matchFound;
	private int heldKeyBits;
	private int helpPage;
	private boolean backPressed;
	private Sprite andYRightImage;
	private long lastFrameTime;
	private boolean longPressed;
	private boolean canWin;
	private int settingsRow;
	private boolean altMatchFound;
	private Sprite andYLabel2Image;
	private boolean menuHoldStarted;
	private int lastFetchMonth;
	Scene bgm;
	private int blinkCounter;
	private int keyBlockFrames;
	private boolean claimPending;
	private Sprite andYEnterImage;
	private boolean volumeUpHeld;
	private int nextFetchMonth;
	private Sprite reachImage;
	private int cursorFrame;
	private Random random;
	private boolean noticePicked;
	private Sprite andMGamesImage;
	private boolean volumeDownHeld;
	private int noticeIndex;
	private Sprite titleImage;
	private boolean answerYes;
	private float trackballX;
	private Sprite messageSprite;
	private boolean noticeVisible;
	private Sprite stringImage;
	private float trackballY;
	private Sprite andType21Image;
	private boolean isInputDone;
	private boolean noticeClosed;
	private Sprite majansImage;
	private long keyPressTime;
	private boolean initialized;
	private Sprite andType22Image;
	private int selectedTile;
	private Sprite backgroundImage;
	private volatile boolean surfaceReady;
	public int configOrientation;
	private Sprite andType23Image;
	private int menuCount;
	private int claimY;
	private Sprite fingerSprite;
	private Painter renderer;
	public int savedOrientation;
	private int itemCount;
	private int savedScreenState;
	private boolean selectedFromHand;
	private Sprite rightArrowImage;
	private Sprite screenImage;
	public int flags;
	private String savedLeftLabel;
	private Sprite cursorImage;
	private Majan17 activity;
	public int sleepSetting;
	private String savedRightLabel;
	private Sprite tileFacesImage;
	private int originX;
	private Sprite savedScreen;
	private Sprite handTileImage;
	private int originY;
	private boolean touchInside;
	private volatile boolean dialogAccepted;
	private Sprite hiddenTileImage;
	private int boardWidth;
	public int launchCount;
	private boolean softKeyPressed;
	private boolean adjusting;
	private int topMargin;
	private int lastLaunchDay;
	private int adjustCount;
	private int bottomMargin;
	private int extraLaunches;
	private int playerDiscardCount;
	private int leftPanelWidth;
	private int discardIndex;
	private Sprite placedTileImage;
	private int rightStripWidth;
	private int drawnScreenState;
	private boolean forceFetch;
	private Sprite discardImage;
	private int dealPos;
	private int boardOffsetX;
	private int areaX;
	private int returnState;
	private int tilesLeft;
	private int boardOffsetY;
	private boolean hasTenKey;
	private int areaY;
	private int ronChoice;
	private float screenWidth;
	private boolean altLayout;
	private int lastTouchX;
	private int areaWidth;
	private int finalScore;
	private int dealerSeat;
	private float screenHeight;
	private boolean exitRequested;
	private int tappedCell;
	private int prevTouchY;
	private int areaHeight;
	private boolean renderLocked;
	private int confirmKind;
	private int winnerSeat;
	private float screenScale;
	private boolean touchMoved;
	private int velocityX;
	private int scrollMax;
	private boolean messageBoxShown;
	private int bigBetSeat;
	private int repeatKey;
	private boolean portraitLayout;
	private boolean landscapeMode;
	private int winScore;
	private boolean needsRepaint;
	private boolean redrawRequested;
	private int totalScore;
	private int repeatCount;
	private boolean layoutNarrow;
	private boolean renewRequested;
	private boolean waitingForInput;
	private boolean wideHit;
	private NoEmojiEditText nameInput;
	private int frameCount;
	private int bgmVolume;
	private int waitType;
	private boolean tenKeyLayout;
	private boolean autoSort;
	private boolean canRon;
	private Sprite splashSprite;
	private String playerName;
	private int frameWait;
	private int adCount;
	private boolean touchLayout;
	private boolean buttonsRefreshPending;
	private long lastTouchTime;
	private int dialogState;
	private int inputMaxLength;
	private int tick;
	private int playCount;
	private boolean singleRowLayout;
	private boolean showDora;
	private boolean inputActive;
	private int dialogButtons;
	private boolean padButtonPressed;
	private int subTick;
	private String recordText;
	private boolean modeApplied;
	private boolean quickMode;
	private boolean dialogOpen2;
	private int dialogLeft;
	private boolean wideScreen;
	private int netTop1;
	private boolean pinching;
	private boolean showTimer;
	private boolean chiFlag;
	private int dialogTop;
	// The first layout hands its orientation to the activity (changeOrientation).
	private boolean initialLayout = true;
	private int netTop2;
	private boolean cpuBigBet;
	private boolean settingsChanged;
	private boolean hasNet;
	private boolean keyboardShown;
	private int dialogWidth;
	private int netTop3;
	private int tileIndex;
	private boolean prevRightOfBoard;
	private boolean showModeMessage;
	private boolean dialogVisible;
	private int cursorOffset;
	public int currentScreen;
	private int[] sortedHand;
	private int minScore;
	private int tileCount;
	private long messageUntil;
	private boolean buttonsClustered;
	private int resultCode;
	private int maxYakuCount;
	private int cdCount;
	private boolean blink;
	private long lastActionTime;
	private int touchedAltIndex;
	private boolean confirmed2;
	private int minYakuCount;
	private int hoverTile;
	private boolean showRankings;
	private boolean waitingForTap;
	private long lastRightTime;
	private int buttonCount;
	private boolean rewardPending;
	private int headTile;
	private int registeredCount;
	private int doraIndicatorCount;
	private boolean isSelected;
	private boolean belowRecord;
	private long lastScreenYTime;
	private int logSelected;
	private boolean dataReady;
	private int calledBits;
	private int candidateCount;
	private boolean handCursorEnabled;
	private boolean hasChankan;
	private long deadlineMs;
	private String rewardPromptText;
	private int usedMask;
	private boolean rankOrLower;
	private boolean touchReleased;
	private boolean slot8Dirty;
	private String rewardNoticeText;
	private int handMeldCount;
	private boolean rankingEnabled;
	private boolean blinkOn;
	private boolean slot9Dirty;
	private Sprite andBaseImage;
	private int bestScore;
	private boolean ippatsu;
	private boolean slot10Dirty;
	private boolean touchLocked;
	private boolean displayModeSet;
	private Sprite andUpImage;
	private int cursorX;
	private boolean tsumo;
	private int buttonX;
	private int bestFu;
	private boolean autoDiscard;
	private Sprite andDownImage;
	private int yakuCount;
	private boolean helpPending;
	private int cursorY;
	private int buttonY;
	private boolean autoWin;
	private Sprite andLeftImage;
	private int viewWidth;
	private int handCursor;
	private int connectionStatus;
	private int touchCount;
	private boolean pagingEnabled;
	private Sprite andRightImage;
	private String blankLeft = "　　";
	private String blankRight = "　　";
	private int[] handMelds = new int[4];
	private int[] handOptions = new int[6];
	private int[] bestYakuCodes = new int[14];
	private int[] bestYakuHan = new int[14];
	/**
	 * The starting value matches none of the states tested in storeByMode or getLabel.
	 */
	private int screenState = -10341;
	private int[] rankingIds = new int[3];
	private int[][] highScores = new int[3][10];
	private int[] registeredScores = new int[3];
	private int[][] tileGrid = new int[3][12];
	private int[][] dealtGrid = new int[3][12];
	private int[][] cpuGrid = new int[3][12];
	private int[] doraIndicators = new int[6];
	private int[] playerDiscards = new int[17];
	private int[] cpuDiscards = new int[17];
	private int[] playerHand = new int[14];
	private int[] cpuHand = new int[14];
	private int[] drawnCounts = new int[34];
	private int[] winYakuCodes = new int[14];
	private int[] winYakuHan = new int[14];
	private int[] bankPoints = new int[2];
	private int[] bonusCounts = new int[2];
	private boolean[] furitenFlags = new boolean[2];
	private boolean[] bigBetAvailable = new boolean[2];
	private int[] candidateTiles = new int[13];
	private int[] candidateValues = new int[13];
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
	private int sdkVersion = Build.VERSION.SDK_INT;
	// Main thread
	private Thread mainLoopThread = null;
	private boolean[] timerRunning = new boolean[7];
	private boolean[] timerRepeats = new boolean[7];
	private int[] timerPeriods = new int[7];
	private int[] timerRemaining = new int[7];
	private int currentDir = 0;
	private boolean[] keyPressed = new boolean[26];
	private boolean[] keyReleased = new boolean[26];
	private long[] keyTimeouts = new long[26];
	private int[] avgDx = new int[3];
	private int[] avgDy = new int[3];
	private boolean hasSaveData2 = false;
	private StringBuffer leftLabel = new StringBuffer("");
	private StringBuffer rightLabel = new StringBuffer("");
	private String kishuText = "";
	private int currentItem = 0;
	private boolean[] hitFlags = new boolean[4];
	private boolean[] isDirtyAt = new boolean[4];
	private boolean[] doubleRowFlags = new boolean[4];
	private boolean[] pointerDown = new boolean[4];
	private int[] heldSlot = new int[4];
	private int[] heldKey = new int[4];
	private int[] touchX = new int[4];
	private int[] touchY = new int[4];
	private int[] touchStartX = new int[4];
	private int[] touchStartY = new int[4];
	int[] gamepadActions = new int[] {
			7, 1, 6, 20
	};
	private int[] itemXs = new int[31];
	private int[] itemYs = new int[31];
	private int[] itemWidths = new int[31];
	private int[] itemHeights = new int[31];
	private int[] itemBaseXs = new int[31];
	private int[] itemBaseYs = new int[31];
	private int[] itemBaseWidths = new int[31];
	private int[] itemHalves = new int[31];
	private int[] itemIdTable = new int[31];
	private boolean[] itemVisible = new boolean[31];
	private boolean[] slotLit = new boolean[31];
	private StringBuffer[] textBuffers = new StringBuffer[31];
	private boolean[] cellEnabled = new boolean[16];
	private int[] buttonXs = new int[16];
	private int[] buttonYs = new int[16];
	private int[] buttonWidths = new int[16];
	private int[] buttonHeights = new int[16];
	private int[] buttonIds = new int[16];
	private int[] buttonLabelHeights = new int[16];
	private String[] buttonLabels = new String[16];
	private String[] buttonRightLabels = new String[16];
	private int[] menuItems = new int[7];
	private int[] sampleDx = new int[9];
	private int[] sampleDy = new int[9];
	/**
	 * Nine points on a 3 by 3 grid, with each coordinate being 40, 120 or 200.
	 */
	final int[][] calibrationPoints = new int[][] {
			{40, 40}, {120, 40}, {200, 40}, {40, 120}, {120, 120}, {200, 120}, {40, 200}, {120, 200},
			{200, 200}
	};
	private int[] configTiles = new int[50];
	private long[] configTimes = new long[15];
	private int[] rewardHours = new int[] {
			24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24
	};
	private int[] wallTiles = new int[36];
	private int[] drawPool = new int[36];
	private int[] trialHand = new int[14];
	private int[] bestTrialHand = new int[14];
	private int[] scoreBuf = new int[7];
	private int[] bestScoreParts = new int[7];
	private int[] handStats = new int[5];
	private int helpPageCount = 7;
	private String[] miniNotices = new String[20];
	private SurfaceHolder surfaceHolder;
	private TouchTracker tracker = null;

	public MahjongView(Context context) {
		super(context);
		// appContext is static, so each new view replaces the one stored by the previous view.
		appContext = context;
		this.surfaceHolder = getHolder();
		this.surfaceHolder.addCallback(this);
		setFocusable(true);
		setFocusableInTouchMode(true);
		// tracker stays null on API levels below 5.
		if (sdkVersion >= Build.VERSION_CODES.ECLAIR) {
			this.tracker = new TouchTracker();
		}
	}

	/**
	 * States 0, 1, 2, 110 and 111 each choose a field to store into. In any other state the value
	 * is discarded.
	 */
	private void storeByMode(int value) {
		int mode = this.screenState;
		if (mode != 0) {
			if (mode != 1) {
				if (mode != 2) {
					if (mode != 110) {
						if (mode == 111) {
							captionCursor = value;
						}
					} else {
						cursorColumn = value;
					}
				} else {
					this.difficultyIndex = value;
				}
			} else {
				this.selectedMode = value;
			}
		} else {
			titleCursor = value;
		}
	}

	private void drawAt(int x, int y) {
		renderer.drawSprite(this.cursorImage, x, y);
	}

	/**
	 * メニュー番号に応じた見出し画像（stringImage の一部）を、枠付きで中央に描く
	 */
	private void drawMenuIcon(int icon) {
		// Source rows in stringImage are 20 pixels tall. Icons 5 and 6 take rows 6 and 5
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
		renderer.drawImage(this.stringImage, x + 2, 110, 0, index * 20, width - 4, 20);
	}

	/**
	 * 基準時間に延長分を加えた時間で二つの文言を置き換え、表示の準備をする
	 */
	private void setTimeLimit(int screen, int hours, String promptText, String noticeText) {
		int extendedHours = hours;

		// In state -4 the text fields are cleared and no extension is added.
		if (screenState == -4) {
			updateTextField(1, "");
			updateTextField(2, "");
			refreshButtons();
		} else {
			if (isRankingValid(screen)) {
				// The extension applies only when the ranking is valid and at most 3 hours are
				// left. Example: hours 24 with 2 hours left gives 26, so "24時間" becomes "26時間".
				if (getHoursLeft(screen) <= 3) {
					extendedHours = hours + getHoursLeft(screen);
				}
			}
		}
		this.currentScreen = screen;
		// resultCode receives the extended value, not the base hours.
		resultCode = extendedHours;
		rewardPromptText = replaceText(promptText, hours + "時間", extendedHours + "時間");
		rewardNoticeText = replaceText(noticeText, hours + "時間", extendedHours + "時間");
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
	 * Waits for a fresh press with no time limit, keeping waitingForInput set while waiting.
	 */
	private void waitForConfirm() {
		waitingForInput = true;
		waitForConfirmKey(-1);
		resetSelection();
		waitingForInput = false;
	}

	private void showDialog(int left, int top, int width, int height, int count, boolean cell0Enabled,
			boolean cell1Enabled, boolean cell2Enabled) {
		// The state at the moment the dialog opens is kept in dialogState.
		dialogState = screenState;
		this.dialogLeft = left;
		this.dialogTop = top;
		this.dialogWidth = width;
		this.cursorOffset = height;
		this.dialogButtons = count;
		// count must not exceed 16, the length of cellEnabled. Only the first three cells take
		// their value from the flags; the rest are enabled.
		for (int i = 0; i < count; i++) {
			cellEnabled[i] = true;
		}
		if (0 < count) {
			cellEnabled[0] = cell0Enabled;
		}
		if (1 < count) {
			cellEnabled[1] = cell1Enabled;
		}
		if (2 < count) {
			cellEnabled[2] = cell2Enabled;
		}
		onStateChanged();
	}

	private void drawMenu(String[] items, int y, int cursor) {
		drawMenuItems(items, y, cursor, null);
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
		drawer.setFontSize(12);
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
	 * Counts the first 14 entries of sortedHand whose low 12 bits equal the successor of code, so
	 * sortedHand must hold at least 14 entries.
	 */
	private int countDora(int code) {
		// This code always counts as zero, without looking at the hand.
		if (code == 8388608) {
			return 0;
		}
		int target = nextTileCode(code);
		int count = 0;
		int kanCount = 0;
		for (int i = 0; i < 14; i++) {
			int tile = sortedHand[i];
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
		// In states 0, 1 and -1 the label "終了" is shown as "ﾒﾆｭｰ", or as empty when exitRequested
		// is set.
		if (((screenState == 0) || (screenState == 1) || (screenState == -1)) && s.equals("終了")) {
			return (exitRequested) ? "" : "ﾒﾆｭｰ";
		}
		return s;
	}

	/**
	 * The timeout is in milliseconds and is polled every 15 ms, so 3000 allows 200 polls. A
	 * timeout of -1 waits with no limit.
	 */
	private void waitForConfirmKey(int timeout) {
		waitingForInput = true;
		int limit = timeout / 15;

		stopTimer(0);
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
		clearInputs();
		stopTimer(0);
		startTimer(0);
		resetSelection();
		waitingForInput = false;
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
	private void drawMenuItems(String[] items, int y, int cursor, boolean[] flags) {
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
		drawListBox(items, (240 - w) / 2, y, cursor, w, flags);
	}

	private void drawCopyright() {
		renderer.drawSprite(this.titleImage, 0, 0);
		drawCenteredOutlined("(C)Sample Studio Ver.2.0", 224, Color.rgb(0xFF, 0xFF, 0xFF),
				Color.rgb(0, 0, 0));
		drawMenu(this.labelTexts, 120, titleCursor);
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
			case MotionEvent.ACTION_DOWN:
				onTouchDown((int) xs[index], (int) ys[index], index);
				break;
			case MotionEvent.ACTION_UP:
				onTouchRelease((int) xs[index], (int) ys[index], index);
				break;
			// A move updates every pointer from 0 to count - 1, so xs and ys need at least count
			// entries. A down or up reads only the entry at index.
			case MotionEvent.ACTION_MOVE:
				for (int k = 0; k < count; k++) {
					onTouchMove((int) xs[k], (int) ys[k], k);
				}
				break;
			default:
				break;
			}
			return true;
		}
	}

	/**
	 * Builds a code of the form <check % 10>DY<digits>XU<check / 10>. The digits are leadDigit,
	 * multiplier, encodedSeed, offset and tailDigit written one after another, and check is their
	 * digit sum. A fresh Random is made here rather than using the field, so two calls with the
	 * same seed differ.
	 */
	private String makeCheckCode(int seed) {
		Random random = new Random();

		int g = random.nextInt() / 10;
		// The division by 10 comes before the modulo. After the sign is dropped and one is added
		// below, multiplier lies in 1..9.
		int multiplier = g % 9;
		g = random.nextInt() / 10;
		// After the sign is dropped and 10 is added, offset lies in 10..99, so it always adds exactly
		// two digits.
		int offset = g % 90;
		g = random.nextInt() / 10;
		int leadDigit = g % 10;
		g = random.nextInt() / 10;
		int tailDigit = g % 10;
		if (multiplier < 0)
			multiplier *= -1;
		if (offset < 0)
			offset *= -1;
		if (tailDigit < 0)
			tailDigit *= -1;
		multiplier++;
		offset += 10;
		// Example: seed 5, offset 15 and multiplier 2 give (10 + 15) * 2 = 50.
		int encodedSeed = (seed * 2 + offset) * multiplier;
		// leadDigit may be negative, but only its magnitude is written, as a single digit 0..9.
		String str = (leadDigit < 0) ? "" + (leadDigit * -1) : "" + leadDigit;
		str += multiplier;
		str += encodedSeed;
		str = str + offset;
		str = str + tailDigit;
		int check = 0;
		// Example: leadDigit 3, multiplier 2, encodedSeed 50, offset 15 and tailDigit 7 give
		// "3250157". The digit sum is 23, so the result is "3DY3250157XU2".
		for (int i = 0; i < str.length(); i++) {
			check += (int) (str.charAt(i)) - 48;
		}
		return "" + (check % 10) + "DY" + str + "XU" + (check / 10);
	}



  private void drawWaits()
  {
    String str;
    // Fewer than 13 tiles shows a message and skips the wait search.
    if (handCount >= 13)
    {
      setHandState(false, false, 3, tilesLeft >= 32, false, false, false, 14, doraIndicators, getRoundWind(), getSeatWind(0), -1);
      // Fills candidateTiles and candidateCount from the first 13 entries of playerHand.
      findDiscards(playerHand, 13);
      if (candidateCount == 0)
      {
        str = "聴牌していません！";
        drawTextLine(str);
        return;
      }
      drawFrame(48, 80, 144, 80);
      int i = 0;

      // A 2 x 7 grid shows at most 14 waits; drawing stops after the last one. For example, the
      // 8th wait goes to row 1, col 0, at (64, 120).
      for(int row = 0; row < 2; ++row) {
         for(int col = 0; col < 7; ++col) {
            drawTile(candidateTiles[i], col * 16 + 64, row * 24 + 96, 2, 0);
            ++i;
            if (i >= candidateCount) {
               return;
            }
         }
      }
      return;
    }
    else
    {
      str = "13牌ありません！";
    }
    drawTextLine(str);
  }

  private void fillRect(int x1, int y1, int width, int height, int color)
  {
    renderer.setColor(color);
    renderer.fillRect(x1, y1, width, height);
  }

  /**
   * Linear search over the first itemCount entries; returns the first match, or -1.
   */
  private int findItemSlot(int tile)
  {
    int x;

    for(x = 0; x < itemCount; ++x) {
      if (itemIdTable[x] == tile) {
        return x;
      }
    }

    return -1;
  }

  private String getYakuName(int paramValue)
  {
    switch (paramValue)
    {
      case 256:
        return "立直";
      case 257:
        return "一発";
      case 258:
        return "ドラ";
      case 260:
        return "断公九";
      case 262:
        return "飜牌";
      case 264:
        return "加槓";
      case 265:
        return "嶺上開花";
      case 266:
        // Code 266 is the only one whose name depends on state: the selfDrawn flag picks between the
        // two names.
        return selfDrawn ? "海底撈月" : "河底撈魚";
      case 512:
        return "ダブル立直";
      case 514:
        return "三色同刻";
      case 517:
        return "対々";
      case 518:
        return "三暗刻";
      case 519:
        return "混老頭";
      case 520:
        return "小三元";
      case 521:
        return "三槓子";
      case 522:
        return "七対子";
      case 2566:
        return "四槓子";
      case 2567:
        return "大三元";
      case 2568:
        return "小四喜";
      case 2570:
        return "緑一色";
      case 2571:
        return "字一色";
      case 2572:
        return "清老頭";
      case 2825:
        return "大四喜";
      case 4609:
        return "三色同順";
      case 4611:
        return "一気通貫";
      case 4612:
        return "混全帯公九";
      case 4864:
        return "純全帯公九";
      case 4865:
        return "混一色";
      case 5632:
        return "清一色";
      case 8451:
        return "門前自摸";
      case 8453:
        return "平和";
      case 8455:
        return "一盃口";
      case 8962:
        return "二盃口";
      case 10752:
        return "四暗刻";
      case 10754:
        return "国士無双";
      case 10756:
        return "九蓮宝燈";
      case 10765:
        return "大車輪";
      case 10766:
        return "人和";
      case 10767:
        return "地和";
      case 10768:
        return "天和";
      case 11009:
        return "四暗刻単騎";
      case 11011:
        return "国士無双13面";
      case 11013:
        return "九蓮宝燈九面";
      default:
        return "";
    }
  }

  private void loadImages()
  {
    try
    {
      Object loaded = ImageLoader.loadImage("HaiAll.gif");
      ((ImageResource)loaded).load();
      tileFacesImage = ((ImageResource)loaded).getImage();
      loaded = ImageLoader.loadImage("HaiPut.gif");
      ((ImageResource)loaded).load();
      placedTileImage = ((ImageResource)loaded).getImage();
      loaded = ImageLoader.loadImage("HaiPutU.gif");
      ((ImageResource)loaded).load();
      discardImage = ((ImageResource)loaded).getImage();
      loaded = ImageLoader.loadImage("HaiTemochi.gif");
      ((ImageResource)loaded).load();
      handTileImage = ((ImageResource)loaded).getImage();
      loaded = ImageLoader.loadImage("HaiTemochiT.gif");
      ((ImageResource)loaded).load();
      hiddenTileImage = ((ImageResource)loaded).getImage();
      loaded = ImageLoader.loadImage("Reach.gif");
      ((ImageResource)loaded).load();
      reachImage = ((ImageResource)loaded).getImage();
      loaded = ImageLoader.loadImage("MenuArrow.gif");
      ((ImageResource)loaded).load();
      cursorImage = ((ImageResource)loaded).getImage();
      loaded = ImageLoader.loadImage("Title.gif");
      ((ImageResource)loaded).load();
      titleImage = ((ImageResource)loaded).getImage();
      loaded = ImageLoader.loadImage("String.gif");
      ((ImageResource)loaded).load();
      stringImage = ((ImageResource)loaded).getImage();
      loaded = ImageLoader.loadImage("Majans.gif");
      ((ImageResource)loaded).load();
      majansImage = ((ImageResource)loaded).getImage();
      loaded = ImageLoader.loadImage("Base.gif");
      ((ImageResource)loaded).load();
      backgroundImage = ((ImageResource)loaded).getImage();
      loaded = ImageLoader.loadImage("Finger.gif");
      ((ImageResource)loaded).load();
      fingerSprite = ((ImageResource)loaded).getImage();
      loaded = ImageLoader.loadImage("RightArrow.gif");
      ((ImageResource)loaded).load();
      rightArrowImage = ((ImageResource)loaded).getImage();
      ImageId imageId = ImageLoader.getImageId("Main.mld");
      // The data is reset before the scene takes it, and the scene is marked active only after
      // setData.
      imageId.reset();
      loaded = Scene.getInstance();
      bgm = ((Scene)loaded);
      ((Scene)loaded).setData(imageId);
      loaded = bgm;
      ((Scene)loaded).setActive(true);
      playBgm(true);
    }
    catch (Exception e)
    {
    }
    startTimer(0);
  }

  private void handleAction(int index)
  {
    int i = this.menuItems[index];
    boolean bool = false;
    // Cases 0 to 3 toggle one bit with XOR, so a second press restores the old value, and the
    // shown label is rebuilt from the new state. Unknown types do nothing.
    switch (i)
    {
      default: 
        break;
      case 0: 
        this.flags ^= 0x1;
        this.currentItem = 0;
        this.buttonLabels[index] = flagStatusText();
        // bool gets the new state of bit 0x1, after the toggle.
        if ((this.flags & 0x1) != 0) {
          bool = true;
        }
        drawClock(bool);
        break;
      case 1: 
        this.flags ^= 0x4;
        this.buttonLabels[index] = getPositionLabel();
        break;
      case 2: 
        this.sleepSetting ^= 0x1;
        this.buttonLabels[index] = sleepSettingLabel();
        break;
      case 3: 
        this.flags ^= 0x1000;
        this.buttonLabels[index] = getHiddenLabel();
        break;
      case 4: 
        this.dialogAccepted = true;
        break;
      case 5: 
        setTimeLimit(0, 24, "広告動画を最後まで視聴し、今から\n通常広告を24時間非表示にしますか？\n非表示中は広告通信も行いません。\n（非表示中の場合時間延長）", "今から24時間広告が\n非表示となります");
        break;
      case 6: 
        openUrl("https://privacy.example/privacy.phtml?app=Majan17");
    }
  }

  /**
   * Always returns 0; the argument is ignored.
   */
  private int zeroValue(int value)
  {
    return 0;
  }

  // Draws a framed box with a vertical gradient fill and remembers its bounds.
  private void drawFrame(int x, int y, int w, int h)
  {
    int dx = x - 1;
    this.drawButtonFrame(dx, y, w, h, Color.rgb(0, 32, 0));
    this.drawButtonFrame(dx + 1, y + 1, w - 2, h - 2, Color.rgb(255, 255, 255));
    this.drawButtonFrame(dx + 2, y + 2, w - 4, h - 4, Color.rgb(0, 32, 0));
    int innerW = w - 6;
    int innerH = h - 8;
    // Band height grows by 1 for every 40 rows of inner height. For h = 80: innerH = 72, stepSize
    // = 2, steps = 36.
    int stepSize = innerH / 40 + 1;
    int steps = innerH / stepSize;
    int left = dx + 4;
    int[] startColor = new int[]{0, 0, 0};
    int[] endColor = new int[]{0, 0, 0};
    int top = y + 3;

    // Filled rows total innerH + 2 (two 1-px caps plus the bands), starting at y + 3; for h = 80
    // that is 74 rows. With h of 8 or less, steps is 0 or negative and nothing is filled.
    for(int step = 0; step < steps; ++step) {
       int startRed = startColor[0];
       // Each channel is interpolated from startColor to endColor; multiplying before dividing keeps
       // step 0 at the start color. With both arrays equal, every band gets the same color.
       int r = startRed + (endColor[0] - startRed) * step / steps;

       int startGreen = startColor[1];
       int g = startGreen + (endColor[1] - startGreen) * step / steps;

       int b = startColor[2];
       b += (endColor[2] - b) * step / steps;
       int stepColor = Color.rgb(r, g, b);
       // The first and last rows are inset by 1 px on each side, giving the fill rounded corners
       // inside the outline.
       if (step == 0) {
          this.fillRect(left + 1, top, innerW - 2, 1, stepColor);
          ++top;
       }

       this.fillRect(left, top, innerW, stepSize, stepColor);
       top += stepSize;
       if (step == steps - 1) {
          // Leftover rows not covered by whole bands. For h = 80: 80 - 72 - 7 = 1, so no extra
          // band, only the closing cap.
          int rest = h - steps * stepSize - 7;
          if (rest > 1) {
             int extra = rest - 1;
             this.fillRect(left, top, innerW, extra, stepColor);
             top += extra;
          }

          this.fillRect(left + 1, top, innerW - 2, 1, stepColor);
       }
    }

    // One-shot: the rightArrowImage corner marker goes only on the first frame drawn after renewRequested
    // is set.
    if (renewRequested) {
       renewRequested = false;
       renderer.drawImage(rightArrowImage, dx + w - 28, y, 0, 0, 22, 5);
    }
  }

  private void drawConfirmScreen()
  {
    setSoftKeyLabels("", "戻る");
    String str;
    if (slot10Dirty)
    {
      // The X pair is checked first, so when both pairs pass the thresholds (4 and 8000) the first
      // message wins.
      if (minYakuCount >= 4 && minScore >= 8000)
      {
        str = "この手は聴牌していて、\n満貫確定です。";
      }
      else if (maxYakuCount >= 4 && cursorOffset >= 8000)
      {
        str = "この手は聴牌していますが、\n条件付き満貫です。";
      }
      else
      {
        str = "この手は聴牌していますが、\n満貫未満です！";
      }
    }
    else
    {
      str = "この手は聴牌していません！";
    }
    drawCenteredText("この手で良いですか？\n" + str, answerYes);
  }

  private int findHandValue(int x, int y, int index)
  {
    // Indexes with hit testing turned off report -1 without testing the touch position.
    if(!hitFlags[index]) {
      return -1;
    }
    return findTouchedItem(x, y, index);
  }

  // Returns 2 when the four slots hold two matching pairs, 1 for one pair, else 0.
  private int countIdenticalRunPairs() {
      int result = 0;
      // Nothing is reported unless ready is set and more than one slot is open.
      if(!closedHand) {
         return result;
      } else {
         int tileA = countSequences();
         if(tileA <= 1) {
            return result;
         } else {
            int tileB = handMelds[0];
            if((tileB & 131072) != 0) {
               int tileC = handMelds[1];
               if((tileC & 131072) != 0) {
                  if(tileB == tileC) {
                     tileC = handMelds[2];
                     if((tileC & 131072) != 0) {
                        tileC = handMelds[3];
                        if((tileC & 131072) != 0 && handMelds[2] == handMelds[3]) {
                           return 2;
                        }
                     }

                     // The first pair matched but the other two did not, so exactly one pair.
                     return 1;
                  }
               }
            }

            if((tileB & 131072) != 0) {
               tileA = handMelds[2];
               if((tileA & 131072) != 0) {
                  if(tileB == tileA) {
                     tileA = handMelds[1];
                     if((tileA & 131072) != 0) {
                        tileB = handMelds[3];
                        if((tileB & 131072) != 0 && handMelds[1] == handMelds[3]) {
                           return 2;
                        }
                     }

                     return 1;
                  }
               }
            }

            if((tileB & 131072) != 0) {
               tileA = handMelds[3];
               if((tileA & 131072) != 0) {
                  if(tileB == tileA) {
                     tileA = handMelds[1];
                     if((tileA & 131072) != 0) {
                        tileB = handMelds[2];
                        if((tileB & 131072) != 0 && handMelds[1] == handMelds[2]) {
                           return 2;
                        }
                     }

                     return 1;
                  }
               }
            }

            // Slot 0 is in no pair from here on, so at most one pair remains.
            tileA = handMelds[1];
            if((tileA & 131072) != 0) {
               tileB = handMelds[2];
               if((tileB & 131072) != 0 && tileA == tileB) {
                  return 1;
               }
            }

            if((tileA & 131072) != 0) {
               tileB = handMelds[3];
               if((tileB & 131072) != 0 && tileA == tileB) {
                  return 1;
               }
            }

            tileA = handMelds[2];
            if((tileA & 131072) != 0) {
               tileB = handMelds[3];
               return (tileB & 131072) != 0 && tileA == tileB?1:0;
            } else {
               return 0;
            }
         }
      }
   }

  private void loadControlImages()
  {
    if (!altLayout) {
      int mode = configOrientation;
    }
    Object loaded = ImageLoader.loadImage("AndBase.png");
    ((ImageResource)loaded).load();
    andBaseImage = ((ImageResource)loaded).getImage();
    loaded = ImageLoader.loadImage("AndUp.png");
    ((ImageResource)loaded).load();
    andUpImage = ((ImageResource)loaded).getImage();
    loaded = ImageLoader.loadImage("AndDown.png");
    ((ImageResource)loaded).load();
    andDownImage = ((ImageResource)loaded).getImage();
    loaded = ImageLoader.loadImage("AndLeft.png");
    ((ImageResource)loaded).load();
    andLeftImage = ((ImageResource)loaded).getImage();
    loaded = ImageLoader.loadImage("AndRight.png");
    ((ImageResource)loaded).load();
    andRightImage = ((ImageResource)loaded).getImage();
    loaded = ImageLoader.loadImage("AndType21.png");
    ((ImageResource)loaded).load();
    andType21Image = ((ImageResource)loaded).getImage();
    loaded = ImageLoader.loadImage("AndType22.png");
    ((ImageResource)loaded).load();
    andType22Image = ((ImageResource)loaded).getImage();
    loaded = ImageLoader.loadImage("AndType23.png");
    ((ImageResource)loaded).load();
    andType23Image = ((ImageResource)loaded).getImage();
    loaded = ImageLoader.loadImage("AndLabel2.png");
    ((ImageResource)loaded).load();
    andLabel2Image = ((ImageResource)loaded).getImage();
    loaded = ImageLoader.loadImage("AndLabel3.png");
    ((ImageResource)loaded).load();
    andLabel3Image = ((ImageResource)loaded).getImage();
    loaded = ImageLoader.loadImage("AndLabel4.png");
    ((ImageResource)loaded).load();
    andLabel4Image = ((ImageResource)loaded).getImage();
    loaded = ImageLoader.loadImage("AndEnter.png");
    ((ImageResource)loaded).load();
    buttonSprite = ((ImageResource)loaded).getImage();
    if (altLayout) {
      int mode = configOrientation;
    }
    loaded = ImageLoader.loadImage("AndYBase1.png");
    ((ImageResource)loaded).load();
    andYBase1Image = ((ImageResource)loaded).getImage();
    loaded = ImageLoader.loadImage("AndYBase2.png");
    ((ImageResource)loaded).load();
    andYBase2Image = ((ImageResource)loaded).getImage();
    loaded = ImageLoader.loadImage("AndYUp.png");
    ((ImageResource)loaded).load();
    andYUpImage = ((ImageResource)loaded).getImage();
    loaded = ImageLoader.loadImage("AndYDown.png");
    ((ImageResource)loaded).load();
    andYDownImage = ((ImageResource)loaded).getImage();
    loaded = ImageLoader.loadImage("AndYLeft.png");
    ((ImageResource)loaded).load();
    andYLeftImage = ((ImageResource)loaded).getImage();
    loaded = ImageLoader.loadImage("AndYRight.png");
    ((ImageResource)loaded).load();
    andYRightImage = ((ImageResource)loaded).getImage();
    loaded = ImageLoader.loadImage("AndYEnter.png");
    ((ImageResource)loaded).load();
    andYEnterImage = ((ImageResource)loaded).getImage();
    loaded = ImageLoader.loadImage("AndYLabel2.png");
    ((ImageResource)loaded).load();
    andYLabel2Image = ((ImageResource)loaded).getImage();
    loaded = ImageLoader.loadImage("AndMGames.png");
    ((ImageResource)loaded).load();
    andMGamesImage = ((ImageResource)loaded).getImage();
    loaded = ImageLoader.loadImage("AndYMini.png");
    ((ImageResource)loaded).load();
    messageSprite = ((ImageResource)loaded).getImage();
    hasChankan = true;
    rankingEnabled = true;
    touchLocked = false;
  }

  // Sets or clears the text of an item; returns whether its shown text changes.
  private boolean setItemLabel(int id, String text)
  {
    // A null text or unknown id gives false with no change made. An empty text clears the item and
    // reports a change only if it had text before.
    boolean changed = false;
    if (text == null) {
      return false;
    }
    int index = findItemSlot(id);
    if (index < 0) {
      return false;
    }
    if (!text.equals("")) {
      // The flag and text are written again even when unchanged; only the return value tells
      // whether the display differs.
      if (!itemVisible[index] || !text.equals(textBuffers[index].toString())) {
        changed = true;
      }
      setItemFlag(id, true);
      setItemText(id, text);
    } else {
      changed = itemVisible[index];
      setItemFlag(id, false);
    }
    return changed;
  }

  private int percentOf(int value)
  {
    // The result is value scaled by getBoardOffset() percent; multiplying first keeps precision.
    // For example, 200 at offset 50 gives 100. Large products can overflow int.
    return value * getBoardOffset() / 100;
  }

  private void drawYesNoDialog(int x, int y, int w, int h, boolean yesSelected)
  {
    drawFrame(x, y, w, h);
    int textY;
    if (yesSelected)
    {
      textY = y + h - 20;
      drawLabel("はい", 80, textY, Color.rgb(0, 0, 0), Color.rgb(255, 255, 0));
      drawText("いいえ", 132, textY, Color.rgb(255, 255, 255));
    }
    else
    {
      textY = y + h - 20;
      drawText("はい", 80, textY, Color.rgb(255, 255, 255));
      drawLabel("いいえ", 132, textY, Color.rgb(0, 0, 0), Color.rgb(255, 255, 0));
    }
    resetGame();
    // Button 0 is "はい" and 1 is "いいえ", at the same spots as their labels, added after resetGame().
    addChoiceButton(80, textY, 0);
    addChoiceButton(132, textY, 1);
  }

  private void drawHandSetup()
  {
    // The confirm soft key is offered only once the hand holds 13 or more tiles.
    setSoftKeyLabels(handCount >= 13 ? "確定" : "", "ﾒﾆｭｰ");
    drawBackground();
    drawFrontRows(24, 108);
    drawBackRows(216, 44);
    drawPlayerTiles(8, 208, false);
    drawOpponentSlots(216, 0, false);
    drawCenterRows(66);
    if (isInputDone)
    {
      if (handSelecting)
      {
        // Meld row cursor: x = handCursor * 16 + 12 at fixed y 222.
        int fingerX = handCursor * 16 + 8 + 4;
        renderer.drawSprite(fingerSprite, fingerX, 222);
      }
      else
      {
        // Grid cursor: column 2, row 1 gives (60, 154).
        int fingerX = cursorX * 16 + 24 + 4;
        int fingerY = cursorY * 32 + 108 + 14;
        renderer.drawSprite(fingerSprite, fingerX, fingerY);
      }
    }
  }


    // Returns the id of the item under the touch point, or -1 when nothing is hit.
    private int findTouchedItem(int x, int y, int seat) {
        // The confirm area is tested on raw screen coordinates, before the board offset is
        // applied, and beats every other item.
        if (messageBoxShown && isInRect(areaX, areaX + areaWidth, areaY, areaY + areaHeight, x, y)) {
            return 7;
        }
        // Every later test uses board coordinates: the touch point shifted by boardOffsetX and
        // boardOffsetY.
        int px = x + boardOffsetX;
        int py = y + boardOffsetY;
        // The bar splits at percentOf(47). The left part maps to 2 and the right part to 3, each
        // only while that slot is enabled.
        if (touchHeld && isInRect(buttonX, buttonX + percentOf(47), buttonY - percentOf(20), (buttonY - percentOf(20)) + percentOf(134), px, py) && itemVisible[2]) {
            return 2;
        }
        if (touchHeld && isInRect(buttonX + percentOf(47), buttonX + percentOf(96), buttonY - percentOf(20), (buttonY - percentOf(20)) + percentOf(134), px, py) && itemVisible[3]) {
            return 3;
        }
        // Precise pass. It is skipped while wideHit is set; the wide-area pass below sets wideHit on a
        // hit.
        if (!wideHit) {
            for (int i = 0; i < itemCount; i++) {
                int id = itemIdTable[i];
                // Vertical padding: only id 1 extends 2 scaled units upward. Id 0 shrinks by 2 at
                // the bottom, ids 21–30 get 2 when not busy, and all others get 8.
                int topOff = -2;
                int bottomOff = id == 0 ? -2 : 8;
                if (id != 1) {
                    topOff = 0;
                }
                if (!portraitLayout && 21 <= id && id <= 30) {
                    bottomOff = 2;
                }
                int rightOff;
                // Right padding: none while busy. Otherwise it is 8 for id 11 on the left side,
                // and past x 200 it is 24, or 6 for ids 5 and 6 when handCursorEnabled.
                if (portraitLayout) {
                    rightOff = 0;
                } else {
                    rightOff = id == 11 ? 8 : 0;
                    if (200 < px) {
                        rightOff = (handCursorEnabled && (id == 5 || id == 6)) ? 6 : 24;
                    }
                }
                // Disabled items never match, even when the point lies inside them.
                if (isInRect(itemXs[i], itemXs[i] + itemWidths[i] + percentOf(rightOff), itemYs[i] + percentOf(topOff), itemYs[i] + itemHeights[i] + percentOf(bottomOff), px, py) && itemVisible[i]) {
                    return itemIdTable[i];
                }
            }
        }
        for (int i = 0; i < itemCount; i++) {
            int id = itemIdTable[i];
            boolean isValid;
            switch (id) {
                case 4:
                    isValid = !portraitLayout;
                    break;
                case 7:
                case 8:
                case 9:
                case 10:
                    // Ids 7–10 need a y of at least 88 plus their offset (0 or 6).
                    isValid = !portraitLayout && itemYs[i] >= getItemOffsetY(id) + 88;
                    break;
                case 11:
                case 12:
                    isValid = true;
                    break;
                default:
                    isValid = false;
                    break;
            }
            // When isDirtyAt[seat] is set, only the item equal to heldSlot[seat] qualifies, and
            // only if hitFlags[seat] is also set.
            if (isValid && (!isDirtyAt[seat] || (hitFlags[seat] && id == heldSlot[seat]))) {
                int sx = itemXs[i];
                int tx = sx + itemWidths[i];
                int sy = itemYs[i];
                int bx = sy + itemHeights[i];
                // While busy, the box grows 32 unscaled units on every side. Otherwise items left
                // of x 200 reach from just off the left edge to boardOffsetX, and the others reach
                // from boardOffsetX + 240 past boardWidth.
                if (portraitLayout) {
                    sx -= 32;
                    tx += 32;
                    sy -= 32;
                    bx += 32;
                } else if (sx < 200) {
                    sx = -percentOf(32);
                    tx = boardOffsetX;
                    sy -= percentOf(16);
                    bx += percentOf(32);
                } else {
                    sy -= percentOf(16);
                    bx += percentOf(32);
                    sx = boardOffsetX + 240;
                    tx = boardWidth + percentOf(32);
                }
                if (isInRect(sx, tx, sy, bx, px, py) && itemVisible[i]) {
                    wideHit = true;
                    return itemIdTable[i];
                }
            }
        }
        // The remaining areas for items 0–3 apply only once buttonsClustered is set.
        if (!buttonsClustered) {
            return -1;
        }
        percentOf(32);
        int zoneDepth = percentOf(26);
        // Compact mode uses 24-wide tabs on the inner edges of items 2 and 3. Otherwise those
        // areas stretch to x -8 and to leftPanelWidth.
        if (portraitLayout || Majan17.compactTouch) {
            if (isInRect(itemXs[2] - 4, itemXs[2] + 20, itemYs[2] - 8, itemYs[2] + itemHeights[2] + 8, px, py) && itemVisible[2]) {
                return 2;
            }
            if (isInRect((itemXs[3] + itemWidths[3]) - 20, itemXs[3] + itemWidths[3] + 4, itemYs[3] - 8, itemYs[3] + itemHeights[3] + 8, px, py) && itemVisible[3]) {
                return 3;
            }
        } else {
            if (isInRect(-8, itemXs[2] + 20, itemYs[2] - 8, itemYs[2] + itemHeights[2] + 8, px, py) && itemVisible[2]) {
                return 2;
            }
            if (isInRect((itemXs[3] + itemWidths[3]) - 20, leftPanelWidth, itemYs[3] - 8, itemYs[3] + itemHeights[3] + 8, px, py) && itemVisible[3]) {
                return 3;
            }
        }
        // A thin 20-unit strip is tried before the wider zone, so the strips win where the two
        // overlap.
        if (isInRect(itemXs[0] - 8, itemXs[0] + itemWidths[0] + 8, itemYs[0], itemYs[0] + 20, px, py) && itemVisible[0]) {
            return 0;
        }
        if (isInRect(itemXs[1] - 8, itemXs[1] + itemWidths[1] + 8, (itemYs[1] + itemHeights[1]) - 20, itemYs[1] + itemHeights[1], px, py) && itemVisible[1]) {
            return 1;
        }
        // While busy, item 0's upper zone starts at the fixed y 240.
        int upperZoneTop = portraitLayout ? 240 : itemYs[0] - percentOf(26);
        if (isInRect(itemXs[0] - 24, itemXs[0] + itemWidths[0] + 24, upperZoneTop, itemYs[0] + zoneDepth, px, py) && itemVisible[0]) {
            return 0;
        }
        if (isInRect(itemXs[1] - 24, itemXs[1] + itemWidths[1] + 24, (itemYs[1] + itemHeights[1]) - zoneDepth, itemYs[1] + itemHeights[1] + 32, px, py) && itemVisible[1]) {
            return 1;
        }
        // This check does not test touchHeld, so this area maps to 3 even when the bar is
        // hidden.
        if (isInRect(buttonX + percentOf(40), buttonX + percentOf(96), buttonY - percentOf(20), (buttonY - percentOf(20)) + percentOf(134), px, py) && itemVisible[3]) {
            return 3;
        }
        return -1;
    }

    /**
     * Compares only the low 12 bits, so 4096 + 1806 still matches 1806. The result is 0–3. If
     * roundWindTile equals seatWindTile, one match counts twice.
     */
    private int countTileBonus(int value) {
        int count = 0;
        if ((value & 4095) == roundWindTile) {
            count = 0 + 1;
        }
        if ((value & 4095) == seatWindTile) {
            count++;
        }
        if ((value & 4095) == 1806 || (value & 4095) == 2063 || (value & 4095) == 2304) {
            count++;
        }
        return count;
    }

    /**
     * Reads record "0" in a fixed order, which must match the writer byte for byte. The arrays
     * must already be allocated at these sizes. Any exception stops the load: fields read so far
     * keep their new values, and the rest keep their old ones.
     */
    private void loadGameData() {
        DataInputStream dIStream = null;
        try {
            dIStream = ConfigStore.openInput("0", 0);
            this.dataVersion = dIStream.readByte();
            this.scoreTableVersion = dIStream.readByte();
            this.configByte2 = dIStream.readByte();
            this.specialFlagVersion = dIStream.readByte();
            for (int i = 0; i < 3; i++) {
                for (int i2 = 0; i2 < 10; i2++) {
                    this.highScores[i][i2] = dIStream.readInt();
                }
                this.registeredScores[i] = dIStream.readInt();
                this.rankingIds[i] = dIStream.readInt();
            }
            this.allowSpecial = dIStream.readBoolean();
            this.gameOver = dIStream.readBoolean();
            // Each read consumes a value, so the repeated reads into the same field keep the later
            // fields aligned. Only the last value read is kept.
            this.gameOver = dIStream.readBoolean();
            this.handSelecting = dIStream.readBoolean();
            this.bgmVolume = dIStream.readInt();
            this.adCount = dIStream.readInt();
            this.adCount = dIStream.readInt();
            this.adCount = dIStream.readInt();
            for (int i3 = 0; i3 < 3; i3++) {
                for (int i4 = 0; i4 < 12; i4++) {
                    this.tileGrid[i3][i4] = dIStream.readInt();
                    this.dealtGrid[i3][i4] = dIStream.readInt();
                    this.cpuGrid[i3][i4] = dIStream.readInt();
                }
            }
            for (int i5 = 0; i5 < 6; i5++) {
                this.doraIndicators[i5] = dIStream.readInt();
            }
            for (int i6 = 0; i6 < 17; i6++) {
                this.playerDiscards[i6] = dIStream.readInt();
                this.cpuDiscards[i6] = dIStream.readInt();
            }
            for (int i7 = 0; i7 < 14; i7++) {
                this.playerHand[i7] = dIStream.readInt();
                this.cpuHand[i7] = dIStream.readInt();
            }
            for (int i8 = 0; i8 < 2; i8++) {
                this.bankPoints[i8] = dIStream.readInt();
                this.furitenFlags[i8] = dIStream.readBoolean();
                this.bigBetAvailable[i8] = dIStream.readBoolean();
            }
            for (int i9 = 0; i9 < 5; i9++) {
                this.handStats[i9] = dIStream.readInt();
            }
            this.handCount = dIStream.readInt();
            this.dealPos = dIStream.readInt();
            this.tilesLeft = dIStream.readInt();
            this.playerDiscardCount = dIStream.readInt();
            this.discardIndex = dIStream.readInt();
            this.dealerSeat = dIStream.readInt();
            this.bigBetSeat = dIStream.readInt();
            this.cursorX = dIStream.readInt();
            this.cursorY = dIStream.readInt();
            this.handCursor = dIStream.readInt();
            this.headTile = dIStream.readInt();
            this.returnState = dIStream.readInt();
            this.gameLevel = dIStream.readInt();
            this.lastFetchMonth = dIStream.readInt();
            this.nextFetchMonth = dIStream.readInt();
            for (int i10 = 0; i10 < 20; i10++) {
                this.miniNotices[i10] = dIStream.readUTF();
            }
            dIStream.close();
        } catch (Exception e) {
            // Errors while closing are ignored, including when opening itself failed.
            try {
                dIStream.close();
            } catch (Exception e2) {
            }
        }
    }

    /**
     * Places or updates one item by id. An existing slot is reused if findItemSlot finds one;
     * otherwise the item is appended at itemCount. A null label leaves everything unchanged. A
     * width or halfHeight of -1 takes the size from the item's sprite, with the height halved.
     */
    private void addMenuItem(int id, int baseX, int baseY, int width, int halfHeight, boolean enabled, String label) {
        if (label == null) {
            return;
        }
        int[] offs = getItemOffsets(id, baseX, baseY);
        boolean[] flip = new boolean[1];
        boolean isNew = false;
        int px = baseX + offs[0];
        int py = baseY + offs[1];
        int x = adjustItemPosition(id, px, py, flip);
        int actualId = id;
        String finalLabel = label;
        // In mirrored layout the ids swap pairwise: 2↔3, 22↔24, 25↔27 and 28↔30, the last three
        // pairs with new labels. Also 7↔8 with hasChankan, 9↔10 when rankOrLower or
        // !handCursorEnabled or flags bit 4, and 11↔12 while dragging. Items pinned by
        // adjustItemPosition (flip[0]) are never mirrored.
        if (portraitLayout && needsRepaint && !flip[0]) {
            Sprite btn = getButtonForIndex(actualId);
            int dw = btn == null && width != -1 && halfHeight != -1 ? width : btn.getWidth();
            if (actualId != 2) {
                if (actualId != 3) {
                    if (actualId != 22) {
                        if (actualId != 30) {
                            if (actualId != 24) {
                                if (actualId != 25) {
                                    if (actualId != 27) {
                                        if (actualId != 28) {
                                            switch (actualId) {
                                                case 7:
                                                    if (hasChankan) {
                                                        actualId = 8;
                                                    }
                                                    break;
                                                case 8:
                                                    if (hasChankan) {
                                                        actualId = 7;
                                                    }
                                                    break;
                                                case 9:
                                                    if (rankOrLower || ((handCursorEnabled && (flags & 4) != 0) || !handCursorEnabled)) {
                                                        actualId = 10;
                                                    }
                                                    break;
                                                case 10:
                                                    if (rankOrLower || ((handCursorEnabled && (flags & 4) != 0) || !handCursorEnabled)) {
                                                        actualId = 9;
                                                    }
                                                    break;
                                                case 11:
                                                    if (dragging) {
                                                        actualId = 12;
                                                    }
                                                    break;
                                                case 12:
                                                    if (dragging) {
                                                        actualId = 11;
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                        } else {
                                            finalLabel = "9";
                                            actualId = 30;
                                        }
                                    } else {
                                        finalLabel = "4";
                                        actualId = 25;
                                    }
                                } else {
                                    finalLabel = "6";
                                    actualId = 27;
                                }
                            } else {
                                finalLabel = "1";
                                actualId = 22;
                            }
                        } else {
                            finalLabel = "7";
                            actualId = 28;
                        }
                    } else {
                        finalLabel = "3";
                        actualId = 24;
                    }
                } else {
                    actualId = 2;
                }
            } else {
                actualId = 3;
            }
            // Mirror the position horizontally.
            x = 240 - (x + dw);
            if (buttonsClustered && (actualId == 0 || actualId == 1)) {
                x += 12;
            }
        }
        int index = findItemSlot(actualId);
        // Sizes are taken from the id after swapping, so a swapped item uses its partner's sprite.
        if (width == -1 || halfHeight == -1) {
            Sprite sizeSprite = getButtonForIndex(actualId);
            width = sizeSprite.getWidth();
            halfHeight = sizeSprite.getHeight() / 2;
        }
        if (index == -1) {
            index = itemCount;
            isNew = true;
        }
        // The base arrays keep unscaled values; the arrays below hold the scaled, on-screen
        // values.
        itemBaseXs[index] = x;
        itemBaseYs[index] = py;
        itemBaseWidths[index] = width;
        itemHalves[index] = halfHeight;
        // Each side is scaled toward its own edge by getBoardOffset() percent. With boardWidth 400
        // and offset 50, x 100 becomes 50 and x 300 becomes 350. Integer division truncates.
        if (!portraitLayout && isDisplayReady()) {
            if (x < 200) {
                x = (x * getBoardOffset()) / 100;
            } else {
                x = boardWidth - (((boardWidth - (x - (400 - boardWidth))) * getBoardOffset()) / 100);
            }
        }
        int itemX = isDisplayReady() && 21 <= actualId && actualId <= 30 ? x + 2 : x;
        int yRel = py - 132;
        // y scales around 132: with py 232 and offset 50, the result is 182.
        int yPos = ((yRel * getBoardOffset()) / 100) + 132;
        int scaledWidth = percentOf(width);
        int scaledHalfHeight = percentOf(halfHeight);
        itemXs[index] = itemX;
        itemYs[index] = yPos;
        itemWidths[index] = scaledWidth;
        itemHeights[index] = scaledHalfHeight;
        itemIdTable[index] = actualId;
        itemVisible[index] = enabled;
        textBuffers[index] = new StringBuffer(finalLabel);
        // itemCount grows only when a new slot was taken.
        if (isNew) {
            itemCount++;
        }
    }

    private void drawTextBox(String text, int x, int y) {
        // Adds 10 units of padding on each side, and 14 units of height per newline. For example,
        // a two-line text is 40 high.
        drawFrame(x, y, textWidth(text) + 20, countChar(text, '\n') * 14 + 26);
        drawTextWhite(text, x + 10, y + 7);
    }

    private void drawMenuScreen() {
        setSoftKeyLabels("", "\uff92\uff86\uff6d\uff70");
        drawBackground();
        drawFrontRows(24, 138);
        drawScoreBox(24, 36);
        drawPlayerTiles(8, 208, false);
        drawOpponentSlots(216, 0, false);
        drawCenterRows(94);
        drawDoraTiles(16, 136);
        drawOpponentTiles(16, 36);
        if (isInputDone) {
            // The icon marks cell (cursorX, cursorY) on a grid of 16-wide, 32-high cells
            // starting at (28, 152).
            renderer.drawSprite(fingerSprite, 24 + 4 + (cursorX * 16), 138 + 14 + (cursorY * 32));
        }
    }

    // Width of the widest line of a multi-line text.
    private int maxTextWidth(String text) {
        // Splits on '\n' and keeps a running maximum. A text without newlines returns its full
        // width.
        if (text == null) {
            return 0;
        }
        int i = 0;
        int x = 0;
        while (true) {
            int wth_tmp = x;
            int y = text.indexOf(10, i);
            if (y == -1) {
                int x2 = drawer.stringWidth(text.substring(i));
                return x2 >= wth_tmp ? x2 : wth_tmp;
            }
            x = drawer.stringWidth(text.substring(i, y));
            if (x >= wth_tmp) {
                wth_tmp = x;
            }
            i = y + 1;
            x = wth_tmp;
        }
    }

    /**
     * Returns a new {dx, dy}. It is nonzero only with shiftCallButtons on and not busy, for ids
     * 7–10 at x 4 or 52, where dy is 6.
     */
    private int[] getItemOffsets(int id, int a, int b) {
        int[] offs = new int[2];
        if (id == -1) {
            return offs;
        }
        if (!Majan17.shiftCallButtons || portraitLayout) {
            return offs;
        }
        switch (id) {
            case 7:
            case 8:
            case 9:
            case 10:
                if (a == 4 || a == 52) {
                    offs[1] = 6;
                    break;
                }
                break;
        }
        return offs;
    }

    private int countHandBonus() {
        // The sum over the four entries ranges from 0 to 12.
        return countTileBonus(this.handMelds[0]) + 0 + countTileBonus(this.handMelds[1]) + countTileBonus(this.handMelds[2]) + countTileBonus(this.handMelds[3]);
    }

    private void emptyHandler() {
    }

    private void emptyCallback() {
    }

    private void drawCenteredTextBox(String text, int y) {
        // Centers on the 240-wide screen: text width 100 gives a box 120 wide at x 60.
        drawTextBox(text, (240 - (textWidth(text) + 20)) / 2, y);
    }

    private void drawHand(boolean flip) {
        drawBackground();
        drawFrontRows(24, 138);
        drawScoreBox(24, 36);
        drawPlayerTiles(8, 208, flip);
        drawOpponentSlots(216, 0, !flip);
        drawCenterRows(94);
        drawDoraTiles(16, 136);
        drawOpponentTiles(16, 36);
    }

    private int countTriplets() {
        int count = 0;
        for (int i = 0; i < 4; i++) {
            // Counts entries with bit 65536 set and neither 8192 nor 32768 set, giving 0–4.
            if ((this.handMelds[i] & 65536) != 0 && (this.handMelds[i] & 8192) == 0 && (this.handMelds[i] & 32768) == 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * The item must already be placed, because the index from findItemSlot is used directly.
     */
    private int getItemOffsetY(int index) {
        int slot = findItemSlot(index);
        return getItemOffsets(index, itemXs[slot], itemYs[slot])[1];
    }

    private boolean lockRenderer() {
        // Starts the renderer at most once; later calls return false.
        if (this.renderLocked) {
            return false;
        }
        this.renderLocked = true;
        this.renderer.lock();
        return true;
    }

    /**
     * All 14 slots are reset to 8388608 before refilling, and the slots are sorted at the end.
     * Each && chain stops at the first helper that succeeds; takeTile is the fallback when every
     * helper fails.
     */
    private void prepareHand() {
        for (int i = 0; i < 14; i++) {
            this.trialHand[i] = 8388608;
        }
        this.discardCount = 0;
        // Always one of 16, 32 or 48.
        this.targetSuit = (randomInt(3) + 1) * 16;
        if (this.phase == 0 || this.phase == 1) {
            findTenpaiDiscard();
            // The 50/50 roll only decides which helper is tried first.
            if (rollChance(50)) {
                for (int i2 = 0; i2 < 3; i2++) {
                    if (!findRun() && !findMeld()) {
                        takeTile(3);
                    }
                }
            } else {
                for (int i3 = 0; i3 < 3; i3++) {
                    if (!findMeld() && !findRun()) {
                        takeTile(3);
                    }
                }
            }
            if (rollChance(80)) {
                if (!findRyanmen() && !tryPairMeld() && !tryPairMeld() && !findKanchan() && !findSequence()) {
                    takeTile(2);
                }
            } else if (!tryPairMeld() && !findRyanmen() && !tryPairMeld() && !findKanchan() && !findSequence()) {
                takeTile(2);
            }
        } else if (this.phase == 4) {
            // aggression % 7 picks phase 2 with 16 (3 of the 7 values), 32 or 48, or phase 3 (2 of
            // 7). In phase 3, targetSuit keeps the random roll. The phase is restored to 4
            // afterwards.
            int i4 = this.aggression % 7;
            if (i4 == 0 || i4 == 1 || i4 == 2) {
                this.phase = 2;
                this.targetSuit = 16;
            } else if (i4 == 3) {
                this.phase = 2;
                this.targetSuit = 32;
            } else if (i4 == 4) {
                this.phase = 2;
                this.targetSuit = 48;
            } else if (i4 == 5 || i4 == 6) {
                this.phase = 3;
            }
            for (int i5 = 0; i5 < 6; i5++) {
                if (!tryPairMeld()) {
                    takeTile(2);
                }
            }
            if (!chooseDiscard()) {
                tryDiscard();
            }
            this.phase = 4;
        } else if (this.phase == 5) {
            dealInitialHand();
        } else if (this.phase == 6) {
            tryKokushi();
        } else if (rollChance(90)) {
            findTenpaiDiscard();
            if (rollChance(50)) {
                for (int i6 = 0; i6 < 3; i6++) {
                    if (!findRun() && !findMeld()) {
                        takeTile(3);
                    }
                }
            } else {
                for (int i7 = 0; i7 < 3; i7++) {
                    if (!findMeld() && !findRun()) {
                        takeTile(3);
                    }
                }
            }
            if (rollChance(80)) {
                if (!findRyanmen() && !tryPairMeld() && !tryPairMeld() && !findKanchan() && !findSequence()) {
                    takeTile(2);
                }
            } else if (!tryPairMeld() && !findRyanmen() && !tryPairMeld() && !findKanchan() && !findSequence()) {
                takeTile(2);
            }
        } else if (rollChance(50)) {
            for (int i8 = 0; i8 < 4; i8++) {
                if (!findRun() && !findMeld()) {
                    takeTile(3);
                }
            }
            tryDiscard();
        } else {
            for (int i9 = 0; i9 < 4; i9++) {
                if (!findMeld() && !findRun()) {
                    takeTile(3);
                }
            }
            tryDiscard();
        }
        sortTiles(this.trialHand);
    }

    private void setItemText(int slot, String str) {
        int index = findItemSlot(slot);
        // Labels for ids that are not placed are ignored.
        if (index >= 0) {
            this.textBuffers[index] = new StringBuffer(str);
        }
    }

    private void drawTextLine(String text) {
        drawCenteredBox(text, textWidth(text) + 24);
    }

    private void drawSeatIndicator() {
        drawBox(140, 176, 92, 28);
        // Only seat 3 selects its own row; every other seat uses row 0. Rows are 20 units apart in
        // stringImage.
        int slot = this.ronChoice == 0 ? 0 : this.ronChoice == 3 ? 3 : 0;
        renderer.drawImage(this.stringImage, 160, 180, 0, slot * 20, 60, 20);
        renderer.drawImage(this.majansImage, 146, 184, 0, 10, 8, 12);
    }

    private int getRoundWind() {
        // Only dealPos 0–7 map to a value; for example, 5 gives 1035. Anything else gives -1.
        switch (this.dealPos / 2) {
            case 0:
                return 778;
            case 1:
                return 1035;
            case 2:
                return 1292;
            case 3:
                return 1549;
            default:
                return -1;
        }
    }

    /**
     * Three rules run in order, and the first can return early. The third overrides the second for
     * ids 5 and 6. flip[0] = true pins the position so addMenuItem will not mirror it. count is
     * the item's y.
     */
    private int adjustItemPosition(int id, int x, int count, boolean[] flip) {
        if (portraitLayout && !this.touchLayout && !this.singleRowLayout && (flags & 1024) == 0 && isBackgroundEnabled()) {
            switch (id) {
                case 5:
                case 6:
                    flip[0] = true;
                    return (this.flags & 128) != 0 ? x - 140 : x;
                case 7:
                case 8:
                case 9:
                case 10:
                    flip[0] = true;
                    return (this.flags & 128) != 0 ? x + 98 : x;
                default:
                    switch (id) {
                        case 16:
                        case 17:
                        case 19:
                        case 20:
                            flip[0] = true;
                            return (this.flags & 128) != 0 ? (x + 240) - 138 : x;
                        default:
                            return x;
                    }
            }
        }
        // Applies only to items whose y is at most topMargin, and only while topMargin is
        // positive.
        if (this.topMargin > 0 && count <= this.topMargin && (this.flags & 32) == 0 && !this.singleRowLayout) {
            if (id == 5 || id == 6) {
                x = 4;
            } else if (id == 13) {
                x = 8;
            } else if (id == 14 || id == 18) {
                x = 186;
            } else if (id == 20) {
                x = 132;
            } else if (7 <= id && id <= 10) {
                x = calcSlotX(id, x);
            } else if (21 <= id && id <= 30) {
                x += 64;
            }
            flip[0] = true;
        }
        if (!this.blink && this.touchLayout && (this.flags & 64) != 0) {
            if (id == 5) {
                flip[0] = true;
                return 186;
            }
            if (id == 6) {
                flip[0] = true;
                return 8;
            }
        }
        return x;
    }

    /**
     * Surface callbacks and the game thread share this view, so fields read by both should be changed
     * only with that in mind.
     */

	private boolean flushPendingRedraw(){
		if(this.renderLocked){
			this.renderLocked = false;
			this.renderer.unlock();
			return true;
		}
		return false;
	}

	// Fills the list of menu entries shown for the current dialog mode.
	private void buildMenuList(){
		// At most six entries are written, so menuItems must hold at least six. Entry 0 appears
		// only with the dialog closed, and entry 1 only with it open, handCursorEnabled set and
		// flag 0x400 set.
		this.menuCount = 0;
		boolean open = this.portraitLayout;
		if(!open){
			this.menuItems[this.menuCount++] = 0;
		}
		if(open && this.handCursorEnabled && (this.flags & 0x400) != 0){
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

	private void drawBoard(){
		drawBackground();
		drawFrontRows(24, 138);
		drawScoreBox(24, 36);
		drawPlayerTiles(8, 208, true);
		drawOpponentSlots(216, 0, true);
		drawCenterRows(94);
		drawDoraTiles(16, 136);
		drawOpponentTiles(16, 36);
	}

	private Sprite getButtonForIndex(int index) {
		boolean open = this.portraitLayout;
		Sprite bs = null;
		if(open) {
			switch (index) {
			case 0: bs = this.andUpImage; break;
			case 1: bs = this.andDownImage; break;
			case 2: bs = this.andLeftImage; break;
			case 3: bs = this.andRightImage; break;
			case 4: bs = this.buttonSprite; break;
			case 5:
			case 6:
				bs = this.touchLayout ? this.andLabel3Image : this.andLabel2Image;
				if(this.singleRowLayout) bs = this.getLabel4Image();
				break;
			case 7:
			case 8:
			case 9:
			case 10: bs = this.getLabel4Image(); break;
			case 11:
			case 12: bs = this.andYEnterImage; break;
			case 13: bs = this.andMGamesImage; break;
			case 22:
			case 23:
			case 24:
			case 25:
			case 26:
			case 27:
			case 28:
			case 29:
			case 30: bs = this.messageSprite; break;
			default: break;
			}
		}else {
			switch (index) {
			case 0: bs = this.andYUpImage; break;
			case 1: bs = this.andYDownImage; break;
			case 2: bs = this.andYLeftImage; break;
			case 3: bs = this.andYRightImage; break;
			case 4:
			case 11:
			case 12: bs = this.andYEnterImage; break;
			case 5:
			case 6: bs = this.andYLabel2Image; break;
			case 7:
			case 8:
			case 9:
			case 10: bs = this.getLabel4Image(); break;
			case 13: bs = this.andMGamesImage; break;
			default: break;
			}
		}
		// Once layoutDialogButtons has run, indices 0 to 4 use these sprites whether or not the
		// dialog is open.
		if(this.buttonsClustered) {
			if(index == 0) {
				bs = this.andYUpImage;
			}else if(index == 1) {
				bs = this.andYDownImage;
			}else if(index == 2) {
				bs = this.andYLeftImage;
			}else if(index == 3) {
				bs = this.andYRightImage;
			}else if(index == 4) {
				bs = this.andYEnterImage;
			}
		}
		// Indices with no sprite return null without calling selectButton.
		return bs != null ? selectButton(index, bs) : bs;
	}

	private Sprite getLabel4Image(){
		return this.andLabel4Image;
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
	private boolean flushAndSleep(int ms){
		if(this.renderLocked){
			this.renderLocked = false;
			this.renderer.unlock();
			sleepAndRefresh(ms);
			return true;
		}
		sleepAndRefresh(ms);
		return false;
	}

	private void layoutDialogButtons(int x, int y) {
		int[] offsets = getItemOffsets(-1, x, y);
		// Setting this makes getButtonForIndex use the fixed sprites for indices 0 to 4.
		this.buttonsClustered = true;
		this.buttonX = offsets[0] + x;
		this.buttonY = offsets[1] + y;
		this.viewWidth = percentOf(88);
		this.buttonOffsetA = percentOf(88);
		// Mirrors the 94 px wide group to the other side of the 240 px area.
		if (this.portraitLayout && this.needsRepaint) {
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

	private void updateBestHand(int[] yakuCodes, int[] yakuHan, boolean pinfu, boolean sevenPairs) {
		int empty = 1;
		int score = 0;
		for (int i = 0; i < 14; i++) {
			int code = yakuCodes[i];
			// Codes 0 and 0x102 are skipped. Code 0x106 still counts as present but keeps the han
			// the caller passed.
			if (code != 0 && code != 0x102) {
				if (code != 0x106) {
					int han = (code & 0xf00) >> 8;
					yakuHan[i] = han;
					if (!this.closedHand && (yakuCodes[i] & 0x1000) != 0) {
						han--;
						yakuHan[i] = han;
					}
				}
				empty = 0;
			}
		}
		int hiScore = calcPayout(yakuCodes, yakuHan, pinfu, sevenPairs);
		int hiHanPoints = sumArray(yakuCodes, yakuHan);
		if (empty == 0) {
			score = hiScore;
		}
		// Either a higher payout or more han replaces the best. The arrays are kept by reference,
		// so later changes by the caller also change the stored best.
		if (score > this.bestScore || hiHanPoints > this.yakuCount) {
			this.bestScore = score;
			this.bestYakuCodes = yakuCodes;
			this.bestYakuHan = yakuHan;
			this.yakuCount = hiHanPoints;
			this.bestFu = calcScore(pinfu, sevenPairs);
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
		String full = target.indexOf("?") >= 0 && target.indexOf("nvl=") < 0 ? target + "&nvl=" + buildKey() : target;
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
		for (int k = 0; k < this.buttonCount; k++) {
			int btnLeft = this.buttonXs[k];
			// Hits are tested with a 12 px margin around each item. The first match in list order
			// wins, and the item's id is returned, not its index.
			if (btnLeft - 12 <= x && x <= btnLeft + this.buttonWidths[k] + 12) {
				int btnTop = this.buttonYs[k];
				if (btnTop - 12 <= y && y <= btnTop + this.buttonHeights[k] + 12) {
					return this.buttonIds[k];
				}
			}
		}
		return -1;
	}

	private void showMessage(String message, int code){
		drawer.reset();
		drawer.setFontSize(12);
		this.playerName = message;
		this.inputMaxLength = code;
		this.activity.handler.post(new Runnable() {
			@Override
			public void run() {
				MahjongView view = MahjongView.this;
				view.showInputDialog(view.playerName);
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
			if (breakAt == -1 || this.renderer.stringWidth(text.substring(lineStart, breakAt)) > maxWidth) {
				int next;
				for (; pos < text.length(); pos = next) {
					Painter painter = this.renderer;
					next = pos + 1;
					if (painter.stringWidth(text.substring(lineStart, next)) > maxWidth) {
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

	private void addMeld(int tile, int pos1, int pos2, int pos3,
			boolean isConcealed){
		if(isConcealed) {
			// handMelds holds four entries, so a fifth combo in one hand throws. Positions must
			// be 0 to 31, because Java masks int shift counts.
			this.handMelds[this.handMeldCount] = tile | 0x20000;
		}else {
			this.handMelds[this.handMeldCount] = tile | 0x10000;
		}
		this.usedMask = this.usedMask | 1 << pos1 | 1 << pos2 | 1 << pos3;
		this.handMeldCount++;
	}

	private void drawCenteredLine(String s, int y){
		drawCenteredText(s, y, true);
	}

	private void setupMenuLayout(){
		drawBackground();
		drawFrontRows(24, 108);
		drawBackRows(216, 44);
		drawPlayerTiles(8, 208, false);
		drawOpponentSlots(216, 0, false);
		drawCenterRows(66);
	}

	private int calcScore(boolean pinfu, boolean sevenPairs) {
		if(sevenPairs) {
			this.waitType = 3;
			return 25;
		}
		int base;
		// Base fu is 30 only when closedHand is set and selfDrawn is not. Otherwise it is 20.
		if(this.closedHand && !this.selfDrawn) {
			base = 30;
		}else {
			base = 20;
		}
		if(pinfu) {
			this.waitType = 0;
			return base;
		}
		this.waitType = 2;
		int score = base + countTileBonus(this.headTile) * 2;
		if(this.selfDrawn) {
			score += 2;
		}
		for(int k = 0; k < 4; k++) {
			int tile = this.handMelds[k];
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
		int winTile = this.winningTile;
		if(winTile == this.headTile || isSequenceNext(this.handMelds[0], winTile) || isSequenceNext(this.handMelds[1], this.winningTile)
				|| isSequenceNext(this.handMelds[2], this.winningTile) || isSequenceNext(this.handMelds[3], this.winningTile)) {
			score += 2;
		}
		int lastTile = this.winningTile;
		// The order of the checks matters. A match with headTile gives 3, a sequence containing
		// the tile gives 0, a next-in-sequence match gives 1, and anything else keeps 2.
		if(lastTile == this.headTile) {
			this.waitType = 3;
		}else if(!isSequenceTile(this.handMelds[0], lastTile) && !isSequenceTile(this.handMelds[1], this.winningTile)
				&& !isSequenceTile(this.handMelds[2], this.winningTile) && !isSequenceTile(this.handMelds[3], this.winningTile)) {
			if(isSequenceNext(this.handMelds[0], this.winningTile) || isSequenceNext(this.handMelds[1], this.winningTile)
					|| isSequenceNext(this.handMelds[2], this.winningTile) || isSequenceNext(this.handMelds[3], this.winningTile)) {
				this.waitType = 1;
			}
		}else {
			this.waitType = 0;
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
		for (int k = 0; k < this.buttonCount; k++) {
			if (this.buttonIds[k] == id) {
				return k;
			}
		}
		return -1;
	}

	private void initGame(){
		setTimer(0, 100, true);
		loadGameData();
		// A record reset forces the score reset below, because scoreTableVersion is set to -1.
		if(this.dataVersion != 7) {
			writeRecord(0, 28000, 0);
			loadGameData();
			this.bgmVolume = 3;
			saveConfig();
			this.scoreTableVersion = -1;
		}
		if(this.scoreTableVersion != 4) {
			for(int i = 0; i < 3; i++) {
				for(int j = 0; j < 10; j++) {
					this.highScores[i][j] = 25000;
				}
				this.registeredScores[i] = 25000;
			}
			saveConfig();
		}
		if(this.specialFlagVersion != 1) {
			this.allowSpecial = false;
			saveConfig();
		}
		this.random = new Random();
		this.screenState = -2;
		if(this.allowSpecial) {
			this.titleCursor = 1;
		}
		this.selectedMode = this.difficultyIndex = this.gameLevel;
		this.renderer.setFontSize(12);
	}

	private void setTimer(int index, int value, boolean enabled){
		this.timerPeriods[index] = value;
		this.timerRepeats[index] = enabled;
	}

	// Marks the concealed meld that completed the hand on the winning tile.
	private void markWaitMeld(){
		// Wins where selfDrawn is set are never marked.
		if(this.selfDrawn) {
			return;
		}
		int j = 0;
		for(int k = 0; k < 4; k++) {
			int[] melds = this.handMelds;
			int meld = melds[k];
			if((meld & 0x20000) == 0 && (0xf000 & meld) == 0) {
				int winTile = this.winningTile;
				if(winTile == (meld & 0xffff)) {
					if((winTile & 0xf00) != 0) {
						melds[k] = meld | 0x2000;
						return;
					}
					// A matching combo tagged 0x20000 that covers the tile, the tile minus 1 or
					// the tile minus 2 leaves the meld unmarked.
					for(; j < 4; j++) {
						int other = this.handMelds[j];
						if((other & 0x20000) != 0) {
							int tile = this.winningTile;
							if((other & 0xffff) == tile || (other & 0xffff) + 1 == tile || (other & 0xffff) + 2 == tile) {
								return;
							}
						}
					}
					this.handMelds[k] |= 0x2000;
					return;
				}
			}
		}
	}

	private void drawCenteredText(String s, int y, boolean highlighted){
		drawTextColored(s, (240 - textWidth(s)) / 2, y, highlighted);
	}

	private void showDoubleUpPrompt(){
		setSoftKeyLabels("", "\u623b\u308b");
		drawCenteredText("\u5927\u52dd\u8ca0\u306b\u51fa\u307e\u3059\u304b\uff1f\n\u5f97\u70b9\u304c\u500d\u3067\u8a08\u7b97\u3055\u308c\u307e\u3059\u3002",
				this.answerYes);
	}

	private int calcPayout(int[] yakuCodes, int[] yakuHan, boolean pinfu, boolean sevenPairs){
		int hanCount = sumArray(yakuCodes, yakuHan);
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
			int fu = calcScore(pinfu, sevenPairs);
			// Four han with at least 40 fu, or three han with at least 70 fu, is capped at the
			// limit.
			if ((fu >= 40 && hanCount == 4) || (fu >= 70 && hanCount == 3)) {
				return mangan;
			}
			// Outside pinfu, 20 fu is counted as 30.
			if (!pinfu && fu == 20) {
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

	private int findAltHitIndex(int x, int y, boolean wide){
		// Touches count only while the state matches logSelected and touch is enabled. The strict
		// pass allows 4 px sideways, 0 px above and 2 px below. The wide pass allows 12 px
		// sideways, 4 px above and 6 px below.
		if (this.screenState == this.logSelected) {
			if (this.hitFlags[0]) {
				for (int k = 0; k < this.buttonCount; k++) {
					int btnLeft = this.buttonXs[k];
					if (btnLeft - 4 <= x && x <= btnLeft + this.buttonWidths[k] + 4) {
						int btnTop = this.buttonYs[k];
						if (btnTop <= y && y <= btnTop + this.buttonHeights[k] + 2) {
							return this.buttonIds[k];
						}
					}
				}
				if (wide) {
					for (int k = 0; k < this.buttonCount; k++) {
						int btnLeft = this.buttonXs[k];
						if (btnLeft - 12 <= x && x <= btnLeft + this.buttonWidths[k] + 12) {
							int btnTop = this.buttonYs[k];
							if (btnTop - 4 <= y && y <= btnTop + this.buttonHeights[k] + 6) {
								return this.buttonIds[k];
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
		this.savedOrientation = this.configOrientation;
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
				this.forceFetch = true;
			}
		} else {
			// During the first three launches this gives -2, -1 or 0.
			this.extraLaunches = launches - 3;
		}
		// A stored day of 0 means no earlier launch was recorded.
		if (this.lastLaunchDay == 0) {
			this.forceFetch = true;
		}
		this.lastLaunchDay = today;
		checkRewardLimits();
		saveConfig();
	}

	private void idle() {}

	private boolean handleTap(int x, int y, boolean isTouch){
		if(!isTouch) {
			return false;
		}
		int current = this.screenState;
		if(current != -10398) {
			if(current == -10340) {
				this.adjusting = false;
				int times = this.adjustCount;
				// At most nine calibration points are taken. A tap is accepted only within 32 px
				// of the target on both axes.
				if(times >= 9) {
					return false;
				}
				int[] tPos = this.calibrationPoints[times];
				int xzure = x - tPos[0];
				int yzure = y - tPos[1];
				Log.i("MyTrace", "andSetTPosTimes = " + this.adjustCount + " xzure = " + xzure + " yzure = " + yzure);
				if((xzure > 0 ? xzure : -xzure) <= 32 && (yzure > 0 ? yzure : -yzure) <= 32) {
					int index = this.adjustCount;
					this.sampleDx[index] = xzure;
					this.sampleDy[index] = yzure;
					this.adjustCount = index + 1;
					this.redrawRequested = true;
					return true;
				}
				return false;
			}
			if(current != 5) {
				return false;
			}
		}
		// A tap outside every item sends key 1.
		if(findHitIndex(x, y) == -1 && this.screenState != this.dialogState) {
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


	private void drawHowToPlay()
	{
		setSoftKeyLabels("", "\u623b\u308b");
		fillRect(0, 0, 240, 240, Color.rgb(0, 0, 0));
		drawCenteredTextBox("\u30e2\u30d0\u30a4\u30eb\u5341\u4e03\u9ebb\u96c0\u958b\u59cb\uff01", 12);
		drawText("[\u904a\u3073\u65b9]\n1. 34\u724c\u304c\u914d\u3089\u308c\u308b\u306e\u3067\u3001\u305d\u306e\u4e2d\u304b\u3089\n   \u6e80\u8cab\u4ee5\u4e0a\u306b\u306a\u308b\u3088\u3046\u306b\u8074\u724c\u3057\u305f\n   \u624b\u3092\u7d44\u3093\u3067\u4e0b\u3055\u3044\u3002\n2. \u6b8b\u3063\u305f21\u724c\u306e\u3046\u3061\u300117\u724c\u3092\u4ea4\u4e92\u306b\n   \u5834\u306b\u6368\u3066\u3066\u3044\u304d\u307e\u3059\u3002\n3. \u5f53\u305f\u308a\u724c\u304c\u6368\u3066\u3089\u308c\u305f\u3089\u3001\u30ed\u30f3\u3057\u3066\n   \u548c\u4e86\u308a\u307e\u3059\u3002\n\n[\u30eb\u30fc\u30eb]\n\u30fb\u7acb\u76f4\u306f\u639b\u304b\u3063\u305f\u72b6\u614b\u306b\u306a\u308a\u307e\u3059\u3002\n\u30fb\u88cf\u30c9\u30e9\u3092\u6e80\u8cab\u4ee5\u4e0a\u306b\u542b\u3081\u308b\u3053\u3068\u306f\n  \u51fa\u6765\u307e\u305b\u3093\u3002\u8a73\u3057\u304f\u306f\u904a\u3073\u65b9\u53c2\u7167\u3002\n",
				24, 40);
	}

	// Sums the first 14 entries of counts; the first array is not read.
	private int sumArray(int[] values, int[] counts)
	{
		int sum = 0;
		for (int k = 0; k < 14; k++) {
			sum += counts[k];
		}
		return sum;
	}

	// Returns the enabled list row under (x, y), or -1.
	private int findTappedCell(int x, int y)
	{
		// Only answers for pointer 0's handled press in the list scene. Left and right edges are
		// inclusive and the bottom edge is not: with top 40 and row height 20, y 75 gives row 1.
		if (screenState == dialogState && hitFlags[0]) {
			int left = this.dialogLeft;
			if (left <= x && x <= left + dialogWidth) {
				int top = this.dialogTop;
				if (top <= y) {
					int rows = this.dialogButtons;
					int rowHeight = this.cursorOffset;
					if (y < rows * rowHeight + top) {
						int row = (y - top) / rowHeight;
						if (cellEnabled[row]) {
							return row;
						}
					}
				}
			}
		}
		return -1;
	}

	// Clears reward expiry times that are too far ahead or already passed.
	private void checkRewardLimits()
	{
		for (int k = 0; k < 15; k++) {
			// An expiry more than rewardHours[k] hours ahead is cleared. The product is a long, so
			// 24 hours gives 86,400,000 ms without int overflow.
			if (configTimes[k] - System.currentTimeMillis() > rewardHours[k] * 3600000L) {
				Log.i("MyTrace", "Reward time limit error!");
				configTimes[k] = 0L;
			}
			long expiry = configTimes[k];
			// Zero means no entry and is left alone. An expiry at or before now is cleared.
			if (expiry > 0L && expiry - System.currentTimeMillis() <= 0L) {
				Log.i("MyTrace", "Reward time limit over!");
				configTimes[k] = 0L;
			}
		}
	}

	/**
	 * Adds this hand's counts into handStats, then caps each of the first five entries at 10.
	 */
	private void collectHandStats()
	{
		playerHand[13] = 8388608;
		setHandState(false, false, 1, tilesLeft >= 32, false, false, false, 14, doraIndicators, getRoundWind(), getSeatWind(0), -1);
		findDiscards(playerHand, 13);
		int seen = 0;
		for (int k = 0; k < candidateCount; k++) {
			int[] tiles = this.candidateTiles;
			int tile = tiles[k];
			// Tiles with bits in 0xf00 count toward entry 0 when in state 3, else entry 1. Among
			// the rest, only the first tile in state 0 counts toward entry 2, and other tiles of
			// rank 1 or 9 count toward entry 3.
			if ((tile & 0xf00) != 0) {
				if (candidateValues[k] == 3) {
					handStats[0]++;
				} else {
					handStats[1]++;
				}
			} else if (candidateValues[k] == 0) {
				if (seen == 0) {
					handStats[2]++;
				}
				seen = 1;
			} else if ((tile & 0xf) == 1 || (tile & 0xf) == 9) {
				handStats[3]++;
			}
			int code = tiles[k];
			if ((code & 0xf00) == 0) {
				// Entry 4 counts tiles whose partner three ranks away is present. Ranks 1..3 need
				// +3, 7..9 need -3, and 4..6 need both, so rank 5 needs 2 and 8.
				switch (code & 0xf) {
					case 1:
					case 2:
					case 3:
						code += 3;
						if (containsTile(code)) {
							handStats[4]++;
						}
						break;
					case 4:
					case 5:
					case 6:
						code -= 3;
						if (containsTile(code) && containsTile(this.candidateTiles[k] + 3)) {
							handStats[4]++;
						}
						break;
					case 7:
					case 8:
					case 9:
						code -= 3;
						if (containsTile(code)) {
							handStats[4]++;
						}
						break;
					default:
						break;
				}
			}
		}
		for (int k = 0; k < 5; k++) {
			int[] stats = handStats;
			int value = stats[k];
			if (value >= 10) {
				value = 10;
			}
			stats[k] = value;
		}
	}

	// Updates the drag velocity from the last touch position and time.
	private void updateVelocity()
	{
		long elapsed = System.currentTimeMillis() - lastTouchTime;
		long delta = 1L;
		// An interval under 1 ms counts as 1 ms.
		if (1L <= elapsed) {
			delta = System.currentTimeMillis() - lastTouchTime;
		}
		// Samples 100 ms or more apart zero the velocity, and newer samples weigh more. A dx of 5
		// after 20 ms gives velocityX 5 * 80 = 400.
		if (delta < 100L) {
			int x = touchX[0];
			int lastX = this.lastTouchX;
			int weight;
			// A move of 2 px or less on both axes leaves the previous velocity in place. The last
			// position and time are still updated below.
			if ((x - lastX > 0 ? x - lastX : -(x - lastX)) <= 2) {
				int y = touchY[0];
				int lastY = this.prevTouchY;
				int dy = y - lastY;
				if ((y - lastY <= 0 ? -dy : dy) > 2) {
					weight = 100 - (int) delta;
					velocityX = (x - lastX) * weight;
					winScore = (touchY[0] - this.prevTouchY) * weight;
				}
			} else {
				weight = 100 - (int) delta;
				velocityX = (x - lastX) * weight;
				winScore = (touchY[0] - this.prevTouchY) * weight;
			}
		} else {
			velocityX = 0;
			winScore = 0;
		}
		this.lastTouchX = touchX[0];
		this.prevTouchY = touchY[0];
		lastTouchTime = System.currentTimeMillis();
	}

	private int drawAutoButton(String s, int y, boolean enabled)
	{
		// The button width is the text width plus 24 px of padding.
		return drawMessageBox(s, y, textWidth(s) + 24, enabled);
	}

	private void drawTitle()
	{
		renderer.drawSprite(titleImage, 0, 0);
		drawMenu(difficultyLabels, 120, difficultyIndex);
		drawTextCentered("(C)Sample-Soft Ver.2.0", 224, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
	}

	private int countChar(String s, char c)
	{
		int count = 0;
		for (int k = 0; k < s.length(); k++) {
			if (s.charAt(k) == c) {
				count++;
			}
		}
		return count;
	}

	// Maps a tile code to its index 0..33.
	private int tileIndex(int tile)
	{
		// Bits above 0xfff are dropped first. Codes 17..25 map to 0..8, 33..41 to 9..17 and 49..57
		// to 18..26, so 35 gives 11. The seven listed codes above 57 give 27..33, and any other
		// code above 57 gives 0.
		int code = tile & 0xfff;
		if (code <= 25) {
			code -= 17;
			return code;
		}
		if (code <= 41) {
			return code - 33 + 9;
		}
		if (code <= 57) {
			code -= 49;
			return code + 18;
		}
		if (code != 778) {
			if (code != 1035) {
				if (code != 1292) {
					if (code != 1549) {
						if (code != 1806) {
							if (code != 2063) {
								if (code != 2304) {
									return 0;
								}
								return 33;
							}
							return 32;
						}
						return 31;
					}
					return 30;
				}
				return 29;
			}
			return 28;
		}
		return 27;
	}

	private boolean isMenuScene(int scene)
	{
		return scene == -10399 || scene == -10398 || scene == 0 || scene == 5;
	}

	private void onTouchDown(int rawX, int rawY, int pointer)
	{
		int x = toScreenX(rawX);
		int y = toScreenY(rawY);
		boolean clamp = this.portraitLayout;
		if (clamp) {
			if (x >= 239) {
				x = 239;
			}
			if (x <= 0) {
				x = 0;
			}
		}
		int[] xs = touchX;
		xs[pointer] = x;
		int[] ys = this.touchY;
		ys[pointer] = y;
		boolean inside;
		// With messageBoxShown, x is already within 0..239 and y must also lie within 0..240. Without
		// it, only x is checked.
		if (x >= 0 && x <= 240 && (!clamp || y >= 0 && y <= 240)) {
			inside = true;
		} else {
			inside = false;
		}
		boolean[] down = pointerDown;
		// A second down for a pointer that is already down only updates its position.
		if (down[pointer]) {
			return;
		}
		down[pointer] = true;
		touchStartX[pointer] = xs[pointer];
		touchStartY[pointer] = ys[pointer];
		doubleRowFlags[pointer] = false;
		// Any new pointer clears these flags, but only pointer 0 sets touchInside and restarts
		// velocity tracking.
		touchInside = false;
		softKeyPressed = false;
		if (pointer == 0) {
			this.lastTouchX = xs[pointer];
			this.prevTouchY = ys[pointer];
			lastTouchTime = System.currentTimeMillis();
			velocityX = 0;
			winScore = 0;
			touchInside = inside;
		}
		// The order matters. The soft key handler goes first, then scrolling for pointer 0 with no
		// menu, popup or dialog open, then the soft key area, then a normal press.
		if (handleSoftKeyTouch(touchX[pointer], this.touchY[pointer], inside)) {
			return;
		}
		if (!layoutNarrow && !canRon && !altLayout && pointer == 0 && handleScrollDown(touchX[pointer], this.touchY[pointer], inside)) {
			return;
		}
		if (canPlaceAt(x, y) && inside) {
			pressKey(1);
			softKeyPressed = true;
		} else if (screenState != -4 || this.portraitLayout || x >= 0 && 240 > x) {
			isDirtyAt[pointer] = false;
			hitFlags[pointer] = true;
			onTileSelected(touchX[pointer], this.touchY[pointer], pointer);
		}
	}

	// Recursively searches the hand for runs and sets of three.
	private void searchMelds()
	{
		if (matchFound) {
			return;
		}
		if (handMeldCount >= 4) {
			// With altMatchFound, matchFound makes every pending call return at the top check.
			// Otherwise every complete split is evaluated and recorded.
			if (altMatchFound) {
				matchFound = true;
				return;
			}
			markWaitMeld();
			evaluateStandardHand();
			return;
		}
		// Only the first unused tile is tried before returning. Each set of melds is therefore
		// built once, in index order, and a tile that fits no meld ends the branch.
		for (int k = 0; k < 12; k++) {
			int tile = sortedHand[k];
			// Scanning stops at the first entry with any bit in 0xf000 set.
			if ((0xf000 & tile) != 0) {
				break;
			}
			if ((usedMask & 1 << k) == 0) {
				// Runs start only from ranks 1..7, so tile+1 and tile+2 stay within rank 9.
				if ((tile & 0xf) != 0 && (tile & 0xf) <= 7) {
					int second = findTile(tile + 1, k);
					int third;
					if (second != -1) {
						third = findTile(sortedHand[k] + 2, second);
					} else {
						third = -1;
					}
					if (second != -1 && third != -1) {
						// Each addMeld is undone by removeMeld after the recursive call, so the
						// next option starts from the same state.
						addMeld(sortedHand[k], k, second, third, true);
						searchMelds();
						removeMeld(k, second, third);
					}
				}
				int second = findTile(sortedHand[k], k);
				int third;
				if (second != -1) {
					third = findTile(sortedHand[k], second);
				} else {
					third = -1;
				}
				if (second != -1 && third != -1) {
					addMeld(sortedHand[k], k, second, third, false);
					searchMelds();
					removeMeld(k, second, third);
				}
				return;
			}
		}
	}

	private void changeOrientation(int newOrientation)
	{
		Log.i("MyTrace", "orient = " + newOrientation + " andConfigOrient = " + configOrientation);
		Configuration configuration = getResources().getConfiguration();
		configOrientation = newOrientation;
		// surfaceReady is cleared before anything else, so the wait at the end only ends once the
		// surface is reported ready again after this call.
		surfaceReady = false;
		if (!initialLayout) {
			sleepFor(250L);
		}
		int tries = 0;
		// Waits at most 50 tries of 50 ms, about 2.5 s, for pending tasks to drain, then continues
		// regardless.
		while (pendingTasks() != 0) {
			int next = tries + 1;
			if (tries >= 50) {
				break;
			}
			sleepFor(50L);
			tries = next;
		}
		sleepFor(50L);
		int current = configOrientation;
		// Takes the direct path when the requested orientation already agrees with the
		// configuration: 1 or -1 with landscape (configuration value 2), any other value with
		// portrait. setupOrientation takes the configuration's orientation, not the mode.
		if ((current != 1 && current != -1 || configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
				&& (current == 1 || current == -1 || configuration.orientation != Configuration.ORIENTATION_LANDSCAPE)) {
			setupOrientation(configuration.orientation, (int) screenWidth, (int) screenHeight);
			if (initialLayout) {
				Majan17 majan = activity;
				Majan17.orientationPending = true;
				// This thread then blocks until Majan17.orientationPending goes false. If called
				// on the handler's own thread, it would wait forever, because the posted Runnable
				// could never run.
				majan.handler.post(new Runnable() {
					@Override
					public void run() {
						MahjongView.this.activity.applyOrientation(MahjongView.this.configOrientation);
					}
				});
				while (Majan17.orientationPending) {
					sleepFor(50L);
				}
			}
			setupSurface(getWidth(), getHeight());
		} else {
			configOrientation = newOrientation;
			if (newOrientation != -1 && newOrientation != 1) {
				// Values other than 1 and -1 request portrait, and 1 or -1 request landscape. The
				// surfaceReady wait below covers this path too.
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else {
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
			setupOrientation(newOrientation != -1 && newOrientation != 1 ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE, (int) screenWidth, (int) screenHeight);
		}
		while (!surfaceReady) {
			sleepFor(50L);
		}
		needsInit = true;
		leftLabel = null;
		rightLabel = null;
		leftLabel = new StringBuffer("");
		rightLabel = new StringBuffer("");
		itemCount = 0;
		heldKeyBits = 0;
		pointerDown[0] = false;
		initialLayout = false;
		resetSelection();
		// Clears all 31 key slots so no key held before the change carries over.
		for (int k = 0; k < 31; k++) {
			itemHeights[k] = 0;
			itemVisible[k] = false;
			slotLit[k] = false;
		}
		redraw();
	}

	private void drawBackground()
	{
		renderer.drawSprite(backgroundImage, 0, 0);
	}

	private void drawRankingScreen()
	{
		drawBackground();
		drawCenteredOutlined("\u30d9\u30b9\u30c8\uff15(" + difficultyLabels[difficultyIndex] + ")", 16, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
		drawTextAt("1\u4f4d", 40, 38);
		drawTextRight(bestScoreEntry(difficultyIndex, 0), 200, 38);
		drawTextAt("2\u4f4d", 40, 54);
		drawTextRight(bestScoreEntry(difficultyIndex, 1), 200, 54);
		drawTextAt("3\u4f4d", 40, 70);
		drawTextRight(bestScoreEntry(difficultyIndex, 2), 200, 70);
		drawTextAt("4\u4f4d", 40, 86);
		drawTextRight(bestScoreEntry(difficultyIndex, 3), 200, 86);
		drawTextAt("5\u4f4d", 40, 102);
		drawTextRight(bestScoreEntry(difficultyIndex, 4), 200, 102);
		int scene = this.screenState;
		// Scene 5 shows the registration line and the local rank highlight. Scene 7 branches on
		// connectionStatus: -1 draws the red message only, 1 adds the player's rank lines, and any
		// other value shows the top three alone.
		if (scene != 5) {
			if (scene == 7) {
				int status = this.connectionStatus;
				if (status == -1) {
					drawCenteredColorText("\u30a8\u30e9\u30fc", 138, Color.rgb(255, 0, 0));
					drawBoxedText("\u901a\u4fe1\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002\u96fb\u6ce2\u30fb\u901a\u4fe1\u8a2d\u5b9a\u3092\u78ba\u8a8d\u3057\u3066\u4e0b\u3055\u3044\u3002\uff8a\uff9e\uff70\uff7c\uff9e\uff6e\uff9d\uff71\uff6f\uff8c\uff9f\u304c\u5fc5\u8981\u306a\u53ef\u80fd\u6027\u304c\u3042\u308a\u307e\u3059\u3002\n",
							160, Color.rgb(255, 255, 255), 196);
				} else {
					if (status == 1) {
						drawCenteredColorText("\u30cd\u30c3\u30c8\u30e9\u30f3\u30ad\u30f3\u30b0", 118, Color.rgb(255, 255, 255));
						drawCenteredText(new StringBuilder().append(this.touchedAltIndex).append("\u4f4d").append(rankOrLower ? "\u4ee5\u4e0b" : "")
								.append("\u3067\u3059").toString(), 136);
						drawCenteredText("\u6700\u65b0100\u4eba\u4e2d" + tileCount + "\u4f4d", 220);
					} else {
						drawCenteredColorText("\u30cd\u30c3\u30c8\u30e9\u30f3\u30ad\u30f3\u30b0", 132, Color.rgb(255, 255, 255));
					}
					drawTextAt("1\u4f4d", 40, 152);
					drawTextRight(netRankingEntry(difficultyIndex, netTop1), 200, 152);
					drawTextAt("2\u4f4d", 40, 168);
					drawTextRight(netRankingEntry(difficultyIndex, netTop2), 200, 168);
					drawTextAt("3\u4f4d", 40, 184);
					drawTextRight(netRankingEntry(difficultyIndex, this.netTop3), 200, 184);
					drawCenteredText("\u767b\u9332\u8005\u6570 " + registeredCount + "\u4eba", 206);
					if (this.connectionStatus == 1 && rankingEnabled) {
						int rank = this.touchedAltIndex;
						// Highlight the player's own entry when it is in the top three
						if (1 <= rank && rank <= 3) {
							int y;
							int level;
							int entry;
							if (rank != 1) {
								if (rank != 2) {
									if (rank != 3) {
										return;
									}
									y = 184;
									drawOutlinedText("3\u4f4d", 40, 184, Color.rgb(255, 255, 0), Color.rgb(0, 0, 0));
									level = difficultyIndex;
									entry = this.netTop3;
								} else {
									y = 168;
									drawOutlinedText("2\u4f4d", 40, 168, Color.rgb(255, 255, 0), Color.rgb(0, 0, 0));
									level = difficultyIndex;
									entry = netTop2;
								}
							} else {
								y = 152;
								drawOutlinedText("1\u4f4d", 40, 152, Color.rgb(255, 255, 0), Color.rgb(0, 0, 0));
								level = difficultyIndex;
								entry = netTop1;
							}
							drawOutlinedTextRight(netRankingEntry(level, entry), 200, y, Color.rgb(255, 255, 0), Color.rgb(0, 0, 0));
						}
					}
				}
			}
		} else if (rankingEnabled) {
			int textColor;
			int outlineColor;
			String s;
			if (belowRecord) {
				textColor = Color.rgb(255, 255, 255);
				outlineColor = Color.rgb(0, 0, 0);
				s = "\u30cd\u30c3\u30c8\u30e9\u30f3\u30ad\u30f3\u30b0\u767b\u9332\u53ef\u80fd";
			} else {
				textColor = Color.rgb(255, 255, 255);
				outlineColor = Color.rgb(0, 0, 0);
				s = "\u30cd\u30c3\u30c8\u30e9\u30f3\u30ad\u30f3\u30b0\u898b\u308c\u307e\u3059";
			}
			drawCenteredOutlined(s, 142, textColor, outlineColor);
			int rankIn = this.minScore;
			int index = rankIn - 1;
			if (1 <= rankIn && rankIn <= 5) {
				String label = this.minScore + "\u4f4d";
				int highlight = Color.rgb(255, 255, 0);
				int outline = Color.rgb(0, 0, 0);
				// Rows are 16 px apart starting at y 38, matching the list above, so rank 3 gives
				// y 70.
				int y = index * 16 + 38;
				drawOutlinedText(label, 40, y, highlight, outline);
				drawOutlinedTextRight(bestScoreEntry(difficultyIndex, index), 200, y, Color.rgb(255, 255, 0), Color.rgb(0, 0, 0));
				drawCenteredColorText("\u30e9\u30f3\u30ad\u30f3\u30b0IN!", 128, Color.rgb(255, 255, 0));
			}
		}
	}

	// Appends whole-hand yaku codes to list starting at count; returns the new count.
	private int addSpecialYaku(int[] list, int count)
	{
		// Each flag starts set and survives only if all 14 tiles pass its test.
		int allGreen = 1;
		int terminals = 1;
		int honors = 1;
		for (int k = 0; k < 14; k++) {
			int tile = sortedHand[k];
			if ((tile & 0xf) != 1 && (tile & 0xf) != 9) {
				terminals = 0;
			}
			if ((tile & 0xf00) == 0) {
				honors = 0;
			}
			int code = tile & 0xfff;
			if (code != 54 && code != 56 && code != 2063) {
				switch (code) {
					case 50:
					case 51:
					case 52:
						break;
					default:
						allGreen = 0;
						break;
				}
			}
		}
		// Up to three codes are appended, so list needs room for three entries from count on.
		if (allGreen != 0) {
			list[count] = 2570;
			count++;
		}
		if (terminals != 0) {
			list[count] = 2572;
			count++;
		}
		if (honors != 0) {
			list[count] = 2571;
			count++;
		}
		return count;
	}

	private int countKans()
	{
		int count = 0;
		for (int k = 0; k < 4; k++) {
			int meld = handMelds[k];
			if ((meld & 0x1000) != 0 || (meld & 0x8000) != 0) {
				count++;
			}
		}
		return count;
	}

	private boolean isInRect(int left, int right, int top, int bottom, int x, int y)
	{
		return left <= x && x <= right && top <= y && y <= bottom;
	}

	private void onTouchMove(int rawX, int rawY, int pointer)
	{
		int x = toScreenX(rawX);
		int y = toScreenY(rawY);
		if (portraitLayout) {
			if (x >= 239) {
				x = 239;
			}
			if (x <= 0) {
				x = 0;
			}
		}
		int[] xs = touchX;
		xs[pointer] = x;
		touchY[pointer] = y;
		int startX = touchStartX[pointer];
		int currentX = xs[pointer];
		int dx = startX - currentX;
		// A move of more than 12 pixels on either axis counts as a drag
		if ((startX - currentX <= 0 ? -dx : dx) <= 12) {
			int startY = touchStartY[pointer];
			int dy = startY - y;
			if ((startY - y <= 0 ? -dy : dy) > 12) {
				// doubleRowFlags[pointer] is only ever set during a move; the next touch down clears it.
				doubleRowFlags[pointer] = true;
			}
		} else {
			doubleRowFlags[pointer] = true;
		}
		if (pointer == 0) {
			updateVelocity();
		}
		// The scroll handler consumes the move only when the pointer has no drag target (-1).
		// Otherwise the move still reaches updateSlot.
		if (!layoutNarrow && !this.canRon && !altLayout && pointer == 0 && handleScrollMove(touchX[pointer], touchY[pointer], touchInside) && heldSlot[pointer] == -1) {
			return;
		}
		isDirtyAt[pointer] = true;
		updateSlot(touchX[pointer], touchY[pointer], pointer);
	}

    // SurfaceView および Runnable を実装する麻雀ゲームのメインビュークラス

	// 手牌の状態コードを集めて表示を更新
	private void evaluateStandardHand() {
		int[] yakuCodes = new int[14];
		int[] yakuHan = new int[14];
		if (hasYakuman()) return;
		int handCount = 0;

		// 共通の状態を収集
		handCount = addCommonYaku(yakuCodes, yakuHan, handCount);
		boolean pinfu = false;
		if (isPinfu()) {
			yakuCodes[handCount++] = 0x2105; pinfu = true;
		}
		int handLen = countHandBonus();
		if (handLen != 0) {
			// yakuHan holds the count for the code at the same index in yakuCodes, here the hand-tile count
			// for 0x0106.
			yakuHan[handCount] = handLen;
			yakuCodes[handCount++] = 0x0106;
		}
		switch (countIdenticalRunPairs()) {
			case 1: yakuCodes[handCount++] = 0x2107; break;
			case 2: yakuCodes[handCount++] = 0x2302; break;
		}
		if (hasMixedTripleSequence()) yakuCodes[handCount++] = 0x1201;
		if (hasTripleTriplets()) yakuCodes[handCount++] = 0x0202;
		if (hasPureStraight()) yakuCodes[handCount++] = 0x1203;
		if (isAllTerminalsAndHonors()) {
			yakuCodes[handCount++] = 0x0207;
		} else {
			switch (getWinType()) {
				case 2: yakuCodes[handCount++] = 0x1204; break;
				case 3: yakuCodes[handCount++] = 0x1300; break;
			}
		}
		if (countTripletMelds() == 4) {
			yakuCodes[handCount++] = 0x0205;
		}
		if (countTriplets() >= 3) {
			yakuCodes[handCount++] = 0x0206;
		}
		if (isLittleThreeDragons()) {
			yakuCodes[handCount++] = 0x0208;
		}
		if (countKans() >= 3) {
			yakuCodes[handCount++] = 0x0209;
		}
		if (isFlushHand()) {
			// The flush code is written last and handCount is not advanced. It is checked before
			// allSameSuit, so at most one of the two codes is added.
			yakuCodes[handCount] = 0x1600;
		}
		else if (allSameSuit()) {
			yakuCodes[handCount] = 0x1301;
		}
		updateBestHand(yakuCodes, yakuHan, pinfu, false);
	}

	// 対象コードのときだけ表示モードを設定する
	private void setDisplayMode(int code, int stat, boolean arg) {
		if (arg) {
			switch (code) {
				case 0: case 1: case 2: case 3:
				case 31: case 32: case 33: case 34:
					break;
				// For any other code, displayModeSet and scrollMax keep their previous values.
				default: return;
			}
			displayModeSet = true;
			this.scrollMax = stat;
		} else {
			displayModeSet = false;
		}
	}

	private void showConnecting() {
		drawTextLine("通信中…");
		renderer.endFrame();
		renderer.beginFrame();
	}

	private void drawRectOutline(int x, int y, int width, int height, int color) {
		renderer.setColor(color);
		renderer.drawRect(x, y, width, height);
	}

	// 九蓮宝燈の形かを判定（不成立0・成立1・対子が和了牌なら2）
	private int checkNineGates() {
		// Any bit in 0xf00 on the first tile, or a hand that is not ready, rules the shape out at
		// once.
		if ((sortedHand[0] & 0xf00) != 0 || !closedHand) {
			return 0;
		}
		int base = sortedHand[0] & 0xf0;
		for (int i = 0; i < 4; i++) {
			// A 0x1000 bit on any handMelds entry also rules it out.
			if ((handMelds[i] & 0x1000) != 0) return 0;
		}
		// 0x00800000 marks "no pair found yet", the same value that marks an empty slot 13 in
		// checkAndCommit.
		int candidate = 0x00800000, index = 0;
		boolean valid = false;
		// 14枚すべてが同じ種類で、対子は1組だけか
		for (int i = 0; i < 14; i++) {
			if ((sortedHand[i] & 0xf0) != base) return 0;
			// A pair is only looked for at positions 2 to 10, and i skips its second tile. So i
			// walks 14 tiles while index walks the 13 places of 1112345678999. For example, with
			// an extra 5 the two 5s count as one place.
			if (2 <= i && i <= 10 && sortedHand[i] == sortedHand[i + 1]) {
				// A second pair means the hand is not this shape.
				if (candidate != 0x00800000) return 0;
				candidate = sortedHand[i]; i++;
			}
			// 「1112345678999」の並びかチェック
			switch (index) {
				case 0: case 1: case 2:
					valid = ((sortedHand[i] & 0xf) == 1); break;
				case 3: valid = ((sortedHand[i] & 0xf) == 2); break;
				case 4: valid = ((sortedHand[i] & 0xf) == 3); break;
				case 5: valid = ((sortedHand[i] & 0xf) == 4); break;
				case 6: valid = ((sortedHand[i] & 0xf) == 5); break;
				case 7: valid = ((sortedHand[i] & 0xf) == 6); break;
				case 8: valid = ((sortedHand[i] & 0xf) == 7); break;
				case 9: valid = ((sortedHand[i] & 0xf) == 8); break;
				case 10: case 11: case 12:
					valid = ((sortedHand[i] & 0xf) == 9); break;
			}
			if (!valid) return 0;
			index++;
		}
		if (candidate == winningTile) return 2;
		return 1;
	}

	// インデックスを別の番号に変換（該当なしは-1）
	private int actionForItem(int id) {
		switch (id) {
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

	private void onTouchRelease(int x, int y, int index) {
		x = toScreenX(x);
		y = toScreenY(y);
		if (portraitLayout) {
			// Only in compact mode is x clamped to 0..239.
			if (x >= 239) x = 239;
			if (x <= 0) x = 0;
		}
		touchX[index] = x;
		touchY[index] = y;
		pointerDown[index] = false;
		flipped = false;
		// Only index 0 updates the scroll speed and can take the touch-release path.
		if (index == 0) updateVelocity();
		if (!waitingForInput && !canRon && !softKeyPressed && !altLayout && index == 0) {
			if (handleTap(touchX[index], touchY[index], touchInside)) {
				// This early return leaves isDirtyAt, wideHit and onTouchUp untouched for this
				// index.
				if (heldSlot[index] == -1) {
					hitFlags[index] = false;
					return;
				}
			}
		}
		onTouchUp(touchX[index], touchY[index], index);
		isDirtyAt[index] = false;
		hitFlags[index] = false;
		wideHit = false;
	}

	// 共通の状態コードを配列に追加し、次の位置を返す
	private int addCommonYaku(int[] yakuCodes, int[] yakuHan, int handCount) {
		if (connectionStatus == 1 || connectionStatus == 3) {
			yakuCodes[handCount++] = 0x0100;
		}
		if (connectionStatus == 2) {
			yakuCodes[handCount++] = 0x0200;
		}
		if (isIppatsu) {
			yakuCodes[handCount++] = 0x0101;
		}
		if (isRinshan) {
			yakuCodes[handCount++] = 0x0109;
		}
		if (tilesLeft == 0) {
			yakuCodes[handCount++] = 0x010a;
		}
		int i, c3 = 0;
		for (i = 0; i < 6; i++) {
			c3 += countDora(handOptions[i]);
		}
		if (c3 != 0) {
			// c3 is stored next to 0x0102 and is added only when the total over the six counts2
			// entries is non-zero.
			yakuHan[handCount] = c3;
			yakuCodes[handCount++] = 0x0102;
		}
		if (closedHand && selfDrawn) {
			yakuCodes[handCount++] = 0x2103;
		}
		if (isAllSimples()) {
			yakuCodes[handCount++] = 0x0104;
		}
		return handCount;
	}

	// 手牌が対子7組で構成されているか判定し、表示を更新
	private void evaluateSevenPairs() {
		int[] yakuCodes = new int[14];
		int[] yakuHan = new int[14];
		// Only neighbouring tiles are compared, so a pair is found only when its two tiles sit
		// side by side.
		for (int i = 0; i < 14; i += 2) {
			if (sortedHand[i] != sortedHand[i + 1]) return;
			// A pair equal to the next pair (four of a kind) is rejected. The i <= 10 guard keeps
			// i + 2 inside the 14 slots.
			if (i <= 10 && sortedHand[i + 1] == sortedHand[i + 2]) return;
		}
		// If any special state is found, it decides the result and the normal seven-pairs codes
		// are skipped.
		if (addSpecialYaku(yakuCodes, 0) > 0) {
			chooseBestHand(yakuCodes);
			return;
		}
		int handCount = addCommonYaku(yakuCodes, yakuHan, 0);
		yakuCodes[handCount++] = 0x020a;
		if (isAllTerminalsAndHonors()) {
			yakuCodes[handCount++] = 0x0207;
		}
		if (isFlushHand()) {
			yakuCodes[handCount] = 0x1600;
		}
		else if (allSameSuit()) {
			yakuCodes[handCount] = 0x1301;
		}
		updateBestHand(yakuCodes, yakuHan, false, true);
	}

	private void drawCenteredText(String text, boolean keyCheck) {
		drawAutoButton(text, 0, keyCheck);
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
			if ((flags & 256) != 0 && !hasTenKey) {
				str = "タッチ操作（推奨）";
			} else if ((flags & 512) != 0 && hasTenKey) {
				str = "ガラケー風操作（推奨）";
			} else {
				str = "キー/タッチ操作併用";
			}
		} else {
			switch (configOrientation) {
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
					if (hasTenKey) str = "場面に応じて自動回転表示";
					else str = "場面に応じて自動回転表示（推奨）";
					break;
				default:
					str = "";
					break;
			}
		}
		return str;
	}

	private int firstPressedKey() {
		boolean[] items = keyPressed;
		for (int i = 1; i < 26; i++) {
			if (items[i]) return i;
		}

		return -1;
	}

	// 手牌14枚の種類がすべて同じか
	private boolean isFlushHand() {
		if ((sortedHand[0] & 0xf00) != 0) return false;

		int suit = sortedHand[0] & 0xf0;
		for (int i = 0; i < 14; i++) {
			if ((sortedHand[i] & 0xf0) != suit) return false;
		}
		return true;
	}

	// ソフトキーのラベルを更新
	private void setLabels(String label1, String label2, String label3, String label4) {
		// Labels stay unchanged while a dirty frame is animating or confirming, and in state -4.
		if (canTsumo && (touchLayout || singleRowLayout)) return;
		if (screenState == -4) return;
		// In compact mode with flag bit 2 and no finished animation, only states 0, 5, -10399 and
		// -10398 update labels.
		if (!touchLayout && portraitLayout && (flags & 2) != 0) {
			if (screenState != -10399 && screenState != -10398) {
				if (screenState != 0 && screenState != 5) return;
			}
		}
		handCursorEnabled = setItemLabel(7, label1);
		slot8Dirty = setItemLabel(8, label2);
		slot9Dirty = setItemLabel(9, label3);
		slot10Dirty = setItemLabel(10, label4);
		flushPendingSlots();
	}

	private boolean checkAndCommit(int code) {
		int i;

		// Once furitenFlags[0] is set, this method always returns false at once.
		if (furitenFlags[0]) return false;

		// The code is placed in slot 13 only for the check. The slot is reset to 0x800000 unless
		// state became 104.
		playerHand[13] = code;
		setHandState(false, false, 3, tilesLeft >= 32, false, false, false,
				14, doraIndicators, getRoundWind(), getSeatWind(0), code);

		i = evaluateHand(playerHand, winYakuCodes, winYakuHan);
		// A result of 8000 or more moves to state 104. Any other positive result sets
		// furitenFlags[0], and the message is shown only when tilesLeft > 0.
		if (i >= 8000) {
			setSoftKeyLabels("", "");

			setHandState(false, false, 1,
					tilesLeft >= 32, false, false, false, 14, doraIndicators, getRoundWind(), getSeatWind(0), code);
			winnerSeat = 0; winScore = evaluateHand(playerHand, winYakuCodes, winYakuHan);

			ronChoice = 3;
			screenState = 104;
		} else if (i > 0) {
			if (!furitenFlags[0] && tilesLeft > 0) {
				setSoftKeyLabels("", "");

				lockRenderer();
				drawTextLine("振聴状態になりました…");
				flushAndSleep(1500);
			}
			furitenFlags[0] = true;
		}

		if (screenState != 104) playerHand[13] = 0x800000;
		cpuHand[13] = code;

		setHandState(false, false, 3, tilesLeft >= 32, false, false, false,
				14, doraIndicators, getRoundWind(), getSeatWind(1), code);

		// furitenFlags[1] is only ever set here, never cleared.
		if (evaluateHand(cpuHand, winYakuCodes, winYakuHan) != -1) furitenFlags[1] = true;

		cpuHand[13] = 0x800000;

		if (screenState == 104) {
			setHandState(false, false, 1, tilesLeft >= 32,
				false, false, false, 14, doraIndicators, getRoundWind(), getSeatWind(0), code);

			winScore = evaluateHand(playerHand, winYakuCodes, winYakuHan);
			return true;
		}
		return false;
	}

	private void drawMenuItem(int index, int menuIndex) {
		String str, str2;
		switch (menuItems[index]) {
			case 0:
				str = "時計表示"; str2 = flagStatusText();
				break;
			case 1:
				str = "サブキー位置"; str2 = getPositionLabel();
				break;
			case 2:
				str = "画面スリープ" + (tenKeyLayout ? "(#)" : "");
				str2 = sleepSettingLabel();
				break;
			case 3:
				str = "\uff85\uff8b\uff9e\uff79\uff9e\uff70\uff7c\uff6e\uff9d\uff8a\uff9e\uff70"; str2 = getHiddenLabel();
				break;
			case 4:
				str = "タッチ位置";
				str2 = "調整する";
				break;
			case 5:
				str = (getHoursLeft(0) > 20 ?
						"広告非表示中" : "広告非表示");
				str2 = (isRankingValid(0) ?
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
		drawOutlinedText(
				str, 28, menuIndex + 6, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
		addTextButton(128, menuIndex, 80, 22, index, str2);
	}

	private void redrawFrame() {
		drawer.beginFrame();
		showDialog(this.rewardPromptText);
		drawer.endFrame();
	}

	private String getDeviceName() {
		return Build.PRODUCT + " " + Build.MODEL;
	}

	private int firstReleasedKey() {
		boolean[] items = keyReleased;
		for (int i = 1; i < 26; i++) {
			if (items[i]) return i;
		}

		return -1;
	}

	private boolean isSpecialHand() {
		// The chance is (bestTrialScore - 25000) / 100 in integer division, so 27500 gives 25. At
		// 35000 or more, both checks can roll.
		if (bestTrialScore >= 25000 &&
				rollChance((bestTrialScore - 25000) / 100)) {
			if (bestScoreParts[4] >= 2 && bestScoreParts[5] >= 6) {
				return true;
			}
		}
		if (bestTrialScore >= 35000 &&
				rollChance((bestTrialScore - 35000) / 100)) {
			return true;
		}
		return false;
	}

	// 調整画面でのキー入力を処理し、処理したらtrueを返す
	private boolean handleCalibrationEvent(int type, int value) {
		boolean flag = false;
		switch (type) {
			case 0:
				// state is read again after applyAdjustment, so the start screen is redrawn only
				// if the state is still -10340.
				if (screenState == -10340) {
					applyAdjustment(value);
					flag = true;
				}
				if (screenState == -10340) {
					renderer.beginFrame();
					drawCalibrationScreen();
					renderer.endFrame();
					flag = true;
				}
				break;
			case 3:
				if (screenState == -10340) {
					renderer.beginFrame();
					drawCalibrationScreen();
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
		String label = getLabel(id, labelFor(id, str));
		if (label == null) return;

		switch (id) {
			case 1:
				// Nothing is updated unless the text changed. An empty string clears the item flag
				// instead of setting its text.
				if (!leftLabel.toString().equals(label)) {
					leftLabel = new StringBuffer(label); showRankings = true;
					index = 5;
					if (findItemSlot(index) >= 0) {
						if (!label.equals("")) {
							setItemFlag(index, true);
							setItemText(index, label);
						} else {
							setItemFlag(index, false);
						}
					}
				}
				break;
			case 2:
				if (!rightLabel.toString().equals(label)) {
					rightLabel = new StringBuffer(label); isSelected = true;
					index = 6;
					if (findItemSlot(index) >= 0) {
						if (!label.equals("")) {
							setItemFlag(index, true);
							setItemText(index, label);
						} else {
							setItemFlag(index, false);
						}
					}
				}
				break;
		}
	}

	private void checkThirteenOrphans() {
		int[] yakuCodes = new int[14];
		switch (getDrawHandType()) {
			case 1:
				yakuCodes[0] = 0x2a02;
				break;
			case 2:
				yakuCodes[0] = 0x2b03;
				break;
			default: return;
		}
		chooseBestHand(yakuCodes);
	}

	// 背景画像の一部を描き直す（画面の上下または左右で画像を切り替える）
	private void drawBackgroundRegion(int x, int y, int width, int height) {
		Painter painter;
		Sprite sprite;
		int srcX, srcY, dstX, dstY;
		if (portraitLayout) {
			// Compact mode splits the background at y = 240, otherwise at x = 240.
			if (y >= 240) {
				if (bottomMargin <= 0) return;
				painter = drawer;
				sprite = andBaseImage;
				srcY = y - boardOffsetY - 240;
				dstX = x;
				dstY = y - boardOffsetY;
				srcX = x;
			} else {
				if (topMargin <= 0) return;
				painter = drawer;
				sprite = andBaseImage;
				dstY = y - boardOffsetY;
				dstX = x;
				srcX = x;
				srcY = y;
			}
		} else {
			painter = drawer;
			if (x >= 240) {
				sprite = andYBase2Image;
				// For example, x = 300 with offsetX = 20 copies from srcX 40 of the right image to
				// dstX 280.
				srcX = x - boardOffsetX - 240;
				dstX = x - boardOffsetX;
				dstY = y;
			} else {
				sprite = andYBase1Image;
				dstX = x - boardOffsetX;
				dstY = y;
				srcX = x;
			}
			srcY = y;
		}
		painter.drawImage(sprite, dstX, dstY, srcX, srcY, width, height);
	}

	// 画面を退避してダイアログを表示し、選択結果を返す
	private boolean runPauseDialog() {
		altLayout = true;
		answerYes = false;
		savedLeftLabel = new String(leftLabel);
		savedRightLabel = new String(rightLabel);
		Sprite sprite = savedScreen = Sprite.create(getWidth(), getHeight());
		new Painter(sprite).drawSprite(screenImage, 0, 0);
		updateTextField(1, "");
		updateTextField(2, "");
		refreshButtons();
		pauseSounds();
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
			answerYes ^= true;
			redrawFrame();
			while (pollInputState() != 0) {
				sleepFor(15L);
			}
		}
		clearInputs();
		clearTouch();
		keyBlockFrames = 3;
		// The screen saved before the dialog is copied back, so the dialog leaves no trace.
		new Painter(screenImage).drawSprite(savedScreen, 0, 0);
		drawer.requestRedraw(3);
		// In state -4 the labels are not restored. The title screen is redrawn only when the
		// dialog was declined.
		if (screenState != -4) {
			updateTextField(1, savedLeftLabel);
			updateTextField(2, savedRightLabel);
			refreshButtons();
		} else if (!answerYes) {
			drawCopyright();
		}
		altLayout = false;
		if (answerYes) {
			prepareRestart();
			loadMovieAndPlay();
			drawReward();
		} else {
			playBgm(true);
		}
		return answerYes;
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
		if (!pointerDown[0] && heldKeyBits != 0) {
			// keyPressTime 0 means no hold is being timed.
			if (keyPressTime == 0) {
				keyPressTime = System.currentTimeMillis();
			} else {
				// Keys held for 3000 ms or more are cleared along with the timer. No timing
				// happens while pointerDown[0] is set.
				if (System.currentTimeMillis() - keyPressTime >= 3000) {
					keyPressTime = 0;
					heldKeyBits = 0;
				}
			}
		}
		return heldKeyBits;
	}


    /**
     * Game view whose drawing and key handling depend on screenState.
     */

    /**
     * Reports whether enough copies of a neighbouring tile sit in the hand, where needed = 4 -
     * held and the rank is the low four bits. Ranks 1 to 3 need tile+1 or tile+2. Ranks 7 to 9
     * need tile-1 or tile-2. Rank 5 needs both tile-2 and tile+2, and any other rank gives false.
     * With held 1 and rank 2, three copies of tile+1 or of tile+2 are enough.
     */
    private boolean canFormSequenceByR(int tile, int held) {
        int rank = tile & 0xf;
        boolean result = false;
        if (rank != 1 && rank != 2 && rank != 3) {
            if (rank != 5) {
                if (rank != 7 && rank != 8 && rank != 9) {
                    return false;
                }
                int count = countTileInHand(tile - 1);
                int needed = 4 - held;
                return count >= needed || countTileInHand(tile - 2) >= needed ? true : result;
            }
            int count = countTileInHand(tile - 2);
            int needed = 4 - held;
            return count >= needed && countTileInHand(tile + 2) >= needed ? true : result;
        }
        int count = countTileInHand(tile + 1);
        int needed = 4 - held;
        return count >= needed || countTileInHand(tile + 2) >= needed ? true : result;
    }

    private void showMessage(int index, String label) {
        updateTextField(index, label);
        refreshButtons();
    }

    /**
     * Checks whether the CPU wins on this discard. It returns true only on a win, after setting
     * winnerSeat, winScore and screenState 108. Once furitenFlags[1] is set, every later call returns
     * false at once.
     */
    private boolean checkCpuRon(int tile) {
        if (furitenFlags[1]) {
            return false;
        }
        // Slot 13 is the fourteenth slot. The discard is placed there so the CPU hand is evaluated
        // with it.
        cpuHand[13] = tile;
        setHandState(false, false, 3, tilesLeft >= 32, false, false, false, 14, doraIndicators, getRoundWind(), getSeatWind(1), tile);
        int score = evaluateHand(cpuHand, winYakuCodes, winYakuHan);
        // The CPU takes the tile only when the score reaches 8000. A smaller positive score is
        // passed on, and it sets furitenFlags[1] below.
        if (score >= 8000) {
            setSoftKeyLabels("", "");
            // 8388608 marks an empty tile slot
            playerHand[13] = 8388608;
            // playerHand slot 13 was emptied just above, so the player's hand is drawn without a
            // fourteenth tile.
            drawBoard();
            drawHand(false);
            drawMenuIcon(3);
            flushAndSleep(500);
            flushPendingRedraw();
            drawBoard();
            drawHand(false);
            drawSeatIndicator();
            flushPendingRedraw();
            cpuHand[13] = tile;
            // This evaluation differs from the check above only in its third argument. Its result
            // becomes winScore.
            setHandState(false, false, 1, tilesLeft >= 32, false, false, false, 14, doraIndicators, getRoundWind(), getSeatWind(1), tile);
            winnerSeat = 1;
            winScore = evaluateHand(cpuHand, winYakuCodes, winYakuHan);
            screenState = 108;
            return true;
        }
        if (score > 0) {
            furitenFlags[1] = true;
        }
        // The CPU slot is emptied, and the same tile is tried in the player's slot 13 to see
        // whether the player could also win on it.
        cpuHand[13] = 8388608;
        playerHand[13] = tile;
        setHandState(false, false, 3, tilesLeft >= 32, false, false, false, 14, doraIndicators, getRoundWind(), getSeatWind(0), tile);
        // The player is flagged at most once, and never while discardCount is 0. Slot 13 is
        // emptied again on every way out.
        if (evaluateHand(playerHand, winYakuCodes, winYakuHan) != -1 && !furitenFlags[0] && tilesLeft > 0) {
            setSoftKeyLabels("", "");
            drawBoard();
            drawTextLine("\u632f\u8074\u72b6\u614b\u306b\u306a\u308a\u307e\u3057\u305f\u2026");
            flushAndSleep(1500);
            furitenFlags[0] = true;
        }
        playerHand[13] = 8388608;
        return false;
    }

    private void drawSystemDialog() {
        // The row buttons are the touch entries of the current state from here on.
        resetState(false);
        if (dialogOpen2) {
            // The height fits menuCount rows of 26 px plus 44 px, centred on 240 px. Three
            // rows give height 122 at top 59.
            int height = menuCount * 26 + 44;
            int top = (240 - height) / 2;
            drawer.beginFrame();
            drawFrame(10, top, 220, height);
            resetTextStyle();
            int y = top + 14;
            for (int row = 0; row < menuCount; row++) {
                drawMenuItem(row, y);
                y += 26;
            }
            y += 8;
            drawCenteredOutlined("\u203b\uff7d\uff98\uff70\uff8c\uff9f/\uff85\uff8b\uff9e\uff8a\uff9e\uff70\u306f\u518d\u8d77\u52d5\u5f8c\u6709\u52b9",
                    y, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
        } else {
            drawer.beginFrame();
            drawFrame(10, 80, 220, 80);
            drawCenteredOutlined("\u672c\u5f53\u306b\u30a2\u30d7\u30ea\u3092\u7d42\u4e86\u3057\u307e\u3059\u304b\uff1f", 90,
                    Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
            resetTextStyle();
            addButton(40, 120, 70, 26, 0);
            addButton(130, 120, 70, 26, 1);
        }
        drawer.endFrame();
    }

    private void drawShadowedText(String text, int x, int y, int color, int shadowColor) {
        // The shadow is drawn first, one pixel right and down, so the text covers it.
        drawText(text, x + 1, y + 1, shadowColor);
        drawText(text, x, y, color);
    }

    private String sleepSettingLabel() {
        return sleepSetting == 0 ? "\u7aef\u672b\u8a2d\u5b9a" : "\u3057\u306a\u3044";
    }

    /**
     * Returns 0 when sortedHand does not match, 2 when it matches and the duplicated tile equals
     * winningTile, and 1 otherwise. The thirteen required values rise in order, so sortedHand must
     * be sorted ascending.
     */
    private int getDrawHandType() {
        int pairTile = 8388608;
        int position = 0;
        int matched = 0;
        for (int index = 0; index < 14; index++) {
            if (index < 13) {
                int[] tiles = this.sortedHand;
                int tile = tiles[index];
                int next = index + 1;
                // An adjacent duplicate is taken as one position and its second copy is skipped. A
                // second duplicate rejects the hand. Only indices below 13 look ahead, so
                // tiles[14] is never read.
                if (tile == tiles[next]) {
                    if (pairTile != 8388608) {
                        return 0;
                    }
                    pairTile = tile;
                    index = next;
                }
            }
            // Right after a skip, this is the duplicate's second copy, checked against the same
            // position as the first.
            int tile = this.sortedHand[index];
            switch (position) {
                case 0:
                    if (tile == 17) {
                        matched = 1;
                        break;
                    }
                    matched = 0;
                    break;
                case 1:
                    if (tile == 25) {
                        matched = 1;
                        break;
                    }
                    matched = 0;
                    break;
                case 2:
                    if (tile == 33) {
                        matched = 1;
                        break;
                    }
                    matched = 0;
                    break;
                case 3:
                    if (tile == 41) {
                        matched = 1;
                        break;
                    }
                    matched = 0;
                    break;
                case 4:
                    if (tile == 49) {
                        matched = 1;
                        break;
                    }
                    matched = 0;
                    break;
                case 5:
                    if (tile == 57) {
                        matched = 1;
                        break;
                    }
                    matched = 0;
                    break;
                case 6:
                    if (tile == 778) {
                        matched = 1;
                        break;
                    }
                    matched = 0;
                    break;
                case 7:
                    if (tile == 1035) {
                        matched = 1;
                        break;
                    }
                    matched = 0;
                    break;
                case 8:
                    if (tile == 1292) {
                        matched = 1;
                        break;
                    }
                    matched = 0;
                    break;
                case 9:
                    if (tile == 1549) {
                        matched = 1;
                        break;
                    }
                    matched = 0;
                    break;
                case 10:
                    if (tile == 1806) {
                        matched = 1;
                        break;
                    }
                    matched = 0;
                    break;
                case 11:
                    if (tile == 2063) {
                        matched = 1;
                        break;
                    }
                    matched = 0;
                    break;
                case 12:
                    if (tile == 2304) {
                        matched = 1;
                        break;
                    }
                    matched = 0;
                    break;
                default:
                    break;
            }
            if (matched == 0) {
                return 0;
            }
            position++;
        }
        if (pairTile == winningTile) {
            return 2;
        }
        return 1;
    }

    /**
     * Same rule as canFormSequenceByR, with the counts taken from countVisible.
     */
    private boolean canFormSequenceByV(int tile, int held) {
        int rank = tile & 0xf;
        boolean result = false;
        if (rank != 1 && rank != 2 && rank != 3) {
            if (rank != 5) {
                if (rank != 7 && rank != 8 && rank != 9) {
                    return false;
                }
                int count = countVisible(tile - 1);
                int needed = 4 - held;
                return count >= needed || countVisible(tile - 2) >= needed ? true : result;
            }
            int count = countVisible(tile - 2);
            int needed = 4 - held;
            return count >= needed && countVisible(tile + 2) >= needed ? true : result;
        }
        int count = countVisible(tile + 1);
        int needed = 4 - held;
        return count >= needed || countVisible(tile + 2) >= needed ? true : result;
    }

    /**
     * Maps a touch to a tile. Hand tiles are tried first, then table tiles, then table tiles with
     * a shifted hit box. The first hit sets selectedTile, sets claimY for table tiles, and
     * returns true.
     */
    private boolean pickTileAt(int x, int y) {
        int rowCount;
        if (doubleRowFlags[0]) {
            rowCount = 4;
        } else {
            rowCount = 3;
        }
        // Hand tiles are 16 px wide from x 8, and any y of at least 208 counts. Bounds are
        // inclusive, so a touch on a shared edge picks the lower index. Index 2 covers x 40 to 56.
        for (int index = 0; index < handCount; index++) {
            int left = index * 16 + 8;
            if (left <= x) {
                left += 16;
                if (x <= left && 208 <= y) {
                    selectedTile = index;
                    selectedFromHand = true;
                    return true;
                }
            }
        }
        // Table tiles are 16 px wide from x 24 and 32 px tall from y 108, in 12 columns. Empty
        // slots never match.
        for (int row = 0; row < rowCount; row++) {
            for (int col = 0; col < 12; col++) {
                int left = col * 16 + 24;
                int top = row * 32 + 108;
                int tableRow;
                // With doubleRowFlags[0] set, four screen rows are scanned, and each screen row
                // after the first reads the table row one above it.
                if (doubleRowFlags[0] && row > 0) {
                    tableRow = row - 1;
                } else {
                    tableRow = row;
                }
                if (tileGrid[tableRow][col] != 8388608 && left <= x) {
                    left += 16;
                    if (x <= left && top <= y) {
                        top += 32;
                        if (y <= top) {
                            selectedTile = col;
                            claimY = tableRow;
                            selectedFromHand = false;
                            return true;
                        }
                    }
                }
            }
        }
        // second pass with a wider touch margin
        for (int row = 0; row < rowCount; row++) {
            for (int col = 0; col < 12; col++) {
                int left = col * 16 + 24;
                int top = row * 32 + 108;
                int tableRow;
                if (doubleRowFlags[0] && row > 0) {
                    tableRow = row - 1;
                } else {
                    tableRow = row;
                }
                // This pass accepts x from left-8 to left+24 and y from top-6 to top+38. Column 0
                // of screen row 0 answers to x 16..48 and y 102..146. It runs only when the exact
                // pass found nothing.
                if (tileGrid[tableRow][col] != 8388608 && left - 8 <= x) {
                    left += 16;
                    if (x <= left + 8 && top - 6 <= y) {
                        top += 32;
                        if (y <= top + 6) {
                            selectedTile = col;
                            claimY = tableRow;
                            selectedFromHand = false;
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    private void setEntryText(int id, String text) {
        // Ids that findItemSlot does not find, giving a negative index, are ignored.
        int index = findItemSlot(id);
        if (index >= 0) {
            // The text is stored even for a hidden entry. A redraw happens only when the text
            // changed and the entry is visible, and it holds DrawThread.lock.
            boolean changed = !textBuffers[index].toString().equals(text);
            textBuffers[index] = new StringBuffer(text);
            if (changed && itemVisible[index]) {
                synchronized (Lock.lock) {
                    drawer.beginFrame();
                    setClaimLit(id, false);
                    drawer.endFrame();
                }
            }
        }
    }

    /**
     * Shows a modal dialog and blocks the calling thread, polling keys every 15 ms. In options
     * mode it always returns false and applies the options only when dialogAccepted is set.
     * Otherwise it returns the yes or no choice.
     */
    private boolean showSystemDialog() {
        if (Majan17.hideSystemBars) {
            activity.showSystemBars(true);
        }
        altLayout = true;
        answerYes = true;
        dialogAccepted = false;
        pauseSounds();
        savedLeftLabel = new String(leftLabel);
        savedRightLabel = new String(rightLabel);
        if (dialogOpen2) {
            updateTextField(1, "OK");
        } else {
            updateTextField(1, "");
        }
        updateTextField(2, "");
        refreshButtons();
        // The current screen is copied so it can be put back when the dialog closes without
        // acceptance.
        Sprite copy = savedScreen = Sprite.create(getWidth(), getHeight());
        new Painter(copy).drawSprite(screenImage, 0, 0);
        refreshButtons();
        drawer.setFontSize(12);
        drawSystemDialog();
        // Waits until every key is released, so the key that opened the dialog is not read as an
        // answer.
        while (pollInputState() != 0) {
            sleepFor(15L);
        }
        if (dialogOpen2) {
            // The loop ends on dialogAccepted, waitingForTap or key bit 0x40. dialogAccepted is
            // volatile, so a change made on another thread is seen here.
            while (!dialogAccepted && !waitingForTap && (pollInputState() & 0x40) == 0) {
                // Key bit 0x80000 flips sleepSetting between 0 and 1 and relabels option row 2.
                // Waiting for release makes one press flip it once.
                if ((pollInputState() & 0x80000) != 0) {
                    sleepSetting ^= 1;
                    buttonLabels[2] = sleepSettingLabel();
                    drawSystemDialog();
                    while (pollInputState() != 0) {
                        sleepFor(15L);
                    }
                }
            }
            while ((pollInputState() & 0x40) != 0) {
                sleepFor(15L);
            }
        } else {
            // Loops until key bit 2. Bits 0x10 and 0x20 each flip answerYes, once per press.
            while ((pollInputState() & 2) == 0) {
                if ((pollInputState() & 0x10) == 0 && (pollInputState() & 0x20) == 0) {
                    sleepFor(15L);
                    continue;
                }
                answerYes ^= true;
                drawSystemDialog();
                while (pollInputState() != 0) {
                    sleepFor(15L);
                }
            }
        }
        clearInputs();
        clearTouch();
        keyBlockFrames = 3;
        // Without acceptance, the saved screen and both button labels are restored.
        if (!dialogAccepted) {
            new Painter(screenImage).drawSprite(savedScreen, 0, 0);
            drawer.requestRedraw(3);
            updateTextField(1, savedLeftLabel);
            updateTextField(2, savedRightLabel);
            refreshButtons();
        }
        altLayout = false;
        updateScreenMode();
        if (dialogOpen2) {
            activity.showSystemBars(false);
            updateScreenMode();
            if (dialogAccepted) {
                openCalibration();
            }
            return false;
        }
        // System bars are hidden again only when the exit is declined.
        if (!answerYes) {
            activity.showSystemBars(false);
        }
        updateScreenMode();
        return answerYes;
    }

    private void drawCenteredShadowText(String text, int y, int color, int shadowColor) {
        // Centres on a 240 px width. A text 100 px wide starts at x 70.
        drawShadowedText(text, (240 - textWidth(text)) / 2, y, color, shadowColor);
    }

    private String getPositionLabel() {
        return (flags & 4) != 0 ? "\u4e0b\u5074" : "\u4e0a\u5074";
    }

    /**
     * Counts players whose flags carry bit 0x10000, giving 0 to 4.
     */
    private int countTripletMelds() {
        int count = 0;
        for (int player = 0; player < 4; player++) {
            if ((handMelds[player] & 0x10000) != 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * Applies only when closedHand is set. The first tile must be 33, 34 or 35, and the
     * fourteen tiles must form seven pairs, each one above the one before, as in 33,33,34,34 up to
     * 39,39.
     */
    private boolean isConsecutivePairsHand() {
        if (!closedHand) {
            return false;
        }
        switch (this.sortedHand[0]) {
            case 33:
            case 34:
            case 35:
                for (int pair = 0; pair < 7; pair++) {
                    int[] tiles = this.sortedHand;
                    int pos = pair * 2;
                    int first = tiles[pos];
                    int second = tiles[pos + 1];
                    if (first != second) {
                        return false;
                    }
                    if (pair != 6) {
                        second++;
                        pos += 2;
                        if (second != tiles[pos]) {
                            return false;
                        }
                    }
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * Dispatches a key by screenState. States 102 to 111 go to their own handlers. Unknown states
     * and unused keys are ignored.
     */
    private void keyProcess(int key) {
        int[] scores = registeredScores;
        int mode = difficultyIndex;
        int score = scores[mode];
        int[] ranking = highScores[mode];
        int target = 0;
        int topScore = ranking[0];
        int nextPage = 1;
        // belowRecord is refreshed before the pending-message check, so it changes even when the
        // key is dropped.
        belowRecord = score < topScore;
        // While messages are pending, input is disabled and the key is dropped.
        if (cursorFrame > 0) {
            busy = false;
            return;
        }
        int state = this.screenState;
        String url;
        if (state != -4) {
            if (state == -3) {
                skipIntro();
                return;
            }
            int recordState = 2;
            int previous;
            if (state != 0) {
                if (state != 1) {
                    int maxSetting = 5;
                    if (state != 2) {
                        if (state == 5) {
                            if (key != 1) {
                                if (key != 6) {
                                    if (key != 7) {
                                        return;
                                    }
                                    // resultCode -99 is set when this screen is reached through
                                    // the records screen, and it skips storeResult.
                                    if (resultCode != -99) {
                                        storeResult();
                                    }
                                    // On key 7, any nonzero resultCode, -99 included, returns to
                                    // the title, and 0 goes to the records screen (state 2).
                                    this.screenState = resultCode != 0 ? 0 : recordState;
                                    resultCode = 0;
                                    return;
                                }
                                this.screenState = 14;
                                this.confirmKind = 1;
                                return;
                            }
                            if (resultCode != -99) {
                                storeResult();
                            }
                            resultCode = 0;
                            this.screenState = 0;
                            return;
                        }
                        if (state != 7) {
                            if (state != 10) {
                                switch (state) {
                                    case 12:
                                        {
                                            if (key != 1) {
                                                if (key == 4) {
                                                    int page = helpPage;
                                                    // Help pages run from 1 to helpPageCount and wrap in
                                                    // both directions.
                                                    helpPage = page <= 1 ? helpPageCount : page - 1;
                                                    return;
                                                }
                                                if (key != 5) {
                                                    if (key != 6) {
                                                        if (key != 7) {
                                                            return;
                                                        }
                                                        this.screenState = 0;
                                                        return;
                                                    }
                                                    // Key 6 opens a link only on the last help page.
                                                    if (helpPage == helpPageCount) {
                                                        url = (new String[]{"http://developer.example/app/Majan.phtml"})[0];
                                                        openUrl(url);
                                                        return;
                                                    }
                                                    return;
                                                }
                                            }
                                            int page = helpPage;
                                            if (page >= helpPageCount) {
                                                helpPage = nextPage;
                                                return;
                                            }
                                            nextPage = 1 + page;
                                            helpPage = nextPage;
                                            return;
                                        }
                                    case 13:
                                        if (key != 1) {
                                            if (key == 2) {
                                                int row = settingsRow;
                                                if (row > 0) {
                                                    target = row - 1;
                                                }
                                                settingsRow = target;
                                                return;
                                            }
                                            if (key == 3) {
                                                int row = settingsRow;
                                                if (row < 0) {
                                                    target = row + 1;
                                                }
                                                settingsRow = target;
                                                return;
                                            }
                                            if (key == 4 || key == 5) {
                                                if (settingsRow != 0) {
                                                    return;
                                                }
                                                if (key != 4) {
                                                    if (key == 5) {
                                                        int value = this.bgmVolume;
                                                        // bgmVolume stays within 0..5 and wraps at both
                                                        // ends. Only row 0 changes it, and each change is
                                                        // applied at once.
                                                        this.bgmVolume = value < 5 ? value + 1 : target;
                                                    }
                                                } else {
                                                    int value = this.bgmVolume;
                                                    this.bgmVolume = value > 0 ? value - 1 : maxSetting;
                                                }
                                                playBgm(true);
                                                return;
                                            }
                                            if (key != 7) {
                                                return;
                                            }
                                        }
                                        saveData();
                                        this.screenState = 0;
                                        return;
                                    case 14:
                                        {
                                            if (key != 1) {
                                                if (key != 7) {
                                                    if (key != 4 && key != 5) {
                                                        return;
                                                    }
                                                    answerYes ^= true;
                                                    return;
                                                }
                                                // Key 7 cancels. Kinds 1 and 2 return to state 5,
                                                // and kind 3 returns to the title.
                                                int kind = this.confirmKind;
                                                if (kind != 1 && kind != 2) {
                                                    if (kind != 3) {
                                                        return;
                                                    }
                                                    this.screenState = 0;
                                                    return;
                                                }
                                                this.screenState = 5;
                                                return;
                                            }
                                            // Key 1 follows answerYes. On yes, kind 1 goes to
                                            // state 6, kind 2 to state 9 with helpPending, and
                                            // kind 3 resets the game into state 101. On no, it
                                            // goes back as key 7 does.
                                            int kind = this.confirmKind;
                                            if (kind != 1) {
                                                if (kind != 2) {
                                                    if (kind != 3) {
                                                        return;
                                                    }
                                                    if (answerYes) {
                                                        resetGame();
                                                        this.screenState = 101;
                                                        return;
                                                    }
                                                    this.screenState = 0;
                                                    return;
                                                }
                                                if (answerYes) {
                                                    this.screenState = 9;
                                                    helpPending = true;
                                                    return;
                                                }
                                                this.screenState = 5;
                                                return;
                                            }
                                            if (answerYes) {
                                                this.screenState = 6;
                                                return;
                                            }
                                            this.screenState = 5;
                                            return;
                                        }
                                    default:
                                        switch (state) {
                                            case 101:
                                                if (key != 1) {
                                                    if (key != 7) {
                                                        return;
                                                    }
                                                    this.screenState = 1;
                                                    return;
                                                }
                                                startNewGame();
                                                return;
                                            case 102:
                                                handleSelectKey(key);
                                                return;
                                            case 103:
                                                handleDiscardKey(key);
                                                return;
                                            case 104:
                                                handleConfirmKey(key);
                                                return;
                                            case 105:
                                                handleMenuKey(key);
                                                return;
                                            case 106:
                                                handleKeyPress(key);
                                                return;
                                            case 107:
                                                onRetryChoice(key);
                                                return;
                                            case 108:
                                                handleRoundResult(key);
                                                return;
                                            case 109:
                                                handleStageStart(key);
                                                return;
                                            case 110:
                                                handleMainMenuKey(key);
                                                return;
                                            case 111:
                                                handleTitleKey(key);
                                                return;
                                            default:
                                                return;
                                        }
                                }
                            }
                            if (key != 1 && key != 7) {
                                return;
                            }
                            this.screenState = 5;
                            return;
                        }
                        if (key != 1 && key != 7) {
                            return;
                        }
                        if (connectionStatus == 1) {
                            int rank = this.touchedAltIndex;
                            // In connectionStatus 1, a rank of 1 to 100 below minYakuCount / 50
                            // + 3 leads to confirmation. With 100 points, ranks 1 to 4 qualify.
                            if (1 <= rank && rank <= 100 && rank < minYakuCount / 50 + 3) {
                                this.screenState = 14;
                                this.confirmKind = 2;
                                return;
                            }
                        }
                        this.screenState = 5;
                        return;
                    }
                    if (key == 1) {
                        resultCode = -99;
                        this.screenState = 5;
                        return;
                    }
                    if (key != 2) {
                        if (key == 3) {
                            difficultyIndex = mode < difficultyLabels.length - 1 ? mode + 1 : target;
                            return;
                        }
                        if (key != 7) {
                            return;
                        }
                        this.screenState = 0;
                        return;
                    }
                    previous = mode <= 0 ? difficultyLabels.length - 1 : mode - 1;
                    difficultyIndex = previous;
                    return;
                }
                if (key != 1) {
                    if (key == 2) {
                        int selected = selectedMode;
                        // selectedMode wraps between 0 and difficultyLabels.length - 1.
                        selectedMode = (selected <= 0 ? difficultyLabels.length : selected) - 1;
                        return;
                    }
                    if (key == 3) {
                        int selected = selectedMode;
                        selectedMode = selected < difficultyLabels.length - 1 ? selected + 1 : target;
                        return;
                    }
                    if (key != 7) {
                        return;
                    }
                    this.screenState = 0;
                    return;
                }
                // With a saved game, starting a new one goes through confirmation kind 3 first.
                if (allowSpecial) {
                    this.screenState = 14;
                    this.confirmKind = 3;
                    return;
                }
                resetGame();
                this.screenState = 101;
                return;
            }
            // Title keys are ignored until blinkCounter reaches 2.
            if (blinkCounter < 2) {
                return;
            }
            if (key == 1) {
                int cursor = titleCursor;
                if (cursor != 0) {
                    if (cursor == 1) {
                        resetGame();
                        endRound();
                        return;
                    }
                    if (cursor != 2) {
                        if (cursor != 3) {
                            if (cursor != 4) {
                                return;
                            }
                            this.screenState = 13;
                            return;
                        }
                        this.screenState = 12;
                        helpPage = nextPage;
                        return;
                    }
                    resultCode = -99;
                    this.screenState = 2;
                    previous = selectedMode;
                    difficultyIndex = previous;
                    return;
                }
                this.screenState = 1;
                return;
            }
            // the continue entry is skipped while there is no saved game
            if (key == 2) {
                int cursor;
                do {
                    cursor = titleCursor;
                    if (cursor <= 0) {
                        cursor = labelTexts.length - 1;
                    } else {
                        cursor--;
                    }
                    titleCursor = cursor;
                } while (!allowSpecial && cursor == 1);
                return;
            }
            if (key == 3) {
                int cursor;
                do {
                    cursor = titleCursor;
                    if (cursor >= labelTexts.length - 1) {
                        cursor = 0;
                    } else {
                        cursor++;
                    }
                    titleCursor = cursor;
                } while (!allowSpecial && cursor == 1);
                return;
            }
            if (key != 6) {
                if (key != 7) {
                    return;
                }
                requestExit();
                return;
            }
            url = (new String[]{"http://developer.example/"})[0];
        } else {
            if (key == 1) {
                closeNotice();
                return;
            }
            if (key != 6) {
                return;
            }
            // The link is read at noticeIndex + 1, so miniNotices needs an entry past noticeIndex.
            url = miniNotices[noticeIndex + 1];
        }
        openUrl(url);
    }


    /**
     * Maps a touch point to a grid slot and writes it to selectedTile and claimY. Tiles are 16 by 32
     * pixels starting at (24, 138), so column 2 of screen row 1 covers x 56 to 72 and y 170 to
     * 202. Slots holding 8388608 count as empty and are never hit.
     */
    private boolean hitTestTile(int x, int y) {
        int rowCount = doubleRowFlags[0] ? 4 : 3;
        // exact hit on a tile
        for (int i = 0; i < rowCount; i++) {
            for (int j = 0; j < 12; j++) {
                int x1 = j * 16 + 24, y1 = i * 32 + 138;
                // With the double-row flag set, screen rows 0 and 1 both map to grid row 0 and
                // later rows shift down by one, so four screen rows cover three grid rows.
                int bi = doubleRowFlags[0] ? i > 0 ? i - 1 : i : i;
                if (tileGrid[bi][j] != 8388608 // empty slot
                        && (x1 <= x && x <= x1 + 16 && y1 <= y && y <= y1 + 32)) {
                    selectedTile = j;
                    claimY = bi;
                    selectedFromHand = false;
                    return true;
                }
            }
        }
        // looser hit with a margin around each tile
        for (int i = 0; i < rowCount; i++) {
            for (int j = 0; j < 12; j++) {
                int x1 = j * 16 + 24, y1 = i * 32 + 138;
                int bi = doubleRowFlags[0] ? i > 0 ? i - 1 : i : i;
                if (tileGrid[bi][j] != 8388608 && // empty slot
                        (x1 - 8 <= x && x <= x1 + 16 + 8 && y1 - 6 <= y && y <= y1 + 32 + 6)) {
                    selectedTile = j;
                    claimY = bi;
                    selectedFromHand = false;
                    return true;
                }
            }
        }
        // This is reached only when neither pass hit, and selectedTile and claimY keep their previous
        // values.
        return false;
    }

    /**
     * Entry 0 of both key arrays is left as it is.
     */
    private void clearInputs() {
        for (int i = 1; i < 26; i++) {
            keyPressed[i] = false;
            keyReleased[i] = false;
        }
    }

    private void drawBox(int x, int y, int width, int height) {
        int col = Color.rgb(0, 0, 0);
        fillRect(x, y, width, height, col);
        col = Color.rgb(255, 255, 255);
        this.renderer.setColor(col);
        this.renderer.drawRect(x, y, width, height);
    }

    private void drawOutlinedTextRight(String text, int cx, int y, int col, int col2) {
        drawShadowedText(text, cx - maxTextWidth(text), y, col, col2);
    }

    private String flagStatusText() {
        return (this.flags & 1) != 0 ? "有り" : "無し";
    }

    /**
     * For dealPos 0 to 7, odd or even picks 二 or 一 and dealPos / 2 picks the wind, so dealPos 3
     * gives 南二局. Values past 7 give an empty wind.
     */
    private String kyokuName() {
        String kyokuNumeral = (dealPos % 2 != 0) ? (dealPos % 2 == 1) ? "二" : "" : "一";
        String roundWindName = (dealPos / 2 != 0) ? (dealPos / 2 == 1) ? "南" : (dealPos / 2 == 2) ? "西" : (dealPos / 2 == 3) ? "北" : "" : "東";
        return roundWindName + kyokuNumeral + "局";
    }

    // true for honor tiles and for number tiles 1 or 9
    private boolean isTerminalOrHonor(int tileId) {
        if ((tileId & 0xf00) != 0)
            return true;
        int rank = tileId & 0x0f;
        if (rank == 1 || rank == 9)
            return true;
        return false;
    }

    /**
     * Handles keys on the touch-calibration screen. With no samples, action 6 zeroes the three
     * offsets and stays on the screen. With nine or more samples it stores averaged offsets. With
     * one to eight samples nothing changes. Action 7 leaves without saving.
     */
    private void applyAdjustment(int keyCode) {
        this.adjusting = false;
        boolean handled = true;
        switch (keyCode) {
            case 6:
                if (this.adjustCount == 0) {
                    this.adjusting = true;
                    for (int i = 0; i < 3; i++) {
                        this.avgDx[i] = 0;
                        this.avgDy[i] = 0;
                    }
                    this.saveConfig();
                    handled = false;
                } else if (this.adjustCount >= 9) {
                    // average the nine samples per column and row, clamped to +-16
                    this.avgDx[0] = (this.sampleDx[0] + this.sampleDx[3] + this.sampleDx[6]) / 3;
                    this.avgDy[0] = (this.sampleDy[0] + this.sampleDy[1] + this.sampleDy[2]) / 3;
                    this.avgDx[1] = (this.sampleDx[1] + this.sampleDx[4] + this.sampleDx[7]) / 3;
                    this.avgDy[1] = (this.sampleDy[3] + this.sampleDy[4] + this.sampleDy[5]) / 3;
                    this.avgDx[2] = (this.sampleDx[2] + this.sampleDx[5] + this.sampleDx[8]) / 3;
                    this.avgDy[2] = (this.sampleDy[6] + this.sampleDy[7] + this.sampleDy[8]) / 3;
                    // An average of 20 becomes 16, and -20 becomes -16.
                    for (int i = 0; i < 3; i++) {
                        this.avgDx[i] = this.avgDx[i] >= 16 ? 16 : this.avgDx[i];
                        this.avgDy[i] = this.avgDy[i] < 16 ? this.avgDy[i] : 16;
                        this.avgDx[i] = this.avgDx[i] <= -16 ? -16 : this.avgDx[i];
                        this.avgDy[i] = this.avgDy[i] > -16 ? this.avgDy[i] : -16;
                    }
                    this.saveConfig();
                } else
                    handled = false;
                break;
            case 7:
                break;
            default:
                handled = false;
                break;
        }

        // Leaving restores the state saved in savedScreenState and clears the key flags, so the key
        // that closed the screen is not seen again.
        if (handled) {
            this.screenState = this.savedScreenState;
            this.clearInputs();
            this.keyBlockFrames = 3;
            new Painter(this.screenImage).drawSprite(this.savedScreen, 0, 0);
            drawer.requestRedraw(3);
            this.updateTextField(1, this.savedLeftLabel);
            this.updateTextField(2, this.savedRightLabel);
            this.refreshButtons();
        }
    }

    /**
     * Scores a hand by its tiles with kind bits 0x0A00 (worth 1) or 0x0B00 (worth 2). Three points
     * give 96000, or 144000 with isDealer set, and yakuCount 39. Only a strictly higher
     * score replaces the best, and the array is kept by reference, not copied.
     */
    private void chooseBestHand(int[] hand) {
        int[] types = new int[14];
        int tileCount = 0;
        for (int i = 0; i < 14; i++) {
            int kind = hand[i] & 0xf00;
            switch (kind) {
                case 0x0A00:
                    tileCount += 1;
                    types[i] = 1;
                    break;
                case 0x0B00:
                    tileCount += 2;
                    types[i] = 2;
                    break;
            }
        }
        int score = (this.isDealer ? 48000 : 32000) * tileCount;
        if (score > bestScore) {
            bestScore = score;
            bestYakuCodes = hand;
            bestYakuHan = types;
            yakuCount = tileCount * 13;
        }
    }

    private void resetSelection() {
        this.dialogButtons = 0;
        this.dialogState = -1;
        this.buttonCount = 0;
        this.logSelected = -1;
        this.tileCount = -1;
        this.selectedIndex = -1;
        this.hoverActive = false;
    }

    /**
     * handMeldCount must be above zero, since it is decremented before it is used as the index. The
     * freed slot gets the empty marker, and the three positions are cleared from usedMask.
     */
    private void removeMeld(int pos1, int pos2, int pos3) {
        handMelds[--this.handMeldCount] = 8388608;
        this.usedMask &= ~(1 << pos1);
        this.usedMask &= ~(1 << pos2);
        this.usedMask &= ~(1 << pos3);
    }

    /**
     * The four one-pixel offsets in col3 are drawn first, so the main text lands on top.
     */
    private void drawOutlinedText(String text, int x, int y, int col, int col3) {
        this.drawText(text, x, y + 1, col3);
        this.drawText(text, x + 1, y, col3);
        this.drawText(text, x, y - 1, col3);
        this.drawText(text, x - 1, y, col3);
        this.drawText(text, x, y, col);
    }

    /**
     * The top and bottom rows are inset, which cuts the corners of the filled box.
     */
    private void drawButtonFrame(int x, int y, int w, int h, int col) {
        this.fillRect(x + 2, y, w - 2, 1, col);
        this.fillRect(x + 1, y + 1, w, h - 2, col);
        this.fillRect(x + 2, y + h - 1, w - 2, 1, col);
    }

    /**
     * Picks two tiles to discard as a pair. wallTiles is read up to index i + 2, so it must hold
     * at least 36 entries, and equal tiles must sit next to each other for the pair tests to work.
     */
    private void findTenpaiDiscard() {
        for (int i = 0; i < 34; i++) {
            int tileId = wallTiles[i];
            // In phase 2 only honors and tiles whose suit bits equal targetSuit pass this filter;
            // in any other phase every tile passes.
            boolean allowed = this.phase != 2 || (tileId & 0xf0) == targetSuit || (tileId & 0xf00) != 0;
            if (!allowed || rollChance(this.aggression * 2 / 3))
                continue;
            // The first pass takes an exact pair only: two equal tiles not followed by a third, so
            // a triplet is never split here.
            if (wallTiles[i] == wallTiles[i + 1] && wallTiles[i] != wallTiles[i + 2]) {
                moveTileToDiscard(i);
                moveTileToDiscard(i + 1);
                return;
            }
            // skip the rest of a run of equal tiles
            while (wallTiles[i] == wallTiles[i + 1])
                i++;
        }
        // The second pass ignores the phase filter and the random skip, and may take the first two
        // tiles of a triplet.
        for (int i = 0; i < 34; i++) {
            if (wallTiles[i] != wallTiles[i + 1])
                continue;
            moveTileToDiscard(i);
            moveTileToDiscard(i + 1);
            return;
        }
        // no pair found
        this.ignore(2);
    }

    private String getFlipButtonLabel() {
        return "ボタン\n 反転";
    }

    /**
     * Tries tileId as the fourteenth tile, then puts the empty marker back in slot 13, so
     * cpuHand is unchanged on return. A win needs a valid evaluation and cursorOffset of at
     * least 8000 after it.
     */
    private boolean testTileWin(int tileId) {
        this.cpuHand[13] = tileId;
        setHandState(false, false, 1, tilesLeft >= 32, false, false, false, 14, doraIndicators, getRoundWind(), getSeatWind(1), tileId);
        boolean result = evaluateHand(this.cpuHand, winYakuCodes, winYakuHan) != -1 && this.cursorOffset >= 8000;
        this.cpuHand[13] = 8388608;
        return result;
    }

    /**
     * Only result 1 settles the round; any other value just clears busy. Points move between
     * bankPoints[0] and bankPoints[1], so their sum never changes.
     */
    private void handleRoundResult(int state) {
        if (state != 1) {
            busy = false;
            return;
        }
        String suffix = "";
        if (bigBetSeat != -1) {
            // A high-stakes round doubles the amount before it is shown and paid.
            this.winScore *= 2;
            suffix = "大勝負中なので、\n";
        }
        lockRenderer();
        if (this.winnerSeat == 0) {
            this.drawTextLine(suffix + this.winScore + "点獲得しました！");
            this.bankPoints[0] += this.winScore;
            this.bankPoints[1] -= this.winScore;
        } else {
            this.drawTextLine(suffix + this.winScore + "点失いました…");
            this.bankPoints[0] -= this.winScore;
            this.bankPoints[1] += this.winScore;
        }
        this.flushPendingRedraw();
        this.waitForConfirm();
        // dealPos runs from 0 to 7, so a match is eight rounds, from 東一局 to 北二局.
        if (this.dealPos >= 7) {
            this.drawTextLine("これにて対局終了です。");
            this.screenState = 109;
        } else {
            ++this.dealPos;
            lockRenderer();
            this.drawTextLine(kyokuName() + "を開始します。");
            this.flushPendingRedraw();
            this.waitForConfirm();
            this.screenState = 102;
            if (this.winnerSeat == 0)
                collectHandStats();
            initRound();
        }
    }

    /**
     * The flag stops a second dialog while one is open. The dialog cannot be dismissed without a
     * button, so one of the handlers always clears the flag. inputDialogResult becomes 2 for OK and 1
     * for Cancel, and inputText is empty on Cancel.
     */
    private void showInputDialog(String defaultText) {
        if (this.dialogOpen2)
            return;
        this.dialogOpen2 = true;
        this.nameInput = new NoEmojiEditText(appContext);
        this.nameInput.setText(defaultText);
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setTitle("内容を入力してください");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialogOpen2 = false;
                inputDialogResult = 2;
                inputText = nameInput.getText().toString();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialogOpen2 = false;
                inputDialogResult = 1;
                inputText = "";
            }
        });
        builder.setCancelable(false);
        builder.setView(nameInput);
        builder.create();
        builder.show();
    }

    /**
     * Adds a button to the parallel button arrays at index buttonCount. A pressed button gets 8 more
     * width and 4 more height, and one starting past x 120 moves left by 8.
     */
    private void addArrowButton(int x, int y, int col, boolean isPressed) {
        String s;
        if (isPressed && x > 120)
            x -= 8;
        switch (col) {
            case 3:
                s = "←";
                break;
            case 4:
                s = "→";
                break;
            case 5:
                s = "↑";
                break;
            case 6:
                s = "↓";
                break;
            default:
                s = "";
                break;
        }
        this.buttonXs[this.buttonCount] = x;
        this.buttonYs[this.buttonCount] = y;
        this.buttonLabels[this.buttonCount] = s;
        this.buttonRightLabels[this.buttonCount] = null;
        this.buttonWidths[this.buttonCount] = 8 + drawer.stringWidth(s) + (isPressed ? 8 : 0);
        this.buttonLabelHeights[this.buttonCount] = drawer.getFontSize();
        this.buttonHeights[this.buttonCount] = 4 + this.buttonLabelHeights[this.buttonCount] + (isPressed ? 4 : 0);
        this.buttonIds[this.buttonCount] = col;
        // The left and right arrow buttons also record the current state in selectedIndex.
        if (col == 3 || col == 4) {
            this.selectedIndex = this.screenState;
            this.hoverActive = true;
        }
        this.buttonCount++;
        int btn = this.findAltHitIndex(this.touchX[0], this.touchY[0], false);
        this.setClaimLit(col, btn == col);
    }

    /**
     * Writes n zero bytes to the record named by value at offset. Any exception is dropped, and
     * commit then does not run.
     */
    private void writeRecord(int value, int n, int offset) {
        try {
            DataOutputStream dos;
            dos = ConfigStore.openOutput("" + value, offset);
            while (n-- > 0)
                dos.writeByte(0);
            dos.close();
            ConfigStore.commit();
        } catch (Exception ex) {
        }
    }

    /**
     * Centres on a 240-pixel-wide screen, so text 100 wide starts at x 70.
     */
    private void drawCenteredOutlined(String text, int y, int col, int col3) {
        drawOutlinedText(text, (240 - maxTextWidth(text)) / 2, y, col, col3);
    }

    /**
     * Sizes the box from the text: the width is the text width plus 24, and the height is 14 per
     * line plus 14. Text 120 wide with one newline gives a box at x 48 that is 144 wide and 42
     * high.
     */
    private void showMessage(String str, int offset, int offset2) {
        this.messageBoxShown = true;
        if (!this.landscapeMode) {
            this.updateTextField(2, "終了");
            this.refreshButtons();
        }
        int numLines = 0;
        for (int i = 0; i < str.length(); i++) {
            if (str.charAt(i) == '\n')
                numLines++;
        }
        this.areaX = (240 - maxTextWidth(str)) / 2 - 12;
        this.areaY = 142;
        this.areaWidth = 240 - this.areaX * 2;
        this.areaHeight = (numLines + 1) * 14 + 14;
        this.fillBars(this.areaX, this.areaY, this.areaWidth, this.areaHeight);
        this.drawCenteredText(str, 150, Color.rgb(255, 255, 255));
    }

    /**
     * Rates the hand tile by tile: pairs, sets and sequence candidates add, and lone tiles
     * subtract. With handStats[0] = 1 and handStats[1] = 2, a lone honor costs 940 and an honor
     * pair adds 270.
     */
    private int scoreHand() {
        int sum = 0;
        for (int i = 0; i < 34; i++) {
            int tileId = this.wallTiles[i];
            if ((tileId & 0xf00) != 0) { //字牌
                switch (this.countTileInHand(tileId)) {
                    case 1:
                        sum -= 800 + this.handStats[0] * 100 + this.handStats[1] * 20;
                        break;
                    case 2:
                        sum += 300 - this.handStats[0] * 50 + this.handStats[1] * 10;
                        break;
                    case 3:
                        sum += 1600;
                        break;
                    case 4:
                        sum += 2400;
                        break;
                }
                continue;
            }
            int rank = tileId & 0x0f;
            if (rank != 1 && rank != 9)
                ;
            else
                sum += 100 - this.handStats[3] * 20;
            // A tile that counts toward a sequence candidate skips the count-based penalty below.
            if (this.canFormSequenceByR(tileId, 0)) {
                sum += 1200;
                continue;
            }
            if (this.canFormSequenceByR(tileId, 1)) {
                sum += 600;
                continue;
            }
            if (this.canFormSequenceByR(tileId, 2)) {
                sum += 200;
                continue;
            }
            switch (this.countTileInHand(tileId)) {
                case 1:
                    sum -= (100 + this.countAdjacent(tileId) * 25);
                    break;
                case 2:
                    sum -= (200 + this.countAdjacent(tileId) * 50);
                    break;
                case 3:
                    sum -= (400 + this.countAdjacent(tileId) * 100);
                    break;
                case 4:
                    sum -= (800 + this.countAdjacent(tileId) * 200);
                    break;
            }
        }
        return sum;
    }

    /**
     * Maps an Android key code to a game action, or returns -1. A mapping from findAction takes
     * precedence over the built-in table.
     */
    private int keyCodeToAction(int keyCode) {
        // volume keys are not mapped
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
            return -1;
        int n = this.findAction(keyCode);
        if (n != -1)
            return n;
        // on devices with a gamepad start button, back maps to action 1
        if (KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BUTTON_START) && keyCode == KeyEvent.KEYCODE_BACK)
            return 1;
        // Gamepad A, B, X and Y take their actions from gamepadActions, so they can be remapped.
        // The value found here is returned by the second switch.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BUTTON_A:
                n = this.gamepadActions[0];
                break;
            case KeyEvent.KEYCODE_BUTTON_B:
                n = this.gamepadActions[1];
                break;
            case KeyEvent.KEYCODE_BUTTON_X:
                n = this.gamepadActions[2];
                break;
            case KeyEvent.KEYCODE_BUTTON_Y:
                n = this.gamepadActions[3];
                break;
            default:
                break;
        }
        // Digit keys 0 to 9 (codes 7 to 16) give actions 8 to 17. The D-pad gives 2 to 5, and its
        // centre, space and enter give 1.
        switch (keyCode) {
            case KeyEvent.KEYCODE_SOFT_LEFT:
            case KeyEvent.KEYCODE_A:
            case KeyEvent.KEYCODE_ENVELOPE:
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_PICTSYMBOLS:
            case KeyEvent.KEYCODE_F1:
            case KeyEvent.KEYCODE_F3:
                return 6;
            case KeyEvent.KEYCODE_SOFT_RIGHT:
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_CAMERA:
            case KeyEvent.KEYCODE_S:
            case KeyEvent.KEYCODE_SWITCH_CHARSET:
            case KeyEvent.KEYCODE_F2:
            case KeyEvent.KEYCODE_F4:
                return 7;
            case KeyEvent.KEYCODE_0:
                return 8;
            case KeyEvent.KEYCODE_1:
                return 9;
            case KeyEvent.KEYCODE_2:
                return 10;
            case KeyEvent.KEYCODE_3:
                return 11;
            case KeyEvent.KEYCODE_4:
                return 12;
            case KeyEvent.KEYCODE_5:
                return 13;
            case KeyEvent.KEYCODE_6:
                return 14;
            case KeyEvent.KEYCODE_7:
                return 15;
            case KeyEvent.KEYCODE_8:
                return 16;
            case KeyEvent.KEYCODE_9:
                return 17;
            case KeyEvent.KEYCODE_STAR:
                return 18;
            case KeyEvent.KEYCODE_POUND:
            case KeyEvent.KEYCODE_B:
            case KeyEvent.KEYCODE_BUTTON_START:
                return 19;
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_I:
                return 2;
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_M:
                return 3;
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_J:
            case KeyEvent.KEYCODE_Q:
                return 4;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_K:
            case KeyEvent.KEYCODE_L:
            case KeyEvent.KEYCODE_P:
                return 5;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_SPACE:
            case KeyEvent.KEYCODE_ENTER:
                return 1;
            case KeyEvent.KEYCODE_D:
            case KeyEvent.KEYCODE_BUTTON_L1:
                return 20;
            case KeyEvent.KEYCODE_F:
            case KeyEvent.KEYCODE_BUTTON_R1:
                return 21;
            case KeyEvent.KEYCODE_V:
            case KeyEvent.KEYCODE_BUTTON_SELECT:
                return 18;
            case KeyEvent.KEYCODE_X:
            case KeyEvent.KEYCODE_BUTTON_Z:
            case KeyEvent.KEYCODE_BUTTON_R2:
                return 23;
            case KeyEvent.KEYCODE_Z:
            case KeyEvent.KEYCODE_BUTTON_C:
            case KeyEvent.KEYCODE_BUTTON_L2:
                return 22;
            case KeyEvent.KEYCODE_BUTTON_A:
            case KeyEvent.KEYCODE_BUTTON_B:
            case KeyEvent.KEYCODE_BUTTON_X:
            case KeyEvent.KEYCODE_BUTTON_Y:
                return n;
            default:
                return -1;
        }
    }

    /**
     * Honor tiles are ignored, so a hand of only honors counts as one suit.
     */
    private boolean allSameSuit() {
        int suit = -1;
        for (int i = 0; i < 14; i++) {
            if ((this.sortedHand[i] & 0xf00) != 0) //字牌
                continue;
            if (suit == -1)
                suit = this.sortedHand[i] & 0xf0;
            else if ((this.sortedHand[i] & 0xf0) != suit)
                return false;
        }
        return true;
    }

    /**
     * Only key 1 proceeds. It records bankPoints[0] as a score for mode gameLevel, and tsumo is
     * set only when that score beats the first entry of the mode's table.
     */
    private void handleStageStart(int key) {
        if (key != 1) {
            busy = false;
            return;
        }
        //スコア登録
        this.allowSpecial = false;
        this.saveData();
        this.titleCursor = 0;
        this.finalScore = this.bankPoints[0];
        if (this.finalScore > this.highScores[this.gameLevel][0])
            this.tsumo = true;
        this.minScore = this.insertScore(this.finalScore, this.gameLevel);
        this.loadGameData();
        this.selectedMode = this.difficultyIndex = this.gameLevel;
        this.saveData();
        this.screenState = 5;
    }


	/**
	 * A zero delay returns at once without clearing the slot. An interrupted sleep is ignored.
	 */
	private void sleepAndRefresh(int ms) {
		if (ms == 0) {
			return;
		}
		stopTimer(0);
		try {
			Thread.sleep(ms);
		} catch (Exception e) {
		}
		stopTimer(0);
		startTimer(0);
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
		drawMenu(difficultyLabels, 120, selectedMode);
		drawCenteredOutlined("(C)Example Studio Ver.2.0", 224,
				/* 白色 */Color.rgb(255, 255, 255), /* 黒色 */Color.rgb(0, 0, 0));
		String str;
		switch (selectedMode) {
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
			fillRect(x, y + i, width, 1, Color.rgb(48, 48, 48));
		}
	}

	/**
	 * Searching starts after start, so passing -1 scans the whole pool.
	 */
	private int findTileIndex(int tile, int start) {
		while (++start < 34)
			if (wallTiles[start] == tile)
				return start;
		return -1;
	}

	/**
	 * Within 1200 ms of an x in 24..215, x passes through unchanged. Otherwise, if the previous
	 * call was under 600 ms ago and left hasNet or prevRightOfBoard set, x 0..19 becomes -8 and x
	 * 220..239 becomes 248.
	 */
	private int toScreenX(int x) {
		if (portraitLayout || Majan17.touchMode) {
			return x;
		}
		var now = System.currentTimeMillis();
		if (now - deadlineMs < 1200) {
			return x;
		}
		// a touch soon after the previous one may be remapped
		var flag = hasNet || prevRightOfBoard;
		if (now - lastActionTime < 600) {
			if (flag && 0 <= x && x < 20) {
				x = -8;
			}
			// Recomputed after the remap, so an x just turned into -8 sets hasNet for the next
			// touch.
			hasNet = (-128 <= x && x < 0);
		} else {
			hasNet = false;
		}
		lastActionTime = now;
		if (now - lastRightTime < 600) {
			if (flag && 220 <= x && x < 240) {
				x = 248;
			}
			prevRightOfBoard = (240 <= x && x < 288);
		} else {
			prevRightOfBoard = false;
		}
		lastRightTime = now;
		if (24 <= x && x < 216) {
			deadlineMs = now;
		}
		return x;
	}

	private boolean isAllTerminalsAndHonors() {
		for (int i = 0; i < 14; i++) {
			if (!isTerminalOrHonor(sortedHand[i])) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Key 1 starts a game only when answerYes is set; otherwise it, like key 7, falls through to
	 * state 102. Keys 4 and 5 toggle answerYes.
	 */
	private void handleMenuKey(int keyCode) {
		switch (keyCode) {
		case 1:
			if (answerYes) {
				stopTimer(0);
				setSoftKeyLabels("", "");
				if (dealerSeat == 0) { // あなたから開始
					runCpuThinking();
				}
				cursorX = 3;
				cursorY = 0;
				lockRenderer();
				drawMenuScreen();
				flushAndSleep(500);
				lockRenderer();
				drawTextLine((dealerSeat == 0 ? "あなた" : "CPU") + "から開始です！");
				flushAndSleep(1500);
				shuffleWall(tileGrid, true);
				screenState = 103;
				// When the CPU deals, it takes its first tile right away, before the screen is
				// refreshed.
				if (dealerSeat != 0) { // CPUから開始
					lockRenderer();
					drawBoard();
					flushAndSleep(500);
					discardBestTile();
				}
				stopTimer(0);
				startTimer(0);
				refreshDisplay();
				return;
			}
			break;
		case 7:
			break;
		case 4:
		case 5:
			answerYes ^= true;
			return;
		default:
			busy = false;
			return;
		}
		screenState = 102;
	}

	/**
	 * The parameter shadows the field. logSelected takes the current screen state, and darkMode
	 * takes the argument.
	 */
	private void resetState(boolean state) {
		dialogButtons = dialogState = 0;
		dialogState = -1;
		buttonCount = 0;
		logSelected = this.screenState;
		darkMode = state;
		selectedIndex = -1;
		hoverActive = false;
	}

	private void requestRanking() {
		int idx;
		boolean flg;
		// connectionStatus stays -1 unless submitRanking succeeds. It becomes 1 when a hand tile
		// was sent and 0 when -1 was sent.
		connectionStatus = -1;
		stopTimer(0);
		if (belowRecord) {
			flg = submitRanking(highScores[idx = difficultyIndex][0], difficultyIndex);
			if (flg) {
				registeredScores[difficultyIndex] = highScores[difficultyIndex][0];
				saveData();
				connectionStatus = 1;
			}
		} else {
			flg = submitRanking(-1, difficultyIndex);
			if (flg) {
				connectionStatus = 0;
			}
		}
		stopTimer(0);
		startTimer(0);
		refreshDisplay();
	}

	/**
	 * rewardPending makes this a one-shot: the flag is cleared before drawing, so a second call
	 * returns early.
	 */
	private void drawReward() {
		if (!rewardPending)
			return;
		Log.i("MyTrace", "drawGetReward!");
		rewardPending = false;
		redrawRequested = true;
		drawer.beginFrame();
		drawer.setFontSize(12);
		drawMessage(rewardNoticeText);
		drawer.endFrame();
		if (screenState != -4)
			showRewardNotice();
	}

	private void showSplash() {
		var splash = ImageLoader.loadImage("AndSplash.png");
		splash.load();
		splashSprite = splash.createSprite();
		drawer.beginFrame();
		// Screen metrics are divided by screenScale to get unscaled coordinates, then a 200 by 33 area
		// is centred.
		int height = (int) (screenHeight / screenScale);
		int offsetX = (int) (originX / screenScale);
		int offsetY = (int) (originY / screenScale);
		drawer.drawSprite(splashSprite, ((int) (screenWidth / screenScale) - 200) / 2 - offsetX - boardOffsetX,
				(height - 33) / 2 - offsetY - boardOffsetY);
		drawer.endFrame();
		// Painter上のBitmapを削除
		splashSprite.recycle();
		splashSprite = null;
		sleepFor(250);
	}

	private int countTile(int tile) {
		int n = 0;
		for (int i = 0; i < 34; i++)
			if (wallTiles[i] == tile)
				++n;
		return n;
	}

	/**
	 * Works only in the portrait layout, the reverse of toScreenX. A y in 220..239 becomes 248
	 * when it follows a y in 240..263 within 600 ms.
	 */
	private int toScreenY(int y) {
		if (!portraitLayout || Majan17.touchMode) {
			return y;
		}
		var now = System.currentTimeMillis();
		if (now - deadlineMs < 1200) {
			return y;
		}
		var flag = blink && 220 <= y && y < 240;
		if (now - lastScreenYTime < 600) {
			if (flag) {
				y = 248;
			}
			blink = (240 <= y && y <= 263);
		} else {
			blink = false;
		}
		lastScreenYTime = now;
		if (24 <= y && y < 216) {
			deadlineMs = now;
		}
		return y;
	}

	private boolean isAvailable() {
		return true;
	}

	private void handleMainMenuKey(int keyCode) {
		switch (keyCode) {
		case 1:
			if (!getMenuEnabled()[cursorColumn]) {
				break;
			}
			switch (cursorColumn) {
			case 0:
				resetBoard();
				screenState = returnState;
				break;
			case 1:
				answerYes = false;
				screenState = 106;
				break;
			case 2:
				showWaits();
				break;
			case 3:
				returnState = 102;
				saveAndContinue();
				break;
			case 4:
				titleCursor = 1;
				allowSpecial = true;
				saveData();
				screenState = 0;
				break;
			case 5:
				allowSpecial = true;
				saveData();
				endGame();
				break;
			}
			break;
		case 2:
			// Up and down wrap around. A menu entry whose flag in getMenuEnabled is false ignores
			// key 1.
			cursorColumn = (cursorColumn <= 0 ? fullMenuLabels.length : cursorColumn) - 1;
			break;
		case 3:
			cursorColumn = (cursorColumn < fullMenuLabels.length - 1) ? cursorColumn + 1 : 0;
			break;
		case 7:
			screenState = returnState;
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
		screenState = returnState;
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
			int index = tileIndex(faceValue);
			col = index % 9;
			row = index / 9;
		}
		switch (mode) {
		case 0:
			if (faceValue == 8388608) {
				break;
			}
			renderer.drawSprite(handTileImage, x, y);
			renderer.drawImage(tileFacesImage, x, y + 6, col * 16, row * 22, 16, 22);
			break;
		case 1:
			if (faceValue == 8388608) {
				break;
			}
			renderer.drawSprite(hiddenTileImage, x, y);
			break;
		case 2:
			if (faceValue == 8388608) {
				break;
			}
			if (faceValue == -1) {
				renderer.drawSprite(discardImage, x, y);
				break;
			}
			renderer.drawSprite(placedTileImage, x, y);
			switch (marker) {
			case 1:
				fillRect(x + 1, y + 1, 14, 22, Color.rgb(170, 170, 170));
				break;
			case 2:
				fillRect(x + 1, y + 1, 14, 22, Color.rgb(255, 136, 136));
				break;
			}
			renderer.drawImage(tileFacesImage, x, y + 1, col * 16, row * 22, 16, 22);
			break;
		case 3:
			if (faceValue == 8388608) {
				break;
			}
			renderer.drawSprite(placedTileImage, x, y);
			// Flip mode 3 applies only to this face. It is reset to 0 so later drawing is
			// unaffected.
			renderer.setFlipMode(3);
			renderer.drawImage(tileFacesImage, x - 1, y + 1, col * 16, row * 22, 16, 22);
			renderer.setFlipMode(0);
			break;
		default:
			break;
		}
	}

	/**
	 * y is the top of the first line; the first baseline is one font height minus the descent
	 * below it. Later lines step a fixed 14 px whatever the font size.
	 */
	private void drawText(String value, int x, int y) {
		y += renderer.getFontSize() - renderer.getDescent();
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

	private void takeTile(int count) {
		int discarded = 0;
		for (int index = 0; index < 34; index++) {
			if (wallTiles[index] != 8388608) {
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
	 * Checks run in priority order: canRon blocks everything, and waitingForInput allows everything
	 * before the button, log and area tests.
	 */
	private boolean canPlaceAt(int x, int y) {
		if (canRon) {
			return false;
		}
		if (waitingForInput) {
			return true;
		}
		if ((dialogButtons > 0) && (dialogState == this.screenState))
			return false;
		if ((buttonCount > 0) && (logSelected == this.screenState))
			return false;
		if ((this.screenState == -10399) || (this.screenState == 0)) {
			if (this.noticeVisible) {
				if (isInRect(this.areaX, this.areaX + this.areaWidth, this.areaY, this.areaY + this.areaHeight, x, y))
					return false;
			}
		}
		if (this.messageBoxShown) {
			if (isInRect(this.areaX, this.areaX + this.areaWidth, this.areaY, this.areaY + this.areaHeight, x, y))
				return false;
		}
		// A tapped tile of the grid or of the hand gets the cursor, so the tap selects it.
		if (this.screenState == 102 && pickTileAt(x, y) || this.screenState == 103 && hitTestTile(x, y)) {
			this.handSelecting = this.selectedFromHand;
			if (this.selectedFromHand) {
				this.handCursor = this.selectedTile;
			} else {
				this.cursorX = this.selectedTile;
				this.cursorY = this.claimY;
			}
		}
		return true;
	}

	private void handleTitleKey(int keyCode) {
		switch (keyCode) {
		case 2:
			captionCursor = (captionCursor <= 0 ? captions.length : captionCursor) - 1;
			return;
		case 3:
			captionCursor = (captionCursor < captions.length - 1) ? captionCursor + 1 : 0;
			return;
		case 7:
			screenState = returnState;
			return;
		case 1:
			switch (captionCursor) {
			case 0:
				showWaits();
				return;
			case 1:
				returnState = 103;
				saveAndContinue();
				return;
			case 2:
				titleCursor = 1;
				allowSpecial = true;
				saveData();
				screenState = 0;
				return;
			case 3:
				allowSpecial = true;
				saveData();
				endGame();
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
		// Stored slots are offset by 7. buttonCount must be below the length of the button arrays.
		slot += 7;
		this.buttonXs[buttonCount] = x;
		this.buttonYs[buttonCount] = y;
		this.buttonLabels[buttonCount] = title;
		this.buttonRightLabels[buttonCount] = time;
		this.buttonWidths[buttonCount] = width;
		this.buttonLabelHeights[buttonCount] = drawer.getFontSize();
		this.buttonHeights[buttonCount] = height;
		this.buttonIds[buttonCount++] = slot;
		setClaimLit(slot, findAltHitIndex(touchX[0], touchY[0], false) == slot);
	}

	private void drawFrontRows(int x, int y) {
		for (int row = 0; row < 3; row++) {
			int cx = x;
			for (int col = 0; col < 12; col++) {
				drawTile(tileGrid[row][col], cx, y, 0, 0);
				cx += 16;
			}
			y += 32;
		}
	}

	private void drawShadowText(String value, int x, int y, int color) {
		renderer.setColor(color);
		drawText(value, x, y);
	}

	/**
	 * tile & 0xF is the number and tile & 0xF0 the suit. In phase 2 only tiles of targetSuit, or
	 * tiles with 0xF00 bits set, are considered. In phase 3 only numbers 1 and 7 are considered.
	 */
	private boolean findKanchan() {
		for (int i = 0; i < 34; i++) {
			int tile = wallTiles[i];
			if (tile == 8388608) {
				continue;
			}
			if (phase == 2) {
				if (((tile & 0xF0) != targetSuit) && ((tile & 0xF00) == 0)) {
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
				while (wallTiles[i] == wallTiles[i + 1]) {
					i++;
				}
			} else if (1 <= number && number <= 7) {
				tile += 2;
				int idx = findTileIndex(tile, i);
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
	private int nextOrientation(int suit) {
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


    // 麻雀ゲームの描画・操作入力を管理するViewクラスの一部
    // 牌の値 8388608 は「空き」を表す

	// 牌の並べ替え画面でのキー操作
	private void handleSelectKey(int key) {
		if (key != 9) {
			if (key != 18) {
				if (key != 19) {
					int lastColumn = 11;
					int lastRow = 2;
					int column;
					int handIndex;
					int count;
					switch (key) {
						case 1:
							{
								// While the hand row is selected, confirm returns the tile under
								// handCursor to the first empty cell whose original tile equals
								// it. One tile moves per press.
								if (handSelecting) {
									// 手元の牌を、元の位置が空いている盤面に戻す
									for (int row = 0; row < 3; row++) {
										for (int col = 0; col < 12; col++) {
											int[] gridRow = tileGrid[row];
											if (gridRow[col] == 8388608) {
												int origin = dealtGrid[row][col];
												int[] hand = playerHand;
												int cursor = this.handCursor;
												int tile = hand[cursor];
												if (origin == tile) {
													gridRow[col] = tile;
													hand[cursor] = 8388608;
													sortTiles(hand);
													// Emptying the hand leaves hand selection.
													if (--handCount <= 0) {
														handSelecting = false;
														return;
													}
													int[] sorted = playerHand;
													int current = this.handCursor;
													// If the slot under the cursor is empty after
													// sorting, the cursor steps back one so it stays on
													// a tile.
													if (sorted[current] == 8388608) {
														this.handCursor = current - 1;
													}
													return;
												}
											}
										}
									}
									return;
								}
								int taken = handCount;
								// The hand holds at most 13 tiles; further picks are ignored, as
								// are empty cells.
								if (taken >= 13) {
									return;
								}
								int[] gridRow = tileGrid[this.cursorY];
								int col = this.cursorX;
								int tile = gridRow[col];
								if (tile == 8388608) {
									return;
								}
								int[] hand = playerHand;
								hand[taken] = tile;
								gridRow[col] = 8388608;
								sortTiles(hand);
								handCount++;
								int currentX = this.cursorX;
								// After a pick the cursor moves right but stops at column 11
								// rather than wrapping.
								if (currentX < 11) {
									this.cursorX = currentX + 1;
								}
								return;
							}
						case 2:
							{
								if (handSelecting) {
									handSelecting = false;
									this.cursorY = 2;
									// Leaving the hand puts the grid cursor one left of
									// handCursor, never below 0.
									column = this.handCursor - 1;
									this.cursorX = column;
									if (column > 0) {
										this.cursorX = column;
										return;
									}
									column = 0;
									this.cursorX = column;
									return;
								}
								int row = this.cursorY;
								// Up from the top row enters the hand if it holds tiles.
								// handCursor becomes cursorX + 1, capped at handCount - 1 by the
								// assignment after the switch. Otherwise the row wraps from 0 to
								// 2.
								if (row <= 0) {
									count = handCount;
									if (count > 0) {
										handSelecting = true;
										handIndex = this.cursorX + 1;
										this.handCursor = handIndex;
										if (handIndex < count - 1) {
											break;
										}
										handIndex = count - 1;
										break;
									}
								}
								this.cursorY = row > 0 ? row - 1 : lastRow;
								return;
							}
						case 3:
							{
								if (handSelecting) {
									handSelecting = false;
									this.cursorY = 0;
									column = this.handCursor - 1;
									this.cursorX = column;
									if (column > 0) {
										this.cursorX = column;
										return;
									}
									column = 0;
									this.cursorX = column;
									return;
								}
								int row = this.cursorY;
								// Mirrors up: from row 2 it enters the hand, or the row wraps from
								// 2 to 0.
								if (row >= 2) {
									count = handCount;
									if (count > 0) {
										handSelecting = true;
										handIndex = this.cursorX + 1;
										this.handCursor = handIndex;
										if (handIndex < count - 1) {
											break;
										}
										handIndex = count - 1;
										break;
									}
								}
								this.cursorY = row >= 2 ? 0 : 1 + row;
								return;
							}
						case 4:
							{
								if (handSelecting) {
									int cursor = this.handCursor;
									// Left in the hand wraps from 0 to handCount - 1.
									handIndex = (cursor <= 0 ? handCount : cursor) - 1;
									break;
								}
								int currentX = this.cursorX;
								this.cursorX = currentX > 0 ? currentX - 1 : lastColumn;
								return;
							}
						case 5:
							{
								if (handSelecting) {
									int cursor = this.handCursor;
									this.handCursor = cursor >= handCount - 1 ? 0 : 1 + cursor;
									return;
								}
								int currentX = this.cursorX;
								if (currentX >= 11) {
									column = 0;
									this.cursorX = column;
									return;
								}
								column = 1 + currentX;
								this.cursorX = column;
								return;
							}
						case 6:
							// The hand is judged only once 13 tiles are taken. answerYes needs both
							// at least 8000 points and at least 4 han.
							if (handCount >= 13) {
								int[] dora = doraIndicators;
								int roundWind = getRoundWind();
								int playerWind = getSeatWind(0);
								boolean win = true;
								setHandState(false, false, 3, false, false, false, false, 14, dora, roundWind, playerWind, -1);
								slot10Dirty = findDiscards(playerHand, 13);
								for (int n = 0; n < candidateCount; n++) {}
								answerYes = minScore < 8000 || minYakuCount < 4 ? false : win;
								screenState = 105;
								return;
							}
							return;
						case 7:
							returnState = screenState;
							screenState = 110;
							return;
						default:
							return;
					}
					this.handCursor = handIndex;
				} else {
					returnState = 102;
					saveAndContinue();
				}
			} else {
				resetBoard();
			}
		} else {
			returnState = 102;
			showWaits();
		}
	}

	// 表示するメッセージを登録する
	private void addTextButton(int x, int y, int width, int height, int seat, String text) {
		// The stored speaker id is seat + 7. The message goes in slot buttonCount, which all button
		// arrays share and which is not bounds checked.
		int speaker = seat + 7;
		int index = this.buttonCount;
		buttonXs[index] = x;
		buttonYs[index] = y;
		buttonLabels[index] = text;
		buttonRightLabels[index] = null;
		buttonWidths[index] = width;
		// The font size is captured at the time of the call.
		buttonLabelHeights[index] = drawer.getFontSize();
		int current = this.buttonCount;
		buttonHeights[current] = height;
		buttonIds[current] = speaker;
		this.buttonCount = current + 1;
		setClaimLit(speaker, findAltHitIndex(touchX[0], touchY[0], false) == speaker);
	}

	private void setupSurface(int width, int height) {
		Log.i("MyTrace", "createSurface is called!");
		Log.i("MyTrace",
				"width = " + width + " height = " + height + " Majan17.isAlwaysAd = " + Majan17.isAlwaysAd + " Majan17.isAdNoVisible = "
				+ Majan17.isAdNoVisible);
		topMargin = 0;
		bottomMargin = 128;
		leftPanelWidth = 100;
		rightStripWidth = 60;
		String model = Build.MODEL;
		if (model.indexOf("Kindle Fire") >= 0) {
			width = (int) screenWidth;
			height = (int) screenHeight;
		}
		boolean isPortrait = !this.landscapeMode;
		// 指定の向きに合わせて幅と高さを入れ替える
		if (isPortrait && width > height || !isPortrait && width < height) {
			int swap = height;
			height = width;
			width = swap;
		}
		int y;
		float newScale;
		int x;
		int totalHeight;
		// The portrait layout (portraitLayout) also shows in a landscape view, fitted by height.
		if (this.portraitLayout) {
			// Height to width ratio in percent; 1080x2160 gives 200.
			int ratio = height * 100 / width;
			int adHeight;
			// Ad space is reserved only while ads are shown and bit 0x10 of flags is clear.
			// Screens past ratio 178 get extra room: height 2160 at ratio 200 adds 22*2160/320 =
			// 148 pixels.
			if (Majan17.isAlwaysAd && (flags & 0x10) == 0 && !Majan17.isAdNoVisible) {
				adHeight = Majan17.adHeight + height / 100;
				if (ratio >= 178) {
					adHeight += (ratio - 178) * height / 320;
				}
				height -= adHeight;
				y = 0 + adHeight;
			} else {
				y = 0;
				adHeight = 0;
			}
			// The portrait logical screen is 240x368. A surface 1080 wide needs 1656 rows and gets
			// scale 4.5.
			int fitHeight = width * 368 / 240;
			if (fitHeight <= height) {
				newScale = width / 240.0F;
				int noAd = (flags & 0x10) == 0 && !Majan17.isAdNoVisible ? 0 : 1;
				// With no ad on a tall screen, half the spare height goes above the board so it
				// sits centered.
				if (height * 100 / width >= 168 && noAd != 0) {
					adHeight = (height - fitHeight) / 2;
					height -= adHeight;
					y += adHeight;
				}
				x = 0;
			} else {
				// If the surface is too short for full width, it scales by height and centers
				// across. Height 1472 gives width 960.
				int fitWidth = height * 240 / 368;
				x = (width - fitWidth) / 2;
				newScale = fitWidth / 240.0F;
			}
			totalHeight = height + adHeight;
			int margin;
			if (touchLayout) {
				topMargin = 86;
				margin = 42;
				bottomMargin = margin;
			} else if (singleRowLayout) {
				margin = 64;
				topMargin = 64;
				bottomMargin = margin;
			}
			Log.i("MyTrace", "y = " + y + " adheight = " + adHeight + " height = " + totalHeight);
			boardOffsetX = 0;
			boardOffsetY = topMargin;
			boardWidth = 240;
		} else {
			if (model.indexOf("Kindle Fire") >= 0) {
				height -= 20;
			}
			// The landscape logical screen is 400x240. Height 1080 needs 1800 columns, so a
			// surface 1920 wide gets x = 60 and scale 4.5.
			int fitWidth = height * 400 / 240;
			int offsetY;
			if (fitWidth <= width) {
				x = (width - fitWidth) / 2;
				newScale = height / 240.0F;
				offsetY = 0;
			} else {
				int fitHeight = width * 240 / 400;
				offsetY = (height - fitHeight) / 2;
				newScale = fitHeight / 240.0F;
				x = 0;
			}
			y = offsetY + 0;
			totalHeight = height + 0;
			boardOffsetX = 100;
			boardOffsetY = 0;
			boardWidth = 400;
		}
		Log.i("MyTrace", "Majan17.adWidth = " + Majan17.adWidth + " Majan17.adHeight = " + Majan17.adHeight);
		Log.i("MyTrace", "x = " + x + " y = " + y + " width = " + width + " height = " + totalHeight);
		originX = x;
		originY = y;
		screenScale = newScale;
		screenWidth = width;
		screenHeight = totalHeight;
		// The old image and graphics are dropped before new ones are built at the new size.
		screenImage = null;
		renderer = null;
		drawer = null;
		(screenImage = Sprite.create(width, totalHeight)).bitmap.eraseColor(-16777216);
		Painter created = new Painter(screenImage, surfaceHolder, activity);
		drawer = created;
		renderer = created;
		created.setViewport(originX, originY, boardOffsetX, boardOffsetY, screenScale);
		Log.i("MyTrace", "andOrigX = " + originX + " andOrigY = " + originY + " andScreenX = " + boardOffsetX + " andScreenY = " + boardOffsetY);
		// Set last, after graphics and drawer exist, so a thread that reads this volatile flag
		// sees the new objects in place.
		surfaceReady = true;
	}

	// 3段の牌を右から左へ描画する
	private void drawBackRows(int x, int y) {
		for (int row = 0; row < 3; row++) {
			int tileX = x;
			for (int col = 0; col < 12; col++) {
				// x is the right edge: each tile is drawn 16 to the left, and rows step up by 17.
				drawTile(cpuGrid[row][col], tileX - 16, y, 1, 0);
				tileX -= 16;
			}
			y -= 17;
		}
	}

	private void drawLabel(String text, int x, int y, int color, int backColor) {
		renderer.setColor(backColor);
		renderer.fillRect(x, y, textWidth(text), renderer.getFontSize());
		renderer.setColor(color);
		drawText(text, x, y);
	}

	// 国士無双の13種がそろっていれば取り除く
	private boolean tryKokushi() {
		int found;
		if (countTile(17) > 0) {
			found = 1;
		} else {
			found = 0;
		}
		if (countTile(25) > 0) {
			found++;
		}
		if (countTile(33) > 0) {
			found++;
		}
		if (countTile(41) > 0) {
			found++;
		}
		if (countTile(49) > 0) {
			found++;
		}
		if (countTile(57) > 0) {
			found++;
		}
		if (countTile(778) > 0) {
			found++;
		}
		if (countTile(1035) > 0) {
			found++;
		}
		if (countTile(1292) > 0) {
			found++;
		}
		if (countTile(1549) > 0) {
			found++;
		}
		if (countTile(1806) > 0) {
			found++;
		}
		if (countTile(2063) > 0) {
			found++;
		}
		if (countTile(2304) > 0) {
			found++;
		}
		// Accepts 12 or 13 distinct kinds; one tile of each kind found is removed.
		if (found != 12 && found != 13) {
			return false;
		}
		removeTile(17);
		removeTile(25);
		removeTile(33);
		removeTile(41);
		removeTile(49);
		removeTile(57);
		removeTile(778);
		removeTile(1035);
		removeTile(1292);
		removeTile(1549);
		removeTile(1806);
		removeTile(2063);
		removeTile(2304);
		// With one kind missing, decideStrategy runs under phase 3, and phase is then left at 6.
		if (found == 12) {
			phase = 3;
			decideStrategy();
			phase = 6;
		}
		return true;
	}

	// 数値を空白で右寄せする
	private String padSpaces(int value, int width) {
		String text = "" + value;
		// A width at or below the text length returns it unchanged; padSpaces(42, 5) gives "   42".
		int remaining = width - text.length();
		while (true) {
			int next = remaining - 1;
			if (remaining <= 0) {
				return text;
			}
			text = " " + text;
			remaining = next;
		}
	}

	private boolean isSequenceNext(int tile, int other) {
		if ((tile & 0xf0) != (other & 0xf0)) {
			return false;
		}
		if ((0x20000 & tile) == 0) {
			return false;
		}
		// The low four bits hold the number, and groups are compared by bits 0xf0; tile must carry
		// bit 0x20000. Returns true for the next number, for 1 then 3, or for 7 with 7.
		int number = tile & 0xf;
		int otherNumber = other & 0xf;
		if (number + 1 == otherNumber) {
			return true;
		}
		if (number == 1 && number + 2 == otherNumber) {
			return true;
		}
		return number == 7 && number == otherNumber;
	}

	// 打牌画面でのキー操作
	private void handleDiscardKey(int key) {
		if (key == 1) {
			stopTimer(0);
		}
		if (key != 1) {
			if (key != 2) {
				if (key != 3) {
					if (key != 4) {
						if (key != 5) {
							if (key != 7) {
								if (key != 9) {
									if (key == 19) {
										returnState = 103;
										saveAndContinue();
									}
								} else {
									returnState = 103;
									showWaits();
								}
							} else {
								returnState = screenState;
								screenState = 111;
							}
						} else {
							int column;
							// Horizontal moves skip empty cells. The loop only ends if the row
							// holds at least one tile.
							do {
								column = this.cursorX;
								if (column >= 11) {
									column = 0;
								} else {
									column++;
								}
								this.cursorX = column;
							} while (tileGrid[this.cursorY][column] == 8388608);
						}
					} else {
						int column;
						do {
							column = this.cursorX;
							if (column <= 0) {
								column = 11;
							} else {
								column--;
							}
							this.cursorX = column;
						} while (tileGrid[this.cursorY][column] == 8388608);
					}
				} else {
					int row;
					// Vertical moves wrap between rows 0 and 1 only and skip empty cells. The
					// column must hold a tile or the loop never ends.
					do {
						row = this.cursorY;
						if (row >= 1) {
							row = 0;
						} else {
							row++;
						}
						this.cursorY = row;
					} while (tileGrid[row][this.cursorX] == 8388608);
				}
			} else {
				int row;
				do {
					row = this.cursorY;
					if (row <= 0) {
						row = 1;
					} else {
						row--;
					}
					this.cursorY = row;
				} while (tileGrid[row][this.cursorX] == 8388608);
			}
		} else {
			int[] gridRow = tileGrid[this.cursorY];
			int column = this.cursorX;
			int tile = gridRow[column];
			if (tile != 8388608) {
				// A discard appends to discards and takes one from tilesLeft.
				int index = playerDiscardCount;
				playerDiscards[index] = tile;
				gridRow[column] = 8388608;
				playerDiscardCount = index + 1;
				tilesLeft--;
				// The board is drawn with the discard before shuffleWall rearranges the grid.
				drawBoard();
				drawDiscards();
				flushAndSleep(100);
				shuffleWall(tileGrid, true);
				int row = this.cursorY;
				int[] currentRow = tileGrid[row];
				int currentX = this.cursorX;
				int headTile = currentRow[currentX];
				if (currentX < 11) {
					this.cursorX = currentX + 1;
				} else if (row == 0 && headTile == 8388608) {
					this.cursorY = row + 1;
				}
				// The round ends with state 107 when the discard wins nothing and tilesLeft has
				// reached zero.
				if (!checkCpuRon(tile) && (tilesLeft <= 0 || !isAvailable() && tilesLeft <= 0)) {
					setSoftKeyLabels("", "");
					screenState = 107;
				}
			}
		}
		if (key == 1) {
			stopTimer(0);
			startTimer(0);
			refreshDisplay();
		}
	}

	private int defaultValue() {
		return 1;
	}

	// 通知中なら中央にポップアップを描画する
	private void drawPopup() {
		if (messageUntil != 0L) {
			int fontSize = drawer.getFontSize();
			drawer.setFontSize(12);
			String text = getScreenModeLabel(showModeMessage);
			// Adds 18 px of padding on each side, centered on the 240-wide screen. Text 60 wide
			// gives a box 96 wide at x 72.
			int boxWidth = textWidth(text) + 36;
			int boxX = (240 - boxWidth) / 2;
			fillRect(boxX, 108, boxWidth, 24, Color.rgb(51, 51, 51));
			drawRectOutline(boxX, 108, boxWidth, 24, Color.rgb(255, 255, 0));
			drawText(text, boxX + 18, 114, Color.rgb(255, 255, 255));
			// Restores the caller's font size.
			drawer.setFontSize(fontSize);
		}
	}

	// 3段の牌を左から右へ描画する
	private void drawScoreBox(int x, int y) {
		for (int row = 0; row < 3; row++) {
			int tileX = x;
			for (int col = 0; col < 12; col++) {
				// Tiles are 16 apart and rows 17 apart, going right and down from x, y.
				drawTile(cpuGrid[row][col], tileX, y, 1, 0);
				tileX += 16;
			}
			y += 17;
		}
	}

	private void drawCenteredText(String text, int y) {
		drawText(text, (240 - textWidth(text)) / 2, y);
	}

	// 同じ牌3枚を探して刻子として取り出す
	private boolean findMeld() {
		int third = -1;
		outer: for (int index = 0; index < 34; index++) {
			int tile = this.wallTiles[index];
			if (tile != 8388608) {
				int mode = phase;
				// Mode 2 keeps only tiles of targetSuit or tiles with bits in 0xf00. Mode 3 keeps
				// only tiles that isTerminalOrHonor accepts.
				if ((mode != 2 || (tile & 0xf0) == targetSuit || (tile & 0xf00) != 0) && (mode != 3 || isTerminalOrHonor(tile))) {
					// With chance aggression*2/3, the whole run of equal tiles is passed over. This
					// relies on equal tiles sitting next to each other in wallTiles.
					if (rollChance(aggression * 2 / 3)) {
						// 同じ牌の並びを読み飛ばす
						while (true) {
							int[] tiles = this.wallTiles;
							int next = index + 1;
							if (tiles[index] != tiles[next]) {
								continue outer;
							}
							index = next;
						}
					}
					// The second copy is searched after index and the third after the second, so
					// all three are different slots.
					int second = findTileIndex(this.wallTiles[index], index);
					if (second != -1) {
						third = findTileIndex(this.wallTiles[index], second);
					}
					if (second != -1 && third != -1) {
						moveTileToDiscard(index);
						moveTileToDiscard(second);
						moveTileToDiscard(third);
						return true;
					}
				}
			}
		}
		return false;
	}

	// 数値を0で右寄せする
	private String padZeros(int value, int width) {
		String text = "" + value;
		// padZeros(7, 3) gives "007".
		int remaining = width - text.length();
		while (true) {
			int next = remaining - 1;
			if (remaining <= 0) {
				return text;
			}
			text = "0" + text;
			remaining = next;
		}
	}

	private boolean[] getMenuEnabled() {
		boolean[] enabled = new boolean[6];
		for (int index = 0; index < 6; index++) {
			boolean value = true;
			enabled[index] = true;
			if (index == 1) {
				// Item 1 needs bigBetAvailable[0] and no big bet declared (bigBetSeat -1). Item 2 needs 13
				// tiles in the hand.
				enabled[index] = bigBetAvailable[0] && bigBetSeat == -1;
			}
			if (index == 2) {
				if (handCount < 13) {
					value = false;
				}
				enabled[index] = value;
			}
		}
		return enabled;
	}

	private void handleConfirmKey(int key) {
		int none = 0;
		if (key != 1) {
			if (key == 2 || key == 3) {
				// Up and down toggle ronChoice between 3 and 0.
				ronChoice = ronChoice != 3 ? 3 : none;
			}
		} else {
			int nextState;
			if (ronChoice == 3) {
				int[] hand = playerHand;
				// Slot 13 is hidden while the action and result are drawn, then restored before
				// state 108.
				int saved = hand[13];
				hand[13] = 8388608;
				drawBoard();
				drawHand(true);
				drawMenuIcon(3);
				flushAndSleep(500);
				flushPendingRedraw();
				drawBoard();
				drawHand(true);
				drawSeatIndicator();
				flushPendingRedraw();
				playerHand[13] = saved;
				nextState = 108;
			} else {
				// Declining clears slot 13. The notice shows only once, tracked by
				// furitenFlags[0].
				playerHand[13] = 8388608;
				if (tilesLeft <= 0) {
					nextState = 107;
				} else {
					if (!furitenFlags[0]) {
						drawBoard();
						drawTextLine("\u632f\u8074\u72b6\u614b\u306b\u306a\u308a\u307e\u3057\u305f\u2026");
						flushAndSleep(1500);
						furitenFlags[0] = true;
					}
					nextState = 103;
				}
			}
			screenState = nextState;
		}
	}

	private void openCalibration() {
		activity.setActive(false);
		adjustCount = 0;
		// savedScreenState keeps the state to return to while screenState holds -10340.
		savedScreenState = screenState;
		adjusting = false;
		screenState = -10340;
		redrawRequested = true;
	}

	private void ignore(int key) {}

	// 縁取り付きで文字を描画する

	private void drawDoraRow(int x, int y) {
		for (int slot = 0; slot < 7; slot++) {
			if (slot > 2) {
				// Slots 0-2 draw nothing. Slot 4 shows doraIndicators[0], slot 5 shows
				// doraIndicators[1] only in state 108, and slots 3 and 6 pass -1.
				drawTile(slot == 4 ? doraIndicators[slot - 4] : slot == 5 && screenState == 108 ? doraIndicators[slot - 4] : -1, x, y, 2, 0);
			}
			x += 16;
		}
	}

	private void drawCenteredColorText(String text, int y, int color) {
		drawShadowText(text, (240 - textWidth(text)) / 2, y, color);
	}

	// 1か8の牌と次の数の牌の組を探して取り出す
	private boolean findSequence() {
		outer: for (int index = 0; index < 34; index++) {
			int tile = this.wallTiles[index];
			if (tile != 8388608) {
				int number = tile & 0xf;
				if ((number == 1 || number == 8) && (phase != 2 || (tile & 0xf0) == targetSuit || (tile & 0xf00) != 0)) {
					if (rollChance(aggression / 2)) {
						// 同じ牌の並びを読み飛ばす
						while (true) {
							int[] tiles = this.wallTiles;
							int next = index + 1;
							if (tiles[index] != tiles[next]) {
								continue outer;
							}
							index = next;
						}
					}
					// The partner is tile + 1, searched after index.
					int partner = findTileIndex(this.wallTiles[index] + 1, index);
					if (partner != -1) {
						moveTileToDiscard(index);
						moveTileToDiscard(partner);
						return true;
					}
				}
			}
		}
		return false;
	}

	private String getOrientationLabel(int orientation) {
		if (orientation != 1) {
			if (orientation != 2) {
				if (orientation != 6) {
					return "\u753b\u9762\n\u56de\u8ee2";
				}
				return " \u5411\u304d\n(\u81ea\u52d5)";
			}
			return "\u5411\u304d\n(\u7e26)";
		}
		return "\u5411\u304d\n(\u6a2a)";
	}

	// 最初の5枚の捨て牌に含まれるか
	private boolean containsTile(int tile) {
		// Only the first five discards are checked.
		for (int index = 0; index < 5; index++) {
			if (playerDiscards[index] == tile) {
				return true;
			}
		}
		return false;
	}

    /**
     * メインゲームビュー
     */
  // ----------------------------------------------------------------
  // フィールド
  // ----------------------------------------------------------------
  // 設定するボタンの個数

  /** もう一度行うかの選択結果を処理する */
  private void onRetryChoice(int choice)
  {
    // Only choice 1 restarts; any other value just clears busy.
    if (choice != 1)
    {
      busy = false;
    }
    else
    {
      if (bigBetSeat != -1)
      {
        bigBetAvailable[bigBetSeat] = true;
      }// if
      lockRenderer();
      drawBoard();
      flushPendingRedraw();
      waitForConfirm();
      lockRenderer();
      drawTextLine("もう一度" + kyokuName() + "を行います。");
      flushPendingRedraw();
      waitForConfirm();
      resetGame();
      initRound();
    }// else
  }

  private void startNewGame()
  {
    setSoftKeyLabels("", "");
    // 乱数を新しい種で作り直す
    long seed = random.nextLong();
    // The new generator is seeded from the old one, so a fixed starting seed still yields a
    // repeatable sequence.
    random = new Random(seed);
    for (int i = 0; i < 2; i++)
    {
      bankPoints[i] = 25000;
      bigBetAvailable[i] = true;
    }// for
    for (int i = 0; i < 5; i++)
    {
      handStats[i] = 0;
    }// for
    initPlayers();
    gameLevel = selectedMode;
    dealPos = 0;
    initRound();
  }

  /** はい/いいえボタンを文字幅に合わせて設定する */
  private void addChoiceButton(int x, int y, int choice)
  {
    // type:0=はい, 1=いいえ
    String label = (choice == 0) ? "はい" : "いいえ";
    buttonXs[buttonCount] = x - 4;
    buttonYs[buttonCount] = y - 4;
    buttonLabels[buttonCount] = label;
    buttonRightLabels[buttonCount] = null;
    // The hit area is padded 4 px on each side beyond the label; buttonCount must stay below the
    // arrays' length.
    buttonWidths[buttonCount] = drawer.stringWidth(label) + 8 + percentOf(8);
    buttonLabelHeights[buttonCount] = drawer.getFontSize();
    buttonHeights[buttonCount] = buttonLabelHeights[buttonCount] + 4 + percentOf(4);
    buttonIds[buttonCount] = choice;
    // 選択中のボタンを強調表示
    if ((answerYes && choice == 0) || (!answerYes && choice == 1))
    {
      drawRectOutline(x - 5, y - 5, buttonWidths[buttonCount] + 1, buttonHeights[buttonCount] + 1, Color.rgb(255, 255, 0));
      drawRectOutline(x - 6, y - 6, buttonWidths[buttonCount] + 3, buttonHeights[buttonCount] + 3, Color.rgb(255, 255, 0));
    }// if
    buttonCount++;
    // The choice is lit only when the touch point hits this button's own index.
    setClaimLit(choice, findAltHitIndex(touchX[0], touchY[0], false) == choice);
  }

  void  drawTextCentered( String ar, int b, int d, int e )
  {
    int arWidth = maxTextWidth( ar );
    // Centering assumes a 240-pixel-wide screen.
    drawOutlinedText( ar, ( 240 - arWidth ) / 2, b, d, e );
  }// j()

  void  drawDoraTiles( int b, int d )
  {
    int i, h;
    for ( h = b, i = 0; i < 17; i++ )
    {
      drawTile( playerDiscards[ i ], h, d, 2, 0 );
      h += 16;
      // 13 tiles per row; tiles 13 to 16 wrap 24 px down to a second row.
      if ( i == 12 )
      {
        d += 24;
        h = b;
      }// if
    }// for i
  }// j2()

  void  drawBoxedText( String ar, int b, int d, int e )
  {
    drawTextWithColor( ar, ( 240 - e ) / 2, b, d, e );
  }// j2()

  private void dealInitialHand()
  {
    findMeld();
    findMeld();
    tryPairMeld();
    tryPairMeld();
    int idx;
    // Keeps drawing random indices until 13 tiles have moved, so wallTiles must still hold enough
    // non-empty entries for that count.
    for(;;) {
      idx=randomInt(34);
      if(wallTiles[idx]==8*1024*1024) continue;
      moveTileToDiscard(idx);
      if(discardCount>=13) break;
    }
  }

  private int getSeatWind(int seat)
  {
    return dealerSeat==seat?778:1035;
  }

  private boolean isRankingValid(int i)
  {
    // && binds tighter than ||, so a negative configTimes counts as valid on its own; otherwise
    // the expiry must be in the future and within rewardHours hours.
    return configTimes[i]-System.currentTimeMillis()>=0 && configTimes[i]-System.currentTimeMillis()<rewardHours[i]*3600000L && System.currentTimeMillis()!=0 || configTimes[i]<0;
  }

  private void handleKeyPress(int key)
  {
    switch(key){
      case 1:
        if(answerYes) {
          bigBetAvailable[0]=false;
          // Records which seat was deactivated so a later retry can set bigBetAvailable back for it.
          bigBetSeat=0;
          lockRenderer();
          drawTextLine("大勝負に出ました！");
          flushAndSleep(1500);
        }
        break;
      case 7:
        break;
      case 4:
      case 5:
        // Keys 4 and 5 toggle the highlighted choice (true = はい) and return without moving to
        // state 102, unlike keys 1 and 7.
        answerYes^=true;
        return;
      default:
        busy=false;
        return;
    }
    screenState=102;
  }

  /**
   * 局を初期化して配牌する
   */
  private void initRound()
  {
    stopTimer(0);
    // An interstitial may come before a deal: every other round, at most every 10 minutes.
    showAdIfDue();
    // Each seat's 34 tiles fill a 3 by 12 grid (36 cells), so the last two cells of row 2 keep the
    // 8*1024*1024 empty marker that every tile loop skips.
    int[] CPU_TILES = new int[34];
    int[] OPP_TILES = new int[34];

    // 牌の情報をクリアする
    for ( int a = 0; a < 3; a++ )
    {
      for ( int b = 0; b < 12; b++ )
      {
        tileGrid[ a ][ b ] = 8*1024*1024;
        cpuGrid[ a ][ b ] = 8*1024*1024;
      }// for b
    }// for a

    for (int j = 0; j < 34; j++)
    {
      drawnCounts[j] = 0;
    }// for
    for ( int a = 0; a < 6; a++ )
    {
      doraIndicators[ a ] = 8*1024*1024;
    }// for a

    for (int i = 0; i < 17; i++ )
    {
      playerDiscards[ i ] = 8*1024*1024;
      cpuDiscards[ i ] = 8*1024*1024;
    }// for

    for (int i = 0; i < 14; i++ )
    {
      playerHand[ i ] = 8*1024*1024;
      cpuHand[ i ] = 8*1024*1024;
    }// for

    for (int i = 0; i < 34; i++)
    {
      CPU_TILES[ i ] = drawRandomTile();
      OPP_TILES[ i ] = drawRandomTile();
    }// for

    doraIndicatorCount = 2;
    doraIndicators[0] = drawRandomTile();
    doraIndicators[1] = drawRandomTile();
    tilesLeft = 34;

    // -1 means no seat was set aside; onRetryChoice only reactivates a seat when this holds a real
    // index.
    bigBetSeat = -1;
    // 牌を4枚ずつ並べながら描画する
    for (int a = 0, i = 0; a < 3; a++ )
    {
      for (int b = 0; b < 12; b++, i++ )
      {
        if ( i < 34 )
        {
          tileGrid[ a ][ b ] = CPU_TILES[ i ];
          cpuGrid[ a ][ b ] = OPP_TILES[ i ];
        }// if
        // The hand is redrawn every 4 placed tiles (i = 3, 7, 11 …), so dealing plays out four at
        // a time; the call after the loop draws the final partial group.
        if ((i+1)%4==0){
          lockRenderer(); drawHandSetup(); flushAndSleep(120);
        }
      }// for j
    }// for i
    lockRenderer(); drawHandSetup(); flushAndSleep(120);
    // The grid is shown unsorted first and refilled in sorted order after the pause, so sorting
    // has to stay after the dealing animation.
    bubbleSort( CPU_TILES, 34 );
    bubbleSort( OPP_TILES, 34 );

    // 並べ替えた牌を設定
    for ( int a = 0, i = 0; a < 3; a++ )
    {
      for ( int b = 0; b < 12; b++, i++ )
      {
        if ( i < 34 )
        {
          tileGrid[ a ][ b ] = dealtGrid[ a ][ b ] = CPU_TILES[ i ];
          cpuGrid[ a ][ b ] = OPP_TILES[ i ];
        }// if
        else
        {
          dealtGrid[ a ][ b ] = tileGrid[ a ][ b ] = 8*1024*1024;
          cpuGrid[ a ][ b ] = 8*1024*1024;
        }// else
      }// for b
    }// for a
    sleepAndRefresh(300);
    lockRenderer(); drawHandSetup(); flushAndSleep(300);

    handCount = 0;

    // The dealer alternates with the parity of dealPos; when seat 1 deals, the opponent takes its
    // turn before the player is prompted.
    dealerSeat = ( dealPos % 2 );
    cursorX = 0;
    cursorY = 0;
    handCursor = 0;

    handSelecting = false;
    cpuBigBet = false;

    playerDiscardCount = 0;

    discardIndex = 0;

    cursorColumn = 0;
    captionCursor = 0;
    furitenFlags[ 0 ] = false;
    furitenFlags[ 1 ] = false;

    if(dealerSeat==1){
      runCpuThinking();
      lockRenderer(); drawHandSetup(); flushAndSleep(500);
    }

    lockRenderer(); drawTextLine("手を考えてください");flushPendingRedraw();
    waitForAnyKey(1000);
    screenState = 102;
    stopTimer(0); startTimer(0); refreshDisplay();
  }

  private void addButton(int x,int y,int w,int h,int val)
  {
    // type:0=はい, 1=いいえ
    String label = (val == 0) ? "はい" : "いいえ";
    // 入力範囲の設定
    buttonXs[buttonCount] = x + 2;
    buttonYs[buttonCount] = y + 2;
    buttonLabels[buttonCount] = label;
    buttonRightLabels[buttonCount] = null;
    buttonWidths[buttonCount] = w - 4;
    buttonLabelHeights[buttonCount] = drawer.getFontSize();
    buttonHeights[buttonCount] = h - 4;
    buttonIds[buttonCount] = val;
    // 選択中のボタンを強調表示
    if((answerYes && val == 0) || (!answerYes && val == 1))
    {
      drawRectOutline(x + 1, y + 1, buttonWidths[buttonCount] + 1, buttonHeights[buttonCount] + 1, Color.rgb(255, 255, 0));
      drawRectOutline(x, y, buttonWidths[buttonCount] + 3, buttonHeights[buttonCount] + 3, Color.rgb(255, 255, 0));
    }
    buttonCount++;
    setClaimLit(val, (findAltHitIndex(touchX[0], touchY[0], false)==val));
  }

  /** メッセージボックスを画面の縦中央に描く */
  private void drawMessage(String text)
  {
    int lines = 0;
    // 改行の数から枠の高さを求める
    for(int i = 0; i < text.length(); i++)
    {
      if(text.charAt(i) == '\n') lines++;
    }
    // Height must match drawBoxedMessage (lines*16 + 12 + 16); one newline gives 44, so y = (240 -
    // 44) / 2 = 98.
    drawBoxedMessage(text, (240 - (lines * 16 + 12 + 16)) / 2);
  }

  private void drawOpponentTiles(int x0, int y0)
  {
    // Indices 16 to 13 go on the first row starting 144 px in, so their right edge lines up with
    // the 13 tiles (12 down to 0) on the row below.
    int drawX = x0 + 0x90, drawY = y0;
    for(int i = 16; i >= 0; i--)
    {
      drawTile(cpuDiscards[i], drawX, drawY, 3, 0);
      drawX += 16;
      if(i == 13)
      {
        drawY += 24;
        drawX = x0;
      }
    }// for
  }

  private void drawTextLeft(String text, int x, int y,int maw)
  {
    drawTextAt(wrapText(text, maw), x, y);
  }

  /** テキストを指定色で描画する */
  private void drawTextWithColor(String text, int x, int y, int color, int maw)
  {
    renderer.setColor(color);
    drawTextLeft(text, x, y,maw);
  }

  private boolean findRyanmen()
  {
    for(int i=0; i<34; i++){
      if(wallTiles[i]==8*1024*1024) continue;
      // In phase 2 a tile is only considered if its 0xF0 suit bits equal targetSuit or any 0xF00
      // bit is set.
      if(phase==2 && (wallTiles[i]&0xF0)!=targetSuit && (wallTiles[i]&0xF00)==0) continue;
      int num=wallTiles[i]&0xF;
      if(phase==3 && num!=2 && num!=7) continue;
      if(rollChance(aggression/2)){
        // 同じ牌は飛ばす
        while(wallTiles[i]==wallTiles[i+1]) i++;
        continue;
      }
      // Numbers 2 to 7 look for the next number in the same suit, e.g. 0x13 pairs with a later
      // 0x14.
      if(2 <= num && num <= 7){
        int ind;
        ind=findTileIndex(wallTiles[i]+1, i);
        if(ind != -1){
          moveTileToDiscard(i);
          moveTileToDiscard(ind);
          return true;
        }
      }
      while(wallTiles[i]==wallTiles[i+1]) i++;
    }
    return false;
  }

  private boolean tryPairMeld()
  {
    for(int i=0; i<34; i++){
      if(wallTiles[i]==8*1024*1024) continue;
      if(phase==2 && (wallTiles[i]&0xF0)!=targetSuit && (wallTiles[i]&0xF00)==0) continue;
      if(phase==3 && !isTerminalOrHonor(wallTiles[i])) continue;
      if(rollChance(aggression/2)){
        // 同じ牌は飛ばす
        while(wallTiles[i]==wallTiles[i+1]) i++;
        continue;
      }
      int pairIndex;
      pairIndex=findTileIndex(wallTiles[i], i);
      if(pairIndex==-1){
        while(wallTiles[i]==wallTiles[i+1]) i++;
        continue;
      }
      // A value already counted twice or more is passed over even when a duplicate exists.
      if(countTilesOf(wallTiles[i])>=2) continue;
      moveTileToDiscard(i);
      moveTileToDiscard(pairIndex);
      return true;
    }
    return false;
  }

  private int randomInt(int range)
  {
    // Dividing before masking drops the sign through the mask, so the result always lies in
    // 0..range-1; range must be positive or the modulo throws.
    int rand = random.nextInt();
    rand = rand / 100;
    return (rand & 0x7FFFFFFF) % range;
  }

  private boolean isSequenceTile(int a, int b)
  {
    // a must carry bit 0x20000 and share b's suit. b equal to a's low 12 bits passes unless a's
    // number is 7; b two higher passes unless a's number is 1. E.g. a = 0x20013: b = 0x013 or
    // 0x015 is true.
    if((a & 0xF0)!=(b & 0xF0)) return false;
    if((a&0x20000)==0) return false;
    if((a&0xFFF)==b && ((a+2)&0xF)!=9) return true;
    if(((a&0xFFF)+2)==b && (a&0xF)!=1) return true;
    return false;
  }

  private void startTimer(int i)
  {
    timerRunning[i] = true;
    timerRemaining[i] = timerPeriods[i];
  }

  private void drawArrowIcon(int x0,int y0,int tid,int style, int offsetX)
  {
    drawIcon(x0,y0,tid,style,offsetX,0);
  }

  private void drawBoxedMessage(String text,int ypos)
  {
    int PAD = 12;
    int lines = 0;
    for(int i = 0; i < text.length(); i++)
    {
      if(text.charAt(i) == '\n') lines++;
    }
    int bw = maxTextWidth(text) + PAD * 2;
    int bh = lines * 16 + PAD + 16;
    int bx = (240 - bw) / 2;
    drawGradientBox(bx, ypos, bw, bh);
    drawPanel(bx, ypos, bw, bh, Color.rgb(255, 255, 0));
    drawText(text, bx + PAD, ypos + 8, Color.rgb(255, 255, 255));
  }

  private void drawPlayerTiles(int x0, int y0, boolean reversed)
  {
    int drawX = x0, drawY = y0;
    for(int i=0; i<14; i++)
    {
      drawTile(playerHand[i], drawX, drawY, reversed ? 2 : 0, 0);
      drawX += 16;
      // The 14th tile is set 2 px apart from the first 13.
      if(i == 12) drawX += 2;
    }
  }

  private boolean rollChance(int percent)
  {
    // percent 0 or below is never true and 100 or above always is; aggression/2 = 30 gives about a
    // 30% skip.
    return randomInt(100) < percent;
  }

  private boolean isLittleThreeDragons()
  {
    if(countDragonMelds()==2
      && (headTile == 0x70E
        || headTile == 0x80F
        || headTile == 0x900)
    ) return true;
    return false;
  }

  private boolean submitScore(int i,int score,String userName,int type)
  {
    // The comment is cut to 20 characters before percent-encoding.
    if(userName.length()>20){
      userName=userName.substring(0,20);
    }
    final String USAGE="http://ranking.example/app/Majan17/rankingreg.php?app=Majan17_";
    String url = USAGE+(type+1)+"&score="+makeCheckCode(i)+"&id="+rankingIds[type]+"&comment="+toPercentEncoding(userName);

    url += "&ver=3";

    String result=fetchPageText(url);

    if(splitString('|',result)[0].equals("OK")) {
      return true;
    }
    return false;
  }

  private void stopTimer(int ind)
  {
    timerRunning[ind]=false;
  }

  private void drawIcon(int x0,int y0,int tid,int style,int offsetX,int offsetY)
  {
    boolean toBack=showRankings||touchLayout||singleRowLayout;
    // These states force drawing to the back regardless of the flags.
    if(screenState==-10398 || screenState==5 || screenState==12){
      toBack=true;
    }
    switch(style)
    {
      case 0:
        addArrowButton(x0-20+offsetX,y0+offsetY-7,3,toBack);
        break;
      case 1:
        addArrowButton(x0+offsetX,y0+offsetY-7,4,toBack);
        break;
      // Styles other than 0 and 1 draw nothing.
      default:
        break;
    }
  }

  private void drawGradientBox(int x,int y,int width,int height)
  {
    drawButtonFrame(x, y, width, height, Color.rgb(0, 0, 0));
    int rowWidth = width - 1, rowCount = height - 1;
    // 下に行くほど暗くなる縦グラデーション
    for(int yb = 0; yb < rowCount; yb++)
    {
      // Shade runs from 3200/50 = 64 on the top row to 3200/85 = 37 on the last; height must be at
      // least 3 so rowCount - 1 is not zero.
      int shade = 3200 / ((50) + yb * 0x23 / (rowCount - 1));
      drawButtonFrame(x, y + yb, rowWidth, 1, Color.rgb(shade, shade, shade));
    }
  }

  private void drawPlayerDiscards(int x0, int y0)
  {
    int drawX = x0, drawY = y0;
    for(int i=0; i<14; i++)
    {
      drawTile(cpuHand[i], drawX, drawY, 2, 0);
      drawX += 16;
      if(i == 12) drawX += 2;
    }
  }

  /** テキストを右揃えで描画する */
  private void drawTextRight(String text, int rightX, int y)
  {
    drawTextAt(text, rightX - renderer.stringWidth(text), y);
  }

  private boolean findRun()
  {
    int Ind = -1, Ind2 = -1;
    for(int i=0; i<34; i++){
      if(wallTiles[i]==8*1024*1024) continue;
      if(phase==2 && (wallTiles[i]&0xF0)!=targetSuit && (wallTiles[i]&0xF00)==0) continue;
      int num=wallTiles[i]&0xF;
      if(phase==3 && num!=1 && num!=7) continue;
      if(rollChance(aggression * 2 / 3)){
        // 同じ牌は飛ばす
        while(wallTiles[i]==wallTiles[i+1]) i++;
        continue;
      }
      // Only numbers 1 to 7 can start a three-tile run; num 7 needs 8 and 9. The third tile is
      // searched from Ind, so the three indices are ascending.
      if(num==0 || 8<=num) continue;
      Ind=findTileIndex(wallTiles[i]+1, i);
      if(Ind != -1){
        Ind2=findTileIndex(wallTiles[i]+2, Ind);
      }
      if((Ind == -1) || (Ind2 == -1)){
        continue;
      }
      moveTileToDiscard(i);
      moveTileToDiscard(Ind);
      moveTileToDiscard(Ind2);
      return true;
    }
    return false;
  }

  private String formatTimeLeft(int idx)
  {
    if(configTimes[idx]==0) return "0分";
    // One minute is added so partial minutes round up: 5,370,000 ms left becomes 90 minutes, shown
    // as "1時間30分". A negative stored value is taken as the remaining milliseconds.
    long secs=(configTimes[idx]-System.currentTimeMillis())+60*1000;
    if(configTimes[idx]<0){
      secs=-configTimes[idx];
    }
    long mins=secs/(60*1000);
    long h=mins/60;
    return h>=1 ? h+"時間"+padZeros((int)(mins%60),2)+"分" : padZeros((int)(mins%60),2)+"分";
  }

  /**
   * ランキングにスコアを送り、結果を受け取る
   **/
  private boolean submitRanking(int i,int type) {
    final String USAGE="http://ranking.example/app/Majan17/rankingreg.php?app=Majan17_"+(type+1);
    String url = USAGE+"&score="+makeCheckCode(i)+"&id="+rankingIds[type];
    url += "&ver=3";
    // スコアが-1のときは取得のみ
    if(i==-1) url+="&getonly=on";

    checkUpdate(false);

    String result=fetchPageText(url);

    // Field 0 is the status; an OK reply holds 9 '|'-separated fields, and fields 1 to 8 are
    // stored below. Any other reply leaves them, and the id, as they were.
    String[] resultArray=splitString('|',result);
    if(resultArray.length<9||!resultArray[0].equals("OK")) return false;
    touchedAltIndex=parseLeadingInt(resultArray[1]);
    rankOrLower=parseLeadingInt(resultArray[2])==1;
    registeredCount=parseLeadingInt(resultArray[3]);
    netTop1=parseLeadingInt(resultArray[4]);
    netTop2=parseLeadingInt(resultArray[5]);
    netTop3=parseLeadingInt(resultArray[6]);
    rankingIds[type]=parseLeadingInt(resultArray[7]);
    tileCount=parseLeadingInt(resultArray[8]);

    // IDが未発行なら仮のIDを作る
    if(rankingIds[type]==0) rankingIds[type]=-randomInt(1073741823);
    return true;
  }

  private String replaceText(String text,String original,String replacement){

    int matchIndex=text.indexOf(original);
    if(matchIndex==-1) return text;
    StringBuffer result=new StringBuffer();
    result.append(text.substring(0,matchIndex)+replacement);
    if(original.length()+matchIndex<text.length()) {
      // Replaces every non-overlapping match left to right, e.g. ("a-b-c", "-", "+") gives
      // "a+b+c".
      result.append(replaceText(text.substring(matchIndex+original.length(),text.length()),original,replacement));
    }
    return result.toString();
  }

  private Sprite selectButton(int phase,Sprite sprite){
    // The empty branch returns the given sprite unchanged while the dialog is closed, an animation
    // or confirmation is running, or flag 0x400 is set.
    if(!portraitLayout || touchLayout || singleRowLayout || (flags&0x00000400)!=0 ){
    }
    else if(isBackgroundEnabled()){
      switch(phase){
        case 4:
          sprite=andYEnterImage;
          break;
        case 5:
        case 6:
          sprite=andYLabel2Image;
          break;
        case 7:
        case 8:
        case 9:
        case 10:
          sprite=andType21Image;
          break;
        default:
          break;
      }
    }
    return sprite;
  }

  private void drawPanel(int x, int y, int width,int height, int color)
  {
    drawer.setColor(color);
    drawer.fillRect(x, y, width, height);
  }

  private void drawOpponentSlots(int x0, int y0,boolean reversed)
  {
    int drawX = x0, drawY = y0;
    for(int i=0; i<14; i++)
    {
      drawTile(cpuHand[i], drawX, drawY, reversed ? 3 : 1, 0);
      drawX -= 16;
      if(i == 12) drawX -= 2;
    }
  }

  private void drawHighlightText(String text,int x0,int y0)
  {
    drawShadowedText(text, x0, y0, Color.rgb(255, 255, 170),Color.rgb(0, 0, 0));
  }

  private boolean tryDiscard()
  {
    for(int i=0; i<34; i++){
      if(wallTiles[i]==8*1024*1024) continue;
      if(countTilesOf(wallTiles[i])>0) continue;
      if(phase==2 && (wallTiles[i]&0xF0)!=targetSuit && (wallTiles[i]&0xF00)==0) continue;
      if(phase==3 && !isTerminalOrHonor(wallTiles[i])) continue;
      if(rollChance(aggression/2)){
        // 同じ牌は飛ばす
        while(wallTiles[i]==wallTiles[i+1]) i++;
        continue;
      }
      moveTileToDiscard(i);
      return true;
    }
    // Reached only when no single tile could be moved.
    ignore(1);
    return false;
  }

  private int getHoursLeft(int idx)
  {
    // Uses the same one-minute round-up as formatTimeLeft, then truncates to whole hours; 0 when
    // not valid.
    if(isRankingValid(idx)) return (int)((configTimes[idx]-System.currentTimeMillis()+60000)/(60*60*1000));
    return 0;
  }

  private boolean isBackgroundEnabled()
  {
    return true;
  }


    // 文字列中の target をすべて replacement に置き換える
    private String replaceAll(String text, String target, String replacement) {
        int index = text.indexOf(target);
        if (index == -1) {
            return text;
        }
        StringBuffer buffer = new StringBuffer();
        buffer.append(text.substring(0, index) + replacement);
        // The recursive call is skipped when the match ends the text. Only the text after a match
        // is searched again, so a replacement that contains target is not replaced a second time.
        // Example: ("a-b-c", "-", "+") gives "a+b+c", with one level of recursion per match.
        if (target.length() + index < text.length()) {
            buffer.append(replaceAll(text.substring(index + target.length(), text.length()), target, replacement));
        }
        return buffer.toString();
    }

    // 最初に見つかった牌を空き (8388608) にする
    private void clearTile(int tile) {
        // Only the first match in player-then-slot order is cleared, so a duplicate in a later
        // slot or player stays. If nothing matches, no slot changes. Each cpuGrid row must
        // have at least 12 entries.
        for (int player = 0; player < 3; player++) {
            for (int slot = 0; slot < 12; slot++) {
                int[] tiles = cpuGrid[player];
                if (tiles[slot] == tile) {
                    tiles[slot] = 8388608;
                    return;
                }
            }
        }
    }

    // タップ位置の調整画面
    private void drawCalibrationScreen() {
        renderer.setFontSize(12);
        String str;
        // The first soft-key label depends on progress: one label at 0 taps, another once all 9
        // are done, and empty in between.
        if (adjustCount >= 9) str = "\u8a2d\u5b9a";
        else if (adjustCount == 0) str = "\u521d\u671f\u5316";
        else str = "";
        updateTextField(1, str);
        updateTextField(2, "\u623b\u308b");
        refreshButtons();
        fillRect(0, 0, 240, 240, Color.rgb(0x40, 0x40, 0x40));
        drawCenteredText("9\u3064\u306e\u25a1\u306e\u4e2d\u5fc3\u3092\u5de6\u4e0a\u304b\u3089\u9806\u306b\u30bf\u30c3\u30d7\u3002", 12, Color.rgb(255, 255, 255));
        // The adjusting message takes priority over the one shown after all nine taps. Only one of
        // the two is drawn.
        if (adjusting) {
            fillRect(40, 152, 160, 28, Color.rgb(0, 0, 0));
            drawCenteredText("\u521d\u671f\u5316\u3057\u307e\u3057\u305f\u3002", 160, Color.rgb(255, 255, 255));
        } else if (adjustCount >= 9) {
            str = "\u5b8c\u5168\u306a\u8abf\u6574\u3092\u3057\u305f\u3044\u5834\u5408\u3001\u753b\u9762\u306e\u5411\u304d\n\u3092\u5909\u3048\u305f\u969b\u306b\u306f\u518d\u5b9f\u884c\u3057\u3066\u304f\u3060\u3055\u3044\u3002";
            fillRect(10, 144, 220, 44, Color.rgb(0, 0, 0));
            drawCenteredText(str, 152, Color.rgb(255, 255, 255));
        }
        // Each target is a 10x10 box centred on its calibrationPoints point. Points already tapped (p <
        // adCount) are filled, and the rest are outlined.
        for (int p = 0; p < 9; p++) {
            int x = calibrationPoints[p][0];
            int y = calibrationPoints[p][1];
            if (p < adjustCount) {
                fillRect(x - 5, y - 5, 10, 10, Color.rgb(0xff, 0xff, 0x00));
            } else {
                drawRectOutline(x - 5, y - 5, 10, 10, Color.rgb(255, 255, 255));
            }
            drawText(String.valueOf(p + 1), x - 3, y + 8, Color.rgb(255, 255, 255));
        }
    }

    private void drawHelp() {
        drawBackground();
        // The left operand is already a String, so ' ' and '/' append as characters rather than
        // being added as numbers. Arrows are drawn only when there is more than one page.
        drawHeader("\u904a\u3073\u65b9" + ' ' + helpPage + '/' + helpPageCount, 12, helpPageCount > 1);
        String text = "";
        // Pages 1 to 7 have text. Any other helpPage leaves the text empty, and only the
        // header is drawn.
        switch (helpPage) {
        case 1: {
            text = "";
            text += "\u25a0\u30e2\u30d0\u30a4\u30eb\u5341\u4e03\u9ebb\u96c0\u306b\u3064\u3044\u3066\n";
            text += "\u30e2\u30d0\u30a4\u30eb\u5341\u4e03\u9ebb\u96c0\u306f\u3001\u901a\u5e38\u306e\u30eb\u30fc\u30eb\u3068\u306f\u7570\u306a\u308b\u30eb\u30fc\u30eb\u3067\u904a\u3076\u9ebb\u96c0\u3067\u3059\u3002\n\n";
            text += "34\u679a\u306e\u4e2d\u304b\u3089\u8074\u724c\u3057\u305f\u624b\u3092\u4f5c\u308a\u3001\u305d\u306e\u5f8c\u6700\u592717\u679a\u306e\u724c\u3092\u304a\u4e92\u3044\u6368\u3066\u7d9a\u3051\u3001\u548c\u4e86\u308a\u3092\u76ee\u6307\u3057\u307e\u3059\u3002\n\n";
            text += "\u5225\u540d\u3001\u5730\u96f7\u30b2\u30fc\u30e0\u3068\u3082\u547c\u3070\u308c\u307e\u3059\u3002\n\n";
            break;
        }
        case 2: {
            text = "";
            text += "\u25a0\u30eb\u30fc\u30eb\n";
            text += "\u25cf\u30b2\u30fc\u30e0\u306e\u6d41\u308c\n";
            text += "1. 34\u724c\u304c\u914d\u3089\u308c\u308b\u306e\u3067\u3001\u305d\u306e\u4e2d\u304b\u3089\u6e80\u8cab\u4ee5\u4e0a\u306b\u306a\u308b\u3088\u3046\u306b\u8074\u724c\u3057\u305f\u624b\u3092\u7d44\u3093\u3067\u4e0b\u3055\u3044\u3002\n\n";
            text += "2. \u6b8b\u3063\u305f21\u724c\u306e\u3046\u3061\u300117\u724c\u3092\u4ea4\u4e92\u306b\u5834\u306b\u6368\u3066\u3066\u3044\u304d\u307e\u3059\u3002\n\n";
            text += "3. \u5f53\u305f\u308a\u724c\u304c\u6368\u3066\u3089\u308c\u305f\u3089\u3001\u30ed\u30f3\u3057\u3066\u548c\u4e86\u308a\u307e\u3059\u3002\n\n";
            break;
        }
        case 3: {
            text = "";
            text += "\u25cf\u5834\u306e\u9032\u307f\u65b9\n";
            text += "\u6771\u4e00\u5c40\u3001\u4e8c\u5c40\u3001\u5357\u4e00\u5c40\u3001\u2026\u5317\u4e8c\u5c40\u307e\u3067\u3001\u8a08\u516b\u5c40\u884c\u3044\u307e\u3059\u3002\n\n";
            text += "\u304a\u4e92\u3044\u6771\u5bb6\u307e\u305f\u306f\u5357\u5bb6\u3068\u306a\u308a\u3001\u6771\u5bb6\u304b\u3089\u5148\u306b\u724c\u3092\u5207\u308a\u307e\u3059\u3002\u305f\u3060\u3057\u3001\u89aa\u3068\u5b50\u306e\u6982\u5ff5\u306f\u306a\u304f\u3001\u5f97\u70b9\u306f\u5168\u3066\u5b50\u3068\u3057\u3066\u8a08\u7b97\u3055\u308c\u307e\u3059\u3002\n\n";
            text += "\u3069\u3061\u3089\u304b\u304c\u548c\u4e86\u308b\u3068\u5c40\u306f\u9032\u307f\u3001\u6d41\u5c40\u3057\u305f\u5834\u5408\u306f\u3001\u3082\u3046\u4e00\u5ea6\u540c\u3058\u5c40\u3092\u884c\u3044\u307e\u3059\u3002\n\n";
            break;
        }
        case 4: {
            text = "";
            text += "\u25cf\u6e80\u8cab\u306b\u95a2\u3057\u3066\n";
            text += "30\u7b264\u98dc\u306f\u6e80\u8cab\u3068\u898b\u306a\u3057\u307e\u3059\u3002\u4e03\u5bfe\u5b50\u30674\u98dc\u306f\u3001\u6e80\u8cab\u3068\u306f\u898b\u306a\u3057\u307e\u305b\u3093\u3002\n\n";
            text += "\u5f85\u3061\u304c\u8907\u6570\u6709\u308a\u3001\u9ad8\u76ee\u306e\u307f\u6e80\u8cab\u3068\u306a\u308b\u5834\u5408\u3067\u3082\u548c\u4e86\u308b\u3053\u3068\u306f\u53ef\u80fd\u3067\u3059\u3002\u305f\u3060\u3057\u3001\u4f4e\u76ee\u304c\u5148\u306b\u6368\u3066\u3089\u308c\u305f\u5834\u5408\u306f\u3001\u632f\u8074\u3068\u306a\u308a\u305d\u306e\u5f8c\u548c\u4e86\u308b\u3053\u3068\u306f\u51fa\u6765\u306a\u304f\u306a\u308a\u307e\u3059\u3002\n\n";
            text += "\u6d77\u5e95\u3084\u4e00\u767a\u3092\u542b\u3081\u6e80\u8cab\u306b\u306a\u308b\u3068\u304d\u3067\u3082\u3001\u548c\u4e86\u308b\u3053\u3068\u306f\u53ef\u80fd\u3067\u3059\u3002\u305f\u3060\u3057\u3001\u88cf\u30c9\u30e9\u306f\u6e80\u8cab\u306b\u542b\u3081\u308b\u3053\u3068\u306f\u51fa\u6765\u307e\u305b\u3093\u3002\n\n";
            break;
        }
        case 5: {
            text = "";
            text += "\u25cf\u63a1\u7528\u5f79\u306b\u95a2\u3057\u3066\n";
            text += "\u30fb\u7acb\u76f4\u306f\u521d\u671f\u72b6\u614b\u3067\u304b\u304b\u3063\u305f\n\u3000\u72b6\u614b\u306b\u306a\u308a\u307e\u3059\u3002\n";
            text += "\u30fb\u4e00\u767a\u306f\u3042\u308a\u307e\u3059\u3002\n";
            text += "\u30fb\u5929\u548c\u3001\u5730\u548c\u3001\u4eba\u548c\u3001\u30c0\u30d6\u30eb\u7acb\u76f4\u306f\n\u3000\u3042\u308a\u307e\u305b\u3093\u3002\n";
            text += "\u30fb\u69d3\u304c\u7d61\u3080\u5f79\u306f\u3042\u308a\u307e\u305b\u3093\u3002\n";
            text += "\u30fb\u30c9\u30e9\u306f\u8868\u793a\u724c\u306e\u6b21\u306e\u724c\u304c\u5b9f\u969b\u306e\n\u3000\u30c9\u30e9\u3067\u3059\u3002\n";
            text += "\u30fb\u56db\u6697\u523b\u5358\u9a0e\u306f\u3001\u30c0\u30d6\u30eb\u5f79\u6e80\u3067\u306a\u304f\n\u3000\u901a\u5e38\u306e\u5f79\u6e80\u3067\u3059\u3002\n";
            break;
        }
        case 6: {
            text = "";
            text += "\u25cf\u5927\u52dd\u8ca0\u306b\u95a2\u3057\u3066\n";
            text += "\u5927\u52dd\u8ca0\u3092\u4e00\u5bfe\u5c40\u4e2d\u4e00\u5ea6\u306e\u307f\u884c\u3046\u3053\u3068\u304c\u53ef\u80fd\u3067\u3059\u3002\u5927\u52dd\u8ca0\u3092\u3057\u305f\u5834\u5408\u306f\u3001\u548c\u4e86\u3063\u3066\u3082\u632f\u308a\u8fbc\u3093\u3067\u3082\u500d\u306e\u5f97\u70b9\u3067\u8a08\u7b97\u3055\u308c\u307e\u3059\u3002\u5927\u52dd\u8ca0\u3092\u3057\u3066\u6d41\u5c40\u3068\u306a\u3063\u305f\u5834\u5408\u306f\u3001\u5927\u52dd\u8ca0\u306e\u6a29\u5229\u306f\u5fa9\u6d3b\u3057\u307e\u3059\u3002\n\n";
            text += "\u25cf\u305d\u306e\u4ed6\n";
            text += "\u6e80\u8cab\u306b\u9054\u3057\u306a\u3044\u624b\u3084\u3001\u8074\u724c\u3057\u306a\u3044\u624b\u3092\u7d44\u3080\u306e\u3082\u3042\u308a\u3067\u3001\u932f\u548c\u306b\u3082\u306a\u308a\u307e\u305b\u3093\u3002\u72b6\u6cc1\u306b\u3088\u3063\u3066\u306f\u3001\u5371\u967a\u724c\u3092\u624b\u306b\u5165\u308c\u3066\u3001\u6d41\u5c40\u3092\u76ee\u6307\u3059\u6226\u7565\u3082\u3042\u308a\u3048\u307e\u3059\u3002\n";
            break;
        }
        case 7: {
            text = "";
            text += "\u25a0\u9ebb\u96c0\u30b7\u30ea\u30fc\u30ba\u3064\u3044\u3066\n";
            text += "Sample\u30b2\u30fc\u30e0\u3067\u306f\u3001\u5b9f\u6226\u306b\u8fd1\u3044\u9ebb\u96c0\u30b2\u30fc\u30e0\u3084\u3001\u724c\u4ea4\u63db\u6a5f\u80fd\u3084\u5238\u6a5f\u80fd\u304c\u3042\u308a\u548c\u4e86\u308a\u3084\u3059\u3044\u9ebb\u96c0\u3082\u591a\u304f\u516c\u958b\u3057\u3066\u3044\u307e\u3059\u3002\n\n";
            text += "\u8208\u5473\u306e\u3042\u308b\u65b9\u306f\u3001\u30a2\u30af\u30bb\u30b9\u30ad\u30fc\u3067\u30a2\u30af\u30bb\u30b9\u3057\u3066\u304f\u3060\u3055\u3044\u3002\n\nSpecial Thanks!\n\u30b2\u30fc\u30e0\u5185\u306e\u66f2\u306f\u300c\u30b5\u30f3\u30d7\u30eb\u97f3\u697d\u300d\u69d8\u4f5c\u6210\u306e\u3082\u306e\u3092\u4f7f\u308f\u305b\u3066\u9802\u304d\u307e\u3057\u305f\u3002";
            break;
        }
        default:
            break;
        }
        drawBoxedText(text, 36, Color.rgb(0xff, 0xff, 0xff), 216);
    }

    private void drawHeader(String title, int y, boolean arrows) {
        drawCenteredText3(title, y);
        if (arrows) {
            resetGame();
            y += 5;
            drawArrowIcon(40, y, Color.rgb(0xff, 0xff, 0x00), 0, 0);
            drawArrowIcon(200, y, Color.rgb(0xff, 0xff, 0x00), 1, 0);
        }
    }

    // 危険度が 0 以下の牌を探して捨てる
    private boolean chooseDiscard() {
        // Scans the 34 pool entries in order and discards the first acceptable one. Returns false,
        // discarding nothing, when none qualifies.
        nextTile:
        for (int i = 0; i < 34; i++) {
            int tile = wallTiles[i];
            // Skips the 8388608 entries, tiles isTerminalOrHonor rejects, and any tile whose danger
            // score is above zero.
            if (tile != 8388608 && isTerminalOrHonor(tile) && countTilesOf(wallTiles[i]) <= 0) {
                if (phase == 2) {
                    int candidate = wallTiles[i];
                    // Under strategy 2 a tile is kept only if its 0xf0 bits equal targetSuit or it
                    // has any 0xf00 bit set.
                    if ((candidate & 0xf0) != targetSuit && (candidate & 0xf00) == 0) {
                        continue;
                    }
                }
                // When rollChance is true the candidate is rejected, and the inner loop steps i
                // over every following equal entry so the labeled continue resumes at the first
                // different tile. This only skips duplicates that sit next to each other in
                // wallTiles.
                if (rollChance(aggression / 2)) {
                    // 同じ牌が続く間は飛ばす
                    while (true) {
                        int next = i + 1;
                        if (wallTiles[i] != wallTiles[next]) {
                            continue nextTile;
                        }
                        i = next;
                    }
                }
                moveTileToDiscard(i);
                return true;
            }
        }
        return false;
    }

    // 先頭の数字 (符号を含む) を読み取る
    private int parseLeadingInt(String text) {
        // Reads the longest leading run of digits and sign characters. Examples: "12abc" gives 12.
        // "abc" and "" give 0.
        if (text.length() == 0) {
            return 0;
        }
        int end;
        for (end = 0; end < text.length()
                && ('0' <= text.charAt(end) && text.charAt(end) <= '9' || text.charAt(end) == '-' || text.charAt(end) == '+'); end++) {}
        if (end > 0) {
            return Integer.parseInt(text.substring(0, end));
        }
        return 0;
    }

    private boolean hasPureStraight() {
        // Fewer than three groups can never match. Only the four combinations taken from groups 0
        // to 3 are tried, so groups past index 3 are never compared.
        if (countSequences() < 3) {
            return false;
        }
        if (isStraight(0, 1, 2)) {
            return true;
        }
        if (isStraight(0, 1, 3)) {
            return true;
        }
        if (isStraight(0, 2, 3)) {
            return true;
        }
        if (isStraight(1, 2, 3)) {
            return true;
        }
        return false;
    }

    private void drawMenuButtons() {
        if (!portraitLayout) {
            addMenuItem(7, 4, 72, 46, 34, false, "");
            addMenuItem(8, 52, 72, 46, 34, false, "");
        }
        // && binds tighter than ||, so touchLayout alone adds these four buttons whatever
        // portraitLayout is. If portraitLayout is false as well, items 7 and 8 are added twice, at y 72
        // and y 44.
        if (portraitLayout && handCursorEnabled && (flags & 4) == 0 ||  touchLayout) {
            addMenuItem(7, 4, 44, 46, 34, false, "");
            addMenuItem(8, 54, 44, 46, 34, false, "");
            addMenuItem(9, 104, 44, 46, 34, false, "");
            addMenuItem(10, 4, 6, 46, 34, false, "");
        }
    }

    private void drawMenu2() {
        if (!isBackgroundEnabled()) {
            return;
        }
        // Every row is placed relative to areaX, so changing areaX moves the whole panel together.
        addMenuItem(5, 146, topMargin + 244, -1, -1, false, "");
        addMenuItem(6, 192, topMargin + 244, -1, -1, false, "");
        addMenuItem(7, 4, topMargin + 244, -1, -1, false, "");
        addMenuItem(8, 38, topMargin + 244, -1, -1, false, "");
        addMenuItem(9, 72, topMargin + 244, -1, -1, false, "");
        addMenuItem(10, 106, topMargin + 244, -1, -1, false, "");
        addMenuItem(4, 170, topMargin + 296, -1, -1, true, "");
        addMenuItem(20, 8, topMargin + 244, 38, 26, false, getOrientationLabel(configOrientation));
        addMenuItem(19, 48, topMargin + 244, 38, 26, false, "\u30dc\u30bf\u30f3\n" + ' ' + "\u914d\u7f6e");
        addMenuItem(16, 88, topMargin + 244, 38, 26, false, getFlipButtonLabel());
        addMenuItem(0, 60, topMargin + 286, -1, -1, true, "");
        addMenuItem(1, 60, topMargin + 326, -1, -1, true, "");
        addMenuItem(2, 14, topMargin + 308, -1, -1, true, "");
        addMenuItem(3, 106, topMargin + 308, -1, -1, true, "");
    }

    // ミニお知らせを表示する
    private void drawPopup(int x, int y) {
        drawPopup();
        // Nothing is drawn while noticeClosed, before launchCount 3, or when exitRequested or dataReady
        // is set. drawMessageBox still runs in every case.
        if (!noticeClosed && launchCount >= 3) {
            if (exitRequested) {
                return;
            }
            if (dataReady) {
                return;
            }
            // The message index is picked once and kept until noticePicked is cleared. It is the last
            // decimal digit of cursorY with its sign dropped, then doubled, so it is always even
            // and in 0..18 and miniNotices needs at least 19 entries. Example: cursorY = -47 gives
            // digit -7, so noticeIndex = 14.
            if (!noticePicked) {
                noticePicked = true;
                int digit = extraLaunches % 10;
                noticeIndex = (digit <= 0 ? -digit : digit) * 2;
                lastFrameTime = System.currentTimeMillis();
            }
            // The shared drawer's font size is saved and restored, so the 12 set for the popup
            // does not carry into later drawing.
            int savedSize = drawer.getFontSize();
            drawer.setFontSize(12);
            String str = miniNotices[noticeIndex];
            int lines = 0;
            for (int j = 0; j < str.length(); j++) {
                if (str.charAt(j) == '\n') {
                    lines++;
                }
            }
            // Width is the text width plus 24 of padding. Height is 14 per line plus 32. Example:
            // one '\n' means two lines, so h = 2 * 14 + 32 = 60.
            int w = textWidth(str) + 24;
            int h = (lines + 1) * 14 + 32;
            fillRect(x, y, w, h, Color.argb(176, 0, 0, 0));
            // Records the box exactly as drawn, so these fields always match the last popup shown.
            areaX = x;
            areaY = y;
            areaWidth = w;
            areaHeight = h;
            drawText("\u30df\u30cb\u304a\u77e5\u3089\u305b", x + 8, y + 6, Color.rgb(255, 255, 0));
            drawText(miniNotices[noticeIndex], x + 12, y + 24, Color.rgb(255, 255, 255));
            drawer.setFontSize(savedSize);
            noticeVisible = true;
        }
    }

    private void endGame() {
        // state is set before activity.quit() is called, so it already reads -4 during that call.
        screenState = -4;
        activity.quit();
        mainLoopThread = null;
    }


    private void drawMainScreen() {
        drawer.beginFrame();
        // drawButton moves buttons 0 to 3 around buttonX/buttonY only while buttonsClustered is set.
        // Clearing it keeps the coordinates given here.
        buttonsClustered = false;
        dragging = true;
        // Exactly one layout is built: the first true of tenKeyLayout, touchLayout, singleRowLayout and not
        // portraitLayout, otherwise the dialog layout.
        if (tenKeyLayout) {
            addMenuItem(5, 8, 248, -1, -1, false, "");
            addMenuItem(6, 168, 248, -1, -1, false, "");
            // The key button is added only when it is not hidden and configOrientation has a label.
            if (!Majan17.hideKeyButton && getOrientationLabel(configOrientation) != null) {
                addMenuItem(20, 8, 292, 46, 29, false, getOrientationLabel(configOrientation));
                addMenuItem(18, 186, 292, 46, 29, false, " \u30ad\u30fc\n\u64cd\u4f5c\u3078");
            }
            addMenuItem(7, 74, 251, -1, -1, false, "");
            addMenuItem(8, 120, 251, -1, -1, false, "");
            addMenuItem(9, 74, 292, -1, -1, false, "");
            addMenuItem(10, 120, 292, -1, -1, false, "");
            drawer.drawImage(andBaseImage, 0, 240, 0, 0, 240, 128);
        } else if (touchLayout) {
            addMenuItem(7, 4, 6, -1, -1, false, "");
            addMenuItem(8, 54, 6, -1, -1, false, "");
            addMenuItem(9, 4, 44, -1, -1, false, "");
            addMenuItem(10, 54, 44, -1, -1, false, "");
            addMenuItem(14, 8, 46, 46, 29, false, getFlipButtonLabel());
            addMenuItem(20, 62, 46, 46, 29, false, getOrientationLabel(configOrientation));
            int rightX;
            int rightY;
            if (isSelected) {
                rightX = 190;
                addMenuItem(5, 190, 6, -1, -1, false, "");
                rightY = 44;
            } else {
                // In this branch the lower buttons are shifted down by topMargin.
                addMenuItem(15, 64, topMargin + 248, 46, 29, false, getFlipButtonLabel());
                addMenuItem(13, 186, 42, -1, -1, true, " Moco\n\u30b2\u30fc\u30e0");
                addMenuItem(5, 8, topMargin + 246, -1, -1, false, "");
                rightX = 186;
                rightY = topMargin + 246;
            }
            addMenuItem(6, rightX, rightY, -1, -1, false, "");
            // A strip is drawn only when its height is positive. A zero topMargin or
            // bottomMargin draws nothing.
            if (topMargin > 0)
                drawer.drawImage(andBaseImage, 0, -boardOffsetY, 0, 0, 240, topMargin);
            if (bottomMargin > 0)
                drawer.drawImage(andBaseImage, 0, 240, 0, 0, 240, bottomMargin);
        } else if (singleRowLayout) {
            // 一列に並べたボタン
            addMenuItem(5, 2, topMargin - 44, -1, -1, false, "");
            // Five buttons sit 48 px apart at x 2, 50, 98, 146 and 194, all 44 px above
            // topMargin.
            addMenuItem(8, 50, topMargin - 44, -1, -1, false, "");
            addMenuItem(9, 98, topMargin - 44, -1, -1, false, "");
            addMenuItem(10, 146, topMargin - 44, -1, -1, false, "");
            addMenuItem(6, 194, topMargin - 44, -1, -1, false, "");
            if (topMargin > 0)
                drawer.drawImage(andBaseImage, 0, -boardOffsetY, 0, 0, 240, topMargin);
            if (bottomMargin > 0)
                drawer.drawImage(andBaseImage, 0, 240, 0, 0, 240, bottomMargin);
        } else if (!portraitLayout) {
            layoutDialogButtons(4, 132);
            addMenuItem(20, 27, 90, 46, 29, false, getOrientationLabel(configOrientation));
            addMenuItem(7, 4, 28, -1, -1, false, "");
            addMenuItem(8, 52, 28, -1, -1, false, "");
            addMenuItem(9, 4, 66, -1, -1, false, "");
            addMenuItem(10, 52, 66, -1, -1, false, "");
            int mocoX;
            if (handCursorEnabled) {
                addMenuItem(5, 348, 104, -1, -1, false, "");
                addMenuItem(6, 398, 104, -1, -1, false, "");
                addMenuItem(4, 372, 164, -1, -1, true, "");
                mocoX = 370;
            } else {
                addMenuItem(5, 348, 54, -1, -1, false, "");
                addMenuItem(6, 348, 104, -1, -1, false, "");
                addMenuItem(4, 348, 164, -1, -1, true, "");
                mocoX = 28;
            }
            addMenuItem(13, mocoX, 18, -1, -1, true, " Moco\n\u30b2\u30fc\u30e0");
            addMenuItem(11, 9, 164, -1, -1, false, "");
            addMenuItem(12, handCursorEnabled ? 398 : 348, 164, -1, -1, false, "");
            // leftPanelWidth is the source width of the left strip, and rightStripWidth is the width of the strip
            // drawn at x 240.
            drawer.drawImage(andYBase1Image, -boardOffsetX, 0, 0, 0, leftPanelWidth, 240);
            drawer.drawImage(andYBase2Image, 240, 0, 0, 0, rightStripWidth, 240);
        } else {
            addMenuItem(0, 56, topMargin + 248, -1, -1, true, "");
            addMenuItem(1, 56, topMargin + 328, -1, -1, true, "");
            addMenuItem(2, 4, topMargin + 288, -1, -1, true, "");
            addMenuItem(3, 108, topMargin + 288, -1, -1, true, "");
            addMenuItem(4, 56, topMargin + 288, -1, -1, true, "");
            addMenuItem(20, 5, topMargin + 328, 46, 29, false, getOrientationLabel(configOrientation));
            addMenuItem(16, 109, topMargin + 328, 46, 29, false, getFlipButtonLabel());
            if (isBackgroundEnabled()) {
                addMenuItem(19, 109, topMargin + 248, 46, 29, false, "\u30dc\u30bf\u30f3\n \u914d\u7f6e");
            }
            if (hasTenKey) {
                addMenuItem(18, 109, topMargin + 248, 46, 29, false, "10\u30ad\u30fc\n\u64cd\u4f5c\u3078");
            }
            if (handCursorEnabled && (flags & 4) == 0) {
                addMenuItem(7, 4, 6, -1, -1, false, "");
                addMenuItem(8, 54, 6, -1, -1, false, "");
                addMenuItem(9, 4, 44, -1, -1, false, "");
                addMenuItem(10, 54, 44, -1, -1, false, "");
                addMenuItem(14, 8, 8, 46, 29, false, getFlipButtonLabel());
                addMenuItem(13, 186, 42, -1, -1, true, " Moco\n\u30b2\u30fc\u30e0");
            } else {
                addMenuItem(7, 4, topMargin + 248, -1, -1, false, "");
                addMenuItem(8, 108, topMargin + 248, -1, -1, false, "");
                addMenuItem(9, 4, topMargin + 328, -1, -1, false, "");
                addMenuItem(10, 108, topMargin + 328, -1, -1, false, "");
                if (handCursorEnabled) {
                    addMenuItem(13, 186, 42, -1, -1, true, " Moco\n\u30b2\u30fc\u30e0");
                }
            }
            addMenuItem(11, 26, topMargin + 284, -1, -1, false, "");
            addMenuItem(12, 108, topMargin + 284, -1, -1, false, "");
            addMenuItem(5, 172, topMargin + 258, -1, -1, false, "");
            addMenuItem(6, 172, topMargin + 316, -1, -1, false, "");
            // Flag 0x400 skips the overlay. The same bit keeps getTextScale at 100.
            if ((flags & 0x400) == 0) {
                drawMenu2();
            }
            if (topMargin > 0)
                drawer.drawImage(andBaseImage, 0, -boardOffsetY, 0, 0, 240, topMargin);
            if (bottomMargin > 0)
                drawer.drawImage(andBaseImage, 0, 240, 0, 0, 240, bottomMargin);
        }
        drawMenuButtons();

        // ステータスリセット
        autoDiscard = true;
        autoWin = false;
        pagingEnabled = false;
        scrollEnabled = false;
        isIppatsu = false;
        selectedIndex = -1;
        canTsumo = false;
        flipped = false;

        // Unlights buttons 0 to 4 after the layout is rebuilt.
        setSlotLit(0, false);
        setSlotLit(1, false);
        setSlotLit(2, false);
        setSlotLit(3, false);
        setSlotLit(4, false);

        // The index must be checked against -1 before it indexes itemVisible, or the lookup
        // throws.
        if (findItemSlot(13) != -1 && itemVisible[findItemSlot(13)])
            setSlotLit(13, false);

        findTouchedItem(-1, -1, 0);
        drawer.requestRedraw(3);
        drawer.endFrame();
    }

    /**
     * Centres text in a 240 px width, so text 100 px wide starts at x 70. Text wider than 240 gets
     * a negative x.
     */
    private void drawCenteredText3(String text, int y) {
        drawHighlightText(text, (240 - textWidth(text)) / 2, y);
    }

    private int countTilesOf(int tile) {
        int count = 0;
        // Only the first discardCount entries of trialHand are counted.
        for (int i = 0; i < discardCount; i++) {
            if (trialHand[i] == tile) {
                count++;
            }
        }
        return count;
    }

    private int countDragonMelds() {
        int count = 0;
        for (int i = 0; i < 4; i++) {
            // Only the low 12 bits are compared, so higher flag bits do not matter.
            int tile = handMelds[i] & 0xFFF;
            if (tile == 0x70E || tile == 0x80F || tile == 0x900) {
                count++;
            }
        }
        return count;
    }

    private boolean isPinfu() {
        // Returns false before scanning when the current tile has flags, when ready is false, or
        // when any tile is flagged.
        if (countTileBonus(headTile) > 0 || !closedHand) {
            return false;
        }
        if (countTripletMelds() != 0) {
            return false;
        }
        for (int i = 0; i < 4; i++) {
            int tile = handMelds[i];
            if ((tile & 0x20000) != 0) {
                int id = tile & 0xFFF;
                int kanDora = id + 2;
                // Only tiles carrying the 0x20000 bit are tested, by their low 12 bits. With
                // winningTile 0x13, id 0x13 matches because 0x15 ends in 5, not 9. id 0x11 does not
                // match, because its low hex digit is 1.
                if ((id == winningTile && (kanDora & 0xF) != 9) || (kanDora == winningTile && (id & 0xF) != 1)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The write order is the file format: player, flags, sleepSetting, launchCount, lastLaunchDay,
     * extraLaunches, three dx/dy pairs, device name, 15 longs, then 50 ints. Whatever reads "config"
     * must use the same order. Any exception skips the commit and is ignored.
     */
    private void saveConfig() {
        try {
            DataOutputStream out = ConfigStore.openOutput("config", 0);
            int mode = flags;
            int player = savedOrientation != configOrientation ? savedOrientation : configOrientation;
            out.writeInt(player);
            out.writeInt(mode);
            out.writeInt(sleepSetting);
            out.writeInt(launchCount);
            out.writeInt(lastLaunchDay);
            out.writeInt(extraLaunches);

            for (int i = 0; i < 3; i++) {
                out.writeInt(avgDx[i]);
                out.writeInt(avgDy[i]);
            }

            out.writeUTF(getDeviceName());
            // configTimes needs at least 15 entries and configTiles at least 50. A shorter array
            // throws here and nothing is committed.
            for (int i = 0; i < 15; i++) {
                out.writeLong(configTimes[i]);
            }
            for (int i = 0; i < 50; i++) {
                out.writeInt(configTiles[i]);
            }

            out.close();
            ConfigStore.commit();
        } catch (Exception ignored) {
        }
    }

    /**
     * The slot indexes hitFlags, heldSlot and heldKey. When the touch leaves its tile or moves
     * to another, the old tile is unlit first and its keys are released after.
     */
    private void updateSlot(int x, int y, int slot) {
        if (!hitFlags[slot]) {
            return;
        }

        if (!canSelect(x, y, slot)) {
            int tile = findHandValue(x, y, slot);
            // With no tile under the touch, the held action is released and cleared to -1.
            if (tile == -1) {
                if (heldSlot[slot] != -1) {
                    drawer.beginFrame();
                    setSlotLit(heldSlot[slot], false);
                    drawer.endFrame();
                    onSlotReleased(heldSlot[slot]);
                    releaseKey(heldKey[slot]);
                    heldSlot[slot] = -1;
                }
            } else if (tile != heldSlot[slot]) {
                if (heldSlot[slot] != -1) {
                    drawer.beginFrame();
                    setSlotLit(heldSlot[slot], false);
                    drawer.endFrame();
                    onSlotReleased(heldSlot[slot]);
                    releaseKey(heldKey[slot]);
                }
                onTileSelected(x, y, slot);
            }
        }

        // Slot 0 also tracks the tapped cell and the highlighted claim tile.
        if (slot == 0) {
            int cell = findTappedCell(x, y);
            if (cell != -1) {
                if (cell != tappedCell) {
                    onTileSelected(x, y, 0);
                }
            } else if (tappedCell != -1) {
                redrawRequested = true;
                tappedCell = -1;
            }

            int tile = findAltHitIndex(x, y, true);
            if (tile != -1) {
                if (tile != touchedAltIndex) {
                    if (touchedAltIndex != -1) {
                        drawer.beginFrame();
                        setClaimLit(touchedAltIndex, false);
                        drawer.endFrame();
                    }
                    onTileSelected(x, y, 0);
                }
            } else {
                // touchedAltIndex returns to -1 only when no claim tile is under the touch.
                // Moving to another tile only unlights the old one here.
                if (touchedAltIndex != -1) {
                    drawer.beginFrame();
                    setClaimLit(touchedAltIndex, false);
                    drawer.endFrame();
                    touchedAltIndex = -1;
                }
            }
        }
    }

    /**
     * Returns a percentage for the button font. Only buttons 7 to 10 shrink to 75, and only in the
     * dialog layout with background enabled and flag 0x400 clear. A single-line label no wider
     * than 24 px keeps 100.
     */
    private int getTextScale(int buttonId) {
        if (!portraitLayout || touchLayout || singleRowLayout) {
            return 100;
        }
        if ((flags & 0x400) != 0) {
            return 100;
        }
        if (!isBackgroundEnabled()) {
            return 100;
        }

        int idx = findItemSlot(buttonId);
        if (idx >= 0) {
            if (textBuffers[idx].toString().indexOf("\n") < 0) {
                if (maxTextWidth(new String(textBuffers[idx])) <= 24) {
                    return 100;
                }
            }
        }

        switch (buttonId) {
            case 7:
            case 8:
            case 9:
            case 10:
                return 75;
            default:
                return 100;
        }
    }

    private void clearStateEmpty() {
    }

    private void drawButton(int index, String label, int x, int y, int width, int height, boolean pressed) {
        if (isDisplayReady()) {
            drawer.setFontSize(10);
        }

        int textWidth = maxTextWidth(label);
        int fontHeight = drawer.getFontSize();
        Sprite sprite = getButtonForIndex(index);

        int drawX = x;
        int drawY = y;
        int frameWidth = width;
        int frameHeight = height;

        // 牌の周りに配置するボタン
        if (buttonsClustered) {
            switch (index) {
                case 0:
                    drawX = buttonX + percentOf(14) - boardOffsetX;
                    drawY = buttonY + percentOf(4) - boardOffsetY;
                    break;
                case 1:
                    drawX = buttonX + percentOf(14) - boardOffsetX;
                    drawY = buttonY + percentOf(51) - boardOffsetY;
                    break;
                case 2:
                    drawX = buttonX + percentOf(4) - boardOffsetX;
                    drawY = buttonY + percentOf(13) - boardOffsetY;
                    break;
                case 3:
                    drawX = buttonX + percentOf(51) - boardOffsetX;
                    drawY = buttonY + percentOf(13) - boardOffsetY;
                    break;
                default:
                    break;
            }
        }

        if (sprite != null) {
            // The sprite holds two frames stacked vertically: the top half is drawn normally and
            // the bottom half when pressed.
            int srcY = pressed ? sprite.getHeight() / 2 : 0;
            drawer.drawImageScaled(sprite, drawX, drawY, 0, srcY, sprite.getWidth(), sprite.getHeight() / 2, getBoardOffset());
        } else {
            int color = pressed ? Color.rgb(0x66, 0x66, 0x66) : Color.rgb(0x33, 0x33, 0x33);
            drawButtonFrame(drawX, drawY, frameWidth, frameHeight, color);
        }

        int labelY = drawY + 1;

        // Buttons 14 to 20 use a font two sizes smaller with plain grey text. The rest get white
        // text with a black outline.
        if (14 <= index && index <= 20) {
            drawer.setFontSize(drawer.getFontSize() - 2);
            textWidth = maxTextWidth(label);
            fontHeight = drawer.getFontSize();
        }

        // Scales the font by getTextScale with integer division, so size 10 at 75 gives 7. Width
        // and height are measured again so centring uses the final size.
        drawer.setFontSize(drawer.getFontSize() * getTextScale(index) / 100);
        textWidth = maxTextWidth(label);
        fontHeight = drawer.getFontSize();

        // This return comes before the reset to size 12 at the end, so a null label leaves the
        // scaled font size in place.
        if (label == null) {
            return;
        }

        int newlineIndex = label.indexOf("\n");
        if (newlineIndex >= 0) {
            // Two font heights plus 1 px. With font size 10 this is 21, and the second line is
            // drawn one font size below the first.
            int lineHeight = fontHeight + (drawer.getFontSize() + 1);
            String line1 = label.substring(0, newlineIndex);
            String line2 = label.substring(newlineIndex + 1);

            if (14 <= index && index <= 20) {
                int textX = drawX + (frameWidth - textWidth) / 2;
                int textY = y + (frameHeight - lineHeight) / 2;
                drawText(line1, textX, textY + 0, Color.rgb(170, 170, 170));
                drawText(line2, textX, textY + drawer.getFontSize() + 0, Color.rgb(170, 170, 170));
            } else {
                int textX = drawX + (frameWidth - textWidth) / 2;
                int textY = labelY + (frameHeight - lineHeight) / 2;
                drawOutlinedText(line1, textX, textY - 1 + 0, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
                drawOutlinedText(line2, textX, textY + drawer.getFontSize() + 0, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
            }
        } else {
            if (14 <= index && index <= 20) {
                int textX = drawX + (frameWidth - textWidth) / 2;
                int textY = y + (frameHeight - fontHeight) / 2;
                drawText(label, textX, textY - 1 + 0, Color.rgb(170, 170, 170));
            } else {
                int textX = drawX + (frameWidth - textWidth) / 2;
                int textY = labelY + (frameHeight - fontHeight) / 2;
                drawOutlinedText(label, textX, textY - 2 + 0, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
            }
        }

        drawer.setFontSize(12);
    }

    /**
     * Encodes every byte, letters and digits included, in lowercase hex using the platform default
     * charset. "A" becomes "%41".
     */
    private String toPercentEncoding(String input) {
        byte[] bytes = input.getBytes();
        String encoded = "";
        for (int i = 0; i < bytes.length; i++) {
            encoded += "%";
            // Java bytes are signed, so negatives get 256 added: byte -1 becomes 255 and is
            // written as "%ff".
            int value = bytes[i];
            if (value < 0) {
                value += 256;
            }
            // Pads to two hex digits, so 10 becomes "%0a" rather than "%a".
            if (value < 16) {
                encoded += "0";
            }
            encoded += Integer.toHexString(value);   // 16進数に変換したものを追加する。
        }

        return encoded;
    }

    /**
     * Counts matches in all 34 drawPool entries plus doraIndicators[0], so drawPool must hold at
     * least 34 values.
     */
    private int countTileInHand(int tile) {
        int sum = 0;
        for (int i = 0; i < 34; i++) {
            if (drawPool[i] != tile) {
                continue;
            }
            sum++;
        }
        if (doraIndicators[0] == tile) {
            sum++;
        }
        return sum;
    }

    /**
     * gameType is not used, so 1200 gives "1200点".
     */
    private String netRankingEntry(int gameType, int score) {
        return score + "点";
    }

    /**
     * Needs at least three open tiles, then tries all four ways to choose three of indices 0 to 3.
     */
    private boolean hasMixedTripleSequence() {
        if (countSequences() < 3) {
            return false;
        }
        if (isSameNumberAllSuits(0, 1, 2)) {
            return true;
        }
        if (isSameNumberAllSuits(0, 1, 3)) {
            return true;
        }
        if (isSameNumberAllSuits(0, 2, 3)) {
            return true;
        }
        return isSameNumberAllSuits(1, 2, 3);
    }

    /**
     * Keeps a top-10 score list per gameType. Each list is ten ints at byte offset gameType*0x30+4
     * of store "0", so each gameType gets 48 bytes and gameType 2 starts at 100. Returns the
     * 1-based rank of the new score, or 0 when it is below all ten or the store fails.
     */
    private int insertScore(int score, int gameType) {
        int insertedIndex = 0;
        try {
            int index = 0;
            int offset = (gameType * 0x30) + 4;
            DataOutputStream out = ConfigStore.openOutput("0", offset);
            boolean inserted = false;
            for (int i = 0; i < 10; i++) {
                // Assumes the list is in descending order. The score goes before the first entry
                // it is greater than or equal to, so on a tie it ranks above the older score. The
                // old tenth entry is dropped because index stops one short.
                if (score >= highScores[gameType][i] && !inserted) {
                    out.writeInt(score);
                    insertedIndex = i + 1;
                    inserted = true;
                } else {
                    out.writeInt(highScores[gameType][index]);
                    index++;
                }
            }
            out.close();
            ConfigStore.commit();

            // Reads the table back so highScores matches what was committed.
            DataInputStream in = ConfigStore.openInput("0", offset);
            for (int i = 0; i < 10; i++) {
                highScores[gameType][i] = in.readInt();
            }
            in.close();
        } catch (Exception ignored) {
            insertedIndex = 0;
        }

        return insertedIndex;
    }

    /**
     * Pairs with the combined slots in setSlotLit: 31 and 33 release key 4, and 32 and 34 release
     * key 5. Other slots release nothing here.
     */
    private void onSlotReleased(int slot) {
        switch (slot) {
            case 31:
            case 33:
                releaseKey(4);
                return;
            case 32:
            case 34:
                releaseKey(5);
                return;
            default:
                break;
        }
    }

    private int noIndex(int tile) {
        return -1;
    }

    private void drawTextAt(String text, int x, int y) {
        // Moves y from the top of the text to the first baseline. Later lines follow 16 px apart
        // whatever the font size.
        y += (drawer.getFontSize() - drawer.getDescent());
        int start = 0;
        while (true) {
            int idx = text.indexOf('\n', start);
            if (idx == -1) {
                drawer.drawString(text.substring(start), x, y);
                return;
            }
            drawer.drawString(text.substring(start, idx), x, y);
            start = idx + 1;
            y += 16;
        }
    }

    /**
     * Slots 31 to 34 light two buttons each: 31 lights 0 and 2, 32 lights 0 and 3, 33 lights 1 and
     * 2, 34 lights 1 and 3. Cases 31 and 33 break to reach the shared button 2 below, while 32 and
     * 34 return.
     */
    private void setSlotLit(int slot, boolean state) {
        switch (slot) {
            case 31:
                redrawButton(0, state);
                break;
            case 32:
                redrawButton(0, state);
                redrawButton(3, state);
                return;
            case 33:
                redrawButton(1, state);
                break;
            case 34:
                redrawButton(1, state);
                redrawButton(3, state);
                return;
            default:
                redrawButton(slot, state);
                return;
        }
        redrawButton(2, state);
    }

    private int countAdjacent(int tile) {
        // Steps three along the low hex digit: 1 to 3 look up, 7 to 9 look down, and 4 to 6 look
        // both ways. Tile 0x15 counts 0x12 and 0x18. A low digit of 0 or above 9 gives 0.
        switch (tile & 0xF) {
            case 1:
            case 2:
            case 3:
                return countTileInHand(tile + 3);
            case 4:
            case 5:
            case 6:
                return countTileInHand(tile - 3) + countTileInHand(tile + 3);
            case 7:
            case 8:
            case 9:
                return countTileInHand(tile - 3);
            default:
                return 0;
        }
    }

    /**
     * rank indexes the ten saved scores of gameType, so it must be 0 to 9.
     */
    private String bestScoreEntry(int gameType, int rank) {
        return netRankingEntry(gameType, highScores[gameType][rank]);
    }

    /**
     * Needs at least three flagged tiles, then tries all four ways to choose three of indices 0 to
     * 3.
     */
    private boolean hasTripleTriplets() {
        if (countTripletMelds() < 3) {
            return false;
        }
        if (isSameTile(0, 1, 2)) {
            return true;
        }
        if (isSameTile(0, 1, 3)) {
            return true;
        }
        if (isSameTile(0, 2, 3)) {
            return true;
        }
        return isSameTile(1, 2, 3);
    }

	// (0, 0) of the MahjongView on the screen
	// Tile codes: 0x20000 and 0x10000 are kind flags, 0xf0 the suit, 0xf the number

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
					os.writeInt(highScores[player][a]);
				}
				os.writeInt(registeredScores[player]);
				os.writeInt(rankingIds[player]);
			}
			os.writeBoolean(allowSpecial);
			os.writeBoolean(gameOver);
			os.writeBoolean(gameOver);
			os.writeBoolean(handSelecting);
			os.writeInt(bgmVolume);
			os.writeInt(adCount);
			os.writeInt(adCount);
			os.writeInt(adCount);
			// The 3 by 12 board stores three ints per cell (tile, count, button tile), which is
			// 108 ints in row order.
			for(b=0;b<3;b++){
				for(a=0;a<12;a++){
					os.writeInt(tileGrid[b][a]);
					os.writeInt(dealtGrid[b][a]);
					os.writeInt(cpuGrid[b][a]);
				}
			}
			for (a= 0; a <6; ++a) {
				os.writeInt(doraIndicators[a]);
			}
			// The loop variable only counts the 17 entries of each table; it does not index
			// players.
			for (int player=0; player<17;player++) {
				os.writeInt(playerDiscards[player]);
				os.writeInt(cpuDiscards[player]);
			}
			for (int player=0; player<14;player++) {
				os.writeInt(playerHand[player]);
				os.writeInt(cpuHand[player]);
			}
			for (int player=0; player<2;player++) {
				os.writeInt(bankPoints[player]);
				os.writeBoolean(furitenFlags[player]);
				os.writeBoolean(bigBetAvailable[player]);
			}
			for(a=0;a<5;a++){
				os.writeInt(handStats[a]);
			}

			os.writeInt(handCount);
			os.writeInt(dealPos);
			os.writeInt(tilesLeft);
			os.writeInt(playerDiscardCount);
			os.writeInt(discardIndex);
			os.writeInt(dealerSeat);
			os.writeInt(bigBetSeat);
			os.writeInt(cursorX);
			os.writeInt(cursorY);
			os.writeInt(handCursor);
			os.writeInt(headTile);
			os.writeInt(returnState);
			os.writeInt(gameLevel);
			os.writeInt(lastFetchMonth);
			os.writeInt(nextFetchMonth);
			// Each of the 20 labels goes through writeUTF, which throws on a null entry. Any
			// exception lands in the catch block.
			for(a=0;a<20;a++){
				os.writeUTF(miniNotices[a]);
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

	private void drawText(String text, int x, int y, int color) {
		drawer.setColor(color);
		drawTextAt(text, x, y);
	}

	/**
	 * Text slots draw as buttons shifted from screen to board coordinates. Other slots repaint
	 * their background, unless a visibility rule below hides them, and a hidden slot keeps its
	 * slotLit value.
	 */
	private void redrawButton(int id, boolean lit) {
		int index = findItemSlot(id);
		if (index >= 0) {
			if (itemVisible[index]) {
				drawButton(id, new String(textBuffers[index]), itemXs[index] - boardOffsetX, itemYs[index] - boardOffsetY, itemWidths[index], itemHeights[index], lit);
				slotLit[index] = lit;
			} else if (!hasNet) {
				if (id == 4 && !tsumo) {
					return;
				}
				if (21 <= id && id <= 30 && !autoWin) {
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
				if (portraitLayout && !touchLayout && !wideScreen && (flags & 0x400) == 0 && (14 > id || id > 20)) {
					x = itemXs[index];
					y = itemYs[index];
					w = itemWidths[index];
					h = itemHeights[index];
				} else {
					// Covers one pixel past each edge, for example a 10x10 slot at (5,5) repaints
					// 12x12 from (4,4).
					x = itemXs[index] - 1;
					y = itemYs[index] - 1;
					w = itemWidths[index] + 2;
					h = itemHeights[index] + 2;
				}
				drawBackgroundRegion(x, y, w, h);
				slotLit[index] = false;
			}
		}
	}

	/**
	 * Ends by returning state to the value kept in returnState, but only after a key is pressed.
	 */
	private void showWaits() {
		setSoftKeyLabels("", "\u623b\u308b");
		lockRenderer();
		drawWaits();
		flushPendingRedraw();
		waitForKeyOrTouch();
		screenState = returnState;
	}

	/**
	 * Counts copies among the 36 board cells, the first doraIndicators entry and the 14 cpuHand
	 * entries.
	 */
	private int countVisible(int val) {
		int ans=0;
		for(int b=0;b<3;b++){
			for(int a=0;a<12;a++){
				if(cpuGrid[b][a]==val){
					ans++;
				}
			}
		}
		if(doraIndicators[0]==val){
			ans++;
		}
		for(int a=0;a<14;a++){
			if(cpuHand[a]==val){
				ans++;
			}
		}
		return ans;
	}

	// True for 1-4-7 of one suit in any order
	private boolean isStraight(int idx1, int idx2, int idx3) {
		int[] tiles = handMelds;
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
	 * A touch consumed by handleCalibrationEvent does not reach handleInput.
	 */
	private void dispatchEvent(int type, int value) {
		if (handleCalibrationEvent(type, value)) {
			return;
		}
		handleInput(type, value);
	}

	/**
	 * The slot is the pointer index. The held id is reset to -1 first, so a press that hits
	 * nothing leaves no held id.
	 */
	private void onTileSelected(int x, int y, int slot) {
		if (selfDrawn) {
			return;
		}
		int[] held = heldSlot;
		held[slot] = -1;
		tappedCell = -1;
		touchedAltIndex = -1;
		if ((held[slot] = findHandValue(x, y, slot)) != -1) {
			setDisplayMode(heldSlot[slot], slot, true);
			touchHeld = true;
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
						heldKey[slot] = actionForItem(id);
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
		tappedCell = cell;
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
				// In state 13, items 7 to 15 pick entries 0 to 8 instead of going to ignore.
				if (screenState == 13) {
					index -= 7;
					helpPage = index;
					needsRepaint = true;
					break;
				}
				ignore(index);
				break;
			default:
				break;
			}
		}
	}

	private int findAction(int key) {
		return -1;
	}

	private void drawCenteredText(String text, int y, int color) {
		drawer.setColor(color);
		// Centres on the 240 pixel board, so text 100 wide starts at x 70.
		drawTextAt(text, (240 - maxTextWidth(text)) / 2, y);
	}

	private void redrawSlot(int id) {
		int index = findItemSlot(id);
		if (index >= 0) {
			redrawButton(id, slotLit[index]);
		}
	}

	// Stores the column and row of the best rated tile in result[0] and result[1]
	private void findBestTile(int[] result) {
		result[0] = 0;
		result[1] = 0;
		int best = -99999999;
		for (int b = 0; b < 3; b++) {
			for (int a = 0; a < 12; a++) {
				int tile = cpuGrid[b][a];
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
			if (playerDiscards[a] == val) {
				ans++;
			}
		}
		return ans;
	}

	/**
	 * Result is 0 to 4 over the four hand entries.
	 */
	private int countSequences() {
		int ans = 0;
		for (int a = 0; a < 4; a++) {
			if ((handMelds[a] & 0x20000) != 0) {
				ans++;
			}
		}
		return ans;
	}

	// True for one number in three different suits
	private boolean isSameNumberAllSuits(int idx1, int idx2, int idx3) {
		int[] tiles = handMelds;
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
		if (!hitFlags[slot]) {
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
				if (hasTenKey) {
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
				configOrientation = nextOrientation(configOrientation);
				showModeMessage = true;
				messageUntil = System.currentTimeMillis() + 4000L;
			}
			heldSlot[slot] = -1;
			if (!canUseAction(heldKey[slot])) {
				releaseKey(heldKey[slot]);
			}
			if (heldKeyBits == 0) {
				touchHeld = false;
			}
		}
		if (slot != 0) {
			return;
		}
		int cell = tappedCell;
		if (cell != -1) {
			int action = actionForCell(cell);
			if (action != 0) {
				// The cell is cleared only when it maps to a non-zero action. Otherwise it stays
				// set.
				tappedCell = -1;
				dialogTop = -1;
				tapKey(action);
			}
		}
		int index = touchedAltIndex;
		if (index != -1) {
			if (altLayout) {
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
				if (altLayout) {
					break;
				}
				if (screenState == 13) {
					key = 5;
					break;
				}
				key = defaultValue();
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
		boolean inDialog = true;
		if ((flags & 1) == 0 && !renderLocked) {
			inDialog = false;
		}
		// Runs when outside a dialog with the clock on, or when no time has been drawn yet. State
		// -4 never refreshes.
		if(((portraitLayout == false) && inDialog || currentItem == 0) && screenState != 0xFFFFFFFC) {
			Calendar cal = Calendar.getInstance();
			// Minutes since midnight, 0 to 1439, for example 13:05 gives 785.
			int a =cal.get(Calendar.HOUR_OF_DAY)*60 + cal.get(Calendar.MINUTE);
			int last = currentItem;
			if(last != a || last == 0) {
				currentItem= a;
				drawClock(inDialog);
			}
		}
	}

	private void drawGradientBox(int x, int y, int w, int h, boolean lit) {
		int row = 0;
		if (darkMode) {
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
		int[] discards = cpuDiscards;
		int index = discardIndex;
		int[][] grid = cpuGrid;
		// The chosen tile is appended to cpuDiscards, which saveData stores with 17 entries, and
		// its cell is marked empty.
		int tile = discards[index] = grid[pos[1]][pos[0]];
		grid[pos[1]][pos[0]] = 8388608;
		discardIndex = index + 1;
		tilesLeft--;
		shuffleWall(grid, false);
		lockRenderer();
		drawBoard();
		flushAndSleep(100);
		if (checkAndCommit(tile)) {
			return true;
		}
		return false;
	}

	/**
	 * Counts the same places as countVisible, plus both 17-entry tables.
	 */
	private int countTileOnBoard(int val) {
		int ans=0;
		for(int b=0;b<3;b++){
			for(int a=0;a<12;a++){
				if(cpuGrid[b][a]==val){
					ans++;
				}
			}
		}
		for(int a=0;a<17;a++){
			if(playerDiscards[a] == val)
				ans++;
			if(cpuDiscards[a]==val)
				ans++;
		}
		if(doraIndicators[0]==val){
			ans++;
		}
		for(int a=0;a<14;a++){
			if(cpuHand[a]==val){
				ans++;
			}
		}
		return ans;
	}

	// Fetches the notice lines at most once a month unless forced
	private boolean checkUpdate(boolean showWait) {
		Calendar cal = Calendar.getInstance();
		// Calendar.MONTH counts from 0, so March of year Y gives Y*100+3. lastFetchMonth holds the
		// month of the last successful fetch.
		int month = cal.get(Calendar.YEAR) * 100 + cal.get(Calendar.MONTH) + 1;
		if (month == lastFetchMonth && !forceFetch) {
			return true;
		}
		int next = nextFetchMonth;
		// nextFetchMonth is the earliest month for the next fetch, as sent in reply field 1. It is honoured
		// only when the wait screen is shown.
		if (month < next && next != 0 && showWait && !forceFetch) {
			return true;
		}
		int a = 0;
		if (showWait) {
			fillRect(0, 0, 240, 240, Color.rgb(0, 0, 0));
			renderer.unlock();
		}
		String[] fields = splitString('|', fetchPageText("http://info.app-maker.example/common/getinfo.php?last=" + lastFetchMonth + "&app=Majan17&type=2"));
		if (showWait) {
			lockRenderer();
		}
		// The reply is split on '|' and must hold "OK", the next month and 20 labels, which is at
		// least 22 fields. A reply with fewer fields fails like any other.
		if (fields[0].equals("OK") && fields.length >= 22) {
			for (; a < 20; a++) {
				miniNotices[a] = fields[a + 2];
			}
			lastFetchMonth = month;
			nextFetchMonth = parseLeadingInt(fields[1]);
			saveData();
			return true;
		}
		return false;
	}

	/**
	 * Needs the 0x10000 flag on all three tiles and compares only number bits, so 0x10005 and
	 * 0x10025 match.
	 */
	private boolean isSameTile(int idx1, int idx2, int idx3) {
		int[] tiles = handMelds;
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
		if (!portraitLayout || !Majan17.fullScreen) {
			activity.setFullScreen(true);
			updateTextField(1, "");
			updateTextField(2, "");
			refreshButtons();
			if (portraitLayout) {
				if (!touchLayout && !wideScreen) {
					return;
				}
				renderer.beginFrame();
				int top = boardOffsetY;
				fillRect(0, -top, 240, top, Color.rgb(0, 0, 0));
			} else {
				renderer.beginFrame();
				int left = boardOffsetX;
				fillRect(-left, 0, left, 240, Color.rgb(0, 0, 0));
				fillRect(240, 0, rightStripWidth, 240, Color.rgb(0, 0, 0));
			}
			renderer.endFrame();
		}
	}

	private void flushPendingSlots() {
		if (!dataReady && !slot8Dirty && !slot9Dirty && !slot10Dirty) {
			return;
		}
		// Lets redrawButton paint ids 7 to 10, which it skips otherwise.
		redrawingRankSlots = true;
		synchronized (Lock.lock) {
			// A frame that is already open is drawn into directly. A frame in progress is used
			// only from the game thread. Otherwise a frame of its own is opened.
			if (drawer.isFrameOpen()) {
				if (dataReady) {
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
			} else if (drawer.isLocked()) {
				// Only the main thread may draw now; others leave it for later
				if (Thread.currentThread().getId() != mainLoopThread.getId()) {
					// The dirty flags stay set, so a later call still draws these slots.
					dialogOpen2 = true;
					redrawingRankSlots = false;
					return;
				}
				boolean held = drawer.isCanvasHeld();
				if (!held) {
					drawer.beginFrame();
				}
				if (dataReady) {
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
				if (!held) {
					drawer.endFrame();
				}
			} else {
				drawer.beginFrame();
				if (dataReady) {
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
			dataReady = false;
			slot8Dirty = false;
			slot9Dirty = false;
			slot10Dirty = false;
		}
		redrawingRankSlots = false;
	}

	/**
	 * In states 102 and 103, keys 2 to 5 flag a claim, 20 becomes 9 and 21 becomes 18. In state
	 * 104, 21 becomes 1 and sets ronChoice to 3.
	 */
	private int remapKey(int ret) {
		switch(screenState) {
		case 102:
		case 103:
			if (2 <= ret&&ret <= 5) {
				isInputDone = true;
			} else if (ret == 20){
				ret = 9;
			} else if (ret == 21){
				ret = 18;
			}
			break;
		case 104:
			if (ret == 21){
				ret = 1;
				ronChoice = 3;
			}
			break;
		default:
			break;
		}
		return ret;
	}


	private void drawClock(boolean dead) {
		if(portraitLayout){
			return;
		}
		String sTime;
		Calendar now = Calendar.getInstance();
		int hour=now.get(Calendar.HOUR_OF_DAY);
		int minute=now.get(Calendar.MINUTE);
		// A single-digit hour gets a leading space and minutes get a leading zero, so 9:05 becomes
		// " 9:05" and the width stays fixed.
		sTime=(hour < 10 ? " ":"")+hour+":"+(minute<10?"0":"")+minute;

		synchronized(Lock.lock){
			drawer.beginFrame();
			drawer.drawImage(andYBase2Image,240,0, 0,0, rightStripWidth,14);
			if(dead){
				drawOutlinedText(renderLocked?"*LMW*":sTime,(rightStripWidth-30)/2+240, 1, Color
						.rgb(255, 255, 255), Color.rgb(
						0, 0, 0));
			}
			drawer.endFrame();
		}
		return;
	}

	private void drawButtonWithLabels(String leftLabel, String rightLabel, int x, int y, int width, int height,
			int fontSize, boolean grayOut) {
		// This holds the font size, which is restored on exit.
		int savedFontSize = drawer.getFontSize();
		drawer.setFontSize(fontSize);

		int leftLabelWidth=maxTextWidth(leftLabel);

		if (grayOut) {
			drawGradientBox(x, y, width, height, true);
		} else {
			drawGradientBox(x, y, width, height, false);
		}

		if(rightLabel==null){
			// centered single label
			int tx, ty;
			tx = x + ((width - leftLabelWidth) / 2);
			ty = y + ((height - fontSize) / 2);
			if(grayOut){
				drawShadowText(leftLabel, tx, ty, Color.rgb(0, 0,
						0));
			}else{
				drawOutlinedText(leftLabel, tx, ty, Color.rgb(255, 255,
						255), Color.rgb(0, 0, 0));
			}
		}else{
			int rightLabelWidth=maxTextWidth(rightLabel);
			if(!grayOut){
				drawOutlinedText(leftLabel, x+8, y +((height - fontSize) / 2), Color.rgb(255, 255,
						255), Color.rgb(0, 0, 0));
				// Two labels are placed 8 px in from the left and right edges and centred
				// vertically.
				drawOutlinedText(rightLabel, x+width-rightLabelWidth-8, y +((height - fontSize) / 2), Color.rgb(255, 255,
						255), Color.rgb(0, 0, 0));
			}else{
				drawShadowText(leftLabel, x+8, y +((height - fontSize) / 2), Color.rgb(0, 0,
						0));
				drawShadowText(rightLabel, x+width-rightLabelWidth-8, y +((height - fontSize) / 2), Color.rgb(0, 0,
						0));
			}
		}

		drawer.setFontSize(savedFontSize);
	}

	private void searchBestHand() {
		int reversalTimes;
		aggression = 0;
		phase = 0;
		bestTrialScore = -9999999;
		int idx = 0;
		// The 3x12 grid has 36 cells, but only the first 34 are copied.
		for (int r = 0; r < 3; r++) {
			for (int c = 0; c < 12; c++) {
				if (idx < 34) {
					wallTiles[idx] = drawPool[idx] = cpuGrid[r][c];
					idx++;
				}
			}
		}

		switch (gameLevel) {
			case 0:
				reversalTimes = 30;
				break;
			case 1:
				reversalTimes = 500;
				break;
			default:
				reversalTimes = 600;
		}

		// Trials run 30, 500 or 600 times depending on gameLevel. phase rises by one every 100
		// trials and is forced to 6 on the last trial. With 600 trials it reaches 5 before that,
		// and with 30 it stays 0 until then.
		do{
			if(reversalTimes==1){
				phase=6;
			}
			// Every trial restarts from the same 34 tiles saved in drawPool. Slots 34 and 35 are
			// refilled with the same high value each time.
			for(int k=0;k<34;k++){
				wallTiles[k]=drawPool[k];
			}
			wallTiles[34]=0x7FFFFF;
			wallTiles[35]=0x7FFFFF;
			prepareHand();
			// keep the highest-scoring trial hand
			int tempScore=calcScore();
			// bestTrialScore starts at -9999999, so the first trial is kept unless it scores even lower.
			// Ties keep the earlier hand.
			if(bestTrialScore<tempScore){
				bestTrialScore = tempScore;
				for(int k=0;k<14;k++){
					bestTrialHand[k]=trialHand[k];
				}
				for(int k=0;k<7;k++){
					bestScoreParts[k]=scoreBuf[k];
				}
			}
			reversalTimes-=1;
			aggression+=1;
			if(100<=aggression){
				aggression=0;
				phase+=1;
			}
		}while(0<reversalTimes);
		cpuBigBet = isSpecialHand();

		for(int k=0;k<14;k++){
			clearTile(bestTrialHand[k]);
		}
		for(int k=0;k<14;k++){
			cpuHand[k]=bestTrialHand[k];
		}
		shuffleWall(cpuGrid, false);
	}

	private int countSameSuit(int tile) {
		int result = 0;
		for (int j = 0; j < 17; j++) {
			// Only the 0xF0 bits are compared, so tiles match whenever those bits agree.
			if ((playerDiscards[j] & 0xF0) == (tile & 0xF0)) {
				result++;
			}
		}
		return result;
	}

	private int textWidth(String text) {
		int start = 0;
		int widest = 0;
		while (true) {
			int end = text.indexOf('\n', start);
			if (end == -1) {
				break;
			}
			int width = renderer.stringWidth(text.substring(start, end));
			if (width >= widest) {
				widest = width;
			}
			start = end + 1;
		}
		// The text after the last newline is measured too. Text without a newline returns its full
		// width.
		int width = renderer.stringWidth(text.substring(start));
		return width >= widest ? width : widest;
	}

	private boolean isAllSimples() {
		for (int k = 0; k < 14; k++) {
			if (isTerminalOrHonor(sortedHand[k])) {
				return false;
			}
		}
		return true;
	}

	private void updateBlink() {
		if (findItemSlot(13)!=-1) {
			if (screenState != -4) {
				// The minute timer starts on the first call that finds item 13.
				if (lastUpdateMs == 0) {
					lastUpdateMs = System.currentTimeMillis();
				}
				// toggle once a minute
				if (System.currentTimeMillis() - lastUpdateMs >= 60 * 1000) {
					resumed = !resumed;
					lastUpdateMs = System.currentTimeMillis();
					setEntryText(13," Moco\nゲーム");
				}
			}

		}

		if (!(screenState == -4||noticePicked||launchCount<3)) {
			if (isMenuScene(screenState)) {
				if (!menuHoldStarted) {
					menuHoldStarted = true;
					lastFrameTime = System.currentTimeMillis();
				}
			} else {
				menuHoldStarted = false;
				longPressed = false;
			}
			// A hit on hitFlags[0] cancels any hold that is in progress.
			if (hitFlags[0]) {
				menuHoldStarted = false;
				longPressed = false;
			}
			// held for at least one second
			if (menuHoldStarted && (System.currentTimeMillis() - lastFrameTime >= 1 * 1000)) {
				longPressed = true;
			} else {
				longPressed = false;
			}
			if(Majan17.longPressEnabled){
				activity.setLongPressed(longPressed);
			}

		}
	}

	private void refreshButtons() {
		if ((showRankings||isSelected) ) {
			synchronized (Lock.lock) {
				if (drawer.isFrameOpen()) {
					if (isSelected) {
						redrawSlot(6);
					}
					if (showRankings) {
						redrawSlot(5);
					}
				} else if(drawer.isLocked()){
					// only the game thread may draw here; others leave a request
					if(Thread.currentThread().getId()!=mainLoopThread.getId()){
						buttonsRefreshPending=true;
						return;
					}
					// Lock and unlock only when the painter is unbuffered, so a buffered painter
					// is never locked twice.
					if(!drawer.isCanvasHeld()){
						drawer.beginFrame();
					}
					if (isSelected) {
						redrawSlot(6);
					}
					if (showRankings) {
						redrawSlot(5);
					}
					if(!drawer.isCanvasHeld()){
						drawer.endFrame();
					}
				}else{
					drawer.beginFrame();
					if (isSelected) {
						redrawSlot(6);
					}
					if (showRankings) {
						redrawSlot(5);
					}
					drawer.endFrame();
				}

				// Flags are cleared under the lock only after a redraw has run in one of the three
				// branches.
				showRankings = false;
				isSelected = false;
			}
		}

	}

	private String labelFor(int x, String label) {
		return label;
	}

	private void showDialog(String title) {
		int lines = 0;
		for (int i = 0; i < title.length(); i++) {
			if (title.charAt(i) == '\n')
				lines++;
		}
		int w = maxTextWidth(title) + 32;
		// lines counts newlines, not text rows. Two newlines give 2*16+12+56 = 100 px, centred on
		// a 240x240 area.
		int h = lines * 16 + 12 + 56;
		int dx = (240 - w) / 2;
		int dy = (240 - h) / 2;

		drawGradientBox(dx, dy, w, h);
		drawText(title, dx + 16, dy + 8, Color.rgb(255, 255, 255));

		resetGame();

		int btnY = dy + h - 36;
		// Both buttons sit at fixed x positions whatever the dialog width.
		addButton(40, btnY, 70, 26, 0);
		addButton(130, btnY, 70, 26, 1);
	}

	private void setClaimLit(int id, boolean grayOut) {
		int idx = findItemIndex(id);
		if (idx == -1) {
			Log.i("MyTrace","id = "+id+" idiagEntry = "+buttonCount);
			return;
		}
		drawButtonWithLabels(buttonLabels[idx], buttonRightLabels[idx], buttonXs[idx], buttonYs[idx], buttonWidths[idx],
				buttonHeights[idx], buttonLabelHeights[idx], grayOut);
	}

	private void runCpuThinking() {
		setSoftKeyLabels("","");
		lockRenderer();
		setupMenuLayout();
		drawTextLine("CPU思考開始します！");
		flushAndSleep(1000);
		lockRenderer();
		setupMenuLayout();
		drawTextLine("思考中…");
		flushPendingRedraw();
		searchBestHand();
		// The big-bet message is shown once. Clearing bigBetAvailable[1] and setting bigBetSeat to
		// 1 make the condition false afterwards.
		if (cpuBigBet && (bigBetAvailable[1] && bigBetSeat == -1)) {
			lockRenderer();
			setupMenuLayout();
			drawTextLine("CPUは大勝負に出ました！");
			flushPendingRedraw();
			waitForConfirm();
			bigBetAvailable[1] = false;
			bigBetSeat = 1;
		}
	}

	private int countVisibleInDora(int kIdx) {
		int result = 0;
		for(int j=0;j<17;j++){
			// A tile is counted once for each of the two 17-entry tables it appears in.
			if(playerDiscards[j]==kIdx){
				result++;
			}
			if(cpuDiscards[j]==kIdx){
				result++;
			}
		}
		return result;
	}

	private int checkFourConcealedTriplets(){
		// Four or more triplets give 1, or 2 when winningTile equals headTile.
		if(4<=countTriplets()) {
			if(winningTile==headTile){
				return 2;
			}
			return 1;
		}
		return 0;
	}

	private boolean hasYakuman(){
		int yakuCount = 0;
		// At most six entries are added, well inside the 14 slots.
		int[] yakuTable = new int[14];
		switch(checkFourConcealedTriplets()){
		case 1:
		case 2:
			yakuTable[yakuCount++]=0x2A00;
			break;
		default:
			break;
		}
		if(countKans()>=4){
			yakuTable[yakuCount++]=0x0A06;
		}

		if(countDragonMelds()==3){
			yakuTable[yakuCount++]=0x0A07;
		}

		switch(checkNineGates()){
			case 1:
				yakuTable[yakuCount++]=0x2A04;
				break;
			case 2:
				yakuTable[yakuCount++]=0x2B05;
				break;
		}

		if(isConsecutivePairsHand()) {
			yakuTable[yakuCount++]=0x2A0D;
		}

		switch(checkFourWinds()){
			case 2:
				yakuTable[yakuCount++]=0x0B09;
				break;
			case 1:
				yakuTable[yakuCount++]=0x0A08;
				break;
		}

		if(addSpecialYaku(yakuTable,yakuCount)>0){
			chooseBestHand(yakuTable);
			return true;
		}
		return false;

	}

	private void updateHighlights() {
		int idx;
		for (int dlgId = -1; dlgId < 31; dlgId++) {
			// Only ids 14 to 20 are handled. itemVisible makes each item redraw once per state
			// change instead of every pass.
			if ((14 <= dlgId && dlgId <= 20)) {
				idx = findItemSlot(dlgId);
				if (idx >= 0) {
					if (
							(screenState != -10399 && screenState != 0)
							|| altLayout) {
						if (itemVisible[idx]) {
							itemVisible[idx] = false;
							synchronized (Lock.lock) {
								drawer.beginFrame();
								redrawButton(dlgId, false);
								drawer.endFrame();
							}
						}

					} else {
						if (
								!itemVisible[idx]
								&&
								(!leftLabel.toString().equals("") || !rightLabel.toString().equals(""))
						) {
							itemVisible[idx] = true;
							synchronized (Lock.lock) {
								drawer.beginFrame();
								redrawButton(dlgId, false);
								drawer.endFrame();
							}
						}
					}
				}
			}
		}

	}

	private void applyGameMode() {
		sleepFor(150L);
		changeOrientation(configOrientation);
		savedOrientation = configOrientation;
		if (!padButtonPressed && !modeApplied) {
			modeApplied = true;
		}
		drawMainScreen();
		currentItem = 0;
		redrawRequested = true;
	}

	private int currentHitIndex() {
		if (hitFlags[0]) {
			return tappedCell;
		}
		return -1;
	}

	private void fadeOutScreen() {
		updateTextField(1, "");
		updateTextField(2, "");
		refreshButtons();
		// close the screen with black bands that widen each frame
		int band = 0;
		do {
			renderer.beginFrame();
			for (int row = 0; row < 20; row++) {
				fillRect(0, row * 20, 240, band < 20 ? band : 20, Color.rgb(0, 0, 0));
			}
			renderer.endFrame();
			sleepAndRefresh(40);
			band += 4;
		} while (band < 38);
	}

	private void waitForKeyOrTouch() {
		waitingForInput = true;
		// First wait until input is released, then wait until a new input arrives. waitingForInput stays
		// true for the whole wait.
		while (pollInputState() != 0 || pointerDown[0]) {
			sleepFor(15);
		}
		while (pollInputState() == 0 && !pointerDown[0]) {
			sleepFor(15);
		}
		waitingForInput = false;
	}

	private int actionForCell(int cell) {
		return 1;
	}

	private void drawListBox(String[] items, int x, int y, int cursor, int width,
			boolean[] flags) {
		drawFrame(x, y,width,items.length*14+11);
		drawListFlagged(items, x,y,cursor, flags);
	}

	private void drawRemainingLabel(int x, int y){
		drawShadowText(kyokuName(), x,y,Color.rgb(223, 255, 143));
	}

	private void saveAndContinue() {
		allowSpecial = true;
		saveData();
		lockRenderer();
		drawTextLine("保存しました！");
		flushPendingRedraw();
		waitForConfirm();
	}

	// Rates the current trial hand for the CPU; the score parts are kept in scoreBuf.
	private int calcScore(){
		int pairScore;

		setHandState(false, false, 3, false,
					false, false, false, 14, doraIndicators, getRoundWind(),getSeatWind(1),-1);
		findDiscards(trialHand,13);

		if(4<=maxYakuCount&&8000<=cursorOffset){
			pairScore = cursorOffset+minScore;
		}else{
			pairScore = 0;
		}
		int inAi;
		int fuseScore;
		if(gameLevel!=1){
			if(minYakuCount < 4||minScore<8000){
				pairScore -= cursorOffset/2;
			}
			// The divisor never drops below 8000, which rules out division by zero and caps the
			// gain. For example, scoreHand() 4000 with cursorOffset 12000 gives 16000*4000/12000 =
			// 5333, while cursorOffset 6000 is treated as 8000 and gives 8000. 16000*scoreHand()
			// overflows int once scoreHand() passes about 134000.
			fuseScore= 16000*scoreHand()/(cursorOffset>8000?cursorOffset:8000);
			pairScore += fuseScore;

			if(4<=maxYakuCount&&8000<=cursorOffset){
				inAi=0;
				for(int k=0;k<candidateCount;k++){
					inAi+=4-countTileInHand(candidateTiles[k]);
				}
				// Each candidate adds 2000 and each copy still outside the hand adds 500. For
				// example, 2 candidates with inAi 5 add 4000+2500 = 6500. Fewer than 3 outside
				// copies costs 1000 per missing copy.
				pairScore+=candidateCount*2000+inAi*500;
				if(inAi<3){
					pairScore-=(1000*(3-inAi));
				}
			}else{
				inAi=0;
			}
		}else{
			inAi=0;
			fuseScore=0;
		}

		scoreBuf[0]=cursorOffset;
		scoreBuf[1]=minScore;
		scoreBuf[2]=maxYakuCount;
		scoreBuf[3]=minYakuCount;
		scoreBuf[4]=candidateCount;
		scoreBuf[5]=inAi;
		scoreBuf[6]=fuseScore;

		return (pairScore);
	}

	private void drawCenterRows(int y) {
		fillRect(12, y, 216,36, Color.rgb(0, 0, 0));
		// Any bigBetSeat other than -1 adds the yellow overlay.
		if(bigBetSeat!=-1){
			drawRepeatedSprites(12, y, 216,36, Color.rgb(255, 255, 0),1);
		}
		drawRemainingLabel(12+8,y+5);

		drawShadowText("残"+padSpaces(tilesLeft,2)+"牌", 12+8, y+20, Color.rgb(255, 255, 136));

		// When dealerSeat is 1, the upper row is East; otherwise the lower row is.
		drawShadowText(dealerSeat == 1 ? "東家" : "南家", 64, y+5, Color.rgb(255, 170, 170));

		drawShadowText(dealerSeat == 0 ? "東家" : "南家", 64, y+20, Color.rgb(204, 170, 255));

		drawShadowText(padSpaces(bankPoints[1],6)+"点", 94,y+5, Color.rgb(255, 255, 255));

		drawShadowText(padSpaces(bankPoints[0],6)+"点", 94,y+20, Color.rgb(255, 255, 255));

		drawDoraRow(106,y+5);

	}

	private void resetBoard() {
		for (int r = 0; r < 3; r++) {
			for (int c = 0; c < 12; c++) {
				tileGrid[r][c] = dealtGrid[r][c];
			}
		}
		for (int i = 0; i < 14; i++) {
			playerHand[i] = 0x800000;
		}
		handSelecting = false;
		handCount = 0;
	}

	private int countRemainingTiles(int tileIdx){
		int selectedhan=0;
		// The low nibble is the rank. Ranks 1-3 look three above, 4-6 look both ways and 7-9 look
		// three below. Any other rank scores 0.
		switch(tileIdx&0x0F){

			case 1:
			case 2:
			case 3:
				if(0<countVisibleInDora(tileIdx+3)){
					break;
				}
				selectedhan=countVisible(tileIdx+3);
				break;
			case 4:
			case 5:
			case 6:
				// For ranks 4-6, the score is skipped only when both sides appear in the tables.
				// One side appearing is not enough.
				if(0<countVisibleInDora(tileIdx-3)
						&&
					0<countVisibleInDora(tileIdx+3)
				){
					break;
				}
				selectedhan=countVisible(tileIdx-3)+countVisible(tileIdx+3);
				break;
			case 7:
			case 8:
			case 9:
				if(0<countVisibleInDora(tileIdx-3)){
					break;
				}
				selectedhan=countVisible(tileIdx-3);
				break;
			default:
		}
		return selectedhan;

	}

	private int checkFourWinds(){
		int result = 0;

		int j=0;
		int myTileValue;
		for(int k=0;k<4;k++){
			myTileValue = handMelds[k];
			if((myTileValue&0x0FFF)==0x30A||
					(myTileValue&0x0FFF)==0x40B||
					(myTileValue&0x0FFF)==0x50C||
					(myTileValue&0x0FFF)==0x60D
					){
				j++;
			}
		}
		// Three matching calls give 1 only when the current tile also matches in its low 12 bits.
		if(4<=j){
			result=2;
		}else if(j==3){
			myTileValue = headTile;
			if((myTileValue&0x0FFF)==0x30A||
					(myTileValue&0x0FFF)==0x40B||
					(myTileValue&0x0FFF)==0x50C||
					(myTileValue&0x0FFF)==0x60D
					){
				result=1;
			}
		}
		return result;
	}

	private void resetMenuIndex() {
		lastFetchMonth = 3;
	}

	private void updateStartTimer() {
		// A messageUntil of 0 means no timer is set. Once it expires, it is cleared so it fires only
		// once.
		if (System.currentTimeMillis() >= messageUntil && messageUntil != 0) {
			messageUntil = 0;
			redrawRequested = true;
		}
	}


    /**
     * SurfaceView that runs the game loop and takes key and touch input. It also holds the CPU's hand
     * evaluation and discard logic.
     */

	// Rates how good it is to keep the given tile; the CPU discards the lowest rated one
	private int evaluateTile(int addr) {

		cpuHand[13] = addr;
		setHandState(false, false, 1, tilesLeft >= 32, false, false, false, 14, doraIndicators, getRoundWind(), getSeatWind(1), addr);

		int score;
		if (evaluateHand(cpuHand, winYakuCodes, winYakuHan) != -1) {
			score = -6400;
		} else {
			score = 0;
		}
		// Slot 13 is set back to the same value setHandState uses for unset option slots, whatever
		// it held before the call.
		cpuHand[13] = 8388608;
		if (countDoraTile(addr) > 0) {
			score += 9600;
		}

		// Randomness of behavior
		int sel = gameLevel;
		if (sel != 0) {
			if (sel == 1) score += randomInt(1000);
		} else {
			score = randomInt(1000);
		}

		if (nextTileCode(doraIndicators[0]) == addr) score -= 800;
		if (getSeatWind(0) == addr) score -= 500;
		if (getRoundWind() == addr || 1806 == addr || 2063 == addr || 2304 == addr) score -= 300;

		if ((addr & 0xF00) != 0) {
			// In case the tile is an honor
			switch (countTileOnBoard(addr)) {
			case 1:
				score -= handStats[0] * 100 + 800 + handStats[1] * 20;
				break;
			case 2:
				score += 300 - handStats[0] * 50 + handStats[1] * 10;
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
				if (containsTile(addr + 3)) {
					// The cap of 2 on handStats[4] limits the deduction to 1000, so the bonus can go
					// negative. For example handStats[2] = 10 and handStats[4] = 3 gives 600 - 1000 =
					// -400.
					score += (500 + handStats[2] * 10) - Math.min(handStats[4], 2) * 500;
				}
				break;
			case 4:
			case 5:
			case 6:
				if (containsTile(addr + 3) && containsTile(addr - 3)) {
					score += (500 + handStats[2] * 10) - Math.min(handStats[4], 2) * 500;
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
				if (containsTile(addr - 3)) {
					score += (500 + handStats[2] * 10) - Math.min(handStats[4], 2) * 500;
				}
				break;
			default:
				break;
			}
			if (number == 1 || number == 9) {
				score += 100 - handStats[3] * 20;
			}

			if (tilesLeft < 17) {
				score += countTile(addr + 2) * 10 + countTile(addr + 1) * 20 + countTile(addr - 1)
						* 20 + countTile(addr - 2) * 10 + countVisible(addr) * 50;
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
		if (screenState == -4) {
			if (code == 7) { return 1; }
			if (code == 20) { return 6; }
		}
		return passThrough(code);
	}

	private void updateTick() {

		updateBlink();

		if (noticeClosed) { return; }

		// Close after 8 seconds on screen
		if (noticeVisible && (System.currentTimeMillis() - lastFrameTime) >= 8000L) {
			noticeVisible = false;
			noticeClosed = true;
			renewRequested = true;
		}

		int current = screenState;
		if (current == -10399 || current == 0) {
			if (pointerDown[0] && noticeVisible) {
				int x = touchX[0];
				int y = touchY[0];
				if (isInRect(areaX, areaX + areaWidth, areaY, areaY + areaHeight, x, y)) {
					openUrl(miniNotices[noticeIndex + 1]);
				}
			}

			if ((screenState == -10399 || needsRepaint) && (touchLayout || singleRowLayout || netTop2 <= 82)) {
				noticeVisible = false;
				noticeClosed = true;
				renewRequested = true;
			}
		}

	}

	// Waits until all keys are released, then for a key press or until the timeout (ms) runs out; -1 waits forever
	private void waitForAnyKey(int timeoutMs) {

		waitingForInput = true;
		// One poll per 15 ms, so for example 3000 gives 200 polls, about 3 s.
		int rnd = timeoutMs / 15;

		// The first loop waits for every key to be released, so a key still held from earlier is
		// not taken as the answer.
		stopTimer(0);
		while (pollInputState() != 0) {
			sleepAndRefresh(15);
		}

		while (pollInputState() == 0) {
			sleepAndRefresh(15);
			if (timeoutMs != -1 && --rnd == 0) break;
		}

		clearInputs();
		stopTimer(0);
		startTimer(0);
		resetSelection();

		waitingForInput = false;
	}

	public void pressKey(int touchCode) {
		int code = mapKey(touchCode);

		// The timer is reset even when the key maps to nothing.
		keyPressTime = 0L;

		if (code == -1) return;
		// code must be below 32 to fit the bit mask, and within the keyPressed array.
		heldKeyBits |= (1 << code);
		keyPressed[code] = true;
	}

	public void releaseKey(int touchCode) {
		int code = mapKey(touchCode);
		if (code == -1) return;
		heldKeyBits &= ~(1 << code);
		keyReleased[code] = true;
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
		keyTimeouts[code] = System.currentTimeMillis() + 100L;

	}

	public void setupOrientation(int orientation, int width, int height) {

		Log.i("MyTrace", "orient = " + orientation + " width = " + width + " height = " + height);

		// orientation 1 : portrait, otherwise landscape
		boolean landscape = orientation != 1;
		landscapeMode = landscape;

		// tenKeyLayout takes priority: when it is set, touchLayout and portraitLayout are false. For
		// example landscape with only 0x100 gives touchLayout and portraitLayout true and
		// layoutNarrow false. singleRowLayout is read as it stands at call time.
		tenKeyLayout = landscape && (flags & 0x200) != 0;
		touchLayout = !tenKeyLayout && landscape && (flags & 0x100) != 0;
		layoutNarrow = landscape && !touchLayout && (flags & 0x80) != 0;
		portraitLayout = !tenKeyLayout && (orientation == 1 || touchLayout
				|| landscape && !touchLayout && !singleRowLayout && (flags & 0x400) == 0);

		screenWidth = width;
		screenHeight = height;
	}

	public int evaluateHand(int[] tiles, int[] yakuCodesOut, int[] yakuHanOut) {
		int[] copy = new int[14];
		// Copies into a fresh array because computeShanten sorts in place and keeps the array in
		// sortedHand, so the caller's hand stays untouched.
		maskTiles(tiles, copy);

		matchFound = false;
		altMatchFound = false;

		return computeShanten(copy, yakuCodesOut, yakuHanOut);
	}

	public int computeShanten(int[] handTiles, int[] yakuCodesOut, int[] yakuHanOut) {

		sortTiles(handTiles);

		usedMask = 0;
		sortedHand = handTiles;
		bestScore = -1;
		handMeldCount = 0;

		// Collect the melds already fixed in the hand (marked in bits 0xF000)
		for (int pos = 0; pos < 14; pos++) {
			int tile = sortedHand[pos];
			if ((tile & 0xF000) != 0) {
				int next = pos + 1;
				// A fixed meld takes three slots from pos. Kind 65536 is stored when the first two
				// match in the low 16 bits, otherwise 131072. Setting pos to next + 1 plus the
				// loop's ++ resumes after the third slot. handMelds holds at most four such melds.
				int kind = (tile & 0xFFFF) == (sortedHand[next] & 0xFFFF) ? 65536 : 131072;
				handMelds[handMeldCount] = kind | tile;
				int mask = 1 << pos | usedMask;
				pos = next + 1;
				usedMask = mask | 1 << next | 1 << pos;
				handMeldCount++;
			}
		}

		// Try every pair as the head and search the melds of the rest
		for (int pos = 0; pos < 13; pos++) {
			int tile = sortedHand[pos];
			// Relies on the ascending sort placing the fixed-meld tiles after the free ones, so
			// the pair search stops at the first of them.
			if ((tile & 0xF000) != 0) break;

			int next = pos + 1;
			if (tile == sortedHand[next]) {
				int bit = 1 << pos;
				int nextBit = 1 << next;
				usedMask = usedMask | bit | nextBit;
				headTile = tile;
				searchMelds();
				usedMask = usedMask & ~bit & ~nextBit;

				// Skip the other copies of the same tile
				while (pos < 13) {
					int following = pos + 1;
					if (sortedHand[pos] != sortedHand[following]) break;
					pos = following;
				}
			}
		}

		if (closedHand) {
			if (bestScore == -1) evaluateSevenPairs();
			if (bestScore == -1) checkThirteenOrphans();
		}

		for (int i = 0; i < 14; i++) {
			yakuCodesOut[i] = bestYakuCodes[i];
			yakuHanOut[i] = bestYakuHan[i];
		}

		// 7700 with four yaku is raised to 8000, the same as in findDiscards.
		if (bestScore == 7700 && yakuCount == 4) bestScore = 8000;

		return bestScore;
	}

	public void setHandState(boolean i_open, boolean i_dealer, int i_passState, boolean i_ippatsu, boolean i_selfDrawn, boolean i_rinshan, boolean i_stat, int waitSlot, int[] i_dora, int i_roundWind, int i_seatWind, int i_winTile) {

		this.waitSlot = waitSlot;

		// closedHand is the inverse of the first argument. When true, computeShanten also tries seven
		// pairs and thirteen orphans.
		closedHand = !i_open;
		isDealer = i_dealer;
		connectionStatus = i_passState;
		isIppatsu = i_ippatsu;
		selfDrawn = i_selfDrawn;
		isRinshan = i_rinshan;

		for (int i = 0, j = 0; i < 6; i++) {
			// Slot 1 is taken from the hand only when i_passState is positive and not 3. The other
			// slots are taken only below doraIndicatorCount, the number of indicators dealt.
			if (i == 1) {
				if (i_passState > 0 && i_passState != 3)
					handOptions[j++] = i_dora[i];
				else
					handOptions[j++] = 8388608;
			}
			else
				handOptions[j++] = (i < doraIndicatorCount) ? i_dora[i] : 8388608;
		}

		roundWindTile = i_roundWind;
		seatWindTile = i_seatWind;
		winningTile = i_winTile;
	}

	public void clearState() {

		if (timerRunning[0]) {
			drawer.requestRedraw(3);

			// In state -4 this returns early, leaving the held bits and inputActive as they were.
			if (screenState == -4) return;

			expireTimers();
		}

		heldKeyBits = 0;
		inputActive = screenState != -4 && autoDiscard;
	}

	public void releaseSound() {

		if (bgm != null) {
			bgm.stop();
		}

	}

	public boolean findDiscards(int[] i_hand, int swapSlot) {

		int[] handOut = new int[14];
		int[] typesOut = new int[14];
		int[] kindCounts = new int[34];
		int[] work = new int[14];

		// The loop counts kinds from the hand with the swapSlot slot replaced, so the tile being
		// swapped out is not counted.
		maskTiles(i_hand, work);
		work[swapSlot] = 8388608;

		for (int i = 0; i < 34; i++) {
			kindCounts[i] = countCopies(work, tileCodeToId(i));
		}

		matchFound = false;
		altMatchFound = false;
		minScore = 999999;
		cursorOffset = 0;
		minYakuCount = 99;
		maxYakuCount = 0;
		candidateCount = 0;

		boolean found = false;

		for (int i = 0; i < 34; i++) {

			maskTiles(i_hand, work);
			int tile = tileCodeToId(i);
			int cnt = kindCounts[i];

			// A kind whose four copies are already in the hand cannot be drawn, so it is not a
			// candidate.
			if (cnt < 4) {
				int number = tile & 0xF;
				// Skip middle tiles that cannot connect to anything in the hand
				if (2 > number || number > 8 || kindCounts[i - 1] != 0 || cnt != 0 || kindCounts[i + 1] != 0) {

					work[swapSlot] = tile;
					// bou keeps the last kind tested, not the best one.
					winningTile = tile;
					// This is written before the test and overwritten only on success, so the slot
					// just past the last candidate can still hold 4.
					candidateValues[candidateCount] = 4;

					boolean saved = closedHand;
					// Forced on so seven pairs and thirteen orphans are also tried, then restored.
					closedHand = true;
					int myweight = computeShanten(work, handOut, typesOut);
					closedHand = saved;

					if (myweight != -1) {

						if (myweight == 7700 && yakuCount == 4) myweight = 8000;

						if (cursorOffset < myweight) {
							cursorOffset = myweight;
							logSelected = tile;
						}
						if (minScore > myweight) minScore = myweight;
						if (maxYakuCount < yakuCount) maxYakuCount = yakuCount;
						if (minYakuCount > yakuCount) minYakuCount = yakuCount;

						candidateValues[candidateCount] = waitType;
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

	public void playBgm(boolean on) {

		// Playback
		int volume = bgmVolume;
		// Volume is bgmVolume × 20, so for example 3 gives 60. Zero volume or a false flag stops
		// playback.
		if (volume > 0 && on) {

			bgm.setVolume(volume * 20);
			bgm.play();

		} else {

			bgm.stop();

		}

	}

	public void handleInput(int type, int value) {

		busy = false;
		switch (type) {

		case 0:
			busy = true;
			// Remembers the key so onTick can repeat it, restarting the repeat count.
			repeatCount = 0;
			repeatKey = value;
			keyProcess(value);
			break;

		case 1:
			if (helpPending) {
				helpPending = false;
				showMessage("", 0);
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
			updateScreen();
			renewRequested = false;
		}
	}

	public void setMessage(int mode, String mes) {

		// Only modes 1 and 2 change the message. An empty text goes to state 10 and restarts at
		// index 0.
		if (mode == 2 || mode == 1) {
			recordText = mes;
			if (!"".equals(mes)) {
				screenState = 8;
			} else {
				screenState = 10;
				playCount = 0;
			}
			updateScreen();
		}
	}

	// Shows an interstitial ad on every other call, at most once per 10 minutes
	void showAdIfDue() {
		int count = adInterCnt;
		boolean show;
		if (count + 1 != 1 && (count + 1 - 1) % 2 != 0) {
			show = false;
		} else {
			Log.i("MyTrace", "System.currentTimeMillis() - lastInterstitialTime = " + (System.currentTimeMillis() - lastInterstitialTime));
			if (System.currentTimeMillis() - lastInterstitialTime < 600000L) {
				return;
			}
			lastInterstitialTime = System.currentTimeMillis();
			show = true;
		}

		if (show) {
			activity.showInterstitial();
			renderer.beginFrame();
			fillRect(0, 0, 240, 240, Color.rgb(0, 0, 0));
			renderer.endFrame();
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
		// State -4 always accepts input. Otherwise input needs altLayout false and state -10399 or 0.
		int current = screenState;
		if (current != -4) {
			if (altLayout) return false;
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
			if (cursorFrame > 0) cursorFrame--;
			if (isAvailable()) {
				int current = repeatKey;
				if (current == 2 || current == 3 || current == 4 || current == 5) {
					int keys = pollInputState();
					int key = repeatKey;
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
				blinkOn ^= true;
				if (screenState == 5) {
					busy = true;
				}
			}
		}

	}

	public boolean isDisplayReady() {
		return Majan17.portraitAds && !landscapeMode;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) backPressed = true;
		if (keyCode == KeyEvent.KEYCODE_MENU) menuHoldStarted = true;
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) volumeUpHeld = true;
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) volumeDownHeld = true;

		int current = screenState;
		if ((current == -10399 || current == 0)
				&& (event.getSource() & InputDevice.SOURCE_GAMEPAD) != InputDevice.SOURCE_GAMEPAD
				&& (event.getSource() & InputDevice.SOURCE_JOYSTICK) != InputDevice.SOURCE_JOYSTICK
				&& keyCode == KeyEvent.KEYCODE_BACK
				&& !altLayout) {
			exitRequested = true;
		}

		// lastKeyDownCode blocks the auto-repeat of the same key until onKeyUp sets it back to -1.
		if (!exitRequested && lastKeyDownCode != keyCode) {
			if ((event.getSource() & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD || (event.getSource() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK) {

				Log.i("MyTrace", "onKeyDown by Joystick key=" + keyCode + ",isPrevFire=" + chiFlag);

				if (keyCode == KeyEvent.KEYCODE_BACK) initialLayout = true;
				if (initialLayout && keyCode == KeyEvent.KEYCODE_BACK) return true;
				// On a gamepad, center is ignored unless the previous accepted key was button B. When it
				// passes, it is treated as button B.
				if (!chiFlag && keyCode == KeyEvent.KEYCODE_DPAD_CENTER && (event.getSource() & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD) {
					return true;
				}
				if (keyCode == KeyEvent.KEYCODE_BACK || (keyCode == KeyEvent.KEYCODE_DPAD_CENTER && (event.getSource() & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD)) {
					keyCode = KeyEvent.KEYCODE_BUTTON_B;
				}

				switch (keyCode) {
				case KeyEvent.KEYCODE_BUTTON_A:
				case KeyEvent.KEYCODE_BUTTON_B:
				case KeyEvent.KEYCODE_BUTTON_X:
				case KeyEvent.KEYCODE_BUTTON_Y:
					padButtonPressed = true;
					break;
				default:
					break;
				}

				chiFlag = keyCode == KeyEvent.KEYCODE_BUTTON_B;

				// once the pad is in use, only face buttons, d-pad and shoulder buttons pass
				if (padButtonPressed && keyCode != KeyEvent.KEYCODE_BUTTON_A && keyCode != KeyEvent.KEYCODE_BUTTON_B && keyCode != KeyEvent.KEYCODE_BUTTON_X && keyCode != KeyEvent.KEYCODE_BUTTON_Y) {
					switch (keyCode) {
					case KeyEvent.KEYCODE_DPAD_UP:
					case KeyEvent.KEYCODE_DPAD_DOWN:
					case KeyEvent.KEYCODE_DPAD_LEFT:
					case KeyEvent.KEYCODE_DPAD_RIGHT:
					case KeyEvent.KEYCODE_BUTTON_L1:
					case KeyEvent.KEYCODE_BUTTON_R1:
					case KeyEvent.KEYCODE_BUTTON_L2:
					case KeyEvent.KEYCODE_BUTTON_R2:
					case KeyEvent.KEYCODE_BUTTON_THUMBL:
					case KeyEvent.KEYCODE_BUTTON_THUMBR:
						break;
					default:
						return true;
					}
				}
			}

			lastKeyDownCode = keyCode;
			pressKey(keyCodeToAction(keyCode));
		}

		// for normal operation(compatibility)
		if (keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_MENU) return super.onKeyDown(keyCode, event);
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) backPressed = false;
		if (keyCode == KeyEvent.KEYCODE_MENU) menuHoldStarted = false;
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) volumeUpHeld = false;
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) volumeDownHeld = false;

		lastKeyDownCode = -1;

		// Gamepad or joystick keys release the bit of button B for back and center. Back clears every
		// held bit below regardless of source.
		if ((event.getSource() & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD || (event.getSource() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK) {

			Log.i("MyTrace", "onKeyUp by Joystick key=" + keyCode);

			if (keyCode == KeyEvent.KEYCODE_BACK) { initialLayout = false; }

			if (keyCode == KeyEvent.KEYCODE_BACK || (keyCode == KeyEvent.KEYCODE_DPAD_CENTER && (event.getSource() & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD)) {
				keyCode = KeyEvent.KEYCODE_BUTTON_B;
			}
		}
		releaseKey(keyCodeToAction(keyCode));

		prevTouchY = -1;
		cdCount = -1;

		if (keyCode == KeyEvent.KEYCODE_BACK) { heldKeyBits = 0; }

		// for normal operation(compatibility)
		if (keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_MENU) return super.onKeyUp(keyCode, event);
		return true;
	}


    /**
     * 麻雀ゲームのメイン View。
     * 入力処理・メインループ・描画を行う。
     */

	/**
	 * イベントハンドラ：タッチイベント
	 * 座標を変換し、handleTouch が受け付けるまで数回リトライする。
	 */
	@Override
	public boolean onTouchEvent(MotionEvent motionEvent) {
		// Because && binds tighter than ||, activity.tapWaiting alone sends every action here,
		// while waitingForTap only does for actions other than ACTION_UP.
		if (motionEvent.getAction() != MotionEvent.ACTION_UP && waitingForTap || activity.tapWaiting) {
			waitingForTap = false;
			releaseSound();
			activity.onScreenTapped();
			return true;
		}
		if (drawer == null) {
			return true;
		}

		// 動いたらスリープ解除
		if (messageUntil != 0) {
			messageUntil = System.currentTimeMillis();
		}

		// Room for four pointers; the conversion loop indexes up to pointerCount, so the tracker must never
		// report more than four.
		float xs[] = new float[4];
		float ys[] = new float[4];

		int pointerSlot;
		int pointerCount = 1;

		int action = motionEvent.getAction();
		xs[0] = motionEvent.getX();
		ys[0] = motionEvent.getY();

		if (sdkVersion >= Build.VERSION_CODES.ECLAIR) {
			action = tracker.onTouchEvent(motionEvent);
			if (action == MotionEvent.ACTION_CANCEL) {
				return true;
			}
			pointerCount = tracker.getPointerCount();

			pointerSlot = tracker.getPointerSlot();

			tracker.collectPositions(xs, ys);
		} else {
			pointerSlot = 0;
		}

		// タッチ座標変換
		for (int i = 0; i < pointerCount; i++) {
			// Screen to board coordinates, e.g. raw x 110, originX 10, boardOffsetX 20, screenScale
			// 2 gives (110 - 10 - 40) / 2 = 30; y also moves up by 2.
			xs[i] = (xs[i] - originX - boardOffsetX * screenScale) / screenScale;
			ys[i] = (ys[i] - originY - boardOffsetY * screenScale) / screenScale - 2.0F;

			// The curve correction is skipped only in attempts -10340; the int cast truncates the
			// fraction first.
			if (screenState != -10340) {
				// 画面変形に伴うタッチ座標の補正
				xs[i] = calibrateX((int) xs[i]);
				ys[i] = calibrateY((int) ys[i]);
			}
		}

		int attempts = 0;

		// 描画側のロックが外れるまで待つ
		while (drawer.isLocked()) {
			sleepFor(5);
			if (attempts++ > 180) {
				Log.i("MyTrace", "Force unlock!!!");
				drawer.unlock();
			}
		}

		attempts = 0;
		// handleTouch gets at most four tries, each failure followed by a 25 ms sleep, about 100
		// ms in all; the event counts as handled either way.
		while (true) {
			if (!handleTouch(action, pointerSlot, pointerCount, xs, ys)) {
				sleepFor(25);
			} else {
				break;
			}
			if (attempts++ > 2) {
				break;
			}
		}
		return true;
	}

	/**
	 * イベントハンドラ：トラックボールイベント
	 * 移動方向と速度からリピート数を求め、handleTrackball で処理できなければキー入力として扱う。
	 */
	@Override
	public boolean onTrackballEvent(MotionEvent e) {
		trackballX = e.getX();
		trackballY = e.getY();

		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			isInputDone = true;
			pressKey(1);
			break;
		case MotionEvent.ACTION_MOVE:
		{ // トラックボール回転時
			int key = 0;
			float absX = trackballX > 0.0F ? trackballX : -trackballX;
			float absY = trackballY > 0.0F ? trackballY : -trackballY;
			// Ties and zero movement take the vertical branch; no movement at all leaves key 0.
			if (absX > absY) {
				if (trackballX > 0.0F) {
					key = 5;
				} else if (trackballX < 0.0F) {
					key = 4;
				}
			} else if (trackballY > 0.0F) {
				key = 3;
			} else if (trackballY < 0.0F) {
				key = 2;
			}

			//タッチリピート最低25ms間隔
			long time = System.currentTimeMillis();
			// Only a repeat in the same direction uses the real gap; a new direction counts as
			// 1000 ms, giving rate 1.
			int period = (key == currentDir) ? (int) (time - lastDirEventTime) : 1000;
			if (period <= 25) {
				period = 25;
			}
			// The gap is floored at 25 ms, so rate tops out at 5; a 40 ms gap gives 100 / 40 + 1 =
			// 3.
			int rate = 100 / period + 1;

			if (handleTrackball(key, trackballX, trackballY, rate)) {
				currentDir = key;
				lastDirEventTime = time;
			} else {
				lastDirEventTime = time;
				// When the trackball handler declines, the move becomes a key tap at most once per
				// 100 ms.
				if (time - lastKeyRepeatTime > 100) {
					tapKey(key);
					currentDir = key;
					lastKeyRepeatTime = time;
				}
			}
		}
		break;
		case MotionEvent.ACTION_UP: // トラックボール クリック
			isInputDone = false;
			releaseKey(1);
			break;
		}
		return true;
	}

	public void clearUserState() {
		setSuspended(true);
		startTimer(0);
		stopTimer(0);
	}

	@Override
	public void run() {

		// Spins until mainLoopThread is set; the loop below runs until it is null again.
		while (mainLoopThread == null) {
			sleepFor(50);
		}

		showSplash();

		ConfigStore.open("0", 28000);

		// The orientation lays out the buttons, so their images come first; the saved config it
		// loads is needed by initGame and updateLaunchStats.
		loadControlImages();
		updateOrientation();
		initGame();
		updateLaunchStats();

		if ((flags & 0x10) != 0) {
			activity.setAdFree(true);
		}

		loadImages();
		emptyHandler();

		drawMainScreen();

		updateScreen();

		int sleeptime = 35;

		while (mainLoopThread != null) {
			//メインループ

			long time = System.currentTimeMillis();
			sleepFor(sleeptime);
			waitForExit();

			// 状態が変わったら再描画
			if (drawnScreenState != screenState) {
				drawnScreenState = screenState;
				drawer.requestRedraw(1);
			}

			updateClock();
			updateStartTimer();
			// A layout button changed the mode or the flags: they are applied and saved.
			if (settingsChanged) {
				settingsChanged = false;
				applyGameMode();
				saveConfig();
			}
			updateTick();
			updateInput();

			// flushPendingRedraw runs exactly once per frame, before the prompt buttons except in states 0
			// and -10399, where it runs after them.
			if (screenState != 0 && screenState != -10399) {
				flushPendingRedraw();
			}

			updateHighlights();

			if (screenState == 0 || screenState == -10399) {
				flushPendingRedraw();
			}

			if (keyBlockFrames > 0) {
				keyBlockFrames--;
			}

			if (inputDialogResult != 0) {
				drawer.requestRedraw(3);
				setMessage(inputDialogResult, inputText);
				inputDialogResult = 0;
			}

			int idx;
			// Only the first pressed key is handled per frame; the others wait for later frames.
			idx = firstPressedKey();
			if (idx != -1) {
				// The flag is cleared before the keyBlockFrames check, so a key pressed while
				// keyBlockFrames is above zero is dropped.
				keyPressed[idx] = false;
				int tile = remapKey(idx);
				if (tile != -1 && keyBlockFrames == 0) {
					chiFlag = true;
					dispatchEvent(0, tile);
					chiFlag = false;
				}
			}

			idx = firstReleasedKey();
			if (idx != -1) {
				keyReleased[idx] = false;

				chiFlag = true;
				dispatchEvent(1, idx);
				chiFlag = false;
			}

			if (exitRequested) {
				dispatchEvent(3, 0);

				requestExit();
				exitRequested = false;
				redrawRequested = true;
			}

			if (dataReady) {
				if (currentScreen == 0) {
					dispatchEvent(3, 0);
				}

				runPauseDialog();

				dataReady = false;
				redrawRequested = true;
			}

			if (redrawRequested || renewRequested) {
				redrawRequested = false;
				renewRequested = false;
				dispatchEvent(3, 0);
			}

			if (buttonsRefreshPending) {
				buttonsRefreshPending = false;
				clearInputs();
				refreshButtons();
			}

			wideScreen = false;
			if (dialogOpen2) {
				dialogOpen2 = false;
				flushPendingSlots();
			}

			if (padButtonPressed) {
				padButtonPressed = false;
				// The three slots go dark within one beginFrame/endFrame pair while holding
				// Lock.lock.
				synchronized (Lock.lock) {
					drawer.beginFrame();
					setSlotLit(4, false);
					setSlotLit(5, false);
					setSlotLit(6, false);
					drawer.endFrame();
				}
			}

			long time2 = System.currentTimeMillis();
			long diff = time2 - time;

			int minCounter = 35;

			// タイマの更新（繰り返しタイマは周期を加算、単発タイマは停止）
			for (int i = 0; i < 7; i++) {
				if (!timerRunning[i]) {
					continue;
				}

				timerRemaining[i] = (int) (timerRemaining[i] - diff);

				// A timer fires once it has under 15 ms left, not at zero.
				if (timerRemaining[i] < 15) {

					if (timerRepeats[i]) {
						// The floor stops a long stall from piling up missed periods, e.g. -300
						// with period 50 becomes -100 + 50 = -50 and fires again next frame.
						if (timerRemaining[i] < -100) {
							timerRemaining[i] = -100;
						}
						timerRemaining[i] += timerPeriods[i];
					} else {
						timerRunning[i] = false;
					}

					dialogVisible = true;
					dispatchEvent(2, i);
					dialogVisible = false;
				}

				if (minCounter > timerRemaining[i]) {
					minCounter = timerRemaining[i];
				}
			}
			// The next sleep is the nearest timer deadline, kept between 15 and 35 ms.
			if (minCounter < 15) {
				minCounter = 15;
			}

			sleeptime = minCounter;

			long time3 = System.currentTimeMillis();
			// 経過時間更新
			diff = time3 - time2;

			for (int i = 0; i < 7; i++) {
				if (timerRunning[i]) {
					timerRemaining[i] -= diff;
				}
			}
			clearExpiredTimers(time3);
		}

	}

	/**
	 * 全画面描画。screenState に応じて各状態の画面を描画する。
	 */
	public void updateScreen() {
		renderer.lock();
		switch (screenState) {
		case -2:
			// This state draws on a fixed 240 by 240 area.
			fillRect(0, 0, 240, 240, Color.rgb(0, 0, 0));

			if (!checkUpdate(true)) {
				fillRect(0, 0, 240, 240, Color.rgb(0, 0, 0));

				drawShadowText("\u901a\u4fe1\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002\n\u66f4\u65b0\u60c5\u5831\u53d6\u5f97\u306e\u70ba\u3001\u901a\u4fe1\u3092\u8a31\u53ef\u3057\u3066\n\u4e0b\u3055\u3044\u3002\u3053\u306e\u901a\u4fe1\u306f\u6570\u30f6\u6708\u306b1\u56de\u306e\u307f\n\u767a\u751f\u3057\u307e\u3059\u3002",
					15, 76, Color.rgb(255, 255, 255));

				// After the failure text the state moves to -3, so this branch does not repeat.
				screenState = -3;
			} else {
				fillRect(0, 0, 240, 240, Color.rgb(0, 0, 0));

				clearMargins();
				// The renderer lock is briefly released around clearMargins and then taken again
				// before the title is drawn.
				renderer.unlock();
				renderer.lock();

				screenState = 0;
				setSoftKeyLabels("\uff7b\uff72\uff84", "\u7d42\u4e86");
				drawCopyright();
			}
			break;
		case 0:
			setSoftKeyLabels("\uff7b\uff72\uff84", "\u7d42\u4e86");
			drawCopyright();
			break;
		case 1:
			setSoftKeyLabels("", "\u623b\u308b");
			drawTipScreen();
			break;
		case 2:
			setSoftKeyLabels("", "\u623b\u308b");
			drawTitle();
			break;
		case 5:
			showMessage(1, belowRecord ? "\u767b\u9332" : "\u8868\u793a");
			showMessage(2, "\u623b\u308b");
			drawRankingScreen();
			break;
		case 6:
			showConnecting();
			// One-time entry setup, after which it carries on exactly as state 7.
			requestRanking();
			screenState = 7;
			// fall through
		case 7:
			updateTextField(1, "");
			updateTextField(2, "\u623b\u308b");
			clearInputs();
			drawRankingScreen();
			break;
		case 8:
			updateTextField(1, "");
			updateTextField(2, "");
			clearInputs();
			showConnecting();
			// dialogButtons is 1 on success and -1 on failure; 0 is never set here.
			dialogButtons = submitScore(highScores[difficultyIndex][0], buttonCount, recordText, difficultyIndex) ? 1 : -1;
			screenState = 10;
			// fall through
		case 10:
			// 登録結果の表示
			updateTextField(1, "");
			updateTextField(2, "");
			clearInputs();

			if (dialogButtons == 1) {
				drawTextLine("\u767b\u9332\u3057\u307e\u3057\u305f");
			} else if (dialogButtons == 0) {
				drawTextLine("\u767b\u9332\u3057\u307e\u305b\u3093\u3067\u3057\u305f");
			} else if (dialogButtons == -1) {
				drawTextLine("\u767b\u9332\u3067\u304d\u307e\u305b\u3093\u3067\u3057\u305f");
			}
			break;
		case 12:
			updateTextField(1, helpPage == helpPageCount ? "\uff71\uff78\uff7e\uff7d" : "");
			updateTextField(2, "\u623b\u308b");
			clearInputs();
			refreshButtons();
			drawHelp();
			break;
		case 13:
			setSoftKeyLabels("", "\u623b\u308b");
			showVolumeScreen();
			break;
		case 14: {
			// 確認ダイアログ
			updateTextField(1, "");
			updateTextField(2, "\u623b\u308b");
			clearInputs();

			String text;
			if (confirmKind == 1) {
				text = belowRecord ? "\u30e9\u30f3\u30ad\u30f3\u30b0\u306b\u767b\u9332(\u901a\u4fe1)\n\u3057\u307e\u3059\u304b\uff1f"
						: "\u30e9\u30f3\u30ad\u30f3\u30b0\u3092\u8868\u793a(\u901a\u4fe1)\n\u3057\u307e\u3059\u304b\uff1f";
			} else if (confirmKind == 2) {
				text = "\u4e0a\u4f4d\u306a\u306e\u3067\u30b3\u30e1\u30f3\u30c8\u6b8b\u305b\u307e\u3059\u3002\n\u30b3\u30e1\u30f3\u30c8\u6b8b\u3057\u307e\u3059\u304b\uff1f\n(20\u6587\u5b57\u4ee5\u5185 \u7d75\u6587\u5b57\u4e0d\u53ef)";
			} else if (confirmKind == 3) {
				text = "\u30bb\u30fc\u30d6\u30c7\u30fc\u30bf\u304c\u6d88\u3048\u307e\u3059\u304c\u3001\n\u826f\u3044\u3067\u3059\u304b\uff1f";
			} else {
				// Any other confirmKind leaves without drawing text.
				break;
			}
			drawCenteredText(text, answerYes);
		}
		break;
		case 101:
			drawHowToPlay();
			break;
		case 102:
			drawHandSetup();
			break;
		case 103:
			drawMenuScreen();
			break;
		case 104:
			showRonPrompt();
			break;
		case 105:
			drawConfirmScreen();
			break;
		case 106:
			showDoubleUpPrompt();
			break;
		case 107:
			showExhaustiveDraw();
			drawMenuIcon(7);
			break;
		case 108:
			showWinResult();
			break;
		case 110:
			setSoftKeyLabels("", "\u623b\u308b");
			drawCenteredLine(difficultyLabels[gameLevel], 42);
			drawListBox(fullMenuLabels, cursorColumn, getMenuEnabled());
			break;
		case 111:
			setSoftKeyLabels("", "\u623b\u308b");
			drawCenteredLine(difficultyLabels[gameLevel], 56);
			drawList(captions, captionCursor);
			break;
		default:
			break;
		}

		renderer.unlock();

	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		Log.i("MyTrace", "surfaceChanged is called!");
		if (surfaceReady == false) {
			setupSurface(w, h);
		}
	}

	/**
	 * SurfaceView 生成時の初期化。
	 * 初回はメインループスレッドを起動し、それ以外は描画を再開する。
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.i("MyTrace", "surfaceCreated is called!");
		MahjongView.surfaceLost = false;
		if (mainLoopThread == null) {
			setupSurface(getWidth(), getHeight());
			// The main loop thread gets a 1 MB stack.
			mainLoopThread = new Thread(new ThreadGroup("main"), this, "name", 1024 * 1024);

			mainLoopThread.start();
		} else {
			drawer.resume();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.i("MyTrace", "surfaceDestroyed is called!");
		MahjongView.surfaceLost = true;

	}

	/**
	 * 画面の向きを決定し、設定値と画面レイアウトを更新する。
	 */
	public int updateOrientation() {

		loadConfig();

		Configuration config = getResources().getConfiguration();

		// Taken before configOrientation changes below, so images reload only when the mode started out as
		// 0.
		boolean needReloadImages = (configOrientation == 0);

		// 画面向きの決定
		if (configOrientation == 0 && Majan17.isEmulator && !Majan17.forceTouch) {
			Log.i("MyTrace", "Orient: ORIENT_YOKO (Emulator)");
			configOrientation = 1;
		}

		// configOrientation is replaced only while it is still 0; a 12-key keypad with D-pad navigation
		// gives mode 2 and sets 0x200.
		if ((config.keyboard == Configuration.KEYBOARD_QWERTY && !Majan17.forceTouch) ||
				KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BUTTON_START)) {
			if (configOrientation == 0) {
				Log.i("MyTrace", "Orient: ORIENT_YOKO (Key)");
				configOrientation = 1;
			}
		}

		else if (config.keyboard == Configuration.KEYBOARD_12KEY) {
			hasTenKey = true; //テンキーレイアウト
			if (configOrientation == 0) {
				configOrientation = 1;

				if (config.navigation == Configuration.NAVIGATION_DPAD) {
					flags |= 0x200;
					configOrientation = 2;
				}

				Log.i("MyTrace", "Orient: ANDROID_SCREEN_MUKI (10-Key)");
			}
		} else {
			if (configOrientation == 0) {
				configOrientation = 1;

				Log.i("MyTrace", "Orient: ANDROID_SCREEN_MUKI (Default)");
			}
		}

		// 0x200 is kept only for the keypad layout and is always cleared when 0x100 is set.
		if ((flags & 0x200) != 0 && !hasTenKey) {
			flags &= ~0x200;
		}

		if ((flags & 0x100) != 0) {
			flags &= ~0x200;
		}

		applyGameMode();

		if (needReloadImages) {
			emptyCallback();
		}

		// Bits of flags under mask 0xfe0 are ORed in, then configOrientation goes from bit 16; no bits are
		// cleared. E.g. flags 0x210, mode 2, old 0 gives 0x20200.
		configTiles[0] = (configTiles[0] |= flags & 0xfe0) | (configOrientation << 16);
		Log.i("MyTrace", "andConfigSts = " + flags + " andConfigOrient = " + configOrientation + " conteConfigOrient[0] = " + configTiles[0]);

		drawBoard();
		return configOrientation;
	}

	/**
	 * 待ち時間（時間単位）から再開時刻を求めて保存する。
	 */
	public void startCooldown() {
		rewardPending = true;

		if (screenState != -4) {
			// Hours to milliseconds, e.g. resultCode 2 gives now + 7,200,000.
			configTimes[currentScreen] = System.currentTimeMillis() + resultCode * 3600000L; //ミリ秒
		} else {
			// In state -4 the remaining time is stored as a negative duration instead of an
			// absolute time.
			configTimes[currentScreen] = resultCode * -3600000L; //残り時間(-)
		}

		if (currentScreen == 0) {
			flags |= 0x10;
			activity.setAdFree(true);
		}

		saveConfig();
	}

	// Releases each key whose release time, set by holdKey, has come.
	private void clearExpiredTimers(long now) {
		for (int k = 0; k < keyTimeouts.length; k++) {
			if (keyTimeouts[k] != 0 && now >= keyTimeouts[k]) {
				keyTimeouts[k] = 0;
				releaseKey(k);
			}
		}
	}

	// Forgets every pointer, so the touch that closed a dialog does not reach the screen below.
	private void clearTouch() {
		for (int i = 0; i < 4; i++) {
			pointerDown[i] = false;
			hitFlags[i] = false;
			isDirtyAt[i] = false;
			heldSlot[i] = -1;
		}
		touchedAltIndex = -1;
	}

	private void closeNotice() {
		screenState = 0;
	}

	// How many of the 14 tiles equal tile.
	private int countCopies(int[] tiles, int tile) {
		int count = 0;
		for (int i = 0; i < 14; i++) {
			if (tiles[i] == tile) {
				count++;
			}
		}
		return count;
	}

	// The calibration stores tap minus target per column (avgDx) for the targets at x 40, 120 and
	// 200, so the offset is taken off again.
	private int calibrateX(int x) {
		return x - calibrationOffset(avgDx, x);
	}

	// The same for y with the rows of avgDy.
	private int calibrateY(int y) {
		return y - calibrationOffset(avgDy, y);
	}

	// Between two targets the offset is interpolated; outside them the nearest one holds.
	private int calibrationOffset(int[] offsets, int v) {
		if (v <= 40) {
			return offsets[0];
		}
		if (v >= 200) {
			return offsets[2];
		}
		int i = v < 120 ? 0 : 1;
		return offsets[i] + (offsets[i + 1] - offsets[i]) * (v - 40 - i * 80) / 80;
	}

	// Takes one more tile that the phase allows into the plan, without clearing it: under phase 3
	// a terminal or honour, which pairs with a tile of the plan.
	private void decideStrategy() {
		for (int i = 0; i < 34; i++) {
			if (wallTiles[i] != 8388608 && (phase != 3 || isTerminalOrHonor(wallTiles[i]))) {
				moveTileToDiscard(i);
				return;
			}
		}
	}

	// A one-line message box of the given width, centred on the board.
	private void drawCenteredBox(String text, int width) {
		drawFrame((240 - width) / 2, 106, width, 28);
		drawCenteredLine(text, 113);
	}

	// Both discard rows: yours above your grid, the CPU's below its hand.
	private void drawDiscards() {
		drawDoraTiles(16, 136);
		drawOpponentTiles(16, 36);
	}

	// The list is centred vertically on the board.
	private void drawList(String[] items, int cursor) {
		drawMenu(items, (240 - (items.length * 14 + 11)) / 2, cursor);
	}

	private void drawListBox(String[] items, int cursor, boolean[] flags) {
		drawMenuItems(items, (240 - (items.length * 14 + 11)) / 2, cursor, flags);
	}

	/**
	 * Rows are 14 px apart inside the frame; the cursor row is yellow and a row whose flag is
	 * false is grey. The rows are kept as the touch targets of the list.
	 */
	private void drawListFlagged(String[] items, int x, int y, int cursor, boolean[] flags) {
		for (int i = 0; i < items.length; i++) {
			int color = Color.rgb(255, 255, 255);
			if (flags != null && !flags[i]) {
				color = Color.rgb(128, 128, 128);
			} else if (i == cursor) {
				color = Color.rgb(255, 255, 0);
			}
			drawText(items[i], x + 19, y + 6 + i * 14, color);
		}
		drawAt(x + 5, y + 7 + cursor * 14);
		showDialog(x, y + 6, 240 - 2 * x, 14, items.length, flags == null || flags[0],
				flags == null || flags.length < 2 || flags[1], flags == null || flags.length < 3 || flags[2]);
	}

	/**
	 * Draws a tile from the 136-tile wall, 4 of each kind; drawnCounts counts the tiles of each
	 * kind drawn this round. Each tile left is equally likely.
	 */
	private int drawRandomTile() {
		int left = 136;
		for (int k = 0; k < 34; k++) {
			left -= drawnCounts[k];
		}
		int r = random.nextInt(left);
		int k = 0;
		while ((r -= 4 - drawnCounts[k]) >= 0) {
			k++;
		}
		drawnCounts[k]++;
		return tileCodeToId(k);
	}

	// A failed download gives a reply with every field, so callers can index it.
	private String fetchPageText(String url) {
		byte[] data = downloadPage(url);
		if (data == null) {
			return "NG|0|0|0|0|0|0|0|0";
		}
		return new String(data, StandardCharsets.UTF_8);
	}

	// The first unused slot after start that holds tile, or -1.
	private int findTile(int tile, int start) {
		for (int j = start + 1; j < 14; j++) {
			if (sortedHand[j] == tile && (usedMask & 1 << j) == 0) {
				return j;
			}
		}
		return -1;
	}

	// Every running timer fires on the next frame of the game loop.
	private void expireTimers() {
		for (int i = 0; i < 7; i++) {
			if (timerRunning[i]) {
				timerRemaining[i] = 0;
			}
		}
	}

	/**
	 * 2 when the pair and every meld hold a terminal or an honour (chanta), 3 when they hold a
	 * terminal and no honour is used (junchan), 0 otherwise. A run holds a terminal when it starts
	 * at 1 or 7.
	 */
	private int getWinType() {
		if (!isTerminalOrHonor(headTile)) {
			return 0;
		}
		boolean honor = (headTile & 0xf00) != 0;
		for (int i = 0; i < 4; i++) {
			int tile = handMelds[i];
			if ((tile & 0x20000) != 0) {
				if ((tile & 0xf) != 1 && (tile & 0xf) != 7) {
					return 0;
				}
			} else if (!isTerminalOrHonor(tile)) {
				return 0;
			} else if ((tile & 0xf00) != 0) {
				honor = true;
			}
		}
		return honor ? 2 : 3;
	}

	// Nothing scrolls on the screen; a press in the bands around it, where nothing is drawn,
	// starts no button or tap.
	private boolean handleScrollDown(int x, int y, boolean inside) {
		return isOffScreen(x, y);
	}

	// A move into the bands around the screen lights no button.
	private boolean handleScrollMove(int x, int y, boolean inside) {
		return isOffScreen(x, y);
	}

	// Outside the logical screen: 240x368 in portrait, 400x240 in landscape.
	private boolean isOffScreen(int x, int y) {
		int height = boardWidth == 240 ? 368 : 240;
		return x < -boardOffsetX || x >= boardWidth - boardOffsetX || y < -boardOffsetY || y >= height - boardOffsetY;
	}

	// States -10398, -10340 and 5 take a tap on the board when it is released (handleTap), so
	// the press is left to the release there.
	private boolean handleSoftKeyTouch(int x, int y, boolean inside) {
		int state = screenState;
		return (state == -10398 || state == -10340 || state == 5) && inside && 0 <= y && y < 240;
	}

	// Every move with a direction becomes that key; a move without one has no key to give.
	private boolean handleTrackball(int key, float dx, float dy, int rate) {
		return key == 0;
	}

	// A new game replaces the saved one, as the warning before it says.
	private void initPlayers() {
		clearSpecialAndSave();
	}

	// Reads the "config" record in the order saveConfig writes it. A missing record keeps the
	// defaults.
	private void loadConfig() {
		try {
			DataInputStream in = ConfigStore.openInput("config", 0);
			configOrientation = in.readInt();
			flags = in.readInt();
			sleepSetting = in.readInt();
			launchCount = in.readInt();
			lastLaunchDay = in.readInt();
			extraLaunches = in.readInt();
			for (int i = 0; i < 3; i++) {
				avgDx[i] = in.readInt();
				avgDy[i] = in.readInt();
			}
			in.readUTF();
			for (int i = 0; i < 15; i++) {
				configTimes[i] = in.readLong();
			}
			for (int i = 0; i < 50; i++) {
				configTiles[i] = in.readInt();
			}
			in.close();
		} catch (Exception ignored) {
		}
	}

	// Moves the pool tile at index into the CPU's trial hand.
	private void moveTileToDiscard(int index) {
		trialHand[discardCount++] = wallTiles[index];
		wallTiles[index] = 8388608;
	}

	private void openUrl(final String url) {
		activity.handler.post(new Runnable() {
			@Override
			public void run() {
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			}
		});
	}

	// The music stops while a dialog waits; the game loop and its timers are held by the dialog.
	private void pauseSounds() {
		releaseSound();
	}

	// The orientation handed to the activity counts as a task until it is applied.
	private int pendingTasks() {
		return Majan17.orientationPending ? 1 : 0;
	}

	// The movie messages show no soft keys; showMovieError and showRewardNotice put them back.
	private void prepareRestart() {
		setSoftKeyLabels("", "");
	}

	private byte[] readAllBytes(InputStream in) throws IOException {
		return ConfigStore.readAll(in);
	}

	// The new surface starts black. applyGameMode lays the buttons out on it next, and then the
	// game loop draws the screen of the state again.
	private void redraw() {
		redrawRequested = true;
	}

	/**
	 * Has the main loop draw the screen again. In the discard phase the CPU first discards when it
	 * is its turn: after each of yours, and first when it is 東家. Its last discard ends the round
	 * in a draw unless you ron.
	 */
	private void refreshDisplay() {
		if (screenState == 103 && discardIndex < playerDiscardCount + dealerSeat) {
			discardBestTile();
			if (screenState == 103 && tilesLeft <= 0) {
				setSoftKeyLabels("", "");
				screenState = 107;
			}
		}
		renewRequested = true;
	}

	// Moves one tile of this code from the pool into the trial hand, if the pool has one.
	private void removeTile(int tile) {
		int index = findTileIndex(tile, -1);
		if (index != -1) {
			moveTileToDiscard(index);
		}
	}

	// The title's soft key 「ﾒﾆｭｰ」 opens the options dialog; back (exitRequested, which also hides that
	// label) asks whether to quit. exitRequested is cleared so that onKeyDown passes the answer keys.
	private void requestExit() {
		dialogOpen2 = !exitRequested;
		exitRequested = false;
		buildMenuList();
		if (showSystemDialog()) {
			endGame();
		} else {
			saveConfig();
			playBgm(true);
		}
	}

	private void resetTextStyle() {
		drawer.setFontSize(12);
		drawer.setColor(Color.rgb(255, 255, 255));
	}

	// Sets and shows the left and right soft-key labels.
	private void setSoftKeyLabels(String left, String right) {
		updateTextField(1, left);
		updateTextField(2, right);
		refreshButtons();
	}

	// The game loop waits while suspended (waitForExit); keys held now are dropped, so none
	// repeats after the resume.
	private void setSuspended(boolean suspended) {
		Majan17.isWaiting = suspended;
		if (suspended) {
			heldKeyBits = 0;
			clearInputs();
		}
	}

	private void setItemFlag(int id, boolean on) {
		int index = findItemSlot(id);
		if (index >= 0) {
			itemVisible[index] = on;
		}
	}

	// State 13: the music volume 0 to 5 (0 is off) on a button; a touch on it steps the value
	// as the right key does.
	private void showVolumeScreen() {
		drawBackground();
		drawHeader("\u30aa\u30d7\u30b7\u30e7\u30f3", 12, false);
		resetState(false);
		drawOutlinedText("BGM\u97f3\u91cf", 28, 106, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
		addTextButton(128, 100, 80, 22, 0, bgmVolume == 0 ? "\u7121\u3057" : String.valueOf(bgmVolume));
	}

	// State 104: the CPU's discard completes your hand for winScore points; ron or pass.
	private void showRonPrompt() {
		setSoftKeyLabels("", "");
		drawBoard();
		drawMenu(new String[] {"ロン " + winScore + "点", "見送る"}, 100, ronChoice == 3 ? 0 : 1);
	}

	/**
	 * State 108: the winner's hand laid down, each yaku with its han, then han and fu or the limit
	 * reached, and the points.
	 */
	private void showWinResult() {
		setSoftKeyLabels("", "");
		drawHand(winnerSeat == 0);
		String text = (winnerSeat == 0 ? "あなた" : "CPU") + "の和了り\n";
		for (int i = 0; i < 14; i++) {
			String name = getYakuName(bestYakuCodes[i]);
			if (bestYakuHan[i] > 0 && !name.equals("")) {
				// A yakuman (han bits 0xa00 and up) counts in limits, not in han.
				text += name + ((bestYakuCodes[i] & 0xf00) >= 0xa00 ? "" : " " + bestYakuHan[i] + "飜") + "\n";
			}
		}
		int points = winScore;
		text += (points >= 32000 ? "役満" : points >= 24000 ? "三倍満" : points >= 16000 ? "倍満"
				: points >= 12000 ? "跳満" : points >= 8000 ? "満貫" : yakuCount + "飜" + bestFu + "符")
				+ " " + points + "点";
		int w = maxTextWidth(text) + 24;
		drawFrame((240 - w) / 2, 40, w, countChar(text, '\n') * 14 + 30);
		drawText(text, (240 - w) / 2 + 12, 48, Color.rgb(255, 255, 255));
	}

	// The message stays until a key; then the screen from before the question and the music,
	// stopped for the question, come back.
	private void showMovieError() {
		waitForAnyKey(-1);
		playBgm(true);
		new Painter(screenImage).drawSprite(savedScreen, 0, 0);
		drawer.requestRedraw(3);
		setSoftKeyLabels(savedLeftLabel, savedRightLabel);
	}

	// State 107: an exhaustive draw shows the board with both hands.
	private void showExhaustiveDraw() {
		setSoftKeyLabels("", "");
		drawBoard();
	}

	// The reward text, with the 24 hours, closes as the error message does.
	private void showRewardNotice() {
		showMovieError();
	}

	private void skipIntro() {
		clearMargins();
		screenState = 0;
	}

	// Empty fields are kept: "a||b" gives three parts.
	private String[] splitString(char separator, String text) {
		ArrayList<String> parts = new ArrayList<String>();
		int start = 0;
		int end;
		while ((end = text.indexOf(separator, start)) != -1) {
			parts.add(text.substring(start, end));
			start = end + 1;
		}
		parts.add(text.substring(start));
		return parts.toArray(new String[parts.size()]);
	}

	// Leaving the ranking screen after a match: its local rank is no longer highlighted there, and
	// the records as they stand are saved.
	private void storeResult() {
		minScore = 0;
		saveData();
	}

	// Index 0..33 to tile code, the inverse of tileIndex.
	private int tileCodeToId(int index) {
		if (index < 27) {
			return index / 9 * 16 + 17 + index % 9;
		}
		return new int[] {778, 1035, 1292, 1549, 1806, 2063, 2304}[index - 27];
	}

	private void updateInput() {
		clearExpiredTimers(System.currentTimeMillis());
	}

	// Showing or hiding the system bars may resize the view; the surface and the buttons then
	// follow the new size and the screen is drawn again.
	private void updateScreenMode() {
		int w = getWidth();
		int h = getHeight();
		if ((w != (int) screenWidth || h != (int) screenHeight) && (h != (int) screenWidth || w != (int) screenHeight)) {
			setupSurface(w, h);
			drawMainScreen();
			redrawRequested = true;
		}
	}
}
