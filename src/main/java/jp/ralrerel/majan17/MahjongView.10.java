package jp.ralrerel.majan17;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

// 麻雀ゲームの描画・操作入力を管理するViewクラスの一部
// 牌の値 8388608 は「空き」を表す
class MahjongView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
	public static GameGraphics sGraphics;
	private boolean handSelecting;
	private int handCount;
	private int aiSkill;
	private int aiTurn;
	private int aiMode;
	private int targetSuit;
	private GameImage tileImage;
	private int frameCount;
	private GameImage backImage;
	private int menuIndex;
	private boolean bigWin;
	private GameImage panelImage;
	private volatile boolean surfaceReady;
	private GameGraphics graphics;
	private int savedState;
	private GameImage screenImage;
	public int settingFlags;
	private Majan17 activity;
	private int originX;
	private int originY;
	private int logicalWidth;
	private boolean resumed;
	private int topMargin;
	private int pauseCounter;
	private int bottomMargin;
	private int discardCount;
	private int panelWidth;
	private int panelHeight;
	private int screenOffsetX;
	private int prevState;
	private int wallCount;
	private int screenOffsetY;
	private int confirmChoice;
	private float screenWidth;
	private boolean effectsEnabled;
	private float screenHeight;
	private boolean vibrationOn;
	private int frameTimer;
	private float scale;
	private int selectedIndex;
	private boolean portrait;
	private boolean nameDialogShown;
	private int totalScore;
	private int roundNumber;
	private boolean autoPlay;
	private boolean soundEnabled;
	private boolean bgmEnabled;
	private boolean tutorialShown;
	private NoEmojiEditText nameInput;
	private int counter;
	private int winCount;
	private int lossCount;
	private boolean showHints;
	private boolean paused;
	private boolean loaded;
	private GameImage bgImage;
	private String playerName;
	private int tick;
	private int bonus;
	private boolean largeButtons;
	private boolean menuOpen;
	private long lastTime;
	private int animFrame;
	private boolean mediumButtons;
	private boolean dirty;
	private boolean running;
	private boolean touchDown;
	private int highScore;
	private int winPoints;
	private boolean popupFlag;
	private boolean ready;
	private long popupTime;
	private int winHan;
	private int messageCount;
	private int step;
	private int entryCount;
	private boolean gameOver;
	private boolean skipAnimation;
	private boolean handComplete;
	private GameImage fontImage;
	private int cursorX;
	private int cursorY;
	private int dealer;
	private int level;
	private int handCursor;
	private int honba;
	private String fullWidthSpace = "\u3000\u3000";
	private int state = -10341;
	private int[] scores = new int[3];
	private int[][] tileGrid;
	private int[][] tileGridOrigin;
	private int[][] displayGrid;
	private int[] doraIndicators;
	private int[] discards;
	private int[] handTiles;
	private int[] tileCounts;
	private boolean[] shownNotices;
	private boolean[] optionFlags;
	private String[] menuLabels;
	private String[] helpLines;
	private boolean[] seatFlags;
	private boolean[] riichiFlags;
	private int[] points;
	private int[] windIndices;
	private int[] dealerIndices;
	private int[] wallTiles;
	private int[] deadWall;
	private int[] msgX;
	private int[] msgY;
	private int[] msgColor;
	private int[] msgDuration;
	private int[] msgSeat;
	private int[] msgFontSize;
	private String[] msgText;
	private String[] msgSubText;
	private int[] aiTiles;
	private int[] aiDiscards;
	private SurfaceHolder holder;
	private GameData gameData;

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
												int origin = tileGridOrigin[row][col];
												int[] hand = handTiles;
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
													int[] sorted = handTiles;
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
								int[] hand = handTiles;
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
							// The hand is judged only once 13 tiles are taken. bigWin needs both
							// at least 8000 points and at least 4 han.
							if (handCount >= 13) {
								int[] dora = doraIndicators;
								int roundWind = getRoundWind();
								int playerWind = getPlayerWind(0);
								boolean win = true;
								evaluateHand(false, false, 3, false, false, false, false, 14, dora, roundWind, playerWind, -1);
								handComplete = isWinningHand(handTiles, 13);
								for (int n = 0; n < entryCount; n++) {}
								bigWin = winPoints < 8000 || winHan < 4 ? false : win;
								state = 105;
								return;
							}
							return;
						case 7:
							prevState = state;
							state = 110;
							return;
						default:
							return;
					}
					this.handCursor = handIndex;
				} else {
					prevState = 102;
					openSubMenu();
				}
			} else {
				handleBack();
			}
		} else {
			prevState = 102;
			openMenu();
		}
	}

	// 表示するメッセージを登録する
	private void addMessage(int x, int y, int color, int duration, int seat, String text) {
		// The stored speaker id is seat + 7. The message goes in slot messageCount, which all msg
		// arrays share and which is not bounds checked.
		int speaker = seat + 7;
		int[] xs = this.msgX;
		int index = this.messageCount;
		xs[index] = x;
		msgY[index] = y;
		msgText[index] = text;
		msgSubText[index] = null;
		msgColor[index] = color;
		// The font size is captured at the time of the call.
		msgFontSize[index] = sGraphics.getFontSize();
		int[] durations = this.msgDuration;
		int current = this.messageCount;
		durations[current] = duration;
		msgSeat[current] = speaker;
		this.messageCount = current + 1;
		showSpeaker(speaker, getSeatOf(windIndices[0], dealerIndices[0], false) == speaker);
	}

	private void createSurface(int width, int height) {
		Log.i("MyTrace", "createSurface is called!");
		Log.i("MyTrace",
				"width = " + width + " height = " + height + " Majan17.isAlwaysAd = " + Majan17.isAlwaysAd + " Majan17.isAdNoVisible = "
				+ Majan17.isAdNoVisible);
		topMargin = 0;
		bottomMargin = 128;
		panelWidth = 100;
		panelHeight = 60;
		String model = Build.MODEL;
		if (model.indexOf("Kindle Fire") >= 0) {
			width = (int) screenWidth;
			height = (int) screenHeight;
		}
		boolean isPortrait = this.portrait;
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
		if (width < height) {
			// Height to width ratio in percent; 1080x2160 gives 200.
			int ratio = height * 100 / width;
			int adHeight;
			// Ad space is reserved only while ads are shown and bit 0x10 of settingFlags is clear.
			// Screens past ratio 178 get extra room: height 2160 at ratio 200 adds 22*2160/320 =
			// 148 pixels.
			if (Majan17.isAlwaysAd && (settingFlags & 0x10) == 0 && !Majan17.isAdNoVisible) {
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
				int noAd = (settingFlags & 0x10) == 0 && !Majan17.isAdNoVisible ? 0 : 1;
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
			if (largeButtons) {
				topMargin = 86;
				margin = 42;
				bottomMargin = margin;
			} else if (mediumButtons) {
				margin = 64;
				topMargin = 64;
				bottomMargin = margin;
			}
			Log.i("MyTrace", "y = " + y + " adheight = " + adHeight + " height = " + totalHeight);
			screenOffsetX = 0;
			screenOffsetY = topMargin;
			logicalWidth = 240;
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
			screenOffsetX = 100;
			screenOffsetY = 0;
			logicalWidth = 400;
		}
		Log.i("MyTrace", "Majan17.adWidth = " + Majan17.adWidth + " Majan17.adHeight = " + Majan17.adHeight);
		Log.i("MyTrace", "x = " + x + " y = " + y + " width = " + width + " height = " + totalHeight);
		originX = x;
		originY = y;
		scale = newScale;
		screenWidth = width;
		screenHeight = totalHeight;
		// The old image and graphics are dropped before new ones are built at the new size.
		screenImage = null;
		graphics = null;
		sGraphics = null;
		(screenImage = GameImage.create(width, totalHeight)).bitmap.eraseColor(-16777216);
		GameGraphics created = new GameGraphics(screenImage, holder, activity);
		sGraphics = created;
		graphics = created;
		created.setViewport(originX, originY, screenOffsetX, screenOffsetY, scale);
		Log.i("MyTrace", "andOrigX = " + originX + " andOrigY = " + originY + " andScreenX = " + screenOffsetX + " andScreenY = " + screenOffsetY);
		// Set last, after graphics and sGraphics exist, so a thread that reads this volatile flag
		// sees the new objects in place.
		surfaceReady = true;
	}

	// 3段の牌を右から左へ描画する
	private void drawGridReversed(int x, int y) {
		for (int row = 0; row < 3; row++) {
			int tileX = x;
			for (int col = 0; col < 12; col++) {
				// x is the right edge: each tile is drawn 16 to the left, and rows step up by 17.
				drawTile(displayGrid[row][col], tileX - 16, y, 1, 0);
				tileX -= 16;
			}
			y -= 17;
		}
	}

	private void drawTextWithBackground(String text, int x, int y, int color, int backColor) {
		graphics.setColor(backColor);
		graphics.fillRect(x, y, textWidth(text), graphics.getFontSize());
		graphics.setColor(color);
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
		// With one kind missing, decideStrategy runs under aiMode 3, and aiMode is then left at 6.
		if (found == 12) {
			aiMode = 3;
			decideStrategy();
			aiMode = 6;
		}
		return true;
	}

	// 数値を空白で右寄せする
	private String padLeft(int value, int width) {
		String text = "" + value;
		// A width at or below the text length returns it unchanged; padLeft(42, 5) gives "   42".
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
			resetSelection(0);
		}
		if (key != 1) {
			if (key != 2) {
				if (key != 3) {
					if (key != 4) {
						if (key != 5) {
							if (key != 7) {
								if (key != 9) {
									if (key == 19) {
										prevState = 103;
										openSubMenu();
									}
								} else {
									prevState = 103;
									openMenu();
								}
							} else {
								prevState = state;
								state = 111;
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
				// A discard appends to discards and takes one from wallCount.
				int[] discarded = discards;
				int index = discardCount;
				discarded[index] = tile;
				gridRow[column] = 8388608;
				discardCount = index + 1;
				wallCount--;
				// The board is drawn with the discard before arrangeGrid rearranges the grid.
				drawBoard();
				drawDiscards();
				waitMillis(100);
				arrangeGrid(tileGrid, true);
				int[][] grid = tileGrid;
				int row = this.cursorY;
				int[] currentRow = grid[row];
				int currentX = this.cursorX;
				int currentTile = currentRow[currentX];
				if (currentX < 11) {
					this.cursorX = currentX + 1;
				} else if (row == 0 && currentTile == 8388608) {
					this.cursorY = row + 1;
				}
				// The round ends with state 107 when the discard wins nothing and wallCount has
				// reached zero.
				if (!checkWin(tile) && (wallCount <= 0 || !hasMoves() && wallCount <= 0)) {
					setMessages("", "");
					state = 107;
				}
			}
		}
		if (key == 1) {
			resetSelection(0);
			setTimer(0);
			refresh();
		}
	}

	private int defaultValue() {
		return 1;
	}

	// 通知中なら中央にポップアップを描画する
	private void drawPopup() {
		if (popupTime != 0L) {
			int fontSize = sGraphics.getFontSize();
			sGraphics.setFontSize(12);
			String text = getPopupText(popupFlag);
			// Adds 18 px of padding on each side, centered on the 240-wide screen. Text 60 wide
			// gives a box 96 wide at x 72.
			int boxWidth = textWidth(text) + 36;
			int boxX = (240 - boxWidth) / 2;
			fillRect(boxX, 108, boxWidth, 24, Color.rgb(51, 51, 51));
			drawRect(boxX, 108, boxWidth, 24, Color.rgb(255, 255, 0));
			drawColorText(text, boxX + 18, 114, Color.rgb(255, 255, 255));
			// Restores the caller's font size.
			sGraphics.setFontSize(fontSize);
		}
	}

	// 3段の牌を左から右へ描画する
	private void drawGrid(int x, int y) {
		for (int row = 0; row < 3; row++) {
			int tileX = x;
			for (int col = 0; col < 12; col++) {
				// Tiles are 16 apart and rows 17 apart, going right and down from x, y.
				drawTile(displayGrid[row][col], tileX, y, 1, 0);
				tileX += 16;
			}
			y += 17;
		}
	}

	private void drawCenteredText(String text, int y) {
		drawText(text, (240 - textWidth(text)) / 2, y);
	}

	// 同じ牌3枚を探して刻子として取り出す
	private boolean removePung() {
		int third = -1;
		outer: for (int index = 0; index < 34; index++) {
			int tile = this.aiTiles[index];
			if (tile != 8388608) {
				int mode = aiMode;
				// Mode 2 keeps only tiles of targetSuit or tiles with bits in 0xf00. Mode 3 keeps
				// only tiles that isWantedTile accepts.
				if ((mode != 2 || (tile & 0xf0) == targetSuit || (tile & 0xf00) != 0) && (mode != 3 || isWantedTile(tile))) {
					// With chance aiSkill*2/3, the whole run of equal tiles is passed over. This
					// relies on equal tiles sitting next to each other in aiTiles.
					if (chance(aiSkill * 2 / 3)) {
						// 同じ牌の並びを読み飛ばす
						while (true) {
							int[] tiles = this.aiTiles;
							int current = tiles[index];
							int next = index + 1;
							if (current != tiles[next]) {
								continue outer;
							}
							index = next;
						}
					}
					// The second copy is searched after index and the third after the second, so
					// all three are different slots.
					int second = findTile(this.aiTiles[index], index);
					if (second != -1) {
						third = findTile(this.aiTiles[index], second);
					}
					if (second != -1 && third != -1) {
						markTile(index);
						markTile(second);
						markTile(third);
						return true;
					}
				}
			}
		}
		return false;
	}

	// 数値を0で右寄せする
	private String padZero(int value, int width) {
		String text = "" + value;
		// padZero(7, 3) gives "007".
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
				// Item 1 needs optionFlags[0] and no selection (selectedIndex -1). Item 2 needs 13
				// tiles in the hand.
				enabled[index] = optionFlags[0] && selectedIndex == -1;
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
				// Up and down toggle confirmChoice between 3 and 0.
				confirmChoice = confirmChoice != 3 ? 3 : none;
			}
		} else {
			int nextState;
			if (confirmChoice == 3) {
				int[] hand = handTiles;
				// Slot 13 is hidden while the action and result are drawn, then restored before
				// state 108.
				int saved = hand[13];
				hand[13] = 8388608;
				drawBoard();
				drawHand(true);
				showAction(3);
				waitMillis(500);
				flipScreen();
				drawBoard();
				drawHand(true);
				drawResult();
				flipScreen();
				handTiles[13] = saved;
				nextState = 108;
			} else {
				// Declining clears slot 13. The notice shows only once, tracked by
				// shownNotices[0].
				handTiles[13] = 8388608;
				if (wallCount <= 0) {
					nextState = 107;
				} else {
					if (!shownNotices[0]) {
						drawBoard();
						showMessage("\u632f\u8074\u72b6\u614b\u306b\u306a\u308a\u307e\u3057\u305f\u2026");
						waitMillis(1500);
						shownNotices[0] = true;
					}
					nextState = 103;
				}
			}
			state = nextState;
		}
	}

	private void pauseGame() {
		activity.setActive(false);
		pauseCounter = 0;
		// savedState keeps the state to return to while state holds -10340.
		savedState = state;
		resumed = false;
		state = -10340;
		paused = true;
	}

	private void ignore(int key) {}

	// 縁取り付きで文字を描画する
	private void drawOutlinedText(String text, int x, int y, int color, int outlineColor) {
		drawColorText(text, x, y + 1, outlineColor);
		drawColorText(text, x + 1, y, outlineColor);
		drawColorText(text, x, y - 1, outlineColor);
		drawColorText(text, x - 1, y, outlineColor);
		// The four 1-pixel outline passes come first so the main color ends on top.
		drawColorText(text, x, y, color);
	}

	private void drawDoraRow(int x, int y) {
		for (int slot = 0; slot < 7; slot++) {
			if (slot > 2) {
				// Slots 0-2 draw nothing. Slot 4 shows doraIndicators[0], slot 5 shows
				// doraIndicators[1] only in state 108, and slots 3 and 6 pass -1.
				drawTile(slot == 4 ? doraIndicators[slot - 4] : slot == 5 && state == 108 ? doraIndicators[slot - 4] : -1, x, y, 2, 0);
			}
			x += 16;
		}
	}

	private void drawCenteredColorText(String text, int y, int color) {
		drawTextInColor(text, (240 - textWidth(text)) / 2, y, color);
	}

	// 1か8の牌と次の数の牌の組を探して取り出す
	private boolean removeEdgePair() {
		outer: for (int index = 0; index < 34; index++) {
			int tile = this.aiTiles[index];
			if (tile != 8388608) {
				int number = tile & 0xf;
				if ((number == 1 || number == 8) && (aiMode != 2 || (tile & 0xf0) == targetSuit || (tile & 0xf00) != 0)) {
					if (chance(aiSkill / 2)) {
						// 同じ牌の並びを読み飛ばす
						while (true) {
							int[] tiles = this.aiTiles;
							int current = tiles[index];
							int next = index + 1;
							if (current != tiles[next]) {
								continue outer;
							}
							index = next;
						}
					}
					// The partner is tile + 1, searched after index.
					int partner = findTile(this.aiTiles[index] + 1, index);
					if (partner != -1) {
						markTile(index);
						markTile(partner);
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
	private boolean isInDiscards(int tile) {
		// Only the first five discards are checked.
		for (int index = 0; index < 5; index++) {
			if (discards[index] == tile) {
				return true;
			}
		}
		return false;
	}
}
