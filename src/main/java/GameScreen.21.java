import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] rgbBuffer;
    private static int loadStep;
    private static int loadTotal;
    private static byte[] resourceData;
    private static byte[] mapData;
    private static byte[] tileData;
    private static int mapWidth;
    private static int mapHeight;
    private static byte[] soundData;
    private static int soundLength;
    private static byte[] fontData;
    private static int screenWidth;
    private static int screenHeight;
    private static int offsetX;
    private static int offsetY;
    private static int scrollX;
    private static int scrollY;
    private static int elapsedMillis;
    private static int cursorX;
    private static int cursorY;
    private static int viewLeft;
    private static int viewTop;
    private static int viewRight;
    private static byte[] saveData;
    private static short[] tileMap;
    private static int[] scoreValues;
    private static String[] texts;
    private static int[] unitData;
    private static int menuIndex;
    private static boolean introActive;
    private static boolean introFinished;
    private static boolean repaintNeeded;
    private static boolean soundOn;
    private static boolean vibrationOn;
    private static int[] menuItems;
    private static int menuCount;
    private static int menuScroll;
    private static int dialogX;
    private static int dialogY;
    private static int dialogWidth;
    private static int dialogHeight;
    private static int dialogType;
    private static int[] entityX;
    private static Node[] nodes;
    private static int[] unitTypes;
    private static int unitCount;
    private static int scoresDirty;
    private static int[] highScores;
    private static String[] highScoreNames;
    private static int animFrame;
    private static int animTimer;
    private static int animSpeed;
    private static short[] pathData;
    private static int messageTimer;
    private static int messageX;
    private static int messageY;
    private static int popupTimer;
    private static int popupType;
    private static int resultTimer;
    private static String messageText;
    private static boolean messageVisible;
    private static int tutorialStep;
    private static int tutorialTimer;
    private static int shopScroll;
    private static int shopCursor;
    private static int shopPage;
    private static int shopCount;
    private static int shopTimer;
    private static int bonusTimer;
    private static byte[] levelData;
    private static boolean autoMode;
    private static int bonusCount;
    private static byte[] unitStats;
    private static boolean showHud;
    private static int effectTime;
    private static int effectCount;
    private static int stateMillis;
    private static int updatePhase;
    private static int comboCount;
    private static int comboTimer;
    private static int[] keyCodes;
    private static int[] musicIds;
    private static short[] animTable;
    private static int bombStock;
    private static int gameTime;
    private static boolean animationRunning;
    private static int boardWidth;
    private static int boardHeight;
    private static int cursorCol;
    private static int cursorRow;
    private static boolean levelResumed;
    private static boolean demoMode;
    private static String playerName;
    private static boolean quitRequested;
    private static int totalTicks;
    private static int tickRemainder;
    private static int[] stateStack;
    private static String highScoreMessage;
    private static String achievementMessage;
    private static int[] menuOffsets;
    private static boolean shopAvailable;
    private static boolean tutorialSeen;
    private static boolean actionDone;
    private static int selectedEntry;
    private static int hoverEntry;
    private static boolean selectionLocked;
    private static int purchaseMask;
    private static int[] prices;
    private static boolean shopDirty;
    private static boolean purchaseFailed;
    private static boolean challengeMode;
    private static int challengeFlags;
    private static int challengeLives;
    private static int challengeBombs;
    private static int challengeStage;
    private static int challengeProgress;
    private int startMillis;

    private static void handleKey(boolean fire) {
        int back = !fire ? 1 : 0;
        switch (currentState()) {
            case 0:
                // Opening an entry needs the intro to be both active and finished, and selection
                // must not be locked.
                if (fire && selectedEntry != -1 && !selectionLocked && introActive && (introFinished || !introActive)) {
                    openSelectedEntry();
                }
                if (back != 0) {
                    if (selectedEntry == -1) {
                        clearKeys();
                        exitToMenu();
                        return;
                    }
                    closeSelectedEntry();
                    return;
                }
                if (fire && selectedEntry == -1) {
                    // The hovered entry becomes the selection, and its page is shown with an
                    // offset of 100.
                    showMenuPage((selectedEntry = hoverEntry) + 100);
                }
                return;
            case 1:
                // The 500 ms wait keeps a key press carried over from the previous screen from
                // dismissing this one.
                if (fire && stateTimeAtLeast(500)) {
                    popState();
                }
                return;
            case 2:
                // Once 500 ms have passed, any key closes this state, but only fire advances the
                // level.
                if (stateTimeAtLeast(500)) {
                    popState();
                    if (fire) {
                        advanceLevel();
                    }
                }
                return;
            case 3:
                if (introFinished || !introActive) {
                    if (fire) {
                        confirmDialog();
                        return;
                    }
                    if (back != 0) {
                        cancelDialog();
                    }
                }
                return;
            case 6:
                if (back != 0) {
                    popState();
                    return;
                }
                break;
            case 7:
                if (fire) {
                    popState();
                    resumeGame();
                    // After resuming, a completed turn starts the next one. Otherwise, demo mode
                    // takes its own next step.
                    if (isTurnComplete()) {
                        startNextTurn();
                        break;
                    }
                    if (demoMode) {
                        runDemoStep();
                    }
                }
                break;
            case 8:
                if (fire && stateTimeAtLeast(600) && !animationRunning && (!demoMode || isDemoReady())) {
                    pushState(9);
                }
                break;
            case 9:
                if (fire) {
                    finishRound();
                }
                break;
            case 10:
                // Once actionDone is set in auto mode, later fire presses in this state are
                // ignored.
                if (fire && !actionDone) {
                    clearKeys();
                    showResults();
                    if (autoMode) {
                        actionDone = true;
                    }
                    restartStateTimer();
                    return;
                }
                break;
            case 11:
                if (fire) {
                    pushState(10);
                    if (autoMode) {
                        actionDone = true;
                    }
                    return;
                }
                break;
            case 12:
                {
                    // The state is popped whether or not fire was pressed. updatePurchaseScreen
                    // then runs in both cases.
                    popState();
                    if (fire) {
                        purchase: {
                            int cell;
                            // Cell 0 means no cell is under the cursor. Cell n is enabled by bit n
                            // - 1 of purchaseMask. The price must not exceed the current profile's
                            // money, stored at value slot 156 or 6.
                            if ((cell = findCellAt(cursorCol, cursorRow)) != 0 && (purchaseMask & 1 << cell - 1) != 0 && prices[cell] <= readValue(isSecondProfile() ? 156 : 6)) {
                                int kind;
                                int newKind = kind = getCellField(cell, 0);
                                // Each branch raises one profile counter, at the second-profile
                                // offset when isSecondProfile() is true. Kinds 1-6 become 11-16
                                // and kinds 21-26 become 1-6. Only these two groups change
                                // newKind, so only they rewrite the cell further down.
                                if (kind >= 1 && kind <= 6) {
                                    saveData[(isSecondProfile() ? 170 : 141) + (kind - 1)] = (byte) (saveData[(isSecondProfile() ? 170 : 141) + (kind - 1)]
                                            + 1);
                                    newKind += 10;
                                } else if (kind >= 21 && kind <= 26) {
                                    saveData[(isSecondProfile() ? 164 : 135) + (kind - 21)] = (byte) (saveData[(isSecondProfile() ? 164 : 135) + (kind - 21)]
                                            + 1);
                                    newKind -= 20;
                                } else if (kind == 8 && (challengeMode ? challengeLives : isSecondProfile() ? (int) saveData[162] : (int) saveData[16]) < 4) {
                                    if (isSecondProfile()) {
                                        saveData[162] = (byte) ((challengeMode ? challengeLives : isSecondProfile() ? (int) saveData[162] : (int) saveData[16]) + 1);
                                    } else {
                                        saveData[16] = (byte) ((challengeMode ? challengeLives : isSecondProfile() ? (int) saveData[162] : (int) saveData[16]) + 1);
                                    }
                                } else if (kind == 9 && (challengeMode ? challengeBombs : isSecondProfile() ? (int) saveData[161] : (int) saveData[15]) < 4) {
                                    if (isSecondProfile()) {
                                        saveData[161] = (byte) ((challengeMode ? challengeBombs : isSecondProfile() ? (int) saveData[161] : (int) saveData[15]) + 1);
                                    } else {
                                        saveData[15] = (byte) ((challengeMode ? challengeBombs : isSecondProfile() ? (int) saveData[161] : (int) saveData[15]) + 1);
                                    }
                                } else if (kind == 17 && (isSecondProfile() ? saveData[160] : saveData[14]) < 3) {
                                    if (isSecondProfile()) {
                                        saveData[160] = (byte) ((isSecondProfile() ? saveData[160] : saveData[14]) + 1);
                                    } else {
                                        saveData[14] = (byte) ((isSecondProfile() ? saveData[160] : saveData[14]) + 1);
                                    }
                                } else if (kind >= 18 && kind <= 20) {
                                    // Kinds 18-20 each own one bit, 0 to 2, in profile byte 17 or
                                    // 163. Buying one that is already owned leaves the purchase
                                    // block with nothing charged.
                                    int upgrade;
                                    if (hasUpgrade(upgrade = kind - 18)) {
                                        break purchase;
                                    }
                                    int bit = upgrade;
                                    if (!isSecondProfile()) {
                                        saveData[17] |= 1 << bit;
                                    } else {
                                        saveData[163] |= 1 << bit;
                                    }
                                } else if (kind >= 27 && kind <= 30) {
                                    if (isUpgradeMaxed(kind)) {
                                        break purchase;
                                    }
                                    saveData[(isSecondProfile() ? 176 : 147) + (kind - 27)] = (byte) (saveData[(isSecondProfile() ? 176 : 147) + (kind - 27)]
                                            + 1);
                                } else {
                                    // Kind 31 can be bought once. In challenge mode, the sign bit
                                    // of challengeFlags blocks it. Outside challenge mode, a
                                    // nonzero profile byte 151 or 180 blocks it. Any other
                                    // unlisted kind also leaves without charging.
                                    if (kind != 31 || (challengeMode ? (challengeFlags & 0x80000000) != 0 : (isSecondProfile() ? saveData[180] : saveData[151]) > 0)) {
                                        break purchase;
                                    }
                                    if (!isSecondProfile()) {
                                        saveData[151] = 1;
                                    } else {
                                        saveData[180] = 1;
                                    }
                                }
                                if (newKind != kind) {
                                    int placedKind = newKind;
                                    int placedCell = cell;
                                    setCellField(cell, 0, placedKind);
                                    placeTile(getCellField(placedCell, 3), getCellField(placedCell, 2), placedKind);
                                    // level number derived from the stage counter
                                    int level = challengeMode ? -1 : saveData[5] <= 50 ? (saveData[5] - 1) / 10 + 1 : (saveData[5] - 51) / 5 + 6;
                                    int flagCell = placedCell;
                                    int flagLevel = level;
                                    int currentKind;
                                    int slot;
                                    int slotBase;
                                    int slotExtra;
                                    // Kinds 11-16 mark their cell in slot 63 + 4 * (level - 1).
                                    // Other kinds use slot 22 + 4 * (level - 1), plus 1 above
                                    // level 5. For example, level 2 with kind 11 gives slot 67,
                                    // and level 6 with any other kind gives slot 43. The cell
                                    // index is the bit that gets set.
                                    if ((currentKind = getCellField(flagCell, 0)) >= 11 && currentKind <= 16) {
                                        slot = 63 + (flagLevel - 1 << 2);
                                        slotBase = 63;
                                        slotExtra = flagLevel - 1 << 2;
                                    } else {
                                        slot = 22 + (flagLevel - 1 << 2) + (flagLevel > 5 ? 1 : 0);
                                        slotBase = 22 + (flagLevel - 1 << 2);
                                        slotExtra = flagLevel > 5 ? 1 : 0;
                                    }
                                    writeValue(slot, readValue(slotBase + slotExtra) | 1 << flagCell);
                                }
                                // Money is deducted only after a successful branch. Every break
                                // purchase skips the deduction, the particle burst and the sound.
                                writeValue(isSecondProfile() ? 156 : 6, readValue(isSecondProfile() ? 156 : 6) - prices[cell]);
                                shopDirty = false;
                                refreshPurchases();
                                int boughtCell = cell;
                                int col = getCellField(cell, 3);
                                int row = getCellField(boughtCell, 2);
                                int pos;
                                int x = unpackX(pos = toScreenPos(col, row));
                                int y = unpackY(pos);
                                int boughtKind = getCellField(boughtCell, 0);
                                // The default burst area is 28 by 49 with a spawn step of 4.
                                int width = 28;
                                int height = 49;
                                int step = 4;
                                switch (boughtKind) {
                                    case 1:
                                    case 11:
                                        width = 35;
                                        break;
                                    case 8:
                                        width = 14;
                                        height = 35;
                                        step = 6;
                                        break;
                                    case 9:
                                        height = 35;
                                        step = 5;
                                        break;
                                    case 17:
                                    case 18:
                                    case 19:
                                        y -= 24;
                                        x += 10;
                                    // Kinds 17-19 shift the burst origin up 24 and right 10, then
                                    // fall through to share kind 20's 28 by 63 area.
                                    case 20:
                                        width = 28;
                                        height = 63;
                                        break;
                                    case 27:
                                    case 28:
                                    case 29:
                                    case 30:
                                    case 31:
                                        width = 10;
                                        height = 10;
                                        step = 10;
                                        break;
                                    default:
                                        break;
                                }
                                // Spawns are spaced 2 * step ms apart across 400 ms, and each
                                // particle lives 400 ms. The default gives 50 particles, kind 8
                                // gives 34, and kinds 27-31 give 20.
                                int stride = step << 1;
                                int duration = 400;
                                int lifetime = 400;
                                int areaHeight = height;
                                int areaWidth = width;
                                int top = y - (height >> 1);
                                int left = x + (width >> 1);
                                int particleRow = row;
                                int particleCol = col;
                                int particleType = 16;
                                int halfWidth = areaWidth >> 1;
                                int halfHeight = areaHeight >> 1;
                                for (int t = 0; t < 400; t += stride) {
                                    spawnParticle(16, particleCol, particleRow, left + randomOffset(halfWidth), top + randomOffset(halfHeight), effectTime + t, 400);
                                }
                                playSound(17);
                            }
                        }
                        // In auto mode, a fire press counts as the action even when nothing was
                        // bought.
                        if (autoMode) {
                            actionDone = true;
                        }
                    }
                    updatePurchaseScreen();
                    return;
                }
            case 13:
                if (fire) {
                    popState();
                    updatePurchaseScreen();
                }
                return;
            case 14:
                if (fire) {
                    showResults();
                    if (autoMode) {
                        actionDone = true;
                    }
                    return;
                }
                break;
            case 15:
                if (stateTimeAtLeast(500)) {
                    if (fire) {
                        showPrompt(false);
                        break;
                    }
                    if (back != 0) {
                        afterGameOver();
                        return;
                    }
                }
                break;
            case 16:
                // Fire moves straight to stage 7 while challengeStage is below 6, or is 6 with
                // progress under 16384. Otherwise it falls through to the end-screen handling of
                // states 17-19.
                if (fire && (challengeStage <= 6 && (challengeStage != 6 || challengeProgress < 16384) ? 0 : 1) == 0) {
                    challengeStage = 7;
                    break;
                }
            case 17:
            case 18:
            case 19:
                if (fire && stateTimeAtLeast(500)) {
                    afterGameOver();
                }
                break;
            default:
                break;
        }
        // Only states that end with break reach here. On a back press they get the shared cancel
        // and redraw, while states that return skip it.
        if (back != 0) {
            cancelAction();
            refreshScreen();
        }
    }

    /**
     * Each call advances one step through the end screens, after saving progress first. State 16
     * leads to 17 if there is a high-score message, then to 18 if there is an achievement message.
     * Challenge mode shows 19 once and then requests quit. Otherwise the game-over screen is
     * shown.
     */
    private static void afterGameOver() {
        saveProgress();
        int state = currentState();
        if (!challengeMode && state == 16 && highScoreMessage.length() > 0) {
            pushState(17);
            return;
        }
        if (!challengeMode && state != 18 && achievementMessage.length() > 0) {
            pushState(18);
            return;
        }
        if (challengeMode && state != 19) {
            pushState(19);
            return;
        }
        if (challengeMode) {
            quitRequested = true;
            return;
        }
        showGameOver();
    }

    private static boolean updateFrame() {
        if (quitRequested) {
            return false;
        }
        // The clamp caps catch-up at 40 logic steps per call, however long the gap since the last
        // frame was.
        int delta = minOf(elapsedMillis, 1000);
        // updatePhase other than 2 means the current state has just been entered, so its one-time
        // entry work runs before any ticks. A previous phase of 1 marks a return from pause, and
        // that changes what the entry code repeats.
        if (updatePhase != 2) {
            int previousPhase = updatePhase;
            updatePhase = 2;
            int enteredState = currentState();
            int wasPaused = previousPhase == 1 ? 1 : 0;
            int state = enteredState;
            stateMillis = 0;
            shopDirty = false;
            if (state == 8) {
                stopMusic();
            }
            // Entities are kept for states 0, 1, 2, 3 and 7. State 0 still resets on a fresh entry
            // before the tutorial has been seen outside challenge mode. On a return to state 0
            // from pause, it reactivates unit 0's node members instead.
            if (state != 1 && state != 0 && state != 2 && state != 3 && state != 7) {
                resetEntities();
            } else if (state == 0 && wasPaused == 0 && !tutorialSeen && !challengeMode) {
                resetEntities();
            } else if (state == 0 && wasPaused != 0 && hasUnit(0)) {
                // The member list is walked circularly from index 0. The modulo keeps the read in
                // bounds on the last pass, when count equals size, so every member is activated
                // exactly once.
                int count = 0;
                int member = nodes[nodeIndex(0)].size > 0 ? nodes[nodeIndex(0)].members[0] : -1;
                while (true) {
                    int current = member;
                    if (count >= nodes[nodeIndex(0)].size) {
                        break;
                    }
                    setNodeActive(current, true);
                    int[] members = nodes[nodeIndex(0)].members;
                    count++;
                    member = members[count % nodes[nodeIndex(0)].size];
                }
            }
            enterState(state);
            restartStateTimer();
            switch (state) {
                case 0:
                    // Tutorial setup runs only on a fresh entry, outside challenge mode, before
                    // the tutorial has been seen.
                    if (wasPaused == 0 && !tutorialSeen && !challengeMode) {
                        playMusic(7, 0);
                        tileMap[3012] = 2;
                        tileMap[2976] = 2;
                        rebuildBoard();
                        startTutorial();
                    }
                    break;
                case 2:
                    {
                        showMessage(texts[169], levelLabel(levelNumber(challengeMode ? -1 : (int) saveData[5])), 1);
                        showDialog(4, 7697783, 1, 2);
                        break;
                    }
                case 4:
                    if (!demoMode) {
                        prepareShop();
                    }
                    if (challengeMode) {
                        showResults();
                    } else if (readValue(isSecondProfile() ? 156 : 6) > 0 && !isShopEmpty() && !demoMode) {
                        pushState(11);
                    } else {
                        shopAvailable = false;
                        showResults();
                    }
                    saveState();
                    break;
                case 5:
                    if (wasPaused == 0) {
                        int track = 9;
                        // Odd levels play track 9 and even levels play track 10. For example,
                        // level 1 gives (0 % 2) = 0, so track 9, and level 2 gives 1, so track 10.
                        if (!challengeMode && ((challengeMode ? -1 : saveData[5] <= 50 ? (saveData[5] - 1) / 10 + 1 : (saveData[5] - 51) / 5 + 6) - 1)
                                % 2 > 0) {
                            track = 10;
                        }
                        playMusic(track, 0);
                        setBoardVisible(false);
                        bombStock = challengeMode ? challengeBombs : isSecondProfile() ? (int) saveData[161] : (int) saveData[15];
                        initLevel();
                        resetScores();
                        // A resumed level keeps its board and the three counters at value slots
                        // 123, 127 and 131.
                        if (!levelResumed) {
                            rebuildBoard();
                            writeValue(123, 0);
                            writeValue(127, 0);
                            writeValue(131, 0);
                        }
                        showHud = !demoMode;
                        clearKeys();
                        if (!demoMode && !challengeMode) {
                            autoSave();
                        }
                        if (!challengeMode && allUnlocked()) {
                            setAchievement(31);
                        }
                    }
                    if (wasPaused == 0) {
                        saveState();
                    }
                    break;
                case 9:
                    if (wasPaused == 0) {
                        clearEffects();
                        spawnEffect(54, screenWidth >> 1, (screenHeight >> 1) + boardHeight / 2, boardWidth / 2, boardHeight / 2, 400, 1000, true);
                        // A negative result shows effect 51 silently, a positive one shows effect
                        // 52 with sound 16, and zero adds no result effect.
                        if (resultSign() < 0) {
                            int effect;
                            setEffectPos(effect = addEffect(1, 51, -1, 1000), screenWidth >> 1, (screenHeight >> 1) + boardHeight / 2);
                            break;
                        }
                        if (resultSign() > 0) {
                            int effect;
                            setEffectPos(effect = addEffect(1, 52, -1, 1000), screenWidth >> 1, (screenHeight >> 1) + boardHeight / 2);
                            playSound(16);
                        }
                    }
                    break;
                case 10:
                    if (wasPaused == 0) {
                        setAchievement(31);
                    }
                    setBoardVisible(true);
                    updatePurchaseScreen();
                    break;
                case 11:
                    if (wasPaused == 0) {
                        // All mask bits are set before refreshPurchases, so that call starts from
                        // every cell enabled.
                        purchaseMask = -1;
                        shopDirty = false;
                        refreshPurchases();
                        resetCounter(3);
                        int pos;
                        cursorCol = unpackX(pos = cellPosition(findTile(17)));
                        cursorRow = unpackY(pos);
                        if (!canAffordAny()) {
                            pushState(14);
                        } else {
                            showDialog(99, 176, 1, -1);
                            addEffect(1, 31, -1, 3000);
                        }
                        if (!challengeMode && allUnlocked()) {
                            setAchievement(31);
                        }
                        tileMap[3012] = 0;
                        playMusic(18, 0);
                    }
                    break;
                case 12:
                    if (!isPurchasePending()) {
                        setShopOpen(true);
                        popState();
                    }
                    break;
                case 13:
                    if (purchaseFailed) {
                        purchaseFailed = false;
                        shopDirty = false;
                        showDialog(99, 7697784, -1, 2);
                        break;
                    }
                    shopDirty = false;
                    showDialog(99, 7697782, -1, 2);
                    break;
                case 14:
                    showDialog(99, 182, 1, -1);
                    break;
                case 15:
                    playMusic(8, 1);
                    showDialog(99, 170, 1, 2);
                    break;
                case 16:
                    setAchievement(95);
                    setAchievement(96);
                    showDialog(1, 7697780, 1, -1);
                    playMusic(11, 1);
                    break;
                case 17:
                    showDialog(2, 7697779, 1, -1);
                    break;
                case 18:
                    showDialog(3, 7697778, 1, -1);
                    break;
                case 19:
                    {
                        int score = totalScore();
                        int candidate = score;
                        int rankOffset = 0;
                        // Only a score strictly greater than an existing entry ranks. A tie never
                        // displaces an earlier entry, so a score equal to the tenth entry is not
                        // recorded.
                        if (scoresDirty != 0 || highScores == null) {
                            loadHighScores(0);
                        }
                        int index = 0;
                        int rank;
                        while (true) {
                            if (index >= 10) {
                                rank = -1;
                                break;
                            }
                            if (candidate > highScores[index]) {
                                rank = index;
                                break;
                            }
                            index++;
                        }
                        if (rank > -1) {
                            pauseGame();
                            showDialog(6, 48, -1, -1);
                            tick(1);
                            String name = playerName = editText(texts[32], playerName, 27, 8);
                            stopMusic();
                            Object previous = null;
                            int column = 0;
                            int line = 0;
                            int newScore = score;
                            String newName = name;
                            int shift = 0;
                            // The table is checked again after name entry, so insertion uses a
                            // loaded table.
                            if (scoresDirty != 0 || highScores == null) {
                                loadHighScores(0);
                            }
                            int inserted = -1;
                            int slot = 0;
                            while (slot < 10) {
                                if (newScore <= highScores[slot]) {
                                    slot++;
                                    continue;
                                }
                                // shift the lower entries down by one place
                                for (int k = 8; k >= slot; k--) {
                                    for (int field = 0; field < 5; field++) {
                                        highScores[k + 1 + field * 10] = highScores[k + field * 10];
                                    }
                                    for (int field = 0; field < 2; field++) {
                                        highScoreNames[k + 1 + field * 10] = highScoreNames[k + field * 10];
                                    }
                                }
                                highScores[slot] = newScore;
                                highScores[slot + 10] = slot;
                                highScores[slot + 20] = 0;
                                int[] scores = highScores;
                                Object first = null;
                                long stamp = 0L;
                                Object second = null;
                                // The stamp is whole seconds from currentTimeMillis(), cut to an
                                // int.
                                scores[slot + 30] = (int) (currentTimeMillis() / 1000L);
                                highScores[slot + 40] = 0;
                                highScoreNames[slot] = newName;
                                highScoreNames[slot + 10] = "";
                                inserted = slot;
                                break;
                            }
                            if (inserted >= 0) {
                                // recompute the displayed ranks, sharing a rank on equal scores
                                int shownRank = 1;
                                int lastScore = -1;
                                for (int k = 0; k < 10; k++) {
                                    // An entry shares the rank above only when its score matches
                                    // and its field at offset 40 is nonzero. A new entry stores 0
                                    // there, so it always takes its own position. For example,
                                    // with 500, 500 (flag set) and 400, the ranks are 1, 1, 3.
                                    if (highScores[k] == lastScore && highScores[k + 40] != 0) {
                                        highScores[k + 10] = shownRank;
                                    } else {
                                        highScores[k + 10] = k + 1;
                                        shownRank = k + 1;
                                        lastScore = highScores[k];
                                    }
                                }
                                saveHighScores();
                                int insertedSlot = inserted;
                            }
                            showHighScores();
                        }
                        showHighScores();
                        break;
                    }
                default:
                    break;
            }
            // If the entry code reset updatePhase, no ticks run this call. The newly current state
            // then gets its own entry pass on the next call.
            if (updatePhase != 2) {
                return true;
            }
        }
        stateMillis += delta;
        tickRemainder -= delta;
        // run fixed 25 ms logic steps for the elapsed time
        while (tickRemainder < 0) {
            tickRemainder += 25;
            totalTicks += 25;
            // The game clock runs only in states 5 and 8, and in state 7 during a demo.
            switch (currentState()) {
                case 0:
                    animateMenu();
                    break;
                case 5:
                case 8:
                    gameTime += 25;
                    break;
                case 7:
                    if (demoMode) {
                        gameTime += 25;
                    }
                    break;
                default:
                    break;
            }
            // Only states 0 and 1 break to reach updateIdle. Every other state continues to the
            // next step.
            switch (currentState()) {
                case 0:
                    if (!introFinished && introActive) {
                        break;
                    }
                    updateMenu(25);
                    break;
                case 1:
                    break;
                case 3:
                    updateDialog();
                    continue;
                case 5:
                    updateGame(true);
                    continue;
                case 6:
                    updateGame(true);
                    continue;
                case 7:
                    if (demoMode) {
                        // Player movement restarts the wait, so a demo turn closes only after 3000
                        // ms without movement. demoMode is always true inside this branch.
                        if (playerMoved()) {
                            stateMillis = 0;
                        }
                        updateGame(false);
                        if (stateMillis >= (demoMode ? 3000 : 1200) && isTurnComplete()) {
                            if (isGameOver()) {
                                finishRound();
                                runDemoStep();
                                continue;
                            }
                            popState();
                        }
                    }
                    continue;
                case 8:
                    updateGame(false);
                    if (stateTimeAtLeast(600)) {}
                    continue;
                case 9:
                    updateGame(false);
                    if (stateMillis >= (demoMode ? 3000 : 1200)) {
                        finishRound();
                    }
                    continue;
                case 10:
                    updateGame(false);
                    // If nothing can be afforded, the player is moved to state 14.
                    if (!canAffordAny()) {
                        pushState(14);
                    }
                    continue;
                case 11:
                    updateGame(false);
                    continue;
                case 12:
                case 13:
                case 14:
                    updateGame(false);
                    continue;
                case 16:
                case 17:
                case 18:
                    updateNameEntry(-1, -1);
                    continue;
                default:
                    continue;
            }
            updateIdle();
        }
        // Frame-rate work gets the clamped delta once, after all logic steps for this frame.
        tick(delta);
        repaintNeeded = true;
        return true;
    }
}
