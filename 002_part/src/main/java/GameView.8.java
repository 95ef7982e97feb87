import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameView extends GameCanvas implements Runnable {

	final static int[] keyCodes = {
		279, 280, 281, 282, 284, 285, 286, 288, 289, 290, 292, 293, 296, 297,
		295, 294
	};

	final static int[][] tileMap;

	final static int[][] animFrames2;

	final static int[][] boostTable;

	final static int[][] gearTable;

	final static int[] bonusTable;

	static boolean paused2;
	static int frameCounter3;
	static Graphics screenGraphics;
	static long lastTick;
	static byte[] keyState;
	static int frameCounter;
	static int gameState;
	static int screenMode;
	static int keyIndexB;
	static int lastAction;
	static byte subState;
	static boolean cheatActive;
	static boolean needsRedraw;
	static boolean initialized2;
	static boolean needsRedraw2;
	static boolean redrawFlag;
	static int frameDelta;
	static Graphics altGraphics;
	static Image backgroundImage;
	static Graphics fontGraphics;
	static Sprite mainSprite;
	static Sprite currentScreen;
	static byte[] carColorData;
	static int[] menuCursor;
	static boolean isScrolling;
	static boolean menuChanged;
	static boolean[] changed;
	static int[] menuStack;
	static int coins;

	static int cash;
	static byte[] configBytes;
	static int gameMode;
	static boolean musicOn2;
	static boolean cheatActive2;
	static int[] statCounters;
	static byte[][] tileData;
	static int[] baseValues;
	static int[][] colorOptions;
	static short[][] carStats;
	static int textIndex;
	static boolean metricUnits;
	static boolean musicOn;
	static int level;
	static int[] itemCounts;
	static byte[][] badgeIds;
	static int totalScore;
	static int boostMeter;
	static int bonusPoints;
	static int cameraTarget;
	static int accelRate;
	static int alertTimer;
	static int alertDeadline;
	static long idleTime;
	static int animX;
	static int animXTarget;
	static int animY;
	static int animYTarget;
	static int animPhase;
	static int animScale;
	static int animMode;
	static int animSpeed;
	static int bannerTimer;
	static boolean autoScroll;
	static Sprite[] sprites;
	static int loadingProgress;
	static int lastItem;
	static int hoverIndex;
	static int effectQueueHead;
	static int[] colOffsets;
	static int comboTotal;
	static int clipX;

	static int clipY;
	static Sprite[] uiSprites;
	static int ammo;
	static int levelIndex;
	static boolean canSkip;
	static byte[] caption;
	static Sprite helpScreen;
	static int bannerSpeed;
	static int bannerTimer2;
	static int autoTimer;
	static int headingAngle;
	static int comboCount;
	static int comboTimer;
	static int crashCount;
	static int cameraX;
	static int cameraTarget2;
	static int horizonOffset;
	static int mapOriginX;
	static int mapOriginY;
	static int cameraBlend;
	static int horizonY;
	static int iconSize;
	static int iconColumns;
	static int iconRows;
	static int bottomImageOffset;
	static int iconY;
	static int bottomImageY;
	static int cameraDrawZ;

	static int mapHeight;
	static int animCount;
	static boolean engineSoundOn;
	static int skidMarkLength;
	static Vehicle player;
	static Vehicle enemy;
	static boolean engineMuted;
	static int countdownValue;
	static Vehicle bullet;
	static Vehicle boss;
	static Vehicle boostVehicle;
	static Vehicle bossActor;
	static Vehicle[] actorArray;
	static int actionState;
	static int eventCounter;
	static int bestScore;
	static int lastScore;
	static String currentLabel;
	static int infoTimer;
	static long bestTime2;
	static int holdTimerA;
	static int holdTimerB;
	static int bounceTimer;
	static boolean compactLayout;
	static int startOffset;
	static boolean bonusArmed;
	static int animFrame;
	static boolean hudVisible;
	static int[] curveTable;
	static int laneX;
	final static int[] levelThresholds;
	static byte[] carOwned;
	static byte[] carData;
	static int[][] eventQueue;
	static int bestScore2;

	static int barOffset;
	static boolean isAnimating;

	private static void resetLevel() throws Exception {
		laneX = curveTable[0];
		if (laneX >= 140) {
			Strings.randomInt(0, 100);
		}
		initEffects();
		bannerSpeed = 128;
		bannerTimer2 = 1220;
		cameraDrawZ = 0;
		musicOn2 = false;
		cheatActive2 = false;
		for (int i = 0; i < 2; i++) {
			actorArray[i].active = false;
		}
		// In modes 2 and 3 these actors keep whatever active state they had.
		if (gameMode != 2 && gameMode != 3) {
			enemy.active = false;
		}
		if (gameMode != 2 && gameMode != 3) {
			boostVehicle.active = false;
		}
		if (gameMode != 2 && gameMode != 3) {
			bullet.active = false;
		}
		boss.active = false;
		if (gameMode != 2 && gameMode != 3) {
			bossActor.active = false;
		}
		player.setTrackPosition(0, mapHeight - 1, 1023, 0);
		player.speed = 0;
		player.lateralSpeed = 0;
		player.active = true;
		Vehicle.raceTime = 0;
		Vehicle.targetIndex = -1;
		headingAngle = 0;
		comboCount = 0;
		comboTimer = player.segment;
		crashCount = player.segmentOffset - 640;
		cameraX = player.lateralPos;
		cameraTarget2 = 0;
		mapOriginX = 0;
		mapOriginY = 0;
		// step back one track segment when the offset falls before its start
		if (crashCount < 0) {
			crashCount += 1024;
			comboTimer--;
			// Segment 0 wraps to the last segment, mapHeight - 1, so the track is handled as a
			// loop.
			if (comboTimer < 0) {
				comboTimer += mapHeight;
			}
		}
		iconSize = 0;
		bottomImageOffset = 0;
		horizonY = 190;
		boostMeter = 0;
		// 4096 is 1.0 in 12-bit fixed point
		Vehicle.speedScale = 4096;
		Vehicle.gripScale = 4096;
		int gearSpeed = carStats[configBytes[0]][3];
		// The shift binds after the multiply, so this adds gearSpeed * baseValues[4] / 4096. For
		// example, 200 with 2048 gives 300.
		gearSpeed += gearSpeed * baseValues[4] >> 12;
		// This gives accelRate as the base stat over the boosted one in 12-bit fixed point; 200
		// over 300 gives 2730. The stat must be nonzero and baseValues[4] above -4096, or the
		// divisor reaches zero and the division throws.
		accelRate = carStats[configBytes[0]][3] * 4096 / gearSpeed;
		cameraTarget = 1024;
		bonusPoints = 0;
		holdTimerA = 0;
		holdTimerB = 0;
		bounceTimer = 0;
		compactLayout = false;
		cameraX = player.lateralPos;
		ammo = 0;
		alertDeadline = -1;
		alertTimer = 0;
		engineMuted = engineSoundOn;
		countdownValue = 16384;
		animCount = 7;
		for (int i = 0; i < 7; i++) {
			if (i < 3) {
				// The first three meters get 30 * skidMarkLength / 128, the rest 20 *
				// skidMarkLength / 128. With skidMarkLength 128 that is 30 and 20. Both slots
				// start equal.
				Vehicle.meters[i][1] = 30 * skidMarkLength >> 7;
			} else {
				Vehicle.meters[i][1] = 20 * skidMarkLength >> 7;
			}
			Vehicle.meters[i][0] = Vehicle.meters[i][1];
		}
		if (gameMode != 2 && gameMode != 3) {
			Vehicle.resetOpponents();
		}
		// Mode 5 gives 1, mode 3 gives 0, mode 2 gives 3 and every other mode gives animCount.
		// That is why animCount must already be set to 7 above.
		actionState = gameMode == 5 ? 1 : gameMode == 3 ? 0
			      : gameMode == 2 ? 3 : animCount;
		fillRandomTable();
		idleTime = 0L;
		for (int i = 0; i < statCounters.length; i++) {
			statCounters[i] = 0;
		}
		player.lap = 0;
		Vehicle.racePosition = 1;
		if (gameMode == 5)
			startOffset = 20;
		else if (gameMode == 4) {
			bonusPoints = 30000;
			// statCounters was zeroed above, so this leaves entry 13 at exactly 30000.
			statCounters[13] += 30000;
			cameraTarget = 4096;
		} else if (gameMode == 3) {
			// This runs after the generic lap = 0 and position reset above, so these modes
			// override them.
			player.setTrackPosition(0, mapHeight - 1, -7168, 0);
			player.speedLimit = 68266;
			bestTime2 = 0L;
			player.lap = -1;
		} else if (gameMode == 2) {
			player.setTrackPosition(0, mapHeight - 1, -7168, 0);
			player.speedLimit = 68266;
			bestScore = 0;
			lastScore = 0;
			currentLabel = "";
			infoTimer = 0;
			player.lap = -1;
		}
		eventCounter = 0;
		autoScroll = false;
		bannerTimer = 0;
		loadingProgress = 0;
		hoverIndex = -1;
		lastItem = -1;
		effectQueueHead = 0;
		for (int i = 0; i < 1; i++) {
			colOffsets[i] = 0;
		}
		comboTotal = 0;
		clipX = 0;
		clipY = 0;
		iconRows = iconColumns;
		bottomImageY = iconY;
		iconSize = 0;
		bottomImageOffset = 0;
		Vehicle.resetTrackObjects();
		levelIndex = 0;
		canSkip = false;
		animX = 0;
		// The targets copy cameraTarget after the mode branch, so mode 4 starts them at 4096 and
		// other modes at 1024.
		animXTarget = cameraTarget;
		animYTarget = cameraTarget;
		animY = cameraTarget;
		animPhase = 0;
		animScale = 4096;
		animMode = actionState;
		animSpeed = 1024;
		autoTimer = 0;
		Vehicle.resetParticles();
		resetShake();
		animFrame = 0;
		cameraBlend = 0;
		horizonOffset = 0;
		Vehicle.hitCount = 0;
		Vehicle.shakeTime = 0;
		bonusArmed = false;
		hudVisible = false;
		// The queue is dropped entirely, so whatever uses it next has to allocate a new one.
		if (eventQueue != null) {
			for (int i = 0; i < eventQueue.length; i++) {
				eventQueue[i] = null;
			}
			eventQueue = null;
		}
	}

	private static void initMenuArrays() {
		menuCursor = new int[10];
		changed = new boolean[10];
		menuStack = new int[10];
		isScrolling = true;
		itemCounts = new int[5];
	}

	/**
	 * The stack depth goes to 0 and menuId becomes the current actionTable row. Cursors and change
	 * flags are reset for all 10 menus.
	 */
	private static void openMenu(int menuId) {
		for (int i = 0; i < 10; i++) {
			menuCursor[i] = 0;
			changed[i] = false;
		}
		coins = 0;
		cash = menuId;
		isScrolling = true;
	}

	private static void selectMenuItem(int item) {
		System.out.println("Menu_setSelection::" + item);
		int target;
		// Column 0 of an actionTable row holds its screen, and item N reads column N + 3. A -1
		// there means go back.
		if ((target = actionTable[cash][item + 3]) == -1) {
			goBackMenu();
		} else {
			int screen = actionTable[target][0];
			// menuStack holds 10 entries, so nesting deeper than 10 menus throws.
			menuStack[coins] = cash;
			setScreen(screen);
			cash = target;
			coins++;
		}
	}

	private static void goBackMenu() {
		// At the root menu this does nothing.
		if (coins > 0) {
			coins--;
			cash = menuStack[coins];
			isScrolling = true;
			setScreen(actionTable[cash][0]);
		}
	}

	/**
	 * Returns true only on a confirm key, which is checked first, so no movement is applied in
	 * that frame. A negative keyState entry means pressed. Both up pairs decrement and both down
	 * pairs increment. Without wrap the cursor stops at 0 and count - 1. count must be at least 1.
	 */
	private static boolean handleMenuInput(int menu, int count, int prevKey,
					       int nextKey, boolean wrap) {
		if (isScrolling && (keyState[15] < 0 || keyState[18] < 0
				    || keyState[6] < 0)) {
			if (menuChanged) {
				// Sound failures are ignored, so confirming still succeeds without audio.
				try {
					if (!Strings.isSoundPlaying(0)) {
						Strings.playSound(7, 0, 1);
					}
				} catch (Exception exception) {
					/* empty */
				}
			}
			return true;
		}
		if ((prevKey == 11 || prevKey == 3)
		    && (keyState[11] < 0 || keyState[3] < 0)) {
			if (menuCursor[menu] == 0) {
				if (wrap) {
					menuCursor[menu] = count - 1;
				}
			} else {
				menuCursor[menu]--;
			}
			changed[menu] = true;
		}
		if ((prevKey == 13 || prevKey == 5)
		    && (keyState[13] < 0 || keyState[5] < 0)) {
			if (menuCursor[menu] == 0) {
				if (wrap) {
					menuCursor[menu] = count - 1;
				}
			} else {
				menuCursor[menu]--;
			}
			changed[menu] = true;
		}
		if ((nextKey == 12 || nextKey == 9)
		    && (keyState[12] < 0 || keyState[9] < 0)) {
			if (menuCursor[menu] == count - 1) {
				if (wrap) {
					menuCursor[menu] = 0;
				}
			} else {
				menuCursor[menu]++;
			}
			changed[menu] = true;
		}
		if ((nextKey == 14 || nextKey == 7)
		    && (keyState[14] < 0 || keyState[7] < 0)) {
			if (menuCursor[menu] == count - 1) {
				if (wrap) {
					menuCursor[menu] = 0;
				}
			} else {
				menuCursor[menu]++;
			}
			changed[menu] = true;
		}
		return false;
	}

	private static void drawIntroScreen() {
		screenGraphics.setColor(0);
		fillClippedRect(0, 0, 240, 320);
		mainSprite.palette = 1;
		mainSprite.paintFrame(screenGraphics, 0, 120, 120, 0);
		drawCopyright(false);
	}

	private static void drawSpinner() {
		int frameCount = currentScreen.getFrameCount(0);
		int frame;
		// Frames past the sprite's count fall back to 0. With 10 frames the spinner plays 0 to 9,
		// then holds frame 0 for 50 ticks of every 60.
		if ((frame = animFrame % 60) >= frameCount) {
			frame = 0;
		}
		currentScreen.paintAnimFrame(screenGraphics, 0, frame, 120, 0, 0);
	}

	private static void drawCopyright(boolean highlighted) {
		Sprite sprite;
		if (highlighted) {
			sprite = uiSprites[1];
			sprite.palette = 1;
		} else {
			sprite = uiSprites[1];
			sprite.palette = 0;
		}
		drawText("\u00a9 2008 EXAMPLE GAMES", 1, 120, 294, 17);
	}

	/**
	 * The first argument is ignored.
	 */
	private static void setTextIndex(int i, int index) {
		textIndex = index;
	}

	private static void setTextIndexAlt(int i, int index) {
		textIndex = index;
	}

	/**
	 * Music changes take effect through applyVolume and are not saved. The units toggle is written
	 * out straight away.
	 */
	private static boolean toggleOption(int option) throws Exception {
		boolean handled = false;
		if (option == 0) {
			if (keyState[15] < 0 || keyState[18] < 0 || keyState[6] < 0) {
				musicOn = !musicOn;
				applyVolume();
				handled = true;
			}
		} else if (option == 1
			   && (keyState[15] < 0 || keyState[18] < 0
			       || keyState[6] < 0)) {
			metricUnits = !metricUnits;
			handled = true;
			saveRecord();
		}
		return handled;
	}

	/**
	 * This must be paired with restoreGraphics. A second swap before restoring would overwrite the
	 * saved screen context.
	 */
	private static void swapGraphicsIn() {
		fontGraphics = screenGraphics;
		screenGraphics = altGraphics;
	}

	private static void restoreGraphics() {
		screenGraphics = fontGraphics;
		fontGraphics = null;
	}

	private static void drawBackground() {
		screenGraphics.drawImage(backgroundImage, 0, 0, 0);
	}

	/**
	 * Images are built only when the palette's first frame is missing. A true result means a build
	 * took place.
	 */
	private static boolean ensureSpriteLoaded(int i, int palette) {
		boolean loaded = false;
		Sprite sprite;
		if ((sprite = sprites[boostTable[i][2]]).images == null
		    || sprite.images[palette] == null || sprite.images[palette][0] == null) {
			sprite.buildImages(palette, 0, 0, -1);
			loaded = true;
		}
		return loaded;
	}

	/**
	 * Only frame 0 of each palette is dropped; the palette arrays themselves are kept.
	 */
	private static void releaseSprite(int i) {
		Sprite sprite;
		if ((sprite = sprites[boostTable[i][2]]).images == null) {
			return;
		}
		for (int palette = 0; palette <= colorOptions[i].length; palette++) {
			if (sprite.images[palette] != null) {
				sprite.images[palette][0] = null;
			}
		}
	}

	private static boolean updateMenuPage(int menu) {
		// cheatActive forces a full redraw and resets the cursor to the first option.
		if (changed[menu] || cheatActive) {
			if (cheatActive) {
				menuCursor[menu] = 0;
			}
			cheatActive = false;
			changed[menu] = false;
			swapGraphicsIn();
			setClip(0, 0, 240, 320);
			drawIntroScreen();
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 77, 240, 120);
			String message = wrapText(
				Strings.getString(gameState == 34 ? 237 : 5), 3, 220);
			uiSprites[3].palette = 0;
			measureText(message, 3, 120, 87, 17);
			showMessageIds(2, 1, 0);
			restoreGraphics();
			setClip(0, 0, 240, 320);
			changed[menu] = false;
		}
		drawBackground();
		for (int option = 0; option < 2; option++) {
			if (menuCursor[menu] == option) {
				uiSprites[0].palette = 1;
			} else {
				uiSprites[0].palette = 0;
			}
			try {
				Strings.openResource("/5");
				loadSpriteSlot(33, true);
			} catch (Exception exception) {
				System.out.println("while loading........"
						   + exception);
			}
			// Rows are 20 px apart starting at y = 142, matching the selector position below.
			sprites[33].paintFrame(screenGraphics, 42, 80, 142 + 20 * option - 6, 0);
			drawTextById(option == 1 ? 14 : 13, 0, 120,
				     142 + 20 * option, 6);
		}
		drawSpinner();
		drawSelector(true, 45, 142 + menuCursor[menu] * 20 - 3, true);
		// The back key closes the page with the cursor reset to 0.
		if (keyState[19] < 0) {
			menuCursor[menu] = 0;
			return true;
		}
		return handleMenuInput(menu, 2, 11, 12, true);
	}

	private static void loadPreview() throws Exception {
		int spriteIndex;
		// A negative item selects sprite 31. drawPreview instead falls back to item 1 when no
		// preview has been loaded.
		if (configBytes[4] >= 0) {
			spriteIndex = GameData.itemTable[configBytes[4]][1];
		} else {
			spriteIndex = 31;
		}
		if (sprites != null && sprites[spriteIndex] != null) {
			helpScreen = sprites[spriteIndex];
		} else {
			helpScreen = loadSprite(spriteIndex, false, 0, -1);
			helpScreen.buildImages(0, 0, -1, -1);
		}
	}

	private static void drawPreview() {
		setClip(0, 0, 240, 320);
		screenGraphics.setColor(14607345);
		fillClippedRect(0, 0, 240, 320);
		Sprite sprite;
		if (helpScreen != null) {
			helpScreen.palette = 0;
			sprite = helpScreen;
		} else {
			int itemIndex;
			if (configBytes[4] < 0) {
				itemIndex = 1;
			} else {
				itemIndex = configBytes[4];
			}
			int spriteIndex = GameData.itemTable[itemIndex][1];
			sprites[spriteIndex].palette = 0;
			sprite = sprites[spriteIndex];
		}
		sprite.paintFrame(screenGraphics, 0, 0, 270, 0);
		uiSprites[0].palette = 0;
		if (caption != null) {
			measureUtf8Text(caption, 0, 120, 140, 3);
		}
		drawProgressBar(120, 50);
		uiSprites[2].palette = 1;
	}

	private static void drawProgressBar(int x, int y) {
		// A 180 px bar is centred on x, with a 1 px outline around a 2 px fill.
		x -= 90;
		y--;
		screenGraphics.setColor(0);
		screenGraphics.drawRect(x - 1, y - 1, 181, 3);
		screenGraphics.setColor(4737096);
		fillClippedRect(x, y, 180, 2);
		uiSprites[0].palette = 0;
		drawUtf8Text(carColorData, 0, 120, y - 1 - 2, 33);
	}

	private static void drawFillBar(int x, int y, int value,
					int max) {
		x -= 90;
		y--;
		if (value > 0) {
			screenGraphics.setColor(16747057);
			// The fill is value / max of 180 px; 30 of 60 gives 90. max must be nonzero.
			fillClippedRect(x, y, value * 180 / max, 2);
		}
	}

	private static void loadCaption() {
		caption = null;
		uiSprites[1].palette = 1;
		caption = wrapText(Strings.getStringBytes(Strings.randomInt(259, 266)), 2, 170);
	}

	private static void showHelp() {
		metricUnits = true;
	}

	private static void drawInfoPanel(Graphics graphics, String title,
					  int iconFrame, int backgroundFrame, int bottomY,
					  String leftLabel, String rightLabel,
					  boolean showPitch, boolean showLevelBar)
	    throws Exception {
		if (backgroundFrame >= 0) {
			sprites[33].paintFrame(screenGraphics, backgroundFrame, 120, 320, 2);
			sprites[33].paintFrame(screenGraphics, backgroundFrame, 120, 0, 0);
		}
		screenGraphics.setColor(0);
		screenGraphics.fillRect(0, 34, 240, bottomY - 34);
		screenGraphics.setColor(1585208);
		screenGraphics.fillTriangle(0, 34, 0, bottomY, 240, bottomY);
		sprites[33].paintFrame(screenGraphics, 3, 120, bottomY, 0);
		sprites[33].paintFrame(screenGraphics, 1, 120, 0, 0);
		uiSprites[2].palette = 0;
		drawText(title, 2, 140, 18, 3);
		if (iconFrame >= 0) {
			sprites[33].paintFrame(screenGraphics, iconFrame, 17, 21, 0);
		}
		if (showPitch) {
			System.out.println("MENU_ITEM_FRAME_PITCH_ON ******** 3");
			sprites[33].paintFrame(screenGraphics, 0, 25, bottomY - 3, 0);
		}
		if (showLevelBar) {
			sprites[33].paintFrame(screenGraphics, 2, 120, 304, 0);
			// The level is capped at 29, and it must be at least 1 because levelSlot - 1 is used
			// as an index.
			int levelSlot = level < 30 ? level : 29;
			int progressWidth;
			// The fraction of the way from the previous threshold to the next is scaled to 240 px.
			// Thresholds 1000 and 2000 with a score of 1500 give 120.
			progressWidth = (240
				 * (bestScore2 - levelThresholds[levelSlot - 1])
				 / (levelThresholds[levelSlot]
				    - levelThresholds[levelSlot - 1]));
			screenGraphics.setColor(7639706);
			screenGraphics.fillRect(0, 280, 240, 5);
			screenGraphics.setColor(0);
			screenGraphics.fillRect(1, 281, 238, 3);
			screenGraphics.setColor(6610664);
			screenGraphics.fillRect(1, 281, barOffset - 2, 3);
			if (barOffset < progressWidth && isAnimating) {
				int frameCount = sprites[33].getFrameCount(0);
				sprites[33].paintAnimFrame(screenGraphics, 0, animFrame % frameCount,
					      barOffset, 281, 0);
			}
			// Tick marks fall at 40, 80, 120, 160 and 200 px.
			for (int mark = 1; mark < 6; mark++) {
				graphics.setColor(7639706);
				graphics.fillRect(mark * 40, 281, 1, 3);
			}
			uiSprites[2].palette = 1;
			drawText(formatMoney(totalScore), 2, 10, 289, 20);
			uiSprites[1].palette = 0;
			drawText(Strings.getString(187), 1, 155, 290, 20);
			drawText(String.valueOf(level), 2, 230, 289, 24);
		}
		graphics.setColor(16777215);
		graphics.fillRect(0, 304, 240, 16);
		showTextPair(leftLabel, rightLabel);
	}

	// Returns 0 while the dialog stays open.
	private static int drawDialog(String text, int type, int top,
				      int width, int height) {
		screenGraphics.setColor(16777215);
		// Subtraction binds before the shift, so this centres the box on the 240 px width. A width
		// of 200 gives x = 20.
		screenGraphics.fillRect(240 - width >> 1, top, width, height);
		screenGraphics.setColor(0);
		screenGraphics.fillRect((240 - width >> 1) + 1, top + 1, width - 2,
					height - 2);
		uiSprites[1].palette = 1;
		measureText(text, 1, 120, top + 10, 17);
		int cursorY;
		int textY = cursorY = top + height - 26;
		int firstRowY = 0;
		int secondRowY = 0;
		uiSprites[1].palette = 1;
		if (type == 0) {
			textY += 0;
			cursorY += 0;
			firstRowY = textY - 2;
			drawTextById(14, 1, 120, textY, 17);
			textY += 12;
			secondRowY = textY - 2;
			drawTextById(13, 1, 120, textY, 17);
			// frameCounter3 is 1 or 2 and picks the row: 1 stays on the first row, 2 moves down 12
			// px.
			cursorY += (frameCounter3 - 1) * 12;
		} else if (type == 1) {
			textY += 0;
			cursorY += 0;
			firstRowY = textY - 2;
			secondRowY = textY - 2;
			drawTextById(0, 1, 120, textY, 17);
		}
		sprites[47].paintFrame(screenGraphics, 7, 55, cursorY, 0);
		// Back, or a tap on the second row, closes with 2. Confirm, or a tap on the first row,
		// closes with the current row, except type 1, which always yields 2.
		if (keyState[19] >= 0 && !inRect(100, secondRowY, 40, 12)) {
			if (keyState[15] >= 0 && keyState[18] >= 0 && keyState[6] >= 0
			    && !inRect(100, firstRowY, 40, 12)) {
				if ((type == 0
				     && (keyState[11] < 0 || keyState[3] < 0))
				    || keyState[12] < 0 || keyState[9] < 0) {
					// 3 - x swaps between 1 and 2.
					frameCounter3 = 3 - frameCounter3;
				}
				return 0;
			}
			paused2 = false;
			if (type == 1) {
				return 2;
			}
			return frameCounter3;
		}
		paused2 = false;
		return 2;
	}

	private static void showMessageIds(int leftId, int rightId, int palette) {
		try {
			// A negative id leaves that side blank. A failed string lookup draws nothing at all.
			showTextPairAt(leftId < 0 ? null : Strings.getString(leftId),
				       rightId < 0 ? null : Strings.getString(rightId), palette);
		} catch (Exception exception) {
			/* empty */
		}
	}

	private static void showTextPair(String left, String right) {
		showTextPairAt(left, right, 0);
	}

	private static void showTextPairAt(String left, String right,
					   int palette) {
		uiSprites[0].palette = palette;
		if (left != null) {
			sprites[47].paintFrame(screenGraphics, 4, 240, 320, 0);
			drawText(left, 0, 222, 317, 40);
		}
		// The right label appears only in the listed game states; the left label appears whenever
		// it is non-null.
		if (right != null && (gameState == 25 || gameState == 27
		    || gameState == 31 || gameState == 29 || gameState == 35
		    || gameState == 36 || gameState == 37)) {
			sprites[47].paintFrame(screenGraphics, 5, 0, 320, 0);
			drawText(right, 0, 18, 317, 36);
		}
	}

	private static void drawSelector(boolean primary, int x, int y,
					 boolean blink) {
		int frame = primary ? 0 : 2;
		if (blink) {
			// The frame alternates every 4 ticks: frames 0 and 1 for the primary selector, 2 and 3
			// otherwise.
			frame = frameCounter % 8 < 4 ? 2 : 3;
			if (primary) {
				frame = frameCounter % 8 < 4 ? 0 : 1;
			}
		}
		sprites[47].paintFrame(screenGraphics, frame, x, y, 0);
	}

	private static void countItems() {
		for (int i = 0; i < itemCounts.length; i++) {
			itemCounts[i] = 0;
		}
		for (int row = 0; row < badgeIds.length; row++) {
			for (int col = 0; col < badgeIds[row].length;
			     col++) {
				// Badge values other than 0, 1 and 2 are not counted.
				if (badgeIds[row][col] == 0) {
					itemCounts[0]++;
				} else if (badgeIds[row][col] == 1) {
					itemCounts[1]++;
				} else if (badgeIds[row][col] == 2) {
					itemCounts[2]++;
				}
			}
		}
		for (int i = 0; i < carOwned.length; i++) {
			// Only cars whose entry is 2 count as owned here.
			if (carOwned[i] == 2) {
				itemCounts[3]++;
			}
		}
		for (int i = 0; i < carData.length; i++) {
			if (carData[i] != 0) {
				itemCounts[4]++;
			}
		}
	}
}
