import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

/**
 * A GameCanvas whose game runs as one static state machine. runStateMachine advances the current
 * state by one frame, and many states spread slow work over several frames through subStep.
 */
public final class GameView extends GameCanvas implements Runnable {
    static final int[] MENU_TITLE_IDS = {164, 165, 170, 166, 185, 167, 168, 169};
    /**
     * Order matters: item 0 shows the sound setting, item 1 shows altOption, and item 2 opens
     * state 34.
     */
    static final int[] OPTIONS_ITEM_IDS = {15, 23, 28};
    /**
     * Indexed by menuCursor[0] in the pause dialogs.
     */
    static final int[] PAUSE_TITLE_IDS = {4, 8, 12, 7, 5, 9, 10};
    /**
     * One text per help page. The length sets the page count and the n/16 counter.
     */
    static final int[] HELP_PAGE_IDS = {279, 280, 281, 282, 284, 285, 286, 288, 289, 290, 292, 293, 296, 297, 295, 294};
    static final int[][] MODE_TABLE;
    static final int[][] TRACK_TABLE;
    static final int LEVEL_COUNT;
    static final int[][] CUP_TABLE;
    static final int CUP_COUNT;
    static final int[][] SCORE_TABLE;
    static final int[] SOUND_TABLE;
    static boolean running;
    static int frameRate;
    static Graphics graphics;
    static Image backBuffer;
    static Graphics backGraphics;
    static long startTime;
    static long lastTime;
    /**
     * Entries are tested as negative for a key event in this frame, and as 1 during the countdown.
     */
    static byte[] keys;
    static byte[] keyEvents;
    static byte[] igpKeyMap;
    static boolean keyActivity;
    static long pauseStart;
    static long pauseTime;
    static int tick;
    static int frameMillis;
    static long timeMillis;
    public static boolean paused;
    static int state;
    static int previousState;
    static int nextState;
    static int resumeState;
    static byte subStep;
    static boolean fullRedraw;
    static boolean offscreenValid;
    static boolean resumed;
    static boolean enteredForward;
    static boolean repaintAll;
    /**
     * Frame time at 4096 units per second, divided by 3 during slow motion.
     */
    static int deltaTime;
    static Graphics offscreenGraphics;
    static Image offscreenImage;
    static int language;
    static int logoTimer;
    static Image logoImage;
    static SpriteSheet menuSprite;
    static SpriteSheet backgroundSprite;
    static SpriteSheet[] menuSprites;
    static byte[] languageData;
    static boolean igpPending;
    static int[] menuCursor;
    static boolean returningFromHelp;
    static boolean acceptEnabled;
    static boolean[] menuDirty;
    static int[] scrollOffsets;
    static int listTop;
    static int listSelection;
    static byte[] gameConfig;
    static int gameMode;
    static int[] medalThresholds;
    static boolean won;
    static boolean finished;
    static int[] stats;
    static String creditsLine;
    static String appVersion;
    static int creditsPos;
    static int creditsIndex;
    static int creditsScroll;
    static int logoLines;
    static boolean randomCup;
    static int randomLevel;
    static int[] tempValues;
    static byte[][] textLines;
    static byte[] availableLevels;
    static int[] menuItemY;
    static byte menuItemCount;
    static int[][][] levelData;
    static boolean altOption;
    static boolean soundOn;
    static int medalPoints;
    static byte[][] medals;
    static int[][] bestResults;
    static int totalScore;
    static int unlockedLevel;
    static int combo;
    static int points;
    static int gaugeTarget;
    static int bonusTimer;
    static long resultTimer;
    static int eventFlags;
    static int gaugeValue;
    static int gaugeLag;
    static int gaugeTrail;
    static int engineRevs;
    static int launchRevs;
    static int bannerTimer;
    static boolean bannerReady;
    static int bannerLevel;
    static Image bannerImage;
    static boolean bannerPending;
    static SpriteSheet[] sprites;
    static int comboScore;
    static int comboTimer;
    static int comboHits;
    static int respawnTimer;
    static SpriteSheet[] fonts;
    static SpriteSheet medalSprite;
    static int objectiveCount;
    static int slowMotionTimer;
    static boolean slowMotion;
    static byte[] instructionsText;
    static SpriteSheet loadingSprite;
    static int loadCounter;
    static int loadProgress;
    static int cameraHeight;
    static int cameraDistance;
    static int shake;
    static int respawnSpeed;
    static int cameraBlend;
    static int cameraPitch;
    static int levelTheme;
    static short[] trackSegments;
    static int[] cameraDistances;
    static int[] cameraHeights;
    static int[] cameraPitches;
    static Vehicle player;
    static Vehicle rival;
    static int introTimer;
    static Vehicle bonusVehicle;
    static Vehicle ghost;
    static Vehicle escort;
    static int placing;
    static int elapsedTime;
    static long timeBonus;
    static int countdownTimer;
    static int countdownStep;
    static int introProgress;
    static int inputLockTimer;
    static boolean crashed;
    static int crashTimer;
    static int extraTime;
    static int targetLaps;
    static boolean targetReached;
    static boolean debugKeys;
    static int frameCount;
    static boolean exitBlocked;
    static final int[] COMBO_THRESHOLDS;
    static int[] scratchValues;
    public static int menuRowY;
    static final int[] REWARD_OFFSETS;
    static byte[] rewardsUnlocked;
    static int[][] resultValues;
    public static boolean animatedCursor;
    static int menuTopY;

    // Runs one frame of the current state.
    private static void runStateMachine() throws Exception {
        int value = 0;
        int index = 0;
        int x = 0;
        int y = 0;
        int length = 0;
        // frame delta in fixed point, 4096 per second
        deltaTime = resumed ? 273 : (frameMillis << 12) / 1000;
        // States from 47 up belong to the race. There, a resume or a negative keys[18] opens the
        // pause menu, and resumeState records the state to return to.
        if (state >= 47 && (resumed || keys[18] < 0)) {
            Strings.stopSound(0);
            resumeState = state;
            setState(43);
            clearKeys();
        }
        switch (state) {
            case 0:
                System.out.println("STATE_SAVE_AND_QUIT");
                // Each step takes its own frame: clear the screen, save, wait for sound channel 0
                // to stop, then quit unless exitBlocked.
                if (subStep == 0) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    if (Strings.channelStates[0] < 7) {
                        Strings.releaseSounds();
                    }
                    subStep++;
                    break;
                }
                if (subStep == 1) {
                    saveGame();
                    subStep++;
                    break;
                }
                if (subStep == 2) {
                    if (!Strings.isPlaying(0)) {
                        subStep++;
                    }
                    break;
                }
                if (!exitBlocked) {
                    setState(-1);
                }
                break;
            case 1:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                // subStep rises every frame, so initGame runs on the second frame, after one black
                // frame has been drawn.
                if (subStep == 1) {
                    initGame();
                    Strings.openPack("/4");
                    logoImage = Strings.loadImage(1);
                    Strings.closePack();
                    logoTimer = 0;
                    setState(2);
                }
                subStep++;
                break;
            case 2:
                setClip(0, 0, 240, 320);
                graphics.setColor(16777215);
                fillArea(0, 0, 240, 320);
                graphics.drawImage(logoImage, (240 - logoImage.getWidth()) >> 1, (320 - logoImage.getHeight()) >> 1, 20);
                // loads one resource group per frame while the logo is shown
                switch (loadCounter) {
                    case 1:
                        System.out.println("init.................");
                        InGamePromotion.init(GloftASP4.instance, GloftASP4.display, 240, 320);
                        System.out.println(new StringBuffer().append("IGP.IsAvailable()::").append(InGamePromotion.isAvailable()).toString());
                        loadRecords();
                        break;
                    case 2:
                        Strings.openPack("/1");
                        break;
                    case 3:
                        Strings.loadTextPack(0, -1, -1);
                        break;
                    case 4:
                        loadFonts();
                        Strings.closePack();
                        break;
                    case 5:
                        Strings.openPack("/3");
                        break;
                    case 6:
                        Strings.loadSoundBank(2);
                        Strings.closePack();
                        break;
                    case 7:
                        offscreenImage = Image.createImage(240, 320);
                        offscreenGraphics = offscreenImage.getGraphics();
                        break;
                    case 8:
                        Strings.openPack("/5");
                        break;
                    case 9:
                        loadSprite(0, 0);
                        fonts[0].buildCache(0, 0, -1, -1);
                        fonts[0].releaseData();
                        break;
                    case 10:
                        loadSprite(2, 2);
                        fonts[2].buildCache(0, 0, -1, -1);
                        fonts[2].buildCache(1, 0, -1, -1);
                        fonts[2].releaseData();
                        break;
                    case 11:
                        loadCommonSprites();
                        break;
                    default:
                        break;
                }
                logoTimer += deltaTime;
                // loadCounter stops at 14, so steps 12 to 14 load nothing. After that, only the
                // 16384-unit, 4-second logo time gates the move on.
                if (loadCounter <= 13) {
                    loadCounter++;
                    break;
                }
                if (logoTimer > 16384) {
                    language = 0;
                    languageData = Strings.loadBytes(2 + language);
                    setStateThen(12, 14);
                    logoImage = null;
                }
                break;
            case 4:
            case 7:
                {
                    // When keys[i] is negative, entry i of this map gives the key passed on. Its
                    // 20 entries bound the loop in states 6 and 8.
                    igpKeyMap = new byte[20];
                    igpKeyMap[0] = 0;
                    igpKeyMap[11] = 21;
                    igpKeyMap[12] = 32;
                    igpKeyMap[13] = 23;
                    igpKeyMap[14] = 24;
                    igpKeyMap[15] = 25;
                    igpKeyMap[3] = 21;
                    igpKeyMap[5] = 23;
                    igpKeyMap[6] = 25;
                    igpKeyMap[7] = 24;
                    igpKeyMap[9] = 32;
                    igpKeyMap[16] = 0;
                    igpKeyMap[18] = 25;
                    igpKeyMap[19] = 26;
                    String igpText = Strings.getString(173);
                    unloadMenu();
                    int next;
                    // Only state 4 opens the promotion and saves; state 7 goes straight to
                    // updating it.
                    if (state == 4) {
                        InGamePromotion.enter(igpText, 0);
                        igpPending = false;
                        saveGame();
                        next = 6;
                    } else {
                        next = 8;
                    }
                    setState(next);
                    break;
                }
            case 6:
            case 8:
                {
                    byte igpKey = 0;
                    // When several keys are active, the highest index wins.
                    for (int i = 0; i != igpKeyMap.length; i++) {
                        if (keys[i] < 0) {
                            igpKey = igpKeyMap[i];
                        }
                    }
                    InGamePromotion.paint(graphics);
                    if (InGamePromotion.update(igpKey)) {
                        // The map is dropped when the promotion finishes, so states 6 and 8 must
                        // be entered through 4 or 7.
                        igpKeyMap = null;
                        setStateThen(12, 16);
                    }
                    break;
                }
            case 12:
                // A resume restarts loading from subStep 0, after closing the open pack and
                // dropping the menu graphics.
                if (resumed) {
                    loadProgress = 0;
                    Strings.closePack();
                    unloadMenu();
                    menuSprite = null;
                    System.gc();
                    subStep = 0;
                }
                if (subStep == 0) {
                    if (loadingSprite == null) {
                        subStep = 1;
                        break;
                    }
                    runLoadStep();
                    subStep = 2;
                    break;
                }
                if (subStep == 1) {
                    if (loadingSprite == null) {
                        Strings.openPack("/5");
                        loadCommonSprites();
                        Strings.closePack();
                    }
                    runLoadStep();
                    loadProgress = 0;
                    subStep++;
                    break;
                }
                if (subStep == 2) {
                    if (fullRedraw) {
                        loadingSprite = null;
                        System.gc();
                        loadCounter = 0;
                        loadProgress = 0;
                        fullRedraw = false;
                    }
                    drawLoadingBar(120, 50, loadCounter, 39);
                    if (loadMenuStep()) {
                        // Entering cup screen 35 resets the cup and results and saves before
                        // playing sound 1. Other targets, except 14 and 18, play sound 0.
                        if (nextState == 35) {
                            resetCup();
                            resetResults();
                            saveGame();
                            Strings.playSound(1, 0, 1);
                        } else if (nextState != 14 && nextState != 18) {
                            Strings.playSound(0, 0, 1);
                        }
                        // The sound question sets acceptEnabled itself once a choice is made.
                        if (nextState != 14) {
                            acceptEnabled = true;
                        }
                        // Keys are cleared so input from the loading frames does not act on the
                        // next screen.
                        clearKeys();
                        enterNextState();
                    }
                }
                break;
            case 13:
                menuSprite = null;
                runLoadStep();
                if (subStep == 1) {
                    unloadMenu();
                    enterNextState();
                    break;
                }
                // The unload waits until sound channel 0 has stopped, then happens one frame
                // later.
                if (!Strings.isPlaying(0)) {
                    subStep++;
                }
                break;
            case 14:
                {
                    System.out.println("STATE_ASK_SOUND");
                    if (enteredForward || resumed) {
                        // Cursor 0 means sound off and cursor 1 means sound on.
                        menuCursor[0] = 0;
                    }
                    graphics.setColor(14607345);
                    fillArea(0, 0, 240, 320);
                    fonts[2].palette = 1;
                    drawWrappedText(wrapText(Strings.loadBytes(12), 2, 240), 2, 120, 190, 3);
                    for (int i = 0; i < 2; i++) {
                        int itemY = 225 + i * 20;
                        if (i == menuCursor[0]) {
                            fonts[1].palette = 1;
                            if (!animatedCursor) {
                                sprites[33].paintFrame(graphics, 0, 25, itemY - 10, 0);
                            } else {
                                fonts[1].palette = 2;
                                int frames = sprites[33].getAnimFrameCount(2);
                                sprites[33].paintAnimFrame(graphics, 2, frameCount % frames, 25, itemY - 10, 0);
                            }
                        } else {
                            sprites[33].paintFrame(graphics, 41, 25, itemY - 10, 0);
                            fonts[1].palette = 0;
                        }
                        drawMenuString(13 + i, 1, 110, itemY, 6, false);
                    }
                    drawSoftKeys(-1, 1, 0);
                    drawArrow(true, 10, 225 + menuCursor[0] * 20 - 3, false);
                    if (handleMenuInput(0, 2, 11, 12, true)) {
                        soundOn = menuCursor[0] == 1;
                        saveOptions();
                        Strings.playSound(0, 0, 1);
                        acceptEnabled = true;
                        setState(15);
                    }
                    break;
                }
            case 15:
                if (fullRedraw) {
                    fullRedraw = false;
                }
                setClip(0, 0, 240, 320);
                restoreBackground();
                // blinking prompt
                if ((timeMillis & 0x1ffL) <= 255L) {
                    fonts[0].palette = 1;
                    drawStringId(331, 0, 120, 270, 33);
                }
                drawTitle(true);
                drawFooter();
                if (anyKeyPressed()) {
                    setState(16);
                }
                break;
            case 16:
                updateMainMenu();
                break;
            case 17:
                if (updateConfirmMenu(1)) {
                    openOption(menuCursor[1]);
                }
                break;
            case 18:
                // menuRowY starts 7 pixels above the first item and steps 25 pixels with the
                // items.
                menuRowY = 123;
                if (enteredForward) {
                    // Coming back from the reset question leaves the cursor on item 2, the item
                    // that opens it.
                    if (previousState == 34) {
                        menuCursor[1] = 2;
                    } else {
                        menuCursor[1] = 0;
                    }
                    if (Strings.channelStates[0] == 0) {
                        Strings.stopSound(0);
                    }
                    menuItemCount = (byte) OPTIONS_ITEM_IDS.length;
                    // The static frame is drawn once into the offscreen image on entry and
                    // restored on each frame.
                    beginOffscreen();
                    setClip(0, 0, 240, 320);
                    drawMenuFrame();
                    graphics.setColor(0);
                    fonts[2].palette = 1;
                    drawStringId(166, 2, 120, 105, 3);
                    setSoftKeyLabels(Strings.getString(2), Strings.getString(1));
                    endOffscreen();
                    fullRedraw = false;
                    menuDirty[1] = true;
                }
                restoreBackground();
                for (int i = 0; i < menuItemCount; i++) {
                    if (menuCursor[1] == i) {
                        fonts[0].palette = 1;
                        fonts[1].palette = 2;
                    } else {
                        fonts[0].palette = 0;
                        fonts[1].palette = 0;
                    }
                    drawMenuString(OPTIONS_ITEM_IDS[i], 1, 70, 130 + i * 25, 6, false);
                    menuItemY[i] = SpriteSheet.lastTextY + fonts[0].metrics[3];
                    menuItemY[i] = SpriteSheet.lastTextY;
                }
                for (int i = 0; i < menuItemCount; i++) {
                    if (menuCursor[1] == i) {
                        fonts[0].palette = 1;
                        fonts[1].palette = 2;
                    } else {
                        fonts[0].palette = 0;
                        fonts[1].palette = 0;
                    }
                    int valueId = -1;
                    if (i == 0) {
                        valueId = soundOn ? 16 : 17;
                    } else if (i == 1) {
                        valueId = altOption ? 18 : 19;
                    }
                    if (valueId != -1) {
                        drawMenuText(Strings.loadBytes(valueId), 1, 180, 130 + i * 25, 3, false);
                    }
                    sprites[33].paintFrame(graphics, 42, 57, menuRowY, 0);
                    menuRowY += 25;
                }
                drawFooter();
                drawArrow(true, 18, 130 + menuCursor[1] * 25 - 3, true);
                menuDirty[1] = isOptionEnabled(menuCursor[1]);
                // Only item 2 opens another screen, the reset question in state 34.
                if (handleMenuInput(1, menuItemCount, 11, 12, true) && menuCursor[1] == 2) {
                    setState(34);
                }
                if (keys[19] < 0) {
                    goBack();
                }
                break;
            case 19:
                {
                    System.out.println("STATE_MENU_HELP in MM");
                    if (fullRedraw) {
                        if (enteredForward) {
                            menuCursor[0] = 0;
                            if (Strings.channelStates[0] == 0) {
                                Strings.stopSound(0);
                            }
                        }
                        menuDirty[0] = true;
                        fullRedraw = false;
                        setClip(0, 0, 240, 320);
                        returningFromHelp = false;
                    }
                    // A help page is drawn into the offscreen image only when the page changes.
                    if (menuDirty[0]) {
                        beginOffscreen();
                        setClip(0, 0, 240, 320);
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 240, 320);
                        drawScreenHeader(graphics, Strings.getString(167), 29, -1, 0, Strings.getString(2), null, false, false);
                        fonts[1].palette = 1;
                        drawWrappedText(wrapText(Strings.loadBytes(HELP_PAGE_IDS[menuCursor[0]]), 1, 110), 1, 120, 160, 3);
                        String pageText = new StringBuffer().append("").append(menuCursor[0] + 1).append("/").append(HELP_PAGE_IDS.length).toString();
                        drawString(pageText, 0, 120, 280, 17);
                        endOffscreen();
                        menuDirty[0] = false;
                    }
                    restoreBackground();
                    if (menuCursor[0] != 0) {
                        drawArrow(false, 40, 160, true);
                    }
                    // Each arrow shows only when there is a page to move to.
                    if (menuCursor[0] != HELP_PAGE_IDS.length - 1) {
                        drawArrow(true, 200, 160, true);
                    }
                    handleMenuInput(0, HELP_PAGE_IDS.length, 13, 14, false);
                    if (keys[19] < 0) {
                        // returningFromHelp is set before goBack runs.
                        returningFromHelp = true;
                        goBack();
                    }
                    break;
                }
            case 20:
                {
                    if (fullRedraw) {
                        setClip(0, 0, 240, 320);
                        graphics.setColor(0);
                        fillArea(0, 0, 240, 320);
                        drawScreenHeader(graphics, Strings.getString(168), 30, -1, 0, Strings.getString(2), null, false, false);
                        fullRedraw = false;
                        if (enteredForward) {
                            beginOffscreen();
                            setClip(0, 0, 240, 320);
                            graphics.setColor(0);
                            fillArea(0, 0, 240, 320);
                            endOffscreen();
                            // Starting at -1 makes the first frame's scroll position 0.
                            creditsScroll = -1;
                            creditsIndex = 30;
                            creditsPos = 0;
                            creditsLine = Strings.getString(creditsIndex);
                            logoLines = 0;
                            if (Strings.channelStates[0] == 0) {
                                Strings.stopSound(0);
                            }
                            appVersion = ((MIDlet) GloftASP4.instance).getAppProperty("MIDlet-Version");
                            if (appVersion == null || appVersion.length() == 0) {
                                appVersion = "0.0.0";
                            }
                        }
                    }
                    // the credits scroll through a 315 pixel ring of 15 pixel rows
                    int scroll = (creditsScroll + 1) % 315;
                    int row = scroll / 15;
                    if (logoLines > 0) {
                        beginOffscreen();
                        // The logo block is drawn once, on the first of its 59 frames. The
                        // remaining frames only let the scroll pass over it, with no text rows
                        // drawn.
                        if (logoLines == 59) {
                            fillArea(0, scroll, 240, 59);
                            // Marks the current line as used up, so the next row fetches the
                            // following string.
                            creditsPos = creditsLine.length() + 1;
                            graphics.setColor(16777215);
                            graphics.fillRect(60, scroll, 120, 40);
                            sprites[48].paintFrame(graphics, 9, 120, scroll + fonts[0].metrics[1], 0);
                            // When the 59-pixel block runs past the bottom of the 320-pixel image,
                            // the overflow is drawn again at the top so the ring wraps.
                            if (scroll + logoLines > 320) {
                                int overflow = 320 - scroll - fonts[0].metrics[1];
                                graphics.setColor(0);
                                fillArea(0, 0, 240, 59 - overflow);
                                graphics.setColor(16777215);
                                fillArea(60, 0, 120, 40 - overflow);
                                sprites[48].paintFrame(graphics, 9, 120, -overflow, 0);
                            }
                            graphics.setColor(0);
                        }
                        endOffscreen();
                        logoLines--;
                    } else if (creditsScroll / 15 != row) {
                        if (creditsPos >= creditsLine.length()) {
                            creditsIndex++;
                            if (creditsIndex <= 162) {
                                creditsLine = null;
                                String line = Strings.getString(creditsIndex);
                                if (creditsIndex == 31) {
                                    // String 31 is followed by the MIDlet-Version value, or by
                                    // 0.0.0 when that property is missing or empty.
                                    line = new StringBuffer().append(line).append(appVersion).toString();
                                } else if (creditsIndex == 150) {
                                    logoLines = 59;
                                }
                                creditsLine = line;
                                creditsPos = 0;
                            } else if (creditsIndex > 183) {
                                creditsScroll = -1;
                                creditsIndex = 30;
                                creditsPos = 0;
                                creditsLine = Strings.getString(creditsIndex);
                            }
                        }
                        beginOffscreen();
                        int rowY = row * 15;
                        fillArea(0, rowY, 240, 15);
                        if (creditsLine.length() != 0 && creditsIndex <= 162 && logoLines == 0) {
                            int start;
                            // Leading spaces are skipped so a wrapped line never starts with a
                            // blank.
                            for (start = creditsPos; start < creditsLine.length() && creditsLine.charAt(start) == ' '; start++) {}
                            // findLineBreak gives the end of the part that fits in 230 pixels.
                            // creditsPos moves on one more after drawing, to step over the break
                            // character.
                            creditsPos = findLineBreak(creditsLine, 1, start, 230);
                            SpriteSheet.substringStart = start;
                            SpriteSheet.substringEnd = creditsPos;
                            fonts[1].palette = 1;
                            fonts[0].palette = 1;
                            // lines starting with this marker are headings
                            if (creditsLine.charAt(0) == '\u00a5') {
                                fonts[0].palette = 4;
                                fonts[1].palette = 3;
                                // The marker character itself is not drawn when the heading starts
                                // at position 0.
                                if (SpriteSheet.substringStart == 0) {
                                    SpriteSheet.substringStart++;
                                }
                            }
                            drawMenuLine(creditsLine, 1, 120, rowY + fonts[0].metrics[1], 17, false);
                            // The substring range is static state read by the text drawing, so it
                            // is reset to -1 at once to keep later text whole.
                            SpriteSheet.substringStart = -1;
                            SpriteSheet.substringEnd = -1;
                            creditsPos++;
                        }
                        endOffscreen();
                    }
                    creditsScroll = scroll;
                    if (scroll < 255) {
                        // The offscreen image is a ring of 315 rows shown in the 255-pixel window
                        // from y 36 to 290, so it is drawn in two pieces. With scroll 100, ring
                        // rows 160 to 314 fill screen rows 36 to 190 here, and ring rows 0 to 99
                        // fill rows 191 to 290 below.
                        setClip(0, 36, 240, 255 - scroll);
                        graphics.drawImage(offscreenImage, 0, 36 - scroll - 60, 0);
                    }
                    int visible = Math.min(scroll, 255);
                    // The ring rows up to the scroll position always end at the window bottom.
                    // Once scroll reaches 255, this single draw fills the window. Ring rows from
                    // scroll to scroll plus 59 are never shown, so content drawn there stays
                    // hidden until the scroll passes over it.
                    setClip(0, 291 - visible, 240, visible);
                    graphics.drawImage(offscreenImage, 0, 291 - scroll, 0);
                    if (keys[19] < 0) {
                        appVersion = null;
                        goBack();
                    }
                    break;
                }
            case 21:
                updateOptionsSound();
                break;
            case 22:
                updateAskQuit();
                break;
            case 23:
                updateScores();
                break;
            case 25:
                updatePlay();
                break;
            case 26:
                updateLevelSelect();
                break;
            case 27:
                updateAskClose();
                break;
            case 29:
                updateUnpause();
                break;
            case 30:
                updateLanguage();
                break;
            case 31:
                updateDifficulty();
                break;
            case 33:
                updateLoadGame();
                break;
            case 34:
                if (updateConfirmMenu(2)) {
                    // Choice 1 wipes records, unlocks and statistics and saves them. Either answer
                    // returns to the options.
                    if (menuCursor[2] == 1) {
                        resetRecords();
                        resetUnlocks();
                        resetStats();
                        saveGame();
                        saveOptions();
                    }
                    setState(18);
                }
                break;
            case 35:
                updateCupSelection();
                break;
            case 36:
                updateCupHelp();
                break;
            case 37:
                updateCupPlay();
                break;
            case 38:
                {
                    // picks a random level among the unlocked ones
                    randomCup = true;
                    // menuItemCount is reused here as the count of unlocked levels.
                    menuItemCount = 0;
                    for (int i = 0; i < LEVEL_COUNT; i++) {
                        // A level counts as unlocked when levelData[i][0][2] is at most
                        // unlockedLevel.
                        if (levelData[i][0][2] <= unlockedLevel) {
                            availableLevels[i] = 1;
                            menuItemCount++;
                        } else {
                            availableLevels[i] = 0;
                        }
                    }
                    // The walk below stops on the remaining-th level flagged 1, so remaining must
                    // lie between 1 and menuItemCount. With flags 1, 0, 1, 1 and remaining 2, it
                    // stops after index 2 and randomLevel is 2.
                    int remaining = Strings.random(0, menuItemCount) + 1;
                    int level = 0;
                    while (remaining > 0) {
                        if (availableLevels[level] == 1) {
                            remaining--;
                        }
                        level++;
                    }
                    randomLevel = (byte) (level - 1);
                    setState(39);
                    break;
                }
            case 39:
                {
                    // A random level always uses difficulty 0.
                    int level = randomCup ? randomLevel : (int) gameConfig[1];
                    byte difficulty = randomCup ? (byte) 0 : gameConfig[2];
                    if (Strings.channelStates[0] == 0 || !Strings.isPlaying(0)) {
                        Strings.stopSound(0);
                        Strings.playSound(7, 0, 1);
                    }
                    // gameConfig[5] cycles through 0, 1 and 2 and picks race music 2, 3 or 4.
                    gameConfig[5] = (byte) ((gameConfig[5] + 1) % 3);
                    // For each level and difficulty, column 0 holds the mode, 5 the theme, 6 to 8
                    // the medal thresholds and 9 the lap target.
                    gameMode = levelData[level][difficulty][0];
                    medalThresholds[0] = levelData[level][difficulty][6];
                    medalThresholds[1] = levelData[level][difficulty][7];
                    medalThresholds[2] = levelData[level][difficulty][8];
                    targetLaps = levelData[level][difficulty][9];
                    instructionsText = Strings.loadBytes(MODE_TABLE[gameMode][2]);
                    levelTheme = levelData[level][difficulty][5];
                    loadLevelData();
                    runLoadStep();
                    loadProgress = 0;
                    setStateThen(13, 40);
                    break;
                }
            case 40:
                if (resumed) {
                    subStep = 0;
                    loadProgress = 0;
                    Strings.closePack();
                    unloadLevel();
                    System.gc();
                }
                if (subStep == 0) {
                    if (loadProgress == 0) {
                        runLoadStep();
                        subStep++;
                        loadProgress = 0;
                    }
                    break;
                }
                if (fullRedraw) {
                    System.gc();
                    loadProgress = 0;
                    loadCounter = 0;
                    fullRedraw = false;
                }
                drawLoadingBar(120, 50, loadCounter, 28);
                if (loadLevelStep()) {
                    setState(50);
                }
                break;
            case 41:
                runLoadStep();
                if (subStep == 1) {
                    unloadLevel();
                    instructionsText = null;
                    // A finished non-random race goes to the cup screen. Otherwise the main menu
                    // opens with its list reset.
                    if (finished && !randomCup) {
                        setStateThen(12, 35);
                        break;
                    }
                    setStateThen(12, 16);
                    listTop = 0;
                    listSelection = 0;
                    scrollOffsets[0] = 0;
                    break;
                }
                // The level is unloaded only after sound channel 0 has stopped.
                if (!Strings.isPlaying(0)) {
                    subStep++;
                }
                break;
            case 42:
                {
                    // A resume here returns to the pause menu instead.
                    if (resumed) {
                        setState(43);
                        clearKeys();
                        break;
                    }
                    // 20480 units, 5 seconds, is the result jingle window. After it, the race
                    // music is prepared unless the race is finished.
                    if (resultTimer > 0L && resultTimer < 20480L) {
                        Strings.prepareSound(won ? 5 : 6, 0);
                    } else if (!finished) {
                        Strings.prepareSound(2 + gameConfig[5], 0);
                    }
                    boolean resume = true;
                    if (!Strings.isPlaying(0)) {
                        if (resultTimer > 0L && resultTimer < 20480L) {
                            resume = Strings.playSound(won ? 5 : 6, 0, 1);
                        } else if (!finished) {
                            resume = Strings.playSound(2 + gameConfig[5], 0, 0);
                        }
                    }
                    // resume stays true when nothing needs starting. When playSound returns false,
                    // this state is tried again on the next frame.
                    if (resume) {
                        setState(resumeState);
                        clearKeys();
                    }
                    break;
                }
            case 43:
                updatePauseMenu();
                break;
            case 44:
                System.out.println("STATE_GAME_PAUSE_CONFIRM");
                if (fullRedraw) {
                    drawScene();
                    drawHud();
                    menuCursor[1] = 0;
                    menuDirty[1] = true;
                    fullRedraw = false;
                }
                if (menuDirty[1]) {
                    setClip(0, 0, 240, 320);
                    int boxY = drawDialogBox(4, 0, 2, 1);
                    boxY += 18;
                    // menuCursor[0] is the pause item being confirmed: 5 leaves the race, 6 saves
                    // and quits, and 1 restarts.
                    if (menuCursor[0] == 5 || menuCursor[0] == 6 || menuCursor[0] == 1) {
                        fonts[3].palette = 0;
                        drawStringId(PAUSE_TITLE_IDS[menuCursor[0]], 3, 120, boxY, 3);
                    }
                    boxY += 25;
                    fonts[0].palette = 1;
                    drawStringId(18, 0, 120, boxY, 3);
                    boxY += 25;
                    menuTopY = boxY - 6;
                    for (int i = 0; i < 2; i++) {
                        if (i == menuCursor[1]) {
                            sprites[47].paintFrame(graphics, 0, 50, boxY - 3 + 17 * i, 0);
                            fonts[0].palette = 1;
                        } else {
                            fonts[0].palette = 0;
                        }
                        try {
                            Strings.openPack("/5");
                            loadMenuSprite(33, true);
                        } catch (Exception e) {
                            System.out.println(new StringBuffer().append("while loading........").append(e).toString());
                        }
                        sprites[33].paintFrame(graphics, 42, 80, boxY + 17 * i - 6, 0);
                        drawStringId(i == 0 ? 19 : 20, 0, 120, boxY + 17 * i, 3);
                    }
                    menuDirty[1] = false;
                }
                if (keys[19] < 0) {
                    Strings.playSound(8, 0, 1);
                    setState(43);
                    break;
                }
                acceptEnabled = menuCursor[0] != 1 || menuCursor[1] == 0;
                if (handleMenuInput(1, 2, 11, 12, true)) {
                    acceptEnabled = true;
                    // Choice 0 returns to the pause menu.
                    if (menuCursor[1] == 0) {
                        setState(43);
                        break;
                    }
                    // won and finished are cleared so the exit paths do not treat the race as
                    // completed.
                    won = false;
                    finished = false;
                    if (menuCursor[0] == 5) {
                        setState(41);
                        break;
                    }
                    if (menuCursor[0] == 6) {
                        setState(0);
                        break;
                    }
                    if (menuCursor[0] == 1) {
                        restartLevel();
                        setState(50);
                    }
                }
                break;
            case 45:
                System.out.println("STATE_GAME_ASK_RETRY");
                if (fullRedraw) {
                    Strings.stopSound(0);
                    drawScene();
                    drawHud();
                    // The cursor starts on choice 1, which restarts; choice 0 leaves the race.
                    menuCursor[1] = 1;
                    menuDirty[1] = true;
                    fullRedraw = false;
                }
                if (menuDirty[1]) {
                    setClip(0, 0, 240, 320);
                    int boxY = drawDialogBox(3, 0, -1, 1);
                    boxY += 18;
                    drawCenteredText(wrapText(Strings.loadBytes(24), 3, 240), 3, 120, boxY, 3);
                    boxY += 25;
                    menuTopY = boxY - 6;
                    for (int i = 0; i < 2; i++) {
                        if (i == menuCursor[1]) {
                            sprites[47].paintFrame(graphics, 0, 50, boxY - 3 + 17 * i, 0);
                            fonts[0].palette = 1;
                        } else {
                            fonts[0].palette = 0;
                        }
                        drawStringId(i == 0 ? 19 : 20, 0, 120, boxY + 17 * i, 3);
                    }
                    menuDirty[1] = false;
                }
                acceptEnabled = menuCursor[1] == 0;
                if (handleMenuInput(1, 2, 11, 12, true)) {
                    acceptEnabled = true;
                    if (menuCursor[1] == 0) {
                        setState(41);
                        break;
                    }
                    restartLevel();
                    setState(50);
                }
                break;
            case 46:
                {
                    System.out.println("STATE_GAME_INSTRUCTIONS");
                    if (fullRedraw) {
                        if (enteredForward) {
                            menuCursor[1] = 0;
                        }
                        drawScene();
                        drawHud();
                        menuDirty[1] = true;
                        fullRedraw = false;
                    }
                    if (menuDirty[1]) {
                        byte[] text = wrapText(menuCursor[1] == 0 ? Strings.loadBytes(21) : instructionsText, 0, 200);
                        // The line count is one more than the number of newlines, and it sizes the
                        // dialog box.
                        int lines = 1;
                        for (int i = 0; i < text.length; i++) {
                            if (text[i] == 10) {
                                lines++;
                            }
                        }
                        drawScene();
                        // fullRedraw is raised only around drawHud, so the HUD is redrawn in full
                        // over the fresh scene.
                        fullRedraw = true;
                        drawHud();
                        fullRedraw = false;
                        setClip(0, 0, 240, 320);
                        int boxY = drawDialogBox(lines + 1, 0, 2, -1);
                        boxY += 18;
                        fonts[3].palette = 0;
                        drawStringId(PAUSE_TITLE_IDS[menuCursor[0]], 3, 120, boxY, 3);
                        // Text is centred at 17 pixels per line below the title; 3 lines are
                        // centred 42 pixels below boxY.
                        int textY = boxY + (17 * lines / 2 + 17);
                        fonts[0].palette = 1;
                        drawWrappedText(text, 0, 120, textY, 3);
                        menuDirty[1] = false;
                    }
                    // bounce runs from -3 to 2, so the arrows shift by 0 to 3 pixels.
                    int bounce = tick % 6 - 3;
                    int arrowHeight = sprites[47].getFrameHeight(7);
                    int arrowWidth = sprites[47].getFrameWidth(7);
                    int offset = bounce > 0 ? bounce : -bounce;
                    graphics.setColor(0);
                    if (menuCursor[1] >= 1) {
                        graphics.fillRect(0, 160 - arrowHeight, arrowWidth * 2, 3 * arrowHeight);
                        sprites[47].paintFrame(graphics, 7, 14 - offset, 160, 1);
                    }
                    if (menuCursor[1] < 1) {
                        graphics.fillRect(240 - 2 * arrowWidth, 160 - arrowHeight, arrowWidth * 2, 3 * arrowHeight);
                        sprites[47].paintFrame(graphics, 7, 226 + offset, 160, 0);
                    }
                    if ((keys[13] < 0 || keys[5] < 0) && menuCursor[1] >= 1) {
                        menuCursor[1]--;
                        menuDirty[1] = true;
                    }
                    if ((keys[14] < 0 || keys[7] < 0) && menuCursor[1] < 1) {
                        menuCursor[1]++;
                        menuDirty[1] = true;
                    }
                    if (keys[19] < 0) {
                        Strings.playSound(8, 0, 1);
                        closeInstructions();
                    }
                    break;
                }
            case 47:
                {
                    // debug keys that end the race at once
                    if (debugKeys) {
                        if (keys[10] < 0) {
                            player.lap = targetLaps + 1;
                            if (gameMode == 0 || gameMode == 3 || gameMode == 2) {
                                placing = (byte) Strings.random(0, 3);
                            } else if (gameMode == 5) {
                                placing = 0;
                            } else if (gameMode == 1) {
                                placing = 0;
                                objectiveCount = medalThresholds[Strings.random(0, 3)];
                            } else if (gameMode == 4) {
                                targetReached = true;
                                placing = 0;
                            }
                        }
                        if (keys[8] < 0) {
                            player.lap = targetLaps + 1;
                            if (gameMode == 0 || gameMode == 3 || gameMode == 2) {
                                placing = 4;
                            } else if (gameMode == 5) {
                                placing = 1;
                            } else if (gameMode == 1) {
                                objectiveCount = 0;
                            } else if (gameMode == 4) {
                                Vehicle.counters[0][0] = Vehicle.counters[0][1];
                            }
                        }
                    }
                    // The race ends when the player passes the lap target. It also ends in mode 4
                    // once the target is reached and slow motion is over, and in mode 1 once
                    // objectiveCount reaches medalThresholds[0].
                    finished = player.lap > targetLaps || gameMode == 4 && slowMotionTimer <= 0 && targetReached || gameMode == 1 && objectiveCount >= medalThresholds[0];
                    // Race time counts only in modes 3, 4 and 5, only before the finish, and not
                    // while cameraView is -1.
                    if (!finished && player.cameraView != -1 && (gameMode == 3 || gameMode == 4 || gameMode == 5)) {
                        elapsedTime += frameMillis;
                    }
                    if (inputLockTimer >= 0) {
                        inputLockTimer -= deltaTime;
                    }
                    if (slowMotionTimer > 0) {
                        slowMotionTimer -= deltaTime;
                        boolean slow;
                        if (slowMotionTimer > 0 && !finished) {
                            // Everything after this line in the frame runs at one third speed,
                            // including the combo, world and vehicle updates; a deltaTime of 204
                            // becomes 68. elapsedTime above counts real frameMillis and is not
                            // slowed.
                            deltaTime /= 3;
                            slow = true;
                        } else {
                            slowMotionTimer = 0;
                            fullRedraw = true;
                            slow = false;
                        }
                        slowMotion = slow;
                    }
                    handleGameInput();
                    if (comboTimer > 0) {
                        comboTimer -= deltaTime;
                        if (comboTimer <= 0) {
                            int level = 0;
                            boolean bonus = bonusVehicle.active;
                            // level becomes the first threshold not below comboScore, capped at
                            // the last entry.
                            for (; comboScore > COMBO_THRESHOLDS[level] && level < COMBO_THRESHOLDS.length - 1; level++) {}
                            // Only the gap up to the threshold is added: with comboScore 120 and a
                            // threshold of 150, that is 30 points. An active bonus vehicle also
                            // adds the whole threshold. stats[13] tracks the same amounts.
                            points += COMBO_THRESHOLDS[level] - comboScore;
                            stats[13] += COMBO_THRESHOLDS[level] - comboScore;
                            if (bonus) {
                                points += COMBO_THRESHOLDS[level];
                                stats[13] += COMBO_THRESHOLDS[level];
                            }
                            eventFlags |= 0x40;
                            showComboBanner(level, bonus);
                            comboHits = 0;
                            comboScore = 0;
                        }
                    }
                    if (!slowMotion && bonusTimer > 0) {
                        // The bonus timer is frozen during slow motion.
                        bonusTimer -= deltaTime;
                        if (bonusTimer <= 0) {
                            eventFlags |= 0x80;
                        }
                    }
                    if (shake > 0) {
                        // Shake decays by 200 per second, which is 9 per frame at deltaTime 204.
                        shake -= 200 * deltaTime >> 12;
                        if (shake < 0) {
                            shake = 0;
                        }
                    }
                    updateWorld(deltaTime);
                    // The banner image is filled in state 49 and handed on here, after the world
                    // update of the next race frame.
                    if (bannerPending) {
                        prepareBanner(bannerImage, 4096);
                        bannerPending = false;
                    }
                    updateVehicles(deltaTime);
                    updateCamera();
                    if (finished) {
                        // At the finish, all three gauge values snap to the target.
                        gaugeValue = gaugeTarget;
                        gaugeLag = gaugeTarget;
                        gaugeTrail = gaugeTarget;
                    } else if (!slowMotion && Vehicle.boostTime <= 0) {
                        // Outside slow motion and boost, the value snaps to the target at once.
                        // gaugeLag follows one frame later, when the two already match.
                        if (gaugeValue != gaugeTarget) {
                            gaugeValue = gaugeTarget;
                        } else {
                            gaugeLag = gaugeValue;
                        }
                        gaugeTrail = gaugeValue;
                    } else {
                        gaugeValue = gaugeTarget;
                        if (slowMotion) {
                            int diff;
                            if ((diff = gaugeValue - gaugeLag) > 0) {
                                // During slow motion, gaugeLag closes the gap in proportion to the
                                // time left, so it meets the value as slow motion ends. This state
                                // sets slowMotion true only while slowMotionTimer stays above
                                // zero.
                                gaugeLag += deltaTime * diff / slowMotionTimer;
                            }
                            if (gaugeLag > gaugeValue) {
                                gaugeLag = gaugeValue;
                            }
                        } else {
                            gaugeLag = gaugeValue;
                        }
                        if (Vehicle.boostTime <= 0) {
                            gaugeTrail = gaugeValue;
                        } else {
                            int diff;
                            if ((diff = gaugeTrail - gaugeValue) > 0) {
                                // gaugeTrail falls at a rate that reaches gaugeValue as the boost
                                // runs out. A gap of 1024 with boostTime 2048 gives rate 2048,
                                // which is 102 per frame at deltaTime 204.
                                int rate = (diff << 12) / Vehicle.boostTime;
                                gaugeTrail -= rate * deltaTime >> 12;
                            }
                            if (gaugeTrail < gaugeValue) {
                                gaugeTrail = gaugeValue;
                            }
                        }
                    }
                    drawScene();
                    drawHud();
                    if (bannerTimer > 0) {
                        bannerTimer -= deltaTime;
                        drawOverlay();
                        int slideX = 0;
                        int slideY = 0;
                        // bannerTimer counts down at 4096 units per second. Above 12288, the
                        // banner slides down from up to 110 pixels higher. In its last second it
                        // slides right, by 71 pixels at 2048.
                        if (bannerTimer < 4096) {
                            slideX = (4096 - bannerTimer) * 142 / 4096;
                        } else if (bannerTimer > 12288) {
                            slideY = (bannerTimer - 12288) * 110 / 4096;
                        }
                        graphics.setColor(16777215);
                        fillArea(98 + slideX, 60 - slideY, bannerImage.getWidth() + 4, 104);
                        graphics.drawImage(bannerImage, 100 + slideX, 62 - slideY, 20);
                        fillArea(98 + slideX, 60 - slideY + 100 + 4, 124, 16);
                        drawNumber(COMBO_THRESHOLDS[bannerLevel], 108, 0, 2, 160 + slideX, 178 - slideY, 33);
                    }
                    if (cameraBlend > 0) {
                        cameraBlend -= deltaTime;
                        if (cameraBlend < 0) {
                            cameraBlend = 0;
                        }
                        int distance = cameraDistances[player.cameraView];
                        // Each frame moves the camera a share of the remaining gap toward the
                        // values of the current view. That share shrinks to nothing over 6144
                        // units, 1.5 seconds.
                        cameraDistance = distance + (cameraDistance - distance) * cameraBlend / 6144;
                        int height = cameraHeights[player.cameraView];
                        cameraHeight = height + (cameraHeight - height) * cameraBlend / 6144;
                        int pitch = cameraPitches[player.cameraView];
                        cameraPitch = pitch + (cameraPitch - pitch) * cameraBlend / 6144;
                    }
                    if (finished) {
                        won = false;
                        if (gameMode == 5) {
                            won = placing == 0;
                        } else if (gameMode == 1) {
                            won = objectiveCount >= medalThresholds[2];
                        } else if (gameMode == 0) {
                            won = placing <= 2;
                        } else if (gameMode == 4) {
                            won = targetReached;
                        } else if (gameMode == 3) {
                            // timeBonus is in seconds while elapsedTime is in milliseconds.
                            // Clearing it keeps the bonus from being added again on every finished
                            // frame.
                            elapsedTime = (int) (elapsedTime + timeBonus * 1000L);
                            timeBonus = 0L;
                            won = placing < 3;
                        } else if (gameMode == 2) {
                            won = placing < 3;
                        }
                        drawOverlay();
                        if (won && gameMode != 4) {
                            int medal = placing;
                            byte cup = gameConfig[1];
                            // This block runs on every frame after the finish, so the reward flag
                            // makes the unlock and the 2 medal points happen once.
                            if (gameMode == 5 && rewardsUnlocked[REWARD_OFFSETS[cup] + 1] == 0) {
                                rewardsUnlocked[REWARD_OFFSETS[cup] + 1] = 1;
                                unlockReward(2, REWARD_OFFSETS[cup] + 1);
                                medalPoints += 2;
                            }
                            if (gameMode == 1) {
                                // In mode 1, medalThresholds run from the highest requirement at
                                // index 0 to the lowest at index 2, and the medal is the first one
                                // reached.
                                if (objectiveCount >= medalThresholds[0]) {
                                    medal = 0;
                                } else if (objectiveCount >= medalThresholds[1]) {
                                    medal = 1;
                                } else if (objectiveCount >= medalThresholds[2]) {
                                    medal = 2;
                                }
                            }
                            // Medal 0 uses frame 19 and medal 2 uses frame 17.
                            medalSprite.paintFrame(graphics, 17 + (2 - medal), 120, 163, 0);
                        }
                        graphics.setColor(0);
                        for (int lineY = 153; lineY < 168; lineY += 2) {
                            graphics.drawLine(0, lineY, 240, lineY);
                        }
                        if (gameMode == 4 || !won) {
                            drawStringId(won ? 62 : 63, 3, 120, 160, 3);
                        }
                        if (player.position == 0) {
                            if (gameMode != 1 && gameMode == 4 && won && frameCount % 4 < 2) {
                                drawNumber(points, 108, 0, 3, 120, 80, 17);
                            }
                            // The result jingle starts on the first finished frame, while
                            // resultTimer is still 0.
                            if (resultTimer == 0L) {
                                Strings.playSound(won ? 5 : 6, 0, 1);
                            }
                            // The result screen waits until the jingle has ended and 20480 units,
                            // 5 seconds, have passed, or until 40960 units, 10 seconds, in any
                            // case.
                            if (!Strings.isPlaying(0) && resultTimer > 20480L || resultTimer > 40960L) {
                                Strings.stopSound(0);
                                // A lost race outside random mode asks about retrying instead of
                                // showing the prompt.
                                if (!won && !randomCup) {
                                    setState(45);
                                    break;
                                }
                                if (tick % 16 < 8) {
                                    fonts[3].palette = 0;
                                    drawWrappedString(wrapString(Strings.getString(103), 3, 220), 3, 120, 255, 17);
                                }
                                // Until key 15, key 6 or a pointer inside the prompt box arrives,
                                // the frame ends here and resultTimer stops advancing.
                                if (keys[15] >= 0 && keys[6] >= 0 && !isPointerInside(50, 245, 140, 40)) {
                                    break;
                                }
                                // Random levels leave records, medals and points untouched.
                                if (!randomCup) {
                                    byte cup = gameConfig[1];
                                    byte difficulty = gameConfig[2];
                                    if (gameMode == 0 || gameMode == 4 || gameMode == 3 || gameMode == 5) {
                                        // A best of -1 means no record yet. Modes 0, 3, 4 and 5
                                        // keep the lowest elapsedTime, mode 2 keeps the highest,
                                        // and mode 1 keeps the highest objectiveCount.
                                        if (bestResults[cup][difficulty] == -1 || elapsedTime < bestResults[cup][difficulty]) {
                                            bestResults[cup][difficulty] = elapsedTime;
                                        }
                                    } else if (gameMode == 2) {
                                        if (bestResults[cup][difficulty] == -1 || elapsedTime > bestResults[cup][difficulty]) {
                                            bestResults[cup][difficulty] = elapsedTime;
                                        }
                                    } else if (gameMode == 1 && (bestResults[cup][difficulty] == -1 || objectiveCount > bestResults[cup][difficulty])) {
                                        bestResults[cup][difficulty] = objectiveCount;
                                    }
                                    if (gameMode == 5) {
                                        points += RewardTable.values[gameConfig[3]] * 2;
                                        resultValues[9][1] = RewardTable.values[gameConfig[3]] * 2;
                                    } else if (gameMode == 1) {
                                        if (objectiveCount >= medalThresholds[0]) {
                                            placing = 0;
                                        } else if (objectiveCount >= medalThresholds[1]) {
                                            placing = 1;
                                        } else if (objectiveCount >= medalThresholds[2]) {
                                            placing = 2;
                                        }
                                    }
                                    stats[16] = points;
                                    // A medal of -1 means none yet. The first medal for a cup and
                                    // difficulty gives 2 medal points; after that, only a lower
                                    // placing replaces it.
                                    if (medals[cup][difficulty] == -1) {
                                        medalPoints += 2;
                                        medals[cup][difficulty] = (byte) placing;
                                    } else if (medals[cup][difficulty] > (byte) placing) {
                                        medals[cup][difficulty] = (byte) placing;
                                    }
                                    // The total is capped at 8 digits.
                                    if (totalScore > 99999999) {
                                        totalScore = 99999999;
                                    }
                                }
                                setState(41);
                                break;
                            }
                            resultTimer += deltaTime;
                        }
                    }
                    fullRedraw = false;
                    if ((tick & 7) == 0) {}
                    break;
                }
            case 48:
                updateCrash();
                drawScene();
                drawHud();
                crashTimer -= deltaTime;
                if (crashTimer <= 0) {
                    // keys[15] is cleared so a held key does not act on the first frame after the
                    // respawn.
                    keys[15] = 0;
                    combo = 0;
                    Vehicle.resetAll();
                    Vehicle.resetTraffic();
                    escort.active = false;
                    crashed = false;
                    // 819 units give 0.2 seconds of black screen in state 51 before the race
                    // resumes.
                    respawnTimer = 819;
                    setStateThen(51, 47);
                    // With gameConfig[4] at 1, a crash costs 1 point; otherwise it costs half the
                    // points rounded down, 37 of 75.
                    int penalty = gameConfig[4] == 1 ? 1 : points / 2;
                    points -= penalty;
                    // stats[14] totals the points lost and stats[15] counts crashes.
                    stats[14] -= penalty;
                    stats[15]++;
                }
                break;
            case 49:
                {
                    // renders the scene into the banner image
                    Graphics screen = graphics;
                    graphics.setColor(16777215);
                    setClip(0, 0, 240, 320);
                    fillArea(0, 0, 240, 320);
                    // Until graphics is restored below, all drawing goes into bannerImage.
                    graphics = bannerImage.getGraphics();
                    // The banner covers the scene from x 120 minus half its width, with its bottom
                    // edge at y 289. The translation is undone before the number is drawn at the
                    // banner's corner.
                    graphics.translate(-(120 - bannerImage.getWidth() / 2), -(289 - bannerImage.getHeight()));
                    drawScene();
                    graphics.translate(120 - bannerImage.getWidth() / 2, 289 - bannerImage.getHeight());
                    drawNumber(positionNumber(player.position), altOption ? 25 : 26, 0, 2, 0, 0, 20);
                    graphics = screen;
                    bannerPending = true;
                    bannerReady = false;
                    setState(47);
                    break;
                }
            case 50:
                {
                    // countdownTimer only runs from step 3 on; each earlier step takes one frame.
                    if (countdownStep >= 3) {
                        countdownTimer += deltaTime;
                    }
                    boolean holding = true;
                    int hold;
                    if (Vehicle.revHoldTimer > 0) {
                        hold = Vehicle.revHoldTimer - deltaTime;
                    } else {
                        holding = false;
                        hold = 0;
                    }
                    Vehicle.revHoldTimer = hold;
                    player.updateIdle(deltaTime, 10240, 6, holding);
                    int imageId = -1;
                    // Input lock and player speed are held fixed on every countdown frame.
                    inputLockTimer = 0;
                    player.speed = 200;
                    switch (countdownStep) {
                        case 0:
                            inputLockTimer = 0;
                            countdownStep++;
                            engineRevs = 1024;
                            break;
                        case 1:
                            if (Strings.isPlaying(0)) {
                                Strings.stopSound(0);
                            }
                            Strings.playSound(2 + gameConfig[5], 0, 0);
                            countdownStep++;
                            break;
                        case 2:
                            countdownStep++;
                            countdownTimer = 0;
                            break;
                        case 3:
                            {
                                // camera zooms in from afar
                                cameraDistance = 420;
                                int progress;
                                // progress runs from 0 to 4096 over 6144 units, 1.5 seconds. The
                                // squared remainder eases the camera from 1220 down to 420.
                                // Halfway, at 3072, ease is 1024 and the distance is 620.
                                if ((progress = (countdownTimer << 12) / 6144) > 4096) {
                                    progress = 4096;
                                }
                                int rest = 4096 - progress;
                                int ease = rest * rest >> 12;
                                cameraDistance += 800 * ease >> 12;
                                if (cameraDistance < 420) {
                                    cameraDistance = 420;
                                }
                                if (player.cameraView != -1) {
                                    player.cameraView = 0;
                                }
                                if (countdownTimer > 6144) {
                                    // With gameConfig[4] at 0, the gauge target is full before
                                    // step 4 starts filling the gauge.
                                    if (gameConfig[4] == 0) {
                                        gaugeLag = 4096;
                                        gaugeTarget = 4096;
                                    }
                                    countdownTimer = 0;
                                    countdownStep++;
                                }
                                break;
                            }
                        case 4:
                            cameraDistance = 420;
                            // The gauge fills at half of deltaTime, 2048 per second, and
                            // countdownTimer is held at zero while gaugeValue is below gaugeLag.
                            // introProgress reaches 3276 after about 1.6 seconds.
                            if (introProgress < 3276) {
                                if (gaugeValue < gaugeLag) {
                                    countdownTimer = 0;
                                    gaugeValue += deltaTime >> 1;
                                    if (gaugeValue > gaugeLag) {
                                        gaugeValue = gaugeLag;
                                    }
                                    gaugeTrail = gaugeValue;
                                }
                                introProgress += deltaTime >> 1;
                                break;
                            }
                            if (countdownTimer > 2457) {
                                countdownTimer = 0;
                                // Modes 2 and 3 skip the three countdown images and go straight to
                                // the start.
                                if (gameMode != 2 && gameMode != 3) {
                                    countdownStep++;
                                } else {
                                    countdownStep = 8;
                                }
                            }
                            break;
                        case 5:
                            cameraDistance = 420;
                            imageId = 9;
                            // Steps 5 to 7 show images 9, 8 and 7 for 2457 units each, about 0.6
                            // seconds. Falling through lets the next image start in the same
                            // frame.
                            if (countdownTimer <= 2457) {
                                break;
                            }
                            countdownTimer = 0;
                            countdownStep++;
                            // fall through
                        case 6:
                            cameraDistance = 420;
                            imageId = 8;
                            if (countdownTimer <= 2457) {
                                break;
                            }
                            countdownTimer = 0;
                            countdownStep++;
                            // fall through
                        case 7:
                            if (player.cameraView != -1) {
                                player.cameraView = 1;
                            }
                            imageId = 7;
                            if (countdownTimer > 2457) {
                                countdownTimer = 0;
                                countdownStep++;
                                imageId = -1;
                            }
                            break;
                        case 8:
                            {
                                imageId = -1;
                                if (gameMode == 1 || gameMode == 5 || gameMode == 0) {
                                    player.position = 0;
                                }
                                inputLockTimer = 3000;
                                // a launch with the revs in the right band gives a full gauge
                                int launch;
                                // launch maps launchRevs so that 1280 gives 2048 and 1536 gives
                                // 4096. Only revs inside that band fill the gauge and set flag
                                // 0x80000.
                                if ((launch = ((launchRevs - 1024) << 12) / 512) >= 2048 && launch <= 4096) {
                                    gaugeTarget = 4096;
                                    eventFlags |= 0x80000;
                                }
                                Vehicle.beginRace();
                                setState(47);
                                eventFlags |= 0x40000;
                                break;
                            }
                        default:
                            break;
                    }
                    if (gameMode == 2 || gameMode == 3) {
                        updateWorld(deltaTime);
                    }
                    drawScene();
                    drawHud();
                    drawOverlay();
                    if (imageId != -1) {
                        // Alpha stays 255 for the first 1638 units, then falls linearly to 1 at
                        // 2457; at 2048 it is 127.
                        setOverlayAlpha(imageId, Math.min(Math.max(countdownTimer > 1638 ? ((2457 - countdownTimer) << 8) / 819 : 255, 1), 255));
                        // The image grows from scale 341 to 4096 over the first 1638 units; at 819
                        // it is 2218.
                        drawScaledSprite(imageId, countdownTimer < 1638 ? 341 + countdownTimer * 3755 / 1638 : 4096, 120, 160, 0);
                    }
                    if (keys[15] <= 0 && keys[11] <= 0 && keys[6] <= 0 && keys[3] <= 0) {
                        // With no throttle key, engineRevs eases toward 1024 by min(3 times
                        // deltaTime, 4096) in 4096ths of the gap each frame, which is 612/4096 at
                        // deltaTime 204. With a key held, it eases toward 1792.
                        engineRevs += Math.min(Math.max(deltaTime * 3, 0), 4096) * (1024 - engineRevs) >> 12;
                        break;
                    }
                    // A keys value of 1 starts a 3276-unit rev hold, 0.8 seconds.
                    if (keys[15] == 1 || keys[11] == 1 || keys[6] == 1 || keys[3] == 1) {
                        Vehicle.revHoldTimer = 3276;
                    }
                    player.rev(deltaTime);
                    engineRevs += Math.min(Math.max(deltaTime * 3, 0), 4096) * (1792 - engineRevs) >> 12;
                    break;
                }
            case 51:
                graphics.setColor(0);
                setClip(0, 0, 240, 320);
                graphics.fillRect(0, 0, 240, 320);
                respawnTimer -= deltaTime;
                if (respawnTimer < 0) {
                    player.placeAt(player.lap, player.segment, player.offset, 0);
                    // Segments with 0x8 in their top four bits are skipped, 1024 at a time, until
                    // the player stands on another kind.
                    while ((trackSegments[player.segment] & 0xf000) == 32768) {
                        player.advance(1024);
                    }
                    respawnSpeed = player.speed;
                    player.hit = false;
                    player.spinning = false;
                    player.spinTimer = 0;
                    Vehicle.boostTime = 0;
                    Vehicle.lockedTarget = -1;
                    Vehicle.resetHazards();
                    // Outside modes 2 and 3, the ghost is placed at the player's lap, segment and
                    // offset and reset.
                    if (gameMode != 2 && gameMode != 3 && ghost.active) {
                        ghost.placeAt(player.lap, player.segment, player.offset, 9216);
                        ghost.position = 0;
                        ghost.speed = 0;
                        ghost.velocity = 0;
                        ghost.reset();
                    }
                    // In mode 5, a respawn before lap 2 adds 30 to extraTime.
                    if (gameMode == 5 && player.lap < 2) {
                        extraTime += 30;
                        showMessage(15);
                    }
                    if (gameMode != 2 && gameMode != 3) {
                        rival.active = false;
                    }
                    // 16384 units is 4 seconds.
                    introTimer = 16384;
                    clearKeys();
                    enterNextState();
                }
                break;
            default:
                break;
        }
        frameCount++;
    }
}
