package jp.ralrerel.majan17;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.KeyCharacterMap;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.io.DataOutputStream;

class MahjongView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
    static Context appContext;
    public static Painter drawer;
    private boolean animating2;
    private int bonusPoints;
    private int aggression;
    private int maxRounds;
    private String inputText;
    private int selectedIndex;
    private int cursorX;
    private boolean hoverActive;
    private int phase;
    private int initialTiles;
    private int bannedSuit;
    private int cursorColumn;
    private boolean allowSpecial;
    private boolean busy;
    private long lastFrameTime;
    private int lastDiscard;
    private Sprite boardSprite;
    private int menuIndex;
    private Sprite tileSprite;
    private int frameCount;
    private int claimX;
    private int claimY;
    private Painter renderer;
    private int lastKeyCount;
    private boolean claimInHand;
    private Sprite backgroundBitmap;
    public int flags;
    private String labelA;
    private Majan17 activity;
    private String labelB;
    private Sprite effectSprite;
    private boolean adjusting;
    private int adjustCount;
    private int offsetY;
    private Sprite titleSprite;
    private int scrollX;
    private int scrollY;
    private boolean soundEnabled;
    private Sprite panelSprite;
    private int dealPos;
    private int menuCursor;
    private int areaX;
    private int waitCounter;
    private int colorCount;
    private int animFrame;
    private boolean vibrationEnabled;
    private int areaY;
    private float scale;
    private int areaWidth;
    private int onLeftPressed;
    private int areaHeight;
    private int cpuStatus;
    private boolean finished;
    private boolean confirmFlag;
    private int lastDiscard2;
    private boolean fastMode;
    private boolean endGame;
    private int dealerIndex2;
    private NoEmojiEditText nameInput;
    private int tick;
    private int stateTimer;
    private boolean touchDown;
    private boolean touchMoved;
    private boolean touchReleased;
    private Sprite buttonSprite;
    private String savedText;
    private boolean paused;
    private int activeButtonIndex;
    private boolean running;
    private int dialogButtons;
    private boolean dialogOpen2;
    private boolean surfaceReady;
    private int cursorOffset;
    private int[] handTiles4;
    private int decision;
    private int fadeLevel;
    private boolean redrawRequested;
    private boolean reachDeclared;
    private int logCount;
    private boolean autoPlay;
    private int subState;
    private boolean showHints;
    private int logSelected;
    private boolean keyLocked;
    private int calledBits;
    private int handSize2;
    private int bestScore;
    private Sprite cursorSprite;
    private boolean isDirty;
    private int offsetX;
    private int bestHanPoints;
    private int[] handTiles3 = new int[4];
    private int[] bestHand = new int[14];
    private int[] bestHandType = new int[14];
    private int state = -10341;
    private int[][] handTiles;
    private int[][] tileGrid;
    private int[] discardHand;
    private int[] handArray;
    private int[] kanTiles;
    private int[] ponTiles;
    private int[] bankPoints;
    private int[] scoreTable;
    private int[] rankTable;
    private boolean[] keyPressed;
    private boolean[] keyReleased;
    private int[] avgDx;
    private int[] avgDy;
    private boolean dataLoaded;
    private boolean[] doubleRowFlags;
    private int[] touchXs;
    private int[] touchYs;
    private int[] dragXs;
    private int[] dragYs;
    int[] gamepadActions;
    private int[] tileCounts;
    private int[] waitTiles;
    private boolean[] slotUsed;
    private boolean[] slotVisible;
    private int[] buttonXs;
    private int[] buttonYs;
    private int[] buttonWidths;
    private int[] buttonHeights;
    private int[] buttonKinds;
    private int[] logTimes;
    private String[] logTexts;
    private String[] logExtras;
    private int[] handX;
    private int[] countArray2;
    final int[][] layoutTable;
    private int[] discardPool;
    private int[] discardOrder;
    private int[] bonusTable;
    private TouchTracker touchTracker;

    /**
     * Maps a touch point to a grid slot and writes it to claimX and claimY. Tiles are 16 by 32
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
                    claimX = j;
                    claimY = bi;
                    claimInHand = false;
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
                        (x1 <= x - 8 && x <= x1 + 16 + 8 && y1 <= y - 6 && y <= y1 + 32 + 6)) {
                    claimX = j;
                    claimY = bi;
                    claimInHand = false;
                    return true;
                }
            }
        }
        // This is reached only when neither pass hit, and claimX and claimY keep their previous
        // values.
        return false;
    }

    /**
     * Entry 0 of both key arrays is left as it is.
     */
    private void clearSeen() {
        for (int i = 1; i < 26; i++) {
            keyPressed[i] = false;
            keyReleased[i] = false;
        }
    }

    private void drawBox(int x, int y, int r, int b2) {
        int col = Color.rgb(0, 0, 0);
        fillRect(x, y, r, b2, col);
        col = Color.rgb(255, 255, 255);
        this.renderer.setColor(col);
        this.renderer.drawRect(x, y, r, b2);
    }

    private void drawCenteredText(String text, int cx, int y, int col, int col2) {
        int w = measureText(text);
        drawShadowedText(text, cx - w, y, col, col2);
    }

    private String flagStatusText() {
        return (this.flags & 1) != 0 ? "有り" : "無し";
    }

    /**
     * For dealPos 0 to 7, odd or even picks 二 or 一 and dealPos / 2 picks the wind, so dealPos 3
     * gives 南二局. Values past 7 give an empty wind.
     */
    private String kyokuName() {
        String mKyokuName3 = (dealPos % 2 != 0) ? (dealPos % 2 == 1) ? "二" : "" : "一";
        String mKyokuName2 = (dealPos / 2 != 0) ? (dealPos / 2 == 1) ? "南" : (dealPos / 2 == 2) ? "西" : (dealPos / 2 == 3) ? "北" : "" : "東";
        return mKyokuName2 + mKyokuName3 + "局";
    }

    // true for honor tiles and for number tiles 1 or 9
    private boolean isTerminalOrHonor(int tileId) {
        if ((tileId & 0xf00) != 0)
            return true;
        int id2 = tileId & 0x0f;
        if (id2 == 1 || id2 == 9)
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
                    this.avgDx[0] = (this.handX[0] + this.handX[3] + this.handX[6]) / 3;
                    this.avgDy[0] = (this.countArray2[0] + this.countArray2[1] + this.countArray2[2]) / 3;
                    this.avgDx[1] = (this.handX[1] + this.handX[4] + this.handX[7]) / 3;
                    this.avgDy[1] = (this.countArray2[3] + this.countArray2[4] + this.countArray2[5]) / 3;
                    this.avgDx[2] = (this.handX[2] + this.handX[5] + this.handX[8]) / 3;
                    this.avgDy[2] = (this.countArray2[6] + this.countArray2[7] + this.countArray2[8]) / 3;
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

        // Leaving restores the state saved in lastKeyCount and clears the key flags, so the key
        // that closed the screen is not seen again.
        if (handled) {
            this.state = this.lastKeyCount;
            this.clearSeen();
            this.lastDiscard = 3;
            new Painter(this.backgroundBitmap).drawImage(this.effectSprite, 0, 0);
            drawer.setStyle(3);
            this.updateTextField(1, this.labelA);
            this.updateTextField(2, this.labelB);
            this.invalidateView();
        }
    }

    /**
     * Scores a hand by its tiles with kind bits 0x0A00 (worth 1) or 0x0B00 (worth 2). Three points
     * give 96000, or 144000 with animating2 set, and bestHanPoints 39. Only a strictly higher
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
        int score = (this.animating2 ? 48000 : 32000) * tileCount;
        if (score > bestScore) {
            bestScore = score;
            bestHand = hand;
            bestHandType = types;
            bestHanPoints = tileCount * 13;
        }
    }

    private void resetSelection() {
        this.dialogButtons = 0;
        this.activeButtonIndex = -1;
        this.logCount = 0;
        this.logSelected = -1;
        this.fadeLevel = -1;
        this.selectedIndex = -1;
        this.hoverActive = false;
    }

    /**
     * handSize2 must be above zero, since it is decremented before it is used as the index. The
     * freed slot gets the empty marker, and the three positions are cleared from calledBits.
     */
    private void removeTile(int id1, int id2, int tileId) {
        handTiles3[--this.handSize2] = 8388608;
        this.calledBits &= ~(1 << id1);
        this.calledBits &= ~(1 << id2);
        this.calledBits &= ~(1 << tileId);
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
     * Picks two tiles to discard as a pair. discardPool is read up to index i + 2, so it must hold
     * at least 36 entries, and equal tiles must sit next to each other for the pair tests to work.
     */
    private void findTenpaiDiscard() {
        for (int i = 0; i < 34; i++) {
            int tileId = discardPool[i];
            // In phase 2 only honors and tiles whose suit bits equal bannedSuit pass this filter;
            // in any other phase every tile passes.
            boolean allowed = this.phase != 2 || (tileId & 0xf0) == bannedSuit || (tileId & 0xf00) != 0;
            if (!allowed || rollChance(this.aggression * 2 / 3))
                continue;
            // The first pass takes an exact pair only: two equal tiles not followed by a third, so
            // a triplet is never split here.
            if (discardPool[i] == discardPool[i + 1] && discardPool[i] != discardPool[i + 2]) {
                moveTileToDiscard(i);
                moveTileToDiscard(i + 1);
                return;
            }
            // skip the rest of a run of equal tiles
            while (discardPool[i] == discardPool[i + 1])
                i++;
        }
        // The second pass ignores the phase filter and the random skip, and may take the first two
        // tiles of a triplet.
        for (int i = 0; i < 34; i++) {
            if (discardPool[i] != discardPool[i + 1])
                continue;
            moveTileToDiscard(i);
            moveTileToDiscard(i + 1);
            return;
        }
        // no pair found
        this.setEndReason(2);
    }

    private String getFlipButtonLabel() {
        return "ボタン\n 反転";
    }

    /**
     * Tries tileId as the fourteenth tile, then puts the empty marker back in slot 13, so
     * handArray is unchanged on return. A win needs a valid evaluation and cursorOffset of at
     * least 8000 after it.
     */
    private boolean testTileWin(int tileId) {
        this.handArray[13] = tileId;
        setHandState(false, false, 1, colorCount >= 32, false, false, false, 14, discardHand, getRoundScore(), getPanelY(1), tileId);
        boolean result = evaluateHand(this.handArray, kanTiles, ponTiles) != -1 && this.cursorOffset >= 8000;
        this.handArray[13] = 8388608;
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
        if (lastDiscard2 != -1) {
            // A high-stakes round doubles the amount before it is shown and paid.
            this.dealerIndex2 *= 2;
            suffix = "大勝負中なので、\n";
        }
        tryStartGame();
        if (this.cpuStatus == 0) {
            this.drawTextLine(suffix + this.dealerIndex2 + "点獲得しました！");
            this.bankPoints[0] += this.dealerIndex2;
            this.bankPoints[1] -= this.dealerIndex2;
        } else {
            this.drawTextLine(suffix + this.dealerIndex2 + "点失いました…");
            this.bankPoints[0] -= this.dealerIndex2;
            this.bankPoints[1] += this.dealerIndex2;
        }
        this.flushPendingRedraw();
        this.waitIdle();
        // dealPos runs from 0 to 7, so a match is eight rounds, from 東一局 to 北二局.
        if (this.dealPos >= 7) {
            this.drawTextLine("これにて対局終了です。");
            this.state = 109;
        } else {
            ++this.dealPos;
            tryStartGame();
            this.drawTextLine(kyokuName() + "を開始します。");
            this.flushPendingRedraw();
            this.waitIdle();
            this.state = 102;
            if (this.cpuStatus == 0)
                countTileStats();
            initRound();
        }
    }

    /**
     * The flag stops a second dialog while one is open. The dialog cannot be dismissed without a
     * button, so one of the handlers always clears the flag. bonusPoints becomes 2 for OK and 1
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
                bonusPoints = 2;
                inputText = nameInput.getText().toString();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialogOpen2 = false;
                bonusPoints = 1;
                inputText = "";
            }
        });
        builder.setCancelable(false);
        builder.setView(nameInput);
        builder.create();
        builder.show();
    }

    /**
     * Adds a button to the parallel button arrays at index logCount. A pressed button gets 8 more
     * width and 4 more height, and one starting past x 120 moves left by 8.
     */
    private void addLogEntry(int keyCode, int value, int col, boolean isPressed) {
        String s;
        if (isPressed && keyCode > 120)
            keyCode -= 8;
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
        this.buttonXs[this.logCount] = keyCode;
        this.buttonYs[this.logCount] = value;
        this.logTexts[this.logCount] = s;
        this.logExtras[this.logCount] = null;
        this.buttonWidths[this.logCount] = 8 + drawer.stringWidth(s) + (isPressed ? 8 : 0);
        this.logTimes[this.logCount] = drawer.fontHeight();
        this.buttonHeights[this.logCount] = 4 + this.logTimes[this.logCount] + (isPressed ? 4 : 0);
        this.buttonKinds[this.logCount] = col;
        // The left and right arrow buttons also record the current state in selectedIndex.
        if (col == 3 || col == 4) {
            this.selectedIndex = this.state;
            this.hoverActive = true;
        }
        this.logCount++;
        int btn = this.setSlotActiveCheck(this.touchXs[0], this.touchYs[0], false);
        this.setSlotActive(col, btn == col);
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
        int w = measureText(text);
        drawOutlinedText(text, (240 - w) / 2, y, col, col3);
    }

    /**
     * Sizes the box from the text: the width is the text width plus 24, and the height is 14 per
     * line plus 14. Text 120 wide with one newline gives a box at x 48 that is 144 wide and 42
     * high.
     */
    private void showMessage(String str, int offset, int offset2) {
        this.confirmFlag = true;
        if (!this.endGame) {
            this.updateTextField(2, "終了");
            this.invalidateView();
        }
        int numLines = 0;
        for (int i = 0; i < str.length(); i++) {
            if (str.charAt(i) == '\n')
                numLines++;
        }
        int w = measureText(str);
        this.areaX = (240 - w) / 2 - 12;
        this.areaY = 142;
        this.areaWidth = 240 - this.areaX * 2;
        this.areaHeight = (numLines + 1) * 14 + 14;
        this.drawHorizontalBar(this.areaX, this.areaY, this.areaWidth, this.areaHeight);
        this.drawCenteredLabel(str, 150, Color.rgb(255, 255, 255));
    }

    /**
     * Rates the hand tile by tile: pairs, sets and sequence candidates add, and lone tiles
     * subtract. With bonusTable[0] = 1 and bonusTable[1] = 2, a lone honor costs 940 and an honor
     * pair adds 270.
     */
    private int scoreHand() {
        int sum = 0;
        for (int i = 0; i < 34; i++) {
            int tileId = this.discardPool[i];
            if ((tileId & 0xf00) != 0) { //字牌
                switch (this.countTileInHand(tileId)) {
                    case 1:
                        sum -= 800 + this.bonusTable[0] * 100 + this.bonusTable[1] * 20;
                        break;
                    case 2:
                        sum += 300 - this.bonusTable[0] * 50 + this.bonusTable[1] * 10;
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
            int id2 = tileId & 0x0f;
            if (id2 != 1 && id2 != 9)
                ;
            else
                sum += 100 - this.bonusTable[3] * 20;
            // A tile that counts toward a sequence candidate skips the count-based penalty below.
            boolean canRiron = this.canFormSequenceByR(tileId, 0);
            if (canRiron) {
                sum += 1200;
                continue;
            }
            boolean canRiron2 = this.canFormSequenceByR(tileId, 1);
            if (canRiron2) {
                sum += 600;
                continue;
            }
            boolean canRiron3 = this.canFormSequenceByR(tileId, 1);
            if (canRiron3) {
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
        if (keyCode == 24 || keyCode == 25)
            return -1;
        int n = this.findAction(keyCode);
        if (n != -1)
            return n;
        // on devices with a gamepad start button, back maps to action 1
        if (KeyCharacterMap.deviceHasKey(108) && keyCode == 4)
            return 1;
        // Gamepad A, B, X and Y take their actions from gamepadActions, so they can be remapped.
        // The value found here is returned by the second switch.
        switch (keyCode) {
            case 96:
                n = this.gamepadActions[0];
                break;
            case 97:
                n = this.gamepadActions[1];
                break;
            case 99:
                n = this.gamepadActions[2];
                break;
            case 100:
                n = this.gamepadActions[3];
                break;
            default:
                break;
        }
        // Digit keys 0 to 9 (codes 7 to 16) give actions 8 to 17. The D-pad gives 2 to 5, and its
        // centre, space and enter give 1.
        switch (keyCode) {
            case 1:
            case 29:
            case 65:
            case 82:
            case 94:
            case 131:
            case 133:
                return 6;
            case 2:
            case 4:
            case 27:
            case 47:
            case 95:
            case 132:
            case 134:
                return 7;
            case 7:
                return 8;
            case 8:
                return 9;
            case 9:
                return 10;
            case 10:
                return 11;
            case 11:
                return 12;
            case 12:
                return 13;
            case 13:
                return 14;
            case 14:
                return 15;
            case 15:
                return 16;
            case 16:
                return 17;
            case 17:
                return 18;
            case 18:
            case 30:
            case 108:
                return 19;
            case 19:
            case 37:
                return 2;
            case 20:
            case 41:
                return 3;
            case 21:
            case 38:
            case 45:
                return 4;
            case 22:
            case 39:
            case 40:
            case 44:
                return 5;
            case 23:
            case 62:
            case 66:
                return 1;
            case 32:
            case 102:
                return 20;
            case 34:
            case 103:
                return 21;
            case 50:
            case 109:
                return 18;
            case 52:
            case 101:
            case 105:
                return 23;
            case 54:
            case 98:
            case 104:
                return 22;
            case 96:
            case 97:
            case 99:
            case 100:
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
            if ((this.handTiles4[i] & 0xf00) != 0) //字牌
                continue;
            if (suit == -1)
                suit = this.handTiles4[i] & 0xf0;
            else if ((this.handTiles4[i] & 0xf0) != suit)
                return false;
        }
        return true;
    }

    /**
     * Only key 1 proceeds. It records bankPoints[0] as a score for mode maxRounds, and isDirty is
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
        this.cursorX = 0;
        this.onLeftPressed = this.bankPoints[0];
        if (this.onLeftPressed > this.handTiles[this.maxRounds][0])
            this.isDirty = true;
        this.decision = this.insertScore(this.onLeftPressed, this.maxRounds);
        this.loadGameData();
        this.cursorColumn = this.initialTiles = this.maxRounds;
        this.saveData();
        this.state = 5;
    }
}
