import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Main game canvas.
 */
public final class GameView extends GameCanvas implements Runnable {

    static final int[][] fixedTable;
    static final int[][] fixedGrid;
    static Image canvasImage;

    // Pixel buffers for building gradient row images.
    static int[] loadBuffer;
    static int[] pixelBuffer;

    // Resource and rendering helper objects.
    static Image[] cachedImages;
    static byte[][] bitmapSizes;
    static int[][] bitmapPixels;
    static Image[][] frameImages;
    static Sprite[] sprites;
    static boolean engineSoundOn;

    static int gameMode;

    // Level data read by loadLevel.
    static int mapHeight;
    static byte layerCount;
    static int activeLayers;
    static int layerMask;
    static int borderColor;
    static int colorLight;
    static int colorShadow;
    static int cellWidth;
    static int cellHeight;
    static int colorPanel;
    static int offsetX;
    static int particleLife;
    static int colorText;
    static int exitX;
    static int exitY;
    static int exitRadius;
    static int blockedColor;
    static int colorSelect;
    static int skidMarkSide;
    static int colorHud;
    static int colorMenu;
    static int defaultSprite;
    static int colorSky;
    static int colorGround;
    static int colorWater;
    static int colorFire;
    static int colorIce;
    static int effectCount;
    static int colorEven;
    static int colorGlow;
    static int[] effectTimes;
    static byte[] effectTypes;
    static int[][] effectColors;
    static int headlightState;
    static byte[] headlightData;
    static short[] brakeShorts;
    static short[][] bodyShorts;
    static short[][] interiorShorts;
    static byte[] compressedBytes;
    static short[][][] spriteData;
    static short[][] spriteData2;
    static int[] carLightX;
    static int[] carLightY;
    static boolean[] keyboardPressed;

    static int checkpointIndex;
    static int checkpointCount;
    static int jumpPower;
    static int finishLine;
    static int finishCount;
    static int[] cameraXTable;
    static int[] cameraYTable;
    static int[] cameraZTable;
    static int iconColumns;
    static int iconY;
    static int hoverIcon;
    static int mapScaleY;
    static int[] objectAngles;
    static int[] objectHeights;
    static byte[] objectFlags;
    static byte[] markerBytesB;
    static short[] markerShortsB;
    static int pathCount;
    static int[] curveTable;
    static int[] cachedRows;
    static int fogStart;
    static int gridSelected;
    static int gridPage;
    static int[] paletteColors;
    static short[] paletteIndexes;
    static short[] paletteWeights;
    static int frameCounter2;
    static int[] cellCounts;


    /**
     * All level state is static and each call overwrites it. Arrays guarded by a positive count
     * keep their previous contents when that count is zero; only the palette arrays are nulled.
     */
    private static void loadLevel(int aLevelIndex, int aCarIndex) {
        // Any exception ends the load silently, leaving this level's fields set so far mixed with
        // the previous level's.
        try {
            Strings.open("/2");
            Strings.selectEntry(aLevelIndex);
            int aEvent = Strings.readByte();
            int aModifier = 0;
            // Every entry is walked to keep the stream aligned, but only the one at aCarIndex is
            // kept. aCarIndex must be below the count, or the path and marker arrays are not
            // rebuilt for this level.
            for (int i = 0; i < aEvent; i++) {
                Strings.skip(7);
                if (i == aCarIndex) {
                    aModifier = Strings.readByte();
                } else {
                    Strings.readByte();
                }
                Strings.skip(38);
                int aNumAgents = Strings.readByte();
                if (i == aCarIndex) {
                    pathCount = aNumAgents;
                    // Three ints per path entry, read as short, byte and short: the same 5 bytes
                    // skipped for other entries.
                    curveTable = new int[pathCount * 3];
                    for (int j = 0; j < pathCount; j++) {
                        curveTable[j * 3 + 0] = Strings.readShort();
                        curveTable[j * 3 + 1] = Strings.readByte();
                        curveTable[j * 3 + 2] = Strings.readShort();
                    }
                } else {
                    Strings.skip(5 * aNumAgents);
                }
                int aDefenceCount = Strings.readShort();
                if (i == aCarIndex) {
                    markerShortsB = new short[aDefenceCount];
                    for (int j = 0; j < aDefenceCount; j++) {
                        short aOldX = (short) Strings.readShort();
                        markerShortsB[j] = aOldX;
                    }
                } else {
                    Strings.skip(aDefenceCount * 2);
                }
            }
            cellCounts = new int[7];
            cellCounts[0] = Strings.readByte();
            cellCounts[1] = Strings.readByte();
            iconColumns = 66 + Strings.readByte();
            iconY = 66 + Strings.readByte();
            hoverIcon = Strings.readByte();
            mapScaleY = Strings.readByte();
            // Colours are stored as three RGB bytes and made fully opaque.
            borderColor = (255 << 24) | (Strings.readByte() << 16) | ((Strings.readByte() & 255) << 8) | (Strings.readByte() & 255);
            colorLight = (255 << 24) | (Strings.readByte() << 16) | ((Strings.readByte() & 255) << 8) | (Strings.readByte() & 255);
            colorShadow = (255 << 24) | (Strings.readByte() << 16) | ((Strings.readByte() & 255) << 8) | (Strings.readByte() & 255);
            cellWidth = (255 << 24) | (Strings.readByte() << 16) | ((Strings.readByte() & 255) << 8) | (Strings.readByte() & 255);
            cellHeight = (255 << 24) | (Strings.readByte() << 16) | ((Strings.readByte() & 255) << 8) | (Strings.readByte() & 255);
            fogStart = Strings.readShort();
            cellCounts[2] = Strings.readByte();
            cellCounts[3] = Strings.readByte();
            cellCounts[4] = Strings.readShort();
            cellCounts[5] = Strings.readShort();
            cellCounts[6] = Strings.readShort();
            colorPanel = (255 << 24) | (Strings.readByte() << 16) | ((Strings.readByte() & 255) << 8) | (Strings.readByte() & 255);
            colorText = (255 << 24) | (Strings.readByte() << 16) | ((Strings.readByte() & 255) << 8) | (Strings.readByte() & 255);
            // These three bytes are read only to keep the stream aligned.
            Strings.readByte();
            Strings.readByte();
            Strings.readByte();
            gridSelected = Strings.readShort();
            gridPage = Strings.readShort();
            colorHud = (255 << 24) | (Strings.readByte() << 16) | ((Strings.readByte() & 255) << 8) | (Strings.readByte() & 255);
            colorMenu = (255 << 24) | (Strings.readByte() << 16) | ((Strings.readByte() & 255) << 8) | (Strings.readByte() & 255);
            int aShowClickCounts = (byte) Strings.readByte();
            layerCount = (byte) ((aShowClickCounts & 0x70) >> 4);
            layerMask = (byte) (aShowClickCounts & 0xf);
            // Zero in bits 4-6 gives a zero layerCount, which throws here and ends the load. For
            // example, gridSelected 100 and layerCount 4 give offsetX 50 and particleLife -75, so
            // four steps of 50 from -75 are centred on zero.
            offsetX = (gridSelected * 2) / layerCount;
            particleLife = (-(offsetX * layerCount) / 2) + (offsetX / 2);
            activeLayers = 0;
            // Counts the set bits of layerMask among the low layerCount bits; higher mask bits are
            // ignored.
            for (int i = 0; i < layerCount; i++) {
                if (((layerMask >> i) & 1) == 1) {
                    activeLayers++;
                }
            }
            blockedColor = (255 << 24) | (Strings.readByte() << 16) | ((Strings.readByte() & 255) << 8) | (Strings.readByte() & 255);
            colorSelect = (255 << 24) | (Strings.readByte() << 16) | ((Strings.readByte() & 255) << 8) | (Strings.readByte() & 255);
            defaultSprite = Strings.readByte();
            // 255 stands for no default sprite.
            if (defaultSprite == 255) {
                defaultSprite = -1;
            }
            colorSky = (255 << 24) | (Strings.readByte() << 16) | ((Strings.readByte() & 255) << 8) | (Strings.readByte() & 255);
            colorGround = (255 << 24) | (Strings.readByte() << 16) | ((Strings.readByte() & 255) << 8) | (Strings.readByte() & 255);
            colorWater = (255 << 24) | (Strings.readByte() << 16) | ((Strings.readByte() & 255) << 8) | (Strings.readByte() & 255);
            colorFire = (255 << 24) | (Strings.readByte() << 16) | ((Strings.readByte() & 255) << 8) | (Strings.readByte() & 255);
            colorIce = (255 << 24) | (Strings.readByte() << 16) | ((Strings.readByte() & 255) << 8) | (Strings.readByte() & 255);
            exitX = Strings.readShort();
            exitY = Strings.readShort();
            exitRadius = Strings.readShort();
            colorEven = (255 << 24) | (Strings.readByte() << 16) | ((Strings.readByte() & 255) << 8) | (Strings.readByte() & 255);
            colorGlow = (255 << 24) | (Strings.readByte() << 16) | ((Strings.readByte() & 255) << 8) | (Strings.readByte() & 255);
            checkpointIndex = Strings.readShort();
            checkpointCount = Strings.readByte();
            jumpPower = Strings.readByte();
            finishLine = Strings.readByte();
            finishCount = Strings.readByte();
            if (finishCount != 0) {
                paletteColors = new int[finishCount];
                paletteIndexes = new short[finishCount];
                paletteWeights = new short[finishCount];
                for (int i = 0; i < finishCount; i++) {
                    int aGrass = (255 << 24) | (Strings.readByte() << 16) | ((Strings.readByte() & 255) << 8) | (Strings.readByte() & 255);
                    paletteColors[i] = aGrass;
                    short aGrassIndex = (short) Strings.readShort();
                    paletteIndexes[i] = aGrassIndex;
                    short aGrassWeight = (short) Strings.readShort();
                    paletteWeights[i] = aGrassWeight;
                }
            } else {
                // A zero count leaves these null, so readers must check before use.
                paletteColors = null;
                paletteIndexes = null;
                paletteWeights = null;
            }
            int aMaxBonuses = Strings.readShort();
            if (aMaxBonuses > 0) {
                carLightX = new int[aMaxBonuses];
                carLightY = new int[aMaxBonuses];
                bodyShorts = new short[aMaxBonuses][];
                interiorShorts = new short[aMaxBonuses][];
                for (int i = 0; i < aMaxBonuses; i++) {
                    // 255 marks a missing entry.
                    int aBonusSender = Strings.readByte();
                    if (aBonusSender == 255) {
                        aBonusSender = -1;
                    }
                    int aBonusReceiver = Strings.readByte();
                    if (aBonusReceiver == 255) {
                        aBonusReceiver = -1;
                    }
                    int aBonusA = Strings.readByte();
                    if (aBonusA == 255) {
                        aBonusA = -1;
                    }
                    int aBonusB = Strings.readByte();
                    if (aBonusB == 255) {
                        aBonusB = -1;
                    }
                    // A pair is stored only when both halves are present. Otherwise the slot stays
                    // null, which releaseTiles skips.
                    if (aBonusSender >= 0 && aBonusReceiver >= 0) {
                        bodyShorts[i] = new short[2];
                        bodyShorts[i][0] = (short) aBonusSender;
                        bodyShorts[i][1] = (short) aBonusReceiver;
                    }
                    if (aBonusA >= 0 && aBonusB >= 0) {
                        interiorShorts[i] = new short[3];
                        interiorShorts[i][0] = (short) aBonusA;
                        interiorShorts[i][1] = (short) aBonusB;
                        interiorShorts[i][2] = 0;
                    }
                    carLightX[i] = Strings.readShort();
                    carLightY[i] = Strings.readShort();
                }
            }
            skidMarkSide = Strings.readShort();
            if (skidMarkSide > 0) {
                compressedBytes = new byte[skidMarkSide];
                spriteData = new short[skidMarkSide][][];
                spriteData2 = new short[skidMarkSide][];
                for (int i = 0; i < skidMarkSide; i++) {
                    int aSfxCount = Strings.readByte();
                    if (aSfxCount > 0) {
                        spriteData2[i] = new short[aSfxCount * 2];
                        for (int j = 0; j < spriteData2[i].length; j++) {
                            spriteData2[i][j] = (short) Strings.readShort();
                        }
                    }
                    compressedBytes[i] = (byte) Strings.readByte();
                    spriteData[i] = new short[compressedBytes[i]][];
                    for (int j = 0; j < compressedBytes[i]; j++) {
                        // The type byte is read signed. Types 0 to 3 each have a fixed operand
                        // layout; any other value leaves the slot null and reads no operands.
                        int aTh = (byte) Strings.readByte();
                        if (aTh == 0) {
                            spriteData[i][j] = new short[4];
                            spriteData[i][j][0] = (short) aTh;
                            spriteData[i][j][1] = (short) Strings.readByte();
                            spriteData[i][j][2] = (short) Strings.readByte();
                            spriteData[i][j][3] = (short) Strings.readByte();
                        } else if (aTh == 1 || aTh == 3) {
                            spriteData[i][j] = new short[5];
                            spriteData[i][j][0] = (short) aTh;
                            spriteData[i][j][1] = (short) Strings.readShort();
                            spriteData[i][j][2] = (short) Strings.readShort();
                            spriteData[i][j][3] = (short) Strings.readShort();
                            spriteData[i][j][4] = (short) Strings.readShort();
                        } else if (aTh == 2) {
                            spriteData[i][j] = new short[7];
                            spriteData[i][j][0] = (short) aTh;
                            spriteData[i][j][1] = (short) Strings.readShort();
                            spriteData[i][j][2] = (short) Strings.readShort();
                            spriteData[i][j][3] = (short) Strings.readShort();
                            spriteData[i][j][4] = (short) Strings.readShort();
                            spriteData[i][j][5] = (short) Strings.readShort();
                            spriteData[i][j][6] = (short) Strings.readShort();
                        }
                    }
                }
            }
            effectCount = Strings.readShort();
            if (effectCount > 0) {
                effectTimes = new int[effectCount];
                effectTypes = new byte[effectCount];
                effectColors = new int[effectCount][2];
                for (int i = 0; i < effectCount; i++) {
                    effectTimes[i] = Strings.readShort();
                    effectTypes[i] = (byte) Strings.readByte();
                    for (int j = 0; j < 2; j++) {
                        effectColors[i][j] = (255 << 24) | (Strings.readByte() << 16) | ((Strings.readByte() & 255) << 8) | (Strings.readByte() & 255);
                    }
                }
            }
            headlightState = Strings.readShort();
            if (headlightState > 0) {
                headlightData = new byte[headlightState];
                brakeShorts = new short[headlightState];
                for (int i = 0; i < headlightState; i++) {
                    headlightData[i] = (byte) Strings.readByte();
                    brakeShorts[i] = (short) Strings.readShort();
                }
            }
            Vehicle.statValues = new int[8][];
            for (int i = 0; i < 8; i++) {
                Vehicle.statValues[i] = new int[2];
            }
            // Read only to keep the stream aligned.
            Strings.readByte();
            for (int j = 0; j < aModifier; j++) {
                mapHeight = Strings.readShort();
                // Skips the blocks before the one chosen by the car's modifier byte. Each entry is
                // 5 bytes, matching the packed short, marker short and marker byte read below.
                // mapHeight is overwritten on each pass, and only the final read counts.
                Strings.skip(mapHeight * (1 + 2 + 2));
            }
            mapHeight = Strings.readShort();
            objectAngles = new int[mapHeight];
            objectHeights = new int[mapHeight];
            objectFlags = new byte[mapHeight];
            // Each entry packs two signed 5-bit angles and a 6-bit flag field.
            for (int j = 0; j < mapHeight; j++) {
                int aBro_jump_power = Strings.readShort();
                int aMoveSpeedPps = (aBro_jump_power >> 11) & 0x1f;
                if (aMoveSpeedPps > 15) {
                    aMoveSpeedPps -= 32;
                }
                // Each signed field in -16..15 is scaled by 2048/360, truncating toward zero: 15
                // gives 85 and -16 gives -91.
                objectAngles[j] = (aMoveSpeedPps << 11) / 360;
                aMoveSpeedPps = (aBro_jump_power >> 6) & 0x1f;
                if (aMoveSpeedPps > 15) {
                    aMoveSpeedPps -= 32;
                }
                objectHeights[j] = (aMoveSpeedPps << 11) / 360;
                objectFlags[j] = (byte) (aBro_jump_power & 0x3f);
            }
            for (int i = 0; i < mapHeight; i++) {
                short aFor = (short) Strings.readShort();
                // A marker from the selected car entry takes precedence; the per-object value only
                // fills zero slots. markerShortsB must be at least mapHeight long.
                if (markerShortsB[i] == 0) {
                    markerShortsB[i] = aFor;
                }
                // Top nibble 4 means the low 11 bits index headlightData, and that unsigned byte
                // in turn indexes bodyShorts. In modes 4 and 5 such markers are dropped unless
                // that entry's second value is 1.
                if ((markerShortsB[i] & 0xf000) == 16384) {
                    int aWhat = headlightData[markerShortsB[i] & 0x7ff] & 0xff;
                    short aStr = bodyShorts[aWhat][1];
                    if ((gameMode == 5 || gameMode == 4) && aStr != 1) {
                        markerShortsB[i] = 0;
                    }
                }
            }
            markerBytesB = new byte[mapHeight];
            for (int i = 0; i < mapHeight; i++) {
                markerBytesB[i] = (byte) Strings.readByte();
            }
            // Slots 0-9 come first, then one slot per bonus entry; releaseTiles renders bonus i
            // into slot 10 + i.
            bitmapPixels = new int[10 + aMaxBonuses][];
            bitmapSizes = new byte[10 + aMaxBonuses][];
            // Engine sound is off in modes 2, 3 and 5.
            engineSoundOn = gameMode != 5 && gameMode != 2 && gameMode != 3;
            frameCounter2 = 0;
            cameraXTable = new int[4];
            cameraXTable[0] = 420;
            cameraXTable[1] = 420;
            cameraXTable[2] = 400;
            cameraXTable[3] = 390;
            cameraYTable = new int[4];
            cameraYTable[0] = 128;
            cameraYTable[1] = 128;
            cameraYTable[2] = 120;
            cameraYTable[3] = 115;
            cameraZTable = new int[4];
            cameraZTable[0] = 0;
            cameraZTable[1] = 0;
            cameraZTable[2] = 10;
            cameraZTable[3] = 20;
            Strings.close();
        } catch (Exception e) {
        }
    }

    /**
     * With aBro true, renders each bonus body into frame slot 10 + i and then frees the body and
     * interior sprites. With false, it only flags the tile indices in keyboardPressed.
     */
    private static void releaseTiles(boolean aBro) {
        for (int i = 0; i < bodyShorts.length; i++) {
            if (bodyShorts[i] != null) {
                short aCarBodyIndex = bodyShorts[i][0];
                short aBro_old_x = bodyShorts[i][1];
                if (aBro) {
                    renderSpriteFrame(10 + i, aCarBodyIndex, aBro_old_x);
                } else {
                    markTileUsed(aCarBodyIndex);
                }
                if (interiorShorts[i] != null) {
                    short aCarInteriorIndex = interiorShorts[i][0];
                    if (aCarInteriorIndex >= 0 && !aBro) {
                        markTileUsed(aCarInteriorIndex);
                    }
                }
            }
        }
        // Clearing runs as a separate pass, so every render in the first loop happens before any
        // body slot is nulled, even when entries share a sprite index.
        if (aBro) {
            for (int i = 0; i < bodyShorts.length; i++) {
                if (bodyShorts[i] != null) {
                    short aCarBodyIndex = bodyShorts[i][0];
                    clearSprite(aCarBodyIndex);
                }
                if (interiorShorts[i] != null) {
                    short aCarInteriorIndex = interiorShorts[i][0];
                    // Expects the interior sprite slot to be loaded.
                    Sprite aImg = sprites[aCarInteriorIndex];
                    if (aImg.image != null) {
                        aImg.setRegion(0, 0, -1, -1);
                        aImg.release();
                    }
                }
            }
        }
        // Collects after the sprite references are dropped.
        System.gc();
    }

    private static void buildFrame(int aLevel) throws Exception {
        // fillGradientRow later reads loadBuffer as a 64 by 16 pixel map.
        scrollImageRows(cachedImages[aLevel], loadBuffer, 0, 64, 0, 0, 64, 16);
        // The source image is dropped and collected before the row images are allocated, so the
        // two are not held at once.
        cachedImages[aLevel] = null;
        System.gc();
        // Widths 22 to 518 in steps of 4 make 125 row images, each one pixel high.
        // frameImages[aLevel] needs at least 125 slots and pixelBuffer at least 518 ints.
        buildGradientImages(loadBuffer, frameImages[aLevel], 22, 518, colorShadow, cellWidth, cellCounts[5], cellCounts[6], cellCounts[4]);
    }

    private static void buildGradientImages(int[] aMap, Image[] aJumpedOverCp, int aOsLogfileFd, int aLast, int aXChaseDistance, int aXWarpDistance, int aOsCompilerOheadNop, int aOsTosFileSigSize, int aOsApple) {
        int j = 0;
        for (int i = aOsLogfileFd; i <= aLast; i += 4) {
            int aStart = 0;
            int aColor = 0;
            if (i >= aOsTosFileSigSize) {
                // Weight climbs from 0 at aOsTosFileSigSize to 256 at aLast, fading wide rows
                // toward aXChaseDistance. aLast must differ from aOsTosFileSigSize or this divides
                // by zero.
                aStart = (((i - aOsTosFileSigSize) << 8) / (aLast - aOsTosFileSigSize));
                aColor = aXChaseDistance;
            } else if (i <= aOsCompilerOheadNop) {
                // The mirror ramp is 0 at aOsCompilerOheadNop and 256 at aOsLogfileFd; both terms
                // are negative, so the quotient is positive. Widths between the two thresholds
                // keep weight 0 and the map colours unchanged.
                aStart = (((i - aOsCompilerOheadNop) << 8) / (aOsLogfileFd - aOsCompilerOheadNop));
                aColor = aXWarpDistance;
            }
            int x = (256000 / i);
            // Picks the source map row from the width. With aOsApple 50, width 100 gives 2560 and
            // 768, so row 0; width 22 gives 11636 and 3490, so row 2. An aOsApple of zero throws.
            int mul = (x * 15 / aOsApple);
            int rem = mul % 16;
            fillGradientRow(aMap, pixelBuffer, i, rem, 1, aColor, aStart);
            aJumpedOverCp[j++] = Image.createRGBImage(pixelBuffer, i, 1, false);
        }
    }

    private static void fillGradientRow(int[] aMap, int[] aPixels, int aX2sfA, int aXRemap, int aYRemap, int aC0, int aC1) {
        // Fixed-point step with 8 fraction bits, sized so that half the row walks the 64 map
        // columns. Width 100 gives 327, and 50 steps reach 16350, which is source column 63.
        int aDx = 32768 / aX2sfA;
        for (int i = 0; i < aYRemap; i++) {
            int aVtxCount = (aXRemap + i);
            // Wrap the source row into the 16 rows of the 64-pixel-wide map.
            for (; aVtxCount >= 16; aVtxCount -= 16) {
            }
            int aJ = 64 * aVtxCount << 8;
            int aP = i * aX2sfA;
            // Rows are mirrored around their centre.
            for (int j = 0; j < aX2sfA >> 1; j++) {
                int oc = aMap[aJ >> 8];
                // The last column of a map row has no right neighbour, so it is used unblended
                // rather than mixed with the next row's first pixel.
                if (((aJ >> 8) + 1) % 64 != 0) {
                    int nc = aMap[(aJ >> 8) + 1];
                    oc = blendColor(nc, oc, aJ & 0xff);
                }
                int c = blendColor(aC0, oc, aC1);
                aPixels[aP + j] = c;
                aPixels[aP + (aX2sfA - j - 1)] = c;
                aJ += aDx;
            }
        }
    }

    /**
     * Mixes aCf over aCb with weight aT out of 256, clamped at both ends. The result is always
     * opaque, whatever alpha the inputs carry.
     */
    private static int blendColor(int aCf, int aCb, int aT) {
        if (aT <= 0) return aCb;
        if (aT >= 256) return aCf;
        int r = 0xff0000;
        int g = 0x00ff00;
        int b = 0x0000ff;
        int c = 0xff << 24;
        int i_aT = 256 - aT;
        // Red products can pass 2^31 and turn negative; the shift then sign-extends, but the mask
        // keeps only the red byte, which is still correct. With aT 128, red 255 over red 0 gives
        // 0x7F800000, shifted 0x7F8000, masked 0x7F0000, which is red 127.
        c |= ((aCf & r) * aT + (aCb & r) * i_aT) >> 8 & r;
        c |= ((aCf & g) * aT + (aCb & g) * i_aT) >> 8 & g;
        c |= ((aCf & b) * aT + (aCb & b) * i_aT) >> 8 & b;
        return c;
    }

    private static void markTileUsed(int aTileIndex) {
        // aTileIndex must be within keyboardPressed.
        keyboardPressed[aTileIndex] = true;
    }

    private static Sprite loadSprite(int aFileIndex, boolean aBro, int aPaletteIndex, int aPaletteTransparent) throws Exception {
        Sprite aImg = new Sprite();
        aImg.init(Strings.readEntry(aFileIndex), 0, aPaletteIndex, aPaletteTransparent);
        return aImg;
    }

    private static void loadSpriteSlot(int aFileIndex, boolean aBro) throws Exception {
        // The sprite slot and the resource entry share the same index.
        sprites[aFileIndex] = loadSprite(aFileIndex, aBro, 0, -1);
    }

    private static void clearSprite(int aFileIndex) {
        sprites[aFileIndex] = null;
    }

}
