import java.io.ByteArrayOutputStream;
import javax.microedition.lcdui.game.GameCanvas;

// Part of a larger game screen class; other parts hold the remaining members.
// This part covers cell and grid lookups, cell drawing and the board rendering pass.
// Members used here and declared elsewhere:
//   private static void drawSprite(int i1, int i2, int i3, int i4, int i5)
//   private static void drawUnit(int slot, boolean flag, int value)
//   private static void setClip(int x, int y, int width, int height)
//   private static void fillGradientRect(int i1, int i2, int i3, int i4, int i5, int i6, int i7)
//   private static int getSpriteHeight(int i1)
//   private static void loadSprite(int i1)
//   private static int getItemWidth(int i1)
//   private static void drawPlayerUnits(int i1)
//   private static boolean isFeatureEnabled(int i1)
//   private static boolean isAltLayout()
//   private static int getStageType()
//   private static boolean isInBattleState()
//   private static void addMarker(int i1, int i2, int i3, int i4)
//   private static void drawItem(int i1, int i2, int i3, int i4)
//   private static int getRecordField(int i1, int i2)
//   private static int getSlot(int i1, int i2)
//   private static int findIdleRecord(int i1)
//   private static int cellScore(int i1, int i2)
//   private static int cellScoreOf(int i1)
//   private static int findSlotByKey(int i1)
//   private static int flagValue(int i1)
//   private static int getLimit(int i1)
//   private static int frameDelta(int i1, int i2)
//   private static int packFixed(int i1, int i2)
//   private static boolean hasFlag(int i1)
//   private static void layoutMarkers()
public final class GameScreen extends GameCanvas implements Runnable
{
	private static final int ANIM_TICK_CYCLE = 1000;
	private static final int ANIM_TICK_HALF = 500;
	private static final int ANIM_LABEL_CYCLE = 36;

	private static int[] valueTable;
	private static int clipX2;
	private static int clipY2;
	private static byte[] nameBytes;
	private static byte[] levelData;
	private static int dialogX;
	private static int screenWidth;
	private static int screenHeight;
	private static int alertLevel;
	private static int attackValue;
	private static int hasteLeft;
	private static int dotsPhase;
	private static int flashCounter;
	private static int cellSmallGauge;
	private static byte[] inputState;
	private static int cellType;
	private static int cooldown;
	private static ByteArrayOutputStream saveStream;
	private static int menuIndex;
	private static int scrollX;
	private static int scrollY;
	private static int tickCount;
	private static int soundId;
	private static int textOffset;
	private static int pauseTimer;
	private static boolean bossAlive;
	private static byte[] mapData;
	private static byte[] tileData;
	private static boolean gameStarted;
	private static int[] lookupTable;
	private static int animFrame2;
	private static int idleTicks;
	private static int[] cameraOffset;
	private static int[] pendingEffects;
	private static int[] selectedUnits;
	private static int[] cellTypes;
	private static int cellLimit;
	private static int[] gridX;
	private static byte[] captureQueue;
	private static int gridWidth;
	private static int gridHeight;
	private static int[] cellGrid;
	private static int[] cellOwner;
	private static int iconCount;
	private static int markerCount;
	private static int bonusCount2;
	private static int bombCount2;
	private static int bombCount;
	private static int cooldown28;
	private static int armor;
	private static int cooldown30;
	private static int bonusTimer2;
	private static int lastNote;
	private static String hintText;
	private static int localeIndex;
	private static short[] sineTable;
	private static int[] costTable;
	private static short[] cosTable;
	private static boolean hasBonus;
	private static int bitFlags;
	private static int cachedP;
	private static int armorLevel;
	private static boolean[] eventFlags;

	private static int indexOfSlot(int value)
	{
		for (int i = 0; i < 4; i++)
			if (captureQueue[i] == value)
				return i;
		return -1;
	}

	private static int findCellIndex(int x, int y)
	{
		for (int i = 1; i <= cellLimit; i++)
			if (getRecordField(i, 3) == x && getRecordField(i, 2) == y)
				return i;
		return 0;
	}

	private static int getCellIndex(int i) { return packFixed(getRecordField(i, 3), getRecordField(i, 2)); }

	private static int countActiveSlots()
	{
		int count = 0;
		for (int i = 0; i < 4; i++)
			if (captureQueue[i] != 0) count++;
		return count;
	}

	private static int countUsableSlots()
	{
		int count = 0;
		for (int i = 0; i < 4; i++)
		{
			byte slot;
			if ((slot = captureQueue[i]) != 0 && getSlot(slot, 0) != 0
				&& (getSlot(slot, 21) & 0x20) == 0)
				count++;
		}
		return count;
	}

	private static int findFirstSlotOfKindSeven()
	{
		int result = -1;
		for (int i = 0; i < cellTypes.length; i += 4)
		{
			if (cellTypes[i] == 7)
			{
				result = i / 4 + 1;
				break;
			}
		}
		return result;
	}

	private static int getCellType(int i, int j)
	{
		return (cellGrid[i + j * gridWidth] >> 8) & 0xff;
	}

	private static void setCellType(int i, int j, int value)
	{
		int cell = cellGrid[i + j * gridWidth];
		cellGrid[i + j * gridWidth] = (cell & 0xffff00ff) | (value << 8);
	}

	private static void drawEntity(int type, int x, int y)
	{
		int spriteId;
		if ((spriteId = cellOwner[4] + type - 1) == 16738049) { /* no-op */ }
		if (spriteId >= cellOwner[8] && spriteId <= cellOwner[9])
			x -= 11;
		else if (spriteId > cellOwner[9] && spriteId <= cellOwner[10])
			return;

		if (type <= 0 || type > cellOwner[5]) return;
		if (spriteId < 16738049 || spriteId >= 16738082)
		{
			drawSprite(spriteId, x, y, 36, 0);
		}
		else if (spriteId != 16738053) return;
		else drawSprite(1564, x, y, 36, 0);
	}

	private static void drawCell(int slot, int kind, int x, int y, int cellIdx)
	{
		boolean inBattle = isInBattleState();

		int lift = 0;
		if (kind == 10) return;
		if (kind == 32) return;

		if (kind == 27 || kind == 28)
		{
			int spriteId;
			int timer;
			boolean featureOn = isFeatureEnabled(kind);
			if (inBattle || featureOn)
			{
				if (kind == 27) { spriteId = featureOn ? 1427 : 833; timer = bombCount; }
				else { spriteId = featureOn ? 1432 : 834; timer = cooldown28; }

				if (timer > 0)
					spriteId += (timer * 5) >> 14;
				else if ((bombCount2 & (1 << findIdleRecord(kind))) != 0)
					spriteId += 4;
				drawSprite(spriteId, x, y, 33, 0);

				if (timer > 0)
				{
					y -= getSpriteHeight(spriteId);
					drawSprite(1383 + (animFrame2 / 300) % 3, x, y, 3, 0);
				}
			}
			if (inBattle && flagValue(slot) > 0
				&& flagValue(slot) > getLimit(isAltLayout() ? 156 : 6))
				drawSprite(837, x, y - 7, 3, 0);
			return;
		}

		if (kind == 29 || kind == 30)
		{
			boolean featureOn = isFeatureEnabled(kind);
			int spriteId;
			int timer;
			if (inBattle || featureOn)
			{
				if (kind == 29) { spriteId = featureOn ? 1427 : 833; timer = armor; }
				else { spriteId = featureOn ? 1432 : 834; timer = cooldown30; }

				if (timer > 0)
					spriteId += (timer * 5) >> 14;
				else if ((bombCount2 & (1 << findIdleRecord(kind))) != 0)
					spriteId += 4;
				drawSprite(spriteId, x, y, 33, 0);

				if (timer > 0)
				{
					y -= getSpriteHeight(spriteId);
					drawSprite(1383 + (animFrame2 / 300) % 3, x, y, 3, 0);
				}
			}
			if (inBattle && flagValue(slot) > 0
				&& flagValue(slot) > getLimit(isAltLayout() ? 156 : 6))
				drawSprite(837, x, y - 7, 3, 0);
			return;
		}

		if (kind == 31)
		{
			int flag = hasBonus ? (bitFlags & 0x80000000) != 0 ? 1 : 0
				: (isAltLayout() ? inputState[180] : inputState[151]) > 0 ? 1 : 0;
			if (inBattle || flag != 0)
			{
				if (flag != 0)
				{
					int spriteId = 1437;
					int phase;
					if (bonusTimer2 > 0 && (phase = (bonusTimer2 / ANIM_LABEL_CYCLE) % 15 - 10) >= 0)
					{
						if (phase >= 3) phase = 5 - phase;
						spriteId = phase + 1438;
					}
					drawSprite(spriteId, x, y, 33, 0);
				}
				else if (inBattle)
					drawSprite(835, x, y, 33, 0);
			}
			if (inBattle && flagValue(slot) > 0
				&& flagValue(slot) > getLimit(isAltLayout() ? 156 : 6))
				drawSprite(837, x, y - 7, 3, 0);
			return;
		}

		if (!inBattle && kind == 8
			&& (hasBonus ? cachedP : isAltLayout() ? (int) inputState[162] : (int) inputState[16]) == 0)
			return;

		if (kind < 17 || kind > 20)
		{
			int spriteId = 0;
			spriteId = kind + 846 - 1;
			if (gridX[cellIdx] > -1
				&& (gridX[cellIdx] == kind || gridX[cellIdx] == kind - 10))
			{
				if (gridX[cellIdx] == 2)
				{
					spriteId = 861;
					lift = 1;
				}
				else if (gridX[cellIdx] == 3)
				{
					spriteId = 862;
					lift = 1;
				}
				else if (gridX[cellIdx] == 4)
				{
					spriteId = 863;
					lift = 1;
				}
				else if (gridX[cellIdx] == 5)
				{
					spriteId = 864;
					lift = 1;
				}
				else if (gridX[cellIdx] == 6)
				{
					spriteId = 865;
					lift = 1;
				}
				if (lift != 0 && kind >= 12)
					spriteId += 6;
			}
			if (kind > 10) spriteId--;
			if (kind > 16) spriteId -= 4;
			if (kind >= 21 && kind <= 26)
				spriteId = 871 + (kind - 21);

			if (kind != 7 && kind == 8)
			{
				if ((hasBonus ? cachedP : isAltLayout() ? (int) inputState[162] : (int) inputState[16]) == 0)
				{
					spriteId = 877;
				}
				else
				{
					spriteId = 878 + ((hasBonus ? cachedP : isAltLayout() ? (int) inputState[162] : (int) inputState[16]) - 1 << 1);
					if (!inBattle && bonusCount2 > 0)
						spriteId++;
				}
			}
			loadSprite(spriteId);
			lift = getSpriteHeight(spriteId);
			y += 10 - lift;

			drawSprite(spriteId, x, y, 17, 0);
			if (kind == 9)
			{
				int i = inBattle
					? (hasBonus ? armorLevel : isAltLayout() ? (int) inputState[161] : (int) inputState[15])
					: iconCount;
				if (!inBattle)
				{
					if (localeIndex >> 16 == 2 && (short) localeIndex == 1)
						i--;
				}
				int rowY = y + 8;
				int rowX = x - ((i - 1) * 22 / 2) / 2;
				for (int k = 0; k < i; k++)
				{
					// the last icon blinks
					if (k == i - 1 && lastNote == 0 && (idleTicks % ANIM_TICK_CYCLE) < ANIM_TICK_HALF)
					{
						rowX += 11;
						continue;
					}
					drawSprite(1425, rowX, rowY, 3, 0);
					rowX += 11;
				}
			}
		}
		else if (inBattle)
		{
			if (kind == 17)
			{
				int iconId = 743 + (isAltLayout() ? inputState[160] : inputState[14]) * 18;
				drawSprite(910, x, y + frameDelta(1, 10), 33, 0);
				drawItem(iconId, x, y - getItemWidth(iconId), 0);
				drawItem(815, x, y - getItemWidth(815), 0);
			}
			else
			{
				int step = kind - 18;
				int iconId = frameDelta(step + 2, 0);
				if (!hasFlag(step)) iconId--;
				drawSprite(910, x, y + frameDelta(step + 2, 10), 33, 0);
				drawSprite(iconId, x, y, 33, 0);
			}
			lift = 51;
			y -= lift;
		}
		if (inBattle && flagValue(slot) > 0)
		{
			if (kind >= 27 && kind <= 31)
			{
				if (costTable[slot] <= getLimit(isAltLayout() ? 156 : 6))
					return;
			}
			else if ((kind == 8 && (hasBonus ? cachedP : isAltLayout() ? (int) inputState[162] : (int) inputState[16]) == 0)
				|| (kind >= 21 && kind <= 26) || (kind >= 18 && kind <= 20))
			{
				if (flagValue(slot) > getLimit(isAltLayout() ? 156 : 6))
					drawSprite(837, x, y + lift / 4, 3, 0);
				return;
			}
			else
			{
				int bonusShift = 0;
				int matches = 0;
				int slotPos = 0;
				for (int col = 0; col < gridWidth; col++)
				{
					for (int row = 0; row < gridHeight; row++)
					{
						int cellKind;
						cellKind = getCellType(col, row);
						int cellSlot;
						if ((cellSlot = findCellIndex(col, row)) == slot)
							slotPos = matches;
						if (costTable[cellSlot] > 0
							&& ((cellKind != 8) || (hasBonus ? cachedP : isAltLayout() ? (int) inputState[162] : (int) inputState[16]) != 0)
							&& cellKind < 21 && (cellKind < 18 || cellKind > 20)
							&& flagValue(cellSlot) <= getLimit(isAltLayout() ? 156 : 6))
							matches++;
					}
				}

				// the matching cells take turns bobbing their marker
				int turn;
				if (matches > 0 && (turn = idleTicks / 2048 % matches) == slotPos)
				{
					bonusShift = (sineTable[(idleTicks << 4 >> 5) & 0x1ff] * 3) >> 14;
				}

				if (flagValue(slot) <= getLimit(isAltLayout() ? 156 : 6))
				{
					drawSprite(836, x, y + lift / 2 + bonusShift, 3, 0);
					return;
				}
			}
			drawSprite(837, x, y + lift / 2, 3, 0);
		}
	}

	private static void drawBackground()
	{
		if (getStageType() == 1) { drawSprite(1561, -cameraOffset[0] - 14, -cameraOffset[1] - 88, 20, 0); return; }
		if (getStageType() == 2) { drawSprite(1563, -cameraOffset[0] - 14, -cameraOffset[1] - 88, 20, 0); return; }
		if (getStageType() == 3) { drawSprite(1566, -cameraOffset[0] - 14, -cameraOffset[1] - 88, 20, 0); return; }
		if (getStageType() == 4) { drawSprite(1568, -cameraOffset[0] - 14, -cameraOffset[1] - 88, 20, 0); return; }
		if (getStageType() == 5) { drawSprite(1570, -cameraOffset[0] - 14, -cameraOffset[1] - 88, 20, 0); return; }
		if (getStageType() == 6) { drawSprite(1572, -cameraOffset[0] - 14, -cameraOffset[1] - 88, 20, 0); return; }
		if (getStageType() == 7) { drawSprite(1574, -cameraOffset[0] - 14, -cameraOffset[1] - 88, 20, 0); return; }
		if (getStageType() == 8) { drawSprite(1576, -cameraOffset[0] - 14, -cameraOffset[1] - 88, 20, 0); return; }
		if (getStageType() == 9) { drawSprite(1578, -cameraOffset[0] - 14, -cameraOffset[1] - 88, 20, 0); return; }
		if (getStageType() == 10) { drawSprite(1580, -cameraOffset[0] - 14, -cameraOffset[1] - 88, 20, 0); return; }
		int rowShift = gridHeight - 2 << 1;
		fillGradientRect(rowShift + 2 - cameraOffset[0], -19 - cameraOffset[1] - 56, gridWidth * 12, 56, 0, 7892355, 8);
	}

	private static void drawBoard(int mode)
	{
		int idx = 0;
		for (int i = 0; i < 30; i++)
		{
			pendingEffects[idx] = -1;
			idx += 3;
		}
		drawBackground();
		if (getStageType() != 2 && getStageType() != 3 && getStageType() != 4)
		{
			for (int row = -2; row < 0; row++)
				drawPlayerUnits(row);
		}
		int focusEntity = cellOwner[11] - cellOwner[4] + 1;
		boolean inBattle = isInBattleState();
		if (getStageType() == 1)
			drawSprite(1560, -cameraOffset[0] - 14, -cameraOffset[1] - 88, 20, 0);
		else if (getStageType() == 2)
			drawSprite(1562, -cameraOffset[0] - 14, -cameraOffset[1] - 88, 20, 0);
		else if (getStageType() == 3)
			drawSprite(1565, -cameraOffset[0] - 14, -cameraOffset[1] - 88, 20, 0);
		else if (getStageType() == 4)
			drawSprite(1567, -cameraOffset[0] - 14, -cameraOffset[1] - 88, 20, 0);
		else if (getStageType() == 5)
			drawSprite(1569, -cameraOffset[0] - 14, -cameraOffset[1] - 88, 20, 0);
		else if (getStageType() == 6)
			drawSprite(1571, -cameraOffset[0] - 14, -cameraOffset[1] - 88, 20, 0);
		else if (getStageType() == 7)
			drawSprite(1573, -cameraOffset[0] - 14, -cameraOffset[1] - 88, 20, 0);
		else if (getStageType() == 8)
			drawSprite(1575, -cameraOffset[0] - 14, -cameraOffset[1] - 88, 20, 0);
		else if (getStageType() == 9)
			drawSprite(1577, -cameraOffset[0] - 14, -cameraOffset[1] - 88, 20, 0);
		else if (getStageType() == 10)
			drawSprite(1579, -cameraOffset[0] - 14, -cameraOffset[1] - 88, 20, 0);

		if (getStageType() == 2)
		{
			for (int layer = 0; layer < 2; layer++)
			{
				int level = layer;
				for (int unit = 1; unit <= 31; unit++)
				{
					if (getSlot(unit, 0) != 0 && getSlot(unit, 10) == level)
					{
						int excess = getSlot(unit, 2) - 278528;
						int offset = excess > 0 ? excess * 70 / 7 >> 14 : 0;
						int clipHeight = 9 - cameraOffset[1];
						setClip(0, 0, screenWidth, clipHeight);
						drawUnit(unit, false, offset);
						setClip(0, 0, screenWidth, screenHeight);
					}
				}
			}
		}

		// pass 0: entities in the back range, 2: floor and focused entity, 3: other entities and cells
		for (int pass = 0; pass < 4; pass++)
		{
			int rowY = -cameraOffset[1];
			for (int row = 0; row < gridHeight; row++)
			{
				int subPasses = pass < 3 ? 1 : 2;
				for (int sub = 0; sub < subPasses; sub++)
				{
					int rowX = -cameraOffset[0] + (gridHeight - 2 - row << 1);
					for (int col = 0; col < gridWidth; col++)
					{
						int cellX = rowX + ((col * row << 1) / 12 + col * 12);
						int cell = cellGrid[col + row * gridWidth];
						if (pass == 0)
						{
							int entity;
							if ((entity = cell >> 16 & 0xff) >= cellOwner[6] && entity <= cellOwner[7] && entity != focusEntity)
							{
								// offsets are packed as x in the high and y in the low 16 bits
								drawEntity(entity, cellX + ((cellScore(col, row) >> 16) * 362 >> 10),
									rowY + ((short) cellScore(col, row) * 362 >> 10));
							}
						}
						else if (pass != 1)
						{
							if (pass == 2)
							{
								int floor;
								if ((floor = cell >>> 24) > 0)
									drawSprite(cellOwner[2] + floor - 1, cellX, rowY, 36, 0);
								int entity;
								if ((entity = cell >> 16 & 0xff) == focusEntity)
								{
									drawEntity(entity, cellX + ((cellScore(col, row) >> 16) * 362 >> 10),
										rowY + ((short) cellScore(col, row) * 362 >> 10));
								}
							}
							else if (pass == 3)
							{
								if (sub == 0)
								{
									int entity = cell >> 16 & 0xff;
									boolean inBackRange = entity >= cellOwner[6] && entity <= cellOwner[7];
									if (entity > 0 && entity <= cellOwner[5] && !inBackRange)
									{
										drawEntity(entity, cellX + ((cellScore(col, row) >> 16) * 362 >> 10),
											rowY + ((short) cellScore(col, row) * 362 >> 10));
									}
								}
								else
								{
									int kind;
									if ((kind = cell >> 8 & 0xff) > 0 && kind <= 31
										&& (inBattle || kind <= 16 || kind >= 27 && kind <= 31))
									{
										drawCell(inBattle ? findCellIndex(col, row) : 0, kind,
											cellX + 7 + ((cellScore(col, row) >> 16) * 362 >> 10),
											rowY - 7 + ((short) cellScore(col, row) * 362 >> 10), 0);
										if (!inBattle && kind == 8)
										{
											if (bonusCount2 > 0)
											{
												addMarker(1352 + 9 * (30000 - bonusCount2) / 30001, cellX, rowY - 42, 0);
											}
											else
											{
												int cellSlot;
												int slotPos;
												if ((cellSlot = findCellIndex(col, row)) > 0 && (slotPos = findSlotByKey(cellSlot)) >= 0)
													addMarker(slotPos + 1347, cellX, rowY - 42, 0);
											}
										}
										else
										{
											int cellSlot;
											int slotPos;
											if (!inBattle && kind == 7 && countActiveSlots() > 0 && (cellSlot = findCellIndex(col, row)) > 0
												&& (slotPos = findSlotByKey(cellSlot)) >= 0)
												addMarker(slotPos + 1347, cellX - 10, rowY - 42 - 7, 0);
										}
									}
								}
							}
						}
					}
					if (pass == 3 && sub == 1 && (getStageType() != 2 || row >= 2))
						drawPlayerUnits(row);
				}
				rowY += 14;
			}
		}

		if (!inBattle && (hasBonus ? cachedP : isAltLayout() ? (int) inputState[162] : (int) inputState[16]) > 0 && markerCount > 0)
		{
			if (localeIndex >> 16 == 2 && (short) localeIndex == 2)
				markerCount--;
			int packed = getCellIndex(findIdleRecord(8));
			int baseRow = gridHeight - 2;
			int cellX = (baseRow - (short) packed << 1) + ((packed >> 16) * (short) packed << 1) / 12;
			cellX += (packed >> 16) * 12;
			int cellY = (short) packed * 14 - 5;
			int screenX = cellX - cameraOffset[0];
			int screenY = cellY - cameraOffset[1];
			int offsetX = (cellScoreOf(findIdleRecord(8)) >> 16) * 362 >> 10;
			int offsetY = (short) cellScoreOf(findIdleRecord(8)) * 362 >> 10;
			int iconX = screenX + offsetX;
			int iconY = screenY + offsetY;
			iconX += 22;
			iconY -= 14;
			for (int i = 0; i < markerCount; i++)
			{
				iconY += 7;
				iconX++;
				// the last marker blinks
				if (i != markerCount - 1 || lastNote != 1 || idleTicks % ANIM_TICK_CYCLE >= ANIM_TICK_HALF)
					drawSprite(1423, iconX, iconY, 3, 0);
			}
			if (localeIndex >> 16 == 2 && (short) localeIndex == 2)
				markerCount++;
		}
		layoutMarkers();
		if (selectedUnits[0] > 0)
			drawUnit(selectedUnits[0], false, 0);
	}

	private static boolean isCellActive(int index)
	{
		int kind = getRecordField(index, 0);
		if (hasBonus)
			return (bitFlags & 1 << kind) != 0 && (bombCount2 & 1 << index) == 0;
		if (kind >= 27 && kind <= 31)
			return isFeatureEnabled(kind) && (bombCount2 & 1 << index) == 0;
		int tier = hasBonus ? -1 : inputState[5] <= 50 ? (inputState[5] - 1) / 10 + 1 : (inputState[5] - 51) / 5 + 6;
		return (getLimit(22 + (tier - 1 << 2) + (tier > 5 ? 1 : 0)) & 1 << index) != 0
			&& (bombCount2 & 1 << index) == 0;
	}

}
