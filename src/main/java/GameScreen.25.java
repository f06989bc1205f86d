import java.io.InputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] cellData;
    private static byte[] tileData;
    private static byte[] mapData;
    private static byte[] levelData;
    private static int focusIndex;
    private static int frameCounter3;
    private static int selectedIndex;
    private static int cursorCol;
    private static int cursorY;
    private static byte[] playerStats;
    private static int animStep;
    private static int coinCount;
    private static int[] cursorVector;
    private static int animPhase;
    private static int activeIndex2;
    private static int animOffset;
    private static int cameraY2;
    private static short[] bonusTable;
    private static short[] animData;
    private static int levelImageIndex;
    private static boolean editMode;
    private static byte[] attrData;
    private static int[] frameTable;
    private static int pathLength;
    private static int idleTicks;
    private static int bonusTimer4;
    private static int bufferCount;
    private static int unitCursor;
    private static int bookmark;
    private static int repaintCount;
    private static int[] channelPitches;
    private static int[] buildQueue;
    private static int[] clipW;
    private static short[] keyMap;
    private static int selectionMode;
    private static int currentPlayer;
    private static boolean endFlag;
    private static int cursorX2;
    private static int cursorY2;
    private static int barWidth;
    private static int barMax;
    private static boolean demoMode;
    private static boolean altOn;
    private static int[] easyScores;
    private static String captionText;
    private static int[] cellCounts;
    private static boolean bonusActive;
    private static boolean completedFlag;
    private static boolean blink;
    private static boolean busyFlag;
    private static boolean interactive;
    private static int gameState;
    private static int ecTicksC;
    private static int ecCountA;
    private static int arpSpeed;
    private static int arpIndex;
    private static int arpNotes;
    private static boolean[] achieved;
    private static boolean[] newlyAchieved;
    private static int[] achievementIcons;
    private static String[] stringTable;
    private static byte[] data;
    private int blockSize;
    private byte formatVersion = 2;
    private final byte[] keyBuffer = new byte[256];
    private int bufHead;
    private int bufTail;
    private long hashOffset;
    private int bufCount;
    private int bufLimit;
    private int bufMark;
    private int bufSize;
    private int bufFlags;
    private long bufTime;
    private int bufIndex;
    private byte[] blockBuffer;
    private int[] bufValues;
    private static MIDlet midlet;
    private Image logo;
    private static long hashBase;
    private static int decodeProgress;
    private static int expectedHash8 = 499827901;
    private static int expectedHash16 = -1244731376;
    private static long expectedHash17 = 1352092576L;

    private static void setBarPercent(int percent) {
        // Integer division truncates. For example, barMax 120 at 25 gives 30.
        barWidth = barMax * percent / 100;
    }

    private static void advanceScreen() {
        if (gameState == 2) {
            selectionMode = 2;
            ecCountA = createRandomUnit();
            int slot = getSlot(ecCountA, 9);
            setFocusFromSlot(slot, false);
            clearSlots(ecCountA);
            addUnitLink(ecCountA, 2);
            addUnitLink(ecCountA, 4);
            addUnitLink(ecCountA, 10);
            addUnitLink(ecCountA, 11);
            return;
        }
        if (gameState == 16 || gameState == 19) {
            setState(17);
            return;
        }
        if (gameState == 20) {
            setState(21);
            if (arpNotes == 0) {
                arpSpeed = createRandomUnit();
                int slot = getSlot(arpSpeed, 9);
                setFocusFromSlot(slot, false);
                clearSlots(arpSpeed);
                addUnitLink(arpSpeed, 4);
                addUnitLink(arpSpeed, 6);
                addUnitLink(arpSpeed, 10);
                addUnitLink(arpSpeed, 11);
            }
            arpNotes++;
            return;
        }
        if (gameState == 30) {
            ecTicksC = 34;
            return;
        }
        if (gameState == 34) {
            startGame();
        }
    }

    private static void updateGame() {
        if (gameState == 20) {
            endRound();
            gameState += 1;
            // The unit is created only on the first entry, while arpNotes is still 0.
            if (arpNotes == 0) {
                arpSpeed = createRandomUnit();
                int slot = getSlot(arpSpeed, 9);
                setFocusFromSlot(slot, false);
                clearSlots(arpSpeed);
                addUnitLink(arpSpeed, 4);
                addUnitLink(arpSpeed, 6);
                addUnitLink(arpSpeed, 10);
                addUnitLink(arpSpeed, 11);
            }
            arpNotes++;
            // Pops every menu state left on the stack after the round ends.
            while (isMenuState()) {
                popStateValue();
            }

            return;
        }

        int cell = findCellIndex(cursorX2, cursorY2);
        if (gameState == 12) {
            // A unit id is only matched when it is positive, meaning it has been created.
            if (ecCountA > 0 && cell == getSlot(ecCountA, 9)) {
                idleTicks = bonusTimer4;
                popStateValue();
                ecTicksC += 1;
                completedFlag = false;
                tryPauseAction();
                // Packs the cell index into the high 16 bits and 16 into the low 16 bits.
                addUnitLink(currentPlayer, cell << 16 | 16);
            }
        }

        if (gameState == 15) {
            if (ecCountA > 0 && cell == getSlot(ecCountA, 9) || arpSpeed > 0 && cell == getSlot(arpSpeed, 9)) {
                if (peekState() == 7) {
                    idleTicks = bonusTimer4;
                    popStateValue();
                    completedFlag = false;
                    tryPauseAction();
                    clearSlots(currentPlayer);
                    addUnitLink(currentPlayer, cell << 16 | 16);
                }
            }
        }

        if (gameState == 24) {
            if (arpSpeed > 0 && cell == getSlot(arpSpeed, 9)) {
                idleTicks = bonusTimer4;
                popStateValue();
                completedFlag = false;
                tryPauseAction();
                clearSlots(currentPlayer);
                addUnitLink(currentPlayer, cell << 16 | 16);
            }
        }

        if (gameState == 27) {
            if (arpSpeed > 0 && cell == getSlot(arpSpeed, 9)) {
                idleTicks = bonusTimer4;
                popStateValue();
                completedFlag = false;
                tryPauseAction();
                clearSlots(currentPlayer);
                addUnitLink(currentPlayer, cell << 16 | 16);
            }

        }

        if (isMenuState() && !endFlag) {
            handleBackKey();
        }

    }

    private static void startGame() {
        playerStats[26] = 1;
        // A pending bonus is used up by switching to alt mode, and the view reset is skipped.
        if (bonusActive) {
            bonusActive = false;
            altOn = true;
        } else {
            boolean resetView = false;
            pathLength = 0;
            idleTicks = 0;
            // The path starts with a single 0 entry, which leaves pathLength at 1.
            frameTable[pathLength++] = 0;
            bufferCount = 0;
            resetView = true;
            loadLevelImages();
            setupScreen(resetView);
        }

    }

    private static int getScreenMusicId() {
        if (gameState == 6) {
            return 1325;
        } else {
            // States 14 and 201 share one track, and -1 means no music.
            if (gameState != 14 && gameState != 201) {
                if (gameState == 22) {
                    return 1329;
                } else if (gameState == 31) {
                    return 887;
                } else if (gameState == 33) {
                    return 886;
                } else {
                    return gameState == 34 ? 888 : -1;
                }
            } else {
                return 1327;
            }
        }
    }

    private static void setFocusFromSlot(int slot, boolean sync) {
        // A slot of 0 or less leaves the cursor where it is.
        if (slot > 0) {

            cursorX2 = getRecordField(slot, 3);
            cursorY2 = getRecordField(slot, 2);

            if (sync) {
                syncPosition();
            }
        }

    }

    private static void computeHint(int node) {
        int slot = getSlot(ecCountA, 9);
        int slotX = getRecordField(slot, 3);
        int slotY = getRecordField(slot, 2);
        arpIndex = getNodeByteAttr(node, slotX, slotY);
        int anchorType = 41;
        spawnAtAnchor(anchorType, arpIndex, 0, 0);
    }

    private static boolean isPlayingScreen() {
        if (demoMode) {
            return gameState == 19 || gameState == 20 || gameState == 18;
        }

        return false;
    }

    private static void drawItem(int node, int layer, int x, int y, int width, int height) {
        int value;
        if (layer == 0) {
            value = getCellValue(node, 0);
            // values 1000..1021 mark achievement icons
            if (value >= 1000 && value <= 1021) {
                value -= 1000;
                // Anchor 3 is HCENTER | VCENTER, which centres the icon in the cell.
                drawSpriteAt(getAchievementIcon(value), x + (width >> 1), y + (height >> 1), 3, 0);
            }
        }

    }

    private static int updateAchievements(int level, boolean fullCheck) {
        int counter = 0;
        int best = max(level, playerStats[155]);
        int value = 0;

        // newlyAchieved first holds the previous state, so the pass at the end can mark only the
        // flags that turned on now.
        for (int index = 0; index < 21; ++index) {
            newlyAchieved[index] = achieved[index];
        }

        int score = getStat(10);
        achieved[0] = score >= 3000;
        achieved[1] = score >= 10000;
        achieved[2] = score >= 25000;
        achieved[3] = score >= 50000;
        achieved[4] = score >= 100000;
        achieved[14] = false;
        achieved[15] = false;
        achieved[16] = false;
        if (best >= 20) {
            achieved[16] = true;
        }

        if (best >= 15) {
            achieved[15] = true;
        }

        if (best >= 10) {
            achieved[14] = true;
        }

        counter = 0;

        while (true) {
            if (counter < (fullCheck ? 2 : 1)) {
                if (counter == 0) {
                    int group = 0;

                    while (true) {
                        if (group >= 9) {
                            break;
                        }

                        // Groups 0-4 map to levels 0, 10, 20, 30 and 40, and groups 5-8 to 50, 55,
                        // 60 and 65, before the bonus offset.
                        int levelIndex = group < 5 ? group * 10 : 50 + (group - 5) * 5;
                        levelIndex += getBonusOffset(group);
                        score = getLevelScore(levelIndex);
                        // OR keeps a group achievement once it has been earned.
                        achieved[group + 5] |= score > 0;
                        ++group;
                    }
                }

                if (counter == 0) {
                    // Achievements 17-20 all need level 75 to have a score. 18 also needs every
                    // level to reach its value 2, and 20 needs the third easyScores entry of every
                    // level to be positive.
                    score = getLevelScore(75);
                    achieved[19] = score > 0;
                    achieved[17] = achieved[19];
                    achieved[18] = achieved[19];
                    achieved[20] = achieved[19];

                    for (int levelId = 1; levelId <= 75; ++levelId) {
                        value = getLevelScore(levelId);
                        score = getLevelValue(levelId, 2);
                        achieved[18] &= value >= score;
                    }

                    for (int levelId = 1; levelId <= 75; ++levelId) {
                        value = levelId - 1;
                        achieved[20] &= easyScores[value * 3 + 2] > 0;
                    }
                }

                ++counter;
                continue;
            }

            counter = 0;

            for (int index = 0; index < 21; ++index) {
                newlyAchieved[index] = achieved[index] && !newlyAchieved[index];
                if (newlyAchieved[index]) {
                    ++counter;
                }
            }

            // Returns how many achievements were gained by this call.
            return counter;
        }
    }

    private static int getAchievementIcon(int index) {
        // Locked achievements show icon 26.
        return achieved[index] ? achievementIcons[index] : 26;
    }

    private static void resetEntities() {
        fillArray(cellCounts, -1);
    }

    private static boolean hasEntityOfType(int id) {
        int target = id;

        // records are 11 ints long; slot 7 holds a link with its kind in the high half and an id in the low half
        for (int index = 0; index < cellCounts.length; index += 11) {
            int link;
            // -1 marks an empty link, the value resetEntities fills in.
            if ((link = cellCounts[index + 7]) > -1) {
                int kind;
                if ((kind = link >> 16) == 1) {
                    int linkedId;
                    // The cast sign-extends the low half, so ids of 0x8000 and above compare as
                    // negative.
                    if ((linkedId = (short) link) == target) {
                        return true;
                    }
                }
            }
        }

        return false;
    }


    private void initRc4(byte[] key) {
        int index;
        for (index = 0; index < 256; ++index) {
            this.keyBuffer[index] = (byte) index;
        }

        int swapIndex = 0;

        byte swap;
        for (index = 0; index < 256; ++index) {
            int keyPos = index % key.length;
            // Bytes are signed here, but the & 255 keeps the sum correct mod 256. The key must be
            // non-empty or the % throws.
            int sum = this.keyBuffer[index] + swapIndex + key[keyPos];
            swapIndex = sum & 255;
            swap = this.keyBuffer[index];
            this.keyBuffer[index] = this.keyBuffer[swapIndex];
            this.keyBuffer[swapIndex] = swap;
        }

        this.bufHead = 0;
        this.bufTail = 0;
    }

    /**
     * Hashes the platform-default bytes from last to first. For "A" (65): 147 * 147 = 21609, and
     * 21609 ^ 65 = 21544.
     */
    private static final int hashString(String text) {
        byte[] bytes = text.getBytes();
        int hash = 147;

        try {
            for (int index = bytes.length; index > 0; ) {
                --index;
                // Bytes are sign-extended before the XOR, so non-ASCII text hashes differently
                // from the unsigned value.
                hash = hash * 147 ^ bytes[index];
            }
        } catch (Exception e) {
            ;
        }

        return hash;
    }

    public static long getTimeMillis() {
        // These accessors give 0 or null until incrementSessionCount has run at least once.
        return decodeProgress < 1 ? 0L : System.currentTimeMillis();
    }

    public static InputStream getResource(Class owner, String name) {
        if (decodeProgress < 1) {
            return null;
        } else {
            // With no owner class the name is made absolute, because String's class would
            // otherwise resolve it under its own package.
            return owner != null ? owner.getResourceAsStream(name) : ("".getClass().getResourceAsStream(name.startsWith("/") ? name : "/" + name));
        }
    }

    private String decodeString(String text) {
        char[] chars = new char[text.length()];
        text.getChars(0, text.length(), chars, 0);
        char mask = 0;

        // Each char is lowered by one and XORed with its position. For example, "bd" gives "ab".
        for (int index = 0; index < chars.length; ++index) {
            char shifted = (char) (chars[index] - 1);
            chars[index] = (char) (shifted ^ mask++);
        }

        return new String(chars);
    }

    /**
     * RC4 state carries over between calls through bufHead and bufTail, so two calls continue one
     * keystream. The same call both encrypts and decrypts.
     */
    private void rc4Crypt(byte[] input, int inOffset, byte[] output, int outOffset, int length) {
        int i = this.bufHead;
        int j = this.bufTail;

        for (int index = 0; index < length; ++index) {
            i = i + 1 & 255;
            // Precedence makes this (j + keyBuffer[i]) & 255, so negative bytes still wrap into
            // 0..255.
            j = j + this.keyBuffer[i] & 255;
            byte swap = this.keyBuffer[i];
            this.keyBuffer[i] = this.keyBuffer[j];
            this.keyBuffer[j] = swap;
            int value = input[inOffset + index] ^ this.keyBuffer[this.keyBuffer[i] + this.keyBuffer[j] & 255];
            output[outOffset + index] = (byte) value;
        }

        this.bufHead = i;
        this.bufTail = j;
    }

    /**
     * Standard SHA-1 starting values. This must run before each new digest, because finishSha1
     * drops the block buffers.
     */
    private final void resetSha1() {
        this.bufCount = 1732584193;
        this.bufLimit = -271733879;
        this.bufMark = -1732584194;
        this.bufSize = 271733878;
        this.bufFlags = 0;
        this.bufTime = 0L;
        this.bufIndex = 0;
        this.bufFlags = -1009589776;
        this.blockBuffer = new byte[64];
        this.bufValues = new int[80];
    }

    private static void writeInt(byte[] buffer, int offset, int value) {
        buffer[offset] = (byte) (value >>> 24);
        buffer[offset + 1] = (byte) (value >>> 16);
        buffer[offset + 2] = (byte) (value >>> 8);
        buffer[offset + 3] = (byte) value;
    }

    private void processSha1Block(byte[] block, int offset) {
        int[] words = this.bufValues;

        int round;
        int temp;
        for (round = 0; round < 16; ++round) {
            // The top byte needs no mask because the shift to bit 24 drops its sign bits.
            words[round] = block[offset] << 24 | (block[offset + 1] & 255) << 16 | (block[offset + 2] & 255) << 8 | block[offset + 3] & 255;
            offset += 4;
        }

        for (round = 16; round < 80; ++round) {
            temp = words[round - 3] ^ words[round - 8] ^ words[round - 14] ^ words[round - 16];
            words[round] = temp << 1 | temp >>> 31;
        }

        int a = this.bufCount;
        int b = this.bufLimit;
        int c = this.bufMark;
        int d = this.bufSize;
        int e = this.bufFlags;

        for (round = 0; round < 20; ++round) {
            temp = (a << 5 | a >>> 27) + (b & c | ~b & d) + e + words[round] + 1518500249;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }

        for (; round < 40; ++round) {
            temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + words[round] + 1859775393;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }

        for (; round < 60; ++round) {
            // Negative constants are the usual SHA-1 round constants written as signed ints.
            temp = (a << 5 | a >>> 27) + (b & c | b & d | c & d) + e + words[round] - 1894007588;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }

        for (; round < 80; ++round) {
            temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + words[round] - 899497514;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }

        this.bufCount += a;
        this.bufLimit += b;
        this.bufMark += c;
        this.bufSize += d;
        this.bufFlags += e;
        // Counts message bits, 512 per 64-byte block, for the length field of the padding.
        this.bufTime += 512L;
    }

    private final void finishSha1(byte[] out, int offset) {
        byte[] buffer = this.blockBuffer;
        if (buffer != null) {
            int position = this.bufIndex;
            long bitLength = this.bufTime + (position << 3);
            // A 0x80 byte ends the message. If that leaves no room for the 8-byte length at
            // 56..63, an extra zero-padded block is processed first.
            buffer[position++] = (byte) -128;
            if (position > 56) {
                while (position < 64) {
                    buffer[position++] = 0;
                }

                this.processSha1Block(buffer, 0);
                position = 0;
            }

            while (position < 56) {
                buffer[position++] = 0;
            }

            writeInt(buffer, 56, (int) (bitLength >> 32));
            writeInt(buffer, 60, (int) bitLength);
            this.processSha1Block(buffer, 0);
            this.blockBuffer = null;
            this.bufValues = null;
        }

        // Once the buffers are null, a second call only writes out the same digest again.
        writeInt(out, offset, this.bufCount);
        writeInt(out, offset + 4, this.bufLimit);
        writeInt(out, offset + 8, this.bufMark);
        writeInt(out, offset + 12, this.bufSize);
        writeInt(out, offset + 16, this.bufFlags);
    }

    private final byte[] digestSha1() {
        byte[] digest = new byte[20];
        this.finishSha1(digest, 0);
        return digest;
    }

    private final void updateSha1(byte[] input, int offset, int length) {
        // A partly filled block is topped up first. If the input can't fill it, everything falls
        // through and is appended below.
        if (this.bufIndex > 0) {
            int space = 64 - this.bufIndex;
            if (length >= space) {
                System.arraycopy(input, offset, this.blockBuffer, this.bufIndex, space);
                this.processSha1Block(this.blockBuffer, 0);
                this.bufIndex = 0;
                offset += space;
                length -= space;
            }
        }

        while (length >= 64) {
            this.processSha1Block(input, offset);
            offset += 64;
            length -= 64;
        }

        System.arraycopy(input, offset, this.blockBuffer, this.bufIndex, length);
        this.bufIndex += length;
    }

    public static Displayable getCurrentDisplayable() {
        return Display.getDisplay(midlet).getCurrent() == null ? null : (decodeProgress < 1 ? null : Display.getDisplay(midlet).getCurrent());
    }

    private void incrementSessionCount() {
        ++decodeProgress;
    }

    private static int readInt(byte[] buffer, int offset) {
        return (buffer[offset] & 255) << 24 | (buffer[offset + 1] & 255) << 16 | (buffer[offset + 2] & 255) << 8 | (buffer[offset + 3] & 255);
    }

    // Blob: version byte, 7 salt bytes, then an RC4 body holding size, marker, payload and a SHA-1 check.
    private byte[] decryptData(byte[] key, byte[] input) {
        int length = input.length;
        if (length < 36) {
            throw new IllegalArgumentException();
        } else if (input[0] != this.formatVersion) {
            throw new IllegalArgumentException();
        } else {
            // The RC4 key is SHA-1 over the 7 salt bytes followed by the caller's key, so the same
            // key gives a different keystream for each salt.
            this.resetSha1();
            this.updateSha1(input, 1, 7);
            this.updateSha1(key, 0, key.length);
            this.initRc4(this.digestSha1());
            byte[] decrypted = new byte[length - 8];
            this.rc4Crypt(input, 8, decrypted, 0, length - 8);
            // The check digest covers the 8 plain header bytes plus the decrypted body up to the
            // stored digest, so any change to the version, salt or body fails the comparison.
            this.resetSha1();
            this.updateSha1(input, 0, 8);
            this.updateSha1(decrypted, 0, length - 28);
            byte[] digest = this.digestSha1();

            for (int index = 0; index < 20; ++index) {
                if (digest[index] != decrypted[length - 28 + index]) {
                    throw new IllegalArgumentException();
                }
            }

            int size = readInt(decrypted, 0);
            int marker = readInt(decrypted, 4);
            // The result is sized by the stored size field. If it is smaller than length - 36 the
            // copy throws, and if it is larger the tail stays zero.
            byte[] result = new byte[size];
            if (marker == -1) {
                System.arraycopy(decrypted, 8, result, 0, length - 36);
                return result;
            } else {
                throw new IllegalArgumentException();
            }
        }
    }

    private byte[] loadEncryptedData() {
        try {
            byte[] key = new byte[16];
            // Each decoded string must give at least 8 bytes or the copy throws, and the catch
            // then turns that into a null result.
            System.arraycopy(this.decodeString("21873745").getBytes(), 0, key, 0, 8);
            System.arraycopy(this.decodeString("7dga7a15").getBytes(), 0, key, 8, 8);
            return this.decryptData(key, data);
        } catch (Exception e) {
            return null;
        }
    }

    private void loadResources() {
        try {
            // A null result makes the first data read throw, which ends in notifyDestroyed.
            data = this.loadEncryptedData();
            int offset = 0;

            // leading ints fill stringTable; the logo image starts at byte 80
            for (int index = 0; index < stringTable.length; ++index) {
                int value = (data[offset] & 255) << 24 | (data[offset + 1] & 255) << 16 | (data[offset + 2] & 255) << 8 | data[offset + 3] & 255;
                stringTable[index] = "" + value;
                offset += 4;
            }

            this.logo = Image.createImage(data, 80, data.length - 80);
            data = null;
            if (this.logo == null) {
                midlet.notifyDestroyed();
            }
        } catch (Exception e) {
            data = null;
            midlet.notifyDestroyed();
        }

    }


    private static final void DrawEffect(Graphics g, String text, int x, int y) {
        // The black copies drawn one pixel up, left, right and down go first, so the white text on
        // top gets an outline.
        g.setColor(0x000000);

        final int anchor = Graphics.TOP | Graphics.LEFT;

        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y + 1, anchor);

        g.setColor(0xFFFFFF);
        g.drawString(text, x, y, anchor);

    }

    public void startServices() throws Exception {
        ((S) midlet).launch();
        ((S) midlet).resume();
    }

    private void onStartHook() {

    }

    public GameScreen(MIDlet midlet, int blockSize) {
        super(false);
        this.blockSize = 64;
        this.hashOffset = 2048L;
        hashBase = 0L;
        this.midlet = midlet;
        // Resources load before the canvas is shown. If loading fails the midlet is asked to
        // destroy itself.
        this.loadResources();
        Display.getDisplay(this.midlet).setCurrent(this);
    }

    public void startThread() {
        new Thread(this).start();
    }

    public static boolean checkHash16() {
        // Returns true when the hash of the table entry, less hashBase, differs from the stored
        // value.
        return expectedHash16 != hashString(stringTable[16]) - hashBase;
    }

    public static boolean checkHash17() {
        return expectedHash17 != (long) hashString(stringTable[17]) - hashBase;
    }

    public static boolean checkHash8() {
        return expectedHash8 != hashString(stringTable[8]) - hashBase;
    }

    /**
     * The unchecked cast lets a checked exception leave without being declared.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }
}
