package jp.ralrerel.majan17;

import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.DataInputStream;
import java.util.Random;

class MahjongView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
    public static Painter drawer;
    private boolean altLayout;
    private Sprite overlaySprite;
    private int discardCount;
    private int currentPhase;
    private boolean dragging;
    private int aggression;
    private byte configByte0;
    private int maxRounds;
    private int selectedIndex;
    private byte configByte1;
    private boolean hasTsumoBar;
    private int phase;
    private byte configByte2;
    private int bannedSuit;
    private byte configByte3;
    private int flagMask1;
    private boolean gameOver;
    private int flagMask2;
    private boolean allowSpecial;
    private boolean soundEnabled;
    private boolean paused;
    private boolean riichiDeclared;
    private Sprite tileSprite;
    private long lastFrameTime;
    private boolean autoPlay;
    private int frameCounter;
    private boolean ronAvailable;
    private Sprite backSprite;
    private boolean tsumoAvailable;
    private int callIndex;
    private int animFrame;
    private int scrollOffset;
    private boolean ponAvailable;
    private Sprite panelSprite;
    private boolean chiAvailable;
    private int lastX;
    private int waitTimer;
    private Random random;
    private boolean kanAvailable;
    private boolean surfaceReady;
    private float scale;
    private Sprite boardSprite;
    private boolean claimPending;
    private Sprite cursorSprite2;
    private Sprite titleIcon;
    private Painter renderer;
    private int itemCount;
    public int flags;
    private int boardWidth;
    private int discardLimit;
    private int freeSlots;
    private int rightTouchEdge;
    private int discardIndex;
    private int dealPos;
    private int boardOffsetX;
    private int areaX;
    private int drawOffset;
    private int stage;
    private int boardOffsetY;
    private int areaY;
    private int dealerSeat2;
    private int areaWidth;
    private int dealerSeat3;
    private int areaHeight;
    private boolean initialized;
    private boolean menuOpen;
    private boolean confirmFlag;
    private int lastDiscard2;
    private boolean busy;
    private boolean helpShown;
    private boolean hasNorth;
    private boolean resultShown;
    private boolean busy2;
    private int state;
    private int frameCounter3;
    private int subState;
    private boolean running;
    private boolean redrawNeeded;
    private Sprite cursorSprite;
    private String message;
    private int adCount;
    private boolean dialogOpen;
    private boolean inputLocked;
    private boolean keyPressed;
    private boolean turnEnded;
    private boolean roundEnded;
    private boolean dataLoaded;
    private boolean skipAnimation;
    private boolean demoMode;
    private boolean hintShown;
    private int touchX;
    private int messageTimer;
    private boolean scoreShown;
    private int touchY;
    private boolean animDone2;
    private boolean animDone;
    private int pendingDraw;
    private boolean handCursorEnabled;
    private boolean hasChankan;
    private boolean abortRequested;
    private Sprite iconSprite;
    private int claimTileX;
    private int buttonX;
    private int claimTileY;
    private int buttonY;
    private int turnCount;
    private int claimSeat;
    private int[] handTiles3 = new int[4];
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
    private int[] bankPoints;
    private int[] playerScores;
    private boolean[] slotEnabled;
    private boolean[] bonusEnabled;
    private String[] yakuNames;
    private String[] messageLines;
    private int yakuCount;
    private boolean[] seatReady;
    private boolean[] seatCalled;
    private boolean layoutChanged;
    private StringBuffer textBuffer;
    private int highlightIndex;
    private boolean[] hitFlags;
    private boolean[] isDirtyAt;
    private int[] actions;
    private int[] itemXs;
    private int[] faceValues;
    private int[] counts;
    private int[] itemHeights;
    private int[] baseXs;
    private int[] baseYs;
    private int[] baseWidths;
    private int[] baseHalfHeights;
    private int[] handPoints;
    private boolean[] changedFlags;
    private StringBuffer[] textBuffers;
    private int[] discardSlots;
    private int[] callCounts;
    private String[] menuLabels;

    // Returns the id of the item under the touch point, or -1 when nothing is hit.
    private int findTouchedItem(int x, int y, int seat) {
        // The confirm area is tested on raw screen coordinates, before the board offset is
        // applied, and beats every other item.
        if (confirmFlag && isInRect(areaX, areaX + areaWidth, areaY, areaY + areaHeight, x, y)) {
            return 7;
        }
        // Every later test uses board coordinates: the touch point shifted by boardOffsetX and
        // boardOffsetY.
        int px = x + boardOffsetX;
        int py = y + boardOffsetY;
        // The bar splits at percentOf(47). The left part maps to 2 and the right part to 3, each
        // only while that slot is enabled.
        if (hasTsumoBar && isInRect(buttonX, buttonX + percentOf(47), buttonY - percentOf(20), (buttonY - percentOf(20)) + percentOf(134), px, py) && changedFlags[2]) {
            return 2;
        }
        if (hasTsumoBar && isInRect(buttonX + percentOf(47), buttonX + percentOf(96), buttonY - percentOf(20), (buttonY - percentOf(20)) + percentOf(134), px, py) && changedFlags[3]) {
            return 3;
        }
        // Precise pass. It is skipped while busy2 is set; the wide-area pass below sets busy2 on a
        // hit.
        if (!busy2) {
            for (int i = 0; i < itemCount; i++) {
                int id = handPoints[i];
                // Vertical padding: only id 1 extends 2 scaled units upward. Id 0 shrinks by 2 at
                // the bottom, ids 21–30 get 2 when not busy, and all others get 8.
                int topOff = -2;
                int bottomOff = id == 0 ? -2 : 8;
                if (id != 1) {
                    topOff = 0;
                }
                if (!busy && 21 <= id && id <= 30) {
                    bottomOff = 2;
                }
                int rightOff;
                // Right padding: none while busy. Otherwise it is 8 for id 11 on the left side,
                // and past x 200 it is 24, or 6 for ids 5 and 6 when handCursorEnabled.
                if (busy) {
                    rightOff = 0;
                } else {
                    rightOff = id == 11 ? 8 : 0;
                    if (200 < px) {
                        rightOff = (handCursorEnabled && (id == 5 || id == 6)) ? 6 : 24;
                    }
                }
                // Disabled items never match, even when the point lies inside them.
                if (isInRect(itemXs[i], itemXs[i] + counts[i] + percentOf(rightOff), faceValues[i] + percentOf(topOff), faceValues[i] + itemHeights[i] + percentOf(bottomOff), px, py) && changedFlags[i]) {
                    return handPoints[i];
                }
            }
        }
        for (int i = 0; i < itemCount; i++) {
            int id = handPoints[i];
            boolean isValid;
            switch (id) {
                case 4:
                    isValid = !busy;
                    break;
                case 7:
                case 8:
                case 9:
                case 10:
                    // Ids 7–10 need a y of at least 88 plus their offset (0 or 6).
                    isValid = !busy && faceValues[i] >= getItemOffsetY(id) + 88;
                    break;
                case 11:
                case 12:
                    isValid = true;
                    break;
                default:
                    isValid = false;
                    break;
            }
            // When isDirtyAt[seat] is set, only the item equal to actions[seat] qualifies, and
            // only if hitFlags[seat] is also set.
            if (isValid && (!isDirtyAt[seat] || (hitFlags[seat] && id == actions[seat]))) {
                int sx = itemXs[i];
                int tx = sx + counts[i];
                int sy = faceValues[i];
                int bx = sy + itemHeights[i];
                // While busy, the box grows 32 unscaled units on every side. Otherwise items left
                // of x 200 reach from just off the left edge to boardOffsetX, and the others reach
                // from boardOffsetX + 240 past boardWidth.
                if (busy) {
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
                if (isInRect(sx, tx, sy, bx, px, py) && changedFlags[i]) {
                    busy2 = true;
                    return handPoints[i];
                }
            }
        }
        // The remaining areas for items 0–3 apply only once animDone2 is set.
        if (!animDone2) {
            return -1;
        }
        percentOf(32);
        int iH2 = percentOf(26);
        // Compact mode uses 24-wide tabs on the inner edges of items 2 and 3. Otherwise those
        // areas stretch to x -8 and to rightTouchEdge.
        if (busy || Majan17.compactTouch) {
            if (isInRect(itemXs[2] - 4, itemXs[2] + 20, faceValues[2] - 8, faceValues[2] + itemHeights[2] + 8, px, py) && changedFlags[2]) {
                return 2;
            }
            if (isInRect((itemXs[3] + counts[3]) - 20, itemXs[3] + counts[3] + 4, faceValues[3] - 8, faceValues[3] + itemHeights[3] + 8, px, py) && changedFlags[3]) {
                return 3;
            }
        } else {
            if (isInRect(-8, itemXs[2] + 20, faceValues[2] - 8, faceValues[2] + itemHeights[2] + 8, px, py) && changedFlags[2]) {
                return 2;
            }
            if (isInRect((itemXs[3] + counts[3]) - 20, rightTouchEdge, faceValues[3] - 8, faceValues[3] + itemHeights[3] + 8, px, py) && changedFlags[3]) {
                return 3;
            }
        }
        // A thin 20-unit strip is tried before the wider zone, so the strips win where the two
        // overlap.
        if (isInRect(itemXs[0] - 8, itemXs[0] + counts[0] + 8, faceValues[0], faceValues[0] + 20, px, py) && changedFlags[0]) {
            return 0;
        }
        if (isInRect(itemXs[1] - 8, itemXs[1] + counts[1] + 8, (faceValues[1] + itemHeights[1]) - 20, faceValues[1] + itemHeights[1], px, py) && changedFlags[1]) {
            return 1;
        }
        // While busy, item 0's upper zone starts at the fixed y 240.
        int iY2 = busy ? 240 : faceValues[0] - percentOf(26);
        if (isInRect(itemXs[0] - 24, itemXs[0] + counts[0] + 24, iY2, faceValues[0] + iH2, px, py) && changedFlags[0]) {
            return 0;
        }
        if (isInRect(itemXs[1] - 24, itemXs[1] + counts[1] + 24, (faceValues[1] + itemHeights[1]) - iH2, faceValues[1] + itemHeights[1] + 32, px, py) && changedFlags[1]) {
            return 1;
        }
        // This check does not test hasTsumoBar, so this area maps to 3 even when the bar is
        // hidden.
        if (isInRect(buttonX + percentOf(40), buttonX + percentOf(96), buttonY - percentOf(20), (buttonY - percentOf(20)) + percentOf(134), px, py) && changedFlags[3]) {
            return 3;
        }
        return -1;
    }

    /**
     * Compares only the low 12 bits, so 4096 + 1806 still matches 1806. The result is 0–3. If
     * flagMask1 equals flagMask2, one match counts twice.
     */
    private int countTileBonus(int value) {
        int count = 0;
        if ((value & 4095) == flagMask1) {
            count = 0 + 1;
        }
        if ((value & 4095) == flagMask2) {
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
    private void loadSaveData() {
        DataInputStream dIStream = null;
        try {
            dIStream = ConfigStore.openInput("0", 0);
            this.configByte0 = dIStream.readByte();
            this.configByte1 = dIStream.readByte();
            this.configByte2 = dIStream.readByte();
            this.configByte3 = dIStream.readByte();
            for (int i = 0; i < 3; i++) {
                for (int i2 = 0; i2 < 10; i2++) {
                    this.handTiles[i][i2] = dIStream.readInt();
                }
                this.bonusByPlayer[i] = dIStream.readInt();
                this.scoreBuf[i] = dIStream.readInt();
            }
            this.allowSpecial = dIStream.readBoolean();
            this.gameOver = dIStream.readBoolean();
            // Each read consumes a value, so the repeated reads into the same field keep the later
            // fields aligned. Only the last value read is kept.
            this.gameOver = dIStream.readBoolean();
            this.altLayout = dIStream.readBoolean();
            this.frameCounter3 = dIStream.readInt();
            this.adCount = dIStream.readInt();
            this.adCount = dIStream.readInt();
            this.adCount = dIStream.readInt();
            for (int i3 = 0; i3 < 3; i3++) {
                for (int i4 = 0; i4 < 12; i4++) {
                    this.tileGrid[i3][i4] = dIStream.readInt();
                    this.cellCounts[i3][i4] = dIStream.readInt();
                    this.buttonTiles[i3][i4] = dIStream.readInt();
                }
            }
            for (int i5 = 0; i5 < 6; i5++) {
                this.discardHand[i5] = dIStream.readInt();
            }
            for (int i6 = 0; i6 < 17; i6++) {
                this.dorTiles[i6] = dIStream.readInt();
                this.delayTable[i6] = dIStream.readInt();
            }
            for (int i7 = 0; i7 < 14; i7++) {
                this.handTiles2[i7] = dIStream.readInt();
                this.handArray[i7] = dIStream.readInt();
            }
            for (int i8 = 0; i8 < 2; i8++) {
                this.bankPoints[i8] = dIStream.readInt();
                this.slotEnabled[i8] = dIStream.readBoolean();
                this.bonusEnabled[i8] = dIStream.readBoolean();
            }
            for (int i9 = 0; i9 < 5; i9++) {
                this.callCounts[i9] = dIStream.readInt();
            }
            this.currentPhase = dIStream.readInt();
            this.dealPos = dIStream.readInt();
            this.stage = dIStream.readInt();
            this.freeSlots = dIStream.readInt();
            this.discardIndex = dIStream.readInt();
            this.dealerSeat3 = dIStream.readInt();
            this.lastDiscard2 = dIStream.readInt();
            this.claimTileX = dIStream.readInt();
            this.claimTileY = dIStream.readInt();
            this.claimSeat = dIStream.readInt();
            this.pendingDraw = dIStream.readInt();
            this.drawOffset = dIStream.readInt();
            this.maxRounds = dIStream.readInt();
            this.callIndex = dIStream.readInt();
            this.lastX = dIStream.readInt();
            for (int i10 = 0; i10 < 20; i10++) {
                this.menuLabels[i10] = dIStream.readUTF();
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
     * Places or updates one item by id. An existing slot is reused if findTileIndex finds one;
     * otherwise the item is appended at itemCount. A null label leaves everything unchanged. A
     * width or halfHeight of -1 takes the size from the item's sprite, with the height halved.
     */
    private void placeButton(int id, int baseX, int baseY, int width, int halfHeight, boolean enabled, String label) {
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
        // pairs with new labels. Also 7↔8 with hasChankan, 9↔10 when abortRequested or
        // !handCursorEnabled or flags bit 4, and 11↔12 while dragging. Items pinned by
        // adjustItemPosition (flip[0]) are never mirrored.
        if (busy && hasNorth && !flip[0]) {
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
                                                    if (abortRequested || ((handCursorEnabled && (flags & 4) != 0) || !handCursorEnabled)) {
                                                        actualId = 10;
                                                    }
                                                    break;
                                                case 10:
                                                    if (abortRequested || ((handCursorEnabled && (flags & 4) != 0) || !handCursorEnabled)) {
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
            if (animDone2 && (actualId == 0 || actualId == 1)) {
                x += 12;
            }
        }
        int index = findTileIndex(actualId);
        // Sizes are taken from the id after swapping, so a swapped item uses its partner's sprite.
        if (width == -1 || halfHeight == -1) {
            Sprite btn2 = getButtonForIndex(actualId);
            width = btn2.getWidth();
            halfHeight = btn2.getHeight() / 2;
        }
        if (index == -1) {
            index = itemCount;
            isNew = true;
        }
        // The base arrays keep unscaled values; the arrays below hold the scaled, on-screen
        // values.
        baseXs[index] = x;
        baseYs[index] = py;
        baseWidths[index] = width;
        baseHalfHeights[index] = halfHeight;
        // Each side is scaled toward its own edge by getBoardOffset() percent. With boardWidth 400
        // and offset 50, x 100 becomes 50 and x 300 becomes 350. Integer division truncates.
        if (!busy && isDisplayReady()) {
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
        int dw3 = percentOf(width);
        int dh3 = percentOf(halfHeight);
        itemXs[index] = itemX;
        faceValues[index] = yPos;
        counts[index] = dw3;
        itemHeights[index] = dh3;
        handPoints[index] = actualId;
        changedFlags[index] = enabled;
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
        setPlayerNames("", "\uff92\uff86\uff6d\uff70");
        drawBackground();
        drawInfoBox(24, 138);
        drawScoreBox(24, 36);
        drawPlayerTiles(8, 208, false);
        drawOpponentSlots(216, 0, false);
        drawHeader(94);
        drawHandBox(16, 136);
        drawDiscardBox(16, 36);
        if (claimPending) {
            // The icon marks cell (claimTileX, claimTileY) on a grid of 16-wide, 32-high cells
            // starting at (28, 152).
            renderer.drawSprite(titleIcon, 24 + 4 + (claimTileX * 16), 138 + 14 + (claimTileY * 32));
        }
    }

    // Width of the widest line of a multi-line text.
    private int maxLineWidth(String text) {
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
        if (!Majan17.shiftCallButtons || busy) {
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
        return countTileBonus(this.handTiles3[0]) + 0 + countTileBonus(this.handTiles3[1]) + countTileBonus(this.handTiles3[2]) + countTileBonus(this.handTiles3[3]);
    }

    private void emptyHandler() {
    }

    private void emptyCallback() {
    }

    private void drawCenteredTextBox(String text, int y) {
        // Centers on the 240-wide screen: text width 100 gives a box 120 wide at x 60.
        drawTextBox(text, (240 - (textWidth(text) + 20)) / 2, y);
    }

    private void drawTable(boolean flip) {
        drawBackground();
        drawInfoBox(24, 138);
        drawScoreBox(24, 36);
        drawPlayerTiles(8, 208, flip);
        drawOpponentSlots(216, 0, !flip);
        drawHeader(94);
        drawHandBox(16, 136);
        drawDiscardBox(16, 36);
    }

    private int countFlaggedTiles() {
        int count = 0;
        for (int i = 0; i < 4; i++) {
            // Counts entries with bit 65536 set and neither 8192 nor 32768 set, giving 0–4.
            if ((this.handTiles3[i] & 65536) != 0 && (this.handTiles3[i] & 8192) == 0 && (this.handTiles3[i] & 32768) == 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * The item must already be placed, because the index from findTileIndex is used directly.
     */
    private int getItemOffsetY(int index) {
        int index2 = findTileIndex(index);
        return getItemOffsets(index, itemXs[index2], faceValues[index2])[1];
    }

    private boolean startRenderer() {
        // Starts the renderer at most once; later calls return false.
        if (this.initialized) {
            return false;
        }
        this.initialized = true;
        this.renderer.start();
        return true;
    }

    /**
     * All 14 slots are reset to 8388608 before refilling, and the slots are sorted at the end.
     * Each && chain stops at the first helper that succeeds; takeTile is the fallback when every
     * helper fails.
     */
    private void prepareHand() {
        for (int i = 0; i < 14; i++) {
            this.discardSlots[i] = 8388608;
        }
        this.discardCount = 0;
        // Always one of 16, 32 or 48.
        this.bannedSuit = (randomInt(3) + 1) * 16;
        if (this.phase == 0 || this.phase == 1) {
            findTenpaiDiscard();
            // The 50/50 roll only decides which helper is tried first.
            if (rollChance(50)) {
                for (int i2 = 0; i2 < 3; i2++) {
                    if (!tryKanMeld() && !findMeld()) {
                        takeTile(3);
                    }
                }
            } else {
                for (int i3 = 0; i3 < 3; i3++) {
                    if (!findMeld() && !tryKanMeld()) {
                        takeTile(3);
                    }
                }
            }
            if (rollChance(80)) {
                if (!tryCallMeld() && !tryPairMeld() && !tryPairMeld() && !tryChankan() && !findSequence()) {
                    takeTile(2);
                }
            } else if (!tryPairMeld() && !tryCallMeld() && !tryPairMeld() && !tryChankan() && !findSequence()) {
                takeTile(2);
            }
        } else if (this.phase == 4) {
            // aggression % 7 picks phase 2 with 16 (3 of the 7 values), 32 or 48, or phase 3 (2 of
            // 7). In phase 3, bannedSuit keeps the random roll. The phase is restored to 4
            // afterwards.
            int i4 = this.aggression % 7;
            if (i4 == 0 || i4 == 1 || i4 == 2) {
                this.phase = 2;
                this.bannedSuit = 16;
            } else if (i4 == 3) {
                this.phase = 2;
                this.bannedSuit = 32;
            } else if (i4 == 4) {
                this.phase = 2;
                this.bannedSuit = 48;
            } else if (i4 == 5 || i4 == 6) {
                this.phase = 3;
            }
            for (int i5 = 0; i5 < 6; i5++) {
                if (!tryPairMeld()) {
                    takeTile(2);
                }
            }
            if (!tryDiscardTile()) {
                tryDiscard();
            }
            this.phase = 4;
        } else if (this.phase == 5) {
            dealInitialHand();
        } else if (this.phase == 6) {
            checkTenpai();
        } else if (rollChance(90)) {
            findTenpaiDiscard();
            if (rollChance(50)) {
                for (int i6 = 0; i6 < 3; i6++) {
                    if (!tryKanMeld() && !findMeld()) {
                        takeTile(3);
                    }
                }
            } else {
                for (int i7 = 0; i7 < 3; i7++) {
                    if (!findMeld() && !tryKanMeld()) {
                        takeTile(3);
                    }
                }
            }
            if (rollChance(80)) {
                if (!tryCallMeld() && !tryPairMeld() && !tryPairMeld() && !tryChankan() && !findSequence()) {
                    takeTile(2);
                }
            } else if (!tryPairMeld() && !tryCallMeld() && !tryPairMeld() && !tryChankan() && !findSequence()) {
                takeTile(2);
            }
        } else if (rollChance(50)) {
            for (int i8 = 0; i8 < 4; i8++) {
                if (!tryKanMeld() && !findMeld()) {
                    takeTile(3);
                }
            }
            tryDiscard();
        } else {
            for (int i9 = 0; i9 < 4; i9++) {
                if (!findMeld() && !tryKanMeld()) {
                    takeTile(3);
                }
            }
            tryDiscard();
        }
        sortTiles(this.discardSlots);
    }

    private void setItemLabel(int slot, String str) {
        int slot2 = findTileIndex(slot);
        // Labels for ids that are not placed are ignored.
        if (slot2 >= 0) {
            this.textBuffers[slot2] = new StringBuffer(str);
        }
    }

    private void drawLabel(String text) {
        drawCenteredText(text, textWidth(text) + 24);
    }

    private void drawSeatIndicator() {
        drawBox(140, 176, 92, 28);
        // Only seat 3 selects its own row; every other seat uses row 0. Rows are 20 units apart in
        // boardSprite.
        int slot = this.dealerSeat2 == 0 ? 0 : this.dealerSeat2 == 3 ? 3 : 0;
        int i = slot * 20;
        renderer.drawSpriteRegion(this.boardSprite, 160, 180, 0, i, 60, 20);
        renderer.drawSpriteRegion(this.cursorSprite2, 146, 184, 0, 10, 8, 12);
    }

    private int windTileForRound() {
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
     * ids 5 and 6. flip[0] = true pins the position so placeButton will not mirror it. count is
     * the item's y.
     */
    private int adjustItemPosition(int id, int x, int count, boolean[] flip) {
        if (busy && !this.dialogOpen && !this.keyPressed && (flags & 1024) == 0 && isBackgroundEnabled()) {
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
        // Applies only to items whose y is at most discardLimit, and only while discardLimit is
        // positive.
        if (this.discardLimit > 0 && count <= this.discardLimit && (this.flags & 32) == 0 && !this.keyPressed) {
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
        if (!this.animDone && this.dialogOpen && (this.flags & 64) != 0) {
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
}
