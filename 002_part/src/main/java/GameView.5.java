import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameView extends GameCanvas implements Runnable {

	static final int[] keyCodes = { 279, 280, 281, 282, 284, 285, 286, 288, 289, 290, 292, 293, 296, 297, 295, 294 };
	static final int[][] tileMap;
	static final int[][] animFrames2;
    static final int stageCount;
    static final int[][] boostTable;
    static Graphics screenGraphics;
    static long frameTime;
    static byte[] keyState;
    static byte[] buffer;
    static byte[] actionKeyMap;
    static boolean paused;
    static long elapsedMillis;
    static long frameEndTime;
    static boolean initialized;
    static int frameCounter;
    static int gameState;
    static boolean cheatActive;
    static int frameDelta;
    static byte[] configBytes;
    static int gameMode;
    static int[] hudValues;
    static boolean metricUnits;
    static int boostMeter;
    static int bonusPoints;
    static int alertTimer;
    static int alertDeadline;
    static int dialogChoice;
    static int animX;
    static int animXTarget;
    static int animY;
    static int animYTarget;
    static int animPhase;
    static int animScale;
    static int cameraAngle;
    static int animSpeed;
    static Image bannerImage;
    static Sprite[] sprites;
    static byte[][] bitmapSizes;
    static Image[][] imageFrames;
    static int[][] bitmapPixels;
    static int loadingProgress;
    static Image bufferImage;
    static Graphics bufferGraphics;
    static int[] effectQueueValues;
    static int[] colOffsets;
    static boolean[] effectQueueFlags;
    static int clipY;
    static Sprite[] uiSprites;
    static Sprite coinSprite;
    static Sprite headerSprite;
    static int ammo;
    static boolean canSkip;
    static int[] cellCounts;
    static Image bgImage;
    static Image bottomImage;
    static int borderColor;
    static Image[][] frameImages;
    static int blockedColor;
    static short[] frameWidths;
    static int[] objectAngles;
    static int[] objectHeights;
    static byte[] objectFlags;
    static int animCount;
    static byte[] compressedBytes;
    static short[][][] spriteData;
    static short[][] spriteData2;
    static int[] effectTimes;
    static int[][] effectColors;
    static byte[] effectTypes;
    static short[][] bodyShorts;
    static short[][] interiorShorts;
    static int[] carLightX;
    static int[] carLightY;
    static byte[] headlightData;
    static short[] brakeShorts;
    static short[] markerShortsB;
    static byte[] markerBytesB;
    static int[] counterA;
    static int[] counterB;
    static int[] columnOffsets;
    static int[] baseY;
    static int[] counterE;
    static int[] counterF;
    static int[] cellOffsets;
    static int[] cellLengths;
    static int[] bandTopBuf;
    static int[] bandLeftBuf;
    static int[] bandWidthBuf;
    static short[] actorFlagsA;
    static Vehicle[][] actorGrid;
    static short[] actorFlagsB;
    static Vehicle[][] actorGridB;
    static int[] checkpointX;
    static int[] checkpointY;
    static int[] checkpointDist;
    static int[] paletteColors;
    static short[] paletteIndexes;
    static short[] paletteWeights;
    static int[] cameraXTable;
    static int[] cameraYTable;
    static int[] cameraZTable;
    static Vehicle player;
    static Vehicle enemy;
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
    static int bounceTimer;
    static int bannerTimer3;
    static boolean compactLayout;
    static int endTimer;
    static int finishLine2;
    static int animFrame;
    static final byte[] fontData;
    static int fontWidth;
    static int fontHeight;
    static int keyboardRepeat;
    static int keyboardDelay;
    static int keyboardLayout;
    static int keyboardLastKey;
    static int keyboardShift;
    static int keyboardMode;
    static int cameraX2;
    static int cameraShakeY;
    static int[] curveTable;

    /**
     * This drops every per-race table, image and actor so the later System.gc can reclaim them.
     * Vehicles get release() before their references are cleared. The pack unloaded first depends
     * on configBytes[5], which must still hold the value used when it was loaded.
     */
    private static void releaseResources() throws Exception {
        cellCounts = null;
        bannerImage = null;
        Strings.unloadGroup(0);
        Strings.unloadBank(0);
        Strings.unloadPack(2 + configBytes[5]);
        Strings.unloadPack(5);
        Strings.unloadPack(6);
        Strings.unloadPack(7);
        Strings.unloadPack(8);
        counterA = null;
        counterB = null;
        columnOffsets = null;
        baseY = null;
        counterE = null;
        counterF = null;
        cellOffsets = null;
        cellLengths = null;
        bandTopBuf = null;
        bandLeftBuf = null;
        bandWidthBuf = null;
        actorFlagsA = null;
        actorFlagsB = null;
        curveTable = null;
        if (actorGrid != null) {
            for (int index = 0; index < actorGrid.length; index++) {
                actorGrid[index] = null;
            }
            actorGrid = (Vehicle[][]) null;
        }
        if (actorGridB != null) {
            for (int index = 0; index < actorGridB.length; index++) {
                actorGridB[index] = null;
            }
            actorGridB = (Vehicle[][]) null;
        }
        checkpointX = null;
        checkpointY = null;
        checkpointDist = null;
        bgImage = null;
        bottomImage = null;
        objectAngles = null;
        objectHeights = null;
        objectFlags = null;
        paletteColors = null;
        paletteIndexes = null;
        paletteWeights = null;
        carLightX = null;
        carLightY = null;
        frameWidths = null;
        if (bodyShorts != null) {
            for (int index = 0; index < bodyShorts.length; index++) {
                bodyShorts[index] = null;
            }
            bodyShorts = (short[][]) null;
        }
        if (interiorShorts != null) {
            for (int index = 0; index < interiorShorts.length; index++) {
                interiorShorts[index] = null;
            }
            interiorShorts = (short[][]) null;
        }
        headlightData = null;
        brakeShorts = null;
        markerShortsB = null;
        markerBytesB = null;
        if (frameImages != null) {
            for (int index = 0; index < frameImages.length; index++) {
                if (frameImages[index] != null) {
                    for (int col = 0; col < frameImages[index].length; col++) {
                        frameImages[index][col] = null;
                    }
                }
                frameImages[index] = null;
            }
            frameImages = (Image[][]) null;
        }
        compressedBytes = null;
        spriteData2 = (short[][]) null;
        if (spriteData != null) {
            for (int index = 0; index < spriteData.length; index++) {
                if (spriteData[index] != null) {
                    for (int col = 0; col < spriteData[index].length; col++) {
                        spriteData[index][col] = null;
                    }
                    spriteData[index] = (short[][]) null;
                }
            }
            spriteData = (short[][][]) null;
        }
        cameraXTable = null;
        cameraYTable = null;
        cameraZTable = null;
        Vehicle.modelTable = null;
        Vehicle.modelOffsets = null;
        Vehicle.modelColors = null;
        Vehicle.shadowTable = null;
        Vehicle.wheelTable = null;
        Vehicle.lightTable = null;
        Vehicle.effectTable = null;
        coinSprite = null;
        headerSprite = null;
        if (player != null) {
            player.release();
            player = null;
        }
        if (bossActor != null) {
            bossActor.release();
            bossActor = null;
        }
        if (boss != null) {
            boss.release();
            boss = null;
        }
        if (bullet != null) {
            bullet.release();
            bullet = null;
        }
        if (enemy != null) {
            enemy.release();
            enemy = null;
        }
        if (boostVehicle != null) {
            boostVehicle.release();
            boostVehicle = null;
        }
        if (actorArray != null) {
            for (int index = 0; index < actorArray.length; index++) {
                if (actorArray[index] != null) {
                    actorArray[index].release();
                    actorArray[index] = null;
                }
            }
            actorArray = null;
        }
        if (Vehicle.pathTables != null) {
            for (int index = 0; index < Vehicle.pathTables.length; index++) {
                Vehicle.pathTables[index] = null;
            }
            Vehicle.pathTables = (int[][]) null;
        }
        effectQueueValues = null;
        colOffsets = null;
        effectQueueFlags = null;
        if (bitmapSizes != null) {
            for (int index = 0; index < bitmapSizes.length; index++) {
                bitmapSizes[index] = null;
            }
            bitmapSizes = (byte[][]) null;
        }
        if (imageFrames != null) {
            for (int index = 0; index < imageFrames.length; index++) {
                imageFrames[index] = null;
            }
            imageFrames = (Image[][]) null;
        }
        if (bitmapPixels != null) {
            for (int index = 0; index < bitmapPixels.length; index++) {
                bitmapPixels[index] = null;
            }
            bitmapPixels = (int[][]) null;
        }
        bufferImage = null;
        bufferGraphics = null;
        Vehicle.renderImage = null;
        Vehicle.renderGraphics = null;
        Strings.flush();
        // A negative configBytes[4] falls back to row 1 of Levels.assetIds.
        byte mode = configBytes[4] < 0 ? (byte) 1 : configBytes[4];
        int skip = Levels.assetIds[mode][1];
        // keep only the sprite of the current level loaded
        for (int i = 0; i < 51; i++) {
            if (i != skip) {
                clearSprite(i);
            }
        }
        effectTimes = null;
        effectTypes = null;
        effectColors = (int[][]) null;
        Vehicle.shapeData = (byte[][]) null;
        clearHudSprites();
        // This runs last, after all references above are cleared.
        System.gc();
    }

    // starts a screen shake unless a stronger one is still running
    static void startShake(int repeat, int layout, int lastKey, int mode) {
        if (keyboardDelay <= 0 || keyboardMode <= mode) {
            keyboardRepeat = repeat;
            keyboardLayout = layout;
            keyboardLastKey = lastKey;
            keyboardMode = mode;
            keyboardShift = 1;
            keyboardDelay = repeat;
        }
    }

    private static void resetShake() {
        keyboardDelay = 0;
        setOrigin(0, 0);
    }

    private static void updateShake(int delta) throws Exception {
        // While canSkip or compactLayout is set the countdown is frozen as well, so a shake
        // resumes where it stopped.
        if (canSkip) {
            return;
        }
        if (compactLayout) {
            return;
        }
        if (keyboardDelay > 0) {
            // amplitude fades out with the remaining time (12-bit fixed point)
            int shake = (keyboardDelay * keyboardMode << 12) / keyboardRepeat;
            setOrigin((keyboardLayout * shake >> 12) * keyboardShift, (keyboardLastKey * shake >> 12) * keyboardShift);
            // The sign flips every frame so the view jitters around the rest position instead of
            // drifting to one side.
            keyboardShift = -keyboardShift;
            keyboardDelay -= delta;
            // The origin is put back once the time runs out; otherwise the last offset would stay
            // applied to every later draw.
            if (keyboardDelay <= 0) {
                setOrigin(0, 0);
                return;
            }
        }
    }

    /**
     * Graphics.translate is relative, so only the change from the offset already applied is passed
     * on; cameraX2 and cameraShakeY always hold the offset in effect. Going from (3, 0) to (-3, 0)
     * translates by -6.
     */
    private static void setOrigin(int x, int y) {
        screenGraphics.translate(x - cameraX2, y - cameraShakeY);
        cameraX2 = x;
        cameraShakeY = y;
    }

    private static void setFullClip() {
        // This clips to the play area between the top bar, which ends at y 54, and the bottom bar,
        // which starts at y 289.
        setClip(0, 54, 240, 235);
    }

    /**
     * The current shake offset is subtracted so the clip stays at the same place on the physical
     * screen while the origin is shaken.
     */
    private static void setClip(int x, int y, int w, int h) {
        screenGraphics.setClip(x - cameraX2, y - cameraShakeY, w, h);
    }

    private static void intersectClip(int x, int y, int w, int h) {
        screenGraphics.clipRect(x - cameraX2, y - cameraShakeY, w, h);
    }

    private static void drawHeader2() {
        headerSprite.drawFrame(screenGraphics, 2, 18, 70, 0);
    }

    private static void drawScreen() throws Exception {
        // The HUD is drawn with the shake offset removed, so only the play area moves.
        setOrigin(0, 0);
        if (bounceTimer < 3276 && configBytes[4] == 0) {
            if (animXTarget < animY) {
                uiSprites[3].palette = 0;
                drawParagraph(wrapText(Strings.getString(94), 3, 160), 3, 120, 150, 17);
            }
            // bounceY runs from 140 to 240 as bounceTimer goes from 0 to 3276.
            int bounceY = 140 + 100 * bounceTimer / 3276;
            sprites[Levels.assetIds[0][1]].drawFrame(screenGraphics, 0, bounceY, 320, 0);
        }
        if (bannerTimer3 > 0) {
            coinSprite.drawFrame(screenGraphics, 20, 120, 160, 0);
        }
        if (compactLayout) {
            drawIntro();
            drawCompass();
        } else if (canSkip) {
            setClip(0, 0, 240, 320);
            drawMessage(Strings.getBytes(alertDeadline), 292, 17);
            // Setting these makes the next drawScoreBar see a change and repaint the bar, unless
            // its targets happen to equal exactly these values.
            animScale = 4096;
            animPhase = 0;
        } else {
            // each frame repaints one group of HUD parts in turn
            int mask = 1 << frameCounter % 6;
            setClip(0, 0, 240, 320);
            if (cheatActive) {
                animScale = 4096;
                animPhase = 0;
                mask |= 0x40;
                screenGraphics.setColor(borderColor);
                fillClippedRect(0, 0, 240, 54);
                screenGraphics.setColor(blockedColor);
                fillClippedRect(0, 289, 240, 31);
                if (gameMode == 0 || gameMode == 1) {
                    uiSprites[3].palette = 0;
                    uiSprites[3].drawFrame(screenGraphics, 134, 132, 15, 0);
                }
                drawCompass();
                int flagsBase;
                int flagValue;
                if (gameMode != 3 && gameMode != 2) {
                    flagsBase = animX;
                    flagValue = 65784;
                } else {
                    flagsBase = animX;
                    flagValue = 80072;
                }
                // animX holds dirty flags, one bit per HUD part; each part clears its bit after
                // drawing. Modes 2 and 3 mark a different set, including the 0x800..0x2000 time
                // panels.
                animX = flagsBase | flagValue;
                if (gameMode != 4 && gameMode != 5 && gameMode != 3 && gameMode != 2) {
                    animX |= 4;
                }
                if (alertTimer > 0 && gameMode != 3 && gameMode != 2) {
                    animX |= 1;
                }
                if ((animX & 0x10) != 0) {
                    uiSprites[3].palette = 0;
                    drawText("/", 3, 34, 3, 17);
                }
                uiSprites[3].palette = 0;
                int labelX;
                int labelY;
                if (gameMode != 2 && gameMode != 3) {
                    labelX = 60;
                    labelY = 69;
                } else {
                    labelX = 3;
                    labelY = 9;
                }
                int numberY = labelY;
                drawTextById(23, 3, labelX, 5, 20);
                drawText(new StringBuffer().append("/").append(finishLine2).toString(), 3, numberY, 20, 20);
            }
            if (animX != 0) {
                screenGraphics.setColor(borderColor);
                if ((mask & 0x42) != 0) {
                    if ((animX & 2) != 0) {
                        uiSprites[3].palette = 0;
                        uiSprites[3].drawFrame(screenGraphics, 134, 132, 15, 0);
                        animX &= ~2;
                    }
                    if ((animX & 4) != 0) {
                        int barWidth;
                        // The meter runs 0..250 and maps to 0..104 pixels; 125 gives 52. The
                        // highlighted copy is clipped to that width so it covers only the filled
                        // part.
                        if ((barWidth = boostMeter * 104 / 250) > 0) {
                            setClip(132, 0, barWidth, 54);
                            uiSprites[3].palette = 1;
                            uiSprites[3].drawFrame(screenGraphics, 134, 132, 15, 0);
                            setClip(0, 0, 240, 320);
                            uiSprites[3].palette = 0;
                        }
                        animX &= ~4;
                    }
                }
                if ((animX & 8) != 0 && (mask & 0x44) != 0) {
                    // The lap shown is clamped to 1..finishLine2, so it never reads 0 before the
                    // start or past the last lap.
                    int min = Math.min(Math.max(player.lap, 1), finishLine2);
                    uiSprites[3].palette = 0;
                    int valueX = 69;
                    if (gameMode == 3 || gameMode == 2) {
                        valueX = 9;
                    }
                    fillClippedRect(valueX - 7, 20, 7, 9);
                    drawText(new StringBuffer().append("").append(min).toString(), 3, valueX, 20, 24);
                    animX &= ~8;
                }
                if (gameMode != 3 && gameMode != 2 && (animX & 0x10) != 0 && (mask & 0x48) != 0) {
                    fillClippedRect(1, 3, 30, 29);
                    int frame;
                    Sprite icon;
                    int page;
                    if (gameMode == 1) {
                        frame = ammo;
                        icon = uiSprites[3];
                        page = 0;
                    } else {
                        frame = actionState + 1;
                        if (actionState < 3) {
                            icon = uiSprites[3];
                            page = 1;
                        } else {
                            icon = uiSprites[3];
                            page = 0;
                        }
                    }
                    icon.palette = page;
                    uiSprites[3].drawFrame(screenGraphics, 135 + frame, 1, 3, 0);
                    animX &= ~0x10;
                }
                if (gameMode != 3 && gameMode != 2 && (animX & 0x20) != 0 && (mask & 0x48) != 0) {
                    int lapNumber = gameMode == 1 ? hudValues[0] - 1 : animCount;
                    fillClippedRect(39, 3, 12, 9);
                    uiSprites[3].palette = 0;
                    drawText(new StringBuffer().append("").append(lapNumber + 1).toString(), 3, 39, 3, 20);
                    animX &= ~0x20;
                }
                if ((animX & 0x40) != 0 && (mask & 0x50) != 0) {
                    fillClippedRect(168, 0, 70, 12);
                    uiSprites[3].palette = 1;
                    drawNumberWidth(bonusPoints, 108, 0, 3, 238, 0, 24);
                    animX &= ~0x40;
                    uiSprites[3].palette = 0;
                }
                if ((animX & 0x200) != 0) {
                    animX &= ~0x200;
                }
                if ((animX & 0x400) != 0) {
                    fillClippedRect(0, 33, 30, 21);
                    animX &= ~0x400;
                }
                if ((mask & 0x41) != 0) {
                    if ((animX & 0x80) != 0) {
                        int rectX;
                        int rectY;
                        int rectW;
                        if (gameMode != 4 && gameMode != 5) {
                            rectX = 30;
                            rectY = 33;
                            rectW = 210;
                        } else {
                            rectX = 0;
                            rectY = 33;
                            rectW = 240;
                        }
                        fillClippedRect(rectX, rectY, rectW, 21);
                        animX &= ~0x80;
                    }
                    if ((animX & 1) != 0) {
                        if (alertDeadline != -1) {
                            String label = Strings.getString(alertDeadline);
                            uiSprites[3].measure(label, 0, label.length());
                            int textH = Sprite.textWidth;
                            // The label is centred on x 120. Outside modes 4 and 5 it is kept
                            // right of x 30, the same column the 0x80 clear leaves alone.
                            int textX = 120 - (textH >> 1);
                            if (gameMode != 4 && gameMode != 5 && textX < 30) {
                                textX = 30;
                            }
                            if (alertDeadline == 88) {
                                int dialogValue = dialogChoice;
                                if (!metricUnits) {
                                    // The value is rescaled by 1000/914 when metricUnits is off;
                                    // 100 becomes 109.
                                    dialogValue = dialogValue * 1000 / 914;
                                }
                                formatNumber(dialogValue, metricUnits ? 106 : 107, 0);
                                uiSprites[3].measure(new String(fontData, "UTF-8"), fontWidth, fontHeight);
                                textX -= Sprite.textWidth >> 1;
                                // The span is set only for this draw and reset to -1 afterwards,
                                // so later text is not affected by it.
                                Sprite.spanStart = fontWidth;
                                Sprite.spanEnd = fontHeight;
                                drawUtf8Text(fontData, 3, textX + textH, 38, 20);
                                Sprite.spanStart = -1;
                                Sprite.spanEnd = -1;
                            }
                            drawTextById(alertDeadline, 3, textX, 38, 20);
                            if (alertDeadline != 88) {
                                Math.min(clipY, 3);
                            }
                        }
                        animX &= ~1;
                    }
                }
                if (player.raceState != -1) {
                    if ((animX & 0x800) != 0) {
                        int[] values;
                        int valueIndex;
                        if (gameMode == 3) {
                            int rank;
                            // The rank is capped at 2 so it stays within the three hudValues
                            // entries and the three labels 66..68. Mode 2 reads the entries in
                            // reverse order.
                            if ((rank = actionState) > 2) {
                                rank = 2;
                            }
                            uiSprites[3].palette = 2;
                            drawTextById(66 + rank, 3, 120, 5, 17);
                            values = hudValues;
                            valueIndex = 0 + rank;
                            drawText(formatTime((long) values[valueIndex], 11), 3, 120, 22, 17);
                        } else if (gameMode == 2) {
                            int rank;
                            // In mode 2 a positive actionState is shifted down by one before the
                            // cap.
                            if ((rank = actionState > 0 ? actionState - 1 : actionState) > 2) {
                                rank = 2;
                            }
                            uiSprites[3].palette = 2;
                            drawTextById(66 + rank, 3, 120, 5, 17);
                            values = hudValues;
                            valueIndex = 2 - rank;
                            drawText(formatTime((long) values[valueIndex], 11), 3, 120, 22, 17);
                        }
                        animX &= ~0x800;
                    }
                    if ((animX & 0x1000) != 0) {
                        uiSprites[3].palette = 3;
                        int px;
                        int py;
                        int pw;
                        int ph;
                        int pf;
                        if (gameMode == 3) {
                            drawTextById(47, 3, 120, 40, 17);
                            uiSprites[3].palette = 2;
                            px = 69;
                            py = 3;
                            pw = 235;
                            ph = 40;
                            pf = 24;
                            drawTextById(px, py, pw, ph, pf);
                        } else if (gameMode == 2) {
                            px = 48;
                            py = 3;
                            pw = 120;
                            ph = 40;
                            pf = 17;
                            drawTextById(px, py, pw, ph, pf);
                        }
                        uiSprites[3].palette = 3;
                        drawText(formatTime((long) eventCounter, 11), 3, 120, 58, 17);
                    }
                    if ((animX & 0x2000) != 0) {
                        if (gameMode == 3) {
                            if (bestTime2 > 0L) {
                                drawText(new StringBuffer().append("+").append(bestTime2).append(".0 S").toString(), 3, 235, 58, 24);
                            } else {
                                drawText("0.0 S", 3, 235, 58, 24);
                            }
                        } else if (gameMode == 2) {
                            if (lastScore > 0) {
                                uiSprites[3].palette = 0;
                                drawText(new StringBuffer().append("").append(bestScore).toString(), 3, 120, 80, 17);
                            }
                            if (currentLabel != null && infoTimer > 0) {
                                uiSprites[3].palette = 1;
                                drawText(currentLabel, 3, 120, 120, 17);
                                infoTimer--;
                            }
                        }
                    }
                }
                if ((animX & 0x10000) != 0 && (mask & 0x60) != 0) {
                    drawHudOverlay();
                    animX &= ~0x10000;
                }
            }
            drawHeader2();
            drawScoreBar();
            setClip(0, 0, 240, 320);
            if ((gameMode == 0 || gameMode == 1) && boostMeter == 250) {
                if (gameState == 47 || gameState == 48 || gameState == 49 || gameState == 51) {
                    Sprite icon;
                    int frame;
                    // With a full meter in these states the icon palette toggles every 8 frames to
                    // make it blink.
                    if ((animFrame >> 3 & 1) == 0) {
                        icon = uiSprites[3];
                        frame = 0;
                    } else {
                        icon = uiSprites[3];
                        frame = 1;
                    }
                    icon.palette = frame;
                }
                uiSprites[3].drawFrame(screenGraphics, 134, 132, 15, 0);
            }
            uiSprites[3].palette = 0;
            if (loadingProgress > 0) {
                // loadingProgress counts down by the frame time, and the bitmap is shown until it
                // reaches zero.
                loadingProgress -= frameDelta;
                drawBitmap(25, 114);
            }
        }
        // The results table is drawn whenever raceState is -1, on top of whichever branch ran
        // above. Mode 4 shows only the heading.
        if (player.raceState == -1) {
            uiSprites[3].palette = 0;
            drawTextById(49, 3, 120, 40, 17);
            int lineY = 70;
            String label = "";
            if (gameMode == 4) {
                uiSprites[3].palette = 1;
                return;
            }
            for (int line = 0; line < 3; line++) {
                uiSprites[3].palette = 1;
                drawTextById(66 + line, 3, 110, lineY, 24);
                String text;
                if (gameMode == 1) {
                    // In mode 1 the table lists plain numbers; modes 2 and 3 list times in
                    // opposite orders. Any other mode reuses the previous label, starting from an
                    // empty string.
                    text = new StringBuffer().append("").append(hudValues[2 - line]).append(" ").toString();
                    label = text;
                } else {
                    int[] values;
                    int valueIndex;
                    if (gameMode == 2) {
                        values = hudValues;
                        valueIndex = 2 - line;
                        text = formatTime((long) values[valueIndex], 11);
                        label = text;
                    } else if (gameMode == 3) {
                        values = hudValues;
                        valueIndex = 0 + line;
                        text = formatTime((long) values[valueIndex], 11);
                        label = text;
                    }
                }
                drawText(label, 3, 130, lineY, 20);
                lineY += 15;
            }
        }
    }

    private static void updateCamera(int speed) {
        cameraAngle = 1024;
        int lo = player.checkpoints[Vehicle.checkpointIndex - 1];
        int hi = player.checkpoints[Vehicle.checkpointIndex];
        int t;
        int clamped;
        // t is the progress through the current checkpoint segment scaled to 512 and clamped to
        // 0..768, so cameraAngle ends up in 1024..1792. Halfway through a segment gives 256, so
        // the angle is 1280. Vehicle.checkpointIndex must be at least 1, and the two checkpoints
        // must differ, or the division fails.
        if ((t = (player.distance - lo) * 512 / (hi - lo)) > 768) {
            clamped = 768;
            t = clamped;
        } else if (t < 0) {
            clamped = 0;
            t = clamped;
        }
        cameraAngle += t;
        if (player.distance != player.lastDistance) {
            // When the player moved, the angle blends from animSpeed toward the target with weight
            // speed * 5 clamped to 0..4096. A speed of 400 gives 2000/4096, about halfway. The
            // animFrame & 0x10 term then adds 0 or 16, switching every 16 frames.
            cameraAngle = animSpeed + (Math.min(Math.max(speed * 5, 0), 4096) * ((cameraAngle & 0x7ff) - animSpeed) >> 12);
            cameraAngle += animFrame & 0x10;
        }
    }

    private static void drawIntro() {
        int slideA = 0;
        int slideB = 0;
        int lineLen = 0;
        // progress counts up as endTimer falls from 14336. Over the first 2048 units the black
        // bars slide in; at 1024 the top is 20 high and the bottom 17. Over the next 1638 units
        // the line grows from 0 to 169 pixels.
        int progress = 14336 - endTimer;
        setClip(0, 0, 240, 320);
        int topH;
        int bottomH;
        if (progress < 2048) {
            topH = 40 * progress / 2048;
            bottomH = 35 * progress / 2048;
        } else {
            topH = 40;
            bottomH = 35;
            lineLen = progress < 3686 ? 169 * (progress - 2048) / 1638 : 169;
        }
        byte mode;
        if ((mode = configBytes[4]) == 1) {
            uiSprites[3].palette = 0;
            drawParagraph(wrapText(Strings.getString(95), 3, 160), 3, 120, 60, 17);
            sprites[Levels.assetIds[mode][1]].drawFrame(screenGraphics, 0, -20, 320, 0);
        }
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 240, topH);
        // The bottom fill is taller than the space left and is cut off by the clip at the screen
        // edge.
        screenGraphics.fillRect(0, 320 - bottomH, 240, 320);
        // The header sprite and its title move with the top bar, so they slide in together.
        sprites[28].drawFrame(screenGraphics, 0, 0, topH - 40, 0);
        screenGraphics.setColor(7704471);
        screenGraphics.drawLine(240, 20, 240 - lineLen, 20);
        uiSprites[0].palette = 0;
        drawTextById(70, 0, 120, 25 - (40 - topH), 17);
        if (gameState != 43) {
            uiSprites[3].palette = 0;
            drawTextById(72, 3, 120, 303 + (35 - bottomH), 3);
        }
        // While the line is growing the bottom sprite is revealed in step with it; after that its
        // animation loops with animFrame.
        if (progress > 2048) {
            if (progress < 3686) {
                Vehicle.drawRevealed(sprites[28], 0, 0, 285, progress - 2048, 3686);
                return;
            }
            int frameCount = sprites[28].frameCount(1);
            sprites[28].drawAnimFrame(screenGraphics, 1, animFrame % frameCount, 0, 285, 0);
        }
    }

    private static void drawMessage(byte[] message, int y, int tag) {
        screenGraphics.setColor(0);
        fillClippedRect(0, 0, 240, 54);
        fillClippedRect(0, 289, 240, 31);
        // The top and bottom bars are always cleared to black; the message text is skipped in
        // state 43 or when there is none.
        if (message != null && gameState != 43) {
            drawUtf8Text(wrapUtf8(message, 3, 230), 3, 120, y, tag);
        }
        drawCompass();
    }

    private static void drawScoreBar() {
        // The bar is repainted only when a target moved; the drawn values are cached in animScale
        // and animPhase at the end. A value from 0..4096 maps to x 21..112; for example 2048 lands
        // at 45 + 21 + 9 = 75.
        if (animScale != animYTarget || animPhase != animY) {
            int barX;
            // The clip starts at the smaller of the old and new positions, so the part left behind
            // by a shrinking bar is covered by the background frame.
            setClip(barX = (Math.min(animPhase, animY) * 91 >> 12) + 21, 305, 103, 12);
            coinSprite.drawFrame(screenGraphics, 6, 21, 319, 0);
            int xTarget = (animXTarget * 91 >> 12) + 21 + 9;
            int yTarget = (animY * 91 >> 12) + 21 + 9;
            int zTarget = (animYTarget * 91 >> 12) + 21 + 9;
            // slanted bar, one line per pixel row
            for (int row = 0; row < 9; row++) {
                screenGraphics.setColor(Palette.barColors[0][row]);
                // Each row starts one pixel further left, which slants the bar's edges.
                screenGraphics.drawLine(xTarget - row, 306 + row, 121 - row, 306 + row);
                if (animXTarget != animYTarget) {
                    screenGraphics.setColor(Palette.barColors[1][row]);
                    screenGraphics.drawLine(zTarget - row, 306 + row, xTarget - row, 306 + row);
                }
                if (animXTarget != animY) {
                    screenGraphics.setColor(Palette.barColors[2][row]);
                    screenGraphics.drawLine(yTarget - row, 306 + row, xTarget - row, 306 + row);
                }
            }
            animScale = animYTarget;
            animPhase = animY;
        }
    }

}
