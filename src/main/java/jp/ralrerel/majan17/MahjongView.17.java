package jp.ralrerel.majan17;

import android.content.res.Configuration;
import android.graphics.Color;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.util.Random;

/**
 * 麻雀ゲームのメイン View。
 * 入力処理・メインループ・描画を行う。
 */
class MahjongView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
	public static Painter drawer;
	public static boolean debugMode;
	private boolean introShown;
	private int bonusPoints;
	private boolean pauseRequested;
	private int selectedIndex;
	private String inputText;
	private Sprite cursorSprite;
	private int cursorRow;
	private int cursorCol;
	private boolean drawPending;
	private int dealerIndex;
	private long lastKeyRepeatTime;
	private Sprite buttonSprite;
	private byte roundWind;
	private byte seatWind;
	private int selectedEntry;
	private long lastDirEventTime;
	private boolean exitRequested;
	private int frameCount;
	private int cursorColumn;
	private long startTime;
	private int menuPage;
	private int cursorX;
	private long lastSaveTime;
	private boolean imagesLoaded;
	private int networkStatus;
	private boolean android_connection_failed;
	private boolean keyLocked;
	private int keyRepeatCount;
	private int listOffset;
	private int lastDiscard;
	private int messageLine;
	private Random random;
	private boolean menuLoaded;
	private boolean dragging;
	private float vX;
	private float vY;
	private boolean isInputDone;
	private Sprite panBitmap;
	private volatile boolean surfaceCreated;
	public int gameMode;
	private Sprite tileSprite;
	private int playerCount;
	private Painter renderer;
	private int soundVolume;
	private Sprite backgroundImage;
	public int flags;
	private Majan17 activity;
	private int andOrigX;
	private int andOrigY;
	private boolean vibrationEnabled;
	private volatile boolean paused;
	private boolean autoPlay;
	private int roundCount;
	private int boardTop2;
	private int boardOffsetX;
	private int boardOffsetY;
	private boolean isLandscape;
	private int honbaCount;
	private int riichiSticks;
	private int turnCount;
	private float imgScaleY;
	private boolean countTile;
	private int dialogType;
	private int wallCount;
	private float imgScale;
	private boolean resultShown;
	private boolean dealing;
	private int handCount;
	private boolean doubleRiichi;
	private int turnPlayer;
	private int discardCount;
	private boolean tsumoAllowed;
	private boolean extraRedraw;
	private boolean ronAllowed;
	private Sprite logoImage;
	private String logoDetailMessage;
	private boolean hasPong;
	private int chiIndex;
	private boolean hasLimit;
	private int lastKey;
	private String entryName;
	private boolean menuOpened;
	private boolean hasMeld;
	private boolean hasTile;
	private boolean rankingLoaded;
	private boolean chiFlag;
	private boolean dialogVisible;
	public int currentScreen;
	private int playerScore;
	private long lastTouchTime;
	private int resetCooldown;
	private int rivalScore;
	private boolean waitingForTap;
	private int entryScore;
	private boolean discardable;
	private int stepCount;
	private int scrollPos;
	private boolean scoreEndFlag;
	private boolean dataReady;
	private long lastUpdateTime;
	private String messageText;
	private String messageText2;
	private boolean cpuDrawing;
	private Sprite frameBuffer;
	private int waitTime;
	private boolean confirmed2;
	private int gameState = -10341;
	private int[][] scoreTable;
	private int[] playerPoints;
	private int[] playerRanks;
	private boolean[] isCellLocked;
	private String[] menuSettingTxt;
	private String[] captions;
	private String[] fullMenuLabels;
	private String[] screenStates;
	private int apiLevel;
	private Thread mainLoopThread;
	private boolean[] handOpen;
	private boolean[] discardCalled;
	private int[] handSize;
	private int[] countArray;
	private int currentDir;
	private boolean[] keyPressed;
	private boolean[] keyReleased;
	private String[] menuSettingTxt2;
	private int[] yakuCounts;
	private int[] configTiles;
	private long[] configTimes;
	private int[] andTapBufferX;
	private int[] andTapBufferY;
	private int[] andTapBufferDir;
	private int networkStatusOk;
	private TouchTracker tracker;

	/**
	 * イベントハンドラ：タッチイベント
	 * 座標を変換し、handleTouch が受け付けるまで数回リトライする。
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event2) {
		// Because && binds tighter than ||, activity.tapWaiting alone sends every action here,
		// while waitingForTap only does for actions other than ACTION_UP.
		if (event2.getAction() != MotionEvent.ACTION_UP && waitingForTap || activity.tapWaiting) {
			waitingForTap = false;
			releaseSound();
			activity.onScreenTapped();
			return true;
		}
		if (drawer == null) {
			return true;
		}

		// 動いたらスリープ解除
		if (lastTouchTime != 0) {
			lastTouchTime = System.currentTimeMillis();
		}

		// Room for four pointers; the conversion loop indexes up to num, so the tracker must never
		// report more than four.
		float x1[] = new float[4];
		float y1[] = new float[4];

		int n;
		int num = 1;

		int action = event2.getAction();
		x1[0] = event2.getX();
		y1[0] = event2.getY();

		if (apiLevel >= 5) {
			action = tracker.onTouchEvent(event2);
			if (action == 3) {
				return true;
			}
			num = tracker.getPointerCount();

			n = tracker.getPointerSlot();

			tracker.collectPositions(x1, y1);
		} else {
			n = 0;
		}

		// タッチ座標変換
		for (int i = 0; i < num; i++) {
			// Screen to board coordinates, e.g. raw x 110, andOrigX 10, boardOffsetX 20, imgScale
			// 2 gives (110 - 10 - 40) / 2 = 30; y also moves up by 2.
			x1[i] = (x1[i] - andOrigX - boardOffsetX * imgScale) / imgScale;
			y1[i] = (y1[i] - andOrigY - boardOffsetY * imgScale) / imgScale - 2.0F;

			// The curve correction is skipped only in state -10340; the int cast truncates the
			// fraction first.
			if (gameState != -10340) {
				// 画面変形に伴うタッチ座標の補正
				x1[i] = curveOffset((int) x1[i]);
				y1[i] = curveOffsetB((int) y1[i]);
			}
		}

		int state = 0;

		// 描画側のロックが外れるまで待つ
		while (drawer.isLocked()) {
			sleepFor(5);
			if (state++ > 180) {
				Log.i("MyTrace", "Force unlock!!!");
				drawer.unlock();
			}
		}

		state = 0;
		// handleTouch gets at most four tries, each failure followed by a 25 ms sleep, about 100
		// ms in all; the event counts as handled either way.
		while (true) {
			boolean b = handleTouch(action, n, num, x1, y1);

			if (!b) {
				sleepFor(25);
			} else {
				break;
			}
			if (state++ > 2) {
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
		vX = e.getX();
		vY = e.getY();

		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			isInputDone = true;
			inputKeyboard(1);
			break;
		case MotionEvent.ACTION_MOVE:
		{ // トラックボール回転時
			int key = 0;
			float absX = vX > 0.0F ? vX : -vX;
			float absY = vY > 0.0F ? vY : -vY;
			// Ties and zero movement take the vertical branch; no movement at all leaves key 0.
			if (absX > absY) {
				if (vX > 0.0F) {
					key = 5;
				} else if (vX < 0.0F) {
					key = 4;
				}
			} else if (vY > 0.0F) {
				key = 3;
			} else if (vY < 0.0F) {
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

			if (handleTrackball(key, vX, vY, rate)) {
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
		resetSlot(0);
		clearSlot(0);
	}

	@Override
	public void run() {

		// Spins until mainLoopThread is set; the loop below runs until it is null again.
		while (mainLoopThread == null) {
			sleepFor(50);
		}

		drawSplash();

		ConfigStore.open("0", 28000);

		resetGameState();
		buildMenuOrder();

		if ((flags & 0x10) != 0) {
			activity.setKeyMode(true);
		}

		loadButtonImages();

		loadImages();
		noopUpdate();

		drawMainScreen();

		updateScreen();

		int sleeptime = 35;

		while (mainLoopThread != null) {
			//メインループ

			long time = System.currentTimeMillis();
			sleepFor(sleeptime);
			waitForExit();

			// 状態が変わったら再描画
			if (boardTop2 != gameState) {
				boardTop2 = gameState;
				drawer.requestRedraw(1);
			}

			updateClock();
			refreshDiscards();
			updateTick();
			updateInput();

			// drawTable runs exactly once per frame, before the prompt buttons except in states 0
			// and -10399, where it runs after them.
			if (gameState != 0 && gameState != -10399) {
				drawTable();
			}

			showPromptButtons();

			if (gameState == 0 || gameState == -10399) {
				drawTable();
			}

			if (lastDiscard > 0) {
				lastDiscard--;
			}

			if (bonusPoints != 0) {
				drawer.requestRedraw(3);
				setMessage(bonusPoints, inputText);
				bonusPoints = 0;
			}

			int idx;
			// Only the first pressed key is handled per frame; the others wait for later frames.
			idx = indexOfFirstFlagA();
			if (idx != -1) {
				// The flag is cleared before the lastDiscard check, so a key pressed while
				// lastDiscard is above zero is dropped.
				keyPressed[idx] = false;
				int tile = remapKey(idx);
				if (tile != -1 && lastDiscard == 0) {
					chiFlag = true;
					updateCell(0, tile);
					chiFlag = false;
				}
			}

			idx = indexOfFirstFlagB();
			if (idx != -1) {
				keyReleased[idx] = false;

				chiFlag = true;
				updateCell(1, idx);
				chiFlag = false;
			}

			if (countTile) {
				updateCell(3, 0);

				resetRound();
				countTile = false;
				doubleRiichi = true;
			}

			if (dataReady) {
				if (currentScreen == 0) {
					updateCell(3, 0);
				}

				runRoundLoop();

				dataReady = false;
				doubleRiichi = true;
			}

			if (doubleRiichi || extraRedraw) {
				doubleRiichi = false;
				extraRedraw = false;
				updateCell(3, 0);
			}

			if (hasPong) {
				hasPong = false;
				clearInputs();
				flushRedraws();
			}

			hasTile = false;
			if (hasMeld) {
				hasMeld = false;
				prepareRound();
			}

			if (hasLimit) {
				hasLimit = false;
				// The three slots go dark within one beginUpdate/endUpdate pair while holding
				// Lock.lock.
				synchronized (Lock.lock) {
					drawer.beginUpdate();
					setSlotLit(4, false);
					setSlotLit(5, false);
					setSlotLit(6, false);
					drawer.endUpdate();
				}
			}

			long time2 = System.currentTimeMillis();
			long diff = time2 - time;

			int minCounter = 35;

			// タイマの更新（繰り返しタイマは周期を加算、単発タイマは停止）
			for (int i = 0; i < 7; i++) {
				if (!handOpen[i]) {
					continue;
				}

				countArray[i] = (int) (countArray[i] - diff);

				// A timer fires once it has under 15 ms left, not at zero.
				if (countArray[i] < 15) {

					if (discardCalled[i]) {
						// The floor stops a long stall from piling up missed periods, e.g. -300
						// with period 50 becomes -100 + 50 = -50 and fires again next frame.
						if (countArray[i] < -100) {
							countArray[i] = -100;
						}
						countArray[i] += handSize[i];
					} else {
						handOpen[i] = false;
					}

					dialogVisible = true;
					updateCell(2, i);
					dialogVisible = false;
				}

				if (minCounter > countArray[i]) {
					minCounter = countArray[i];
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
				if (handOpen[i]) {
					countArray[i] -= diff;
				}
			}
			clearExpiredTimers(time3);
		}

	}

	/**
	 * 全画面描画。gameState に応じて各状態の画面を描画する。
	 */
	public void updateScreen() {
		renderer.lock();
		switch (gameState) {
		case -2:
			// This state draws on a fixed 240 by 240 area.
			fillRect(0, 0, 240, 240, Color.rgb(0, 0, 0));

			if (!checkUpdate(true) && android_connection_failed) {
				fillRect(0, 0, 240, 240, Color.rgb(0, 0, 0));

				drawColoredText("\u901a\u4fe1\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002\n\u66f4\u65b0\u60c5\u5831\u53d6\u5f97\u306e\u70ba\u3001\u901a\u4fe1\u3092\u8a31\u53ef\u3057\u3066\n\u4e0b\u3055\u3044\u3002\u3053\u306e\u901a\u4fe1\u306f\u6570\u30f6\u6708\u306b1\u56de\u306e\u307f\n\u767a\u751f\u3057\u307e\u3059\u3002",
					15, 76, Color.rgb(255, 255, 255));

				// After the failure text the state moves to -3, so this branch does not repeat.
				gameState = -3;
			} else {
				fillRect(0, 0, 240, 240, Color.rgb(0, 0, 0));

				clearState2();
				// The renderer lock is briefly released around clearState2 and then taken again
				// before the title is drawn.
				renderer.unlock();
				renderer.lock();

				gameState = 0;
				setPlayerNames("\uff7b\uff72\uff84", "\u7d42\u4e86");
				drawCopyright();
			}
			break;
		case 0:
			setPlayerNames("\uff7b\uff72\uff84", "\u7d42\u4e86");
			drawCopyright();
			break;
		case 1:
			setPlayerNames("", "\u623b\u308b");
			setupTitleLayout();
			break;
		case 2:
			setPlayerNames("", "\u623b\u308b");
			showSubMenu();
			break;
		case 5:
			showMessage(1, confirmed2 ? "\u767b\u9332" : "\u8868\u793a");
			showMessage(2, "\u623b\u308b");
			drawRankingScreen();
			break;
		case 6:
			closeDialog();
			// One-time entry setup, after which it carries on exactly as state 7.
			prepareEntry();
			gameState = 7;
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
			closeDialog();
			// chiIndex is 1 on success and -1 on failure; 0 is never set here.
			chiIndex = submitScore(scoreTable[selectedEntry][0], entryScore, entryName, selectedEntry) ? 1 : -1;
			gameState = 10;
			// fall through
		case 10:
			// 登録結果の表示
			updateTextField(1, "");
			updateTextField(2, "");
			clearInputs();

			if (chiIndex == 1) {
				drawTextLine("\u767b\u9332\u3057\u307e\u3057\u305f");
			} else if (chiIndex == 0) {
				drawTextLine("\u767b\u9332\u3057\u307e\u305b\u3093\u3067\u3057\u305f");
			} else if (chiIndex == -1) {
				drawTextLine("\u767b\u9332\u3067\u304d\u307e\u305b\u3093\u3067\u3057\u305f");
			}
			break;
		case 12:
			updateTextField(1, networkStatus == networkStatusOk ? "\uff71\uff78\uff7e\uff7d" : "");
			updateTextField(2, "\u623b\u308b");
			clearInputs();
			showAccessScreen();
			break;
		case 13:
			setPlayerNames("", "\u623b\u308b");
			showHelpScreen();
			break;
		case 14: {
			// 確認ダイアログ
			updateTextField(1, "");
			updateTextField(2, "\u623b\u308b");
			clearInputs();

			String text;
			if (dialogType == 1) {
				text = confirmed2 ? "\u30e9\u30f3\u30ad\u30f3\u30b0\u306b\u767b\u9332(\u901a\u4fe1)\n\u3057\u307e\u3059\u304b\uff1f"
						: "\u30e9\u30f3\u30ad\u30f3\u30b0\u3092\u8868\u793a(\u901a\u4fe1)\n\u3057\u307e\u3059\u304b\uff1f";
			} else if (dialogType == 2) {
				text = "\u4e0a\u4f4d\u306a\u306e\u3067\u30b3\u30e1\u30f3\u30c8\u6b8b\u305b\u307e\u3059\u3002\n\u30b3\u30e1\u30f3\u30c8\u6b8b\u3057\u307e\u3059\u304b\uff1f\n(20\u6587\u5b57\u4ee5\u5185 \u7d75\u6587\u5b57\u4e0d\u53ef)";
			} else if (dialogType == 3) {
				text = "\u30bb\u30fc\u30d6\u30c7\u30fc\u30bf\u304c\u6d88\u3048\u307e\u3059\u304c\u3001\n\u826f\u3044\u3067\u3059\u304b\uff1f";
			} else {
				// Any other dialogType leaves without drawing text.
				break;
			}
			drawConfirmText(text, dragging);
		}
		break;
		case 101:
			showMenuScreen();
			break;
		case 102:
			showResultScreen();
			break;
		case 103:
			showScoreScreen();
			break;
		case 104:
			showListScreen();
			break;
		case 105:
			showDetailScreen();
			break;
		case 106:
			showOptionScreen();
			break;
		case 107:
			showRecordScreen();
			selectTab(7);
			break;
		case 108:
			showLogScreen();
			break;
		case 110:
			setPlayerNames("", "\u623b\u308b");
			drawCenteredLine(captions[selectedIndex], 42);
			drawListBox(fullMenuLabels, cursorColumn, getMenuEnabled());
			break;
		case 111:
			setPlayerNames("", "\u623b\u308b");
			drawCenteredLine(captions[selectedIndex], 56);
			drawList(screenStates, cursorX);
			break;
		default:
			break;
		}

		renderer.unlock();

	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		Log.i("MyTrace", "surfaceChanged is called!");
		if (surfaceCreated == false) {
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
		MahjongView.debugMode = false;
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
		MahjongView.debugMode = true;

	}

	/**
	 * 画面の向きを決定し、設定値と画面レイアウトを更新する。
	 */
	public int updateOrientation() {

		loadConfig();

		Configuration config = getResources().getConfiguration();

		// Taken before gameMode changes below, so images reload only when the mode started out as
		// 0.
		boolean needReloadImages = (gameMode == 0);

		// 画面向きの決定
		if (gameMode == 0 && Majan17.isEmulator && !Majan17.forceTouch) {
			Log.i("MyTrace", "Orient: ORIENT_YOKO (Emulator)");
			gameMode = 1;
		}

		// gameMode is replaced only while it is still 0; a 12-key keypad with D-pad navigation
		// gives mode 2 and sets 0x200.
		if ((config.keyboard == Configuration.KEYBOARD_QWERTY && !Majan17.forceTouch) ||
				KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BUTTON_START)) {
			if (gameMode == 0) {
				Log.i("MyTrace", "Orient: ORIENT_YOKO (Key)");
				gameMode = 1;
			}
		}

		else if (config.keyboard == Configuration.KEYBOARD_12KEY) {
			isLandscape = true; //テンキーレイアウト
			if (gameMode == 0) {
				gameMode = 1;

				if (config.navigation == Configuration.NAVIGATION_DPAD) {
					flags |= 0x200;
					gameMode = 2;
				}

				Log.i("MyTrace", "Orient: ANDROID_SCREEN_MUKI (10-Key)");
			}
		} else {
			if (gameMode == 0) {
				gameMode = 1;

				Log.i("MyTrace", "Orient: ANDROID_SCREEN_MUKI (Default)");
			}
		}

		// 0x200 is kept only for the keypad layout and is always cleared when 0x100 is set.
		if ((flags & 0x200) != 0 && !isLandscape) {
			flags &= ~0x200;
		}

		if ((flags & 0x100) != 0) {
			flags &= ~0x200;
		}

		loadConfig3();

		if (needReloadImages) {
			noopRender();
		}

		// Bits of flags under mask 0xfe0 are ORed in, then gameMode goes from bit 16; no bits are
		// cleared. E.g. flags 0x210, mode 2, old 0 gives 0x20200.
		configTiles[0] = (configTiles[0] |= flags & 0xfe0) | (gameMode << 16);
		Log.i("MyTrace", "andConfigSts = " + flags + " andConfigOrient = " + gameMode + " conteConfigOrient[0] = " + configTiles[0]);

		showTitleScreen();
		return gameMode;
	}

	/**
	 * 待ち時間（時間単位）から再開時刻を求めて保存する。
	 */
	public void startCooldown() {
		discardable = true;

		if (gameState != -4) {
			// Hours to milliseconds, e.g. resetCooldown 2 gives now + 7,200,000.
			configTimes[currentScreen] = System.currentTimeMillis() + resetCooldown * 3600000L; //ミリ秒
		} else {
			// In state -4 the remaining time is stored as a negative duration instead of an
			// absolute time.
			configTimes[currentScreen] = resetCooldown * -3600000L; //残り時間(-)
		}

		if (currentScreen == 0) {
			flags |= 0x10;
			activity.setKeyMode(true);
		}

		saveConfig();
	}

}
