import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] mrec;
    private static int maxy;
    private static int minx;
    private static byte[] LEVELTEMPLATES;
    private static byte[] wgamedata;
    private static int topScore;
    private static int button;
    private static byte[] tmap;
    private static int curstate;
    private static int cpos;
    private static int screenWidth;
    private static int screenHeight;
    private static int clipX2;
    private static int clipY2;
    private static int clipWidth;
    private static int clipHeight;
    private static int stepCount;
    private static int tickCount;
    private static byte[] playerStats;
    private static boolean soundOn;
    private static boolean vibrationOn;
    private static String[] labels;
    private static int[] levelScores;
    private static boolean paused;
    private static Graphics graphics;
    private static boolean running;
    private static boolean needsRepaint;
    private static DataOutputStream dataOut;
    private static boolean dirty;
    private static boolean keyLocked;
    private static boolean firstFrame;
    private static boolean loaded;
    private static MainLoop midlet;
    private static boolean scrolling;
    private static boolean menuVisible;
    private static int[] bestTimes;
    private static int lastKey;
    private static int keyState;
    private static String statusText;
    private static int frameCounter;
    private static boolean showHelp;
    private static int[] cursorVector;
    private static int scrollX;
    private static int scrollY;
    private static int targetX;
    private static int targetY;
    private static int menuIndex;
    private static int menuCount;
    private static int menuOffset;
    private static String titleText;
    private static int panelX;
    private static int panelY;
    private static int panelWidth;
    private static int panelHeight;
    private static int panelState;
    private static int transitionTimer;
    private static int transitionState;
    private static byte[] nodeAttrs;
    private static boolean autoSave;
    private static int[] pathPoints;
    private static int bonusTimerMax;
    private static int[] spawnPoints;
    private static int[] colorTable;
    private static short[] stateStack;
    private static int bonusCount2;
    private static int cooldown;
    private static byte[] levelFlags;
    private static int[] panelRows;
    private static int accumDelta;
    // three entries per level
    private static int[] levelRecords;
    private static int[] keyframeTimes;
    private static int[] keyframeValues;
    private static short[] sineTable;
    private static boolean fadeOut;
    private static boolean softKeysVisible;
    private static int anchorNode;
    private static int[] animFrames;
    private static int alphaLevel;
    private static int baseIndex;
    private static int bonusFlag;
    private static int[] itemLevels;
    private static int contrastLevel;
    private static int[] contrastTable;
    private static boolean blink;
    private static int gammaLevel;
    private static int[] gammaTable;
    private static int[] hueTable;
    private static boolean busyFlag;
    private static boolean interactive;
    private static int fadeTimer;
    private static boolean isFading;
    private static int hoverItem;
    private static int keyframeIndex;
    private static boolean bloomOn;
    private static int dofDistance;
    private static int activeSlot;
    private static int baseY;
    private static boolean hasBonus;

    private static void checkStageUnlock() {
        // The branches are tested in order and the first match returns, so at most one sequence
        // starts per call. Each one enters state 3 and rebuilds the keyframe list from index 0.
        if (playerStats[153] <= 0 && countPlayed() == 0 && !hasBonus) {
            updateNodeState(anchorNode, false);
            pushState(3);
            dofDistance = 0;
            handleSoftKey(0);
            baseY = 348;
            activeSlot = 30;
            int prevDelta = accumDelta;
            resetSequence();
            keyframeIndex = 0;
            addKeyframe(0, 1, 1000);
            addKeyframe(1, 0, 40);
            addKeyframe(2, 0, 40);
            addKeyframe(3, 0, 40);
            addKeyframe(4, 0, 40);
            addKeyframe(5, 0, 40);
            addKeyframe(7, 1, 1000);
            bloomOn = false;
            return;
        }
        if (playerStats[154] <= 0 && countAvailable(50) > 0 && !hasBonus) {
            updateNodeState(anchorNode, false);
            pushState(3);
            dofDistance = 1;
            handleSoftKey(1);
            baseY = 353;
            activeSlot = 30;
            int prevDelta = accumDelta;
            resetSequence();
            keyframeIndex = 0;
            addKeyframe(0, 1, 1000);
            addKeyframe(1, 0, 40);
            addKeyframe(2, 0, 40);
            addKeyframe(3, 0, 40);
            addKeyframe(4, 0, 40);
            addKeyframe(5, 0, 40);
            addKeyframe(6, 0, 40);
            addKeyframe(7, 1, 1000);
            bloomOn = false;
            return;
        }
        // This step only fires once the tier-5 ring has fully eased in (16384) and gammaLevel has
        // reached its 65536 cap. Both of those values are driven by refreshItemLevels.
        if (playerStats[154] > 0 && playerStats[153] <= 1 && countAvailable(50) > 0 && !hasBonus && bonusFlag >= 51 && itemLevels[5] == 16384 && gammaLevel >= 65536) {
            updateNodeState(anchorNode, false);
            pushState(3);
            dofDistance = 2;
            handleSoftKey(2);
            baseY = 328;
            activeSlot = 30;
            int prevDelta = accumDelta;
            resetSequence();
            keyframeIndex = 0;
            addKeyframe(0, 1, 1000);
            addKeyframe(1, 0, 40);
            addKeyframe(2, 0, 40);
            addKeyframe(3, 0, 40);
            addKeyframe(4, 0, 40);
            addKeyframe(7, 1, 1000);
            bloomOn = false;
            busyFlag = false;
            return;
        }
        if (playerStats[154] <= 1 && countAvailable(75) > 0 && !hasBonus) {
            updateNodeState(anchorNode, false);
            pushState(3);
            dofDistance = 3;
            handleSoftKey(3);
            baseY = 332;
            activeSlot = 30;
            int prevDelta = accumDelta;
            resetSequence();
            keyframeIndex = 0;
            addKeyframe(0, 1, 1000);
            addKeyframe(1, 0, 40);
            addKeyframe(2, 0, 40);
            addKeyframe(3, 0, 40);
            addKeyframe(10, 0, 40);
            addKeyframe(9, 0, 40);
            addKeyframe(11, 1, 1000);
            bloomOn = false;
            return;
        }
        // This branch only runs while no state is pushed. Unlike the others, it pushes state 3
        // after the keyframes are queued, not before.
        if ((peekState() == 0 && getSelectedIndex() > -1 && getSelectedIndex() > playerStats[181] ? 1 : 0) != 0 && isValidNode(anchorNode)) {
            updateNodeState(anchorNode, false);
            dofDistance = 4;
            handleSoftKey(4);
            baseY = 316 + getSelectedIndex() - 1;
            activeSlot = 30;
            int prevDelta = accumDelta;
            resetSequence();
            keyframeIndex = 0;
            addKeyframe(0, 1, 500);
            addKeyframe(1, 2, 500);
            addKeyframe(2, 1, 500);
            addKeyframe(3, 0, 40);
            addKeyframe(4, 3, 500);
            addKeyframe(5, 1, 500);
            bloomOn = false;
            pushState(3);
            return;
        }
    }

    private static void buildLevelMenu() {
        bonusFlag = playerStats[5];
        anchorNode = addNode(1, 0, 0, (screenHeight >> 1) - 70, screenWidth, 141, true);
        for (int slot = 0; slot < 10; slot++) {
            // The ten tier nodes are spaced one screen width apart, each 141 pixels square. The
            // -70 centers each one on its own screen, since 141 / 2 rounds to 70.
            int x = (screenWidth >> 1) - 70 + slot * screenWidth;
            int labelNode;
            setNodeFlag(labelNode = addLabeledNode(slot + 100, anchorNode, "", x, 0, 141, 141), 128, false);
            animFrames[slot] = labelNode;
            // Only the currently selected tier gets item sprites. hueTable holds a single tier's
            // items at a time.
            if (slot == alphaLevel) {
                layoutItemSprites(labelNode, 0, 141, slot);
            }
        }
        setNodeMask(anchorNode, 896);
        clearNodeMask(anchorNode, 28672);
        setFocus(anchorNode);
        layoutSprite(anchorNode);
        setNodeProp(anchorNode, 21, 2);
        setNodeProp(anchorNode, 32792, screenWidth - 1);
        setNodeFlag(anchorNode, 128, false);
        setNodeFlag(0, 128, false);
        boolean blinkWas = blink;
        if (isValidNode(anchorNode)) {
            if (blinkWas) {
                int tier = scoreToTier(playerStats[5]);
                if (playerStats[5] - 1 - tierToValue(tier) == 0
                        && (hasBonus ? -1 : playerStats[5] <= 50 ? (playerStats[5] - 1) / 10 + 1 : (playerStats[5] - 51) / 5 + 6) >= 2) {
                    // This centers the chosen tier node inside the anchor. The anchor is shifted
                    // by the child's x, corrected by the difference of their half widths.
                    int offsetX = -(getNodeWidth(anchorNode) / 2) + getNodeWidth(animFrames[alphaLevel]) / 2;
                    setPosition(anchorNode, -getNodeX(animFrames[alphaLevel]) - offsetX, 0);
                } else {
                    hoverItem = itemSlotFor(alphaLevel = scoreToTier(bonusFlag));
                    int offsetX = -(getNodeWidth(anchorNode) / 2) + getNodeWidth(animFrames[alphaLevel]) / 2;
                    setPosition(anchorNode, -getNodeX(animFrames[alphaLevel]) - offsetX, 0);
                    setPosition(animFrames[alphaLevel], contrastTable[0] - 35, 0);
                }
            } else {
                hoverItem = itemSlotFor(alphaLevel = scoreToTier(bonusFlag = playerStats[5]));
                int baseCount = tierToValue(alphaLevel);
                int offsetX = -(getNodeWidth(anchorNode) / 2) + getNodeWidth(animFrames[alphaLevel]) / 2;
                setPosition(anchorNode, -getNodeX(animFrames[alphaLevel]) - offsetX, 0);
                int slotIndex;
                if ((slotIndex = bonusFlag - baseCount - 1) >= 0 && isActive(animFrames[alphaLevel])) {
                    int offsetY = -(getNodeWidth(animFrames[alphaLevel]) >> 1) + (getNodeWidth(hueTable[slotIndex]) >> 1);
                    setPosition(animFrames[alphaLevel], -getNodeX(hueTable[slotIndex]) - offsetY, 0);
                }
            }
        }
        // blink affects only the first menu build after it is set.
        if (blink) {
            blink = false;
        }
        // The start button node is created off-screen, and drawStars later moves it over the
        // selected tier.
        setNodePriority(contrastLevel = addNode(1, 0, -1, -1, 1, 1, true), 2);
        drawStars(true);
    }

    private static void layoutItemSprites(int parentNode, int x, int y, int slot) {
        // hueTable is shared by all tiers, so the previous tier's sprites are released before the
        // new ones are created.
        for (int k = 0; k < hueTable.length; k++) {
            if (hueTable[k] > 0 && isValidNode(hueTable[k])) {
                resetNode(hueTable[k]);
                hueTable[k] = -1;
            }
        }
        int found = 0;
        int posX = 35 * getSlotCount(slot);
        int selectedTier = scoreToTier(playerStats[4]);
        // This is the position of the player's reached level within its tier. For example, level
        // 23 in a tier of 10 slots is position 2.
        int selectedPos = (playerStats[4] - 1) % getSlotCount(slot);
        int counter = 0;
        // Item ids are global level numbers offset by 10050. tierToValue gives the count before
        // this tier, and the loop adds 1 to that count before each sprite.
        int firstId = tierToValue(slot);
        for (int idx = 1; idx <= getSlotCount(slot); idx++) {
            firstId++;
            int spriteNode = addLabeledNode(firstId + 10050, parentNode, "", posX, 141, 35, 0);
            posX += 35;
            hueTable[idx - 1] = spriteNode;
            if (slot == selectedTier) {
                if (counter == selectedPos) {
                    markSelected(parentNode);
                    found = 1;
                    clearNodeMask(parentNode, 896);
                }
                counter++;
            }
            setNodeFlag(spriteNode, 128, false);
        }
        setNodeProp(parentNode, 16, 256);
        setNodeProp(parentNode, 12, 320);
        // If the reached level is not in this tier, the parent is still marked, so the tier always
        // has a selection.
        if (found == 0) {
            markSelected(parentNode);
        }
    }

    private static void drawStars(boolean reset) {
        if (reset) {
            for (int i = 1; i <= gammaTable.length; i++) {
                // Star ids start at 20051, matching the range handled in onItemTouched.
                gammaTable[i - 1] = addLabeledNode(i + 20050, anchorNode, "", 0, 0, 1, 1);
                setNodeFlag(gammaTable[i - 1], 128, false);
            }
            return;
        }
        if (alphaLevel > -1) {
            int node = animFrames[alphaLevel];
            for (int j = 0; j < gammaTable.length; j++) {
                int nodeX = getNodeX(node);
                int nodeY = getNodeY(node);
                int nodeW = getNodeWidth(node);
                int nodeH = getNodeHeight(node);
                int centerX = nodeX + (nodeW >> 1);
                int centerY = nodeY + (nodeH >> 1);
                // itemLevels runs from 0 to 16384, so the radius grows from 0 to 35 pixels as the
                // tier eases in. For example, 8192 gives a radius of 17.
                int offsetA = calcOffset(hueTable[j], 35 * itemLevels[alphaLevel] >> 14);
                int offsetB = offsetA;
                int offsetC = offsetA;
                // The packed result carries x in the high 16 bits and a signed y in the low 16
                // bits, which is why y is taken through a short cast.
                int screenX = (offsetA >> 16) + centerX;
                int offsetD = offsetB;
                int screenY = (short) offsetB + centerY;
                // Stars past the tier's slot count are hidden by shrinking them to 1x1 at -1,-1.
                if (j > getSlotCount(alphaLevel)) {
                    setNodeBounds(gammaTable[j], -1, -1, 1, 1);
                } else {
                    setNodeBounds(gammaTable[j], screenX - 13, screenY - 9, 27, 18);
                    setNodePriority(gammaTable[j], 50);
                }
            }
            int nodeWidth = getNodeWidth(node);
            int nodeHeight = getNodeWidth(node);
            int nodeId = node;
            int originX = sumSubtreeWidth(node, 0);
            int nodeCopy = node;
            int originY = sumSubtreeHeight(node, 0);
            setNodeBounds(contrastLevel, originX + (nodeWidth >> 1) - 24, originY + (nodeHeight >> 1) - 14, 49, 28);
            return;
        }
        setNodeBounds(contrastLevel, -1, -1, 1, 1);
    }

    // Point on an ellipse around the origin for the given angle; x and y are packed into one int.
    private static int rotateX(int angle, int radius) {
        int wide = radius * 13 / 10;
        int tall = radius * 9 / 10;
        // The sine table has 512 entries read at angle >> 5, so a full turn is 16384 angle units.
        // Adding 128 entries is a quarter turn, which reads the cosine out of the same table.
        // Entries are scaled by 1 << 14, hence the >> 14. With radius 35 the half-axes come out as
        // wide 45 and tall 31.
        return packFixed(wide * sineTable[(angle >> 5) + 128 & 0x1ff] - tall * sineTable[angle >> 5 & 0x1ff] >> 14,
                wide * sineTable[angle >> 5 & 0x1ff] + tall * sineTable[(angle >> 5) + 128 & 0x1ff] >> 14);
    }

    // Maps a node's horizontal distance from its parent's center to an angle on the ellipse.
    private static int calcOffset(int id, int scale) {
        // A missing node returns -1 at once. Callers unpack that as x = -1 (from >> 16) and y = -1
        // (from the short cast).
        if (id == -1) {
            return -1;
        }
        int idCopy = id;
        int offset;
        if (id == -1) {
            offset = 0;
        } else if (!isValidNode(idCopy)) {
            offset = 0;
        } else {
            int parent = getParentId(idCopy);
            int parentCopy1 = parent;
            int parentCopy2 = parent;
            int halfWidth = sumSubtreeWidth(parent, 0) + (getNodeWidth(parentCopy1) >> 1);
            int idCopy2 = id;
            offset = sumSubtreeWidth(id, 0) + getNodeWidth(id) / 2 - halfWidth;
            int offsetCopy = offset;
        }
        int offCopy1 = offset;
        int offCopy2 = offset;
        // Offset 0 maps to angle 4096, a quarter turn. Every 385 pixels of offset takes away one
        // full turn of 16384 units. For example, offset 35 gives 35 * 16384 / 385 = 1489, so the
        // angle is 2607.
        int angle = 4096 - (offCopy2 << 14) / 385;
        int angleCopy1 = angle;
        int angleCopy2 = angle;
        return rotateX(angle, scale);
    }

    private static void paintItemTooltip(int node, int[] bounds, int mode, int x, int y, int w, int h) {
        if (!isValidNode(anchorNode)) {
            return;
        }
        if (!interactive) {
            return;
        }
        int attr = getNodeByteAttr(node, 0);
        if (mode == 0) {
            if (node == anchorNode) {
                finishAction();
                return;
            }
            // Attributes 100 to 109 are the ten tier nodes, and sprite 893 + tier is that tier's
            // icon.
            if (attr >= 100 && attr < 110) {
                attr -= 100;
                if (isValidNode(node) && isValidNode(anchorNode)) {
                    drawSprite(attr + 893, x + getNodeX(anchorNode) + w / 2, y + h / 2, 3, 0);
                    graphics.setColor(255);
                    return;
                }
            }
        } else if (mode == 1) {
            // Attributes 10050 to 10125 are item sprites created by layoutItemSprites.
            if (attr >= 10050 && attr <= 10125) {
                attr -= 10050;
                fillArea(0, 0, screenWidth, screenHeight);
                int rowY = y;
                int rowX = x;
                int slot = attr;
                int itemNode = node;
                if (isValidNode(anchorNode) && peekState() != 3 && itemNode > -1) {
                    int targetIdx = -1;
                    if (alphaLevel > -1) {
                        targetIdx = alphaLevel;
                    } else if (baseIndex > -1) {
                        targetIdx = baseIndex;
                    }
                    int targetNode = animFrames[targetIdx];
                    int idx = targetIdx;
                    if (itemLevels[idx] != 0) {
                        int targetNodeCopy = targetNode;
                        int centerX = sumSubtreeWidth(targetNode, 0) + (getNodeHeight(targetNode) >> 1);
                        int targetNodeCopy2 = targetNode;
                        int centerY = sumSubtreeHeight(targetNode, 0) + (getNodeWidth(targetNode) >> 1);
                        int anchorOff = 0;
                        if (idx >= 0 && idx < 10) {
                            anchorOff = calcOffset(itemNode, 35 * itemLevels[idx] >> 14);
                        }
                        int anchorOffCopy = anchorOff;
                        int ax = centerX + (anchorOff >> 16);
                        int anchorOffCopy2 = anchorOff;
                        int ay = centerY + (short) anchorOff;
                        int slotType = getSlotType(slot);
                        // The marker precedence is: a positive third record entry, then slot type
                        // 2, then slot type 3, then locked (beyond the reached level), then the
                        // default. Item numbers start at 1, hence slot - 1.
                        if (levelRecords[(slot - 1) * 3 + 2] > 0) {
                            drawSprite(906, ax, ay, 3, 0);
                            return;
                        }
                        if (slotType == 2) {
                            drawSprite(907, ax, ay, 3, 0);
                            return;
                        }
                        if (slotType == 3) {
                            drawSprite(905, ax, ay, 3, 0);
                            return;
                        }
                        if (slot > playerStats[4]) {
                            drawSprite(908, ax, ay, 3, 0);
                            return;
                        }
                        drawSprite(904, ax, ay, 3, 0);
                    }
                }
                return;
            }
            if (node == anchorNode) {
                if (alphaLevel > -1 || baseIndex > -1) {
                    int idx = -1;
                    if (alphaLevel > -1) {
                        idx = alphaLevel;
                    } else if (baseIndex > -1) {
                        idx = baseIndex;
                    }
                    int sourceNode = animFrames[idx];
                    int nodeCopy = sourceNode;
                    int nodeCopy2 = sourceNode;
                    int originX = sumSubtreeWidth(sourceNode, 0);
                    int nodeCopy3 = sourceNode;
                    int originY = sumSubtreeHeight(sourceNode, 0);
                    int nodeW = getNodeWidth(sourceNode);
                    int nodeH = getNodeWidth(sourceNode);
                    int rotX;
                    int iconX = originX + (nodeW >> 1) + ((rotX = rotateX(8192, 35)) >> 16);
                    int rotY;
                    int iconY = originY + (nodeH >> 1) + (short) (rotY = rotateX(8192, 35));
                    iconX += 13;
                    iconY += 4;
                    int lineY = iconY - 20;
                    int textX = iconX;
                    int step = 1;
                    int flagZero = 0;
                    int phase = bonusTimerMax / 10 % 100;
                    int textY = lineY;
                    int frame = getUnitStat(1, 0);
                    int scaled;
                    // The marker animates only during every fifth second of bonusTimerMax.
                    // frameIdx runs 0 to 6 over each cycle and mirrors at 4, so the frames play
                    // 0,1,2,3,2,1,0.
                    if ((scaled = phase * 16384 / 100) >= 0 && bonusTimerMax / 1000 % 5 == 0) {
                        int frameIdx;
                        if ((frameIdx = scaled * 7 >> 14) >= 4) {
                            frameIdx = 6 - frameIdx;
                        }
                        frame = frameIdx + getUnitStat(1, 2) + getUnitStat(1, 3);
                    }
                    textY += 10;
                    drawSprite(815, textX, textY, 17, 0);
                    drawItem(frame, textX, textY, 0);
                }
                drawPanelFrameRow(screenWidth + 2);
                String title = labels[154];
                // This centers the font vertically in a 23-pixel row.
                int rowTop = (23 - getFontHeight(3)) / 2;
                int spaceWidth = measureText(3, " ");
                if (screenWidth < 300) {
                    int sel = -1;
                    if (alphaLevel > -1) {
                        sel = alphaLevel;
                    } else if (baseIndex > -1) {
                        sel = baseIndex;
                    }
                    if (sel > -1) {
                        String itemText;
                        String itemLabel = itemText = labels[sel + 306];
                        if (bonusFlag > -1 && alphaLevel > -1) {
                            String valueText = replacePlaceholder(title, new StringBuffer().append("").append(bonusFlag - tierToValue(alphaLevel)).toString(), 1);
                            if (screenWidth >= 300) {
                                drawLabel(3, itemLabel, (screenWidth >> 1) - measureText(4, valueText), rowTop, 24);
                                drawLabel(4, valueText, (screenWidth >> 1) + spaceWidth, rowTop, 24);
                            } else {
                                String combinedText = new StringBuffer().append(itemLabel).append(valueText).toString();
                                int totalWidth;
                                if ((totalWidth = measureText(4, combinedText)) < screenWidth - 22) {
                                    drawLabel(3, itemLabel, (screenWidth >> 1) - totalWidth / 2, rowTop, 20);
                                    drawLabel(4, valueText, (screenWidth >> 1) + spaceWidth - totalWidth / 2 + measureText(4, itemLabel), rowTop, 20);
                                } else {
                                    drawCenteredText(combinedText, 3, rowTop, screenWidth - 22);
                                }
                            }
                        } else if (screenWidth >= 300) {
                            drawLabel(3, itemLabel, (screenWidth >> 1) - measureText(4, title) / 2, rowTop, 24);
                        } else {
                            int width = measureText(4, itemLabel);
                            drawLabel(3, itemLabel, (screenWidth >> 1) - width / 2, rowTop, 20);
                        }
                    }
                    String hintText = labels[304];
                    if (screenWidth >= 300) {
                        drawLabel(3, hintText, (screenWidth >> 1) + (screenWidth >> 1) / 10, rowTop, 20);
                        drawLabel(4, formatScore(getLabelId(clampBit() ? 156 : 6)), (screenWidth >> 1) + (screenWidth >> 1) / 10 + measureText(3, hintText), rowTop, 20);
                    } else {
                        int width = measureText(4, new StringBuffer().append(hintText).append(formatScore(getLabelId(clampBit() ? 156 : 6))).toString());
                        drawLabel(3, hintText, (screenWidth >> 1) - width / 2, rowTop + getFontHeight(4), 20);
                        drawLabel(4, formatScore(getLabelId(clampBit() ? 156 : 6)), (screenWidth >> 1) - width / 2 + measureText(4, hintText), rowTop + getFontHeight(4), 20);
                    }
                } else {
                    int rowY = rowTop;
                    int gapWidth = measureText(3, " ");
                    String titleCopy = labels[154];
                    measureText(3, " ");
                    int valueWidth = 0;
                    int curSel = -1;
                    if (alphaLevel > -1) {
                        curSel = alphaLevel;
                    } else if (baseIndex > -1) {
                        curSel = baseIndex;
                    }
                    if (curSel > -1) {
                        String itemLabel;
                        String itemValue = itemLabel = labels[curSel + 306];
                        if (bonusFlag > -1 && alphaLevel > -1) {
                            int innerW;
                            valueWidth = (innerW = 0 + measureText(3, replacePlaceholder(titleCopy, new StringBuffer().append("").append(bonusFlag - tierToValue(alphaLevel)).toString(), 1)))
                                    + measureText(3, itemValue);
                        }
                    }
                    int labelW;
                    int valW;
                    int totalW = valueWidth + (valW = (labelW = 0 + measureText(3, labels[304])) + measureText(3, formatScore(getLabelId(clampBit() ? 156 : 6)))) + (gapWidth << 2);
                    int boxW = screenWidth - 7;
                    int boxX2 = (screenWidth >> 1) - boxW / 2;
                    // The clip fields are read before the box is filled, so the same rectangle can
                    // be handed back to fillArea once the text is drawn.
                    int savedX = clipX2;
                    int savedY = clipY2;
                    int savedW = clipWidth;
                    int savedH = clipHeight;
                    fillArea(boxX2, rowY, boxW, getFontHeight(3) << 1);
                    if (totalW < boxW) {
                        int cx;
                        drawSegment(cx = screenWidth - totalW >> 1, rowY);
                    } else {
                        // text wider than the box: scroll it after a pause, drawing a second copy behind
                        int pad = 0;
                        int scroll;
                        // The text holds still for the first 3000 units of each 7000-unit cycle,
                        // then slides one full pad over the remaining 4000. For example, with
                        // totalW 300 and screenWidth 240, pad is 315, and at scroll 5000 the text
                        // has moved 157 pixels.
                        if ((scroll = bonusTimerMax % 7000) >= 3000) {
                            int scrollOff = scroll - 3000;
                            pad = totalW + (screenWidth >> 4);
                            boxX2 -= pad * (scrollOff % 4000) / 4000;
                        }
                        drawSegment(boxX2, rowY);
                        int nextX;
                        if (pad > 0 && (nextX = boxX2 + pad) < screenWidth) {
                            drawSegment(nextX, rowY);
                        }
                    }
                    fillArea(savedX, savedY, savedW, savedH);
                }
                if (peekState() == 3 && isModeA()) {
                    paintPanels();
                }
            }
        }
    }

    private static void onItemTouched(int node, int id) {
        if (busyFlag) {
            return;
        }
        if (!interactive) {
            return;
        }
        if (id >= 100 && id < 110) {
            // Tiers above the one holding the player's reached level cannot be selected.
            if (id - 100 > scoreToTier(playerStats[4])) {
                return;
            }
            if (alphaLevel != id - 100) {
                selectItem(id);
                int parent;
                int offsetX = -(getNodeWidth(parent = getParentId(node)) / 2) + getNodeWidth(node) / 2;
                int target = -1;
                if (alphaLevel > -1) {
                    target = alphaLevel;
                } else if (baseIndex > -1) {
                    target = baseIndex;
                }
                if (id - 100 != target) {
                    setTarget(parent, -getNodeX(node) - offsetX, 0);
                }
            }
        }
        // Star ids run from 20051 up to 20050 + the slot count, and id 20051 maps to hueTable[0].
        if (id > 20050 && id <= 20050 + getSlotCount(alphaLevel) && alphaLevel > -1) {
            int slotIdx;
            int slot = slotIdx = id - 20050 - 1;
            int childNode;
            int childAttr = getNodeByteAttr(childNode = hueTable[slot], 0) - 10050;
            // Touching the item that is already selected starts it. Touching any other reached
            // item only scrolls it to the center.
            if (getNodeByteAttr(childNode, 0) == bonusFlag + 10050) {
                tryStartLevel();
            } else if (childAttr <= playerStats[4]) {
                if (childNode == -1) {
                    return;
                }
                int parent;
                int offsetX = -(getNodeWidth(parent = getParentId(childNode)) >> 1) + (getNodeWidth(childNode) >> 1);
                setTarget(parent, -getNodeX(childNode) - offsetX, 0);
            }
        }
        // contrastLevel is the 49x28 node that drawStars places over the selected tier, and
        // touching it starts the level.
        if (node == contrastLevel) {
            tryStartLevel();
        }
    }

    private static void tryStartLevel() {
        if (alphaLevel > -1 && bonusFlag > -1) {
            bonusCount2 = 0;
            cooldown = 0;
            contrastTable[0] = getNodeX2(animFrames[alphaLevel]);
            // The stored level is clamped between 1 and the reached level, so it can never point
            // past unlocked content.
            playerStats[5] = (byte) clamp(bonusFlag, 1, playerStats[4]);
            // If levels are available, the game moves to state 2. Otherwise menu item 5 is
            // selected and a fade starts, which advanceFade completes.
            if (countAvailable(hasBonus ? -1 : (int) playerStats[5]) > 0) {
                pushState(2);
                return;
            }
            int menuCode = 5;
            selectMenuItem(5, 1, 1);
            fadeTimer = 0;
            isFading = true;
        }
    }

    private static void syncLevelFromStatus(int node) {
        int target;
        // A value of -1 passes this test and is then rejected by isValidNode.
        if ((target = cursorVector[0]) < -1) {
            return;
        }
        if (!isValidNode(target)) {
            return;
        }
        if (alphaLevel < 0) {
            return;
        }
        int attr;
        // Dragging only updates the stored level when the node reported is the selected tier and
        // the cursor rests on an item sprite.
        if ((attr = getNodeByteAttr(target, 0)) >= 10050 && attr <= 10125 && node == animFrames[alphaLevel]) {
            bonusFlag = attr - 10050;
            contrastTable[0] = getNodeX2(animFrames[alphaLevel]);
            playerStats[5] = (byte) bonusFlag;
        }
    }

    private static void selectItem(int code) {
        int prevAlpha = alphaLevel;
        hoverItem = itemSlotFor(alphaLevel = code - 100);
        layoutItemSprites(animFrames[alphaLevel], 0, 141, alphaLevel);
        // Moving down a tier selects that tier's last item, and moving up selects its first. The
        // strip start position is chosen to match.
        if (prevAlpha > alphaLevel) {
            bonusFlag = tierToValue(alphaLevel) + getSlotCount(alphaLevel) - 1;
            setPosition(animFrames[alphaLevel], -3500, 0);
            return;
        }
        if (prevAlpha < alphaLevel) {
            bonusFlag = tierToValue(alphaLevel);
            setPosition(animFrames[alphaLevel], -35 * getSlotCount(alphaLevel) + 52, 0);
        }
    }

    private static void clearItemSprites() {
        setNodeMask(anchorNode, 896);
        for (int slot = 0; slot < 10; slot++) {
            clearNodeMask(animFrames[slot], 896);
            clearNodeMask(animFrames[slot], 28672);
        }
        // The old tier is kept in baseIndex, so painting can still find a tier while alphaLevel is
        // -1.
        baseIndex = alphaLevel;
        alphaLevel = -1;
    }

    private static void refreshItemLevels() {
        if (!isValidNode(anchorNode)) {
            return;
        }
        for (int slot = 0; slot < 10; slot++) {
            if (slot == alphaLevel) {
                // The selected tier eases up to 16384 (full radius in drawStars) and every other
                // tier eases back to 0. This happens each call, so switching tiers cross-fades
                // their item rings.
                itemLevels[slot] = moveTowards(itemLevels[slot], 16384, 64, 1024);
            } else {
                itemLevels[slot] = moveTowards(itemLevels[slot], 0, 64, 1024);
            }
        }
        if (gammaLevel < 65536) {
            gammaLevel = moveTowards(gammaLevel, 65536, 64, 1024);
        }
        if (alphaLevel > -1) {
            drawStars(false);
        }
    }

    private static void advanceFade(int step) {
        if (!isValidNode(anchorNode)) {
            return;
        }
        // This takes 40 steps of 25 to reach 1000. finishFadeIn runs once, because isFading is
        // cleared first.
        if (fadeTimer < 1000) {
            fadeTimer += 25;
            return;
        }
        if (isFading) {
            isFading = false;
            autoSave = true;
            finishFadeIn();
        }
    }
}
