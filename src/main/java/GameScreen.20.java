import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * All game and menu state lives in static fields, so every method here reads and writes one shared
 * set of values rather than per-instance state.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] sharedInts;
    private static int currentScreen;
    private static int previousScreen;
    private static boolean soundEnabled;
    private static byte[] resourceData;
    private static byte[] levelData;
    private static byte[] tileData;
    private static byte[] mapLayout;
    private static boolean loadingDone;
    private static int loadProgress;
    private static byte[] spriteData;
    private static int keyState;
    private static int keyPressed;
    private static int frameDelay;
    private static byte[] paletteData;
    private static int cameraX;
    private static int screenWidth;
    private static int screenHeight;
    private static int cameraY;
    private static int gameState;
    private static int nextState;
    private static int animationTick;
    private static int stateTimer;
    private static byte[] settings;
    private static short[] dataTable;
    private static boolean running;
    private static boolean repaintNeeded;
    private static long lastFrameTime;
    private static boolean initialized;
    private static String[] texts;
    private static Graphics graphics;
    private static DataInputStream resourceStream;
    private static boolean pointerSupported;
    private static boolean pointerActive;
    private static boolean keysLocked;
    private static boolean gameReady;
    private static boolean hasSelection;
    private static int[] selectionValues;
    private static int selectionIndex;
    private static int scoreValue;
    private static int bonusValue;
    private static String messageText;
    private static boolean saveAvailable;
    private static Widget[] widgets;
    private static int widgetCount;
    private static int focusedWidget;
    private static int dragStartX;
    private static int dragStartY;
    private static int pointerX;
    private static int pointerY;
    private static int turnCounter;
    private static int playerCount;
    private static byte[] playerFlags;
    private static int[] cellTable;
    private static int[] routeStarts;
    private static int[] routeEnds;
    private static int[] routeData;
    private static int[] playerStats;
    private static int moveCount;
    private static int rollCount;
    private static int bonusCount;
    private static int[] playerPositions;
    private static int[] diceValues;
    private static int[] targetPositions;
    private static int[] moveSteps;
    private static int[] playerScores;
    private static int[] moveOrigins;
    private static int[] moveDestinations;
    private static int[] moveTimers;
    private static int[] playerTokens;
    private static int[] playerColours;
    private static int[] historyBuffer;
    private static int[] cellStates;
    private static int[] cellTimers;
    private static int[] tileOffsets;
    private static int[] tileSizes;
    private static byte[] tileBitmap;
    private static int[] frameOffsets;
    private static byte[] frameCounts;
    private static byte[] packedNames;
    private static int[] nameBounds;
    private static short[] cellItems;
    private static int[] itemOffsets;
    private static byte[] itemTypes;
    private static int[] itemQueue;
    private static int[] itemCounts;
    private static byte[] itemFlags;
    private static int itemIndex;
    private static int itemTimer;
    private static int itemState;
    private static int[] boardState;
    private static int[] boardExtras;
    private static byte[] gridSizes;
    private static byte[] visitedCells;
    private static byte[] markedCells;
    private static short[] cellNeighbours;
    private static byte[] puzzleData;
    private static int[] puzzleOffsets;
    private static byte[] hintData;
    private static int[] hintOffsets;
    private static byte[] bonusTypes;
    private static byte[] bonusStates;
    private static int[] bonusTimers;
    private static int bonusIndex;
    private static int bonusTotal;
    private static int selectedBonus;
    private static int[] cardSlots;
    private static int cardCount;
    private static int selectedCard;
    private static boolean cardDrawn;
    private static boolean cardUsed;
    private static boolean resumeSavedGame;
    private static int rootWidget;
    private static int rightSoftKey;
    private static int leftSoftKey;
    private static int listContainer;
    private static int menuContainer;
    private static int contentHeight;
    private static int maxItemWidth;
    private static short[] softKeyIcons;
    private static int scrollPosition;
    private static boolean exitRequested;
    private static int eventCount;
    private static int eventTimer;
    private static int[] eventTable;
    private static int[] eventSlots;
    private static int pendingEvent;
    private static boolean eventActive;
    private static int lastEvent;
    private static boolean eventShown;
    private static boolean eventDone;
    private static short[] sineTable;
    private static boolean tutorialPending;
    private static int[] effectX;
    private static int[] effectY;
    private static int[] effectCounts;
    private static int[] effectTypes;
    private static int[] effectTargets;
    private static int[] effectTimers;
    private static int[] layoutValues;
    private static int[] layoutMargins;
    private static boolean layoutDirty;
    private static byte[] keyBuffer;
    private static int[] scoreHistory;
    private static boolean introPending;
    private static int[] animationFrames;
    private static int[] animationTimes;
    private static int[] animationState;

    // Builds the widgets of a menu screen; the item table holds four shorts per item,
    // the fourth being the index of the item's label text.
    private static void buildMenuScreen(int screenId) {
        rootWidget = -1;
        rightSoftKey = -1;
        leftSoftKey = -1;
        listContainer = -1;
        menuContainer = -1;
        contentHeight = -1;
        maxItemWidth = 0;
        scrollPosition = 0;
        clearWidgets();
        rootWidget = createContainer(1, 0, 0, 0, screenWidth, screenHeight, true);
        int hideLeftKey = 0;
        if (screenType(screenId) != 0 && screenType(screenId) != 5) {
            if (screenType(screenId) != 1 && screenType(screenId) != 4) {
                // Screens 16 and 11 hide the left soft key.
                hideLeftKey = screenId != 16 && screenId != 11 ? 0 : 1;
            } else {
                // The text box spans from below the title area to above the soft keys. With a
                // 240-wide screen the side margin is max(0, 15) = 15, so the box runs from x 15 to
                // 225. Note that screenWidth - 240 >> 1 parses as (screenWidth - 240) >> 1.
                int top = (screenHeight >> 4) + 14;
                int bottom = screenHeight - 31 - (screenHeight >> 5);
                int left = max(screenWidth - 240 >> 1, screenWidth >> 4);
                int right = screenWidth - max(screenWidth - 240 >> 1, screenWidth >> 4);
                createTextBox(3, messageText, left, top, right - left, bottom - top, 0, 0, 8, true);
                refreshTextBox(-1, true);
                int selection;
                int noSelection;
                // The left key is shown only when the selected value is -1. Having no selection
                // yields 0, which hides the key.
                switch (selection = hasSelection && selectionIndex >= 0 ? selectionValues[selectionIndex] : 0) {
                    case -1:
                        noSelection = 1;
                        break;
                    default:
                        noSelection = 0;
                        break;
                }
                hideLeftKey = noSelection == 0 ? 1 : 0;
            }
        } else {
            int count = itemCount(screenId);
            if (screenId == 0) {
                int widest = 0;
                int totalHeight = 0;
                // The row height is one and a half font heights plus 3, e.g. 16 px glyphs give 27
                // px rows.
                int rowHeight = (3 * fontHeight(6) >> 1) + 3;
                for (int index = 0; index < count; index++) {
                    int item = itemAt(screenId, index);
                    // Each item record is four shorts from index 2866: short 0 is the item type (4
                    // toggle, 5 slider), short 1 indexes settings, and short 3 indexes texts.
                    short textIndex = dataTable[2866 + ((item << 2) + 3)];
                    int width;
                    if ((width = textWidth(6, texts[textIndex])) > widest) {
                        widest = width;
                    }
                    totalHeight += rowHeight;
                }
                int menuTop = 94;
                // This centres the menu vertically between y = 94 and the soft-key band, but only
                // when it fits. For example, with screenHeight 320 the space is 320 - 31 - 10 - 94
                // = 185; a totalHeight of 135 gives menuTop 94 + 25 = 119.
                if (totalHeight < screenHeight - 31 - (screenHeight >> 5) - 94) {
                    menuTop = 94 + (screenHeight - 31 - (screenHeight >> 5) - 94 - totalHeight >> 1);
                }
                int menuWidth;
                int menuLeft;
                // The placements below override one another in order, so the last one that applies
                // wins. It starts right-aligned with a 7 px margin, then centres when the menu is
                // within 35 px of full width. A menu narrower than a third of the screen is
                // centred in the right two thirds, and one narrower than a quarter is centred on
                // the whole screen. For example, with screenWidth 240 and menuWidth 70 the result
                // is 80 + (160 - 70 >> 1) = 125.
                if ((menuWidth = widest + 21) < screenWidth) {
                    menuLeft = screenWidth - 7 - menuWidth;
                    if (menuWidth >= screenWidth - 35) {
                        menuLeft = screenWidth - menuWidth >> 1;
                    }
                    if (screenWidth > menuWidth * 3) {
                        menuLeft = screenWidth / 3 + (2 * screenWidth / 3 - menuWidth >> 1);
                    }
                    if (screenWidth > menuWidth << 2) {
                        menuLeft = screenWidth - menuWidth >> 1;
                    }
                } else {
                    menuWidth = screenWidth;
                    menuLeft = 0;
                }
                int container;
                menuContainer = container = createContainer(7427352, rootWidget, menuLeft, menuTop, menuWidth,
                        min(totalHeight, screenHeight - 31 - (screenHeight >> 5) - menuTop), true);
                int y = 0;
                int added = 0;
                int deferredItem = -1;
                for (int index = 0; index < count; index++) {
                    int item = itemAt(screenId, index);
                    short textIndex = dataTable[2866 + ((item << 2) + 3)];
                    String label = texts[textIndex];
                    // Item 16 is held back here and is added only when item 1 is reached later in
                    // the same list.
                    if (item == 16) {
                        // shown right after item 1
                        deferredItem = item;
                    } else {
                        int width = min(menuWidth, textWidth(6, label));
                        int button;
                        setProperty(button = createWidget(5, container, label, menuWidth - width >> 1, y, width, rowHeight), 1, item);
                        setProperty(button, 2, -1);
                        setAction(button, 196625, 1);
                        setStyle(button, 128, true);
                        // Only the first button added gets the initial focus.
                        if (added == 0) {
                            setFocus(button);
                        }
                        added++;
                        y += rowHeight;
                        // contentHeight starts at -1, so after n rows it equals n * rowHeight - 1.
                        contentHeight += rowHeight;
                        if (item == 1 && deferredItem > -1) {
                            short deferredTextIndex = dataTable[2866 + ((deferredItem << 2) + 3)];
                            String deferredLabel = texts[deferredTextIndex];
                            int deferredWidth = textWidth(6, deferredLabel);
                            setProperty(button = createWidget(5, container, deferredLabel, menuWidth - deferredWidth >> 1, y, deferredWidth, rowHeight), 1, deferredItem);
                            setProperty(button, 2, -1);
                            setAction(button, 196625, 1);
                            setStyle(button, 128, true);
                            added++;
                            y += rowHeight;
                            contentHeight += rowHeight;
                        }
                        // After a deferred item is added, button refers to that deferred item, so
                        // this property lands on it rather than on item 1.
                        setProperty(button, 3, 0);
                    }
                }
                if (y > widgetHeight(container)) {
                    // the items do not fit: add the scroll arrows
                    int arrowX = screenWidth - 7 - (menuWidth >> 1);
                    setScroll(container, 0);
                    int scrollEnabled = 1;
                    int scrollFlags = 28672;
                    int scrolledWidget = container;
                    addFlags(container, scrollFlags);
                    int measuredWidget = container;
                    int arrowY = widgetOffset(container, 0) - 5;
                    int anchor = 33;
                    for (int arrow = 0; arrow < 2; arrow++) {
                        int arrowWidget;
                        // The anchor bits follow the Graphics constants: 1 centres horizontally, 8
                        // aligns right, 2 centres vertically and 0x20 aligns the bottom. The first
                        // arrow uses 33, so it is centred with its bottom edge 5 px above the
                        // container. The second uses 17, so its top edge sits at the container's
                        // bottom. Each arrow is a sixteenth of the screen in each direction, e.g.
                        // 15 by 20 on a 240 by 320 screen.
                        applyFlags(arrowWidget = createWidget(arrow + 14, 0, "",
                                (anchor & 1) != 0 ? arrowX - (screenWidth >> 4 >> 1) : (anchor & 8) != 0 ? arrowX - (screenWidth >> 4) : arrowX,
                                (anchor & 2) != 0 ? arrowY - (screenHeight >> 4 >> 1) : (anchor & 0x20) != 0 ? arrowY - (screenHeight >> 4) : arrowY, screenWidth >> 4,
                                screenHeight >> 4), 128);
                        setLink(arrowWidget, 2);
                        anchor = 17;
                        // Adding the height plus 5 undoes the -5 applied to the first arrow, so
                        // the second arrow starts exactly at the container's offset plus its
                        // height.
                        arrowY += widgetHeight(container) + 5;
                    }
                }
            } else {
                int width = screenWidth;
                int container;
                // The list uses the same top and bottom bounds as the text box of the message
                // screens.
                listContainer = container = createContainer(7427351, rootWidget, 0, (screenHeight >> 4) + 14, width, screenHeight - 31 - (screenHeight >> 5) - ((screenHeight >> 4) + 14), true);
                int y = 3;
                for (int index = 0; index < count; index++) {
                    int item = itemAt(screenId, index);
                    short textIndex = dataTable[2866 + ((item << 2) + 3)];
                    String label = texts[textIndex];
                    int labelWidth = textWidth(6, label);
                    // The 14 px added here is padding; the total is clamped to the screen width
                    // after the loop.
                    maxItemWidth = max(maxItemWidth, labelWidth + 14);
                    int itemWidth = min(screenWidth, labelWidth);
                    // These rows are one and a half font heights with no extra 3 px, unlike the
                    // main menu rows.
                    int rowHeight = 3 * fontHeight(6) >> 1;
                    int row;
                    if (dataTable[2866 + (item << 2)] == 5) {
                        // label followed by a slider
                        int rowWidth = itemWidth + 70 + 7;
                        setStyle(row = createWidget(9, container, label, width - rowWidth >> 1, y, rowWidth, rowHeight), 128, false);
                        byte currentSetting = settings[2];
                        // This centres the slider's font height vertically within the row.
                        int sliderOffset = rowHeight - fontHeight(3) >> 1;
                        int sliderHeight = fontHeight(3);
                        int sliderWidth = 70;
                        int sliderTop = sliderOffset;
                        int sliderLeft = itemWidth + 7;
                        int minValue = 0;
                        int maxValue = 2;
                        int stepCount = 8;
                        byte sliderValue = currentSetting;
                        int stepSize = 64;
                        int startValue = 0;
                        int sliderParent = row;
                        int sliderType = 10;
                        int slider = createContainer(10, sliderParent, sliderLeft, sliderTop, 70, sliderHeight, true);
                        Widget sliderWidget;
                        (sliderWidget = widgets[widgetIndex(slider)]).mode = 1;
                        setParameter(slider, 0, 2);
                        setParameter(slider, 1, 0);
                        setParameter(slider, 2, 64);
                        setParameter(slider, 3, sliderValue);
                        setParameter(slider, 4, 0);
                        setParameter(slider, 5, 8);
                        setAttribute(slider, 21, 2);
                        setAttribute(slider, 24, 280);
                        int flagsEnabled = 1;
                        int sliderFlags = 896;
                        int flaggedWidget = slider;
                        addFlags(slider, sliderFlags);
                        setRange(slider, 0, 0, 70, 0);
                        setFlag(slider, 4194304, true);
                        setValue(slider, settings[2]);
                        int focusTarget = slider;
                        setLink(slider, 2);
                        setStyle(focusTarget, 128, true);
                        setProperty(row, 1, item);
                        setProperty(row, 2, -1);
                        // A slider row takes the focus wherever it sits in the list; the row at
                        // index 0 takes it only when it is not a slider.
                        setFocus(focusTarget);
                        setAction(focusTarget, 196625, 1);
                    } else {
                        if (dataTable[2866 + (item << 2)] == 4) {
                            // room for the on/off text
                            itemWidth += item == 17 ? 7 + max(textWidth(6, texts[44]), textWidth(6, texts[45]))
                                    : 7 + max(textWidth(6, texts[10]), textWidth(6, texts[11]));
                        }
                        setProperty(row = createWidget(6, container, label, width - itemWidth >> 1, y, itemWidth, rowHeight), 1, item);
                        setProperty(row, 2, -1);
                        setAction(row, 196625, 1);
                        setStyle(row, 128, true);
                    }
                    if (index == 0 && dataTable[2866 + (item << 2)] != 5) {
                        setFocus(row);
                    }
                    y += rowHeight;
                    contentHeight += rowHeight;
                }
                if (y > widgetHeight(container)) {
                    // the items do not fit: add the scroll arrows
                    setScroll(container, 0);
                    setFlag(container, 28672, true);
                    int arrowY = widgetTop(container);
                    int anchor = 33;
                    for (int arrow = 0; arrow < 2; arrow++) {
                        int arrowWidget;
                        applyFlags(arrowWidget = createWidget(arrow + 11, 0, "",
                                (anchor & 1) != 0 ? (screenWidth >> 1) - (screenWidth >> 4 >> 1) : (anchor & 8) != 0 ? (screenWidth >> 1) - (screenWidth >> 4) : screenWidth >> 1,
                                (anchor & 2) != 0 ? arrowY - (screenHeight >> 4 >> 1) : (anchor & 0x20) != 0 ? arrowY - (screenHeight >> 4) : arrowY, screenWidth >> 4,
                                screenHeight >> 4), 128);
                        setLink(arrowWidget, 2);
                        anchor = 17;
                        arrowY += widgetHeight(container);
                    }
                }
            }
            setScroll(rootWidget, 0);
            maxItemWidth = min(screenWidth, maxItemWidth);
        }
        if (rightSoftKeyText() != -1) {
            createRightSoftKey(texts[rightSoftKeyText()], softKeyIconFor(rightSoftKeyText()));
        } else {
            rightSoftKey = -1;
        }
        if (leftSoftKeyText() != -1) {
            if (hideLeftKey == 0) {
                createLeftSoftKey(texts[leftSoftKeyText()], softKeyIconFor(leftSoftKeyText()));
            } else {
                leftSoftKey = -1;
            }
        } else {
            leftSoftKey = -1;
        }
        onMenuCreated(screenId);
    }

    // The icon table holds pairs of text index and icon.
    private static int softKeyIconFor(int textId) {
        // The icon table is read once on first use and kept afterwards.
        if (softKeyIcons == null) {
            softKeyIcons = readShorts(0, 53064, 80, (short[]) null);
        }
        for (int index = 0; index < softKeyIcons.length; index += 2) {
            if (softKeyIcons[index] == textId) {
                return softKeyIcons[index + 1];
            }
        }
        // A return of -1 makes the soft key fall back to a text label measured in font 3.
        return -1;
    }

    private static int createLeftSoftKey(String label, int icon) {
        int width;
        int height;
        if (icon != -1) {
            width = iconWidth(icon);
            height = iconHeight(icon);
        } else {
            width = textWidth(3, label);
            height = fontHeight(3);
        }
        // The margin is a sixty-fourth of the screen width, used both horizontally and above the
        // bottom edge, e.g. 3 px on a 240-wide screen.
        int x = screenWidth >> 6;
        int y = screenHeight - (screenWidth >> 6) - height;
        // When the soft keys are swapped, the left key moves to the bottom-right corner and the
        // right key moves to the top-right corner.
        if (softKeysSwapped()) {
            x = screenWidth - (screenWidth >> 6) - width;
            y = screenHeight - (screenWidth >> 6) - height;
        }
        int key;
        setProperty(key = createWidget(7, 0, label, x, y, width, height), 1, icon);
        setStyle(key, 128, false);
        // Because pointerSupported is already required, this reduces to pointerSupported &&
        // pointerActive with mode 10 or 11.
        if (pointerSupported && (pointerActive || !pointerSupported) && (currentMode() == 10 || currentMode() == 11)) {
            setAction(key, 44, 1);
        } else {
            setAction(key, 196625, 1);
        }
        setLink(key, 7427351);
        leftSoftKey = key;
        return key;
    }

    private static int createRightSoftKey(String label, int icon) {
        int width;
        int height;
        if (icon != -1) {
            width = iconWidth(icon);
            height = iconHeight(icon);
        } else {
            width = textWidth(3, label);
            height = fontHeight(3);
        }
        int x = screenWidth - (screenWidth >> 6) - width;
        int y = screenHeight - (screenWidth >> 6) - height;
        if (softKeysSwapped()) {
            x = screenWidth - (screenWidth >> 6) - width;
            y = screenWidth >> 6;
        }
        int key;
        setProperty(key = createWidget(8, 0, label, x, y, width, height), 1, icon);
        setStyle(key, 128, false);
        setAction(key, 43, 1);
        setLink(key, 7427351);
        rightSoftKey = key;
        return key;
    }

    private static void drawMenuItemLabel(int widget, int x, int y, int width, int height, boolean animate, int elapsed) {
        int state = widgetState(widget);
        int item = getProperty(widget, 1);
        int isToggle = dataTable[2866 + (item << 2)] == 4 ? 1 : 0;
        String label;
        if ((label = widgetText(widget)) != null && label.length() > 0) {
            textWidth(6, label);
            if (isToggle != 0) {
                if (item == 17) {
                    textWidth(6, texts[44]);
                    textWidth(6, texts[45]);
                } else {
                    textWidth(6, texts[10]);
                    textWidth(6, texts[11]);
                }
            }
            // Widget states 1 and 2 both count as focused and draw the bouncing markers.
            int focused = state != 2 && state != 1 ? 0 : 1;
            if (animate) {
                if (elapsed < 500) {
                    // the label appears letter by letter over 500 ms
                    int textY = y + (height - fontHeight(6) >> 1);
                    int duration = 500;
                    int time = elapsed;
                    int charY = textY;
                    int charX = x;
                    int font = 6;
                    String text = label;
                    int length = label.length();
                    // The length is at least 1 because of the check above, so there is no division
                    // by zero. For example, 10 letters give 50 ms each, and letter i appears once
                    // elapsed reaches i * 50. At more than 500 letters the delay becomes 0 and all
                    // letters appear at once.
                    int charDelay = 500 / length;
                    for (int index = 0; index < length; index++) {
                        if (time >= index * charDelay) {
                            String character = text.substring(index, index + 1);
                            int charWidth = textWidth(6, character);
                            drawText(6, character, charX, charY, 20);
                            charX += charWidth;
                        }
                    }
                } else {
                    if (focused != 0) {
                        // The sine index advances one entry every two ticks and wraps at 512
                        // entries. The value is scaled by 5 and shifted down by 14, then its
                        // absolute value is taken and 2 subtracted.
                        int bounce = absValue(sineTable[animationTick << 4 >> 5 & 0x1ff] * 5 >> 14);
                        bounce -= 2;
                        drawSprite(28, x - bounce, y + (fontHeight(6) >> 1) + 2, 10, 0);
                        drawSprite(28, x + width + bounce, y + (fontHeight(6) >> 1) + 2, 6, 4);
                    }
                    drawText(6, label, x, y + (height - fontHeight(6) >> 1), 20);
                }
            } else {
                if (focused != 0) {
                    int bounce = absValue(sineTable[animationTick << 4 >> 5 & 0x1ff] * 5 >> 14);
                    bounce -= 2;
                    drawSprite(28, x - bounce, y + (fontHeight(6) >> 1) + 2, 10, 0);
                    drawSprite(28, x + width + bounce, y + (fontHeight(6) >> 1) + 2, 6, 4);
                }
                drawText(6, label, x, y + (height - fontHeight(6) >> 1), 20);
            }
            if (isToggle != 0) {
                int valueX = x + (textWidth(6, label) + 7);
                // A setting value of 1 shows texts[10]; any other value shows texts[11].
                drawText(6, settings[dataTable[2866 + ((item << 2) + 1)]] == 1 ? texts[10] : texts[11], valueX, y + (height - fontHeight(6) >> 1), 20);
            }
        }
    }

    private static void drawMenuBackground(int x, int y, int width, int height) {
        // The strip sprites are tiled every 323 px until the width is covered.
        for (int offset = 0; offset < width; offset += 323) {
            drawSprite(730, x + offset, y + (height >> 1) + 17, 36, 0);
        }
        graphics.setColor(10055834);
        graphics.fillRect(0, y + (height >> 1) + 17, width, height >> 1);
        graphics.setColor(7156591);
        for (int offset = 0; offset < width; offset += 323) {
            drawSprite(729, x + offset, y + height, 36, 0);
        }
        for (int offset = 0; offset < width; offset += 323) {
            drawSprite(731, x + offset, y + height, 36, 0);
        }
        graphics.setColor(16777215);
        int borderX = x + 1;
        int borderWidth = width - 2;
        int borderY = y + 1;
        int borderHeight = height - 2;
        // two white frames, one inside the other
        for (int ring = 0; ring < 2; ring++) {
            graphics.fillRect(borderX, borderY, 1, borderHeight);
            graphics.fillRect(borderX + borderWidth - 1, borderY, 1, borderHeight);
            graphics.fillRect(borderX + 1, borderY, borderWidth - 2, 1);
            graphics.fillRect(borderX + 1, borderY + borderHeight - 1, borderWidth - 2, 1);
            borderX += 2;
            borderWidth -= 4;
            borderY += 2;
            borderHeight -= 4;
        }
        // The sprite goes at least 240 px below y, or 7 px below the bottom edge if that is lower.
        drawSprite(30, x - 17, max(y + height + 7, y + 240), 36, 0);
        int titleY = y + 3;
        int container;
        updateScroll(container = menuContainer, 0);
        drawSprite(29, screenWidth >> 1, titleY, 17, 0);
    }

    private static void initGameData() {
        scoreHistory = new int[30];
        clearWidgets();
        dataTable[3012] = 2;
        dataTable[2976] = 2;
        dataTable[2988] = 2;
        dataTable[2896] = 2;
        dataTable[2980] = 2;
        dataTable[3004] = 2;
        boardState = new int[336];
        boardExtras = new int[25];
        loadSection(3);
        initSection(3);
        eventCount = 0;
        eventTimer = 0;
        pendingEvent = -1;
        eventActive = false;
        lastEvent = -1;
        eventShown = false;
        eventDone = false;
        exitRequested = false;
        effectY = new int[10];
        effectX = new int[10];
        effectTypes = new int[10];
        effectTimers = new int[10];
        effectTargets = new int[10];
        // -1 marks an effect slot that has no target.
        for (int index = 0; index < effectTargets.length; index++) {
            effectTargets[index] = -1;
        }
        (effectCounts = new int[2])[0] = 0;
        effectCounts[1] = 0;
        cellTable = readInts(0, 49036, 192, (int[]) null);
        routeStarts = readInts(0, 49228, 336, (int[]) null);
        routeEnds = readInts(0, 49564, 336, (int[]) null);
        routeData = readInts(0, 49900, 3084, (int[]) null);
        moveCount = 0;
        rollCount = 0;
        bonusCount = 0;
        playerStats = new int[16];
        moveSteps = new int[2];
        playerScores = new int[4];
        playerPositions = new int[4];
        diceValues = new int[2];
        moveOrigins = new int[2];
        targetPositions = new int[2];
        moveDestinations = new int[2];
        moveTimers = new int[2];
        playerTokens = new int[4];
        playerColours = new int[4];
        historyBuffer = new int[90];
        initTables();
        itemTypes = readBytes(0, 31975, 11, (byte[]) null);
        itemQueue = new int[128];
        itemFlags = new byte[4];
        itemCounts = new int[2];
        gridSizes = readBytes(0, 16170, 20, (byte[]) null);
        itemIndex = 0;
        itemTimer = 0;
        itemState = 0;
        cellStates = new int[1085];
        cellItems = new short[1860];
        cellTimers = new int[1085];
        initItems();
        tileOffsets = readInts(0, 31986, 640, (int[]) null);
        tileSizes = readInts(0, 32626, 728, (int[]) null);
        tileBitmap = readBytes(0, 33374, 7662, (byte[]) null);
        frameOffsets = readInts(0, 41036, 328, (int[]) null);
        frameCounts = readBytes(0, 33354, 20, (byte[]) null);
        packedNames = readBytes(0, 31854, 121, (byte[]) null);
        itemOffsets = readInts(0, 52984, 80, (int[]) null);
        nameBounds = new int[20];
        // split the zero-terminated names into start and length pairs
        int start = 0;
        int count = 0;
        int length = packedNames.length;
        // Each zero byte closes one name and records its start and length, e.g. "ab\0c\0" gives
        // (0, 2) and (3, 1). Bytes after the last zero are not recorded, and nameBounds has room
        // for ten names.
        for (int index = 0; index < length; index++) {
            if (packedNames[index] == 0) {
                nameBounds[count << 1] = start;
                nameBounds[(count << 1) + 1] = index - start;
                count++;
                start = index + 1;
            }
        }
        initNameTable();
        initPuzzles();
        puzzleData = readBytes(0, 41364, 6566, (byte[]) null);
        puzzleOffsets = readInts(0, 47930, 112, (int[]) null);
        hintData = readBytes(0, 48042, 662, (byte[]) null);
        hintOffsets = readInts(0, 48704, 12, (int[]) null);
        bonusTypes = new byte[6];
        bonusStates = new byte[6];
        bonusTimers = new int[6];
        bonusIndex = 0;
        bonusTotal = 0;
        cardSlots = new int[4];
        selectedCard = -1;
        selectedBonus = -1;
        cardDrawn = false;
        cardUsed = false;
        cardCount = 0;
        // size the cell buffers for the largest of the five grids
        int maxCells = 0;
        // Only the first five width and height pairs are read. Each grid is padded by 4 in one
        // dimension and by 2 in the other.
        for (int grid = 0; grid < 5; grid++) {
            int offset = grid << 1;
            maxCells = max(maxCells, (gridSizes[offset] + 4) * (gridSizes[offset + 1] + 2));
        }
        int byteCount;
        // These are one bit per cell, rounded up to whole bytes, e.g. 100 cells need 13 bytes.
        // Each cell gets six neighbour slots.
        visitedCells = new byte[byteCount = maxCells + 7 >> 3];
        markedCells = new byte[byteCount];
        cellNeighbours = new short[maxCells * 6];
        layoutValues = new int[33];
        layoutMargins = new int[4];
        keyBuffer = new byte[12];
        layoutDirty = false;
        animationFrames = readInts(0, 31534, 168, (int[]) null);
        animationTimes = readInts(0, 31702, 152, (int[]) null);
        animationState = new int[6];
        eventTable = readInts(0, 48716, 124, (int[]) null);
        exitRequested = false;
        gameReady = true;
        loadSettings();
        // A new game is started and enters phase 0 before restoreGame runs for a pending tutorial
        // or intro. A resumed game goes straight to restoreGame.
        if (!resumeSavedGame) {
            startNewGame();
            enterPhase(0);
            if (tutorialPending || introPending) {
                restoreGame();
            }
        } else {
            restoreGame();
        }
        // -1 marks every event slot as empty.
        fillArray(eventSlots, -1);
    }

    private static void requestExit() {
        exitRequested = true;
    }
}
