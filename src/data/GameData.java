import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the game data the game reads from its jar, in its plainest working form, into the folder
 * given (src/main/resources): "i" (the start-up tables), "l" (the labels), "g0" (the images). Every value is taken from
 * the code that reads it; the reader is named beside it. The same bytes come out of every run.
 *
 *     java src/data/GameData.java src/main/resources
 */
public class GameData {

    // ---- "i": byteTable (3136 bytes), shortTable (4051 shorts), intTable (295 ints); run() ----
    static byte[] bytes = new byte[3136];
    static short[] shorts = new short[4051];
    static int[] ints = new int[295];

    // Key codes as the phone sends them (MIDP game keys of MicroEmulator's device), stored + 50
    // (keyPressed); 110 marks an unused entry (isKeyHeld, matchesKey).
    static final int UP = -1 + 50, DOWN = -2 + 50, LEFT = -3 + 50, RIGHT = -4 + 50, FIRE = -5 + 50,
            SOFT_LEFT = -6 + 50, SOFT_RIGHT = -7 + 50, CLEAR = -8 + 50, NONE = 110;

    static int digit(int d) {
        // A number key sends its character code, stored + 50 like the game keys: digit(5) = 48 + 5
        // + 50 = 103.
        return '0' + d + 50;
    }

    static void keys(int start, int... codes) {
        for (int i = 0; i < codes.length; i++) {
            // No overlap check: a later call with a lower start overwrites earlier entries.
            shorts[start + i] = (short) codes[i];
        }
    }

    /**
     * Character widths of the text styles 3 to 6 (measureText), for the characters from space to
     * '~' (indexOfChar): the widths of the font the game draws them with (selectFont: the phone's
     * small bold proportional font; on the README's 240x320 screen MicroEmulator's is SansSerif
     * bold 10, a point larger than on its default phone, where these widths leave room).
     */
    static final String WIDTHS = "3,5,5,8,7,10,9,3,5,5,5,8,4,4,4,4,7,7,7,7,7,7,7,7,7,7,4,4,8,8,8,6,"
            + "10,9,7,7,8,6,6,8,8,3,3,7,6,9,8,8,7,8,8,7,7,8,9,11,8,7,7,5,4,5,8,5,"
            + "5,7,7,6,7,7,4,7,7,3,3,7,3,11,7,7,7,7,5,6,5,7,7,9,7,7,5,7,4,7,8";
    /** Line height of that font (getFontHeight). */
    static final int FONT_HEIGHT = 13;

    // ---- menu items: four shorts each from 2866 (activateItem, tryOpenDialog, buildMenuScreen) ----
    // action: 1 opens page param, 2 and 3 run the item's command, 4 toggles setting param,
    // 5 is the volume slider; param 1 on an action-2/3 item asks first (tryOpenDialog);
    // state 2 hides the item (countItems); label: the text shown.
    static void item(int item, int action, int param, int label) {
        // Four shorts an item from 2866: item 36 fills 3010..3013. Page offsets end at 2865, so
        // item 0 sits right after page 17's slot.
        int at = 2866 + item * 4;
        shorts[at] = (short) action;
        shorts[at + 1] = (short) param;
        // The state short starts at 0; only state 2 hides an item.
        shorts[at + 2] = 0;
        shorts[at + 3] = (short) label;
    }

    // ---- menu pages: offset of page p at 2848 + p into the blocks from 2758 (openPage) ----
    // A block: type (0 list, 1 text, 2 own widgets: buildWidgets), title label, then for a list the
    // entry count and the items (-1 is skipped), for a text page the text source and its id.
    static int nextBlock = 0;

    static void page(int page, int type, int title, int... rest) {
        // The page's offset is the block counter before its type is written. Pages may be given in
        // any order, but each only once, and page numbers must stay below 18 so 2848 + page stays
        // below the items at 2866.
        shorts[2848 + page] = (short) nextBlock;
        // The blocks have 90 shorts, 2758..2847; the pages below use 44.
        shorts[2758 + nextBlock++] = (short) type;
        shorts[2758 + nextBlock++] = (short) title;
        for (int value : rest) {
            shorts[2758 + nextBlock++] = (short) value;
        }
    }

    static void list(int page, int title, int... items) {
        int[] rest = new int[items.length + 1];
        // The count includes any -1 entries: the main menu's list holds 8 and its block 11 shorts.
        rest[0] = items.length;
        System.arraycopy(items, 0, rest, 1, items.length);
        page(page, 0, title, rest);
    }

    // ---- "l": the labels, read with readUTF in groups (loadStrings) ----
    static String[] texts = new String[429];

    static final String STORY = "\u001b3:";

    static void text(int id, String value) {
        texts[id] = value;
    }

    public static void main(String[] args) throws IOException {
        String dir = args.length > 0 ? args[0] : "src/main/resources";

        // Key groups (processKeyEvents, processKey, handlePageKey): a packed value names a count and
        // a start here.
        keys(0, UP, digit(2));                     // 131072: up
        // Each packed value is count << 16 | start in these shorts: 131074 = 2 << 16 | 2, the two
        // keys from short 2. Groups must not overlap and must end below short 32, where the width
        // offsets begin.
        keys(2, DOWN, digit(8));                   // 131074: down
        keys(4, LEFT, digit(4));                   // 131076: left
        keys(6, RIGHT, digit(6));                  // 131078: right
        // 196616 = 3 << 16 | 8: three NONE entries, so no key of its own matches this group.
        keys(8, NONE, NONE, NONE);                 // 196616: activate the focus (the select group does)
        keys(11, FIRE, digit(5));                  // 131083: fire in a level
        keys(13, UP, digit(2));                    // 131085: scroll a text up
        keys(15, DOWN, digit(8));                  // 131087: scroll a text down
        // 196625 = 3 << 16 | 17.
        keys(17, FIRE, digit(5), SOFT_LEFT);       // 196625: select; 17 is synthesised (showNotify)
        // Shorts 20 and 21 belong to no group; they hold NONE like the other unused entries.
        keys(20, NONE, NONE);
        // 262166 = 4 << 16 | 22.
        keys(22, FIRE, digit(5), SOFT_LEFT, SOFT_RIGHT); // 262166: leave the title screen
        // Shorts 26..29 likewise belong to no group.
        keys(26, NONE, NONE, NONE, NONE);
        // 131102 = 2 << 16 | 30: shorts 30 and 31, the last before the width offsets at 32.
        keys(30, CLEAR, SOFT_RIGHT);               // 131102: delete a character (editText)

        // Text styles 3..6 share one width table at byte 0 (shorts 32..35) and one height
        // (bytes 3096..3099).
        String[] widths = WIDTHS.split(",");
        // 95 widths, one for each character from space (32) to '~' (126): byte n is the width of
        // character 32 + n, so '0' (byte 16) is 7 wide.
        for (int i = 0; i < widths.length; i++) {
            bytes[i] = (byte) Integer.parseInt(widths[i]);
        }
        for (int style = 3; style <= 6; style++) {
            // Offset 0 for every style: all four read the same 95 bytes; style 6 sets short 35 and
            // byte 3099.
            shorts[32 + style - 3] = 0;
            bytes[3096 + style - 3] = FONT_HEIGHT;
        }
        // Bytes 3100.. are the sound types: 0, no sound; the sound groups (shorts 2714..2721)
        // hold none.

        // Label groups (loadStrings, clearStrings, loadText): group g runs from short 1084 + g to
        // 1085 + g, its bytes in "l" from int g. Group 0 is read at start and kept: it holds every
        // label but the last, which the level group 3 holds; groups 1, 2 (title, main menu) are
        // empty and start below 429, since loadStrings reads the first label of a group.
        int[] groupStart = {0, 428, 428, 428, 429, 429, 429, 429};
        for (int g = 0; g < groupStart.length; g++) {
            // Shorts 1084..1091. The writer loop below reads the same array, so the table and the
            // "l" bytes cannot disagree.
            shorts[1084 + g] = (short) groupStart[g];
        }

        // Image groups (loadFrames, shorts 1092..1120): group 0 holds the one blank image and its
        // transformed copy (g0), every frame (shorts 1121..) shows it; the other groups are empty.
        // Frame 733, the frame of a level's story message (paintSplashOverlay, style 4), has its own
        // image in slots 2 and 3 (g0): 180 wide, the width getPanelPos centres (x = screen width / 2 - 90);
        // the message's text box is 9/10 of it (panelTargetWidth, layoutMessage type 11).
        shorts[1092] = 0;
        for (int g = 1; g <= 28; g++) {
            // Groups 1..28 start at image 4, where group 0 ends: group 0 spans images 0..3, the
            // blank image, the panel image and their copies; an equal start and end leaves a group
            // empty.
            shorts[1092 + g] = 4;
        }
        // Short 1854; every other frame keeps 0, the blank image.
        shorts[1121 + 733] = 2;

        // Menu items.
        item(1, 3, 0, 20);    // play
        item(2, 1, 1, 21);    // options: page 1
        item(3, 1, 11, 22);   // help: page 11
        item(4, 1, 3, 23);    // about: page 3
        item(5, 2, 0, 8);     // exit
        item(6, 1, 4, 24);    // statistics: page 4
        item(8, 1, 5, 25);    // high scores: page 5
        item(9, 2, 1, 26);    // sound prompt at the first start: asks first (dialog 9)
        item(10, 1, 16, 30);  // achievements: page 16
        item(11, 2, 0, 31);   // resume
        item(12, 3, 0, 33);   // quit the game in progress
        item(13, 2, 0, 6);    // back
        item(14, 2, 0, 2);    // yes (the dialog's answer)
        item(15, 2, 0, 3);    // no
        item(16, 0, 0, 36);   // more games (setupScreen inserts it on page 0)
        item(19, 4, 0, 37);   // sound on/off: setting 0
        item(20, 4, 1, 38);   // vibration on/off: setting 1
        item(21, 5, 0, 39);   // volume slider: setting 2
        item(27, 3, 0, 13);   // back to the level menu (startGame)
        item(28, 3, 0, 40);   // new game from level 1
        item(30, 3, 1, 43);   // reset progress: asks first
        item(31, 3, 0, 47);   // continue the saved game
        item(36, 3, 0, 12);   // restart the level

        // Pages.
        // Main menu: entries 1..3 are not 0, the spare -1 takes item 16 (setupScreen) and the
        // page shows at most 9 items (pageItems); exit is its right soft key (goBack: item 5).
        list(0, 0, 31, 1, 2, 3, 4, 6, 8, 10, -1);
        list(1, 21, 19, 20, 21, 28, 30, 13);         // options (28 and 30 hidden in a level)
        list(2, 49, 11, 36, 27, 2, 12);              // in-game menu (36 and 27 hidden in the tutorial)
        page(3, 1, 23, 1, 50);                       // about: text 50, then text 133 (openPage)
        page(4, 1, 24, 3, 2);                        // statistics: texts 73..75 (openPage)
        page(5, 1, 25, 3, 1);                        // high scores: the table (formatScores)
        page(11, 2, 22);                             // help: six pages (buildWidgets 11)
        page(16, 2, 30);                             // achievements carousel (buildWidgets 16)

        // Labels.
        text(2, "Yes");           // left soft key while a dialog is open (leftSoftKey)
        text(3, "No");            // right soft key while a dialog is open (rightSoftKey)
        text(4, "%1?");           // dialog text: the item's label (tryOpenDialog, layoutMessage)
        text(5, "Select");        // left soft key (leftSoftKey)
        text(6, "Back");          // right soft key on a sub-page; item 13
        text(8, "Exit");          // right soft key on the main menu; item 5
        text(9, "Back");          // right soft key of the in-game menu: back to the game
        text(10, "On");           // toggle values (drawMenuItemLabel)
        text(11, "Off");
        text(12, "Restart level");
        text(13, "Levels");
        text(19, "Loading");      // busy overlay (paint)
        text(20, "Play");
        text(21, "Options");
        text(22, "Help");
        text(23, "About");
        text(24, "Statistics");
        text(25, "High scores");
        text(26, "Sound");
        text(27, "OK");           // a message's single button (buildMessageWidgets)
        text(28, "Yes");          // a message's left button beside a right one
        text(29, "No");           // a message's right button
        text(30, "Achievements");
        text(31, "Resume");
        text(32, "Name");         // name entry prompt (editText)
        text(33, "Quit");
        text(34, "Clear");        // edit mode: the delete key (group 30)
        text(36, "More games");
        text(37, "Sound");
        text(38, "Vibration");
        text(39, "Volume");
        text(40, "New game");
        text(41, "");             // formatScore: prefix
        text(42, ",");            // formatScore: thousands separator
        text(43, "Reset progress");
        text(46, "%1 %2 %3\n");   // a row of the table after a name entry: rank, name, score (buildHighScoreTable)
        text(47, "Continue");
        text(49, "Menu");
        text(50, "GridGame\nVersion 1.0"); // the about page (page 3), then text 133
        // The statistics page (openPage: page 4, texts 73 to 75 and their values).
        text(73, "Time played %1\nScore %2\nLevels finished %3\nCustomers served %4\n");
        text(74, "Gold levels %1/%2\nLevels played %3/%4\nPerfect levels %5/%6\n");
        text(75, "Best level %1 in %2");
        // The help pages (page 11): six pages, their texts 58, 69, 62, 64, 66, 68 (updateMenu).
        text(58, "Keys: the arrows or 2, 4, 6 and 8 move, fire or 5 selects, the left soft key "
                + "selects, the right soft key goes back. Left and right turn these pages.");
        text(69, "Play opens the level menu: choose a world and a level. A level opens once the "
                + "one before it is finished.");
        text(62, "In a level customers come in and sit down. Move the cursor to a customer and "
                + "press fire to send it to a place that serves its order.");
        text(64, "Press fire on a customer at its place to send your worker there; up to five "
                + "orders wait in the worker's queue.");
        text(66, "Served customers queue at the base: press fire on the base to take their "
                + "money. Reach the bronze mark by the day's end to finish the level.");
        text(68, "After a level spend your money in the shop. The back key opens the game menu.");
        // The achievements (updateAchievements; page 16: names 78 to 98, texts 103 to 123).
        int[] points = {3000, 10000, 25000, 50000, 100000};
        for (int a = 0; a < 5; a++) {
            text(78 + a, points[a] + " points");
            text(103 + a, "Score " + points[a] + " points in all.");
        }
        for (int world = 1; world <= 9; world++) {
            text(82 + world, "World " + world + " done");
            text(107 + world, "Finish the last level of world " + world + ".");
        }
        for (int a = 0; a < 3; a++) {
            text(92 + a, "Level " + (10 + 5 * a));
            text(117 + a, "Finish level " + (10 + 5 * a) + ".");
        }
        text(95, "Game done");
        text(120, "Finish level 75.");
        text(96, "All gold");
        text(121, "Finish level 75 and reach every level's gold mark.");
        text(97, "Game done");
        text(122, "Finish level 75.");
        text(98, "All perfect");
        text(123, "Finish level 75 and every level perfectly.");
        text(76, "%1%2:%3%4:%5%6"); // formatTime: hours, minutes, seconds with their padding
        text(77, "%3%4:%5%6");      // formatTime: minutes and seconds
        text(130, "OK");          // left soft key in edit mode
        // In a level.
        text(154, "Level %1");    // the level menu's status line: the level in its world
        text(161, "+%1");         // a value rising from the board (drawEntities)
        text(162, "+%1 +%2");
        text(169, "Play level %1 again?"); // the intro of a level already scored (state 2)
        text(170, "The day is over: the level is lost."); // game over (state 15)
        // The results (state 16, endLevel's infoText, message type 1): \u0019N: are the code's
        // pictures: 3 the takings, 4 the tips, 5 a rule, 6 the total, 1 the medal.
        text(171, "Takings \u00193:\nTips \u00194:\n\u00195:\nTotal \u00196:\n\u00191:");
        text(172, "Bronze mark reached"); // recordPayment
        text(173, "Gold mark reached");
        text(174, "New best score \u00191: (\u00192: more)"); // state 17 (message type 2)
        text(175, "Achievements ");       // state 18; endLevel adds the achievements' pictures
        text(176, "The shop: choose an upgrade on the board and buy it with fire."); // state 11
        text(178, "%1: %2 Buy it for %3?"); // the purchase prompt: name, description, price
        text(179, "%1: %2 Hire for %3?");
        // What the shop sells (itemTextIndex): a name and beside it a description, %1 and %2 of
        // the purchase prompt (178, 179) and of the short-money message (343, 344). Types 21..26
        // are cells still to be built, which buying makes the seat 1 and the sites 2..6; buying
        // types 1..6 makes them 11..16 (processInput): at 12 and 14 a customer is served in 2 s,
        // not 4 (handleUnitAction), at the others it loses patience half as fast (updateSpeed).
        text(183, "Seat");                 // type 21 (createRandomUnit waits for a free seat)
        text(184, "A new seat: one more customer can come in and wait.");
        text(185, "Comfortable seat");     // type 1
        text(186, "A customer waiting here loses patience half as fast.");
        for (int family = 2; family <= 6; family++) {
            boolean quick = family == 2 || family == 4;
            text(183 + (family - 1) * 4, "Place " + family); // type 20 + family
            text(184 + (family - 1) * 4, "A new place where orders of kind " + family + " are served.");
            text(185 + (family - 1) * 4, (quick ? "Quick place " : "Comfortable place ") + family); // type family
            text(186 + (family - 1) * 4, quick ? "Customers here are served in half the time."
                    : "A customer here loses patience half as fast.");
        }
        // Types 8, 9 and 17 name the next level (ropt 16, 15, 14): the charges the charge machine
        // fills with (updateLevel: chargeCount; tryUseCharge), the tokens of a day (state 5:
        // bombCount; processInput, updateSpeed) and the worker's speed (allocSlot: 120, 140, 160).
        text(207, "Charge machine");
        text(208, "Your worker fills it; a charge gives a customer a step of patience back.");
        for (int level = 1; level < 4; level++) {
            text(207 + level * 2, "Charge machine " + (level + 1));
            text(208 + level * 2, "It fills with " + (level + 1) + " charges.");
        }
        text(215, "Calming token");
        text(216, "Fire on it, then on a customer: it loses patience half as fast while it stays.");
        for (int level = 1; level < 4; level++) {
            text(215 + level * 2, (level + 1) + " calming tokens");
            text(216 + level * 2, "One more token to give each day.");
        }
        for (int level = 0; level < 3; level++) {
            text(223 + level * 2, "Faster worker" + (level > 0 ? " " + (level + 1) : ""));
            text(224 + level * 2, "Your worker walks 1." + (2 + level * 2) + " times as fast as at first.");
        }
        // The helpers 18..20, hired (spawnPlayerUnits): unit 2 fills the charge machine (updateLevel),
        // units 3 and 4 serve the sites of families 2 and 4 (tryQueueService).
        text(229, "Machine helper");
        text(230, "Fills the charge machine for you each time it is empty.");
        text(231, "Helper at place 2");
        text(232, "Serves the customers at every place 2 for your worker.");
        text(233, "Helper at place 4");
        text(234, "Serves the customers at every place 4 for your worker.");
        // The boosters, fired once a day (processInput, isCellActive): 27 and 29 (startSlowClock;
        // updateSpeed), 28 and 30 (activateSkill), 31 (applyHappyMinute: a customer paying at the base).
        text(235, "Slow clock");
        text(236, "Fire on it once a day: for 30 s customers lose patience half as fast.");
        text(237, "Good cheer");
        text(238, "Fire on it once a day: every customer gets a step of patience back.");
        text(239, "Happy minute");
        text(240, "Fire on it once a day: for a minute each customer who pays gets a step of patience back.");
        text(182, "There is nothing your money can buy."); // state 14
        text(343, "%1: %2 It costs %3.");   // not enough money
        text(344, "%1: %2 Hiring costs %3.");
        text(345, "It costs %1.");
        text(304, "Money ");      // the level menu's status line: the money
        for (int world = 1; world <= 10; world++) {
            text(305 + world, "World " + world); // the level menu's world names (306 + world)
        }
        text(141, "Reset all progress?"); // dialog 30 (screenTitle)
        // The story messages of state 3 (checkStageUnlock, updateOverlay: queueMessage(11, storyTextId +
        // waveIndex)), one a fire (advanceStage), shown as they are (layoutMessage: texts[id]). The
        // overlay fills the box white and draws the text in the colour in use (paintSplashOverlay,
        // paintText), so each starts with a colour code (layoutText: ESC, number, ':'; 3 = 0xf852ce).
        for (int i = 0; i < 5; i++) {
            text(348 + i, STORY + "First visit " + (i + 1) + "/5");      // sequence 0: the first visit
        }
        for (int i = 0; i < 6; i++) {
            text(353 + i, STORY + "Level 50 done " + (i + 1) + "/6");    // sequence 1: level 50 scored
        }
        for (int i = 0; i < 4; i++) {
            text(328 + i, STORY + "Past level 50 " + (i + 1) + "/4");    // sequence 2
            text(332 + i, STORY + "Level 75 done " + (i + 1) + "/4");    // sequence 3: the last level scored
        }
        // Sequence 4, a new world reached: 316 + getTierIndex() - 1; the tier index skips tier 5
        // (levels 51..55), so 316..319 are worlds 2..5 and 320..323 worlds 7..10.
        for (int t = 1; t <= 8; t++) {
            text(316 + t - 1, STORY + "World " + (t < 5 ? t + 1 : t + 2));
        }
        // The tutorial's prompts (updateScript, jumpToStep): main step n shows 246 + n - 1, steps 100..
        // and 300.. show 289 + step - 100 (- 300), steps 200.. show 286 + step - 200. Each says what
        // its step waits for; a step never entered with a prompt (4, 5, 7..11, 19, 21, 23, 28..30,
        // 101, 103, 202, 305) stays empty. 263 is jumpToStep(18) (a wrong answer), 265 jumpToStep(20).
        String[] tutorial = {
            "Press fire to start.",                              // 246 step 1: fire
            "Press fire to let a customer in.",                  // 247 step 2: fire -> advanceScreen
            "A customer comes in.",                              // 248 step 3: it stops moving
            "", "",                                              // 249, 250
            "Press fire to go on.",                              // 251 step 6: fire
            "", "", "", "", "",                                  // 252..256
            "The worker goes to the customer.",                  // 257 step 12: the cursor is on it
            "Wait for the worker.",                              // 258 step 13: worker idle
            "A place is marked. Press fire.",                    // 259 step 14: computeHint(3)
            "The worker goes to the customer.",                  // 260 step 15: the cursor is on it
            "Press fire to go on.",                              // 261 step 16: fire -> jumpToStep(17)
            "Choose an answer.",                                 // 262 step 17: state 8's choice
            "Wrong. Choose again.",                              // 263 step 18: tier 0 or less
            "",                                                  // 264
            "Right.",                                            // 265 step 20: tier above 0
            "",                                                  // 266
            "A place is marked. Press fire.",                    // 267 step 22: computeHint(4)
            "",                                                  // 268
            "The worker goes to the customer.",                  // 269 step 24: the cursor is on it
            "Wait for the worker.",                              // 270 step 25: worker idle
            "Wait for the customer.",                            // 271 step 26: it stops moving
            "The worker goes to the customer.",                  // 272 step 27: the cursor is on it
            "", "", "",                                          // 273..275
            "Press fire to go on.",                              // 276 step 31
            "Press fire to go on.",                              // 277 step 32
            "Press fire to go on.",                              // 278 step 33
            "Press fire to end the tutorial.",                   // 279 step 34: fire -> startGame
        };
        for (int i = 0; i < tutorial.length; i++) {
            text(246 + i, tutorial[i]);
        }
        text(286, "A new customer comes in.");                   // step 200: arrow on it
        text(287, "Press fire to go on.");                       // step 201: fire
        text(289, "Put the customer on a free place.");          // step 100: on a family-2 site
        text(291, "Put the customer on the marked place.");      // steps 102, 302: family 3
        text(293, "Put the customer on the marked place.");      // step 304: family 4
        // writeUTF throws NullPointerException on null, and the writer loop covers every id from 0
        // to 428, gaps included, so unset labels become empty strings.
        for (int i = 0; i < texts.length; i++) {
            if (texts[i] == null) {
                texts[i] = "";
            }
        }

        ByteArrayOutputStream labels = new ByteArrayOutputStream();
        DataOutputStream l = new DataOutputStream(labels);
        // Eight starts bound seven groups: the last start, 429, is only the end of group 6.
        for (int g = 0; g + 1 < groupStart.length; g++) {
            // The byte offset of the group's first label: group 0 is 0; groups 4..6, being empty,
            // all get the total size.
            ints[g] = l.size();
            for (int id = groupStart[g]; id < groupStart[g + 1]; id++) {
                // writeUTF writes a two-byte length and modified UTF-8: "Yes" takes 5 bytes. A
                // label over 65535 encoded bytes would throw UTFDataFormatException.
                l.writeUTF(texts[id]);
            }
        }

        ByteArrayOutputStream tables = new ByteArrayOutputStream();
        DataOutputStream i = new DataOutputStream(tables);
        // The order is fixed: 3136 bytes, then 4051 shorts and 295 ints, all big-endian, 12418
        // bytes in all; only ints 0..6 are set, the rest stay 0.
        i.write(bytes);
        for (short s : shorts) {
            i.writeShort(s);
        }
        for (int n : ints) {
            i.writeInt(n);
        }
        write(dir + "/i", tables.toByteArray());
        write(dir + "/l", labels.toByteArray());

        // "g0", image group 0 (readFrameGroup): the missing art, one blank image, 3 by 3 pixels of
        // true colour with alpha (code 255, four bytes a pixel: red, green, blue, alpha), plain
        // grey, so that where a picture is drawn a mark shows; and one copy of it, flipped
        // (transform code 1). Three pixels a side, since a panel (drawPanel) cuts its image in
        // thirds.
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        DataOutputStream g = new DataOutputStream(image);
        // Image header: width and height as shorts, then the pixel code.
        g.writeShort(3);
        g.writeShort(3);
        g.writeByte(255);
        for (int pixel = 0; pixel < 3 * 3; pixel++) {
            // Grey 0x80 in each channel, alpha 0xff, fully opaque.
            g.write(new byte[] {(byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0xff});
        }
        // The two bytes after the pixels: one copy, with transform code 1. The image and its copy
        // take slots 0 and 1, so the next image lands in slot 2.
        g.writeByte(1);
        g.writeByte(1);
        // 180 by 3: the width getPanelPos centres, the height cut in thirds.
        g.writeShort(180);
        g.writeShort(3);
        g.writeByte(255);
        for (int pixel = 0; pixel < 180 * 3; pixel++) {
            g.write(new byte[] {(byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0xff});
        }
        g.writeByte(1);
        g.writeByte(1);
        write(dir + "/g0", image.toByteArray());

        write(dir + "/b0", levelData());
    }

    // ---- "b0": the level data block (loadBlock, loadIntArray, loadShortArray at 0..53168) ----
    static byte[] b0 = new byte[53168];

    static void putInt(int offset, int value) {
        b0[offset] = (byte) (value >> 24);
        b0[offset + 1] = (byte) (value >> 16);
        // Big-endian, as readInt expects: 300 is 00 00 01 2C.
        b0[offset + 2] = (byte) (value >> 8);
        b0[offset + 3] = (byte) value;
    }

    /** A board cell (cellGrid): floor in bits 24..31, decor 16..23, kind 8..15. */
    static int cell(int kind) {
        // Floor 1, decor 0, kind in bits 8..15: cell(10) = 0x01000A00. A kind of 256 or more would
        // spill into the decor bits.
        return 1 << 24 | kind << 8;
    }

    static byte[] levelData() {
        // Multi-tap characters (editText, processKeyEvents): keyChars, 51 bytes from 0, and the
        // start of each digit key's characters, 11 bytes from 51 (key d runs to the start of d + 1).
        String[] keyChars = {" 0", ".,-1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9"};
        int at0 = 0;
        for (int d = 0; d < 10; d++) {
            // Start of key d's characters: key 2 ("ABC2") starts at 6, after " 0" and ".,-1", and
            // ends at 10.
            b0[51 + d] = (byte) at0;
            for (int c = 0; c < keyChars[d].length(); c++) {
                b0[at0++] = (byte) keyChars[d].charAt(c);
            }
        }
        // The end of key 9's characters, 40: key d reads up to b0[52 + d], so key 9 needs this
        // eleventh entry. Bytes 40..50 stay zero.
        b0[61] = (byte) at0;
        // storyLayout (openStory: 228 bytes from 102, 114 shorts), six shorts a row, one row a
        // story message (waveIndex); sequences 0..3 start at rows 0, 5, 11, 15 (getFrameBase: 0,
        // 30, 66, 90) and have 5, 6, 4, 4 rows (hasNextWave); sequence 4 reads row 0. Short 2:
        // the bottom frame's transform (getStatusLevel); 3: the box style (getStatusCode); 4: the
        // width of a style-5 box (updateOverlay); 5: the height a style-1/3 box keeps clear
        // (getScaledValue: layoutMessage, paintSplashOverlay); 4 and 5 scaled by 362/1024; 0 and 1
        // are read nowhere. getStatusCode and getStatusLevel return before the table outside and
        // inside challenge mode, and the style is 4, so 4 and 5 go unused: the table stays zero.
        // levelTable (setupScreen, getLevelValue): 75 levels of 8 ints from 330; column 2 is the
        // gold mark (getSlotType, the HUD's '+', achievement 18), column 1 the bronze mark
        // (initLevel); bronze below gold (recordPayment tests gold first).
        // Columns 3 to 5 the day (initLevel): its length in seconds, the customer types that come
        // (bits 0..9: types 5..14; level n brings the first n types) and the seconds between two
        // customers.
        for (int level = 0; level < 75; level++) {
            // Int (level * 8 + column) from byte 330: level 2, column 1 is at 330 + 17 * 4 = 398.
            // Level 74, column 7 ends at 2730, where the boards begin; columns 0, 6 and 7 stay 0.
            putInt(330 + (level * 8 + 1) * 4, 100);
            // Gold 300 above bronze 100, as recordPayment requires.
            putInt(330 + (level * 8 + 2) * 4, 300);
            putInt(330 + (level * 8 + 3) * 4, 60);
            // Level 0 gives 1 (type 5 only), level 2 gives 7, and from level 9 on, 1023, all ten
            // types.
            putInt(330 + (level * 8 + 4) * 4, (1 << Math.min(level + 1, 10)) - 1);
            putInt(330 + (level * 8 + 5) * 4, 8);
        }
        // Boards (initLevel): one of 336 ints a stage type (1..10) from 2730, col + row * 12.
        // The door (10) at the top right: units come and go there (createUnit, createRandomUnit,
        // placeUnit 10), entranceCol/entranceRow; the base (7) at row 7 >= 7, column 6 >= 3, its capture
        // queue on the diagonal above it (markTrailCells); two seats (1: createRandomUnit waits
        // for an idle one), sites of families 2 and 3 (the orders below), the shop (17: state 11).
        int[] board = new int[336];
        // Only the 12 by 10 cells of gridSizes get a floor; ints 120..335 stay 0.
        for (int c = 0; c < 120; c++) {
            board[c] = cell(0);
        }
        // Index col + row * 12: 11 is column 11 of row 0.
        board[11 + 0 * 12] = cell(10);
        board[6 + 7 * 12] = cell(7);
        board[1 + 1 * 12] = cell(1);
        board[3 + 1 * 12] = cell(1);
        board[2 + 4 * 12] = cell(2);
        board[9 + 4 * 12] = cell(3);
        board[9 + 8 * 12] = cell(17);
        // A site of family 4: the tutorial's second customer waits on one (updateScript step 305,
        // computeHint(4)).
        board[6 + 3 * 12] = cell(4);
        // The cells the shop sells and the level uses (priceOf, itemTextIndex, processInput): the
        // bombs (9), the charge machine (8), the helpers (18..20), a third seat (21: a seat, 1,
        // once bought) and the boosters (27..31).
        board[0 + 9 * 12] = cell(9);
        board[2 + 8 * 12] = cell(8);
        board[4 + 9 * 12] = cell(18);
        board[5 + 9 * 12] = cell(19);
        board[7 + 9 * 12] = cell(20);
        board[1 + 4 * 12] = cell(21);
        board[0 + 6 * 12] = cell(27);
        board[0 + 7 * 12] = cell(28);
        board[1 + 9 * 12] = cell(29);
        board[3 + 9 * 12] = cell(30);
        board[8 + 9 * 12] = cell(31);
        for (int stage = 0; stage < 10; stage++) {
            for (int c = 0; c < 336; c++) {
                // 1344 bytes a stage: stage 9 ends at 16170, where gridSizes begin. Every stage
                // type gets the same board.
                putInt(2730 + stage * 1344 + c * 4, board[c]);
            }
        }
        // gridSizes (initGameData, initLevel): width and height of each stage type.
        for (int stage = 0; stage < 10; stage++) {
            b0[16170 + stage * 2] = 12;
            b0[16170 + stage * 2 + 1] = 10;
        }
        // The customers' orders (orderSets, orderSetBounds, createRandomUnit): one zero-ended list
        // of order bytes a customer type 5..14, at most ten zeros in the 121 bytes; bit 0 is
        // order 2 (a site of family 2), then order 10 (pay at the base) follows by itself.
        for (int type = 0; type < 10; type++) {
            // One order byte a list: the next byte, left 0, ends it, so the lists fill 20 bytes as
            // pairs [1, 0].
            b0[31854 + type * 2] = 1;
        }
        for (int at = 31854 + 20; at < 31854 + 121; at++) {
            // The padding is spaces, not zeros, so it adds no list ends and the ten zeros stay the
            // only ones; it ends at 31975, where unitFamilies begin.
            b0[at] = ' ';
        }
        // unitFamilies (processInput, createRandomUnit, handleUnitAction): order 1..11 -> family.
        // The tutorial (advanceScreen, updateScript) reads order 2 at a family-2 site (step 101),
        // order 4 at family 3 (steps 103, 303) and order 6 at family 4 (step 305).
        byte[] families = {1, 2, 3, 3, 5, 4, 2, 3, 4, 7, 10};
        // Index 0 is order 1: orders 2, 4 and 6 map to families 2, 3 and 4, as the tutorial
        // expects; order 10 maps to 7.
        System.arraycopy(families, 0, b0, 31975, 11);
        // levelStats (getLevelStat): customer types 5..14, 16 ints: 0 patience (level 5),
        // 1 time factor, 2 reward row 1..4 (rewardTable), 3 speed (computePath divides by it).
        for (int type = 0; type < 10; type++) {
            // 64 bytes (16 ints) a type: the ten types end at 32626, where unitStats begin.
            int at = 31986 + type * 64;
            // 5 << 14 = 81920.
            putInt(at, 5 << 14);
            putInt(at + 4, 30);
            putInt(at + 8, 1);
            // Not zero: computePath divides by it.
            putInt(at + 12, 100);
        }
        // unitStats (getUnitStat): types 1..14, 13 ints; 0 the unit's frame (drawUnit; drawCell
        // draws a helper's cell 18..20 with the frame of unit 2..4, or the one before it before
        // it is hired); 3, 5 and 7 are frame counts that drawUnit takes a remainder by.
        for (int type = 0; type < 14; type++) {
            // 52 bytes (13 ints) a type: the 14 types end at 33354, where rewardTable begins.
            int at = 32626 + type * 52;
            putInt(at, 10);
            // Frame counts of 1: a remainder by 1 is always 0, while a 0 here would throw
            // ArithmeticException.
            putInt(at + 3 * 4, 1);
            putInt(at + 5 * 4, 1);
            putInt(at + 7 * 4, 1);
        }
        // rewardTable (handleUnitAction): the tip, in percent, 4 rows of 5.
        for (int at = 33354; at < 33374; at++) {
            // 20 bytes, 33354..33373, a tip of 10 percent everywhere.
            b0[at] = 10;
        }
        // prices (priceOf): 31 shop prices.
        for (int n = 0; n < 31; n++) {
            // 31 ints, bytes 48716..48839; the rest of b0 stays zero.
            putInt(48716 + n * 4, 100);
        }
        return b0;
    }

    static void write(String name, byte[] data) throws IOException {
        // The folder must exist already: FileOutputStream throws FileNotFoundException otherwise,
        // and it replaces an existing file.
        FileOutputStream out = new FileOutputStream(name);
        out.write(data);
        out.close();
    }
}
