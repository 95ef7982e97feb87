import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    static final int[] codeTable = new int[]{0x117, 0x118, 0x119, 0x11a, 0x11c, 0x11d, 0x11e, 0x120, 0x121, 0x122, 0x124, 0x125, 0x128, 0x129, 0x127, 0x126};
    static final int[][] paramTable;
    static final int[][] levels;
    static final int levelCount;
    static final int[][] cars;
    static final int carCount;
    static final int[][] orderTable;
    static final int[] valueTable;
    static Graphics screenGraphics;
    static Image screenImage;
    static Graphics offscreenGraphics;
    /**
     * When the player vehicle is inactive, its label bitmap is built from two renders merged into
     * one. The sprite 9 frame sits at its own offset added to the player frame's offset, and the
     * merged box covers both. Example: the player frame is at x -10, width 20, and the first frame
     * is at x 2, width 8. Then firstLeft is -8, left is -10 and width is max(10, 0) - (-10) = 20.
     */
    static long timestamp;
    static boolean activeFlag;
    static int tickCount;
    static int frameCount;
    static int nextState;
    static int gameState;
    static boolean redrawNeeded;
    static boolean inputBlocked;
    static Graphics fullScreenGraphics;
    static Image fullScreenImage;
    static int paletteIndex;
    static Sprite splashSprite;
    static Sprite titleSprite;
    static Sprite[] menuSprites;
    static byte[] selection;
    static int raceMode;
    static boolean soundOn;
    static boolean pausedFlag;
    static int[] scoreValues;
    static String messageText;
    static int textOffset;
    static int textLength;
    static int textTimer;
    static boolean customLevel;
    static int customLevelIndex;
    static int[] dataOffsets;
    static int[] dataLengths;
    static byte[] groupSizes;
    static int[][] groupData;
    static byte[][] groupBytes;
    static byte[][][] groupFrames;
    static byte[] rawData;
    static int[] baseValues;
    static int[] hudValues;
    static byte[][] carColorSlots;
    static byte[] slotFlags;
    static int[][] carStats;
    static int[][] carExtra;
    static byte[] carSpriteIds;
    static short[][] carParams;
    static byte[] sortOrder;
    static int[] sortValues;
    static byte sortCount;
    static byte[][][] levelEntryBytes;
    static int[][][] levelEntries;
    static int[] carResults;
    static int score;
    static int rank;
    static Image previewImage;
    static Sprite[] sprites;
    static Image pendingImage;
    static byte[][] bitmapSizes;
    static int[][] bitmapPixels;
    static Image bufferImage;
    static Graphics bufferGraphics;
    static int[] effectQueueValues;
    static int[] colOffsets;
    static boolean[] effectQueueFlags;
    static Sprite[] layerSprites;
    static Sprite markerSprite;
    static Sprite arrowSprite;
    static short[] layerFrameIndexes;
    static short[][] layerFrameOffsets;
    static int loadStep;
    static int loadIndex;
    static int[] imageIds;
    static int[] pixelBuffer;
    static Image[] tileImages;
    static Image backImage;
    static Image frontImage;
    static Image[][] tileFrames;
    static byte tileSize;
    static short[] tileColumns;
    static int[] racerIds;
    static int[] checkpointX;
    static int[] checkpointY;
    static int[] checkpointZ;
    static int[] racerLaps;
    static int[] racerTimes;
    static int[] racerSpeeds;
    static int[] checkpointAngles;
    static int[] racerOrder;
    static int[] checkpointWidths;
    static int[] checkpointFlags;
    static short[] lineCounts;
    static Vehicle[][] lineVehicles;
    static short[] gridCounts;
    static Vehicle[][] gridVehicles;
    static int[] segmentStart;
    static int[] segmentEnd;
    static int[] segmentLength;
    static int playerSpriteIndex;
    static Vehicle playerVehicle;
    static Vehicle pacerVehicle;
    static Vehicle rivalVehicle;
    static Vehicle dummyVehicle;
    static Vehicle ghostVehicle;
    static Vehicle escortVehicle;
    static Vehicle[] extraVehicles;
    static boolean[] tileUsed;
    static int[] extraValues;
    static int[][] resultTable;

    // Runs one loading step per call and returns true once loading has finished.
    private static boolean advanceLoadStep() throws Exception {
        System.gc();
        switch (loadStep) {
            case 1: 
                Strings.open("/3");
                Strings.loadPalette(0, paletteIndex);
                Strings.close();
                break;
            case 3: {
                GameScreen.saveRecord();
                if (fullScreenImage == null) {
                    // The full-screen image is created only when absent, so repeated loads reuse
                    // it until unloadLevel clears it.
                    fullScreenImage = Image.createImage(240, 320);
                    fullScreenGraphics = fullScreenImage.getGraphics();
                }
                carStats = new int[carCount][9];
                carExtra = new int[carCount][];
                carSpriteIds = new byte[carCount];
                carParams = new short[carCount][6];
                slotFlags = new byte[9];
                hudValues = new int[5];
                carResults = new int[carCount];
                Strings.open("/7");
                loadIndex = 0;
                break;
            }
            case 4: {
                // Steps 3 and 4 share the "/7" stream. It stays open across calls while one
                // traffic entry is loaded per call, and is closed on the call after the last one.
                if (loadIndex < carCount) {
                    GameScreen.loadTraffic(loadIndex);
                    --loadStep;
                    ++loadIndex;
                    break;
                }
                Strings.close();
                break;
            }
            case 5: {
                // Steps 5 to 8 read from the "/4" stream opened here, which is closed in step 8.
                Strings.open("/4");
                break;
            }
            case 6: {
                splashSprite = new Sprite();
                splashSprite = GameScreen.loadSprite(26, false, 0, -1);
                splashSprite.setFrame(1, 0, -1, -1);
                splashSprite.state = 0;
                GameScreen.drawScreen();
                splashSprite.draw(screenGraphics, 0, 120, 120, 0);
                GameScreen.restoreGraphics();
                splashSprite.release();
                System.gc();
                break;
            }
            case 7: {
                titleSprite = GameScreen.loadSprite(27, false, 0, -1);
                titleSprite.setFrame(0, 0, -1, -1);
                titleSprite.release();
                break;
            }
            case 8: {
                menuSprites = new Sprite[6];
                for (int i = 0; i < 6; ++i) {
                    GameScreen.menuSprites[i] = GameScreen.loadSprite(28 + i, false, 0, -1);
                }
                Strings.close();
                break;
            }
            case 9: {
                // Steps 10 to 25 read from the "/5" stream opened here, which is closed in step
                // 25.
                Strings.open("/5");
                break;
            }
            case 10: {
                // The old layer sprite is dropped and collected before the replacement is loaded,
                // so both are not held at once.
                GameScreen.layerSprites[0] = null;
                System.gc();
                GameScreen.loadLayerSprite(0, 0);
                GameScreen.layerSprites[0].setFrame(1, 0, -1, -1);
                GameScreen.layerSprites[0].setFrame(0, 0, -1, -1);
                GameScreen.layerSprites[0].setFrame(2, 0, -1, -1);
                GameScreen.layerSprites[0].setFrame(3, 0, -1, -1);
                GameScreen.layerSprites[0].setFrame(4, 0, -1, -1);
                GameScreen.layerSprites[0].release();
                break;
            }
            case 11: {
                GameScreen.layerSprites[1] = null;
                System.gc();
                GameScreen.loadLayerSprite(1, 1);
                GameScreen.layerSprites[1].setFrame(1, 0, -1, -1);
                GameScreen.layerSprites[1].setFrame(0, 0, -1, -1);
                GameScreen.layerSprites[1].setFrame(2, 0, -1, -1);
                GameScreen.layerSprites[1].setFrame(3, 0, -1, -1);
                GameScreen.layerSprites[1].setFrame(4, 0, -1, -1);
                GameScreen.layerSprites[1].release();
                break;
            }
            case 12: {
                GameScreen.layerSprites[2] = null;
                System.gc();
                GameScreen.loadLayerSprite(2, 2);
                GameScreen.layerSprites[2].setFrame(1, 0, -1, -1);
                GameScreen.layerSprites[2].setFrame(0, 0, -1, -1);
                GameScreen.layerSprites[2].setFrame(2, 0, -1, -1);
                GameScreen.layerSprites[2].release();
                break;
            }
            case 13: {
                GameScreen.loadLayerSprite(3, 3);
                GameScreen.layerSprites[3].setFrame(0, 0, -1, -1);
                GameScreen.layerSprites[3].setFrame(1, 0, -1, -1);
                GameScreen.layerSprites[3].release();
                break;
            }
            case 14: {
                loadIndex = 0;
                sprites[9] = GameScreen.loadSprite(9, false, 8, 21);
                break;
            }
            case 16: {
                if (loadIndex < carCount) {
                    // Cars with a sprite id of -1 have no slot to load and are skipped.
                    if (GameScreen.carSpriteIds[loadIndex] != -1) {
                        GameScreen.loadSpriteSlot(GameScreen.carSpriteIds[loadIndex], false);
                    }
                    --loadStep;
                    ++loadIndex;
                    break;
                }
                loadIndex = 0;
                break;
            }
            case 17: {
                if (loadIndex < GameData.trackCount) {
                    GameScreen.loadSpriteSlot(29 + loadIndex, false);
                    ++loadIndex;
                    --loadStep;
                    break;
                }
                loadIndex = 0;
                break;
            }
            case 18: {
                GameScreen.loadSpriteSlot(32, true);
                break;
            }
            case 19: {
                GameScreen.loadSpriteSlot(33, true);
                break;
            }
            case 20: {
                GameScreen.loadSpriteSlot(34, true);
                GameScreen.loadSpriteSlot(49, true);
                break;
            }
            case 21: {
                if (loadIndex < carCount) {
                    GameScreen.loadSpriteSlot(GameScreen.cars[loadIndex][2], false);
                    ++loadIndex;
                    --loadStep;
                    break;
                }
                byte selectedCar;
                GameScreen.ensureSpriteLoaded(selectedCar = GameScreen.selection[0], GameScreen.carColorSlots[selectedCar][0]);
                loadIndex = 0;
                break;
            }
            case 22: {
                GameScreen.loadSpriteSlot(45, true);
                break;
            }
            case 23: {
                GameScreen.loadSpriteSlot(46, false);
                GameScreen.loadSpriteSlot(47, true);
                break;
            }
            case 24: {
                GameScreen.loadSpriteSlot(48, false);
                break;
            }
            case 25: {
                GameScreen.loadSpriteSlot(50, true);
                Strings.close();
                break;
            }
            case 31: {
                Strings.open("/1");
                GameScreen.loadSpriteData(5);
                byte largest = 0;
                for (int i = 0; i < 9; ++i) {
                    if (largest < GameScreen.groupSizes[i])
                        largest = GameScreen.groupSizes[i];
                }
                // The sort buffers are sized to the longest of the largest group, the car list,
                // the level list and 9. This lets the same sortOrder and sortValues sort any of
                // those lists. Example: group sizes up to 12, 8 cars and 5 levels give 12.
                int size = Math.max(largest, carCount);
                size = Math.max(size, levelCount);
                size = Math.max(size, 9);
                GameScreen.sortOrder = new byte[size];
                GameScreen.sortCount = 0;
                GameScreen.sortValues = new int[size];
                Strings.close();
                break;
            }
            case 32: {
                GameScreen.levelEntryBytes = new byte[levelCount][][];
                GameScreen.levelEntries = new int[levelCount][][];
                Strings.open("/2");
                for (int level = 0; level < levelCount; ++level) {
                    // Fields are read in stream order, not index order, so the sequence of reads
                    // must match the data layout. The 32-byte block follows them.
                    Strings.openTrack(GameScreen.levels[level][0]);
                    int count = Strings.readByte();
                    GameScreen.levelEntryBytes[level] = new byte[count][32];
                    GameScreen.levelEntries[level] = new int[count][10];
                    for (int entry = 0; entry < count; ++entry) {
                        GameScreen.levelEntries[level][entry][0] = Strings.readByte();
                        GameScreen.levelEntries[level][entry][6] = Strings.readShort();
                        GameScreen.levelEntries[level][entry][7] = Strings.readShort();
                        GameScreen.levelEntries[level][entry][8] = Strings.readShort();
                        GameScreen.levelEntries[level][entry][1] = Strings.readByte();
                        GameScreen.levelEntries[level][entry][9] = Strings.readByte();
                        GameScreen.levelEntries[level][entry][2] = Strings.readByte();
                        GameScreen.levelEntries[level][entry][3] = Strings.readShort();
                        GameScreen.levelEntries[level][entry][4] = Strings.readByte();
                        GameScreen.levelEntries[level][entry][5] = Strings.readByte();
                        Strings.readBytes(GameScreen.levelEntryBytes[level][entry], 0, 32);
                        // Variable-length data is skipped: a count byte followed by 5 bytes per
                        // item, then a short point count followed by 2 bytes per point.
                        Strings.skip(5 * Strings.readByte());
                        int pointCount = Strings.readShort();
                        Strings.skip(pointCount * 2);
                        // Only entry types 2 and 3 have their three coordinates scaled by 1000.
                        // Example: 15 becomes 15000.
                        if (GameScreen.levelEntries[level][entry][0] == 3 || GameScreen.levelEntries[level][entry][0] == 2) {
                            GameScreen.levelEntries[level][entry][6] *= 1000;
                            GameScreen.levelEntries[level][entry][7] *= 1000;
                            GameScreen.levelEntries[level][entry][8] *= 1000;
                        }
                    }
                }
                Strings.close();
                break;
            }
            case 33: {
                Strings.open("/6");
                Strings.loadTrack(0);
                Strings.loadTrack(1);
                Strings.loadTrack(7);
                Strings.loadTrack(8);
                Strings.close();
                break;
            }
            case 34: {
                // Mode 1 is chosen only when gameState is 35; every other state uses mode 0.
                Strings.loadMode(GameScreen.gameState == 35 ? 1 : 0, 0);
                GameScreen.applyVolume();
                break;
            }
            case 35: {
                rank = GameScreen.levelForScore(score);
                break;
            }
            case 37: {
                GameScreen.updateLevel();
                break;
            }
            case 39: {
                return true;
            }
            default:
                break;
        }
        ++loadStep;
        return false;
    }

    /**
     * Frees the level data and sprites, keeping only the sprite named by the level table for the
     * selected slot.
     */
    private static void unloadLevel() throws Exception {
        fullScreenImage = null;
        fullScreenGraphics = null;
        // A negative selection[4] falls back to slot 1. advanceLoadStepB step 16 uses the same
        // rule, so the sprite kept here is the one finished there.
        byte levelSlot = GameScreen.selection[4] < 0 ? (byte) 1 : GameScreen.selection[4];
        int keptSprite = GameData.levelTable[levelSlot][1];
        for (int index = 0; index < 51; ++index) {
            if (index == keptSprite)
                continue;
            GameScreen.clearSprite(index);
        }
        Strings.releaseGroup(0);
        Strings.releaseSlot(0);
        // These entries match the tracks 0, 1, 7 and 8 loaded in advanceLoadStep step 33.
        Strings.releaseEntry(0);
        Strings.releaseEntry(1);
        Strings.releaseEntry(7);
        Strings.releaseEntry(8);
        GameScreen.rawData = null;
        GameScreen.dataOffsets = null;
        GameScreen.dataLengths = null;
        GameScreen.groupSizes = null;
        GameScreen.groupData = null;
        GameScreen.groupBytes = null;
        GameScreen.groupFrames = null;
        GameScreen.hudValues = null;
        GameScreen.carStats = null;
        GameScreen.slotFlags = null;
        GameScreen.sortOrder = null;
        GameScreen.levelEntryBytes = null;
        GameScreen.levelEntries = null;
        GameScreen.carResults = null;
        GameScreen.clearHudSprites();
        Strings.releaseAll();
        // menuSprites may already be null when nothing from the menu steps was loaded.
        if (GameScreen.menuSprites != null) {
            for (int index = 0; index < GameScreen.menuSprites.length; ++index) {
                GameScreen.menuSprites[index].release();
                GameScreen.menuSprites[index] = null;
            }
            GameScreen.menuSprites = null;
        }
        GameScreen.messageText = null;
        GameScreen.titleSprite = null;
    }

    /**
     * This second staged loader follows the same one-step-per-call rule and returns true at step
     * 28.
     */
    private static boolean advanceLoadStepB() throws Exception {
        System.gc();
        switch (loadStep) {
            case 1: {
                GameScreen.saveRecord();
                // tileUsed has one flag per sprite slot 0..50. Steps 11 to 13 set the flags, step
                // 14 loads the marked slots, and step 27 drops the array.
                GameScreen.tileUsed = new boolean[51];
                Strings.open("/3");
                Strings.loadPalette(1, paletteIndex);
                GameScreen.resultTable = new int[10][3];
                break;
            }
            case 2: {
                Strings.open("/6");
                Strings.loadTrack(2 + GameScreen.selection[5]);
                Strings.loadTrack(5);
                Strings.loadTrack(6);
                Strings.loadTrack(7);
                Strings.loadTrack(8);
                Strings.loadMode(2 + GameScreen.selection[5], 0);
                // The per-racer arrays hold 10 entries and the per-checkpoint arrays hold 11.
                GameScreen.racerIds = new int[10];
                GameScreen.checkpointX = new int[11];
                GameScreen.checkpointY = new int[11];
                GameScreen.checkpointZ = new int[11];
                GameScreen.racerLaps = new int[10];
                GameScreen.racerTimes = new int[10];
                GameScreen.racerSpeeds = new int[10];
                GameScreen.checkpointAngles = new int[11];
                GameScreen.racerOrder = new int[10];
                GameScreen.checkpointWidths = new int[11];
                GameScreen.checkpointFlags = new int[11];
                GameScreen.lineCounts = new short[10];
                GameScreen.lineVehicles = new Vehicle[10][10];
                GameScreen.gridCounts = new short[10];
                GameScreen.gridVehicles = new Vehicle[10][10];
                GameScreen.segmentStart = new int[11];
                GameScreen.segmentEnd = new int[11];
                GameScreen.segmentLength = new int[11];
                GameScreen.previewImage = Image.createImage(120, 100);
                break;
            }
            case 3: {
                if (GameScreen.customLevel) {
                    GameScreen.loadLevel(GameScreen.levels[GameScreen.customLevelIndex][0], 0);
                    break;
                }
                GameScreen.loadLevel(GameScreen.levels[GameScreen.selection[1]][0], GameScreen.selection[2]);
                break;
            }
            case 5: {
                Strings.open("/4");
                GameScreen.backImage = Strings.loadImage(GameScreen.imageIds[0]);
                GameScreen.frontImage = Strings.loadImage(GameScreen.imageIds[1]);
                GameScreen.pixelBuffer = new int[1024];
                GameScreen.tileImages = new Image[2];
                GameScreen.tileFrames = new Image[2][125];
                GameScreen.loadIndex = 0;
                break;
            }
            case 6: {
                GameScreen.tileImages[GameScreen.loadIndex] = Strings.loadImage(GameScreen.imageIds[2 + GameScreen.loadIndex]);
                GameScreen.loadIndex++;
                if (GameScreen.loadIndex < 2) {
                    GameScreen.loadStep--;
                    break;
                }
                GameScreen.loadIndex = 0;
                break;
            }
            case 7: {
                // loadIndex is left at 2 after this step. Step 13 resets it before the next use.
                GameScreen.buildFrame(GameScreen.loadIndex++);
                if (GameScreen.loadIndex < 2) {
                    GameScreen.loadStep--;
                }
                break;
            }
            case 8: {
                GameScreen.tileColumns = new short[125];
                for (int i = 0; i < 125; ++i) {
                    if (GameScreen.tileFrames[0][i] == null) continue;
                    // Column count is the frame width divided by tileSize, so tileSize must be
                    // nonzero. Example: width 96 with tileSize 16 gives 6. Null frames keep a
                    // count of 0.
                    GameScreen.tileColumns[i] = (short)(GameScreen.tileFrames[0][i].getWidth() / GameScreen.tileSize);
                }
                GameScreen.imageIds = null;
                GameScreen.pixelBuffer = null;
                System.gc();
                break;
            }
            case 9: {
                GameScreen.pendingImage = Strings.loadImage(36);
                Strings.close();
                break;
            }
            case 10: {
                GameScreen.releaseTiles(false);
                break;
            }
            case 11: {
                GameScreen.markTileUsed(6);
                GameScreen.markTileUsed(8);
                GameScreen.markTileUsed(7);
                GameScreen.markTileUsed(10);
                break;
            }
            case 12: {
                // Any exception here is swallowed, and the marks after the failing call in this
                // block are skipped.
                try {
                    GameScreen.markTileUsed(26);
                    GameScreen.markTileUsed(47);
                    GameScreen.markTileUsed(28);
                    GameScreen.markTileUsed(27);
                }
                catch (Exception exception) {
                }
                break;
            }
            case 13: {
                GameScreen.playerVehicle = new Vehicle(0);
                GameScreen.playerSpriteIndex = GameScreen.loadVehicle(GameScreen.cars[GameScreen.selection[0]][0], GameScreen.playerVehicle);
                GameScreen.markTileUsed(GameScreen.playerSpriteIndex);
                if (!GameScreen.playerVehicle.isActive) {
                    GameScreen.markTileUsed(9);
                }
                GameScreen.extraVehicles = new Vehicle[2];
                for (int i = 0; i < 2; ++i) {
                    GameScreen.extraVehicles[i] = new Vehicle(4);
                }
                // Modes 2 and 3 create no pacer, ghost, rival or escort vehicle.
                if (GameScreen.raceMode != 2 && GameScreen.raceMode != 3) {
                    GameScreen.markTileUsed(5);
                    GameScreen.pacerVehicle = new Vehicle(2);
                    GameScreen.pacerVehicle.stats = new short[12];
                    GameScreen.pacerVehicle.stats[6] = 120;
                    GameScreen.pacerVehicle.stats[9] = 200;
                }
                if (GameScreen.raceMode != 2 && GameScreen.raceMode != 3) {
                    int index = 0;
                    GameScreen.ghostVehicle = new Vehicle(1);
                    GameScreen.ghostVehicle.copyFrom(GameScreen.playerVehicle);
                    // The ghost copies the player and then halves stats[9]. Example: 200 becomes
                    // 100 through integer division.
                    GameScreen.ghostVehicle.stats[9] /= 2;
                }
                if (GameScreen.raceMode != 2 && GameScreen.raceMode != 3) {
                    GameScreen.rivalVehicle = new Vehicle(3);
                    GameScreen.loadVehicle(10, GameScreen.rivalVehicle);
                    GameScreen.rivalVehicle.stats[9] /= 2;
                    GameScreen.markTileUsed(11);
                }
                GameScreen.dummyVehicle = new Vehicle(5);
                GameScreen.markTileUsed(4);
                if (GameScreen.raceMode != 2 && GameScreen.raceMode != 3) {
                    GameScreen.escortVehicle = new Vehicle(6);
                    GameScreen.escortVehicle.stats = new short[12];
                    GameScreen.escortVehicle.stats[6] = 200;
                    GameScreen.escortVehicle.stats[9] = 200;
                    GameScreen.markTileUsed(23);
                }
                System.gc();
                if (GameScreen.raceMode != 2 && GameScreen.raceMode != 3) {
                    GameScreen.markTileUsed(23);
                }
                GameScreen.markTileUsed(3);
                GameScreen.loadIndex = 0;
                Strings.open("/5");
                break;
            }
            case 14: {
                // Finds the next marked slot and loads one slot per call. The stream is closed
                // once no marked slot remains.
                while (GameScreen.loadIndex < 51 && GameScreen.tileUsed[GameScreen.loadIndex] != true) {
                    ++GameScreen.loadIndex;
                }
                if (GameScreen.loadIndex < 51) {
                    GameScreen.loadSpriteSlot(GameScreen.loadIndex, false);
                    ++GameScreen.loadIndex;
                    --GameScreen.loadStep;
                    break;
                }
                GameScreen.loadIndex = 0;
                Strings.close();
                break;
            }
            case 15: {
                for (int i = 0; i < GameScreen.sprites[7].colors[0].length; ++i) {
                    // Every pixel with nonzero alpha becomes black at alpha 0x66 (about 40%).
                    // Fully transparent pixels stay transparent.
                    if ((GameScreen.sprites[7].colors[0][i] & 0xFF000000) == 0) continue;
                    GameScreen.sprites[7].colors[0][i] = 0x66000000;
                }
                if (GameScreen.raceMode != 2 && GameScreen.raceMode != 3) {
                    GameScreen.sprites[11].setFrame(0, 0, -1, -1);
                    GameScreen.sprites[11].release();
                }
                GameScreen.sprites[6].setFrame(0, 0, -1, -1);
                GameScreen.sprites[6].release();
                GameScreen.sprites[8].setFrame(0, 0, -1, -1);
                GameScreen.sprites[8].release();
                GameScreen.sprites[7].setFrame(0, 0, -1, -1);
                GameScreen.sprites[7].release();
                break;
            }
            case 16: {
                GameScreen.sprites[4].setFrame(0, 0, -1, -1);
                GameScreen.sprites[4].release();
                GameScreen.sprites[26].setFrame(0, 0, -1, -1);
                GameScreen.sprites[26].release();
                GameScreen.sprites[47].setFrame(0, 0, -1, -1);
                GameScreen.sprites[47].release();
                GameScreen.sprites[28].setFrame(0, 0, -1, -1);
                GameScreen.sprites[28].release();
                GameScreen.sprites[27].setFrame(0, 0, -1, -1);
                GameScreen.sprites[27].release();
                byte levelSlot = GameScreen.selection[4] < 0 ? (byte) 1 : GameScreen.selection[4];
                int spriteIndex = GameData.levelTable[levelSlot][1];
                GameScreen.sprites[spriteIndex].setFrame(0, 0, -1, -1);
                GameScreen.sprites[spriteIndex].release();
                break;
            }
            case 17: {
                GameScreen.sprites[10].setImage(GameScreen.pendingImage);
                GameScreen.pendingImage = null;
                System.gc();
                // Layer 3 is replaced by sprite slot 3, which is given the shared frame index and
                // offset tables.
                GameScreen.layerSprites[3] = GameScreen.sprites[3];
                GameScreen.layerSprites[3].frameIndexes = GameScreen.layerFrameIndexes;
                GameScreen.layerSprites[3].frameOffsets = GameScreen.layerFrameOffsets[3];
                GameScreen.layerSprites[3].setFrame(0, 0, -1, -1);
                GameScreen.layerSprites[3].setFrame(1, 0, -1, -1);
                GameScreen.markerSprite = GameScreen.sprites[26];
                GameScreen.arrowSprite = GameScreen.sprites[27];
                Vehicle.playerSprite = GameScreen.sprites[GameScreen.playerSpriteIndex];
                Vehicle.wheelSprite = GameScreen.sprites[11];
                Vehicle.shadowSprite = GameScreen.sprites[6];
                Vehicle.flameSprite = GameScreen.sprites[8];
                Vehicle.smokeSprite = GameScreen.sprites[7];
                Vehicle.tireSprite = GameScreen.sprites[4];
                break;
            }
            case 18: {
                if (GameScreen.raceMode != 2 && GameScreen.raceMode != 3) {
                    int optionCount = GameScreen.playerVehicle.optionCount;
                    // A colour equal to the selected car's slot 0 colour is moved on by one,
                    // wrapping at optionCount. With an optionCount of 1 the wrap lands back on the
                    // same colour.
                    int color = Strings.randomInRange(0, optionCount);
                    if (color == GameScreen.carColorSlots[GameScreen.selection[0]][0]) {
                        color = (color + 1) % optionCount;
                    }
                    GameScreen.sprites[GameScreen.playerSpriteIndex].state = color;
                    Sprite sprite = GameScreen.sprites[GameScreen.playerSpriteIndex];
                    int group = sprite.getGroup(2, 0);
                    GameScreen.renderSpriteFrame(0, GameScreen.playerSpriteIndex, group);
                    sprite = GameScreen.sprites[GameScreen.playerSpriteIndex];
                    group = sprite.getGroup(1, 0);
                    if (GameScreen.playerVehicle.isActive) {
                        GameScreen.renderSpriteFrame(1, GameScreen.playerSpriteIndex, group);
                    } else {
                        // Render both frames and merge them into one bitmap.
                        GameScreen.renderSpriteFrame(1, 9, GameScreen.sprites[9].getGroup(GameScreen.playerVehicle.stats[10], 0));
                        int[] firstPixels = GameScreen.bitmapPixels[1];
                        byte firstWidth = GameScreen.bitmapSizes[1][0];
                        byte firstHeight = GameScreen.bitmapSizes[1][1];
                        byte firstX = GameScreen.bitmapSizes[1][2];
                        byte firstY = GameScreen.bitmapSizes[1][3];
                        // Each render's result is held in locals, and its slot is cleared before
                        // the next render. That way only one rendered bitmap at a time is
                        // referenced from bitmapPixels.
                        GameScreen.bitmapPixels[1] = null;
                        GameScreen.bitmapSizes[1] = null;
                        System.gc();
                        GameScreen.renderSpriteFrame(1, GameScreen.playerSpriteIndex, group);
                        int[] secondPixels = GameScreen.bitmapPixels[1];
                        byte secondWidth = GameScreen.bitmapSizes[1][0];
                        byte secondHeight = GameScreen.bitmapSizes[1][1];
                        byte secondX = GameScreen.bitmapSizes[1][2];
                        byte secondY = GameScreen.bitmapSizes[1][3];
                        GameScreen.bitmapPixels[1] = null;
                        GameScreen.bitmapSizes[1] = null;
                        System.gc();
                        int firstLeft = firstX + secondX;
                        int firstTop = firstY + secondY;
                        int left = Math.min(secondX, firstLeft);
                        int top = Math.min(secondY, firstTop);
                        int width = Math.max(secondX + secondWidth, firstLeft + firstWidth) - left;
                        int height = Math.max(secondY + secondHeight, firstTop + firstHeight) - top;
                        int[] merged = new int[width * height];
                        // The first render is copied whole, row by row, transparent pixels
                        // included. The second render is written only where its alpha is nonzero,
                        // so the player frame always lands on top.
                        for (int row = 0; row < firstHeight; ++row) {
                            System.arraycopy(firstPixels, row * firstWidth, merged, (firstTop - top + row) * width + (firstLeft - left), firstWidth);
                        }
                        for (int row = 0; row < secondHeight; ++row) {
                            for (int col = 0; col < secondWidth; ++col) {
                                if ((secondPixels[row * secondWidth + col] & 0xFF000000) == 0) continue;
                                merged[(secondY - top + row) * width + (secondX - left + col)] = secondPixels[row * secondWidth + col];
                            }
                        }
                        GameScreen.bitmapPixels[1] = merged;
                        // Width, height, left and top are stored as bytes. A merged box wider or
                        // taller than 127 pixels, or an offset outside -128..127, would wrap when
                        // read back.
                        GameScreen.bitmapSizes[1] = new byte[4];
                        GameScreen.bitmapSizes[1][0] = (byte)width;
                        GameScreen.bitmapSizes[1][1] = (byte)height;
                        GameScreen.bitmapSizes[1][2] = (byte)left;
                        GameScreen.bitmapSizes[1][3] = (byte)top;
                    }
                }
                // An active player vehicle skips step 19 with this extra increment, so loadStep
                // advances by two. Otherwise loadIndex is reset for step 19's two passes.
                if (GameScreen.playerVehicle.isActive) {
                    ++GameScreen.loadStep;
                    break;
                }
                GameScreen.loadIndex = 0;
                break;
            }
            case 19: {
                Sprite sprite = GameScreen.sprites[9];
                byte color = GameScreen.carColorSlots[GameScreen.selection[0]][1];
                // Pass 0 uses the group id in stats[10] and pass 1 uses stats[11], both with the
                // colour from slot 1 of the selected car.
                short groupId = GameScreen.playerVehicle.stats[GameScreen.loadIndex == 0 ? 10 : 11];
                for (int groupIndex = 0; groupIndex < sprite.groupCount(groupId); ++groupIndex) {
                    int group = sprite.getGroup(groupId, groupIndex);
                    for (int itemIndex = 0; itemIndex < sprite.itemCount(group); ++itemIndex) {
                        int frame = sprite.getItem(group, itemIndex);
                        sprite.setFrame(color, frame, frame, -1);
                    }
                }
                ++GameScreen.loadIndex;
                if (GameScreen.loadIndex < 2) {
                    GameScreen.loadStep--;
                    break;
                }
                // The sprite is released and handed to Vehicle only after both passes have set
                // their frames.
                sprite.release();
                sprite.state = color;
                Vehicle.labelSprite = sprite;
                GameScreen.clearSprite(9);
                break;
            }
            case 20: {
                GameScreen.renderSpriteFrame(6, 10, 0);
                Sprite sprite = GameScreen.sprites[GameScreen.playerSpriteIndex];
                byte color = GameScreen.carColorSlots[GameScreen.selection[0]][0];
                sprite.state = color;
                sprite.setFrame(color, 0, -1, -1);
                sprite.release();
                break;
            }
            case 22: {
                if (GameScreen.raceMode != 2 && GameScreen.raceMode != 3) {
                    GameScreen.renderSpriteFrame(3, 5, 2);
                    GameScreen.renderSpriteFrame(2, 5, 1);
                    GameScreen.clearSprite(5);
                }
                System.gc();
                break;
            }
            case 23: {
                GameScreen.renderSpriteFrame(5, 7, 1);
                GameScreen.releaseTiles(true);
                break;
            }
            case 24: {
                if (GameScreen.raceMode != 2 && GameScreen.raceMode != 3) {
                    Sprite sprite = GameScreen.sprites[23];
                    sprite.setFrame(0, 0, -1, -1);
                    sprite.release();
                    GameScreen.renderSpriteFrame(4, 23, 0);
                    for (int slot = 0; slot < sprite.slotCount; ++slot) {
                        // Slots 3 and 4 of the current state are kept; the others are cleared
                        // after the frame has been rendered.
                        if (slot >= 3 && slot <= 4) continue;
                        sprite.slots[sprite.state][slot] = null;
                    }
                }
                break;
            }
            case 25: {
                GameScreen.renderSpriteFrame(7, 26, 19);
                GameScreen.renderSpriteFrame(8, 26, 18);
                GameScreen.renderSpriteFrame(9, 26, 17);
                GameScreen.applyStatsToVehicle(GameScreen.playerVehicle, GameScreen.baseValues);
                break;
            }
            case 26: {
                GameScreen.bufferImage = Image.createImage(191, 26);
                GameScreen.bufferGraphics = GameScreen.bufferImage.getGraphics();
                GameScreen.effectQueueValues = new int[1];
                GameScreen.colOffsets = new int[1];
                GameScreen.effectQueueFlags = new boolean[1];
                GameScreen.loadRemaining();
                break;
            }
            case 27: {
                // tileUsed is no longer needed after step 14 and is released here.
                GameScreen.tileUsed = null;
                break;
            }
            case 28: {
                return true;
            }
            default:
                break;
        }
        ++GameScreen.loadStep;
        return false;
    }

}
