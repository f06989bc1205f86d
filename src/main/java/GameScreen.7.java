import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
        private static int[] workValues;
        private static int gameState;
        private static int nextGameState;
        private static int stateTimer;
        private static boolean initialized;
        private static byte[] resourceBytes;
        private static byte[] tileBytes;
        private static byte[] mapBytes;
        private static byte[] spriteBytes;
        private static byte[] textBytes;
        private static int loadProgress;
        private static int loadTotal;
        private static byte[] soundBytes;
        private static int keyState;
        private static int keyPressed;
        private static byte[] levelBytes;
        private static int screenWidth;
        private static int screenHeight;
        private static int frameDelay;
        private static Font font;
        private static int originX;
        private static int originY;
        private static int clipX2;
        private static int clipY2;
        private static int clipWidth;
        private static int clipHeight;
        private static int previousTime;
        private static int currentTime;
        private static int elapsedTime;
        private static byte[] frameBytes;
        private static boolean soundEnabled;
        private static boolean musicEnabled;
        private static boolean vibrationEnabled;
        private static boolean paused;
        private static byte language;
        private static boolean dirty;
        private static String[] texts;
        private static int[] scores;
        private static boolean keyRepeat;
        private static boolean keyLocked;
        private static DataOutputStream saveWriter;
        private static DataInputStream saveReader;
        private static boolean listMode;
        private static boolean listFocused;
        private static boolean redrawPending;
        private static boolean menuOpen;
        private static boolean dialogOpen;
        private static boolean gameOver;
        private static boolean stateActive;
        private static int[] stateStack;
        private static int stateTop;
        private static int coinCount;
        private static int fullRepaint;
        private static int[] bufferIds;
        private static SceneNode[] nodes;
        private static int cellWidth;
        // stack of free node slots
        private static int[] enemyY;
        private static int bonusTimerMax;
        private static int animPhase;
        private static int colCount;
        private static int pendingCount;
        private static int selectedLevel;
        private static int candidateCount;
        private static int focusId;
        private static int boundsMinX;
        private static int boundsMinY;
        private static int boundsMaxX;
        private static int boundsMaxY;
        private static int[] rowOffsets;
        private static String statusText;
        private static byte[] saveBytes;
        private static int[] propertyTable;
        private static short[] shortValues;
        private static int secondaryGroupId;
        private static int primaryGroupId;
        private static int[] sectionTable;
        private static int listNodeId;
        private static int[] listItemIds;
        private static int listFocusIndex;
        private static int listSelection;
        private static int listValue;
        private static int dragNodeId;

        /**
         * Returns the node that takes a directional input. It returns -1 when id is -1, and
         * Integer.MIN_VALUE when no node takes it. delta is read only when axis is 2, so axes 0
         * and 1 accept null.
         */
        private static int findNeighbor(int id, int axis, int[] delta) {
                if(id == -1)
                        return -1;

                int result = Integer.MIN_VALUE;
                switch(nodes[findNodeSlot(id)].type) {
                case 1:
                        {
                                boolean vertical = getNodeAttr(id, 4) != 0;
                                int found;
                                if(axis == 2) {
                                        int dx = delta[0];
                                        int dy = delta[1];
                                        if(vertical) {
                                                // A vertical type-1 node claims the input only when
                                                // the vertical component is larger, and a horizontal
                                                // one only when the horizontal component is larger.
                                                // Equal magnitudes are never claimed.
                                                if((dx < 0 ? -dx : dx) < (dy < 0 ? -dy : dy)) {
                                                        found = id;
                                                } else {
                                                        found = Integer.MIN_VALUE;
                                                }
                                        } else if((dx < 0 ? -dx : dx) > (dy < 0 ? -dy : dy)) {
                                                found = id;
                                        } else {
                                                found = Integer.MIN_VALUE;
                                        }
                                } else {
                                        found = Integer.MIN_VALUE;
                                }
                                result = found;
                                break;
                        }
                case 2:
                        result = Integer.MIN_VALUE;
                        break;
                case 3:
                        result = Integer.MIN_VALUE;
                        break;
                default:
                        break;
                }

                if(result == Integer.MIN_VALUE) {
                        int[] attrs = nodes[findNodeSlot(id)].attrs;
                        int found;
                        search: {
                                if(axis == 2) {
                                        int stepX = 0;
                                        int dy = delta[1];
                                        if(delta[0] > 0) {
                                                stepX = 1;
                                        } else if(delta[0] < 0) {
                                                stepX = -1;
                                        }
                                        if(!listMode) {
                                                // Outside list mode, any horizontal step is consumed
                                                // by this node unless the current state is 16 or 11.
                                                // The repeated ternary reads the top of stateStack,
                                                // or 0 when no state is active.
                                                if(stepX != 0 && (stateActive && stateTop >= 0 ? stateStack[stateTop] : 0) != 16 && (stateActive && stateTop >= 0 ? stateStack[stateTop] : 0) != 11) {
                                                        found = id;
                                                        break search;
                                                }
                                                if(dy != 0) {
                                                        int stepY = 0;
                                                        if(delta[1] > 0) {
                                                                stepY = 1;
                                                        } else if(delta[1] < 0) {
                                                                stepY = -1;
                                                        }
                                                        if(attrs[0] == 5) {
                                                                int count = getItemCount(stateActive && stateTop >= 0 ? stateStack[stateTop] : 0);
                                                                // Wraps the index within the item count. Example:
                                                                // count 5, attrs[4] 0 and stepY -1 give 4. A count
                                                                // of 0 throws ArithmeticException.
                                                                int target = (attrs[4] + stepY + count) % count;
                                                                int match;
                                                                // look for the target index among the primary group, then among the secondary group
                                                                int index = 0;
                                                                // Primary children match on attribute 4 alone, while
                                                                // secondary children must also have attribute 1
                                                                // equal to 16. When neither group holds the target,
                                                                // the step falls through to the checks below.
                                                                int child = nodes[findNodeSlot(primaryGroupId)].childCount > 0 ? nodes[findNodeSlot(primaryGroupId)].childIds[0] : -1;
                                                                while(true) {
                                                                        if(index >= nodes[findNodeSlot(primaryGroupId)].childCount) {
                                                                                int otherIndex = 0;
                                                                                int other = nodes[findNodeSlot(secondaryGroupId)].childCount > 0 ? nodes[findNodeSlot(secondaryGroupId)].childIds[0] : -1;
                                                                                while(true) {
                                                                                        if(otherIndex >= nodes[findNodeSlot(secondaryGroupId)].childCount) {
                                                                                                match = -1;
                                                                                                break;
                                                                                        }
                                                                                        if(getNodeByteAttr(other, 1) == 16 && getNodeByteAttr(other, 4) == target) {
                                                                                                match = other;
                                                                                                break;
                                                                                        }
                                                                                        otherIndex++;
                                                                                        other = nodes[findNodeSlot(secondaryGroupId)].childIds[otherIndex % nodes[findNodeSlot(secondaryGroupId)].childCount];
                                                                                }
                                                                                break;
                                                                        }
                                                                        if(getNodeByteAttr(child, 4) == target) {
                                                                                match = child;
                                                                                break;
                                                                        }
                                                                        index++;
                                                                        // The modulo only keeps this read in range after the
                                                                        // last child. The bound check at the top of the loop
                                                                        // ends it before that value is used.
                                                                        child = nodes[findNodeSlot(primaryGroupId)].childIds[index % nodes[findNodeSlot(primaryGroupId)].childCount];
                                                                }
                                                                if(match != -1) {
                                                                        found = match;
                                                                        break search;
                                                                }
                                                        }
                                                }
                                        }
                                        // Runs only in list mode, with the list focused and
                                        // listAnimationState() at 0.
                                        if(listMode && (listFocused || !listMode) && listAnimationState() == 0) {
                                                // A purely vertical step in the list is consumed
                                                // without moving anything.
                                                if(stepX == 0) {
                                                        found = id;
                                                        break search;
                                                }
                                                // With no valid focused section, the selection moves
                                                // by stepX, clamped between 0 and
                                                // unlockedCount(frameBytes[4]). The list is then
                                                // shifted so the chosen item is centred in its
                                                // parent.
                                                if(listFocusIndex == -1 || !isValidNode(listItemIds[listFocusIndex])) {
                                                        listSelection = clamp(listSelection += stepX, 0, unlockedCount(frameBytes[4]));
                                                        int item = listItemIds[listSelection];
                                                        // Example: parent width 200, item width 40 and item
                                                        // offset 300 give an offset of -80. The list goes to
                                                        // x -220, so the item spans 80 to 120, centred at
                                                        // 100.
                                                        int offset = -(getNodeWidth(getParentNode(item)) / 2) + getNodeWidth(item) / 2;
                                                        moveNode(listNodeId, -getNodeOffsetX(item) - offset, 0);
                                                        found = listNodeId;
                                                        break search;
                                                }
                                                // first and last bound the values of the focused
                                                // section. A step past either edge moves focus to
                                                // the neighbouring section.
                                                int first = getRangeStart(listFocusIndex) + 1;
                                                int last = first + getRangeLength(listFocusIndex) - 1;
                                                if(listValue <= first && stepX < 0 || listValue >= last && stepX > 0) {
                                                        if(stepX < 0 && listValue == 1) {
                                                                found = id;
                                                                break search;
                                                        }
                                                        // Value 75 stops a rightward step, while reaching
                                                        // the unlocked count stops a step in either
                                                        // direction.
                                                        if(stepX > 0 && listValue == 75 || listValue == unlockedCount(frameBytes[4])) {
                                                                found = id;
                                                                break search;
                                                        }
                                                        // Sections run from 0 to 10, so there is no
                                                        // neighbour past either end.
                                                        if(listFocusIndex == 0 && stepX < 0 || listFocusIndex == 10 && stepX > 0) {
                                                                found = id;
                                                                break search;
                                                        }
                                                        int nextIndex = listFocusIndex + stepX;
                                                        int section = getNodeByteAttr(listItemIds[nextIndex], 0);
                                                        // Section codes 100 to 109 map to sections 0 to 9. A
                                                        // section is selected only when it is unlocked and
                                                        // not already focused.
                                                        if(section >= 100 && section < 110 && section - 100 <= unlockedCount(frameBytes[4]) && listFocusIndex != section - 100) {
                                                                selectSection(section);
                                                        }
                                                        found = listItemIds[nextIndex];
                                                        break search;
                                                }
                                                if(stepX != 0) {
                                                        if(stepX < 0 && listValue == 1) {
                                                                found = listItemIds[listFocusIndex];
                                                                break search;
                                                        }
                                                        if(stepX > 0 && (listValue == 75 || listValue == frameBytes[4])) {
                                                                found = listItemIds[listFocusIndex];
                                                                break search;
                                                        }
                                                        if(canScroll(listItemIds[listFocusIndex])) {
                                                                // Inside a section, the focused item scrolls 35
                                                                // units against the step direction.
                                                                moveNode(listItemIds[listFocusIndex], getNodeX2(listItemIds[listFocusIndex]) - stepX * 35, 0);
                                                        }
                                                        found = listItemIds[listFocusIndex];
                                                        break search;
                                                }
                                        }
                                        if(!listMode && (stateActive && stateTop >= 0 ? stateStack[stateTop] : 0) == 16) {
                                                int dragId = dragNodeId;
                                                int dx = delta[0];
                                                int dragDy = delta[1];
                                                // Mode 2 moves only along x and mode 3 only along y,
                                                // each by one step opposite to the input direction.
                                                // Other modes search the drag container for a
                                                // target.
                                                switch(getNodeProp(dragId, 21)) {
                                                case 2:
                                                        if(dx > 0) {
                                                                // 32792 is 0x8018: slot 24 read as a whole number.
                                                                // startTransition below receives the same slot raw
                                                                // through index 24.
                                                                moveNode(dragId, getNodeX2(dragId) - getNodeProp(dragId, 32792), getNodeY2(dragId));
                                                                break;
                                                        }
                                                        if(dx < 0) {
                                                                moveNode(dragId, getNodeX2(dragId) + getNodeProp(dragId, 32792), getNodeY2(dragId));
                                                        }
                                                        break;
                                                case 3:
                                                        if(dragDy > 0) {
                                                                moveNode(dragId, getNodeX2(dragId), getNodeY2(dragId) - getNodeProp(dragId, 32792));
                                                                break;
                                                        }
                                                        if(dragDy < 0) {
                                                                moveNode(dragId, getNodeX2(dragId), getNodeY2(dragId) + getNodeProp(dragId, 32792));
                                                        }
                                                        break;
                                                default:
                                                        {
                                                                int container = getDragContainer(dragId);
                                                                int target;
                                                                // The deltas are passed scaled by 256.
                                                                if((target = findNodeInDirection(container, dx << 8, dragDy << 8, false, 0)) != -1) {
                                                                        // only targets among the dragged node's children start a transition
                                                                        boolean isChild = false;
                                                                        int index = 0;
                                                                        int child = nodes[findNodeSlot(dragId)].childCount > 0 ? nodes[findNodeSlot(dragId)].childIds[0] : -1;
                                                                        while(index < nodes[findNodeSlot(dragId)].childCount) {
                                                                                if(child == target) {
                                                                                        isChild = true;
                                                                                        break;
                                                                                }
                                                                                index++;
                                                                                child = nodes[findNodeSlot(dragId)].childIds[index % nodes[findNodeSlot(dragId)].childCount];
                                                                        }
                                                                        if(isChild) {
                                                                                startTransition(target, getNodeProp(dragId, 25), getNodeProp(dragId, 26), getNodeProp(dragId, 24));
                                                                        }
                                                                }
                                                                break;
                                                        }
                                                }
                                                // In state 16 the input is always consumed, whether
                                                // or not anything moved.
                                                found = id;
                                        } else {
                                                found = Integer.MIN_VALUE;
                                        }
                                } else {
                                        found = Integer.MIN_VALUE;
                                }
                        }
                        result = found;
                }
                return result;
        }
        
        private static int resolveUpNeighbor(int id, int def) {
                int neighbor;
                // For axis 0, findNeighbor gives Integer.MIN_VALUE for any id other than -1. So
                // def comes back unchanged unless id is -1.
                if((neighbor = findNeighbor(id, 0, (int[])null)) != Integer.MIN_VALUE) {
                        def = neighbor;
                }
        
                return def;
        }
        
        private static int resolveDownNeighbor(int id, int def) {
                int neighbor;
                // For axis 1, findNeighbor gives Integer.MIN_VALUE for any id other than -1. So
                // def comes back unchanged unless id is -1.
                if((neighbor = findNeighbor(id, 1, (int[])null)) != Integer.MIN_VALUE) {
                        def = neighbor;
                }
        
                return def;
        }
        
        // blends the two stored positions by the animation phase
        private static int getNodeX2(int id) {
                SceneNode node;
                // A node without geometry sits at offset 0 instead of having geometry created.
                if((node = nodes[findNodeSlot(id)]).geometry == null) {
                        return 0;
                }
                // weight is animPhase * 16, so animPhase 0 uses geometry[2] alone and animPhase 16
                // uses geometry[0] alone. The long keeps the products of large 8.8 positions from
                // overflowing int.
                long weight = ((long)animPhase << 8) / 16L;
                // The >> 16 drops both the 8-bit weight and the 8 fractional bits of the stored
                // position. Example: animPhase 8, geometry[0] 2560 and geometry[2] 5120 give
                // (2560*128 + 5120*128) >> 16 = 15.
                return (int)(node.geometry[0] * weight + node.geometry[2] * (256L - weight) >> 16);
        }
        
        private static int getNodeY2(int id) {
                SceneNode node;
                if((node = nodes[findNodeSlot(id)]).geometry == null) {
                        return 0;
                }
                long weight = ((long)animPhase << 8) / 16L;
                return (int)(node.geometry[1] * weight + node.geometry[3] * (256L - weight) >> 16);
        }
        
        private static int getSubtreeWidth(int nodeId) {
                return sumSubtreeWidth(nodeId, 0);
        }
        
        /**
         * Walks from the node up to the root, summing each posX plus the parent's blended x
         * offset. The result is the absolute x that paintNode draws at. The root adds its posX
         * only, and total is the starting amount.
         */
        private static int sumSubtreeWidth(int id, int total) {
                int parent;
                for(; id != -1; id = parent) {
                        SceneNode node = nodes[findNodeSlot(id)];
                        int offset = 0;
                        if(node.parentId != -1) {
                                offset = resolveUpNeighbor(node.nodeId, getNodeX2(node.parentId));
                        }
                        parent = node.parentId;
                        total = total + node.posX + offset;
                }
        
                return total;
        }
        
        private static int getSubtreeHeight(int id) {
                return sumSubtreeHeight(id, 0);
        }
        
        /**
         * Walks from the node up to the root, summing each posY plus the parent's blended y
         * offset. The result is the absolute y that paintNode draws at. The root adds its posY
         * only.
         */
        private static int sumSubtreeHeight(int id, int total) {
                int parent;
                for(; id != -1; id = parent) {
                        SceneNode node = nodes[findNodeSlot(id)];
                        int offset = 0;
                        if(node.parentId != -1) {
                                offset = resolveDownNeighbor(node.nodeId, getNodeY2(node.parentId));
                        }
                        parent = node.parentId;
                        total = total + node.posY + offset;
                }
        
                return total;
        }
        
        /**
         * Drops the node's arrays and label and marks it removed. childCount, flags and position
         * keep their values.
         */
        private static void releaseNode(SceneNode n) {
                if(n.childIds != null) {
                        n.childIds = null;
                }
        
                if(n.attrs != null) {
                        n.attrs = null;
                        n.attrCount = 0;
                }
        
                if(n.values != null) {
                        n.values = null;
                        n.valueCount = 0;
                }
        
                if(n.extraData != null) {
                        n.extraData = null;
                }
        
                if(n.geometry != null) {
                        n.geometry = null;
                }
        
                if(n.label != null) {
                        n.label = null;
                }
        
                n.removed = true;
        }
        
        private static void setFocus(int id) {
                focusId = id;
                // colCount is used here as a node id, with -1 meaning none. Selection follows
                // focus only while fullRepaint is 1 and that node lacks flag 0x80.
                if(fullRepaint == 1 && focusId != -1 && (colCount == -1 || (nodes[findNodeSlot(colCount)].flags & 0x80) == 0)) {
                        selectNode(focusId);
                }
        }
        
        private static void initNodes() {
                for(int i = 0; i < 50; i++) {
                        releaseNode(nodes[i]);
                }
        
                bonusTimerMax = 0;
                // Slots are pushed from 49 down to 0, leaving slot 0 on top of the free stack.
                // bonusTimerMax is the stack size.
                for(int i = 49; i >= 0; i--) {
                        enemyY[bonusTimerMax] = i;
                        bonusTimerMax++;
                }
        
                coinCount = 0;
                cellWidth = 0;
        
                for(int i = 0; i < 50; i++) {
                        bufferIds[i] = -1;
                }
        
                animPhase = 0;
                SceneNode root;
                (root = createNode(0, -1)).nodeId = 0;
                root.posY = 0;
                root.posX = 0;
                root.width = screenWidth;
                root.height = screenHeight;
                setNodeFlag(0, 1024, true);
                setNodeName(0, "ROOT");
                fullRepaint = 1;
                // With focus -1, setFocus never calls selectNode, whatever fullRepaint holds.
                setFocus(-1);
                fullRepaint = 0;
                colCount = -1;
                selectNode(0);
                setState2(1);
                candidateCount = 0;
                focusId = -1;
                pendingCount = 0;
        }
        
        private static void setNodeName(int id, String name) {
                // StringBuffer.append turns a null name into the text "null".
                nodes[findNodeSlot(id)].label = new StringBuffer().append("").append(name).toString();
        }
        
        private static String getNodeName(int id) {
                return nodes[findNodeSlot(id)].label;
        }
        
        private static void setNodeAttr(int id, int index, int value) {
                // Appends index+1 zero entries whenever index is not yet covered, so afterwards
                // valueCount is above index. This relies on growIntArray returning a larger array.
                if(nodes[findNodeSlot(id)].valueCount <= index) {
                        for(int i = 0; i <= index; ++i) {
                                if(nodes[findNodeSlot(id)].values == null || nodes[findNodeSlot(id)].valueCount >= nodes[findNodeSlot(id)].values.length) {
                                        nodes[findNodeSlot(id)].values = growIntArray(nodes[findNodeSlot(id)].values);
                                }
        
                                nodes[findNodeSlot(id)].values[nodes[findNodeSlot(id)].valueCount] = 0;
                                ++nodes[findNodeSlot(id)].valueCount;
                        }
                }
        
                nodes[findNodeSlot(id)].values[index] = value;
        }
        
        private static int getNodeAttr(int id, int index) {
                // Unlike getNodeByteAttr, there is no default, so index must already have been
                // set.
                return nodes[findNodeSlot(id)].values[index];
        }
        
        private static void setNodeByteAttr(int id, int index, int value) {
                if(nodes[findNodeSlot(id)].attrCount <= index) {
                        for(int i = 0; i <= index; ++i) {
                                if(nodes[findNodeSlot(id)].attrs == null || nodes[findNodeSlot(id)].attrCount >= nodes[findNodeSlot(id)].attrs.length) {
                                        nodes[findNodeSlot(id)].attrs = growIntArray(nodes[findNodeSlot(id)].attrs);
                                }
        
                                nodes[findNodeSlot(id)].attrs[nodes[findNodeSlot(id)].attrCount] = 0;
                                ++nodes[findNodeSlot(id)].attrCount;
                        }
                }
        
                nodes[findNodeSlot(id)].attrs[index] = value;
        }
        
        private static int getNodeByteAttr(int x, int index) {
                // Unset or out-of-range attributes read as 0.
                if(nodes[findNodeSlot(x)].attrs != null && nodes[findNodeSlot(x)].attrCount > index) {
                        return nodes[findNodeSlot(x)].attrs[index];
                } else {
                        return 0;
                }
        }
        
        private static void paintNode(SceneNode node) {
                // Flag 1 gates painting of the node and its whole subtree. Flag 0x40 makes the
                // node draw itself, with pass 0 before its children and pass 1 after them.
                if((node.flags & 1) != 0) {
                        int savedX = clipX2;
                        int savedY = clipY2;
                        int savedWidth = clipWidth;
                        int savedHeight = clipHeight;
                        int x = sumSubtreeWidth(node.nodeId, 0);
                        int y = sumSubtreeHeight(node.nodeId, 0);
                        if((node.flags & 0x40) != 0) {
                                if(node.type != 0) {
                                        drawNode(node.nodeId, 0, x, y, node.width, node.height);
                                } else {
                                        drawNodeWithAttrs(node.nodeId, node.attrs, 0, x, y, node.width, node.height);
                                }
                        }
        
                        // intersect the node's area with the current clip
                        int clipLeft = clipX2;
                        int clipTop = clipY2;
                        int clipRight = clipLeft + clipWidth;
                        int clipBottom = clipTop + clipHeight;
                        int left = x;
                        int top = y;
                        // The +1 lets the clip reach one pixel past width and height.
                        int right = x + node.width + 1;
                        int bottom = y + node.height + 1;
                        if(x < clipLeft) {
                                left = clipLeft;
                        }
        
                        if(right > clipRight) {
                                right = clipRight;
                        }
        
                        if(y < clipTop) {
                                top = clipTop;
                        }
        
                        if(bottom > clipBottom) {
                                bottom = clipBottom;
                        }
        
                        setClip(left, top, right - left, bottom - top);
        
                        // Children are painted last to first, so child 0 ends up on top.
                        // getChildId's result indexes nodes directly.
                        for(int i = node.childCount - 1; i >= 0; --i) {
                                paintNode(nodes[getChildId(node, i)]);
                        }
        
                        // The clip is restored before pass 1, so that pass draws under the
                        // parent's clip rather than the node's.
                        setClip(savedX, savedY, savedWidth, savedHeight);
                        if((node.flags & 0x40) != 0) {
                                if(node.type != 0) {
                                        drawNode(node.nodeId, 1, x, y, node.width, node.height);
                                } else {
                                        drawNodeWithAttrs(node.nodeId, node.attrs, 1, x, y, node.width, node.height);
                                }
                        }
                }
        
        }
        
        // destroys at most one node whose timer has run out
        private static void fireTimers() {
                for(int i = 0; i < 50; i++) {
                        SceneNode node;
                        // lastTime -1 means no timer, and -2 fires on the next call whatever the
                        // interval.
                        if(!(node = nodes[i]).removed && node.lastTime != -1 && (currentTime - node.lastTime >= node.interval || node.lastTime == -2)) {
                                destroyNode(node.nodeId, false);
                                return;
                        }
                }
        
        }
        
        private static void updateLayout(SceneNode node) {
                int index = 0;
                // Children are updated before the node itself. The index % childCount read only
                // keeps the last step in range.
                int child = nodes[findNodeSlot(node.nodeId)].childCount > 0 ? nodes[findNodeSlot(node.nodeId)].childIds[0] : -1;
                while(index < nodes[findNodeSlot(node.nodeId)].childCount) {
                        updateLayout(nodes[findNodeSlot(child)]);
                        index++;
                        child = nodes[findNodeSlot(node.nodeId)].childIds[index % nodes[findNodeSlot(node.nodeId)].childCount];
                }
        
                if(node.geometry != null) {
                        // A node counts as moving when a delta is at least 128 in magnitude or its
                        // status is 3.
                        boolean movingX = (getDeltaX(node.nodeId) < 0 ? -getDeltaX(node.nodeId) : getDeltaX(node.nodeId)) < 128 && getNodeStatus(node.nodeId) != 3 ? false : true;
                        boolean movingY = (getDeltaY(node.nodeId) < 0 ? -getDeltaY(node.nodeId) : getDeltaY(node.nodeId)) < 128 && getNodeStatus(node.nodeId) != 3 ? false : true;
                        boolean moving = movingX || movingY;
                        boolean wasMoving = (node.flags2 & 1) != 0;
                        // Flag 8388608 is cleared once, on the update where the node stops. flags2
                        // bit 0 remembers whether it was moving.
                        if(!moving && wasMoving) {
                                clearNodeFlag(node.nodeId, 8388608);
                        }
        
                        node.flags2 &= ~1;
                        if(moving) {
                                node.flags2 |= 1;
                        }
                }
        
        }
        
        private static void updateNode(SceneNode node) {
                // fireTimers may destroy this node, hence the removed check. It runs again after
                // the children.
                fireTimers();
                if(node.removed) {
                        return;
                }
                int id = node.nodeId;
                switch(nodes[findNodeSlot(id)].type) {
                case 1:
                        refreshCost(id);
                        break;
                case 3:
                        {
                                int flagIndex;
                                // Value 0 holds an index into frameBytes, with -1 meaning unbound.
                                // The node is selected while that byte is nonzero.
                                if((flagIndex = getNodeAttr(id, 0)) != -1) {
                                        setSelected(id, frameBytes[flagIndex] != 0);
                                }
                                break;
                        }
                default:
                        break;
                }
        
                for(int i = 0; i < node.childCount; ++i) {
                        updateNode(nodes[getChildId(node, i)]);
                }
        
                fireTimers();
        }
        
        private static void computeBounds(int id) {
                // Bounds cover direct children only, in the parent's local coordinates. With no
                // children they stay at these extremes.
                boundsMinX = Integer.MAX_VALUE;
                boundsMinY = Integer.MAX_VALUE;
                boundsMaxX = Integer.MIN_VALUE;
                boundsMaxY = Integer.MIN_VALUE;
                SceneNode parent = nodes[findNodeSlot(id)];
        
                for(int i = 0; i < parent.childCount; ++i) {
                        SceneNode child = nodes[findNodeSlot(parent.childIds[i])];
                        if(boundsMinX > child.posX) {
                                boundsMinX = child.posX;
                        }
        
                        if(boundsMinY > child.posY) {
                                boundsMinY = child.posY;
                        }
        
                        if(boundsMaxX < child.posX + child.width) {
                                boundsMaxX = child.posX + child.width;
                        }
        
                        if(boundsMaxY < child.posY + child.height) {
                                boundsMaxY = child.posY + child.height;
                        }
                }
        
        }
        
        private static void paintAll() {
                paintNode(nodes[0]);
        }
        
        private static int addNode(int id, int parentId, int x, int y, int w, int h, boolean visible) {
                SceneNode node;
                (node = createNode(id, parentId)).posX = x;
                node.posY = y;
                node.width = w;
                node.height = h;
                if(visible) {
                        node.flags |= 0x40;
                }
        
                return node.nodeId;
        }
        
        private static int addLabeledNode(int id, int parentId, String title, int x, int y, int w, int h) {
                int nodeId;
                setNodeName(nodeId = addNode(id, parentId, x, y, w, h, true), title);
                addNodeFlags(nodeId, 128);
                addNodeFlags(nodeId, 2048);
                addNodeFlags(nodeId, 4096);
                return nodeId;
        }
        
        private static boolean isInputNode(int nodeId) {
                int status;
                // Only statuses 4 and 5 count as input.
                if((status = getNodeStatus(nodeId)) != 5 && status != 4) {
                        return false;
                }
        
                return true;
        }
        
        private static void setNodeBounds2(int nodeId, int minX, int minY, int maxX, int maxY) {
                SceneNode node;
                initProperties(node = nodes[findNodeSlot(nodeId)]);
                // Slots 8 and 9 hold the x limits, and slots 10 and 11 the y limits. clampScroll
                // reads 10 and 11.
                node.geometry[8] = maxX;
                node.geometry[10] = maxY;
                node.geometry[9] = minX;
                node.geometry[11] = minY;
        }
        
        private static boolean isValidNode(int nodeId) {
                if(findNodeSlot(nodeId) != -1) {
                        return true;
                }
        
                return false;
        }
        
        private static int getMode() {
                return fullRepaint;
        }
        
        // bit 0x8000 in the index marks a value stored in 8.8 fixed point
        private static void setNodeProp(int nodeId, int index, int value) {
                // Example: setNodeProp(n, 0x8018, 3) stores 768 in slot 24. getNodeProp(n, 0x8018)
                // reads 3 back, and getNodeProp(n, 24) reads 768. Values needing more than 23 bits
                // lose their high bits in the shift.
                if((index & 0x8000) != 0) {
                        index &= ~0x8000;
                        value <<= 8;
                }
        
                // initProperties runs before every access so that geometry exists, unlike
                // getNodeX2 and getNodeY2, which return 0 when it is null.
                initProperties(nodes[findNodeSlot(nodeId)]);
                nodes[findNodeSlot(nodeId)].geometry[index] = value;
        }
        
        private static int getNodeProp(int nodeId, int index) {
                initProperties(nodes[findNodeSlot(nodeId)]);
                // The shift floors, so a raw -300 reads back as -2 through a flagged index.
                if((index & 0x8000) != 0) {
                        return nodes[findNodeSlot(nodeId)].geometry[index & ~0x8000] >> 8;
                } else {
                        return nodes[findNodeSlot(nodeId)].geometry[index];
                }
        }
        
        /**
         * Returns the 8.8 amount to add to target to bring it between geometry slot 11 (lower
         * limit) and slot 10 (upper limit). It returns 0 when target is already inside or the node
         * has no geometry. If both limits are crossed, the upper one wins.
         */
        private static int clampScroll(SceneNode node, int target) {
                int correction = 0;
                if(node.geometry != null) {
                        int min = node.geometry[11];
                        int max = node.geometry[10];
                        // The limits are whole units while target is 8.8. The sentinel tests are
                        // needed because shifting Integer.MIN_VALUE left by 8 wraps to 0, and
                        // shifting Integer.MAX_VALUE wraps to -256. Example: with min 0 and max
                        // 100, a target of -512 gives 512, and a target of 26000 gives 25600 -
                        // 26000 = -400.
                        if(target < min << 8 && min != Integer.MIN_VALUE) {
                                correction = (min << 8) - target;
                        }
        
                        if(target > max << 8 && max != Integer.MAX_VALUE) {
                                correction = (max << 8) - target;
                        }
                }
        
                return correction;
        }
        
}
