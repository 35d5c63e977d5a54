package jp.ralrerel.majan17;

import android.graphics.Color;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.util.Calendar;

class MahjongView extends SurfaceView implements SurfaceHolder.Callback,
		Runnable {

	public static Painter drawer;
	private boolean altLayout;
	private int currentPhase;
	private int aggression;
	private int maxRounds;
	private int boardTop;
	private int phase;
	private Sprite discardButton;
	private boolean canChi;
	private boolean allowSpecial;
	private long lastUpdateMs;
	private int boardX;
	private boolean canPon;
	private boolean needsInit;
	private long lastFrameTime;
	private boolean replayMode;
	private int clickX;
	private Sprite cursorImage;
	private boolean fadeIn;
	private int menuIndex;
	private Sprite andUpImage;
	private int bannerY;
	private Sprite andDownImage;
	private boolean changed;
	private boolean canKan;
	public int gameMode;
	private Painter renderer;
	public int activeGameMode;
	private Sprite andLeftImage;
	private Majan17 activity;
	public int viewMode;
	private int currentItem;
	public int centerX;
	private int bannerX;
	private int colorCount;
	private boolean canRon;
	private boolean inDialog;
	private int dealerSeat3;
	private int hitIndex;
	private boolean hasKan;
	private int lastDiscard2;
	private boolean dialogOpen;
	private boolean doubleRiichi;
	private boolean gameOver3;
	private int deckSize;
	private int lastDiscard;
	private boolean canRon2;
	private boolean canTsumo;
	private boolean confirmPending;
	private String message;
	private int activeSeat;
	private boolean hasPong;
	private boolean hasTile;
	private int andOrigY;
	private boolean modeLocked;
	private boolean modeApplied;
	private int itemY;
	private boolean cpuWinFlag;
	private int cursorOffset;
	private int[] handTiles;
	private int doraIndex;
	private long startTime2;
	private int lastTouchCode;
	private long lastActionTime;
	private boolean dataReady;
	private int secondTouchCode;
	private boolean showRankings;
	private int logCount;
	private int currentTile;
	private boolean isSelected;
	private boolean dirtyDiscard;
	private int candidateCount;
	private boolean dealtAll;
	private boolean gameOver;
	private boolean isLandscape;
	private boolean isDirty;
	private boolean isFuriten;
	private Sprite backBitmap;
	private int claimTileX;
	private boolean soundEnabled;
	private int claimTileY;
	private int claimSeat;
	private boolean isNewRecord;
	private Sprite buttonA;
	private int configSpeed;
	private boolean isNewPlayer;
	private int currentPlayer;
	private int state2;
	private boolean paused;
	private Sprite buttonD;
	private int frameCounter3;
	private int frameCounter4;
	private int selectedIndex2;
	private int opponentSeatIndex;
	private boolean confirmed2;
	private int[] handTiles3 = new int[4];
	private int state = -10341;
	private int[] counts = new int[3];
	private int[][] tileGrid;
	private int[][] cellCounts;
	private int[][] buttonTiles;
	private int[] discardHand;
	private int[] dorTiles;
	private int[] delayTable;
	private int[] handTiles2;
	private int[] handArray;
	private int[] bankPoints;
	private boolean[] bonusEnabled;
	private int[] candidateTiles;
	private int[] logTimes;
	private Thread gameThread;
	private int[] actions;
	private int bestAssist;
	private boolean[] keyPressed;
	private int[] avgDx;
	private StringBuffer logBuffer;
	private StringBuffer debugBuffer;
	private int redrawCounter;
	private boolean[] hitFlags;
	private boolean[] doubleRowFlags;
	private boolean[] isCalled;
	private int[] candidateIds;
	private int[] heightRange;
	private int[] itemXs;
	private int[] itemStates;
	private int[] itemHalves;
	private int[] handPoints;
	private int[] sortedHandTiles;
	private boolean[] changedFlags;
	private int[] buttonXs;
	private int[] buttonYs;
	private int[] buttonWidths;
	private int[] buttonHeights;
	private int[] expectedArray;
	private int[] buttonLabelHeights;
	private String[] logTexts;
	private String[] logExtras;
	private int[] discardPool;
	private int[] drawPool;
	private int[] discardSlots;
	private int[] bonusTable;
	private int[] scoreBuf;
	private int[] bestScoreParts;


	private void drawClock(boolean dead) {
		if(dialogOpen){
			return;
		}
		String sTime;
		Calendar now = Calendar.getInstance();
		int hour=now.get(Calendar.HOUR_OF_DAY);
		int minute=now.get(Calendar.MINUTE);
		// A single-digit hour gets a leading space and minutes get a leading zero, so 9:05 becomes
		// " 9:05" and the width stays fixed.
		sTime=(hour < 10 ? " ":"")+hour+":"+(minute<10?"0":"")+minute;

		synchronized(Lock.lock){
			drawer.beginDraw();
			drawer.drawImage(discardButton,240,0, 0,0, bannerX,14);
			if(dead){
				drawOutlinedText2(hasKan?"*LMW*":sTime,(bannerX-30)/2+240, 1, Color
						.rgb(255, 255, 255), Color.rgb(
						0, 0, 0));
			}
			drawer.endDraw();
		}
		return;
	}


	private void drawButtonWithLabels(String lableLeft, String lableRight, int x, int y, int width, int height,
			int fontSize, boolean grayOut) {
		// This holds the font size, which is restored on exit.
		int savedColor = drawer.getFontSize();
		drawer.setFontSize(fontSize);

		int labelh=maxTextWidth(lableLeft);

		if (grayOut) {
			drawGradientBox(x, y, width, height, true);
		} else {
			drawGradientBox(x, y, width, height, false);
		}

		if(lableRight==null){
			// centered single label
			int tx, ty;
			tx = x + ((width - labelh) / 2);
			ty = y + ((height - fontSize) / 2);
			if(grayOut){
				drawShadowText(lableLeft, tx, ty, Color.rgb(0, 0,
						0));
			}else{
				drawOutlinedText2(lableLeft, tx, ty, Color.rgb(255, 255,
						255), Color.rgb(0, 0, 0));
			}
		}else{
			int labelh2=maxTextWidth(lableRight);
			if(!grayOut){
				drawOutlinedText2(lableLeft, x+8, y +((height - fontSize) / 2), Color.rgb(255, 255,
						255), Color.rgb(0, 0, 0));
				// Two labels are placed 8 px in from the left and right edges and centred
				// vertically.
				drawOutlinedText2(lableRight, x+width-labelh2-8, y +((height - fontSize) / 2), Color.rgb(255, 255,
						255), Color.rgb(0, 0, 0));
			}else{
				drawShadowText(lableLeft, x+8, y +((height - fontSize) / 2), Color.rgb(0, 0,
						0));
				drawShadowText(lableRight, x+width-labelh2-8, y +((height - fontSize) / 2), Color.rgb(0, 0,
						0));
			}
		}

		drawer.setFontSize(savedColor);
	}


	private void searchBestHand() {
		int reversalTimes;
		aggression = 0;
		phase = 0;
		boardTop = -9999999;
		int idx = 0;
		// The 3x12 grid has 36 cells, but only the first 34 are copied.
		for (int r = 0; r < 3; r++) {
			for (int c = 0; c < 12; c++) {
				if (idx < 34) {
					discardPool[idx] = drawPool[idx] = buttonTiles[r][c];
					idx++;
				}
			}
		}

		switch (maxRounds) {
			case 0:
				reversalTimes = 30;
				break;
			case 1:
				reversalTimes = 500;
				break;
			default:
				reversalTimes = 600;
		}

		// Trials run 30, 500 or 600 times depending on maxRounds. phase rises by one every 100
		// trials and is forced to 6 on the last trial. With 600 trials it reaches 5 before that,
		// and with 30 it stays 0 until then.
		do{
			if(reversalTimes==1){
				phase=6;
			}
			// Every trial restarts from the same 34 tiles saved in drawPool. Slots 34 and 35 are
			// refilled with the same high value each time.
			for(int k=0;k<34;k++){
				discardPool[k]=drawPool[k];
			}
			discardPool[34]=0x7FFFFF;
			discardPool[35]=0x7FFFFF;
			planCpuHand();
			// keep the highest-scoring trial hand
			int tempScore=calcScore();
			// boardTop starts at -9999999, so the first trial is kept unless it scores even lower.
			// Ties keep the earlier hand.
			if(boardTop<tempScore){
				boardTop = tempScore;
				for(int k=0;k<14;k++){
					bonusTable[k]=discardSlots[k];
				}
				for(int k=0;k<7;k++){
					bestScoreParts[k]=scoreBuf[k];
				}
			}
			reversalTimes-=1;
			aggression+=1;
			if(100<=aggression){
				aggression=0;
				phase+=1;
			}
		}while(0<reversalTimes);
		cpuWinFlag = isSpecialHand();

		for(int k=0;k<14;k++){
			clearTile(bonusTable[k]);
		}
		for(int k=0;k<14;k++){
			handArray[k]=bonusTable[k];
		}
		shuffleWall(buttonTiles, false);
	}


	private int countSameSuit(int tile) {
		int result = 0;
		for (int j = 0; j < 17; j++) {
			// Only the 0xF0 bits are compared, so tiles match whenever those bits agree.
			if ((dorTiles[j] & 0xF0) == (tile & 0xF0)) {
				result++;
			}
		}
		return result;
	}


	private int widestLineWidth(String text) {
		int start = 0;
		int widest = 0;
		while (true) {
			int end = text.indexOf('\n', start);
			if (end == -1) {
				break;
			}
			int width = renderer.stringWidth(text.substring(start, end));
			if (width >= widest) {
				widest = width;
			}
			start = end + 1;
		}
		// The text after the last newline is measured too. Text without a newline returns its full
		// width.
		int width = renderer.stringWidth(text.substring(start));
		return width >= widest ? width : widest;
	}


	private boolean hasNoMarkedTiles() {
		for (int k = 0; k < 14; k++) {
			if (isMarkedTile(handTiles[k])) {
				return false;
			}
		}
		return true;
	}


	private void updateBlink() {
		int idx = findTileIndex(13);
		if (idx!=-1) {
			if (state != -4) {
				// The minute timer starts on the first call that finds item 13.
				if (lastUpdateMs == 0) {
					lastUpdateMs = System.currentTimeMillis();
				}
				// toggle once a minute
				if (System.currentTimeMillis() - lastUpdateMs >= 60 * 1000) {
					needsInit = !needsInit;
					lastUpdateMs = System.currentTimeMillis();
					setTextAt(13," Moco\nゲーム");
				}
			}

		}

		if (!(state == -4||changed||centerX<3)) {
			if (isSpecialKey(state)) {
				if (!fadeIn) {
					fadeIn = true;
					lastFrameTime = System.currentTimeMillis();
				}
			} else {
				fadeIn = false;
				replayMode = false;
			}
			// A hit on hitFlags[0] cancels any hold that is in progress.
			if (hitFlags[0]) {
				fadeIn = false;
				replayMode = false;
			}
			// held for at least one second
			if (fadeIn && (System.currentTimeMillis() - lastFrameTime >= 1 * 1000)) {
				replayMode = true;
			} else {
				replayMode = false;
			}
			if(Majan17.longPressEnabled){
				activity.setLongPressed(replayMode);
			}

		}
	}

	private void flushDrawRequests() {
		if ((showRankings||isSelected) ) {
			synchronized (Lock.lock) {
				if (drawer.isInDraw()) {
					if (isSelected) {
						redrawTile(6);
					}
					if (showRankings) {
						redrawTile(5);
					}
				} else if(drawer.hasSurface()){
					// only the game thread may draw here; others leave a request
					if(Thread.currentThread().getId()!=gameThread.getId()){
						hasPong=true;
						return;
					}
					// Lock and unlock only when the painter is unbuffered, so a buffered painter
					// is never locked twice.
					if(!drawer.isBuffered()){
						drawer.lockSurface();
					}
					if (isSelected) {
						redrawTile(6);
					}
					if (showRankings) {
						redrawTile(5);
					}
					if(!drawer.isBuffered()){
						drawer.unlockSurface();
					}
				}else{
					drawer.beginDraw();
					if (isSelected) {
						redrawTile(6);
					}
					if (showRankings) {
						redrawTile(5);
					}
					drawer.endDraw();
				}

				// Flags are cleared under the lock only after a redraw has run in one of the three
				// branches.
				showRankings = false;
				isSelected = false;
			}
		}

	}

	private String labelFor(int x, String label) {
		return label;
	}


	private void showDialog(String title) {
		int lines = 0;
		for (int i = 0; i < title.length(); i++) {
			if (title.charAt(i) == '\n')
				lines++;
		}
		int textW = maxTextWidth(title);
		int w = textW + 32;
		// lines counts newlines, not text rows. Two newlines give 2*16+12+56 = 100 px, centred on
		// a 240x240 area.
		int h = lines * 16 + 12 + 56;
		int dx = (240 - w) / 2;
		int dy = (240 - h) / 2;

		drawDialogFrame(dx, dy, w, h);
		drawText(title, dx + 16, dy + 8, Color.rgb(255, 255, 255));


		resetGame();

		int btnY = dy + h - 36;
		// Both buttons sit at fixed x positions whatever the dialog width.
		addButton(40, btnY, 70, 26, 0);
		addButton(130, btnY, 70, 26, 1);
	}

	private void drawPlayerItem(int id, boolean grayOut) {
		int idx = findSlotByValue(id);
		if (idx == -1) {
			Log.i("MyTrace","id = "+id+" idiagEntry = "+logCount);
			return;
		}
		drawButtonWithLabels(logTexts[idx], logExtras[idx], buttonXs[idx], buttonYs[idx], buttonWidths[idx],
				buttonHeights[idx], buttonLabelHeights[idx], grayOut);
	}


	private void runCpuThinking() {
		setPlayerNames("","");
		tryStartGame();
		setupMenuLayout();
		drawTextLine("CPU思考開始します！");
		consumePendingAt(1000);
		tryStartGame();
		setupMenuLayout();
		drawTextLine("思考中…");
		flushPendingRedraw();
		searchBestHand();
		// The big-bet message is shown once. Clearing bonusEnabled[1] and setting lastDiscard2 to
		// 1 make the condition false afterwards.
		if (cpuWinFlag && (bonusEnabled[1] && lastDiscard2 == -1)) {
			tryStartGame();
			setupMenuLayout();
			drawTextLine("CPUは大勝負に出ました！");
			flushPendingRedraw();
			waitIdle();
			bonusEnabled[1] = false;
			lastDiscard2 = 1;
		}
	}

	private int countVisibleInDora(int kIdx) {
		int result = 0;
		for(int j=0;j<17;j++){
			// A tile is counted once for each of the two 17-entry tables it appears in.
			if(dorTiles[j]==kIdx){
				result++;
			}
			if(delayTable[j]==kIdx){
				result++;
			}
		}
		return result;
	}

	private int kanState(){
		int sameCount=countTriplets();
		// Four or more triplets give 1, or 2 when boardX equals currentTile.
		if(4<=sameCount) {
			if(boardX==currentTile){
				return 2;
			}
			return 1;
		}
		return 0;
	}

	private boolean hasAnyYaku(){
		int yakuCount = 0;
		// At most six entries are added, well inside the 14 slots.
		int[] yakuTable = new int[14];
		switch(kanState()){
		case 1:
		case 2:
			yakuTable[yakuCount++]=0x2A00;
			break;
		default:
			break;
		}
		if(countSpecialTiles()>=4){
			yakuTable[yakuCount++]=0x0A06;
		}

		if(countTriplets2()==3){
			yakuTable[yakuCount++]=0x0A07;
		}

		switch(checkNineGates()){
			case 1:
				yakuTable[yakuCount++]=0x2A04;
				break;
			case 2:
				yakuTable[yakuCount++]=0x2B05;
				break;
		}

		if(isSevenPairs()) {
			yakuTable[yakuCount++]=0x2A0D;
		}

		switch(countSpecialCalls()){
			case 2:
				yakuTable[yakuCount++]=0x0B09;
				break;
			case 1:
				yakuTable[yakuCount++]=0x0A08;
				break;
		}

		if(addYakuFlags(yakuTable,yakuCount)>0){
			chooseBestHand(yakuTable);
			return true;
		}
		return false;

	}

	private void updateHighlights() {
		int idx;
		for (int dlgId = -1; dlgId < 31; dlgId++) {
			// Only ids 14 to 20 are handled. changedFlags makes each item redraw once per state
			// change instead of every pass.
			if ((14 <= dlgId && dlgId <= 20)) {
				idx = findTileIndex(dlgId);
				if (idx >= 0) {
					if (
							(state != -10399 && state != 0)
							|| inDialog) {
						if (changedFlags[idx]) {
							changedFlags[idx] = false;
							synchronized (Lock.lock) {
								drawer.beginDraw();
								redrawButton(dlgId, false);
								drawer.endDraw();
							}
						}

					} else {
						if (
								!changedFlags[idx]
								&&
								(!logBuffer.toString().equals("") || !debugBuffer.toString().equals(""))
						) {
							changedFlags[idx] = true;
							synchronized (Lock.lock) {
								drawer.beginDraw();
								redrawButton(dlgId, false);
								drawer.endDraw();
							}
						}
					}
				}
			}
		}

	}

	private void applyGameMode() {
		sleepFor(150L);
		applyMode(gameMode);
		activeGameMode = gameMode;
		if (!modeLocked && !modeApplied) {
			modeApplied = true;
		}
		refreshScreen();
		redrawCounter = 0;
		doubleRiichi = true;
	}

	private int currentHitIndex() {
		if (hitFlags[0]) {
			return hitIndex;
		}
		return -1;
	}

	private void fadeOutScreen() {
		setStatusText(1, "");
		setStatusText(2, "");
		flushDrawRequests();
		// close the screen with black bands that widen each frame
		int band = 0;
		do {
			renderer.beginFrame();
			for (int row = 0; row < 20; row++) {
				fillRect(0, row * 20, 240, band < 20 ? band : 20, Color.rgb(0, 0, 0));
			}
			renderer.endFrame();
			delayFrame(40);
			band += 4;
		} while (band < 38);
	}

	private void waitForHandState() {
		gameOver3 = true;
		// First wait until input is released, then wait until a new input arrives. gameOver3 stays
		// true for the whole wait.
		while (pollInputState() != 0 || isCalled[0]) {
			sleepFor(15);
		}
		while (pollInputState() == 0 && !isCalled[0]) {
			sleepFor(15);
		}
		gameOver3 = false;
	}


	private int defaultRank(int seat) {
		return 1;
	}

	private void drawListBox(String[] items, int total, int startIdx, int param4, int height,
			boolean[] flags) {
		drawFrame(total, startIdx,height,items.length*14+11);
		drawListFlagged(items, total,startIdx,param4, flags);
	}


	private void drawRemainingLabel(int x, int y){
		drawShadowText(kyokuName(), x,y,Color.rgb(223, 255, 143));
	}

	private void saveAndReturn() {
		allowSpecial = true;
		saveData();
		tryStartGame();
		drawTextLine("保存しました！");
		flushPendingRedraw();
		waitIdle();
	}


	// Rates the current trial hand for the CPU; the score parts are kept in scoreBuf.
	private int calcScore(){
		int pairScore;

		setHandState(false, false, 3, false,
					false, false, false, 14, discardHand, getRoundScore(),getPanelY(1),-1);
		findDiscards(discardSlots,13);

		if(4<=lastTouchCode&&8000<=cursorOffset){
			pairScore = cursorOffset+doraIndex;
		}else{
			pairScore = 0;
		}
		int inAi;
		int fuseScore;
		if(maxRounds!=1){
			if(secondTouchCode < 4||doraIndex<8000){
				pairScore -= cursorOffset/2;
			}
			// The divisor never drops below 8000, which rules out division by zero and caps the
			// gain. For example, scoreHand() 4000 with cursorOffset 12000 gives 16000*4000/12000 =
			// 5333, while cursorOffset 6000 is treated as 8000 and gives 8000. 16000*scoreHand()
			// overflows int once scoreHand() passes about 134000.
			fuseScore= 16000*scoreHand()/(cursorOffset>8000?cursorOffset:8000);
			pairScore += fuseScore;

			if(4<=lastTouchCode&&8000<=cursorOffset){
				inAi=0;
				for(int k=0;k<candidateCount;k++){
					inAi+=4-countTileInHand(candidateTiles[k]);
				}
				// Each candidate adds 2000 and each copy still outside the hand adds 500. For
				// example, 2 candidates with inAi 5 add 4000+2500 = 6500. Fewer than 3 outside
				// copies costs 1000 per missing copy.
				pairScore+=candidateCount*2000+inAi*500;
				if(inAi<3){
					int qty=3-inAi;
					pairScore-=(1000*qty);
				}
			}else{
				inAi=0;
			}
		}else{
			inAi=0;
			fuseScore=0;
		}

		scoreBuf[0]=cursorOffset;
		scoreBuf[1]=doraIndex;
		scoreBuf[2]=lastTouchCode;
		scoreBuf[3]=secondTouchCode;
		scoreBuf[4]=candidateCount;
		scoreBuf[5]=inAi;
		scoreBuf[6]=fuseScore;

		return (pairScore);
	}


	private void drawRemaining(int y) {
		fillRect(12, y, 216,36, Color.rgb(0, 0, 0));
		// Any lastDiscard2 other than -1 adds the yellow overlay.
		if(lastDiscard2!=-1){
			drawRepeatedSprites(12, y, 216,36, Color.rgb(255, 255, 0),1);
		}
		drawRemainingLabel(12+8,y+5);

		drawShadowText("残"+padSpaces(colorCount,2)+"牌", 12+8, y+20, Color.rgb(255, 255, 136));

		// When dealerSeat3 is 1, the upper row is East; otherwise the lower row is.
		drawShadowText(dealerSeat3 == 1 ? "東家" : "南家", 64, y+5, Color.rgb(255, 170, 170));

		drawShadowText(dealerSeat3 == 0 ? "東家" : "南家", 64, y+20, Color.rgb(204, 170, 255));

		drawShadowText(padSpaces(bankPoints[1],6)+"点", 94,y+5, Color.rgb(255, 255, 255));

		drawShadowText(padSpaces(bankPoints[0],6)+"点", 94,y+20, Color.rgb(255, 255, 255));

		drawExtraTiles(106,y+5);

	}

	private void resetBoard() {
		for (int r = 0; r < 3; r++) {
			for (int c = 0; c < 12; c++) {
				tileGrid[r][c] = cellCounts[r][c];
			}
		}
		for (int i = 0; i < 14; i++) {
			handTiles2[i] = 0x800000;
		}
		altLayout = false;
		currentPhase = 0;
	}


	private int chiPoints(int tileIdx){
		int selectedhan=0;
		// The low nibble is the rank. Ranks 1-3 look three above, 4-6 look both ways and 7-9 look
		// three below. Any other rank scores 0.
		switch(tileIdx&0x0F){

			case 1:
			case 2:
			case 3:
				if(0<countVisibleInDora(tileIdx+3)){
					break;
				}
				selectedhan=countVisibleTile(tileIdx+3);
				break;
			case 4:
			case 5:
			case 6:
				// For ranks 4-6, the score is skipped only when both sides appear in the tables.
				// One side appearing is not enough.
				if(0<countVisibleInDora(tileIdx-3)
						&&
					0<countVisibleInDora(tileIdx+3)
				){
					break;
				}
				selectedhan=countVisibleTile(tileIdx-3)+countVisibleTile(tileIdx+3);
				break;
			case 7:
			case 8:
			case 9:
				if(0<countVisibleInDora(tileIdx-3)){
					break;
				}
				selectedhan=countVisibleTile(tileIdx-3);
				break;
			default:
		}
		return selectedhan;

	}

	private int countSpecialCalls(){
		int result = 0;

		int j=0;
		int myTileValue;
		for(int k=0;k<4;k++){
			myTileValue = handTiles3[k];
			if((myTileValue&0x0FFF)==0x30A||
					(myTileValue&0x0FFF)==0x40B||
					(myTileValue&0x0FFF)==0x50C||
					(myTileValue&0x0FFF)==0x60D
					){
				j++;
			}
		}
		// Three matching calls give 1 only when the current tile also matches in its low 12 bits.
		if(4<=j){
			result=2;
		}else if(j==3){
			myTileValue = currentTile;
			if((myTileValue&0x0FFF)==0x30A||
					(myTileValue&0x0FFF)==0x40B||
					(myTileValue&0x0FFF)==0x50C||
					(myTileValue&0x0FFF)==0x60D
					){
				result=1;
			}
		}
		return result;
	}

	private void resetMenuIndex() {
		menuIndex = 3;
	}

	private void updateStartTimer() {
		// A startTime2 of 0 means no timer is set. Once it expires, it is cleared so it fires only
		// once.
		if (System.currentTimeMillis() >= startTime2 && startTime2 != 0) {
			startTime2 = 0;
			doubleRiichi = true;
		}
	}

}
