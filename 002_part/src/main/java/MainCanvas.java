import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Each screen method runs once per frame. It redraws its static part only when needsRedraw2 or
 * changed[menuDepth] is set, then draws the animated parts every frame. A negative keyState entry
 * is treated as a press.
 */
public final class MainCanvas extends GameCanvas implements Runnable {

    /**
     * The lists hold text ids for the main menu entries.
     */
    static final int[] MAIN_MENU = {164, 165, 166, 185, 167, 168, 169};
    static final int[] MAIN_MENU_EXTRA = {164, 165, 170, 166, 185, 167, 168, 169};
    static final int[] MAIN_MENU_MORE_GAMES = {164, 165, 171, 166, 185, 167, 168, 169};
    static final int[] MAIN_MENU_FREE_CHAT = {164, 165, 172, 166, 185, 167, 168, 169};
    static final int[] EXTRA_TEXT_IDS = {279, 280, 281, 282, 284, 285, 286, 288, 289, 290, 292, 293, 296, 297, 295, 294};
    static final int[][] TILE_MAP;
    static final int[][] TRACK_INFO;
    static final int STAGE_COUNT;
    static final int[][] CAR_INFO;
    static final int[][] ANIM_FRAMES;
    static final int[] CHEAT_KEYS;
    static boolean buyDialogOpen;
    static int dialogChoice;
    static Graphics screenGraphics;
    static Graphics backBufferGraphics;
    static long lastTick;
    static byte[] keyState;
    static boolean paused;
    static long elapsedMillis;
    static int frameCounter;
    static int screenMode;
    static int lastAction;
    static byte subState;
    static boolean cheatActive;
    static boolean needsRedraw;
    static boolean initialized2;
    static boolean needsRedraw2;
    static Sprite[] trackSprites;
    static byte[] carColorData;
    static boolean soundEnabled;
    static int[] menuCursor;
    static boolean isScrolling;
    static boolean[] changed;
    static int menuDepth;
    static byte[] configBytes;
    static String playerName;
    static boolean gameOver;
    static byte[][] carColorSlots;
    static int[][] colorOptions;
    static short[][] carStats;
    static int scrollOffset;
    static int visibleRows;
    static int textIndex;
    static int trackAnimFrame;
    static boolean metricUnits;
    static int purchasePrice;
    static int money;
    static int moneySpent;
    static int playerRank;
    static Sprite[] sprites;
    static Sprite[] uiSprites;
    static int cheatKeyIndex;
    static boolean cheatMode;
    static int animFrame;
    static boolean refreshPending;
    static int slideOffset;
    static final int[][] TRACK_UNLOCK;
    static final int[] CAR_UNLOCK_ORDER;
    static byte[][] unlockFlags;
    static byte[] carOwned;
    static byte[] itemStatus;
    public static boolean debugMode;

    private static void drawItemDetailScreen() throws Exception {
        if (needsRedraw2 || changed[menuDepth]) {
            if (needsRedraw2) {
                // A negative saved item means none has been chosen yet, so the cursor starts on
                // item 0.
                if (configBytes[4] < 0) {
                    menuCursor[menuDepth] = 0;
                } else {
                    menuCursor[menuDepth] = configBytes[4];
                }
            }

            restoreGraphics();
            sprites[32].getFrameWidth(0);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 120, 240, 210);
            sprites[32].drawFrame(screenGraphics, 0, 120, 110, 0);
            int spriteIndex = GameData.itemInfo[menuCursor[menuDepth]][1];
            int x = 120 - (sprites[spriteIndex].getFrameWidth(0) >> 1);
            sprites[spriteIndex].palette = 0;
            // Locked items (status 0) are drawn with palette 1. They show the unlock requirement
            // instead of their description.
            if (itemStatus[menuCursor[menuDepth]] == 0) {
                sprites[spriteIndex].palette = 1;
            }

            // The clip is limited to height 280 while the item sprite is drawn, then set back to
            // the full 240x320 screen.
            setClip(0, 0, 240, 280);
            sprites[spriteIndex].drawFrame(screenGraphics, 0, x, 270, 0);
            setClip(0, 0, 240, 320);
            String confirmText = itemStatus[menuCursor[menuDepth]] == 0 ? null : Texts.get(1);
            drawInfoPanel(screenGraphics, Texts.get(179), 12, -1, 110, Texts.get(2), confirmText, true, true);
            uiSprites[2].palette = 1;
            drawTextById(GameData.itemInfo[menuCursor[menuDepth]][0], 2, 120, 112, 17);
            uiSprites[2].palette = 2;
            if (itemStatus[menuCursor[menuDepth]] == 0) {
                String wrapped = wrapText(new StringBuffer().append(Texts.get(266)).append(GameData.itemInfo[menuCursor[menuDepth]][3]).toString(),
                    2, 240);
                drawTextBlock(wrapped, 2, 120, 70, 3);
            } else {
                int descriptionId = GameData.itemInfo[menuCursor[menuDepth]][2];
                String description = Texts.getParagraph(descriptionId);
                String wrapped = wrapText(description, 2, 240);
                drawTextBlock(wrapped, 2, 120, 70, 3);
            }

            // Clearing the flag means the static part is drawn only once, until the cursor moves
            // again.
            changed[menuDepth] = false;
            endRedraw();
        }

        drawBackground();
        drawSelector(false, 42, 112, true);
        drawSelector(true, 198, 112, true);
        if (handleMenuInput(menuDepth, GameData.itemInfo.length, 13, 14, true)) {
            int item = menuCursor[menuDepth];
            if (itemStatus[item] != 0) {
                // The choice is saved as a byte and the item is marked 2. Only items with a
                // nonzero status can be chosen.
                configBytes[4] = (byte) item;
                itemStatus[item] = 2;
                saveRecord();
                goBackMenu();
            }
        }

        if (keyState[19] < 0) {
            goBackMenu();
        }

    }

    private static void drawCarScreen() throws Exception {
        int carCount = CAR_INFO.length;
        int car = menuCursor[menuDepth];
        // refreshPending is set after a purchase so the next frame redraws the panel with the new
        // ownership.
        if (needsRedraw2 || changed[menuDepth] || refreshPending) {
            if (refreshPending) {
                refreshPending = false;
            }

            if (needsRedraw2) {
                // On entry, the screen starts on the active car and that car's saved color.
                menuCursor[menuDepth] = configBytes[0];
                menuCursor[menuDepth + 1] = carColorSlots[menuCursor[menuDepth]][0];
                slideOffset = 0;
                car = menuCursor[menuDepth];
            }

            // A car that is not owned is drawn with palette index one past its last color option.
            // An owned car uses its chosen color.
            int colorIndex = colorOptions[car].length;
            if (carOwned[menuCursor[menuDepth]] != 0) {
                colorIndex = menuCursor[menuDepth + 1];
            }

            loadCarSprite(car, colorIndex);
            restoreGraphics();
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 120, 240, 160);
            sprites[32].drawFrame(screenGraphics, 0, 120, 120, 0);
            screenGraphics.setColor(7893088);
            String confirmText = carOwned[car] == 0 ? null : Texts.get(1);
            drawInfoPanel(screenGraphics, Texts.get(176), 6, -1, 120, Texts.get(2), confirmText, true, true);
            short[] stats = carStats[menuCursor[menuDepth]];
            uiSprites[1].palette = 1;
            if (carOwned[car] == 0) {
                drawTextBlock(Texts.getParagraph(7), 1, 150, 50, 17);
                String wrapped = wrapText(Texts.getParagraph(8), 1, 110);
                drawTextBlock(wrapped, 1, 150, 80, 17);
                // the track whose win unlocks this car
                int requirement = TRACK_INFO[0][1];

                // Entries hold the car index minus one, and the first match wins. If no entry
                // matches, as for car 0, the requirement shown is track 0's.
                for (int i = 0; i < CAR_UNLOCK_ORDER.length; ++i) {
                    if (CAR_UNLOCK_ORDER[i] + 1 == car) {
                        requirement = TRACK_INFO[i][1];
                        break;
                    }
                }

                uiSprites[1].palette = 3;
                drawTextById(requirement, 1, 150, 65, 17);
            } else {
                int y = 44;

                for (int i = 0; i < 4; ++i) {
                    drawTextEx(new StringBuffer().append(Texts.get(LabelIds.statLabels[i])).append(":").toString(), 1, 150,
                        y, 24, false);
                    short value = stats[i];
                    StringBuffer line;
                    if (i == 0) {
                        int unitId = 18;
                        if (!metricUnits) {
                            // non-metric units: convert the stored speed
                            unitId = 19;
                            // The stored speed is scaled by 153/250 in int arithmetic before the
                            // short cast, and the result is truncated. For example, 200 is shown
                            // as 122.
                            value = (short) (value * 153 / 250);
                        }

                        line = new StringBuffer().append(value).append(" ").append(Texts.get(unitId));
                    } else if (i == 2) {
                        // Stat 2 is stored in tenths, so 57 is shown as "5.7".
                        String decimal = new StringBuffer().append(value / 10).append(".").append(value %
                            10).toString();
                        line = new StringBuffer().append(decimal).append(" ").append(Texts.get(i + 19));
                    } else {
                        line = new StringBuffer().append(value).append(" ").append(Texts.get(i + 19));
                    }

                    drawTextEx(line.toString(), 1, 160, y, 20, false);
                    y += 15;
                }
            }

            sprites[48].drawFrame(screenGraphics, CAR_INFO[menuCursor[menuDepth]][4], 38, 58, 0);
            // Subtraction binds tighter than the shift, so this is (240 - (10 * carCount - 3)) >>
            // 1, which centres a row of 7 px dots spaced 10 px apart. With 8 cars: 10 * 8 - 3 =
            // 77, and (240 - 77) >> 1 = 81.
            int dotX = 240 - (10 * carCount - 3) >> 1;

            for (int i = 0; i < carCount; ++i) {
                int color = 5211028;
                int x = dotX;
                int y = 121;
                int size = 7;
                // The active car is drawn yellow and the browsed car blue. Both use a 9 px square
                // moved up-left by 1 so it stays centred over the 7 px slot. Locked cars are drawn
                // darker.
                if (i == configBytes[0]) {
                    color = 16776960;
                    x = dotX - 1;
                    y = 120;
                    size = 9;
                } else if (i == car) {
                    color = 5560319;
                    x = dotX - 1;
                    y = 120;
                    size = 9;
                } else if (carOwned[i] == 0) {
                    color = 6448486;
                }

                screenGraphics.setColor(color);
                screenGraphics.fillRect(x, y, size, size);
                dotX += 10;
            }

            changed[menuDepth] = false;
            endRedraw();
        }

        // This is cleared every frame, so only a color change made in this frame triggers the
        // sprite reload below.
        changed[menuDepth + 1] = false;
        drawBackground();
        drawSelector(false, 42, 122, !buyDialogOpen);
        drawSelector(true, 198, 122, !buyDialogOpen);
        int current = menuCursor[menuDepth];
        int carSprite = CAR_INFO[current][2];
        int palette = colorOptions[current].length;
        if (carOwned[current] != 0) {
            palette = menuCursor[menuDepth + 1];
        }

        sprites[carSprite].palette = palette;
        sprites[carSprite].drawFrame(screenGraphics, 0, 120, 245, 0);
        uiSprites[2].palette = 1;
        drawTextBlock(wrapText(Texts.getParagraph(CAR_INFO[menuCursor[menuDepth]][3]), 2, 240), 2, 120, 145, 17);
        if (slideOffset < 0) {
            slideOffset += 4;
            if (slideOffset > 0) {
                slideOffset = 0;
            }
        } else if (slideOffset > 0) {
            slideOffset -= 4;
            if (slideOffset < 0) {
                slideOffset = 0;
            }
        }

        slideOffset = 0;
        String text;
        if (slideOffset == 0) {
            if (carOwned[menuCursor[menuDepth]] == 0) {
                uiSprites[2].palette = 1;
                drawText(Texts.get(236), 2, 120, 226, 17);
            } else if (carOwned[menuCursor[menuDepth]] == 1) {
                if (frameCounter % 15 < 10) {
                    uiSprites[1].palette = 1;
                    drawTextById(330, 1, 120, 226, 17);
                }

                uiSprites[2].palette = 2;
                text = new StringBuffer().append(CAR_INFO[menuCursor[menuDepth]][7]).append(" $").toString();
                drawText(text, 2, 120, 170, 17);
            } else {
                int y = 160;

                for (int i = 0; i < colorOptions[menuCursor[menuDepth]].length; ++i) {
                    if (i == menuCursor[menuDepth + 1]) {
                        screenGraphics.setColor(5560319);
                        screenGraphics.fillRect(198, y - 2, 12, 12);
                    }

                    screenGraphics.setColor(colorOptions[menuCursor[menuDepth]][i]);
                    screenGraphics.fillRect(200, y, 8, 8);
                    y += 12;
                }
            }
        }

        if (buyDialogOpen) {
            int buyCar = menuCursor[menuDepth];
            int font = 0;
            int price = CAR_INFO[buyCar][7];
            text = Texts.get(6);
            if (money < price) {
                font = 1;
                text = wrapText(Texts.get(11), font, 180);
            }

            int choice = drawDialog(text, font, 80, 180, 80);
            if (choice == 1) {
                try {
                    carOwned[buyCar] = 2;
                    money -= price;
                    moneySpent += price;
                    saveRecord();
                    refreshPending = true;
                } catch (Exception e) {
                }
            }

            if (money >= price) {
                uiSprites[1].palette = 3;
                text = formatMoney(price);
                drawTextEx(text, 1, 120, 105, 17, false);
            }
            // Returning here keeps list, color and back input from reaching the car list while the
            // dialog is open.
            return;
        }

        // Ownership values: 0 is locked with no confirm, 1 is for sale and opens the buy dialog, 2
        // is owned, and confirming it makes it the active car with its color.
        if (handleMenuInput(menuDepth, CAR_INFO.length, 13, 14, true) && carOwned[menuCursor[menuDepth]] != 0) {
            if (carOwned[menuCursor[menuDepth]] == 1) {
                buyDialogOpen = true;
                dialogChoice = 1;
            } else {
                System.out.println("car color");
                configBytes[0] = (byte) menuCursor[menuDepth];
                carColorSlots[menuCursor[menuDepth]][0] = (byte) menuCursor[menuDepth + 1];
                saveRecord();
                selectMenuItem(0);
            }
        } else if (slideOffset == 0 && carOwned[menuCursor[menuDepth]] == 2 && handleMenuInput(menuDepth +
            1, colorOptions[menuCursor[menuDepth]].length, 11, 12, true)) {
            carColorSlots[menuCursor[menuDepth]][0] = (byte) menuCursor[menuDepth + 1];
            saveRecord();
        }

        // After a car change, the color cursor takes the new car's saved color.
        if (changed[menuDepth]) {
            slideOffset = 116;
            menuCursor[menuDepth + 1] = carColorSlots[menuCursor[menuDepth]][0];
        }

        // `car` was read before this frame's input, so the sprite released here belongs to the car
        // shown before the change. A new sprite is loaded here only for a color change.
        if (changed[menuDepth] || changed[menuDepth + 1]) {
            releaseSprite(car);
            if (changed[menuDepth + 1]) {
                loadCarSprite(car, menuCursor[menuDepth + 1]);
            }
        }

        if (keyState[19] < 0) {
            releaseSprite(car);
            goBackMenu();
        }
    }

    private static void drawPaintScreen() throws Exception {
        if (needsRedraw2 || changed[menuDepth + 1]) {
            if (needsRedraw2) {
                changed[menuDepth] = true;
                // Screen mode 26 starts on the saved track, and every other mode starts on track
                // 0.
                if (screenMode == 26) {
                    menuCursor[menuDepth] = configBytes[1];
                } else {
                    menuCursor[menuDepth] = 0;
                }
            }

            restoreGraphics();
            drawInfoPanel(screenGraphics, Texts.get(175), 5, 11, 145, Texts.get(2),
                unlockFlags[menuCursor[menuDepth]][0] == 0 ? null : Texts.get(1), true, true);
            sprites[33].drawFrame(screenGraphics, 7, 120, 40, 0);
            uiSprites[2].palette = 1;
            drawTextById(TRACK_INFO[menuCursor[menuDepth]][1], 2, 120, 147, 17);
            sprites[34].drawFrame(screenGraphics, TRACK_INFO[menuCursor[menuDepth]][4], 55, 176, 0);
            uiSprites[1].palette = 0;
            drawText(Texts.get(207), 1, 90, 205, 24);
            uiSprites[1].palette = 2;
            drawTextById(TRACK_INFO[menuCursor[menuDepth]][3], 1, 90, 221, 24);
            trackSprites[menuCursor[menuDepth]].palette = unlockFlags[menuCursor[menuDepth]][0] == 0 ? 1 : 0;
            trackSprites[menuCursor[menuDepth]].paintFrame(screenGraphics, 0, 102, 175, 0);
            if (unlockFlags[menuCursor[menuDepth]][0] == 0) {
                screenGraphics.setColor(0);
                screenGraphics.fillRect(209, 224, sprites[33].getFrameWidth(20) + 6, sprites[33].getFrameHeight(20) + 2);
                sprites[33].drawFrame(screenGraphics, 20, 212, 225, 0);
                uiSprites[0].palette = 0;
                uiSprites[1].palette = 0;
                String requirement = new StringBuffer().append(Texts.get(266)).append(levelForScore(TRACK_UNLOCK[menuCursor[menuDepth]][0])).toString();
                drawTextEx(requirement, 1, 120, 245, 17, false);
            }

            endRedraw();
            changed[menuDepth + 1] = false;
        }

        // Moving to another track restarts its map animation.
        if (changed[menuDepth]) {
            trackAnimFrame = 0;
        }

        changed[menuDepth] = false;
        drawBackground();
        drawSelector(false, 42, 147, true);
        drawSelector(true, 198, 147, true);

        // markers of the other tracks on the map
        for (int track = 0; track < STAGE_COUNT; ++track) {
            if (track != menuCursor[menuDepth]) {
                int x = 120 + sprites[33].getPartX(7, track);
                int y = 40 + sprites[33].getPartY(7, track);
                int hasNew = 0;

                // A track marker animates if any of its slots is 1. It is drawn still if slot 0 is
                // unlocked, and not drawn at all when the track is locked.
                for (int i = 0; i < unlockFlags[track].length; ++i) {
                    if (unlockFlags[track][i] == 1) {
                        hasNew = 1;
                        break;
                    }
                }

                if (hasNew != 0) {
                    int frameCount = sprites[33].getFrameCount(1);
                    sprites[33].drawAnimFrame(screenGraphics, 1, animFrame % frameCount, x, y, 0);
                } else if (unlockFlags[track][0] != 0) {
                    sprites[33].drawFrame(screenGraphics, 33, x, y, 0);
                }
            }
        }

        int anim = 0 + menuCursor[menuDepth];
        int frameCount = sprites[45].getFrameCount(anim);
        sprites[45].palette = unlockFlags[menuCursor[menuDepth]][0] == 0 ? 1 : 0;
        sprites[45].drawAnimFrame(screenGraphics, anim, trackAnimFrame, 120, 40, 0);
        // The track animation plays once and then holds its last frame.
        if (trackAnimFrame < frameCount - 1) {
            ++trackAnimFrame;
        }

        // Input is ignored until the animation reaches frame 2, so a key held from the previous
        // screen cannot act straight away.
        if (trackAnimFrame >= 2) {
            if (handleMenuInput(menuDepth, TRACK_INFO.length, 13, 14, true) && unlockFlags[menuCursor[menuDepth]][0] != 0) {
                configBytes[1] = (byte) menuCursor[menuDepth];
                selectMenuItem(0);
            }

            // Any left or right key marks the info panel for a full redraw on the next frame.
            if (keyState[13] < 0 || keyState[5] < 0 || keyState[14] < 0 || keyState[7] < 0) {
                changed[menuDepth + 1] = true;
                System.gc();
            }
        }

        if (keyState[19] < 0) {
            goBackMenu();
        }

    }

    private static void runMainMenu() throws Exception {
        // cheat key sequence: a wrong key restarts it, the full sequence toggles cheat mode
        if (keyState[CHEAT_KEYS[cheatKeyIndex]] < 0) {
            ++cheatKeyIndex;
        } else if (anyFlagSet()) {
            cheatKeyIndex = 0;
        }

        if (cheatKeyIndex == CHEAT_KEYS.length) {
            cheatKeyIndex = 0;
            cheatMode = !cheatMode;
        }

        // With cheat mode on, key 4 sets the money, recomputes the rank from it and fills the
        // defaults.
        if (cheatMode && keyState[4] < 0) {
            money = 99999999;
            playerRank = rankForMoney(money);
            cheatActive = true;
            fillDefaults();
        }

        int[] items = MAIN_MENU;
        // Menu type -1 and any unknown value keep the plain list. The other lists insert one extra
        // entry at position 2.
        switch (DeviceInfo.getMenuType()) {
        case -1:
            items = MAIN_MENU;
            break;
        case 0:
            System.out.println("MENU_MORE_GAMES");
            items = MAIN_MENU_MORE_GAMES;
            break;
        case 1:
            System.out.println("MENU_FREE_CHAT");
            items = MAIN_MENU_FREE_CHAT;
            break;
        case 2:
            items = MAIN_MENU_EXTRA;
            break;
        default:
            break;
        }

        if (needsRedraw2) {
            gameOver = false;
            scrollOffset = 0;
            // At most 9 rows are shown, and the scroll code below moves this window.
            visibleRows = items.length > 9 ? 9 : items.length;
            openMenu(DeviceInfo.isPromoActive() ? 25 : DeviceInfo.isPromoActive() ? 24 : 0);
            // Rows are 20 px apart starting at y 109. For example, cursor row 2 with offset 0 is
            // at y 149.
            setTextIndex(80, 109 + (menuCursor[0] - scrollOffset) * 20);
            subState = 0;
            restoreGraphics();
            setClip(0, 0, 240, 320);
            drawIntroScreen();
            uiSprites[2].palette = 1;
            drawTextById(163, 2, 120, 87, 3);
            changed[menuDepth] = false;
            endRedraw();
        }

        setClip(0, 0, 240, 320);
        setTextIndexAlt(80, 109 + (menuCursor[0] - scrollOffset) * 20);
        drawBackground();

        for (int row = scrollOffset; row < scrollOffset + visibleRows; ++row) {
            int y = 109 + (row - scrollOffset) * 20;
            uiSprites[1].palette = 0;
            // The extra entries 170, 171 and 172 use palette 2, and palette 3 when selected.
            if (items[row] == 171 || items[row] == 170 || items[row] == 172) {
                uiSprites[1].palette = 2;
            }

            if (row == menuCursor[0]) {
                uiSprites[1].palette = 1;
                if (items[row] == 171 || items[row] == 170 || items[row] == 172) {
                    uiSprites[1].palette = 3;
                }

                if (debugMode) {
                    uiSprites[1].palette = 2;
                    int frameCount = sprites[33].getFrameCount(2);
                    sprites[33].drawAnimFrame(screenGraphics, 2, animFrame % frameCount, 80 + frameCount - 50, y - 10, 0);
                } else {
                    int offset = (sprites[33].getFrameWidth(0) >> 1) - 122;
                    sprites[33].drawFrame(screenGraphics, 0, 80 + offset, y - 10, 0);
                }
            } else {
                int offset = (sprites[33].getFrameWidth(41) >> 1) - 122;
                sprites[33].drawFrame(screenGraphics, 41, 80 + offset, y - 10, 0);
            }

            drawTextImage(items[row], 1, 80, y, 6, false);
        }

        if (frameCounter % 10 < 5 && DeviceInfo.isPromoActive() && soundEnabled) {
            sprites[33].drawFrame(screenGraphics, 24, 220, 145, 0);
        }

        drawSpinner();
        drawSelector(true, 33, textIndex - 3, true);
        if (handleMenuInput(0, items.length, 11, 12, true)) {
            selectMenuItem(menuCursor[0]);
        }

        if (scrollOffset > 0) {
            sprites[47].drawFrame(screenGraphics, 6, 120, 77, 2);
        }

        if (scrollOffset + visibleRows < items.length) {
            sprites[47].drawFrame(screenGraphics, 6, 120, 272, 0);
        }

        // keep the cursor inside the visible rows, wrapping at both ends
        if (keyState[11] >= 0 && keyState[3] >= 0) {
            if (keyState[12] < 0 || keyState[9] < 0) {
                if (menuCursor[0] >= scrollOffset + visibleRows && scrollOffset + visibleRows < items.length) {
                    ++scrollOffset;
                }

                if (menuCursor[0] == 0) {
                    scrollOffset = 0;
                }
            }
        } else {
            if (menuCursor[0] < scrollOffset && scrollOffset > 0) {
                --scrollOffset;
            }

            // A wrap to the last entry shows the final window. For example, 12 items with 9 rows
            // gives an offset of 3.
            if (menuCursor[0] == items.length - 1) {
                scrollOffset = items.length - visibleRows;
            }
        }

        showTextPair((String) null, Texts.get(1));
        if (cheatMode) {
            uiSprites[2].palette = 0;
            drawText("CHEAT MODE", 2, 60, 10, 18);
        }

    }

    private static void runShopScreen() throws Exception {
        byte track = configBytes[1];
        byte slot = configBytes[2];
        if (needsRedraw2) {
            if (needsRedraw2) {
                menuCursor[menuDepth] = 0;
            }

            updateMenuPage(slot);
            sprites[33].drawFrame(screenGraphics, 3, 120, 110, 2);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 110, 240, 120);
            screenGraphics.setColor(1585208);
            screenGraphics.fillTriangle(0, 110, 0, 230, 240, 230);
            sprites[33].drawFrame(screenGraphics, 3, 120, 230, 0);
            sprites[33].drawFrame(screenGraphics, 22, 120, 120, 0);
            int x = 24;

            // Offers are 64 px apart starting at x 24. Ones the player cannot afford are drawn
            // with palette 1.
            for (int i = 0; i < GameData.prices.length; ++i) {
                if (money < GameData.prices[i]) {
                    sprites[46].palette = 1;
                } else {
                    sprites[46].palette = 0;
                }

                sprites[46].drawFrame(screenGraphics, i, x, 143, 0);
                x += 64;
            }

            System.out.println("MENU_ITEM_FRAME_PITCH_ON ******** 7");
            sprites[33].drawFrame(screenGraphics, 0, 25, 227, 0);
            String leftText = Texts.get(2);
            String rightText = Texts.get(1);
            showTextPair(leftText, rightText);
            endRedraw();
            changed[menuDepth] = false;
        }

        drawBackground();
        uiSprites[1].palette = 1;
        uiSprites[0].palette = 1;
        String priceText = formatMoney(GameData.prices[menuCursor[menuDepth]]);
        drawText(priceText, 1, 120, 232, 17);
        // The highlight uses the same 64 px pitch and x 24 start as the offers.
        sprites[33].drawFrame(screenGraphics, 23, 64 * menuCursor[menuDepth] + 24, 120, 0);
        drawSelector(false, 42, 232, true);
        drawSelector(true, 198, 232, true);
        if (handleMenuInput(0, GameData.prices.length, 13, 14, true)) {
            configBytes[3] = (byte) menuCursor[menuDepth];
            money -= purchasePrice;
            // A slot value of 1 makes that track's map marker animate. Setting it to 2 stops the
            // animation but keeps the slot unlocked.
            if (unlockFlags[track][slot] == 1) {
                unlockFlags[track][slot] = 2;
            }

            selectMenuItem(0);
        }

        // step to the previous or next offer the player can afford
        if ((keyState[13] < 0 || keyState[5] < 0) && money > GameData.prices[menuCursor[menuDepth]]) {
            int next;
            // Adding the length before the modulo keeps the index from going negative when it
            // steps back from 0. With 3 prices and the cursor on 0, the order tried is 2, then 1.
            // The loop stops once it comes back to the start.
            for (int index = menuCursor[menuDepth]; (next = (index + GameData.prices.length - 1) % GameData.prices.length) != menuCursor[menuDepth]; index = next) {
                if (money >= GameData.prices[next]) {
                    menuCursor[menuDepth] = next;
                    changed[menuDepth] = true;
                    break;
                }
            }
        } else if ((keyState[14] < 0 || keyState[7] < 0) && money > GameData.prices[menuCursor[menuDepth]]) {
            int next;
            for (int index = menuCursor[menuDepth]; (next = (index + 1) % GameData.prices.length) != menuCursor[menuDepth]; index = next) {
                if (money >= GameData.prices[next]) {
                    menuCursor[menuDepth] = next;
                    changed[menuDepth] = true;
                    break;
                }
            }
        }

        if (keyState[19] < 0) {
            goBackMenu();
        }

    }

}
