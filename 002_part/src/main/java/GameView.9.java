import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameView extends GameCanvas implements Runnable {
    static final int[][] tileMap;
    static final int[][] boostTable;
    static final int bonusLimit;
    static final int[][] gearTable;
    static final int[] bonusTable;
    static boolean paused2;
    static int frameCounter3;
    static Graphics screenGraphics;
    static Image backBuffer;
    static Graphics backBufferGraphics;
    static long lastTick;
    static byte[] keyState;
    static int frameCounter;
    static int gameState;
    static int screenMode;
    static int lastAction;
    static boolean needsRedraw;
    static boolean initialized2;
    static boolean needsRedraw2;
    static Graphics fontGraphics;
    static int difficulty;
    static int offsetY;
    static Image cachedImage;
    static Sprite mainSprite;
    static Sprite currentScreen;
    static int[] menuCursor;
    static boolean[] changed;
    static int coins;
    static byte[] configBytes;
    static int[] baseStats;
    static int[] categoryCosts;
    static byte[] byteBuffer;
    static int[][] costTable;
    static byte[][][] carFrameData;
    static byte[] backgroundData;
    static int[] baseValues;
    static int[] currentValues;
    static byte[][] carColorSlots;
    static byte[] engineData;
    static int[][] colorOptions;
    static short[][] carStats;
    static int[][][] animFrames;
    static boolean metricUnits;
    static int bestTime;
    static int[] itemCounts;
    static int totalScore;
    static int cameraY;
    static int cameraZ;
    static Sprite[] sprites;
    static Sprite[] uiSprites;
    static int[] levelBonus;
    static int[] joystickAxes;
    private static int currentSubmenu;
    public static boolean refreshRequested;
    static int languageIndex;
    public static String playerName2;
    static final int[] brakeOrder;
    static byte[][] unlockFlags;
    static byte[] carOwned;
    static byte[] carData;
    static byte[][] carStats2;

    private static void drawEquipPage() throws Exception {
        byte b0 = configBytes[0];
        if (needsRedraw2) {
            // A full redraw puts the cursor back on the first entry.
            menuCursor[coins] = 0;
        }
        if (needsRedraw2 || changed[coins]) {
            swapGraphicsIn();
            if (needsRedraw2) {
                int i;
                // -1 hides the "new" marker of a menu entry, 0 asks for it to be placed
                for (i = 0; i < 4; i++) {
                    joystickAxes[i] = -1;
                }
                for (i = 1; i < carOwned.length; i++) {
                    if (carOwned[i] == 1) {
                        joystickAxes[0] = 0;
                        break;
                    }
                }
                for (i = 0; i < carStats2.length; i++) {
                    int j;
                    for (j = 1; j < carStats2[i].length; j++) {
                        if (carStats2[i][j] == 1) {
                            joystickAxes[1] = 0;
                            break;
                        }
                    }
                }
                for (i = 0; i < carData.length; i++) {
                    if (carData[i] == 1) {
                        joystickAxes[2] = 0;
                        break;
                    }
                }
                drawInfoPanel(screenGraphics, Strings.getString(174) + "\n", 13, 11, 110, Strings.getString(2), Strings.getString(1), false, true);
                uiSprites[2].frame = 0;
                uiSprites[2].draw(screenGraphics, playerName2, 140, 20, 1);
                i = boostTable[b0][4];
                int j = boostTable[b0][2];
                sprites[j].frame = carColorSlots[b0][0];
                sprites[j].draw(screenGraphics, 0, 170, 98, 0);
                sprites[48].draw(screenGraphics, i, 45, 60, 0);
                if (boostTable[b0][5] > 0) {
                    int k = sprites[j].anchorY(0, 0);
                    int l = sprites[j].anchorX(0, 0);
                    sprites[9].frame = carColorSlots[b0][1];
                    sprites[9].draw(screenGraphics, boostTable[b0][5], 170 + l, 98 + k, 0);
                }
            }
            byte b1;
            // A negative configBytes[4] means no overlay. Clipping to 280 px keeps the overlay out
            // of the bottom 40 px, and the full 320 px clip is restored afterwards.
            if ((b1 = configBytes[4]) >= 0) {
                int i = GameData.overlaySprites[b1][1];
                setClip(0, 0, 240, 280);
                sprites[i].frame = 0;
                sprites[i].draw(screenGraphics, 0, -30, 270, 0);
                setClip(0, 0, 240, 320);
            }
            int i = 135;
            for (int j = 0; j < GameData.menuTextIds.length; j++) {
                int k = 1;
                if (menuCursor[coins] == j) {
                    k = 0;
                }
                uiSprites[2].frame = k;
                drawTextById(GameData.menuTextIds[j], 2, 80, i, 6);
                // A requested marker gets the x just past the label, read from Sprite.width right
                // after the label is drawn.
                if (joystickAxes[j] == 0) {
                    joystickAxes[j] = 80 + Sprite.width + 4;
                }
                sprites[33].draw(screenGraphics, GameData.menuIconFrames[j], 60, i + 2, 0);
                i += 30;
            }
            changed[coins] = changed[coins] = false;
            restoreGraphics();
        }
        drawBackground();
        for (int i = 0; i < GameData.menuTextIds.length; i++) {
            if (joystickAxes[i] > 0) {
                // Markers blink: visible for 5 of every 10 frames.
                if (frameCounter % 10 < 5) {
                    sprites[33].draw(screenGraphics, 24, joystickAxes[i], 135 + i * 30 - 4, 0);
                }
            }
        }
        // Rows are 30 px apart from y 135, matching the menu layout above.
        drawSelector(true, 10, 135 + menuCursor[coins] * 30 + 2 + 0, true);
        if (handleMenuInput(coins, GameData.menuTextIds.length, 11, 12, true)) {
            selectMenuItem(menuCursor[coins]);
        }
        if (keyState[19] < 0) {
            goBackMenu();
        }
    }

    private static void drawStatsPage() throws Exception {
        if (needsRedraw2) {
            // Counts are refreshed before the page is drawn, so itemCounts is current.
            countItems();
            swapGraphicsIn();
            drawInfoPanel(screenGraphics, Strings.getString(185), 13, 11, 0, Strings.getString(2), null, false, true);
            if (playerName2 != null) {
                uiSprites[1].frame = 0;
                drawText(playerName2, 1, 120, 45, 17);
            }
            uiSprites[1].frame = 0;
            drawTextById(304, 1, 120, 75, 17);
            uiSprites[2].frame = 2;
            drawTextById(305 + cameraZ, 2, 120, 95, 17);
            uiSprites[1].frame = 0;
            drawTextEx(Strings.getString(188), 1, 135, 260, 24, false);
            drawTextEx(bestTime + "%", 1, 140, 259, 20, false);
            uiSprites[0].frame = 0;
            uiSprites[1].frame = 0;
            int i = 130;
            for (int j = 0; j < 5; j++) {
                drawTextEx(Strings.getString(LabelIds.labelIds[j]), 1, 135, i, 24, false);
                String s = "" + itemCounts[j];
                if (j == 3) {
                    // Entry 3 is shown against bonusLimit and entry 4 against a fixed 3, as in
                    // "2/3".
                    s = s + "/" + bonusLimit;
                } else if (j == 4) {
                    s = s + "/3";
                }
                drawTextEx(s, 1, 140, i + 0, 20, false);
                i += 20;
            }
            restoreGraphics();
        }
        drawBackground();
        if (keyState[19] < 0) {
            goBackMenu();
        }
    }

    private static void drawUpgradePage() throws Exception {
        byte b0 = configBytes[0];
        int flashOffset = 0;
        int i = 201;
        // Number of options in the current non-colour submenu.
        int j = byteBuffer[currentSubmenu];
        int nOptions;
        int k;
        drawMapMenu(currentSubmenu);
        if (changed[coins] || needsRedraw2) {
            if (needsRedraw2) {
                // On a full redraw the cursor starts on the installed option.
                menuCursor[coins] = carColorSlots[b0][currentSubmenu];
            }
            screenGraphics.setColor(5304568);
            flashOffset = 0;
            // A one-pixel coloured frame around a black 184x60 list area.
            screenGraphics.fillRect(28, 195, 186, 62);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(29, 196, 184, 60);
            if (currentSubmenu == 0) {
                // colour choices are drawn as swatches
                k = 0;
                for (flashOffset = 0; flashOffset < colorOptions[b0].length; flashOffset++) {
                    if (flashOffset == menuCursor[coins]) {
                        screenGraphics.setColor(5560319);
                        screenGraphics.fillRect(46, i - 2, 104, 11);
                    }
                    screenGraphics.setColor(colorOptions[b0][flashOffset]);
                    screenGraphics.fillRect(48, i, 100, 7);
                    i += 13;
                }
            } else {
                for (k = 0; k < j; k++) {
                    if (menuCursor[coins] == k) {
                        uiSprites[0].frame = 1;
                    } else if (carColorSlots[b0][currentSubmenu] == k) {
                        uiSprites[0].frame = 2;
                    } else {
                        uiSprites[0].frame = 0;
                    }
                    // Option 0 has its own label; the others show their name followed by their
                    // index.
                    String s = k == 0 ? Strings.getString(250) : Strings.getString(costTable[currentSubmenu][k]) + " " + k;
                    drawText(s, 0, 63, i, 20);
                    // The price appears only while the option is for sale; it is stored in
                    // thousands, so 12 shows as 12000.
                    if (carStats2[currentSubmenu][k] == 1) {
                        s = formatMoney(carFrameData[currentSubmenu][k][0] * 1000);
                        drawText(s, 0, 188, i, 24);
                    }
                    i += 13;
                }
            }
            restoreGraphics();
            changed[coins] = false;
        }
        drawBackground();
        // currentValues come from the previewed parts and baseValues from the installed ones; the
        // bars below show the difference.
        computeStats(currentValues, engineData);
        computeStats(baseValues, carColorSlots[configBytes[0]]);
        i = 105;
        for (k = 0; k < 4; k++) {
            uiSprites[1].frame = 1;
            int i1 = scaleStat(carStats[configBytes[0]][k], 1 + k, baseValues);
            nOptions = scaleStat(carStats[configBytes[0]][k], 1 + k, currentValues);
            drawStatBar(i1, nOptions, k, 102, i);
            if (k == 0) {
                int j1 = metricUnits ? 18 : 19;
                // shown in miles unless metric units are chosen
                int k1 = !metricUnits ? nOptions * 1000 / 1609 : nOptions;
                drawTextEx(k1 + " " + Strings.getString(j1), 1, 180, i, 20, false);
                if (i1 != nOptions) {
                    // Frame 4 marks a higher preview value and frame 3 a lower one. The number is
                    // redrawn over itself in that frame.
                    uiSprites[1].frame = i1 < nOptions ? 4 : 3;
                    drawTextEx(k1 + "", 1, 180, i, 20, false);
                }
            } else if (k == 2) {
                // Shown with one decimal, so 57 reads "5.7"; here a lower value gets frame 4.
                String s = nOptions / 10 + "." + nOptions % 10;
                drawTextEx(s + " " + Strings.getString(k + 19), 1, 180, i, 20, false);
                if (i1 != nOptions) {
                    uiSprites[1].frame = i1 < nOptions ? 3 : 4;
                    drawTextEx(s, 1, 180, i, 20, false);
                }
            } else {
                drawTextEx(nOptions + " " + Strings.getString(k + 19), 1, 180, i, 20, false);
                if (i1 != nOptions) {
                    uiSprites[1].frame = i1 < nOptions ? 4 : 3;
                    drawTextEx(nOptions + "", 1, 180, i, 20, false);
                }
            }
            i += 14;
        }
        if (paused2) {
            // purchase dialog for the selected part
            String s = "";
            // k stays 1 unless the option is for sale (state 1) and totalScore covers the price; s
            // stays empty when it is not for sale.
            k = 1;
            int j1 = menuCursor[coins];
            nOptions = carFrameData[currentSubmenu][j1][0] * 1000;
            if (carStats2[currentSubmenu][j1] == 1) {
                if (totalScore < nOptions) {
                    s = Strings.getString(11);
                } else {
                    s = Strings.getString(6);
                    k = 0;
                }
            }
            int choice = drawDialog(s, k, 155, 184, 100);
            if (k == 0) {
                uiSprites[1].frame = 3;
                drawTextEx(formatMoney(nOptions), 1, 120, 178, 17, false);
            }
            // Buying marks the option as owned (2), takes the price from totalScore and adds it to
            // cameraY. If saveRecord throws, these changes stay in memory, but the redraw flags
            // are not set.
            if (choice == 1) {
                try {
                    carStats2[currentSubmenu][j1] = 2;
                    totalScore -= nOptions;
                    cameraY += nOptions;
                    saveRecord();
                    changed[coins] = true;
                    refreshRequested = true;
                    return;
                } catch (Exception e) {
                }
            }
            return;
        }
        for (k = 0; k < j; k++) {
            // Same row positions as the list: 13 px apart from y 201.
            int iy = 201 + k * 13 + 0;
            if (menuCursor[coins] == k) {
                // The arrow shifts 2 px left for half of every 10 frames, so it bobs.
                if (frameCounter % 10 < 5) {
                    flashOffset = 0;
                } else {
                    flashOffset = -2;
                }
                sprites[47].draw(screenGraphics, 7, 32 + flashOffset, iy, 0);
            }
            // Only submenus above 1 and options above 0 show a state icon: locked for state 0, a
            // blinking marker for state 1.
            if (k > 0 && currentSubmenu > 1) {
                if (carStats2[currentSubmenu][k] == 0) {
                    sprites[33].draw(screenGraphics, 20, 44, iy - 3, 0);
                } else if (carStats2[currentSubmenu][k] == 1) {
                    if (frameCounter % 10 < 5) {
                        sprites[33].draw(screenGraphics, 24, 44, iy, 0);
                    }
                }
            }
            if (carStats2[currentSubmenu][menuCursor[coins]] == 0) {
                flashOffset = 0;
                screenGraphics.setColor(16777215);
                screenGraphics.fillRect(0, 304, 120, 16);
            }
        }
        // The colour submenu has one entry per swatch; the others take their count from
        // byteBuffer.
        if (handleMenuInput(coins, currentSubmenu == 0 ? colorOptions[b0].length : byteBuffer[currentSubmenu], 11, 12, true)) {
            // Options for sale (state 1, above index 0, outside the colour submenu) open the
            // purchase dialog. Any other option is installed unless its state is 0.
            if (currentSubmenu == 0 || menuCursor[coins] <= 0 || carStats2[currentSubmenu][menuCursor[coins]] != 1) {
                if (carStats2[currentSubmenu][menuCursor[coins]] != 0) {
                    carColorSlots[b0][currentSubmenu] = (byte) menuCursor[coins];
                    selectMenuItem(0);
                    saveRecord();
                }
            } else {
                paused2 = true;
                frameCounter3 = 1;
            }
        }
        // Moving the cursor previews the hovered option, so the stat bars compare it with the
        // installed one.
        if (keyState[11] < 0 || keyState[3] < 0 || keyState[12] < 0 || keyState[9] < 0) {
            engineData[currentSubmenu] = (byte) menuCursor[coins];
        }
        if (keyState[19] < 0) {
            // Leaving discards the preview position and returns the cursor to the installed
            // choice.
            menuCursor[coins] = carColorSlots[b0][currentSubmenu];
            goBackMenu();
        }
    }

    private static void updateMenuSlide() throws Exception {
        if (needsRedraw2) {
            // Screen mode 22 starts at the first category; otherwise the cursor returns to the
            // last opened submenu.
            menuCursor[coins] = screenMode == 22 ? 0 : currentSubmenu;
            copyRowFlags(configBytes[0]);
        }
        byte b0 = configBytes[0];
        drawMapMenu(menuCursor[coins]);
        drawSelector(false, 40, 178, true);
        drawSelector(true, 200, 178, true);
        // The last position is the extra entry. Choosing it resets currentSubmenu to 0 and passes
        // 1 instead of 0.
        if (handleMenuInput(coins, categoryCosts.length + 1, 13, 14, true)) {
            int i;
            if (menuCursor[coins] != categoryCosts.length) {
                currentSubmenu = menuCursor[coins];
                i = 0;
            } else {
                currentSubmenu = 0;
                i = 1;
            }
            selectMenuItem(i);
        }
        int i;
        int j;
        // start the strip sliding and preview the parts of the new and the neighbouring category
        if (keyState[13] >= 0 && keyState[5] >= 0) {
            if (keyState[14] < 0 || keyState[7] < 0) {
                languageIndex = 30;
                if (menuCursor[coins] != categoryCosts.length) {
                    i = menuCursor[coins];
                    // Wraps over 9 positions, so i = 0 gives the neighbour 8.
                    j = (i + 9 - 1) % 9;
                    // With boostTable[b0][5] negative, category 1 does not exist, so the cursor
                    // steps past it.
                    if (boostTable[b0][5] < 0 && i == 1) {
                        menuCursor[coins] = (menuCursor[coins] + 1) % 9;
                        i = menuCursor[coins];
                    }
                    // The previews of the landing and neighbouring categories are reset to the
                    // installed choices.
                    engineData[i] = carColorSlots[b0][i];
                    engineData[j] = carColorSlots[b0][j];
                }
            }
        } else {
            languageIndex = -30;
            if (menuCursor[coins] != categoryCosts.length) {
                i = menuCursor[coins];
                j = (i + 1) % 9;
                if (boostTable[b0][5] < 0 && i == 1) {
                    menuCursor[coins] = (menuCursor[coins] + 9 - 1) % 9;
                    i = menuCursor[coins];
                }
                engineData[i] = carColorSlots[b0][i];
                engineData[j] = carColorSlots[b0][j];
            }
        }
        if (languageIndex > 0) {
            languageIndex -= 3;
            if (languageIndex < 0) {
                languageIndex = 0;
            }
        } else if (languageIndex < 0) {
            languageIndex += 3;
            if (languageIndex > 0) {
                languageIndex = 0;
            }
        }
        if (keyState[19] < 0) {
            goBackMenu();
        }
    }

    private static void drawMapMenu(int i) throws Exception {
        byte b0 = configBytes[0];
        // The header panel and stat labels are drawn only on a full redraw or an explicit refresh.
        if (needsRedraw2 || refreshRequested) {
            swapGraphicsIn();
            languageIndex = 0;
            drawInfoPanel(screenGraphics, Strings.getString(180), 14, 11, 160, Strings.getString(2), Strings.getString(1), false, true);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 35, 240, 125);
            sprites[32].draw(screenGraphics, 1, 120, 35, 0);
            int j = boostTable[b0][4];
            sprites[48].draw(screenGraphics, j, 45, 50, 0);
            short[] aword0 = carStats[configBytes[0]];
            computeStats(currentValues, engineData);
            computeStats(baseValues, carColorSlots[configBytes[0]]);
            int k = 105;
            for (int l = 0; l < 4; l++) {
                uiSprites[1].frame = 1;
                drawTextEx(GameData.statNames[l], 1, 100, k, 24, false);
                sprites[33].draw(screenGraphics, 21, 102, k, 0);
                // The stat figures appear only in game state 29.
                if (gameState == 29) {
                    int i1 = scaleStat(aword0[l], 1 + l, baseValues);
                    int j1 = scaleStat(aword0[l], 1 + l, currentValues);
                    drawStatBar(i1, j1, l, 102, k);
                    if (l == 0) {
                        int k1 = metricUnits ? 18 : 19;
                        // shown in miles unless metric units are chosen
                        int l1 = !metricUnits ? j1 * 1000 / 1609 : j1;
                        drawTextEx(l1 + " " + Strings.getString(k1), 1, 180, k, 20, false);
                        if (i1 != j1) {
                            uiSprites[1].frame = i1 < j1 ? 4 : 3;
                            drawTextEx(l1 + "", 1, 180, k, 20, false);
                        }
                    } else if (l == 2) {
                        String s = j1 / 10 + "." + j1 % 10;
                        drawTextEx(s + " " + Strings.getString(l + 19), 1, 180, k, 20, false);
                        if (i1 != j1) {
                            uiSprites[1].frame = i1 < j1 ? 3 : 4;
                            drawTextEx(s, 1, 180, k, 20, false);
                        }
                    } else {
                        drawTextEx(j1 + " " + Strings.getString(l + 19), 1, 180, k, 20, false);
                        if (i1 != j1) {
                            uiSprites[1].frame = i1 < j1 ? 4 : 3;
                            drawTextEx(j1 + "", 1, 180, k, 20, false);
                        }
                    }
                }
                k += 14;
            }
            restoreGraphics();
        }
        // The car is drawn with the previewed parts (engineData), so it shows the hovered choice.
        if (changed[coins] && gameState == 30 || needsRedraw2) {
            swapGraphicsIn();
            int j = boostTable[b0][2];
            sprites[j].frame = engineData[0];
            sprites[j].draw(screenGraphics, 0, 140, 93, 0);
            if (boostTable[b0][5] > 0) {
                int k = sprites[j].anchorY(0, 0);
                int l = sprites[j].anchorX(0, 0);
                sprites[9].frame = engineData[1];
                sprites[9].draw(screenGraphics, boostTable[b0][5], 140 + l, 93 + k, 0);
            }
            restoreGraphics();
        }
        if (gameState == 30 && (changed[coins] || needsRedraw2)) {
            swapGraphicsIn();
        } else {
            drawBackground();
        }
        if (gameState != 30 || needsRedraw2 || refreshRequested) {
            // category strip: five icons starting at the selected one, wrapping around
            int j = categoryCosts.length + 1;
            // Icons sit 30 px apart, and languageIndex shifts the whole strip while it slides.
            int k = 60 + languageIndex;
            int l = i;
            // When category 1 is hidden, l grows each time it is met, so the strip still shows
            // five icons.
            for (int i1 = i; i1 < l + 5; i1++) {
                // Adding j before the modulus wraps the index. With j = 9, i1 = 10 maps to slot 1.
                int j1 = (j + i1) % j;
                if (boostTable[b0][5] < 0 && j1 == 1) {
                    l++;
                } else {
                    if (j1 == j - 1) {
                        sprites[49].frame = 0;
                        sprites[49].draw(screenGraphics, 18, k, 167, 0);
                    } else {
                        int k1 = categoryCosts[j1];
                        // The selected icon is highlighted only once the slide offset is back to
                        // 0.
                        if (i == j1 && languageIndex == 0) {
                            sprites[49].frame = 0;
                        } else {
                            sprites[49].frame = 1;
                        }
                        sprites[49].draw(screenGraphics, k1, k, 167, 0);
                        // Categories above 1 blink a marker in state 29 while any of their options
                        // is for sale.
                        if (j1 > 1) {
                            for (int l1 = 1; l1 < carStats2[j1].length; l1++) {
                                if (carStats2[j1][l1] == 1 && frameCounter % 10 < 5 && gameState == 29) {
                                    sprites[33].draw(screenGraphics, 24, k + 2, 164, 0);
                                    break;
                                }
                            }
                        }
                    }
                    k += 30;
                }
            }
            screenGraphics.setClip(0, 0, 240, 280);
            sprites[29].frame = 0;
            sprites[29].draw(screenGraphics, 0, 173, 320, 0);
            screenGraphics.setClip(0, 0, 240, 320);
            uiSprites[2].frame = 1;
            if (i != j - 1) {
                drawText(Strings.getString(baseStats[i]), 2, 8, 210, 20);
                if (i != 0) {
                    uiSprites[1].frame = 0;
                    drawTextEx(Strings.getString(costTable[i][carColorSlots[b0][i]]), 1, 8, 245, 20, false);
                    if (carColorSlots[b0][i] > 0) {
                        drawTextEx(" " + carColorSlots[b0][i], 1, 8 + Sprite.width, 245, 20, false);
                    }
                }
            } else {
                drawTextById(186, 2, 8, 210, 20);
            }
        }
        // refreshRequested is consumed on every call; changed is cleared only in state 29.
        refreshRequested = false;
        if (gameState == 29) {
            changed[coins] = false;
        }
    }

    private static void drawStatBar(int px, int nx, int index, int xbase, int ybase) {
        short[] aword0;
        // The bar's full scale is the base stat raised by levelBonus times backgroundData percent.
        // For example, base 200, bonus 5 and data 4 give 200 * 120 / 100 = 240. A max of zero
        // throws ArithmeticException in the divisions below, and values above max run past the 64
        // px track.
        int max = (aword0 = carStats[configBytes[0]])[index] * (100 + levelBonus[index + 1] * backgroundData[index + 1]) / 100;
        int l;
        int r;
        int c;
        // l and r are the pixel ends of the smaller and larger value. Green marks a gain and red a
        // loss, except index 2, where lower is better and the colours swap.
        if (px < nx) {
            l = 64 * px / max;
            r = 64 * nx / max;
            c = index == 2 ? 16711680 : 51200;
        } else {
            l = 64 * nx / max;
            r = 64 * px / max;
            c = index == 2 ? 51200 : 16711680;
        }
        int lx = xbase + l;
        int rx = xbase + r;
        int endx = xbase + 64;
        // slanted bar drawn line by line
        for (int j1 = 1; j1 < 6; j1++) {
            // Each of the five rows is shifted 5, 4, 3, 2, 1 px right, which slants the bar.
            int shift = 6 - j1;
            if (rx < endx) {
                screenGraphics.setColor(15790320);
                screenGraphics.drawLine(rx + shift, ybase + j1, endx + shift, ybase + j1);
            }
            // Equal values draw no coloured segment, only the grey remainder.
            if (l < r) {
                screenGraphics.setColor(c);
                screenGraphics.drawLine(lx + shift, ybase + j1, rx + shift, ybase + j1);
            }
        }
    }

    private static void handleTierMenu() throws Exception {
        if (needsRedraw2) {
            // Screen mode 33 opens with entry 4 selected; otherwise the cursor starts at 0.
            menuCursor[coins] = screenMode == 33 ? 4 : 0;
        }
        drawTrackScreen(menuCursor[coins]);
        drawSelector(false, 42, 112, true);
        drawSelector(true, 198, 112, true);
        byte b0 = configBytes[1];
        // Entry 4 is only allowed when configBytes[0] equals this value.
        int i = brakeOrder[b0];
        if (paused2) {
            short w = uiSprites[1].spacings[2];
            drawDialog(Strings.getString(3), 1, 70, 200, 150);
            uiSprites[1].frame = 1;
            int k = measureText(wrapText(Strings.getFirstText(9), 1, 200), 1, 120, 110, 17);
            measureText(wrapText(Strings.getFirstText(10), 1, 200), 1, 120, 110 + k + w * 3, 17);
            // The required name goes one line spacing below the first text block, and the second
            // block starts three spacings below it.
            int j1 = 110 + k + w;
            uiSprites[1].frame = 3;
            drawText(wrapText(Strings.getFirstText(boostTable[i][3]), 1, 200), 1, 120, j1, 17);
            return;
        }
        // Entries whose unlockFlags value is 0 ignore the select key.
        if (handleMenuInput(coins, animFrames[configBytes[1]].length, 13, 14, true) && unlockFlags[configBytes[1]][menuCursor[coins]] != 0) {
            if (configBytes[0] != i && menuCursor[coins] == 4) {
                paused2 = true;
                frameCounter3 = 1;
            } else {
                configBytes[2] = (byte) menuCursor[coins];
                // Choosing an entry records it and sets its flag to 2; entries whose first frame
                // value is 5 pass 1 instead of 0.
                selectMenuItem(animFrames[configBytes[1]][menuCursor[coins]][0] == 5 ? 1 : 0);
                unlockFlags[configBytes[1]][configBytes[2]] = 2;
            }
        }
        if (keyState[19] < 0) {
            goBackMenu();
        }
    }
}
