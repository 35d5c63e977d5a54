package jp.ralrerel.majan17;
import android.graphics.Color;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.util.Random;

/**
 * メインゲームビュー
 */
class MahjongView extends SurfaceView implements SurfaceHolder.Callback, Runnable
{
  // ----------------------------------------------------------------
  // フィールド
  // ----------------------------------------------------------------
  public static Painter drawer;
  private boolean altLayout;
  private int discardCount;
  private int currentPhase;
  private int aggression;
  private int roundsLeft;
  private boolean hasTile;
  private int boardTop;
  private int phase;
  private Sprite backBuffer;
  private int bannedSuit;
  private int maxRounds;
  private Sprite buttonSprite;
  private int handCount;
  private int hintCount;
  private int cursorOffset;
  private boolean busy;
  private Sprite buttonB;
  private Sprite buttonA;
  private int activeSeat;
  private Random random;
  private Sprite buttonC;
  private boolean canWin;
  private Sprite buttonD;
  private boolean dialogOpen2;
  private Sprite buttonE;
  private Painter renderer;
  private boolean doraShown;
  public int flags;
  private int aggression2;
  private int bottom;
  private int freeSlots;
  private int discardIndex;
  private int dealPos;
  private int colorCount;
  private boolean hasKan;
  private int dealerSeat3;
  private int right;
  private float scale2;
  private boolean canRon;
  private int lastDiscard2;
  private boolean dialogOpen;
  private int stateValue;
  private int aiLevel;
  private boolean hasDora;
  private boolean canPon;
  private boolean canChi;
  private Sprite buttonF;
  private String message;
  private int dialogTop;
  private boolean animDone;
  private int pageCount;
  private int dialogButtons;
  private int andOrigX;
  private boolean confirming2;
  private boolean chankanFlag;
  private boolean isSwapped;
  private int andOrigY;
  private boolean isSoundOn;
  private int andOrigX2;
  private String statusText;
  private boolean needsRedraw;
  private boolean autoQuit;
  private boolean connected;
  private int menuCursor;
  private boolean blink;
  private int discardIndex2;
  private boolean hasLimit;
  private boolean hasMeld;
  private boolean chiFlag;
  private int scrollOffset;
  private boolean claimInHand;
  private int ponCount;
  private boolean cpuWinFlag;
  private boolean chinitsu;
  private boolean animating3;
  private boolean animating4;
  private int nextDrawIndex;
  private int frameCount;
  private boolean confirmPending2;
  private boolean paused;
  private boolean menuOpen;
  private int selectedIndex;
  private boolean initialized;
  private int drawCount;
  private long startTime;
  private int bannerY2;
  private boolean hasNet;
  private int logCount;                   // 設定するボタンの個数
  private int currentTile;
  private int fieldX;
  private int pendingDraw;
  private boolean hintVisible;
  private Sprite buttonX;
  private int claimTileX;
  private int waitCount;
  private int claimTileY;
  private int claimSeat;
  private int[] counters = new int[4];
  private int[] counts2 = new int[6];
  private int state = -10341;
  private int[] scoreBuf = new int[3];
  private int[][] tileGrid;
  private int[][] cellCounts;
  private int[][] buttonTiles;
  private int[] discardHand;
  private int[] dorTiles;
  private int[] delayTable;
  private int[] handTiles2;
  private int[] handArray;
  private int[] discardTiles;
  private int[] bankPoints;
  private int[] bankPoints2;
  private boolean[] seatLocked;
  private boolean[] seatActive;
  private int timerCount;
  private boolean[] slotUsed;
  private boolean[] slotLit;
  private int[] slotValues;
  private int[] countArray;
  private int lineCount;
  private StringBuffer dialogText;
  private int[] faceMap;
  private int[] heightRange;
  private int[] handTiles3;
  private int[] buttonXs;
  private int[] buttonYs;
  private int[] buttonWidths;
  private int[] buttonHeights;
  private int[] logTimes;
  private int[] buttonLabelHeights;
  private String[] logTexts;
  private String[] logTimes2;
  private long[] configTimes;
  private int[] configHours;
  private int[] wallTiles;
  private int[] scores;
  private int[] totals;
  private TouchTracker touchTracker;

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
      if (lastDiscard2 != -1)
      {
        seatActive[lastDiscard2] = true;
      }// if
      tryStartGame();
      drawTable();
      flushPendingRedraw();
      waitForInput();
      tryStartGame();
      drawTextLine("もう一度" + getModeName() + "を行います。");
      flushPendingRedraw();
      waitForInput();
      resetRound();
      initRound();
    }// else
  }

  private void startNewGame()
  {
    setStatusTexts("", "");
    // 乱数を新しい種で作り直す
    long seed = random.nextLong();
    // The new generator is seeded from the old one, so a fixed starting seed still yields a
    // repeatable sequence.
    random = new Random(seed);
    for (int i = 0; i < 2; i++)
    {
      bankPoints[i] = 25000;
      seatActive[i] = true;
    }// for
    for (int i = 0; i < 5; i++)
    {
      totals[i] = 0;
    }// for
    initPlayers();
    roundsLeft = maxRounds;
    dealPos = 0;
    initRound();
  }

  /** はい/いいえボタンを文字幅に合わせて設定する */
  private void addYesNoButton(int x, int y, int choice)
  {
    // type:0=はい, 1=いいえ
    String label = (choice == 0) ? "はい" : "いいえ";
    buttonXs[logCount] = x - 4;
    buttonYs[logCount] = y - 4;
    logTexts[logCount] = label;
    logTimes2[logCount] = null;
    // The hit area is padded 4 px on each side beyond the label; logCount must stay below the
    // arrays' length.
    buttonWidths[logCount] = drawer.stringWidth(label) + 8 + scaleSize(8);
    buttonLabelHeights[logCount] = drawer.lineHeight();
    buttonHeights[logCount] = buttonLabelHeights[logCount] + 4 + scaleSize(4);
    logTimes[logCount] = choice;
    // 選択中のボタンを強調表示
    if ((canWin && choice == 0) || (!canWin && choice == 1))
    {
      drawSprite(x - 5, y - 5, buttonWidths[logCount] + 1, buttonHeights[logCount] + 1, Color.rgb(255, 255, 0));
      drawSprite(x - 6, y - 6, buttonWidths[logCount] + 3, buttonHeights[logCount] + 3, Color.rgb(255, 255, 0));
    }// if
    logCount++;
    // The choice is lit only when the touch point hits this button's own index.
    setChoiceLit(choice, findAltHitIndex(faceMap[0], heightRange[0], false) == choice);
  }

  void  drawTextCentered( String ar, int b, int d, int e )
  {
    int arWidth = maxTextWidth( ar );
    // Centering assumes a 240-pixel-wide screen.
    drawOutlinedText2( ar, ( 240 - arWidth ) / 2, b, d, e );
  }// j()

  void  drawDoraTiles( int b, int d )
  {
    int i, h;
    for ( h = b, i = 0; i < 17; i++ )
    {
      drawTile( dorTiles[ i ], h, d, 2, 0 );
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

  private int getPanelY(int seat)
  {
    return dealerSeat3==seat?778:1035;
  }

  private boolean isRankingValid(int i)
  {
    // && binds tighter than ||, so a negative configTimes counts as valid on its own; otherwise
    // the expiry must be in the future and within configHours hours.
    return configTimes[i]-System.currentTimeMillis()>=0 && configTimes[i]-System.currentTimeMillis()<configHours[i]*3600000L && System.currentTimeMillis()!=0 || configTimes[i]<0;
  }

  private void handleKeyPress(int key)
  {
    switch(key){
      case 1:
        if(canWin) {
          seatActive[0]=false;
          // Records which seat was deactivated so a later retry can set seatActive back for it.
          lastDiscard2=0;
          tryStartGame();
          drawTextLine("大勝負に出ました！");
          consumePendingAt(1500);
        }
        break;
      case 7:
        break;
      case 4:
      case 5:
        // Keys 4 and 5 toggle the highlighted choice (true = はい) and return without moving to
        // state 102, unlike keys 1 and 7.
        canWin^=true;
        return;
      default:
        busy=false;
        return;
    }
    state=102;
  }

  /**
   * 局を初期化して配牌する
   */
  private void initRound()
  {
    clearSlot(0);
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
        buttonTiles[ a ][ b ] = 8*1024*1024;
      }// for b
    }// for a

    for (int j = 0; j < 34; j++)
    {
      discardTiles[j] = 0;
    }// for
    for ( int a = 0; a < 6; a++ )
    {
      discardHand[ a ] = 8*1024*1024;
    }// for a

    for (int i = 0; i < 17; i++ )
    {
      dorTiles[ i ] = 8*1024*1024;
      delayTable[ i ] = 8*1024*1024;
    }// for

    for (int i = 0; i < 14; i++ )
    {
      handTiles2[ i ] = 8*1024*1024;
      handArray[ i ] = 8*1024*1024;
    }// for

    for (int i = 0; i < 34; i++)
    {
      CPU_TILES[ i ] = drawRandomTile();
      OPP_TILES[ i ] = drawRandomTile();
    }// for

    pendingDraw = 2;
    discardHand[0] = drawRandomTile();
    discardHand[1] = drawRandomTile();
    colorCount = 34;

    // -1 means no seat was set aside; onRetryChoice only reactivates a seat when this holds a real
    // index.
    lastDiscard2 = -1;
    // 牌を4枚ずつ並べながら描画する
    for (int a = 0, i = 0; a < 3; a++ )
    {
      for (int b = 0; b < 12; b++, i++ )
      {
        if ( i < 34 )
        {
          tileGrid[ a ][ b ] = CPU_TILES[ i ];
          buttonTiles[ a ][ b ] = OPP_TILES[ i ];
        }// if
        // The hand is redrawn every 4 placed tiles (i = 3, 7, 11 …), so dealing plays out four at
        // a time; the call after the loop draws the final partial group.
        if ((i+1)%4==0){
          tryStartGame(); drawHandSetup(); consumePendingAt(120);
        }
      }// for j
    }// for i
    tryStartGame(); drawHandSetup(); consumePendingAt(120);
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
          tileGrid[ a ][ b ] = cellCounts[ a ][ b ] = CPU_TILES[ i ];
          buttonTiles[ a ][ b ] = OPP_TILES[ i ];
        }// if
        else
        {
          cellCounts[ a ][ b ] = tileGrid[ a ][ b ] = 8*1024*1024;
          buttonTiles[ a ][ b ] = 8*1024*1024;
        }// else
      }// for b
    }// for a
    sleepAndRefresh(300);
    tryStartGame(); drawHandSetup(); consumePendingAt(300);

    currentPhase = 0;

    // The dealer alternates with the parity of dealPos; when seat 1 deals, the opponent takes its
    // turn before the player is prompted.
    dealerSeat3 = ( dealPos % 2 );
    claimTileX = 0;
    claimTileY = 0;
    claimSeat = 0;

    altLayout = false;
    cpuWinFlag = false;

    freeSlots = 0;

    discardIndex = 0;

    handCount = 0;
    hintCount = 0;
    seatLocked[ 0 ] = false;
    seatLocked[ 1 ] = false;

    if(dealerSeat3==1){
      startOpponentTurn();
      tryStartGame(); drawHandSetup(); consumePendingAt(500);
    }

    tryStartGame(); drawTextLine("手を考えてください");flushPendingRedraw();
    waitTurns(1000);
    state = 102;
    clearSlot(0); resetSlot(0); startTurn();
  }

  private void addBoxedYesNoButton(int x,int y,int w,int h,int val)
  {
    // type:0=はい, 1=いいえ
    String label = (val == 0) ? "はい" : "いいえ";
    // 入力範囲の設定
    buttonXs[logCount] = x + 2;
    buttonYs[logCount] = y + 2;
    logTexts[logCount] = label;
    logTimes2[logCount] = null;
    buttonWidths[logCount] = w - 4;
    buttonLabelHeights[logCount] = drawer.lineHeight();
    buttonHeights[logCount] = h - 4;
    logTimes[logCount] = val;
    // 選択中のボタンを強調表示
    if((canWin && val == 0) || (!canWin && val == 1))
    {
      drawSprite(x + 1, y + 1, buttonWidths[logCount] + 1, buttonHeights[logCount] + 1, Color.rgb(255, 255, 0));
      drawSprite(x, y, buttonWidths[logCount] + 3, buttonHeights[logCount] + 3, Color.rgb(255, 255, 0));
    }
    logCount++;
    setChoiceLit(val, (findAltHitIndex(faceMap[0], heightRange[0], false)==val));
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
      drawTile(delayTable[i], drawX, drawY, 3, 0);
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

  private boolean tryCallMeld()
  {
    for(int i=0; i<34; i++){
      if(wallTiles[i]==8*1024*1024) continue;
      // In phase 2 a tile is only considered if its 0xF0 suit bits equal bannedSuit or any 0xF00
      // bit is set.
      if(phase==2 && (wallTiles[i]&0xF0)!=bannedSuit && (wallTiles[i]&0xF00)==0) continue;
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
      if(phase==2 && (wallTiles[i]&0xF0)!=bannedSuit && (wallTiles[i]&0xF00)==0) continue;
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

  private void resetSlot(int i)
  {
    slotUsed[i] = true;
    countArray[i] = slotValues[i];
  }

  private void drawSprite2(int x0,int y0,int tid,int style, int offsetX)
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
      drawTile(handTiles2[i], drawX, drawY, reversed ? 2 : 0, 0);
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

  private boolean isSpecialScreen()
  {
    if(countTriplets2()==2
      && (currentTile == 0x70E
        || currentTile == 0x80F
        || currentTile == 0x900)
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
    String url = USAGE+(type+1)+"&score="+makeCheckCode(i)+"&id="+scoreBuf[type]+"&comment="+toPercentEncoding(userName);

    url += "&ver=3";

    String result=fetchPageText(url);

    if(splitString('|',result)[0].equals("OK")) {
      return true;
    }
    return false;
  }

  private void clearSlot(int ind)
  {
    slotUsed[ind]=false;
  }

  private void drawIcon(int x0,int y0,int tid,int style,int offsetX,int offsetY)
  {
    boolean toBack=hasNet||animDone||confirming2;
    // These states force drawing to the back regardless of the flags.
    if(state==-10398 || state==5 || state==12){
      toBack=true;
    }
    switch(style)
    {
      case 0:
        addLogEntry(x0-20+offsetX,y0+offsetY-7,3,toBack);
        break;
      case 1:
        addLogEntry(x0+offsetX,y0+offsetY-7,4,toBack);
        break;
      // Styles other than 0 and 1 draw nothing.
      default:
        break;
    }
  }

  private void drawGradientBox(int bx,int by,int dw,int dh)
  {
    drawFrame(bx, by, dw, dh, Color.rgb(0, 0, 0));
    int bw1 = dw - 1, bh1 = dh - 1;
    // 下に行くほど暗くなる縦グラデーション
    for(int yb = 0; yb < bh1; yb++)
    {
      // Shade runs from 3200/50 = 64 on the top row to 3200/85 = 37 on the last; dh must be at
      // least 3 so bh1 - 1 is not zero.
      int dyv = 3200 / ((50) + yb * 0x23 / (bh1 - 1));
      drawFrame(bx, by + yb, bw1, 1, Color.rgb(dyv, dyv, dyv));
    }
  }

  private void drawPlayerDiscards(int x0, int y0)
  {
    int drawX = x0, drawY = y0;
    for(int i=0; i<14; i++)
    {
      drawTile(handArray[i], drawX, drawY, 2, 0);
      drawX += 16;
      if(i == 12) drawX += 2;
    }
  }

  /** テキストを右揃えで描画する */
  private void drawTextRightAligned(String text, int rightX, int y)
  {
    int w = renderer.stringWidth(text);
    drawTextAt(text, rightX - w, y);
  }

  private boolean tryKanMeld()
  {
    int Ind = -1, Ind2 = -1;
    for(int i=0; i<34; i++){
      if(wallTiles[i]==8*1024*1024) continue;
      if(phase==2 && (wallTiles[i]&0xF0)!=bannedSuit && (wallTiles[i]&0xF00)==0) continue;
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
    String url = USAGE+"&score="+makeCheckCode(i)+"&id="+scoreBuf[type];
    url += "&ver=3";
    // スコアが-1のときは取得のみ
    if(i==-1) url+="&getonly=on";

    checkUpdate(false);

    String result=fetchPageText(url);

    // The reply must hold at least 9 '|'-separated fields; field 0 is the status, fields 1 to 8
    // are stored below.
    String[] resultArray=splitString('|',result);
    bannerY2=parseLeadingInt(resultArray[1]);
    hintVisible=parseLeadingInt(resultArray[2])==1;
    fieldX=parseLeadingInt(resultArray[3]);
    discardIndex2=parseLeadingInt(resultArray[4]);
    ponCount=parseLeadingInt(resultArray[5]);
    nextDrawIndex=parseLeadingInt(resultArray[6]);
    scoreBuf[type]=parseLeadingInt(resultArray[7]);
    drawCount=parseLeadingInt(resultArray[8]);

    // IDが未発行なら仮のIDを作る
    if(scoreBuf[type]==0) scoreBuf[type]=-randomInt(1073741823);
    return resultArray[0].equals("OK");
  }

  private String replaceText(String text,String original,String replacement){

    int index1=text.indexOf(original);
    if(index1==-1) return text;
    StringBuffer result=new StringBuffer();
    result.append(text.substring(0,index1)+replacement);
    if(original.length()+index1<text.length()) {
      // Replaces every non-overlapping match left to right, e.g. ("a-b-c", "-", "+") gives
      // "a+b+c".
      result.append(replaceText(text.substring(index1+original.length(),text.length()),original,replacement));
    }
    return result.toString();
  }

  private Sprite selectButton(int phase,Sprite sprite){
    // The empty branch returns the given sprite unchanged while the dialog is closed, an animation
    // or confirmation is running, or flag 0x400 is set.
    if(!dialogOpen || animDone || confirming2 || (flags&0x00000400)!=0 ){
    }
    else if(isBackgroundEnabled()){
      switch(phase){
        case 4:
          sprite=buttonA;
          break;
        case 5:
        case 6:
          sprite=buttonB;
          break;
        case 7:
        case 8:
        case 9:
        case 10:
          sprite=buttonE;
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
      drawTile(handArray[i], drawX, drawY, reversed ? 3 : 1, 0);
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
      if(phase==2 && (wallTiles[i]&0xF0)!=bannedSuit && (wallTiles[i]&0xF00)==0) continue;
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
    setAlertPhase(1);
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

}
