import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] values;
    private static int counter;
    private static int mode;
    private static int state;
    private static boolean loaded;
    private static byte[] buffer;
    private static byte[] rawData;
    private static byte[] levelData;
    private static byte[] mapData;
    private static byte[] tileData;
    private static int soundId;
    private static boolean soundReady;
    private static int frame;
    private static int frameDelay;
    private static byte[] imageData;
    private static int imageCount;
    private static int fontHeight;
    private static int keyState;
    private static byte[] keyBuffer;
    private static boolean keyPressed;
    private static int screenWidth;
    private static int screenHeight;
    private static int lineSpacing;
    private static Font fontSmall;
    private static Font fontMedium;
    private static Font fontLarge;
    private static Font fontBold;
    private static int textColor;
    private static int bgColor;
    private static Graphics graphics;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int originX;
    private static int originY;
    private static boolean repaintNeeded;
    private static int clipHeight;
    private static int time;
    private static int lastTime;
    private static byte[] settings;
    private static short[] menuData;
    private static boolean paused;
    private static boolean running;
    private static boolean visible;
    private static boolean menuReady;
    private static long startTime;
    private static byte savedVolume;
    private static boolean hideArrows;
    private static String[] texts;
    private static int[] scores;
    private static boolean[] unlocked;
    private static Graphics bufferGraphics;
    private static boolean inGame;
    private static boolean overlayMenu;
    public static boolean isActive;
    private static S midlet;
    private static GameScreen instance;
    private static boolean closeMenu;
    private static boolean editMode;
    private static boolean dialogOpen;
    private static boolean menuOpen;
    private static int pendingItem;
    private static int[] pageStack;
    private static int[] selectionStack;
    private static int[] pageItems;
    private static int stackDepth;
    private static int selectedIndex;
    private static int itemCount;
    private static int pageType;
    private static int pageTitle;
    private static int scrollOffset;
    private static int visibleRows;
    private static int listTop;
    private static String pageText;
    private static int[] slots;
    private static SceneNode[] nodes;
    private static int[] cursorVector;
    private static int focusId;
    private static int navMode;
    private static int textLines;
    private static int scrollPos;
    private static int savedSelection;
    private static short[] lineOffsets;
    private static int textWidth;
    private static int lineCount;
    private static int textTop;
    private static String statusText;
    private static int boxX;
    private static int boxY;
    private static int boxWidth;
    private static int boxHeight;
    private static byte[] savedState;
    private static boolean resumeAvailable;
    private static int level;
    private static int tick;
    private static String errorText;
    private static int[] soundIds;
    private static byte[] records;
    private static short[] animData;
    private static byte[] recordData;
    private static int[] optionValues;
    private static boolean resumeGame;
    private static String playerName;
    private static boolean startRequested;
    private static boolean showIntro;
    private static boolean newGame;
    private static boolean freshStart;
    private static int levelReset;
    private static boolean tutorialDone;
    private static int titleNode;

    // Runs the action bound to a menu item: 1 opens a page, 4 toggles a setting,
    // 5 toggles the volume, 2 and 3 run commands.
    private static void activateItem(int item, int source) {
        short action = menuData[2866 + (item << 2)];
        short param = menuData[2866 + ((item << 2) + 1)];
        // Item 16 opens the URL before its own action, if any, runs.
        if (1 == 1 && item == 16) {
            openMoreGames();
        }
        if (action == 1) {
            pushPage(param);
        }
        if (action == 4) {
            settings[param] = (byte) (1 - settings[param]);
            saveSettings();
            if (param == 0) {
                stopSound();
            }
            if (param == 1 && settings[1] != 0) {
                vibrate(200);
            }
            onOptionChanged(param);
        }
        if (action == 5) {
            int step = 100;
            if (param == 0) {
                byte oldVolume = settings[2];
                // With a step of 100 the volume toggles between 0 and 64. Sound on/off
                // (settings[0]) follows whether the volume is non-zero.
                if (step == 100) {
                    if (settings[2] > 0) {
                        settings[2] = 0;
                    } else {
                        settings[2] = 64;
                    }
                } else if (step > 0) {
                    if ((settings[2] += 8) > 64) {
                        settings[2] = 0;
                    }
                } else if ((settings[2] -= 8) < 0) {
                    settings[2] = 64;
                }
                if (settings[2] == 0) {
                    settings[0] = 0;
                } else {
                    settings[0] = 1;
                    startSound();
                }
                // Option 2 is reported only when the volume crosses zero in either direction, not
                // on every change.
                if (settings[2] == 0 && oldVolume != 0 || settings[2] != 0 && oldVolume == 0) {
                    onOptionChanged(2);
                }
                setVolume(settings[2]);
            }
            if (param == 0 && settings[param] == 0) {
                stopSound();
            }
            saveSettings();
            onOptionChanged(param);
        }
        if (action == 2) {
            if (confirmAction(item)) {
                if (item == 11) {
                    closeMenu = true;
                }
                if (item == 5) {
                    exitGame();
                }
                if (item == 13) {
                    popPage();
                }
                if (item == 14) {
                    // When the dialog is accepted, the item that raised it is run again. The
                    // dialog is closed only after that run.
                    if (pendingItem != -1) {
                        activateItem(pendingItem, 1);
                        dialogOpen = false;
                        selectItem(savedSelection, false);
                    } else {
                        dialogOpen = false;
                    }
                    onPageEvent(menuOpen && stackDepth >= 0 ? pageStack[stackDepth] : 0, 3, pendingItem);
                }
                if (item == 15) {
                    dialogOpen = false;
                    if (pendingItem != -1) {
                        selectItem(savedSelection, false);
                    }
                    // Event 3 carries the pending item only when that item is 9. Otherwise it
                    // carries -1.
                    onPageEvent(menuOpen && stackDepth >= 0 ? pageStack[stackDepth] : 0, 3, pendingItem != 9 ? -1 : pendingItem);
                }
                if (item == 7) {
                    stopGame();
                }
                if (item == 9) {
                    // A saved volume of 0 would turn the sound on silently, so 32 is used instead.
                    settings[2] = savedVolume;
                    if (settings[2] == 0) {
                        settings[2] = 32;
                    }
                    settings[0] = 1;
                    setVolume(settings[2]);
                    startSound();
                }
            }
        }
        if (action == 3) {
            if (confirmAction(item)) {
                if (item == 1 || item == 31) {
                    // resumeGame is assigned inside the test. It is true only for item 31 when a
                    // saved game exists. levelReset is decided from the level before settings[5]
                    // is overwritten from the save.
                    if (resumeGame = item == 31 && hasSavedGame()) {
                        if (settings[5] > 50) {
                            levelReset = 1;
                        }
                        settings[5] = savedState[1];
                        tutorialDone = savedState[2] > 0;
                    }
                    closeMenu = true;
                    clearKeys();
                    tick = 0;
                    startRequested = true;
                    return;
                }
                if (item == 33) {
                    tutorialDone = true;
                    closeMenu = true;
                    return;
                }
                if (item == 28) {
                    settings[5] = 1;
                    resumeGame = false;
                    newGame = true;
                    freshStart = true;
                    closeMenu = true;
                    return;
                }
                if (item == 35) {
                    loadGame();
                    startLevel();
                    closeMenu = true;
                    clearKeys();
                    tick = 0;
                    return;
                }
                if (item == 27) {
                    startLevel();
                    showGame();
                    return;
                }
                if (item == 36) {
                    closeMenu = true;
                    resetGameState();
                    resumeAvailable = false;
                    prepareLevel();
                    clearKeys();
                    tick = 0;
                    menuData[3008] = 2;
                    return;
                }
                if (item == 12) {
                    closeMenu = true;
                    showIntro = true;
                    resetGameState();
                    resumeAvailable = false;
                    return;
                }
                if (item == 11) {
                    startLevel();
                    return;
                }
                if (item == 30) {
                    stopGame();
                    // Settings 0..3 survive this reset. Only 4..181 are cleared, and then they are
                    // saved.
                    for (int index = 4; index <= 180; index++) {
                        settings[index] = 0;
                    }
                    settings[181] = 0;
                    resetGameState();
                    clearProgress();
                    saveSettings();
                    clearKeys();
                    saveProgress();
                    return;
                }
                if (item == 18) {
                    playerName = editText(texts[32], playerName, 27, 8);
                }
            }
        }
    }

    /**
     * menuData+2848 maps a page to its offset in the page block at 2758. A page block holds its
     * type, title, entry count and entries. Items take four words each from 2866: action,
     * parameter, and a third word.
     */
    private static int pageTypeOf(int page) {
        short offset = menuData[page + 2848];
        return (short) (menuData[2758 + offset] & ~0x8000);
    }

    // The high bit of a page's type word marks a page with its own key handling.
    private static boolean pageHasKeyHandler() {
        short offset = menuData[2848 + (menuOpen && stackDepth >= 0 ? pageStack[stackDepth] : 0)];
        if ((menuData[2758 + offset] & 0x8000) != 0) {
            return true;
        }
        return false;
    }

    private static int countItems(int page) {
        short offset = menuData[page + 2848];
        short type;
        // The type is compared here without clearing the 0x8000 bit. A page that has that bit set
        // counts as zero items.
        if ((type = menuData[2758 + offset]) != 5 && type != 0) {
            return 0;
        }
        int count = 0;
        for (int index = 3; index < menuData[2758 + (offset + 2)] + 3; index++) {
            short entry;
            // Entries of -1, and items whose third word is 2, are skipped. itemAt and openPage
            // apply the same filter, so positions agree across all three.
            if ((entry = menuData[2758 + (offset + index)]) != -1 && menuData[2866 + ((entry << 2) + 2)] != 2) {
                count++;
            }
        }
        return count;
    }

    private static int itemAt(int page, int position) {
        short offset = menuData[page + 2848];
        int count = 0;
        for (int index = 3; index < menuData[2758 + (offset + 2)] + 3; index++) {
            short entry;
            if ((entry = menuData[2758 + (offset + index)]) != -1 && menuData[2866 + ((entry << 2) + 2)] != 2) {
                if (count == position) {
                    return entry;
                }
                count++;
            }
        }
        return -1;
    }

    private static void openPage(boolean animate) {
        int page = pageStack[stackDepth];
        short offset = menuData[page + 2848];
        pageType = (short) (menuData[2758 + offset] & ~0x8000);
        pageTitle = menuData[2758 + (offset + 1)];
        itemCount = 0;
        scrollOffset = 0;
        selectItem(0, false);
        int rowHeight = lineHeight(3);
        // The usable height is the screen minus a header of (h>>4)+14 and a footer of 31+(h>>5).
        // For h=320 that leaves 245. With rows of 20 this gives 12 visible rows.
        visibleRows = (screenHeight - 31 - (screenHeight >> 5) - ((screenHeight >> 4) + 14)) / rowHeight;
        // These clamps keep the selected row inside the window of visibleRows rows that starts at
        // scrollOffset.
        if (scrollOffset > selectedIndex) {
            scrollOffset = selectedIndex;
        }
        if (scrollOffset <= selectedIndex - visibleRows) {
            scrollOffset = selectedIndex - visibleRows + 1;
        }
        if (pageType == 0) {
            for (int index = 3; index < menuData[2758 + (offset + 2)] + 3; index++) {
                short entry;
                if ((entry = menuData[2758 + (offset + index)]) != -1 && menuData[2866 + ((entry << 2) + 2)] != 2) {
                    pageItems[itemCount] = entry;
                    itemCount++;
                }
            }
        } else if (pageType == 1) {
            String text = "";
            short source = menuData[2758 + (offset + 2)];
            short textId = menuData[2758 + (offset + 3)];
            switch (source) {
                case 1:
                    text = texts[textId];
                    if (page == 3) {
                        text = new StringBuffer().append(text).append("\n\n").append(texts[133]).toString();
                    }
                    break;
                case 2:
                    if (textId < 256) {
                        text = loadText(textId);
                    }
                    break;
                case 3:
                    if (textId < 256) {
                        if (textId == 1) {
                            // The records are opened, read and closed before the text is used.
                            openRecords(0);
                            String recordText = readRecords();
                            closeRecords();
                            text = recordText;
                            break;
                        }
                        if (textId == 2) {
                            StringBuffer builder = new StringBuffer();
                            String[] timeArgs = {formatTime(getStat(103), false), formatNumber(getStat(10)),
                                    new StringBuffer().append("").append(getStat(107)).toString(),
                                    new StringBuffer().append("").append(getStat(111)).toString()};
                            builder.append(formatText(texts[73], timeArgs));
                            String[] progressArgs = {new StringBuffer().append("").append(collectedPercent()).toString(), "75",
                                    new StringBuffer().append("").append(completedPercent()).toString(), "75",
                                    new StringBuffer().append("").append(secretsPercent()).toString(), "75"};
                            builder.append(formatText(texts[74], progressArgs));
                            String[] recordArgs = {formatNumber(getStat(115)), formatTime(getStat(119), getStat(119) < 3600)};
                            builder.append(formatText(texts[75], recordArgs));
                            text = builder.toString();
                            break;
                        }
                        text = "";
                    }
                    break;
                default:
                    break;
            }
            pageText = text;
            // A text page counts as one item.
            itemCount++;
        }
        if (page == 0) {
            clearKeys();
            tick = 0;
            playSound(6, 0);
        }
        // Pages 8 to 10 and 12 to 14 leave soft key 27 as it was. Every other page except 11 hides
        // it.
        if (page == 11) {
            showSoftKey(27);
        } else if (page != 8 && page != 9 && page != 10 && page != 12 && page != 13 && page != 14) {
            hideSoftKey(27);
        }
        // No page events are sent while editing text or while a dialog is open. Event 4 marks an
        // animated open and event 0 a plain one.
        if (!editMode && !dialogOpen) {
            if (animate) {
                onPageEvent(page, 4, 0);
            } else {
                onPageEvent(page, 0, 0);
            }
        }
        if (pageType == 0) {
            int rowHeightList = lineHeight(3);
            listTop = (screenHeight >> 4) + 14 + (selectedIndex - scrollOffset) * rowHeightList;
            int listHeight;
            if ((listHeight = itemCount * rowHeightList) < screenHeight - 31 - (screenHeight >> 5) - ((screenHeight >> 4) + 14)) {
                // The shift binds after the subtraction, so half of the spare height is added.
                // That centers a short list vertically.
                listTop += screenHeight - 31 - (screenHeight >> 5) - ((screenHeight >> 4) + 14) - listHeight >> 1;
            }
        } else {
            listTop = -1;
        }
        if (dialogOpen) {
            listTop = -1;
        }
    }

    private static void pushPage(int page) {
        // A stackDepth of -1 means no page is open, so there is no page to send the leave event
        // to.
        if (stackDepth >= 0) {
            onPageEvent(menuOpen && stackDepth >= 0 ? pageStack[stackDepth] : 0, 1, 0);
        }
        stackDepth++;
        pageStack[stackDepth] = page;
        selectedIndex = 0;
        openPage(false);
    }

    private static void goBack() {
        // A page with its own key handling gets the back key first. Otherwise back pops a page,
        // exits through item 5 at the root outside a game, or closes the menu in a game.
        if (pageHasKeyHandler() && handlePageKey(43, menuOpen && stackDepth >= 0 ? pageStack[stackDepth] : 0)) {
            return;
        }
        if (stackDepth > 0) {
            popPage();
            return;
        }
        if (!inGame) {
            activateItem(5, 1);
            return;
        }
        closeMenu = true;
    }

    private static void popPage() {
        // stackDepth must be above 0 here. goBack checks this, since selectionStack[-1] would
        // throw.
        onPageEvent(menuOpen && stackDepth >= 0 ? pageStack[stackDepth] : 0, 1, 0);
        stackDepth--;
        selectedIndex = selectionStack[stackDepth];
        openPage(false);
    }

    private static int entryIndex(int page, int entry) {
        short offset = menuData[page + 2848];
        // This returns the raw slot within the page block, counting -1 and skipped entries, unlike
        // itemAt.
        for (int index = 0; index < menuData[2758 + (offset + 2)]; index++) {
            if (menuData[2758 + (offset + 3 + index)] == entry) {
                return index;
            }
        }
        return -1;
    }

    private static boolean handlePageKey(int key, int page) {
        if (page == 6) {
            int current = menuOpen && stackDepth >= 0 ? pageStack[stackDepth] : 0;
            if (isKey(key, 131087)) {
                // scrollPos is compared with the last line offset shifted by 10, so it carries 10
                // fractional bits.
                if (lineCount > 0 && scrollPos < lineOffsets[lineCount - 1] << 10) {
                    scrollText(2);
                }
            } else if (isKey(key, 131085)) {
                if (scrollPos > 0) {
                    scrollText(4);
                }
            } else if (isKey(key, 43)) {
                popPage();
            } else if (isKey(key, 196625)) {
                if (current == 6) {
                    openMoreGames();
                } else {
                    exitGame();
                }
            }
            // Every key on page 6 is reported as handled, including keys that match none of the
            // tests.
            return true;
        }
        return false;
    }

    private static void openMoreGames() {
        // The game exits only when openUrl reports success.
        if (openUrl(((MIDlet) midlet).getAppProperty("X-Mrg-GMG-URL"))) {
            exitGame();
        }
    }

    private static int leftSoftKey() {
        // -1 means no soft key until the menu is ready. Edit mode takes priority over a dialog for
        // the left key.
        if (!menuReady) {
            return -1;
        }
        if (editMode) {
            return 130;
        }
        if (dialogOpen) {
            return 2;
        }
        return 5;
    }

    private static int rightSoftKey() {
        if (!menuReady) {
            return -1;
        }
        if (dialogOpen) {
            return 3;
        }
        if (stackDepth > 0) {
            return 6;
        }
        if (inGame) {
            return 9;
        }
        return 8;
    }

    private static void drawScrollArrows(boolean showUp, boolean showDown) {
        if (hideArrows) {
            return;
        }
        int centerX;
        int topY;
        int bottomY;
        // This is true in a game with the overlay menu, or on page 16. The arrows then sit inside
        // the dialog box, inset 9 pixels except for dialog kind 3.
        if (inGame && (overlayMenu || !inGame) || (menuOpen && stackDepth >= 0 ? pageStack[stackDepth] : 0) == 16) {
            centerX = boxX + boxWidth / 2;
            bottomY = (topY = boxY) + boxHeight;
            if (!inGame || dialogKind() != 3) {
                topY += 9;
                bottomY -= 9;
            }
        } else {
            centerX = screenWidth >> 1;
            topY = (screenHeight >> 4) + 14;
            bottomY = screenHeight - 31 - (screenHeight >> 5);
            if ((menuOpen && stackDepth >= 0 ? pageStack[stackDepth] : 0) == 11) {
                bottomY -= 7;
                // On page 11 the arrows follow the title node's horizontal offset. They are not
                // drawn once that offset reaches half the screen width.
                if (absValue(nodeOffset(titleNode, 0)) >= screenWidth >> 1) {
                    return;
                }
                centerX += nodeOffset(titleNode, 0);
            }
        }
        if (showUp) {
            drawIcon(4, centerX, topY, 33, 3);
        }
        if (showDown) {
            drawIcon(4, centerX, bottomY, 17, 1);
        }
    }

    // Returns a copy twice as long, or a new array of 8 when there is none yet.
    private static int[] grow(int[] array) {
        int[] result;
        // An empty array doubles to length 0. Only null yields the array of 8.
        if (array != null) {
            result = new int[array.length << 1];
            for (int index = 0; index < array.length; index++) {
                result[index] = array[index];
            }
        } else {
            result = new int[8];
        }
        return result;
    }

    // Rounds value to the nearest multiple of step.
    private static int roundToMultiple(int value, int step) {
        // The remainder is always in 0..step-1, even for negative values, because Java's % keeps
        // the sign of the dividend. Ties round up. With step 5, 7 gives 5 and 8 gives 10. For -7
        // the remainder is 3, so the result is -5. The step must be positive.
        int remainder = value >= 0 ? value % step : value - step * ((value + 1) / step - 1);
        if (remainder * 2 < step) {
            return value - remainder;
        }
        return value - remainder + step;
    }

    private static void setSlot(int id, int value) {
        int slot;
        if (id >= 50) {
            // IDs of 50 and above fold into slots 1..49. For example, 50 maps to 2 and 98 maps to
            // 1. Such an ID shares a slot with a lower ID.
            slot = id % 49 + 1;
        } else {
            slot = id;
        }
        slots[slot] = value;
    }

    // Finds the table slot of a node, searching down from its hash slot first.
    private static int nodeIndex(int id) {
        // The search starts at id % 50, walks down to 0, then continues upward from the hash slot.
        // Free entries never match. Callers that index nodes with the result rely on the ID being
        // present, because -1 would throw.
        for (int index = id % 50; index >= 0; index--) {
            if (!nodes[index].free && nodes[index].id == id) {
                return index;
            }
        }
        for (int index = id % 50 + 1; index < 50; index++) {
            if (!nodes[index].free && nodes[index].id == id) {
                return index;
            }
        }
        return -1;
    }

    private static void setNavMode(int mode) {
        navMode = mode;
    }

    private static void setFocus(int id) {
        if (nodeExists(focusId) && focusId != -1) {
            int previous;
            setNodeState(previous = focusId, 0);
            // The old focus and its ancestors in state 1 are cleared before the new chain is set.
            // Ancestors that both chains share therefore end up in state 1.
            for (int parent = nodes[nodeIndex(previous)].parent; parent != -1; parent = nodes[nodeIndex(parent)].parent) {
                if (nodeState(parent) == 1) {
                    setNodeState(parent, 0);
                }
            }
        }
        // Only nodes flagged 0x80 and not disabled get state 1. focusId still moves to any
        // non-negative ID and is scrolled into view.
        if (id != -1 && (nodes[nodeIndex(id)].flags & 0x80) != 0 && !isNodeDisabled(id)) {
            setNodeState(id, 1);
            for (int parent = nodes[nodeIndex(id)].parent; parent != -1; parent = nodes[nodeIndex(parent)].parent) {
                if (nodeState(parent) == 0) {
                    setNodeState(parent, 1);
                }
            }
        }
        focusId = id;
        if (id != -1) {
            scrollIntoView(focusId);
        }
    }

    private static int findNeighbor(int id, int dx, int dy, boolean wrap, int mask) {
        SceneNode node;
        int x = (node = nodes[nodeIndex(id)]).width >> 1;
        int y = node.height >> 1;
        int current = id;
        int found = -1;
        if (navMode == 0) {
            // Each step up the tree adds the current node's offset, so x and y stay in the frame
            // of the next node searched.
            for (; found == -1 && current != -1; current = nodes[nodeIndex(current)].parent) {
                found = searchNode(current, x, y, dx, dy, mask, navMode);
                x += nodes[nodeIndex(current)].x;
                y += nodes[nodeIndex(current)].y;
            }
        } else {
            found = searchNode(id, x, y, dx, dy, mask, navMode);
        }
        if (wrap && found == -1) {
            SceneNode root = nodes[nodeIndex(0)];
            int reverseX = -dx;
            int reverseY = -dy;
            int startX = x;
            int startY = y;
            if (navMode == 0) {
                if (reverseX < 0) {
                    startX = root.x;
                }
                if (reverseX > 0) {
                    startX = root.x + root.width;
                }
                if (reverseY < 0) {
                    startY = root.y;
                }
                if (reverseY > 0) {
                    startY = root.y + root.height;
                }
                if (dy != 0) {
                    // This wraps around to the opposite edge of the root and moves the start point
                    // along the line of travel. That keeps the search in the same lane. Each axis
                    // is divided only by a non-zero component.
                    startX = (dx * (startY - y) + x * dy) / dy;
                }
                if (dx != 0) {
                    startY = (dy * (startX - x) + y * dx) / dx;
                }
            } else {
                // Outside mode 0 the start is put far beyond the side opposite the move, so the
                // search sweeps across the whole root.
                if (dy < 0) {
                    startY = 25600000;
                }
                if (dy > 0) {
                    startY = -25600000;
                }
                if (dx < 0) {
                    startX = 25600000;
                }
                if (dx > 0) {
                    startX = -25600000;
                }
            }
            found = searchNode(0, startX, startY, dx, dy, mask, navMode);
        }
        return found;
    }

    private static void moveFocus(int dx, int dy) {
        if (focusId == -1) {
            return;
        }
        int lengthSquared = dx * dx + dy * dy;
        int root = 0;
        int shift = 0;
        // Dividing by 4 and counting shifts keeps lengthSquared below 32768, so the root is at
        // most 181 and root*root cannot overflow. Shifting the root back by the same count undoes
        // the scaling. dx and dy must not both be zero, or length is zero and the division fails.
        while (lengthSquared >= 32768) {
            lengthSquared >>= 2;
            shift++;
        }
        // Integer square root, bit by bit.
        for (int bit = 15; bit >= 0; bit--) {
            int candidate;
            // The loop builds the root one bit at a time from bit 15 down. It keeps a bit only
            // when the square stays within lengthSquared. For dx=3, dy=4 it gives 5.
            if ((candidate = root | 1 << bit) * candidate <= lengthSquared) {
                root |= candidate;
            }
        }
        int length = root << shift;
        // The unit vector is in 8.8 fixed point. For dx=3, dy=4 it is 153 and 204, which is about
        // 0.6 and 0.8 times 256.
        int unitX = (dx << 8) / length;
        int unitY = (dy << 8) / length;
        SceneNode node = nodes[nodeIndex(focusId)];
        cursorVector[0] = unitX;
        cursorVector[1] = unitY;
        sendEvent(node.id, 2097152);
        int target = focusId;
        int result;
        if (target == -1) {
            result = -1;
        } else {
            int[] args;
            (args = new int[2])[0] = unitX;
            args[1] = unitY;
            result = dispatchEvent(target, 2, args);
        }
        // Integer.MIN_VALUE means the focused node did not handle the move. Any other result is
        // the node to focus. Only an unhandled move falls back to the geometric search with
        // wrapping.
        if (result != Integer.MIN_VALUE) {
            if (result != focusId) {
                setFocus(result);
            }
            return;
        }
        int neighbor;
        // Mask 128 is the same 0x80 flag that setFocus requires before it marks a node.
        if ((neighbor = findNeighbor(focusId, unitX, unitY, true, 128)) != -1) {
            setFocus(neighbor);
        }
    }

    // Scrolls each parent so that the node stays inside its bounds.
    private static void scrollIntoView(int id) {
        SceneNode node;
        for (; (node = nodes[nodeIndex(id)]).parent != -1; id = node.parent) {
            SceneNode parent;
            if ((parent = nodes[nodeIndex(node.parent)]).scroll == null) {
                return;
            }
            // Scroll values are 8.8 fixed point. For a node at x=120 with width 40 in a parent of
            // width 100, the scroll becomes -60, which aligns its right edge. Integer.MIN_VALUE is
            // passed for the axis not being set. The walk stops at the first parent without a
            // scroll array.
            int shiftX = offsetX(node.id, parent.scroll[0] >> 8);
            int shiftY = offsetY(node.id, parent.scroll[1] >> 8);
            if (node.x + shiftX < 0) {
                setScroll(node.parent, -node.x, Integer.MIN_VALUE);
            } else if (node.x + node.width + shiftX > parent.width) {
                setScroll(node.parent, parent.width - node.width - node.x, Integer.MIN_VALUE);
            }
            if (node.y + shiftY < 0) {
                setScroll(node.parent, Integer.MIN_VALUE, -node.y);
            } else if (node.y + node.height + shiftY > parent.height) {
                setScroll(node.parent, Integer.MIN_VALUE, parent.height - node.height - node.y);
            }
        }
    }
}
