import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

/**
 * All game state is static and shared between the game thread started on this canvas and the paint
 * side; run() is the only loop that advances it, and it stops once gameThread is set to null.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] scratchInts;
    private static int scratchValue;
    private static int auxCounter;
    private static boolean auxFlag;
    private static byte[] rawBytes;
    private static byte[] packedBytes;
    private static byte[] chunkBytes;
    private static boolean redrawFlag;
    private static byte[] streamBuffer;
    private static byte[] spriteBytes;
    private static byte[] paletteBytes;
    private static int[] rowOffsets;
    private static int stepCount;
    private static int stepLimit;
    private static int stepValue;
    private static Object[] cache;
    private static int screenWidth;
    private static int screenHeight;
    private static int count;
    private static int clipHeight;
    private static int clipWidth;
    private static int clipLeft;
    private static int clipTop;
    private static int frameIndex;
    private static int currentTime;
    private static int combo;
    private static int selectedIndex;
    private static int bonusTimer;
    private static int cursorY;
    private static byte[] playerStats;
    private static byte[] glyphOffsets;
    private static short[] flagArray;
    private static int[] boardSizes;
    private static boolean hasPendingLoad;
    private static boolean isPaused;
    private static boolean fullscreen;
    private static boolean cacheDirty;
    private static byte defaultLevel;
    private static boolean busy;
    private static DataInputStream input;
    private static int[] nodeStates;
    private static int levelIndex;
    private static boolean dirty;
    private static boolean frameReady;
    private static boolean active;
    private static boolean inGame;
    private static boolean hasTarget;
    public static boolean debugMode;
    private static boolean dragging;
    private static boolean fullRepaint;
    private static boolean inHelp;
    public static Thread gameThread;
    private static GameScreen instance;
    private static int eventTimestamp;
    private static Object lock;
    private static boolean keyUp;
    private static boolean isMenuOpen;
    private static boolean dragging2;
    private static boolean confirmPending;
    private static boolean hasSelection;
    private static int bonusCount;
    private static int ballSpeed;
    private static int animFrame;
    private static int comboCount;
    private static int bonusTimer2;
    private static int maxAmmo;
    private static int coinCount;
    private static int menuState;
    private static boolean paused;
    private static int[] bufferIds;
    private static SceneNode[] nodes;
    private static int[] cursorVector;
    private static int bonusTimer3;
    private static int[] enemyY;
    private static int bonusTimerMax;
    private static int animPhase;
    private static int colCount;
    private static Candidate[] candidates;
    private static int candidateCount;
    private static int cooldownFrames;
    private static int scrollOffset;
    private static int tempCount;
    private static int stateValue;
    private static int cameraY2;
    private static int activeCount;
    private static int keyModifiers;
    private static int exitX;
    private static String saveName;
    private static short[] costTable2;
    private static int bossPhase;
    private static int flashTimer;
    private static int cursorRowPrev;
    private static int menuDepth;
    private static int hintText;
    private static int hideCount;
    private static int hideCountBase;
    private static String titleText;
    private static boolean centered;
    private static int hideIcons;
    private static int loadLevelImages;
    private static int cameraX;
    private static int cameraY;
    private static int anchorX;
    private static int anchorY;
    private static int boxX;
    private static int boxY;
    private static int boxWidth;
    private static int boxHeight;
    private static int cursorRow;
    private static int cursorCol2;
    private static String isScrolling;
    private static boolean editMode;
    private static int columnCount;
    private static byte[] bitmapData;
    private static byte[] attrData;
    private static boolean actionPending;
    private static int seedValue;
    private static int[] cellFlags;
    private static int[] bitSets;
    private static int[] curveTable;
    private static int[] glyphPixels;
    private static byte[] nameBytes;
    private static boolean autoSave;
    private static boolean nameReady;
    private static int[] pathX;
    private static int selectionIndex;
    private static int[] frameTable;
    private static int inputCount;
    private static Entity[] units;
    private static int eventHead;
    private static int backupIndex;
    private static boolean needsRedraw;
    private static int eventQueueSize;
    private static String errorText;
    private static int[] channelLevels;
    private static int[] channelPitches;
    private static int[] cameraOffset;
    private static int[] blueChannel;
    private static int[] alphaChannel;
    private static int[] channelTimers;
    private static int[] channelLoops;
    private static int[] buildQueue;
    private static int[] armyCounts;
    private static int[] channelSteps;
    private static int[] channelMasks;
    private static int[] dataSlots;
    private static int[] cityTable;
    private static int[] iconYs;
    private static int[] clipX;
    private static byte[] maskData;
    private static int[] clipY;
    private static byte[] damageTable;
    private static byte[] configBytes;
    private static int[] clipW;
    private static short[] angleTable;
    private static int[] clipH;
    private static int[] pendingEffects;
    private static byte[] ruleBytes;
    private static int[] cellTypes;
    private static int[] captureQueue;
    private static byte[] gridX;
    private static int[] cellGrid;
    private static int[] cellOwner;
    private static byte[] iconMaskBytes;
    private static int bonusCount2;
    private static int cooldown;
    private static byte[] iconTintBytes;
    private static byte[] blockedBits;
    private static short[] itemPrices;
    private static int[] menuItems;
    private static int timeLeft;
    private static String hintText2;
    private static boolean attackMode;
    private static int[] colWidths;
    private static String captionText;
    private static String titleText2;
    private static String backupUrl;
    private static int localeIndex;
    private static int[] cellCounts;
    private static short[] sineTable;
    private static boolean boldOn;
    private static boolean flagsDirty;
    private static boolean bonusActive;
    private static boolean completedFlag;
    private static int[] animFrames;
    private static int alphaLevel;
    private static int bonusFlag;
    private static int[] itemLevels;
    private static int contrastLevel;
    private static int[] contrastTable;
    private static boolean blink;
    private static int gammaLevel;
    private static int[] gammaTable;
    private static int[] hueTable;
    private static int[] menuTextFlags;
    private static boolean busyFlag;
    private static boolean interactive;
    private static int fadeTimer;
    private static boolean isFading;
    private static int fadeStep;
    private static int activeFlagMask;
    private static boolean flipPending;
    private static int flipCount;
    private static boolean hasLoadedSound;
    private static int activeItem;

    /**
     * Runs either a timed intro sequence (decodeProgress below 1) or the main game loop. The main
     * loop checks gameThread after every step that can block or switch screens and returns as soon
     * as it is null.
     */
    public final void run() {
        if (decodeProgress < 1) {
            // Fixed-rate loop: each shown frame adds blockSize to hashHigh whether or not the
            // frame ran long, so it ends after (hashLow - hashHigh) / blockSize shown frames, not
            // after a measured time. Nothing advances while the canvas is hidden.
            while (hashHigh < hashLow) {
                if (((Displayable) this).isShown()) {
                    long currentTimeMillis = System.currentTimeMillis();
                    onStartHook();
                    ((Canvas) this).repaint();
                    ((Canvas) this).serviceRepaints();
                    int elapsed = (int) (System.currentTimeMillis() - currentTimeMillis);
                    // Sleeps only the rest of the frame budget; with blockSize 50 and a 20 ms
                    // paint it sleeps 30 ms, and a paint of 50 ms or more does not sleep.
                    if (elapsed < blockSize) {
                        try {
                            Thread.sleep(blockSize - elapsed);
                        } catch (Exception e) {}
                        hashHigh += (long) blockSize;
                        continue;
                    }
                    hashHigh += (long) blockSize;
                }
            }
            // After the sequence, the session count is bumped before services start; failures in
            // startServices are swallowed and the thread ends without entering the game loop.
            incrementSessionCount();
            try {
                startServices();
            } catch (Exception e) {}
            return;
        }
        isPaused = false;
        fullscreen = false;
        screenWidth = ((Displayable) this).getWidth();
        screenHeight = ((Displayable) this).getHeight();
        count = screenWidth;
        hasPendingLoad = false;
        cooldownFrames = -1;
        frameReady = true;
        keyModifiers = 0;
        setViewOffset(0, 0);
        scrollOffset = 0;
        activeCount = 0;
        cameraY2 = 0;
        saveName = null;
        try {
            // The three tables are read back to back from stream "i", so their order and sizes
            // (3136 bytes, 4051 shorts, 295 ints) must match the stream layout. An exception
            // leaves later tables unfilled or null.
            openStream("i", 0L);
            glyphOffsets = new byte[3136];
            readBytes(0, 3136, glyphOffsets);
            flagArray = new short[4051];
            for (int i = 0; i < 4051; i++) {
                flagArray[i] = input.readShort();
            }
            boardSizes = new int[295];
            for (int i = 0; i < 295; i++) {
                boardSizes[i] = input.readInt();
            }
            loadData();
        } catch (Exception e) {}
        active = false;
        inGame = false;
        hasTarget = false;
        dragging = false;
        fullRepaint = true;
        // One-time setup runs only if hasPendingLoad is still false after loadData; it ends by
        // setting hasPendingLoad to true.
        if (!hasPendingLoad) {
            cursorY = (int) System.currentTimeMillis();
            currentTime = 0;
            selectedIndex = 0;
            bonusTimer = 0;
            loadRuntime();
            // A missing "ropt" record, or one whose length is not exactly 183, is replaced by
            // defaults rather than partly used.
            if ((playerStats = readRecord("ropt")) == null || playerStats.length != 183) {
                if (playerStats != null) {
                    playerStats = null;
                }
                playerStats = new byte[183];
                for (int i = 0; i < 183; i++) {
                    playerStats[i] = 0;
                }
                playerStats[0] = 1;
                playerStats[1] = 1;
                playerStats[2] = 0;
                playerStats[182] = 1;
                resetOptions();
            }
            // Byte 0 is always cleared on start, and byte 2 is moved into defaultLevel and then
            // cleared, whether the record was loaded or defaulted.
            playerStats[0] = 0;
            defaultLevel = playerStats[2];
            playerStats[2] = 0;
            setGameMode(0);
            paused = true;
            nodes = new SceneNode[50];
            for (int i = 0; i < 50; i++) {
                nodes[i] = new SceneNode();
            }
            bufferIds = new int[50];
            for (int i = 0; i < 50; i++) {
                bufferIds[i] = -1;
            }
            enemyY = new int[50];
            bonusTimerMax = 0;
            cursorVector = new int[4];
            candidates = new Candidate[25];
            for (int i = 0; i < 25; i++) {
                candidates[i] = new Candidate();
            }
            candidateCount = 0;
            bonusTimer3 = 1;
            initNodes();
            isMenuOpen = true;
            comboCount = -1;
            confirmPending = false;
            hasSelection = false;
            animFrame = -1;
            bonusTimer2 = -1;
            maxAmmo = -1;
            dragging2 = false;
            attackMode = false;
            flagsDirty = false;
            bonusActive = false;
            boldOn = false;
            activeItem = -1;
            lastAction = -1;
            captionText = "";
            titleText2 = "";
            backupUrl = "";
            int one = 1;
            int fourteen = 14;
            // 512-entry fixed-point sine table built by recurrence, then mirrored
            short[] ss = new short[512];
            // Q30 values: prev is 1.0 and cur is cos(2*pi/512). The multiplier in the recurrence
            // is 2*cur, so next = 2*cos(step)*cur - prev produces cos(k*step).
            long prev = 1073741824L;
            long cur = 1073660973L;
            // Index 128 is a quarter turn, so ss[128 + k] = cos(k steps) equals sin(128 + k
            // steps). Values are Q14: 16384 is 1.0 and 16382 is cos of one step.
            ss[128] = 16384;
            ss[129] = 16382;
            for (int k = 2; k < 128; k++) {
                long next = (cur * 2147321946L >> 30) - prev;
                // Shifting the Q30 value right by 16 gives Q14, which fits in a short for the
                // range 0..16384.
                ss[k + 128 & 0x1ff] = (short) (int) (next >> 16);
                prev = cur;
                cur = next;
            }
            // Fills 257..384 as the negated mirror of 128..255, for example ss[384] = -16384.
            // Index 256 is never written and keeps the zero default, which is sin of a half turn.
            for (int k = 127; k >= 0; k--) {
                ss[384 - k & 0x1ff] = (short) -ss[k + 128 & 0x1ff];
            }
            // This loop reads indices up to 383, so it must run after the loop above. It fills
            // 385..511 and wraps through 0..127; ss[0] comes from ss[256] and stays 0.
            for (int k = 255; k > 0; k--) {
                ss[k + 384 & 0x1ff] = (short) -ss[k + 128 & 0x1ff];
            }
            sineTable = ss;
            seedValue = currentTime;
            nameBytes = null;
            nameReady = false;
            activeFlagMask = 0;
            flipPending = false;
            flipCount = -1;
            hasLoadedSound = false;
            pathX = new int[4000];
            clearEntities();
            resetState();
            dofOn = false;
            units = new Entity[6];
            for (int k = 0; k < 6; k++) {
                units[k] = new Entity();
            }
            resetQueue();
            eventHead = 6;
            backupIndex = 0;
            needsRedraw = false;
            eventQueueSize = 0;
            errorText = "";
            timeLeft = 0;
            hintText2 = "";
            flangerBuffer = new int[8];
            localeIndex = -1;
            cellCounts = new int[220];
            animFrames = null;
            alphaLevel = 0;
            bonusFlag = 0;
            itemLevels = null;
            contrastLevel = 0;
            blink = false;
            gammaLevel = 0;
            gammaTable = null;
            hueTable = null;
            menuTextFlags = null;
            fadeStep = 0;
            fadeTimer = 1001;
            isFading = false;
            busyFlag = true;
            interactive = false;
            pendingEffects = new int[2];
            resetSelection();
            keyframes = null;
            blurLevel = 0;
            bonusCount2 = 0;
            cooldown = 0;
            completedFlag = false;
            actionPending = false;
            // The value assigned last is the one that stays in effect.
            actionPending = true;
            itemIds = new int[6];
            attrData = loadBlock(0, 0, 51, (byte[]) null);
            bitmapData = loadBlock(0, 51, 11, (byte[]) null);
            loadStrings(0);
            hasPendingLoad = true;
            setMode(0);
            cacheDirty = true;
        }
        active = false;
        inGame = false;
        hasTarget = false;
        dragging = false;
        fullRepaint = true;
        editMode = false;
        busy = false;
        debugMode = false;
        setupScreen();
        clearKeyStates();
        // Each pass polls input, updates either the menu or the level, and redraws if a redraw was
        // requested.
        while (gameThread != null) {
            if (isPaused) {
                isPaused = false;
                if (inGame) {
                    resumeGame();
                }
            }
            keyUp = false;
            // While debugMode is set the loop only sleeps in 100 ms steps, and it still exits when
            // gameThread is cleared.
            while (debugMode) {
                try {
                    Thread.sleep(100L);
                } catch (Exception e) {}
                if (gameThread == null) {
                    return;
                }
            }
            if (fullscreen) {
                fullscreen = false;
                clearKeyStates();
                fullRepaint = true;
                dragging = true;
            }
            pollInput();
            processKeyQueue();
            if (gameThread == null) {
                return;
            }
            // Bit 0 of keyModifiers enables manual scrolling. The upper limit is
            // costTable2[bossPhase - 1] << 10, so a table value of 5 allows scrollOffset up to
            // 5120.
            if (keyModifiers != 0 && (keyModifiers & 1) != 0) {
                if (isKeyHeld(131085) && !scrollingBlocked() && scrollOffset > 0) {
                    addScrollVelocity(-combo * 48);
                }
                if (isKeyHeld(131087) && !scrollingBlocked() && bossPhase > 0 && scrollOffset < costTable2[bossPhase - 1] << 10) {
                    addScrollVelocity(combo * 48);
                }
            }
            if (editMode) {
                fullRepaint = false;
                dragging = true;
            } else {
                int comboPrev = combo;
                // combo is accumulated and consumed in units of 16, so the sprite and layout
                // updates run at a fixed step. For example, animPhase 0 and combo 40 give two
                // updates and carry 8 to the next pass.
                animPhase += combo;
                while (animPhase >= 16) {
                    if (menuState == 1 && !isValidNode(colCount)) {
                        colCount = 0;
                    }
                    updateSprite(nodes[0]);
                    updateLayout(nodes[0]);
                    animPhase -= 16;
                }
                updateNode(nodes[0]);
                coinCount = comboPrev;
            }
            if (inGame) {
                // A false return from the level update ends the level. Level arrays are released,
                // flags are reset, and the menu screen is rebuilt. inHelp stays true during this
                // teardown.
                if (!updateFrame2()) {
                    inHelp = true;
                    if (gameThread == null) {
                        return;
                    }
                    keyframes = null;
                    resetLevelState();
                    autoSave = false;
                    cellFlags = null;
                    bitSets = null;
                    curveTable = null;
                    glyphPixels = null;
                    frameTable = null;
                    blueChannel = null;
                    alphaChannel = null;
                    channelLevels = null;
                    channelPitches = null;
                    channelTimers = null;
                    cameraOffset = null;
                    channelLoops = null;
                    buildQueue = null;
                    armyCounts = null;
                    channelSteps = null;
                    channelMasks = null;
                    iconMaskBytes = null;
                    dataSlots = null;
                    cityTable = null;
                    iconYs = null;
                    clipX = null;
                    maskData = null;
                    clipY = null;
                    damageTable = null;
                    configBytes = null;
                    clipW = null;
                    angleTable = null;
                    clipH = null;
                    ruleBytes = null;
                    cellTypes = null;
                    gridX = null;
                    captureQueue = null;
                    itemLevels = null;
                    animFrames = null;
                    hueTable = null;
                    menuTextFlags = null;
                    gammaTable = null;
                    contrastTable = null;
                    clearTempArrays();
                    menuItems = null;
                    iconTintBytes = null;
                    blockedBits = null;
                    itemPrices = null;
                    clearBuffers();
                    clearInput();
                    clearLevelData();
                    colWidths = null;
                    cellGrid = null;
                    cellOwner = null;
                    setStage(3);
                    setPhase(3);
                    clearMenus();
                    clearColumns();
                    clearIcons();
                    resetFlags();
                    clearCameras();
                    clearAnchors();
                    // These flagArray entries are cleared explicitly because resetFlags runs
                    // before them in this path.
                    flagArray[2988] = 0;
                    flagArray[2896] = 0;
                    flagArray[2980] = 0;
                    flagArray[3008] = 0;
                    flagArray[3004] = 0;
                    clearEntities();
                    loadRuntime();
                    active = false;
                    inGame = false;
                    fullRepaint = true;
                    dragging = false;
                    setupScreen();
                    clearKeyStates();
                    inHelp = false;
                }
            } else if (!handleInput()) {
                inHelp = true;
                if (gameThread == null) {
                    return;
                }
                dragging = false;
                fullRepaint = true;
                inGame = true;
                if (!active) {
                    prepareTransition();
                    loadRuntime();
                    active = true;
                    startGame();
                } else if (titleText != null) {
                    layoutText(cursorRowPrev, hintText, titleText, hideCount, hideCountBase, false, centered);
                    boxX = hideIcons;
                    boxY = loadLevelImages;
                    boxWidth = cameraX;
                    boxHeight = cameraY;
                    cursorRow = anchorX;
                    cursorCol2 = anchorY;
                    keyModifiers = exitX;
                }
                clearKeyStates();
                inHelp = false;
            }
            if (gameThread == null) {
                return;
            }
            updateTimers();
            if (dragging) {
                // count holds the width the canvas was last sized for, so the canvas is resized
                // only when the display width changes.
                if (count != ((Displayable) instance).getWidth()) {
                    resizeCanvas(((Displayable) instance).getWidth(), ((Displayable) instance).getHeight());
                }
                instance.renderFrame();
                // Yields until the paint side reports frameReady and no new dirty mark arrives
                // during a pass; dirty is cleared each pass, so setting it again forces another
                // wait.
                do {
                    dirty = false;
                    try {
                        Thread.yield();
                    } catch (Exception e) {}
                } while (!frameReady || dirty);
                dragging = false;
            } else {
                if (gameThread == null) {
                    return;
                }
                try {
                    Thread.yield();
                } catch (Exception e) {}
            }
            // The non-short-circuit & evaluates all three parts. The thread idles on lock for up
            // to 10 s only outside a game, with keyUp set and 10 s past eventTimestamp;
            // eventTimestamp is updated here only when the wait throws.
            if (!inGame & keyUp & eventTimestamp + 10000 < (int) System.currentTimeMillis()) {
                synchronized (lock) {
                    try {
                        lock.wait(10000L);
                    } catch (Exception e) {
                        eventTimestamp = (int) System.currentTimeMillis();
                    }
                }
            }
        }
    }

    /**
     * Clearing gameThread makes run() return at its next check instead of stopping the thread
     * directly.
     */
    public static void stopGame() {
        gameThread = null;
        resetFlags();
        resetOptions();
    }

    private static void quit() {
        S app;
        (app = midlet2).destroyApp(false);
    }

    private static void resumeGame() {
        int one = 1;
        resetFlags();
        inGame = false;
        fullRepaint = true;
        setupScreen();
    }

    /**
     * Chooses the screen after a reset: dialog 9 while the menu is open, a pending or default menu
     * node while a game is active, and otherwise the main menu, which is built once per
     * hasSelection.
     */
    private static void setupScreen() {
        if (isMenuOpen) {
            setMode(1);
            loadStrings(1);
            playerStats[0] = 0;
            int nine = 9;
            tryOpenDialog(9);
            return;
        }
        gameOver = false;
        bonusCount = -1;
        if (active) {
            // bonusTimer2 is a one-shot override for the node to return to; it is reset to -1
            // after use.
            if (bonusTimer2 != -1) {
                pushMenuNode(bonusTimer2);
                bonusTimer2 = -1;
            } else {
                pushMenuNode(2);
            }
            resetFlags();
            return;
        }
        setMode(2);
        loadStrings(2);
        setGameMode(1);
        if (!hasSelection) {
            try {
                String appProperty;
                // A missing or empty app property, one equal to the literal checked here, or any
                // exception reading it, all set flagArray[2932] to 2.
                if ((appProperty = ((MIDlet) midlet2).getAppProperty("X-Mrg-GMG-URL")) == null || appProperty.equals("")
                        || appProperty.equals("GMGL")) {
                    flagArray[2932] = 2;
                }
            } catch (Exception e) {
                flagArray[2932] = 2;
            }
            int slotA = 3;
            int slotB = 16;
            int slotC = 0;
            int idx1 = randomInt(0, 3);
            short base = flagArray[2848];
            short entry = flagArray[2758 + (base + 4 + idx1)];
            int fill = 16;
            int idx2 = randomInt(0, entry);
            int value = fill;
            short base2 = flagArray[0 + 2848];
            // Shifts entries one slot toward the end, copying from the top down so no entry is
            // overwritten before it is moved. The freed slot at offset idx2 + 3 then receives 16.
            // The stored count at offset 2 is not changed here.
            for (int j = flagArray[2758 + (base2 + 2)] - 1; j > idx2; j--) {
                flagArray[2758 + (base2 + j + 3)] = flagArray[2758 + (base2 + j + 2)];
            }
            flagArray[2758 + (base2 + idx2 + 3)] = (short) value;
            if (!hasSelection) {
                boardState = new int[225];
                boardMarks = new int[225];
                for (int j = 0; j < boardState.length; j++) {
                    boardState[j] = 0;
                    boardMarks[j] = 0;
                }
                levelTable = loadIntBlock(0, 330, 2400, (int[]) null);
                loadShortBlock(0, 53144, 24, (short[]) null);
                if (nameBytes == null) {
                    nameBytes = readRecord("sal");
                }
                loadTitleText();
                hintText2 = labels[35];
                layoutTable = loadIntBlock(0, 48840, 96, (int[]) null);
                stageFlags = new boolean[21];
                stageFlagsSeen = new boolean[21];
                buildMenuItems();
                activeItem = -1;
                capsOn = false;
                attackMode = true;
                hasSelection = true;
            }
        }
        pushMenuNode(0);
        if (comboCount != -1) {
            pushMenuNode(comboCount);
            comboCount = -1;
        }
    }

    private static void prepareTransition() {
        setPhase(2);
        setStage(2);
        switchMode(1);
        title = null;
    }

    /**
     * Returns true to stay in the current non-game screen and false to trigger entry into the game
     * in run().
     */
    private static boolean handleInput() {
        if (isMenuOpen) {
            // The slide-in state is set up once per menu visit; confirmPending blocks repeats.
            // slideX starts half a sprite width past the right edge.
            if (!confirmPending && !dragging2) {
                slideStep = 0;
                slideTimer = 0;
                slideX = screenWidth + spriteWidth(1) / 2;
                slideDone = false;
                confirmPending = true;
            }
            dragging = true;
            return true;
        }
        if (gameOver) {
            handleStateAction(hasSelection && bonusCount >= 0 ? actionCosts[bonusCount] : 0, 1, 1);
            return false;
        }
        int code;
        // code is the action cost of the current selection, or 0 when there is no selection or
        // bonusCount is negative.
        if ((code = hasSelection && bonusCount >= 0 ? actionCosts[bonusCount] : 0) == 16 || code == 11) {
            advanceQueue(combo);
            if (code == 11) {
                int hit = -1;
                for (int k = 0; k < 6; k++) {
                    int slot;
                    int dx;
                    // first item whose projected position lies within the screen width
                    if ((dx = projectX(slot = itemIds[k], 0)) >= -(screenWidth >> 1) && dx < screenWidth >> 1) {
                        hit = itemIds[k];
                        break;
                    }
                }
                // A new hit stores the previous firstItemId in enemyOffset. The action value is 69
                // when buttonIndex is 1, and otherwise 58 + 2 * buttonIndex, for example 62 for
                // index 2.
                if (hit > -1 && hit != firstItemId) {
                    enemyOffset = firstItemId;
                    firstItemId = hit;
                    commitSelection();
                    if ((buttonIndex = itemAttribute(hit, 0) - 73729) == 1) {
                        enqueueAction(12, 69, -1, -1);
                    } else {
                        enqueueAction(12, 58 + 2 * buttonIndex, -1, -1);
                    }
                }
            }
        }
        if (code == 0) {
            timeLeft += combo;
        }
        dragging = true;
        return true;
    }

    /**
     * phase selects the step: 0 applies the action, 1 sets drag mode, 2 and 3 reset nodes around
     * dialog 9, and 4 resets and applies. Any other phase does nothing.
     */
    private static void handleStateAction(int action, int phase, int arg) {
        int ph = phase;
        int act = action;
        if (ph == 0) {
            if (act == 2 && capsOn) {
                int turn = activePlayer == turnPlayer ? 0 : 1;
                eventQueueSize = 0;
                // Entries are copied downward from eventHead, which starts at 6, so at most six
                // fit before the index goes negative.
                if (turn != 0) {
                    while (queueLength() > 0) {
                        eventHead--;
                        copyAction(activePlayer, eventHead);
                        activePlayer++;
                        eventQueueSize++;
                    }
                }
                // Keeps a history of turns, one bit per call with the newest bit lowest; 0b101
                // followed by turn 1 gives 0b1011.
                backupIndex = backupIndex << 1 | turn;
                activePlayer = 0;
                turnPlayer = 0;
                capsOn = false;
                fillMinusOne(cellCounts, -1);
            }
            applyAction(act);
            return;
        }
        if (ph == 1) {
            setDragMode(0, true);
            return;
        }
        if (ph == 2) {
            if (attackMode) {
                clearKeyStates();
            }
            resetQueue();
            int turn;
            // Dialog 9 only resets nodes. Other dialogs also reapply the action before the
            // follow-up action is queued.
            if ((turn = dialogIndex) == 9) {
                initNodes();
            } else {
                initNodes();
                applyAction(act);
            }
            enqueueAction(0, 32769, 1, 2);
            return;
        }
        if (ph == 3) {
            int turn;
            if ((turn = dialogIndex) != 9) {
                if (!active) {
                    initNodes();
                    applyAction(act);
                }
                return;
            }
            initNodes();
        } else if (ph == 4) {
            initNodes();
            applyAction(act);
        }
    }

    /**
     * Each dialog has four shorts starting at 2866 + index * 4: offset 1 enables it and offset 3
     * holds a label index. Index 9 uses 2903 and 2905.
     */
    private static boolean tryOpenDialog(int index) {
        short flag = flagArray[2866 + ((index << 2) + 1)];
        // Only one dialog opens at a time, because dragging2 is set here and not cleared in this
        // method. The return value is inverted: false means the dialog was opened.
        if (!dragging2 && flag == 1) {
            dragging2 = true;
            dialogIndex = index;
            lastCommandRow = keyModifiers;
            if ((title = getTextForId(index)) == null) {
                title = replacePlaceholder(labels[4], labels[flagArray[2866 + ((index << 2) + 3)]], 1);
            }
            handleStateAction(hasSelection && bonusCount >= 0 ? actionCosts[bonusCount] : 0, 2, index);
            return false;
        }
        return true;
    }
}
