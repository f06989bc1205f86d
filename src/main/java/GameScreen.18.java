import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * The main gameplay canvas: input handling, scoring, save data and HUD helpers.
 */
public final class GameScreen extends GameCanvas implements Runnable {
	private static int[] valueTable;
	private static int stateValue;
	private static int stateTimer;
	private static byte[] resourceData;
	private static byte[] spriteData;
	private static byte[] levelData;
	private static int selectedIndex;
	private static int tickCount;
	private static int screenWidth;
	private static int screenHeight;
	private static int scrollOffset;
	private static int menuIndex;
	private static int activeMenu;
	private static int delayTimer;
	private static int fadeLevel;
	private static byte[] inputState;
	private static String[] labels;
	private static DataOutputStream os;
	private static DataInputStream is;
	private static int soundVolume;
	private static boolean soundEnabled;
	private static int keyState;
	private static int keyPressed;
	private static int pointerX;
	private static int pointerY;
	private static int dragX;
	private static int dragY;
	private static int viewX;
	private static int viewY;
	private static int viewWidth;
	private static int viewHeight;
	private static int scrollX;
	private static int scrollY;
	private static int zoomLevel;
	private static short[] routeTable;
	private static boolean routeDirty;
	private static int[] unitStats;
	private static byte[] unitFlags;
	private static boolean pathReady;
	private static boolean inGame;
	private static int[] pathX;
	private static int[] pathY;
	private static int frameCounter;
	private static boolean effectsOn;
	private static int[] routeSteps;
	private static int[] unitLevels;
	private static int[] unitLinks;
	private static byte[] chargeData;
	private static short[] angleTable;
	private static int[] easyScores2;
	private static byte[] cacheBytes;
	private static int[] cellTypes;
	private static int cellLimit;
	private static int[] markerData;
	private static int gridWidth;
	private static int gridHeight;
	private static int gridOriginY;
	private static int gridStep;
	private static int[] nodeData;
	private static int[] nodeLinks;
	private static int[] nodeCosts;
	private static byte[] cellCompactFlags;
	private static int gameState;
	private static int bombCount;
	private static int bonusCount2;
	private static int cooldown;
	private static int bombCount2;
	private static int cooldown27;
	private static int cooldown28;
	private static int armor;
	private static int cooldown30;
	private static int hasteLeft;
	private static int cntB;
	private static int currentPlayer;
	private static int rankUpTimer;
	private static int buffB;
	private static int buffC;
	private static int cmbPeakRank;
	private static int m2QgridWF;
	private static int app;
	private static int achEvent;
	private static byte[] bgImageData;
	private static int[] frameOffsets;
	private static byte[] commandBuffer;
	private static int[] barOffsets;
	private static int difficulty2;
	private static int activeUnit;
	private static int questIndex;
	private static int hitCount;
	private static int bonusTime;
	private static int bestMark;
	private static int craftIndex;
	private static int altMarker;
	private static int altKind;
	private static int dialogSelection;
	private static int currentValue;
	private static byte[] arrowBytes;
	private static byte[] arrowIndex;
	private static int[] pathSteps;
	private static boolean endFlag;
	private static int musicTrack;
	private static int musicVolume;
	private static int canvasWidth;
	private static int canvasHeight;
	private static String hintText;
	private static int sfxIndex;
	private static int cursorX2;
	private static int cursorY2;
	private static int lastNote;
	private static int barWidth;
	private static int unlockFlags;
	private static int recordFlags;
	private static int barMax;
	private static int bronzeScore;
	private static int goldScore;
	private static int totalA;
	private static boolean allDone;
	private static boolean bossKilled;
	private static int totalB;
	private static int moveCount;
	private static int earlyStopCount;
	private static boolean pauseOverlay;
	private static boolean needRecover;
	private static short[] scoreTable;
	private static String titleText;
	private static int[] easyScores;
	private static int[] menuStack;
	private static String statusLine;
	private static boolean inputLocked;
	private static boolean completedFlag;
	private static boolean covered;
	private static int bitFlags;
	private static int bonusCoins;
	private static int tutorialStep;
	private static boolean[] slotUsed;

	/**
	 * Uses the skill of record 28 (tier 0) or 30 (otherwise): starts its
	 * cooldown and lowers the level of every eligible unit, marking each one.
	 */
	private static void activateSkill(int tier) {
		int slot = (tier == 0) ? findIdleRecord(28) : findIdleRecord(30);

		if (slot > 0 && isSelectable(slot)) {
			// The slot is a bit index into bombCount2, so it must be below 32.
			bombCount2 |= 1 << slot;

			if (tier == 0) {
				cooldown28 = 0x3fff;
			} else {
				cooldown30 = 0x3fff;
			}

			addEntity(3, 14, -1, 30000);

			// Clears earlier markers first so only this activation's markers remain.
			removeEntities(25);
			int spawnCount = 0;
			for (int i = 1; i <= 31; i++) {
				if (getSlot(i, 0) >= 5 && getTileCount(i) > 0) {
					adjustLevel(i, 0);
					adjustLevel(i, 1);

					// Show a marker above the affected unit.
					int anchorId = addEntity(4, 25, -1, 1000);
					setEntityPos(anchorId, 0, -56);
					// Entities hold 10 ints each; field 7 ties the marker to its unit.
					pathX[anchorId * 10 + 7] = i;
					spawnCount++;
				}
			}

			if (spawnCount > 0) {
				playEffect(23, 1, 1);
			}
		}
	}

	/**
	 * Lowers the level of a unit whose slot 25 holds 10 and marks it, while
	 * {@code hasteLeft} is not negative.
	 */
	private static void unlockEntry(int anchorIndex) {
		// A negative hasteLeft disables this.
		if (anchorIndex > 0 && hasteLeft >= 0) {
			final int anchor = anchorIndex;
			if (getSlot(anchor, 25) == 10) {
				adjustLevel(anchor, 0);
				adjustLevel(anchor, 1);
				int anchorId = addEntity(4, 25, -1, 1000);
				setEntityPos(anchorId, 0, -56);
				pathX[anchorId * 10 + 7] = anchor;
			}
		}
	}

	/** Writes this block of the save data; write errors are ignored. */
	private static void saveState3() {
		try {
			// The field order must match loadState3 exactly. writeByte keeps only the low 8 bits,
			// and readByte sign-extends, so 200 reads back as -56.
			os.writeByte(difficulty2);
			os.writeByte(activeUnit);
			os.writeByte(questIndex);
			os.writeByte(hitCount);
			os.writeInt(bonusTime);
			os.writeInt(bestMark);
			os.writeByte(craftIndex);
			os.writeByte(dialogSelection);
			os.writeByte(currentValue);
			// The three arrays must hold at least 6 entries and must not have been released by
			// releaseArrays.
			for (int i = 0; i < 6; i++) {
				os.writeByte(arrowBytes[i]);
				os.writeByte(arrowIndex[i]);
				os.writeInt(pathSteps[i]);
			}
			os.writeBoolean(endFlag);
			os.writeByte(musicTrack);
			os.writeInt(musicVolume);
			os.writeInt(canvasWidth);
			os.writeInt(canvasHeight);
			os.writeUTF(hintText);
			os.writeInt(sfxIndex);
		} catch (Exception e) { /* ignore */ }
	}

	/** Reads the block written by {@link #saveState3()}; read errors are ignored. */
	private static void loadState3() {
		try {
			difficulty2 = is.readByte();
			activeUnit = is.readByte();
			questIndex = is.readByte();
			hitCount = is.readByte();
			bonusTime = is.readInt();
			bestMark = is.readInt();
			craftIndex = is.readByte();
			dialogSelection = is.readByte();
			currentValue = is.readByte();
			for (int i = 0; i < 6; i++) {
				arrowBytes[i] = is.readByte();
				arrowIndex[i] = is.readByte();
				pathSteps[i] = is.readInt();
			}
			endFlag = is.readBoolean();
			musicTrack = is.readByte();
			musicVolume = is.readInt();
			canvasWidth = is.readInt();
			canvasHeight = is.readInt();
			hintText = is.readUTF();
			sfxIndex = is.readInt();
		} catch (Exception e) { /* ignore */ }
	}

	/** Drops the references to these tables. */
	private static void releaseArrays() {
		bgImageData = null; frameOffsets = null; commandBuffer = null;
		barOffsets = null;
		arrowBytes = null; arrowIndex = null; pathSteps = null;
	}

	/** Resets this block of state to its defaults. */
	private static void resetState() {
		hitCount = 0;bonusTime = 0;bestMark = 0;craftIndex = 0;altKind = -1; altMarker = -1;activeUnit = 0;
		// currentValue -1 makes getCurrentTier return 0.
		musicTrack = 0;musicVolume = 0;difficulty2 = 4;questIndex = 5;dialogSelection = 0;currentValue = -1;
		hintText = "";sfxIndex = 0;
	}

	/** Finishes the current round and returns to the previous state. */
	private static void endRound() {
		// A tier of 0 spawns nothing.
		if (getCurrentTier() < 0) {
			spawnAtAnchor(24, musicTrack, 0, 0);
		}

		else if (getCurrentTier() > 0) {
			spawnAtAnchor(25, musicTrack, 0, 0);
		}

		// drawItemIcons reads musicTrack, difficulty2 and musicVolume, so it must run before they
		// are cleared. Difficulties outside 2..9 play no effect but still draw icons.
		if (musicVolume > 0) {
			int id = -1;
			int diff = difficulty2;
			if (diff == 2)id = 29;
			else if (diff == 3)id = 28;
			else if (diff == 4)id = 26;
			else if (diff == 5)id = 31;
			else if (diff == 6)id = 27;
			else if (diff == 7)id = 32;
			else if (diff == 8)id = 33;
			else if (diff == 9)id = 30;
			if (id > -1) {
				playEffect(id, 1, 1);
			}
			drawItemIcons(musicTrack, difficulty2, musicVolume);
			musicVolume = 0;
			musicTrack = 0;
		}
		difficulty2 = 0;
		removeEntities(51);
		removeEntities(52);
		removeEntities(54);
		popStateValue();
	}

	/**
	 * @return the value of the selected entry in {@code arrowBytes}, or 0 when
	 *         nothing is selected
	 */
	private static int getCurrentTier() {
		// A negative currentValue means nothing is selected. The stored byte may be negative, and
		// callers use its sign.
		if (currentValue < 0) {
			return 0;
		}
		return arrowBytes[currentValue];
	}

	/** Picks the status text from {@code labels} and caches its measured width. */
	private static void updateStatusText() {
		int code = -1;
		if (endFlag) {
			// endFlag takes priority, then state 9, then the selected entry's own label index.
			code = 420;
		} else if (peekState() == 9) {
			int tier = getCurrentTier();
			if (tier < 0)code = 428;
			else if (tier == 0)code = 427;
			else if (difficulty2 >= 3 && difficulty2 <= 5) code = 421 + difficulty2 - 3;
			else if (difficulty2 >= 7 && difficulty2 <= 9) code = 424 + difficulty2 - 7;
		} else if (currentValue != -1 && pathSteps[currentValue] != -1) {
			code = pathSteps[currentValue];
		}
		if (code != -1) {
			hintText = labels[code];
		} else {
			hintText = "";
		}
		// The cached width is what drawScrollingText compares with the panel width.
		sfxIndex = measureText(4, hintText);
	}

	/**
	 * Draws the status text centred in a panel of the given width; text wider
	 * than the panel scrolls back and forth, pausing at each end.
	 */
	private static void drawScrollingText(int y, int font, int width) {
		setClip((screenWidth >> 1) - width / 2, 0, width, screenHeight);
		int dx;
		if (sfxIndex <= width) {
			dx = (width - sfxIndex) / 2;
		} else {
			int excess = sfxIndex - width;
			// Example: width 100 and text width 150 give excess 50, period 1750 and a 3500-frame
			// cycle. The text rests 250 frames at each end and slides over the 1250 frames
			// between.
			int period = (excess * 2500 / width) + 500;
			int t = frameCounter % (period * 2);
			// Folds t into a triangle wave so the scroll goes out and comes back.
			if (t > period)t = period * 2 - t;
			dx = 0;
			if (t >= 250) {
				if (t <= period - 250)dx = -excess * (t - 250) / (period - 500);
				else dx = -excess;
			}
		}
		drawLabel(font, hintText,(screenWidth >> 1) - width / 2 + dx, y, 20);
		setClip(0, 0, screenWidth, screenHeight);
	}

	/** Stores the unlock bits and rebuilds the set of enabled records from them. */
	private static void applyUnlockFlags(int flags) {
		unlockFlags = flags;
		// 130 sets bits 1 and 7. Only unlock bits 1 to 10 count; bit 0 is ignored.
		recordFlags = 130;
		for (int i = 1; i <= 10; i++) {
			if ((unlockFlags & 1 << i) != 0) {
				recordFlags |= 1 << cacheBytes[i - 1];
			}
		}
	}

	/** Creates the turn's units, adds their total to {@code cntB} and places the cursor. */
	private static void computeRewards() {
		m2QgridWF = 0;cmbPeakRank = 0; app = 0; achEvent = 0;
		if (!pauseOverlay && !inGame) {
			createUnit(1, 7, 0);
			int income = 1000;
			if (!needRecover && !covered) {
				// Each extra unit adds 1000 and is passed the income so far. With all three
				// created, cntB grows by 4000.
				if (hasFlag(0) && findIdleRecord(18) > 0 && createUnit(2, 8, 1000) > 0) {
					income += 1000;
					cmbPeakRank = 1000;
					m2QgridWF = 1000;
					app = 1000;
				}
				if (hasFlag(1) && findIdleRecord(19) > 0 && createUnit(3, 2, income) > 0) {
					income += 1000;
					m2QgridWF += 1000;
					app += 1000;
				}
				if (hasFlag(2) && findIdleRecord(20) > 0 && createUnit(4, 4, income) > 0) {
					income += 1000;
					app += 1000;
				}
			}
			cntB += income;
		}
		if (!pauseOverlay && !inGame) {
			int m = getCellIndex(findIdleRecord(7));
			int w = (short) m;
			// High half is x; the low half is sign-extended as y.
			cursorX2 = m >> 16;cursorY2 = w;
		}
		// Cleared so the next call awards income again.
		inGame = false;
	}

	/**
	 * Adds to the running totals and awards the bronze, gold or perfect result
	 * when the combined total first reaches its threshold.
	 */
	private static void onProgress(int a, int b, boolean live) {
		int before = totalA + totalB;
		totalA += a;totalB += b;
		moveCount++;
		// A single call that is not live clears allDone for good; nothing here sets it back.
		if (!live) {allDone = false;} else {
			earlyStopCount++;
		}
		if (!covered) {
			int total = totalA + totalB;
			if (allDone && barMax - barWidth <= 0 && easyScores[(inputState[5] - 1) * 3 + 2] <= 0 && total >= goldScore) {
				int expected = countActiveUnits();int found = 0;
				// Counts units with slot 0 of 5 or more. Type 0 always counts, type 11 counts only
				// while active, and other types never count.
				for (int pi = 1; pi < 31; pi++) {
					if (getSlot(pi, 0) == 0 || getSlot(pi, 0) < 5) {continue;}
					int ty = getSlot(pi, 25);
					if (ty != 0) {
						if (ty == 11 && isActive2(pi)) {found++;}
						continue;
					}
					found++;
				}
				if (expected == found || countActiveUnits() == 0) {
					// Every call must have been live. If the units all match but some call was not
					// live, this returns without checking gold or bronze.
					if (earlyStopCount == moveCount) {
						finishAction();
						removeEntities(96);
						removeEntities(91);
						addEntity(1, 91, -1, 3000);
						// The x position is half the screen width scaled by 122% below 300, 135%
						// from 300 to 359 and 125% above that. For example, width 320 gives 160 *
						// 135 / 100 = 216.
						drawMenuRowFixed(55, (screenWidth >> 1) * ((screenWidth < 300)? 122 : ((screenWidth < 360 && screenWidth >= 300)? 135 : 125)) / 100, calcLayoutOffset() / 2 + 2, 35, 35, 2000, 200, 10);
						drawMenuRowFixed(93, (screenWidth >> 1) * ((screenWidth < 300)? 122 : ((screenWidth < 360 && screenWidth >= 300)? 135 : 125)) / 100, calcLayoutOffset() / 2 + 2, 35, 35, 2500, 1000, 100);
						enqueueAction(8, 337, -1, -1);
						drawMenuRowFixed(94, (screenWidth >> 1) * ((screenWidth < 300)? 122 : ((screenWidth < 360 && screenWidth >= 300)? 135 : 125)) / 100, calcLayoutOffset() / 2 + 2, 35, 35,2500,1000,100);
						// There are three entries per inputState[5] value; the third marks the
						// perfect result so it is awarded once.
						easyScores[(inputState[5] - 1) * 3 + 2] = 1;
						bossKilled = true;
						return;
					}
					return;
				}
			}
			// The before value is taken ahead of the addition, so each threshold fires only on the
			// call that crosses it. Gold returns before bronze, so one jump past both awards only
			// gold.
			if (total >= goldScore && before < goldScore) {
				enqueueAction(8, 173, -1, -1);
				drawMenuRowFixed(55, (screenWidth >> 1) * ((screenWidth < 300)? 122 : ((screenWidth < 360 && screenWidth >= 300)? 135 : 125)) / 100, calcLayoutOffset() / 2 + 2, 35, 35,1500,200,15);
				addEntity(1, 91, -1, 2500);
				drawMenuRowFixed(96, (screenWidth >> 1) * ((screenWidth < 300)? 122 : ((screenWidth < 360 && screenWidth >= 300)? 135 : 125)) / 100, calcLayoutOffset() / 2 + 2, 35, 35, 2000, 1000, 75);
				playEffect(15, 1, 1);
				return;
			}
			if (total >= bronzeScore && before < bronzeScore) {
				enqueueAction(8, 172, -1, -1);
				drawMenuRowFixed(55, (screenWidth >> 1) * ((screenWidth < 300)? 122 : ((screenWidth < 360 && screenWidth >= 300)? 135 : 125)) / 100, calcLayoutOffset() / 2 + 2, 35, 35, 1000, 200, 20);drawMenuRowFixed(95, (screenWidth >> 1) * ((screenWidth < 300)? 122 : ((screenWidth < 360 && screenWidth >= 300)? 135 : 125)) / 100, calcLayoutOffset() / 2 + 2, 35, 35, 1500, 1000, 150);
				playEffect(14, 1, 1);
			}
		}
	}

	/**
	 * Handles an action at the cursor when {@code rx} and {@code ry} are both 0,
	 * otherwise moves the cursor in that direction.
	 */
	private static void processInput(boolean pressed, int rx, int ry) {
		removeEntities(83);
		removeEntities(32);
		if (gameState == 1) {
			if (!pressed) {return;}
			for (int i = 1; i <= 31; i++) {
				if (getSlot(i, 0) == 0) {continue;}
				// Find the last filled waypoint of this unit's route.
				int kb = (i - 1) * 3 * 20;
				// Each unit owns 20 triples in angleTable. The walk stops at the last triple whose
				// next first value is 0 or less.
				while (angleTable[kb + 3] > 0) {kb += 3;}
				short info = angleTable[kb];
				if (info > 0) {interpolateRoute(i, info);}
				resetRoute(i);
				{
					int hp = getSlot(i, 4);
					int hm = getSlot(i, 5);
					setAnimCounter(i, hp >> 14, hm >> 14);
				}
				applyCellEffect(i);
			}
			// This pass runs before the inputLocked check and for any pressed input, move or
			// action.
			cntB = 1000;
		}

		if (inputLocked) {
			return;
		}

		if (rx == 0 && ry == 0) {
			if (completedFlag || !pressed || !pressed) {
				return;
			}
			int cell = findCellIndex(cursorX2, cursorY2);
			boolean consumed = false;

			// A pending item (0 or 1) is applied to the unit under the cursor.
			if (lastNote > -1) {
				// lastNote is -1 when no item is pending, 0 for a bomb and 1 for a charge.
				if (cell > 0 && cell < cellLimit) {
					int unit = getOwnerId(cell);
					int uType = getRecordField(cell, 0);
					if (unit > 0 && uType != 7) {
						if (lastNote == 0) {
							int u = unit;
							if (bombCount > 0 && !isFortified(u)) {
								if (!isFortified(u)) {
									setSlot(u, 21, getSlot(u, 21) | 1);
									updateSpeed(u);
								}
								bombCount--;
								playEffect(24, 1, 1);
							}
						} else if (lastNote == 1) {
							tryUseCharge(unit);
						}
						lastNote = -1;
						consumed = true;
					}
				}
				// A charge with no unit cell falls back to the piece under the cursor. A pending
				// bomb stays pending.
				if (!consumed && lastNote == 1) {
					int moon = pieceAt(cursorX2, cursorY2);
					if (moon > 0) {
						tryUseCharge(moon);
						lastNote = -1;
						consumed = true;
					}
				}
			}

			if (!consumed) {
				int relevant = cell;
				if (relevant > 0 && relevant < 31) {
					// Records 27..31 act only when enabled and not cooling down.
					int seat;
					if (relevant > 0 && relevant <= 31) {
						int rec = cellTypes[(relevant - 1) << 2];
						// When covered, bitFlags bits 27 to 31 enable the records; otherwise
						// inputState 176..180 (level2) or 147..151 does. Record 29 uses armor as
						// its cooldown, and record 31 has no cooldown check.
						seat = (rec == 27
								&& (covered ? (bitFlags & 0x08000000) != 0 : (level2() ? inputState[176] : inputState[147]) > 0)
								&& cooldown27 <= 0
								? 27
								: rec == 28
								&& (covered ? (bitFlags & 0x10000000) != 0 : (level2() ? inputState[177] : inputState[148]) > 0)
								&& cooldown28 <= 0
								? 28
								: rec == 29
								&& (covered ? (bitFlags & 0x20000000) != 0 : (level2() ? inputState[178] : inputState[149]) > 0)
								&& armor <= 0
								? 29
								: rec == 30
								&& (covered ? (bitFlags & 0x40000000) != 0 : (level2() ? inputState[179] : inputState[150]) > 0)
								&& cooldown30 <= 0
								? 30
								: rec == 31
								&& (covered ? (bitFlags & 0x80000000) != 0 : (level2() ? inputState[180] : inputState[151]) > 0)
								? 31
								: -1);
					} else {
						seat = -1;
					}
					if (seat == 27) {
						tryArmTarget(0);
						consumed = true;
					} else if (seat == 28) {
						activateSkill(0);
						consumed = true;
					} else if (seat == 29) {
						tryArmTarget(1);
						consumed = true;
					} else if (seat == 30) {
						activateSkill(1);
						consumed = true;
					} else if (seat == 31) {
						int unit;
						if ((unit = findIdleRecord(31)) > 0 && isSelectable(unit)) {
							bombCount2 |= 1 << unit;
							hasteLeft = 0x3fff;
							addEntity(3, 23, -1, 60000);
						}
						consumed = true;
					} else {
						int field = getRecordField(relevant, 0);
						if (field == 9 && bombCount > 0) {
							// Pressing while any item is pending clears it instead of switching to
							// the other item.
							if (lastNote == -1) {
								lastNote = 0;
							} else {lastNote = -1;}
							consumed = true;
						} else if (8 == field && bonusCount2 > 0) {
							if (lastNote == -1) {
								lastNote = 1;
							} else {lastNote = -1;}
							consumed = true;
						}
					}
				} else if (relevant > 0 && relevant == 1000) {
					// Cell 1000 toggles the charge item without checking bonusCount2.
					if (lastNote == -1) {
						lastNote = 1;
					} else {lastNote = -1;}
					consumed = true;
				}
			}

			if (!consumed) {
				int X = cursorX2;
				int Y = cursorY2;
				int kind = 0;
				int target;
				if ((target = findCellIndex(X, Y)) > 0) {
					kind = getRecordField(target, 0);
				}

				// While needRecover is set, cells of kind 7 are ignored unless tutorialStep is
				// between 27 and 34.
				if (kind != 7 || !(needRecover && (tutorialStep < 27 || tutorialStep > 34))) {
					if (target > 0 && kind != 17) {
						int uid = getOwnerId(target);
						if (uid > 0) {
							int un = getSlot(uid, 1);
							int uType = getSlot(uid, 25);
							if (un == 1 && !isActive2(uid)) {
								// uType must be at least 1 to index cacheBytes.
								byte prof = cacheBytes[uType - 1];
								if (findIdleRecord(prof) > 0) {
									placeUnit(uid, prof);
									adjustLevel(uid, 0);
									return;
								}
								showPrompt(true);
								return;
							}

							if (un == 2) {
								tryQueueBuild(uid, target, kind, false);
								playEffect(12, 1, 1);
								return;
							}

							if (!needRecover) {
								showPrompt(true);
							}
							return;
						}
						if (kind == 8) {
							int coins = covered ? bonusCoins : (level2() ? (int) inputState[162] : (int) inputState[16]);
							if (coins <= 0 || rankUpTimer != 0 || bonusCount2 != 0 || cooldown != 0) {
								showPrompt(true);
								return;
							}
							if (countFreeSlots(currentPlayer) < 5) {
								// The target is packed into the high half, with 0x0010 in the low
								// half.
								addUnitLink(currentPlayer, (target << 16) | 0x0010);
							}
							return;
						}
						if (kind == 32) {
							showPrompt(true);
							return;
						}
						if (target > 0 && countFreeSlots(currentPlayer) == 0) {
							int family = getRecordField(target, 0);
							// Buffs block moves only to families 2 and 4; family 1 and 9 cells
							// never take an ordered move.
							if (!isSameFamily(1, family) && family != 9) {
								if (isSameFamily(2, family) && buffB > 0) {
									showPrompt(true);
									return;
								}
								if (isSameFamily(4, family) && buffC > 0) {
									showPrompt(true);
									return;
								}
								orderMove(currentPlayer, target, 0);
								return;
							}
							if (!needRecover) {
								showPrompt(true);
							}
						}
					} else {
						if (pieceAt(X, Y) > 0) {
							return;
						}
					}
				}
			}
		} else if (!needRecover) {
			// Cursor moves are ignored while needRecover is set.
			moveCursor(packFixed(rx, ry));
			return;
		}
	}

	/**
	 * Moves the cursor one step in the packed direction {@code ptr}: either a
	 * jump between the two grid entry points or the nearest cell with flag 1
	 * found by widening the search step by step.
	 */
	private static void moveCursor(int ptr) {
		if (ptr != 0) {
			int gridEnd = packFixed(gridWidth, gridHeight);
			int fXY = packFixed(cursorX2, cursorY2);
			int delta = ptr;
			int bestTarget = -1;
			boolean jumped = false;
			if (!isInBattleState() && gridOriginY > 0) {
				// A rightward step from gridOriginY jumps to gridStep; a leftward step from
				// gridStep jumps back. Both are packed positions compared with fXY.
				if (fXY == gridOriginY && (delta >> 16) > 0 && (short) delta == 0) {
					if (getSkillRank(7) > 0) {
						bestTarget = gridStep;
						jumped = true;
					}
				} else if ((covered ? -1 : inputState[5] <= 50 ? (inputState[5] - 1) / 10 + 1 : (inputState[5] - 51) / 5 + 6) != 3
						&& fXY == gridStep && (delta >> 16) < 0 && (short) delta == 0) {
					bestTarget = gridOriginY;
					jumped = true;
				}
			}
			if (!jumped) {
				if (!isInBattleState()) {
					markTrailCells(false);
				}
				int bestFP = -1;
				int maxSq = 30000;
				// The direction turned by 90 degrees: halves swapped, new x negated.
				int swapped = delta << 16 | delta >> 16 & 0xffff;
				// With delta (1,0) this gives side (0,1); with delta (0,1) it gives side (-1,0).
				// The side offset alternates sign as dir grows.
				int side = -(swapped >> 16) << 16 & ~0xffff | swapped & 0xffff;
				// dir 1 gives mag 0, dirs 2 and 3 give mag 1 on either side, dirs 4 and 5 give mag
				// 2. Every ring up to dir 5 is searched. After that the search widens only until a
				// cell is found or the probe leaves the grid. With no hit the cursor stays put.
				for (int dir = 1; bestFP < 0 || dir < 6; dir++) {
					int xDir = ((dir & 1) << 1) - 1;
					int mag = dir >> 1;
					int probe;
					if ((probe = fixedAdd(fXY, fixedScale(delta, mag))) == fXY) {
						probe = fixedAdd(probe, delta);
					}
					if (!isFixedInRange(probe, gridEnd)) {
						break;
					}

					// Walk along the direction from the sideways offset while inside the grid.
					int fyProbe = fixedAdd(probe, fixedScale(side, xDir * mag));
					int count = mag;
					while (isFixedInRange(fyProbe, gridEnd)) {
						// Cells are stored row by row: y * gridWidth + x.
						if ((cellCompactFlags[(short) fyProbe * (gridEnd >> 16) + (fyProbe >> 16)] & 1) != 0) {
							int distSq = count * count + mag * mag;
							// Strictly smaller only, so on a tie the first cell found is kept.
							// Cells with a distance of 30000 or more are never chosen.
							if (maxSq > distSq) {
								maxSq = distSq;
								bestFP = fyProbe;
							}
						}
						fyProbe = fixedAdd(fyProbe, delta);
						count++;
					}
				}
				bestTarget = bestFP;
			}
			if (bestTarget >= 0) {
				cursorX2 = bestTarget >> 16;
				cursorY2 = (short) bestTarget;
			}
		}
		// Runs even for a zero direction, so the menu state and the piece under the cursor are
		// always refreshed.
		setMenuState(peekState());
		easyScores2[0] = pieceAt(cursorX2, cursorY2);
	}

}
