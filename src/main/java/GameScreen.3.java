import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

/**
 * Main game canvas and its worker thread. All state is static and shared through the single
 * instance set by the constructor. Key codes are stored shifted by 50, so codes -50..59 map to
 * indices 0..109 of keyDown.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] intTable;
    private static byte[] byteTable;
    private static byte[] resourceBytes;
    private static int loadedCount;
    private static int loadTotal;
    private static int frameCount;
    private static int tickCount;
    private static int stateIndex;
    private static Object[] objectCache;
    private static int screenWidth;
    private static int screenHeight;
    private static int levelIndex;
    private static Font fontSmall;
    private static int bufTime;
    private static int keyFlags;
    private static Graphics offscreenGraphics;
    private static int startTime;
    private static int currentTime;
    private static boolean cursorVisible;
    private static int barProgress;
    private static short[] flagArray;
    private static int[] imageOffsets;
    private static boolean busy;
    private static int dotsPhase;
    private static DataInputStream dataStream;
    private static String[] labels;
    private static int[] itemCounts;
    private static boolean[] keyDown;
    private static boolean[] cleared;
    private static int flashCounter;
    private static boolean dirty;
    private static Graphics graphics;
    private static boolean inGame2;
    private static boolean frameReady;
    private static boolean isGameRunning;
    private static boolean hasTarget;
    private static boolean dragging;
    private static boolean fullRepaint;
    private static S midlet;
    public static Thread gameThread;
    private static GameScreen instance;
    private static int eventTimestamp;
    private static Object lock;
    private static boolean keyUp;
    private static boolean overlayShown;
    private static boolean dragging2;
    private static boolean isMenuOpen;
    private static boolean canContinue;
    private static boolean hasSelection;
    private static int[] highScores;
    private static int[] scoreOrder;
    private static int selectedIndex;
    private static int menuMode;
    private static boolean stateChanged;
    private static int[] timers;
    private static int[] counters;
    private static int scrollX;
    private static int scrollY;
    private static int animFrame;
    private static int navigationFlags;
    private static int animCounter;
    private static int boxHeight;
    private static int lastUpdate;
    private static String hint;
    private static int highlightedRow;
    private static boolean editMode;
    private static int hintMaxLength;
    private static int lastDigitKey;
    private static int lastKeyTime;
    private static int charCycleIndex;
    private static byte[] keyCharOffsets;
    private static byte[] keyChars;
    private static boolean inputConfirmed;
    private static boolean inputTouched;
    private static int[] entityData;
    private static int stateTimer;
    private static Slot[] slots;
    private static int slotIndex;
    private static int slotLimit;
    private static short[] shortTable;
    private static byte[] levelData;
    private static int[] cursorPositions;
    private static int selectedOption;
    private static int option4Value;
    private static int option3Value;
    private static int option8Value;
    private static int option7Value;
    private static int option5Value;
    private static int option9Value;
    private static int optionCount;
    private static int optionValue;
    private static boolean optionsApplied;
    private static int panelWidth;
    private static int panelHeight;
    private static boolean demoMode;
    private static boolean screenDirty;
    private static boolean inputLocked;
    private static boolean messageShown;
    private static boolean cursorAutoMove;
    private static boolean bonusActive;
    private static int[] lineOffsets;
    private static int currentMessage;
    private static String[] stringTable;
    private int decodedCount = 0;
    private Image logo;
    private int elapsedTicks;
    private long lastTimestamp;
    private static int decodeProgress;

    /**
     * Loads the labels of one group once. Group g owns labels flagArray[1084+g] up to, but not
     * including, flagArray[1085+g]. The group counts as loaded when its first label is non-null.
     * markLoad is given imageOffsets[group]. An exception ends the read silently, which can leave
     * the group partly filled.
     */
    private static void loadStrings(int group) {
        if (labels[flagArray[group + 1084]] != null) {
            return;
        }

        try {
            markLoad("l", (long) imageOffsets[group + 0]);
            for (int j = flagArray[group + 1084]; j < flagArray[1084 + (group + 1)]; j++) {
                labels[j] = dataStream.readUTF();
            }
            finishLoad();
        } catch (Exception ex) {
        }
    }

    // Replaces the placeholder "%index" in text with value
    private static String replaceParam(String text, String value, int index) {
        String token = new StringBuffer().append("%").append(index).toString();
        int pos;
        if ((pos = text.indexOf(token)) == -1) {
            return text;
        }
        return new StringBuffer().append(text.substring(0, pos)).append(value)
                .append(text.substring(pos + token.length(), text.length())).toString();
    }

    /**
     * values[0] replaces "%1", values[1] replaces "%2", and so on, first occurrence only. For
     * example, "Level %1 of %2" with {"3","9"} gives "Level 3 of 9".
     */
    private static String formatParams(String text, String[] values) {
        for (int i = 0; i < values.length; i++) {
            text = replaceParam(text, values[i], i + 1);
        }
        return text;
    }

    /**
     * Drops every queued event and every held key. Used when the 19-entry queue is full, so any
     * press lost this way also has its release ignored later.
     */
    private static void clearKeyStates() {
        flashCounter = 0;
        for (int i = 0; i < 110; i++) {
            keyDown[i] = false;
        }
    }

    /**
     * Queues a press for processKeyEvents instead of acting on the UI thread. The notifyAll wakes
     * any thread waiting on lock.
     */
    public final void keyPressed(int key) {
        Object unusedRef = null;
        long unusedTime = 0L;
        Object unusedRef2 = null;
        eventTimestamp = (int) getTimeMillis();
        boolean tooHigh;
        boolean tooLow;
        synchronized (lock) {
            lock.notifyAll();
            // A code is accepted only when key+50 is within 0..109, the size of keyDown.
            tooHigh = key + 50 >= 110;
            tooLow = key < -50;
        }

        if (tooHigh | tooLow) {
            return;
        } else {
            dirty = true;
            // The queue holds at most 19 events (indices 0..18). A full queue is emptied before
            // adding, so itemCounts and cleared need at least 19 entries.
            if (flashCounter >= 19) {
                clearKeyStates();
            }

            key += 50;
            itemCounts[flashCounter] = key;
            cleared[flashCounter] = true;
            ++flashCounter;
        }
    }

    /**
     * Same queueing as keyPressed, with cleared=false marking a release. It does not notify lock
     * and does not record a timestamp.
     */
    public final void keyReleased(int key) {
        if ((key + 50 >= 110) | (key < -50)) {
            return;
        }

        dirty = true;
        if (flashCounter >= 19) {
            clearKeyStates();
        }

        itemCounts[flashCounter] = key + 50;
        cleared[flashCounter] = false;
        ++flashCounter;
    }

    // Handles the key presses and releases queued since the last call
    private static void processKeyEvents() {
        for (int i = 0; i < flashCounter; i++) {
            int key = itemCounts[i];
            // cleared[i] true is a press and false is a release.
            if (cleared[i]) {
                keyDown[key] = true;
                if (editMode) {
                    if (!handleKeyEvent(key, true)) {
                        // Key 46 ends the current multi-tap, so the next press of the same digit
                        // appends a new character.
                        if (matchesKey(key, 46)) {
                            lastDigitKey = -1;
                        } else {
                            // Indices 98..107 are key codes 48..57, the MIDP number keys 0..9,
                            // after the +50 shift.
                            int offset = key - 98;
                            int digit = offset >= 0 && offset <= 9 ? offset : -1;
                            if (digit != -1) {
                                // Repeated presses of the same digit key cycle through its characters
                                if (lastDigitKey == digit && currentTime - lastKeyTime < 1000) {
                                    if (++charCycleIndex == keyCharOffsets[digit + 1] - keyCharOffsets[digit]) {
                                        charCycleIndex = 0;
                                    }
                                    if (hint.length() > 0) {
                                        hint = hint.substring(0, hint.length() - 1);
                                    }
                                    hint = new StringBuffer().append(hint)
                                            .append((char) keyChars[keyCharOffsets[digit] + charCycleIndex]).toString();
                                } else if (lastDigitKey != digit || currentTime - lastKeyTime >= 1000) {
                                    charCycleIndex = 0;
                                    if (hint.length() == hintMaxLength) {
                                        hint = hint.substring(0, hint.length() - 1);
                                    }
                                    hint = new StringBuffer().append(hint)
                                            .append((char) keyChars[keyCharOffsets[digit] + charCycleIndex]).toString();
                                }
                                lastKeyTime = currentTime;
                                lastDigitKey = digit;
                            } else if (matchesKey(key, 196625)) {
                                inputConfirmed = true;
                            } else if (matchesKey(key, 131102)) {
                                if (hint.length() > 0) {
                                    hint = hint.substring(0, hint.length() - 1);
                                    charCycleIndex = 0;
                                    cursorVisible = true;
                                }
                                lastKeyTime = currentTime;
                                lastDigitKey = -1;
                            }
                        }
                    }
                } else {
                    if (navigationFlags != 0) {
                        if (navigationFlags == 0) {
                            continue;
                        }
                        boolean handled;
                        // Bit 1 of navigationFlags lets the key groups at flagArray[13] and
                        // flagArray[15] navigate. The first navigates with 4 and the second with
                        // 2, and handled keys go no further.
                        if ((navigationFlags & 1) == 1) {
                            if (matchesKey(key, 131085)) {
                                handleNavigation(4);
                                handled = true;
                            } else if (matchesKey(key, 131087)) {
                                handleNavigation(2);
                                handled = true;
                            } else {
                                handled = false;
                            }
                        } else {
                            handled = false;
                        }
                        if (handled) {
                            continue;
                        }
                    }
                    if (!handleKeyEvent(key, true)) {
                        if (!isGameRunning) {
                            if (!overlayShown && !isMenuOpen) {
                                if (dragging2) {
                                    // The continue screen reacts only to the group 262166 (4<<16 |
                                    // 22), and only when canContinue is set. It then restarts at
                                    // state 1 and drops events still queued.
                                    if (canContinue && matchesKey(key, 262166)) {
                                        dragging2 = false;
                                        changeState(1);
                                        selectMenu(1);
                                        resetLevel();
                                        clearKeyStates();
                                    }
                                } else {
                                    switch (menuMode) {
                                        case 1:
                                            if (handleMenuKey(key, hasSelection && selectedIndex >= 0 ? highScores[selectedIndex] : 0)) {
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                        } else {
                            if (!isInputBlocked()) {
                                boolean fire = matchesKey(key, 131083);
                                int dx = matchesKey(key, 131076) ? -1 : matchesKey(key, 131078) ? 1 : 0;
                                int dy = matchesKey(key, 131072) ? -1 : matchesKey(key, 131074) ? 1 : 0;
                                if (peekState() != 5 && peekState() != 7) {
                                    if (peekState() == 8) {
                                        if (demoMode && fire) {
                                            onDemoAction();
                                        }
                                        // During the first 450 timer units of state 8, keys move
                                        // the selection. After that, and once isReady(600) holds,
                                        // horizontal keys change the option value.
                                        if (stateTimer < 450) {
                                            handleDirection(fire, dx, dy);
                                            continue;
                                        }
                                        if (isReady(600)) {
                                            boolean confirm = fire || matchesKey(key, 44);
                                            int step = dx;
                                            if (peekState() != 8 && !isOptionsActive()) {
                                                continue;
                                            }
                                            // Option 9 runs in the opposite direction to the key.
                                            if (selectedOption == 9) {
                                                step = -step;
                                            }
                                            if (step != 0) {
                                                optionsApplied = false;
                                                optionValue = wrapValue(optionValue + step, optionCount);
                                                if (selectedOption == 4) {
                                                    option4Value = optionValue;
                                                } else if (selectedOption == 3) {
                                                    option3Value = optionValue;
                                                } else if (selectedOption == 8) {
                                                    option8Value = optionValue;
                                                } else if (selectedOption == 7) {
                                                    option7Value = optionValue;
                                                } else if (selectedOption == 9) {
                                                    option9Value = optionValue;
                                                } else if (selectedOption == 5) {
                                                    option5Value = optionValue;
                                                }
                                                int option = selectedOption;
                                                removeEffect(53);
                                                int effect = spawnEffect(3, 53, -1, 400);
                                                entityData[effect * 10 + 7] = step;
                                                removeEffect(55);
                                                // The highlight defaults to half the panel, centred
                                                // on screen. With a 200-pixel-high panel, option 9
                                                // sits 50 pixels below centre and is 80 high at 4/5
                                                // of the panel width. Option 7 is 33 high and 10
                                                // above centre. Option 5 is 40 high and 50 above
                                                // centre.
                                                int width = panelWidth / 2;
                                                int height = panelHeight / 2;
                                                int y = screenHeight >> 1;
                                                if (option == 9) {
                                                    y = (screenHeight >> 1) + panelHeight / 4;
                                                    height = (panelHeight << 2) / 10;
                                                    width = (panelWidth << 2) / 5;
                                                } else if (option == 7) {
                                                    y = (screenHeight >> 1) - panelHeight / 20;
                                                    height = panelHeight / 6;
                                                } else if (option == 5) {
                                                    y = (screenHeight >> 1) - panelHeight / 4;
                                                    height = panelHeight / 5;
                                                    width = (panelWidth << 2) / 5;
                                                }
                                                startAnimation(55, screenWidth >> 1, y, width, height, 200, 400, false);
                                                triggerEvent(2, 1, 1);
                                                if (demoMode) {
                                                    if (currentMessage != 20 && currentMessage != 21) {
                                                        showMessage(getPendingCount() > 0 ? 19 : 17);
                                                    }
                                                    saveOptions();
                                                }
                                                refreshScreen();
                                                continue;
                                            }
                                            if (confirm) {
                                                confirmSelection(true);
                                            }
                                        }
                                        continue;
                                    }
                                    if (peekState() != 10) {
                                        continue;
                                    }
                                    if (dx == 0 && dy == 0) {
                                        if (!matchesKey(key, 44)) {
                                            if (!matchesKey(key, 131083)) {
                                                continue;
                                            }
                                            // Fire in state 10 ends the round only when input is
                                            // unlocked and no usable slot remains. Enough value
                                            // without the bonus gives state 12. With the bonus it
                                            // gives state 13 and sets bonusActive. Otherwise state
                                            // 13 is used only when a required amount exists.
                                            if (!inputLocked && (slotIndex == slotLimit || slots[slotIndex].count <= 0)) {
                                                if (getValue(isAltMode() ? 156 : 6) >= getRequiredAmount() && !hasBonus()) {
                                                    setState(12);
                                                } else if (hasBonus() && getValue(isAltMode() ? 156 : 6) >= getRequiredAmount()) {
                                                    bonusActive = true;
                                                    setState(13);
                                                    triggerEvent(35, 1, 1);
                                                } else if (getRequiredAmount() > 0) {
                                                    setState(13);
                                                    triggerEvent(35, 1, 1);
                                                }
                                            }
                                        }
                                    } else {
                                        moveCursor(directionIndex(dx, dy));
                                        cursorAutoMove = false;
                                    }
                                } else {
                                    if (matchesKey(key, 92)) {
                                        goBack();
                                        continue;
                                    }
                                    if (fire || dx != 0 || dy != 0) {
                                        inputTouched = true;
                                    }
                                    // While input is locked, a fire or key 44 press does not act.
                                    // It falls through to the unlock below, so the first such
                                    // press only unlocks.
                                    if (!fire && !matchesKey(key, 44) || !inputLocked) {
                                        handleDirection(fire || matchesKey(key, 44), dx, dy);
                                        if (demoMode && fire) {
                                            onDemoAction();
                                        }
                                        continue;
                                    }
                                }
                                // Also reached after every key in state 10, so any key there
                                // clears the lock.
                                inputLocked = false;
                            }
                        }
                    }
                }
            } else if (keyDown[key]) {
                keyDown[key] = false;
                if (!editMode) {
                    handleKeyEvent(key, false);
                }
            }
        }
        // Events are processed in arrival order and the queue is then emptied. Presses handled
        // here are not seen again.
        flashCounter = 0;
    }

    /**
     * key2 below 65536 is one key index. Larger values pack a count in the high 16 bits and a
     * start into flagArray in the low 16 bits. For example, 131085 checks flagArray[13] and
     * flagArray[14]. Listed entries of 110 or more are skipped.
     */
    private static boolean isKeyHeld(int key) {
        if (key < 65536) {
            return key >= 110 ? false : keyDown[key];
        } else {
            for (int i = 0; i < key >> 16; ++i) {
                short val;
                if ((val = flagArray[(key & '\uffff') + i]) < 110 && (keyDown[val])) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Same encoding as isKeyHeld: a single index is compared directly, and a packed value matches
     * any listed entry.
     */
    private static boolean matchesKey(int key1, int key2) {
        if (key2 < 65536) {
            if (key1 == key2) {
                return true;
            } else {
                return false;
            }
        } else {
            for (int i = 0; i < key2 >> 16; ++i) {
                if (flagArray[(key2 & '\uffff') + i] == key1) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * frameReady drops until paint finishes. inGame2 lets the next paint draw, and serviceRepaints
     * asks for it at once.
     */
    private void requestRepaint() {
        frameReady = false;
        inGame2 = true;
        repaint();
        serviceRepaints();
    }

    public final void paint(Graphics g) {
        // Startup screen: decodes one string per frame and shows the logo
        if (decodeProgress < 1) {
            if (decodedCount < 20) {
                stringTable[decodedCount] = decodeString(stringTable[decodedCount]);
                ++decodedCount;
            }
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(0xffffff);
            if (logo != null) {
                g.drawImage(logo, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
            }
            return;
        }
        keyFlags = -1;
        // Repaints not requested through requestRepaint draw nothing and leave frameReady
        // unchanged.
        if (!inGame2) {
            return;
        }
        inGame2 = false;
        graphics = g;
        if (fullRepaint) {
            fillArea(0, 0, screenWidth, screenHeight);
        }

        if (hasTarget) {
            // Each busy frame adds 1 to 3 dots. The box is the text width plus a quarter, so 80
            // pixels of text give a 100-pixel box, with a red copy offset by 1 and 2 pixels as a
            // shadow.
            if (busy) {
                String dots = labels[19];
                for (int i = 0; i < 1 + dotsPhase % 3; i++) {
                    dots = new StringBuffer().append(dots).append(".").toString();
                }
                dotsPhase++;

                int x;
                int width = (x = measureText(0, new StringBuffer().append(labels[19]).append("...").toString())) + (x >> 2);
                int height2 = fontSmall.getHeight();
                int rectY = (screenHeight >> 1) - (height2 >> 1) - height2;
                graphics.setColor(16711680);
                graphics.fillRect((screenWidth >> 1) - (width >> 1) - 1, rectY + 2, width, height2 << 1);
                graphics.setColor(1223646);
                graphics.fillRect((screenWidth >> 1) - (width >> 1), rectY, width, height2 << 1);
                graphics.setColor(16777215);
                graphics.drawRect((screenWidth >> 1) - (width >> 1), rectY, width, height2 << 1);
                drawText(0, dots, (screenWidth >> 1) - (measureText(0, new StringBuffer().append(labels[19]).append("...").toString()) >> 1), screenHeight >> 1, 36);
                busy = false;
            } else {
                drawLoadingBar();
            }
        } else if (editMode) {
            if (fullRepaint) {
                paintFrame();
                drawGrid();
                paintAll();
            }
            String text = hint;
            // The width includes the "_" so that the text and cursor are centred together.
            int textWidth2 = measureText(3, text) + measureText(3, "_");
            int textHeight2 = (screenHeight >> 1) + boxHeight / 2 - lineOffsets[1];

            graphics.setColor(16739830);
            drawText(3, text, (screenWidth >> 1) - textWidth2 / 2, textHeight2, 36);
            if (cursorVisible) {
                graphics.setColor(0xffffff);
                drawText(3, "_", (screenWidth >> 1) + textWidth2 / 2, textHeight2, 40);
            }
            int row = highlightedRow;

            if (!busy) {
                bufTime = 0;
                graphics.setColor(0xffffff);
                if (row != -1) {
                    // In landscape the labels go to the right edge. The margin is 1/64 of the
                    // width, 3 pixels on a 240-wide screen.
                    if (screenWidth > screenHeight) {
                        drawText(3, labels[row], screenWidth - (screenWidth >> 6), screenHeight - 1 - clearSlots(3), 8|16);
                    } else {
                        drawText(3, labels[row], screenWidth >> 6, screenHeight - 1 - clearSlots(3), 4|16);
                    }
                }

                if (screenWidth > screenHeight) {
                    drawText(3, labels[34], screenWidth - (screenWidth >> 6), screenHeight >> 6, 8|16);
                } else {
                    drawText(3, labels[34], screenWidth - (screenWidth >> 6), screenHeight - 1 - clearSlots(3), 8|16);
                }
            }
        } else if (!isGameRunning) {
            fillArea(0, 0, screenWidth, screenHeight);
            int selectedItem;
            if (isMenuOpen) {
                // A negative index or no selection passes item 0.
                if (hasSelection && selectedIndex >= 0) {
                    selectedItem = highScores[selectedIndex];
                } else {
                    selectedItem = 0;
                }
                paintScreen(selectedItem);
            } else if (dragging2) {
                updateTimeline();
            } else {
                keyUp = true;
                if (hasSelection && selectedIndex >= 0) {
                    selectedItem = highScores[selectedIndex];
                } else {
                    selectedItem = 0;
                }
                paintScreen(selectedItem);
            }
        } else {
            fillArea(0, 0, screenWidth, screenHeight);
            switch (peekState()) {
                case 1:
                    drawGrid();
                    break;
                case 2:
                    drawGrid();
                    if (isReady(500)) {
                    }
                    break;
                case 3:
                    paintPanels();
                    break;
                case 4:
                    drawLoadingBar();
                    break;
                case 5:
                    paintFrame();
                    break;
                case 6:
                    paintFrame();
                    break;
                case 7:
                    paintFrame();
                    if (!demoMode) {
                        drawGrid();
                    }
                    break;
                // States 16 to 19 draw the frame and grid. Only 18 overlays paintAll here, so it
                // is skipped below to avoid drawing it twice.
                case 16:
                case 17:
                case 18:
                case 19:
                    paintFrame();
                    drawGrid();
                    if (peekState() == 18) {
                        paintAll();
                    }
                    break;
                case 8:
                    paintFrame();
                    break;
                case 11:
                    paintFrame();
                    break;
                case 9:
                    paintFrame();
                    break;
                case 10:
                    paintFrame();
                    break;
                case 12:
                    paintFrame();
                    drawGrid();
                    if (isReady(500)) {
                    }
                    break;
                case 13:
                    paintFrame();
                    drawGrid();
                    if (isReady(500)) {
                    }
                    break;
                case 14:
                    paintFrame();
                    drawGrid();
                    if (isReady(500)) {
                    }
                    break;
                case 15:
                    paintFrame();
                    drawGrid();
                    if (isReady(500)) {
                    }
                    break;
            }
            // The loading bar of state 4 is drawn without the overlay.
            if ((peekState() != 18) && (peekState() != 4)) {
                paintAll();
            }
            // Only in-game frames clear fullRepaint. The menu and edit screens keep it set.
            fullRepaint = false;
        }
        frameReady = true;
    }

    /**
     * Shows the busy overlay and blocks until paint has drawn it. It does nothing while a previous
     * frame is unfinished. Afterwards fullRepaint makes the next frame redraw the whole screen
     * over the overlay.
     */
    private static void waitForPaint() {
        if (!frameReady) {
            return;
        }
        dragging = false;
        hasTarget = true;
        instance.requestRepaint();

        do {
            try {
                Thread.yield();
            } catch (Exception ex) {
            }
        } while (!frameReady);

        hasTarget = false;
        fullRepaint = true;
    }

    public GameScreen() {
        super(false);
    }

    /**
     * super(false) keeps key events going to keyPressed and keyReleased. The thread is created
     * here but not started.
     */
    public GameScreen(S mdl) {
        super(false);
        midlet = mdl;
        instance = this;

        setFullScreenMode(true);

        gameThread = new Thread(this);
    }

    /**
     * A true result from platformRequest means the MIDlet has to exit before the request is
     * handled, so the game exits. The method returns true whenever the call does not throw.
     */
    private static boolean openUrl(String url) {
        try {
            if (((MIDlet) midlet).platformRequest(url)) {
                exitGame();
            }

            return true;
        } catch (Exception ex) {
            return false;
        }
    }
}
