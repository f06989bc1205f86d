import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] palette;
    private static int state;
    private static int previousState;
    private static byte[] resourceData;
    private static byte[] imageData;
    private static byte[] fontData;
    private static int stateTimer;
    private static int frameCount;
    private static int screenWidth;
    private static int screenHeight;
    private static int keyCode;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static int menuIndex;
    private static int menuCount;
    private static int scrollPos;
    private static int scrollMax;
    private static byte[] upgradeLevels;
    private static String[] texts;
    private static Graphics graphics;
    private static ByteArrayOutputStream byteOut;
    private static DataOutputStream dataOut;
    private static ByteArrayInputStream byteIn;
    private static DataInputStream dataIn;
    private static boolean cameraEnabled;
    public static boolean running;
    private static int loadStep;
    private static boolean levelLoading;
    private static boolean needsRepaint;
    private static boolean mapLoaded;
    private static int[] mapTypes;
    private static int currentMap;
    private static int selectedX;
    private static int selectedY;
    private static int cursorX;
    private static int cursorY;
    private static int cursorTimer;
    private static int touchX;
    private static int touchY;
    private static int dragX;
    private static int dragY;
    private static String[] menuItems;
    private static int textScroll;
    private static int textLines;
    private static String statusText;
    private static byte[] scratchBytes;
    private static int[] tempPoint;
    private static int elapsedMillis;
    private static int[] cameraPos;
    private static int[] cameraFixed;
    private static int[] cameraView;
    private static int[] viewOrigin;
    private static int[] cameraSpeed;
    private static int[] targetFixed;
    private static int[] targetPos;
    private static int[] rectA;
    private static int[] rectB;
    private static int offsetX;
    private static int offsetY;
    private static boolean offsetDirty;
    private static int[] markers;
    private static int[] slots;
    private static int[] slotExtras;
    private static int[] levelStats;
    private static int[] unitStats;
    private static short[] paths;
    private static short[] sineTable;
    private static boolean powerActive;
    private static int powerReduction;
    private static boolean[] unlocked;

    private static void resetOffsets() {
        offsetX = 0;
        offsetY = 0;
        offsetDirty = true;
    }

    private static void spawnEffect(boolean show) {
        removeEntities(83);
        addEntity(3, 83, -1, 500);
        startTimer(100);
    }

    private static void snapToTarget() {
        targetFixed[0] = targetPos[0] << 14;
        targetFixed[1] = targetPos[1] << 14;
    }

    /**
     * True unless both fixed values equal the target shifted into 14-bit fixed point exactly.
     */
    private static boolean isAwayFromTarget() {
        if (targetFixed[0] == targetPos[0] << 14
                && targetFixed[1] == targetPos[1] << 14)
            return false;
        else
            return true;
    }

    /**
     * Target then position are set and both fixed copies made equal, so isAwayFromTarget is false
     * and the camera does not glide from an old position. Does nothing with the camera disabled.
     */
    private static void resetCamera() {
        if (!cameraEnabled)
            return;

        updateCameraTarget();
        snapToTarget();
        updateCameraPosition();
        cameraFixed[0] = cameraPos[0] << 14;
        cameraFixed[1] = cameraPos[1] << 14;
        cameraView[0] = cameraPos[0];
        cameraView[1] = cameraPos[1] - viewOrigin[1];
    }

    /**
     * rect and anchor hold x, y, width, height, handled per axis. With no anchor, rect is resized
     * to maxSize about its centre. Otherwise rect grows to cover the anchor plus margin on both
     * sides. If that exceeds maxSize, it is cut to maxSize about its centre and shifted to keep
     * the near edge of that span. An axis already at maxSize is left alone.
     */
    private static void fitRange(int[] rect, int[] anchor, int[] maxSize, int margin) {
        for (int i = 0; i < 2; i++) {
            if (anchor == null) {
                rect[i] += (rect[i + 2] - maxSize[i]) >> 1;
                rect[i + 2] = maxSize[i];
            } else {
                // An empty axis starts from the anchor's centre.
                if (rect[i + 2] == 0)
                    rect[i] = anchor[i] + (anchor[i + 2] >> 1);
                else if (rect[i + 2] >= maxSize[i])
                    continue;
                int j = min(rect[i], anchor[i] - margin);
                int k = max(rect[i] + rect[i + 2], anchor[i] + anchor[i + 2] + margin);
                if (k - j > maxSize[i]) {
                    rect[i] += (rect[i + 2] - maxSize[i]) >> 1;
                    rect[i + 2] = maxSize[i];
                    if (j > rect[i])
                        rect[i] = j;
                    else if (k < rect[i] + rect[i + 2])
                        rect[i] = k - rect[i + 2];
                } else {
                    rect[i] = j;
                    rect[i + 2] = k - j;
                }
            }
        }
    }

    /**
     * x stays 1 pixel inside both side edges. y may sit up to 2 pixels above viewOrigin[1] or past
     * the bottom. Returns true only when neither axis had to be moved.
     */
    private static boolean clampToScreen(int[] rect, int mode) {
        int useW = rect[2];
        int useH = rect[3];
        boolean insideX = false;
        boolean insideY = false;
        if (rect[0] < 1)
            rect[0] = 1;
        else if (rect[0] > screenWidth - useW - 1)
            rect[0] = screenWidth - useW - 1;
        else
            insideX = true;
        if (rect[1] < viewOrigin[1] - 2)
            rect[1] = viewOrigin[1] - 2;
        else if (rect[1] > screenHeight - useH + 2)
            rect[1] = screenHeight - useH + 2;
        else
            insideY = true;
        // keep the bottom right corner free
        int reservedHeight = fontHeight(3);
        int reservedWidth = screenWidth / 3;
        // A rectangle reaching into the bottom right area, a third of the width wide and one
        // font-3 line high, is moved above it and flush with the right edge.
        if (rect[1] + rect[3] >= screenHeight - reservedHeight && rect[0] + rect[2] >= screenWidth - reservedWidth) {
            rect[1] = screenHeight - reservedHeight - rect[3];
            rect[0] = screenWidth - rect[2];
            insideY = false;
            insideX = false;
        }
        return insideX & insideY;
    }

    // Draws alternating skip/draw runs; a run length of 255 is followed by a 16-bit length.
    private static void drawSpans(byte[] data, int start, int end, int x, int y, int width, boolean isFlip) {
        boolean opaq = true;
        int column = 0;
        for (int i = start; i < end;) {
            int runLength = data[i] & 255;
            i++;
            if (runLength == 255) {
                runLength = ((data[i] & 255) << 8) | (data[i + 1] & 255);
                i += 2;
            }
            if (!opaq)
                if (isFlip)
                    drawHLine(x + width - column - runLength, y, x + width - column);
                else
                    drawHLine(x + column, y, (x + column + runLength));
            column += runLength;
            opaq = !opaq;
            while (column >= width) {
                column -= width;
                y++;
            }
        }
    }

    private static String formatScore(int score) {
        String scoreString = "" + score;
        return texts[41] + groupEvery3(scoreString, texts[42]);
    }

    /**
     * 3725 seconds give 1, 2 and 5; each value under 10 gets a "0" padding entry before it, in the
     * order the text expects.
     */
    private static String formatTime(int timeInSeconds, boolean longFormat) {
        int hours = timeInSeconds / 3600;
        int minutes = (timeInSeconds % 3600) / 60;
        int seconds = timeInSeconds % 60;
        String hourPadding = "";
        if (hours < 10)
            hourPadding = "0";
        String minutePadding = "";
        if (minutes < 10)
            minutePadding = "0";
        String secondPadding = "";
        if (seconds < 10)
            secondPadding = "0";
        String[] placeholderValues = {hourPadding, "" + hours, minutePadding,
                "" + minutes, secondPadding, "" + seconds};
        return replacePlaceholders(longFormat ? texts[77] : texts[76],
                placeholderValues);
    }

    private static void drawBadge(int type, int targetX, int targetY, int srcX,
                                  int srcY, int width, int height) {
        drawImageRegion(1457, targetX, targetY, 20, width, height,
                srcX, srcY);
    }

    private static void drawBackground() {
        int w = screenWidth;
        int h = screenHeight;
        int divider = screenHeight >> 3;
        int topColor = 15648761;
        int bottomColor = 8404891;
        fillGradientRect(0, 0, w, h, bottomColor, topColor, divider);
    }

    private static void drawOverlay() {
        drawBackground();
        // Map type counts as 0 until a map is loaded or while currentMap is negative.
        if (((mapLoaded && currentMap >= 0) ? mapTypes[currentMap] : 0) == 0
                && levelLoading)
            return;

        if (((mapLoaded && currentMap >= 0) ? mapTypes[currentMap] : 0) == 0)
            return;

        if (((mapLoaded && currentMap >= 0) ? mapTypes[currentMap] : 0) == 16
                || ((mapLoaded && currentMap >= 0) ? mapTypes[currentMap] : 0) == 15
                || ((mapLoaded && currentMap >= 0) ? mapTypes[currentMap] : 0) == 17
                || ((mapLoaded && currentMap >= 0) ? mapTypes[currentMap] : 0) == 5) {
            for (int i = 0; i < screenWidth; i += 323) {
                drawImage(730, i, screenHeight - 48, 36, 0);
            }
            for (int i = 0; i < screenWidth; i += 323) {
                drawImage(731, i, screenHeight, 36, 0);
            }
        }
    }

    /**
     * Only the low 12 bits of ab pick the image; the rectangle is centred on x, y. A 40 by 20
     * image at 100, 50 gives 80, 40, 40, 20.
     */
    private static void layoutRect(int[] rect, int ab, int x, int y) {
        int w = imageWidth((ab & 4095));
        int h = imageHeight((ab & 4095));
        rect[0] = x - (w / 2);
        rect[1] = y - (h / 2);
        rect[2] = w;
        rect[3] = h;
    }

    private static void drawIcon2(int image, int x, int y, int flags) {
        int entityProgress;
        int phase;

        // Bit 16 shakes the icon; flags >> 5 selects the entity. Only the first 500 of each 1500
        // progress steps shake, one full sine turn, up to about 17 pixels. The shake points inward
        // from the left edge and never reverses.
        if ((flags & 16) != 0
                && (entityProgress = getEntityProgress(84, flags >> 5)) >= 0
                && (phase = ((entityProgress * 6) & 16383) * 1500 >> 14) < 500) {
            int shake = ((23 * sineTable[((phase * 16384 / 500) >> 5) & 511] >> 14) * 75) / 100;
            if (x < 23)
                x += max(0, shake);
            else
                x -= max(0, shake);
        }

        drawImage(image, x, y - 2, 3, 0);

        if ((flags & 1) != 0) {
            if (image >= 1325 && image <= 1333) {
                drawImage(image + 1, x + 2, y + 9, 3, 0);
            } else if (image >= 1335 && image <= 1345) {
                drawImage(1346, x + 2, y + 9, 3, 0);
            }
        } else {
            // Bit 8 draws only the overlay picked by bits 5 to 9 and skips the bit 2 badge.
            if ((flags & 8) != 0) {
                int overlay;
                if ((overlay = 1391 + ((flags >> 5) & 31)) >= 0)
                    drawImage(overlay, x, y - 2, 3, 0);
                return;
            }
            if ((flags & 2) != 0) {
                if ((flags & 4) != 0)
                    drawImage(1388, x, y - 2, 3, 0);
                else
                    drawImage(1386, x, y - 2, 3, 0);
            }
        }
    }

    // Each marker takes three ints: image, packed position and flags.
    private static int addMarker(int image, int x, int y, int flags) {
        int i = 0;
        for (int n = 0; n < 30; n++) {
            if (markers[i] == -1) {
                layoutRect(rectA, image, x, y);
                // Bit 1 is set only when the marker needed no clamping; drawIcon2 draws the extra
                // image only for such markers.
                if (clampToScreen(rectA, 1))
                    flags |= 1;
                int centerX = rectA[0] + rectA[2] / 2;
                int centerY = rectA[1] + rectA[3] / 2;
                markers[i] = image;
                // The centre is taken after clamping, so layoutMarkers rebuilds the clamped
                // rectangle from it.
                markers[i + 1] = packFixed(centerX, centerY);
                markers[i + 2] = flags;
                return i;
            }
            i += 3;
        }
        return -1;
    }

    private static void layoutMarkers() {
        int i = 0;
        int n = 0;
        int m = 0;
        for (int k = 0; k < 30; k++) {
            if (markers[k * 3] != -1) {
                n |= (1 << k);
                m = k;
            }
        }

        // n marks used marker slots and i marks handled ones; 30 slots fit in an int's bits. Each
        // pass seeds a group from the first unhandled marker, and the loop ends once every used
        // marker is handled.
        while (i != n) {
            for (int k = 0; k <= m; k++) {
                int o = k * 3;
                if ((n & (1 << k)) == 0)
                    continue;
                if ((i & (1 << k)) != 0)
                    continue;

                int numInGroup = 1;
                int groupMask = 1 << k;
                i |= (1 << k);

                // Positions are read back with x in the high 16 bits and y as the sign-extended
                // low 16 bits.
                layoutRect(rectA, markers[o], markers[o + 1] >> 16, (short) markers[o + 1]);

                int j;
                boolean mergedAny;
                // The merged rectangle grows, so later markers skipped on an earlier pass may now
                // overlap it; repeat until a pass merges nothing. Markers before k are already
                // handled and never join this group.
                do {
                    mergedAny = false;
                    for (j = k + 1; j <= m; j++) {
                        if ((n & (1 << j)) == 0)
                            continue;
                        if ((i & (1 << j)) != 0)
                            continue;

                        int p = j * 3;
                        layoutRect(rectB, markers[p], markers[p + 1] >> 16, (short) markers[p + 1]);

                        // A group seeded by image 1343 never takes in other markers.
                        if (markers[o] == 1343)
                            continue;

                        boolean intersect;

                        int aLeft = rectA[0];
                        int bLeft = rectB[0];
                        int aRight = rectA[0] + rectA[2] - 1;
                        int bRight = rectB[0] + rectB[2] - 1;
                        int aTop = rectA[1];
                        int bTop = rectB[1];
                        int aBottom = rectA[1] + rectA[3] - 1;
                        int bBottom = rectB[1] + rectB[3] - 1;

                        if (aBottom >= bTop && aTop <= bBottom && aRight >= bLeft && aLeft <= bRight) {
                            rectA[0] = min(aLeft, bLeft);
                            rectA[1] = min(aTop, bTop);
                            rectA[2] = max(aRight, bRight) - rectA[0] + 1;
                            rectA[3] = max(aBottom, bBottom) - rectA[1] + 1;
                            intersect = true;
                        } else {
                            intersect = false;
                        }

                        if (intersect) {
                            groupMask |= (1 << j);
                            i |= (1 << j);
                            numInGroup++;
                            mergedAny = true;
                        }
                    }

                    if (mergedAny) {
                        int iconSize = 23;
                        // The group box is at least 23 wide and 21 tall plus 10 per extra member,
                        // with integer halving: three markers give 21 + 2*21/2 = 42.
                        int fullGroupMinSize = 21 + ((numInGroup - 1) * 21 / 2);
                        if (iconSize > rectA[2] || fullGroupMinSize > rectA[3]) {
                            rectA[0] -= (iconSize - rectA[2]) / 2;
                            rectA[1] -= (fullGroupMinSize - rectA[3]) / 2;
                            rectA[2] = iconSize;
                            rectA[3] = fullGroupMinSize;
                            clampToScreen(rectA, 1);
                        }
                    }
                } while (mergedAny);

                if (numInGroup == 1) {
                    int idNoFlags = k * 3;
                    drawIcon2(markers[idNoFlags], markers[idNoFlags + 1] >> 16,
                            (short) markers[idNoFlags + 1], markers[idNoFlags + 2]);
                } else {
                    // Grouped icons are stacked down from the box at 10 pixel steps, so the first
                    // is drawn 20 below its top.
                    int anchorX = rectA[0] + 11;
                    int anchorY = rectA[1] + 10;

                    for (int p2 = k; p2 <= m; p2++) {
                        if ((groupMask & (1 << p2)) == 0)
                            continue;
                        anchorY += 10;
                        int idFlags = p2 * 3;
                        drawIcon2(markers[idFlags], anchorX, anchorY, markers[idFlags + 2]);
                    }
                }
            }
        }
    }

    private static int scaleByLevel(int level, int mode) {
        int phase = 0;
        int scale = 100;
        int maxDelta;
        // level is 14-bit fixed point. Below half, the scale climbs linearly, so 4096 gives 50
        // percent. From half up it is 100 percent plus a sine wobble of at most 20 that fades to 0
        // over one full turn by 16384. Mode 0 uses sine; other modes use the entry a quarter turn
        // (128 of 512) later.
        if (level >= 8192) {
            int t = (50 * ((level - 8192) * 100 / 50)) >> 14;
            phase = t * 32768 / 50 / 2;
            maxDelta = 20 * (50 - t) / 50;
        } else {
            scale = (100 * (level * 100 / 50)) >> 14;
            maxDelta = 0;
        }
        int result = scale;
        if (maxDelta > 0)
            result = 100 + ((maxDelta * ((mode == 0) ? sineTable[(phase >> 5) & 511]
                    : sineTable[((phase >> 5) + 128) & 511])) >> 14);
        // Percent back to 14-bit fixed point: 50 gives 8192.
        return result * 16384 / 100;
    }

    private static void drawGrid() {
        int h = screenHeight;
        int w = screenWidth;
        // Going up to w and h inclusive covers a partial tile at the right and bottom.
        for (int x = 0; x <= w; x += 32)
            for (int y = 0; y <= h; y += 32)
                drawImage(27, x, y, 20, 0);
    }

    private static void drawIconByType(int x, int y, int width,
                                       int height, int iconType) {
        if (iconType == 1)
            drawPanel(2, x, y, width, height, true, 16251903);
        else if (iconType == 2)
            drawPanel(3, x, y, width, height, false, 0);
        else if (iconType == 6)
            drawPanel(1457, x, y, width, height, true, 16251903);
        else if (iconType == 7)
            drawPanel(890, x, y, width, height, false, 0);
    }

    private static void drawPanel(int image, int x3, int y3, int width, int height,
                                  boolean filled, int fillColor) {
        int cols = imageWidth(image);
        int rows = imageHeight(image);
        // Nine-slice: corners take a third of the image, with the right and bottom edges taking
        // the rounding remainder, so 50 gives 16 and 18. A box too small for two edges grows to
        // them and shifts by half the shortfall to stay centred.
        int pListL = cols / 3;
        int pListR = cols - pListL * 2;
        int pListU = rows / 3;
        int pListD = rows - pListU * 2;
        int listLeft = pListL + pListR;
        int listRight = pListU + pListD;
        int posX = width - listLeft;
        int posY = height - listRight;
        if (posX < 0) {
            x3 += (posX >> 1);
            posX = 0;
            width = listLeft;
        }
        if (posY < 0) {
            y3 += (posY >> 1);
            posY = 0;
            height = listRight;
        }
        drawImageRegion(image, x3, y3, 20, pListL, pListU, 0, 0);
        drawImageRegion(image, (x3 + width) - pListR, y3, 20, pListR,
                pListU, cols - pListR, 0);
        drawImageRegion(image, x3, (y3 + height) - pListD, 20, pListL,
                pListD, 0, rows - pListD);
        drawImageRegion(image, (x3 + width) - pListR, (y3 + height)
                        - pListD, 20, pListR, pListD, cols - pListR,
                rows - pListD);
        drawTiled(image, x3 + pListL, y3, posX, pListU, pListL,
                pListU, pListL, 0);
        drawTiled(image, x3, y3 + pListU, pListL, posY, pListL,
                pListU, 0, pListU);
        drawTiled(image, (x3 + width) - pListR, y3 + pListU,
                pListR, posY, pListR, pListU, cols
                        - pListR, pListU);
        drawTiled(image, x3 + pListL, (y3 + height) - pListD,
                posX, pListD, pListL, pListD, pListL, rows
                        - pListD);
        if (!filled)
            drawTiled(image, x3 + pListL, y3 + pListU, posX,
                    posY, pListL, pListU, pListL, pListU);
        else {
            graphics.setColor(fillColor);
            graphics.fillRect(x3 + pListL, y3 + pListU, posX, posY);
        }
    }

    private static void drawTiled(int image, int x, int y, int width, int height,
                                  int tileWidth, int tileHeight, int srcX, int srcY) {
        // Edge tiles are cut to the space left; a size of zero or less draws nothing.
        for (int by = 0; by < height; by += tileHeight)
            for (int bx = 0; bx < width; bx += tileWidth)
                drawImageRegion(image, x + bx, y + by, 20,
                        min(tileWidth, width - bx), min(tileHeight,
                                height - by), srcX, srcY);
    }

    private static void drawHorizontalBar(int id, int x, int y, int length, int transform) {
        // The clip is restored afterwards so callers keep their own clip.
        int savedX = clipX;
        int savedY = clipY;
        int savedW = clipWidth;
        int savedH = clipHeight;
        setClip(x, y, 362, savedH);
        int step = imageWidth(889);
        for (int i = x; i < x + 362; i += step)
            drawImage(889, i, y, 20, transform);
        setClip(savedX, savedY, savedW, savedH);
    }

    private static void drawVerticalBar(int id, int x, int y, int length, int transform) {
        int savedX = clipX;
        int savedY = clipY;
        int savedW = clipWidth;
        int savedH = clipHeight;
        setClip(x, y, savedW, 271);
        int step = imageHeight(889);
        for (int i = y; i < y + 271; i += step)
            drawImage(889, x, i, 20, transform);
        setClip(savedX, savedY, savedW, savedH);
    }

    private static void drawLabelCentered(String text, int id, int y, int width) {
        int tw = stringWidth(id, text);
        int x = (screenWidth >> 1) - width / 2;
        int savedX = clipX;
        int savedY = clipY;
        int savedW = clipWidth;
        int savedH = clipHeight;
        setClip(x, y, width, fontHeight(id) << 1);
        // Text that fits starts at the left edge of the centred box.
        if (tw < width) {
            drawString(id, text, x, y, 20);
            setClip(savedX, savedY, savedW, savedH);
            return;
        }
        // text wider than the box scrolls with a repeated copy behind it
        int offset = 0;
        int ph;
        // Every 7 seconds the text waits 3 seconds, then slides left by its width plus a sixteenth
        // of the screen over 4 seconds. A second copy trails by that distance so the loop looks
        // seamless.
        if ((ph = elapsedMillis % 7000) >= 3000) {
            int t = ph - 3000;
            offset = tw + (screenWidth >> 4);
            x -= offset * (t % 4000) / 4000;
        }
        drawString(id, text, x, y, 20);
        int nextX;
        if (offset > 0 && (nextX = x + offset) < screenWidth)
            drawString(id, text, nextX, y, 20);
        setClip(savedX, savedY, savedW, savedH);
    }

    /**
     * Per used slot: its number, 35 ints, then up to 20 path triples of shorts. The list ends
     * early after a negative first short, which is written alone. A byte of -1 ends the data.
     */
    private static void saveLevels() {
        try {
            for (int i = 1; i <= 31; i++) {
                if (getSlot(i, 0) == 0)
                    continue;
                dataOut.writeByte(i);
                for (int j = 0; j < 35; j++)
                    dataOut.writeInt(getSlot(i, j));

                int s = (i - 1) * 3 * 20;
                for (int j = 0; j < 20; j++) {
                    short num = paths[s];
                    dataOut.writeShort(num);
                    if (num < 0)
                        break;
                    s++;
                    dataOut.writeShort(paths[s]);
                    s++;
                    dataOut.writeShort(paths[s]);
                    s++;
                }
            }
            dataOut.writeByte(-1);
        } catch (Exception e) {
        }
    }

    private static void loadLevels() {
        try {
            // Slots missing from the stream stay free with paths at -1.
            clearLevels();
            int index;
            while ((index = dataIn.readByte()) != -1) {
                for (int j = 0; j < 35; j++)
                    setSlot(index, j, dataIn.readInt());

                index = (index - 1) * 3 * 20;
                for (int i = 0; i < 20; i++) {
                    short num = dataIn.readShort();
                    paths[index] = num;
                    if (num < 0)
                        break;
                    index++;
                    paths[index] = dataIn.readShort();
                    index++;
                    paths[index] = dataIn.readShort();
                    index++;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * slotExtras is cleared over slots.length, so it must be at least that long.
     */
    private static void clearLevels() {
        for (int i = 0; i < slots.length; i++) {
            slots[i] = 0;
            slotExtras[i] = 0;
        }

        int len = paths.length;
        for (int i = 0; i < len; i++)
            paths[i] = -1;
    }

    private static int getLevelStat(int type, int stat) {
        // 16 stats per type, starting at type 5.
        return levelStats[((type - 5) << 4) + stat];
    }

    private static int getUnitStat(int type, int propertyType) {
        int ret = 0;

        // Type 1 gains 18 per upgrade level on even properties 0 to 6, so level 2 adds 36.
        if ((propertyType == 0
                || propertyType == 2
                || propertyType == 4
                || propertyType == 6)
                && type == 1)
            ret = (isAltLayout() ? upgradeLevels[160] : upgradeLevels[14]) * 18;

        return unitStats[(type - 1) * 13 + propertyType] + ret;
    }

    /**
     * Slots are 1-based with 35 ints each; property 0 holds the type, and 0 means free.
     */
    private static int getSlot(int slot, int property) {
        return slots[(slot - 1) * 35 + property];
    }

    private static void setSlot(int slot, int property, int value) {
        slots[(slot - 1) * 35 + property] = value;
    }

    /**
     * Returns the slot number 1 to 31, or -1 when none is free. All 35 properties are zeroed
     * before defaults are set.
     */
    private static int allocSlot(int type) { // Allocate an item from a pool.
        for (int i = 1; i <= 31; i++) {
            if (getSlot(i, 0) == 0) {
                // Slot is free.
                for (int j = 0; j < 35; j++)
                    slots[(i - 1) * 35 + j] = 0;
                setSlot(i, 0, type);

                int c = 100;
                if (type >= 5) {
                    setSlot(i, 17, 5);
                    setSlot(i, 19, 5);
                    setSlot(i, 18, 5);
                    setSlot(i, 16, -1);
                    setSlot(i, 15, -1);

                    c = getLevelStat(type, 3);
                    int delay = getLevelStat(type, 1);
                    // The power lowers the delay but never below 10.
                    if (powerActive)
                        delay = max(10, delay - powerReduction);
                    // Upgrade level 5 with delay 30 gives 950 * 30 = 28500.
                    setSlot(i, 12, (1000 - upgradeLevels[5] * 10) * delay);
                } else if (type == 1) {
                    // Upgrade levels 1 to 3 raise the type 1 value to 120, 140 or 160.
                    if ((isAltLayout() ? upgradeLevels[160] : upgradeLevels[14]) == 1)
                        c = 120;
                    else if ((isAltLayout() ? upgradeLevels[160] : upgradeLevels[14]) == 2) {
                        c = 140;
                    } else if ((isAltLayout() ? upgradeLevels[160] : upgradeLevels[14]) == 3) {
                        c = 160;
                    }
                }

                setSlot(i, 8, c);
                return i;
            }
        }
        return -1;
    }

    private static void setSlotPosition(int slot, int x, int y) {
        // Cell coordinates become 14-bit fixed point at the cell centre: x 3 gives 3 * 16384 +
        // 8192 = 57344. Properties 2 and 3 start equal to it; property 10 keeps the raw y.
        setSlot(slot, 4, (x << 14) + 8192);
        setSlot(slot, 5, (y << 14) + 8192);
        setSlot(slot, 2, getSlot(slot, 4));
        setSlot(slot, 3, getSlot(slot, 5));
        setSlot(slot, 10, y);
    }

    /**
     * Values are stored as given, without the fixed-point shift used by setSlotPosition.
     */
    private static void setSlotTarget(int slot, int x, int y) {
        setSlot(slot, 4, x);
        setSlot(slot, 5, y);
    }
}
