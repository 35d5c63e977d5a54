package jp.ralrerel.majan17;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

class MahjongView	extends SurfaceView	implements	SurfaceHolder.Callback,	Runnable
{
	static Context appContext;
	public static Painter drawer;
	private int keyCode;
	private int menuCursor;
	private boolean soundOn;
	private int menuTop;
	private boolean vibrationOn;
	private int difficultyIndex;
	private int frameCount;
	private boolean fullRedraw;
	private boolean searchFinished;
	private int inputLength;
	private boolean stopOnFirst;
	private boolean paused;
	private int waitCount;
	private Sprite titleImage;
	private boolean running;
	private boolean resultShown;
	private int resultScore;
	private Sprite backgroundImage;
	private volatile boolean surfaceReady;
	public int orientation;
	private Sprite tileImage;
	private Painter painter;
	public int gameMode;
	private int inputPos;
	private boolean rankingSent;
	private Sprite cursorImage;
	private Sprite dialogImage;
	public int state;
	private String statusText;
	private Sprite buttonImage;
	private Majan17 activity;
	public int flags;
	private String messageText;
	private boolean touchInside;
	private boolean softKeyPressed;
	private int listScroll;
	private int listSelection;
	private int dialogType;
	private Sprite numberImage;
	private int turnCount;
	private float scaleX;
	private boolean dialogVisible;
	private int lastTouchX;
	private float scaleY;
	private int lastTouchY;
	private float textScale;
	private int velocityX;
	private int gameCount;
	private boolean clampTouchX;
	private int velocityY;
	private int roundCount;
	private boolean menuVisible;
	private int loopCount;
	private int waitTimer;
	private boolean hintVisible;
	private boolean autoPlay;
	private boolean popupVisible;
	private Sprite panelImage;
	private String netMessage;
	private boolean riichiDeclared;
	private long lastTouchTime;
	private int listScene;
	private boolean canRon;
	private boolean canTsumo;
	private int listRows;
	private int cursorPos;
	private int listLeft;
	private int netTop1;
	private int listTop;
	private boolean initialLayout;
	private int netTop2;
	private boolean resultReady;
	private int listWidth;
	private int netTop3;
	private int listRowHeight;
	private int[] handTiles;
	private int bestRankIn;
	private int recentRank;
	private int animationStep;
	private int netRank;
	private long startTime;
	private int selectedTile;
	private int entryCount;
	private int discardIndex;
	private long elapsedTime;
	private int tileCount;
	private int usedMask;
	private boolean netRankOrLower;
	private int meldCount;
	private boolean rankingEnabled;
	private boolean canRegister;
	private Sprite frameImage;
	private int netStatus;
	private int[] melds = new int[4];
	private int[] tileCounts = new int[14];
	private int scene = -10341;
	private int[] scores;
	private int[][] bestScores;
	private int[] yakuList;
	private int[] handCounts;
	private int[] doraTiles;
	private int[] winHand;
	private int[] tiles;
	private int[] tileStates;
	private String[] difficultyLabels;
	private int[] yakuValues;
	private boolean[] yakuFlags;
	private StringBuffer inputBuffer;
	private StringBuffer outputBuffer;
	private boolean[] touchHandled;
	private boolean[] dragging;
	private boolean[] movedFar;
	private boolean[] pointerDown;
	private int[] dragTarget;
	private int[] touchX;
	private int[] touchY;
	private int[] touchStartX;
	private int[] touchStartY;
	private int[] rankScores;
	private int[] rankDates;
	private int[] rankLevels;
	private int[] keyHoldTime;
	private boolean[] keyDown;
	private boolean[] keyUp;
	private boolean[] listRowEnabled;
	private long[] rewardExpiry;
	private int[] rewardHours;
	private int[] handStats;

	private void drawHowToPlay()
	{
		setSoftKeys("", "\u623b\u308b");
		fillRect(0, 0, 240, 240, Color.rgb(0, 0, 0));
		drawTitleBar("\u30e2\u30d0\u30a4\u30eb\u5341\u4e03\u9ebb\u96c0\u958b\u59cb\uff01", 12);
		drawText("[\u904a\u3073\u65b9]\n1. 34\u724c\u304c\u914d\u3089\u308c\u308b\u306e\u3067\u3001\u305d\u306e\u4e2d\u304b\u3089\n   \u6e80\u8cab\u4ee5\u4e0a\u306b\u306a\u308b\u3088\u3046\u306b\u8074\u724c\u3057\u305f\n   \u624b\u3092\u7d44\u3093\u3067\u4e0b\u3055\u3044\u3002\n2. \u6b8b\u3063\u305f21\u724c\u306e\u3046\u3061\u300117\u724c\u3092\u4ea4\u4e92\u306b\n   \u5834\u306b\u6368\u3066\u3066\u3044\u304d\u307e\u3059\u3002\n3. \u5f53\u305f\u308a\u724c\u304c\u6368\u3066\u3089\u308c\u305f\u3089\u3001\u30ed\u30f3\u3057\u3066\n   \u548c\u4e86\u308a\u307e\u3059\u3002\n\n[\u30eb\u30fc\u30eb]\n\u30fb\u7acb\u76f4\u306f\u639b\u304b\u3063\u305f\u72b6\u614b\u306b\u306a\u308a\u307e\u3059\u3002\n\u30fb\u88cf\u30c9\u30e9\u3092\u6e80\u8cab\u4ee5\u4e0a\u306b\u542b\u3081\u308b\u3053\u3068\u306f\n  \u51fa\u6765\u307e\u305b\u3093\u3002\u8a73\u3057\u304f\u306f\u904a\u3073\u65b9\u53c2\u7167\u3002\n",
				24, 40);
	}

	// Sums the first 14 entries of counts; the first array is not read.
	private int sumCounts(int[] values, int[] counts)
	{
		int sum = 0;
		for (int k = 0; k < 14; k++) {
			sum += counts[k];
		}
		return sum;
	}

	// Returns the enabled list row under (x, y), or -1.
	private int listRowAt(int x, int y)
	{
		// Only answers for pointer 0's handled press in the list scene. Left and right edges are
		// inclusive and the bottom edge is not: with top 40 and row height 20, y 75 gives row 1.
		if (scene == listScene && touchHandled[0]) {
			int left = this.listLeft;
			if (left <= x && x <= left + listWidth) {
				int top = this.listTop;
				if (top <= y) {
					int rows = this.listRows;
					int rowHeight = this.listRowHeight;
					if (y < rows * rowHeight + top) {
						int row = (y - top) / rowHeight;
						if (listRowEnabled[row]) {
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
			if (rewardExpiry[k] - System.currentTimeMillis() > rewardHours[k] * 3600000L) {
				Log.i("MyTrace", "Reward time limit error!");
				rewardExpiry[k] = 0L;
			}
			long expiry = rewardExpiry[k];
			// Zero means no entry and is left alone. An expiry at or before now is cleared.
			if (expiry > 0L && expiry - System.currentTimeMillis() <= 0L) {
				Log.i("MyTrace", "Reward time limit over!");
				rewardExpiry[k] = 0L;
			}
		}
	}

	/**
	 * Adds this hand's counts into handStats, then caps each of the first five entries at 10.
	 */
	private void collectHandStats()
	{
		winHand[13] = 8388608;
		evaluateYaku(false, false, 1, turnCount >= 32, false, false, false, 14, yakuList, currentRound(), playerScore(0), -1);
		isWinningHand(winHand, 13);
		int seen = 0;
		for (int k = 0; k < tileCount; k++) {
			int[] tiles = this.tiles;
			int tile = tiles[k];
			// Tiles with bits in 0xf00 count toward entry 0 when in state 3, else entry 1. Among
			// the rest, only the first tile in state 0 counts toward entry 2, and other tiles of
			// rank 1 or 9 count toward entry 3.
			if ((tile & 0xf00) != 0) {
				if (tileStates[k] == 3) {
					handStats[0]++;
				} else {
					handStats[1]++;
				}
			} else if (tileStates[k] == 0) {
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
						if (containsTile(code) && containsTile(this.tiles[k] + 3)) {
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
				int lastY = this.lastTouchY;
				int dy = y - lastY;
				if ((y - lastY <= 0 ? -dy : dy) > 2) {
					weight = 100 - (int) delta;
					velocityX = (x - lastX) * weight;
					velocityY = (touchY[0] - this.lastTouchY) * weight;
				}
			} else {
				weight = 100 - (int) delta;
				velocityX = (x - lastX) * weight;
				velocityY = (touchY[0] - this.lastTouchY) * weight;
			}
		} else {
			velocityX = 0;
			velocityY = 0;
		}
		this.lastTouchX = touchX[0];
		this.lastTouchY = touchY[0];
		lastTouchTime = System.currentTimeMillis();
	}

	private int drawAutoButton(String s, int y, boolean enabled)
	{
		// The button width is the text width plus 24 px of padding.
		return drawButton(s, y, textWidth(s) + 24, enabled);
	}

	private void drawTitle()
	{
		painter.drawImage(titleImage, 0, 0);
		drawMenu(difficultyLabels, 120, difficultyIndex);
		drawFooter("(C)Sample-Soft Ver.2.0", 224, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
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
		boolean clamp = this.clampTouchX;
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
		// With clampTouchX, x is already within 0..239 and y must also lie within 0..240. Without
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
		movedFar[pointer] = false;
		// Any new pointer clears these flags, but only pointer 0 sets touchInside and restarts
		// velocity tracking.
		touchInside = false;
		softKeyPressed = false;
		if (pointer == 0) {
			this.lastTouchX = xs[pointer];
			this.lastTouchY = ys[pointer];
			lastTouchTime = System.currentTimeMillis();
			velocityX = 0;
			velocityY = 0;
			touchInside = inside;
		}
		// The order matters. The soft key handler goes first, then scrolling for pointer 0 with no
		// menu, popup or dialog open, then the soft key area, then a normal press.
		if (handleSoftKeyTouch(touchX[pointer], this.touchY[pointer], inside)) {
			return;
		}
		if (!menuVisible && !popupVisible && !dialogVisible && pointer == 0 && handleScrollDown(touchX[pointer], this.touchY[pointer], inside)) {
			return;
		}
		if (isSoftKeyArea(x, y) && inside) {
			pressKey(1);
			softKeyPressed = true;
		} else if (scene != -4 || this.clampTouchX || x >= 0 && 240 > x) {
			dragging[pointer] = false;
			touchHandled[pointer] = true;
			onPress(touchX[pointer], this.touchY[pointer], pointer);
		}
	}

	// Recursively searches the hand for runs and sets of three.
	private void searchMelds()
	{
		if (searchFinished) {
			return;
		}
		if (meldCount >= 4) {
			// With stopOnFirst, searchFinished makes every pending call return at the top check.
			// Otherwise every complete split is evaluated and recorded.
			if (stopOnFirst) {
				searchFinished = true;
				return;
			}
			evaluateHand();
			recordResult();
			return;
		}
		// Only the first unused tile is tried before returning. Each set of melds is therefore
		// built once, in index order, and a tile that fits no meld ends the branch.
		for (int k = 0; k < 12; k++) {
			int tile = handTiles[k];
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
						third = findTile(handTiles[k] + 2, second);
					} else {
						third = -1;
					}
					if (second != -1 && third != -1) {
						// Each addMeld is undone by removeMeld after the recursive call, so the
						// next option starts from the same state.
						addMeld(handTiles[k], k, second, third, true);
						searchMelds();
						removeMeld(k, second, third);
					}
				}
				int second = findTile(handTiles[k], k);
				int third;
				if (second != -1) {
					third = findTile(handTiles[k], second);
				} else {
					third = -1;
				}
				if (second != -1 && third != -1) {
					addMeld(handTiles[k], k, second, third, false);
					searchMelds();
					removeMeld(k, second, third);
				}
				return;
			}
		}
	}

	private void changeOrientation(int newOrientation)
	{
		Log.i("MyTrace", "orient = " + newOrientation + " andConfigOrient = " + orientation);
		Configuration configuration = getResources().getConfiguration();
		orientation = newOrientation;
		// surfaceReady is cleared before anything else, so the wait at the end only ends once the
		// surface is reported ready again after this call.
		surfaceReady = false;
		if (!initialLayout) {
			sleep(250L);
		}
		int tries = 0;
		// Waits at most 50 tries of 50 ms, about 2.5 s, for pending tasks to drain, then continues
		// regardless.
		while (pendingTasks() != 0) {
			int next = tries + 1;
			if (tries >= 50) {
				break;
			}
			sleep(50L);
			tries = next;
		}
		sleep(50L);
		int current = orientation;
		// Takes the direct path when the requested orientation already agrees with the
		// configuration: 1 or -1 with landscape (configuration value 2), any other value with
		// portrait.
		if ((current != 1 && current != -1 || configuration.orientation == 2)
				&& (current == 1 || current == -1 || configuration.orientation != 2)) {
			setupOrientation(current, (int) scaleX, (int) scaleY);
			if (initialLayout) {
				Majan17 majan = activity;
				Majan17.orientationPending = true;
				// This thread then blocks until Majan17.orientationPending goes false. If called
				// on the handler's own thread, it would wait forever, because the posted Runnable
				// could never run.
				majan.handler.post(new Runnable() {
					@Override
					public void run() {
						MahjongView.this.activity.applyOrientation(MahjongView.this.orientation);
					}
				});
				while (Majan17.orientationPending) {
					sleep(50L);
				}
			}
			resizeSurface(getWidth(), getHeight());
		} else {
			orientation = newOrientation;
			if (newOrientation != -1 && newOrientation != 1) {
				// Values other than 1 and -1 request portrait (1), and 1 or -1 request landscape
				// (0). The surfaceReady wait below covers this path too.
				activity.setRequestedOrientation(1);
			} else {
				activity.setRequestedOrientation(0);
			}
			setupOrientation(orientation, (int) scaleX, (int) scaleY);
		}
		while (!surfaceReady) {
			sleep(50L);
		}
		fullRedraw = true;
		inputBuffer = null;
		outputBuffer = null;
		inputBuffer = new StringBuffer("");
		outputBuffer = new StringBuffer("");
		inputPos = 0;
		inputLength = 0;
		pointerDown[0] = false;
		initialLayout = false;
		resetInput();
		// Clears all 31 key slots so no key held before the change carries over.
		for (int k = 0; k < 31; k++) {
			keyHoldTime[k] = 0;
			keyDown[k] = false;
			keyUp[k] = false;
		}
		redraw();
	}

	private void drawBackground()
	{
		painter.drawImage(backgroundImage, 0, 0);
	}

	private void drawBestScores()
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
		int scene = this.scene;
		// Scene 5 shows the registration line and the local rank highlight. Scene 7 branches on
		// netStatus: -1 draws the red message only, 1 adds the player's rank lines, and any other
		// value shows the top three alone.
		if (scene != 5) {
			if (scene == 7) {
				int status = this.netStatus;
				if (status == -1) {
					drawCenteredColorText("\u30a8\u30e9\u30fc", 138, Color.rgb(255, 0, 0));
					drawWrappedText("\u901a\u4fe1\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002\u96fb\u6ce2\u30fb\u901a\u4fe1\u8a2d\u5b9a\u3092\u78ba\u8a8d\u3057\u3066\u4e0b\u3055\u3044\u3002\uff8a\uff9e\uff70\uff7c\uff9e\uff6e\uff9d\uff71\uff6f\uff8c\uff9f\u304c\u5fc5\u8981\u306a\u53ef\u80fd\u6027\u304c\u3042\u308a\u307e\u3059\u3002\n",
							160, Color.rgb(255, 255, 255), 196);
				} else {
					if (status == 1) {
						drawCenteredColorText("\u30cd\u30c3\u30c8\u30e9\u30f3\u30ad\u30f3\u30b0", 118, Color.rgb(255, 255, 255));
						drawCenteredText(new StringBuilder().append(this.netRank).append("\u4f4d").append(netRankOrLower ? "\u4ee5\u4e0b" : "")
								.append("\u3067\u3059").toString(), 136);
						drawCenteredText("\u6700\u65b0100\u4eba\u4e2d" + recentRank + "\u4f4d", 220);
					} else {
						drawCenteredColorText("\u30cd\u30c3\u30c8\u30e9\u30f3\u30ad\u30f3\u30b0", 132, Color.rgb(255, 255, 255));
					}
					drawTextAt("1\u4f4d", 40, 152);
					drawTextRight(netRankingEntry(difficultyIndex, netTop1), 200, 152);
					drawTextAt("2\u4f4d", 40, 168);
					drawTextRight(netRankingEntry(difficultyIndex, netTop2), 200, 168);
					drawTextAt("3\u4f4d", 40, 184);
					drawTextRight(netRankingEntry(difficultyIndex, this.netTop3), 200, 184);
					drawCenteredText("\u767b\u9332\u8005\u6570 " + entryCount + "\u4eba", 206);
					if (this.netStatus == 1 && rankingEnabled) {
						int rank = this.netRank;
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
			if (canRegister) {
				textColor = Color.rgb(255, 255, 255);
				outlineColor = Color.rgb(0, 0, 0);
				s = "\u30cd\u30c3\u30c8\u30e9\u30f3\u30ad\u30f3\u30b0\u767b\u9332\u53ef\u80fd";
			} else {
				textColor = Color.rgb(255, 255, 255);
				outlineColor = Color.rgb(0, 0, 0);
				s = "\u30cd\u30c3\u30c8\u30e9\u30f3\u30ad\u30f3\u30b0\u898b\u308c\u307e\u3059";
			}
			drawCenteredOutlined(s, 142, textColor, outlineColor);
			int rankIn = this.bestRankIn;
			int index = rankIn - 1;
			if (1 <= rankIn && rankIn <= 5) {
				String label = this.bestRankIn + "\u4f4d";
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
			int tile = handTiles[k];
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

	private int countOpenMelds()
	{
		int count = 0;
		for (int k = 0; k < 4; k++) {
			int meld = melds[k];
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
		if (clampTouchX) {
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
				// movedFar is only ever set during a move; the next touch down clears it.
				movedFar[pointer] = true;
			}
		} else {
			movedFar[pointer] = true;
		}
		if (pointer == 0) {
			updateVelocity();
		}
		// The scroll handler consumes the move only when the pointer has no drag target (-1).
		// Otherwise the move still reaches onDrag.
		if (!menuVisible && !this.popupVisible && !dialogVisible && pointer == 0 && handleScrollMove(touchX[pointer], touchY[pointer], touchInside) && dragTarget[pointer] == -1) {
			return;
		}
		dragging[pointer] = true;
		onDrag(touchX[pointer], touchY[pointer], pointer);
	}
}
