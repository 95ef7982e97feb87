/*
 * Tests load sprite sheets into SpriteSheet, either the small SHEET array or entries read from the
 * game's packs through Strings, then draw frames and text into black images through an unscaled
 * ScaledGraphics and probe single pixels. The entry helper sets the static pixel buffer, turns
 * scaling off and copies a pack entry; fill then sets module pixel bytes to 0xFF so their pixels
 * draw lit. font() builds pack /5's font 0 with a zeroed character map and four metrics read from
 * /1 entry 1, which the layout and text tests depend on.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Test;

public class SpriteSheetTest {
    // One 2x2 module at 8 bpp, one frame placing it at (1,0), two palettes of two colours.
    static final byte[] SHEET = {0, 0, 0, 0, 0, 1, 1, 0, 2, 2, 1, 0, 0, 1, 0, 0, 1, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0x15, 0x55, 2, 2, 0, 0, 0, (byte) 0xFC, 0, 0, (byte) 0xE0, (byte) 0x83, 0x02, 0x56, 4, 0, 1, 0, 0, 1};
    static final int DARK = 0xFF000000;
    static final int LIT = 0xFFF8F8F8;

    /**
     * Draws frame 0 into a 4x2 image and returns its pixels row by row, so index 1 is (1,0) and
     * index 6 is (2,1).
     */
    static int[] draw(int palette) throws Exception {
        Emulator.start();
        SpriteSheet.pixelBuffer = new int[64];
        SpriteSheet sheet = new SpriteSheet();
        sheet.loadData(SHEET, 0, 0, -1);
        sheet.currentPalette = palette;
        Image image = Image.createImage(4, 2);
        // The flag is static and ScaledGraphicsTest leaves it on.
        ScaledGraphics.scaled = false;
        sheet.drawFrame(new ScaledGraphics(image.getGraphics()), 0, 0, 0, 0);
        int[] pixels = new int[8];
        image.getRGB(pixels, 0, 4, 0, 0, 4, 2);
        return pixels;
    }

    @Test
    public void drawsFrameAtItsOffsetWithChosenPalette() throws Exception {
        int[] green = draw(1);
        assertEquals(0xFF00F800, green[1]);
        assertEquals(0xFF00F800, green[6]);
        // Column 0 lies left of the frame's offset, so it keeps the image's white.
        assertEquals(0xFFFFFFFF, green[0]);
        assertEquals(0xFFF80000, draw(0)[1]);
    }

    @Test
    public void j51MenuSheetFromPack4CachesAPaletteAndDrawsFramesPlainAndFlipped() throws Exception {
        // /4 entry 26: eight 8x8 modules at 1 bpp (frame i = module i), two palettes; its pixels
        // are set to colour 1 (white) so the drawing shows.
        byte[] data = entry("/4", 26);
        for (int module = 0; module < 8; module++) {
            // Each of the eight modules takes 10 bytes at the end of the entry; skipping 2 leaves
            // 8 bytes, one per row of 8 one-bit pixels.
            fill(data, data.length - 80 + module * 10 + 2, 8);
        }
        SpriteSheet sheet = new SpriteSheet();
        sheet.loadData(data, 0, 0, -1);
        sheet.cacheImages(1, 0, -1, -1);
        sheet.cacheImages(0, 0, -1, 1);
        // After the buffers are released, the frames can only come from the cached images.
        sheet.releaseBuffers();
        // Palette 0 (the current one) now draws palette 1's images.
        Image image = canvas(40, 20);
        sheet.drawFrame(new ScaledGraphics(image.getGraphics()), 2, 20, 5, 0);
        // Flag 1 mirrors the frame to the left of its x, so the one drawn at x 5 lights x 0..4 and
        // leaves x 5 dark.
        sheet.drawFrame(new ScaledGraphics(image.getGraphics()), 3, 5, 5, 1);
        assertPixels(image, LIT, 20, 5, 27, 12, 0, 5, 4, 12);
        assertPixels(image, DARK, 19, 5, 28, 5, 20, 13, 5, 5);
    }

    @Test
    public void j51SheetLoadedWithAModuleRangeDrawsTheFramesThatUseIt() throws Exception {
        // The menu loads /5 entry 9 keeping modules 8..21 only and draws its frames 32..39.
        byte[] data = entry("/5", 9);
        for (int module = 0; module < 48; module++) {
            // Same layout as above: 48 modules of 10 bytes at the end of the entry.
            fill(data, data.length - 480 + module * 10 + 2, 8);
        }
        SpriteSheet sheet = new SpriteSheet();
        sheet.loadData(data, 0, 8, 21);
        Image image = canvas(80, 10);
        for (int frame = 32; frame < 40; frame++) {
            // Frames are placed 9 pixels apart, so frame 39 starts at x 63 and the dark columns 8
            // and 71 are the one-pixel gaps.
            sheet.drawFrame(new ScaledGraphics(image.getGraphics()), frame, (frame - 32) * 9, 1, 0);
        }
        assertPixels(image, LIT, 0, 1, 7, 8, 63, 1, 70, 8);
        assertPixels(image, DARK, 8, 1, 71, 1, 0, 0);
    }

    @Test
    public void j51FontFromPack5MeasuresGlyphsSpacesAndLines() throws Exception {
        SpriteSheet font = font();
        // The zeroed character map sends the CJK character to glyph 0 too; only the five glyphs
        // are counted, not the space or newline, and the height is two 8-pixel lines plus the
        // 1-pixel gap.
        font.layoutText("AB C\nA\u4e00", -1, -1);
        // 6-wide glyphs, 1 spacing, space advance 3, line gap 1, line height 8 (/1 entry 1).
        assertEquals(23, SpriteSheet.textWidth);
        assertEquals(17, SpriteSheet.textHeight);
        assertEquals(5, SpriteSheet.charCount);
    }

    @Test
    public void j51TextDrawsEachGlyphAtItsPenPositionAndAnchors() throws Exception {
        SpriteSheet font = font();
        Image image = canvas(40, 20);
        font.drawText(new ScaledGraphics(image.getGraphics()), "AB", 2, 3, 0);
        // A fills x 2..7 and B starts after 6 plus 1 spacing at x 9, so column 8 stays dark.
        assertPixels(image, LIT, 2, 3, 7, 10, 9, 3, 14, 10);
        assertPixels(image, DARK, 8, 3, 15, 3, 2, 11, 1, 3);
        image = canvas(40, 20);
        // The 13x8 text anchored right and bottom at (20,15) covers x 7..19 and y 7..14.
        font.drawText(new ScaledGraphics(image.getGraphics()), "AB", 20, 15, Graphics.RIGHT | Graphics.BOTTOM);
        assertPixels(image, LIT, 7, 7, 19, 14);
        assertPixels(image, DARK, 6, 7, 13, 7, 20, 14, 7, 6);
    }

    @Test
    public void j51CachedGlyphsDrawAfterBuffersAreReleasedAndUncachedPalettesDoNot() throws Exception {
        SpriteSheet font = font();
        font.cacheImages(0, 0, -1, -1);
        font.releaseBuffers();
        Image image = canvas(40, 20);
        font.drawText(new ScaledGraphics(image.getGraphics()), "A", 2, 3, 0);
        font.currentPalette = 1;
        // Palette 1 was never cached and the buffers are gone, so this second A leaves its area
        // dark.
        font.drawText(new ScaledGraphics(image.getGraphics()), "A", 20, 3, 0);
        assertPixels(image, LIT, 2, 3, 7, 10);
        assertPixels(image, DARK, 20, 3, 25, 10);
    }

    @Test
    public void j51TextBlockCentresEachLineAndReturnsItsHeight() throws Exception {
        SpriteSheet font = font();
        Image image = canvas(40, 24);
        // Centring uses half the line width: 20 - 13/2 gives 14 and 20 - 6/2 gives 17; the
        // returned 17 is 8 + 1 + 8.
        assertEquals(17, font.drawTextBlock(new ScaledGraphics(image.getGraphics()), "AB\nC", 20, 2, Graphics.HCENTER));
        // Line 0 is 13 wide at x 14, line 1 is 6 wide at x 17, one line height plus gap lower.
        assertPixels(image, LIT, 14, 2, 26, 9, 17, 11, 22, 18);
        assertPixels(image, DARK, 20, 2, 13, 2, 16, 11, 23, 11, 17, 10);
        // The block leaves no line range behind: a later text is laid out whole.
        font.drawText(new ScaledGraphics(image.getGraphics()), "AB\nC", 0, 0, 0);
        // Counts only A, B and C.
        assertEquals(3, SpriteSheet.charCount);
    }

    /** Font 0 of /5, as the game loads it, with its glyph module set to white; every character maps to glyph 0. */
    private static SpriteSheet font() throws Exception {
        byte[] data = entry("/5", 0);
        // The font's glyph pixels are its last 6 bytes.
        fill(data, data.length - 6, 6);
        SpriteSheet font = new SpriteSheet();
        font.loadData(data, 0, 0, -1);
        // All zeros, so every character code below 560 maps to glyph 0.
        font.charMap = new short[560];
        Strings.open("/1");
        Strings.seek(1);
        font.fontMetrics = new short[4];
        for (int i = 0; i < 4; i++) {
            font.fontMetrics[i] = (short) Strings.readShort();
        }
        Strings.close();
        return font;
    }

    private static byte[] entry(String pack, int entry) throws Exception {
        Emulator.start();
        SpriteSheet.pixelBuffer = new int[15000];
        ScaledGraphics.scaled = false;
        Strings.open(pack);
        // The copy keeps the tests' edits to pixel bytes out of whatever Strings holds.
        byte[] data = (byte[]) Strings.readEntry(entry).clone();
        Strings.close();
        return data;
    }

    private static void fill(byte[] data, int from, int count) {
        for (int i = from; i < from + count; i++) {
            data[i] = (byte) 0xFF;
        }
    }

    private static Image canvas(int width, int height) throws Exception {
        Emulator.start();
        Image image = Image.createImage(width, height);
        // Black background, so pixels no glyph touches read as DARK.
        image.getGraphics().setColor(0);
        image.getGraphics().fillRect(0, 0, width, height);
        return image;
    }

    /** Asserts the colour at each (x, y) pair. */
    private static void assertPixels(Image image, int color, int... xy) {
        int[] pixel = new int[1];
        for (int i = 0; i < xy.length; i += 2) {
            image.getRGB(pixel, 0, 1, xy[i], xy[i + 1], 1, 1);
            assertEquals("(" + xy[i] + "," + xy[i + 1] + ")", Integer.toHexString(color), Integer.toHexString(pixel[0]));
        }
    }
}
