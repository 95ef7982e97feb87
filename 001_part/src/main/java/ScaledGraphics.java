import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Wraps a Graphics object and, while scaling is enabled, doubles all
 * coordinates and sizes before drawing. Scaled copies of images are cached.
 */
public final class ScaledGraphics {
    private static Hashtable imageCache;
    /* variabile statice */
    public static int cachedPixels = 0;
    public static int maxCachedPixels = 200000;
    public static Graphics graphics = null;
    public static boolean scaled = true;
    public static boolean cacheEnabled = true;

    /**
     * Empty constructor, clears the graphics object; it is set later
     */
    public ScaledGraphics() {
        graphics = null;
        imageCache = new Hashtable();
    }

    /**
     * Constructor
     * 
     * @param graphics
     */
    public ScaledGraphics(final Graphics graphics) {
        ScaledGraphics.graphics = graphics;
        imageCache = new Hashtable();
    }

	/* metode statice */
    public static void clearCache() {
        imageCache.clear();
        System.out.println(" .... Image Hash was cleared .... ");
    }

    /**
     * Removes an image from the cache
     * 
     * @param image
     */
    public static void removeImage(final Image image) {
        try {
            if (imageCache.remove(image) != null) {
                cachedPixels -= image.getWidth() * image.getHeight();
            }
        } catch (final Exception e) {
            System.out.println("Error removing image from hash!");
        }
    }

    /**
     * Clip
     */
    public static void clipRect(final int x, final int y, final int width,
            final int height) {
        if (scaled) {
            graphics.clipRect(x * 2, y * 2, width * 2, height * 2);
        } else {
            graphics.clipRect(x, y, width, height);
        }
    }

    // //////////////////////////////////////////
    // Graphical methods
    // //////////////////////////////////////////

    /**
     * Draw arc
     */
    public static void drawArc(final int x, final int y, final int width,
            final int height, final int startAngle, final int arcAngle) {
        if (scaled) {
            graphics.drawArc(x * 2, y * 2, width * 2, height * 2, startAngle,
                    arcAngle);
        } else {
            graphics.drawArc(x, y, width, height, startAngle, arcAngle);
        }
    }

    /**
     * Draw image
     * 
     * @param image
     * @param x
     * @param y
     * @param anchor
     */
    public final void drawImage(final Image image, final int x, final int y,
            final int anchor) {
        Image img;
        // When the cached scaled images exceed the pixel budget the whole cache is dropped at
        // once, not trimmed, and the counter restarts at zero; the count is in source pixels, so
        // the memory held is four times that.
        if (cachedPixels > maxCachedPixels) {
            clearCache();
            cachedPixels = 0;
        }
        if (scaled) {

            // Scaled copies are keyed by the source Image object itself, so redrawing the same
            // Image reuses its doubled copy without copying its pixels again.
            if ((img = (Image) imageCache.get(image)) == null) {
                // The whole source image is read and doubled, even though only the region is drawn
                // later.
                final int[] rgb = new int[image.getWidth() * image.getHeight()];
                image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(),
                        image.getHeight());
                img = createScaledImage(rgb, image.getWidth(), image
                        .getHeight());
                // With caching off the doubled image is rebuilt on every call.
                if (cacheEnabled) {
                    imageCache.put(image, img);
                    cachedPixels += image.getWidth() * image.getHeight();
                }
            }
            try {
                // Anchor is passed unchanged because anchor flags do not depend on size; only the
                // position is doubled.
                graphics.drawImage(img, x * 2, y * 2, anchor);
            } catch (final Exception e) {
                System.out.println("Error drawing images");
            }
        } else {
            graphics.drawImage(image, x, y, anchor);
        }
    }

    /**
     * Draw line
     * 
     * @param x1
     * @param y1
     * @param x2
     * @param y2
     */
    public static void drawLine(final int x1, final int y1, final int x2,
            final int y2) {
        if (scaled) {
            // Doubled lines would be one pixel thin on a twice-sized screen, so a second line one
            // pixel over is drawn to give a two-pixel stroke.
            graphics.drawLine(x1 * 2, y1 * 2, x2 * 2, y2 * 2);
            // A mostly horizontal line is thickened downward and a mostly vertical one to the
            // right; for a 45 degree line, where both spans are equal, the right shift is used.
            if (Math.abs(x2 - x1) > Math.abs(y2 - y1)) {
                graphics.drawLine(x1 * 2, y1 * 2 + 1, x2 * 2, y2 * 2 + 1);
            } else {
                graphics.drawLine(x1 * 2 + 1, y1 * 2, x2 * 2 + 1, y2 * 2);
            }
        } else {
            graphics.drawLine(x1, y1, x2, y2);
        }
    }

    /**
     * Draw rect
     */
    public static void drawRect(final int x, final int y, final int width,
            final int height) {
        if (scaled) {
            graphics.drawRect(x * 2, y * 2, width * 2, height * 2);
            // The inner rectangle sits one pixel inside the outer one, so the border is two pixels
            // wide; for width 10 the outer spans 20 and the inner spans 18 starting one pixel in.
            graphics.drawRect(x * 2 + 1, y * 2 + 1, width * 2 - 2, height * 2 - 2);
        } else {
            graphics.drawRect(x, y, width, height);
        }
    }

    /**
     * Draw Region
     * 
     * @param image
     * @param src_x
     * @param src_y
     * @param src_width
     * @param src_height
     * @param transform
     * @param x_dest
     * @param y_dest
     * @param anchor
     */
    public final void drawRegion(final Image image, final int src_x, final int src_y,
            final int src_width, final int src_height, final int transform,
            final int x_dest, final int y_dest, final int anchor) {
        Image img;
        if (cachedPixels > maxCachedPixels) {
            clearCache();
            cachedPixels = 0;
        }
        if (scaled) {
            // The cache is keyed by the whole image, so the source rectangle is doubled below to
            // pick the same region out of the doubled copy.
            if ((img = (Image) imageCache.get(image)) == null) {
                final int[] rgb = new int[image.getWidth() * image.getHeight()];
                image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(),
                        image.getHeight());
                img = createScaledImage(rgb, image.getWidth(), image
                        .getHeight());
                if (cacheEnabled) {
                    imageCache.put(image, img);
                    cachedPixels += image.getWidth() * image.getHeight();
                }
            }
            try {
                graphics.drawRegion(img, src_x * 2, src_y * 2, src_width * 2,
                        src_height * 2, transform, x_dest * 2, y_dest * 2,
                        anchor);
            } catch (final Exception e) {
                System.out.println("Error drawing regions");
            }
        } else {
            graphics.drawRegion(image, src_x, src_y, src_width, src_height,
                    transform, x_dest, y_dest, anchor);
        }
    }

    /**
     * Draw string
     * 
     * @param str
     * @param x
     * @param y
     * @param anchor
     */
    public static void drawString(final String str, final int x, final int y,
            final int anchor) {
        if (scaled) {
            graphics.drawString(str, x * 2, y * 2, anchor);
        } else {
            graphics.drawString(str, x, y, anchor);
        }
    }

    /**
     * fill rect
     */
    public static void fillRect(final int x, final int y, final int width,
            final int height) {
        if (scaled) {
            graphics.fillRect(x * 2, y * 2, width * 2, height * 2);
        } else {
            graphics.fillRect(x, y, width, height);
        }
    }

    /**
     * Fill triangle
     * 
     * @param x1
     * @param y1
     * @param x2
     * @param y2
     * @param x3
     * @param y3
     */
    public static void fillTriangle(final int x1, final int y1, final int x2,
            final int y2, final int x3, final int y3) {
        if (scaled) {
            graphics.fillTriangle(x1 * 2, y1 * 2, x2 * 2, y2 * 2, x3 * 2,
                    y3 * 2);
        } else {
            graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
        }
    }

    /**
     * Set clip
     * 
     * @param x
     * @param y
     * @param width
     * @param height
     */
    public static void setClip(final int x, final int y, final int width,
            final int height) {
        if (scaled) {
            graphics.setClip(x * 2, y * 2, width * 2, height * 2);
        } else {
            graphics.setClip(x, y, width, height);
        }
    }

    /**
     * Translate
     * 
     * @param x
     * @param y
     */
    static void translate(final int x, final int y) {
        if (scaled) {
            graphics.translate(x * 2, y * 2);
        } else {
            graphics.translate(x, y);
        }
    }

    // //////////////////////////////////////////
    // Special methods for resizing
    // //////////////////////////////////////////

    /**
     * Draw images from RGB; when scaled, the scaled image is cached under
     * cacheKey, and -1 draws without caching
     * 
     * @param rgb
     * @param offset
     * @param scanlength
     * @param x
     * @param y
     * @param width
     * @param height
     * @param processAlpha
     * @param cacheKey
     */
    public final void drawRGB(final int[] rgb, final int offset,
            final int scanlength, final int x, final int y, final int width,
            final int height, final boolean processAlpha,
            final int cacheKey) {
        Image img;
        // A cacheKey of -1 skips the cache and falls through to the plain stretching
        // overload.
        if (cacheKey == -1) {
            drawRGB(rgb, offset, scanlength, x, y, width, height, processAlpha);
        } else {
            // Here the cache key is the cacheKey value alone, not the pixel data, so two
            // different buffers drawn with the same value share one cached image, and the first
            // one drawn wins.
            final Integer key = new Integer(cacheKey);

            if (cachedPixels > maxCachedPixels) {
                clearCache();
                cachedPixels = 0;
            }
            if (scaled) {
                if ((img = (Image) imageCache.get(key)) == null) {
                    // offset and scanlength are ignored on this path; rgb is read as a tightly
                    // packed width by height block from index zero.
                    img = createScaledImage(rgb, width, height);
                    if (cacheEnabled) {
                        imageCache.put(key, img);
                        cachedPixels += width * height;
                    }
                }
                try {
                    graphics.drawImage(img, x * 2, y * 2, Graphics.TOP | Graphics.LEFT);
                } catch (final Exception e) {
                    System.out.println("drawRegion() - src wasn\ufffdt loaded...");
                }
            } else {
                graphics.drawRGB(rgb, offset, scanlength, x, y, width, height,
                        processAlpha);
            }
        }
    }

    /**
     * This method simply stretches the RGB int buffer and sends it to the real
     * graphics object
     * 
     * @param rgb
     * @param offset
     * @param scanlength
     * @param x
     * @param y
     * @param width
     * @param height
     * @param processAlpha
     */
    public final void drawRGB(int[] rgb, final int offset,
            final int scanlength, final int x, final int y, final int width,
            final int height, final boolean processAlpha) {

        if (scaled) {
            // The block at offset is doubled in both directions into a buffer of its own, read
            // from index zero with twice its width per row.
            rgb = scalePixels(rgb, offset, scanlength, width, height);
            graphics.drawRGB(rgb, 0, width * 2, x * 2, y * 2,
                    width * 2, height * 2, processAlpha);
        } else {
            graphics.drawRGB(rgb, offset, scanlength, x, y, width, height,
                    processAlpha);
        }
    }

    private static int[] scalePixels(final int[] pixels, final int offset,
            final int scanlength, final int width, final int height) {
        // Each source pixel becomes a 2 by 2 block, so the output holds four times as many entries
        // as the block.
        final int[] res = new int[width * height * 4];
        try {
            // rowPairLength is the number of entries in two output rows (4 times width) and
            // rowLength is one output row (2 times width); for width 3 one source row fills 6
            // entries and is copied into the next 6.
            int i, write_pos = 0, read_pos = offset, rowPairLength = (width << 2), rowLength = (width << 1);
            for (int y = 0; y < height; y++) {
                i = write_pos;
                for (int x = 0; x < width; x++) {
                    // Both assignments write the same pixel into two neighbouring slots, doubling
                    // the row horizontally.
                    res[i++] = res[i++] = pixels[read_pos + x];
                }

                // The finished output row is copied into the row below it, doubling it vertically.
                System.arraycopy(res, write_pos, res, write_pos + rowLength, rowLength);
                write_pos += rowPairLength;
                read_pos += scanlength;
            }
        } catch (final Exception e) {
            System.out.println("Error resizing");
            e.printStackTrace();
            return null;
        }
        return res;
    }

    /**
     * Create scalled image
     * 
     * @param pixels
     * @return
     */
    private static Image createScaledImage(final int[] pixels, final int width,
            final int height) {
        // scalePixels reports its own failure and returns null.
        final int[] res = scalePixels(pixels, 0, width, width, height);
        if (res == null) {
            return null;
        }
        try {
            // The doubled buffer is turned into an image with alpha processing always on, whatever
            // the source had.
            return Image.createRGBImage(res, width << 1, height << 1,
                    true);
        } catch (final Exception e) {
            System.out.println("Error resizing");
            e.printStackTrace();
            // On failure null is returned and ends up in the cache, and the draw call then fails
            // inside its own try block.
            return null;
        }
    }

    // //////////////////////////////////////////
    // Simply map graphics to the real one
    // //////////////////////////////////////////

    // While scaled, the clip is read back halved, in the units setClip takes.
    static int getClipHeight() {
        return scaled ? graphics.getClipHeight() / 2 : graphics.getClipHeight();
    }

    static int getClipWidth() {
        return scaled ? graphics.getClipWidth() / 2 : graphics.getClipWidth();
    }

    static int getClipX() {
        return scaled ? graphics.getClipX() / 2 : graphics.getClipX();
    }

    static int getClipY() {
        return scaled ? graphics.getClipY() / 2 : graphics.getClipY();
    }

    /**
     * Set color
     * 
     * @param rgb
     */
    static void setColor(final int rgb) {
        graphics.setColor(rgb);
    }

    /**
     * Set color
     * 
     * @param red
     * @param green
     * @param blue
     */
    static void setColor(final int red, final int green, final int blue) {
        graphics.setColor(red, green, blue);
    }

    /**
     * Set font
     * 
     * @param font
     */
    static void setFont(final Font font) {
        graphics.setFont(font);
    }
}
