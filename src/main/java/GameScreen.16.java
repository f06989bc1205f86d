import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] cellData;
    private static int frameCounter2;
    private static byte[] tileData;
    private static byte[] flagBytes;
    private static int scrollOffset;
    private static int screenWidth;
    private static int applyFlags;
    private static int clampScroll;
    private static int selectedIndex;
    private static int cityCount;
    private static int cursorCol;
    private static byte[] inputState;
    private static int dotsPhase;
    private static int flashCounter;
    private static int eventTimestamp;
    private static int currentItem;
    private static int bonusCount;
    private static int bonusTimer2;
    private static int auxCounter;
    private static int attackValue;
    private static int boundsMinY;
    private static int aggression;
    private static short[] bonusTable;
    private static boolean actionPending;
    private static int[] cellFlags;
    private static byte[] scoreData;
    private static boolean autoSave;
    private static int[] pathX;
    private static boolean canJump;
    private static int[] channelLoops;
    private static short[] angleTable;
    private static byte[] captureQueue;
    private static int gridWidth;
    private static int gridHeight;
    private static int gridOriginX;
    private static int[] cellGrid;
    private static int[] cellStates;
    private static int[] cellOwner;
    private static byte[] iconBytes;
    private static int borderX;
    private static int flagC;
    private static int bombCount;
    private static int alertLevel;
    private static int cooldown28;
    private static int armor;
    private static int cooldown30;
    private static byte[] iconTintBytes;
    private static byte[] blockedBits;
    private static short[] itemPrices;
    private static int freeNode;
    private static int itemMax;
    private static int bagCount;
    private static int bagMax;
    private static int baseCost;
    private static int chestOpened;
    private static int doorCount;
    private static int doorOpened;
    private static int jumpHeight;
    private static int coinCount3;
    private static int currentPlayer;
    private static int blockedFlag;
    private static int buffB;
    private static int buffC;
    private static int buffD;
    private static int bonusSlot1;
    private static int bonusSlot2;
    private static int bonusSlot3;
    private static int bonusSlot4;
    private static int cursorX2;
    private static int cursorY2;
    private static int lastNote;
    private static boolean demoMode;
    private static short[] sineTable;
    private static short[] cosTable;
    private static boolean hasBonus;
    private static int bitFlags;
    private static int cachedP;
    private static int armorLevel;

    private static void markReachable(boolean relaxed) {
        for (int y = 0; y < gridHeight; y++) {
            for (int x = 0; x < gridWidth; x++) {
                int cell = getCellType(x, y);
                int cellValue = cell;
                boolean relaxedFlag = relaxed;
                int walkable;
                // The strict pass opens cells 27..31, 9 and 8/1000 only while their feature, bomb
                // count or counter allows it. The relaxed pass opens only 17.
                if (relaxed && cellValue == 17) {
                    walkable = 1;
                } else if (!relaxedFlag && ((cellValue > 0 && (cellValue <= 31 || cellValue == 1000)) ?
                        (((cellValue == 1000) ? 1000 : cellValue) == 27 &&
                                (hasBonus ? (bitFlags & 0x8000000) != 0 : (useExtendedState() ?
                                        inputState[176] : inputState[147]) > 0) && alertLevel <= 0 ||
                                cellValue == 28 &&
                                        (hasBonus ? (bitFlags & 0x10000000) != 0 : (useExtendedState() ?
                                                inputState[177] : inputState[148]) > 0) && cooldown28 <= 0 ||
                                cellValue == 29 &&
                                        (hasBonus ? (bitFlags & 0x20000000) != 0 : (useExtendedState() ?
                                                inputState[178] : inputState[149]) > 0) && armor <= 0 ||
                                cellValue == 30 &&
                                        (hasBonus ? (bitFlags & 0x40000000) != 0 : (useExtendedState() ?
                                                inputState[179] : inputState[150]) > 0) && cooldown30 <= 0 ||
                                cellValue == 31 &&
                                        (hasBonus ? (bitFlags & 0x80000000) != 0 : (useExtendedState() ?
                                                inputState[180] : inputState[151]) > 0) ||
                                cellValue == 9 && bombCount > 0 ||
                                (cellValue == 8 || cellValue == 1000) &&
                                        (hasBonus ? cachedP : useExtendedState() ? (int) inputState[162] :
                                                (int) inputState[16]) > 0 ?
                                0 : -1) : -1) > -1) {
                    walkable = 1;
                } else {
                    // Cells not opened above are walkable unless they appear in this list. In the
                    // relaxed pass only 10, 32, 33 and 7 are blocked.
                    int walkable2 =
                            !(cell == 10 || cell == 33 || (relaxedFlag && cell == 7) ||
                                    cell == 32 ||
                                    (!relaxedFlag && cell == 8 &&
                                            ((hasBonus ? cachedP :
                                                    useExtendedState() ? (int) inputState[162] :
                                                            (int) inputState[16]) == 0 || demoMode)) ||
                                    (!relaxedFlag && cell == 9 &&
                                            (hasBonus ? armorLevel :
                                                    useExtendedState() ? (int) inputState[161] :
                                                            (int) inputState[15]) == 0) ||
                                    (!relaxedFlag && cell >= 17 && cell <= 20) ||
                                    (!relaxedFlag && cell >= 27 && cell <= 28) ||
                                    (!relaxedFlag && cell == 31) ||
                                    (!relaxedFlag && cell >= 21 && cell <= 26)) ? 1 : 0;
                    walkable = walkable2;
                }
                if (walkable == 0) {
                    cell = 0;
                }
                // Cells with a value of 0 or less are always marked 0.
                iconBytes[x + y * gridWidth] = (cell > 0) ? (byte) 1 : (byte) 0;
            }
        }
        // Only the strict pass redraws the trail cells with 9, overwriting their 0/1 values.
        if (!relaxed) {
            markTrailCells(true);
        }
    }


    private static int cellScore(int x, int y) {
        if (x + y * gridWidth < 0) {
            return 0;
        }
        // The high 16 bits, minus 14, give the first argument. The low 16 bits, sign-extended,
        // give the second. For example, 0x00120003 gives (4, 3). Only the flat index is checked
        // for being negative, not x and y separately.
        return packFixed(((cellStates[x + y * gridWidth]) >> 16) - 14,
                (short) (cellStates[x + y * gridWidth]));
    }


    private static int cellScoreOf(int index) {
        return cellScore(getRecordField(index, 3), getRecordField(index, 2));
    }


    private static boolean isFeatureEnabled(int feature) {
        // With hasBonus, feature n maps to bit n of bitFlags (0x8000000 is bit 27). Otherwise it
        // reads inputState[149 + n] in extended state, or inputState[120 + n]. For n = 27 these
        // are 176 and 147. markReachable repeats these tests inline, so both must change together.
        if (feature == 27) {
            return hasBonus ? (bitFlags & 0x8000000) != 0 :
                    (useExtendedState() ? inputState[176] : inputState[147]) > 0;
        }
        if (feature == 28) {
            return hasBonus ? (bitFlags & 0x10000000) != 0 :
                    (useExtendedState() ? inputState[177] : inputState[148]) > 0;
        }
        if (feature == 29) {
            return hasBonus ? (bitFlags & 0x20000000) != 0 :
                    (useExtendedState() ? inputState[178] : inputState[149]) > 0;
        }
        if (feature == 30) {
            return hasBonus ? (bitFlags & 0x40000000) != 0 :
                    (useExtendedState() ? inputState[179] : inputState[150]) > 0;
        }
        if (feature == 31) {
            return hasBonus ? (bitFlags & 0x80000000) != 0 :
                    (useExtendedState() ? inputState[180] : inputState[151]) > 0;
        }
        return false;
    }


    /**
     * Queue entry i sits on the diagonal cell (baseX - i, baseY - i). A cell gets 9 when all is
     * set, or when the entry is filled, its unit lacks flag 32, and lastNote is 1 or the cursor is
     * on that cell. Every other cell gets 0.
     */
    private static void markTrailCells(boolean all) {
        int slot = findFirstSlotOfKindSeven();
        int baseX = getRecordField(slot, 3);
        int baseY = getRecordField(slot, 2) - 4;
        for (int index = 0; index < captureQueue.length; index++) {
            int active = 0;
            if (captureQueue[index] > 0) {
                active = ((getSlot(captureQueue[index], 21) & 32) == 0) ? 1 : 0;
                active &= (lastNote == 1 || (baseX - index == cursorX2 &&
                        baseY - index == cursorY2)) ? 1 : 0;
            }
            if ((captureQueue[index] != 0 && active != 0) || all) {
                iconBytes[baseX - index + (baseY - index) * gridWidth] = 9;
                continue;
            }
            iconBytes[baseX - index + (baseY - index) * gridWidth] = 0;
        }
    }


    private static int pieceAt(int x, int y) {
        if (x < 0 || y < 0) {
            return -1;
        }
        int slot = findFirstSlotOfKindSeven();
        // This inverts the diagonal layout of markTrailCells: row y maps to queue entry baseY - 4
        // - y. Only the 9 marker is tested, not x.
        int offset = (getRecordField(slot, 2) - 4) - y;
        if (offset < 0 || offset >= (captureQueue.length)) {
            return -1;
        }
        if (iconBytes[x + y * gridWidth] == 9 && (offset + 1) <= countUsableSlots() &&
                captureQueue[offset] != 0) {
            return captureQueue[offset];
        }
        return -1;
    }


    private static void blockRect(int x, int y, int width, int height) {
        for (int dy = 0; dy < height; dy++) {
            for (int dx = 0; dx < width; dx++) {
                // The bit grids keep a two-cell margin on the left and top, with jumpHeight bits
                // per row. For example, x=-2, y=-2 is bit 0, and x=0, y=-1 is bit jumpHeight + 2.
                int bit = (y + dy + 2) * jumpHeight + (x + dx) + 2;
                blockedBits[bit >> 3] = (byte) (blockedBits[bit >> 3] | (1 << (bit & 7)));
            }
        }
    }


    private static int stepCost(int dx, int dy) {
        if (abs(dx) + abs(dy) == 2) {
            return 14;  // diagonal step (~sqrt(2) * 10)
        }
        return 10;
    }


    /**
     * Manhattan distance to the current target times 10. For example, 3 columns and 2 rows away
     * gives 50.
     */
    private static int heuristic(int x, int y) {
        return (abs(bagCount - x) + abs(bagMax - y)) * 10;
    }


    // Grid path search from (startX, startY) to (targetX, targetY); the found route is stored as waypoints in angleTable.
    private static void computePath(int unit, int startX, int startY, int targetX, int targetY,
                                    int pathCost) {
        int heavy = getSlot(unit, 0) >= 5 ? 1 : 0;
        int length = blockedBits.length;
        for (int i = 0; i < length; i++) {
            blockedBits[i] = 0;
        }
        // Row -1 is blocked everywhere except column borderX, so the only way into the top margin
        // rows is through that column.
        for (int row = -1; row <= -1; row++) {
            for (int col = 0; col < gridWidth; col++) {
                if (col != borderX) {
                    blockRect(col, row, 1, 1);
                }
            }
        }
        // Column gridWidth is blocked on every row, except row flagC on stage types 3 and 4.
        for (int row = -1; row < gridHeight; row++) {
            if (row != flagC || (getStageType() != 3 && getStageType() != 4)) {
                blockRect(gridWidth, row, 1, 1);
            }
        }
        if (getStageType() == 7) {
            blockRect(borderX - 2, 0, 2, 4);
        }
        for (int row = 0; row < gridHeight; row++) {
            for (int col = 0; col < gridWidth; col++) {
                int cellWord;
                int typeA;
                // Bits 8..15 of a cellGrid word give typeA. Types 1..6 and 11..16 block the cell
                // and both horizontal neighbours; within two columns of either edge the block is
                // widened to the edge.
                if ((typeA = ((cellWord = cellGrid[col + row * gridWidth])) >> 8 & 255) > 0 &&
                        typeA <= 32) {
                    if ((typeA >= 1 && typeA <= 6) || (typeA >= 11 && typeA <= 16)) {
                        blockRect(col - 1, row, 3, 1);
                        if (col <= 2) {
                            blockRect(0, row, 2, 1);
                        }
                        if (col >= gridWidth - 2) {
                            blockRect(gridWidth - 2, row, 2, 1);
                        }
                    } else if (typeA == 9) {
                        blockRect(col - 1, row, 3, 1);
                    }
                }
                int typeB;
                // Bits 16..23 give typeB, valid from 1 to cellOwner[5]. Offset by cellOwner[4], it
                // selects a footprint. Negative row offsets make the footprint extend upward from
                // the cell.
                if ((typeB = (cellWord >> 16) & 255) > 0 && typeB <= cellOwner[5]) {
                    int codeB;
                    int code;
                    if ((codeB = typeB + cellOwner[4] - 1) == 16738050) {
                        blockRect(col - 1, row - 6, 6, 8);
                    } else if ((code = codeB) == 16738049) {
                        blockRect(col - 1, row - 2, 10, 1);
                        blockRect(col + 1, row - 1, 8, 1);
                    } else if (code == 16738052) {
                        blockRect(col - 1, row - 2, 12, 1);
                        blockRect(col + 1, row - 1, 4, 1);
                    } else if (code == 16738053) {
                        blockRect(col, row - 1, 8, 1);
                    } else if (code == 16738054) {
                        blockRect(col - 1, row - 2, 10, 1);
                    } else if (code == 16738055) {
                        blockRect(col - 1, row - 5, 3, 7);
                    } else if (code == 16738056) {
                        blockRect(col - 1, row - 3, 11, 1);
                    } else if (code == 16738057) {
                        blockRect(col - 1, row - 7, 3, 8);
                    } else if (code == 16738064) {
                        blockRect(col - 1, row - 3, 12, 1);
                    } else if (code == 16738065) {
                        blockRect(col - 1, row - 7, 3, 8);
                    } else if (code == 16738066) {
                        blockRect(col - 1, row - 3, 12, 1);
                    } else if (code == 16738067) {
                        blockRect(col, row - 6, 2, 7);
                    } else if (code == 16738068) {
                        blockRect(col - 1, row - 3, 12, 1);
                    } else if (code == 16738069) {
                        blockRect(col - 1, row - 5, 3, 6);
                    } else if (code == 16738070) {
                        blockRect(col - 1, row - 3, 12, 1);
                    } else if (code == 16738071) {
                        blockRect(col - 1, row - 4, 3, 5);
                    } else if (code == 16738072) {
                        blockRect(col - 1, row - 3, 12, 1);
                    } else if (code == 16738073) {
                        blockRect(col - 1, row - 6, 3, 7);
                    } else if (code == 16738080) {
                        blockRect(col - 1, row - 4, 12, 2);
                    } else if (code == 16738081) {
                        blockRect(col, row - 6, 2, 7);
                    }
                }
            }
        }
        resetRoute(unit);
        if (startX == targetX && startY == targetY) {
            return;
        }
        length = iconTintBytes.length;
        for (int i = 0; i < length; i++) {
            iconTintBytes[i] = 0;
        }
        // Free list of gridOriginX nodes chained through field 5, ending in -1. A search can
        // allocate at most that many nodes.
        int n = gridOriginX;
        for (int i = 0; i < n; i++) {
            itemPrices[i * 6 + 5] = (short) (i == n - 1 ? -1 : (i + 1));
        }
        freeNode = 0;
        itemMax = -1;
        // The target is kept in bagCount and bagMax so heuristic can read it. heuristic is only
        // meaningful during a search.
        bagCount = targetX;
        bagMax = targetY;
        baseCost = pathCost;
        chestOpened = 0;
        doorCount = 0;
        doorOpened = 0;
        addOpenNode(startX, startY, -1, 0);
        // Each pass pops the head of the open list, which holds the lowest priority. The loop ends
        // when the list empties without the target being generated; the route then stays as
        // resetRoute left it.
        while (itemMax != -1) {
            int currentNode = itemMax;
            if (itemMax != -1) {
                itemMax = itemPrices[itemMax * 6 + 5];
            }
            int node = currentNode;
            doorCount++;
            short nodeCost = itemPrices[node * 6];
            short currentX = itemPrices[node * 6 + 2];
            short currentY = itemPrices[node * 6 + 3];
            for (int dy = -1; dy <= 1; dy++) {
                for (int dx = -1; dx <= 1; dx++) {
                    int nx = currentX + dx;
                    int ny = currentY + dy;
                    // Neighbours may lie in column gridWidth and rows -2 and -1. These exist only
                    // in the two-cell margin of the bit grids.
                    if (nx < 0 || nx >= gridWidth + 1 || ny < -2 || ny >= gridHeight) {
                        continue;
                    }
                    int bit = (ny + 2) * jumpHeight + nx + 2;
                    if (((blockedBits[bit >> 3] & (1 << (bit & 7))) != 0 ? 1 : 0) != 0) {
                        continue;
                    }
                    int bit2 = (ny + 2) * jumpHeight + nx + 2;
                    // iconTintBytes marks every node ever added, so a position is never added
                    // twice. Only a node still in the open list can be improved; nodes already
                    // popped are not reopened.
                    if (((iconTintBytes[bit2 >> 3] & (1 << (bit2 & 7))) != 0 ? 1 : 0) != 0) {
                        int newCost = nodeCost + stepCost(dx, dy);
                        int parentNode = node;
                        int ny2 = ny;
                        int nx2 = nx;
                        int prevScan = -1;
                        int scan = itemMax;
                        int priority = newCost + heuristic(nx2, ny2);
                        short next;
                        for (; scan != -1; scan = next) {
                            next = itemPrices[scan * 6 + 5];
                            // The comparison is strict, so a path with equal priority keeps the
                            // older parent.
                            if (itemPrices[scan * 6 + 2] == nx2 && itemPrices[scan * 6 + 3] ==
                                    ny2 && priority < itemPrices[scan * 6 + 1]) {
                                itemPrices[scan * 6] = (short) newCost;
                                itemPrices[scan * 6 + 1] = (short) priority;
                                itemPrices[scan * 6 + 4] = (short) parentNode;
                                // The node is unlinked and its next link cleared before
                                // reinsertion. On an empty list insertOpenNode only sets the head,
                                // and a stale link would splice old nodes back in.
                                itemPrices[scan * 6 + 5] = -1;
                                if (prevScan == -1) {
                                    itemMax = next;
                                } else {
                                    itemPrices[prevScan * 6 + 5] = (short) next;
                                }
                                insertOpenNode(scan);
                                doorOpened++;
                            }
                            prevScan = scan;
                        }
                        continue;
                    }
                    // The search stops the first time the target is added to the open list, not
                    // when it is popped. Any later, cheaper route to it is not considered.
                    int newIndex = addOpenNode(nx, ny, node, nodeCost + stepCost(dx, dy));
                    chestOpened++;
                    if (nx != targetX || ny != targetY) {
                        continue;
                    }
                    int unitId = unit;
                    int prev = -1;
                    short next;
                    // reverse the parent links so the route runs from the start node forward
                    for (int idx = newIndex; idx >= 0; idx = next) {
                        next = itemPrices[idx * 6 + 4];
                        itemPrices[idx * 6 + 4] = (short) prev;
                        prev = idx;
                    }
                    // Node 0 is the start node, because the free list begins at 0 and the start is
                    // allocated first. After the reversal above, following field 4 from 0 walks
                    // start to target.
                    short cur = 0;
                    int total = baseCost;
                    short prevX = -100;
                    short prevY = -100;
                    do {
                        int dist;
                        short curX = itemPrices[cur * 6 + 2];
                        short curY = itemPrices[cur * 6 + 3];
                        if (prevX != -100 && prevY != -100) {
                            if ((dist = abs(curX - prevX) + abs(curY - prevY)) ==
                                    2) {
                                // Cost per step is 150 orthogonal and 210 diagonal, the same 10:14
                                // ratio as stepCost scaled by 15. For baseCost 0 with one
                                // orthogonal and one diagonal step, the totals are 0, 150 and 360.
                                total += 210;
                            } else {
                                total += 150;
                            }
                        }
                        prevX = curX;
                        prevY = curY;
                        int score = total;
                        short pointY = curY;
                        short pointX = curX;
                        int u = unitId;
                        // Slot 8 divides the total and must not be zero. For example, a total of
                        // 360 with slot 8 equal to 120 gives 300.
                        int value = score * 100 / getSlot(u, 8);
                        // Each unit owns 60 shorts of angleTable: 20 entries of (value, x, y),
                        // starting at (unit - 1) * 60. Unit ids therefore start at 1.
                        int slot = (u - 1) * 3 * 20;
                        short prevX2 = -1;
                        short prevY2 = -1;
                        int prevDx = 0;
                        int prevDy = 0;
                        int step = 0;
                        while (step < 20) {
                            int isEnd;
                            // The scan stops at the first entry whose value is -1. The write below
                            // adds no terminator after the new entry. If all 20 entries are
                            // filled, the point is dropped.
                            short waypointX = (isEnd = (angleTable[slot] == -1 ? 1 : 0)) != 0 ? pointX :
                                    (angleTable[slot + 1]);
                            short waypointY = isEnd != 0 ? pointY : (angleTable[slot + 2]);
                            int dxStep = step > 0 ? waypointX - prevX2 : 0;
                            int dyStep = step > 0 ? waypointY - prevY2 : 0;
                            if (isEnd == 0) {
                                prevX2 = waypointX;
                                prevY2 = waypointY;
                                prevDx = dxStep;
                                prevDy = dyStep;
                                slot += 3;
                                step++;
                            } else {
                                // same direction as the previous segment: overwrite the last waypoint
                                if (step > 0 && signum(prevDx) == signum(dxStep) &&
                                        signum(prevDy) == signum(dyStep)) {
                                    slot -= 3;
                                }
                                angleTable[slot] = (short) value;
                                angleTable[slot + 1] = (short) pointX;
                                angleTable[slot + 2] = (short) pointY;
                                break;
                            }
                        }
                    } while ((cur = itemPrices[cur * 6 + 4]) != -1);
                    int owner = unit;
                    // Slot 15 is reset only when at least one waypoint was stored.
                    if ((angleTable[(owner - 1) * 3 * 20]) >= 0) {
                        setSlot(owner, 15, 0);
                    }
                    return;
                }
            }
        }
    }


    // Node layout in itemPrices (6 shorts): cost, priority, x, y, parent, next.
    private static int addOpenNode(int x, int y, int parent, int cost) {
        // Takes the head of the free list; at least one free node must remain. Setting the
        // iconTintBytes bit here is what keeps the position from being added again.
        int newNode = freeNode;
        freeNode = itemPrices[freeNode * 6 + 5];
        int priority = cost + heuristic(x, y);
        itemPrices[newNode * 6] = (short) cost;
        itemPrices[newNode * 6 + 1] = (short) priority;
        itemPrices[newNode * 6 + 2] = (short) x;
        itemPrices[newNode * 6 + 3] = (short) y;
        itemPrices[newNode * 6 + 4] = (short) parent;
        itemPrices[newNode * 6 + 5] = -1;
        insertOpenNode(newNode);
        int bit = (y + 2) * jumpHeight + x + 2;
        iconTintBytes[bit >> 3] = (byte) (iconTintBytes[bit >> 3] | (1 << (bit & 7)));
        return newNode;
    }


    // Inserts a node into the open list, kept sorted by ascending priority.
    private static void insertOpenNode(int node) {
        if (itemMax == -1) {
            itemMax = node;
            return;
        }
        short priority = (itemPrices[node * 6 + 1]);
        int scan = itemMax;
        if (priority <= itemPrices[scan * 6 + 1]) {
            itemPrices[node * 6 + 5] = (short) itemMax;
            itemMax = node;
            return;
        }
        short nextNode;
        short nextPriority = (nextNode = itemPrices[scan * 6 + 5]) != -1 ?
                itemPrices[nextNode * 6 + 1] : (short) -1;
        scanLoop:
        while (true) {
            short candidatePriority = nextPriority;
            while (nextNode != -1 && candidatePriority <= priority) {
                scan = nextNode;
                if ((nextNode = itemPrices[scan * 6 + 5]) != -1) {
                    nextPriority = itemPrices[nextNode * 6 + 1];
                    continue scanLoop;
                }
            }
            itemPrices[scan * 6 + 5] = (short) node;
            itemPrices[node * 6 + 5] = (short) nextNode;
            return;
        }
    }


    private static void resetCounters() {
        coinCount3 = 0;
        currentPlayer = 0;
        blockedFlag = 0;
        buffB = 0;
        buffC = 0;
        buffD = 0;
        bonusSlot1 = 0;
        bonusSlot2 = 0;
        bonusSlot3 = 0;
        bonusSlot4 = 0;
    }


    private static boolean placeUnit(int unit, int kind) {
        int oldSlot;
        // A unit already holding a record of the same family is refused without any change.
        if ((oldSlot = getSlot(unit, 9)) > 0 && isSameFamily(kind, getRecordField(oldSlot, 0))) {
            return false;
        }
        int newState = 0;
        int placed;
        if (kind == 10) {
            placed = claimRecord(10);
            newState = 4;
        } else {
            int u = unit;
            int k = kind;
            int result;
            lookup:
            {
                if (k == 7) {
                    if (countActiveSlots() != 4) {
                        int w = u;
                        for (int s = 0; s < 4; s++) {
                            // The unit takes the first empty queue entry, so the queue stays
                            // packed from index 0.
                            if (captureQueue[s] == 0) {
                                captureQueue[s] = (byte) w;
                                result = findIdleRecord(7);
                                int idle = result;
                                break lookup;
                            }
                        }
                        result = 0;
                    } else {
                        result = 0;
                    }
                } else {
                    int bonusIndex;
                    if (k == 1) {
                        bonusIndex = findNearestIdle(k, 0, 0);
                    } else {
                        // Positions in slots 2 and 3 carry 14 fraction bits, so >> 14 gives the
                        // cell (81920 >> 14 = 5). Kind 1 searches from the origin instead.
                        bonusIndex = findNearestIdle(k, getSlot(u, 2) >> 14, getSlot(u, 3) >> 14);
                    }
                    if (bonusIndex > 0) {
                        setRecordField(bonusIndex, 1, u);
                    }
                    result = bonusIndex;
                }
            }
            placed = result;
            if (placed > 0) {
                setSlot(unit, 9, placed);
                setSlot(unit, 21, getSlot(unit, 21) & ~16);
                if (isSameFamily(1, kind)) {
                    newState = 1;
                } else {
                    newState = 2;
                }
            }
        }
        if (placed > 0) {
            adjustLevel(unit, 0);
            int u = unit;
            if (isFortified(u)) {
                int uu = u;
                if (isFortified(uu)) {
                    setSlot(uu, 21, getSlot(uu, 21) & ~1);
                    updateSpeed(uu);
                }
                bombCount++;
            }
            // The old record is released only after the new one is claimed, so a failed placement
            // leaves the unit where it was.
            if (oldSlot > 0) {
                int uu = unit;
                int old = oldSlot;
                if (getRecordField(old, 0) == 7) {
                    int target = uu;
                    int idx = 0;
                    while (true) {
                        if (idx >= 4) {
                            break;
                        }
                        if (captureQueue[idx] == target) {
                            // Later entries shift forward so the queue stays packed. The trail
                            // cell of each entry depends on its index.
                            for (; idx + 1 < 4; idx++) {
                                captureQueue[idx] = captureQueue[idx + 1];
                            }
                            captureQueue[idx] = 0;
                            break;
                        }
                        idx++;
                    }
                } else {
                    setRecordField(old, 1, 0);
                }
            }
            if (kind == 7 && unit != currentPlayer && unit != buffD) {
                refreshHeroSlots();
                if ((getSlot(unit, 21) & 64) == 0) {
                    // Flag 32 keeps this unit's trail cell from being highlighted in
                    // markTrailCells, unless flag 64 is already set.
                    setSlot(unit, 21, getSlot(unit, 21) | 32);
                }
            } else {
                int cell = getCellIndex(placed);
                int cellCopy = cell;
                int cellCopy2 = cell;
                // getCellIndex returns x in the high 16 bits and y in the low short.
                scheduleMove(unit, kind, cell >> 16, (short) cell, 0);
            }
            setSlot(unit, 1, newState);
            setSlot(unit, 14, 0);
            return true;
        }
        return false;
    }


    private static void scheduleMove(int unit, int kind, int targetX, int targetY, int pathCost) {
        // The units named here stop two rows further for kinds 7 and 8. Other units stop one row
        // further, except for kinds 7 and 10.
        if (unit == currentPlayer || unit == buffB || unit == buffC || unit == blockedFlag ||
                unit == buffD) {
            if (kind == 7) {
                targetY += 2;
            }
            if (kind == 8) {
                targetY += 2;
            }
        } else if (kind != 7 && kind != 10) {
            targetY++;
        }
        computePath(unit, getSlot(unit, 2) >> 14, getSlot(unit, 3) >> 14, targetX, targetY, pathCost);
    }


}
