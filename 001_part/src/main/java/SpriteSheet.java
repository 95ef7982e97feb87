/*
 * Loads one binary sprite bundle into three linked tables, then draws from them. Image entries
 * carry a size and palette-indexed pixels, composite frames are lists of 4-byte parts that place
 * images, and slot records are 5-byte entries that place composites. Pixels are decoded into ARGB
 * on demand or cached as Images per palette, and glyph records of slot 0 double as a bitmap font
 * for text. loadData must run first, and cacheImages must run before releaseBuffers, because after
 * that only cached images can still be drawn. The text methods pass their layout through static
 * fields, so one layout is valid at a time.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

final class SpriteSheet {
    /**
     * Indexed by the transform argument of drawFrameSprite: bit 0 flips horizontally and bit 1
     * vertically, so 0 gives none, 1 a mirror, 2 a mirror turned 180 degrees (a vertical flip) and
     * 3 a 180-degree turn (both flips).
     */
    static int[] transformOrder = {Sprite.TRANS_NONE, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_ROT180};
    /**
     * Shared scratch that decodePixels writes into and returns, so each decode overwrites the
     * previous result. Callers must finish with the pixels before the next decode, and the buffer
     * must already hold the largest frame.
     */
    static int[] pixelBuffer;
    int frameCount;
    /**
     * Per-image values read as unsigned bytes; the offsets exist only when bit value 2 of flags
     * was set at load.
     */
    byte[] frameOffsetX;
    byte[] frameOffsetY;
    /**
     * A width byte of -1 (255 unsigned) marks an entry without size or pixels, which
     * drawFrameSprite and cacheImages skip.
     */
    byte[] frameWidth;
    byte[] frameHeight;
    /**
     * Per composite frame: partCounts gives its number of parts and partOffsets its first part,
     * counted in 4-byte units of partData.
     */
    byte[] partCounts;
    short[] partOffsets;
    byte[] partData;
    /**
     * Per slot: recordCounts and slotStarts locate runs of 5-byte records in frameRecords, in the
     * same way the part tables do.
     */
    byte[] recordCounts;
    short[] slotStarts;
    byte[] frameRecords;
    /**
     * Always 16 slots; only the first paletteCount are filled, and currentPalette picks the one
     * used both for decoding and for the cachedImages row.
     */
    int[][] palettes;
    int paletteCount;
    int currentPalette;
    /**
     * Set once any palette entry has its opaque bit clear, and passed as the alpha argument for
     * every decoded draw.
     */
    boolean hasAlpha;
    int flags;
    short pixelFormat;
    byte[] pixelData;
    /**
     * Start of each image's bytes in pixelData, or -1 for images outside the range loaded; read
     * through & 65535 so offsets up to 65535 fit in a short.
     */
    short[] rowOffsets;
    /**
     * Indexed [palette][image]; a null entry falls back to decoding pixels.
     */
    Image[][] cachedImages;
    /**
     * Shared scratch for getFrameRight and getFrameBottom, created by the first load that has
     * parts.
     */
    static int[] frameBounds = null;
    /**
     * Only used inside the cache key built in drawFrameSprite.
     */
    int bankIndex = -1;
    /**
     * When true, layoutText widens each glyph's advance by one pixel to leave room for the doubled
     * glyph.
     */
    static boolean outline = false;
    /**
     * Results of layoutText: block size plus up to 80 glyph positions and record indexes, read by
     * drawTextEx.
     */
    static int textWidth;
    static int textHeight;
    static int charCount;
    static int[] charX = new int[80];
    static int[] charY = new int[80];
    static byte[] charFrame = new byte[80];
    /**
     * charMap turns a character code into a glyph record of slot 0. fontMetrics[0] is the gap
     * after a glyph, [1] the extra space between lines, [2] the line height, and [3] minus [0] the
     * advance of a space.
     */
    short[] charMap;
    short[] fontMetrics;
    /**
     * -1 means the whole string; drawTextBlock narrows these to one line at a time.
     */
    static int lineStart = -1;
    static int lineEnd = -1;

    /**
     * Reads little-endian fields after two skipped header bytes. Only images from startFrame to
     * endFrame (-1 means the last) keep their pixels. Any exception ends the load quietly and
     * leaves whatever fields were already set.
     */
    final void loadData(byte[] data, int pos, int startFrame, int endFrame) {
        try {
            System.gc();
            pos++;
            pos++;
            int base = 0;
            // Bit value 2 adds per-image offsets; bit value 16777216 says palettes and pixels
            // follow.
            flags = (data[pos++] & 255) + ((data[pos++] & 255) << 8) + ((data[pos++] & 255) << 16) + ((data[pos++] & 255) << 24);
            frameCount = (data[pos++] & 255) + ((data[pos++] & 255) << 8);
            if (endFrame == -1) {
                endFrame = frameCount - 1;
            }
            if (frameCount > 0) {
                if ((flags & 2) != 0) {
                    frameOffsetX = new byte[frameCount];
                    frameOffsetY = new byte[frameCount];
                }
                frameWidth = new byte[frameCount];
                frameHeight = new byte[frameCount];
                for (int frame = 0; frame < frameCount; frame++) {
                    if ((flags & 2) != 0) {
                        frameOffsetX[frame] = data[pos++];
                        frameOffsetY[frame] = data[pos++];
                    }
                    frameWidth[frame] = data[pos++];
                    // For a -1 width, six bytes are skipped and the height stays 0.
                    if (frameWidth[frame] == -1) {
                        pos += 6;
                    } else {
                        frameHeight[frame] = data[pos++];
                    }
                }
            }
            int dataLength;
            // The count is in 4-byte parts, so 10 parts copy 40 bytes.
            if ((dataLength = (data[pos++] & 255) + ((data[pos++] & 255) << 8)) > 0) {
                partData = new byte[dataLength << 2];
                System.arraycopy(data, pos, partData, 0, partData.length);
                pos += partData.length;
            }
            int partCount;
            // Each 4-byte entry holds a part count, one skipped byte and a 16-bit first-part
            // index.
            if ((partCount = (data[pos++] & 255) + ((data[pos++] & 255) << 8)) > 0) {
                partCounts = new byte[partCount];
                partOffsets = new short[partCount];
                for (int part = 0; part < partCount; part++) {
                    partCounts[part] = data[pos++];
                    pos++;
                    partOffsets[part] = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                }
                if (frameBounds == null) {
                    frameBounds = new int[4];
                }
                // Skips four bytes per composite that are not kept.
                pos += partCount << 2;
            }
            int recordCount;
            if ((recordCount = (data[pos++] & 255) + ((data[pos++] & 255) << 8)) > 0) {
                frameRecords = new byte[recordCount * 5];
                System.arraycopy(data, pos, frameRecords, 0, frameRecords.length);
                pos += frameRecords.length;
            }
            int slotCount;
            if ((slotCount = (data[pos++] & 255) + ((data[pos++] & 255) << 8)) > 0) {
                recordCounts = new byte[slotCount];
                slotStarts = new short[slotCount];
                for (int slot = 0; slot < slotCount; slot++) {
                    recordCounts[slot] = data[pos++];
                    pos++;
                    slotStarts[slot] = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                }
            }
            // With no images the palette and pixel sections are not read.
            if (frameCount <= 0) {
                System.gc();
                return;
            }
            // Without that bit, pixelData stays null and decodePixels returns null, so only images
            // set through setImage or cacheImages copies can show.
            if ((flags & 16777216) == 0) {
                return;
            }
            short paletteFormat = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
            paletteCount = data[pos++] & 255;
            int paletteSize;
            // A size byte of 0 stands for 256 entries.
            if ((paletteSize = data[pos++] & 255) == 0) {
                paletteSize = 256;
            }
            palettes = new int[16][];
            for (int pal = 0; pal < paletteCount; pal++) {
                palettes[pal] = new int[paletteSize];
                // Only this format fills entries; for any other format the arrays stay all zero
                // and no entry bytes are consumed.
                if (paletteFormat == 21781) {
                    for (int entry = 0; entry < paletteSize; entry++) {
                        int low;
                        int color = (low = data[pos++] & 255) + ((data[pos++] & 255) << 8);
                        int alpha = -16777216;
                        if ((color & 32768) != 32768) {
                            alpha = 0;
                            hasAlpha = true;
                        }
                        // Each entry is 15-bit colour with bit 15 as opacity, and each 5-bit
                        // channel moves to the top of its 8-bit channel. For example, 0xFFFF
                        // becomes 0xFFF8F8F8, while 0x7FFF gives the same colour with alpha 0.
                        palettes[pal][entry] = alpha | (color & 31744) << 9 | (color & 992) << 6 | (color & 31) << 3;
                    }
                }
            }
            pixelFormat = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
            // The first pass only walks the size prefixes so pixelData can be allocated to the
            // exact total of the kept range; the second pass copies. Sizes 10, 20 and 30 with
            // range 1..1 give offsets -1, 0 and -1 and a 20-byte pixelData.
            if (frameCount > 0) {
                rowOffsets = new short[frameCount];
                int offset = 0;
                int cursor = pos;
                int index = 0;
                while (index < startFrame) {
                    int size = (data[cursor] & 255) + ((data[cursor + 1] & 255) << 8);
                    cursor += 2;
                    cursor += size;
                    rowOffsets[index++] = -1;
                }
                while (index <= endFrame) {
                    int size = (data[cursor] & 255) + ((data[cursor + 1] & 255) << 8);
                    cursor += 2;
                    rowOffsets[index++] = (short) offset;
                    cursor += size;
                    offset += size;
                }
                while (index < frameCount) {
                    rowOffsets[index++] = -1;
                }
                pixelData = new byte[offset];
                for (int frame = 0; frame < frameCount; frame++) {
                    int size = (data[pos] & 255) + ((data[pos + 1] & 255) << 8);
                    pos += 2;
                    if (rowOffsets[frame] != -1) {
                        System.arraycopy(data, pos, pixelData, rowOffsets[frame] & 65535, size);
                    }
                    pos += size;
                }
            }
            System.gc();
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Builds Images for one palette row. With sourcePalette at 0 or above, it copies references
     * from that row, which must already be filled for the range. Otherwise it decodes each image
     * with currentPalette switched for the duration, so it needs palettes and pixelData. Images
     * with a -1 width, zero size or no decoded pixels stay null.
     */
    final void cacheImages(int palette, int startFrame, int endFrame, int sourcePalette) {
        if (frameCount == 0) {
            return;
        }
        if (endFrame == -1) {
            endFrame = frameCount - 1;
        }
        if (cachedImages == null) {
            // The row count is paletteCount, so palette must be below it.
            cachedImages = new Image[paletteCount][];
        }
        if (cachedImages[palette] == null) {
            cachedImages[palette] = new Image[frameCount];
        }
        if (sourcePalette >= 0) {
            for (int frame = startFrame; frame <= endFrame; frame++) {
                cachedImages[palette][frame] = cachedImages[sourcePalette][frame];
            }
        } else {
            int savedPalette = currentPalette;
            currentPalette = palette;
            System.gc();
            for (int frame = startFrame; frame <= endFrame; frame++) {
                if (frameWidth[frame] != -1) {
                    int fw = frameWidth[frame] & 255;
                    int fh = frameHeight[frame] & 255;
                    int[] pixels;
                    if (fw != 0 && fh != 0 && (pixels = decodePixels(frame, 0)) != null) {
                        boolean translucent = false;
                        int count = fw * fh;
                        for (int px = 0; px < count; px++) {
                            // translucent turns true as soon as any pixel is not fully opaque;
                            // that value goes in as the alpha argument.
                            if ((pixels[px] & -16777216) != -16777216) {
                                translucent = true;
                                break;
                            }
                        }
                        cachedImages[palette][frame] = Image.createRGBImage(pixels, fw, fh, translucent);
                    }
                }
            }
            System.gc();
            currentPalette = savedPalette;
        }
        System.gc();
    }

    /**
     * After this, decodePixels returns null and drawFrameSprite draws only images already in
     * cachedImages.
     */
    final void releaseBuffers() {
        palettes = null;
        pixelData = null;
        rowOffsets = null;
        System.gc();
    }

    final int getRecordCount(int slot) {
        return recordCounts[slot] & 255;
    }

    final int getPartCount(int part) {
        return partCounts[part] & 255;
    }

    final int getFrameWidth(int frame) {
        return frameWidth[frame] & 255;
    }

    /**
     * Bounds of the composite placed unflipped at 0,0, masked to 0..255; shares the static
     * frameBounds, so the result is read before any other bounds call.
     */
    final int getFrameRight(int frame) {
        computeBounds(frameBounds, frame, 0, 0, 0);
        return frameBounds[2] & 255;
    }

    final int getFrameBottom(int frame) {
        computeBounds(frameBounds, frame, 0, 0, 0);
        return frameBounds[3] & 255;
    }

    final int getPartFrame(int frame, int part) {
        // + binds tighter than <<, so with partOffsets 3 and part 2 the index is (3+2)<<2 = 20,
        // bytes 20 to 23.
        int index = partOffsets[frame] + part << 2;
        return partData[index];
    }

    /**
     * Part offsets are signed bytes, from -128 to 127.
     */
    final int getPartX(int frame, int part) {
        int index = partOffsets[frame] + part << 2;
        return partData[index + 1];
    }

    final int getPartY(int frame, int part) {
        int index = partOffsets[frame] + part << 2;
        return partData[index + 2];
    }

    final int getPartFlags(int frame, int part) {
        int index = partOffsets[frame] + part << 2;
        return partData[index + 3];
    }

    /**
     * The size comes from the image that the part's first byte names, not from the composite.
     */
    final int getPartWidth(int frame, int part) {
        int index = partOffsets[frame] + part << 2;
        int frameIndex = partData[index] & 255;
        return frameWidth[frameIndex] & 255;
    }

    final int getPartHeight(int frame, int part) {
        int index = partOffsets[frame] + part << 2;
        int frameIndex = partData[index] & 255;
        return frameHeight[frameIndex] & 255;
    }

    final int getRecordFrame(int slot, int record) {
        // Records are 5 bytes: composite index, a byte not read here, signed dx, signed dy and
        // flags in the low four bits. slotStarts 4 and record 1 give byte 25.
        int index = (slotStarts[slot] + record) * 5;
        return frameRecords[index] & 255;
    }

    private void computeRecordBounds(int[] bounds, int slot, int record, int x, int y, int flags) {
        int index = (slotStarts[slot] + record) * 5;
        int frame = frameRecords[index] & 255;
        // The record offset counts only when bit value 32 is set; layoutText passes 0, so glyph
        // bounds ignore it.
        if ((flags & 32) != 0) {
            x = (flags & 1) != 0 ? x + frameRecords[index + 2] : x - frameRecords[index + 2];
            y = (flags & 2) != 0 ? y + frameRecords[index + 3] : y - frameRecords[index + 3];
        }
        // ^ binds looser than &, so this is flags ^ (recordFlags & 15): a record flip toggles the
        // caller's flip.
        computeBounds(bounds, frame, x, y, flags ^ frameRecords[index + 4] & 15);
    }

    /**
     * Unions the part rectangles of a composite, starting from part 0, then places the box at x,y.
     * A horizontal flip mirrors it around x: a span from -3 with width 10 covers 97..107 at x=100,
     * and 93..103 when flipped.
     */
    final void computeBounds(int[] bounds, int frame, int x, int y, int flags) {
        fillPartBounds(bounds, frame, 0);
        int partCount = partCounts[frame] & 255;
        int left = bounds[0];
        int top = bounds[1];
        int width = bounds[2] - bounds[0];
        int height = bounds[3] - bounds[1];
        for (int part = 1; part < partCount; part++) {
            fillPartBounds(bounds, frame, part);
            if (bounds[0] < left) {
                width += left - bounds[0];
                left = bounds[0];
            }
            if (bounds[1] < top) {
                height += top - bounds[1];
                top = bounds[1];
            }
            if (bounds[2] > left + width) {
                width = bounds[2] - left;
            }
            if (bounds[3] > top + height) {
                height = bounds[3] - top;
            }
        }
        int originX = (flags & 1) != 0 ? x - (left + width) : x + left;
        int originY = (flags & 2) != 0 ? y - (top + height) : y + top;
        bounds[0] = originX;
        bounds[1] = originY;
        bounds[2] = bounds[0] + width;
        bounds[3] = bounds[1] + height;
    }

    private void fillPartBounds(int[] bounds, int frame, int part) {
        bounds[0] = getPartX(frame, part);
        bounds[1] = getPartY(frame, part);
        bounds[2] = bounds[0] + getPartWidth(frame, part);
        bounds[3] = bounds[1] + getPartHeight(frame, part);
    }

    /**
     * Record offsets are subtracted instead of added when the matching flip bit is set, so the
     * whole record mirrors around x,y.
     */
    final void drawRecord(ScaledGraphics gfx, int slot, int record, int x, int y, int flags) {
        int index = (slotStarts[slot] + record) * 5;
        drawFrame(gfx, frameRecords[index] & 255, (flags & 1) != 0 ? x - frameRecords[index + 2] : x + frameRecords[index + 2],
                (flags & 2) != 0 ? y - frameRecords[index + 3] : y + frameRecords[index + 3], flags ^ frameRecords[index + 4] & 15);
    }

    /**
     * Parts draw in stored order, so later parts cover earlier ones.
     */
    final void drawFrame(ScaledGraphics gfx, int frame, int x, int y, int flags) {
        int partCount = partCounts[frame] & 255;
        for (int part = 0; part < partCount; part++) {
            drawPart(gfx, frame, part, x, y, flags);
        }
    }

    private void drawPart(ScaledGraphics gfx, int frame, int part, int x, int y, int flags) {
        int offset = partOffsets[frame] + part << 2;
        int partFlags = partData[offset + 3] & 255;
        int frameIndex = partData[offset] & 255;
        // Flipping mirrors the part's rectangle: offset 5 and width 8 at x=100 cover 105..113
        // unflipped and 87..95 flipped.
        drawFrameSprite(gfx, frameIndex, (flags & 1) != 0 ? x - ((frameWidth[frameIndex] & 255) + partData[offset + 1]) : x + partData[offset + 1],
                (flags & 2) != 0 ? y - ((frameHeight[frameIndex] & 255) + partData[offset + 2]) : y + partData[offset + 2], flags ^ partFlags & 15);
    }

    /**
     * Prefers the cached Image of currentPalette. Without one, untransformed frames draw straight
     * from decoded pixels with clipping, while flipped frames are wrapped in a temporary Image so
     * drawRegion can transform them.
     */
    final void drawFrameSprite(ScaledGraphics gfx, int frame, int x, int y, int transform) {
        int width = frameWidth[frame] & 255;
        int height = frameHeight[frame] & 255;
        if (width == 255) {
            return;
        }
        Image image = null;
        if (cachedImages != null && cachedImages[currentPalette] != null) {
            image = cachedImages[currentPalette][frame];
        }
        if (image == null) {
            int[] pixels;
            if ((pixels = decodePixels(frame, 0)) == null) {
                return;
            }
            if (transform == 0) {
                try {
                    // The key mixes image, size, bank and palette: image 3, 16x8, bank 2 and
                    // palette 1 give 3+16000+80+20000+1000000 = 1036083. Exceptions drop the
                    // frame.
                    drawClipped(gfx, pixels, width, 0, 0, x, y, width, height, hasAlpha, frame + width * 1000 + height * 10 + bankIndex * 10000 + currentPalette * 1000000);
                    return;
                } catch (Exception ex) {
                    return;
                }
            }
            // The flag is cleared only for the temporary Image and set back to true after every
            // drawRegion here.
            ScaledGraphics.cacheEnabled = false;
            image = Image.createRGBImage(pixels, width, height, hasAlpha);
        }
        gfx.drawRegion(image, 0, 0, width, height, transformOrder[transform], x, y, 0);
        ScaledGraphics.cacheEnabled = true;
    }

    /**
     * Fills the shared buffer from bufferOffset with width*height ARGB values through the current
     * palette. It returns null when pixels or that palette are absent. With an unknown format the
     * buffer comes back unchanged.
     */
    final int[] decodePixels(int frame, int bufferOffset) {
        if (pixelData == null || rowOffsets == null) {
            return null;
        }
        int width = frameWidth[frame] & 255;
        int height = frameHeight[frame] & 255;
        int[] buffer = pixelBuffer;
        int[] colors;
        if ((colors = palettes[currentPalette]) == null) {
            return null;
        }
        byte[] data = pixelData;
        int src = rowOffsets[frame] & 65535;
        int dst = bufferOffset;
        int end = bufferOffset + width * height;
        // 10225: run-length coded; 5632, 1024, 512: 4, 2, 1 bits per pixel; 22018: one byte per pixel
        if (pixelFormat == 10225) {
            pixelLoop:
            while (dst < end) {
                int token;
                // A byte above 127 is a run: its value minus 128 copies of the colour in the next
                // byte, so 0x83 0x05 gives three pixels of entry 5, and 0x80 gives none. A lower
                // byte is one palette index.
                if ((token = data[src++] & 255) > 127) {
                    int color = colors[data[src++] & 255];
                    token -= 128;
                    while (true) {
                        int remaining = token;
                        token = remaining - 1;
                        if (remaining <= 0) {
                            continue pixelLoop;
                        }
                        buffer[dst++] = color;
                    }
                }
                buffer[dst++] = colors[token];
            }
        } else if (pixelFormat == 5632) {
            // Whole bytes are expanded, so when width*height is not a multiple of the pixels per
            // byte the loop writes past end, by up to 7 in the 1-bit case; the buffer needs that
            // slack.
            while (dst < end) {
                buffer[dst++] = colors[data[src] >> 4 & 15];
                buffer[dst++] = colors[data[src] & 15];
                src++;
            }
        } else if (pixelFormat == 1024) {
            while (dst < end) {
                buffer[dst++] = colors[data[src] >> 6 & 3];
                buffer[dst++] = colors[data[src] >> 4 & 3];
                buffer[dst++] = colors[data[src] >> 2 & 3];
                buffer[dst++] = colors[data[src] & 3];
                src++;
            }
        } else if (pixelFormat == 512) {
            while (dst < end) {
                buffer[dst++] = colors[data[src] >> 7 & 1];
                buffer[dst++] = colors[data[src] >> 6 & 1];
                buffer[dst++] = colors[data[src] >> 5 & 1];
                buffer[dst++] = colors[data[src] >> 4 & 1];
                buffer[dst++] = colors[data[src] >> 3 & 1];
                buffer[dst++] = colors[data[src] >> 2 & 1];
                buffer[dst++] = colors[data[src] >> 1 & 1];
                buffer[dst++] = colors[data[src] & 1];
                src++;
            }
        } else if (pixelFormat == 22018) {
            while (dst < end) {
                buffer[dst++] = colors[data[src++] & 255];
            }
        }
        return buffer;
    }

    /**
     * Lays out text[start, end) into charX, charY and charFrame. Lowercase ASCII is folded to
     * upper case and U+2122 maps to 164. Uppercase Cyrillic (1025 and 1040 to 1071) shifts down by
     * 512, and other codes past charMap become '?'. Codes below 32 other than newline are skipped,
     * and at most 80 glyphs fit.
     */
    final void layoutText(String text, int start, int end) {
        textWidth = 0;
        textHeight = 0;
        int penX = 0;
        int[] bounds = new int[4];
        int from = start >= 0 ? start : 0;
        int to = end >= 0 ? end : text.length();
        int count = 0;
        for (int idx = from; idx < to; idx++) {
            int ch;
            if ((ch = text.charAt(idx)) > 32) {
                if (ch >= 97 && ch <= 122) {
                    ch -= 32;
                }
                if (ch == 8482) {
                    ch = 164;
                } else if (ch != 1025 && (ch < 1040 || ch > 1071)) {
                    if (ch >= charMap.length) {
                        ch = 63;
                    }
                } else {
                    ch -= 512;
                }
                int glyph = charMap[ch] & 255;
                charX[count] = penX;
                charY[count] = textHeight;
                charFrame[count] = (byte) glyph;
                count++;
                computeRecordBounds(bounds, 0, glyph, 0, 0, 0);
                // The advance is the glyph's box width plus fontMetrics[0]: a 7-pixel glyph with a
                // gap of 1 moves the pen by 8.
                penX += bounds[2] - bounds[0] + fontMetrics[0];
                if (outline) {
                    penX++;
                }
            } else if (ch == 32) {
                penX += fontMetrics[3] - fontMetrics[0];
            } else if (ch == 10) {
                if (penX > textWidth) {
                    textWidth = penX;
                }
                penX = 0;
                // Each newline adds line height plus line spacing, and the width keeps the widest
                // line.
                textHeight += fontMetrics[1] + fontMetrics[2];
            }
        }
        if (penX > textWidth) {
            textWidth = penX;
        }
        // Drops the gap after the last glyph so right or centred anchoring lines up with ink.
        if (textWidth > 0) {
            textWidth -= fontMetrics[0];
        }
        // One line ends up fontMetrics[2] high, two lines [1] + 2*[2], and so on.
        textHeight += fontMetrics[2];
        charCount = count;
    }

    final void drawText(ScaledGraphics gfx, String text, int x, int y, int anchor) {
        drawTextEx(gfx, text, x, y, anchor, false);
    }

    /**
     * The anchor bits match the MIDP Graphics values: 8 is RIGHT, 1 HCENTER, 32 BOTTOM and 2
     * VCENTER, and anything else draws from the left or top.
     */
    final void drawTextEx(ScaledGraphics gfx, String text, int x, int y, int anchor, boolean outlined) {
        outline = outlined;
        layoutText(text, lineStart, lineEnd);
        if ((anchor & 8) != 0) {
            x -= textWidth;
        } else if ((anchor & 1) != 0) {
            x -= textWidth >> 1;
        }
        if ((anchor & 32) != 0) {
            y -= textHeight;
        } else if ((anchor & 2) != 0) {
            y -= textHeight >> 1;
        }
        for (int index = 0; index < charCount; index++) {
            drawRecord(gfx, 0, charFrame[index] & 255, x + charX[index], y + charY[index], 0);
            // Outlining draws each glyph again one pixel to the right; layout has already used the
            // flag, so clearing it only affects a later direct layoutText call.
            if (outlined) {
                drawRecord(gfx, 0, charFrame[index] & 255, x + charX[index] + 1, y + charY[index], 0);
                outline = false;
            }
        }
    }

    /**
     * Splits at newlines (at most 100 lines) and lays out each line separately, so each line is
     * aligned by its own width. It returns the block height: 3 lines of height 10 with spacing 2
     * give 34.
     */
    final int drawTextBlock(ScaledGraphics gfx, String text, int x, int y, int anchor) {
        int lineCount = 0;
        int length = text.length();
        int[] lineEnds = new int[100];
        for (int i = 0; i < length; i++) {
            if (text.charAt(i) == '\n') {
                lineEnds[lineCount++] = i;
            }
        }
        lineEnds[lineCount++] = length;
        short lineHeight = fontMetrics[2];
        short lineSpacing = fontMetrics[1];
        int totalHeight = lineHeight * lineCount + lineSpacing * (lineCount - 1);
        if ((anchor & 32) != 0) {
            y -= totalHeight;
        } else if ((anchor & 2) != 0) {
            y -= totalHeight >> 1;
        }
        // The vertical anchor is already applied to the whole block, so each line keeps only the
        // horizontal bits (13 = 1|4|8) and forces TOP (16).
        int mask = 16 | anchor & 13;
        for (int line = 0; line < lineCount; line++) {
            // Line ranges exclude the newline itself.
            lineStart = line > 0 ? lineEnds[line - 1] + 1 : 0;
            lineEnd = lineEnds[line];
            drawTextEx(gfx, text, x, y + line * (lineHeight + lineSpacing), mask, false);
        }
        // Reset so later calls lay out whole strings again.
        lineStart = -1;
        lineEnd = -1;
        return totalHeight;
    }


    /**
     * The game draws 1:1 onto its 240x320 Graphics; the entry points that take a Graphics wrap it
     * in this one shared, unscaled ScaledGraphics.
     */
    private static ScaledGraphics screen;

    /**
     * ScaledGraphics.graphics is static, so each call repoints the one shared wrapper at the
     * caller's Graphics; scaling is turned off once, on first creation.
     */
    private static ScaledGraphics wrap(Graphics gfx) {
        if (screen == null) {
            screen = new ScaledGraphics();
            ScaledGraphics.scaled = false;
        }
        ScaledGraphics.graphics = gfx;
        return screen;
    }

    final void drawRecord(Graphics gfx, int slot, int record, int x, int y, int flags) {
        drawRecord(wrap(gfx), slot, record, x, y, flags);
    }

    final void drawFrame(Graphics gfx, int frame, int x, int y, int flags) {
        drawFrame(wrap(gfx), frame, x, y, flags);
    }

    final void drawFrameSprite(Graphics gfx, int frame, int x, int y, int transform) {
        drawFrameSprite(wrap(gfx), frame, x, y, transform);
    }

    final void drawText(Graphics gfx, String text, int x, int y, int anchor) {
        drawTextEx(wrap(gfx), text, x, y, anchor, false);
    }

    final void drawTextEx(Graphics gfx, String text, int x, int y, int anchor, boolean outlined) {
        drawTextEx(wrap(gfx), text, x, y, anchor, outlined);
    }

    final int drawTextBlock(Graphics gfx, String text, int x, int y, int anchor) {
        return drawTextBlock(wrap(gfx), text, x, y, anchor);
    }

    /** Shows image as module 0 of the current palette, in place of decoded pixels. */
    final void setImage(Image image) {
        if (cachedImages == null) {
            cachedImages = new Image[paletteCount][];
        }
        if (cachedImages[currentPalette] == null) {
            cachedImages[currentPalette] = new Image[frameCount];
        }
        cachedImages[currentPalette][0] = image;
    }

    /**
     * Clips against the fixed 240x320 screen.
     */
    private static void drawClipped(ScaledGraphics gfx, int[] pixels, int stride, int offsetX, int offsetY, int x, int y, int width, int height, boolean hasAlpha, int cacheKey) {
        drawClippedArea(gfx, 240, 320, pixels, stride, offsetX, offsetY, x, y, width, height, hasAlpha, cacheKey);
    }

    private static void drawClippedArea(ScaledGraphics gfx, int clipWidth, int clipHeight, int[] pixels, int stride, int offsetX, int offsetY, int x, int y, int width, int height, boolean hasAlpha, int cacheKey) {
        // Nothing is drawn when the rectangle lies wholly outside the clip.
        if (x >= clipWidth || x + width <= 0 || y >= clipHeight || y + height <= 0) {
            return;
        }
        int index = offsetX + offsetY * stride;
        // Moving the left edge in skips source pixels: x=-5 with width 16 gives index 5, width 11
        // and x 0.
        if (x <= 0) {
            index -= x;
            width += x;
            x = 0;
        }
        if (x + width >= clipWidth) {
            width = clipWidth - x;
        }
        if (y + height >= clipHeight) {
            height = clipHeight - y;
        }
        // Row clipping skips whole rows of stride pixels.
        if (y <= 0) {
            index -= y * stride;
            height += y;
            y = 0;
        }
        // Exceptions from drawRGB are ignored, so a failed draw just leaves the area blank.
        try {
            gfx.drawRGB(pixels, index, stride, x, y, width, height, hasAlpha, cacheKey);
        } catch (Exception ex) {
        }
    }
}
