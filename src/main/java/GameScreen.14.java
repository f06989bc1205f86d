import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Positions and levels are fixed point with 14 fraction bits, so 16384 is one tile or one level
 * step and 8192 is half of one. Units run 1..31, each owning 35 ints from (unit - 1) * 35, with a
 * packed, zero-ended list in fields 25..34.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] workInts;
    private static byte[] workBytes;
    private static int tickCount;
    private static int screenWidth;
    private static int screenHeight;
    private static int menuState;
    private static int menuSelection;
    private static int keyStates;
    private static int keyPressed;
    private static int clipX2;
    private static int clipY2;
    private static int clipWidth;
    private static int clipHeight;
    private static int scrollX;
    private static int scrollY;
    private static int cursorX;
    private static int cursorY;
    private static int timerValue;
    private static int randomSeed;
    private static int loadProgress;
    private static int soundState;
    private static Graphics graphics;
    private static DataOutputStream saveWriter;
    private static DataInputStream inputStream;
    private static int turnCount;
    private static int selectedUnit;
    private static int selectedCity;
    private static int pointerX;
    private static int pointerY;
    private static int viewX;
    private static int viewY;
    private static int mapWidth;
    private static int mapHeight;
    private static int messageTimer;
    private static int messageId;
    private static int popupState;
    private static int scoreValue;
    private static int bestScore;
    private static int levelIndex;
    private static short[] pathBuffer;
    private static boolean paused;
    private static boolean soundEnabled;
    private static boolean vibrationEnabled;
    private static int[] unitQueue;
    private static int[] cityQueue;
    private static boolean needsRepaint;
    private static int idleTicks;
    private static int[] tileData;
    private static int[] cameraOffset;
    private static int[] moveCosts;
    private static int[] unitStats;
    private static int[] dataSlots;
    private static int[] cityTable;
    private static byte[] maskData;
    private static int[] clipY;
    private static short[] angleTable;
    private static int[] clipH;
    private static int[] pendingEffects;
    private static byte[] cacheBytes;
    private static int[] cellTypes;
    private static int cellLimit;
    private static int bitmask;
    private static byte[] captureQueue;
    private static int gridWidth;
    private static int gridHeight;
    private static int borderX;
    private static int alertLevel;
    private static int armor;
    private static int currentPlayer;
    private static int bonusSlot1;
    private static int bonusSlot2;
    private static int bonusSlot3;
    private static int bonusSlot4;
    private static int countB;
    private static boolean demoMode;
    private static short[] pathTable;
    private static String titleText;
    private static String messageText;
    private static boolean[] visitedFlags;

    /**
     * Returns 0 for +y, 1 for -y, 2 for -x, 3 for +x and -1 when both deltas are zero. On a route
     * it uses slots 2 minus 6, otherwise the target in slots 4 and 5 minus the position.
     */
    private static int getDirection(int unit) {
        int dx;
        int dy;
        if (getSlot(unit, 15) >= 0) {
            dx = getSlot(unit, 2) - getSlot(unit, 6);
            dy = getSlot(unit, 3) - getSlot(unit, 7);
        } else {
            dx = getSlot(unit, 4) - getSlot(unit, 2);
            dy = getSlot(unit, 5) - getSlot(unit, 3);
        }

        int absDx = abs(dx);
        int absDy = abs(dy);
        // Horizontal wins unless dy exceeds 1.5 times dx: dx 2 and dy 3 give 3 > 3, false, so it
        // faces vertically.
        if (absDx * 3 / 2 > absDy) {
            if (dx > 0) {
                return 3;
            } else {
                return 2;
            }
        } else if (absDy != 0) {
            if (dy > 0) {
                return 0;
            } else {
                return 1;
            }
        } else {
            return -1;
        }
    }

    private static boolean isActive2(int unit) {
        if (getDirection(unit) != -1 || getSlot(unit, 15) >= 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True for the first 100 of each period, and the period shrinks as less time remains: 4000
     * left gives a period of 400.
     */
    private static boolean isBlinkPhase(int unit) {
        int elapsed = getSlot(unit, 11);
        int remaining = getSlot(unit, 12) - elapsed;
        int period = 3200;
        if (remaining <= 15000) {
            period = 1600;
        }

        if (remaining <= 10000) {
            period = 800;
        }

        if (remaining <= 5000) {
            period = 400;
        }

        if (remaining <= 2000) {
            period = 200;
        }

        return elapsed % period < 100;
    }

    private static int getTileCount(int unit) {
        // Rounds the level up to whole steps: 16384 gives 1, 16385 gives 2, and 0 gives 0 because
        // -1 shifted right stays -1.
        return (getSlot(unit, 13) - 1 >> 14) + 1;
    }

    /**
     * A non-zero delta moves the floored level and clamps it to 0..5; a zero delta only rounds up,
     * so 20000 becomes 32768.
     */
    private static void adjustLevel(int unit, int delta) {
        int value = getSlot(unit, 13);
        if (delta != 0) {
            setSlot(unit, 13, clamp((value >> 14) + delta, 0, 5) << 14);
        } else {
            // round the fixed-point level up to a whole step
            setSlot(unit, 13, min(value + 16384 - 1 >> 14, 5) << 14);
        }

        // Elapsed time is zeroed before the duration is recomputed, so the rescale in updateSpeed
        // keeps it at zero.
        setSlot(unit, 11, 0);
        updateSpeed(unit);
    }

    /**
     * Zero marks an empty entry; a link already present is ignored, and a full list of 10 drops
     * the new link without notice.
     */
    private static void addUnitLink(int unit, int link) {
        int base = (unit - 1) * 35 + 25;

        for (int index = 0; index < 10; ++index) {
            if (dataSlots[base + index] == link) {
                return;
            }
        }

        for (int index = 0; index < 10; ++index) {
            if (dataSlots[base + index] == 0) {
                dataSlots[base + index] = link;
                return;
            }
        }
    }

    /**
     * Returns the filled length of the list, the index of the first zero, or 10 when full; this
     * relies on the list staying packed.
     */
    private static int countFreeSlots(int unit) {
        int base = (unit - 1) * 35 + 25;

        for (int index = 0; index < 10; ++index) {
            if (dataSlots[base + index] == 0) {
                return index;
            }
        }

        return 10;
    }

    /**
     * Pops the head, shifts the rest left and zeroes the last entry so the list stays packed; an
     * empty list gives 0.
     */
    private static int removeFirstEntry(int unit) {
        int first = getSlot(unit, 25);
        int offset = (unit - 1) * 35 + 25;

        for (int index = 1; index < 10; ++index) {
            dataSlots[offset] = dataSlots[offset + 1];
            ++offset;
        }

        dataSlots[offset] = 0;
        return first;
    }

    private static void clearSlots(int unit) {
        int offset = (unit - 1) * 35 + 25;

        for (int index = 0; index < 10; ++index) {
            dataSlots[offset] = 0;
            ++offset;
        }
    }

    private static int getSlotValue(int unit) {
        return getSlot(unit, 25);
    }

    private static int countActiveUnits() {
        int count = 0;

        // Types 1..4 are the leader and structures, so only type 5 and up count.
        for (int unit = 1; unit <= 31; ++unit) {
            int type;
            if ((type = getSlot(unit, 0)) != 0 && type >= 5) {
                ++count;
            }
        }

        return count;
    }

    private static int getTargetIndex(int unit, int unused) {
        // Only role 3 units have a target, keyed by slot 9.
        return getSlot(unit, 1) == 3 ? findSlotByKey(getSlot(unit, 9)) : -1;
    }

    /**
     * Searches currentPlayer's list, not the given unit's, matching the key against the top 16
     * bits of each entry; the scan stops at the first zero, and keys of 0 or less give -1.
     */
    private static int findSlotByKey(int key) {
        if (key > 0) {
            int base = (currentPlayer - 1) * 35 + 25;
            int entry;

            for (int index = 0; index < 10 && (entry = dataSlots[base + index]) != 0; ++index) {
                if (entry >> 16 == key) {
                    return index;
                }
            }
        }

        return -1;
    }

    private static void drawPlayerUnits(int owner) {
        for (int unit = 1; unit <= 31; ++unit) {
            int type = getSlot(unit, 0);
            if (unit != pendingEffects[0] && type != 0 && getSlot(unit, 10) == owner) {
                int posX = getSlot(unit, 2);
                int posY = getSlot(unit, 3);
                if (getModeCode() != 3 && getModeCode() != 4 || posX < gridWidth << 14) {
                    // drawBox sets the clip region here; the saved values restore it after each
                    // unit so a narrowed clip never carries over to the next one.
                    int savedClipX = clipX2;
                    int savedClipY = clipY2;
                    int savedClipWidth = clipWidth;
                    int savedClipHeight = clipHeight;
                    if (getModeCode() == 7 && posX >= borderX - 1 << 14 && posY < 65536) {
                        int top = 37 - cameraOffset[1];
                        top -= 68;
                        drawBox(0, top, screenWidth, screenHeight);
                    }

                    if (getModeCode() == 5 && posX >= borderX - 2 << 14 && posX <= borderX + 2 << 14 && posY < 16384) {
                        int top = -5 - cameraOffset[1];
                        top -= 60;
                        drawBox(0, top, screenWidth, screenHeight - top);
                    }

                    // 245760 and 147456 are 15 and 9 tiles in fixed point.
                    if ((getModeCode() == 4 || getModeCode() == 5) && posX >= 245760 && posY < 147456) {
                        int bottom = 107 - cameraOffset[1];
                        bottom -= 2;
                        drawBox(0, 0, screenWidth, bottom);
                    }

                    drawUnit(unit, false, 0);
                    drawBox(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
                }
            }
        }
    }

    private static int getUnitColor(int unit, int colorIndex) {
        // -1 means the unit type's own colour.
        return colorIndex == -1 ? getUnitStat(getSlot(unit, 0), 12) : clipH[colorIndex];
    }

    private static boolean containsTarget(int unit) {
        boolean found = false;

        for (int index = 0; index < captureQueue.length; ++index) {
            if (captureQueue[index] == unit) {
                found = true;
            }
        }

        return found;
    }

    private static void drawInfoPanel(int scale, int x, int y) {
        // scale is a fixed-point fraction of countB: 8192 with countB 20 shows 10 icons, never
        // more than 31.
        int count = min(scale * countB >> 14, 31);
        int savedClipX = clipX2;
        int savedClipY = clipY2;
        int savedClipWidth = clipWidth;
        int savedClipHeight = clipHeight;
        int height;
        // Nothing is drawn when the saved clip ends at or above the top edge.
        if ((height = min(42, savedClipY + savedClipHeight)) <= 0) {
            return;
        }

        drawBox(x, y, 141, min(savedClipHeight - (y - savedClipY), height));
        x += 21;
        int step = 0;
        if (count > 1) {
            // Icons spread across 99 pixels: countB 12 gives a step of 9.
            step = 99 / min(countB - 1, 30);
        }

        for (int index = 0; index < count; ++index) {
            int iconY = y + 2;
            int iconX = x;
            int cityType;
            // cityTable rows use the unit layout of 35 ints: field 13 level, 16 colour index, 17
            // rank offset.
            if ((cityType = cityTable[index * 35]) != 0) {
                int style = getUnitStat(cityType, 11);
                int level = (cityTable[index * 35 + 13] - 1 >> 14) + 1;
                int rank = min(26, getLevelStat(cityType, 4 + cityTable[index * 35 + 17]));
                int topFrame = 1243 + rank * 3;
                int levelFrame = 1093 + style * 15 + max(0, level - 1);
                drawOverlay(892, iconX, iconY, 17, 0);
                drawOverlay(levelFrame, iconX, iconY, 17, 0);
                Graphics g = graphics;
                int colorIndex = cityTable[index * 35 + 16];
                g.setColor(colorIndex == -1 ? getUnitStat(cityType, 12) : clipH[colorIndex]);
                int maskIndex = rank * 3;
                drawRle(maskData, clipY[maskIndex], clipY[maskIndex + 1], iconX - 24, iconY, 48, false);
                drawOverlay(topFrame, iconX, iconY, 17, 0);
            }

            x += step;
        }

        drawBox(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }

    private static void drawUnit(int unit, boolean noCamera, int yOffset) {
        boolean showBars = peekState() == 5 || peekState() == 6;
        int posX = getSlot(unit, 2);
        int posY = getSlot(unit, 3);
        // project the fixed-point map position onto the isometric screen
        int screenX = ((gridHeight << 14) - 32768 - posY << 1) + (fixedMul(posX, posY) << 1) / 12 + posX * 12 >> 14;
        // Example: posY 3.0 (49152) gives (688128 - 81920) >> 14 = 37, that is 14 pixels per row
        // less a 5-row lift.
        int screenY = posY * 14 - 81920 >> 14;
        if (!noCamera) {
            screenY += yOffset;
        }

        int animTime = 0;
        int type = getSlot(unit, 0);
        int pose = getDirection(unit);
        int flip = 0;
        boolean isLeader = type == 1;
        boolean isStructure = type < 5 && !isLeader;
        // Types 2, 3 and 4 stay hidden until bonusSlot4 reaches bonusSlot1, bonusSlot2 and
        // bonusSlot3 in turn.
        if (type == 2 && bonusSlot4 < bonusSlot1) {
            return;
        }

        if (type == 3 && bonusSlot4 < bonusSlot2) {
            return;
        }

        if (type == 4 && bonusSlot4 < bonusSlot3) {
            return;
        }

        boolean moving = pose != -1;
        boolean onRoute = getSlot(unit, 15) >= 0;
        if ((isLeader || isStructure) && !moving) {
            pose = 0;
            int order;
            int terrain;
            // A standing leader or structure turns to pose 1 when the record named by the top 16
            // bits of its head order has terrain 4..7 or 14..16.
            if ((order = getSlotValue(unit)) > 0 && ((terrain = getRecordField(order >> 16, 0)) == 4 || terrain == 14
                    || terrain == 5 || terrain == 15 || terrain == 6 || terrain == 16 || terrain == 7)) {
                pose = 1;
            }
        }

        if (onRoute) {
            animTime = getSlot(unit, 15) / 100;
        } else if (moving) {
            animTime = getSlot(unit, 14) / 100;
        }

        int frame;
        if (pose == 1) {
            frame = getUnitStat(type, 4) + animTime % getUnitStat(type, 5);
        } else if (pose == 0) {
            frame = getUnitStat(type, 2) + animTime % getUnitStat(type, 3);
            if (isLeader && !moving) {
                frame = getUnitStat(type, 0);
            }

            int progress;
            if (isLeader && (progress = getEntityProgress(35, 0)) >= 0) {
                int step;
                // Progress 0..16384 maps to 0..6 and steps 4..6 fold back to 2..0, so the frame
                // rocks back and forth: 12000 gives 5, shown as 1.
                if ((step = progress * 7 >> 14) >= 4) {
                    step = 6 - step;
                }

                // These frames come right after the pose-0 walk frames.
                frame = step + getUnitStat(type, 2) + getUnitStat(type, 3);
            }
        } else if (pose != 2 && pose != 3) {
            if (!isLeader && !isStructure && indexOfSlot(unit) < 0) {
                frame = getUnitStat(type, 1);
            } else {
                frame = getUnitStat(type, 0);
            }

            pose = 0;
        } else {
            frame = getUnitStat(type, 6) + animTime % getUnitStat(type, 7);
            if (pose == 3) {
                pose = 2;
                // Facing +x reuses the -x frames mirrored with flip 4.
                flip = 4;
            }
        }

        boolean active = moving | onRoute;
        if (!noCamera) {
            screenX -= cameraOffset[0];
            screenY -= cameraOffset[1];
            int cell;
            if (!active && (cell = getSlot(unit, 9)) > 0) {
                // Standing units are nudged by the cell score scaled by 362/1024.
                screenX += getIntPart(cellScoreOf(cell)) * 362 >> 10;
                screenY += getLowShort(cellScoreOf(cell)) * 362 >> 10;
                if (!isLeader && !isStructure) {
                    int cellType;
                    if ((cellType = getRecordField(cell, 0)) != 2 && cellType != 5) {
                        if (cellType == 3) {
                            --screenY;
                        }
                    } else {
                        ++screenY;
                    }
                }
            }
        }

        screenY += 10;
        if (isLeader) {
            screenY -= 10;
        }

        // && binds tighter than ||, so noCamera only suppresses the shadow for units found by
        // indexOfSlot, not for leaders, structures or moving units.
        if (isLeader || isStructure || active || indexOfSlot(unit) >= 0 && !noCamera) {
            drawOverlay(910, screenX, screenY + getUnitStat(type, 10), 33, 0);
        }

        int frameHeight = getItemWidth(frame);
        int level = getTileCount(unit);
        int baseY = screenY;
        int topY = screenY - frameHeight;
        // Facing away, the base item goes under the body layers; every other pose draws it on top
        // further down.
        if (pose == 1) {
            drawItem(frame, screenX, topY, flip);
        }

        if (isLeader) {
            if (pose == 0) {
                drawOverlay(815, screenX, topY, 17, 0);
            } else if (pose == 1) {
                drawOverlay(816, screenX, topY, 17, 0);
            } else {
                drawOverlay(817, screenX, topY, 17, flip);
            }
        } else if (!isStructure) {
            int style = getUnitStat(type, 11);
            int rank = min(26, getLevelStat(type, 4 + getSlot(unit, 17)));
            // Each style has 15 frames, 5 levels for each of poses 0..2: style 2, pose 1, level 3
            // gives 1093 + 30 + 5 + 2 = 1130.
            int baseFrame = 1093 + style * 15 + pose * 5;
            int levelFrame = baseFrame + max(0, level - 1);
            int topFrame = 1243 + rank * 3 + pose;
            if (levelFrame > 0) {
                drawOverlay(levelFrame, screenX, topY, 17, flip);
            }

            graphics.setColor(getUnitColor(unit, getSlot(unit, 16)));
            // Masks come three per rank, one per pose, which is why pose 3 is folded into 2.
            int maskIndex = rank * 3 + pose;
            drawRle(maskData, clipY[maskIndex], clipY[maskIndex + 1], screenX - 24, topY, 48, flip != 0);
            if (topFrame > 0) {
                drawOverlay(topFrame, screenX, topY, 17, flip);
            }
        }

        if (pose != 1) {
            drawItem(frame, screenX, topY, flip);
        }

        if (type == 10) {
            if (active && pose != 0) {
                if (pose == 2 || pose == 3) {
                    drawItem(1092, screenX, topY, flip);
                }
            } else {
                drawItem(1091, screenX, topY, 0);
            }
        }

        if (!isLeader && !isStructure) {
            if (!active && isFortified(unit) && !noCamera) {
                if (containsTarget(unit)) {
                    drawOverlay(1426, screenX, baseY - 22 - 10, 3, 0);
                } else {
                    drawOverlay(1426, screenX, baseY - 22, 3, 0);
                }
            }

            boolean busy = isActiveUnit(unit);
            int progressStep = -1;
            boolean blinking = false;
            int cell;
            int terrain = (cell = getSlot(unit, 9)) > 0 ? getRecordField(cell, 0) : 0;
            int barY = !active && terrain != 7 ? baseY - 72 : topY - 4;
            if (!busy && showBars && (getSlot(unit, 21) & 4) == 0 && (getSlot(unit, 21) & 2) == 0) {
                if (level <= 1) {
                    int phase;
                    // Of every ten 100-tick phases only 1 and 2 pick another frame, so the marker
                    // flashes briefly.
                    if ((phase = idleTicks / 100 % 10) != 1 && phase != 2) {
                        phase = 0;
                    }

                    drawOverlay(phase + 1441, screenX, barY, 17, 0);
                }

                boolean boosted = alertLevel > 0 || isFortified(unit) || armor > 0
                        || !active && terrain >= 11 && terrain <= 16;
                int pipFrame = boosted ? 1388 : 1386;
                int progress;
                if ((progress = getEntityProgress(24, unit)) != -1) {
                    // Quarters of the fixed-point progress, 0..4, with 4 only at exactly 16384.
                    progressStep = progress << 2 >> 14;
                }

                for (int pip = 4; pip >= 0; --pip) {
                    int pipImage = pip < level ? pipFrame : 1390;
                    int pipOffset = pip * 5 - 10;
                    // Only the top filled pip blinks, and not in demo mode, while moving or while
                    // progress is shown.
                    if (!demoMode && !active && pip == level - 1 && isBlinkPhase(unit) && progressStep == -1) {
                        ++pipImage;
                        blinking = true;
                    }

                    drawOverlay(pipImage, screenX + pipOffset, barY, 3, 0);
                    // Progress is drawn on the first empty pip.
                    if (pip == level && progressStep != -1) {
                        drawOverlay(progressStep + 1391, screenX + pipOffset, barY, 3, 0);
                    }
                }
            }

            int iconY = barY - 14;
            int icon = -1;
            int order = getSlotValue(unit);
            if ((getSlot(unit, 21) & 4) != 0) {
                drawIcon2(1344, screenX, iconY + 9, 1);
            } else if ((getSlot(unit, 21) & 2) != 0) {
                drawIcon2(1345, screenX, iconY + 9, 1);
            } else if (order > 0) {
                // Order 10 is caught here, so the role-2 range below only reaches 2..9, icons
                // 1335..1342.
                if (order == 10) {
                    if (!active) {
                        icon = 1343;
                    }
                } else {
                    int role;
                    if ((role = getSlot(unit, 1)) == 1) {
                        int rank;
                        if ((rank = getRank(order)) >= 2 && rank <= 6 && !active) {
                            // Ranks 2..6 pick every second icon, 1325, 1327 up to 1333.
                            icon = (rank - 2 << 1) + 1325;
                        }
                    } else if (role == 2) {
                        if (order >= 2 && order <= 10 && !active) {
                            icon = order - 2 + 1335;
                        }
                    } else {
                        int targetIndex;
                        if (role == 3 && (targetIndex = getTargetIndex(unit, 0)) >= 0) {
                            icon = targetIndex + 1347;
                            // While moving, the role-3 icon sits over the target record's tile
                            // instead of the unit; with no target it is dropped.
                            if (active) {
                                int target;
                                if ((target = getSlot(unit, 9)) > 0) {
                                    int col = getRecordField(target, 3);
                                    int row = getRecordField(target, 2);
                                    // Same layout in whole tiles: gridHeight 10, row 3, col 4
                                    // gives 10 + 2 + 48 + 7 = 67, and the next line gives 42 - 12
                                    // = 30.
                                    int targetScreenX = (gridHeight - 2 - row << 1) + (col * row << 1) / 12 + col * 12 + 7;
                                    int targetScreenY = row * 14 - 7 - 5;
                                    screenX = targetScreenX - cameraOffset[0];
                                    iconY = targetScreenY - (cameraOffset[1] + 49);
                                } else {
                                    icon = -1;
                                }
                            }
                        }
                    }
                }
            }

            if (icon >= 0) {
                int markerFlags = 0;
                // Priority: flag 16 carries the unit number, else the progress step, both shifted
                // above bit 5; 2 marks a blink with under 5000 left.
                if ((getSlot(unit, 21) & 16) != 0) {
                    markerFlags = 0 | (16 | unit << 5);
                } else if (level > 0 && progressStep != -1) {
                    markerFlags = 0 | (8 | progressStep << 5);
                } else if (blinking && getSlot(unit, 12) - getSlot(unit, 11) < 5000) {
                    markerFlags = 2;
                }

                addMarker(icon, screenX, iconY, markerFlags);
            }
        }
    }

    /**
     * Each unit owns 20 route points of three shorts (time, x, y) from (unit - 1) * 60; only the
     * times are reset, and slot 15 at -1 marks the unit as off route.
     */
    private static void resetRoute(int unit) {
        int offset = (unit - 1) * 3 * 20;

        for (int index = 0; index < 20; ++index) {
            angleTable[offset] = -1;
            offset += 3;
        }

        setSlot(unit, 15, -1);
    }

    private static boolean interpolateRoute(int unit, int time) {
        boolean finished = false;
        int offset = (unit - 1) * 3 * 20;
        int index = 0;

        // each route point holds (time, x, y); -1 marks the end of the route
        while (index < 20) {
            short pointTime;
            if ((pointTime = angleTable[offset]) == -1) {
                finished = true;
                offset -= 3;
                break;
            }

            if (pointTime <= time) {
                offset += 3;
                ++index;
                continue;
            }

            // A time before the first point is pulled up to it, so the unit sits on the first
            // point.
            if (index == 0) {
                time = pointTime;
            }
            break;
        }

        short endTime = angleTable[offset];
        // Route points are whole tiles; adding 8192 puts the unit on the tile centre.
        int endX = (angleTable[offset + 1] << 14) + 8192;
        int endY = (angleTable[offset + 2] << 14) + 8192;
        if (time != endTime && !finished) {
            offset -= 3;
            short startTime = angleTable[offset];
            int startX = (angleTable[offset + 1] << 14) + 8192;
            int startY = (angleTable[offset + 2] << 14) + 8192;
            if (time == startTime) {
                setSlotOffset(unit, startX, startY);
            } else {
                // Example: from x 2 at time 0 to x 4 at time 1000, time 250 gives 40960 + 32768 *
                // 250 / 1000 = 49152, which is 3.0.
                setSlotOffset(unit, startX + (endX - startX) * (time - startTime) / (endTime - startTime),
                        startY + (endY - startY) * (time - startTime) / (endTime - startTime));
            }
        } else {
            setSlotOffset(unit, endX, endY);
        }

        // True once the time passes the last point, which leaves the unit on that point.
        return finished;
    }

    private static boolean isFortified(int unit) {
        return (getSlot(unit, 21) & 1) != 0;
    }

    private static void updateSpeed(int unit) {
        // Unit 1 keeps its duration.
        if (unit != 1) {
            int cell;
            int terrain = (cell = getSlot(unit, 9)) > 0 ? getRecordField(cell, 0) : 0;
            int factor = 1;
            // Terrain 11, 13, 15 and 16 double the duration, as do fortifying and alert; the
            // factor stops at 4.
            if (terrain >= 11 && terrain <= 16 && terrain != 12 && terrain != 14) {
                factor = 2;
            }

            if (isFortified(unit)) {
                factor <<= 1;
            }

            if (alertLevel > 0) {
                factor <<= 1;
            }

            int type = getSlot(unit, 0);
            int duration = getLevelStat(type, 1) * min(factor, 4) * 1000;
            int oldDuration = getSlot(unit, 12);
            // The elapsed time keeps its share of the duration, in steps of 1024 to keep the
            // product inside int; old 4000, new 8000, elapsed 1000 gives 1000 * 7 / 3 = 2333, not
            // exactly 2000.
            if (duration != oldDuration) {
                setSlot(unit, 12, duration);
                // rescale the elapsed time to the new duration
                setSlot(unit, 11, getSlot(unit, 11) * (duration >> 10) / (oldDuration >> 10));
            }
        }
    }

    private static void updateAllSpeeds() {
        for (int unit = 1; unit <= 31; ++unit) {
            if (getSlot(unit, 0) >= 5) {
                updateSpeed(unit);
            }
        }
    }

    /**
     * Writes 4 capture bytes, bitmask, cellLimit as one byte, then four ints per record;
     * loadState2 must read in the same order. Any stream error ends the write quietly.
     */
    private static void saveState2() {
        try {
            for (int index = 0; index < 4; ++index) {
                saveWriter.writeByte(captureQueue[index]);
            }

            saveWriter.writeInt(bitmask);
            saveWriter.writeByte(cellLimit);

            for (int record = 1; record <= cellLimit; ++record) {
                for (int field = 0; field < 4; ++field) {
                    saveWriter.writeInt(getRecordField(record, field));
                }
            }
        } catch (Exception e) {
            return;
        }
    }

    private static void loadState2() {
        // An error stops the load, leaving the fields read so far updated.
        try {
            for (int index = 0; index < 4; ++index) {
                captureQueue[index] = inputStream.readByte();
            }

            bitmask = inputStream.readInt();
            // readByte is signed, so only counts 0..127 round-trip; above that no records are
            // read.
            cellLimit = inputStream.readByte();

            for (int record = 1; record <= cellLimit; ++record) {
                for (int field = 0; field < 4; ++field) {
                    setRecordField(record, field, inputStream.readInt());
                }
            }
        } catch (Exception e) {
            return;
        }
    }

    private static int getRank(int index) {
        return cacheBytes[index - 1];
    }

    private static void addRecord(int col, int row, int type) {
        // Field 1 is not written here.
        setRecordField(++cellLimit, 0, type);
        setRecordField(cellLimit, 3, col);
        setRecordField(cellLimit, 2, row);
    }

    /**
     * Records are 1-based and hold 4 ints: 0 type, 1 owner, 2 row, 3 column.
     */
    private static int getRecordField(int record, int field) {
        return cellTypes[(record - 1 << 2) + field];
    }

    private static void setRecordField(int record, int field, int value) {
        cellTypes[(record - 1 << 2) + field] = value;
    }

    private static int getOwnerId(int record) {
        // Type 7 records take their owner from captureQueue[0].
        return getRecordField(record, 0) == 7 ? captureQueue[0] : getRecordField(record, 1);
    }

    /**
     * Types 1..6 pair with 11..16, so 3 and 13 match either way round.
     */
    private static boolean isSameFamily(int first, int second) {
        if (first == second) {
            return true;
        } else if (first >= 1 && first <= 6 && second == first - 1 + 11) {
            return true;
        } else if (second >= 1 && second <= 6 && first == second - 1 + 11) {
            return true;
        } else {
            return false;
        }
    }

    private static int findIdleRecord(int type) {
        for (int record = 1; record <= cellLimit; ++record) {
            // Owner 0 means unowned; 0 is returned when nothing matches, since records start at 1.
            if (isSameFamily(type, getRecordField(record, 0)) && getRecordField(record, 1) == 0) {
                return record;
            }
        }

        return 0;
    }

    private static int findFamilyRecord(int type) {
        for (int record = 1; record <= cellLimit; ++record) {
            if (isSameFamily(type, getRecordField(record, 0))) {
                return record;
            }
        }

        return 0;
    }

    private static int findNearestIdle(int type, int col, int row) {
        // Squared distance; records at 100000 or more, about 316 tiles, are never picked, and ties
        // keep the earlier record.
        int bestDistance = 100000;
        int best = 0;

        for (int record = 1; record <= cellLimit; ++record) {
            if (isSameFamily(type, getRecordField(record, 0)) && getRecordField(record, 1) == 0) {
                int recordCol = getRecordField(record, 3);
                int recordRow = getRecordField(record, 2);
                int distance = (recordCol - col) * (recordCol - col) + (recordRow - row) * (recordRow - row);
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = record;
                }
            }
        }

        return best;
    }
}
