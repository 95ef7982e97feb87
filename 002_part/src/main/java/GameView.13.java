import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameView extends GameCanvas implements Runnable {

	public static long actionStartTime;

    // text ids of the pause menu items
    static final int[] hintImageIds = {4, 8, 12, 7, 5, 9, 10};

	static final int[] keyCodes = {0x0117, 0x0118, 0x0119, 0x011a,
                                    0x011c, 0x011d, 0x011e, 0x0120,
                                    0x0121, 0x0122, 0x0124, 0x0125,
                                    0x0128, 0x0129, 0x0127, 0x0126,};
	
	
	static final int[] levelScoreThresholds = {
	    0,
	    8000,
	    20000,
	    40000,
	    60000,
	    80000,
	    100000,
	    120000,
	    140000,
	    160000,
	    180000,
	    200000,
	    220000,
	    240000,
	    260000,
	    280000,
	    300000,
	    350000,
	    400000,
	    450000,
	    500000,
	    550000,
	    600000,
	    650000,
	    700000,
	    750000,
	    800000,
	    850000,
	    900000,
	    950000,
	    1000000,
	};
	
	
	static final int[][] tileMap;
	
	
	static final int stageCount;

	
	static final int[][] boostTable;
	
	static boolean paused2;

	
	static Graphics screenGraphics;

	static byte[] keyState;
	
	static boolean paused;
	static long elapsedMillis;
	static int gameState;

	static boolean cheatActive;
	static boolean initialized2;
	static boolean needsRedraw2;
    static boolean pendingRedraw;
    static int[] menuCursor;
	static boolean menuChanged;
	static boolean[] changed;
    static byte[] configBytes;
    static int gameMode;
	static int[] hudValues;
	static boolean musicOn2;
	static boolean cheatActive2;
    static int[] statCounters;
	static String playerName;
	static String appVersion;
    static int score;
    static int lives;
	static int bonusCount;
	static int lapCount;
	static boolean gameOver;
	static int autoLevel;
    static int[] baseStats;
    static int[] categoryCosts;
	static byte[][][] carFrameData;
	static int[][][] animFrames;
    static boolean metricUnits;
	static boolean musicOn;
	static int level;
	static int bestTime;
    static int totalScore;
    static int cameraY;
    static int cameraZ;
	static boolean levelUp;
    static boolean canAdvance;
	static int bonusPoints;

    static Sprite sprites[];
	static Sprite uiSprites[];
	static Vehicle player;
	static boolean engineMuted;
	static Vehicle boostVehicle;
	static int actionState;

	static int startOffset;

	static boolean bonusArmed;
	static final int[] levelThresholds;

    static final int[] gearSteps;

    static final int[][] gearShiftRpm;

    static final int[][] gearShiftPrice;

    static final int[][] bonusTableA;

    static final int[][] bonusTableB;

    static final int[][] costs;

    static byte[][] unlockFlags;
    static byte[] carOwned;
    static byte[] carData;
    static byte[][] carStats2;
    static int[][] eventQueue;
    static int bestScore2;
    static int pointsEarned;
    static int barPixels;
    static int barOffset;
    static int[][] rankScores;
    public static int keyCodeLast;
	public static int pointerX;
	public static int pointerY;
	static int dragStartX;
	static int dragStartY;
	static boolean colorTextOn;
	static boolean colorTextOff;

	private static void updatePauseMenu() throws Exception {
	    System.out.println("Game_Pause");
	    
		if (cheatActive) {
			if ((initialized2 || needsRedraw2) || pendingRedraw) {
				// Any pending screen change puts the cursor back on the first item.
				menuCursor[1] = menuCursor[0] = 0;
			}
			changed[0] = true;
		}
		
		// full redraw of the menu
		if (cheatActive) {
			if ((initialized2 || needsRedraw2)) {
				drawScene();
				drawScreen();
			}
			
			setClip(0, 0, 240, 320);
			uiSprites[0].palette = 1;
			int startY = drawDialogBox(7, 0, 2, 1);
			
			startY += 18;
			uiSprites[3].palette = 0;
            drawTextById(3, 3, 120, startY, Graphics.VCENTER|Graphics.HCENTER);
			startY += 17;

            for (int i = 0; i < 7;
			) {
				drawMenuItem(startY, i);
				startY += 17;
				++i;
			}
			
			cheatActive = false;
			changed[0] = false;
		} else if (changed[0]) {
			screenGraphics.setColor(0);
			// Clears the cursor column to the left of the item text.
			screenGraphics.fillRect(0, 82, 70, 156);
			
			if (changed[1]) {
				// Items are drawn vertically centred at 117 + n * 17, so each 17 pixel band starts
				// 8 pixels above that: 109.
				screenGraphics.fillRect(90, 109 + menuCursor[0]*17, 150, 17);
			}
			
			int ty = 82 + 35;
            drawMenuItem(ty + menuCursor[0] * 17, menuCursor[0]); // selected menu item
			if (menuCursor[0] != menuCursor[1]) {
                drawMenuItem(ty + menuCursor[1] * 17, menuCursor[1]); // previously selected menu item
			}
			changed[0] = false;
		}
		
        if (menuCursor[0] == 2) // sound option
            changed[0] = toggleOption(0);
        else if (menuCursor[0] == 3) // units option
            changed[0] = toggleOption(1);
		menuChanged = menuCursor[0] != 0;
		// Remembered so that the next frame can redraw the item the cursor left.
		menuCursor[1] = menuCursor[0];

        if (handleMenuInput(0, hintImageIds.length, 11, 12, true))
		switch(menuCursor[0])
		{
		case 0:
			menuChanged = true;
			setScreen(42);
			break;
		case 1:
			setScreen(44);
			break;
        case 2: // sound on / off
            changed[1] = true;
            break;
        case 3: // metric / imperial
			changed[1] = true;
			break;
        case 4:
			setScreen(46);
			break;
        case 5:
			setScreen(44); 
			break;
        case 6:
	        setScreen(44);
	        break;
        }

		if (keyState[19] < 0) {
			setScreen(42);
		}
	}
	
	private static void drawMenuItem(int y, int item) {
	    System.out.println("drawIGMenuItem");
		// The selected item reloads string pack /5 and sprite slot 33 on every draw. A load
		// failure is only printed and drawing continues.
		if (menuCursor[0] == item) {
			sprites[47].paintFrame(
					screenGraphics, 0, 25, y - 3, 0);
	            try{
	              Strings.loadPack("/5"); 
	              loadSpriteSlot(33, true);
	             
	            }catch(Exception ex){
	              System.out.println("while loading........"+ex);
	            }
			sprites[33].paintFrame(screenGraphics, 42, 70, y - 3 - 3, 0);
			uiSprites[0].palette = 1;
		} else {
			sprites[33].paintFrame(screenGraphics, 42, 70, y - 3 - 3, 0);
			uiSprites[0].palette = 0;
		}

		int value = -1;
        if (item == 2) // sound option
            value = (musicOn ? 14 : 13);
        else if (item == 3) // metric / imperial option
            value = (metricUnits ? 25 : 26);
		if (value == -1) {
            drawTextById(hintImageIds[item], 0, 90, y, Graphics.VCENTER | Graphics.LEFT);
		} else {
            drawText(Strings.get(hintImageIds[item]) + Strings.get(value), 0, 90, y, Graphics.VCENTER | Graphics.LEFT);
		}
	}
	
	
	private static void applyVolume() throws Exception {
		Strings.setVolume(0 , musicOn ? 100 : 0);
	    
	}


	
	private static void resetEngine() {
        boostVehicle.attached = true;
        // Shifted by 10, that is times 1024: an offset of 3 becomes 3072.
        boostVehicle.attachTo(player, startOffset << 10);
        boostVehicle.state = 2;
        boostVehicle.track = player.track;

        engineMuted = false;
	}

	/**
	 * Returns the first i where score <= levelScoreThresholds[i + 1]. For example, 8000 gives 0,
	 * 8001 gives 1, and anything above 1000000 gives 30.
	 */
	private static int findLevelIndex(int score) {
		int i;
		for (i = 0; i < levelScoreThresholds.length - 1; ++i) {
			if (score <= levelScoreThresholds[i + 1]) {
				break;
			}
		}
		return i;
	}
	
	/**
	 * Copies a w by h block out of the image, then re-spaces its rows from a stride of w to a
	 * stride of p, starting at offset pixelCount. For example, with p 10, w 8, h 3 and pixelCount
	 * 5, the rows end up at 5, 15 and 25. pixels must hold at least pixelCount + (h - 1) * p + w
	 * entries.
	 */
	static void scrollImageRows(Image image, int[] pixels, int pixelCount, int p, int startX, int startY, int w, int h) {
	    image.getRGB(pixels, 0, w, startX, startY, w, h);
	    int p2 = (p - w);
	    // This is the offset the last row gets one step past the end, so each pass of the loop
	    // only has to subtract p2.
	    pixelCount += p2 * h;
	    // A total shift of zero means every row already sits where it belongs.
	    if (pixelCount == 0) {
	        return;
	    }
	    
	    // move the rows from the back so that nothing is overwritten before it is copied
	    for (int y = h - 1; y >= 0; --y) {
	        pixelCount -= p2;
	        
	        int sourceIndex = y * w;
	        for (int x = 0; x < w; ++x) {
	            pixels[sourceIndex + pixelCount + x] = pixels[sourceIndex + x];
	            pixels[sourceIndex +           x] = 0;
	        }
	    }
	}

	private static void resetProgress() {
        for (int i = 0; i < carOwned.length; i++) {
            // boostTable needs at least as many rows as carOwned.
            carOwned[i] = (byte) boostTable[i][6];
        }

        for (int i = 0; i < carData.length; i++) {
            carData[i] = 0;
        }

        for (int i = 0; i < unlockFlags.length; i++) {
            for (int j = 0; j < unlockFlags[i].length; j++) {
                unlockFlags[i][j] = 0;
            }
        }

        for (int i = 0; i < carStats2.length; i++) {
            for (int j = 0; j < carStats2[i].length; j++) {
                carStats2[i][j] = (i == 0 || i == 1 || j == 0) ? (byte) 2 : (byte) 0;
            }
        }

        // Leaves the first item of the first row available after a reset.
        unlockFlags[0][0] = 1;
	}

	/**
	 * Turns every 0 into 1 but keeps other values such as 2. carOwned[0] and column 0 of carStats2
	 * are left alone.
	 */
	private static void fillDefaults() {
        for (int i = 1; i < carOwned.length; i++) {
            if (carOwned[i] == 0) carOwned[i] = 1;
        }

        for (int i = 0; i < carData.length; i++) {
            if (carData[i] == 0) carData[i] = 1;
        }

        for (int i = 0; i < unlockFlags.length; i++) {
            for (int j = 0; j < unlockFlags[i].length; j++) {
                if (unlockFlags[i][j] == 0) unlockFlags[i][j] = 1;
            }
        }

        for (int i = 0; i < carStats2.length; i++) {
            for (int j = 1; j < carStats2[i].length; j++) {
                if (carStats2[i][j] == 0) carStats2[i][j] = 1;
            }
        }
	}

	private static void unlockRewards() {
        for (int i = 0; i < carData.length; i++) {
            // Each reward unlocks once, when the level reaches its required value, and adds 2 to
            // bestTime.
            if (carData[i] == 0 && level >= RewardData.entries[i][3]) {
                carData[i] = 1;
                recordEvent(4, i);
                bestTime += 2;
			}
		}
	}

	private static void unlockItems() {
        for (int i = 0; i < unlockFlags.length; i++) {
			for (int j = 0; j < unlockFlags[i].length; j++) {
                if (bestScore2 >= costs[i][j] && unlockFlags[i][j] == 0) {
                    unlockFlags[i][j] = 1;
					// Packs the row into the high 16 bits and the frame value into the low bits.
					// Column 0 also reports the row itself.
					recordEvent(1, (i << 16) + animFrames[i][j][0]);
					if (j == 0) {
						recordEvent(0, i);
					}
				}
			}
		}
	}

	private static void unlockStages() {
        // Summed as a long because the int fields are only promoted here.
        long total = totalScore + cameraY;
        // Rows 0 and 1 and column 0 are skipped; resetProgress presets them to 2.
        for (int i = 2; i < carStats2.length; i++) {
            for (int j = 1; j < carStats2[i].length; j++) {
                if (total >= carFrameData[i][j][0] * 10000 && carStats2[i][j] == 0) {
                    carStats2[i][j] = 1;
					// Packs the row into the high 16 bits and the column into the low bits.
					recordEvent(3, (i << 16) + j);
                    bestTime++;
				}
			}
		}
	}

	private static void addProgress() {
		int currentScore = bestScore2;
		pointsEarned = 0;
        // Nothing is earned once the cap is reached, so the cap bonus below is granted only once.
        if (currentScore < levelThresholds[29]) {
			if (gameMode == 5) {
				if (actionState == 0) {
					pointsEarned = bonusTableA[configBytes[1]][0];
				}

			} else if (gameMode == 4) {
                if (bonusArmed) {
					pointsEarned = bonusTableB[configBytes[1]][0];
				}
            } else if (actionState < 3) {
				pointsEarned = gearShiftRpm[gameMode][actionState];
			}

			// Integer division: 250 becomes 300, but anything under 5 gains nothing.
			if (configBytes[4] == 2) {  // 20% extra
                pointsEarned += (pointsEarned / 5);
			}
			bestScore2 += pointsEarned;
            if (bestScore2 >= levelThresholds[29]) {
                bestTime++;
                bestScore2 = levelThresholds[29];
			}
			unlockItems();
		}
	}

	private static void updateLevel() {
	    int prevLevel = level;
        level = levelForScore(bestScore2);
	    canAdvance = level > prevLevel;

        // Level 30 has no band of its own, so it reuses the last band. Because bestScore2 is
        // capped at levelThresholds[29], the bar then shows a full 240.
        int idx = level < 30 ? level : 29;
        int barValue;
        // The bar is 240 pixels wide. Two equal neighbouring thresholds would divide by zero. The
        // product stays in int range only while a band is under about 8.9 million points.
        barOffset = barValue = 240 * (bestScore2 - levelThresholds[idx - 1]) / (levelThresholds[idx] - levelThresholds[idx - 1]);
        if (level != 30) {
            for (int i = 0; i < gearSteps.length; i++) {
                // cameraZ becomes the first gear step above the level. It is left unchanged if no
                // step is above it.
                if (level < gearSteps[i]) {
                    cameraZ = i;
                    break;
                }
            }
        } else {
            cameraZ = gearSteps.length;
        }
		unlockRewards();
	}

	/**
	 * Returns 1..30, with levelThresholds[result - 1] <= score < levelThresholds[result] below the
	 * cap. This keeps idx - 1 at zero or more for callers.
	 */
	private static int levelForScore(int score) {
		int result = 30; // default at max level
        for (int i = 1; i < 30; i++) {
            if (score < levelThresholds[i]) {
                result = i;
				break;
			}
		}
		return result;
	}

	/**
	 * Moves the bar 4 pixels per call and returns true once it reaches the score's position.
	 * maxPixels is taken before any level change in this call.
	 */
	private static boolean stepProgressBar() {
        int idx = level < 30 ? level : 29;
        int maxPixels = 240 * (bestScore2 - levelThresholds[idx - 1]) / (levelThresholds[idx] - levelThresholds[idx - 1]);

        barOffset += 4;
        // Converts the bar back into points. For example, with an 8000 point band, barOffset 120
        // gives 4000.
        barPixels = barOffset * (levelThresholds[idx] - levelThresholds[idx - 1]) / 240;

        if (barOffset >= 240) {
            if (level < 30) {
                level++;
                levelUp = true;
				// At level 30 the bar stays full instead of restarting.
				if (level < 30) {
					barOffset = 0;
				}
                canAdvance = true;
			}
		}

        if (barOffset >= maxPixels) {
            barOffset = maxPixels;
            barPixels = bestScore2 - levelThresholds[idx - 1];
            return true;
		}
		return false;
	}

	private static void updateScore() {
		if (gameMode == 5) {
			if (actionState == 0) {
				rankScores[0][1] = bonusTableA[configBytes[1]][1];
			}
		} else if (gameMode == 4) {
            if (bonusArmed) {
				rankScores[0][1] = bonusTableB[configBytes[1]][1];
			}
		} else if (actionState < 3) {
			// If no branch applies, rankScores[0][1] keeps its previous value.
			rankScores[0][1] = gearShiftPrice[gameMode][actionState];
		}

		bonusPoints += rankScores[0][1];
		// Adds the whole running bonusPoints, not only this call's amount.
		totalScore += bonusPoints;

		unlockStages();
	}

	/**
	 * values[0] moves toward values[1] and is clamped there. Returns true once it arrives.
	 */
	private static boolean advanceValue(int[] values, int delta) {
		if (delta <= 0) {
            values[0] = values[1]; // jump straight to the target
			return true;
		}

        values[0] += delta;
        if (values[0] >= values[1]) {
            values[0] = values[1];
			return true;
		}
		return false;
	}

    /**
     * Five event types with 10 slots each, allocated on first use. -1 marks a free slot, so -1 can
     * never be stored as data.
     */
    private static void recordEvent(int eventType, int eventData) {
        if (eventQueue == null) {
            eventQueue = new int[5][];
		}

        if (eventQueue[eventType] == null) {
            eventQueue[eventType] = new int[10];
            for (int i = 0; i < eventQueue[eventType].length; i++) {
                eventQueue[eventType][i] = -1;
            }
		}

        // store in the first free slot; events beyond the capacity are dropped
        for (int i = 0; i < eventQueue[eventType].length; i++) {
            if (eventQueue[eventType][i] == -1) {
                eventQueue[eventType][i] = eventData;
				return;
			}
		}
	}

	protected final void pointerPressed(int x, int y){
	    DeviceInfo.onPointerPressed(x, y);
            pointerX = x;
            pointerY = y;
	     dragStartX = x;
	     dragStartY = y;
	     colorTextOn = true;
	     colorTextOff = false;
	  }

	protected final void pointerReleased(int x, int y){
	    actionStartTime = System.currentTimeMillis();
		DeviceInfo.onPointerReleased(x, y);
            pointerX = x;
            pointerY = y;
	     // In state 47 the release position is dropped so that it does not count as a tap.
	     if(gameState == 47){
	     pointerX = -1;
	     pointerY = -1;
         }
	     // Releases whatever key the press was mapped to. -256 marks that none is held.
	     keyReleased(keyCodeLast);
	     keyCodeLast = -256;
	     colorTextOn = false;
	     colorTextOff = true;
	  }

	protected final void pointerDragged(int x, int y){
	    DeviceInfo.onPointerDragged(x, y);
            pointerX = x;
            pointerY = y;
	     if(gameState == 47){
	     pointerX = x;
	     pointerY = y;
	     dragStartX = x;
	     dragStartY = y;
	  		}
	  }

	private void handlePointerButtons(int leftSoftX, int rightSoftX, int softY) {
        if (inRect(leftSoftX - 35, softY - 12, 35, 32)) {
			clearPointer();
			keyPressed(-3);
			keyReleased(-3);
        } else if (inRect(rightSoftX, softY - 12, 35, 32)) {
			keyPressed(-4);
			keyReleased(-4);
		}
	}
	private void handleSoftKeys() {
		// left soft key area
		if(colorTextOff && inRect(0, 300, 60, 20))
		{
			if(gameState!=14 && gameState!=16 && gameState!=43 && gameState!=18 && gameState!=21 && gameState!=45 && gameState!=44 && gameState!=34
                    && gameState != 22)
			{
				keyPressed(-6);
				keyReleased(-6);
			}

		} 
		// right soft key area
		else if(colorTextOff && inRect(180, 300, 60, 20))
		{
			keyPressed(-7);
			keyReleased(-7);
		} 

		
		}
	private static void clearPointer() {
		pointerX = -1;
		pointerY = -1;
	}

	private static boolean inRect(int x, int y, int w, int h) {
        // Edges are inclusive, so a rect of width 60 matches 61 columns.
        return !(x > pointerX || pointerX > (x + w) || y > pointerY || pointerY > (y + h));
    }
}
