import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

// ========================================================================
// GameView — rendering, input, save
// ========================================================================
public final class GameView extends GameCanvas implements Runnable {

    // ---- static data tables ----
    static final int[] keyCodes = {279, 280, 281, 282, 284, 285, 286, 288, 289, 290, 292, 293, 296, 297, 295, 294};
    static final int[][] tileMap;
    static final int[][] animFrames2;
    static final int bonusLimit;
    static final int[][] boostTable;
    static final int stageCount;
    static final int[][] gearTable;

    static boolean paused2;
    static Graphics screenGraphics;
    static byte[] keyState;
    static byte[] buffer;
    static int gameState;
    static int screenMode;
    static int keyIndexB;
    static byte subState;
    static boolean cheatActive;
    static boolean screenChanged;
    static int difficulty;
    static boolean soundEnabled;
    static boolean menuChanged;
    static byte[] configBytes;
    static boolean musicOn2;
    static boolean cheatActive2;
    static int[] statCounters;
    static int lapCount;

    static int[] baseStats;
    static int[] categoryCosts;
    static byte[] byteBuffer;
    static int[][] costTable;
    static byte[][] tileData;
    static byte[][][] carFrameData;
    static byte[] backgroundData;
    static int[] baseValues;
    static byte[][] carColorSlots;
    static byte[] engineData;

    static boolean metricUnits;
    static boolean musicOn;
    static int difficulty2;
    static int bestTime;
    static byte[][] badgeIds;
    static int[][] bestScores;
    static int totalScore;
    static int cameraY;
    static int currentAnim;
    static Sprite[] sprites;
    static int[] pixelBuffer;
    static byte[][] bitmapSizes;
    static int[][] bitmapPixels;

    static int loadingProgress;
    static int lastItem;
    static Image bufferImage;
    static Graphics bufferGraphics;
    static int hoverIndex;

    static Sprite[] uiSprites;
    static int levelIndex;
    static boolean canSkip;
    static int hintIndex;
    static boolean cheatMode;
    static int[] levelBonus;

    static final byte[] fontData;
    static int fontWidth;
    static int fontHeight;
    public static String playerName2;

    static byte[][] unlockFlags;
    static byte[] carOwned;
    static byte[] carData;
    static byte[][] carStats2;
    static int bestScore2;
    static int barOffset;

    /**
     * Copies each key counter into keyState for this frame, then advances it. A held key counts
     * up, and a negative value lasts one frame before the slot returns to 0.
     */
    private static void updateKeyState() {
        for (int i = 0; i < 20; i++) {
            keyState[i] = buffer[i];

            if (buffer[i] == 0) {
                continue;
            }

            if (buffer[i] < 0) {
                buffer[i] = 0;
            } else if (buffer[i] < 126) {
                buffer[i]++;
                // Slots 18 and 19 turn negative right after their first step. They show positive
                // for one frame, negative for the next, then 0, even while still set. Example: 1
                // becomes -2, then 0.
                if (i >= 18) {
                    buffer[i] = (byte) (buffer[i] * -1);
                }
            }
        }
    }

    private static void clearState() {
        for (int i = 0; i < 20; i++) {
            keyState[i] = 0;
            buffer[i] = 0;
        }
    }

    /**
     * Only negative snapshots count, and slot 0 is never checked.
     */
    private static boolean anyFlagSet() {
        for (int i = 1; i < 20; i++) {
            if (keyState[i] < 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * The screen being left is kept in screenMode, so revertScreen returns to it. Two reverts in a
     * row swap back and forth between the same two screens.
     */
    private static void setScreen(int screen) {
        screenMode = gameState;
        gameState = screen;
        subState = 0;
        cheatActive = true;
        screenChanged = true;
    }

    /**
     * The value in d is kept and only shown later, by showPendingScreen.
     */
    static void setScreenDelayed(int screen, int d) {
        setScreen(screen);
        keyIndexB = d;
    }

    private static void showPendingScreen() {
        setScreen(keyIndexB);
    }

    private static void revertScreen() {
        setScreen(screenMode);
    }

    private static void initGame() throws Exception {
        Vehicle.sharedTable = null;

        levelIndex = 0;
        canSkip = false;
        musicOn2 = false;
        cheatActive2 = true;
        sprites = new Sprite[51];
        uiSprites = new Sprite[4];

        // 15000 px
        pixelBuffer = new int[15000];
        // Sprite code and the scaled and composed bitmap paths all use this one array as scratch
        // space. Any output written through it must fit in 15000 ints.
        Sprite.sharedBuffer = pixelBuffer;

        configBytes = new byte[6];
        carColorSlots = new byte[stageCount][9];
        statCounters = new int[22];

        initMenuArrays();

        baseValues = new int[5];
        Strings.prepare(9, 50);
        difficulty = -1;
        menuChanged = false;
        musicOn = false;

        badgeIds = new byte[6][5];
        bestScores = new int[6][5];

        // This must run after configBytes and carColorSlots are allocated, because resetState
        // writes into both.
        resetState();
        soundEnabled = true;
    }
    
    private static void resetState() {
        totalScore = 0;
        bestScore2 = 0;
        barOffset = 0;
        cameraY = 0;
        bestTime = 0;
        updateLevel();
        configBytes[4] = (byte) -1;
        configBytes[1] = (byte) 0;
        configBytes[2] = 0;
        configBytes[0] = 1;
        configBytes[3] = 0;
        configBytes[5] = 0;

        for (int i = 0; i < stageCount; i++) {
            for (int j = 0; j < 9; j++) {
                carColorSlots[i][j] = 0;
            }
        }

        currentAnim = 0;
        metricUnits = true;
        hintIndex = 0;
        cheatMode = false;
        playerName2 = null;
    }

   
    static void startTransition(int i) {
        loadingProgress = 0;
        hoverIndex = 2;
        lastItem = i;
    }

    /**
     * Each call does one step, counting hoverIndex down 2, 1, 0. Below 0 the call does nothing
     * until startTransition sets it again.
     */
    private static void runTransition() {
        if (hoverIndex < 0) {
            return;
        }
        switch (hoverIndex) {
            case 2:
                bufferGraphics.setColor(2244064);
                bufferGraphics.fillRect(0, 0, 191, 26);
                bufferGraphics.setColor(16777215);
                bufferGraphics.drawRect(0, 0, 190, 25);
                break;
            case 1:
                uiSprites[3].palette = 0;
                // The text is anchored at (95, 13), about the middle of the 191 x 26 box drawn in
                // step 2.
                uiSprites[3].drawStringAt(bufferGraphics, Strings.getText(lastItem), 95, 13, 3);
                break;
            case 0:
                loadingProgress = 16384;
                break;
        }
        hoverIndex--;
    }

    private static void drawBitmap(int x, int y) {
        screenGraphics.drawImage(bufferImage, x, y, 0);
    }

    
    // ========================================================================
    // SpriteRenderer
    // ========================================================================

    private static void loadSpriteData(int id) throws Exception {
        Strings.openResource(id);

        // Index 0 is never read, so it stays 0, and computeStats always gives dest[0] = 0.
        backgroundData = new byte[5];
        for (int i = 1; i < 5; i++) {
            backgroundData[i] = (byte) Strings.readByte();
        }

        baseStats = new int[9];
        categoryCosts = new int[9];
        byteBuffer = new byte[9];
        costTable = new int[9][];
        tileData = new byte[9][];
        carFrameData = new byte[9][][];

        for (int i = 0; i < 9; i++) {
            baseStats[i] = Strings.readShort();
            categoryCosts[i] = Strings.readByte();

            byteBuffer[i] = (byte) Strings.readByte();

            // Every category needs at least one tier, because tier 0's cost is stored at index 0
            // without a check.
            int tiersCount = byteBuffer[i];

            costTable[i] = new int[tiersCount];

            carFrameData[i] = new byte[tiersCount][5];
            tileData[i] = new byte[tiersCount];

            // tier 0
            costTable[i][0] = Strings.readShort();

            // tier >=1
            for (int j = 1; j < tiersCount; j++) {
                int packed2 = Strings.readShort();
                // The low 12 bits hold the tier cost, and the top bits are a sign mask for stats 1
                // to 4. Example: 0x3064 gives cost 100 and sign mask 3, so stats 1 and 2 are
                // negative.
                costTable[i][j] = packed2 & 0xFFF;
                tileData[i][j] = (byte) Strings.readByte();

                // frame[0] byte
                carFrameData[i][j][0] = (byte) Strings.readByte();

                // upper bits of the first value hold the sign of each stat
                int signs = packed2 >> 12;
                int packed3 = Strings.readShort();

                for (int k = 1; k < 5; k++) {
                    // Four 4-bit magnitudes, one per stat, lowest nibble first. Example: 0x4321
                    // with sign mask 3 gives -1, -2, 3, 4.
                    carFrameData[i][j][k] = (byte) ((packed3 >> (4 * (k - 1))) & 0xF);
                    if (((signs >> (k - 1)) & 1) != 0) {
                        carFrameData[i][j][k] = (byte) (-carFrameData[i][j][k]);
                    }
                }
            }
        }

        levelBonus = new int[5];
        computeMaxStats();
    }

    /**
     * For each stat, this adds up the best tier value across all categories. Tier 0 is left all
     * zeros, so each category adds at least 0. levelBonus must be freshly zeroed, or the sums pile
     * up.
     */
    private static void computeMaxStats() {
        for (int k = 1; k < 5; k++) {
            for (int i = 0; i < 9; i++) {
                byte maxVal = carFrameData[i][0][k];
                for (int j = 1; j < byteBuffer[i]; j++) {
                    if (maxVal < carFrameData[i][j][k]) {
                        maxVal = carFrameData[i][j][k];
                    }
                }
                levelBonus[k] += maxVal;
            }
        }
    }

    /**
     * tiers[i] must be below the tier count of category i. The result is in 12-bit fixed point,
     * scaled by a percentage.
     */
    private static void computeStats(int[] dest, byte[] tiers) {
        for (int k = 0; k < 5; k++) {
            dest[k] = 0;
        }

        for (int i = 0; i < 9; i++) {
            for (int k = 0; k < 5; k++) {
                dest[k] += carFrameData[i][tiers[i]][k];
            }
        }

        for (int k = 0; k < 5; k++) {
            // This parses as ((sum * pct) << 12) / 100. Example: sum 5, pct 20 gives 409600 / 100
            // = 4096, which is 1.0.
            dest[k] = (dest[k] * backgroundData[k] << 12) / 100;
        }
    }

    /**
     * Applies a 12-bit fixed-point change to the base. Stat 3 counts the opposite way. Example:
     * base 200, scale 1024 gives 250, or 150 when k is 3.
     */
    private static int scaleStat(int base, int k, int[] dest) {
        int scale = dest[k];
        if (k == 3) {
            scale = -scale;
        }
        return base + ((base * scale) >> 12);
    }

    private static void copyRowFlags(int row) {
        for (int i = 0; i < 9; i++) {
            engineData[i] = carColorSlots[row][i];
        }
    }

    private static void applyStatsToVehicle(Vehicle vehicle, int[] dest) {
        for (int i = 0; i < 4; i++) {
            vehicle.speeds[i] = scaleStat(vehicle.speeds[i], 1, dest);
        }
        vehicle.resistance = scaleStat(vehicle.resistance, 3, dest);
    }

  
    /**
     * Combines every part of one frame into a tight w x h ARGB array. Parts drawn later cover
     * earlier ones, except where they are transparent.
     */
    private static void renderSpriteFrame(int index, int spriteId, int frame) {
        Sprite sp = sprites[spriteId];

        int[] srcRect = new int[4];
        sp.getFrameRect(srcRect, frame, 0, 0, 0);

        int left = srcRect[0];
        int top = srcRect[1];
        int w = srcRect[2] - srcRect[0];
        int h = srcRect[3] - srcRect[1];

        // Memory is collected before the w * h allocation, which can be large.
        System.gc();

        int[] dest = new int[w * h];

        byte partsCount = sp.framePartCounts[frame];
        // Each part takes four bytes: module index, x, y and flip flags. That is why the offset is
        // shifted left by 2.
        int p = sp.framePartOffsets[frame] << 2;

        for (int i = 0; i < partsCount; i++) {
            byte partIndex = sp.frameParts[p++];
            int dx = sp.frameParts[p++] - left;
            int dy = sp.frameParts[p++] - top;
            byte attr = sp.frameParts[p++];

            byte tileW = sp.moduleWidths[partIndex];
            byte tileH = sp.moduleHeights[partIndex];

            int flipX = ((attr & 1) != 0) ? 1 : 0;
            int flipY = ((attr & 2) != 0) ? 1 : 0;

            if (sp.packedModules != null) {
                sp.decodeModule(partIndex, 0);
            } else if (sp.moduleCache != null && sp.moduleCache[sp.palette] != null
                    && sp.moduleCache[sp.palette][partIndex] != null) {
                fillTriangleRow(sp.moduleCache[sp.palette][partIndex], pixelBuffer, 0, tileW, 0, 0, tileW, tileH);
            }

            int acc = 0;
            int y1, y2, step;

            if (flipY != 0) {
                y1 = tileH - 1;
                y2 = -1;
                step = -1;
            } else {
                y1 = 0;
                y2 = tileH;
                step = 1;
            }

            for (int b = y1; b != y2; b += step) {
                int idx = (dy + b) * w + dx;

                if (flipX == 0) {
                    int rem = tileW;
                    while (rem-- > 0) {
                        // Pixels with zero alpha are skipped, so they leave what is already in
                        // dest.
                        if ((pixelBuffer[acc] & 0xFF000000) != 0) {
                            dest[idx] = pixelBuffer[acc];
                        }
                        acc++;
                        idx++;
                    }
                } else {
                    // For a mirrored row, acc jumps to the row's last pixel and reads backwards.
                    // The acc++ below then lands on the next row's start. Example: tileW 4 reads
                    // 3, 2, 1, 0, then acc is 4.
                    acc += tileW - 1;
                    for (int b2 = 0; b2 < tileW; b2++) {
                        if ((pixelBuffer[acc - b2] & 0xFF000000) != 0) {
                            dest[idx] = pixelBuffer[acc - b2];
                        }
                        idx++;
                    }
                    acc++;
                }
            }
        }

        bitmapPixels[index] = dest;
        // These are stored as signed bytes and read back as bytes by drawScaledBitmap. Each value
        // must lie within -128..127 to read back unchanged.
        bitmapSizes[index] = new byte[4];
        bitmapSizes[index][0] = (byte) w;
        bitmapSizes[index][1] = (byte) h;
        bitmapSizes[index][2] = (byte) left;
        bitmapSizes[index][3] = (byte) top;
    }

    static void drawScaledBitmap(int index, int scale, int dx, int dy, int flags) {
        int[] pixels = bitmapPixels[index];
        // The scale is 12-bit fixed point, where 4096 is 1x. It is capped at 2x.
        if (scale > 8192) {
            scale = 8192;
        }

        byte srcW = bitmapSizes[index][0];
        byte srcH = bitmapSizes[index][1];
        byte offX = bitmapSizes[index][2];
        byte offY = bitmapSizes[index][3];

        int dstW = (srcW * scale) >> 12;
        int dstH = (srcH * scale) >> 12;
        int offX2 = (offX * scale) >> 12;
        int offY2 = (offY * scale) >> 12;

        int sx0, sy0, sdx, sdy;

        if ((flags & 1) == 0) {
            sx0 = 0;
            sdx = 1;
        } else {
            sx0 = dstW - 1;
            sdx = -1;
        }

        if ((flags & 2) == 0) {
            sy0 = 0;
            sdy = 1;
        } else {
            sy0 = dstH - 1;
            sdy = -1;
        }

        for (int i = 0, sy = sy0; i < dstH; i++, sy += sdy) {
            for (int j = 0, sx = sx0; j < dstW; j++, sx += sdx) {
                // Nearest-neighbour sampling around the centre, clamped to the source edges.
                // Example: srcW 40 at 8192 gives dstW 80. Column 0 maps to source 0, and column 79
                // maps to 19 + 20 = 39.
                int srcX = (((j - (dstW >> 1)) << 12) / scale) + (srcW >> 1);
                int srcY = (((i - (dstH >> 1)) << 12) / scale) + (srcH >> 1);

                if (srcX < 0) {
                    srcX = 0;
                }
                if (srcX >= srcW) {
                    srcX = srcW - 1;
                }
                if (srcY < 0) {
                    srcY = 0;
                }
                if (srcY >= srcH) {
                    srcY = srcH - 1;
                }

                // Mirroring happens here, by writing the output in reverse order. The source
                // sampling stays the same.
                pixelBuffer[sx + sy * dstW] = pixels[srcX + srcY * srcW];
            }
        }

        int drawX = dx + offX2;
        int drawY = dy + offY2;

        try {
            screenGraphics.drawRGB(pixelBuffer, 0, dstW, drawX, drawY, dstW, dstH, true);
        } catch (Exception e) {
        }
    }

    /**
     * Only pixels that are not fully transparent get the new alpha. Setting alpha 0 therefore
     * cannot be undone by a later call.
     */
    private static void setAlpha(int index, int alpha) {
        int[] pixels = bitmapPixels[index];
        int len = pixels.length;
        int a = alpha & 255;
        for (int i = len - 1; i >= 0; i--) {
            if ((pixels[i] & 0xFF000000) != 0) {
                pixels[i] = (pixels[i] & 0xFFFFFF) | (a << 24);
            }
        }
    }
    // ========================================================================
    // TextRenderer
    // ========================================================================

    private static void fillClippedRect(int x, int y, int width, int height) {
        int clipX = screenGraphics.getClipX();
        int clipRight = clipX + screenGraphics.getClipWidth();

        int clipY = screenGraphics.getClipY();
        int clipBottom = clipY + screenGraphics.getClipHeight();

        // Returns with no drawing when the rectangle lies fully outside the clip. Otherwise each
        // edge is trimmed to the clip.
        if (x >= clipRight || x + width < clipX || y >= clipBottom || y + height < clipY) {
            return;
        }

        if (x < clipX) {
            int diff = clipX - x;
            x += diff;
            width -= diff;
        }

        if (x + width >= clipRight) {
            width -= (x + width) - clipRight;
        }

        if (y < clipY) {
            int diff = clipY - y;
            y += diff;
            height -= diff;
        }

        if (y + height >= clipBottom) {
            height -= (y + height) - clipBottom;
        }

        screenGraphics.fillRect(x, y, width, height);
    }

    static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        screenGraphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    /**
     * Builds the text right-aligned at the end of fontData, writing backwards. The label goes
     * last, then a space, then the digits. The result is the slice from fontWidth up to
     * fontHeight.
     */
    private static void formatNumber(int num, int textID, int dotpos) {
        int index = 0;
        boolean neg = false;
        if (num < 0) {
            num = -num;
            neg = true;
        }

        int pos = fontData.length - 1;

        if (textID >= 0) {
            byte[] s = Strings.getTextBytes(textID);
            int sLen = s.length;
            pos -= sLen;

            System.arraycopy(s, 0, fontData, pos + 1, sLen);
            fontData[pos--] = ' ';
        }

        do {
            index++;
            // Example: -12345 with dotpos 2 and no label gives "-123.45".
            fontData[pos--] = (byte) ((num % 10) + '0');
            num /= 10;

            if (dotpos == index) {
                fontData[pos--] = '.';
            }

            if (num > 0) {
                int id = textID;
                // Only these two text ids get a space between each group of three digits.
                if (id == 328 || id == 108) {
                    if (index % 3 == 0) {
                        fontData[pos--] = ' ';
                    }
                }
            }
        } while (pos >= 0 && num > 0);

        if (neg && pos >= 0) {
            fontData[pos--] = '-';
        }

        fontWidth = pos + 1;
        fontHeight = fontData.length;
    }

    private static int drawNumberWidth(int num, int textID, int dotpos, int offX, int offY, int ri, int spacing) {
        formatNumber(num, textID, dotpos);
        // The sprite draws only the formatted slice. The range is reset to -1 afterwards so later
        // text is not cut.
        Sprite.rangeStart = fontWidth;
        Sprite.rangeEnd = fontHeight;
        drawUtf8Text(fontData, offX, offY, ri, spacing);
        Sprite.rangeStart = -1;
        Sprite.rangeEnd = -1;
        return Sprite.textWidth;
    }
   

    /**
     * Returns where the line should break: the last space before the width is reached, or the end
     * of the text or a newline. A first word that is too long breaks right after itself rather
     * than giving an empty line.
     */
    private static int wrapTextIndex(String text, int fontId, int start, int maxWidth) {
        int i = start;
        int length = text.length();
        boolean predicate1 = true;
        int width2 = 0;

        int j = i;
        int k = i;
        while (width2 < maxWidth) {
            if (i == length || text.charAt(i) == '\n') {
                if (predicate1) {
                    uiSprites[fontId].measureRange(text, j, i);
                    width2 += Sprite.textWidth;
                }

                if (width2 < maxWidth || k == start) {
                    k = i;
                }
                return k;
            }

            if (predicate1) {
                if (text.charAt(i) == ' ') {
                    uiSprites[fontId].measureRange(text, j, i);
                    width2 += Sprite.textWidth;
                    if (width2 >= maxWidth) {
                        if (k == start) {
                            k = i;
                        }
                        return k;
                    }

                    k = i;
                    predicate1 = false;
                } else {
                    i++;
                }
            } else if (text.charAt(i) == ' ') {
                // Spaces between words are measured as the width of the glyph at index 3.
                width2 += uiSprites[fontId].charWidths[3];
                i++;
            } else {
                j = i;
                predicate1 = true;
            }
        }

        return k;
    }

    private static byte[] wrapUtf8(byte[] ss, int w, int fontid) {
        try {
            String ut8s1 = new String(ss, "UTF-8");
            ut8s1 = wrapText(ut8s1, w, fontid);
            return ut8s1.getBytes("UTF-8");
        } catch (Exception e) {
        }
        // Returns null if UTF-8 conversion fails.
        return null;
    }

  
    private static String wrapText(String ss, int w, int fontid) {
        int len = ss.length();
        String ss2 = new String(ss);
        for (int i = 0; i < len;) {
            int wwid = wrapTextIndex(ss, w, i, fontid);
            // When no progress is made and the character is not a newline, the rest of the text is
            // left as is. This avoids an endless loop.
            if (wwid == i && ss.charAt(wwid) != '\n') {
                wwid = len;
            }
            if (wwid < len) {
                // One character is replaced by '\n', so the length stays the same and indexes into
                // ss still match ss2.
                ss2 = new StringBuffer().append(ss2.substring(0, wwid)).append('\n').append(ss2.substring(wwid + 1)).toString();
            }
            i = wwid + 1;
        }
        return ss2;
    }

    private static void drawTextById(int id, int w, int vcenterx, int vcentery, int ri) {
        uiSprites[w].drawString(screenGraphics, Strings.getText(id), vcenterx, vcentery, ri, false);
    }

    private static void drawTextImage(int id, int w, int vcenterx, int vcentery, int ri, boolean style) {
        uiSprites[w].drawString(screenGraphics, Strings.getText(id), vcenterx, vcentery, ri, style);
    }

    private static void drawText(String ss, int w, int vcenterx, int vcentery, int ri) {
        uiSprites[w].drawString(screenGraphics, ss, vcenterx, vcentery, ri, false);
    }

    private static void drawTextEx(String ss, int w, int vcenterx, int vcentery, int ri, boolean z) {
        uiSprites[w].drawString(screenGraphics, ss, vcenterx, vcentery, ri, z);
    }

    private static void drawUtf8Text(byte[] ss, int w, int vcenterx, int vcentery, int ri) {
        try {
            uiSprites[w].drawString(screenGraphics, new String(ss, "UTF-8"), vcenterx, vcentery, ri, false);
        } catch (Exception e) {
        }
    }

    private static void drawUtf8TextEx(byte[] ss, int w, int vcenterx, int vcentery, int ri, boolean style) {
        try {
            uiSprites[w].drawString(screenGraphics, new String(ss, "UTF-8"), vcenterx, vcentery, ri, style);
        } catch (Exception e) {
        }
    }

    private static int measureUtf8Text(byte[] ss, int aa, int b, int vcenterx, int vcentery) {
        try {
            return uiSprites[aa].drawWrapped(screenGraphics, new String(ss, "UTF-8"), b, vcenterx, vcentery);
        } catch (Exception e) {
        }
        return 0;
    }

    private static int measureText(String ss, int w, int vcenterx, int vcentery, int ri) {
        return uiSprites[w].drawWrapped(screenGraphics, ss, vcenterx, vcentery, ri);
    }

  
    // ========================================================================
    // SaveManager
    // ========================================================================

    private static boolean saveRecord() throws Exception {
        RecordStore recordStore = null;
        byte[] b = new byte[SaveLayout.size];

        recordStore = RecordStore.openRecordStore("Asphalt4", true);

        // Layout: bytes 0-5 hold settings, 6-35 hold badges (6 x 5), and 36-155 hold best scores
        // (30 big-endian ints). Car colour slots start at 156, nine bytes per stage.
        b[0] = (byte) 1;
        b[1] = (byte) difficulty;
        b[2] = (byte) (metricUnits ? 1 : 0);
        b[4] = (byte) difficulty2;
        b[3] = (byte) (musicOn ? 1 : 0);
        b[5] = (byte) (soundEnabled ? 1 : 0);

        for (int i = 0; i < badgeIds.length; i++) {
            System.arraycopy(badgeIds[i], 0, b, 6 + i * 5, 5);
        }

        for (int i = 0; i < bestScores.length; i++) {
            for (int k = 0; k < bestScores[i].length; k++) {
                // Each score is stored big-endian, four bytes at 36 + (row * rowLength + column) *
                // 4.
                b[36 + ((i * bestScores[i].length) + k) * 4] = (byte) (bestScores[i][k] >>> 24);
                b[36 + ((i * bestScores[i].length) + k) * 4 + 1] = (byte) (bestScores[i][k] >>> 16);
                b[36 + ((i * bestScores[i].length) + k) * 4 + 2] = (byte) (bestScores[i][k] >>> 8);
                b[36 + ((i * bestScores[i].length) + k) * 4 + 3] = (byte) (bestScores[i][k] & 255);
            }
        }

        for (int i = 0; i < stageCount; i++) {
            System.arraycopy(carColorSlots[i], 0, b, 156 + i * 9, 9);
        }

        System.arraycopy(carData, 0, b, SaveLayout.carDataOffset, SaveLayout.carDataLength);

        for (int i = 0; i < 9; i++) {
            System.arraycopy(carStats2[i], 0, b, SaveLayout.carStatsOffset + i * 4, 4);
        }

        for (int i = 0; i < unlockFlags.length; i++) {
            System.arraycopy(unlockFlags[i], 0, b, SaveLayout.unlockFlagsOffset + i * unlockFlags[i].length, unlockFlags[i].length);
        }

        System.arraycopy(carOwned, 0, b, SaveLayout.carOwnedOffset, SaveLayout.carOwnedLength);

        b[SaveLayout.bestScoreOffset] = (byte) (bestScore2 >>> 24);
        b[SaveLayout.bestScoreOffset + 1] = (byte) (bestScore2 >>> 16);
        b[SaveLayout.bestScoreOffset + 2] = (byte) (bestScore2 >>> 8);
        b[SaveLayout.bestScoreOffset + 3] = (byte) (bestScore2 & 255);

        b[SaveLayout.totalScoreOffset] = (byte) (totalScore >>> 24);
        b[SaveLayout.totalScoreOffset + 1] = (byte) (totalScore >>> 16);
        b[SaveLayout.totalScoreOffset + 2] = (byte) (totalScore >>> 8);
        b[SaveLayout.totalScoreOffset + 3] = (byte) (totalScore & 255);

        b[SaveLayout.cameraYOffset] = (byte) (cameraY >>> 24);
        b[SaveLayout.cameraYOffset + 1] = (byte) (cameraY >>> 16);
        b[SaveLayout.cameraYOffset + 2] = (byte) (cameraY >>> 8);
        b[SaveLayout.cameraYOffset + 3] = (byte) (cameraY & 255);

        b[SaveLayout.bestTimeOffset] = (byte) (bestTime >>> 24);
        b[SaveLayout.bestTimeOffset + 1] = (byte) (bestTime >>> 16);
        b[SaveLayout.bestTimeOffset + 2] = (byte) (bestTime >>> 8);
        b[SaveLayout.bestTimeOffset + 3] = (byte) (bestTime & 255);

        if (playerName2 != null && playerName2.length() > 0) {
            // A length byte comes first, then the name bytes.
            b[SaveLayout.nameOffset] = (byte) playerName2.length();
            System.arraycopy(playerName2.getBytes(), 0, b, SaveLayout.nameOffset + 1, playerName2.length());
        }

        System.arraycopy(configBytes, 0, b, SaveLayout.configOffset, 6);

        // The save always lives in record 1. The method returns true when an existing record is
        // overwritten, and false on the first save, which adds the record instead.
        if (recordStore.getNumRecords() > 0) {
            recordStore.setRecord(1, b, 0, b.length);
            return true;
        } else {
            onFirstSave();
            recordStore.addRecord(b, 0, b.length);
            return false;
        }
    }
}
