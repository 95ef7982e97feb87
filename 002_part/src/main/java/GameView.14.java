import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Game canvas whose state lives in static fields. Touch hit boxes are hard-coded in 240x320 screen
 * coordinates, and a synthetic keyPressed/keyReleased pair stands in for a full key tap.
 */
public final class GameView extends GameCanvas implements Runnable {

    static final int[] choiceValues = {15, 23, 28};

    static final int[] resourceIds = {279, 280, 281, 282, 284, 285, 286, 288, 289, 290, 292, 293, 296, 297, 295, 294};

    static final int[][] lookupTable;

    static Graphics screenGraphics;

    static long timestamp;

    static int gameState;

    static boolean blipRGB;

    static int selectedSlot;

    /**
     * One cursor per menu level, indexed by 0, 1, 2, menuDepth or menuDepth + 1. The cursorChanged
     * entry at the same index marks that level as changed.
     */
    static int[] menuCursor;

    static boolean[] cursorChanged;

    static int menuDepth;

    static int[] scratchInts;

    static int[] tempValues;

    static byte[] byteBuffer;

    static int[][] costTable;

    static byte[][] byteTables;

    static int[][] optionLists;

    static int[][][] frameSets;

    /** Selects the unit used by {@link #scaleValue(int)}. */
    static boolean metricUnits;

    static int[] pixelBuffer;

    static Vehicle player;

    static int[][] particles;

    /**
     * Null entries are gaps in the keypad, and the touch width of each gap goes to the next key to
     * its left.
     */
    private static String[][] keypadLabels;

    static int keyRow;
    static int keyCol;

    public static int pointerX;
    public static int pointerY;

    static int dragStartX;
    static int dragStartY;

    /** Diameter of the touch feedback ring. */
    static int ringSize;
    static int ringFadeColor;
    static int ringColor;

    static boolean pointerDown;
    static boolean pointerUp;

    public static boolean menuSelectPending;
    public static boolean dialogSelectPending;
    public static long pressTime;
    public static boolean refreshName;

    static int optionsTop;

    /** Maps touch input on the current screen to key events. */
    private void handlePointerInput() {
        // Every path ends with endPointerInput. The keypad state returns early, so it makes that
        // call itself.
        beginPointerInput();
        switch (gameState) {
            case 6:
                System.out.println("IGP Status");
                break;
            case 11:
                // The rows are 14 px apart but 18 px tall, so neighbours overlap by 4 px. The
                // else-if order gives the upper row the overlap. These rows fire on any pointer
                // activity, not only on release.
                if (isPointerIn(92, 55, 90, 18)) {
                    keyPressed(-5);
                    keyReleased(-5);
                    selectedSlot = 0;
                } else if (isPointerIn(92, 69, 90, 18)) {
                    keyPressed(-5);
                    keyReleased(-5);
                    selectedSlot = 1;
                } else if (isPointerIn(92, 83, 90, 18)) {
                    keyPressed(-5);
                    keyReleased(-5);
                    selectedSlot = 2;
                } else if (isPointerIn(92, 97, 90, 18)) {
                    keyPressed(-5);
                    keyReleased(-5);
                    selectedSlot = 3;
                } else if (isPointerIn(92, 111, 90, 18)) {
                    keyPressed(-5);
                    keyReleased(-5);
                    selectedSlot = 4;
                } else if (isPointerIn(92, 125, 90, 18)) {
                    keyPressed(-5);
                    keyReleased(-5);
                    selectedSlot = 5;
                }
                blipRGB = true;
                break;
            case 14:
                if (isPointerIn(40, 213, 160, 20)) {
                    if (pointerUp) {
                        dialogSelectPending = true;
                    }
                    menuCursor[0] = 0;
                } else if (isPointerIn(40, 233, 160, 20)) {
                    if (pointerUp) {
                        dialogSelectPending = true;
                    }
                    menuCursor[0] = 1;
                }
                cursorChanged[0] = true;
                // Confirm only after the pointer has been held for a second
                if (dialogSelectPending && System.currentTimeMillis() - pressTime > 1000L) {
                    keyPressed(-5);
                    keyReleased(-5);
                    dialogSelectPending = false;
                }
                break;
            case 15:
                if (isPointerIn(0, 0, 240, 320) && pointerUp) {
                    keyPressed(-5);
                    keyReleased(-5);
                }
                break;
            case 16: {
                // The number of rows depends on Platform.hasExtraItem, so menuCursor[0] can reach
                // 7.
                int count = Platform.hasExtraItem() ? 8 : 7;
                for (int i = 0; i < count; i++) {
                    // For i = 0 the row top is 87 + 20 - 8 = 99. Rows are 20 px apart and 18 px
                    // tall, which leaves a 2 px dead gap.
                    if (isPointerIn(65, 87 + (i + 1) * 20 - 8, 160, 18)) {
                        if (pointerUp) {
                            menuSelectPending = true;
                        }
                        menuCursor[0] = i;
                        cursorChanged[0] = true;
                        break;
                    }
                }
                if (menuSelectPending && System.currentTimeMillis() - pressTime > 1000L) {
                    keyPressed(-5);
                    keyReleased(-5);
                    menuSelectPending = false;
                }
                break;
            }
            case 17:
                if (isPointerIn(95, 130, 50, 20)) {
                    if (pointerUp) {
                        keyPressed(-5);
                        keyReleased(-5);
                    }
                    menuCursor[1] = 0;
                } else if (isPointerIn(95, 150, 50, 20)) {
                    if (pointerUp) {
                        keyPressed(-5);
                        keyReleased(-5);
                    }
                    menuCursor[1] = 1;
                }
                cursorChanged[1] = true;
                break;
            case 18:
                for (int i = 0; i < choiceValues.length; i++) {
                    if (isPointerIn(65, 130 + i * 25 - 8, 150, 18)) {
                        if (pointerUp) {
                            keyPressed(-5);
                            keyReleased(-5);
                        }
                        menuCursor[1] = i;
                        cursorChanged[1] = true;
                        break;
                    }
                }
                break;
            case 19:
            case 46:
                if (pointerUp) {
                    handleButtonRow(40, 200, 160);
                }
                break;
            case 21: {
                // keypadLabels needs at least one row, and every row is assumed to be as wide as
                // the first.
                int rows = keypadLabels.length;
                int cols = keypadLabels[0].length;
                int rowWidth = 22 * cols - 2;
                // (240 - rowWidth) >> 1 centres the row, and adding rowWidth - 20 moves to the
                // rightmost key. For example, 10 columns gives rowWidth 218 and startX 11 + 198 =
                // 209.
                int startX = (240 - rowWidth >> 1) + rowWidth - 20;
                int x = startX;
                int y = 110;
                int w = 20;
                // Keys are laid out right to left; empty slots widen the next key
                for (int row = 0; row < rows; row++) {
                    for (int col = cols - 1; col >= 0; col--) {
                        if (keypadLabels[row][col] != null) {
                            if (isPointerIn(x, y, w, 24)) {
                                keyRow = row;
                                keyCol = col;
                                keyPressed(-5);
                                // pointerUp is set after endPointerInput, so this assignment
                                // overrides whatever that call leaves in it. refreshName makes
                                // state 22 reset the name input once.
                                endPointerInput();
                                pointerUp = true;
                                refreshName = true;
                                return;
                            }
                            // w is reset to 0 and the + 20 below brings it back to 20. Each null
                            // slot adds 22, so a key followed by k gaps is 20 + 22k wide, covering
                            // those gaps.
                            w = 0;
                        } else {
                            w += 2;
                        }
                        x -= 22;
                        w += 20;
                    }
                    x = startX;
                    w = 20;
                    y += 26;
                }
                break;
            }
            case 22:
                System.out.println(new StringBuffer().append("frmName::").append(refreshName).toString());
                // refreshName is consumed here, so resetNameInput runs only once per keypad press.
                if (refreshName) {
                    resetNameInput();
                    refreshName = false;
                }
                for (int i = 0; i < Assets.listItems.length; i++) {
                    if (isPointerIn(45, 135 + i * 30 - 8, 150, 28)) {
                        if (pointerUp) {
                            keyPressed(-5);
                            keyReleased(-5);
                        }
                        menuCursor[menuDepth] = i;
                        cursorChanged[menuDepth] = true;
                        break;
                    }
                }
                break;
            case 25:
                if (pointerUp) {
                    handleButtonRow(42, 198, 147);
                }
                break;
            case 26:
                for (int i = 0; i < frameSets[0].length; i++) {
                    if (isPointerIn(0 + i * 48 + 1, 45, 46, 48)) {
                        // A tap on an item other than the current one only moves the cursor. A tap
                        // on the item already selected confirms it.
                        if (menuCursor[menuDepth] == i) {
                            keyPressed(-5);
                            keyReleased(-5);
                        } else {
                            menuCursor[menuDepth] = i;
                        }
                        cursorChanged[menuDepth] = true;
                        break;
                    }
                }
                if (pointerUp) {
                    handleButtonRow(42, 198, 112);
                }
                break;
            case 27:
                if (pointerUp) {
                    handleButtonRow(42, 198, 122);
                }
                // The option list is chosen by the outer cursor and the choice is stored one level
                // deeper, so menuCursor and cursorChanged need at least menuDepth + 2 entries.
                for (int i = 0; i < optionLists[menuCursor[menuDepth]].length; i++) {
                    if (pointerUp && isPointerIn(200, 160 + i * 12, 8, 8)) {
                        if (menuCursor[menuDepth + 1] == i && pointerUp) {
                            keyPressed(-5);
                            keyReleased(-5);
                        } else {
                            menuCursor[menuDepth + 1] = i;
                            cursorChanged[menuDepth + 1] = true;
                        }
                    }
                }
                if (pointerUp && isPointerIn(60, 180, 125, 75)) {
                    keyPressed(-5);
                    keyReleased(-5);
                }
                break;
            case 29:
                if (pointerUp) {
                    handleButtonRow(40, 200, 175);
                }
                break;
            case 30:
                for (int i = 0; i < 4; i++) {
                    if (isPointerIn(28, 195 + 13 * i + 3, 184, 12)) {
                        if (menuCursor[menuDepth] == i) {
                            keyPressed(-5);
                            keyReleased(-5);
                        } else {
                            menuCursor[menuDepth] = i;
                        }
                        cursorChanged[menuDepth] = true;
                        break;
                    }
                }
                break;
            case 31:
                if (pointerUp) {
                    handleButtonRow(42, 198, 112);
                }
                break;
            case 33:
                for (int i = 0; i < Assets.iconItems.length; i++) {
                    if (isPointerIn(24 + 64 * i - 24, 119, 48, 74)) {
                        if (menuCursor[menuDepth] == i) {
                            keyPressed(-5);
                            keyReleased(-5);
                        } else {
                            menuCursor[menuDepth] = i;
                        }
                        cursorChanged[menuDepth] = true;
                        break;
                    }
                }
                if (pointerUp) {
                    handleButtonRow(42, 198, 232);
                }
                break;
            case 34:
                for (int i = 0; i < 2; i++) {
                    if (isPointerIn(110, 142 + i * 20 - 8, 50, 18)) {
                        if (pointerUp) {
                            keyPressed(-5);
                            keyReleased(-5);
                        }
                        menuCursor[2] = i;
                        cursorChanged[2] = true;
                        break;
                    }
                }
                break;
            case 35:
                if (isPointerIn(2, 2, 236, 264)) {
                    keyPressed(-5);
                    keyReleased(-5);
                }
                break;
            case 36:
                if (isPointerIn(2, 2, 236, 264)) {
                    keyPressed(-5);
                    keyReleased(-5);
                }
                break;
            case 37:
                if (isPointerIn(2, 2, 236, 264)) {
                    keyPressed(-5);
                    keyReleased(-5);
                }
                break;
            case 43:
                for (int i = 0; i < 7; i++) {
                    if (isPointerIn(80, 115 + i * 17 - 6, 120, 14)) {
                        menuCursor[0] = i;
                        if (pointerUp) {
                            keyPressed(-5);
                            keyReleased(-5);
                        }
                        cursorChanged[0] = true;
                        break;
                    }
                }
                break;
            case 44:
            case 45:
                for (int i = 0; i < 2; i++) {
                    if (isPointerIn(90, optionsTop + i * 17, 130, 14)) {
                        if (pointerUp) {
                            keyPressed(-5);
                            keyReleased(-5);
                        }
                        menuCursor[1] = i;
                        cursorChanged[1] = true;
                        break;
                    }
                }
                break;
            case 47:
                // In-game: left/right halves steer, the area around the player fires or brakes
                if (pointerX > 0 && pointerY > 141 && pointerX < 90 && pointerY < 289) {
                    keyPressed(-3);
                }
                if (pointerX > 150 && pointerY > 141 && pointerX < 240 && pointerY < 289) {
                    keyPressed(-4);
                }
                // With the player at screenY 250, the band above the player runs from y 125 to 232
                // and the band below it from 232 to 289.
                if (pointerX > player.screenX - 25 && pointerY > player.screenY - 125 && pointerX < player.screenX + 25 && pointerY < player.screenY - 18 || isPointerIn(21, 305, 99, 9)) {
                    keyPressed(-5);
                }
                if (pointerX > player.screenX - 25 && pointerY > player.screenY - 18 && pointerX < player.screenX + 25 && pointerY < 289) {
                    keyPressed(-2);
                }
                if (isPointerIn(0, 300, 60, 20)) {
                    keyPressed(-6);
                    keyReleased(-6);
                }
                drawTouchRing();
                break;
            case 50:
                if (isPointerIn(5, 33, 22, 23)) {
                    keyPressed(-6);
                    keyReleased(-6);
                }
                break;
            default:
                break;
        }
        endPointerInput();
    }

    private static void drawTouchRing() {
        // The ring is drawn only for drags that start strictly between y 74 and 269.
        if (dragStartX > 0 && dragStartY > 74 && dragStartX < 240 && dragStartY < 269) {
            if (pointerDown && !pointerUp) {
                // Growing ring while the pointer is held
                screenGraphics.setColor(ringColor);
                // Four arcs with diameters one pixel apart form a ring about 2 px thick.
                screenGraphics.drawArc(dragStartX - ringSize / 2, dragStartY - ringSize / 2, ringSize, ringSize, 0, 360);
                screenGraphics.drawArc(dragStartX - (ringSize - 1) / 2, dragStartY - (ringSize - 1) / 2, ringSize - 1, ringSize - 1, 0, 360);
                screenGraphics.drawArc(dragStartX - (ringSize - 2) / 2, dragStartY - (ringSize - 2) / 2, ringSize - 2, ringSize - 2, 0, 360);
                screenGraphics.drawArc(dragStartX - (ringSize - 3) / 2, dragStartY - (ringSize - 3) / 2, ringSize - 3, ringSize - 3, 0, 360);
                // Starting from 0, the diameter goes 5, 10, 15, 20 and then stops growing.
                if (ringSize < 20) {
                    ringSize += 5;
                }
            } else if (ringSize >= 0) {
                // Shrinking ring after release
                screenGraphics.setColor(ringFadeColor);
                screenGraphics.drawArc(dragStartX - ringSize / 2, dragStartY - ringSize / 2, ringSize, ringSize, 0, 360);
                screenGraphics.drawArc(dragStartX - (ringSize - 1) / 2, dragStartY - (ringSize - 1) / 2, ringSize - 1, ringSize - 1, 0, 360);
                screenGraphics.drawArc(dragStartX - (ringSize - 2) / 2, dragStartY - (ringSize - 2) / 2, ringSize - 2, ringSize - 2, 0, 360);
                screenGraphics.drawArc(dragStartX - (ringSize - 3) / 2, dragStartY - (ringSize - 3) / 2, ringSize - 3, ringSize - 3, 0, 360);
                // Shrinking continues while ringSize is still at least 0, so the last ring is
                // drawn at 0 and ringSize ends at -5. After that nothing is drawn until the size
                // is raised again.
                ringSize -= 5;
            }
        }
        // This test is independent of the ring test and also runs when no ring is drawn.
        if (dragStartX > 0 && dragStartY > 220 && dragStartX < 240 && dragStartY < 230) {
            blipRGB = true;
        }
    }

    /**
     * particles needs at least 5 rows of at least 2 entries each.
     */
    private static void fillRandomTable() {
        for (int i = 0; i < 5; i++) {
            particles[i][0] = RandomUtil.range(0, 2048);
            particles[i][1] = RandomUtil.range(0, 50);
        }
    }

    /** Converts the image to grey in bands, scaling brightness by intensity / 4096. */
    private static void applyGrayscale(Image image, int intensity) {
        Graphics g = image.getGraphics();
        // pixelBuffer must hold at least one full image row. Otherwise rowCount is 0 and y never
        // advances.
        int rowCount = pixelBuffer.length / image.getWidth();
        int w = image.getWidth();
        int h2 = image.getHeight();
        int y = 0, nextY = 0;

        while (y < h2) {
            if ((nextY = y + rowCount) > h2) nextY = h2;
            scrollImageRows(image, pixelBuffer, 0, w, 0, y, w, nextY - y);
            for (int i = 0; i < w * (nextY - y); i++) {
                // The result is the plain average of the three colour channels, and alpha is
                // dropped. For example, 0x906030 gives (144 + 96 + 48) / 3 = 96.
                int gray = ((pixelBuffer[i] & 0xFF) + (pixelBuffer[i] >> 8 & 0xFF) + (pixelBuffer[i] >> 16 & 0xFF)) / 3;
                // 4096 keeps brightness and 2048 halves it, so 96 becomes 48. Values above 4096
                // can push gray past 255 and spill into the neighbouring channel.
                gray = gray * intensity >> 12;
                pixelBuffer[i] = gray + (gray << 8) + (gray << 16);
            }
            // processAlpha is false, so the zero alpha left by the rebuild does not make the
            // pixels transparent.
            g.drawRGB(pixelBuffer, 0, w, 0, y, w, nextY - y, false);
            y = nextY;
        }
    }

    private static int scaleValue(int v) {
        // Zero returns 0 without scaling.
        if (v == 0) return 0;
        int scaled;
        int divisor;
        if (metricUnits) {
            // v is fixed point with 12 fraction bits. For example, 4096 gives 147456 / 10 = 14745,
            // and >> 12 gives 3.
            scaled = v * 36;
            divisor = 10;
        } else {
            // 4096 gives 9162752 / 1000 = 9162, and >> 12 gives 2. v * 2237 overflows int once v
            // exceeds about 960000.
            scaled = v * 2237;
            divisor = 1000;
        }
        // Dividing before the shift truncates twice. For negative v, the division rounds toward
        // zero and the shift rounds down.
        return scaled / divisor >> 12;
    }
}
