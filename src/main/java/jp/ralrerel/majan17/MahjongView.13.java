package jp.ralrerel.majan17;
import android.graphics.Color;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.DataInputStream;
import java.io.DataOutputStream;

class MahjongView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
    public static Painter drawer;
    private boolean ready;
    private boolean connected;
    private Sprite andUpImage;
    private int discardCount;
    private boolean dragging;
    private boolean showRankings;
    private boolean hoverActive;
    private int selectedIndex;
    private boolean pressHandled;
    private Sprite buttonSprite;
    private boolean canTsumo;
    private Sprite discardButton;
    private int boardX;
    private int actionPhase;
    private boolean gameOver;
    private boolean gameOpen;
    private Sprite overlaySprite;
    private boolean skipMode;
    private boolean canShow;
    public int gameMode;
    public int currentPlayer;
    public int flags;
    public int configSpeed;
    public int centerX;
    private int discardLimit;
    private int configRound;
    private int bottomMargin;
    private int cursorY;
    private int bgAlpha;
    private int bannerY;
    private int boardOffsetX;
    private int boardOffsetY;
    private boolean isLandscape;
    private int canUndo;
    private boolean dialogOpen;
    private boolean doubleRiichi;
    private int frameCounter;
    private int logCount;
    private boolean canPon;
    private boolean backPressed;
    private boolean discardable;
    private int bestTile;
    private boolean animDone;
    private long lastFrameTime;
    private boolean confirming2;
    private int rankingPage;
    private boolean hasValidDraw;
    private int insertIdx;
    private int[] configRates;
    private int meldCount;
    private boolean animDone2;
    private long lastRightTime;
    private int highlightedClaim;
    private boolean canRiichi;
    private int discardTotal;
    private int bestRankInHand;
    private boolean hasPairWith;
    private boolean canChi;
    private long lastTouchTime;
    private int actionMode;
    private boolean chiVote;
    private int currentTile;
    private int activeSeat;
    private int candidateCount;
    private boolean hasChankan;
    private boolean boardDrawn;
    private long startTime;
    private int bestCombo;
    private int forceDraw;
    private boolean handCursorEnabled;
    private Sprite andBaseImage;
    private Sprite bgSprite;
    private int claimTileX;
    private int buttonX;
    private boolean changed;
    private int buttonY;
    private boolean dirty;
    private boolean animating;
    private int[] handTiles3 = new int[4];
    private int[] bestHand = new int[14];
    private int[] bestHandType = new int[14];
    private int[] scoreBuf = new int[3];
    private int[][] handTiles;
    private int[] discardHand;
    private boolean[] keyReleased;
    private int bestMeldType;
    private boolean[] discardCalled;
    private int[] avgDx;
    private int[] avgDy;
    private StringBuffer debugBuffer;
    private int handType;
    private boolean[] hitFlags;
    private int[] actions;
    private int[] actionTurns;
    private int[] faceMap;
    private int[] meldTiles;
    int[] potCounts;
    private boolean[] changedFlags;
    private StringBuffer[] textBuffers;
    private int[] fanCounts;
    private int[] meldTypes;
    private int[] configTiles;
    private long[] configTimes;
    private int[] drawPool;
    private int[] discardSlots;
    private TouchTracker touchTracker;

    private void drawMainScreen() {
        drawer.beginDraw();
        // drawButton moves buttons 0 to 3 around buttonX/buttonY only while animDone2 is set.
        // Clearing it keeps the coordinates given here.
        animDone2 = false;
        dragging = true;
        // Exactly one layout is built: the first true of canPon, animDone, confirming2 and not
        // dialogOpen, otherwise the dialog layout.
        if (canPon) {
            addMenuItem(5, 8, 248, -1, -1, false, "");
            addMenuItem(6, 168, 248, -1, -1, false, "");
            // The key button is added only when it is not hidden and gameMode has a label.
            if (!Majan17.hideKeyButton && getOrientationLabel(gameMode) != null) {
                addMenuItem(20, 8, 292, 46, 29, false, getOrientationLabel(gameMode));
                addMenuItem(18, 186, 292, 46, 29, false, " \u30ad\u30fc\n\u64cd\u4f5c\u3078");
            }
            addMenuItem(7, 74, 251, -1, -1, false, "");
            addMenuItem(8, 120, 251, -1, -1, false, "");
            addMenuItem(9, 74, 292, -1, -1, false, "");
            addMenuItem(10, 120, 292, -1, -1, false, "");
            drawer.drawImage(andBaseImage, 0, 240, 0, 0, 240, 128);
        } else if (animDone) {
            addMenuItem(7, 4, 6, -1, -1, false, "");
            addMenuItem(8, 54, 6, -1, -1, false, "");
            addMenuItem(9, 4, 44, -1, -1, false, "");
            addMenuItem(10, 54, 44, -1, -1, false, "");
            addMenuItem(14, 8, 46, 46, 29, false, getFlipButtonLabel());
            addMenuItem(20, 62, 46, 46, 29, false, getOrientationLabel(gameMode));
            int rightX;
            int rightY;
            if (hasChankan) {
                rightX = 190;
                addMenuItem(5, 190, 6, -1, -1, false, "");
                rightY = 44;
            } else {
                // In this branch the lower buttons are shifted down by discardLimit.
                addMenuItem(15, 64, discardLimit + 248, 46, 29, false, getFlipButtonLabel());
                addMenuItem(13, 186, 42, -1, -1, true, " Moco\n\u30b2\u30fc\u30e0");
                addMenuItem(5, 8, discardLimit + 246, -1, -1, false, "");
                rightX = 186;
                rightY = discardLimit + 246;
            }
            addMenuItem(6, rightX, rightY, -1, -1, false, "");
            // A strip is drawn only when its height is positive. A zero discardLimit or
            // bottomMargin draws nothing.
            if (discardLimit > 0)
                drawer.drawImage(andBaseImage, 0, -boardOffsetY, 0, 0, 240, discardLimit);
            if (bottomMargin > 0)
                drawer.drawImage(andBaseImage, 0, 240, 0, 0, 240, bottomMargin);
        } else if (confirming2) {
            // 一列に並べたボタン
            addMenuItem(5, 2, discardLimit - 44, -1, -1, false, "");
            // Five buttons sit 48 px apart at x 2, 50, 98, 146 and 194, all 44 px above
            // discardLimit.
            addMenuItem(8, 50, discardLimit - 44, -1, -1, false, "");
            addMenuItem(9, 98, discardLimit - 44, -1, -1, false, "");
            addMenuItem(10, 146, discardLimit - 44, -1, -1, false, "");
            addMenuItem(6, 194, discardLimit - 44, -1, -1, false, "");
            if (discardLimit > 0)
                drawer.drawImage(andBaseImage, 0, -boardOffsetY, 0, 0, 240, discardLimit);
            if (bottomMargin > 0)
                drawer.drawImage(andBaseImage, 0, 240, 0, 0, 240, bottomMargin);
        } else if (!dialogOpen) {
            layoutDialogButtons(4, 132);
            addMenuItem(20, 27, 90, 46, 29, false, getOrientationLabel(gameMode));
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
            // bgAlpha is the source width of the left strip, and bannerY is the width of the strip
            // drawn at x 240.
            drawer.drawImage(buttonSprite, -boardOffsetX, 0, 0, 0, bgAlpha, 240);
            drawer.drawImage(discardButton, 240, 0, 0, 0, bannerY, 240);
        } else {
            addMenuItem(0, 56, discardLimit + 248, -1, -1, true, "");
            addMenuItem(1, 56, discardLimit + 328, -1, -1, true, "");
            addMenuItem(2, 4, discardLimit + 288, -1, -1, true, "");
            addMenuItem(3, 108, discardLimit + 288, -1, -1, true, "");
            addMenuItem(4, 56, discardLimit + 288, -1, -1, true, "");
            addMenuItem(20, 5, discardLimit + 328, 46, 29, false, getOrientationLabel(gameMode));
            addMenuItem(16, 109, discardLimit + 328, 46, 29, false, getFlipButtonLabel());
            if (isBackgroundEnabled()) {
                addMenuItem(19, 109, discardLimit + 248, 46, 29, false, "\u30dc\u30bf\u30f3\n \u914d\u7f6e");
            }
            if (isLandscape) {
                addMenuItem(18, 109, discardLimit + 248, 46, 29, false, "10\u30ad\u30fc\n\u64cd\u4f5c\u3078");
            }
            if (handCursorEnabled && (flags & 4) == 0) {
                addMenuItem(7, 4, 6, -1, -1, false, "");
                addMenuItem(8, 54, 6, -1, -1, false, "");
                addMenuItem(9, 4, 44, -1, -1, false, "");
                addMenuItem(10, 54, 44, -1, -1, false, "");
                addMenuItem(14, 8, 8, 46, 29, false, getFlipButtonLabel());
                addMenuItem(13, 186, 42, -1, -1, true, " Moco\n\u30b2\u30fc\u30e0");
            } else {
                addMenuItem(7, 4, discardLimit + 248, -1, -1, false, "");
                addMenuItem(8, 108, discardLimit + 248, -1, -1, false, "");
                addMenuItem(9, 4, discardLimit + 328, -1, -1, false, "");
                addMenuItem(10, 108, discardLimit + 328, -1, -1, false, "");
                if (handCursorEnabled) {
                    addMenuItem(13, 186, 42, -1, -1, true, " Moco\n\u30b2\u30fc\u30e0");
                }
            }
            addMenuItem(11, 26, discardLimit + 284, -1, -1, false, "");
            addMenuItem(12, 108, discardLimit + 284, -1, -1, false, "");
            addMenuItem(5, 172, discardLimit + 258, -1, -1, false, "");
            addMenuItem(6, 172, discardLimit + 316, -1, -1, false, "");
            // Flag 0x400 skips the overlay. The same bit keeps getTextScale at 100.
            if ((flags & 0x400) == 0) {
                drawMenuOverlay();
            }
            if (discardLimit > 0)
                drawer.drawImage(andBaseImage, 0, -boardOffsetY, 0, 0, 240, discardLimit);
            if (bottomMargin > 0)
                drawer.drawImage(andBaseImage, 0, 240, 0, 0, 240, bottomMargin);
        }
        drawMenuButtons();

        // ステータスリセット
        changed = true;
        dirty = false;
        animating = false;
        connected = false;
        hoverActive = false;
        selectedIndex = -1;
        canTsumo = false;
        pressHandled = false;

        // Unlights buttons 0 to 4 after the layout is rebuilt.
        setSlotLit(0, false);
        setSlotLit(1, false);
        setSlotLit(2, false);
        setSlotLit(3, false);
        setSlotLit(4, false);

        // The index must be checked against -1 before it indexes changedFlags, or the lookup
        // throws.
        if (findTileIndex(13) != -1 && changedFlags[findTileIndex(13)])
            setSlotLit(13, false);

        findTouchedItem(-1, -1, 0);
        drawer.requestRepaint(3);
        drawer.endDraw();
    }

    /**
     * Centres text in a 240 px width, so text 100 px wide starts at x 70. Text wider than 240 gets
     * a negative x.
     */
    private void drawCenteredText(String text, int y) {
        drawHighlightText(text, (240 - textWidth(text)) / 2, y);
    }

    private int countTilesOf(int tile) {
        int count = 0;
        // Only the first discardCount entries of discardSlots are counted.
        for (int i = 0; i < discardCount; i++) {
            if (discardSlots[i] == tile) {
                count++;
            }
        }
        return count;
    }

    private int countSpecialMelds() {
        int count = 0;
        for (int i = 0; i < 4; i++) {
            // Only the low 12 bits are compared, so higher flag bits do not matter.
            int tile = handTiles3[i] & 0xFFF;
            if (tile == 0x70E || tile == 0x80F || tile == 0x900) {
                count++;
            }
        }
        return count;
    }

    private boolean hasReadyHand() {
        // Returns false before scanning when the current tile has flags, when ready is false, or
        // when any tile is flagged.
        if (countTileFlags(currentTile) > 0 || !ready) {
            return false;
        }
        if (countFlaggedTiles() != 0) {
            return false;
        }
        for (int i = 0; i < 4; i++) {
            int tile = handTiles3[i];
            if ((tile & 0x20000) != 0) {
                int id = tile & 0xFFF;
                int kanDora = id + 2;
                // Only tiles carrying the 0x20000 bit are tested, by their low 12 bits. With
                // boardX 0x13, id 0x13 matches because 0x15 ends in 5, not 9. id 0x11 does not
                // match, because its low hex digit is 1.
                if ((id == boardX && (kanDora & 0xF) != 9) || (kanDora == boardX && (id & 0xF) != 1)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The write order is the file format: player, flags, configSpeed, centerX, configRound,
     * cursorY, three dx/dy pairs, device name, 15 longs, then 50 ints. Whatever reads "config"
     * must use the same order. Any exception skips the commit and is ignored.
     */
    private void saveConfig() {
        try {
            DataOutputStream out = ConfigStore.openOutput("config", 0);
            int mode = flags;
            int player = currentPlayer != gameMode ? currentPlayer : gameMode;
            out.writeInt(player);
            out.writeInt(mode);
            out.writeInt(configSpeed);
            out.writeInt(centerX);
            out.writeInt(configRound);
            out.writeInt(cursorY);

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
     * The slot indexes hitFlags, actions and actionTurns. When the touch leaves its tile or moves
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
                if (actions[slot] != -1) {
                    drawer.beginDraw();
                    setSlotLit(actions[slot], false);
                    drawer.endDraw();
                    onSlotReleased(actions[slot]);
                    releaseKey(actionTurns[slot]);
                    actions[slot] = -1;
                }
            } else if (tile != actions[slot]) {
                if (actions[slot] != -1) {
                    drawer.beginDraw();
                    setSlotLit(actions[slot], false);
                    drawer.endDraw();
                    onSlotReleased(actions[slot]);
                    releaseKey(actionTurns[slot]);
                }
                onTileSelected(x, y, slot);
            }
        }

        // Slot 0 also tracks the tapped cell and the highlighted claim tile.
        if (slot == 0) {
            int cell = findTappedCell(x, y);
            if (cell != -1) {
                if (cell != canUndo) {
                    onTileSelected(x, y, 0);
                }
            } else if (canUndo != -1) {
                doubleRiichi = true;
                canUndo = -1;
            }

            int tile = findAltHitIndex(x, y, true);
            if (tile != -1) {
                if (tile != highlightedClaim) {
                    if (highlightedClaim != -1) {
                        drawer.beginDraw();
                        setClaimTileLit(highlightedClaim, false);
                        drawer.endDraw();
                    }
                    onTileSelected(x, y, 0);
                }
            } else {
                // highlightedClaim returns to -1 only when no claim tile is under the touch.
                // Moving to another tile only unlights the old one here.
                if (highlightedClaim != -1) {
                    drawer.beginDraw();
                    setClaimTileLit(highlightedClaim, false);
                    drawer.endDraw();
                    highlightedClaim = -1;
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
        if (!dialogOpen || animDone || confirming2) {
            return 100;
        }
        if ((flags & 0x400) != 0) {
            return 100;
        }
        if (!isBackgroundEnabled()) {
            return 100;
        }

        int idx = findTileIndex(buttonId);
        if (idx >= 0) {
            String text = textBuffers[idx].toString();
            if (text.indexOf("\n") < 0) {
                int width = maxTextWidth(new String(textBuffers[idx]));
                if (width <= 24) {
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

    private void clearState() {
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
        if (animDone2) {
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
            int mask = pressed ? sprite.getHeight() / 2 : 0;
            drawer.drawImageAlpha(sprite, drawX, drawY, 0, mask, sprite.getWidth(), sprite.getHeight() / 2, getBoardOffset());
        } else {
            int color = pressed ? Color.rgb(0x66, 0x66, 0x66) : Color.rgb(0x33, 0x33, 0x33);
            drawFrame(drawX, drawY, frameWidth, frameHeight, color);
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
     * Counts matches in all 34 drawPool entries plus discardHand[0], so drawPool must hold at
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
        if (discardHand[0] == tile) {
            sum++;
        }
        return sum;
    }

    /**
     * gameType is not used, so 1200 gives "1200点".
     */
    private String formatScore(int gameType, int score) {
        return score + "点";
    }

    /**
     * Needs at least three open tiles, then tries all four ways to choose three of indices 0 to 3.
     */
    private boolean hasMeld() {
        if (countOpenTiles() < 3) {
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
                if (score >= handTiles[gameType][i] && !inserted) {
                    out.writeInt(score);
                    insertedIndex = i + 1;
                    inserted = true;
                } else {
                    out.writeInt(handTiles[gameType][index]);
                    index++;
                }
            }
            out.close();
            ConfigStore.commit();

            // Reads the table back so handTiles matches what was committed.
            DataInputStream in = ConfigStore.openInput("0", offset);
            for (int i = 0; i < 10; i++) {
                handTiles[gameType][i] = in.readInt();
            }
            in.close();
        } catch (Exception ignored) {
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

    private void drawMultiline(String text, int x, int y) {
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
    private String scoreLabel(int gameType, int rank) {
        return formatScore(gameType, handTiles[gameType][rank]);
    }

    /**
     * Needs at least three flagged tiles, then tries all four ways to choose three of indices 0 to
     * 3.
     */
    private boolean hasPlainMeld() {
        if (countFlaggedTiles() < 3) {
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

}
