import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable {

    private static int[] cellData;
    private static int focusId;
    private static int frameCounter;
    private static int imageMode;
    private static boolean paused2;
    private static byte[] dataBuffer;
    private static byte[] bufferA;
    private static byte[] bufferB;
    private static byte[] tileData;
    private static byte[] mapData;
    private static short[][] palettes;
    private static boolean palettesLoaded;
    private static byte[] bufferE;
    private static byte[] levelData;
    private static int selectedId;
    private static boolean flipped;
    private static int imageWidth;
    private static int imageHeight;
    private static byte[] levelData2;
    private static int dataOffset;
    private static Image[] frames;
    private static int[] frameTransforms;
    private static int backupLength;
    private static int soundEndTime;
    private static int soundPriority;
    private static byte[] soundGroupStates;
    private static Player musicPlayer;
    private static int volume;
    private static Object[] cache;
    private static boolean soundInitialized;
    private static int screenWidth;
    private static int screenHeight;
    private static int canvasWidth;
    private static Font fontSmall;
    private static Font fontMedium;
    private static Font fontLarge;
    private static Font smallFont;
    private static int cursorX4;
    private static int cachedFontStyle;
    private static int cachedFontFrame;
    private static Graphics currentGraphics;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static int frameCount;
    private static int currentTime;
    private static int gameTime;
    private static int frameDelta;
    private static boolean cursorVisible;
    private static int lastBlinkTime;
    private static boolean inBattle;
    private static int rawTime;
    private static int previousTime;
    private static int sampleCount;
    private static int averageInterval;
    private static int timeBase;
    private static int[] timeSamples;
    private static byte[] options;
    private static byte[] byteTable;
    private static short[] shortTable;
    private static int[] intTable;
    private static boolean hasPendingLoad;
    private static boolean isPaused;
    private static boolean wasShown;
    private static boolean layoutEnabled;
    private static long lastTickTime;
    private static DataInputStream input;
    private static String[] labels;
    private static Graphics graphics;
    private static boolean inMenu;
    private static boolean inGame;
    public static boolean hidden;
    private static boolean needsRedraw;
    private static boolean inHelp;
    private static GameScreen instance;
    private static boolean menuActive;
    private static boolean dialogPending;
    private static int currentItem;
    private static int animFrame;
    private static int coinCount;
    private static int keyModifiers;
    private static int cursorRow;
    private static boolean editMode;
    private static int lastRepaintTime;
    private static short[] angleTable;
    private int auxValue;
    private int auxCount;
    private static int hideCount;

    // Returns the image slot of a frame; with a transform code, the slot of that transformed copy.
    private static int findFrameIndex(int i1, int i2) {
        int index = shortTable[i1 + 1121];
        if (i2 != 0) {
            int code;
            // Transformed copies follow the base image. frameTransforms[k] holds the code of the
            // copy in slot k + 1, and 15 ends the list.
            while ((code = frameTransforms[index]) != 15) {
                index++;
                if (code == i2) {
                    return index;
                }
            }
        }
        return index;
    }

    private static int getFrameHeight(int i1) {
        int frameIndex = findFrameIndex(i1, 0);

        return frames[frameIndex].getHeight();
    }

    private static int getFrameWidth(int i1) {
        int frameIndex = findFrameIndex(i1, 0);

        return frames[frameIndex].getWidth();
    }

    private static void loadFrames(int i1) {
        int first = shortTable[i1 + 1092];
        // Palettes load once. After a failure the flag stays false and the next call tries again.
        if (!palettesLoaded) {
            try {
                openStream("p", 0L);
                int count1;
                palettes = new short[count1 = input.readUnsignedByte()][];

                for (int i3 = 0; i3 < count1; i3++) {
                    int len = input.readUnsignedByte();
                    palettes[i3] = new short[len];

                    // Entry 0 of each palette is not read from the stream and stays 0.
                    for (int i4 = 1; i4 < len; i4++) {
                        palettes[i3][i4] = input.readShort();
                    }
                }

                palettesLoaded = true;
            } catch (Exception e) {}
        }

        // A filled first slot means the group is already in memory; clearFrames empties it so that
        // the group is read again.
        if (frames[first] != null) {
            return;
        }

        try {
            openStream(new StringBuffer().append("g").append(i1).toString(), 0L);

            // readFrameGroup returns the next free slot, so each pass steps over the base image
            // and all its copies.
            for (; first < shortTable[1092 + (i1 + 1)]; first = readFrameGroup(first)) {
                throttleTick(2, first);
            }

            closeStream();
        } catch (Exception e) {}
    }

    private static void clearFrames(int i1) {
        // Same slot range that loadFrames fills; emptying the first slot makes loadFrames read the
        // group again.
        for (int i2 = shortTable[i1 + 1092]; i2 < shortTable[1092 + (i1 + 1)]; i2++) {
            frames[i2] = null;
        }
    }

    // Reads one image and its transformed copies; returns the next free slot.
    private static int readFrameGroup(int i1) {
        try {
            imageWidth = input.readUnsignedShort();
            imageHeight = input.readUnsignedShort();
            // Code 255 makes each row four bytes per pixel: width 10 and height 8 give 320 bytes
            // instead of 80.
            int size = ((selectedId = input.readUnsignedByte()) == 255 ? imageWidth << 2 : imageWidth) * imageHeight;
            int offset;

            // The pixels go at the end of levelData; a size of 320 starts at 100186 and ends at
            // index 100505.
            readFully(offset = 100507 - size - 1, size, levelData);
            flipped = false;

            int n1 = size;
            int n2 = offset;

            dataOffset = offset;

            // Keeps an untouched copy, because each transform below rewrites levelData in place.
            for (int i6 = 0; i6 < n1; i6++) {
                levelData2[i6] = levelData[i6 + n2];
            }

            encodePng(offset);
            frames[i1] = createImage(levelData, 0, imageMode);

            byte flagsByte;
            int flagCount;

            // Only the low four bits count copies, so a group has at most 15 transformed images.
            if ((flagCount = (flagsByte = input.readByte()) & 15) > 0) {
                int[] codes = new int[flagCount];

                for (int i7 = 0; i7 < flagCount; i7++) {
                    codes[i7] = input.readByte();
                }

                for (int i7 = 0; i7 < flagCount; i7++) {
                    int code = codes[i7];

                    // Restores the original pixels before each transform, so every copy comes from
                    // the base image and not from the previous copy.
                    for (int i9 = 0; i9 < backupLength; i9++) {
                        levelData[i9 + dataOffset] = levelData2[i9];
                    }

                    switch (code) {
                    case 1:
                        copyRowsDiagonal(true, false);
                        break;
                    case 2:
                        copyRows(true, true);
                        break;
                    case 3:
                        copyRowsDiagonal(false, true);
                        break;
                    case 4:
                        copyRows(true, false);
                        break;
                    case 5:
                        copyRows(false, true);
                        break;
                    case 6:
                        copyRowsDiagonal(false, false);
                        break;
                    case 7:
                        copyRowsDiagonal(true, true);
                        break;
                    default:
                        break;
                    }

                    encodePng(dataOffset);
                    frames[i1 + 1] = createImage(levelData, 0, imageMode);
                    // Records the code for the image in slot i1 + 1, the layout that
                    // findFrameIndex scans.
                    frameTransforms[i1] = codes[i7];
                    i1++;
                }

                // Ends this group's transform list.
                frameTransforms[i1] = 15;
            }
        } catch (Exception e) {}

        // Returns the slot after the last image written. Base slot 5 with two copies fills 5, 6
        // and 7 and returns 8. On a read error it still returns at least i1 + 1, so the loading
        // loop keeps moving.
        return i1 + 1;
    }

    private static void drawClipped(int frame, int x, int y, int anchor, int width, int height, int offsetX, int offsetY) {
        // Anchor 20 sets none of the centre, right or bottom bits, so left and top equal x and y.
        int left = x - alignX(20, width);
        int top = y - alignY(20, height);

        // Skips drawing when the rectangle lies wholly off screen.
        if (left < screenWidth && top < screenHeight && left + width >= 0 && top + height >= 0) {
            int h = height;
            int w = width;
            int cy = top;
            int cx = left;
            int right = cx + w;
            int bottom = cy + h;

            // Narrows the drawing rectangle to the stored clip so that nothing outside it is
            // touched.
            if (cx < clipX) {
                cx = clipX;
            }

            if (cy < clipY) {
                cy = clipY;
            }

            if (right > clipWidth + clipX) {
                right = clipWidth + clipX;
            }

            if (bottom > clipHeight + clipY) {
                bottom = clipHeight + clipY;
            }

            graphics.setClip(cx, cy, right - cx, bottom - cy);
            // Shifting by offsetX and offsetY picks which part of the frame shows through the
            // window.
            drawFrame(frame, left - offsetX, top - offsetY, 0, 0);
            // Puts back the stored clip for later drawing.
            applyClip();
        }
    }

    private static void drawFrame(int frame, int x, int y, int anchor, int transform) {
        int fw = getFrameWidth(frame);
        int fh = getFrameHeight(frame);

        // These transforms rotate the image by 90 degrees.
        if (transform == 1 || transform == 3 || transform == 6 || transform == 7) {
            int tmp = fw;

            fw = fh;
            fh = tmp;
        }

        // Alignment uses the swapped size, so the anchor refers to the image as drawn.
        int dx = x - alignX(anchor, fw);
        int dy = y - alignY(anchor, fh);
        int index = findFrameIndex(frame, transform);

        // MIDP treats anchor 0 as top-left; alignment is already in dx and dy.
        graphics.drawImage(frames[index], dx, dy, 0);
    }

    private static String getMimeType(int i1) {
        switch (i1) {
        case 1:
            return "audio/midi";
        case 3:
            return "audio/x-wav";
        case 4:
            return "audio/amr";
        case 9:
            return "audio/mpeg";
        case 15:
            return "audio/aac";
        case 16:
            return "audio/mp4";
        default:
            return null;
        }
    }

    private static void setVolume(int i1) {
        if (!soundInitialized) {
            initSound();
        }

        int level;

        // Scales a 0..64 input to 0..100 and sign-extends the low 24 bits; 32 gives 3200 >> 6 =
        // 50. The result is then clamped.
        if ((level = i1 * 100 >> 6 << 8 >> 8) > 100) {
            level = 100;
        } else if (level < 0) {
            level = 0;
        }

        volume = level;

        // Applies the new level to every cached player and to the music player.
        for (int i3 = 0; i3 < 30; i3++) {
            if (cache[i3] instanceof Player) {
                try {
                    ((VolumeControl) ((Player) cache[i3]).getControl("VolumeControl")).setLevel(volume);
                } catch (Exception e) {}
            }
        }

        if (musicPlayer instanceof Player) {
            try {
                ((VolumeControl) ((Controllable) musicPlayer).getControl("VolumeControl")).setLevel(volume);
            } catch (Exception e) {}
        }
    }

    private static void initSound() {
        // Group states are 0 idle, 1 requested and 2 loaded; the cache holds up to 30 sounds.
        soundGroupStates = new byte[4];
        cache = new Object[30];

        for (int i1 = 0; i1 < 4; i1++) {
            soundGroupStates[i1] = 0;
        }

        soundInitialized = true;
    }

    // Loads every sound group that has been requested (state 1) and marks it loaded (state 2).
    private static void loadSounds() {
        if (!soundInitialized) {
            initSound();
        }

        for (int i1 = 0; i1 < 4; i1++) {
            if (soundGroupStates[i1] == 1) {
                short first = shortTable[i1 + 2718];
                short total = shortTable[i1 + 2714];

                // A group's sounds sit back to back in resource "s", starting at the skipped
                // offset; type 0 entries take no bytes.
                openStream("s", (long) intTable[first + 7]);
                System.gc();

                for (int i2 = first; i2 < first + total; i2++) {
                    throttleTick(3, i2);

                    byte type;

                    if ((type = byteTable[i2 + 3100]) != 0) {
                        int size = intTable[i2 + 79];
                        short slot = shortTable[i2 + 2722];

                        try {
                            byte[] bs1 = new byte[size];

                            readFully(0, size, bs1);

                            try {
                                if (type == 0) {
                                    cache[slot] = null;
                                } else if (type != 3) {
                                    cache[slot] = bs1;
                                } else {
                                    cache[slot] = Manager.createPlayer(new ByteArrayInputStream((byte[]) bs1), getMimeType(type));
                                    ((Player) cache[slot]).prefetch();

                                    try {
                                        ((VolumeControl) ((Player) cache[slot]).getControl("VolumeControl")).setLevel(volume);
                                    } catch (Exception e) {}
                                }
                            } catch (Exception e) {}
                        } catch (Exception e) {}
                    }
                }

                // The group is marked loaded even when single entries failed.
                soundGroupStates[i1] = 2;
            }
        }
    }

    private static void requestSound(int i1) {
        if (!soundInitialized) {
            initSound();
        }

        if (soundGroupStates[i1] > 0) {
            return;
        }

        // With options[0] zero the group stays requested until loadSounds runs.
        soundGroupStates[i1] = 1;

        if (options[0] != 0) {
            loadSounds();
        }
    }

    private static void releaseSound(int i1) {
        if (!soundInitialized) {
            return;
        }

        stopGroup(i1);

        if (soundGroupStates[i1] == 2) {
            short first = shortTable[i1 + 2718];
            short total = shortTable[i1 + 2714];

            for (int i2 = first; i2 < first + total; i2++) {
                byte type;

                if ((type = byteTable[i2 + 3100]) == 1 || type == 4 || type == 3 || type == 9 || type == 16 || type == 15) {
                    short slot = shortTable[i2 + 2722];

                    try {
                        if (cache[slot] instanceof Player) {
                            ((Player) cache[slot]).close();
                        }

                        cache[slot] = null;
                    } catch (Exception e) {}
                }
            }
        }

        // Reset to 0 in every case, so a later request loads the group again.
        soundGroupStates[i1] = 0;
    }

    // A lower-priority sound does not interrupt one that is still playing.
    private static void playSound(int i1, int j1, int i2) {
        byte type = byteTable[i1 + 3100];

        if (options[0] != 0 && type != 0) {
            // Type 3 sounds skip the priority check and leave the end time alone.
            if (type != 3 && j1 < soundPriority && currentTime < soundEndTime) {
                return;
            }

            if (type != 3) {
                // Loop count 0 means forever, so the sound blocks lower priorities with no end.
                // Otherwise it ends after the table value times the loops, e.g. 1500 × 2 = 3000 ms
                // after currentTime.
                soundEndTime = i2 == 0 ? Integer.MAX_VALUE : currentTime + intTable[i1 + 43] * i2;
                soundPriority = j1;
            }

            short slot = shortTable[i1 + 2722];

            if (type == 1 || type == 4 || type == 3 || type == 9 || type == 16 || type == 15) {
                try {
                    if (cache[slot] instanceof Player) {
                        // A count of 1 is already the default; 0 becomes -1, which the media API
                        // plays endlessly. The count is set before start.
                        if (i2 != 1) {
                            try {
                                ((Player) cache[slot]).setLoopCount(i2 == 0 ? -1 : i2);
                            } catch (Exception e) {}
                        }

                        ((Player) cache[slot]).setMediaTime(0L);
                        ((Player) cache[slot]).start();
                        return;
                    }

                    // Slots that are not players hold raw bytes. There is one music player, so the
                    // previous one is closed first.
                    if (musicPlayer != null) {
                        musicPlayer.close();
                    }

                    (musicPlayer = Manager.createPlayer(new ByteArrayInputStream((byte[]) cache[slot]), getMimeType(type))).realize();

                    try {
                        ((VolumeControl) ((Controllable) musicPlayer).getControl("VolumeControl")).setLevel(volume);
                    } catch (Exception e) {}

                    musicPlayer.prefetch();

                    if (i2 != 1) {
                        musicPlayer.setLoopCount(i2 == 0 ? -1 : i2);
                    }

                    // Rewinds so that a replay starts from the beginning.
                    musicPlayer.setMediaTime(0L);
                    musicPlayer.start();
                } catch (Exception e) {}
            }
        }
    }

    private static void stopSound(int i1) {
        short slot = shortTable[i1 + 2722];
        byte type = byteTable[i1 + 3100];

        if (!soundInitialized) {
            return;
        }

        if (type == 1 || type == 4 || type == 3 || type == 9 || type == 16 || type == 15) {
            if (type != 3) {
                // Near the minimum int, so a sound of any priority may play next.
                soundEndTime = -2147483647;
            }

            try {
                if (cache[slot] instanceof Player) {
                    ((Player) cache[slot]).stop();
                    return;
                }

                if (musicPlayer != null) {
                    musicPlayer.close();
                }
            } catch (Exception e) {}
        }
    }

    private static void stopGroup(int i1) {
        if (soundGroupStates[i1] == 2) {
            short first = shortTable[i1 + 2718];
            short total = shortTable[i1 + 2714];

            for (int i2 = first; i2 < first + total; i2++) {
                stopSound(i2);
            }
        }
    }

    private static void stopAllSounds() {
        if (soundInitialized) {
            for (int i1 = 0; i1 < 4; i1++) {
                stopGroup(i1);
            }
        }
    }

    private static int alignX(int i1, int i2) {
        // Bit 1 centres and wins over bit 8, which right-aligns; a width of 31 centred gives 15.
        if ((i1 & 1) != 0) {
            return i2 >> 1;
        } else if ((i1 & 8) != 0) {
            return i2;
        } else {
            return 0;
        }
    }

    private static int alignY(int i1, int i2) {
        // Bit 2 centres vertically and is checked before bit 32, which aligns to the bottom.
        if ((i1 & 2) != 0) {
            return i2 >> 1;
        } else if ((i1 & 32) != 0) {
            return i2;
        } else {
            return 0;
        }
    }

    private static void drawStyledText(int i1, String s1, int i2, int i3, int i4) {
        Graphics g = graphics;
        int style = i1 & 127;
        Graphics target = g;
        int fontKey = style & 127;

        // The font is set again only when graphics, frame or style changed.
        if (currentGraphics != target || cachedFontFrame != frameCount || cachedFontStyle != fontKey) {
            currentGraphics = target;
            cachedFontFrame = frameCount;
            cachedFontStyle = fontKey;
            target.setFont(selectFont(fontKey));
        }

        graphics.getColor();
        graphics.setColor(0xff0000);
        graphics.drawString(s1, i2, i3, i4);
    }

    private static int measureText(int i1, String s1) {
        if ((i1 & 127) >= 3) {
            String text = s1;
            int style = i1 & 127;
            int total = 0;

            for (int i4 = 0; i4 < text.length(); i4++) {
                int a1 = indexOfChar(style, text.charAt(i4));

                // Styles 3 and up sum per-character widths from byteTable; shortTable gives where
                // each style's widths start.
                total += byteTable[0 + (shortTable[32 + (style - 3)] + a1)];
            }

            return total;
        } else {
            Font font;

            return (font = selectFont(i1)).stringWidth(s1);
        }
    }

    private static Font selectFont(int i1) {
        int style;

        switch (style = i1 & 127) {
        case 1:
            return fontMedium;
        case 2:
            return fontLarge;
        case 16:
            return smallFont;
        default:
            return fontSmall;
        }
    }

    private static int getFontHeight(int i1) {
        int style;

        if ((style = i1 & 127) >= 3) {
            // Heights for styles 3 and up are stored per style, starting at style 3.
            return byteTable[3096 + (style - 3)];
        } else {
            switch (style) {
            case 1:
                return fontMedium.getHeight();
            case 2:
                return fontLarge.getHeight();
            case 16:
                return smallFont.getHeight();
            default:
                return fontSmall.getHeight();
            }
        }
    }

    private static void setClipRect(int r1, int s1, int t1, int u1) {
        clipX = r1;
        clipY = s1;
        clipWidth = t1;
        clipHeight = u1;
        applyClip();
    }

    private static void applyClip() {
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private static void drawHLine(int i1, int i2, int i3) {
        if (i3 < i1) {
            int tmp = i1;

            i1 = i3;
            i3 = tmp;
        }

        graphics.fillRect(i1, i2, i3 - i1, 1);
    }

    private static void resetTimer() {
        frameCount = 0;
        sampleCount = 0;
        frameDelta = 0;
        gameTime = 0;
        inBattle = false;

        Object placeholder1 = null;

        long placeholder2 = 0L;

        Object placeholder3 = null;

        // Restarts the smoothed clock at the current time with an empty sample history.
        currentTime = (int) getTimeMillis() - timeBase;

        for (int i1 = 0; i1 < 4; i1++) {
            timeSamples[i1] = 0;
        }

        cursorVisible = true;
        lastBlinkTime = 0;
    }

    // Advances the smoothed clock from the average of the last four frame times.
    private static void updateTimer() {
        frameCount++;
        previousTime = currentTime;

        Object placeholder1 = null;

        long placeholder2 = 0L;

        Object placeholder3 = null;

        int delta = (rawTime = (int) getTimeMillis() - timeBase) - previousTime;

        // Shifts the four-sample history left; slot 3 always holds the newest raw time.
        for (int i2 = 0; i2 < 3; i2++) {
            timeSamples[i2] = timeSamples[i2 + 1];
        }

        timeSamples[3] = rawTime;

        if (sampleCount < 4) {
            sampleCount++;
        }

        if (sampleCount > 1) {
            // Average step across the stored samples: raw times 0, 30, 60 and 90 give (90 - 0) / 3
            // = 30.
            averageInterval = (rawTime - timeSamples[4 - sampleCount]) / (sampleCount - 1);
        } else {
            averageInterval = 0;
        }

        frameDelta = currentTime;
        // Moves the clock by the average interval, then by a quarter of the remaining gap to the
        // raw time. For example, with currentTime 100, average 30 and raw 140, the result is 130 +
        // (10 >> 2) = 132, so frameDelta is 32. The += runs before the gap is read.
        frameDelta = (currentTime = (currentTime += averageInterval) + (rawTime - currentTime >> 2)) - frameDelta;

        // A raw jump of more than a second either way counts as a single 10 ms step, so gameTime
        // does not leap.
        if (delta < -1000 || delta > 1000) {
            frameDelta = 10;
        }

        // A backward step never reduces gameTime.
        if (frameDelta < 0) {
            frameDelta = 0;
        }

        // gameTime advances only while inGame is set.
        if (inGame) {
            gameTime += frameDelta;
        }

        // The cursor flips once more than 300 ms have passed since the last flip.
        if (currentTime - lastBlinkTime > 300) {
            cursorVisible = !cursorVisible;
            lastBlinkTime = currentTime;
        }
    }

    private static void saveOptions() {
        saveRecord("ropt", options);
    }

    private static void putOption(int i1, int i2) {
        // Stored big-endian: 0x01020304 becomes 1, 2, 3, 4.
        options[i1] = (byte) (i2 >> 24);
        options[i1 + 1] = (byte) (i2 >> 16);
        options[i1 + 2] = (byte) (i2 >> 8);
        options[i1 + 3] = (byte) i2;
    }

    private static int readOptionInt(int i1) {
        // Masking with 255 stops sign extension, so four 0xFF bytes read back as -1.
        return (options[i1] & 255) << 24 | (options[i1 + 1] & 255) << 16 | (options[i1 + 2] & 255) << 8 | options[i1 + 3] & 255;
    }

    private static void renderScene(int n1, int m1) {
        canvasWidth = n1;
        screenWidth = n1;
        screenHeight = m1;
        needsRedraw = true;

        if (peekState() == 19) {
            initNodes();
            layoutMenu();
            prepareFrame();
        }

        prepareFrame();

        // Runs only when inMenu and inGame both hold.
        if (inMenu && (inGame || !inMenu)) {
            initNodes();
            refreshScreen();
        }

        // Menu layout can change keyModifiers and cursorRow, so both are saved and put back;
        // cursorRow is restored after the dialog result too.
        int savedModifiers = keyModifiers;
        int savedRow = cursorRow;

        if (!inGame && !editMode && layoutEnabled) {
            layoutCurrentMenu(true);
        }

        keyModifiers = savedModifiers;

        if (dialogPending) {
            dialogPending = false;
            applyDialogResult(currentItem);
        }

        cursorRow = savedRow;
    }

    // Keeps the screen updating during long loads, at most every 50 ms.
    private static void throttleTick(int i1, int i2) {
        Object placeholder1 = null;

        long placeholder2 = 0L;

        Object placeholder3 = null;

        long elapsed;

        // Returns when less than 50 ms have passed; a negative difference from a clock going back
        // does not block.
        if ((elapsed = getTimeMillis() - lastTickTime) >= 0L && elapsed < 50L) {
            return;
        } else if (!hasPendingLoad) {
            return;
        } else {
            updateTimer();

            // Repaints at most once per 33 ms of smoothed time during a load.
            if (currentTime - lastRepaintTime > 33) {
                lastRepaintTime = currentTime;
                waitForPaint();
            }

            needsRedraw = true;

            Object placeholder4 = null;

            long placeholder5 = 0L;

            Object placeholder6 = null;

            lastTickTime = getTimeMillis();
        }
    }

    public final void hideNotify() {
        // When hideCount is 1 this notification is absorbed and the count moves to 2; any other
        // call pauses the game.
        if (hideCount == 1) {
            hideCount++;
        } else {
            isPaused = true;
            hidden = true;
        }
    }

    public final void showNotify() {
        wasShown = true;

        if (menuActive && !dialogPending && !inHelp) {
            instance.keyPressed(shortTable[17] - 50);
        }

        hidden = false;
    }

    private static boolean isLandscape() {
        // A square screen counts as not landscape.
        if (screenWidth > screenHeight) {
            return true;
        } else {
            return false;
        }
    }

    private static byte[] loadRecord(String s1) {
        RecordStore store = null;

        byte[] data = null;

        try {
            // Only record 1 is used. A missing store or a failed read gives null, and the store is
            // closed either way.
            data = (store = RecordStore.openRecordStore(s1, false)).getRecord(1);
        } catch (Exception e) {}

        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {}

        return data;
    }

    private static boolean saveRecord(String s1, byte[] bs1) {
        RecordStore store = null;
        boolean ok = true;

        try {
            store = RecordStore.openRecordStore(s1, true);

            ByteArrayOutputStream stream;

            (stream = new ByteArrayOutputStream()).write(bs1, 0, bs1.length);

            byte[] bytes = stream.toByteArray();

            // A new store gets record 1 added; an existing one has it overwritten. Any failure
            // returns false.
            if (store.getNumRecords() == 0) {
                store.addRecord(bytes, 0, bytes.length);
            } else {
                store.setRecord(1, bytes, 0, bytes.length);
            }
        } catch (Exception e) {
            ok = false;
        }

        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {}

        return ok;
    }

    private static void deleteRecord(String s1) {
        try {
            RecordStore.deleteRecordStore(s1);
        } catch (Exception e) {}
    }

    private static void closeStream() {
        if (input != null) {
            try {
                input.close();
            } catch (Exception e) {}

            input = null;
        }
    }

    private static void openStream(String s1, long l1) {
        try {
            throttleTick(4, (int) l1);
            // Closing first leaves input null if the open below fails.
            closeStream();

            Class c1 = ((Object) instance).getClass();
            String path = new StringBuffer().append("/").append(s1).toString();
            Class c2 = c1;
            Object placeholder1 = null;
            Object placeholder2 = null;

            DataInputStream stream = new DataInputStream(getResource(c2, path));

            // skip may move fewer bytes than asked, so it repeats until the offset is reached.
            for (; l1 > 0L; l1 -= stream.skip(l1)) {
                ;
            }

            input = stream;
        } catch (Exception e) {}
    }

    private static void readFully(int i1, int i2, byte[] bs1) {
        try {
            int read;

            // read may return fewer bytes than asked, so the loop continues until i2 bytes are in.
            for (; i2 > 0; i2 -= read) {
                read = input.read(bs1, i1, i2);
                i1 += read;
            }
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    private static byte[] loadBlock(int i1, int i2, int i3, byte[] bs1) {
        byte[] bs2 = new byte[i3];

        try {
            openStream(new StringBuffer().append("b").append(i1).toString(), (long) i2);
            readFully(0, i3, bs2);
            closeStream();
        } catch (Exception e) {}

        // On failure the result is a zero-filled array of the requested size.
        return bs2;
    }

    private static int[] loadIntArray(int i1, int i2, int i3, int[] is) {
        // A passed array is reused only if it holds i3 / 4 ints; 12 bytes give 3 big-endian ints.
        if (is == null || is.length < i3 >> 2) {
            is = new int[i3 >> 2];
        }

        byte[] bs1 = loadBlock(i1, i2, i3, (byte[]) null);

        for (int i4 = 0; i4 < i3; i4 += 4) {
            is[i4 >> 2] = ((bs1[i4] & 255) << 24) + ((bs1[i4 + 1] & 255) << 16) + ((bs1[i4 + 2] & 255) << 8) + (bs1[i4 + 3] & 255);
        }

        return is;
    }

    private static short[] loadShortArray(int i1, int i2, int i3, short[] ss) {
        short[] ss1 = new short[i3 >> 1];
        byte[] bs1 = loadBlock(0, i2, i3, (byte[]) null);

        for (int i4 = 0; i4 < i3; i4 += 2) {
            // Reads big-endian pairs into a fresh array of i3 / 2 shorts.
            ss1[i4 >> 1] = (short) (((bs1[i4] & 255) << 8) + (bs1[i4 + 1] & 255));
        }

        return ss1;
    }

    private static void vibrate(int i1) {
        // Vibrates only when options[1] is nonzero.
        if (options[1] != 0) {
            S.display.vibrate(i1);
        }
    }

    private static void clearStrings(int i1) {
        // Group i1's labels run from its start index up to the next group's start.
        for (int i2 = shortTable[i1 + 1084]; i2 < shortTable[1084 + (i1 + 1)]; i2++) {
            labels[i2] = null;
        }
    }
}
