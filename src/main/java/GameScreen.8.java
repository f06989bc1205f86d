import java.io.DataInputStream;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    private static int[] cellData;

    private static int frameCounter;

    private static byte[] tileData;

    private static int frameCounter2;

    private static byte[] bufferE;

    private static byte[] flagBytes;

    private static int score;

    private static byte[] spriteBytes;
    private static int count;

    private static int ammo;

    private static int cursorX5;

    private static int currentTime;

    private static int bonus;
    private static int combo;
    private static int tickCount;

    private static DataInputStream dataStream;
    private static boolean inHelp;
    private static int[] highScores;

    private static int attackValue;
    private static SceneNode[] nodes;
    private static int[] cursorVector;
    private static int dialogX;

    // Distance (8.8 fixed point) that brings x back inside the node's horizontal bounds, or 0.
    private static int clampOffset(SceneNode sprite, int x) {
        int res = 0;

        if (sprite.state != null) {
            int pos = sprite.state[9];
            int neg = sprite.state[8];

            // Integer.MIN_VALUE in state[9] and Integer.MAX_VALUE in state[8] mean no bound.
            // Example: a left bound of 10 px with x 0x800 gives +0x200, two pixels right. When x
            // is past both bounds, the right bound wins.
            if (x < (pos << 8) && (pos != Integer.MIN_VALUE)) {
                res = (pos << 8) - x;
            }

            if (x > (neg << 8) && (neg != Integer.MAX_VALUE)) {
                res = (neg << 8) - x;
            }
        }

        return res;
    }

    /**
     * Moves the node at once, in whole pixels clamped to its bounds; Integer.MIN_VALUE leaves that
     * axis alone. Setting the previous position equal to the current one zeroes its velocity, and
     * any pending target on that axis is dropped.
     */
    private static void setPosition(int spriteId, int x, int y) {
        SceneNode snapToBeat = nodes[findNodeSlot(spriteId)];

        if (x != Integer.MIN_VALUE) {
            if (x < snapToBeat.state[9]) {
                x = snapToBeat.state[9];
            }
            if (x > snapToBeat.state[8]) {
                x = snapToBeat.state[8];
            }

            snapToBeat.state[2] = snapToBeat.state[0] = (x << 8);
            snapToBeat.state[28] = Integer.MIN_VALUE;
        }

        if (y != Integer.MIN_VALUE) {
            if (y < snapToBeat.state[11]) {
                y = snapToBeat.state[11];
            }
            if (y > snapToBeat.state[10]) {
                y = snapToBeat.state[10];
            }

            snapToBeat.state[3] = snapToBeat.state[1] = (y << 8);
            snapToBeat.state[29] = Integer.MIN_VALUE;
        }
    }

    /**
     * Sets a pixel target, clamped to bounds, that updateSprite springs towards with the snap
     * stiffness; Integer.MIN_VALUE leaves that axis unchanged.
     */
    private static void setTarget(int spriteId, int x, int y) {
        SceneNode snapToBeat = nodes[findNodeSlot(spriteId)];

        if (x != Integer.MIN_VALUE) {
            if (x < snapToBeat.state[9]) {
                x = snapToBeat.state[9];
            }
            if (x > snapToBeat.state[8]) {
                x = snapToBeat.state[8];
            }

            snapToBeat.state[28] = (x << 8);
        }

        if (y != Integer.MIN_VALUE) {
            if (y < snapToBeat.state[11]) {
                y = snapToBeat.state[11];
            }
            if (y > snapToBeat.state[10]) {
                y = snapToBeat.state[10];
            }

            snapToBeat.state[29] = (y << 8);
        }
    }

    /**
     * Mode 1 gives the snapped child's id, modes 2 and 3 the cell index (frame 64 with unit 0x2000
     * gives 2), and any other mode gives 0.
     */
    private static int getFrame(int spriteId) {
        SceneNode snapToBeat = nodes[findNodeSlot(spriteId)];

        int frame = snapToBeat.state[27];

        switch (snapToBeat.state[21]) {
            case 1:
                return frame;

            case 2:
            case 3:
                return (frame << 8) / snapToBeat.state[24];

        }

        return 0;
    }

    // Steps the spring physics of a scrolling node in 8.8 fixed point: pulls it towards its
    // anchor, back inside its bounds and onto snap positions, applies friction, then steps its children.
    private static void updateSprite(SceneNode sprite) {
        if (sprite.state != null) {
            int x = sprite.state[0];
            int y = sprite.state[1];
            int targetX = sprite.state[6];
            int targetY = sprite.state[7];
            int startX = sprite.state[4];
            int startY = sprite.state[5];
            int snapLeft = sprite.state[9];
            int snapRight = sprite.state[8];
            int snapTop = sprite.state[11];
            int snapBottom = sprite.state[10];
            int lX = sprite.state[2];
            int lY = sprite.state[3];
            int tX = sprite.state[28];
            int tY = sprite.state[29];
            int dampingX = sprite.state[12];
            int dampingY = sprite.state[13];
            int tensionR = sprite.state[14];
            int tensionB = sprite.state[15];
            int maxDeltaX = sprite.state[16];
            int maxDeltaY = sprite.state[17];
            int treadmill = sprite.state[18];
            int snapStiffX = sprite.state[22];
            int snapStiffY = sprite.state[23];
            int frame = sprite.state[27];
            int offsetXL = sprite.state[30] << 8;
            int offsetYT = sprite.state[31] << 8;
            // Flag 0x200 enables the vertical bounds spring and 0x100 the horizontal one.
            boolean hGuide = (sprite.flags & 0x200) != 0;
            boolean vGuide = (sprite.flags & 0x100) != 0;
            int dX = x;
            int dY = y;
            int dAX = targetX - startX;
            int dAY = targetY - startY;
            int dXClamp = clampOffset(sprite, x);
            int dYClamp = clampScroll(sprite, y);
            if (!hGuide) dYClamp = 0;
            if (!vGuide) dXClamp = 0;
            int dvX = x - lX;
            int dvY = y - lY;
            long pVY = tensionB * dYClamp;
            long pVX = tensionR * dXClamp;
            long fAX = dampingX * dAX;
            long fAY = dampingY * dAY;

            int mode = sprite.state[21];
            int vX = 0;
            int vY = 0;

            if (mode != 0) {
                int src;
                int tar;

                int anchorY = sprite.state[26];
                int anchorX = sprite.state[25];
                // Speed left after one more tick of friction. With the next lines this gives the
                // stopping distance v²/2a. Example: speed 0x800 (8 px/tick) and friction 0x100
                // give dt 0x700 and a distance of 6272, about 24.5 px. These divisions run
                // whenever mode is nonzero, so state[16] and state[17] must then be nonzero.
                long dtX = dvX - (long) (dvX != 0 ? (dvX < 0 ? -1 : 1) : 0) * maxDeltaX;
                long dtY = dvY - (long) (dvY != 0 ? (dvY < 0 ? -1 : 1) : 0) * maxDeltaY;
                // Distance still travelled while friction brings the node to rest
                long fTAX = (dvX != 0 ? (dvX < 0 ? -1 : 1) : 0) * (dtX * dtX / maxDeltaX) >> 1;
                long fTAY = (dvY != 0 ? (dvY < 0 ? -1 : 1) : 0) * (dtY * dtY / maxDeltaY) >> 1;

                int dataL = 0;
                int dataT = 0;

                // Shifts the probe by state[32] pixels (state[33] vertically) towards state[30];
                // when x is exactly there, it is not shifted.
                if (x - offsetXL > 0) dataL = -sprite.state[32] << 8;
                if (x - offsetXL < 0) dataL = sprite.state[32] << 8;

                if (y - offsetYT > 0) dataT = -sprite.state[33] << 8;
                if (y - offsetYT < 0) dataT = sprite.state[33] << 8;

                switch (mode) {
                    case 1: {
                        // snap onto child nodes
                        int projX = (anchorX << 8) - (int) fTAX;
                        int projY = (anchorY << 8) - (int) fTAY;
                        int anchor = sprite.state[24];
                        src = findNodeAt(sprite.spriteId, (dataL + projX) >> 8, (dataT + projY) >> 8, anchor);
                        tar = findNodeAt(sprite.spriteId, (dataL >> 8) + anchorX, (dataT >> 8) + anchorY, anchor);

                        if (src != -1 && tar != -1 && src == tar) {
                            SceneNode target = nodes[findNodeSlot(src)];

                            if (frame != tar) {
                                setSlot(0, src);
                                sprite.state[27] = src;

                                setNodeScale(sprite.spriteId, 65536);

                                frame = tar;
                            }

                            if (sprite.inputState == 0 || sprite.inputState == 1) {
                                int nodeX = target.x + (x >> 8);
                                int nodeY = target.y + (y >> 8);
                                // Anchor bits pick the child's aligned point: 1 horizontal centre,
                                // 8 right edge, 2 vertical centre, 0x20 bottom. With none of them
                                // set it is the top-left corner.
                                if ((anchor & 1) != 0) {
                                    nodeX += target.width >> 1;
                                }
                                if ((anchor & 8) != 0) {
                                    nodeX += target.width;
                                }
                                if ((anchor & 2) != 0) {
                                    nodeY += target.height >> 1;
                                }
                                if ((anchor & 0x20) != 0) {
                                    nodeY += target.height;
                                }
                                // Pull that moves the aligned point onto the anchor, applied only
                                // while inputState is 0 or 1.
                                vX = (anchorX - nodeX) << 8;
                                vY = (anchorY - nodeY) << 8;
                            }
                        }

                        break;
                    }
                    case 2:
                    case 3: {
                        // snap onto a grid of the given unit
                        int unit = sprite.state[24];
                        if (mode == 2) {
                            src = roundToMultiple(dataL + x, unit);
                            tar = roundToMultiple(dataL + x, unit);

                            if ((src >> 8) < snapLeft) {
                                src = (snapLeft << 8);
                            }
                            if ((tar >> 8) < snapLeft) {
                                tar = (snapLeft << 8);
                            }

                            if ((src >> 8) > snapRight) {
                                src = (snapRight << 8);
                            }
                            if ((tar >> 8) > snapRight) {
                                tar = (snapRight << 8);
                            }

                            // Frame is the snapped position rounded to a pixel, and slot 0 gets
                            // the cell index rounded to nearest. Example: src 0x4000 with unit
                            // 0x2000 gives frame 64 and index 2.
                            if (frame != ((src + 0x80) >> 8)) {
                                setSlot(0, (src + unit / 2) / unit);

                                setNodeScale(sprite.spriteId, 65536);

                                frame = (src + 0x80) >> 8;
                            }

                            if (src == tar && (sprite.inputState == 0 || sprite.inputState == 1)) {
                                vX = src - x;
                            }
                        }
                        if (mode == 3) {
                            src = roundToMultiple(dataT + y + (int) fTAY, unit);
                            tar = roundToMultiple(dataT + y, unit);

                            if ((src >> 8) < snapTop) {
                                src = (snapTop << 8);
                            }
                            if ((tar >> 8) < snapTop) {
                                tar = (snapTop << 8);
                            }

                            if ((src >> 8) > snapBottom) {
                                src = (snapBottom << 8);
                            }
                            if ((tar >> 8) > snapBottom) {
                                tar = (snapBottom << 8);
                            }

                            if (frame != (src >> 8)) {
                                // Unlike mode 2, the index here is truncated, not rounded.
                                setSlot(0, (src / unit));

                                setNodeScale(sprite.spriteId, 65536);

                                frame = (src >> 8);
                            }

                            if (src == tar && (sprite.inputState == 0 || sprite.inputState == 1)) {
                                vY = src - y;
                            }
                        }

                        break;
                    }
                }
            }

            int vABo = 0;
            int sABo = 0;

            // Pending target from setTarget. It is dropped once the node is 0 to 255 units short
            // of it. A node past the target gives a shifted value of -1 or less, so the target is
            // kept.
            if (tX != Integer.MIN_VALUE) {
                vABo = tX - x;
                if (vABo >> 8 == 0) {
                    sprite.state[28] = Integer.MIN_VALUE;
                }
            }
            if (tY != Integer.MIN_VALUE) {
                sABo = tY - y;
                if (sABo >> 8 == 0) {
                    sprite.state[29] = Integer.MIN_VALUE;
                }
            }

            // An explicit target overrides the snap pull on that axis.
            if (vABo != 0) {
                vX = 0;
            }
            if (sABo != 0) {
                vY = 0;
            }

            long fTX = snapStiffX * vX;
            long fTY = snapStiffY * vY;

            long fAAX = snapStiffX * vABo;
            long fAAY = snapStiffY * sABo;

            // Stiffness is a factor in 1/256. Example: 64 with a 16 px (0x1000) displacement gives
            // 0x400, which is 4 px/tick² of acceleration.
            int jerkX = (int) ((pVX + fAX + fTX + fAAX) >> 8);
            int jerkY = (int) ((pVY + fAY + fTY + fAAY) >> 8);
            // Acceleration is capped at 35 times state[19] and state[20], and the same caps later
            // bound the velocity.
            int maxJerk = 35;
            int maxDX = maxJerk * sprite.state[19];
            int maxDY = maxJerk * sprite.state[20];
            jerkX = jerkX < -maxDX ? -maxDX : jerkX > maxDX ? maxDX : jerkX;
            jerkY = jerkY < -maxDY ? -maxDY : jerkY > maxDY ? maxDY : jerkY;
            int nextVX = dvX + jerkX;
            int nextVY = dvY + jerkY;

            int DX = maxDeltaX;
            int DY = maxDeltaY;

            // Friction is multiplied by state[18] while the node is out of bounds or its anchor
            // spring is stretched.
            if (dXClamp != 0 || dAX != 0) {
                DX = maxDeltaX * treadmill;
            }
            if (dYClamp != 0 || dAY != 0) {
                DY = maxDeltaY * treadmill;
            }

            // friction, never reversing the direction of motion
            int frictionX = DX * -(nextVX == 0 ? 0 : (nextVX < 0 ? -1 : 1));
            int frictionY = DY * -(nextVY == 0 ? 0 : (nextVY < 0 ? -1 : 1));

            if ((frictionX < 0 ? -frictionX : frictionX) > (nextVX < 0 ? -nextVX : nextVX)) {
                frictionX = -nextVX;
            }
            if ((frictionY < 0 ? -frictionY : frictionY) > (nextVY < 0 ? -nextVY : nextVY)) {
                frictionY = -nextVY;
            }

            nextVX = nextVX + frictionX;
            nextVY = nextVY + frictionY;

            // Scale the step down where it would overshoot the springs' balance point
            int fAYi = (int) ((fAAY + fTY + pVY + fAY)
                    / ((dYClamp != 0 ? tensionB : 0) + dampingY + (vY != 0 ? snapStiffY : 0) + (sABo != 0 ? snapStiffY : 0)));

            // fAYi is the distance to where the forces balance: total force over total stiffness.
            // If this tick's step heads that way but is longer, jerk and velocity are scaled by
            // distance over step and halved. The divisor always includes state[13], so that must
            // be nonzero when no other vertical spring is active.
            int dSYi = nextVY + (jerkY >> 1);
            int dYAN = dSYi < 0 ? -dSYi : dSYi;
            int dAYiA = fAYi < 0 ? -fAYi : fAYi;
            if (jerkY != 0
                    && (dSYi == 0 ? 0 : (dSYi < 0 ? -1 : 1)) == (fAYi == 0 ? 0 : (fAYi < 0 ? -1 : 1))
                    && dAYiA < dYAN
                    && dYAN > 0) {
                jerkY = (int) (((long) (int) ((long) dAYiA * jerkY >> 8) << 8) / dYAN) >> 1;
                nextVY = (int) (((long) (int) ((long) dAYiA * nextVY >> 8) << 8) / dYAN) >> 1;
            }

            // Same as the vertical axis. state[12] must be nonzero when no other horizontal spring
            // is active.
            int fAXi = (int) ((fAAX + fTX + pVX + fAX)
                    / ((dXClamp != 0 ? tensionR : 0) + dampingX + (vX != 0 ? snapStiffX : 0) + (vABo != 0 ? snapStiffX : 0)));

            int dSXiA = nextVX + (jerkX >> 1);
            int dXAN = dSXiA < 0 ? -dSXiA : dSXiA;
            int dAXiA = fAXi < 0 ? -fAXi : fAXi;
            if (jerkX != 0
                    && (dSXiA == 0 ? 0 : (dSXiA < 0 ? -1 : 1)) == (fAXi == 0 ? 0 : (fAXi < 0 ? -1 : 1))
                    && dAXiA < dXAN
                    && dXAN > 0) {
                jerkX = (int) (((long) (int) ((long) dAXiA * jerkX >> 8) << 8) / dXAN) >> 1;
                nextVX = (int) (((long) (int) ((long) dAXiA * nextVX >> 8) << 8) / dXAN) >> 1;
            }

            nextVX = nextVX < -maxDX ? -maxDX : nextVX > maxDX ? maxDX : nextVX;
            nextVY = nextVY < -maxDY ? -maxDY : nextVY > maxDY ? maxDY : nextVY;

            // Position advances by the new velocity plus half the acceleration. The step is kept
            // in state[34] and state[35] for getDeltaX and getDeltaY.
            int stepX = nextVX + (jerkX >> 1);
            int stepY = nextVY + (jerkY >> 1);

            sprite.state[34] = stepX;
            sprite.state[35] = stepY;

            x = x + stepX;
            y = y + stepY;

            // previous position
            sprite.state[2] = dX;
            // This way the next tick's velocity, x minus the previous x, equals this step.
            sprite.state[3] = dY;
            sprite.state[6] = targetX;
            sprite.state[7] = targetY;

            sprite.state[0] = x;
            sprite.state[1] = y;

            sprite.state[27] = frame;
        }

        // Children are stepped even when this node has no state.
        for (int i = 0; i < sprite.childCount; i++) {
            int childId = sprite.children[i];
            SceneNode child = nodes[findNodeSlot(childId)];

            updateSprite(child);
        }
    }

    /**
     * Last step taken by updateSprite, in 8.8 units per tick.
     */
    private static int getDeltaX(int spriteId) {
        SceneNode snapToBeat = nodes[findNodeSlot(spriteId)];

        return snapToBeat.state[34];
    }

    private static int getDeltaY(int spriteId) {
        SceneNode snapToBeat = nodes[findNodeSlot(spriteId)];

        return snapToBeat.state[35];
    }

    /**
     * Runs only when attackValue is not already 1. Selects dialogX, or node 0 when dialogX is -1.
     */
    private static void setState2(int state) {
        if (1 != attackValue) {
            int old = attackValue;

            attackValue = 1;

            if (dialogX != -1) {
                selectNode(dialogX);
            } else {
                selectNode(0);
            }

            if (old == 1) {
                selectNode(-1);
            }
        }
    }

    /**
     * Slot 0 receives the snapped child or cell index from updateSprite.
     */
    private static void setSlot(int slot, int value) {
        cursorVector[slot] = value;
    }

    /**
     * True when the node has physics state, which is what updateSprite needs to step it.
     */
    private static boolean isActive(int spriteId) {
        SceneNode snapToBeat = nodes[findNodeSlot(spriteId)];

        if (snapToBeat.state != null)
            return true;

        return false;
    }

    private static int getSlot(int slot) {
        return cursorVector[slot];
    }
}
