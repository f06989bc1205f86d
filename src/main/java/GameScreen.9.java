import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
	private static int[] intTable;
	private static int loadStep;
	private static int loadTotal;
	private static int loadCount;
	private static byte[] rawData;
	private static byte[] mapData;
	private static byte[] layerData;
	private static byte[] objectData;
	private static int mapWidth;
	private static int mapHeight;
	private static int mapDepth;
	private static byte[] textData;
	private static int textLength;
	private static byte[] stringData;
	private static int screenWidth;
	private static int screenHeight;
	private static int count;
	private static Font fontSmall;
	private static Font fontDefault;
	private static Font fontBold;
	private static int cursorX4;
	private static int ammo;
	private static int clipX2;
	private static int clipY2;
	private static int clipWidth;
	private static int cursorX5;
	private static int currentTime;
	private static int bonus;
	private static int frameDelta;
	private static int combo;
	private static int tickCount;
	private static int[] cursorPos;
	private static byte[] settings;
	private static byte[] glyphOffsets;
	private static int[] layoutValues;
	private static boolean hasPendingLoad;
	private static boolean isPaused;
	private static boolean busy;
	private static int[] itemCounts;
	private static boolean[] keyDown;
	private static boolean[] cleared;
	private static boolean inGame2;
	private static boolean frameReady;
	private static ByteArrayOutputStream byteOut;
	private static DataOutputStream binaryOut;
	private static ByteArrayInputStream byteIn;
	private static DataInputStream inputStream;
	private static boolean playing;
	private static boolean roundStarted;
	private static boolean editLocked;
	private static boolean redrawPending;
	private static boolean inputLocked;
	private static boolean keyUp;
	private static boolean isActive;
	private static boolean isMenuOpen;
	private static boolean commandMode;
	private static boolean stackEnabled;
	private static int[] screenStack;
	private static int[] depthStack;
	private static int screenTop;
	private static int bossHealth;
	private static int bossPhase;
	private static boolean uiReady;
	private static SceneNode[] nodes;
	private static int[] cursorVector;
	private static int focusedNode;
	private static Candidate[] candidates;
	private static int candidateCount;
	private static int viewLeft;
	private static int viewTop;
	private static int viewRight;
	private static int viewBottom;
	private static int scoreSlot;
	private static int[] scoreValues;
	private static String[] scoreNames;
	private static int scrollPos;
	private static int scrollStart;
	private static int scrollDuration;
	private static int scrollStartTime;
	private static int scrollDistance;
	private static int scrollVelocity;
	private static int scrollTimeAccum;
	private static int selectedItem;
	private static int confirmedItem;
	private static String scrollText;
	private static short[] rowOffsets;
	private static int rowHeight;
	private static int rowCount;
	private static int visibleRows;
	private static int currentRow;
	private static String statusText;
	private static byte[] attrData;
	private static boolean actionPending;
	private static Entity[] units;
	private static int unitCursor;
	private static int bookmark;
	private static int primaryTarget;
	private static int secondaryTarget;
	private static int[] channelSteps;
	private static short[] angleTable;
	private static int[] channelHeaderInts;
	private static int firstScrollNode;
	private static int secondScrollNode;
	private static int holdTime;
	private static int[] colWidths;
	private static boolean altActionUsed;
	private static int anchorNode;
	private static int alphaLevel;
	private static int baseIndex;
	private static int menuCursor;
	private int frameCounter;

	private static void dispatchNodeEvent(int nodeId, int event) {
		if (!uiReady) {
			return;
		}
		if (nodeId == -1) {
			return;
		}
		SceneNode node = nodes[findNodeSlot(nodeId)];
		// Events the node does not listen to bubble up to its parent
		if ((event & node.eventMask) == 0) {
			dispatchNodeEvent(node.parentId, event);
			return;
		}
		// Remember when each event bit last fired
		int bits = event;
		// Only the low 24 event bits get a timestamp. Higher bits such as 4194304 still dispatch,
		// but their time is not recorded.
		for (int bit = 0; bit < 24; bit++) {
			if ((bits & 1) == 1) {
				node.eventTimes[bit] = currentTime;
			}
			bits >>= 1;
		}
		if (event == 128) {
			node.extras[30] = getWorldX(nodeId);
		}
		if (event == 4096) {
			node.extras[31] = getWorldY(nodeId);
		}
		if ((event == 4 || event == 16) && (node.nodeFlags & 0x800) != 0) {
			updateLinkedNode(node.linkedNode);
		}
		if (event == 131072) {
			// Drop queued actions aimed at this node
			for (int i = 0; i < candidateCount; i++) {
				if (candidates[i].nodeId == nodeId) {
					candidateCount--;
					for (int j = i; j < candidateCount; j++) {
						candidates[j].key = candidates[j + 1].key;
						candidates[j].nodeId = candidates[j + 1].nodeId;
						candidates[j].action = candidates[j + 1].action;
						candidates[j].time = candidates[j + 1].time;
					}
					i--;
				}
			}
		}
		if (node.kind != 0) {
			switch (nodes[findNodeSlot(nodeId)].kind) {
				case 1:
					{
						int status = getNodeStatus(nodeId);
						if (event == 4194304) {
							int settingIndex = getNodeAttr(nodeId, 0);
							byte value = (byte) getToggleValue(nodeId);
							// A negative index means the toggle is not bound to a setting. Setting
							// 2 also drives setting 0 and applySetting before the value is saved.
							if (settingIndex >= 0) {
								settings[settingIndex] = value;
								if (settingIndex == 2) {
									if (settings[2] == 0) {
										settings[0] = 0;
									} else {
										settings[0] = 1;
										onSettingEnabled();
									}
									applySetting(settings[2]);
								}
								saveSetting(settingIndex);
							}
						}
						// For 65536 the view is refreshed unless status is 3. For any other event
						// it is refreshed only on 256 or 8192.
						if (event == 65536 ? status != 3 : event == 256 || event == 8192) {
							updateSliderView(nodeId);
						}
						if (event == 2097152) {
							int dx = getCursorValue(0);
							int dy = getCursorValue(1);
							boolean vertical = getNodeAttr(nodeId, 4) != 0;
							boolean increase = false;
							boolean decrease = false;
							// Vertical sliders react only to mostly-vertical drags, where upward
							// (dy < 0) increases. Horizontal sliders react only to
							// mostly-horizontal drags, where rightward increases. Equal dx and dy
							// change nothing.
							if (vertical) {
								if ((dx < 0 ? -dx : dx) < (dy < 0 ? -dy : dy)) {
									if (dy < 0) {
										increase = true;
									}
									if (dy > 0) {
										decrease = true;
									}
								}
							} else if ((dx < 0 ? -dx : dx) > (dy < 0 ? -dy : dy)) {
								if (dx > 0) {
									increase = true;
								}
								if (dx < 0) {
									decrease = true;
								}
							}
							int step = getNodeAttr(nodeId, 5);
							if (increase) {
								setNodeValue(nodeId, getNodeValue(nodeId) + step);
							}
							if (decrease) {
								setNodeValue(nodeId, getNodeValue(nodeId) - step);
							}
						}
						break;
					}
				case 3:
					{
						if (event == 64) {
							setChecked(nodeId, !isChecked(nodeId));
						}
						break;
					}
				default:
					break;
			}
		}
		int[] params = node.params;
		if (event == 64) {
			actionPending = getInputMode() == 1;
		}
		actionPending = true;
		int command = getNodeByte(nodeId, 0);
		// For toggle events applySetting runs here for every node kind, in addition to the setting
		// handling above.
		if (event == 4194304) {
			applySetting(getToggleValue(nodeId));
			return;
		}
		if (event == 64) {
			int key = params[0];
			if (key == 11 && firstScrollNode > -1) {
				moveNode(firstScrollNode, getNodeX(firstScrollNode), screenHeight);
			} else if (key == 12 && firstScrollNode > -1) {
				moveNode(firstScrollNode, getNodeX(firstScrollNode), -screenHeight);
			} else if (key == 14 && secondScrollNode > -1) {
				moveNode(secondScrollNode, getNodeX(secondScrollNode), screenHeight);
			} else if (key == 15 && secondScrollNode > -1) {
				moveNode(secondScrollNode, getNodeX(secondScrollNode), -screenHeight);
			} else {
				if (key == 7 || key == 8) {
					if (key == 7 && unitCursor != bookmark && units[unitCursor].level > 0 && primaryTarget != -1 && getInputMode() == 1) {
						performAction(16640, primaryTarget);
					}
					if (commandMode) {
						if (key == 7) {
							sendCommand(14, 1);
						} else if (key == 8) {
							sendCommand(15, 1);
						}
					} else if ((!playing || !roundStarted && playing) && key == 8) {
						// The top screen id, or 0 when the stack is disabled or empty.
						if (!roundStarted && playing && (stackEnabled && screenTop >= 0 ? screenStack[screenTop] : 0) == 2) {
							closeScreen();
						}
						navigateBack();
					}
				}
				if (key != 10) {
					if (key != 6 && key != 5) {
						if (key == 16640 || key == 16896) {
							performAction(key, nodeId);
							return;
						}
						if (playing) {
							int phase = getGamePhase();
							if (key != 7 && key != 8 || !roundStarted && playing) {
								switch (phase) {
									case 0:
										if (!roundStarted && playing) {
											break;
										}
										handleNodeKey(nodeId, key);
										break;
									default:
										break;
								}
							} else {
								// Once simplified, this returns whenever a selected unit has level
								// above 0 and that level is not 2.
								if (unitCursor != bookmark && units[unitCursor].level > 0 && (unitCursor == bookmark || units[unitCursor].level <= 0 || units[unitCursor].level != 2)) {
									return;
								}
								if (unitCursor != bookmark && units[unitCursor].level > 0 && (primaryTarget != -1 || secondaryTarget != -1) && getInputMode() == 1) {
									int action = 16640;
									// Key 7 with only a secondary target switches to the alternate
									// action 16896 and records that it was used.
									if (key == 7 && primaryTarget == -1 && secondaryTarget != -1) {
										action = 16896;
										altActionUsed = true;
									}
									performAction(action, primaryTarget);
									return;
								}
								if (phase != 12 || getInputMode() != 1) {
									cycleSelection(key == 7);
									return;
								}
							}
						}
					} else {
						if (key == 5) {
							int minimumHold = params[3];
							// Key 5 fires only after the hold has lasted at least params[3] + 75.
							if (holdTime < minimumHold + 75) {
								return;
							}
						}
						if (!commandMode) {
							if (getNodeStatus(nodeId) != 1 && getNodeStatus(nodeId) != 2) {
								return;
							}
							int nodeCommand = getNodeByte(nodeId, 1);
							if (isInputLocked() && isActionBlocked(44, stackEnabled && screenTop >= 0 ? screenStack[screenTop] : 0)) {
								return;
							}
							sendCommand(nodeCommand, 1);
							return;
						}
					}
					return;
				}
				if (getInputMode() == 1 && (getNodeStatus(nodeId) == 1 || getNodeStatus(nodeId) == 2)) {
					postNodeEvent(nodeId, 4194304, true);
					int value = 0;
					// The value is 64 when setting 2 is off and 0 when it is on.
					if (settings[2] == 0) {
						value = 64;
					}
					setNodeValue(nodeId, value);
				}
			}
		} else {
			if (event == 1) {
				openMenu(1);
				return;
			}
			if (event == 65536) {
				int target = nodeId;
				if (!playing) {
					if ((stackEnabled && screenTop >= 0 ? screenStack[screenTop] : 0) == 16) {
						target = getCursorValue(0);
						int index = getNodeByte(target, 0) - 1000;
						// Items 1000 to 1021 map to menuCursor 0 to 21 and to screens 103 to 124.
						if (index >= 0 && index <= 21) {
							menuCursor = index;
							setTransition(3);
							resetTransition();
							pushScreen(7, 103 + menuCursor, -1, -1);
						}
					}
					if ((stackEnabled && screenTop >= 0 ? screenStack[screenTop] : 0) == 11) {
						target = getCursorValue(0);
					}
				}
				if (playing) {
					switch (getGamePhase()) {
						case 0:
							if (!roundStarted && playing) {
								break;
							}
							onNodeTouched(target);
							break;
						default:
							break;
					}
				}
				return;
			}
			if (event != 4) {
				if (event == 16) {
					if (command == 16640) {
						return;
					}
				} else if (event == 8388608 && playing && getGamePhase() == 0 && !actionPending && nodeId == anchorNode && isValidNode(anchorNode)) {
					// Pick the item child closest to the horizontal screen centre
					int closest = 0;
					int bestDistance = 9999999;
					int index = 0;
					// Children are walked through a modulo index. The final step wraps to the
					// first child without being examined. If no child is an item (byte 100 to
					// 109), closest stays 0 and the range check below rejects it.
					int child = nodes[findNodeSlot(anchorNode)].childCount > 0 ? nodes[findNodeSlot(anchorNode)].childIds[0] : -1;
					while (index < nodes[findNodeSlot(anchorNode)].childCount) {
						int itemIndex;
						if (abs((screenWidth >> 1) - getScreenX(child)) < bestDistance && (itemIndex = getNodeByte(child, 0) - 100) >= 0 && itemIndex < 10) {
							bestDistance = abs((screenWidth >> 1) - getScreenX(child));
							closest = child;
						}
						int[] children = nodes[findNodeSlot(anchorNode)].childIds;
						index++;
						child = children[index % nodes[findNodeSlot(anchorNode)].childCount];
					}
					int itemIndex = getNodeByte(closest, 0) - 100;
					if (itemIndex >= 0 && itemIndex < 10) {
						if (alphaLevel != 1) {
							beginSelection();
						}
						baseIndex = itemIndex;
					}
					return;
				}
			}
		}
	}

	private static boolean processKey(int key, boolean pressed) {
		int previousFocus = focusedNode;
		// bossPhase is read before the press event is dispatched, so the gate below uses the phase
		// in effect when the key arrived. Action 0, however, checks the live value.
		int phase = bossPhase;
		beginInput(1);
		cursorVector[0] = key;
		dispatchNodeEvent(focusedNode, pressed ? 1 : 2);
		int result = 0;
		if (phase == 1 || matchesKey(key, 42)) {
			int outcome = 0;
			if (pressed) {
				boolean handled = false;
				int round = 0;
				int fired;
				// Each round fires the round-th candidate that matches this key, is valid and
				// whose time has passed. The loop ends on the first round that finds none. Every
				// fired candidate overwrites outcome, so the last one decides between 2 (not
				// grouped, flag 0x400 clear) and 3 (grouped).
				do {
					int target = -1;
					int matchIndex = 0;
					for (int i = 0; i < candidateCount; i++) {
						if (matchesKey(key, candidates[i].key) && isValidNode(candidates[i].nodeId) && currentTime > candidates[i].time) {
							if (matchIndex == round) {
								int candidateNode = candidates[i].nodeId;
								int action = candidates[i].action;
								if (!isDisabled(candidateNode)) {
									switch (action) {
										case 0:
											if (bossPhase == 1) {
												activateNode(candidateNode);
											}
											break;
										case 1:
											{
												int halfWidth = getNodeWidth(candidateNode) >> 1;
												cursorVector[2] = halfWidth;
												int halfHeight = getNodeHeight(candidateNode) >> 1;
												cursorVector[3] = halfHeight;
												dispatchNodeEvent(candidateNode, 64);
												break;
											}
										default:
											break;
									}
								}
								target = candidates[i].nodeId;
							}
							matchIndex++;
						}
					}
					fired = target;
					if (target != -1) {
						handled = true;
						if (isValidNode(fired) && (nodes[findNodeSlot(fired)].nodeFlags & 0x400) == 0) {
							outcome = 2;
						} else {
							outcome = 3;
						}
					}
					round++;
				} while (fired != -1);
				// Direction keys move focus only when no candidate claimed the key. A move between
				// two grouped nodes reports 3, any other move reports 1.
				if (!handled) {
					boolean moved = false;
					int before = focusedNode;
					if (matchesKey(key, 131074)) {
						moveFocus(0, 1);
						moved = true;
					} else if (matchesKey(key, 131072)) {
						moveFocus(0, -1);
						moved = true;
					} else if (matchesKey(key, 131076)) {
						moveFocus(-1, 0);
						moved = true;
					} else if (matchesKey(key, 131078)) {
						moveFocus(1, 0);
						moved = true;
					} else if (matchesKey(key, 196616)) {
						dispatchNodeEvent(focusedNode, 64);
					}
					if (moved && before != focusedNode) {
						boolean wasGrouped = (nodes[findNodeSlot(before)].nodeFlags & 0x400) != 0;
						boolean isGrouped = (nodes[findNodeSlot(focusedNode)].nodeFlags & 0x400) != 0;
						if (wasGrouped && isGrouped) {
							outcome = 3;
						} else {
							outcome = 1;
						}
					}
				}
			}
			result = outcome;
		}
		boolean previousGrouped = false;
		if (previousFocus != -1 && isValidNode(previousFocus)) {
			previousGrouped = (nodes[findNodeSlot(previousFocus)].nodeFlags & 0x400) != 0;
		}
		endInput();
		// True for a focus move (1). Otherwise true only when the result is not 3 and the
		// previously focused node was not grouped.
		return result != 3 && !previousGrouped || result == 1;
	}

	private static void clampToView(int nodeId, int reserved) {
		layoutNode(nodeId);
		int height = getNodeHeight(nodeId);
		int width = getNodeWidth(nodeId);
		int top = -viewTop;
		int bottom = height - viewBottom;
		int left = -viewLeft;
		int right = width - viewRight;
		// Each limit is clamped to one side of zero: right and bottom never exceed 0, and left and
		// top never drop below 0.
		setNodeBounds(nodeId, right < 0 ? right : 0, bottom < 0 ? bottom : 0, left > 0 ? left : 0, top > 0 ? top : 0);
	}

	/**
	 * This bounds the node so any child centre can be brought to the node's centre. For width 200
	 * with child centres from 40 to 300, left is 60 and right is -200.
	 */
	private static void fitChildren(int nodeId) {
		int minX = Integer.MAX_VALUE;
		int maxX = Integer.MIN_VALUE;
		int minY = Integer.MAX_VALUE;
		int maxY = Integer.MIN_VALUE;
		int index = 0;
		int child = nodes[findNodeSlot(nodeId)].childCount > 0 ? nodes[findNodeSlot(nodeId)].childIds[0] : -1;
		while (index < nodes[findNodeSlot(nodeId)].childCount) {
			int centerX = getNodeX(child) + (getNodeWidth(child) >> 1);
			int centerY = getNodeY(child) + (getNodeHeight(child) >> 1);
			if (centerX < minX) {
				minX = centerX;
			}
			if (centerX > maxX) {
				maxX = centerX;
			}
			if (centerY < minY) {
				minY = centerY;
			}
			if (centerY > maxY) {
				maxY = centerY;
			}
			int[] children = nodes[findNodeSlot(nodeId)].childIds;
			index++;
			child = children[index % nodes[findNodeSlot(nodeId)].childCount];
		}
		int halfWidth = getNodeWidth(nodeId) >> 1;
		int halfHeight = getNodeHeight(nodeId) >> 1;
		int top = halfHeight - minY;
		int bottom = halfHeight - maxY;
		int left = halfWidth - minX;
		int right = halfWidth - maxX;
		setNodeBounds(nodeId, right < 0 ? right : 0, bottom < 0 ? bottom : 0, left > 0 ? left : 0, top > 0 ? top : 0);
		setNodeProp(nodeId, 21, 1);
		setNodeProp(nodeId, 24, 3);
		setNodeProp(nodeId, 25, getNodeWidth(nodeId) >> 1);
		setNodeProp(nodeId, 26, getNodeHeight(nodeId) >> 1);
	}

	// Moves the node's parent so the node lands on (x, y) with the given Graphics-style anchor
	private static void alignNode(int nodeId, int x, int y, int anchor) {
		SceneNode node = nodes[findNodeSlot(nodeId)];
		int localX = toLocalX(nodeId, getWorldX(node.parentId));
		int localY = toLocalY(nodeId, getWorldY(node.parentId));
		int left = node.offsetX + localX;
		int top = node.offsetY + localY;
		int width = getNodeWidth(nodeId);
		int height = getNodeHeight(nodeId);
		if ((anchor & 0xd) == 1) {
			left += width >> 1;
		}
		if ((anchor & 0xd) == 8) {
			left += width;
		}
		if ((anchor & 0x32) == 2) {
			top += height >> 1;
		}
		if ((anchor & 0x32) == 32) {
			top += height;
		}
		moveNode(node.parentId, localX + (x - left), localY + (y - top));
	}

	/**
	 * The record holds 50 ints, then 20 UTF strings, in the same order saveScores writes them. A
	 * read failure is ignored and still returns true with whatever values were read.
	 */
	private static boolean loadScores(int slot) {
		if (scoreValues == null) {
			scoreValues = new int[50];
			scoreNames = new String[20];
		}
		scoreSlot = slot;
		byte[] data;
		if ((data = loadRecord(new StringBuffer().append("420").append(scoreSlot).toString())) != null) {
			try {
				byteIn = new ByteArrayInputStream(data);
				inputStream = new DataInputStream(byteIn);
				for (int i = 0; i < scoreValues.length; i++) {
					scoreValues[i] = inputStream.readInt();
				}
				for (int i = 0; i < scoreNames.length; i++) {
					scoreNames[i] = inputStream.readUTF();
				}
				byteIn = null;
				inputStream = null;
			} catch (Exception e) {}
			return true;
		}
		resetScores(slot);
		return false;
	}

	private static boolean saveScores() {
		if (scoreSlot < 0) {
			return false;
		}
		boolean saved = false;
		try {
			byteOut = new ByteArrayOutputStream();
			binaryOut = new DataOutputStream(byteOut);
			for (int i = 0; i < scoreValues.length; i++) {
				binaryOut.writeInt(scoreValues[i]);
			}
			for (int i = 0; i < scoreNames.length; i++) {
				binaryOut.writeUTF(scoreNames[i]);
			}
			byte[] data = byteOut.toByteArray();
			byteOut = null;
			binaryOut = null;
			saved = saveRecord(new StringBuffer().append("420").append(scoreSlot).toString(), data);
		} catch (Exception e) {}
		return saved;
	}

	private static void resetAllScores() {
		// resetScores changes scoreSlot, so it is restored afterwards.
		int savedSlot = scoreSlot;
		for (int i = 0; i < 1; i++) {
			resetScores(0);
		}
		scoreSlot = savedSlot;
	}

	/**
	 * Layout: ints 0-9 are scores (10000 down to 1000), 10-19 ranks 1-10, 30-39 times in seconds,
	 * and 20-29 and 40-49 zero. Names 0-9 are names and 10-19 are empty. The defaults are saved
	 * straight away, overwriting the slot's record.
	 */
	private static void resetScores(int slot) {
		if (scoreValues == null) {
			scoreValues = new int[50];
			scoreNames = new String[20];
		}
		scoreSlot = slot;
		for (int i = 0; i < 10; i++) {
			scoreValues[i + 10] = i + 1;
			scoreValues[i] = 10000 - i * 1000;
			scoreValues[i + 20] = 0;
			scoreNames[i] = "Ace";
			scoreValues[i + 40] = 0;
			scoreValues[i + 30] = (int) (getTimeMillis() / 1000L);
			scoreNames[i + 10] = "";
		}
		saveScores();
	}

	private static void releaseScores() {
		if (scoreValues != null) {
			for (int i = 0; i < 20; i++) {
				scoreNames[i] = null;
			}
			scoreValues = null;
			scoreNames = null;
		}
	}

	private static String formatScores(int slot) {
		if (scoreSlot != slot) {
			loadScores(slot);
		}
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < 10; i++) {
			buffer.append('\u0014');
			buffer.append(scoreValues[i + 10]);
			buffer.append(' ');
			buffer.append(scoreNames[i]);
			buffer.append('\u0015');
			buffer.append(scoreValues[i]);
		}
		return buffer.toString();
	}

	private static boolean isScrollAnimating() {
		if (scrollStartTime + scrollDuration > currentTime) {
			return true;
		}
		return false;
	}

	/**
	 * Starting a timed scroll cancels any fling.
	 */
	private static void startScroll(int duration, int distance) {
		scrollStart = scrollPos;
		scrollStartTime = currentTime;
		scrollDistance = distance;
		scrollDuration = duration;
		scrollVelocity = 0;
	}

	/**
	 * Velocities add up across calls. A zero distance makes the resting position the one the fling
	 * reaches.
	 */
	private static void flingScroll(int velocity) {
		scrollVelocity += velocity;
		scrollDistance = 0;
	}

	/**
	 * scrollPos is fixed point with 10 fractional bits, while rowOffsets are in pixels, hence the
	 * << 10. The position is kept between 0 and the last row's offset.
	 */
	private static void clampScroll() {
		if (scrollPos < 0) {
			scrollPos = 0;
			return;
		}
		if (rowCount > 0 && scrollPos > rowOffsets[rowCount - 1] << 10) {
			scrollPos = rowOffsets[rowCount - 1] << 10;
		}
	}

	private static void updateScroll() {
		if (scrollText == null) {
			return;
		}
		// The scroll eases in and out around the midpoint. With duration 400 (half 200): elapsed
		// 100 gives position 50 (1/8 of the distance), elapsed 200 gives 200 (half), and elapsed
		// 300 gives 350 (7/8).
		if (scrollStartTime + scrollDuration > currentTime && scrollDuration != 0) {
			// Ease in and out around the middle of the scroll duration
			int elapsed = currentTime - scrollStartTime;
			int fromMiddle = elapsed - (scrollDuration >> 1);
			int distanceFromMiddle = fromMiddle < 0 ? -fromMiddle : fromMiddle;
			int remaining = (scrollDuration >> 1) - distanceFromMiddle;
			int eased = remaining * remaining / (scrollDuration >> 1);
			int progress = (scrollDuration >> 1) - eased;
			if (fromMiddle < 0) {
				progress = -progress;
			}
			int position = progress + (scrollDuration >> 1);
			scrollPos = scrollStart + position * scrollDistance / scrollDuration;
			return;
		}
		if (scrollVelocity != 0) {
			scrollTimeAccum += frameDelta;
			// Apply friction in 10 ms steps
			while (scrollTimeAccum > 10) {
				scrollPos += scrollVelocity;
				scrollStart = scrollPos;
				scrollVelocity = scrollVelocity * 920 >> 10;
				if (scrollVelocity > -10 && scrollVelocity < 10) {
					scrollVelocity = 0;
				}
				clampScroll();
				scrollTimeAccum -= 10;
			}
		} else {
			scrollPos = scrollStart + scrollDistance;
		}
		clampScroll();
		// This reads rowOffsets[i + 1], so rowOffsets needs rowCount + 1 entries. If no row
		// matches, currentRow keeps its previous value.
		for (int i = 0; i < rowCount; i++) {
			if (rowOffsets[i] <= scrollPos >> 10 && rowOffsets[i + 1] > scrollPos >> 10) {
				currentRow = i;
				return;
			}
		}
	}

	private static void selectItem(int item, boolean confirm) {
		// confirmedItem changes only on confirm. selectedItem always follows.
		if (confirm) {
			confirmedItem = item;
		}
		selectedItem = item;
	}
}
