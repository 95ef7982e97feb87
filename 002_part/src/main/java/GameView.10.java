import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameView extends GameCanvas implements Runnable
{
    static final int[] keyCodes = {279, 280, 281, 282, 284, 285, 286, 288, 289, 290, 292, 293, 296, 297, 295, 294};
    static final int[][] tileMap;
    static final int[][] animFrames2;
    static final int[][] boostTable;
    static final int[][] gearTable;
    static final int[] baseValues;
    static Graphics screenGraphics;
    static Graphics backBufferGraphics;
    static long startTime;
    static byte[] keyState;
    static long lastTick;
    static int frameCounter;
    static long animTimer;
    static int gameState;
    static boolean needsRedraw;
    static boolean initialized;
    static boolean needsRedraw2;
    static int frameDelta;
    static Sprite[] fontArray;
    static int[] menuCursor;
    static boolean isScrolling;
    static boolean paused;
    static boolean[] changed;
    static int[] menuStack;
    static int coins;
    static byte[] configBytes;
    static int gameMode;
    static boolean musicOn2;
    static int[] statCounters;
    static String appVersion;
    static int loadStatus;
    static boolean gameOver;
    static int[] baseStats;
    static int[] categoryCosts;
    static int[][] costTable;
    static byte[][][] animTable;
    static int[][][] animFrames;
    static int level;
    static byte[][] badgeIds;
    static int[][] bestScores;
    static boolean levelUp;
    static boolean canAdvance;
    static long animCountdown;
    static int bonusPoints;
    static Sprite[] sprites;
    static Sprite[] uiSprites;
    static int actionState;
    static int animFrame;
    static final int[] levelThresholds;
    static final int[][] trackRequirements;
    static byte[][] unlockFlags;
    static int[][] eventQueue;
    static int sectionCount;
    static int scrollOffset2;
    static int bestScore2;
    static int pointsEarned;
    static int barPixels;
    static int barOffset;
    static boolean isAnimating;
    static int menuOffset;
    static int[][] rankScores;
    static boolean listFinished;
    static int pendingRedrawMask;

    /**
     * Draws the track list for group configBytes[1], with gameLevel as the selected track. The
     * local level shadows the static field of the same name.
     */
    private static void drawTrackScreen(int gameLevel) throws Exception
    {
        byte level = configBytes[1];
        
        // static part of the screen, redrawn only when needed
        if (needsRedraw2 || changed[coins]) {
            swapGraphicsIn();
            
            // draw title and background
            drawInfoPanel(screenGraphics, Strings.get(177), 4,
                7 + 4, 100 + 10,
                Strings.get(2), unlockFlags[level][gameLevel] == 0 ?
                    null : Strings.get(1),
                true, true);

            sprites[33].drawFrame(screenGraphics, 8, 120, 45, 0);
            byte number = 0;
            // A negative configBytes[4] falls back to entry 1.
            if (configBytes[4] < 0) {
                number = (byte) 1;
            } else {
                number = configBytes[4];
            }
            int index = GameData.entries[number][1];

            sprites[index].palette = 0;
            // The clip keeps the sprite drawn at 272 out of the bottom 40 rows; the full 240x320
            // clip is restored right after.
            setClip(0, 0, 240, 280);
            sprites[index].drawFrame(screenGraphics, 0, 0, 272, 0);
            setClip(0, 0, 240, 320);
            
            changed[coins] = false;
            restoreGraphics();
        }
        
        // background
        if (gameState == 33) {
            swapGraphicsIn();
        } else {
            drawBackground();
        }
        
        // track list
        int y = 24;
        for (int j = 0; j < animFrames[level].length; j++) {
            int type = animFrames[level][j][0];
            Sprite s;
            int iconId;

            // 0 is locked and 1 is unlocked and blinking; any other non-zero value is unlocked.
            if (unlockFlags[level][j] == 0) {
                s = sprites[33];
                iconId = 10;
            } else {
                iconId = tileMap[type][1];
                
                // palette belongs to the shared sprite, so it is set again for every row.
                if (gameLevel == j) {
                    sprites[49].palette = 0;
                } else {
                    sprites[49].palette = 1;
                }
                s = sprites[49];
            }
            s.drawFrame(screenGraphics, iconId, y, 45, 0);

            if (gameLevel == j) {
                sprites[33].drawFrame(screenGraphics, 9, y, 45, 0);
            }
            
            // blinking icon
            if (unlockFlags[level][j] == 1 && frameCounter % 10 < 5) {
                sprites[33].drawFrame(screenGraphics, 24, y + 0,
                              85, 0);
            }

            y += 48;
        }

        // big/selected track logo
        int type = animFrames[level][gameLevel][0];
        // A locked track shows text 236 in place of its name.
        int textKey = unlockFlags[level][gameLevel] == 0 ? 236 :
            tileMap[type][0];
        uiSprites[2].palette = 1;
        drawTextById(textKey,
                2,
                120, 112,
                Graphics.HCENTER | Graphics.TOP);

        // info
        if (unlockFlags[level][gameLevel] != 0 && gameState != 33) {
            if (isScrolling)
            {
                // rotating 3D outline of the track
                int lastX = 0;
                int lastY = 0;
                byte[] steps = animTable[configBytes[1]][menuCursor[coins]];
                // i runs to 32 and i & 31 wraps back to sample 0, so the 33rd point closes the
                // outline onto the first.
                for (int i = 0; i <= 32; i++)
                {
                    // sinTable is indexed modulo 2048 per turn and each sample adds 64, so 32
                    // samples make one full turn; animTimer >> 7 rotates the whole outline over
                    // time.
                    int angle = ((int)(animTimer >> 7) + i) << 6;
                    int s = i & 31;
                    // The low five bits of a step are the radius in twelfths of 4096: 12 gives
                    // 4096 (1.0), and the maximum 31 gives 10581.
                    int r = ((steps[s] & 31) << 12) / 12;
                    // The signed byte shifted right by 5 gives -4..3; minus one and divided by 8,
                    // this is a height offset from -2560 to 1024 in 4096 units.
                    int bias = (((steps[s] >> 5) - 1) << 12) >> 3;
                    int x = (r * Strings.sinTable[angle & 0x7ff]) >> 12;
                    // 512 is a quarter turn of the 2048-entry table, so this reads the cosine.
                    int z = (r * Strings.sinTable[(512 - angle) & 0x7ff]) >> 12;
                    int y_broke = bias + (z >> 2);

                    // This is 2^26 over (8.0 + z) in 12-bit units. At z = 0, persp is 2048 (0.5),
                    // and a point at x = 4096 lands 16 pixels right of the center at 155. Since r
                    // is at most 10581, persp stays at most 3024 and persp * x * 32 stays near
                    // 1.0e9, under the int limit; a larger radius scale or factor would overflow.
                    int persp = 0x4000000 / (32768 + z);
                    int px = 155 + (((persp * x) * 32) >> 12 >> 12);
                    int py = 180 - (((persp * y_broke) * 32) >> 12 >> 12);

                    if (i > 0)
                    {
                        // Nearer points get larger persp and more light: shade runs from 2048 to
                        // 4096, half to full brightness. At z = 0 it is 3072, giving color (188,
                        // 157, 33). Shade never exceeds 4096, so no channel exceeds its base
                        // value.
                        int shade = 2048 + ((Math.min(Math.max((persp * persp * 2) >> 12, 0), 4096) * 2048) >> 12);
                        int cr = (251 * shade) >> 12;
                        int cg = (210 * shade) >> 12;
                        int cb = (45 * shade) >> 12;

                        screenGraphics.setColor((cr << 16) + (cg << 8) + cb);
                        // Three offset lines give the outline a thickness of about two pixels.
                        screenGraphics.drawLine(lastX, lastY, px, py);
                        screenGraphics.drawLine(lastX, lastY + 1, px, py + 1);
                        screenGraphics.drawLine(lastX + 1, lastY, px + 1, py);
                    }

                    lastX = px;
                    lastY = py;
                }
            }
            uiSprites[1].palette = 0;
            drawTextEx(
                    animFrames[level][gameLevel][3] + Strings.get(233),
                    1,
                    160, 215 - 5,
                    Graphics.HCENTER | Graphics.TOP,
                    false
                    );
            // -1 means no result recorded yet.
            if (bestScores[level][gameLevel] != -1)
            {
                uiSprites[1].palette = 2;
                drawText(
                        Strings.get(234),
                        1,
                        160,
                        230 - 5,
                        Graphics.HCENTER | Graphics.TOP
                        );
                uiSprites[1].palette = 0;

                // best result, formatted by track type
                String numbers = null;
                // Track types outside 0..5 leave numbers null, and nothing is drawn.
                switch (animFrames[level][gameLevel][0])
                {
                    case 0:
                        numbers = Strings.get(275 + badgeIds[level][gameLevel]);
                        break;
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        numbers = GameView.formatTime((long) (bestScores[level][gameLevel]),
                                 GameView.TIME_MINUTE |
                                 GameView.TIME_SECOND |
                                 GameView.TIME_CENTI);
                        break;
                    case 1:
                        numbers = bestScores[level][gameLevel] + " " + Strings.get(278);
                        break;
                }
                if (numbers != null)
                    drawTextEx(numbers,
                            1,
                            160,
                            240,
                            Graphics.HCENTER | Graphics.TOP,
                            false
                            );
            }
        }
        else
        {
            // not unlocked yet: show what is required
            String totalT = Strings.get(266) +
                    getRequirementValue(trackRequirements[level][gameLevel]);
            uiSprites[0].palette = 0;
            uiSprites[1].palette = 0;

            drawTextBlock(wrapText(totalT, 1, 120),
                    1,
                    160,
                    160 - 0,
                    Graphics.HCENTER | Graphics.TOP);
        }
        uiSprites[2].palette = 1;
        drawTextById(animFrames2[level][1],
                     2,
                     160, 140,
                     Graphics.HCENTER | Graphics.TOP);
        
        // badge sliding across the bottom
        if (badgeIds[level][gameLevel] != -1) {
            int w = sprites[50].getWidth(0);
            // tx runs 0..w - 1, then holds at 0 for 20 steps; with w = 100 the cycle is 120 steps.
            int tx = animFrame % (w + 20);
            if (tx >= w) tx = 0;
            // The badge id picks the palette.
            sprites[50].palette = badgeIds[level][gameLevel];
            sprites[50].drawFrameScrolled(screenGraphics, 0, tx, 240 - 20, 272, 0);
        }
    }
    
    private static final int TIME_MINUTE = 1;
    private static final int TIME_SECOND = 2;
    private static final int TIME_MILL = 4;
    private static final int TIME_CENTI = 8;
    private static final int TIME_DECI = 16;
    
    /**
     * Formats a millisecond count by the TIME_ flags. With MINUTE | SECOND | CENTI, 83456 gives
     * "01:23.45", and flags 0 give the raw number. Minutes are not wrapped, so 100 or more show
     * three digits. MILL is checked before CENTI, and CENTI before DECI.
     */
    private static String formatTime(long time, int digits) {
        int m = (int)(time / (60 * 1000));
        int s = (int)((time % (60 * 1000)) / 1000);
        int second = (int)(time / 1000);
        int cs = (int) time / 10;
        int ds = (int) time / 100;
        int ml = (int)(time % 1000);
        int cml = (int)((time % 1000) / 10);
        int dml = (int)((time % 1000) / 100);
        String t = "";
        
        if (digits == 0) {
            t += time;
        } else {
            if ((digits & TIME_MINUTE) != 0) {
                t = (m < 10 ? "0" : "") + m;
            }
            
            if ((digits & TIME_SECOND) != 0) {
                if ((digits & TIME_MINUTE) != 0) {
                    t += ":" + (s < 10 ? "0" : "") + s;
                } else {
                    // Without MINUTE the seconds are a total: 83456 gives "83".
                    t = "" + second;
                }
            }
            
            if ((digits & TIME_MILL) != 0) {
                // milliseconds
                if ((digits & TIME_SECOND) == 0) {
                    // Without SECOND, each sub-second flag replaces the whole text with the total
                    // count in its own unit.
                    t = "" + time;
                } else {
                    t += "." + (ml < 10 ? "00" : (ml < 100 ? "0" : "")) + ml;
                }
            } else if ((digits & TIME_CENTI) != 0) {
                if ((digits & TIME_SECOND) != 0) {
                    t += "." + (cml < 10 ? "0" : "") + cml;
                } else {
                    t = "" + cs;
                }
            } else if ((digits & TIME_DECI) != 0) {
                if ((digits & TIME_SECOND) != 0) {
                    t += "." + dml;
                } else {
                    t = "" + ds;
                }
            }
        }
        
        return t;
    }
    
    /**
     * Groups digits by three with spaces and appends " $": 1234567 gives "1 234 567 $", -4500
     * gives "-4 500 $", and 0 gives "0 $".
     */
    private static String formatMoney(int money) {
        String sign = money < 0 ? "-" : "";
        money = Math.abs(money);
        int m = money;
        String s = "";
        int i = 0;
        
        // digits from the right, a space after every third one
        while (m >= 10) {
            // i counts digits already placed, so a space goes in before every third one; the m !=
            // money test keeps a space off the right end.
            s = (m % 10) + ((i % 3 == 0) && (m != money) ? " " : "") + s;
            m /= 10;
            i++;
        }
        
        s = sign + m + ((i % 3 == 0) && (m != money) ? " " : "") + s;
        s += " $";
        
        return s;
    }

    private static void drawRaceResults() throws Exception {
        System.out.println("Menu_drawRaceResultsScreen");
        
        if (needsRedraw2) {
            // Sets every bit: bits 0..9 mark row labels still to draw into the static layer, and
            // bits 16..25 mark row values still counting.
            pendingRedrawMask = 0xffffffff;
            listFinished = false;
            animCountdown = 0;
            
            // Column 0 is the value shown and column 1 the target. Rows 1..8 take their targets
            // from statCounters through gearTable; the targets of rows 0 and 9 are not set here.
            rankScores[0][0] = 0;
            for (int i = 1; i <= 8; i++) {
                rankScores[i][0] = 0;
                rankScores[i][1] = statCounters[gearTable[i][2]];
            }
            
            swapGraphicsIn();

            drawInfoPanel(screenGraphics,
                          Strings.get(184), 15,
                          7 + 4, 59 + 38,
                          null, Strings.get(0),
                          false, false);
            
            // medal
            int titleId = 274;
            int y = 45;
            if (musicOn2) {
                titleId = 273;
                if (gameMode != 4 && gameMode != 5 && gameMode != 1) {
                    int medalId = actionState;
                    uiSprites[3].getFrameWidth(136 + medalId);
                    uiSprites[3].palette = actionState == 1 ||
                        actionState == 2 ? 0 : 1;
                    drawTextById(314 + medalId,
                        3,
                        120, 77,
                        Graphics.HCENTER | Graphics.TOP);
                    y = 50;
                }
            }
            uiSprites[2].palette = 0;
            drawText(Strings.get(titleId),
                    2,
                    120, y,
                    Graphics.HCENTER | Graphics.TOP);
            
            restoreGraphics();
        }
        
        // background
        drawBackground();

        uiSprites[1].palette = 0;
        uiSprites[2].palette = 2;
        // rows count up one after another; bit j marks the label, bit j + 16 the value
        for (int j = 0; j < 10; j++) {
            // the last row is shown only in one mode
            if (j != 9 || gameMode == 5 && musicOn2) {
                if ((pendingRedrawMask & (1 << (j + 0))) != 0) {
                    swapGraphicsIn();
                    
                    drawTextImage(318 + j,
                            1,
                            20, 110 + (j * 16),
                            Graphics.TOP | Graphics.LEFT,
                            false);

                    restoreGraphics();
                    pendingRedrawMask &= ~(1 << (j + 0));
                }
                
                // draw scrolling score
                if ((pendingRedrawMask & (1 << (j + 0 + 16))) != 0) {
                    drawText(
                            formatMoney(rankScores[0 + j][0]),
                            2,
                            220, 110 + (j * 16),
                            Graphics.TOP | Graphics.RIGHT
                            );
                }
                
                // stop at the first row still counting
                if (!advanceValue(rankScores[0 + j], rankScores[0 + j][1] / 20)) {
                    break;
                }

                swapGraphicsIn();
                
                drawText(
                        formatMoney(rankScores[0 + j][0]),
                        2,
                        220, 110 + (j * 16),
                        Graphics.TOP | Graphics.RIGHT
                        );
                
                restoreGraphics();
                pendingRedrawMask &= ~(1 << (j + 0 + 16));
            }
            // Reached only when no row broke out early, even if row 9 itself was skipped.
            if (j == 9) {
                listFinished = true;
            }
        }
        
        // total
        if (listFinished) {
            uiSprites[2].palette = 0;
            drawText(Strings.get(240),
                    2,
                    20, 294,
                    Graphics.TOP | Graphics.LEFT
                    );
            
            drawText(formatMoney(bonusPoints),
                    2,
                    220, 294,
                    Graphics.TOP | Graphics.RIGHT
                    );
        }
        // accept keys
        if (keyState[15] < 0 || keyState[18] < 0 || keyState[6] < 0) {
            if (listFinished) {
                saveRecord();
                if (pointsEarned > 0) {
                    setScreen(36);
                } else {
                    // Screen 37 starts from the first entry of section 0.
                    setScreen(37);
                    sectionCount = 0;
                    scrollOffset2 = 0;
                }
            } else {
                // skip the counting
                for (int i = 0; i < 10; i++) {
                    advanceValue(rankScores[0 + i], 0);
                }
                listFinished = true;
            }
        }
    }

    private static void drawReputation() throws Exception {
        System.out.println("Menu_drawReputationScreen");
        
        // When configBytes[4] is 2, texts move 35 pixels right and the medal block is replaced by
        // a wrapped text and sprite 30.
        int transformX = configBytes[4] == 2 ? +35 : 0;
        
        if (needsRedraw2 || levelUp) {
            levelUp = false;
            swapGraphicsIn();
            animCountdown = 0;
            menuOffset = 0;
            isAnimating = true;

            // draw title
            drawInfoPanel(screenGraphics,
                    Strings.get(184), 15,
                    7 + 4, 59 + 38,
                    null, Strings.get(0),
                    false, true);
            
            if (configBytes[4] != 2) {
                int y = 45;
                if (gameMode != 4 && gameMode != 5 && gameMode != 5 && gameMode != 1) {
                    // medal
                    int medalId = actionState;
                    uiSprites[3].getFrameWidth(136 + medalId);
                    uiSprites[3].palette = actionState == 1 ||
                        actionState == 2 ? 0 : 1;
                    drawTextById(314 + medalId,
                        3,
                        120, 77,
                        Graphics.HCENTER | Graphics.TOP);
                    y = 50;
                }
                
                uiSprites[1].palette = 1;
                drawText(Strings.get(273),
                        1,
                        120, y,
                        Graphics.HCENTER | Graphics.TOP);
            } else {
                uiSprites[1].palette = 1;

                drawTextBlock(wrapText(Strings.getRaw(303), 1, 240),
                        1,
                        120, 60,
                        Graphics.HCENTER | Graphics.TOP);

                setClip(0, 0, 240, 280);
                sprites[30].palette = 0;
                sprites[30].drawFrame(screenGraphics, 0, menuOffset, 310, 0);
                setClip(0, 0, 240, 320);
            }

            uiSprites[1].palette = 0;
            drawTextById(301,
                    1,
                    120 + transformX, 130,
                    Graphics.HCENTER | Graphics.TOP);

            // points, one digit sprite each, centered
            int t2 = pointsEarned / 100;
            int h2 = pointsEarned % 100 / 10;
            int o2 = pointsEarned % 10;

            int hundreds = uiSprites[3].getFrameWidth(135 + t2);
            int tens = uiSprites[3].getFrameWidth(135 + h2);
            int ones = uiSprites[3].getFrameWidth(135 + o2);
            
            uiSprites[3].palette = 1;
            
            int xMod;
            if (t2 > 0) {
                xMod = (240 - (hundreds + tens + ones + 12) >> 1) + transformX;
                uiSprites[3].drawFrame(screenGraphics, 135 + t2, xMod, 145, 0);
            } else {
                xMod = (240 - (tens + ones + 6) >> 1) + transformX;
                hundreds = -6;
            }

            int o1_DUP = xMod + hundreds + 6;
            int o2_DUP = o1_DUP + tens + 6;
            uiSprites[3].drawFrame(screenGraphics, 135 + h2, o1_DUP, 145, 0);
            uiSprites[3].drawFrame(screenGraphics, 135 + o2, o2_DUP, 145, 0);

            // The "+" is right-aligned 6 pixels before the first digit.
            drawText("+",
                    3,
                    xMod - 6, 150,
                    Graphics.TOP | Graphics.RIGHT);
            
            restoreGraphics();
        }

        // background
        drawBackground();

        // progress bar
        int levelIndex = (level < 30 ? level : 29);
        int xw_DUP = 240 *
                (bestScore2 - levelThresholds[levelIndex - 1])
                / (levelThresholds[levelIndex] - levelThresholds[levelIndex - 1]);

        // A grey 240x5 frame holds a black 238x3 inside and a cyan fill barOffset - 2 pixels wide.
        screenGraphics.setColor(0x74929A);
        screenGraphics.fillRect(0, 280, 240, 5);
        screenGraphics.setColor(0x000000);
        screenGraphics.fillRect(1, 281, 238, 3);
        screenGraphics.setColor(0x64DEE8);
        screenGraphics.fillRect(1, 281, barOffset - 2, 3);

        // A moving shine runs on the fill's edge while it is short of the target.
        if (barOffset < xw_DUP && isAnimating) {
            int w = sprites[33].getWidth(0);
            sprites[33].drawFrameScrolled(screenGraphics, 0, animFrame % w, barOffset, 281, 0);
        }

        // Ticks at 40, 80, ... 200 split the bar into sixths.
        for (int i = 1; i < 6; i++) {
            screenGraphics.setColor(0x74929A);
            screenGraphics.fillRect(40 * i, 281, 1, 3);
        }

        uiSprites[0].palette = 0;
        levelIndex = (level < 30 ? level : 29);
        // The figure shown grows with barPixels from the lower threshold, not with bestScore2.
        int p = levelThresholds[levelIndex - 1] + barPixels;
        int n = levelThresholds[levelIndex];
        drawText(Strings.get(301) + ": " + p + "/" +
                n,
                0,
                120 + transformX, 267 - 7,
                Graphics.HCENTER | Graphics.TOP);
        
        if (isAnimating) {
            // The level banner starts only once the bar is done and canAdvance is set, lasting
            // 12288 units of frameDelta. Otherwise animCountdown stays 0 and the screen waits for
            // a key.
            if (stepProgressBar() && canAdvance) {
                isAnimating = false;
                animCountdown = 12288L;
            }
        } else if (animCountdown > 0) {
            // new level
            screenGraphics.setColor(0x000000);
            screenGraphics.fillRect(0, 105, 240, 70);

            uiSprites[1].palette = 1;
            drawTextById(302,
                    1,
                    120 + 0, 120 + 0,
                    Graphics.HCENTER | Graphics.TOP);
            
            int levelTextId;
            if (level >= 10) {
                // tens digit left of the center, ones digit right of it
                levelTextId = 135 + level / 10;
                int xTens = 120 - uiSprites[3].getFrameWidth(levelTextId) - 2;
                uiSprites[3].drawFrame(screenGraphics,
                               levelTextId, xTens,
                               135, 0);

                levelTextId = 135 + level % 10;
                uiSprites[3].drawFrame(screenGraphics,
                               levelTextId, 122,
                               135, 0);
            }
            else {
                levelTextId = 135 + level;
                uiSprites[3].drawFrame(screenGraphics,
                        levelTextId,
                        240 - uiSprites[3].getFrameWidth(levelTextId) >>
                        1,
                        135, 0);
            }
            
            animCountdown -= frameDelta;
            // At exactly 0 neither branch would run again and the screen would never leave; -1
            // triggers the exit below. Overshooting past zero exits as well.
            if (animCountdown == 0) {
                animCountdown = -1;
            }
        }
        
        // accept keys
        if (keyState[15] < 0 || keyState[18] < 0 || keyState[6] < 0) {
            updateLevel();
            
            // complete the progress bar
            stepProgressBar();
            
            // With the bar and any slide finished, a press only cuts the banner short. Otherwise
            // it forces the end and shows the banner only if canAdvance is set, leaving at once if
            // not.
            if (!isAnimating && (configBytes[4] != 2 || menuOffset >= -9)) {
                if (animCountdown > 0) {
                    animCountdown = -1;
                }
            } else {
                menuOffset = -9;
                isAnimating = false;
                animCountdown = canAdvance ? 12288L : -1L;
            }
        }

        // leave the screen
        if (animCountdown < 0) {
            unlockRewards();
            saveRecord();
            setScreen(37);
            sectionCount = 0;
            scrollOffset2 = 0;
        }
    }

    private static void openMainMenu() throws Exception
    {
        // Strings are loaded unless loadState[0] has reached 7.
        if (Strings.loadState[0] < 7)
        {
            Strings.load();
        }
        setScreen(16);

        // With gameOver set, screen 16 is set but no menu is opened.
        if (gameOver) {
            return;
        }
        
        openMenu(DeviceInfo.isSupported() ? 25 :
            DeviceInfo.isSupported() ? 24 : 0);
        selectMenuItem(1);
    }
    
    private static void drawUnlockPage() throws Exception {
        System.out.println("Menu_UnlockPage");
        
        if (eventQueue == null) {
            openMainMenu();
            return;
        }
        
        // An empty section is skipped, one per call; after section 4 the main menu opens.
        if (eventQueue[sectionCount] == null) {
            if (sectionCount == 4) {
                openMainMenu();
            } else {
                sectionCount++;
                scrollOffset2 = 0;
            }
            return;
        }
        
        // draw title
        drawInfoPanel(screenGraphics,
                Strings.get(257), 15,
                7 + 4, 59 + 48,
                null, Strings.get(195),
                false, true);
        
        uiSprites[2].palette = 1;
        drawText(Strings.get(267),
                2,
                120, 95 - 40,
                Graphics.HCENTER | Graphics.TOP);
        
        drawTextBlock(wrapText(Strings.get(268 + sectionCount),
                             2, 240),
                     2,
                     120, 70,
                     Graphics.HCENTER | Graphics.TOP);
        
        String text = null;
        int textX = 0;
        int textY = 0;
        int anchor = 0;
        int iconId = 0;
        int iconTx = 0;
        int iconX = 0;
        int iconY = 0;
        int row = 0;
        int count = 0;
        
        // entries end at the array end or at -1; high 16 bits and low 16 bits are two ids
        for (int j = 0; j < eventQueue[sectionCount].length && eventQueue[sectionCount][j] != -1; j++) {
            
            // only three entries fit on the screen
            if (j >= scrollOffset2 && j < scrollOffset2 + 3) {
                // Arithmetic shift, so 0x00030007 gives id2 3 and flag 7.
                int id2 = eventQueue[sectionCount][j] >> 16;
                int flag = eventQueue[sectionCount][j] & 0xFFFF;
                if (sectionCount == 0) {
                    text = Strings.get(animFrames2[flag][1]);
                    iconId = flag;
                    iconTx = 0;
                    textX = 120;
                    textY = 145;
                    anchor = Graphics.HCENTER | Graphics.TOP;
                    iconX = 240 - fontArray[iconId].getModuleWidth(0) >> 1;
                    iconY = 170;
                } else if (sectionCount == 1) {
                    text = Strings.get(animFrames2[id2][1]) + "\n" +
                            Strings.get(tileMap[flag][0]);
                    textX = 80;
                    textY = 145 + row * 40;
                    anchor = Graphics.TOP | Graphics.LEFT;
                    iconId = 49;
                    iconTx = tileMap[flag][1];
                    iconX = 50;
                    iconY = textY - 6;
                } else if (sectionCount == 2) {
                    text = Strings.get(boostTable[flag][3]);
                    textX = 120;
                    textY = 145;
                    anchor = Graphics.HCENTER | Graphics.TOP;
                    iconId = boostTable[flag][2];
                    iconTx = 0;
                    iconX = 120;
                    iconY = 240;
                } else if (sectionCount == 3) {
                    text = Strings.get(baseStats[id2]) + "\n" +
                            Strings.get(costTable[id2][flag]) + " " +
                            flag;
                    textX = 80;
                    textY = 145 + row * 40;
                    anchor = Graphics.TOP | Graphics.LEFT;
                    iconId = 49;
                    iconTx = categoryCosts[id2];
                    iconX = 50;
                    iconY = textY + 0;
                } else if (sectionCount == 4) {
                    text = Strings.get(GameData.entries[flag][0]);
                    textX = 120;
                    textY = 122;
                    anchor = Graphics.HCENTER | Graphics.TOP;
                    iconId = GameData.entries[flag][1];
                    iconTx = 0;
                    iconX = 240 - sprites[iconId].getFrameWidth(0) >> 1;
                    iconY = 260;
                }
                
                uiSprites[1].palette = 1;
                uiSprites[1].palette = 0;
                drawText(text,
                        1,
                        textX, textY,
                        anchor);
                
                setClip(0, 0, 240, 320);
                // icon
                if (sectionCount == 0) {
                    fontArray[iconId].palette = 0;
                    fontArray[iconId].paintFrame(screenGraphics, iconTx, iconX,
                                        iconY, 0);
                } else {
                    // Sprite icons are clipped to the top 280 rows; the full clip is restored
                    // afterwards.
                    setClip(0, 0, 240, 280);
                    sprites[iconId].drawFrame(screenGraphics, iconTx, iconX, iconY, 0);
                }
                setClip(0, 0, 240, 320);
                row++;
            }
            count++;
        }

        // scroll up
        if (scrollOffset2 > 0) {
            sprites[47].drawFrame(screenGraphics, 6, 120, 155 - 40, 2);
        }

        // scroll down
        if (scrollOffset2 + 3 < count) {
            sprites[47].drawFrame(screenGraphics, 6, 120, 270, 0);
        }

        // accept keys
        if (keyState[15] < 0 || keyState[18] < 0 || keyState[6] < 0) {
            if (sectionCount == 4) {
                openMainMenu();
            } else {
                sectionCount++;
                scrollOffset2 = 0;
            }
        }
        // scroll keys
        if (keyState[11] < 0 || keyState[3] < 0) {
            // scrollOffset2 stays within 0..count - 3.
            if (scrollOffset2 > 0) {
                scrollOffset2--;
            }
        } else if (keyState[12] < 0 || keyState[9] < 0) {
            if ((scrollOffset2 + 3) < count) {
                scrollOffset2++;
            }
        }
    }

}
