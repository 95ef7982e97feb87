import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

// Race screen: HUD, road projection and rendering, and the per-frame state update.
public final class GameView extends GameCanvas implements Runnable {
    static final int[] TEXT_IDS = {279, 280, 281, 282, 284, 285, 286, 288, 289, 290, 292, 293, 296, 297, 295, 294};
    static final int[][] PRESET_TABLE;
    static final int LOW_BOUND;
    static final int HIGH_BOUND;
    static Graphics graphics;
    static byte[] dataBuffer;
    static long timestamp;
    static boolean enabled;
    static int counter;
    static int step;
    static long lastTick;
    static boolean hudDirty;
    static int gameMode;
    static int[] medalTimes;
    static boolean raceOver;
    static boolean labelToggle;
    static int eventFlags;
    static int shownRank;
    static int needleAngle;
    static int drawnNeedleAngle;
    static boolean cameraLocked;
    static SpriteSheet[] sprites;
    static SpriteSheet[] fonts;
    static SpriteSheet hudSprite;
    static int focalLength;
    static int cameraBase;
    static int cameraDistance;
    static int cameraCurve;
    static int cameraPitch;
    static int cameraSegment;
    static int cameraOffset;
    static int cameraX;
    static int cameraShift;
    static int cameraY;
    static int skyScrollBase;
    static int skyHeightBase;
    static int horizonY;
    static int farScrollX;
    static int farBaseY;
    static int farScrollY;
    static int nearScrollX;
    static int nearBaseY;
    static int nearScrollY;
    static int farDivisor;
    static int nearDivisor;
    static int pitchOffset;
    static int groundFogColor;
    static int wallFogColor;
    static int fogStart;
    static Image[][] roadStrips;
    static int groundColorEven;
    static int groundColorOdd;
    static int roadHalfWidth;
    static byte laneCount;
    static short[] stripLaneWidths;
    static int segmentCount;
    static int[] segmentCurves;
    static int[] segmentPitches;
    static byte[] segmentLaneMasks;
    static int[] wallWidths;
    static int[][] wallColors;
    static byte[] wallSides;
    static byte[] segmentFlags;
    static int[] projSegment;
    static int[] projX;
    static int[] projDepth;
    static int[] projY;
    static int[] dirX;
    static int[] dirDepth;
    static int[] dirY;
    static int[] roadScale;
    static int[] clipBottom;
    static int[] clipLeft;
    static int[] clipWidth;
    static short[] leftMarks;
    static short[] rightMarks;
    static int drawnTop;
    static int[] roadScreenX;
    static int[] roadScreenY;
    static int[] roadScreenWidth;
    static int wallColorEven;
    static int wallColorOdd;
    static Racer player;
    static Racer rival;
    static Racer blocker;
    static Racer ghost;
    static Racer opponent;
    static Racer chaser;
    static Racer[] others;
    static int rank;
    static int raceTime;
    static long penaltySeconds;
    static boolean tallFooter;
    static boolean longCurve;
    static int shakeX;

    // Draws a centred box sized for the given number of lines plus the footer bar; returns the box top.
    private static int drawMessageBox(int lineCount, int color, int firstTextId, int secondTextId) {
        // Each line takes 17 px, plus one extra line and 20 px of padding. lineCount 2 gives 71 px
        // high with top (320 - 71) / 2 = 124.
        int height = 17 * (lineCount + 1) + 20;
        int top = (320 - height) / 2;
        graphics.setColor(color);
        fillArea(0, top, 240, height);
        int footerX;
        int footerY;
        int footerWidth;
        int footerHeight;
        // The footer bar runs to the bottom of the 320-pixel screen, starting at 285 or 289.
        if (tallFooter) {
            footerX = 0;
            footerY = 285;
            footerWidth = 240;
            footerHeight = 35;
        } else {
            footerX = 0;
            footerY = 289;
            footerWidth = 240;
            footerHeight = 31;
        }
        fillArea(footerX, footerY, footerWidth, footerHeight);
        String firstText = null;
        String secondText = null;
        // A negative id means no text. A failed lookup leaves that text null.
        try {
            if (secondTextId >= 0) {
                secondText = Util.getText(secondTextId);
            }
            if (firstTextId >= 0) {
                firstText = Util.getText(firstTextId);
            }
        } catch (Exception ignored) {}
        showMessage(firstText, secondText, 0);
        return top;
    }

    private static void drawBackdrop() {
        sprites[47].draw(graphics, 6, 0, 320, 0);
    }

    private static void drawHud() {
        // When the HUD is not dirty, only the speed and gauge area is redrawn. The clip is reset
        // to the full 240x320 screen at the end.
        if (!hudDirty) {
            setClipArea(148, 294, 70, 24);
        }
        hudSprite.draw(graphics, 7, 231, 320, 0);
        if (gameMode == 4) {
            hudSprite.draw(graphics, 8, 231, 320, 0);
        }
        fonts[0].style = 0;
        drawTextId(labelToggle ? 25 : 26, 0, 184, 313, 20);
        fonts[3].style = 0;
        drawNumber(toDisplaySpeed(player.speed), -1, 0, 3, 182, 307, 24);
        fonts[3].style = 1;
        drawText(new StringBuffer().append("").append(Racer.hudNumber).toString(), 3, 207, 302, 24);
        // gauge needle
        int needleX = 201 + (Util.sinTable[needleAngle & 0x7ff] * 11 >> 12);
        int needleY = 317 + (Util.sinTable[512 - needleAngle & 0x7ff] * 11 >> 12);
        graphics.setColor(0);
        graphics.drawLine(201, 319, needleX, needleY);
        graphics.drawLine(203, 317, needleX, needleY);
        graphics.setColor(9575936);
        graphics.drawLine(201, 317, needleX, needleY);
        graphics.drawLine(201, 318, needleX, needleY);
        graphics.drawLine(202, 317, needleX, needleY);
        graphics.drawLine(202, 318, needleX, needleY);
        drawnNeedleAngle = needleAngle;
        setClipArea(0, 0, 240, 320);
    }

    // Projects the next ten road segments from the camera onto the screen.
    private static void projectRoad() throws Exception {
        int farX = 0;
        int farDepth = 0;
        int farY = 0;
        int segment = cameraSegment;
        int curve = cameraCurve;
        int pitch = segmentPitches[segment] - cameraPitch;
        int x = -cameraX;
        int depth = -cameraOffset;
        int base = -cameraBase;
        // Height of the player above the start of its segment: player.offset times the cosine of
        // the pitch difference. If the camera trails into the previous segment, a full 1024-unit
        // segment is added, which is 1024 on a level road.
        int rise = player.offset * Util.sinTable[512 - (segmentPitches[player.segment] - cameraPitch) & 0x7ff] >> 12;
        if (player.segment != cameraSegment) {
            // sinTable[512 - a] is the cosine, since angles wrap at 2048 (mask 0x7ff). "<< 10 >>
            // 12" scales by 1024 / 4096.
            rise += Util.sinTable[512 - (segmentPitches[cameraSegment] - cameraPitch) & 0x7ff] << 10 >> 12;
        }
        int y = base - (rise + cameraY);
        int roadWidth = roadHalfWidth << 1;
        int stepDepth = 0;
        int i;
        for (i = 0; i < 10; i++) {
            leftMarks[i] = 0;
            rightMarks[i] = 0;
            int stepX = -Util.sinTable[512 - curve & 0x7ff];
            stepDepth = Util.sinTable[curve & 0x7ff] * Util.sinTable[pitch & 0x7ff] >> 12;
            short stepY = Util.sinTable[512 - pitch & 0x7ff];
            projSegment[i] = segment;
            projX[i] = x;
            projDepth[i] = depth;
            projY[i] = y;
            dirX[i] = stepX;
            dirDepth[i] = stepDepth;
            dirY[i] = stepY;
            int nearX = x - roadHalfWidth;
            int nearDepth = depth;
            int nearY = y;
            // Each segment advances a unit direction of up to 4096 shifted right by 2, so a
            // segment is 1024 units long. This matches the 1024 added to cameraOffset in
            // updateFrame, and ten segments reach 10240.
            x += stepX >> 2;
            depth += stepDepth >> 2;
            y += stepY >> 2;
            farX = x - roadHalfWidth;
            farDepth = depth;
            farY = y;
            // A width and scale of 0 mark a segment not in front of the near plane. renderRoad
            // skips a segment unless both its ends are nonzero.
            roadScreenWidth[i] = 0;
            roadScale[i] = 0;
            if (farDepth >= 500) {
                // clip the near end to the near plane
                if (nearDepth < 500) {
                    nearX = (farX - nearX) * (500 - nearDepth) / (farDepth - nearDepth) + nearX;
                    nearY = (farY - nearY) * (500 - nearDepth) / (farDepth - nearDepth) + nearY;
                    nearDepth = 500;
                }
                int scale = (focalLength << 12) / nearDepth;
                int screenY = horizonY - (nearY * scale >> 12);
                int screenX = 120 + (nearX * scale >> 12);
                int width;
                // The minimum width 22 matches the narrowest road strip. Widening a narrower road
                // moves screenX left by half the added width, so the road stays centred.
                if ((width = roadWidth * scale >> 12) < 22) {
                    screenX += width - 22 >> 1;
                    width = 22;
                } else if (width > 518) {
                    int excess = width - 518;
                    screenX += (excess >> 1) + excess * cameraX / (roadHalfWidth << 1);
                    width = 518;
                }
                roadScreenX[i] = screenX;
                roadScreenY[i] = screenY;
                roadScreenWidth[i] = width;
                roadScale[i] = scale;
            }
            // The track is a loop, so segment indices wrap at segmentCount.
            segment++;
            if (segment >= segmentCount) {
                segment = 0;
            }
            curve += segmentCurves[segment];
            pitch = segmentPitches[segment] - cameraPitch;
        }
        roadScreenWidth[i] = 0;
        roadScale[i] = 0;
        // The last far point is stored only when it lies beyond the near plane and the road still
        // heads away. Otherwise entry 10 keeps width 0 and marks no visible end. The arrays
        // therefore need 11 entries.
        if (farDepth >= 500 && stepDepth > 0) {
            int scale = (focalLength << 12) / farDepth;
            int screenY = horizonY - (farY * scale >> 12);
            int screenX = 120 + (farX * scale >> 12);
            int width = roadWidth * scale >> 12;
            projX[i] = x;
            projDepth[i] = depth;
            projY[i] = y;
            if (width < 22) {
                screenX += width - 22 >> 1;
                width = 22;
            }
            roadScreenX[i] = screenX;
            roadScreenY[i] = screenY;
            roadScreenWidth[i] = width;
            roadScale[i] = scale;
        }
    }

    // Draws the projected road front to back, with side walls and ground fill.
    private static void renderRoad() {
        int prevLeftLanes = 0;
        int prevRightLanes = 0;
        int leftWallX = 0;
        int rightWallX = 0;
        int wallStarted = 0;
        int leftWall = 0;
        int rightWall = 0;
        int segment = cameraSegment;
        drawnTop = 289;
        int bottom = 289;
        int left = 0 - shakeX;
        int width = 240;
        int right = left + 240;
        graphics.setColor(16711680);
        resetClip();
        for (int i = 0; i < 10; i++) {
            int leftDone = 0;
            int rightDone = 0;
            if (roadScreenWidth[i] != 0 && roadScreenWidth[i + 1] != 0) {
                // The clip window in effect for each drawn segment is recorded. Index 10 receives
                // the final window after the loop.
                clipBottom[i] = bottom;
                clipLeft[i] = left;
                clipWidth[i] = width;
                int nearX = roadScreenX[i];
                int nearY = roadScreenY[i];
                int nearWidth = roadScreenWidth[i];
                int farX = roadScreenX[i + 1];
                int farY = roadScreenY[i + 1];
                int farWidth = roadScreenWidth[i + 1];
                // Bits 2-3 and 4-5 give how many lanes are cut from the left and right. If
                // together they reach laneCount, the road collapses to zero width at its centre
                // and no strips are drawn.
                int leftLanes = segmentLaneMasks[segment] >> 2 & 3;
                int rightLanes = segmentLaneMasks[segment] >> 4 & 3;
                int nearLeft;
                int farLeft;
                int nearRoadWidth;
                int farRoadWidth;
                if (leftLanes <= 0 && rightLanes <= 0) {
                    nearLeft = nearX;
                    farLeft = farX;
                    nearRoadWidth = nearWidth;
                    farRoadWidth = farWidth;
                } else if (leftLanes + rightLanes >= laneCount) {
                    nearLeft = nearX + (nearWidth >> 1);
                    farLeft = farX + (farWidth >> 1);
                    nearRoadWidth = 0;
                    farRoadWidth = 0;
                } else {
                    int nearLaneWidth = nearWidth / laneCount;
                    int farLaneWidth = farWidth / laneCount;
                    int nearCut = nearLaneWidth * leftLanes;
                    int farCut = farLaneWidth * leftLanes;
                    nearLeft = nearX + nearCut;
                    nearRoadWidth = nearWidth - (nearCut + nearLaneWidth * rightLanes);
                    farLeft = farX + farCut;
                    farRoadWidth = farWidth - (farCut + farLaneWidth * rightLanes);
                }
                // A change in lane layout restarts the wall, so its sides are re-read and the
                // first piece reaches the screen edge.
                if (leftLanes != prevLeftLanes || rightLanes != prevRightLanes) {
                    wallStarted = 0;
                }
                prevLeftLanes = leftLanes;
                prevRightLanes = rightLanes;
                byte flags = segmentFlags[segment];
                if (nearY >= 54 && farY <= 289) {
                    int depth = projDepth[i];
                    // Fog is 0 up to fogStart and reaches 256 at depth 10240, the end of ten
                    // segments. With fogStart 5120, depth 7680 gives (2560 << 8) / 5120 = 128.
                    int fog = depth > fogStart ? (depth - fogStart << 8) / (10240 - fogStart) : 0;
                    // The top two flag bits choose the side treatment. 0x80 fills upright blocks
                    // from row 54 down to drawnTop, with sides taken from bits 0 and 1. 0x40 draws
                    // sloped walls whose type is the low nibble.
                    if ((flags & 0xc0) == 128) {
                        if (wallStarted == 0) {
                            leftWall = (flags & 1) != 0 ? 1 : 0;
                            rightWall = (flags & 2) != 0 ? 1 : 0;
                        }
                        int baseColor = (segment & 1) == 0 ? wallColorEven : wallColorOdd;
                        int color = blendColor(wallFogColor, baseColor, fog);
                        graphics.setColor(color);
                        int top = drawnTop;
                        if (leftWall != 0) {
                            int start;
                            int end;
                            if (nearLeft < farLeft) {
                                start = nearLeft;
                                end = farLeft;
                            } else {
                                start = farLeft;
                                end = nearLeft;
                                if (nearLeft > left) {
                                    clipWidth[i] += clipLeft[i] - end;
                                    clipLeft[i] = end;
                                }
                            }
                            if (end > right) {
                                end = right;
                            }
                            if (end > left) {
                                // A new wall, or the nearest segment, is extended out to the
                                // screen edge, offset by the shake.
                                if (wallStarted == 0 || i == 0) {
                                    start = 0 - shakeX;
                                }
                                if (start < left) {
                                    start = left;
                                }
                                graphics.fillRect(start, 54, end - start, top - 54);
                                // The left wall narrows the window [left, right) that every
                                // farther segment is clipped to.
                                width += left - end;
                                left = end;
                            }
                            leftDone = 1;
                        }
                        if (rightWall != 0) {
                            int outer = nearLeft + nearRoadWidth;
                            int inner;
                            if ((inner = farLeft + farRoadWidth) > outer) {
                                int swap = outer;
                                outer = inner;
                                inner = swap;
                                if (swap < right) {
                                    clipWidth[i] = inner - clipLeft[i];
                                }
                            }
                            if (inner < left) {
                                inner = left;
                            }
                            if (inner < right) {
                                if (wallStarted == 0 || i == 0) {
                                    outer = 240 - shakeX;
                                }
                                if (outer > right) {
                                    outer = right;
                                }
                                graphics.fillRect(inner, 54, outer - inner, top - 54);
                                width = inner - left;
                            }
                            rightDone = 1;
                        }
                        wallStarted = 1;
                    }
                    right = left + width;
                    // If the far end is lower on screen than the near end, the segment faces away
                    // and is not filled. Only the clip bottom is pulled up to the near row.
                    if (nearY < farY) {
                        if (nearY < bottom) {
                            bottom = nearY + 1;
                        }
                        clipBottom[i] = bottom;
                    } else if (nearY >= farY) {
                        int row = nearY;
                        // Rows at or below drawnTop are already covered by nearer segments, and
                        // row 289 and below is the footer. Starting above both means each screen
                        // row is filled at most once.
                        if (nearY >= drawnTop) {
                            row = drawnTop - 1;
                        } else if (row >= 289) {
                            row = 288;
                        }
                        if (farY < 54) {
                            farY = 54;
                        }
                        if (row >= farY && clipWidth[i] > 0) {
                            int groundBase = (segment & 1) == 0 ? groundColorEven : groundColorOdd;
                            int groundColor = blendColor(groundFogColor, groundBase, fog);
                            if ((flags & 0xc0) == 64) {
                                int wallType = flags & 0xf;
                                int wallBase = wallColors[wallType][segment & 1];
                                int wallColor = blendColor(wallFogColor, wallBase, fog);
                                int wallWidth = wallWidths[wallType];
                                int farScale = roadScale[i + 1];
                                if (wallStarted == 0) {
                                    leftWall = 0;
                                    rightWall = 0;
                                    byte sides = wallSides[wallType];
                                    int nearOffset = wallWidth * roadScale[i] >> 12;
                                    if ((sides & 1) != 0) {
                                        leftWallX = nearLeft - nearOffset;
                                        leftWall = 1;
                                    }
                                    if ((sides & 2) != 0) {
                                        rightWallX = nearLeft + nearRoadWidth + nearOffset;
                                        rightWall = 1;
                                    }
                                    wallStarted = 1;
                                }
                                int farOffset = wallWidth * farScale >> 12;
                                int leftLimit = 0;
                                if (leftWall != 0) {
                                    int previousX = leftWallX;
                                    int nextX;
                                    leftWallX = nextX = farLeft - farOffset;
                                    drawWallLeft(previousX, nextX, nearLeft + 2, farLeft + 2, nearY, farY, left, groundColor, wallColor);
                                    leftDone = 1;
                                    leftLimit = Math.max(nearLeft, farLeft);
                                }
                                if (rightWall != 0) {
                                    int previousX = rightWallX;
                                    int nextX;
                                    rightWallX = nextX = farLeft + farRoadWidth + farOffset;
                                    drawWallRight(previousX, nextX, nearLeft + nearRoadWidth - 2, farLeft + farRoadWidth - 2, nearY, farY, leftLimit, right, groundColor, wallColor);
                                    rightDone = 1;
                                }
                            }
                            if (leftDone == 0) {
                                int edge = Math.min(Math.max(nearLeft, farLeft) + 2, right);
                                if (left < edge) {
                                    graphics.setColor(groundColor);
                                    graphics.fillRect(left, farY, edge - left, nearY - farY);
                                }
                            }
                            if (rightDone == 0) {
                                int edge = Math.max(Math.min(nearLeft + nearRoadWidth, farLeft + farRoadWidth) - 2, left);
                                if (right > edge) {
                                    graphics.setColor(groundColor);
                                    graphics.fillRect(edge, farY, right - edge, nearY - farY);
                                }
                            }
                            // 16.16 fixed-point steps per scanline
                            int xStep = (farX - nearX << 16) / (farY - nearY - 1);
                            int widthStep = (farWidth - nearWidth << 16) / (farY - nearY - 1);
                            int xPos = (nearX << 16) + (row - nearY) * xStep;
                            int widthPos = (nearWidth << 16) + (row - nearY) * widthStep;
                            int newTop;
                            if (leftLanes + rightLanes < laneCount) {
                                Image[] strips = roadStrips[segment & 1];
                                while (row >= farY) {
                                    int stripWidth = widthPos >> 16;
                                    // Strip images are pre-rendered in 4-pixel width steps
                                    // starting at 22. A width of 100 picks index 19. The clamps to
                                    // 22..518 in projectRoad keep the index between 0 and 124.
                                    int index = stripWidth - 22 >> 2;
                                    int imageWidth = strips[index].getWidth();
                                    int stripX = (xPos >> 16) - (imageWidth - stripWidth >> 1);
                                    int srcX = stripLaneWidths[index] * leftLanes;
                                    int destX = stripX + srcX;
                                    int drawWidth = imageWidth - (srcX + stripLaneWidths[index] * rightLanes);
                                    int overflow;
                                    if ((overflow = destX - clipLeft[i]) < 0) {
                                        drawWidth += overflow;
                                        srcX -= overflow;
                                        destX = clipLeft[i];
                                    }
                                    int excess;
                                    if ((excess = clipLeft[i] + clipWidth[i] - (destX + drawWidth)) < 0) {
                                        drawWidth += excess;
                                    }
                                    if (drawWidth > 0) {
                                        graphics.drawRegion(strips[index], srcX, 0, drawWidth, 1, 0, destX, row, 20);
                                    }
                                    row--;
                                    xPos -= xStep;
                                    widthPos -= widthStep;
                                }
                                newTop = row + 1;
                            } else {
                                newTop = farY;
                            }
                            // drawnTop moves up to the last row filled, so the farther segments
                            // drawn next cannot paint over this one.
                            drawnTop = newTop;
                        }
                    }
                }
                if (++segment >= segmentCount) {
                    segment = 0;
                }
                // Flag 0x20 ends the current wall after this segment.
                if ((flags & 0x20) != 0) {
                    wallStarted = 0;
                }
            } else if (++segment >= segmentCount) {
                segment = 0;
            }
        }
        clipLeft[10] = left;
        clipWidth[10] = width;
    }

    private static void updateFrame(int delta) throws Exception {
        // true when the next eight segments all keep turning the same way
        longCurve = false;
        // longCurve needs the current curve and the next eight to share a nonzero sign. A straight
        // or a reversal breaks it, because the product is then <= 0.
        if (segmentCurves[player.segment] != 0) {
            int turnChanges = 0;
            for (int ahead = 1; ahead <= 8; ahead++) {
                int nextCurve = segmentCurves[(player.segment + ahead) % segmentCount];
                if (segmentCurves[player.segment] * nextCurve <= 0) {
                    turnChanges = 1;
                    break;
                }
            }
            if (turnChanges == 0) {
                longCurve = true;
            }
        }
        player.updatePlayer(delta);
        player.move(delta);
        // Modes 2 and 3 neither update nor check rival, opponent, blocker or chaser. The ghost and
        // others run in every mode.
        if (gameMode != 2 && gameMode != 3) {
            rival.updateRival(delta);
            rival.move(delta);
        }
        if (gameMode != 2 && gameMode != 3) {
            opponent.updateOpponent(delta);
            opponent.move(delta);
        }
        if (gameMode != 2 && gameMode != 3) {
            blocker.updateBlocker(delta);
            blocker.move(delta);
        }
        ghost.updateGhost(delta);
        for (int k = 0; k < others.length; k++) {
            others[k].updateObject(delta);
        }
        // Contacts are checked only after every object has moved this frame. While the player is
        // crashed, no further contacts are handled.
        player.checkContact();
        if (!player.crashed) {
            for (int k = 0; k < others.length; k++) {
                if (others[k].active) {
                    others[k].handleContact();
                }
            }
            if (gameMode != 2 && gameMode != 3 && opponent.active) {
                opponent.checkContact();
                opponent.handleContact();
            }
            if (gameMode != 2 && gameMode != 3 && rival.active) {
                rival.handleContact();
            }
        }
        if (gameMode != 2 && gameMode != 3) {
            chaser.updateChaser(delta);
        }
        if (gameMode != 2 && gameMode != 3 && !player.crashed && blocker.active) {
            blocker.checkContact();
            blocker.handleContact();
        }
        if (!raceOver) {
            if (gameMode == 5) {
                if (!opponent.active) {
                    // With the opponent inactive, rank is 0 only when remaining() is 0 or less.
                    rank = opponent.remaining() <= 0 ? 0 : 1;
                } else {
                    rank = 0;
                    if (opponent.distanceTo(player) > -100) {
                        rank = rank + 1;
                    }
                }
            } else if (gameMode == 2) {
                // Rank drops one tier each time raceTime reaches the next limit: rank 3 checks
                // medalTimes[0], 2 checks [1] and 1 checks [2]. At most one step happens per
                // frame.
                if (rank > 0 && raceTime >= medalTimes[3 - rank]) {
                    rank--;
                    if (shownRank != rank) {
                        hudDirty = true;
                    }
                    if (rank < 0) {
                        rank = 0;
                    }
                }
            } else if (gameMode == 3) {
                // Penalty seconds become milliseconds in long arithmetic. With limits {60000,
                // 90000, 120000}, a total of 95000 gives rank 2, and a total of exactly 120000
                // gives 3.
                if (raceTime + penaltySeconds * 1000L < medalTimes[2]) {
                    for (int k = 0; k < 3; k++) {
                        int limit = medalTimes[0 + k];
                        if (raceTime + penaltySeconds * 1000L <= limit) {
                            rank = k;
                            break;
                        }
                    }
                } else {
                    rank = 3;
                }
                if (shownRank != rank) {
                    hudDirty = true;
                }
            } else {
                rank = opponent.place;
                if (opponent.active && opponent.distanceTo(player) > -100) {
                    rank = rank + 1;
                }
            }
        }
        // Modes 2 and 3 have already compared shownRank above to mark the HUD dirty, so shownRank
        // must be updated only here.
        if (shownRank != rank) {
            if (gameMode != 1 && gameMode != 3 && gameMode != 2) {
                eventFlags |= 0x10;
            }
            shownRank = rank;
        }
        horizonY = 190 + (pitchOffset >> 1);
        cameraShift = 0;
        // cameraY eases toward the player height by delta * 5 / 4096 of the gap each frame. Delta
        // 100 closes about 12%, and delta 820 or more snaps. The clamp keeps it from overshooting.
        cameraY += Math.min(Math.max(delta * 5, 0), 4096) * (player.height - cameraY) >> 12;
        cameraSegment = player.segment;
        cameraOffset = player.offset - (640 + cameraDistance);
        int baseX;
        int angle;
        // Trailing by 640 + cameraDistance may put the camera in the previous segment. Only one
        // step back is handled, so the trail must not exceed 1024 + player.offset.
        if (cameraOffset < 0) {
            cameraOffset += 1024;
            cameraSegment--;
            if (cameraSegment < 0) {
                cameraSegment += segmentCount;
            }
            cameraCurve = -(segmentCurves[player.segment] * player.offset) >> 10;
            cameraX = player.lane;
            cameraX -= Util.sinTable[512 - cameraCurve & 0x7ff] << 10 >> 12;
            baseX = cameraX;
            angle = cameraCurve + segmentCurves[player.segment];
        } else {
            cameraCurve = segmentCurves[player.segment] * (1024 - player.offset) >> 10;
            baseX = player.lane;
            angle = cameraCurve;
        }
        cameraX = baseX - (Util.sinTable[512 - angle & 0x7ff] * player.offset >> 12);
        if (!cameraLocked) {
            cameraX += cameraShift;
        }
        // Pitch eases the same way at delta * 3, snapping from delta 1366.
        cameraPitch += Math.min(Math.max(delta * 3, 0), 4096) * (segmentPitches[cameraSegment] - cameraPitch) >> 12;
        int travel = skyScrollBase + (segmentCurves[player.segment] * player.offset >> 10);
        // The backdrop offset wraps every 2048 units and is mapped onto 240 pixels. A value of
        // 1024 gives 120 px. The separate far and near divisors set how fast each layer moves.
        farScrollX = 240 * ((travel << 7) / farDivisor & 0x7ff) >> 11;
        nearScrollX = 240 * ((travel << 7) / nearDivisor & 0x7ff) >> 11;
        int climb = skyHeightBase + (segmentPitches[player.segment] * player.offset >> 10);
        int farTilt = ((Util.sinTable[512 - cameraPitch & 0x7ff] << 13) / farDivisor >> 12) + pitchOffset;
        int nearTilt = ((Util.sinTable[512 - cameraPitch & 0x7ff] << 13) / nearDivisor >> 12) + pitchOffset;
        farScrollY = farBaseY + (climb << 2) / farDivisor + farTilt;
        nearScrollY = nearBaseY + (climb << 2) / nearDivisor + nearTilt;
        updateTimers(delta);
        updateShake(delta);
        if (gameMode == 5) {
            // handleSlalomState runs only on the frame state changes to 2.
            if (player.state == 2 && player.state != player.prevState) {
                handleSlalomState();
            }
            // The event fires on every frame spent in a segment whose index is a multiple of 50.
            if (!opponent.active && opponent.remaining() > 0 && player.segment % 50 == 0) {
                triggerEvent(15);
            }
        }
    }
}
