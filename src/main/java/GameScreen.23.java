import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * All state is static. updateIntro calls keyPressed through instance, so instance must be set
 * before the intro runs.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] palette;
    private static int gameState;
    private static int nextState;
    private static byte[] resourceData;
    private static byte[] levelData;
    private static int levelIndex;
    private static byte[] mapData;
    private static int mapWidth;
    private static int mapHeight;
    private static int screenWidth;
    private static int screenHeight;
    private static int viewX;
    private static int viewY;
    private static int tick;
    private static int keyState;
    private static int pressedKeys;
    private static int lastKey;
    private static int menuIndex;
    private static int frameDelta;
    private static int score;
    private static int money;
    private static byte[] saveData;
    private static short[] keyTable;
    private static String[] texts;
    private static Graphics graphics;
    private static DataOutputStream saveStream;
    public static Thread gameThread;
    private static GameScreen instance;
    private static int stateTimer;
    private static int fadeLevel;
    private static int loadProgress;
    private static int menuScroll;
    private static int menuCount;
    private static int dialogX;
    private static int dialogY;
    private static int dialogWidth;
    private static int dialogHeight;
    private static int dialogId;
    private static int textScroll;
    private static short[] pageLimits;
    private static int pageCount;
    private static String statusText;
    private static int panelWidth;
    private static int panelHeight;
    private static int textStart;
    private static int textEnd;
    private static int textLineHeight;
    private static int textLayout;
    private static int cursorBlink;
    private static int animFrame;
    private static int animTimer;
    private static int shakeX;
    private static int shakeY;
    private static int flashTimer;
    private static byte[] unlockFlags;
    private static int comboCount;
    private static Popup[] popups;
    private static int popupHead;
    private static int popupTail;
    private static int[] objectX;
    private static int[] objectY;
    private static int[] objectType;
    private static int[] objectState;
    private static int[] objectTimer;
    private static int[] objectValue;
    private static short[] spriteFrames;
    private static int cellCount;
    private static byte[] cellTypes;
    private static byte[] cellLevels;
    private static byte[] cellColumns;
    private static byte[] cellRows;
    private static byte[] cellFlags;
    private static byte[] cellOwners;
    private static byte[] cellStates;
    private static int cursorColumn;
    private static int cursorRow;
    private static int[] prices;
    private static boolean isPaused;
    private static boolean isDirty;
    private static int selectedUpgrade;
    private static int hoveredUpgrade;
    private static int upgradeValue;
    private static int availableCells;
    private static int[] cellPrices;
    private static boolean purchasePromptShown;
    private static int[] shopOffsets;
    private static byte[] shopFlags;
    private static int currentMusic;
    private static int musicLoops;
    private static int requestedMusic;
    private static int introTime;
    private static int introPage;
    private static int introX;
    private static boolean introHold;
    private static int[] tweenSteps;
    private static int tweenIndex;
    private static boolean tweenWaiting;
    private static boolean tweenDone;
    private static int tweenCount;
    private static int tweenTime;
    private static int tweenIdleTime;
    private static int panelTargetWidth;
    private static boolean resultShown;
    private static int splashLayout;
    private static int splashImage;
    private static int resultDialog;
    private static int resultDialogOffset;
    private static short[] resultLayout;
    private static int boxWidth;
    private static int boxHeight;
    private static boolean useOverrideLevels;
    private static int overrideFlags;
    private static int overrideLevelA;
    private static int overrideLevelB;

    private static void paintStatusLine(int x, int y) {
        String valueTemplate = texts[154];
        int gap = textWidth(3, " ");
        int upgrade = -1;
        // A selected upgrade takes precedence over the hovered one.
        if (selectedUpgrade > -1) {
            upgrade = selectedUpgrade;
        } else if (hoveredUpgrade > -1) {
            upgrade = hoveredUpgrade;
        }
        if (upgrade > -1) {
            String name = texts[upgrade + 306];
            if (upgradeValue > -1 && selectedUpgrade > -1) {
                // Parameter 1 gets the difference between upgradeValue and
                // valueForLevel(selectedUpgrade).
                String bonus = fillParam(valueTemplate, new StringBuffer().append("").append(upgradeValue - valueForLevel(selectedUpgrade)).toString(), 1);
                drawText(3, name, x, y, 20);
                int bonusX = x + textWidth(3, name) + gap;
                drawText(4, bonus, bonusX, y, 20);
                x = bonusX + textWidth(3, bonus) + gap;
            } else {
                drawText(3, name, x, y, 20);
                x = x + textWidth(3, name) + gap;
            }
        }
        // The label starts two gaps after the last drawn text.
        int labelX = x + (gap << 1);
        String label = texts[304];
        drawText(3, label, labelX, y, 20);
        int valueX = labelX + textWidth(3, label);
        // The value comes from save slot 156 in the alternate mode and slot 6 otherwise.
        drawText(4, numberText(readSavedInt(isAltMode() ? 156 : 6)), valueX, y, 20);
    }

    /**
     * Gives the largest level whose valueForLevel is strictly below value: 10 gives 0, 25 gives 2,
     * 55 gives 5 and 60 gives 6. Java division truncates toward zero, so 0 also gives 0.
     */
    private static int levelForValue(int value) {
        int level;
        if (value > 50) {
            level = 5 + (value - 51) / 5;
        } else {
            level = (value - 1) / 10;
        }
        return level;
    }

    /**
     * Ten per level up to level 5, then five per level: level 3 is 30, level 7 is 60.
     */
    private static int valueForLevel(int level) {
        int value;
        if (level < 5) {
            value = level * 10;
        } else {
            value = 50 + (level - 5) * 5;
        }
        return value;
    }

    private static void releaseShop() {
        cellPrices = null;
        shopOffsets = null;
        shopFlags = null;
    }

    // Index of the name/description text pair for the item under the cursor, or -1.
    private static int itemTextIndex() {
        int cell;
        if ((cell = cellAt(cursorColumn, cursorRow)) == 0) {
            return -1;
        }
        int type;
        if ((type = cellInfo(cell, 0)) >= 1 && type <= 6) {
            // Name and description sit next to each other, and types 1 to 6 interleave with 21 to
            // 26 at a stride of four. Type 1 uses 185 and 186, type 21 uses 183 and 184.
            return 185 + (type - 1 << 2);
        }
        if (type >= 21 && type <= 26) {
            return 183 + (type - 21 << 2);
        }
        // The level comes from the override when set, otherwise from the save slot of the active
        // mode. Levels 0 to 3 select texts 207 to 213.
        if (type == 8 && (useOverrideLevels ? overrideLevelA : isAltMode() ? (int) saveData[162] : (int) saveData[16]) < 4) {
            return 207 + ((useOverrideLevels ? overrideLevelA : isAltMode() ? (int) saveData[162] : (int) saveData[16]) << 1);
        }
        if (type == 9 && (useOverrideLevels ? overrideLevelB : isAltMode() ? (int) saveData[161] : (int) saveData[15]) < 4) {
            return 215 + ((useOverrideLevels ? overrideLevelB : isAltMode() ? (int) saveData[161] : (int) saveData[15]) << 1);
        }
        if (type == 17 && (isAltMode() ? saveData[160] : saveData[14]) < 3) {
            return 223 + ((isAltMode() ? saveData[160] : saveData[14]) << 1);
        }
        // Unlocked upgrades of types 18 to 20 return -1 without testing the later types.
        if (type >= 18 && type <= 20) {
            int upgrade;
            if (!isUnlocked(upgrade = type - 18)) {
                return 229 + (upgrade << 1);
            }
        } else {
            if (type >= 27 && type <= 30 && !isBuilt(type)) {
                // Types 27 and 29 share text 235; types 28 and 30 share 237.
                return 235 + ((type - 27) % 2 << 1);
            }
            if (type == 31 && (useOverrideLevels ? (overrideFlags & 0x80000000) == 0 : (isAltMode() ? saveData[180] : saveData[151]) <= 0)) {
                return 239;
            }
        }
        return -1;
    }

    private static void refreshPrices() {
        // Slot 0 stands for "no cell", which cellAt returns on empty ground. priceAtCursor reads
        // it directly, so it must stay -1. The array needs cellCount + 1 entries because cells are
        // numbered from 1.
        cellPrices[0] = -1;
        for (int cell = 1; cell <= cellCount; cell++) {
            cellPrices[cell] = priceOf(cell);
        }
        updateShop(true);
    }

    private static boolean hasPurchasableItem() {
        for (int cell = 1; cell <= cellCount; cell++) {
            // A price of 0 counts as not purchasable.
            if (priceOf(cell) > 0) {
                return true;
            }
        }
        return false;
    }

    private static int priceAtCursor() {
        int cell = cellAt(cursorColumn, cursorRow);
        return cellPrices[cell];
    }

    private static int priceOf(int cell) {
        if (cell == 0) {
            return -1;
        }
        // Cell n is available when bit n-1 of availableCells is set. An int shift uses only its
        // low five bits, so cell 33 reads bit 0 again.
        if ((availableCells & 1 << cell - 1) == 0) {
            return -1;
        }
        int type;
        // Price slots interleave. Types 21 to 26 use even slots 0 to 10 and types 1 to 6 the odd
        // slots 1 to 11. Then come type 8 at 12 to 15, type 9 at 16 to 19, type 17 at 20 to 22,
        // types 18 to 20 at 23 to 25, types 27 to 30 at 26 to 29 and type 31 at 30. These
        // conditions must match itemTextIndex, or a priced item gets no prompt text.
        if ((type = cellInfo(cell, 0)) >= 1 && type <= 6) {
            return prices[0 + (type - 1 << 1) + 1];
        }
        if (type >= 21 && type <= 26) {
            return prices[0 + (type - 21 << 1)];
        }
        if (type == 8 && (useOverrideLevels ? overrideLevelA : isAltMode() ? (int) saveData[162] : (int) saveData[16]) < 4) {
            return prices[12 + (useOverrideLevels ? overrideLevelA : isAltMode() ? (int) saveData[162] : (int) saveData[16])];
        }
        if (type == 9 && (useOverrideLevels ? overrideLevelB : isAltMode() ? (int) saveData[161] : (int) saveData[15]) < 4) {
            return prices[16 + (useOverrideLevels ? overrideLevelB : isAltMode() ? (int) saveData[161] : (int) saveData[15])];
        }
        if (type == 17 && (isAltMode() ? saveData[160] : saveData[14]) < 3) {
            return prices[20 + (isAltMode() ? saveData[160] : saveData[14])];
        }
        if (type >= 18 && type <= 20) {
            int upgrade;
            if (!isUnlocked(upgrade = type - 18)) {
                return prices[upgrade + 23];
            }
        } else {
            if (type >= 27 && type <= 30 && !isBuilt(type)) {
                return prices[type + 26 - 27];
            }
            if (type == 31 && (useOverrideLevels ? (overrideFlags & 0x80000000) == 0 : (isAltMode() ? saveData[180] : saveData[151]) <= 0)) {
                return prices[30];
            }
        }
        return -1;
    }

    private static void hidePurchasePrompt() {
        purchasePromptShown = false;
    }

    private static boolean isBasicUpgradeSelected() {
        int cell;
        int type;
        if ((type = (cell = cellAt(cursorColumn, cursorRow)) > 0 ? cellInfo(cell, 0) : 0) == 18
                && (useOverrideLevels ? overrideLevelA : isAltMode() ? (int) saveData[162] : (int) saveData[16]) == 0) {
            return true;
        }
        return false;
    }

    private static boolean showPurchasePrompt() {
        int price = priceAtCursor();
        int textIndex = itemTextIndex();
        int cell;
        int type = (cell = cellAt(cursorColumn, cursorRow)) > 0 ? cellInfo(cell, 0) : 0;
        // Returns false and shows nothing when the item has no text, even if it has a price.
        if (textIndex >= 0) {
            // Types 18 to 20 use their own template. Parameter 1 is the name, 2 the description
            // and 3 the price.
            String template = type >= 18 && type <= 20 ? texts[179] : texts[178];
            String withName = fillParam(template, texts[textIndex], 1);
            String withDescription = fillParam(withName, texts[textIndex + 1], 2);
            fillParam(withDescription, numberText(price), 3);
            purchasePromptShown = false;
            showDialog(99, 7697781, 1, 2);
            return true;
        }
        return false;
    }

    /**
     * A type from 21 to 26 becomes 1 to 6 and counts in counters[0..5]. A type from 1 to 6 becomes
     * 11 to 16 and counts in counters[6..11], so counters needs twelve entries. Any other type is
     * rewritten unchanged. With keepCellInfo only the map tile changes, and the cell keeps
     * reporting its old type.
     */
    private static void upgradeCell(int cell, boolean keepCellInfo, byte[] counters) {
        if (cell > 0) {
            int type = cellInfo(cell, 0);
            int column = cellInfo(cell, 3);
            int row = cellInfo(cell, 2);
            // Cells with a negative column or row are skipped entirely, counters included.
            if (column >= 0 && row >= 0) {
                if (type >= 21 && type <= 26) {
                    if (counters != null) {
                        counters[0 + (type - 21)]++;
                    }
                    type -= 20;
                } else if (type >= 1 && type <= 6) {
                    if (counters != null) {
                        counters[6 + (type - 1)]++;
                    }
                    type += 10;
                }
                if (!keepCellInfo) {
                    setCellInfo(cell, 0, type);
                }
                setTile(column, row, type);
            }
        }
    }

    private static int upgradeFirstOfType(int type, boolean keepCellInfo) {
        for (int cell = 1; cell <= cellCount; cell++) {
            if (cellInfo(cell, 0) == type) {
                upgradeCell(cell, keepCellInfo, null);
                return cell;
            }
        }
        // 0 when no cell has the type, the same "no cell" value cellAt uses.
        return 0;
    }

    private static void stopMusic() {
        stopAudio();
        if (currentMusic > -1) {
            freeAudio(currentMusic);
        }
        // Cleared so the next playMusic always starts playback, even for the same track.
        currentMusic = -1;
    }

    private static void playMusic(int music, int loops) {
        // sound disabled in the settings: only remember the request
        if (saveData[2] == 0) {
            currentMusic = -1;
            requestedMusic = music;
            return;
        }
        // Asking for the track already playing does not restart it.
        if (currentMusic != music) {
            currentMusic = music;
            requestedMusic = music;
            musicLoops = loops;
            stopAudio();
            playAudio(music, 200, musicLoops);
        }
    }

    private static void playSound(int sound) {
        playAudio(sound, 1, 1);
    }

    private static int introImage(int page) {
        switch (page) {
            case 1:
                return 728;
            case 2:
                return 29;
            default:
                return -1;
        }
    }

    private static int introImageWidth(int page) {
        int image;
        if ((image = introImage(page)) < 0) {
            return -1;
        }
        return imageWidth(image);
    }

    // Scrolls the intro images from right to left, holding each one briefly at the centre.
    private static void updateIntro() {
        updateFrameTime();
        introTime += frameDelta;
        if (introPage == 0) {
            if (introTime < 25) {
                return;
            }
            // Page 0 is a blank lead-in of 25 time units before the first image.
            introPage++;
            introTime -= 25;
        }
        int image;
        if ((image = introImage(introPage)) < 0) {
            // Past the last image, the intro ends by simulating a key press on the instance.
            if (introTime >= 25) {
                instance.keyPressed(keyTable[17] - 50);
            }
            return;
        }
        int width = introImageWidth(introPage);
        // Scrolls one pixel per 2000/screenWidth units, so a pass across the screen takes about
        // 2000. At width 240 that is 8 units per pixel, rounded down by integer division.
        while (!introHold && introTime > 2000 / screenWidth) {
            if (--introX < -width) {
                introPage++;
                // The next image starts just off the right edge. Past the last page
                // introImageWidth returns -1, and -1 / 2 is 0, so that start is screenWidth.
                introX = screenWidth + introImageWidth(introPage) / 2;
                // Nothing is drawn on the frame a page changes.
                image = -1;
            }
            // introX moves one pixel at a time, so an image entering from the right meets the
            // centre exactly and gets the 750-unit hold.
            if (introX == screenWidth >> 1) {
                introHold = true;
            }
            introTime -= 2000 / screenWidth;
        }
        if (introHold && introTime > 750) {
            introHold = false;
            introTime -= 750;
        }
        if (image > 0) {
            drawImage(image, introX, screenHeight >> 1, 3, 0);
        }
    }

    private static void resetTween() {
        tweenIndex = -1;
        tweenWaiting = true;
        tweenDone = false;
        tweenCount = 0;
        tweenTime = 0;
        tweenIdleTime = 0;
        // Every slot is -1, so an id of -1 marks the end of the queue and hasTween only needs to
        // check slot 0.
        fill(tweenSteps, -1);
    }

    // Each step takes three slots: id, easing kind, duration.
    private static void addTweenStep(int id, int easing, int duration) {
        // There is no bounds check. tweenSteps must keep at least one free triple after the last
        // step, because nextTweenStep reads the id past the last step to detect the end.
        int base = tweenCount * 3;
        tweenSteps[base] = id;
        tweenSteps[base + 1] = easing;
        tweenSteps[base + 2] = duration;
        tweenCount++;
    }

    private static boolean hasTween() {
        if (tweenSteps[0] > -1) {
            return true;
        }
        return false;
    }

    private static int tweenStepStart() {
        int start = 0;
        // Sum of the durations of the steps before the current one.
        for (int i = 0; i < tweenIndex * 3; i += 3) {
            start += tweenSteps[i + 2];
        }
        return start;
    }

    private static void nextTweenStep() {
        int base = ++tweenIndex * 3;
        if (tweenSteps[base] == -1) {
            // resetTween leaves tweenWaiting set. tweenDone is set afterwards so it survives the
            // reset.
            resetTween();
            tweenDone = true;
        } else if (tweenSteps[base + 1] == 0) {
            tweenWaiting = true;
        }
        tweenIdleTime = 0;
    }

    // Progress of the given step in fixed point, 16384 meaning complete; -1 if it is not queued.
    private static int tweenProgress(int id) {
        if (!hasTween()) {
            return -1;
        }
        int found = -1;
        for (int i = 0; i < tweenSteps.length; i += 3) {
            if (tweenSteps[i] == id) {
                found = i;
                break;
            }
        }
        if (found == -1) {
            return -1;
        }
        // Time is measured from the start of the current step, whatever step id was asked for.
        int start = tweenStepStart();
        int duration = tweenSteps[found + 2];
        if (tweenSteps[found + 1] == 1) {
            // The linear result is not clamped. Before the step it is negative and past its end it
            // is above 16384, so callers clamp it.
            return 16384 * (tweenTime - start) / duration;
        }
        if (tweenSteps[found + 1] == 2) {
            int elapsed = tweenTime - start;
            if (elapsed < 0) {
                return 0;
            }
            if (elapsed > duration) {
                return 16384;
            }
            int slope = (0 - 65536) / duration;
            int bias = 131072;
            // Quadratic ease-out, elapsed * (2 - elapsed/duration) in 16.16 fixed point. With
            // duration 100 and elapsed 50 the slope is -655 and the inner term is 75, giving
            // 12288: three quarters done at half time.
            return (0 * (duration - (elapsed * (slope * elapsed + bias) >> 16)) + 16384 * (elapsed * (slope * elapsed + bias) >> 16)) / duration;
        }
        if (tweenSteps[found + 1] == 3) {
            int elapsed = tweenTime - start;
            // Ease-in that dips below zero for the first quarter of the step and is clamped there.
            // Duration 120 and elapsed 60 give 20, so 2730 out of 16384.
            int eased = (elapsed * 4 * elapsed / duration - elapsed) / 3;
            if (eased < 0) {
                return 0;
            }
            if (eased > duration) {
                return 16384;
            }
            return (0 * (duration - eased) + 16384 * eased) / duration;
        }
        return -1;
    }

    private static int currentTweenId() {
        if (tweenIndex < 0) {
            return -1;
        }
        int base = tweenIndex * 3;
        return tweenSteps[base];
    }

    private static int currentTweenEasing() {
        if (tweenIndex < 0) {
            return -1;
        }
        int base = tweenIndex * 3;
        return tweenSteps[base + 1];
    }

    private static boolean isTweenStopped() {
        if (!tweenWaiting && !tweenDone) {
            return false;
        }
        return true;
    }

    private static void openResult(int result) {
        if (resultLayout == null) {
            resultLayout = loadShorts(0, 102, 228, (short[]) null);
        }
        int firstGroup;
        // Results 0 and 2 load group 4 and count in saveData[153]. Results 1 and 3 load group 5
        // and count in saveData[154]. Result 4 loads and counts nothing.
        if ((firstGroup = result != 0 && result != 4 && result != 2 ? 0 : 1) != 0 && result != 4) {
            loadImages(4);
        } else if (result == 1 || result == 3) {
            loadImages(5);
        }
        if (result != 0 && result != 2) {
            if (result == 1 || result == 3) {
                saveData[154] = (byte) (saveData[154] + 1);
            }
        } else {
            saveData[153] = (byte) (saveData[153] + 1);
        }
        resultShown = true;
    }

    private static void closeResult() {
        // Both groups are released, whichever one openResult loaded.
        unloadImages(4);
        unloadImages(5);
        if (resultShown) {
            resultShown = false;
        }
        resultLayout = null;
    }

    private static void updateOverlay() {
        if (hasTween()) {
            int base = tweenIndex * 3;
            int duration = tweenSteps[base + 2];
            if (isTweenStopped()) {
                // The clock advances a fixed 20 per call, not by frameDelta. While stopped, only
                // the idle time grows.
                tweenIdleTime += 20;
            } else {
                tweenTime += 20;
                if (duration + tweenStepStart() <= tweenTime) {
                    nextTweenStep();
                }
            }
        }
        int tweenId = currentTweenId();
        if (isSplashTweenMode()) {
            // Runs every frame while no popup is open (head equal to tail means the queue is
            // empty), so the dialog appears as soon as the previous popup closes.
            if (tweenId == 3 && (popupHead == popupTail || popups[popupHead].phase <= 0)) {
                showDialog(11, resultDialog, -1, -1);
                closePopup();
            }
        } else {
            int easing;
            if ((easing = currentTweenEasing()) == 0 && tweenId != 9 && (popupHead == popupTail || popups[popupHead].phase <= 0)) {
                int style;
                if ((style = panelStyle()) != 5) {
                    // Target width is 90% of the frame image, capped at the screen width.
                    panelTargetWidth = limitTo(imageWidth(733), screenWidth) * 9 / 10;
                } else {
                    int layout = panelLayoutIndex();
                    // 362/1024 is about 0.354: a layout width of 512 gives a box 181 wide and a
                    // target of 162.
                    panelTargetWidth = (boxWidth = resultLayout[layout + 4] * 362 >> 10) * 9 / 10;
                }
                showDialog(11, resultDialog + resultDialogOffset, -1, -1);
                boxHeight = panelHeight + 7;
            }
        }
        if (tweenDone) {
            onTweenDone();
        }
    }

    private static void paintOverlay() {
        int tweenId = currentTweenId();
        if (isSplashTweenMode() && tweenId > 0 && tweenId <= 4 && splashImage > -1) {
            int offset = 0;
            int step;
            if ((step = currentTweenId()) == 1) {
                int progress;
                // Step 1 slides the splash from the bottom edge, at offset -h/2, up to the centre.
                // Step 4 then lifts it by a full screen height, off the top.
                offset = (16384 - clamp(progress = tweenProgress(1), 0, 16384)) * -(screenHeight >> 1) >> 14;
            } else if (step == 4) {
                int progress;
                int clamped = clamp(progress = tweenProgress(4), 0, 16384);
                offset = screenHeight * clamped >> 14;
            }
            imageWidth(splashImage);
            drawImage(splashImage, screenWidth >> 1, (screenHeight >> 1) - offset, 3, 0);
        }
        if (isSplashMode()) {
            paintSplashBackground();
            if (splashImage > -1) {
                int far = 99999999;
                if (splashLayout == 1) {
                    int y = limitTo((screenHeight >> 1) + far / 2, screenHeight);
                    int x = splashX();
                    drawImage(splashImage, x, y, 33, 0);
                } else if (splashLayout == 3) {
                    drawImage(splashImage, screenWidth >> 1, screenHeight >> 1, 3, 0);
                } else {
                    int x = splashX();
                    drawImage(splashImage, x, screenHeight >> 1, 3, 0);
                }
            }
        }
        int easing;
        if ((easing = currentTweenEasing()) == 0 && popupHead != popupTail && popups[popupHead].phase > 0) {
            // position is packed as x in the high and y in the low 16 bits
            int position = panelPosition();
            int left = position >> 16;
            // Casting to short sign-extends y, and the arithmetic shift keeps the sign of x, so
            // negative positions survive.
            int top = (short) position;
            int style = panelStyle();
            int baseLeft = left;
            int baseTop = top;
            int frameHeight;
            int frameWidth;
            if (style != 5) {
                frameHeight = frameHeightFor(panelHeight);
                frameWidth = imageWidth(733);
                panelTargetWidth = limitTo(imageWidth(733), screenWidth) * 9 / 10;
                int maxHeight = panelMaxHeight();
                // Styles 1 and 3 grow upward: a panel taller than the limit moves up by the
                // excess.
                if ((style == 3 || style == 1) && panelHeight > maxHeight) {
                    top -= panelHeight - maxHeight;
                }
                imageWidth(733);
                // The frame is drawn only once the panel has reached its full target width.
                if (panelWidth == panelTargetWidth) {
                    int frameTop = top - imageHeight(733);
                    int frameStyle = panelStyle();
                    int contentHeight = panelHeight;
                    int frameLeft = left;
                    int middle;
                    // Frame pieces are consecutive image ids: top, middle, bottom.
                    int upper = (middle = panelFrameImage()) - 1;
                    int lower = middle + 1;
                    graphics.setColor(16777215);
                    // Styles 1 and 2 have no inset; the others inset each side by 2 pixels.
                    int innerWidth = imageWidth(733) - ((frameStyle != 1 && frameStyle != 2 ? 2 : 0) << 1);
                    int middleSpace;
                    int middleCount = (middleSpace = frameHeightFor(contentHeight) - imageHeight(upper) - imageHeight(lower)) / imageHeight(middle);
                    drawImage(733, frameLeft, frameTop, 20, 5);
                    int sideX = frameLeft + (frameStyle != 1 && frameStyle != 2 ? 2 : 0);
                    int sideY = frameTop + (imageHeight(733) + (frameStyle != 1 && frameStyle != 2 ? 0 : 0));
                    drawImage(upper, sideX, sideY, 24, 4);
                    drawImage(upper, sideX + innerWidth, sideY, 20, 0);
                    int pieceY = sideY + imageHeight(upper);
                    for (int i = 0; i < middleCount; i++) {
                        drawImage(middle, sideX, pieceY, 24, 4);
                        drawImage(middle, sideX + innerWidth, pieceY, 20, 0);
                        pieceY += imageHeight(middle);
                    }
                    drawImage(lower, sideX, pieceY, 24, 4);
                    drawImage(lower, sideX + innerWidth, pieceY, 20, 0);
                    int bottomX = sideX - (frameStyle != 1 && frameStyle != 2 ? 2 : 0);
                    int bottomY = pieceY + (imageHeight(lower) + (frameStyle != 1 && frameStyle != 2 ? 0 : -1));
                    int bottomStyle;
                    drawImage(733, bottomX, bottomY, 20, (bottomStyle = panelStyle()) == 1 ? panelTransform() : bottomStyle == 2 ? 5 : bottomStyle == 3 ? panelTransform() : 0);
                    int fillX = bottomX + (frameStyle != 1 && frameStyle != 2 ? 2 : 0);
                    int fillHeight = imageHeight(middle) * middleCount + imageHeight(upper) + imageHeight(lower);
                    graphics.fillRect(fillX, bottomY - fillHeight - (frameStyle != 1 && frameStyle != 2 ? 0 : 0) - (frameStyle != 1 && frameStyle != 2 ? 0 : -1), innerWidth,
                            fillHeight + (frameStyle != 1 && frameStyle != 2 ? 0 : 0) + (frameStyle != 1 && frameStyle != 2 ? 0 : -1));
                }
            } else {
                int width = boxWidth;
                int height = boxHeight;
                if (popupHead == popupTail || popups[popupHead].phase <= 0) {
                    return;
                }
                Popup popup = popups[popupHead];
                int scale = 16384;
                // Phase 1 grows the box from nothing over openTime, and phase 3 shrinks it over
                // closeTime. A zero time skips scaling.
                if (popup.phase == 1 && popup.openTime > 0) {
                    scale = (popup.time << 14) / popup.openTime;
                } else if (popup.phase == 3 && popup.closeTime > 0) {
                    scale = (popup.closeTime - popup.time << 14) / popup.closeTime;
                }
                if (scale < 16384) {
                    int scaledWidth = width * popupScale(scale, 0) >> 14;
                    int scaledHeight = height * popupScale(scale, 1) >> 14;
                    // Shifting by half the lost size keeps the scaled box centred on its full-size
                    // place.
                    left += width - scaledWidth >> 1;
                    top += height - scaledHeight >> 1;
                    width = scaledWidth;
                    height = scaledHeight;
                }
                drawBox(742, left, top, width, height, true, 11918570);
                panelTargetWidth = boxWidth * 9 / 10;
                frameWidth = boxWidth;
                frameHeight = boxHeight;
            }
            int offsetY = 0;
            int offsetX = 0;
            if (style != 5) {
                offsetX = frameWidth - panelWidth >> 1;
                offsetY = frameHeight - panelHeight >> 1;
            } else {
                // Style 5 only centres content smaller than the box. Other styles give negative
                // offsets for larger content.
                if (panelHeight < frameHeight) {
                    offsetY = (frameHeight - panelHeight) / 2;
                }
                if (panelWidth < frameWidth) {
                    offsetX = (frameWidth - panelWidth) / 2;
                }
            }
            if (popupHead != popupTail && popups[popupHead].phase > 0) {
                if (popupHead == popupTail || popups[popupHead].phase <= 0) {
                    return;
                }
                Popup popup = popups[popupHead];
                // The style 5 box hides its content while opening or closing.
                if (style != 5 || popup.phase != 1 && popup.phase != 3) {
                    int textTop = baseTop + offsetY;
                    int textLeft = baseLeft + offsetX;
                    int textStyle = panelStyle();
                    int maxHeight = panelMaxHeight();
                    if ((textStyle == 3 || textStyle == 1) && panelHeight > maxHeight) {
                        textTop -= panelHeight - maxHeight;
                    }
                    paintPopupContent(textLeft, textTop);
                    if (panelWidth == panelTargetWidth) {
                        // textScroll carries 10 fraction bits while pageLimits are whole, hence
                        // the shifts. The down arrow shows until the last page limit is reached.
                        paintTextLines(textLayout, textStart, textEnd, textScroll >> 10);
                        paintScrollArrows(textScroll > 0, pageCount > 0 && textScroll < pageLimits[pageCount - 1] << 10);
                    }
                }
            }
        }
    }

    // Height of the side frame built from top, repeated middle and bottom pieces.
    private static int frameHeightFor(int height) {
        int middle;
        int ends = imageHeight((middle = panelFrameImage()) - 1) + imageHeight(middle + 1);
        int rest;
        if ((rest = height - ends) < 0) {
            return ends;
        }
        // Always adds one piece beyond the whole pieces that fit, so the result exceeds height.
        // Ends of 10, a middle of 8 and a height of 34 give four pieces and 42. Heights below the
        // ends return just the ends.
        int pieces = rest / imageHeight(middle) + 1;
        return imageHeight(middle) * pieces + ends;
    }

    private static boolean isSplashTweenMode() {
        // Layout 4 in mode 3 is driven by the tween queue. isSplashMode covers every other mode-3
        // layout, so the two are never true together.
        if (screenMode() == 3 && splashLayout == 4) {
            return true;
        }
        return false;
    }

    private static boolean isSplashMode() {
        if (screenMode() == 3 && splashLayout != 4) {
            return true;
        }
        return false;
    }
}
