/*
 * Each test draws through ScaledGraphics into a fresh 40x40 image and reads pixels back, checking
 * that with the static scaled flag on, rectangles, clips, line strokes, RGB blocks, images and
 * sprite frames land at doubled coordinates and sizes. The tests mix static calls such as fillRect
 * with calls on the gfx instance and expect both to reach the same image. setUp rebuilds the image
 * and wrapper and turns scaling back on, because that flag, the scaled-image cache count and its
 * budget are static and outlive a test.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Before;
import org.junit.Test;

/** ScaledGraphics drawing into an Image: while scaled, every coordinate and size is doubled. */
public class ScaledGraphicsTest {
    /**
     * Opaque ARGB colours; W is also the colour of a freshly created mutable image, so it marks
     * pixels left undrawn.
     */
    static final int W = 0xFFFFFFFF, K = 0xFF000000, R = 0xFFFF0000, G = 0xFF00FF00, B = 0xFF0000FF, Y = 0xFFFFFF00;
    Image image;
    ScaledGraphics gfx;

    @Before
    public void setUp() throws Exception {
        Emulator.start();
        image = Image.createImage(40, 40);
        gfx = new ScaledGraphics(image.getGraphics());
        // Reset before every test because one test turns scaling off and the flag is static.
        ScaledGraphics.scaled = true;
    }

    @Test
    public void j52ShapesAndClipAreDoubledOnlyWhileScaled() {
        ScaledGraphics.setColor(0);
        // Doubled, the 4x5 rectangle at (2,3) covers x 4..11 and y 6..15; the white probes sit one
        // pixel outside each edge.
        ScaledGraphics.fillRect(2, 3, 4, 5);
        assertPixels(K, 4, 6, 11, 15);
        assertPixels(W, 3, 6, 12, 6, 4, 5, 4, 16);
        // The 2x2 clip at (15,15) becomes x 30..33, y 30..33, so the fill over the whole image
        // paints only that square.
        ScaledGraphics.setClip(15, 15, 2, 2);
        // Read back and set again, the clip covers the same area.
        ScaledGraphics.setClip(ScaledGraphics.getClipX(), ScaledGraphics.getClipY(), ScaledGraphics.getClipWidth(), ScaledGraphics.getClipHeight());
        ScaledGraphics.fillRect(0, 0, 20, 20);
        assertPixels(K, 30, 30, 33, 33);
        assertPixels(W, 29, 30, 34, 34);
        // With scaling off the same calls use raw coordinates: the 2x2 fill at (20,0) covers only
        // x 20..21, y 0..1.
        ScaledGraphics.scaled = false;
        ScaledGraphics.setClip(0, 0, 40, 40);
        ScaledGraphics.fillRect(20, 0, 2, 2);
        assertPixels(K, 21, 1);
        assertPixels(W, 22, 1, 21, 2);
    }

    @Test
    public void j52LinesGetATwoPixelStroke() {
        ScaledGraphics.setColor(0);
        // The horizontal line doubles to x 2..10 on rows 2..3; the vertical one to x 16..17 over
        // rows 2..10, leaving rows 1 and 4 and columns 15 and 18 white.
        ScaledGraphics.drawLine(1, 1, 5, 1);
        ScaledGraphics.drawLine(8, 1, 8, 5);
        assertPixels(K, 2, 2, 10, 3, 16, 2, 17, 10);
        assertPixels(W, 2, 4, 2, 1, 15, 2, 18, 2);
    }

    @Test
    public void j52RgbBlockAtAnOffsetIsDrawnDoubled() {
        // The 2x2 block from column 1 of a buffer 3 wide.
        gfx.drawRGB(new int[] {K, R, G, K, B, Y}, 1, 3, 1, 1, 2, 2, false);
        assertPixels(R, 2, 2, 3, 3);
        assertPixels(G, 4, 2, 5, 3);
        assertPixels(B, 2, 4, 3, 5);
        assertPixels(Y, 4, 4, 5, 5);
        assertPixels(W, 1, 2, 6, 2, 2, 6);
    }

    /**
     * The cache count rises by 4 for this 2x2 source; a second draw of the same image reuses the
     * cached copy and adds nothing.
     */
    @Test
    public void j52ImagesAreDrawnDoubledAndTheirScaledCopyIsCached() {
        Image source = Image.createRGBImage(new int[] {R, G, B, Y}, 2, 2, false);
        int pixels = ScaledGraphics.cachedPixels;
        gfx.drawImage(source, 3, 1, Graphics.TOP | Graphics.LEFT);
        assertPixels(R, 6, 2, 7, 3);
        assertPixels(G, 8, 2, 9, 3);
        assertPixels(B, 6, 4);
        assertPixels(Y, 9, 5);
        assertPixels(W, 5, 2, 10, 2, 6, 6);
        assertEquals(pixels + 4, ScaledGraphics.cachedPixels);
        gfx.drawImage(source, 10, 1, Graphics.TOP | Graphics.LEFT);
        assertEquals(pixels + 4, ScaledGraphics.cachedPixels);
        // Drawn at x 10, the image starts at 20, so its bottom-right yellow pixel is at (23,5).
        assertPixels(Y, 23, 5);
        ScaledGraphics.removeImage(source);
        assertEquals(pixels, ScaledGraphics.cachedPixels);
        // After removeImage, drawing only the right column again raises the count by 4, the size
        // of the whole source rather than of the 1x2 region.
        gfx.drawRegion(source, 1, 0, 1, 2, 0, 0, 10, Graphics.TOP | Graphics.LEFT);
        assertPixels(G, 0, 20, 1, 21);
        assertPixels(Y, 1, 23);
        assertPixels(W, 2, 20, 0, 24);
        assertEquals(pixels + 4, ScaledGraphics.cachedPixels);
    }

    @Test
    public void j52CacheOverItsBudgetIsDroppedAndCountsAgain() {
        int budget = ScaledGraphics.maxCachedPixels;
        // A budget of 3 is below one 2x2 image, so the second image pushes the cache over and the
        // count ends at that image's 4 alone.
        ScaledGraphics.maxCachedPixels = 3;
        try {
            gfx.drawImage(Image.createRGBImage(new int[] {R, R, R, R}, 2, 2, false), 0, 0, 20);
            gfx.drawImage(Image.createRGBImage(new int[] {G, G, G, G}, 2, 2, false), 0, 0, 20);
            assertEquals(4, ScaledGraphics.cachedPixels);
            assertPixels(G, 0, 0, 3, 3);
        } finally {
            // Restored in finally because the budget is static and shared with the other tests.
            ScaledGraphics.maxCachedPixels = budget;
        }
    }

    @Test
    public void j52SpriteSheetFramesAreDrawnDoubled() throws Exception {
        // The static pixel buffer is set before loading, as SpriteSheetTest does for the same
        // sheet.
        SpriteSheet.pixelBuffer = new int[64];
        SpriteSheet sheet = new SpriteSheet();
        sheet.loadData(SpriteSheetTest.SHEET, 0, 0, -1);
        sheet.currentPalette = 1;
        sheet.drawFrame(gfx, 0, 0, 0, 0);
        // The 2x2 module sits at (1,0): doubled to x 2..5, y 0..3.
        assertPixels(0xFF00F800, 2, 0, 5, 3);
        assertPixels(W, 1, 0, 6, 0, 2, 4);
    }

    /** Asserts the colour at each (x, y) pair. */
    private void assertPixels(int color, int... xy) {
        int[] pixel = new int[1];
        for (int i = 0; i < xy.length; i += 2) {
            image.getRGB(pixel, 0, 1, xy[i], xy[i + 1], 1, 1);
            // Comparing hex strings makes a failure print both colours readably.
            assertEquals("(" + xy[i] + "," + xy[i + 1] + ")", Integer.toHexString(color), Integer.toHexString(pixel[0]));
        }
    }
}
