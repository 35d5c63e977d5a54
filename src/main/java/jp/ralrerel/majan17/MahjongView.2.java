package jp.ralrerel.majan17;

import android.graphics.Color;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

class MahjongView
  extends SurfaceView
  implements SurfaceHolder.Callback, Runnable
{
  private boolean ready;
  private boolean cursorOnMeldRow;
  private int messageTimer;
  private Sprite andLabel2Image;
  private int handTileCount;
  private Sprite andLabel3Image;
  private Sprite andLabel4Image;
  private int softKeyState;
  private boolean drawing;
  private Sprite andEnterImage;
  private Sprite andYBase1Image;
  private Sprite andYBase2Image;
  private int menuIndex;
  private Sprite andYUpImage;
  private int waitCounter;
  private Sprite andYDownImage;
  private long lastFrameTime;
  private int frameCount;
  private boolean touchActive;
  private int selectedIndex;
  private Sprite andYLeftImage;
  private boolean resumed;
  private boolean paused;
  private int scrollOffset;
  private boolean keyLocked;
  private Sprite andYRightImage;
  private Sprite andYLabel2Image;
  Scene assets;
  private Sprite andYEnterImage;
  private int dialogResult;
  private Sprite reachImage;
  private int messageLength;
  private Sprite andMGamesImage;
  private int repeatDelay;
  private Sprite titleImage;
  private boolean canWin;
  private Sprite andYMiniImage;
  private Sprite boardSprite;
  private Sprite andType21Image;
  private boolean showFinger;
  private Sprite cursorSprite2;
  private Sprite andType22Image;
  private Sprite backgroundImage;
  public int gameMode;
  private Sprite andType23Image;
  private Sprite fingerSprite;
  private Painter renderer;
  private int itemCount;
  private Sprite meldSprite;
  public int flags;
  private Sprite cursorImage;
  public int configSpeed;
  private Sprite buttonUp;
  private Sprite bonusSprite;
  private volatile boolean running;
  private Sprite buttonDown;
  private int touchX;
  private int touchY;
  private int touchState;
  private Sprite cursorBitmap;
  private boolean messageShown;
  private Sprite discardImage;
  private int keyState;
  private int turnCounter;
  private int animFrame;
  private int animStep;
  private boolean altLayout;
  private int blinkCounter;
  private boolean redrawAll;
  private int frameCounter3;
  private int roundIndex;
  private boolean menuOpen;
  private boolean autoPlay;
  private int lastTile;
  private int right;
  private boolean soundOn;
  private int bottom;
  private boolean needsRedraw;
  private boolean gameOver;
  private int cursorOffset;
  private int lastTouchCode;
  private int claimTileY;
  private int claimTileX;
  private int candidateCount;
  private boolean controlsLoaded;
  private boolean controlsVisible;
  private Sprite andBaseImage;
  private boolean initialized;
  private boolean isFuriten;
  private boolean controlsPressed;
  private Sprite andUpImage;
  private int cursorColumn;
  private Sprite andDownImage;
  private int cursorRow;
  private Sprite andLeftImage;
  private int meldCursor;
  private Sprite andRightImage;
  private int[] handTiles3 = new int[4];
  private int[] handTiles;
  private int[] discardTiles;
  private int[] handTiles2;
  private int[] meldTiles;
  private boolean[] tileSelected;
  private int[] candidateTiles;
  private String[] menuLabels;
  private String[] menuHelp;
  private int[] itemValues;
  private boolean[] itemEnabled;
  private int currentItem;
  private boolean[] hitFlags;
  int[] resultValues;
  private int[] itemOrder;
  private int[] handPoints;
  private boolean[] itemHasText;
  private StringBuffer[] itemTexts;
  private String[] logTexts;
  private int[] actionTypes;
  private int[] keyCodes;
  private int[] keyTimes;
  private int pointTotal;
  
  private void drawHandScreen()
  {
    String str;
    // Fewer than 13 tiles shows a message and skips the wait search.
    if (handTileCount >= 13)
    {
      boolean bool = turnCounter >= 32;
      setHandState(false, false, 3, bool, false, false, false, 14, handTiles, getRoundScore(), getPanelY(0), -1);
      // Fills candidateTiles and candidateCount from the first 13 entries of handTiles2.
      findDiscards(handTiles2, 13);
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
  
  private void fillRect(int x1, int y1, int x2, int y2, int color)
  {
    renderer.setColor(color);
    renderer.fillRect(x1, y1, x2, y2);
  }
  
  /**
   * Linear search over the first itemCount entries; returns the first match, or -1.
   */
  private int findTileIndex(int tile)
  {
    int x;

    for(x = 0; x < itemCount; ++x) {
      if (handPoints[x] == tile) {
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
        // Code 266 is the only one whose name depends on state: the drawing flag picks between the
        // two names.
        return drawing ? "海底撈月" : "河底撈魚";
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
      buttonUp = ((ImageResource)loaded).getImage();
      loaded = ImageLoader.loadImage("HaiPut.gif");
      ((ImageResource)loaded).load();
      cursorBitmap = ((ImageResource)loaded).getImage();
      loaded = ImageLoader.loadImage("HaiPutU.gif");
      ((ImageResource)loaded).load();
      discardImage = ((ImageResource)loaded).getImage();
      loaded = ImageLoader.loadImage("HaiTemochi.gif");
      ((ImageResource)loaded).load();
      bonusSprite = ((ImageResource)loaded).getImage();
      loaded = ImageLoader.loadImage("HaiTemochiT.gif");
      ((ImageResource)loaded).load();
      buttonDown = ((ImageResource)loaded).getImage();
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
      boardSprite = ((ImageResource)loaded).getImage();
      loaded = ImageLoader.loadImage("Majans.gif");
      ((ImageResource)loaded).load();
      cursorSprite2 = ((ImageResource)loaded).getImage();
      loaded = ImageLoader.loadImage("Base.gif");
      ((ImageResource)loaded).load();
      backgroundImage = ((ImageResource)loaded).getImage();
      loaded = ImageLoader.loadImage("Finger.gif");
      ((ImageResource)loaded).load();
      fingerSprite = ((ImageResource)loaded).getImage();
      loaded = ImageLoader.loadImage("RightArrow.gif");
      ((ImageResource)loaded).load();
      meldSprite = ((ImageResource)loaded).getImage();
      ImageId imageId = ImageLoader.getImageId("Main.mld");
      // The data is reset before the scene takes it, and the scene is marked active only after
      // setData.
      imageId.reset();
      loaded = Scene.getInstance();
      assets = ((Scene)loaded);
      ((Scene)loaded).setData(imageId);
      loaded = assets;
      ((Scene)loaded).setActive(true);
      playEffect(true);
    }
    catch (Exception e)
    {
    }
    resetSlot(0);
  }
  
  private void handleAction(int index)
  {
    int i = this.actionTypes[index];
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
        this.logTexts[index] = flagStatusText();
        // isNetworkAllowed gets the new state of bit 0x1, after the toggle.
        if ((this.flags & 0x1) != 0) {
          bool = true;
        }
        isNetworkAllowed(bool);
        break;
      case 1: 
        this.flags ^= 0x4;
        this.logTexts[index] = getPositionLabel();
        break;
      case 2: 
        this.configSpeed ^= 0x1;
        this.logTexts[index] = getTerminalSettingLabel();
        break;
      case 3: 
        this.flags ^= 0x1000;
        this.logTexts[index] = getHiddenLabel();
        break;
      case 4: 
        this.running = true;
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
    int frameColor = Color.rgb(0, 32, 0);
    this.drawButtonFrame(dx, y, w, h, frameColor);
    this.drawButtonFrame(dx + 1, y + 1, w - 2, h - 2, Color.rgb(255, 255, 255));
    this.drawButtonFrame(dx + 2, y + 2, w - 4, h - 4, Color.rgb(0, 32, 0));
    int innerW = w - 6;
    int innerH = h - 8;
    // Band height grows by 1 for every 40 rows of inner height. For h = 80: innerH = 72, stepSize
    // = 2, steps = 36.
    int stepSize = innerH / 40 + 1;
    int steps = innerH / stepSize;
    int left = dx + 4;
    int[] colorArray1 = new int[]{0, 0, 0};
    int[] arr3 = new int[]{0, 0, 0};
    int top = y + 3;

    // Filled rows total innerH + 2 (two 1-px caps plus the bands), starting at y + 3; for h = 80
    // that is 74 rows. With h of 8 or less, steps is 0 or negative and nothing is filled.
    for(int step = 0; step < steps; ++step) {
       int i1 = colorArray1[0];
       // Each channel is interpolated from colorArray1 to arr3; multiplying before dividing keeps
       // step 0 at the start color. With both arrays equal, every band gets the same color.
       int r = i1 + (arr3[0] - i1) * step / steps;

       int j1 = colorArray1[1];
       int g = j1 + (arr3[1] - j1) * step / steps;

       int b = colorArray1[2];
       b += (arr3[2] - b) * step / steps;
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

    // One-shot: the meldSprite corner marker goes only on the first frame drawn after needsRedraw
    // is set.
    if (needsRedraw) {
       needsRedraw = false;
       renderer.drawRegion(meldSprite, dx + w - 28, y, 0, 0, 22, 5);
    }

    // The stored left edge is x - 1, not x, because the outline starts one pixel left of the given
    // x.
    this.frameCounter3 = dx;
    this.lastTile = y;
    this.right = w;
    this.bottom = h;
  }
  
  private void drawConfirmScreen()
  {
    setPlayerNames("", "戻る");
    String str;
    if (isFuriten)
    {
      // The X pair is checked first, so when both pairs pass the thresholds (4 and 8000) the first
      // message wins.
      if (claimTileX >= 4 && lastTouchCode >= 8000)
      {
        str = "この手は聴牌していて、\n満貫確定です。";
      }
      else if (claimTileY >= 4 && cursorOffset >= 8000)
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
    drawChoiceMessage("この手で良いですか？\n" + str, canWin);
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
  private int getTripletState() {
      int result = 0;
      // Nothing is reported unless ready is set and more than one slot is open.
      if(!ready) {
         return result;
      } else {
         int tileA = countOpenTiles();
         if(tileA <= 1) {
            return result;
         } else {
            int tileB = handTiles3[0];
            if((tileB & 131072) != 0) {
               int tileC = handTiles3[1];
               if((tileC & 131072) != 0) {
                  if(tileB == tileC) {
                     tileC = handTiles3[2];
                     if((tileC & 131072) != 0) {
                        tileC = handTiles3[3];
                        if((tileC & 131072) != 0 && handTiles3[2] == handTiles3[3]) {
                           return 2;
                        }
                     }

                     // The first pair matched but the other two did not, so exactly one pair.
                     return 1;
                  }
               }
            }

            if((tileB & 131072) != 0) {
               tileA = handTiles3[2];
               if((tileA & 131072) != 0) {
                  if(tileB == tileA) {
                     tileA = handTiles3[1];
                     if((tileA & 131072) != 0) {
                        tileB = handTiles3[3];
                        if((tileB & 131072) != 0 && handTiles3[1] == handTiles3[3]) {
                           return 2;
                        }
                     }

                     return 1;
                  }
               }
            }

            if((tileB & 131072) != 0) {
               tileA = handTiles3[3];
               if((tileA & 131072) != 0) {
                  if(tileB == tileA) {
                     tileA = handTiles3[1];
                     if((tileA & 131072) != 0) {
                        tileB = handTiles3[2];
                        if((tileB & 131072) != 0 && handTiles3[1] == handTiles3[2]) {
                           return 2;
                        }
                     }

                     return 1;
                  }
               }
            }

            // Slot 0 is in no pair from here on, so at most one pair remains.
            tileA = handTiles3[1];
            if((tileA & 131072) != 0) {
               tileB = handTiles3[2];
               if((tileB & 131072) != 0 && tileA == tileB) {
                  return 1;
               }
            }

            if((tileA & 131072) != 0) {
               tileB = handTiles3[3];
               if((tileB & 131072) != 0 && tileA == tileB) {
                  return 1;
               }
            }

            tileA = handTiles3[2];
            if((tileA & 131072) != 0) {
               tileB = handTiles3[3];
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
      int mode = gameMode;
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
    andEnterImage = ((ImageResource)loaded).getImage();
    if (altLayout) {
      int mode = gameMode;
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
    andYMiniImage = ((ImageResource)loaded).getImage();
    controlsLoaded = true;
    controlsVisible = true;
    controlsPressed = false;
  }
  
  // Sets or clears the text of an item; returns whether its shown text changes.
  private boolean updateItemText(int id, String text)
  {
    // A null text or unknown id gives false with no change made. An empty text clears the item and
    // reports a change only if it had text before.
    boolean changed = false;
    if (text == null) {
      return false;
    }
    int index = findTileIndex(id);
    if (index < 0) {
      return false;
    }
    if (!text.equals("")) {
      // The flag and text are written again even when unchanged; only the return value tells
      // whether the display differs.
      if (!itemHasText[index] || !text.equals(itemTexts[index].toString())) {
        changed = true;
      }
      setTileFlag(id, true);
      setItemText(id, text);
    } else {
      changed = itemHasText[index];
      setTileFlag(id, false);
    }
    return changed;
  }
  
  private int scaleByBoardOffset(int value)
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
      drawTextColor("いいえ", 132, textY, Color.rgb(255, 255, 255));
    }
    else
    {
      textY = y + h - 20;
      drawTextColor("はい", 80, textY, Color.rgb(255, 255, 255));
      drawLabel("いいえ", 132, textY, Color.rgb(0, 0, 0), Color.rgb(255, 255, 0));
    }
    resetGame();
    // Button 0 is "はい" and 1 is "いいえ", at the same spots as their labels, added after resetGame().
    addChoiceButton(80, textY, 0);
    addChoiceButton(132, textY, 1);
  }
  
  private void drawHandSelectScreen()
  {
    // The confirm soft key is offered only once the hand holds 13 or more tiles.
    setPlayerNames(handTileCount >= 13 ? "確定" : "", "ﾒﾆｭｰ");
    drawBackground();
    drawTopPanel(24, 108);
    drawBackRows(216, 44);
    drawPlayerTiles(8, 208, false);
    drawOpponentSlots(216, 0, false);
    drawSeatLabel(66);
    if (showFinger)
    {
      if (cursorOnMeldRow)
      {
        // Meld row cursor: x = meldCursor * 16 + 12 at fixed y 222.
        int fingerX = meldCursor * 16 + 8 + 4;
        renderer.drawImage(fingerSprite, fingerX, 222);
      }
      else
      {
        // Grid cursor: column 2, row 1 gives (60, 154).
        int fingerX = cursorColumn * 16 + 24 + 4;
        int fingerY = cursorRow * 32 + 108 + 14;
        renderer.drawImage(fingerSprite, fingerX, fingerY);
      }
    }
  }
}
