import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * A stand-in for the in-game promotion service (the ad page that a main menu entry opens). It
 * offers the calls the game makes and shows a blank page with the title it was entered with; the
 * back key, or a tap on the page's back corner, leaves it.
 */
public final class InGamePromotion {

    // The back action of the game's key map for the promotion states (GameView states 4 and 7).
    static final int ACTION_BACK = 26;

    private static boolean available;
    private static int width;
    private static int height;
    // The title given to the last enter; "" before the first one.
    private static String title = "";
    // True from enter, or from the first update of a page shown without enter, until the player
    // leaves.
    private static boolean open;
    // A tap that started and ended in the back corner of the open page.
    private static boolean backTapped;
    private static boolean pointerDown;
    private static int pressX;
    private static int pressY;

    private InGamePromotion() {
    }

    /**
     * Called once while the game boots. The stand-in needs neither the MIDlet nor the display; it
     * keeps the screen size the page is drawn at.
     */
    public static void init(MIDlet midlet, Display display, int w, int h) {
        width = w;
        height = h;
        available = true;
    }

    public static boolean isAvailable() {
        return available;
    }

    /**
     * -1 keeps the plain main menu. 0, 1 and 2 each add one extra entry (the game picks its text);
     * the stand-in answers 0 once it is initialised.
     */
    public static int getMenuType() {
        return available ? 0 : -1;
    }

    /**
     * The "new" flag. The main menu also picks its action row with it, and only the row with the
     * extra entry matches the list getMenuType gives, so it follows the menu type. The blinking
     * mark is further gated by the game's own marker, which the first visit clears.
     */
    public static boolean isPromoActive() {
        return getMenuType() != -1;
    }

    /** Opens the page. The stand-in has a single blank page, so page only selects that one. */
    public static void enter(String text, int page) {
        title = text == null ? "" : text;
        open = true;
        backTapped = false;
        pointerDown = false;
    }

    public static void paint(Graphics g) {
        g.setClip(0, 0, width, height);
        g.setColor(0xffffff);
        g.fillRect(0, 0, width, height);
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        g.setFont(font);
        g.setColor(0);
        g.drawString(title, width >> 1, font.getHeight(), Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * One frame of the page with the action of this frame (0 none, 21 up, 32 down, 23 left, 24
     * right, 25 select, 26 back). Returns true when the player leaves the page, which closes it.
     */
    public static boolean update(int action) {
        if (!open) {
            // Shown again without enter: the last page opens as it was.
            open = true;
            backTapped = false;
        }
        if (action == ACTION_BACK || backTapped) {
            open = false;
            backTapped = false;
            return true;
        }
        return false;
    }

    // The back corner is where the right soft key sits, the place of BACK on the game's screens.
    private static boolean inBackCorner(int x, int y) {
        return x >= width - 60 && y >= height - 20 && x < width && y < height;
    }

    // The game forwards every pointer event, on every screen; only the open page uses them.
    public static void onPointerPressed(int x, int y) {
        pointerDown = open;
        pressX = x;
        pressY = y;
    }

    public static void onPointerDragged(int x, int y) {
        // A drag out of the back corner cancels the tap.
        if (pointerDown && !inBackCorner(x, y)) {
            pointerDown = false;
        }
    }

    public static void onPointerReleased(int x, int y) {
        if (open && pointerDown && inBackCorner(pressX, pressY) && inBackCorner(x, y)) {
            backTapped = true;
        }
        pointerDown = false;
    }
}
