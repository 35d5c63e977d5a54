package jp.ralrerel.majan17;
import android.graphics.Color;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Game view whose drawing and key handling depend on screenState.
 */
class MahjongView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
    public static Painter drawer;
    private boolean localYakuEnabled;
    private boolean autoDiscard;
    private int handTileCount;
    private int soundVolume;
    private int titleCursor;
    private long lastFrameTime;
    private int recordMode;
    private int selectedMode;
    private int messageTimer;
    private boolean hasSavedGame;
    private int winningTile;
    private boolean inputEnabled;
    private int helpPage;
    private int settingsRow;
    private int titleStep;
    private int redrawFrames;
    private Sprite tileSprite;
    private int pendingMessages;
    private Sprite backgroundSprite;
    private int linkIndex;
    private boolean answerYes;
    private Sprite fontSprite;
    private int selectedTile;
    private int optionRowCount;
    private int selectedRow;
    private boolean selectedFromHand;
    private Sprite screenSprite;
    public int layoutFlags;
    private String savedLeftLabel;
    private Majan17 majang;
    public int sleepSetting;
    private String savedRightLabel;
    private Sprite savedScreen;
    private volatile boolean dialogAccepted;
    private int scrollY;
    private int scrollX;
    private int dealer;
    private int roundNumber;
    private int honba;
    private Sprite cursorSprite;
    private int animFrame;
    private int discardCount;
    private int effectTimer;
    private boolean dialogShowing;
    private int riichiSticks;
    private int bonusTileCount;
    private int confirmKind;
    private int winType;
    private boolean soundOn;
    private boolean vibrationOn;
    private boolean paused;
    private int winScore;
    private NoEmojiEditText nameField;
    private int frameCounter;
    private int settingValue;
    private int playerIndex;
    private boolean touchActive;
    private boolean keyRepeat;
    private boolean riichiDeclared;
    private Sprite iconSprite;
    private String playerName;
    private int cpuLevel;
    private int tenpaiCount;
    private boolean doraVisible;
    private boolean tsumoAvailable;
    private int touchX;
    private int touchY;
    private boolean optionsMode;
    private int[] handTiles;
    private int resultCode;
    private boolean ronAvailable;
    private int resultRank;
    private boolean kanAvailable;
    private int resultPoints;
    private boolean closeRequested;
    private int timeLimit;
    private boolean ponAvailable;
    private boolean belowRecord;
    private Sprite titleSprite;
    private boolean retryPending;
    private int currentPlayer;
    private int playMode;
    private int[] playerFlags = new int[4];
    private int screenState = -10341;
    private int[][] modeRankings;
    private int[] modeScores;
    private int[][] tableTiles;
    private int[] doraTiles;
    private int[] playerHand;
    private int[] cpuHand;
    private int[] playerDiscards;
    private int[] evalWork;
    private int[] evalResult;
    private boolean[] furitenFlags;
    private String[] titleMenuItems;
    private String[] modeNames;
    private String[] yakuNames;
    private int[] scoreTable;
    private boolean[] yakuFlags;
    private StringBuffer leftLabel;
    private StringBuffer rightLabel;
    private int messageCount;
    private boolean[] tableOptions;
    private int[] cpuDiscards;
    private int[] cpuMelds;
    private int[] playerMelds;
    private int[] tileCounts;
    private int[] visibleCounts;
    private int[] waitTiles;
    private boolean[] entryVisible;
    private StringBuffer[] entryTexts;
    private String[] optionLabels;
    private int[] rankScores;
    private int[] bonusPoints;
    private int helpPageCount;
    private String[] linkUrls;

    /**
     * Reports whether enough copies of a neighbouring tile sit in the hand, where needed = 4 -
     * held and the rank is the low four bits. Ranks 1 to 3 need tile+1 or tile+2. Ranks 7 to 9
     * need tile-1 or tile-2. Rank 5 needs both tile-2 and tile+2, and any other rank gives false.
     * With held 1 and rank 2, three copies of tile+1 or of tile+2 are enough.
     */
    private boolean hasSequenceInHand(int tile, int held) {
        int rank = tile & 0xf;
        boolean result = false;
        if (rank != 1 && rank != 2 && rank != 3) {
            if (rank != 5) {
                if (rank != 7 && rank != 8 && rank != 9) {
                    return false;
                }
                int count = countInHand(tile - 1);
                int needed = 4 - held;
                return count >= needed || countInHand(tile - 2) >= needed ? true : result;
            }
            int count = countInHand(tile - 2);
            int needed = 4 - held;
            return count >= needed && countInHand(tile + 2) >= needed ? true : result;
        }
        int count = countInHand(tile + 1);
        int needed = 4 - held;
        return count >= needed || countInHand(tile + 2) >= needed ? true : result;
    }

    private void setButtonLabelAndRefresh(int index, String label) {
        setButtonLabel(index, label);
        refreshButtons();
    }

    /**
     * Checks whether the CPU wins on this discard. It returns true only on a win, after setting
     * winType, winScore and screenState 108. Once furitenFlags[1] is set, every later call returns
     * false at once.
     */
    private boolean checkCpuRon(int tile) {
        if (furitenFlags[1]) {
            return false;
        }
        // Slot 13 is the fourteenth slot. The discard is placed there so the CPU hand is evaluated
        // with it.
        cpuHand[13] = tile;
        setupEvaluation(false, false, 3, discardCount >= 32, false, false, false, 14, doraTiles, roundWind(), seatWind(1), tile);
        int score = evaluateHand(cpuHand, evalWork, evalResult);
        // The CPU takes the tile only when the score reaches 8000. A smaller positive score is
        // passed on, and it sets furitenFlags[1] below.
        if (score >= 8000) {
            setSoftKeys("", "");
            // 8388608 marks an empty tile slot
            playerHand[13] = 8388608;
            // playerHand slot 13 was emptied just above, so the player's hand is drawn without a
            // fourteenth tile.
            drawTable();
            drawHands(false);
            playSound(3);
            waitFor(500);
            flushScreen();
            drawTable();
            drawHands(false);
            drawWinHand();
            flushScreen();
            cpuHand[13] = tile;
            // This evaluation differs from the check above only in its third argument. Its result
            // becomes winScore.
            setupEvaluation(false, false, 1, discardCount >= 32, false, false, false, 14, doraTiles, roundWind(), seatWind(1), tile);
            winType = 1;
            winScore = evaluateHand(cpuHand, evalWork, evalResult);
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
        setupEvaluation(false, false, 3, discardCount >= 32, false, false, false, 14, doraTiles, roundWind(), seatWind(0), tile);
        // The player is flagged at most once, and never while discardCount is 0. Slot 13 is
        // emptied again on every way out.
        if (evaluateHand(playerHand, evalWork, evalResult) != -1 && !furitenFlags[0] && discardCount > 0) {
            setSoftKeys("", "");
            drawTable();
            showMessage("\u632f\u8074\u72b6\u614b\u306b\u306a\u308a\u307e\u3057\u305f\u2026");
            waitFor(1500);
            furitenFlags[0] = true;
        }
        playerHand[13] = 8388608;
        return false;
    }

    private void drawSystemDialog() {
        if (optionsMode) {
            // The height fits optionRowCount rows of 26 px plus 44 px, centred on 240 px. Three
            // rows give height 122 at top 59.
            int height = optionRowCount * 26 + 44;
            int top = (240 - height) / 2;
            drawer.begin();
            drawWindow(10, top, 220, height);
            resetTextStyle();
            int y = top + 14;
            for (int row = 0; row < optionRowCount; row++) {
                drawOptionRow(row, y);
                y += 26;
            }
            y += 8;
            drawCenteredText("\u203b\uff7d\uff98\uff70\uff8c\uff9f/\uff85\uff8b\uff9e\uff8a\uff9e\uff70\u306f\u518d\u8d77\u52d5\u5f8c\u6709\u52b9",
                    y, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
        } else {
            drawer.begin();
            drawWindow(10, 80, 220, 80);
            drawCenteredText("\u672c\u5f53\u306b\u30a2\u30d7\u30ea\u3092\u7d42\u4e86\u3057\u307e\u3059\u304b\uff1f", 90,
                    Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
            resetTextStyle();
            drawButton(40, 120, 70, 26, 0);
            drawButton(130, 120, 70, 26, 1);
        }
        drawer.end();
    }

    private void drawShadowText(String text, int x, int y, int color, int shadowColor) {
        // The shadow is drawn first, one pixel right and down, so the text covers it.
        drawText(text, x + 1, y + 1, shadowColor);
        drawText(text, x, y, color);
    }

    private String sleepSettingLabel() {
        return sleepSetting == 0 ? "\u7aef\u672b\u8a2d\u5b9a" : "\u3057\u306a\u3044";
    }

    /**
     * Returns 0 when handTiles does not match, 2 when it matches and the duplicated tile equals
     * winningTile, and 1 otherwise. The thirteen required values rise in order, so handTiles must
     * be sorted ascending.
     */
    private int checkThirteenOrphans() {
        int pairTile = 8388608;
        int position = 0;
        int matched = 0;
        for (int index = 0; index < 14; index++) {
            if (index < 13) {
                int[] tiles = this.handTiles;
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
            int tile = this.handTiles[index];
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
     * Same rule as hasSequenceInHand, with the counts taken from countVisible.
     */
    private boolean hasSequenceVisible(int tile, int held) {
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
     * a shifted hit box. The first hit sets selectedTile, sets selectedRow for table tiles, and
     * returns true.
     */
    private boolean pickTileAt(int x, int y) {
        int rowCount;
        if (tableOptions[0]) {
            rowCount = 4;
        } else {
            rowCount = 3;
        }
        // Hand tiles are 16 px wide from x 8, and any y of at least 208 counts. Bounds are
        // inclusive, so a touch on a shared edge picks the lower index. Index 2 covers x 40 to 56.
        for (int index = 0; index < handTileCount; index++) {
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
                // With tableOptions[0] set, four screen rows are scanned, and each screen row
                // after the first reads the table row one above it.
                if (tableOptions[0] && row > 0) {
                    tableRow = row - 1;
                } else {
                    tableRow = row;
                }
                if (tableTiles[tableRow][col] != 8388608 && left <= x) {
                    left += 16;
                    if (x <= left && top <= y) {
                        top += 32;
                        if (y <= top) {
                            selectedTile = col;
                            selectedRow = tableRow;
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
                if (tableOptions[0] && row > 0) {
                    tableRow = row - 1;
                } else {
                    tableRow = row;
                }
                // This pass accepts x from left+8 to left+24 and y from top+6 to top+38. Column 0
                // of screen row 0 answers to x 32..48 and y 114..146. It runs only when the exact
                // pass found nothing.
                if (tableTiles[tableRow][col] != 8388608 && left <= x - 8) {
                    left += 16;
                    if (x <= left + 8 && top <= y - 6) {
                        top += 32;
                        if (y <= top + 6) {
                            selectedTile = col;
                            selectedRow = tableRow;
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
        // Ids that findEntry does not find, giving a negative index, are ignored.
        int index = findEntry(id);
        if (index >= 0) {
            // The text is stored even for a hidden entry. A redraw happens only when the text
            // changed and the entry is visible, and it holds DrawThread.lock.
            boolean changed = !entryTexts[index].toString().equals(text);
            entryTexts[index] = new StringBuffer(text);
            if (changed && entryVisible[index]) {
                synchronized (DrawThread.lock) {
                    drawer.beginPartial();
                    drawEntry(id, false);
                    drawer.endPartial();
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
            majang.showSystemBars(true);
        }
        dialogShowing = true;
        answerYes = true;
        dialogAccepted = false;
        pauseSounds();
        savedLeftLabel = new String(leftLabel);
        savedRightLabel = new String(rightLabel);
        if (optionsMode) {
            setButtonLabel(1, "OK");
        } else {
            setButtonLabel(1, "");
        }
        setButtonLabel(2, "");
        refreshButtons();
        // The current screen is copied so it can be put back when the dialog closes without
        // acceptance.
        Sprite copy = savedScreen = Sprite.create(getWidth(), getHeight());
        new Painter(copy).drawSprite(screenSprite, 0, 0);
        refreshButtons();
        drawer.darken(12);
        drawSystemDialog();
        // Waits until every key is released, so the key that opened the dialog is not read as an
        // answer.
        while (readKeys() != 0) {
            sleepMillis(15L);
        }
        if (optionsMode) {
            // The loop ends on dialogAccepted, closeRequested or key bit 0x40. dialogAccepted is
            // volatile, so a change made on another thread is seen here.
            while (!dialogAccepted && !closeRequested && (readKeys() & 0x40) == 0) {
                // Key bit 0x80000 flips sleepSetting between 0 and 1 and relabels option row 2.
                // Waiting for release makes one press flip it once.
                if ((readKeys() & 0x80000) != 0) {
                    sleepSetting ^= 1;
                    optionLabels[2] = sleepSettingLabel();
                    drawSystemDialog();
                    while (readKeys() != 0) {
                        sleepMillis(15L);
                    }
                }
            }
            while ((readKeys() & 0x40) != 0) {
                sleepMillis(15L);
            }
        } else {
            // Loops until key bit 2. Bits 0x10 and 0x20 each flip answerYes, once per press.
            while ((readKeys() & 2) == 0) {
                if ((readKeys() & 0x10) == 0 && (readKeys() & 0x20) == 0) {
                    sleepMillis(15L);
                    continue;
                }
                answerYes ^= true;
                drawSystemDialog();
                while (readKeys() != 0) {
                    sleepMillis(15L);
                }
            }
        }
        clearKeys();
        clearTouch();
        redrawFrames = 3;
        // Without acceptance, the saved screen and both button labels are restored.
        if (!dialogAccepted) {
            new Painter(screenSprite).drawSprite(savedScreen, 0, 0);
            drawer.brighten(3);
            setButtonLabel(1, savedLeftLabel);
            setButtonLabel(2, savedRightLabel);
            refreshButtons();
        }
        dialogShowing = false;
        updateScreenMode();
        if (optionsMode) {
            majang.showSystemBars(false);
            updateScreenMode();
            if (dialogAccepted) {
                applyOptions();
            }
            return false;
        }
        // System bars are hidden again only when the exit is declined.
        if (!answerYes) {
            majang.showSystemBars(false);
        }
        updateScreenMode();
        return answerYes;
    }

    private void drawCenteredShadowText(String text, int y, int color, int shadowColor) {
        // Centres on a 240 px width. A text 100 px wide starts at x 70.
        drawShadowText(text, (240 - textWidth(text)) / 2, y, color, shadowColor);
    }

    private String layoutSideLabel() {
        return (layoutFlags & 4) != 0 ? "\u4e0b\u5074" : "\u4e0a\u5074";
    }

    /**
     * Counts players whose flags carry bit 0x10000, giving 0 to 4.
     */
    private int countRiichiPlayers() {
        int count = 0;
        for (int player = 0; player < 4; player++) {
            if ((playerFlags[player] & 0x10000) != 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * Applies only when localYakuEnabled is set. The first tile must be 33, 34 or 35, and the
     * fourteen tiles must form seven pairs, each one above the one before, as in 33,33,34,34 up to
     * 39,39.
     */
    private boolean isConsecutivePairsHand() {
        if (!localYakuEnabled) {
            return false;
        }
        switch (this.handTiles[0]) {
            case 33:
            case 34:
            case 35:
                for (int pair = 0; pair < 7; pair++) {
                    int[] tiles = this.handTiles;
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
    private void onMenuKey(int key) {
        int[] scores = modeScores;
        int mode = recordMode;
        int score = scores[mode];
        int[] ranking = modeRankings[mode];
        int target = 0;
        int topScore = ranking[0];
        int nextPage = 1;
        // belowRecord is refreshed before the pending-message check, so it changes even when the
        // key is dropped.
        belowRecord = score < topScore;
        // While messages are pending, input is disabled and the key is dropped.
        if (pendingMessages > 0) {
            inputEnabled = false;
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
                                                        int value = this.settingValue;
                                                        // settingValue stays within 0..5 and wraps at both
                                                        // ends. Only row 0 changes it, and each change is
                                                        // applied at once.
                                                        this.settingValue = value < 5 ? value + 1 : target;
                                                    }
                                                } else {
                                                    int value = this.settingValue;
                                                    this.settingValue = value > 0 ? value - 1 : maxSetting;
                                                }
                                                applySettings(true);
                                                return;
                                            }
                                            if (key != 7) {
                                                return;
                                            }
                                        }
                                        saveSettings();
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
                                            // state 6, kind 2 to state 9 with retryPending, and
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
                                                    retryPending = true;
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
                                                startGame();
                                                return;
                                            case 102:
                                                handleState102Key(key);
                                                return;
                                            case 103:
                                                handleState103Key(key);
                                                return;
                                            case 104:
                                                handleState104Key(key);
                                                return;
                                            case 105:
                                                handleState105Key(key);
                                                return;
                                            case 106:
                                                handleState106Key(key);
                                                return;
                                            case 107:
                                                handleState107Key(key);
                                                return;
                                            case 108:
                                                handleState108Key(key);
                                                return;
                                            case 109:
                                                handleState109Key(key);
                                                return;
                                            case 110:
                                                handleState110Key(key);
                                                return;
                                            case 111:
                                                handleState111Key(key);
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
                        if (playMode == 1) {
                            int rank = this.resultRank;
                            // In playMode 1, a rank from 1 to 100 that is below resultPoints / 50
                            // + 3 leads to confirmation. With 100 points, ranks 1 to 4 qualify.
                            if (1 <= rank && rank <= 100 && rank < resultPoints / 50 + 3) {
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
                            recordMode = mode < modeNames.length - 1 ? mode + 1 : target;
                            return;
                        }
                        if (key != 7) {
                            return;
                        }
                        this.screenState = 0;
                        return;
                    }
                    previous = mode <= 0 ? modeNames.length - 1 : mode - 1;
                    recordMode = previous;
                    return;
                }
                if (key != 1) {
                    if (key == 2) {
                        int selected = selectedMode;
                        // selectedMode wraps between 0 and modeNames.length - 1.
                        selectedMode = (selected <= 0 ? modeNames.length : selected) - 1;
                        return;
                    }
                    if (key == 3) {
                        int selected = selectedMode;
                        selectedMode = selected < modeNames.length - 1 ? selected + 1 : target;
                        return;
                    }
                    if (key != 7) {
                        return;
                    }
                    this.screenState = 0;
                    return;
                }
                // With a saved game, starting a new one goes through confirmation kind 3 first.
                if (hasSavedGame) {
                    this.screenState = 14;
                    this.confirmKind = 3;
                    return;
                }
                resetGame();
                this.screenState = 101;
                return;
            }
            // Title keys are ignored until titleStep reaches 2.
            if (titleStep < 2) {
                return;
            }
            if (key == 1) {
                int cursor = titleCursor;
                if (cursor != 0) {
                    if (cursor == 1) {
                        resetGame();
                        loadGame();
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
                    recordMode = previous;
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
                        cursor = titleMenuItems.length - 1;
                    } else {
                        cursor--;
                    }
                    titleCursor = cursor;
                } while (!hasSavedGame && cursor == 1);
                return;
            }
            if (key == 3) {
                int cursor;
                do {
                    cursor = titleCursor;
                    if (cursor >= titleMenuItems.length - 1) {
                        cursor = 0;
                    } else {
                        cursor++;
                    }
                    titleCursor = cursor;
                } while (!hasSavedGame && cursor == 1);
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
            // The link is read at linkIndex + 1, so linkUrls needs an entry past linkIndex.
            url = linkUrls[linkIndex + 1];
        }
        openUrl(url);
    }
}
