import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Game canvas whose state is all static, so every method shares one screen, input and save state.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] valueTable;
    private static int frameTick;
    private static int inputState;
    private static byte[] resourceData;
    private static byte[] textData;
    private static int activeFont;
    private static byte[] mapData;
    private static int soundId;
    private static int screenWidth;
    private static int screenHeight;
    private static int viewX;
    private static int viewY;
    private static int viewHeight;
    private static int viewWidth;
    private static int scrollX;
    private static int popupId;
    private static int scrollY;
    private static int cursorX;
    private static int cursorY;
    private static byte[] saveData;
    private static short[] records;
    private static boolean altBackground;
    private static String[] labels;
    private static int selection;
    private static Graphics graphics;
    private static boolean gameStarted;
    private static boolean saveExists;
    private static boolean stateEntered;
    private static boolean popupVisible;
    private static int menuOffset;
    private static int titleIndex;
    private static int keyCode;
    private static int[] keyBuffer;
    private static int menuIndex;
    private static int menuCount;
    private static String[] menuLabels;
    private static int scrollPos;
    private static int scrollSpeed;
    private static short[] scrollLimits;
    private static int scrollTarget;
    private static int scrollStart;
    private static int pageIndex;
    private static boolean scrolling;
    private static int boxX;
    private static int boxY;
    private static int boxWidth;
    private static int boxHeight;
    private static int scrollBarY;
    private static int scrollBarHeight;
    private static int scrollBarX;
    private static int[] spriteOffsets;
    private static int[] spriteInfo;
    private static int[] entityData;
    private static int idleTicks;
    private static int bufferCount;
    private static int tickCount;
    private static int flushedCount;
    private static int entryIndex;
    private static int pendingFlags;
    private static boolean entriesFlushed;
    private static int pendingCount;
    private static String statusText;
    private static int[] positionTable;
    private static int[] cameraOffset;
    private static int[] layerTable;
    private static int[] tileTable;
    private static int[] scaleTable;
    private static int[] stateTable;
    private static short[] textOffsets;
    private static int[] colorTable;
    private static int gridHeight;
    private static byte[] bgImageData;
    private static int[] frameOffsets;
    private static byte[] imageData;
    private static int[] barOffsets;
    private static int activeUnit;
    private static int questIndex;
    private static int hitCount;
    private static int bonusTime;
    private static int bestMark;
    private static int craftIndex;
    private static int badgeIndex;
    private static int dialIndex;
    private static int dialSize;
    private static int[] unitStats;
    private static boolean dialHidden;
    private static int canvasWidth;
    private static int canvasHeight;
    private static int ambientVolume;
    private static String captionText;
    private static int[] questFlags;
    private static int startTime;
    private static int currentTime;
    private static int score;
    private static int bonusScore;
    private static boolean levelComplete;
    private static boolean demoMode;
    private static int rootWidget;
    private static String hintMessage;
    private static boolean needsRepaint;
    private static boolean soundEnabled;
    private static int[] soundIds;
    private static String versionText;
    private static boolean bonusActive;
    private static int pendingState;
    private static int pendingDelay;
    private static int lastState;
    private static boolean challengeMode;
    private static int challengeStep;
    private static int challengeResult;
    private static int pagerPanel;
    private static int firstPage;
    private static int currentPage;
    private static int pageOffset;
    private static int[] pageIds;
    private static boolean[] carouselUnlocked;
    private static int carouselIndex;
    private static int carouselPanel;

    private static void paintOverlay() {
        if (isMenuState()) {
            drawGrid();
            // The selected unit's icon grows and slides toward the screen centre.
            if (peekState() == 8 && idleTicks < 600) {
                int record;
                int column = getRecordField(record = unitRecord(activeUnit, 9), 3);
                int row = getRecordField(record, 2);
                // Each row up the grid shifts the cell 2 px right and 14 px up; columns are 12 px
                // apart.
                int startX = -cameraOffset[0] + (gridHeight - 1 - row << 1) + column * 12 + 7;
                int startY = -cameraOffset[1] + (row - 2) * 14 - 7 + 10 - 24;
                int delay = minOf(idleTicks, 300);
                // Outside a pause, demo mode skips the animation and shows the final position and
                // size.
                if (demoMode && !isPauseState()) {
                    delay = 300;
                }
                // Linear move from the grid cell to the screen centre over 300 ticks; at delay 150
                // the icon is halfway.
                int y = startY + ((screenHeight >> 1) - startY) * delay / 300;
                int x = startX + ((screenWidth >> 1) - startX) * delay / 300;
                // Scale is fixed point with 16384 meaning full size, so the icon grows twice as
                // slowly as it moves: at tick 300 it is centred but at half size (8192).
                int scale = idleTicks >= 600 ? 16384 : 16384 * idleTicks / 600;
                if (demoMode && !isPauseState()) {
                    scale = 16384;
                }
                int width = canvasWidth * scaleByLevel(scale, 0) >> 14;
                int height = canvasHeight * scaleByLevel(scale, 1) >> 14;
                drawIconByType(x - width / 2, y - height / 2, width, height, 1);
            }
            // Outside state 8 the panel is always drawn. In state 8 it waits for isReady(600) and
            // a non-zero bufferCount.
            if ((peekState() != 8 || isReady(600)) && (bufferCount != 0 || peekState() != 8)) {
                int panelWidth = canvasWidth;
                int panelHeight = canvasHeight;
                // The fixed 145x173 panel is centred on the screen.
                int panelX = screenWidth - 145 >> 1;
                int panelY = screenHeight - 173 >> 1;
                int frameWidth = panelWidth;
                int frameHeight = panelHeight;
                int frameX = panelX - 10;
                int frameY = panelY - 8;
                frameWidth += 12;
                frameHeight += 8;
                int frameIndex = getLevelStat(questIndex, 4 + hitCount);
                int upgradeIndex = getLevelStat(questIndex, 10 + craftIndex);
                int bgColor = getUnitColor(activeUnit, bonusTime);
                int frameColor = colorTable[8 + bestMark];
                int tier = getCurrentTier();
                int centerY = screenHeight >> 1;
                // The frame is raised by ambientVolume and made taller by the same amount, so its
                // bottom edge stays put.
                drawIconByType((screenWidth >> 1) - frameWidth / 2, (screenHeight >> 1) - frameHeight / 2 - ambientVolume,
                        frameWidth, frameHeight + ambientVolume, 1);
                graphics.setColor(bgColor);
                graphics.fillRect(panelX, panelY, 145, 173);
                if (questIndex == 14) {
                    frameColor = 12820351;
                }
                graphics.setColor(frameColor);
                drawRle(bgImageData, frameOffsets[frameIndex], frameOffsets[frameIndex + 1], frameX, frameY, 165, false);
                int lift = ambientVolume;
                int sideSpace = panelWidth - 165;
                int top = panelY;
                int left = panelX;
                int frameSlot = frameIndex;
                // spriteInfo holds triples of sprite, left inset and top inset, indexed by
                // frameIndex+1.
                int info = (frameIndex + 1) * 3;
                int sprite = spriteInfo[info];
                int innerLeft = spriteInfo[info + 1];
                int innerRight = 145 - innerLeft - spriteWidth(sprite);
                int innerTop = spriteInfo[info + 2];
                int innerBottom = 173 - innerTop - spriteHeight(sprite);
                // The stored insets are measured from the frame, which lies 10 px left of and 8 px
                // above the panel. Shifting them makes left inset + sprite width + right inset
                // equal 145.
                innerLeft -= 10;
                innerRight += 10;
                innerTop -= 8;
                innerBottom += 8;
                drawSprite(sprite, left + innerLeft, top + innerTop, 20, 0);
                // Four strips of sprite 1457 fill the panel around the inner sprite. The top and
                // bottom strips take one extra row so no gap is left at the seams.
                drawSpriteRegion(1457, left, top, 0, 0, innerLeft, 173);
                drawSpriteRegion(1457, left + 145 - innerRight, top, 145 - innerRight, 0, innerRight, 173);
                drawSpriteRegion(1457, left + innerLeft, top, innerLeft, 0, 145 - innerLeft - innerRight, innerTop + 1);
                drawSpriteRegion(1457, left + innerLeft, top + 173 - innerBottom - 1, innerLeft, 173 - innerBottom - 1,
                        145 - innerLeft - innerRight, innerBottom + 1);
                // Side wings fill the space between the panel and the canvas edges.
                int halfSpace = sideSpace / 2;
                if (lift > 0) {
                    halfSpace = maxOf(1, halfSpace);
                }
                int rightEdge = left + 145;
                int wingTop = top - lift;
                int wingBottom = top + 29;
                int spread = 0;
                // Each wing grows outward in columns of at most 11 px: a halfSpace of 25 draws
                // steps of 11, 11 and 3, leaving spread at 25. The right side mirrors the left.
                while (halfSpace > 0) {
                    int stepWidth = minOf(halfSpace, 11);
                    spread += stepWidth;
                    halfSpace -= stepWidth;
                    drawSprite(1453, left - spread, wingTop, 20, 0);
                    drawSprite(1453, rightEdge + spread, wingTop, 24, 4);
                    // The middle tiles are 9 px tall and must cover lift+11 px below the cap. With
                    // lift 0 that takes two tiles.
                    int remaining = lift + 11;
                    int tileY = wingTop + 9;
                    while (remaining > 0) {
                        drawSprite(1454, left - spread, tileY, 20, 0);
                        drawSprite(1454, rightEdge + spread, tileY, 24, 4);
                        remaining -= 9;
                        tileY += 9;
                    }
                    drawSprite(1455, left - spread, wingBottom, 36, 0);
                    drawSprite(1455, rightEdge + spread, wingBottom, 40, 4);
                }
                if (lift > 0) {
                    int roofX = left - spread + 11;
                    // The roof runs between the outermost caps, leaving 11 px at each end.
                    int roofWidth = 145 + spread * 2 - 22;
                    int roofHeight = lift + 4;
                    graphics.setColor(14742264);
                    graphics.fillRect(roofX, wingTop, roofWidth, roofHeight);
                    // The roof is tiled 22 px at a time. A short last tile is pulled left so it
                    // ends flush with the roof. With width 50 the tiles go at 0 and 22, then the
                    // last one moves back 16 to start at 28.
                    for (; roofWidth > 0; roofWidth -= 22) {
                        if (roofWidth < 22) {
                            roofX -= 22 - roofWidth;
                        }
                        drawSprite(1456, roofX, wingTop, 20, 0);
                        roofX += 22;
                    }
                }
                if (questIndex == 10) {
                    drawQuestLayer(questIndex, -1, panelX, panelY);
                }
                drawQuestLayer(questIndex, tier + 2, panelX, panelY);
                // There are three upgrade sprites per upgrade index, one per tier. Offsets are x,y
                // pairs counted from 1458: index 2 with tier 1 gives sprite 1466 and offset index
                // 16.
                int upgradeSprite = 1459 + upgradeIndex * 3 + tier;
                int spareOffset = 0;
                int spareAnchor = 20;
                int upgradeTop = panelY;
                int upgradeLeft = panelX;
                int upgradeFrame = upgradeSprite;
                int offsetIndex = upgradeSprite - 1458 << 1;
                drawSprite(upgradeFrame, upgradeLeft + spriteOffsets[offsetIndex] - 10,
                        upgradeTop + spriteOffsets[offsetIndex + 1] - 8, 20, 0);
                if (questIndex == 14) {
                    drawQuestLayer(questIndex, -2, panelX, panelY);
                }
                drawQuestLayer(questIndex, 0, panelX, panelY);
                if (badgeIndex != -1) {
                    drawSprite(1482 + badgeIndex, screenWidth >> 1, panelY + 43, 3, 0);
                }
                if (dialIndex != -1) {
                    int dialY = panelY - 8;
                    graphics.setColor(frameColor);
                    drawRle(imageData, barOffsets[0], barOffsets[1], frameX, dialY, 165, false);
                    graphics.setColor(colorTable[14 + dialIndex]);
                    drawRle(imageData, barOffsets[1], barOffsets[2], frameX, dialY, 165, false);
                    drawSprite(1488, frameX, dialY, 20, 0);
                    if (!dialHidden) {
                        int direction = 0;
                        int entity;
                        if ((entity = findEntity(53)) >= 0) {
                            direction = entityData[entity * 10 + 7];
                        }
                        int dialShift = direction;
                        int angle = entityAngle(53, 0);
                        int entityIndex = findEntity(53);
                        // The dial angle is negated when the entity's direction field is positive,
                        // then shifted back by 32768 so that the five markers below start two
                        // steps to the left.
                        int offset = (angle >= 0 && entityIndex >= 0 ? entityData[entityIndex * 10 + 7] > 0 ? -angle : angle : 0) - 32768;
                        // Five markers around the dial; the one nearest the centre is drawn larger.
                        for (int step = -2; step <= 2; step++) {
                            // Markers step 16384 apart and only those within ±24576 are drawn, so
                            // at most three show. With a base offset of 0 the offsets are -32768,
                            // -16384, 0, 16384 and 32768; the middle three are drawn and the
                            // centre one is large (within ±5461).
                            if (offset >= -24576 && offset <= 24576) {
                                int size = offset >= -5461 && offset <= 5461 ? 2 : 1;
                                // offset*19>>14 places neighbouring markers 19 px apart: 16384
                                // gives 19.
                                int markX = (screenWidth >> 1) + (offset * 19 >> 14);
                                // The colour index is wrapped into dialSize so marker colours
                                // cycle as the dial turns.
                                int markColor = colorTable[14 + wrapIndex(dialIndex + step - dialShift, dialSize)];
                                int markSize = size;
                                int markY = panelY + 147;
                                int markLeft = markX;
                                if (markSize == 2) {
                                    markY += 14;
                                    markLeft -= 6;
                                    graphics.setColor(markColor);
                                    graphics.fillRect(markLeft + 1, markY - 1 - 16, 11, 16);
                                    drawSprite(1489, markLeft, markY, 36, 0);
                                } else if (markSize == 1) {
                                    markY += 10;
                                    markLeft -= 5;
                                    graphics.setColor(markColor);
                                    graphics.fillRect(markLeft + 1, markY - 1 - 12, 8, 12);
                                    drawSprite(1490, markLeft, markY, 36, 0);
                                }
                            }
                            offset += 16384;
                        }
                    }
                }
                if (peekState() == 8 || peekState() == 7) {
                    drawSprite(1324, (screenWidth >> 1) - panelWidth / 2, centerY, 3, 0);
                    drawSprite(1324, (screenWidth >> 1) + panelWidth / 2, centerY, 3, 4);
                }
                // The caption is centred on a line 14 px below the panel top and moves up by half
                // the lift.
                int captionY = panelY + 14 - ambientVolume / 2 - getFontHeight(4) / 2;
                if (captionText != null) {
                    int captionWidth = 145 + (panelWidth - 165) - 11;
                    if (!dialHidden && peekState() != 9) {
                        int textY = captionY;
                        graphics.setColor(16777215);
                        drawCaption(textY, 3, captionWidth);
                    } else {
                        int textY = captionY;
                        graphics.setColor(16739830);
                        drawCaption(textY, 4, captionWidth);
                    }
                }
            }
        }
        drawEntities(50, 60);
    }

    private static int titleBarHeight() {
        int height;
        // At least 18 px, otherwise the taller of fonts 3 and 5 less 5.
        return maxOf(height = maxOf(getFontHeight(3), getFontHeight(5)) - 5, 18);
    }

    private static int topBarHeight() {
        int height = titleBarHeight();
        // Screens narrower than 300 px give the bar a second text line, except in challenge mode.
        if (screenWidth < 300 && !challengeMode) {
            height += getFontHeight(5);
        }
        return height;
    }

    private static void drawTopBar(int width) {
        titleBarHeight();
        int barHeight = 1;
        if (screenWidth < 300 && (peekState() == 0 || peekState() == 2 || peekState() == 1 || peekState() == 3)) {
            barHeight = 17;
        } else if (screenWidth < 300 && (peekState() == 4 || peekState() == 5 || peekState() == 8 || peekState() == 9 || demoMode || peekState() == 15 || peekState() == 17
                || peekState() == 16) && !challengeMode) {
            barHeight = 1 + getFontHeight(5);
        }
        // The bar is 106 px narrower than the given width and centred.
        int barWidth = width - 106;
        int left = (screenWidth >> 1) - (barWidth >> 1);
        int right = (screenWidth >> 1) + (barWidth >> 1);
        // Bar rows are drawn every 2 px down to barHeight.
        for (int y = 0; y < barHeight; y += 2) {
            // The 64 px tiles are clipped to the span between the caps. The clip is reset to the
            // full screen before the caps are drawn outside that span.
            setClip(left, viewY, right - left, viewHeight);
            for (int x = left; x < right; x += 64) {
                drawSprite(840, x, y, 20, 0);
            }
            setClip(0, 0, screenWidth, screenHeight);
            drawSprite(839, left, y, 24, 0);
            drawSprite(839, right, y, 20, 4);
        }
    }

    /**
     * In challenge mode this returns a pass flag (1 or 0) instead of seconds. Otherwise
     * milliseconds are converted to seconds, with a clock running backwards clamped to 0.
     */
    private static int elapsedSeconds() {
        if (challengeMode) {
            if (challengeResult == 1) {
                return 1;
            }
            return 0;
        }
        return maxOf(0, (currentTime - startTime) / 1000);
    }

    private static int totalScore() {
        return score + bonusScore;
    }

    private static void handleMenuAction(int action) {
        if (action == 2) {
            // With saveData[2] at zero the menu just closes.
            if (saveData[2] == 0) {
                closeMenu();
                return;
            }
            if (!gameStarted && (saveExists || !gameStarted)) {
                changeState(6, 0);
                return;
            }
            closeMenu();
            // Resume the last applied state. Only when there is none (-1) is a follow-up state
            // chosen.
            if ((pendingState = lastState) == -1) {
                if (peekState() == 4 || peekState() == 5 || peekState() == 8 || peekState() == 9) {
                    pendingState = 9;
                    if (!challengeMode
                            && ((challengeMode ? -1 : saveData[5] <= 50 ? (saveData[5] - 1) / 10 + 1 : (saveData[5] - 51) / 5 + 6) - 1) % 2 > 0) {
                        pendingState = 10;
                    }
                    // A zero delay lets enterState switch to the pending state on the next entry.
                    pendingDelay = 0;
                    return;
                }
                if (hasResultScreen()) {
                    pendingState = 18;
                    pendingDelay = 0;
                }
            }
        }
    }

    private static void resetDisplay() {
        updateLayout();
        resetInput();
    }

    private static void enterState() {
        stateEntered = true;
        tickCount = 0;
        flushedCount = 0;
        // pendingFlags is a queue of one-bit flags; each state entry consumes the lowest bit.
        int flag = pendingFlags & 1;
        pendingFlags >>= 1;
        if (flag != 0) {
            // All queued entries are flushed: entryIndex counts up while pendingCount counts down
            // to zero.
            while (pendingCount > 0) {
                flushEntry(entryIndex++, --pendingCount);
                flushedCount++;
            }
            entriesFlushed = true;
        }
        updateLayout();
        initState(peekState());
        // A pending state is applied only once its delay is zero. It is cleared before changeState
        // so the next entry does not repeat it, and lastState keeps it for resuming from the menu.
        if (pendingState >= 0 && pendingDelay == 0) {
            int nextState = pendingState;
            lastState = pendingState;
            pendingState = -1;
            changeState(nextState, 0);
        }
        if (peekState() == 0 || peekState() == 3 || peekState() == 2 || peekState() == 1) {
            openMenu();
        }
        needsRepaint = true;
    }

    private static void resetSession() {
        if (!gameStarted || !challengeMode) {
            // This runs before challengeMode is cleared, because the condition reads it.
            records[2992] = (short) (isUnlocked() ? 0 : 2);
        }
        challengeMode = false;
        demoMode = false;
        challengeStep = 0;
        levelComplete = false;
        bonusActive = false;
        clearLevel();
    }

    private static void buildWidgets(int screen) {
        if (screen == 16) {
            carouselIndex = 0;
            selectCarouselItem(0, true);
            // The 65 px carousel row sits about 3/10 of the way down the screen.
            carouselPanel = createPanel(1, rootWidget, 0, screenHeight * 3 / 10 - 32, screenWidth, 65, false);
            for (int i = 0; i < 21; i++) {
                int item;
                // 21 carousel items, 64 px wide and 78 px apart, with the first one centred; item
                // ids start at 1000.
                setWidgetFlag(item = createItem(i + 1000, carouselPanel, "", (screenWidth - 64 >> 1) + i * 78, 0, 64, 65), 128, false);
            }
            setWidgetStyle(carouselPanel, 896);
            setWidgetProperty(carouselPanel, 16, 64);
            setWidgetProperty(carouselPanel, 12, 1536);
            layoutWidget(carouselPanel);
            setWidgetFlag(carouselPanel, 128, false);
            setWidgetFlag(0, 128, false);
            return;
        }
        if (screen == 11) {
            clearWidgets();
            firstPage = -1;
            currentPage = -1;
            pageOffset = 0;
            // The pager holds six full-screen pages laid side by side, with ids 73729 to 73734.
            setWidgetFlag(pagerPanel = createPanel(73728, rootWidget, 0, 0, screenWidth, screenHeight, true), 128, false);
            int pageX = 0;
            for (int page = 0; page < 6; page++) {
                int pageId = createItem(page + 73729, pagerPanel, "", pageX, 0, screenWidth, screenHeight);
                if (page == 0) {
                    firstPage = pageId;
                }
                pageX += screenWidth;
                setWidgetFlag(pageId, 128, true);
                pageIds[page] = pageId;
            }
            currentPage = firstPage;
            setWidgetStyle(pagerPanel, 896);
            setWidgetProperty(pagerPanel, 16, 128);
            setWidgetProperty(pagerPanel, 12, 1536);
            layoutWidget(pagerPanel);
            setWidgetFlag(pagerPanel, 128, false);
            setWidgetFlag(0, 128, false);
            showSoftKeys(12, 58 + pageOffset, -1, -1);
        }
    }

    private static String screenTitle(int screen) {
        if (screen == 30) {
            return labels[141];
        }
        return null;
    }

    private static void paintScreen(int screen) {
        if (altBackground) {
            drawAltBackground();
        } else {
            drawBackground();
        }
        int current = screen;
        if (screen == 16) {
            int centerY = screenHeight >> 1;
            getFontHeight(3);
            // Locked carousel entries are drawn in grey.
            graphics.setColor(carouselUnlocked[carouselIndex] ? 16739830 : 8421504);
            drawText(3, labels[78 + carouselIndex], screenWidth >> 1, centerY, 17);
        }
        drawFrame();
        // An open popup replaces the title and the scroll box.
        if (popupVisible) {
            drawPopup(popupId);
            return;
        }
        if (screen != 0 && screen != 11) {
            String title = labels[titleIndex];
            prepareText(6, title);
            getFontHeight(6);
            int titleY = screenHeight >> 5;
            drawText(6, title, screenWidth >> 1, titleY, 17);
        }
        if (screenType(screen) == 1 || screenType(screen) == 4) {
            drawIconByType(boxX - 8, boxY - 8, boxWidth + 16, boxHeight + 16, 2);
            drawScrollBar(scrollBarX, scrollBarY, scrollBarHeight, scrollPos >> 10);
            // scrollPos is fixed point, shifted by 10. Page limits are whole units, so they are
            // shifted before comparing; page 0 never shows the second arrow.
            drawScrollArrows(scrollPos > 0, pageIndex > 0 && scrollPos < scrollLimits[pageIndex - 1] << 10);
        }
    }
}
