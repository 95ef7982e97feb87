import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Tracks which of the registered rectangular boxes the pointer is in and
 * reports when the pointer enters a box or is released inside one.
 */
public final class BoxPointerTracker {

    /*
     * BoxEntry is a private class binding the box sizes/positions to a key
     * specifing the box
     */
    private static final class BoxEntry {

        public int left;
        public int top;
        public int width;
        public int height;

        BoxEntry(final int left, final int top, final int width,
                final int height) {
            super();
            this.left = left;
            this.top = top;
            this.width = width;
            this.height = height;
        }

        public final boolean matches(final int left, final int top,
                final int width, final int height) {
            if ((this.left == left) && (this.top == top)
                    && (this.width == width) && (this.height == height)) {
                return true;
            }

            return false;
        }
    }
    private static Hashtable boxes;
    private static int currentBox = -1;

    // Does the point belong in the box of limits specified?
    private static boolean isInside(final int pX, final int pY, final int l,
            final int t, final int w, final int h) {
        // Edges count as inside on both sides, so a box covers width plus one by height plus one
        // points, and boxes that share an edge both match there.
        if ((pX >= l) && (pX <= (l + w)) && (pY >= t) && (pY <= (t + h))) {
            return true;
        }
        return false;
    }

    // finds if the point is in a specified box
    private static boolean isPointInBox(final int pX, final int pY,
            final int key) {
        BoxEntry e;
        if (!boxes.containsKey(new Integer(key))) {
            return false;
        }
        if (((e = (BoxEntry) boxes.get(new Integer(key))) != null)
                && isInside(pX, pY, e.left, e.top, e.width, e.height)) {
            return true;
        }
        return false;
    }

    // finds the coresponding box key using the point sent as parameter
    private static int findBox(final int pX, final int pY) {
        // Hashtable key order is not defined, so when boxes overlap, which of them wins is not
        // fixed.
        for (final Enumeration e = boxes.keys(); e.hasMoreElements();) {
            final Integer k = (Integer) e.nextElement();
            if (isPointInBox(pX, pY, k.intValue())) {
                return k.intValue();
            }
        }

        // -1 means no box, so -1 should not be used as a box key.
        return -1;
    }

    public BoxPointerTracker() {
    }

    public static void init() {
        if (boxes == null) {
            boxes = new Hashtable();
        }
    }

    public static void reset() {
        if (boxes != null) {
            boxes.clear();
        } else {
            init();
        }
        currentBox = -1;
    }

    public static void addBox(final int l, final int t, final int w,
            final int h, final int key) {
        final Integer k = new Integer(key);
        BoxEntry v = null;

        // Registering the same key with the same bounds leaves the stored entry as it is;
        // different bounds replace it.
        if ((boxes.containsKey(k) && (v = (BoxEntry) boxes.get(k)).matches(l,
                t, w, h))) {
            return;
        }
        v = new BoxEntry(l, t, w, h);
        boxes.put(k, v);
    }

    public static int getCurrentBox() {
        return currentBox;
    }

    public static void movePointer(final int areaX, final int areaY) {
        updatePointerBox(areaX, areaY);
    }

    // searches for the box containing the point sent as parameter
    public static void updatePointerBox(final int pX, final int pY) {
        final int areaKey = findBox(pX, pY);
        // Moving from a box to empty space also sends an entered notice, with key -1.
        if (areaKey != currentBox) {
            notifyEntered(areaKey);
        }
        currentBox = areaKey;
    }

    public static void releasePointer(final int pX, final int pY) {
        // Only the box under the release point counts, not the box where the press began; the
        // current box is always cleared afterwards.
        currentBox = findBox(pX, pY);
        if (currentBox != -1) {
            notifyReleased(currentBox);
        }
        currentBox = -1;
    }

    private static void notifyEntered(final int key) {
        System.out.println("Pointer is now in box " + key);
        GameView.onBoxEntered(key);
    }

    private static void notifyReleased(final int key) {
        System.out.println("Pointer was released in box " + key);
        GloftASP4.boxListener.onBoxReleased(key);
    }
}
