import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;
import org.junit.Test;

public class SpriteSheetTest {
    // One 2x2 module at 8 bpp, one frame placing it at (1,0), two palettes of two colours.
    static final byte[] SHEET = {0, 0, 0, 0, 0, 1, 1, 0, 2, 2, 1, 0, 0, 1, 0, 0, 1, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0x15, 0x55, 2, 2, 0, 0, 0, (byte) 0xFC, 0, 0, (byte) 0xE0, (byte) 0x83, 0x02, 0x56, 4, 0, 1, 0, 0, 1};

    static int[] draw(int palette) throws Exception {
        Emulator.start();
        SpriteSheet.pixelBuffer = new int[64];
        SpriteSheet sheet = new SpriteSheet();
        sheet.loadData(SHEET, 0, 0, -1);
        sheet.currentPalette = palette;
        Image image = Image.createImage(4, 2);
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
        assertEquals(0xFFFFFFFF, green[0]);
        assertEquals(0xFFF80000, draw(0)[1]);
    }
}
