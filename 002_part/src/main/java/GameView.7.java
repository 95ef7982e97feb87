import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Static-state renderer for a 240-pixel-wide view whose play area spans y 54 to 289. Track layers
 * run from 0 (nearest) to 9. Several per-layer arrays are also read at index 10, so they need at
 * least eleven entries.
 */
public final class GameView extends GameCanvas implements Runnable {
    static final int[][] layoutTable;
    static Graphics screenGraphics;
    static byte[] buffer;
    static int deltaTime;
    static long animTimer;
    public static boolean isDebug;
    static int frameCounter;
    static int gameMode;
    static int cameraDistance;
    static int crashCount;
    static int horizonY;
    static Image bgImage;
    static Image bottomImage;
    static int bgImageOffset;
    static int bgImageY;
    static int bottomImageOffset;
    static int bottomImageY;
    static int rayOffsetY;
    static int upperFillColor;
    static int middleFillColor;
    static int lowerFillColor;
    static int cellHeight;
    static int colorLight;
    static int gridSelected;
    static int rayColorNear;
    static int rayColorFar;
    static int groundFillColor;
    static int mapHeight;
    static byte[] spriteLengths;
    static short[][][] spriteData;
    static int[] carLightX;
    static byte[] headlightData;
    static short[] brakeShorts;
    static short[] markerShortsB;
    static byte[] markerBytesB;
    static int[] counterA;
    static int[] counterB;
    static int[] columnOffsets;
    static int[] baseY;
    static int[] cellLengths;
    static int[] bandTopBuf;
    static int[] bandLeftBuf;
    static int[] bandWidthBuf;
    static short[] actorFlagsA;
    static Vehicle[][] actorGrid;
    static short[] actorFlagsB;
    static Vehicle[][] actorGridB;
    static int viewBottomY;
    static int[] checkpointX;
    static int[] checkpointY;
    static int[] checkpointDist;
    static int checkpointIndex;
    static int checkpointCount;
    static int jumpPower;
    static int finishLine;
    static int[] paletteColors;
    static short[] paletteWeights;
    static short[] paletteHeights;
    static int colorSky;
    static int colorGround;
    static int colorWater;
    static int colorFire;
    static int colorIce;
    static int exitRadius;
    static int exitY;
    static int exitX;
    static Vehicle player;
    static Vehicle bullet;
    static Vehicle boostVehicle;
    static Vehicle boss;
    static Vehicle enemy;
    static Vehicle bossActor;
    static Vehicle[] actorArray;
    static boolean compactLayout;
    static int[][] particles;
    static int horizonShift;
    static int animFrame;
    static int cameraX2;
    static int cameraShakeY;
    static int[] joystickOffsets;
    static int[][] joystickMap;

    /**
     * Draws layers 9 down to 0 so nearer scenery and vehicles overwrite farther ones. Points
     * project as x = 120 + (x * scale >> 12) and y = horizonY - (y * scale >> 12), where scale is
     * the layer's cellLengths entry in 1/4096 units. With scale 2048, a point 100 units right of
     * centre lands at x 170.
     */
    private static void drawTrack() throws Exception {
        int regionsA = 0;
        int regionsB = 0;
        int regionsTop = 0;
        int regionsC = 0;
        // horizonShift is read by the ray drawing in drawScene, so drawTrack must run before that
        // each frame.
        horizonShift = (counterB[3] - counterB[0]) / 10;
        for (int layer = 9; layer >= 0; layer--) {
            resetClip();
            screenGraphics.clipRect(bandLeftBuf[layer], 54, bandWidthBuf[layer], bandTopBuf[layer] - 54);
            int tmpCounterA = counterA[layer];
            int tmpCounterB = counterB[layer];
            int a2 = columnOffsets[layer];
            int f = baseY[layer];
            int col = cellLengths[layer];
            // Fog rises linearly from 0 at colorLight to 256 at 10240. With colorLight 2048 and a2
            // 6144 it is (4096 << 8) / 8192 = 128. colorLight must stay below 10240 whenever a2
            // can exceed it, or this divides by zero.
            int fog = a2 > colorLight ? ((a2 - colorLight) << 8) / (10240 - colorLight) : 0;
            // The banner is drawn only on the layer whose counterA is 0, and only while its a2
            // exceeds 500.
            if (tmpCounterA == 0 && a2 > 500) {
                int f2 = f + 800;
                int f3 = f + 500;
                int tmpBandLeft = checkpointX[layer];
                int boxB = tmpBandLeft + checkpointDist[layer];
                int boxT2 = horizonY - ((f2 * col) >> 12);
                int boxB2 = horizonY - ((f3 * col) >> 12);
                // checkered banner: two rows of eight alternating black and white cells
                for (int _y0 = 0; _y0 < 2; _y0++) {
                    // The starting shade comes from the row parity, so the two rows are offset by
                    // one cell.
                    int shade = _y0 & 1;
                    for (int _x0 = 0; _x0 < 8; _x0++) {
                        screenGraphics.setColor(shade == 0 ? 0 : 16777215);
                        // The +1 on width and height keeps the truncation of >> 3 and >> 1 from
                        // leaving gaps between cells.
                        fillClippedRect((((boxB - tmpBandLeft) * _x0) >> 3) + tmpBandLeft, (((boxB2 - boxT2) * _y0) >> 1) + boxT2,
                                ((boxB - tmpBandLeft) >> 3) + 1, ((boxB2 - boxT2) >> 1) + 1);
                        shade = (shade + 1) & 1;
                    }
                }
                screenGraphics.setColor(0);
                screenGraphics.drawLine(tmpBandLeft, boxT2, tmpBandLeft, checkpointY[layer]);
                screenGraphics.drawLine(boxB, boxT2, boxB, checkpointY[layer]);
            }
            if (boss.visible && layer == 2) {
                boss.drawBackdrop();
            }
            byte tmpBackgroundCode = markerBytesB[tmpCounterA];
            // A wall needs both bits of 192 set. Bit 16 then adds side and top pieces.
            if (tmpBackgroundCode != 0 && (tmpBackgroundCode & 192) == 192) {
                int tmpBandLeft2;
                int boxB3;
                int calcTop2;
                // Layer 0 walls span the full 240-pixel width, shifted by cameraX2, and start at
                // the play-area top of 54.
                if (layer == 0) {
                    tmpBandLeft2 = 0 - cameraX2;
                    boxB3 = 240 - cameraX2;
                    calcTop2 = 54;
                } else {
                    tmpBandLeft2 = checkpointX[layer];
                    boxB3 = tmpBandLeft2 + checkpointDist[layer];
                    calcTop2 = horizonY - (((f + exitX) * col) >> 12);
                }
                // connect this wall segment to the one drawn for the previous (farther) layer
                if (regionsC != 0) {
                    // Colour pairs alternate with the parity of counterA, which stripes successive
                    // wall segments.
                    int riverFireColor = (tmpCounterA & 1) == 0 ? colorSky : colorWater;
                    int riverFireColorFog = (tmpCounterA & 1) == 0 ? colorGround : colorFire;
                    if (fog > 0) {
                        riverFireColor = blendColor(cellHeight, riverFireColor, fog);
                        riverFireColorFog = blendColor(cellHeight, riverFireColorFog, fog);
                    }
                    // regionsC is set only after a farther layer drew a wall, so layer + 1 here is
                    // at most 9.
                    int tmpCheckpointTop = checkpointY[layer + 1];
                    screenGraphics.setColor(riverFireColorFog);
                    fillClippedRect(tmpBandLeft2, calcTop2, boxB3 - tmpBandLeft2, regionsTop - calcTop2);
                    screenGraphics.setColor(riverFireColor);
                    int calcBottom = checkpointY[layer];
                    fillTriangle(tmpBandLeft2, calcTop2, tmpBandLeft2, calcBottom, regionsA, regionsTop);
                    fillTriangle(regionsA, regionsTop, tmpBandLeft2, calcBottom, regionsA, tmpCheckpointTop);
                    fillTriangle(boxB3, calcTop2, boxB3, calcBottom, regionsB, regionsTop);
                    fillTriangle(regionsB, regionsTop, boxB3, calcBottom, regionsB, tmpCheckpointTop);
                }
                regionsA = tmpBandLeft2;
                regionsB = boxB3;
                regionsTop = calcTop2;
                regionsC = 1;
                if ((tmpBackgroundCode & 16) != 0) {
                    // exitRadius is in 1/1024 of the band width. A 200-pixel band with exitRadius
                    // 256 gives 50-pixel side pieces.
                    int iceWidth = ((boxB3 - tmpBandLeft2) * exitRadius) >> 10;
                    int calcBottom2 = checkpointY[layer];
                    // exitX must not be 0. The top piece rises by exitY/exitX times the wall's own
                    // height.
                    int iceTop = calcTop2 - (calcBottom2 - calcTop2) * exitY / exitX;
                    int riverFireColor2 = colorIce;
                    if (fog > 0) {
                        riverFireColor2 = blendColor(cellHeight, riverFireColor2, fog);
                    }
                    screenGraphics.setColor(riverFireColor2);
                    fillClippedRect(tmpBandLeft2 - iceWidth, iceTop, iceWidth, calcBottom2 - iceTop);
                    fillClippedRect(boxB3, iceTop, iceWidth, calcBottom2 - iceTop);
                    fillClippedRect(tmpBandLeft2, iceTop, boxB3 - tmpBandLeft2, calcTop2 - iceTop);
                    // Clearing regionsC stops the next nearer wall from joining onto this capped
                    // one.
                    regionsC = 0;
                }
            }
            short tmpSpriteCode = markerShortsB[tmpCounterA];
            // The top four bits pick the kind: 4096 is a sprite, 12288 a vector shape and 8192 a
            // block. Bit 2048 mirrors it, and the low eleven bits index the data tables. Requiring
            // a2 > 500 also keeps the division below away from zero.
            if (tmpSpriteCode != 0 && a2 > 500) {
                if ((tmpSpriteCode & 61440) == 4096) {
                    boolean bl = (tmpSpriteCode & 2048) != 0;
                    int e = tmpSpriteCode & 2047;
                    short relativeShiftLap = brakeShorts[e];
                    int tmpIndex = headlightData[e] & 255;
                    int shiftedTmpLapOff = relativeShiftLap + tmpCounterB;
                    int shiftedNextLapCenterY = carLightX[tmpIndex] + f;
                    // Scale is capped at 4096, which is full size. With cameraDistance 0 and a2
                    // 1280 it is (640 << 12) / 1280 = 2048, half size.
                    drawScaledSprite(10 + tmpIndex, Math.min(4096, ((640 + cameraDistance) << 12) / a2),
                            120 + ((shiftedTmpLapOff * col) >> 12), horizonY - ((shiftedNextLapCenterY * col) >> 12), bl ? 1 : 0);
                }
                if ((tmpSpriteCode & 61440) == 12288 && layer != 0 && layer < 15) {
                    boolean bl2 = (tmpSpriteCode & 2048) != 0;
                    int e2 = tmpSpriteCode & 2047;
                    int col2 = 0;
                    // Records run in order: type 0 sets the colour for the records after it, 1 is
                    // a rectangle, 2 a triangle and 3 a line. Drawing records that come before any
                    // type 0 use colour 0.
                    for (int _j = 0; _j < spriteLengths[e2]; _j++) {
                        short[] data = spriteData[e2][_j];
                        if (data[0] == 0) {
                            // data[1..3] hold red, green and blue. Each must be 0 to 255, or the
                            // channels overlap.
                            col2 = data[3] + (data[2] << 8) + (data[1] << 16);
                            if (fog != 0) {
                                col2 = blendColor(cellHeight, col2, fog);
                            }
                        } else if (data[0] == 1) {
                            int tmpCenterXTop;
                            int tmpCenterXBottom;
                            // Mirroring negates x and swaps the two edges, so the width stays
                            // positive.
                            if (bl2) {
                                tmpCenterXBottom = -data[1] + tmpCounterB;
                                tmpCenterXTop = tmpCenterXBottom - data[3];
                            } else {
                                tmpCenterXTop = data[1] + tmpCounterB;
                                tmpCenterXBottom = tmpCenterXTop + data[3];
                            }
                            int tmpBottomY = data[2] + f;
                            int tmpTopY = tmpBottomY + data[4];
                            int tmpBandLeft3 = 120 + ((tmpCenterXTop * col) >> 12);
                            int boxB4 = 120 + ((tmpCenterXBottom * col) >> 12);
                            int boxT3 = horizonY - ((tmpTopY * col) >> 12);
                            int boxB5 = horizonY - ((tmpBottomY * col) >> 12);
                            screenGraphics.setColor(col2);
                            fillClippedRect(tmpBandLeft3, boxT3, boxB4 - tmpBandLeft3, boxB5 - boxT3);
                        } else if (data[0] == 2) {
                            // the top two bits of each y value select a layer further back
                            int layerOffset0 = data[2] >> 14;
                            int layerOffset1 = data[4] >> 14;
                            int layerOffset2 = data[6] >> 14;
                            // Every vertex layer must be at most 9. A zero scale on any of the
                            // three layers drops the whole triangle.
                            if (layer + layerOffset0 < 10 && layer + layerOffset1 < 10 && layer + layerOffset2 < 10) {
                                int col0 = cellLengths[layer + layerOffset0];
                                int col1 = cellLengths[layer + layerOffset1];
                                int col2a = cellLengths[layer + layerOffset2];
                                if (col0 != 0 && col1 != 0 && col2a != 0) {
                                    // Only the low 13 bits are height, so bit 13 is ignored.
                                    int calcBaseLayer0 = (data[2] & 8191) + baseY[layer + layerOffset0];
                                    int calcBaseLayer1 = (data[4] & 8191) + baseY[layer + layerOffset1];
                                    int calcBaseLayer2 = (data[6] & 8191) + baseY[layer + layerOffset2];
                                    int tmpCenterXTop0;
                                    int tmpCenterXTopBottom0;
                                    int tmpCenterXBottom0;
                                    if (bl2) {
                                        tmpCenterXTop0 = -data[1] + counterB[layer + layerOffset0];
                                        tmpCenterXTopBottom0 = -data[3] + counterB[layer + layerOffset1];
                                        tmpCenterXBottom0 = -data[5] + counterB[layer + layerOffset2];
                                    } else {
                                        tmpCenterXTop0 = data[1] + counterB[layer + layerOffset0];
                                        tmpCenterXTopBottom0 = data[3] + counterB[layer + layerOffset1];
                                        tmpCenterXBottom0 = data[5] + counterB[layer + layerOffset2];
                                    }
                                    int calcLayerXOff0 = 120 + ((tmpCenterXTop0 * col0) >> 12);
                                    int calcLayerXOff1 = 120 + ((tmpCenterXTopBottom0 * col1) >> 12);
                                    int calcLayerXOff2 = 120 + ((tmpCenterXBottom0 * col2a) >> 12);
                                    int calcLayerYOff0 = horizonY - ((calcBaseLayer0 * col0) >> 12);
                                    int calcLayerYOff1 = horizonY - ((calcBaseLayer1 * col1) >> 12);
                                    int calcLayerYOff2 = horizonY - ((calcBaseLayer2 * col2a) >> 12);
                                    screenGraphics.setColor(col2);
                                    fillTriangle(calcLayerXOff0, calcLayerYOff0, calcLayerXOff1, calcLayerYOff1, calcLayerXOff2, calcLayerYOff2);
                                }
                            }
                        } else if (data[0] == 3) {
                            int layerOffset0b = data[2] >> 14;
                            int layerOffset1b = data[4] >> 14;
                            // Unlike triangles, lines accept layer 10 as an end, so cellLengths,
                            // baseY and counterB are read at index 10.
                            if (layer + layerOffset0b <= 10 && layer + layerOffset1b <= 10) {
                                int col0b = cellLengths[layer + layerOffset0b];
                                int col1b = cellLengths[layer + layerOffset1b];
                                if (col0b != 0 && col1b != 0) {
                                    int calcBaseLayer0b = (data[2] & 8191) + baseY[layer + layerOffset0b];
                                    int calcBaseLayer1b = (data[4] & 8191) + baseY[layer + layerOffset1b];
                                    int tmpCenterXTop0b;
                                    int tmpCenterXTopBottom0b;
                                    if (bl2) {
                                        tmpCenterXTop0b = -data[1] + counterB[layer + layerOffset0b];
                                        tmpCenterXTopBottom0b = -data[3] + counterB[layer + layerOffset1b];
                                    } else {
                                        tmpCenterXTop0b = data[1] + counterB[layer + layerOffset0b];
                                        tmpCenterXTopBottom0b = data[3] + counterB[layer + layerOffset1b];
                                    }
                                    int calcLayerXOff0b = 120 + ((tmpCenterXTop0b * col0b) >> 12);
                                    int calcLayerXOff1b = 120 + ((tmpCenterXTopBottom0b * col1b) >> 12);
                                    int calcLayerYOff0b = horizonY - ((calcBaseLayer0b * col0b) >> 12);
                                    int calcLayerYOff1b = horizonY - ((calcBaseLayer1b * col1b) >> 12);
                                    screenGraphics.setColor(col2);
                                    screenGraphics.drawLine(calcLayerXOff0b, calcLayerYOff0b, calcLayerXOff1b, calcLayerYOff1b);
                                }
                            }
                        }
                    }
                }
                if ((tmpSpriteCode & 61440) == 8192) {
                    // A block takes its back face from layer + 1, so layer 9 is skipped. The
                    // continue also skips this layer's vehicle drawing below.
                    if (layer >= 9) {
                        continue;
                    }
                    boolean bl3 = (tmpSpriteCode & 2048) != 0;
                    int e3 = tmpSpriteCode & 2047;
                    int f4 = gridSelected + checkpointIndex;
                    short f5 = paletteWeights[e3];
                    if (bl3) {
                        // When mirrored, the span from f4 to f4 + f5 is reflected to run from -f4
                        // - f5 to -f4.
                        f4 = (-f4) - f5;
                    }
                    int f6 = f4 + f5;
                    int tmpCenterXTopBottom2 = 120 + (((tmpCounterB + f4) * col) >> 12);
                    int tmpCenterXBottom2 = 120 + (((tmpCounterB + f6) * col) >> 12);
                    int tmpBandTop3 = horizonY - (((f + paletteHeights[e3]) * col) >> 12);
                    int tmpBandTop3B = horizonY - ((f * col) >> 12);
                    int col3 = cellLengths[layer + 1];
                    int f3b = baseY[layer + 1];
                    int tmpBandTop3B2 = horizonY - (((f3b + paletteHeights[e3]) * col3) >> 12);
                    int tmpBandTop5 = horizonY - ((f3b * col3) >> 12);
                    // The front face is mixed with black by checkpointCount. The side faces use
                    // white with finishLine or black with jumpPower, so the faces get distinct
                    // shades.
                    int col4 = blendColor(paletteColors[e3], 0, checkpointCount);
                    if (fog != 0) {
                        col4 = blendColor(cellHeight, col4, fog);
                    }
                    screenGraphics.setColor(col4);
                    fillClippedRect(tmpCenterXTopBottom2, tmpBandTop3, tmpCenterXBottom2 - tmpCenterXTopBottom2, tmpBandTop3B - tmpBandTop3);
                    int tmpCenterXBottom2B = 120 + (((counterB[layer + 1] + f6) * col3) >> 12);
                    int tmpCenterXTopBottom2B = 120 + (((counterB[layer + 1] + f4) * col3) >> 12);
                    // draw whichever side face of the block is visible from the camera
                    if (tmpCenterXBottom2B > tmpCenterXBottom2) {
                        int col5 = blendColor(paletteColors[e3], 16777215, finishLine);
                        if (fog != 0) {
                            col5 = blendColor(cellHeight, col5, fog);
                        }
                        screenGraphics.setColor(col5);
                        fillTriangle(tmpCenterXBottom2, tmpBandTop3, tmpCenterXBottom2B, tmpBandTop3B2, tmpCenterXBottom2, tmpBandTop3B);
                        fillTriangle(tmpCenterXBottom2B, tmpBandTop3B2, tmpCenterXBottom2, tmpBandTop3B, tmpCenterXBottom2B, tmpBandTop5);
                    } else {
                        int col6 = blendColor(paletteColors[e3], 0, jumpPower);
                        if (fog != 0) {
                            col6 = blendColor(cellHeight, col6, fog);
                        }
                        screenGraphics.setColor(col6);
                        fillTriangle(tmpCenterXTopBottom2B, tmpBandTop3B2, tmpCenterXTopBottom2, tmpBandTop3, tmpCenterXTopBottom2B, tmpBandTop5);
                        fillTriangle(tmpCenterXTopBottom2, tmpBandTop3, tmpCenterXTopBottom2B, tmpBandTop5, tmpCenterXTopBottom2, tmpBandTop3B);
                    }
                }
            }
            // A layer's vehicles are drawn after its scenery: drawBase entries first, then the
            // depth-sorted draw list. registerVehicle fills both lists before drawTrack runs.
            if (layer <= 12) {
                Vehicle[] lvehicles = actorGridB[layer];
                short h = actorFlagsB[layer];
                for (int _i = 0; _i < h; _i++) {
                    lvehicles[_i].drawBase();
                }
                Vehicle[] lvehicles2 = actorGrid[layer];
                short h2 = actorFlagsA[layer];
                for (int _i2 = 0; _i2 < h2; _i2++) {
                    lvehicles2[_i2].draw();
                }
            }
        }
        resetClip();
    }

    /**
     * Fills around a sloped edge from (bottomX, bottomY) to (topX, topY). innerColor runs from
     * leftBound up to the edge, and outerColor runs out to the larger of edgeA and edgeB. Nothing
     * is drawn unless that larger value passes leftBound.
     */
    private static void fillRightEdge(int bottomX, int topX, int edgeA, int edgeB, int bottomY, int topY, int leftBound,
            int outerColor, int innerColor) {
        int clippedBottomY = bottomY;
        int cornerX;
        int cornerY;
        int farX;
        if (topX > bottomX) {
            if (bottomX < leftBound) {
                // The bottom end slides along the edge onto leftBound. Top (100, 50), bottom (20,
                // 150) and leftBound 40 give y = 50 + 100 * -60 / -80 + 1 = 126.
                clippedBottomY = topY + (bottomY - topY) * (leftBound - topX) / (bottomX - topX) + 1;
                bottomX = leftBound;
            }
            cornerX = bottomX;
            cornerY = topY;
            farX = topX;
        } else {
            if (topX < leftBound) {
                topX = leftBound;
            }
            cornerX = topX;
            cornerY = bottomY;
            farX = bottomX;
        }
        int max = Math.max(edgeA, edgeB);
        if (max > leftBound) {
            if (max > farX) {
                screenGraphics.setColor(outerColor);
                // Outer colour goes first, so the inner triangle and rectangle paint over the part
                // up to the edge.
                screenGraphics.fillRect(cornerX, topY, max - cornerX, bottomY - topY);
            }
            screenGraphics.setColor(innerColor);
            if (farX > leftBound) {
                screenGraphics.fillTriangle(bottomX, clippedBottomY, topX, topY, cornerX, cornerY);
            }
            if (cornerX > leftBound) {
                screenGraphics.fillRect(leftBound, topY, cornerX - leftBound, bottomY - topY);
            }
        }
    }

    /**
     * Mirror image of fillRightEdge: innerColor runs from the edge to rightBound, and outerColor
     * runs from min(edgeA, edgeB), clamped to leftBound, up to the edge.
     */
    private static void fillLeftEdge(int bottomX, int topX, int edgeA, int edgeB, int bottomY, int topY, int leftBound,
            int rightBound, int outerColor, int innerColor) {
        int clippedBottomY = bottomY;
        int cornerX;
        int nearX;
        int cornerY;
        if (topX < bottomX) {
            if (bottomX > rightBound) {
                clippedBottomY = topY + (bottomY - topY) * (rightBound - topX) / (bottomX - topX) + 1;
                bottomX = rightBound;
            }
            cornerX = bottomX;
            nearX = topX;
            cornerY = topY;
        } else {
            if (topX > rightBound) {
                topX = rightBound;
            }
            cornerX = topX;
            nearX = bottomX;
            cornerY = bottomY;
        }
        int min = Math.min(edgeA, edgeB);
        if (min < rightBound) {
            if (min < nearX) {
                screenGraphics.setColor(outerColor);
                if (min < leftBound) {
                    min = leftBound;
                }
                screenGraphics.fillRect(min, topY, cornerX - min, bottomY - topY);
            }
            screenGraphics.setColor(innerColor);
            if (nearX < rightBound) {
                screenGraphics.fillTriangle(bottomX, clippedBottomY, topX, topY, cornerX, cornerY);
            }
            if (cornerX < rightBound) {
                screenGraphics.fillRect(cornerX, topY, rightBound - cornerX, bottomY - topY);
            }
        }
    }

    /**
     * Drawing goes back to front: sky, far layer, ground and backdrop images, then track with
     * vehicles, HUD, and effects on top.
     */
    private static void drawScene() throws Exception {
        drawSkyLayer();
        resetClip();
        drawFarLayer();
        resetClip();
        // The bottom image is cut at viewBottomY. bottomEnd then bounds the middle fill and trims
        // bgImage.
        int height = bottomImage.getHeight();
        int bottomEnd = bottomImageY + height;
        if (bottomEnd > viewBottomY) {
            height = viewBottomY - bottomImageY;
            bottomEnd = viewBottomY;
        }
        drawGroundLayer(true);
        if (bandWidthBuf[10] > 0) {
            resetClip();
            // fill the strip uncovered by the vertical camera shake
            if (cameraShakeY > 0) {
                screenGraphics.setColor(upperFillColor);
                // A positive shake uncovers a strip above y 54 and a negative one a strip below
                // 289. Both are painted before the band clip is set.
                screenGraphics.fillRect(0 - cameraX2, 54 - cameraShakeY, 240, cameraShakeY);
            } else if (cameraShakeY < 0) {
                screenGraphics.setColor(groundFillColor);
                screenGraphics.fillRect(0 - cameraX2, 289, 240, -cameraShakeY);
            }
            screenGraphics.clipRect(bandLeftBuf[10], 54, bandWidthBuf[10], 235);
            int bgHeight = bgImage.getHeight();
            int bgEnd = bgImageY + bgHeight;
            if (bgEnd > viewBottomY) {
                bgHeight = viewBottomY - bgImageY;
                bgEnd = viewBottomY;
            }
            if (bgImageY > 54) {
                screenGraphics.setColor(upperFillColor);
                screenGraphics.fillRect(0 - cameraX2, 54, 240, Math.min(bgImageY, viewBottomY) - 54);
            }
            // The gap between the images gets middleFillColor. If bgImage reaches past bottomEnd,
            // it is cut there instead.
            if (bgEnd < bottomEnd) {
                screenGraphics.setColor(middleFillColor);
                fillClippedRect(0 - cameraX2, bgEnd, 240, bottomEnd - bgEnd);
            } else {
                bgHeight = bottomEnd - bgImageY;
            }
            // both images wrap horizontally around their scroll offset
            if (bgHeight > 0) {
                // The image must be 240 wide, with offset between 0 and 240. With offset 40,
                // columns 0 to 199 go to x 40 and columns 200 to 239 to x 0.
                screenGraphics.drawRegion(bgImage, 0, 0, 240 - bgImageOffset, bgHeight, 0, bgImageOffset - cameraX2, bgImageY, 0);
                screenGraphics.drawRegion(bgImage, 240 - bgImageOffset, 0, bgImageOffset, bgHeight, 0, -cameraX2, bgImageY, 0);
            }
            if (height > 0) {
                screenGraphics.drawRegion(bottomImage, 0, 0, 240 - bottomImageOffset, height, 0, bottomImageOffset - cameraX2, bottomImageY, 0);
                screenGraphics.drawRegion(bottomImage, 240 - bottomImageOffset, 0, bottomImageOffset, height, 0, -cameraX2, bottomImageY, 0);
            }
            if (bottomEnd < viewBottomY) {
                screenGraphics.setColor(lowerFillColor);
                screenGraphics.fillRect(0 - cameraX2, bottomEnd, 240, viewBottomY - bottomEnd);
            }
        }
        if (!compactLayout) {
            for (int _i = 0; _i < actorArray.length; _i++) {
                registerVehicle(actorArray[_i]);
            }
        }
        // In modes 2 and 3 only the player and, outside compactLayout, actorArray are registered.
        if (gameMode != 2 && gameMode != 3) {
            registerVehicle(bossActor);
        }
        if (gameMode != 2 && gameMode != 3) {
            registerVehicle(bullet);
        }
        if (gameMode != 2 && gameMode != 3) {
            registerVehicle(enemy);
        }
        if (gameMode != 2 && gameMode != 3) {
            registerVehicle(boostVehicle);
        }
        // The player is registered last. An equal-depth vehicle is placed after earlier ones, so
        // the player draws over them.
        registerVehicle(player);
        drawTrack();
        drawHud(screenGraphics, true);
        if (!compactLayout && player.stage > 1) {
            resetClip();
            setClipArea(1, 55, 238, 233);
            for (int _i = 0; _i < 5; _i++) {
                int angle = particles[_i][0];
                // Angles use 2048 steps per turn. Subtracting from 512, a quarter turn, turns the
                // sine lookup into a cosine.
                int cos = FixedMath.sinTable[(512 - angle) & 0x7ff] << 4;
                int sin = FixedMath.sinTable[angle & 0x7ff] << 4;
                // Each ray runs from radius 20 around (120, 170 + rayOffsetY) out to this length,
                // with the outer end shifted by horizonShift.
                int length = (60 - rayOffsetY + particles[_i][1]) / 10;
                screenGraphics.setColor(angle >= 624 && angle <= 1416 ? rayColorNear : rayColorFar);
                screenGraphics.drawLine(120 + ((cos * 20) >> 12), 170 + rayOffsetY + ((sin * 20) >> 12),
                        120 + horizonShift + ((cos * length) >> 12), 170 + rayOffsetY + ((sin * length) >> 12));
            }
            if (player.stage > 2) {
                // Picks one of eight point sets, advancing every two animFrame ticks.
                int[] points = joystickMap[(animFrame >> 1) & 7];
                for (int _j = 0; _j < points.length; _j++) {
                    // joystickOffsets holds three ints per point: x, y and an inset from 289.
                    int base = points[_j] * 3;
                    int startX = joystickOffsets[base] + player.screenX - player.lean * 15;
                    int startY = joystickOffsets[base + 1] + player.screenY;
                    int endY = 289 - joystickOffsets[base + 2];
                    // extend the line away from the vanishing point at (120, 125)
                    int endX = startY == 125 ? startX
                            : 120 - (((((120 - startX) << 12) / (125 - startY)) * (125 - endY)) >> 12);
                    // Start (100, 200) with endY 289 gives (20 << 12) / -75 = -1092, times -164
                    // and >> 12 gives 43, so endX is 77.
                    screenGraphics.setColor(14600869);
                    screenGraphics.drawLine(startX, startY, endX, endY);
                }
            }
        }
    }

    /**
     * Adds a visible vehicle to the list of the layer it falls on. Vehicles past layer 9, on layer
     * 9 at depth crashCount or more, or failing projectOnto are left out.
     */
    private static void registerVehicle(Vehicle localVehicle) {
        if (!localVehicle.visible) {
            return;
        }
        // Wraps at mapHeight: with mapHeight 200, counterA[0] 198 and x 3, the layer is 5. Only
        // one wrap is applied, so both values are taken to lie within 0 to mapHeight - 1.
        int trackN = localVehicle.x - counterA[0];
        if (trackN < 0) {
            trackN += mapHeight;
        }
        if (trackN >= 9 && (trackN != 9 || localVehicle.depth >= crashCount)) {
            return;
        }
        if (!localVehicle.projectOnto(trackN)) {
            return;
        }
        int h = actorFlagsA[trackN];
        Vehicle[] lvehicles = actorGrid[trackN];
        // When the layer list is full, the vehicle is silently left out of draw().
        if (h < lvehicles.length) {
            // keep the layer's list sorted from far to near
            int _j = 0;
            // Sorted by depth, largest first. A new vehicle goes after all vehicles of equal
            // depth.
            while (_j < h && lvehicles[_j].depth >= localVehicle.depth) {
                _j++;
            }
            for (int _k = h; _k > _j; _k--) {
                lvehicles[_k] = lvehicles[_k - 1];
            }
            lvehicles[_j] = localVehicle;
            actorFlagsA[trackN]++;
        }
        // Kinds 0 and 4 also go to actorGridB for drawBase, whether or not the main list had room.
        // No bounds check is made, so each actorGridB row must hold every such vehicle that can
        // land on that layer.
        if (localVehicle.kind == 0 || localVehicle.kind == 4) {
            actorGridB[trackN][actorFlagsB[trackN]] = localVehicle;
            actorFlagsB[trackN]++;
        }
    }
}
