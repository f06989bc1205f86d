import java.io.DataInputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    // ---------------------------------------------------------------------
    // Fields
    // ---------------------------------------------------------------------

    private static int[] intData;
    private static int dataIndex;
    private static int dataLength;
    private static int dataOffset;
    private static boolean dataLoaded;
    private static byte[] byteData;
    private static byte[] resourceData;
    private static byte[] tileData;
    private static byte[] mapData;
    private static short[][] shortTables;
    private static byte[] spriteData;
    private static byte[] frameData;
    private static int frameIndex;
    private static int frameCount;
    private static int frameDelay;
    private static byte[] textData;
    private static int textLength;
    private static int textOffset;
    private static byte[] stringData;
    private static int viewX;
    private static int viewY;
    private static int viewWidth;
    private static int viewHeight;
    private static Font font;
    private static int fontHeight;
    private static int lineHeight;
    private static int keyState;
    private static int keyPressed;
    private static int keyReleased;
    private static int gameState;

    /** Time stamp stored with each queued candidate */
    private static int currentTime;

    private static boolean running;
    private static boolean paused;
    private static int[] palette;

    /** Per-index selection state, written when a node's selected value changes */
    private static byte[] selectionStates;

    private static byte[] savedStates;
    private static boolean soundEnabled;
    private static boolean vibrationEnabled;
    private static boolean musicEnabled;
    private static boolean repaintNeeded;
    private static byte language;
    private static boolean initialized;
    private static DataInputStream dataStream;
    private static int[] eventQueue;
    private static boolean eventPending;
    private static Graphics graphics;
    private static boolean layoutChanged;
    private static boolean redrawNeeded;
    private static DataInputStream resourceStream;
    private static boolean loading;
    private static boolean loaded;
    private static boolean exitRequested;
    private static boolean suspended;

    /** Pool of 50 scene nodes */
    private static SceneNode[] nodes;

    /** Number of nodes in use */
    private static int nodeCount;

    /** Arguments passed along with a change notification */
    private static int[] eventArgs;

    /** Next id handed out to a non-root node */
    private static int nextNodeId;

    /** Free-list of reusable node slots */
    private static int[] freeSlots;

    /** Current number of free slots */
    private static int freeSlotCount;

    private static int animPhase;

    /** Id of the node that currently has the focus */
    private static int focusedNode;

    /** Result of the last navigation search, -1 if none */
    private static int bestTarget;

    private static Candidate[] candidates;
    private static int candidateCount;

    /** Offsets added to the reference point when descending into a container */
    private static int navOffsetRight;
    private static int navOffsetDown;
    private static int navOffsetLeft;
    private static int navOffsetUp;

    private static int[] attributeTable;
    private static int[] propertyTable;
    private static int[] stateTable;

    // =====================================================================
    // Navigation
    // =====================================================================

    /** Picks the node to move to from {@code fromId} in direction (mdx, mdy); -1 if none. */
    private static int pickBestTarget(final int fromId, final int cx, final int cy,
            final int mdx, final int mdy, final int nodeAttrs, final int mode) {
        bestTarget = -1;

        // Any mode other than 0 or 1 returns -1.
        switch (mode) {
            case 0: {
                // Score the children of the node by direction
                chooseTarget(fromId, cx, cy, mdx, mdy, nodeAttrs, Integer.MIN_VALUE);
                break;
            }
            case 1: {
                // Nearest live node along the dominant axis
                int bestDist = Integer.MAX_VALUE;
                int bestId = -1;
                final int refX = getScreenX(fromId, 0) + cx;
                final int refY = getScreenY(fromId, 0) + cy;
                // Equal magnitudes count as vertical here.
                final boolean leftRight = (mdx < 0 ? -mdx : mdx) > (mdy < 0 ? -mdy : mdy);

                int c = 0;
                int child = nodes[0].id;
                // Visits all 50 slots in slot order. Free slots, the start node and nodes lacking
                // any bit of nodeAttrs are skipped.
                while (c < 50) {
                    if (!nodes[c].free && child != fromId
                            && (nodes[findNodeSlot(child)].flags & nodeAttrs) == nodeAttrs) {
                        if (leftRight) {
                            final int nCX = getScreenX(child, 0) + (getNodeWidth(child) >> 1);
                            // Only nodes whose center lies strictly past the reference point in
                            // the direction of travel count. Distance is measured along that axis
                            // alone, and the first node found at a given distance wins.
                            if ((mdx <= 0 || nCX > refX) && (mdx >= 0 || nCX < refX)
                                    && (refX - nCX < 0 ? -(refX - nCX) : refX - nCX) < bestDist) {
                                bestDist = refX - nCX < 0 ? -(refX - nCX) : refX - nCX;
                                bestId = child;
                            }
                        } else {
                            final int nCY = getScreenY(child, 0) + (getNodeHeight(child) >> 1);
                            if ((mdy <= 0 || nCY > refY) && (mdy >= 0 || nCY < refY)
                                    && (refY - nCY < 0 ? -(refY - nCY) : refY - nCY) < bestDist) {
                                bestDist = refY - nCY < 0 ? -(refY - nCY) : refY - nCY;
                                bestId = child;
                            }
                        }
                    }
                    c++;
                    // The modulo keeps the read in range on the last pass, when c reaches 50 and
                    // the loop ends.
                    child = nodes[c % 50].id;
                }
                bestTarget = bestId;
                break;
            }
            default:
                break;
        }

        return bestTarget;
    }

    /**
     * Scores the children of {@code parentId} against the direction (mdx, mdy) from the
     * reference point, descending into children that lack the wanted attributes.
     * Returns the best score; the winner is stored in bestTarget.
     */
    private static int chooseTarget(final int parentId, final int rptX, final int rptY,
            final int mdx, final int mdy, final int nodeAttrs, final int bestScore) {
        int bestScore2 = bestScore;
        final SceneNode parent = nodes[findNodeSlot(parentId)];

        if (parent.values != null) {
            // values[0] and [1] are shifted down 8 bits before use as scroll.
            applyScrollX(parentId, parent.values[0] >> 8);
            applyScrollY(parentId, parent.values[1] >> 8);
        }

        for (int ci = 0; ci < parent.childCount; ci++) {
            final SceneNode child = nodes[findNodeSlot(parent.childIds[ci])];
            // The focused node and input nodes are never targets, not even inside containers.
            if (child.id == focusedNode || isInputNode(child.id)) {
                continue;
            }

            final int cL = child.x;
            final int cT = child.y;
            final int cW = child.width;
            final int cH = child.height;
            final int cR = cL + cW;
            final int cCx = cL + (cW >> 1);
            final int cCy = cT + (cH >> 1);

            if ((child.flags & nodeAttrs) != nodeAttrs) {
                // Container: search inside it, shifted by the navigation offset
                fullRepaint(child.id);
                int nOffX = 0;
                int nOffY = 0;
                if ((mdy < 0 ? -mdy : mdy) > (mdx < 0 ? -mdx : mdx)) {
                    if (mdy > 0) {
                        nOffY += navOffsetDown;
                    } else {
                        nOffY += navOffsetUp;
                    }
                } else if (mdx > 0) {
                    nOffX += navOffsetRight;
                } else {
                    nOffX += navOffsetLeft;
                }
                // The reference point is moved into the container's coordinates by subtracting its
                // position, then shifted by the offset for the dominant axis. Equal horizontal and
                // vertical magnitudes count as horizontal here.
                bestScore2 = chooseTarget(child.id,
                        rptX - cL + nOffX, rptY - cT + nOffY,
                        mdx, mdy, nodeAttrs, bestScore2);
                continue;
            }

            final int ccx = rptX - cCx;
            final int ccy = rptY - cCy;
            // A reference point on the child's center gives no direction, so the child is skipped.
            if (ccx == 0 && ccy == 0) {
                continue;
            }

            // Which of the four diagonal sectors around the child's center holds the point
            final int cornerX = cR - cCx;
            final int cornerY = cT - cCy;
            final boolean side1 = cornerX * ccy < cornerY * ccx;
            final boolean side2 = cornerX * ccy < -cornerY * ccx;
            boolean want;
            if (side1 && side2) {
                want = mdy > 0;
            } else if (!side1 && !side2) {
                want = mdy < 0;
            } else if (side1 && !side2) {
                want = mdx > 0;
            } else {
                want = mdx < 0;
            }
            if (!want) {
                continue;
            }

            // (px, py) runs from the reference point to the child's center.
            final int px = -ccx;
            final int py = -ccy;
            final int plen2 = px * px + py * py;
            if (plen2 == 0) {
                continue;
            }
            final int projX = px * mdx + py * mdy;
            // Dividing the projection by the squared distance favors targets that are both close
            // and in line with the direction. With direction (1,0), a child 10 to the right scores
            // (10<<8)/100 = 25 and one 20 to the right scores (20<<8)/400 = 12.
            final int score = (projX << 8) / plen2;
            // On equal scores the earlier child is kept. bestScore2 is threaded through the
            // recursion, so one winner is kept for the whole subtree.
            if (score < 0 || score <= bestScore2) {
                continue;
            }
            bestScore2 = score;
            bestTarget = child.id;
        }
        return bestScore2;
    }

    private static void addCandidate(final int id, final int kind, final int speed) {
        candidates[candidateCount].kind = kind;
        candidates[candidateCount].nodeId = id;
        candidates[candidateCount].state = 1;
        candidates[candidateCount].time = currentTime;
        candidateCount++;
    }

    // =====================================================================
    // Drawing
    // =====================================================================

    /** Draws a node with its sprite, or with a fallback shape for its type. */
    private static void drawNode(final int nodeId, final int frame, final int vx, final int vy, final int vw,
            final int vh) {
        if (!drawSprite(nodeId, nodes[findNodeSlot(nodeId)].dataBuffer, frame, vx, vy, vw, vh)) {
            final SceneNode node = nodes[findNodeSlot(nodeId)];
            switch (node.type) {
                case 1:
                    graphics.setColor(0xAAAAAA);
                    graphics.fillRect(vx, vy, vw, vh);
                    graphics.setColor(0xFFFFFF);
                    // The white part is the clamped scroll position, so it never exceeds the bar
                    // or goes below zero.
                    graphics.fillRect(vx, vy, getPrimaryValue(nodeId, 0), vh);
                    return;

                case 2:
                    // Only frame 0 draws the image. 20 is Graphics.TOP | Graphics.LEFT.
                    if (frame == 0) {
                        drawImageFrame(getNodeAttr(nodeId, 0), getImageFrame(nodeId), vx, vy, 20);
                    }
                    break;

                case 3:
                    graphics.setColor(0xFF0000);
                    graphics.fillRect(vx, vy, vw, vh);
                    graphics.setColor(0xFFFFFF);
                    // MIDP drawRect covers vw + 1 by vh + 1 pixels, one more in each direction
                    // than the fill.
                    graphics.drawRect(vx, vy, vw, vh);
                    if (isSelected(nodeId)) {
                        graphics.drawLine(vx, vy, vx + vw, vy + vh);
                        graphics.drawLine(vx + vw, vy, vx, vy + vh);
                    }
                    return;

                default:
                    break;
            }
        }
    }

    /** For type 1 the scroll position clamped to the node's size, else 0. */
    private static int getPrimaryValue(final int nodeId, final int i2) {
        final SceneNode node = nodes[findNodeSlot(nodeId)];
        switch (node.type) {
            case 1:
                // Attribute 4 picks the axis. With a width of 80, an X position of 100 becomes 80
                // and -5 becomes 0.
                return getNodeAttr(nodeId, 4) == 0
                        ? (getNodeX2(nodeId) < 0 ? 0
                                : (getNodeX2(nodeId) > nodes[findNodeSlot(nodeId)].width ? nodes[findNodeSlot(nodeId)].width
                                        : getNodeX2(nodeId)))
                        : (getNodeY2(nodeId) < 0 ? 0
                                : (getNodeY2(nodeId) > nodes[findNodeSlot(nodeId)].height ? nodes[findNodeSlot(nodeId)].height
                                        : getNodeY2(nodeId)));

            case 2:
                return 0;

            case 3:
                return 0;

            default:
                return 0;
        }
    }

    private static int getCost(final int id) {
        return getNodeAttr(id, 3);
    }

    /** Value derived from the blended scroll position, clamped to the attribute range [1, 2]. */
    private static int computeAnimatedValue(final int nodeId) {
        final SceneNode node = nodes[findNodeSlot(nodeId)];
        final int logLo = getNodeAttr(nodeId, 1);
        final int logHi = getNodeAttr(nodeId, 2);
        // node.values must be non-null and values[24] non-zero, since it is the divisor below.
        // initProperties leaves it at 0.
        final int fixedScale = node.values[24];
        final int delta;

        // Attribute 4 selects the vertical axis
        if (getNodeAttr(nodeId, 4) != 0) {
            final SceneNode blendNode = nodes[findNodeSlot(nodeId)];
            int combined;
            if (blendNode.values == null) {
                combined = 0;
            } else {
                // The weight runs from 0 at animPhase 0 to 256 at 16, blending from values[3] (or
                // [2]) toward values[1] (or [0]). With animPhase 8, values[1] at 1000 and
                // values[3] at 2000, the weight is 128 and combined is (128000 + 256000) >> 8 =
                // 1500.
                final long sA3 = ((long) animPhase << 8) / 16L;
                combined = (int) (blendNode.values[1] * sA3 + blendNode.values[3] * (256L - sA3) >> 8);
            }
            // The division rounds to nearest. 1500 with values[24] at 256 gives (1500 + 128) / 256
            // = 6, so the result is attribute 1 plus 6, capped at attribute 2.
            delta = (combined + (fixedScale >> 1)) / fixedScale;
        } else {
            final SceneNode blendNode = nodes[findNodeSlot(nodeId)];
            int combined;
            if (blendNode.values == null) {
                combined = 0;
            } else {
                final long sA3 = ((long) animPhase << 8) / 16L;
                combined = (int) (blendNode.values[0] * sA3 + blendNode.values[2] * (256L - sA3) >> 8);
            }
            delta = (combined + (fixedScale >> 1)) / fixedScale;
        }
        // delta + logLo < logLo holds exactly when delta is negative.
        return (delta + logLo < logLo) ? logLo : (delta + logLo > logHi ? logHi : delta + logLo);
    }

    /** Recompute attribute 3 from the blend state and notify when it changed. */
    private static void refreshCost(final int nodeId) {
        final int oldVal = getNodeAttr(nodeId, 3);
        final int newVal = computeAnimatedValue(nodeId);
        if (oldVal != newVal) {
            setNodeAttr(nodeId, 3, newVal);
            // The old value is stored before notifying so listeners can read it.
            eventArgs[0] = oldVal;
            markChanged(nodeId, 0x400000);
        }
    }

    // =====================================================================
    // Value and flags
    // =====================================================================

    /** Moves the node's scroll position so that it shows {@code newValue}. */
    private static void scrollNode(final int id, final int newValue) {
        final int deltaValue = newValue - getNodeAttr(id, 1);
        final boolean vertical = getNodeAttr(id, 4) != 0;
        final SceneNode node = nodes[findNodeSlot(id)];
        final int total = node.values[24];

        if (vertical) {
            // The other axis keeps its current position. With newValue 7, attribute 1 at 2 and
            // values[24] at 512, the position becomes (5 * 512) >> 8 = 10.
            setPosition(id, getNodeX2(id), (deltaValue * total) >> 8);
            return;
        }
        setPosition(id, (deltaValue * total) >> 8, getNodeY2(id));
    }

    private static boolean isSelected(final int nodeId) {
        return getNodeAttr(nodeId, 1) != 0;
    }

    /** Sets attribute 1; does nothing if the value has not changed. */
    private static void setSelected(final int nodeId, final boolean val) {
        final int next = val ? 1 : 0;
        if (next != getNodeAttr(nodeId, 1)) {
            setNodeAttr(nodeId, 1, next);
            markChanged(nodeId, 0x400000);

            final int c = getNodeAttr(nodeId, 0);
            if (c >= 0) {
                // Attribute 0 indexes selectionStates. A negative index skips the state write, the
                // sound and the follow-up handling.
                selectionStates[c] = (byte) next;
                if (c == 1 && next > 0) {
                    playSound(100);
                }
                handleKeyAction(c);
                syncState();
            }
        }
    }

    private static void setNodeFlag(final int nodeId, final int flag,
            final boolean val) {
        if (val) {
            addNodeFlags(nodeId, flag);
            return;
        }
        clearNodeFlags(nodeId, flag);
    }

    private static void addNodeFlags(final int nodeId, final int flag) {
        final SceneNode node = nodes[findNodeSlot(nodeId)];
        node.flags |= flag;
    }

    private static void clearNodeFlags(final int nodeId, final int flag) {
        final SceneNode node = nodes[findNodeSlot(nodeId)];
        node.flags &= ~flag;
    }

    /** Sets the mask bits; {@code val} is ignored. */
    private static void applyNodeMask(final int nodeId, final int mask,
            final boolean val) {
        setNodeMask(nodeId, mask);
    }

    private static void clearNodeMask(final int nodeId, final int mask) {
        final SceneNode node = nodes[findNodeSlot(nodeId)];
        node.mask &= ~mask;
    }

    private static void setNodeMask(final int nodeId, final int mask) {
        final SceneNode node = nodes[findNodeSlot(nodeId)];
        // These bits need the property slots
        if ((mask & 0x7380) != 0) {
            initProperties(node);
        }
        node.mask |= mask;
    }

    // =====================================================================
    // Tree
    // =====================================================================

    /** Remove node and all its descendants. */
    private static void removeNode(final int nodeId, final boolean batch) {
        // The notification is sent first, while the node and its subtree are still linked and
        // mapped.
        markChanged(nodeId, 131072);

        final SceneNode node = nodes[findNodeSlot(nodeId)];
        for (int ci = 0; ci < node.childCount; ci++) {
            // Descendants are removed with batch set, so they do not unlink from a parent that is
            // itself being removed. Only the top call edits its parent's list.
            removeNode(node.childIds[ci], true);
        }

        // Move the focus up to the nearest ancestor having flag 0x80
        if (focusedNode == nodeId) {
            int parentId = focusedNode;
            if (parentId != 0) {
                // Stops at the root (id 0) or at the first ancestor with flag 0x80. If the root
                // itself is focused, 0 is selected.
                while ((parentId = nodes[findNodeSlot(parentId)].parentId) != 0
                        && (nodes[findNodeSlot(parentId)].flags & 0x80) == 0) {
                }
            }
            selectNode(parentId);
        }

        final SceneNode parent = nodes[findNodeSlot(node.parentId)];
        // Remove from parent's childIds
        if (node.parentId != -1 && !batch) {
            for (int ci = 0; ci < parent.childCount; ci++) {
                if (parent.childIds[ci] == nodeId) {
                    for (int j = ci; j < parent.childCount - 1; j++) {
                        parent.childIds[j] = parent.childIds[j + 1];
                    }
                    parent.childCount--;
                    break;
                }
            }
        }

        // Return slot to free list
        freeSlots[freeSlotCount] = findNodeSlot(nodeId);
        freeSlotCount++;

        setBufferEntry(nodeId, -1);

        releaseNode(node);
        nodeCount--;
    }

    /** Returns the slot of the child at the given index. */
    private static int getChildSlot(final SceneNode node, final int index) {
        return findNodeSlot(node.childIds[index]);
    }

    /** Sets the priority of a node; a raised priority re-sorts it among its siblings. */
    private static void setNodePriority(final int nodeId, final int priority) {
        final SceneNode node = nodes[findNodeSlot(nodeId)];
        // Lowering the priority leaves the node where it is.
        final boolean isNew = priority > node.priority;
        node.priority = priority;
        if (isNew) {
            reorderChildren(nodeId);
        }
    }

    /**
     * Moves a node in its parent's child list in front of siblings whose priority is not
     * higher, then does the same for each ancestor.
     */
    private static void reorderChildren(final int nodeId) {
        int cur = nodeId;
        while (true) {
            final SceneNode node = nodes[findNodeSlot(cur)];
            if (node.parentId == -1) {
                return;
            }

            final SceneNode parent = nodes[findNodeSlot(node.parentId)];
            // The node must appear in its parent's childIds for the position search to succeed.
            int myPos = -1;
            for (int i = 0; i < parent.childCount; i++) {
                if (parent.childIds[i] == node.id) {
                    myPos = i;
                    break;
                }
            }

            // Walks left to the first position whose previous sibling has a strictly higher
            // priority, so the node lands ahead of siblings with equal priority. Priorities
            // [5,3,3,4] with the node last become [5,4,3,3].
            int insertAt = -1;
            for (int i = myPos; i >= 0; i--) {
                if (i == 0 || nodes[findNodeSlot(parent.childIds[i - 1])].priority > node.priority) {
                    insertAt = i;
                    break;
                }
            }
            // Shift nodes back to make room
            for (int i = myPos; i > insertAt; i--) {
                parent.childIds[i] = parent.childIds[i - 1];
            }
            parent.childIds[insertAt] = node.id;
            if (node.parentId == -1) {
                break;
            }
            // Each ancestor is then re-sorted among its own siblings by its own priority, up to
            // the root, whose parentId is -1.
            cur = node.parentId;
        }
    }

    /** Creates the property slots of a node if it has none yet. */
    private static void initProperties(final SceneNode node) {
        // Java zero-fills the new array, so slots not listed, including 24, start at 0.
        if (node.values == null) {
            node.values = new int[37];
            node.values[0] = (node.values[1] = 0);
            node.values[2] = (node.values[3] = 0);
            node.values[4] = (node.values[5] = 0);
            node.values[6] = (node.values[7] = 0);
            node.values[11] = (node.values[9] = Integer.MIN_VALUE);
            node.values[10] = (node.values[8] = Integer.MAX_VALUE);
            node.values[28] = (node.values[29] = Integer.MIN_VALUE);
            node.values[12] = 1024;
            node.values[13] = 1024;
            node.values[32] = 0;
            node.values[33] = 0;
            node.values[14] = 256;
            node.values[15] = 256;
            node.values[16] = 256;
            node.values[17] = 256;
            node.values[18] = 256;
            node.values[19] = 1024;
            node.values[20] = 1024;
            node.values[21] = 0;
            node.values[22] = 256;
            node.values[23] = 256;
        }
    }

    // =====================================================================
    // State
    // =====================================================================

    /** Recursively set state for node and all descendants. */
    private static void setNodeState(final int nodeId, final int s) {
        final SceneNode node = nodes[findNodeSlot(nodeId)];
        setNodeStatus(nodeId, s);
        for (int ci = 0; ci < node.childCount; ci++) {
            setNodeState(node.childIds[ci], s);
        }
    }

    private static void resetNode(final int nodeId) {
        final SceneNode node = nodes[findNodeSlot(nodeId)];
        // Mode 4 pins the node and its whole subtree, since setNodeStatus ignores later changes
        // once a node is in mode 4.
        node.state = -2;
        node.prevState = -2;
        setNodeState(nodeId, 4);
    }

    private static void updateNodeState(final int nodeId, final boolean active) {
        if (!active) {
            setNodeState(nodeId, 5);
            return;
        }
        // Only a node that is itself in mode 5 is revived, and then its whole subtree goes to 0.
        if (getNodeStatus(nodeId) == 5) {
            setNodeState(nodeId, 0);
        }
    }

    /**
     * Takes a node from the free list and initializes it; parentId -1 creates the root
     * (id 0), otherwise the node is appended to the parent's children.
     */
    private static SceneNode createNode(final int kind, final int parentId) {
        final boolean isRoot = parentId == -1;
        // freeSlotCount must be positive here.
        final int slot = freeSlots[freeSlotCount - 1];
        freeSlotCount--;
        final SceneNode node = nodes[slot];

        node.free = false;
        if (isRoot) {
            // The root always gets id 0 and does not advance nextNodeId.
            node.id = 0;
        } else {
            node.id = nextNodeId++;
        }
        // The id is mapped to its slot before any findNodeSlot call below.
        setBufferEntry(node.id, slot);
        node.parentId = parentId;

        node.dataBuffer = null;
        node.dataCount = 0;
        node.labels = null;
        node.extraCount = 0;

        // The buffer was just cleared, so this always allocates, and its first entry is the kind.
        if (node.dataBuffer == null || node.dataCount >= node.dataBuffer.length) {
            node.dataBuffer = growIntArray(node.dataBuffer);
        }
        node.dataBuffer[node.dataCount] = kind;
        node.dataCount++;

        node.type = 0;
        node.attrTable = null;
        node.priority = 0;
        node.height = 0;
        node.width = 0;
        node.y = 0;
        node.x = 0;
        node.state = 0;
        node.extra = null;
        node.flags = 0x33f;
        node.mask = 12520575;
        node.prevState = -1;
        node.values = null;
        node.extraValue = 0;
        node.childIds = null;
        node.childCount = 0;
        node.slotValues = new int[24];
        nodeCount++;
        // mode is set to -1 so that setNodeStatus sees a change to 0 and fires its notifications.
        // It also stops a reused slot from keeping mode 4.
        node.mode = -1;
        setNodeStatus(node.id, 0);

        if (parentId != -1) {
            final SceneNode p = nodes[findNodeSlot(parentId)];
            final SceneNode c = nodes[findNodeSlot(node.id)];
            c.parentId = p.id;

            // Append to parent's children
            if (p.childIds == null || p.childCount >= p.childIds.length) {
                p.childIds = growIntArray(p.childIds);
            }
            p.childIds[p.childCount] = c.id;
            p.childCount++;
        }

        // Fired after the node is linked into its parent.
        markChanged(node.id, 1024);
        return node;
    }

    /**
     * Finds the child of the given node closest to (targetX, targetY). Flags choose the
     * child's anchor point: 1 / 8 add half / full width, 2 / 0x20 half / full height.
     */
    private static int findClosestChild(final int parentId, final int targetX, final int targetY, final int flags) {
        final SceneNode parent = nodes[findNodeSlot(parentId)];
        // parent.values must be non-null here.
        final int scrollX = parent.values[0] >> 8;
        final int scrollY = parent.values[1] >> 8;

        // Squared distances are kept in long so that large offsets do not overflow. A child is
        // only picked when its squared distance is below 2147483647, and the first of equally
        // close children wins. With no children the result is -1.
        long closestDistSq = 2147483647L;
        int closestId = -1;

        for (int ci = 0; ci < parent.childCount; ci++) {
            final SceneNode child = nodes[findNodeSlot(parent.childIds[ci])];

            int cx = child.x + applyScrollX(child.id, scrollX);
            int cy = child.y + applyScrollY(child.id, scrollY);
            if ((flags & 1) != 0) {
                cx += child.width >> 1;
            }
            if ((flags & 8) != 0) {
                cx += child.width;
            }
            if ((flags & 2) != 0) {
                cy += child.height >> 1;
            }
            if ((flags & 0x20) != 0) {
                cy += child.height;
            }

            final long dx = cx - targetX;
            final long dy = cy - targetY;
            final long distSq = dx * dx + dy * dy;

            if (distSq < closestDistSq) {
                closestDistSq = distSq;
                closestId = child.id;
            }
        }
        return closestId;
    }

    /**
     * Applies a new state to a node and fires the change notifications for the
     * transition. A node in state 4 keeps it.
     */
    private static void setNodeStatus(final int nodeId, final int newState) {
        if (nodeId == -1) {
            return;
        }
        final SceneNode node = nodes[findNodeSlot(nodeId)];
        // Once in mode 4 a node never changes through this method. Only createNode, which writes
        // mode directly, clears it.
        if (node.mode == 4) {
            return;
        }

        if (node.mode != newState) {
            final int oldState = node.mode;

            // These notifications fire before mode is updated, so listeners still see the old
            // mode.
            if (newState == 4) {
                markChanged(nodeId, 0x800);
            }
            if (newState == 5) {
                markChanged(nodeId, 0x80000);
            } else if (node.mode == 5) {
                markChanged(nodeId, 0x40000);
            }

            // Entering or leaving mode 3 fires none of the transition notifications below.
            // Entering it with property 21 set stores the current frame in values[36].
            if (newState == 3) {
                if (getNodeProp(node.id, 21) != 0) {
                    node.values[36] = getFrame(node.id);
                }
            } else if (node.mode != 3) {
                // 0 to 1 fires 4, 1 to 0 fires 8, 0 or 1 to 2 fires 16, and 2 to 0 fires 32.
                if (node.mode == 2) {
                    if (newState != 1 && newState == 0) {
                        markChanged(nodeId, 32);
                    }
                } else if (node.mode == 0) {
                    if (newState == 1) {
                        markChanged(nodeId, 4);
                    } else if (newState == 2) {
                        markChanged(nodeId, 16);
                    }
                } else if (node.mode == 1) {
                    if (newState == 0) {
                        markChanged(nodeId, 8);
                    } else if (newState == 2) {
                        markChanged(nodeId, 16);
                    }
                }
            }

            if (newState == 2) {
                reorderChildren(node.id);
            }

            node.mode = newState;

            // eventArgs is filled right before markChanged because the same array serves every
            // notification.
            if (isValidNode(nodeId)) {
                eventArgs[0] = oldState;
                eventArgs[1] = newState;
                markChanged(nodeId, 0x100000);
            }
        }
    }

    // =====================================================================
    // Accessors
    // =====================================================================

    private static int getNodeStatus(final int nodeId) {
        if (nodeId == -1) {
            return -1;
        }
        return nodes[findNodeSlot(nodeId)].mode;
    }

    private static int getParentId(final int nodeId) {
        if (nodeId == -1) {
            // -1 maps to 0, the root's id.
            return 0;
        }
        final SceneNode node = nodes[findNodeSlot(nodeId)];
        return node.parentId;
    }

    private static int getNodeX(final int nodeId) {
        if (nodeId == -1) {
            return 0;
        }
        final SceneNode node = nodes[findNodeSlot(nodeId)];
        return node.x;
    }

    private static int getNodeY(final int nodeId) {
        if (nodeId == -1) {
            return 0;
        }
        final SceneNode node = nodes[findNodeSlot(nodeId)];
        return node.y;
    }

    /** Returns node width. */
    private static int getNodeWidth(final int nodeId) {
        if (nodeId == -1) {
            return 0;
        }
        final SceneNode node = nodes[findNodeSlot(nodeId)];
        return node.width;
    }

    /** Returns node height. */
    private static int getNodeHeight(final int nodeId) {
        if (nodeId == -1) {
            return 0;
        }
        final SceneNode node = nodes[findNodeSlot(nodeId)];
        return node.height;
    }

    /** Set node bounds directly. */
    private static void setNodeBounds(final int nodeId, final int x, final int y, final int w, final int h) {
        final SceneNode node = nodes[findNodeSlot(nodeId)];
        node.x = x;
        node.y = y;
        node.width = w;
        node.height = h;
    }

}
