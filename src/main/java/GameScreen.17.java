import java.io.DataOutputStream;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * All state is static. Entities 1 to 31 each own 35 ints in dataSlots starting at (id - 1) * 35,
 * and slot 0 of zero marks a free id.
 */
public final class GameScreen extends GameCanvas implements Runnable {

    // Fields
    private static int[] paletteTable;
    private static int frameCount;
    private static int tickCount;
    private static byte[] resourceBytes;
    private static byte[] imageBytes;
    private static byte[] tileBytes;
    private static int keyState;
    private static byte[] mapBytes;
    private static int keyPressed;
    private static int lastKey;
    private static int screenWidth;
    private static int screenHeight;
    private static int viewX;
    private static int viewY;
    private static int cursorX;
    private static int cursorY;
    private static int menuIndex;
    private static int menuOffset;
    private static int gameState;
    private static byte[] playerStats;
    private static String[] labels;
    private static DataOutputStream outputStream;
    private static int nextState;
    private static int timerValue;
    private static int soundLevel;
    private static int volumeLevel;
    private static int scrollX;
    private static int scrollY;
    private static int mapWidth;
    private static int mapHeight;
    private static boolean soundEnabled;
    private static int tileSize;
    private static int selectionIndex;
    private static int pageIndex;
    private static int itemCount;
    private static int turnCount;
    private static int messageTimer;
    private static boolean vibrationEnabled;
    private static int[] unitTable;
    private static int[] tileTable;
    private static byte[] flagBytes;
    /**
     * Ten ints per addEntity handle; index 7 holds an entity id or a value for that effect.
     */
    private static int[] pathY;
    private static boolean loaded;
    private static int[] routeX;
    private static int[] routeY;
    private static int[] anchorX;
    private static int[] anchorY;
    private static boolean routeReady;
    /**
     * Slots 2 and 3 are position, 4 and 5 destination, and 25 to 34 a queue of links. A link is a
     * record id << 16 with a low code such as 16, or a bare code such as 10 or 11.
     */
    private static int[] dataSlots;
    private static int[] cityTable;
    private static byte[] statBytes;
    private static byte[] rewardTable;
    private static byte[] configBytes;
    private static int[] clipW;
    private static short[] angleTable;
    private static byte[] unitFamilies;
    private static int bitmask;
    private static int[] slotOrder;
    private static byte[] captureQueue;
    private static int[] entryLocks;
    private static int bonusCount2;
    private static int blockTimer;
    private static int bombCount2;
    private static int alarm;
    private static int cooldown28;
    private static int armor;
    private static int cooldown30;
    private static int hasteLeft;
    private static int currentPlayer;
    private static int blockedFlag;
    private static int buffB;
    private static int buffC;
    private static int buffD;
    private static int difficulty2;
    private static int activeUnit;
    private static int selectedIndex;
    private static int cursorCol;
    private static int combo;
    private static int bestMark;
    private static int cooldown;
    private static int altMarker;
    private static int altKind;
    private static int dialogSelection;
    private static int currentValue;
    private static byte[] arrowBytes;
    private static int[] slabels;
    private static boolean endFlag;
    private static int musicTrack;
    private static int musicVolume;
    private static int canvasWidth;
    private static int canvasHeight;
    private static int ambientVolume;
    private static int fogMask;
    private static int enemyTypeMask;
    private static int countB;
    private static int countD;
    private static boolean eventRepeat;
    private static boolean demoMode;
    private static String titleText;
    private static short[] routeTable;
    private static boolean landRG;
    private static boolean bonusFlag;
    private static short[] heightTable;
    private static boolean hasBonus;
    private static int phase;
    private static int cutoffHigh;
    private static int hudHeight;
    private static int bonusLimit;

    /**
     * Snaps the entity onto its target's cell once its route ends. Targets of record type 10 or 7
     * are left alone, as are currentPlayer and buffD.
     */
    private static void applyCellEffect(int entityId) {
        int targetId = getSlot(entityId, 9);
        if (targetId == 0) return;
        
        int type = getRecordField(targetId, 0);
        
        if (type != 10 && type != 7) {
            int idx = getCellIndex(targetId);
            // Row is in the upper 16 bits and column in the lower 16, read back as a signed short.
            int row = idx >> 16;
            int col = (short)idx;
            
            if (entityId != currentPlayer && entityId != buffD) {
                if (type == 7) {
                    col -= 2 + getRank(entityId) * 3 + 2;
                    row -= getRank(entityId);
                }
            }
            
            if (entityId != currentPlayer && entityId != buffD) {
                setSlotPosition(entityId, row, col);
            }
        }
    }

    /**
     * Places each nonzero capture in a diagonal from the hero. With the hero at row 10 and column
     * 20, entry 0 goes to (10, 18) and entry 1 to (9, 17).
     */
    private static void refreshHeroSlots() {
        int heroPos = getCellIndex(findIdleRecord(7));
        
        for (int i = 0; i < 4; i++) {
            if (captureQueue[i] != 0) {
                placeEntity(captureQueue[i], 7, (heroPos >> 16) - i, (short)heroPos - 2 - i, 0);
            }
        }
    }

    private static void moveToTarget(int entityId, int targetId, int flags) {
        int type = getRecordField(targetId, 0);
        int idx = getCellIndex(targetId);
        int row = idx >> 16;
        int col = (short)idx;
        
        // Family 2 stops one column left. Family 3 stops one row down and one column left.
        // Families 4 to 6 stop one row down and one column right. Any other type 8 stops two rows
        // up.
        if (isSameFamily(2, type)) {
            col--;
        } else if (isSameFamily(3, type)) {
            row++;
            col--;
        } else if (!isSameFamily(4, type) && !isSameFamily(5, type) && !isSameFamily(6, type)) {
            if (type == 8) {
                row -= 2;
            }
        } else {
            col++;
            row++;
        }
        
        // Slot 14 restarts at zero; it grows by 25 per tick while the entity moves or is in action
        // 1.
        setSlot(entityId, 1, 3);
        setSlot(entityId, 14, 0);
        placeEntity(entityId, type, row, col, flags);
    }

    private static void updateGame(boolean applyPhysics) {
        // Update timers
        if (alarm >= 0) {
            alarm = tickTimer(13, 0);
        }
        if (cooldown28 >= 0) {
            cooldown28 = tickTimer(14, 0);
        }
        if (armor >= 0) {
            armor = tickTimer(13, 0);
        }
        if (cooldown30 >= 0) {
            cooldown30 = tickTimer(14, 0);
        }
        if (hasteLeft >= 0) {
            hasteLeft = tickTimer(23, 0);
        }
        
        // Queue a new record for the blocked slot if needed
        if (bonusCount2 == 0 && blockTimer == 0) {
            // Without the bonus, the limit comes from playerStats index 162 in the alternate
            // layout or index 16 otherwise.
            int limit = hasBonus ? bonusLimit : (isAltLayout() ? playerStats[9 * 18] : playerStats[2 * 8]);
            
            // Queues an idle type 8 record on the category 2 unit only when that unit has no free
            // slots.
            if (limit > 0 && blockedFlag > 0 && countFreeSlots(blockedFlag) == 0) {
                int record = findIdleRecord(8);
                
                if (record > 0) {
                    addUnitLink(blockedFlag, record << 16 | 16);
                    setSlot(blockedFlag, 1, 3);
                }
            }
        }
        
        // Update all entities
        for (int entityId = 1; entityId <= 31; entityId++) {
            int type = getSlot(entityId, 0);
            if (type == 0) continue;
            
            // Update state timer
            int stateTimer = getSlot(entityId, 15);
            if (stateTimer >= 0) {
                // Advances 25 per update. When the route finishes the timer becomes -1, so it
                // stops advancing and the cell effect is applied once.
                stateTimer += 25;
                
                if (interpolateRoute(entityId, stateTimer)) {
                    stateTimer = -1;
                    applyCellEffect(entityId);
                }
                
                setSlot(entityId, 15, stateTimer);
            }
            
            // Store previous position
            setSlot(entityId, 6, getSlot(entityId, 2));
            setSlot(entityId, 7, getSlot(entityId, 3));
            
            // Handle special states
            if ((getSlot(entityId, 21) & 0x10) != 0) {
                if (tickTimer(84, entityId) < 0) {
                    setSlot(entityId, 21, getSlot(entityId, 21) & ~0x10);
                }
            } else if ((getSlot(entityId, 21) & 0x20) != 0) {
                if (!isActive2(entityId)) {
                    setSlot(entityId, 21, getSlot(entityId, 21) & ~0x20);
                    setSlot(entityId, 21, getSlot(entityId, 21) | 0x40);
                }
            }
            
            // Movement logic
            if (isActive2(entityId)) {
                // Has target - move towards it
                int offset = (entityId - 1) * 35;
                int dx = dataSlots[offset + 4] - dataSlots[offset + 2];
                int dy = dataSlots[offset + 5] - dataSlots[offset + 3];
                
                int absDx = abs(dx);
                int absDy = abs(dy);
                
                if (absDx > 0 || absDy > 0) {
                    // With 1 << 14 as the full-step threshold, 1638 is about a tenth of it. The
                    // second term depends on the larger of |dx| and |dy|. Once the sum reaches 1
                    // << 14, the entity snaps to its destination instead of scaling the step.
                    int stepScale = 1638 + fixedDiv(1 << 12, absDx > absDy ? absDx : absDy);
                    if (stepScale < (1 << 14)) {
                        dataSlots[offset + 2] += fixedMul(stepScale, dx);
                        dataSlots[offset + 3] += fixedMul(stepScale, dy);
                    } else {
                        dataSlots[offset + 2] = dataSlots[offset + 4];
                        dataSlots[offset + 3] = dataSlots[offset + 5];
                    }
                } else {
                    dataSlots[offset + 2] = dataSlots[offset + 4];
                    dataSlots[offset + 3] = dataSlots[offset + 5];
                }
                
                // Update direction and animation
                setSlot(entityId, 10, getSlot(entityId, 3) >> 14);
                setSlot(entityId, 14, 25 + getSlot(entityId, 14));
                
                if ((getSlot(entityId, 21) & 8) == 0) {
                    int targetDir = getSlot(entityId, 10);
                    if (targetDir >= 0) {
                        // 24 sets both 8 and 0x10. Flag 8 keeps the hit projectile to one spawn,
                        // and 0x10 stays set until timer 84 for this entity goes negative.
                        setSlot(entityId, 21, getSlot(entityId, 21) | 24);
                        
                        int hitProj = addEntity(3, 84, -1, 9000);
                        pathY[hitProj * 10 + 7] = entityId;
                        
                        if (type >= 5) {
                            playSound(5, 1, 1);
                        }
                    }
                }
                // Moving entities skip all state handling this tick.
                continue;
            }
            
            // Process state machine by type
            if (type == 1) {
                if (peekState() == 5) {
                    handleUnitAction(entityId, type);
                }
                continue;
            }
            
            // Types 2 to 4 also act in state 6; type 1 acts only in state 5.
            if (type < 5) {
                if (peekState() == 5 || peekState() == 6) {
                    handleUnitAction(entityId, type);
                }
                continue;
            }
            
            int entityState = getSlot(entityId, 1);
            
            // Removed entity ends this update
            if (entityState == 4) {
                setSlot(entityId, 0, 0);
                // This return, not continue, leaves entities with higher ids and the trailing
                // player check unprocessed until the next call.
                return;
            }
            
            if (entityState == 2) {
                int targetId = (entityId > 0) ? getSlot(entityId, 9) : 0;
                if (targetId > 0) {
                    tryQueueBuild(entityId, targetId, getRecordField(targetId, 0), true);
                }
            }
            
            // Production timer
            if (applyPhysics) {
                // Production runs only in state 5, for entities that are not moving, are not
                // targeted by a tracked unit, and only outside demo mode.
                boolean processProduction = peekState() == 5
                    && !isActive2(entityId)
                    && !isActiveUnit(entityId)
                    && !demoMode;
                
                if (processProduction) {
                    int populLevel = getTileCount(entityId);
                    int produceTimer = getSlot(entityId, 13);
                    int produceMax = getSlot(entityId, 12);
                    int produceProgress = getSlot(entityId, 11);
                    
                    // A positive timer means producing, zero means finished this tick, and -1
                    // means done.
                    if (produceTimer > 0) {
                        // Currently producing
                        produceTimer = populLevel - 1 << 14;
                        produceProgress = min(produceMax, produceProgress + 25);
                        
                        if (produceProgress < produceMax) {
                            // Both operands are shifted down 10 bits so (1 << 14) times the
                            // remainder stays inside int range. With produceMax 40960 and progress
                            // 20480: 16384 * 20 / 40 = 8192.
                            produceTimer += (1 << 14) * ((produceMax - produceProgress) >> 10) / (produceMax >> 10);
                        }
                    } else if (produceTimer == 0) {
                        int builderId = entityId;
                        int castleId = getSlot(builderId, 9);
                        
                        if (castleId > 0) {
                            int castleCode = 16 | castleId << 16;
                            
                            // Remove the link from the current player's queue
                            int posRead = (currentPlayer - 1) * 35 + 25;
                            int posWrite = posRead;
                            
                            for (int q = 1; q < 10; q++) {
                                if (dataSlots[posRead] == castleCode) {
                                    posRead++;
                                    continue;
                                }
                                
                                if (posWrite != posRead) {
                                    dataSlots[posWrite] = dataSlots[posRead];
                                }
                                posWrite++;
                                posRead++;
                            }
                            
                            while (posWrite < posRead) {
                                dataSlots[posWrite] = 0;
                                posWrite++;
                            }
                        }
                        
                        // Clear old links and set new production mode
                        clearSlots(builderId);
                        addUnitLink(builderId, 11);
                        setSlot(builderId, 21, getSlot(builderId, 21) | 0x4);
                        
                        produceMax = 100;
                        setSlot(builderId, 8, produceMax);
                        
                        countD++;
                        // The first completion during bonus phase 1 moves to phase 2 and records
                        // the builder.
                        if (hasBonus && phase == 1) {
                            cutoffHigh = builderId;
                            phase = 2;
                            bonusFlag = true;
                            landRG = true;
                        }
                        
                        produceTimer = -1;
                    }
                    
                    setSlot(entityId, 13, produceTimer);
                    
                    // Level changed
                    if (getTileCount(entityId) != populLevel) {
                        produceProgress = 0;
                        int effectProj = addEntity(3, 24, -1, 1000);
                        setEntityExtra(effectProj, entityId, 0, 0);
                    }
                    
                    setSlot(entityId, 11, produceProgress);
                }
            }
            
            setUnitIdleState(entityId);
        }
        
        if (currentPlayer > 0) {
            int targetId = getSlot(currentPlayer, 25) >> 16;
            if (targetId > 0) {
                int type = getRecordField(targetId, 0);
                
                if (type == 7 && countActiveSlots() == 0) {
                    setSlot(currentPlayer, 1, 3);
                    removeFirstEntry(currentPlayer);
                }
            }
        }
    }

    /**
     * Compares the whole slot 25 value, so only bare codes match; 0 means an empty queue.
     */
    private static void setUnitIdleState(int entityId) {
        int type = getSlot(entityId, 25);
        
        if (type == 10) {
            placeUnit(entityId, 7);
        } else if (type == 0 || type == 11) {
            placeUnit(entityId, 10);
        }
    }

    private static boolean isActiveUnit(int slot) {
        int owner = getUnitIdAt(currentPlayer);
        
        // Entity ids start at 1, so the 0 from getUnitIdAt for an empty queue never matches.
        if (owner == slot || getUnitIdAt(buffD) == slot || getUnitIdAt(buffB) == slot || getUnitIdAt(buffC) == slot) {
            return true;
        }
        
        return false;
    }

    private static int getUnitIdAt(int entityId) {
        if (entityId > 0) {
            int target = getSlot(entityId, 25);
            if (target > 0) {
                return getOwnerId(target >> 16);
            }
        }
        return 0;
    }

    private static void handleUnitAction(int entityId, int type) {
        int action = getSlot(entityId, 1);
        int targetSlot = getSlot(entityId, 25);
        int targetId = targetSlot >> 16;
        int entityType = 0;
        int targetEntity = 0;
        
        if (targetId > 0) {
            entityType = getRecordField(targetId, 0);
        }
        
        if (targetId > 0) {
            targetEntity = getOwnerId(targetId);
        }
        
        // Approach continues each tick while action is 3 with a queued target, except in state 6.
        boolean ready3 = action == 3 && targetSlot > 0 && peekState() != 6;
        
        if (ready3) {
            moveToTarget(entityId, targetId, 0);
            
            boolean readyTimer = entityType == 8 || (targetEntity > 0 && !isActive2(targetEntity));
            
            if (readyTimer) {
                setSlot(entityId, 1, 2);
                
                // Countdown per target type: 0 for 8, 500 for 7, 4000 for 2 and 4, otherwise 2000.
                // Slot 20 keeps the interval and slot 13 counts down.
                int ms_delay = 2000;
                if (entityType == 8) {
                    ms_delay = 0;
                } else if (entityType == 7) {
                    ms_delay = 500;
                } else if (entityType == 12 || entityType == 14) {
                    ms_delay = 2000;
                } else if (entityType == 2 || entityType == 4) {
                    ms_delay = 4000;
                }
                
                setSlot(entityId, 20, ms_delay);
                setSlot(entityId, 13, ms_delay);
                
                if (targetEntity > 0) {
                    unlockEntry(targetEntity);
                }
                
                return;
            }
        }
        
        if (action == 2) {
            int attackTimer = getSlot(entityId, 13);
            int attackInterval = getSlot(entityId, 20);
            
            // The interval equals the countdown only on the first tick of action 2. The decrement
            // by one below moves it off that value, so this block runs once per attack. A zero
            // interval becomes -1 and is finished on the next tick.
            if (attackTimer == attackInterval) {
                // Attack start
                if (entityType == 8) {
                    blockTimer = 30000;
                    playSound(22, 1, 1);
                }
                
                if (targetEntity > 0) {
                    int defenderId = targetEntity;
                    int defenderType = getSlot(defenderId, 25);
                    
                    adjustLevel(defenderId, 0);
                    
                    boolean enterBattle = false;
                    
                    if (type == 1 && peekState() != 6) {
                        resetState();
                        
                        // Bits 2, 6 and 10. Defender types 2, 6 and 10 never open the battle
                        // dialog.
                        if (((1 << defenderType) & (1024 | 64 | 4)) == 0) {
                            difficulty2 = defenderType;
                            activeUnit = defenderId;
                            musicTrack = 0;
                            musicVolume = 0;
                            
                            // The defender's slots 16 to 19 are copied out here and written back
                            // when the current player finishes the attack.
                            selectedIndex = getSlot(defenderId, 0);
                            cursorCol = getSlot(defenderId, 17);
                            combo = getSlot(defenderId, 16);
                            bestMark = getSlot(defenderId, 18);
                            cooldown = getSlot(defenderId, 19);
                            
                            altKind = -1;
                            altMarker = -1;
                            
                            int z_idx = -1;
                            
                            if (difficulty2 == 4) {
                                dialogSelection = 5;
                                currentValue = cursorCol;
                                z_idx = 359;
                            } else if (difficulty2 == 3) {
                                dialogSelection = 9;
                                currentValue = combo;
                                z_idx = 394;
                            } else if (difficulty2 == 8) {
                                dialogSelection = 5;
                                currentValue = bestMark;
                                z_idx = 402;
                            } else if (difficulty2 == 7) {
                                dialogSelection = 5;
                                currentValue = cooldown;
                                z_idx = 386;
                            } else if (difficulty2 == 9) {
                                dialogSelection = 5;
                                altKind = 5;
                                currentValue = dialogSelection;
                                z_idx = 408;
                            } else if (difficulty2 == 5) {
                                dialogSelection = 5;
                                currentValue = 5;
                                altMarker = dialogSelection;
                                z_idx = 414;
                            } else {
                                dialogSelection = 5;
                                currentValue = 0;
                            }
                            
                            // Capped at 6 because arrowBytes and slabels are filled for six
                            // entries, and randomInt(dialogSelection) picks from them.
                            dialogSelection = min(dialogSelection, 6);
                            
                            endFlag = true;
                            
                            int maxW = max(165, textWidth(4, labels[420]));
                            maxW = max(maxW, textWidth(4, labels[428]));
                            maxW = max(maxW, textWidth(4, labels[427]));
                            
                            if (difficulty2 >= 3 && difficulty2 <= 5) {
                                // Index is difficulty2 + 418, so types 3 to 5 use labels 421 to
                                // 423.
                                maxW = max(maxW, textWidth(4, labels[3 + difficulty2 - 3 + 418]));
                            }
                            
                            if (difficulty2 >= 7 && difficulty2 <= 9) {
                                // Index is difficulty2 + 417, so types 7 to 9 use labels 424 to
                                // 426.
                                maxW = max(maxW, textWidth(4, labels[3 + difficulty2 - 7 + 421]));
                            }
                            
                            for (int i = 0; i < 6; i++) {
                                arrowBytes[i] = 0;
                                slabels[i] = (z_idx != -1) ? (z_idx + i) : -1;
                                
                                if (difficulty2 == 4) {
                                    slabels[i] = z_idx + getLevelStat(selectedIndex, i + 4);
                                }
                                
                                maxW = max(maxW, textWidth(3, labels[slabels[i]]));
                            }
                            
                            // Marks three distinct positions, one +1 and two -1. It relies on the
                            // clearing loop above and on dialogSelection being at least 5 on every
                            // path here.
                            for (int q = 0; q < 3; q++) {
                                int r;
                                do {
                                    r = randomInt(dialogSelection);
                                } while (arrowBytes[r] != 0);
                                arrowBytes[r] = (q < 1) ? (byte)1 : (byte)-1;
                            }
                            
                            // Widest label plus one and a half spaces plus 19, clamped between 165
                            // and min(247, screenWidth - 54). A widest label of 150 with a 4-wide
                            // space gives 175.
                            canvasWidth = maxW + textWidth(3, " ") * 3 / 2 + 19;
                            canvasHeight = 3 * max(fontHeight(3), fontHeight(4));
                            
                            int maxAllowedWidth = min(247, screenWidth - 54);
                            canvasWidth = clamp(canvasWidth, 165, maxAllowedWidth);
                            canvasHeight = max(canvasHeight, 189);
                            
                            // One and a half font heights less 29, never negative. A font height
                            // of 22 gives 4.
                            ambientVolume = max(0, fontHeight(3) * 15 / 10 - 29);
                            
                            updateStatusText();
                            pushState(8);
                            
                            // musicTrack and musicVolume keep the target id and attack interval
                            // for use after state 8.
                            musicTrack = targetId;
                            musicVolume = attackInterval;
                            enterBattle = true;
                        }
                    }
                    
                    if (!enterBattle) {
                        int sound = -1;
                        
                        // Sound chosen by defender type when no battle dialog opens; other types
                        // play nothing.
                        if (defenderType == 2) {
                            sound = 29;
                        } else if (defenderType == 3) {
                            sound = 28;
                        } else if (defenderType == 4) {
                            sound = 26;
                        } else if (defenderType == 5) {
                            sound = 31;
                        } else if (defenderType == 6) {
                            sound = 27;
                        } else if (defenderType == 7) {
                            sound = 32;
                        } else if (defenderType == 8) {
                            sound = 33;
                        } else if (defenderType == 9) {
                            sound = 30;
                        }
                        
                        if (sound > -1) {
                            playSound(sound, 1, 1);
                        }
                        
                        showAttackEffect(targetId, defenderType, attackInterval);
                    }
                }
                
                setSlot(entityId, 13, attackTimer - 1);
                return;
            }
            
            if (attackTimer > 25) {
                attackTimer -= 25;
            } else {
                attackTimer = 0;
                int defenderId = getOwnerId(targetId);
                
                if (defenderId > 0) {
                    int defenderType = getSlot(defenderId, 25);
                    
                    // Write back the active unit's values
                    if (entityId == currentPlayer && activeUnit > 0) {
                        adjustLevel(activeUnit, getCurrentTier());
                        setSlot(activeUnit, 17, cursorCol);
                        setSlot(activeUnit, 16, combo);
                        setSlot(activeUnit, 18, bestMark);
                        setSlot(activeUnit, 19, cooldown);
                        activeUnit = 0;
                    }
                    
                    boolean needRefresh = false;
                    
                    // A type 10 defender with more than one usable slot makes the attacker restart
                    // its interval and keep the target. Otherwise the attacker returns to state 3
                    // and drops the link.
                    if (defenderType == 10 && countUsableSlots() > 1) {
                        attackTimer = attackInterval;
                        needRefresh = true;
                    } else {
                        setSlot(entityId, 1, 3);
                        removeFirstEntry(entityId);
                    }
                    
                    if (defenderType == 10) {
                        int activeEnemies = countActiveSlots();
                        if (activeEnemies >= 1) {
                            needRefresh = true;
                        }
                    }
                    
                    removeFirstEntry(defenderId);
                    
                    if (defenderType < 10) {
                        int playerDel = getCurrentTier();
                        int delay = 40;
                        // Base 40, or 45 for family 3, then plus 5 when the tier is positive and
                        // minus 5 when negative. Family 3 at a positive tier gives 50.
                        int typeFactor = (unitFamilies[defenderType - 1] == 3) ? 45 : 40;
                        
                        if (playerDel > 0) {
                            delay = typeFactor + 5;
                        } else if (playerDel < 0) {
                            delay = typeFactor - 5;
                        } else {
                            delay = typeFactor;
                        }
                        
                        setSlot(defenderId, 20, getSlot(defenderId, 20) + delay);
                        spawnAtAnchor(11, targetId, delay, 0);
                    } else if (defenderType == 10) {
                        int amount = getSlot(defenderId, 20);
                        int r = getSlot(defenderId, 0);
                        int s = getLevelStat(r, 2);
                        // rewardTable has 5 columns per stat row, with the column set by tile
                        // count less one, and its value is a percentage of slot 20. With s 2 and
                        // tile count 3, the index is 7; a value of 50 on amount 200 gives 100.
                        int delay = rewardTable[(s - 1) * 5 + max(0, getTileCount(defenderId) - 1)]
                                * getSlot(defenderId, 20) / 100;
                        
                        if (!hasBonus) {
                            if (countB < 30) {
                                // Copies all 35 slots of the defender into cityTable row countB,
                                // only while fewer than 30 rows are in use and no bonus is active.
                                for (int j = 0; j < 35; j++) {
                                    cityTable[countB * 35 + j] = dataSlots[(defenderId - 1) * 35 + j];
                                }
                            }
                        }
                        
                        onProgress(amount, delay, getTileCount(defenderId) == 5);
                        spawnAtAnchor(12, targetId, amount, delay);
                        
                        r = addEntity(3, 81, -1, 1000);
                        pathY[r * 10 + 7] = amount + delay;
                        
                        // Tile count 5 is the level at which tryUseCharge stops adding levels.
                        if (getTileCount(defenderId) == 5) {
                            setSlot(defenderId, 21, getSlot(defenderId, 21) | 2);
                        }
                        
                        setSlot(defenderId, 8, 100);
                        playSound(19, 1, 1);
                    }
                    
                    int castleState = 1;
                    // Read after removeFirstEntry, so this is the defender's next queued link.
                    // State 2 if that link's family matches the target record, else 1.
                    int curDefType = getSlot(defenderId, 25);
                    
                    if (curDefType != 0 && curDefType != 10) {
                        int targetType = getRecordField(targetId, 0);
                        if (isSameFamily(unitFamilies[curDefType - 1], targetType)) {
                            castleState = 2;
                        }
                        setSlot(defenderId, 1, castleState);
                    } else {
                        setUnitIdleState(defenderId);
                    }
                    
                    if (needRefresh) {
                        refreshHeroSlots();
                        unlockEntry(captureQueue[0]);
                    }
                } else {
                    setSlot(entityId, 1, 3);
                    removeFirstEntry(entityId);
                }
            }
            
            setSlot(entityId, 13, attackTimer);
            return;
        }
        
        if (action == 1) {
            setSlot(entityId, 14, 25 + getSlot(entityId, 14));
        }
    }

    private static void releaseQueuedTargets() {
        int offset = 0;
        
        // While the player is in state 2, the first queue entry is kept; each cleared entry puts
        // its record's field 1 entity back in state 2.
        if (getSlot(currentPlayer, 1) == 2) {
            offset++;
        }
        
        // Clear the queue entries, keeping the first one while busy
        int pos = (currentPlayer - 1) * 35 + 25;
        
        for (int i = 0; i < 10; i++) {
            offset--;
            
            if (offset < 0) {
                int castleId = dataSlots[pos] >> 16;
                if (castleId > 0) {
                    int pop = getRecordField(castleId, 1);
                    if (pop > 0) {
                        setSlot(pop, 1, 2);
                    }
                }
                dataSlots[pos] = 0;
            }
            
            pos++;
        }
        
        int idx = findTile(7);
        int owner = getOwnerId(idx);
        if (owner > 0) {
            setSlot(owner, 1, 2);
        }
    }

    /**
     * Family 2 goes to buffB and family 4 to buffC when they exist. Otherwise only a manual
     * request queues on the player, and only while the free count is under 5.
     */
    private static void tryQueueBuild(int castleId, int tileId, int type, boolean autoStart) {
        if (isSameFamily(2, type) && buffB > 0) {
            addUnitLink(buffB, 16 | tileId << 16);
            setSlot(castleId, 1, 3);
            return;
        }
        
        if (isSameFamily(4, type) && buffC > 0) {
            addUnitLink(buffC, 16 | tileId << 16);
            setSlot(castleId, 1, 3);
            return;
        }
        
        if (!autoStart) {
            int pop = countFreeSlots(currentPlayer);
            
            if (pop < 5) {
                addUnitLink(currentPlayer, 16 | tileId << 16);
                setSlot(castleId, 1, 3);
            } else {
                showPrompt(true);
            }
        }
    }

    private static int createRandomUnit() {
        if (findIdleRecord(1) <= 0) return 0;
        
        // Pick a random enabled enemy type
        int type_idx;
        // Loops until a bit from 0 to 9 of enemyTypeMask is set, so the mask must have at least
        // one of those bits or this never returns.
        do {
            type_idx = randomInt(10);
        } while ((enemyTypeMask & (1 << type_idx)) == 0);
        
        type_idx += 5;
        
        int entityId = allocSlot(type_idx);
        int record = findTile(10);
        int pos = getCellIndex(record);
        setSlotPosition(entityId, pos >> 16, (short)pos);
        
        // Get spawn zone for this enemy type
        int idx = (getSlot(entityId, 0) - 5) << 1;
        // clipW holds a start and a count per enemy type (type - 5 times 2). The spawn cell is
        // start plus a random value below count.
        int rand_idx = randomInt(clipW[idx + 1]);
        int spawnCell = clipW[idx] + rand_idx;
        // The cell byte is shifted up 2, so bit b of maskValue is bit b - 2 of the byte, and 1024
        // always sets bit 10. A byte of 0x03 gives 1036, which is bits 2, 3 and 10.
        int maskValue = (configBytes[spawnCell] & 255) << 2;
        
        maskValue += 1024;
        
        // If cell bit 0 is clear, cell bit 1 is set and fogMask lacks 8, bit 3 is swapped for bit
        // 2. A byte of 0x02 gives 1032, which becomes 1028.
        if ((maskValue & 4) == 0) {
            if ((maskValue & 8) != 0) {
                if ((fogMask & 8) == 0) {
                    maskValue &= ~8;
                    maskValue |= 4;
                }
            }
        }
        
        maskValue &= fogMask;
        
        // Add links to unit
        clearSlots(entityId);
        
        // Adds a link for each bit 2 to 10 that survives fogMask and whose family is enabled in
        // bitmask.
        int b = 2;
        while (b <= 10) {
            int shift = (maskValue & (1 << b)) != 0 ? 1 : 0;
            int shift_a = (bitmask & (1 << unitFamilies[b - 1])) != 0 ? 1 : 0;
            
            if (shift != 0 && shift_a != 0) {
                addUnitLink(entityId, b);
            }
            
            b++;
        }
        
        setSlot(entityId, 13, getLevelStat(type_idx, 0) - hudHeight);
        placeUnit(entityId, 1);
        return entityId;
    }

    private static int createUnit(int category, int tileType, int flags) {
        int record = findTile(tileType);
        
        if (record <= 0) return 0;
        
        int entityId = allocSlot(category);
        setSlot(entityId, 1, 3);
        
        // Categories 1 to 3 set currentPlayer, blockedFlag and buffB; any other category sets
        // buffC.
        if (category == 1) {
            currentPlayer = entityId;
        } else if (category == 2) {
            blockedFlag = entityId;
        } else if (category == 3) {
            buffB = entityId;
        } else {
            buffC = entityId;
        }
        
        int idx = getCellIndex(findTile(10));
        // With eventRepeat, spawns two columns right of the type 7 tile instead of on the type 10
        // tile.
        if (eventRepeat) {
            int altIdx = getCellIndex(findTile(7));
            setSlotPosition(entityId, altIdx >> 16, (short)altIdx + 2);
        } else {
            setSlotPosition(entityId, idx >> 16, (short)idx);
        }
        
        moveToTarget(entityId, record, flags);
        return entityId;
    }

    private static boolean tryUseCharge(int castleId) {
        int pop = getTileCount(castleId);
        
        // A charge is spent only for tile counts 1 to 4.
        if (bonusCount2 > 0 && pop > 0) {
            if (pop < 5) {
                bonusCount2--;
                adjustLevel(castleId, 0);
                adjustLevel(castleId, 1);
                
                // Create charge effect
                int r = addEntity(4, 25, -1, 1000);
                setEntityPos(r, 0, -56);
                pathY[r * 10 + 7] = castleId;
                
                playSound(21, 1, 1);
                return true;
            }
        }
        
        return false;
    }

    private static void tryArmTarget(int slotType) {
        int record;
        
        if (slotType == 0) {
            record = findIdleRecord(27);
        } else {
            record = findIdleRecord(29);
        }
        
        if (record > 0 && isSelectable(record)) {
            // The record id is a bit position, so it must be below 32.
            bombCount2 |= (1 << record);
            
            if (slotType == 0) {
                // 16383 is one below 1 << 14.
                alarm = 16383;
            } else {
                armor = 16383;
            }
            
            addEntity(3, 13, -1, 30000);
            updateAllSpeeds();
            playSound(25, 1, 1);
        }
    }

}
