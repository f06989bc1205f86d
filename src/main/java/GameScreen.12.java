import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] colors;
    private static int frameCount;
    private static int frameTime;
    private static byte[] resourceData;
    private static byte[] mapData;
    private static byte[] tileFlags;
    private static byte[] tileTypes;
    private static int fontIndex;
    private static byte[] spriteData;
    private static int keyState;
    private static int keyPressed;
    private static byte[] saveData;
    private static int gameTick;
    private static int screenWidth;
    private static int screenHeight;
    private static int viewX;
    private static int viewY;
    private static int viewWidth;
    private static int viewHeight;
    private static int scrollX;
    private static int scrollY;
    private static int zoom;
    private static int turn;
    private static int playerIndex;
    private static byte[] options;
    private static short[] textIndex;
    private static String[] texts;
    private static int[] scores;
    private static DataOutputStream recordOut;
    private static DataInputStream recordIn;
    private static boolean stateStackActive;
    private static boolean hosting;
    private static GameScreen instance;
    private static boolean online;
    private static boolean paused;
    private static int stageIndex;
    private static int mapWidth;
    private static int mapHeight;
    private static int selectedUnit;
    private static int selectedCity;
    private static int activePlayer;
    private static int turnCount;
    private static int gameSpeed;
    private static int difficulty;
    private static boolean soundEnabled;
    private static Page[] pages;
    private static int[] widgetFlags;
    private static int widgetCounter;
    private static int[] widgetBounds;
    private static int focusIndex;
    private static int textExtent;
    private static int scrollOffset;
    private static short[] lineEnds;
    private static short[] lineStarts;
    private static int lineCount;
    private static String inputText;
    private static boolean textDirty;
    private static int boxX;
    private static int boxY;
    private static int boxWidth;
    private static int boxHeight;
    private static boolean vibrationEnabled;
    private static byte[] imageData;
    private static int[] imageOffsets;
    private static int animTime;
    private static int[] stateStack;
    private static int stateDepth;
    private static int clock;
    private static int stateStartClock;
    private static int lastStateChange;
    private static Message[] messages;
    private static int messageHead;
    private static int messageTail;
    private static int leftButton;
    private static int rightButton;
    private static int messagePanel;
    private static int messageCapacity;
    private static boolean messageLayoutPending;
    private static String customMessage;
    private static int[] gamesPlayed;
    private static int[] gamesWon;
    private static int[] unitsBuilt;
    private static int[] unitsLost;
    private static int[] citiesTaken;
    private static int totalTurns;
    private static int bestTurns;
    private static int[] unitStats;
    private static int[] cityStats;
    private static short[] unitHealth;
    private static byte[] unitTypes;
    private static byte[] unitOwners;
    private static short[] cityOwners;
    private static int cursorX;
    private static int cursorY;
    private static int warnLimit;
    private static int hardLimit;
    private static int usedPoints;
    private static boolean limitReached;
    private static int pendingPoints;
    private static boolean hintsActive;
    private static int hintWidget;
    private static int alwaysEnabledWidget;
    private static String statusText;
    private static boolean menuOpen;
    private static int[] menuItems;
    private static String infoText;
    private static String warningText;
    private static String noticeText;
    private static boolean waitingForMessage;
    private static byte[] terrain;
    private static int sidePanelWidth;
    private static boolean freeMode;
    private static int[] textBoxParams;
    private static int messageType;
    private static int pulseStep;
    private static int pulseProgress;
    private static int pulseStart;
    private static int pulseDuration;
    private static boolean pulseRestarted;

    // Spawns a burst of particles over a unit, plus up to two marker sprites
    private static void drawUnitEffect(int unit, int effect, int duration) {
        // Nothing is drawn for unit 0 or below, or for effect 10. The position packs x in the high
        // 16 bits and a signed y in the low 16, and both are scaled by 362/1024; a high half of
        // 1000 gives x = 6 + 353 = 359.
        if (unit > 0 && effect != 10) {
            int unitType = getUnitField(unit, 0);
            int owner = getUnitField(unit, 3);
            int facing = getUnitField(unit, 2);
            int x = 6 + ((unitPosition(unit) >> 16) * 362 >> 10);
            int y = -49 + ((short) unitPosition(unit) * 362 >> 10);
            int particle = effect == 2 ? 15 : 16;
            if (effect == 3) {
                particle = 28;
            } else if (effect == 8) {
                particle = 27;
            }
            int firstMark = -1;
            int secondMark = -1;
            if (effect != 3 && effect != 4 && effect != 6) {
                if (effect == 9) {
                    firstMark = 18;
                    y += 28;
                } else if (effect == 8) {
                    firstMark = 22;
                } else if (effect == 7) {
                    firstMark = 21;
                }
            } else {
                firstMark = 17;
                if (effect == 6) {
                    secondMark = 19;
                } else if (effect == 4) {
                    secondMark = 20;
                } else {
                    secondMark = 18;
                }
            }
            int time = 0;
            int spreadX = 8;
            int spreadY = 5;
            if (effect == -1) {
                if (unitType == 8) {
                    y += 14;
                } else if (unitType == 9) {
                    y += 28;
                    spreadY = 14;
                } else {
                    spreadX = 10;
                    spreadY = 21;
                    y += 28;
                }
            }
            // Twenty particles start 20 ms apart, at offsets 0 to 380, and each runs for 400 ms
            // from its own start.
            for (; time < 400; time += 20) {
                scheduleSprite(createEffectSprite(particle, owner, facing, x + randomOffset(spreadX), y + randomOffset(spreadY), animTime + time, 400), time, duration, 0);
            }
            if (firstMark != -1) {
                if (secondMark != -1) {
                    // For a pair, the marks sit three quarters of the spread either side of x,
                    // which is ±6 at the default spread of 8.
                    createEffectSprite(firstMark, owner, facing, x - spreadX * 3 / 4, y, -1, duration);
                    createEffectSprite(secondMark, owner, facing, x + spreadX * 3 / 4, y, -1, duration);
                    return;
                }
                createEffectSprite(firstMark, owner, facing, x, y, -1, duration);
            }
        }
    }

    private static void spawnParticles(int kind, int x, int y, int width, int height, int span, int duration, boolean fixed) {
        int halfWidth = width >> 1;
        int halfHeight = height >> 1;
        // The step is span / 20, giving about twenty particles. Span must be at least 20, because
        // a step of 0 would keep time at 0 forever.
        for (int time = 0; time < span; time += span / 20) {
            int particle = createParticle(1, kind, animTime + time, span);
            int offsetX = randomOffset(halfWidth);
            int offsetY = randomOffset(halfHeight);
            // A fixed particle stays at (x, y) and gets its random offset packed into the schedule
            // call, while a loose particle gets the offset added to its position.
            if (fixed) {
                scheduleSprite(particle, time, duration, packOffset(randomOffset(halfWidth), randomOffset(halfHeight)));
                setSpritePosition(particle, x, y);
            } else {
                scheduleSprite(particle, time, duration, 0);
                setSpritePosition(particle, x + offsetX, y + offsetY);
            }
        }
    }

    private static void spawnParticleStream(int kind, int x, int y, int width, int height, int span, int duration, int step) {
        int halfWidth = width >> 1;
        int halfHeight = height >> 1;
        // Step must be positive. The loop makes ceil(span / step) particles, each lasting duration
        // rather than span.
        for (int time = 0; time < span; time += step) {
            int particle = createParticle(1, kind, animTime + time, duration);
            int offsetX = randomOffset(halfWidth);
            int offsetY = randomOffset(halfHeight);
            scheduleSprite(particle, time, duration, 0);
            setSpritePosition(particle, x + offsetX, y + offsetY);
        }
    }

    // State stack: replace the top entry
    private static void replaceState(int state) {
        // This pops and pushes, so the replaced state's start clock is overwritten with the
        // current clock.
        stateDepth--;
        pushState(state);
    }

    private static void pushState(int state) {
        // Recording the entry clock lets restoreStateClock rewind to the moment this state was
        // entered.
        stateStartClock = clock;
        stateStack[stateDepth] = state;
        stateDepth++;
        lastStateChange = 0;
    }

    /**
     * Returns the state that is now on top, not the one removed. It gives -1 when the stack is
     * empty or inactive.
     */
    private static int popState() {
        stateDepth--;
        int state = currentState();
        lastStateChange = 1;
        return state;
    }

    private static void restoreStateClock() {
        clock = stateStartClock;
    }

    private static int currentState() {
        if (stateStackActive && stateDepth > 0) {
            return stateStack[stateDepth - 1];
        }
        return -1;
    }

    // State 7 is an overlay, so the state beneath it decides
    private static boolean isInMenu() {
        if (stateDepth <= 0) {
            return false;
        }
        int state;
        if ((state = stateStack[stateDepth - 1]) == 7 && stateDepth >= 2) {
            state = stateStack[stateDepth - 2];
        }
        if (state >= 10 && state <= 14) {
            return true;
        }
        return false;
    }

    /**
     * Callers need at least one entry on the stack, and two when the top is overlay 7. Only states
     * 8 and 9 count as in game.
     */
    private static boolean isInGame() {
        int state;
        if ((state = stateStack[stateDepth - 1]) == 7) {
            state = stateStack[stateDepth - 2];
        }
        if (state != 8 && state != 9) {
            return false;
        }
        return true;
    }

    // Number of messages in the ring buffer
    private static int queuedMessageCount() {
        int count;
        // The ring buffer is empty when head equals tail. With capacity 8, head 6 and tail 2 gives
        // -4 + 8 = 4 messages.
        if ((count = messageTail - messageHead) < 0) {
            count += messageCapacity;
        }
        return count;
    }

    private static void clearMessages() {
        // Dismissing first removes the head message's buttons and panel and re-enables the page
        // widgets before the queue is emptied.
        dismissMessage();
        messageHead = 0;
        messageTail = 0;
        leftButton = -1;
        rightButton = -1;
        messagePanel = -1;
        setFocusedWidget(0, true);
    }

    private static void copyMessage(int from, int to) {
        // Copying a slot onto itself is skipped.
        if (to != from) {
            Message target = messages[to];
            Message source = messages[from];
            target.type = source.type;
            target.textId = source.textId;
            target.leftCommand = source.leftCommand;
            target.rightCommand = source.rightCommand;
            target.selection = source.selection;
            target.scroll = source.scroll;
            target.x = source.x;
            target.y = source.y;
            target.width = source.width;
            target.height = source.height;
            target.style = source.style;
            target.state = source.state;
            target.stateTime = source.stateTime;
            target.openDuration = source.openDuration;
            target.closeDuration = source.closeDuration;
            target.animateOpen = source.animateOpen;
            target.animated = source.animated;
            target.sticky = source.sticky;
            target.answered = source.answered;
        }
    }

    private static void queueMessage(int type, int textId, int leftCommand, int rightCommand) {
        // A type 10 or type 8 message at the head is dropped as soon as anything new is queued.
        if (messageHead != messageTail && (messages[messageHead].type == 10 || messages[messageHead].type == 8)) {
            dismissMessage();
        }
        // The count is taken before the tail advances, so 0 means this message is the only one and
        // must be started at once.
        int queued = queuedMessageCount();
        Message message = messages[messageTail];
        messageTail = (messageTail + 1) % messageCapacity;
        message.type = type;
        message.textId = textId;
        message.leftCommand = leftCommand;
        message.rightCommand = rightCommand;
        message.selection = 0;
        message.scroll = 0;
        message.style = 15;
        message.state = 0;
        message.stateTime = 0;
        message.openDuration = 600;
        message.closeDuration = 300;
        message.answered = false;
        // Types 9 and 6 get zero open and close times. Each of their transitions then completes on
        // the next update.
        if (type == 9 || type == 6) {
            message.openDuration = 0;
            message.closeDuration = 0;
        }
        message.animateOpen = message.openDuration > 0;
        message.animated = message.openDuration > 0 || message.closeDuration > 0;
        if (queued == 0) {
            updateMessage(0);
        }
    }

    // Advances the current message: 0 new, 1 opening, 2 shown, 3 closing, 4 done
    private static void updateMessage(int elapsed) {
        if (messageHead == messageTail) {
            return;
        }
        Message message = messages[messageHead];
        message.stateTime += elapsed;
        // States 0 and 2 ignore timers here. State 0 always advances, state 2 stays until closed,
        // and states 1 and 3 advance once their duration has elapsed.
        if (message.state != 0 && (message.state != 1 || message.stateTime < message.openDuration) && (message.state != 3 || message.stateTime < message.closeDuration)) {
            int delay = 0;
            if (messageType == 1) {
                if (pulseStep == 0) {
                    delay = 800;
                }
                if (pulseProgress >= 16384 && pulseStep < 6) {
                    delay = 800;
                    if (pulseStep == 2 || pulseStep == 3) {
                        delay = 400;
                    }
                }
            }
            // layoutMessage sets pulseStep to -1, so the first update after a layout always starts
            // a pulse.
            if (delay > 0 || pulseStep < 0) {
                pulseStep++;
                pulseStart = clock;
                pulseDuration = delay;
                pulseRestarted = true;
                if (stateStackActive && currentState() == 18) {
                    int sound = 34;
                    playSound(sound, 1, 1);
                }
            }
            int sinceStart = clock - pulseStart;
            if (pulseDuration == 0) {
                pulseProgress = 0;
            } else if (sinceStart >= pulseDuration) {
                pulseProgress = 16384;
            } else {
                // Progress is fixed point with 16384 as one. For example, 200 ms into an 800 ms
                // pulse gives 4096.
                pulseProgress = sinceStart * 16384 / pulseDuration;
            }
        } else {
            int nextState = message.state;
            nextState++;
            setMessageState(nextState);
        }
        if (elapsed > 0 && messageLayoutPending) {
            messageLayoutPending = false;
            layoutMessage();
        }
        // Type 8 closes on its own after 2500 ms fully shown.
        if (message.type == 8 && message.state == 2 && message.stateTime >= 2500) {
            closeMessage();
        }
    }

    private static void setMessageState(int state) {
        if (messageHead == messageTail) {
            return;
        }
        Message message = messages[messageHead];
        message.state = state;
        message.stateTime = 0;
        // State 4 retires the head message, removes its widgets, restores the page and starts the
        // next queued message.
        if (state == 4) {
            messageHead = (messageHead + 1) % messageCapacity;
            setFocusedWidget(0, true);
            if (leftButton > 0 && isWidgetAlive(leftButton)) {
                removeWidget(leftButton);
            }
            if (rightButton > 0 && isWidgetAlive(rightButton)) {
                removeWidget(rightButton);
            }
            if (messagePanel > 0 && isWidgetAlive(messagePanel)) {
                removeWidget(messagePanel);
            }
            // Re-enable every widget of the current page
            int index = 0;
            // The index wraps modulo widgetCount so the read after the last widget stays in range.
            // The loop visits each widget exactly once.
            int widget = pages[currentPageIndex(0)].widgetCount > 0 ? pages[currentPageIndex(0)].widgetIds[0] : -1;
            while (true) {
                int current = widget;
                if (index >= pages[currentPageIndex(0)].widgetCount) {
                    break;
                }
                setWidgetEnabled(current, true);
                int[] widgetIds = pages[currentPageIndex(0)].widgetIds;
                index++;
                widget = widgetIds[index % pages[currentPageIndex(0)].widgetCount];
            }
            leftButton = -1;
            rightButton = -1;
            messagePanel = -1;
            // This starts the next queued message, if any, from state 0.
            updateMessage(0);
            return;
        }
        layoutMessage();
    }

    private static boolean closeMessage() {
        if (messageHead == messageTail) {
            return true;
        }
        // Returns false if the message is already closing or done. An empty queue counts as
        // success.
        if (messages[messageHead].state >= 3) {
            return false;
        }
        setMessageState(3);
        int sound = 4;
        playSound(sound, 1, 1);
        return true;
    }

    private static void dismissMessage() {
        if (messageHead == messageTail) {
            return;
        }
        // Unlike closeMessage, this skips the closing animation and jumps straight to done.
        setMessageState(4);
        int sound = 4;
        playSound(sound, 1, 1);
    }

    private static void layoutMessage() {
        if (messageHead == messageTail) {
            return;
        }
        if (messageHead != messageTail && messages[messageHead].state > 0) {
            Message message = messages[messageHead];
            int left;
            // Left and right are margins, and the box width is screenWidth - left - right. A width
            // of 240 gives margins of 15, while 360 gives 60, keeping the box 240 wide.
            int right = left = max(screenWidth - 240 >> 1, screenWidth >> 4);
            int top = screenHeight >> 3;
            int bottom = max(screenHeight >> 3, 20);
            int style = message.style;
            switch (message.type) {
                case 1:
                    top = 29;
                    // Type 1 is centred at a fixed width of 141.
                    right = left = screenWidth - 141 >> 1;
                    break;
                case 7:
                    top = (screenHeight >> 1) + (screenHeight >> 3);
                    break;
                case 8:
                    bottom = screenHeight >> 1;
                    break;
                case 9:
                case 11:
                    {
                        int hudTop = getHudTop();
                        int hudAnchor = getHudAnchor();
                        int hudHeight = getHudHeight();
                        top = (short) hudTop;
                        left = 0;
                        right = screenWidth - sidePanelWidth;
                        bottom = 0;
                        // For HUD anchors 1 and 3 the box is placed so that hudHeight fits beneath
                        // it, measured from the bottom.
                        if ((hudAnchor == 1 || hudAnchor == 3) && screenHeight - top > hudHeight) {
                            top = screenHeight - top - hudHeight;
                        }
                        style = 12;
                        break;
                    }
                case 12:
                    top = (screenHeight >> 4) + 14;
                    // This works out to 31 + screenHeight / 32, so a height of 320 leaves a bottom
                    // margin of 41.
                    bottom = screenHeight - (screenHeight - 31 - (screenHeight >> 5));
                    right = left = max(screenWidth - 240 >> 1, screenWidth >> 4);
                    break;
                case 20:
                    top = 17;
                    bottom = 33;
                    right = left = screenWidth >> 4;
                    break;
                default:
                    break;
            }
            // In compact layout every message except the stage title moves to the lower half of
            // the screen.
            if (message.textId != 32769 && isCompactLayout()) {
                top = screenHeight >> 1;
                bottom = 0;
            }
            String text;
            // Ids from 7697776 up select text built at run time instead of an entry in the texts
            // table.
            switch (message.textId) {
                case 32769:
                    if (stageIndex == 30) {
                        text = stageTitle(stageIndex);
                        break;
                    }
                    // Each stage has four textIndex entries starting at 2866, and the fourth one
                    // is used here.
                    text = formatText(texts[4], texts[textIndex[2866 + ((stageIndex << 2) + 3)]], 1);
                    break;
                case 7697776:
                    text = customMessage;
                    break;
                case 7697777:
                    text = buildStatusText();
                    break;
                case 7697778:
                    text = noticeText;
                    break;
                case 7697779:
                    text = warningText;
                    break;
                case 7697780:
                    text = infoText;
                    break;
                case 7697781:
                    {
                        int value = pendingValue();
                        int nameIndex = pendingTextIndex();
                        int unit;
                        int unitType = (unit = unitAt(cursorX, cursorY)) > 0 ? getUnitField(unit, 0) : 0;
                        // Units of type 18 to 20 use alternate wording.
                        String base = unitType >= 18 && unitType <= 20 ? texts[179] : texts[178];
                        text = formatText(formatText(formatText(base, texts[nameIndex], 1), texts[nameIndex + 1], 2), formatNumber(value), 3);
                        break;
                    }
                case 7697782:
                    {
                        int value = pendingValue();
                        int nameIndex = pendingTextIndex();
                        int unit;
                        int unitType = (unit = unitAt(cursorX, cursorY)) > 0 ? getUnitField(unit, 0) : 0;
                        String base = unitType >= 18 && unitType <= 20 ? texts[344] : texts[343];
                        text = formatText(formatText(formatText(base, texts[nameIndex], 1), texts[nameIndex + 1], 2), formatNumber(value), 3);
                        break;
                    }
                case 7697783:
                    text = formatText(texts[169], formatNumber(costOf(freeMode ? -1 : (int) options[5])), 1);
                    break;
                case 7697784:
                    {
                        int value = pendingValue();
                        text = formatText(texts[345], formatNumber(value), 1);
                        break;
                    }
                default:
                    if (hintsActive && message.type == 99) {
                        text = formatText(selectedSlot() > -1 ? texts[338] : texts[339], texts[message.textId], 1);
                        break;
                    }
                    text = texts[message.textId];
                    break;
            }
            // The whole layout runs twice, and the box stored on the second pass is the one kept.
            for (int pass = 0; pass < 2; pass++) {
                int padding = 0;
                // Lay out without padding first, then retry with padding if the text still fits
                for (int attempt = 0; attempt < 2; attempt++) {
                    padding = attempt == 0 ? 0 : 9;
                    messageType = message.type;
                    for (int param = 0; param < 8; param++) {
                        textBoxParams[param] = 0;
                    }
                    textBoxParams[6] = fontHeight(5);
                    if (messageType == 1) {
                        int total;
                        if ((total = usedPoints + pendingPoints) >= hardLimit) {
                            // The pending total picks the style: 831 at or past the hard limit,
                            // 830 at or past the warning limit, and 832 whenever limitReached is
                            // set.
                            textBoxParams[4] = 831;
                        } else if (total >= warnLimit) {
                            textBoxParams[4] = 830;
                        } else {
                            textBoxParams[4] = -1;
                        }
                        if (limitReached) {
                            textBoxParams[4] = 832;
                        }
                        // The width is reserved for the wider of the two numbers so the box keeps
                        // its size when the total changes.
                        int numberWidth = max(textWidth(5, formatNumber(usedPoints)), textWidth(5, formatNumber(total)));
                        textBoxParams[5] = numberWidth;
                    }
                    textBoxParams[3] = -1;
                    pulseStep = -1;
                    pulseProgress = 0;
                    pulseStart = clock;
                    pulseDuration = 0;
                    if (message.type != 9 && message.type != 11) {
                        if (message.type == 12) {
                            layoutTextBox(3, text, max(screenWidth - 240 >> 1, screenWidth >> 4), (screenHeight >> 4) + 14,
                                    screenWidth - max(screenWidth - 240 >> 1, screenWidth >> 4) - max(screenWidth - 240 >> 1, screenWidth >> 4),
                                    screenHeight - 31 - (screenHeight >> 5) - ((screenHeight >> 4) + 14), 0, 0, 8, true);
                        } else {
                            layoutTextBox(3, text, left, top + padding, screenWidth - left - right, screenHeight - top - bottom - (padding << 1), 0, 0, style, true);
                        }
                    } else {
                        layoutTextBox(3, text, left, top, screenWidth - left - right, screenHeight - top - bottom - (padding << 1), 0, 0, style, true);
                    }
                    // A layout is kept when there are no lines, or when textExtent reaches the
                    // last line end shifted left by 10. Otherwise the next attempt with padding 9
                    // replaces it.
                    if (lineCount <= 0 || textExtent >= lineEnds[lineCount - 1] << 10) {
                        break;
                    }
                }
                message.x = boxX;
                // Padding grows the stored box by 9 above and 9 below, 18 in all.
                message.y = boxY - padding;
                message.width = boxWidth;
                message.height = boxHeight + (padding << 1);
            }
            setFocusedWidget(-1, true);
            buildMessageWidgets();
            return;
        }
    }

    private static void buildMessageWidgets() {
        if (messageHead != messageTail && messages[messageHead].state > 0) {
            Message message = messages[messageHead];
            if (leftButton > 0 && isWidgetAlive(leftButton)) {
                removeWidget(leftButton);
            }
            if (rightButton > 0 && isWidgetAlive(rightButton)) {
                removeWidget(rightButton);
            }
            if (messagePanel > 0 && isWidgetAlive(messagePanel)) {
                removeWidget(messagePanel);
            }
            // Types 7, 10, 8 and 12 leave page widgets alone. Other types disable them all except
            // alwaysEnabledWidget, and the hint widget for types 9 and 11.
            if (message.type != 7 && message.type != 10 && message.type != 8 && message.type != 12) {
                int index = 0;
                int widget = pages[currentPageIndex(0)].widgetCount > 0 ? pages[currentPageIndex(0)].widgetIds[0] : -1;
                while (true) {
                    int current = widget;
                    if (index >= pages[currentPageIndex(0)].widgetCount) {
                        break;
                    }
                    boolean enabled = false;
                    if ((message.type == 9 || message.type == 11) && hintWidget == current || alwaysEnabledWidget == current) {
                        enabled = true;
                    }
                    setWidgetEnabled(current, enabled);
                    int[] widgetIds = pages[currentPageIndex(0)].widgetIds;
                    index++;
                    widget = widgetIds[index % pages[currentPageIndex(0)].widgetCount];
                }
            }
            int panel;
            // The full-screen disabled panel sits one layer under the buttons, so only the message
            // buttons can take input.
            setWidgetLayer(panel = createWidget(16384, 0, 0, 0, screenWidth, screenHeight, true), 2147483646);
            setWidgetEnabled(panel, false);
            messagePanel = panel;
            leftButton = -1;
            rightButton = -1;
            // Buttons exist only while the message is fully shown.
            if (messageHead != messageTail && messages[messageHead].state > 0 && messages[messageHead].state == 2) {
                int leftX = screenWidth >> 5;
                int rightX = screenWidth - (screenWidth >> 5);
                int leftY;
                int rightY = leftY = screenHeight - (screenHeight >> 6);
                if (isLandscape()) {
                    rightX = leftX = screenWidth - (screenWidth >> 5);
                    leftY = screenHeight - (screenHeight >> 5);
                    rightY = screenHeight >> 5;
                }
                // Anchor bits follow the Graphics anchor constants
                if (message.leftCommand != -1) {
                    // 36 is LEFT | BOTTOM, 40 is RIGHT | BOTTOM and 24 is RIGHT | TOP. In
                    // landscape both buttons sit on the right edge, the left one at the bottom and
                    // the right one at the top.
                    int anchor = 36;
                    if (isLandscape()) {
                        anchor = 40;
                    }
                    int labelId;
                    int icon;
                    // The label is 28 when a right command also exists, otherwise 27. Its size
                    // comes from the icon when one exists, otherwise from the text.
                    int buttonWidth = (icon = iconForText(labelId = message.rightCommand != -1 ? 28 : 27)) > -1 ? imageWidth(icon) : textWidth(3, texts[labelId]);
                    int buttonHeight = icon > -1 ? imageHeight(icon) : fontHeight(3);
                    int button;
                    setWidgetIcon(button = createButton(16640, 0, texts[labelId], (anchor & 1) != 0 ? leftX - (buttonWidth >> 1) : (anchor & 8) != 0 ? leftX - buttonWidth : leftX,
                            (anchor & 2) != 0 ? leftY - (buttonHeight >> 1) : (anchor & 0x20) != 0 ? leftY - buttonHeight : leftY, buttonWidth, buttonHeight), 1, icon);
                    setWidgetFlag(button, 128, false);
                    setWidgetEnabled(button, true);
                    bindWidgetKey(button, 196625, 1);
                    setWidgetLayer(button, Integer.MAX_VALUE);
                    activateWidget(button);
                    leftButton = button;
                }
                if (message.rightCommand != -1) {
                    int anchor = 40;
                    if (isLandscape()) {
                        anchor = 24;
                    }
                    int icon;
                    int buttonWidth = (icon = iconForText(29)) > -1 ? imageWidth(icon) : textWidth(3, texts[29]);
                    int buttonHeight = icon > -1 ? imageHeight(icon) : fontHeight(3);
                    int button;
                    setWidgetIcon(button = createButton(16896, 0, texts[29], (anchor & 1) != 0 ? rightX - (buttonWidth >> 1) : (anchor & 8) != 0 ? rightX - buttonWidth : rightX,
                            (anchor & 2) != 0 ? rightY - (buttonHeight >> 1) : (anchor & 0x20) != 0 ? rightY - buttonHeight : rightY, buttonWidth, buttonHeight), 1, icon);
                    setWidgetFlag(button, 128, false);
                    setWidgetEnabled(button, true);
                    bindWidgetKey(button, 43, 1);
                    bindWidgetKey(button, 43, 1);
                    setWidgetLayer(button, Integer.MAX_VALUE);
                    activateWidget(button);
                    rightButton = button;
                }
                return;
            }
            return;
        }
    }

    private static void onMessageButton(int widgetKind, int key) {
        if (messageHead != messageTail && messages[messageHead].state > 0 && messages[messageHead].state == 2) {
            Message message = messages[messageHead];
            // 16640 and 16896 are the kinds given to the left and right buttons in
            // buildMessageWidgets.
            if (widgetKind == 16640 && message.leftCommand != -1) {
                if (keyFlag(key, 1) == 0) {
                    answerMessage(message, currentState(), message.leftCommand);
                    return;
                }
                answerMessage(message, currentState(), message.leftCommand);
                return;
            }
            if (widgetKind == 16896 && message.rightCommand != -1) {
                answerMessage(message, currentState(), message.rightCommand);
            }
            return;
        }
    }

    private static void answerMessage(Message message, int state, int command) {
        // Online, command 1 sends event 14 and command 2 sends event 15. A non-host that declines
        // leaves the session unless in states 0 to 2, then returns to menu page 2.
        if (online) {
            if (command == 1) {
                sendEvent(14, 1);
            } else if (command == 2) {
                sendEvent(15, 1);
                if (!hosting && stateStackActive) {
                    if (state != 1 && state != 0 && state != 2) {
                        leaveSession();
                    }
                    showMenuPage(2);
                }
            }
            dismissMessage();
            return;
        }
        if (stateStackActive) {
            if (currentState() == 11 || currentState() == 10 || message.textId == 7697782 || message.textId == 7697781 || message.textId == 7697784) {
                dismissMessage();
                waitingForMessage = false;
            }
            if (currentState() != 16) {
                closeMessage();
            }
            // Type 8 never resumes the game. Otherwise commands 0 and 1, and the two listed ids,
            // resume with true.
            if (message.type != 8) {
                resumeGame(command == 1 || command == 0 || message.textId == 7697782 || message.textId == 7697784);
            }
            enterState(currentState());
        }
    }

    private static boolean isMessageBlocking() {
        // Only while hints are active, and a type 10 message never blocks.
        if (hintsActive && messageHead != messageTail && messages[messageHead].type != 10) {
            return true;
        }
        return false;
    }

    /**
     * The write order must match loadRecords exactly: two players of four ints each, then two
     * shorts, 36 bytes in all.
     */
    private static void saveRecords() {
        try {
            for (int player = 0; player < 2; player++) {
                recordOut.writeInt(gamesPlayed[player]);
                recordOut.writeInt(gamesWon[player]);
                recordOut.writeInt(unitsLost[player]);
                recordOut.writeInt(citiesTaken[player]);
            }
            // Only the low 16 bits are kept, and readShort restores them sign-extended.
            recordOut.writeShort(totalTurns);
            recordOut.writeShort(bestTurns);
        } catch (Exception e) {
        }
    }

    private static void loadRecords() {
        try {
            for (int player = 0; player < 2; player++) {
                gamesPlayed[player] = recordIn.readInt();
                gamesWon[player] = recordIn.readInt();
                unitsLost[player] = recordIn.readInt();
                citiesTaken[player] = recordIn.readInt();
            }
            totalTurns = recordIn.readShort();
            bestTurns = recordIn.readShort();
            // applyRecords runs only if every read succeeded. A failed read still leaves the
            // fields read before it overwritten.
            applyRecords();
        } catch (Exception e) {
        }
    }
}
