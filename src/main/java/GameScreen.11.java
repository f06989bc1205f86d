import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * All game state is static and shared across instances; save and load walk these fields in one
 * fixed order.
 */
public final class GameScreen extends GameCanvas implements Runnable {
   private static int[] intBuffer;
   private static int gameMode;
   private static int gameSubMode;
   private static byte[] resourceBytes;
   private static byte[] levelBytes;
   private static byte[] tileBytes;
   private static int keyState;
   private static int screenHeight;
   private static int tickCount;
   private static int menuIndex;
   private static int menuOffset;
   private static byte[] options;
   private static int loadStep;
   private static String[] texts;
   private static int pendingState;
   private static Graphics graphics;
   private static ByteArrayOutputStream byteOutputStream;
   private static DataOutputStream dataOutputStream;
   private static ByteArrayInputStream byteArrayInputStream;
   private static DataInputStream mydis;
   private static int pauseTimer;
   private static boolean paused;
   private static int selection;
   private static int scrollOffset;
   private static int animFrame;
   private static int animTimer;
   private static int fadeLevel;
   private static int fadeStep;
   private static int shakeTimer;
   private static int shakeAmount;
   private static int messageTimer;
   private static int bonusTimer;
   private static int comboCount;
   private static short[] offsetTable;
   private static int soundId;
   private static int musicId;
   private static int[] slotTable;
   private static byte[] dataInputStream;
   private static byte[] scoreData;
   private static boolean autoSave;
   private static boolean saveLoaded;
   // Entity table: 400 slots of 10 ints each
   // (0 kind, 1/2 position, 3 type, 5 start time, 6 duration, 7..9 extra values).
   private static int[] pathX;
   private static boolean canJump;
   private static int animFrame2;
   private static int beatTimer;
   private static int nextState;
   private static int lastEventTime;
   private static int[] enemyMaxHP;
   private static int gamepadScroll;
   private static int dupRoll;
   private static int eventMax;
   private static String statusText;
   private static int[] cameraOffset;
   private static int[] cameraLimit;
   private static int[] cityTable;
   private static short[] curveData;
   private static int gridHeight;
   private static int musicPatternDelay;
   private static int musicPatternRepeat;
   private static int musicChannel;
   private static int musicAlpha2;
   private static int musicAlpha;
   private static int musicKill;
   private static int musicKill2;
   private static int musicStars2;
   private static int musicChanceFever;
   private static int musicRageTicks;
   private static int curFever;
   private static int rageNotes;
   private static int rageStars;
   private static int countDown;
   private static int musicRage;
   private static int medusaCounter;
   private static int numEnemies;
   private static int darkOffset;
   private static int musicNote;
   private static int musicSubNote;
   private static int shutNeg;
   private static String messageText;
   private static int screenWidth;
   private static int screenRows;
   private static int musicEventDelay;
   private static int notesHad;
   private static int notesHit;
   private static int goodAlpha;
   private static int goodEnergy;
   private static int bgColor;
   private static int finalAlpha;
   private static int rageType;
   private static int createTime;
   private static String titleText;
   private static int passCount;
   private static int HP;
   private static int[] easyScores;
   private static int[] hardScores;
   private static short[] sinTab;
   private static int[] extraCounters;
   private static boolean isMultiplayer;

   private static void loadScoreTable() {
      // Both tables are zeroed first so a missing or unreadable record leaves every score at 0.
      // hardScores must be at least as long as easyScores.
      for (int i = 0; i < easyScores.length; i++) {
         easyScores[i] = 0;
         hardScores[i] = 0;
      }

      for (int table = 0; table < 1; table++) {
         scoreData = null;

         try {
            scoreData = loadRecord("salscores");
            if (scoreData != null) {
               int offset = 0;

               for (int entry = 0; entry < 225; entry++) {
                  // Each score is four big-endian bytes; the masks drop the sign extension of
                  // Java's signed bytes, so 00 00 01 2C gives 256 + 44 = 300. The record must hold
                  // 225 * 4 = 900 bytes. A shorter one throws, which is swallowed and keeps the
                  // entries read so far.
                  int value = scoreData[offset + 0] << 24 & -16777216
                     | scoreData[offset + 1] << 16 & 16711680
                     | scoreData[offset + 2] << 8 & 65280
                     | scoreData[offset + 3] << 0 & 255;
                  if (table == 0) {
                     easyScores[entry] = value;
                  } else {
                     hardScores[entry] = value;
                  }

                  offset += 4;
               }
            }
         } catch (Exception exception) {
         }

         if (scoreData != null) {
            scoreData = null;
            scoreData = null;
         }
      }
   }

   private static void saveGame() {
      if (autoSave) {
         prepareSave();

         // The previous serialized save is dropped before storeProgress; the buffer is rebuilt
         // from scratch below.
         if (dataInputStream != null) {
            dataInputStream = null;
            dataInputStream = null;
         }

         storeProgress();
         // Returning here leaves the save buffer null and also skips finishSave.
         if (isSaveDataInUse()) {
            return;
         }

         try {
            byteOutputStream = new ByteArrayOutputStream();
            dataOutputStream = new DataOutputStream(byteOutputStream);
            // Field order and widths here must match loadGame read for read. The first byte is the
            // enemyMaxHP entry count, which hasSave checks; a count of zero stores only this byte.
            dataOutputStream.writeByte(gamepadScroll);
            if (gamepadScroll > 0) {
               dataOutputStream.writeByte(options[5]);
               dataOutputStream.writeByte(isMultiplayer ? 1 : 0);

               for (int i = 0; i < gamepadScroll; i++) {
                  dataOutputStream.writeInt(enemyMaxHP[i]);
               }

               dataOutputStream.writeInt(dupRoll);
               dataOutputStream.writeInt(passCount);
               dataOutputStream.writeInt(HP);
               dataOutputStream.writeInt(medusaCounter);
               // writeByte keeps only the low 8 bits and readByte sign-extends, so these fields
               // survive a save only within -128..127; 200 would come back as -56.
               dataOutputStream.writeByte(numEnemies);
               dataOutputStream.writeByte(shutNeg);
               dataOutputStream.writeByte(darkOffset);
               dataOutputStream.writeByte(musicNote);
               dataOutputStream.writeByte(musicSubNote);
               dataOutputStream.writeByte(screenWidth);
               dataOutputStream.writeByte(screenRows);
               dataOutputStream.writeInt(musicEventDelay);
               // Shorts round-trip only within -32768..32767.
               dataOutputStream.writeShort(notesHad);
               dataOutputStream.writeShort(notesHit);
               dataOutputStream.writeByte(goodAlpha);
               dataOutputStream.writeByte(goodEnergy);
               dataOutputStream.writeByte(bgColor);
               dataOutputStream.writeByte(finalAlpha);
               dataOutputStream.writeByte(rageType);
               dataOutputStream.writeByte(createTime);

               try {
                  dataOutputStream.writeInt(musicPatternDelay);
                  dataOutputStream.writeInt(musicPatternRepeat);
                  dataOutputStream.writeInt(musicChannel);
                  dataOutputStream.writeByte(musicAlpha2);
                  dataOutputStream.writeByte(musicKill2);
                  dataOutputStream.writeByte(musicStars2);
                  dataOutputStream.writeInt(musicChanceFever);
                  dataOutputStream.writeInt(curFever);
                  dataOutputStream.writeInt(rageNotes);
                  dataOutputStream.writeInt(rageStars);
                  dataOutputStream.writeInt(countDown);
                  dataOutputStream.writeInt(musicRage);
                  dataOutputStream.writeInt(musicRageTicks);
                  dataOutputStream.writeByte(musicAlpha);
                  dataOutputStream.writeByte(musicKill);
               } catch (Exception exception) {
               }

               saveLevels();
               saveState2();
               saveState3();
               saveState();
               writeEntities();
               saveState4();
               dataOutputStream.writeInt(extraCounters[0]);
               dataOutputStream.writeInt(extraCounters[1]);

               // cityTable's length is not written to the save, so loadGame reads back exactly
               // cityTable.length ints; changing the array size makes existing saves unreadable.
               for (int i = 0; i < cityTable.length; i++) {
                  dataOutputStream.writeInt(cityTable[i]);
               }
            }

            // The bytes stay in dataInputStream after being stored, so hasSave and loadGame work
            // from them without reading the record again.
            dataInputStream = byteOutputStream.toByteArray();
            byteOutputStream = null;
            dataOutputStream = null;
            saveRecord("sal", dataInputStream);
         } catch (Exception exception) {
         }
      }

      finishSave();
   }

   private static boolean hasSave() {
      // A positive first byte means at least one enemyMaxHP entry was written, the only case in
      // which saveGame writes the rest of the state.
      if (dataInputStream != null && dataInputStream[0] > 0) {
         return true;
      } else {
         return false;
      }
   }

   private static boolean loadGame() {
      if (dataInputStream == null) {
         return false;
      } else {
         // gamepadScroll is rebuilt by counting entries as they are read, so it equals the number
         // actually restored.
         gamepadScroll = 0;

         try {
            byteArrayInputStream = new ByteArrayInputStream(dataInputStream);
            mydis = new DataInputStream(byteArrayInputStream);
            // A count of zero or less reads nothing further but still counts as a successful load.
            int count = mydis.readByte();
            if (count > 0) {
               options[5] = mydis.readByte();
               isMultiplayer = mydis.readByte() > 0 ? true : false;

               while (count-- > 0) {
                  enemyMaxHP[gamepadScroll] = mydis.readInt();
                  gamepadScroll++;
                  if (peekState() == 7) {
                     popStateValue();
                  }
               }

               dupRoll = mydis.readInt();
               passCount = mydis.readInt();
               HP = mydis.readInt();
               medusaCounter = mydis.readInt();
               numEnemies = mydis.readByte();
               shutNeg = mydis.readByte();
               darkOffset = mydis.readByte();
               musicNote = mydis.readByte();
               musicSubNote = mydis.readByte();
               screenWidth = mydis.readByte();
               screenRows = mydis.readByte();
               musicEventDelay = mydis.readInt();
               notesHad = mydis.readShort();
               notesHit = mydis.readShort();
               goodAlpha = mydis.readByte();
               goodEnergy = mydis.readByte();
               bgColor = mydis.readByte();
               finalAlpha = mydis.readByte();
               rageType = mydis.readByte();
               createTime = mydis.readByte();

               try {
                  musicPatternDelay = mydis.readInt();
                  musicPatternRepeat = mydis.readInt();
                  musicChannel = mydis.readInt();
                  musicAlpha2 = mydis.readByte();
                  musicKill2 = mydis.readByte();
                  musicStars2 = mydis.readByte();
                  // Values from the stream are forced into range: musicStars2 must be 0..4 and
                  // musicChanceFever non-negative.
                  if (musicStars2 < 0 || musicStars2 > 4) {
                     musicStars2 = 0;
                  }

                  musicChanceFever = mydis.readInt();
                  if (musicChanceFever < 0) {
                     musicChanceFever = 0;
                  }

                  curFever = mydis.readInt();
                  rageNotes = mydis.readInt();
                  rageStars = mydis.readInt();
                  countDown = mydis.readInt();
                  musicRage = mydis.readInt();
                  musicRageTicks = mydis.readInt();
                  musicAlpha = mydis.readByte();
                  musicKill = mydis.readByte();
               } catch (Exception exception) {
               }

               loadLevels();
               loadState2();
               loadState3();
               loadState();
               readEntities();
               loadState4();
               extraCounters[0] = mydis.readInt();
               extraCounters[1] = mydis.readInt();

               for (int i = 0; i < cityTable.length; i++) {
                  cityTable[i] = mydis.readInt();
               }
            }
         } catch (Exception exception) {
            // Any read failure outside the inner group returns false with the fields read so far
            // already overwritten; saveLoaded is left unchanged.
            return false;
         }

         byteArrayInputStream = null;
         mydis = null;
         eventMax = 0;
         saveLoaded = true;
         return true;
      }
   }

   private static void writeEntities() {
      try {
         dataOutputStream.writeBoolean(canJump);
         dataOutputStream.writeInt(animFrame2);
         dataOutputStream.writeInt(beatTimer);
         dataOutputStream.writeInt(nextState);
         dataOutputStream.writeInt(lastEventTime);

         // Each stored slot is written as its index byte followed by all 10 ints; the -1 byte
         // after the loop ends the list for readEntities.
         for (int slot = 0; slot < 400; slot++) {
            int offset = slot * 10;
            int kind = pathX[offset + 0];
            int type = pathX[offset + 3];
            // only entities outside the type range 31..96 (and not 37) are stored
            boolean persistent = kind != 0 && (type < 31 || type > 96) && type != 37;
            if (persistent) {
               dataOutputStream.writeByte(slot);

               for (int i = 0; i < 10; i++) {
                  dataOutputStream.writeInt(pathX[offset + i]);
               }
            }
         }

         dataOutputStream.writeByte(-1);
      } catch (Exception exception) {
      }
   }

   private static void readEntities() {
      try {
         canJump = mydis.readBoolean();
         animFrame2 = mydis.readInt();
         beatTimer = mydis.readInt();
         nextState = mydis.readInt();
         lastEventTime = mydis.readInt();
         clearEntities();

         byte slot;
         // Slot records are read until the -1 marker written by writeEntities.
         while ((slot = mydis.readByte()) != -1) {
            int offset = slot * 10;

            for (int i = 0; i < 10; i++) {
               pathX[offset + i] = mydis.readInt();
            }
         }
      } catch (Exception exception) {
      }
   }

   private static void clearEntities() {
      if (pathX != null) {
         for (int i = 0; i < pathX.length; i++) {
            pathX[i] = 0;
         }
      }

      // The clock restarts at 10000. A lastEventTime of -1 means no stacked label is active, which
      // spawnEntity tests with >= 0.
      animFrame2 = 10000;
      beatTimer = 0;
      nextState = 0;
      lastEventTime = -1;
   }

   private static int addEntity(int kind, int type, int startTime, int duration) {
      // A negative start time means the current entity clock.
      if (startTime < 0) {
         startTime = animFrame2;
      }

      int offset = 0;

      for (int slot = 0; slot < 400; slot++) {
         // Kind 0 marks a free slot, so callers must pass a non-zero kind. The whole slot is
         // zeroed so fields 1, 2 and 7..9 carry nothing from an earlier occupant.
         if (pathX[offset + 0] == 0) {
            for (int i = 0; i < 10; i++) {
               pathX[offset + i] = 0;
            }

            pathX[offset + 0] = kind;
            pathX[offset + 3] = type;
            pathX[offset + 5] = startTime;
            pathX[offset + 6] = duration;
            canJump = true;
            return slot;
         }

         offset += 10;
      }

      // -1 means the table is full; setEntityExtra and setEntityPos do nothing for that value.
      return -1;
   }

   private static void setEntityExtra(int slot, int first, int second, int third) {
      if (slot != -1) {
         pathX[slot * 10 + 7] = first;
         pathX[slot * 10 + 8] = second;
         pathX[slot * 10 + 9] = third;
      }
   }

   private static void setEntityPos(int slot, int x, int y) {
      if (slot != -1) {
         pathX[slot * 10 + 1] = x;
         pathX[slot * 10 + 2] = y;
      }
   }

   private static void removeEntities(int type) {
      int offset = 0;

      for (int slot = 0; slot < 400; slot++) {
         if (pathX[offset + 0] != 0 && pathX[offset + 3] == type) {
            // Only the kind is cleared; addEntity zeroes the rest when the slot is reused.
            pathX[offset + 0] = 0;
         }

         offset += 10;
      }
   }

   private static int findSpecialEntity(int type) {
      int offset = 0;

      for (int slot = 0; slot < 400; slot++) {
         if (pathX[offset + 0] != 0 && pathX[offset + 3] == 53) {
            return slot;
         }

         offset += 10;
      }

      return -1;
   }

   private static void updateEntities(int from, int to) {
      int offset = 0;
      // canJump ends up true only if some entity is still alive after this pass; addEntity also
      // sets it.
      canJump = false;
      // Each call advances the entity clock by 25 units.
      animFrame2 += 25;

      for (int slot = 0; slot < 400; slot++) {
         if (pathX[offset + 0] != 0) {
            if (animFrame2 >= pathX[offset + 5] + pathX[offset + 6]) {
               int base = slot * 10;
               // The start moves forward by one duration, so the next period begins where the last
               // one ended. If the clock jumped several periods, the entity catches up only one
               // period per call.
               pathX[base + 5] = pathX[base + 5] + pathX[base + 6];
               boolean keep = false;
               switch (pathX[base + 3]) {
                  // Type 13 calls updateAllSpeeds once, at the end of its lifetime, and is then
                  // freed.
                  case 13:
                     updateAllSpeeds();
                     break;
                  // Field 7 counts elapsed periods in clock units and field 8 is the limit. With
                  // duration 100, field 7 at 0 and field 8 at 350, the entity is kept twice (7
                  // becomes 100, then 200) and freed at the third expiry, since 200 + 200 is not
                  // below 350.
                  case 15:
                  case 16:
                  case 27:
                  case 28:
                  case 54:
                  case 61:
                     // repeat while another period still fits before the limit
                     if (pathX[base + 7] + 2 * pathX[base + 6] < pathX[base + 8]) {
                        pathX[base + 7] = pathX[base + 7] + pathX[base + 6];
                        keep = true;
                     }
                     break;
                  // These types restart every period and are never freed here; only removeEntities
                  // or clearEntities ends them.
                  case 36:
                  case 41:
                  case 42:
                  case 43:
                  case 82:
                     keep = true;
                     break;
                  default:
                     break;
               }

               if (!keep) {
                  pathX[offset + 0] = 0;
               } else {
                  canJump = true;
               }
            } else {
               canJump = true;
            }
         }

         offset += 10;
      }
   }

   private static void drawEntities(int minType, int maxType) {
      int offset = 0;

      for (int slot = 0; slot < 400; slot++) {
         int kind;
         // Kind 3 is never drawn here, and -1 for either bound disables that bound.
         if ((kind = pathX[offset + 0]) != 0 && kind != 3) {
            int type = pathX[offset + 3];
            if ((minType == -1 || type >= minType) && (maxType == -1 || type <= maxType)) {
               int start = pathX[offset + 5];
               int end = start + pathX[offset + 6];
               if (animFrame2 >= start && animFrame2 < end) {
                  // Drawing happens only while start <= clock < end, so end - start is at least 1
                  // and the division cannot be by zero. Example: 250 elapsed of 1000 gives (250 <<
                  // 14) / 1000 = 4096, a quarter. The shift overflows once elapsed reaches 131072,
                  // so durations must stay below that.
                  int elapsed = animFrame2 - start;
                  // fixed-point progress through the lifetime, 0..16384
                  int progress = (elapsed << 14) / (end - start);
                  int x = pathX[offset + 1];
                  int y = pathX[offset + 2];
                  // Kind 4 follows an anchor: the anchor's values are combined in 14-bit fixed
                  // point, shifted back down, and the stored position acts as an offset from the
                  // result.
                  if (kind == 4) {
                     int anchor = pathX[offset + 7];
                     int anchorX = -32768 + (gridHeight << 14) - getSlot(anchor, 3);
                     anchorX = anchorX * 2 + (fixedMul(getSlot(anchor, 2), getSlot(anchor, 3)) * 2) / 12 + 12 * getSlot(anchor, 2);
                     int anchorY = 14 * getSlot(anchor, 3) - 5 * 16384;
                     x = (anchorX >> 14) + pathX[offset + 1];
                     y = (anchorY >> 14) + pathX[offset + 2];
                  }

                  int screenX = x;
                  int screenY = y;
                  // Kind 1 is already in screen coordinates; every other kind is shifted by the
                  // camera.
                  if (kind != 1) {
                     screenX -= cameraOffset[0];
                     screenY -= cameraOffset[1];
                  }

                  int waveX;
                  int waveY;
                  int frame;
                  int phase;
                  int sprite;
                  int drift;
                  switch (type) {
                     case 11:
                        // Labels get world x and y because drawNumberLabel subtracts the camera
                        // itself.
                        drawNumberLabel(3, x, y, pathX[offset + 7], 0, progress);
                        break;
                     case 12:
                        drawNumberLabel(3, x, y, pathX[offset + 7], pathX[offset + 8], progress);
                        break;
                     case 13:
                        addSprite(1427 + (progress * 5 >> 14), 0, screenHeight / 6, 20, 0);
                        break;
                     case 14:
                        addSprite(1432 + (progress * 5 >> 14), 0, screenHeight / 6, 20, 0);
                        break;
                     case 15:
                        // progress * n >> 14 maps the lifetime to frames 0..n-1; with n = 3,
                        // progress 10923 gives 32769 >> 14 = 2.
                        addSprite(1361 + (progress * 3 >> 14), screenX, screenY, 3, 0);
                        break;
                     case 16:
                        addSprite(1364 + (progress * 5 >> 14), screenX, screenY, 3, 0);
                        break;
                     case 17:
                        // & 511 wraps the index into the table and +128 shifts it by a quarter of
                        // that span; elapsed << 3 >> 5 equals elapsed / 4 for non-negative
                        // elapsed.
                        waveX = sinTab[(elapsed << 3 >> 5) + 128 & 511];
                        waveY = sinTab[elapsed << 4 >> 5 & 511];
                        addSprite(1369, screenX + (waveX * 3 >> 14), screenY + (waveY * 5 >> 14), 3, 0);
                        break;
                     case 18:
                        waveY = sinTab[elapsed << 3 >> 5 & 511];
                        waveX = sinTab[(elapsed << 2 >> 5) + 128 & 511];
                        frame = (elapsed / 200) % 3;
                        addSprite(1371 + frame, screenX + (waveX * 3 >> 14), screenY + (waveY << 3 >> 14), 3, 0);
                        break;
                     case 19:
                        waveX = sinTab[elapsed << 2 >> 5 & 511];
                        waveY = sinTab[(elapsed << 2 >> 5) + 128 & 511];
                        addSprite(1370, screenX + (waveX << 3 >> 14), screenY + (waveY << 3 >> 14), 3, 0);
                        break;
                     case 20:
                        waveY = sinTab[elapsed << 3 >> 5 & 511];
                        waveX = sinTab[(elapsed << 2 >> 5) + 128 & 511];
                        frame = (elapsed / 100) % 3;
                        addSprite(1374 + frame, screenX + (waveX * 3 >> 14), screenY + (waveY << 3 >> 14), 3, 0);
                        break;
                     case 21:
                        // The lifetime is split into two halves of 8192, and frames 1380..1382
                        // show during the first 6553 units of each; phase 4369 gives 13107 / 6553
                        // = frame offset 2.
                        phase = progress;
                        if (progress >= 8192) {
                           phase = progress - 8192;
                        }

                        sprite = -1;
                        if (phase >= 0 && phase < 6553) {
                           sprite = 1380 + (phase * 3 / 6553);
                        }

                        if (sprite != -1) {
                           addSprite(sprite, screenX, screenY, 3, 0);
                        }
                        break;
                     case 22:
                        waveY = sinTab[elapsed << 3 >> 5 & 511];
                        waveX = sinTab[(elapsed << 2 >> 5) + 128 & 511];
                        frame = (elapsed / 200) % 3;
                        addSprite(1377 + frame, screenX + (waveX * 3 >> 14), screenY + (waveY << 3 >> 14), 3, 0);
                        break;
                     case 24:
                        addSprite(1395 + (progress << 3 >> 14), screenX, screenY, 3, 0);
                        break;
                     case 25:
                     case 52:
                        addSprite(1403, screenX, screenY - (progress * 7 >> 14), 3, 0);
                        break;
                     case 26:
                        addSprite(1444 + (progress * 3 >> 14), screenX, screenY - (progress * 25 >> 14), 3, 0);
                        break;
                     case 27:
                        addSprite(1447 + (progress * 3 >> 14), screenX, screenY, 3, 0);
                        break;
                     case 28:
                        addSprite(1450 + (progress * 3 >> 14), screenX, screenY, 3, 0);
                        break;
                     case 41:
                     case 42:
                     case 43:
                        if (type == 43) {
                           screenX += 5;
                           screenY -= 17;
                        }

                        // pulse grows to the middle of the lifetime, then shrinks
                        if (progress >= 8192) {
                           progress = 16384 - progress;
                        }

                        // The folded progress 0..8192 becomes an offset of 0..5 (10 * 8192 >> 14 =
                        // 5), and the sprite moves up and left by it.
                        progress = 10 * progress >> 14;
                        addSprite(838, screenX - progress, screenY - progress, 3, 0);
                        break;
                     case 51:
                        addSprite(1395 + (progress << 3 >> 14), screenX, screenY, 3, 0);
                        break;
                     case 54:
                     case 61:
                        // packed movement: high half for x, low half for y
                        drift = pathX[offset + 9];
                        if (drift != 0) {
                           // Both halves are signed, and the cast to short sign-extends y. For
                           // drift = (3 << 16) | (-2 & 0xFFFF), the sprite has moved 3 right and 2
                           // up by the end of its lifetime.
                           screenX += progress * (drift >> 16) >> 14;
                           screenY += progress * (short)drift >> 14;
                        }

                        addSprite(822 + (progress << 2 >> 14), screenX, screenY, 3, 0);
                        break;
                     case 55:
                     case 82:
                        addSprite(818 + (progress << 2 >> 14), screenX, screenY, 3, 0);
                        break;
                     default:
                        break;
                  }
               }
            }
         }

         offset += 10;
      }
   }

   private static int getEntityProgress(int type, int extra) {
      int offset = 0;

      for (int slot = 0; slot < 400; slot++) {
         if (pathX[offset + 0] != 0 && type == pathX[offset + 3]) {
            int start = pathX[offset + 5];
            int end = start + pathX[offset + 6];
            if (animFrame2 >= start && animFrame2 < end) {
               int elapsed = animFrame2 - start;
               int progress = (elapsed << 14) / (end - start);
               // Types 24 and 84 match only when field 7 equals extra; a non-matching one is
               // skipped and the search goes on. -1 is returned when no matching entity is
               // running.
               switch (type) {
                  case 24:
                  case 84:
                     if (extra == pathX[offset + 7]) {
                        return progress;
                     }
                     break;
                  default:
                     return progress;
               }
            }
         }

         offset += 10;
      }

      return -1;
   }

   private static void drawNumberLabel(int style, int x, int y, int value, int secondValue, int progress) {
      // A secondValue of 0 selects the one-placeholder text 161. Any other value selects text 162
      // and also fills placeholder 2.
      String template = secondValue == 0 ? texts[161] : texts[162];
      String label = replacePlaceholder(template, "" + value, 1);
      if (secondValue != 0) {
         label = replacePlaceholder(label, "" + secondValue, 2);
      }

      drawLabel(3, label);
      // The label rises 7 units over its lifetime.
      int labelY = y - cameraOffset[1] - (progress * 7 >> 14);
      graphics.setColor(16186108);
      drawLabelAt(3, label, x - cameraOffset[0], labelY, 17);
   }

   private static int spawnEntity(int type, int column, int row, int offsetX, int offsetY, int startTime, int duration) {
      int slot = addEntity(2, type, startTime, duration);
      if (slot != -1) {
         // Grid to world, with gridHeight 10, column 3 and row 4: x = (10 - 2 - 4) * 2 + (3 * 4 *
         // 2) / 12 + 3 * 12 = 8 + 2 + 36 = 46, and y = 4 * 14 - 5 = 51.
         int x = (gridHeight - 2 - row << 1) + (column * row << 1) / 12 + column * 12;
         int y = row * 14 - 5;
         // A type-12 label spawned before the previous one's duration has run out moves a further
         // 2 right and 14 up per step of the chain; otherwise the chain restarts. Every type-12
         // label sits another 28 up, and only type 12 updates lastEventTime.
         if (type == 12) {
            // labels spawned in quick succession stack upwards
            if (lastEventTime >= 0 && animFrame2 < lastEventTime + duration) {
               beatTimer = beatTimer + 2;
               nextState = nextState - 14;
            } else {
               beatTimer = 0;
               nextState = 0;
            }

            lastEventTime = animFrame2;
            offsetX += beatTimer;
            offsetY += nextState - 28;
         }

         setEntityPos(slot, x + offsetX, y + offsetY);
      }

      return slot;
   }

   private static void spawnAtAnchor(int type, int anchor, int value, int secondValue) {
      // An anchor of 0 or less spawns nothing. The default lifetime is 650, doubled to 1300 when a
      // second value is shown. Types 24 and 25 use 1000 and sit higher; type 41 uses 1000 with its
      // own offset.
      if (anchor > 0) {
         int column = getRecordField(anchor, 3);
         int row = getRecordField(anchor, 2);
         int offsetX = 6;
         int offsetY = -56;
         int duration = secondValue != 0 ? 1300 : 650;
         if (type != 24 && type != 25) {
            if (type == 41) {
               duration = 1000;
               offsetX = -6;
               offsetY = -42;
            }
         } else {
            duration = 1000;
            offsetY = -70;
         }

         int slot = spawnEntity(type, column, row, offsetX, offsetY, -1, duration);
         // Fields 7 and 8 hold the shown values that drawEntities passes to drawNumberLabel for
         // types 11 and 12.
         setEntityExtra(slot, value, secondValue, 0);
      }
   }
}
