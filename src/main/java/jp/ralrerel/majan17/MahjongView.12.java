package jp.ralrerel.majan17;
import android.graphics.Color;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * The game screen, drawn on a SurfaceView. It serves as its own surface callback and its own
 * Runnable, and gameThread holds the thread.
 */
class MahjongView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
    /**
     * This is static, so every instance shares it. drawPopup changes font size through this field,
     * not through renderer.
     */
    public static Painter drawer;
    private int turnIndex;
    private int strategy;
    private int targetSuit;
    private int lastActionId;
    private long lastFrameTime;
    private boolean blink;
    private boolean confirmed;
    private int clickX;
    private boolean popupShown;
    private boolean animating;
    public int gameMode;
    private Painter renderer;
    public int flags;
    private Majan17 activity;
    private int discardLimit;
    public int screenStage;
    private boolean adjusting;
    private int areaX;
    private int adCount;
    private int cursorY;
    private int popupX;
    private int popupY;
    private int popupWidth;
    private boolean countTile;
    private int popupHeight;
    private boolean dialogOpen;
    private int currentTile;
    private int bestTile;
    private int doraIndex;
    private boolean hintVisible;
    private boolean needsRedraw;
    private boolean changed;
    private Sprite backBuffer;
    private String statusText;
    private boolean minorDrawLimit;
    private long startTime;
    private boolean canTsumo;
    private boolean hasChankan;
    private boolean hasYaku;
    private int phase;
    public int currentScreen;
    private int[] handPoints;
    private int aggression;
    private int originX;
    private long startTime2;
    private boolean stopBgmEffect;
    private int discardBest;
    private boolean gameOver;
    private int bestScore;
    private int bestHandCount;
    private boolean confirming;
    private boolean doraShown;
    private long lastFrameTime2;
    private int frameCounter;
    private boolean dataReady;
    private boolean handCursorEnabled;
    private boolean askExit;
    private Sprite overlayImage;
    private int[] bestHand = new int[14];
    private int state = -10341;
    private int[] scoreBuf = new int[3];
    private int[][] playerTiles;
    private int[] discardPile;
    private boolean[] tileVisible;
    private Thread gameThread;
    private int[] fanCounts;
    private StringBuffer logBuffer;
    private StringBuffer messageBuffer;
    private int[] handSize;
    int[] tileCounts;
    private int[] meldTypes;
    private boolean[] cellFlags;
    private int[] bonusFlags;
    final int[][] paletteTable;
    private int[] discardPool;
    private int[] handTiles;
    private int maxHandSize;
    private String[] menuLabels;

    // 文字列中の target をすべて replacement に置き換える
    private String replaceString(String text, String target, String replacement) {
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
            buffer.append(replaceString(text.substring(index + target.length(), text.length()), target, replacement));
        }
        return buffer.toString();
    }

    // 最初に見つかった牌を空き (8388608) にする
    private void removeTile(int tile) {
        // Only the first match in player-then-slot order is cleared, so a duplicate in a later
        // slot or player stays. If nothing matches, no slot changes. Each playerTiles row must
        // have at least 12 entries.
        for (int player = 0; player < 3; player++) {
            for (int slot = 0; slot < 12; slot++) {
                int[] tiles = playerTiles[player];
                if (tiles[slot] == tile) {
                    tiles[slot] = 8388608;
                    return;
                }
            }
        }
    }

    // タップ位置の調整画面
    private void drawStartScreen() {
        renderer.setFontSize(12);
        String str;
        // The first soft-key label depends on progress: one label at 0 taps, another once all 9
        // are done, and empty in between.
        if (adCount >= 9) str = "\u8a2d\u5b9a";
        else if (adCount == 0) str = "\u521d\u671f\u5316";
        else str = "";
        updateTextField(1, str);
        updateTextField(2, "\u623b\u308b");
        clearMenu();
        fillRect(0, 0, 240, 240, Color.rgb(0x40, 0x40, 0x40));
        drawCenteredText("9\u3064\u306e\u25a1\u306e\u4e2d\u5fc3\u3092\u5de6\u4e0a\u304b\u3089\u9806\u306b\u30bf\u30c3\u30d7\u3002", 12, Color.rgb(255, 255, 255));
        // The adjusting message takes priority over the one shown after all nine taps. Only one of
        // the two is drawn.
        if (adjusting) {
            fillRect(40, 152, 160, 28, Color.rgb(0, 0, 0));
            drawCenteredText("\u521d\u671f\u5316\u3057\u307e\u3057\u305f\u3002", 160, Color.rgb(255, 255, 255));
        } else if (adCount >= 9) {
            str = "\u5b8c\u5168\u306a\u8abf\u6574\u3092\u3057\u305f\u3044\u5834\u5408\u3001\u753b\u9762\u306e\u5411\u304d\n\u3092\u5909\u3048\u305f\u969b\u306b\u306f\u518d\u5b9f\u884c\u3057\u3066\u304f\u3060\u3055\u3044\u3002";
            fillRect(10, 144, 220, 44, Color.rgb(0, 0, 0));
            drawCenteredText(str, 152, Color.rgb(255, 255, 255));
        }
        // Each target is a 10x10 box centred on its paletteTable point. Points already tapped (p <
        // adCount) are filled, and the rest are outlined.
        for (int p = 0; p < 9; p++) {
            int x = paletteTable[p][0];
            int y = paletteTable[p][1];
            if (p < adCount) {
                fillRect(x - 5, y - 5, 10, 10, Color.rgb(0xff, 0xff, 0x00));
            } else {
                drawSprite(x - 5, y - 5, 10, 10, Color.rgb(255, 255, 255));
            }
            drawText(String.valueOf(p + 1), x - 3, y + 8, Color.rgb(255, 255, 255));
        }
    }

    private void drawHelp() {
        drawBackground();
        // The left operand is already a String, so ' ' and '/' append as characters rather than
        // being added as numbers. Arrows are drawn only when there is more than one page.
        drawHeader("\u904a\u3073\u65b9" + ' ' + lastActionId + '/' + maxHandSize, 12, maxHandSize > 1);
        String text = "";
        // Pages 1 to 7 have text. Any other lastActionId leaves the text empty, and only the
        // header is drawn.
        switch (lastActionId) {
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
            drawSprite2(40, y, Color.rgb(0xff, 0xff, 0x00), 0, 0);
            drawSprite2(200, y, Color.rgb(0xff, 0xff, 0x00), 1, 0);
        }
    }

    // 危険度が 0 以下の牌を探して捨てる
    private boolean chooseDiscard() {
        // Scans the 34 pool entries in order and discards the first acceptable one. Returns false,
        // discarding nothing, when none qualifies.
        nextTile:
        for (int i = 0; i < 34; i++) {
            int tile = discardPool[i];
            // Skips the 8388608 entries, tiles isTileAvailable rejects, and any tile whose danger
            // score is above zero.
            if (tile != 8388608 && isTileAvailable(tile) && dangerScore(discardPool[i]) <= 0) {
                if (strategy == 2) {
                    int candidate = discardPool[i];
                    // Under strategy 2 a tile is kept only if its 0xf0 bits equal targetSuit or it
                    // has any 0xf00 bit set.
                    if ((candidate & 0xf0) != targetSuit && (candidate & 0xf00) == 0) {
                        continue;
                    }
                }
                // When checkTurn is true the candidate is rejected, and the inner loop steps i
                // over every following equal entry so the labeled continue resumes at the first
                // different tile. This only skips duplicates that sit next to each other in
                // discardPool.
                if (checkTurn(turnIndex / 2)) {
                    // 同じ牌が続く間は飛ばす
                    while (true) {
                        int next = i + 1;
                        if (discardPool[i] != discardPool[next]) {
                            continue nextTile;
                        }
                        i = next;
                    }
                }
                discardIndex(i);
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

    private boolean hasMatchingTriple() {
        // Fewer than three groups can never match. Only the four combinations taken from groups 0
        // to 3 are tried, so groups past index 3 are never compared.
        if (countGroups() < 3) {
            return false;
        }
        if (matchesGroups(0, 1, 2)) {
            return true;
        }
        if (matchesGroups(0, 1, 3)) {
            return true;
        }
        if (matchesGroups(0, 2, 3)) {
            return true;
        }
        if (matchesGroups(1, 2, 3)) {
            return true;
        }
        return false;
    }

    private void drawMenuButtons() {
        if (!dialogOpen) {
            addMenuItem(7, 4, 72, 46, 34, false, "");
            addMenuItem(8, 52, 72, 46, 34, false, "");
        }
        // && binds tighter than ||, so minorDrawLimit alone adds these four buttons whatever
        // dialogOpen is. If dialogOpen is false as well, items 7 and 8 are added twice, at y 72
        // and y 44.
        if (dialogOpen && handCursorEnabled && (flags & 4) == 0 ||  minorDrawLimit) {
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
        addMenuItem(5, 146, areaX + 244, -1, -1, false, "");
        addMenuItem(6, 192, areaX + 244, -1, -1, false, "");
        addMenuItem(7, 4, areaX + 244, -1, -1, false, "");
        addMenuItem(8, 38, areaX + 244, -1, -1, false, "");
        addMenuItem(9, 72, areaX + 244, -1, -1, false, "");
        addMenuItem(10, 106, areaX + 244, -1, -1, false, "");
        addMenuItem(4, 170, areaX + 296, -1, -1, true, "");
        addMenuItem(20, 8, areaX + 244, 38, 26, false, getOrientationLabel(gameMode));
        addMenuItem(19, 48, areaX + 244, 38, 26, false, "\u30dc\u30bf\u30f3\n" + ' ' + "\u914d\u7f6e");
        String label = getFlipButtonLabel();
        addMenuItem(16, 88, areaX + 244, 38, 26, false, label);
        addMenuItem(0, 60, areaX + 286, -1, -1, true, "");
        addMenuItem(1, 60, areaX + 326, -1, -1, true, "");
        addMenuItem(2, 14, areaX + 308, -1, -1, true, "");
        addMenuItem(3, 106, areaX + 308, -1, -1, true, "");
    }

    // ミニお知らせを表示する
    private void drawPopup(int x, int y) {
        drawMessageBox();
        // Nothing is drawn while animating, before screenStage 3, or when countTile or dataReady
        // is set. drawMessageBox still runs in every case.
        if (!animating && screenStage >= 3) {
            if (countTile) {
                return;
            }
            if (dataReady) {
                return;
            }
            // The message index is picked once and kept until confirmed is cleared. It is the last
            // decimal digit of cursorY with its sign dropped, then doubled, so it is always even
            // and in 0..18 and menuLabels needs at least 19 entries. Example: cursorY = -47 gives
            // digit -7, so clickX = 14.
            if (!confirmed) {
                confirmed = true;
                int digit = cursorY % 10;
                clickX = (digit <= 0 ? -digit : digit) * 2;
                lastFrameTime = System.currentTimeMillis();
            }
            // The shared drawer's font size is saved and restored, so the 12 set for the popup
            // does not carry into later drawing.
            int savedSize = drawer.getFontSize();
            drawer.setFontSize(12);
            String str = menuLabels[clickX];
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
            popupX = x;
            popupY = y;
            popupWidth = w;
            popupHeight = h;
            drawText("\u30df\u30cb\u304a\u77e5\u3089\u305b", x + 8, y + 6, Color.rgb(255, 255, 0));
            drawText(menuLabels[clickX], x + 12, y + 24, Color.rgb(255, 255, 255));
            drawer.setFontSize(savedSize);
            popupShown = true;
        }
    }

    private void endGame() {
        // state is set before activity.quit() is called, so it already reads -4 during that call.
        state = -4;
        activity.quit();
        gameThread = null;
    }
}
