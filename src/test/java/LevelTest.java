import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Playing a level and its end, by the phone's keys behind the splash (one game, in order). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest {

    @BeforeClass
    public static void toLevelMenu() throws Exception {
        // No to the sound prompt.
        Game.toMainMenu(Game.SOFT_RIGHT);
        // The tutorial and the first visit's story have been seen (ropt 26, 153).
        ((byte[]) Game.field("playerStats"))[26] = 1;
        ((byte[]) Game.field("playerStats"))[153] = 1;
        // Down then Fire takes the main menu's second item into the game.
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertTrue("the level menu", Game.waitFor(() -> Game.flag("inGame") && state() == 0));
    }

    static int state() throws Exception {
        return ((Integer) Game.call("currentState", new Object[0])).intValue();
    }

    static int slot(int unit, int field) throws Exception {
        return ((Integer) Game.call("getSlot", new Object[] {new Integer(unit), new Integer(field)})).intValue();
    }

    /** The first customer (unit type 5 and up) in the given state (slot 1), or 0. */
    static int customer(int unitState) throws Exception {
        // Unit 1 is the worker (type 1), so the search for customers starts at unit 2.
        for (int unit = 2; unit <= 31; unit++) {
            if (slot(unit, 0) >= 5 && slot(unit, 1) == unitState) {
                return unit;
            }
        }
        return 0;
    }

    /** Fire on the level menu (and on the replay prompt, state 2, of a level played before). */
    static void startLevel() throws Exception {
        // At most three presses, each waiting for the state to change: one on the level menu, then
        // one on the replay prompt of a level played before.
        for (int i = 0; i < 3 && state() != 5; i++) {
            int before = state();
            Game.press(Game.FIRE);
            Game.waitFor(() -> state() != before);
        }
        // Unit 1 holding the worker (type 1) shows the board is set up. The half second lets the
        // level settle before keys are sent.
        assertTrue("the level runs", Game.waitFor(() -> state() == 5 && slot(1, 0) == 1));
        Thread.sleep(500);
    }

    /** The day's end at once: the clock at the day's length before the first customer comes. */
    static void endTheDay() throws Exception {
        // No customer has come yet, so the day ends with only the takings the caller set.
        Game.set("dayElapsed", new Integer(Game.intField("dayLength")));
    }

    @Test(timeout = 120000)
    public void a_wonLevelOpensTheShopThenResultsAndAnAchievementAndKeepsMoney() throws Exception {
        startLevel();
        // The takings of a good day, enough for the first achievement (3000 points in all).
        Game.set("takings", new Integer(3000));
        endTheDay();
        assertTrue("the shop", Game.waitFor(() -> state() == 11 && Game.intField("leftButton") > 0));
        // readOptionInt reads the four bytes at 6, which hold the money.
        assertEquals("the takings are the money", 3000, option(6));
        Game.press(Game.FIRE);
        assertTrue(Game.waitFor(() -> state() == 10));
        Game.press(Game.FIRE);
        assertTrue("the buying prompt", Game.waitFor(() -> state() == 12 && Game.intField("leftButton") > 0));
        // It names the cell under the cursor (the worker's, where the shop opens) before its price.
        String name = ((String[]) Game.field("texts"))[((Integer) Game.call("itemTextIndex", new Object[0])).intValue()];
        String prompt = (String) Game.field("savedText");
        assertTrue("the prompt names what it sells: " + prompt, name.length() > 0 && prompt.startsWith(name + ": "));
        Game.press(Game.SOFT_LEFT);
        // Each purchase here costs 100: 3000, then 2900 after the first, then 2800 after the
        // second.
        assertTrue("bought", Game.waitFor(() -> option(6) == 2900 && state() == 10));
        // The place of family 3 above it (9,4), made comfortable.
        Game.press(Game.UP);
        assertEquals(4, Game.intField("boardCursorY"));
        Game.press(Game.FIRE);
        assertTrue(Game.waitFor(() -> state() == 12 && Game.intField("leftButton") > 0));
        Game.press(Game.SOFT_LEFT);
        assertTrue("the place bought", Game.waitFor(() -> option(6) == 2800));
        Game.press(Game.SOFT_LEFT);
        assertTrue("the results", Game.waitFor(() -> state() == 16 && Game.intField("leftButton") > 0));
        // OK leaves them once their count has run up (a press before lays them out anew).
        assertTrue(Game.waitFor(() -> Game.intField("pulseStep") == 6 && Game.intField("pulseProgress") >= 16384));
        Game.press(Game.SOFT_LEFT);
        assertTrue("the achievement is announced", Game.waitFor(() -> state() == 18 && Game.intField("leftButton") > 0));
        assertTrue(((boolean[]) Game.field("achieved"))[0]);
        Game.press(Game.SOFT_LEFT);
        assertTrue("back on the level menu", Game.waitFor(() -> state() == 0));
        byte[] kept = (byte[]) Game.call("loadRecord", new Object[] {"ropt"});
        assertEquals("the money after the purchases is kept", 2800, intAt(kept, 6));
        // Byte 4 is a single byte, the highest level open. Money and points are four-byte ints at
        // 6 and 10.
        assertEquals("level 2 is open", 2, kept[4]);
        assertEquals("the points in all, which the achievements count, are kept", 3000, intAt(kept, 10));
    }

    /** On the level menu the arrows choose among the open levels (ropt 4), the chosen in ropt 5. */
    @Test(timeout = 60000)
    public void b_levelMenuRefusesALockedLevel() throws Exception {
        assertEquals("the level played", 1, Game.option(5));
        // The arrows act once the menu has come in.
        assertTrue("level 2 is open", Game.waitFor(() -> {
            Game.press(Game.RIGHT);
            return Game.option(5) == 2;
        }));
        Game.press(Game.RIGHT);
        assertEquals("level 3 is locked", 2, Game.option(5));
        Game.press(Game.LEFT);
        assertEquals(1, Game.option(5));
    }

    /**
     * Restart level, in the in-game menu once a shop has opened (a_): level 2 is played again from
     * its start. Then it is lost and level 1 chosen again for the cases after. Level 2 (the same
     * world) has the place bought in a_.
     */
    @Test(timeout = 120000)
    public void bb_restartLevelPlaysTheLevelAgainFromItsStart() throws Exception {
        assertTrue(Game.waitFor(() -> {
            Game.press(Game.RIGHT);
            return Game.option(5) == 2;
        }));
        startLevel();
        // 13 is the cell type that the purchase in a_ left at (9,4).
        assertEquals("the place bought on level 1 stays comfortable", 13, cellType(9, 4));
        // Half the day, so a clock below this after the restart shows the level began again.
        int clock = Game.intField("dayLength") / 2;
        Game.set("dayElapsed", new Integer(clock));
        Game.press(Game.SOFT_RIGHT);
        assertTrue("the in-game menu", Game.waitFor(() -> !Game.flag("inGame") && Game.page() == 2));
        // The arrows move the focus once the menu has come in.
        Thread.sleep(1000);
        // Down then Fire chooses the in-game menu's second item, Restart level.
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertTrue("the level from its start", Game.waitFor(() -> Game.flag("inGame") && state() == 5 && Game.intField("dayElapsed") < clock));
        assertEquals("the same level", 2, Game.option(5));
        // With no takings the day ends in game over (state 15), and Right leaves it for the level
        // menu.
        endTheDay();
        assertTrue(Game.waitFor(() -> state() == 15 && Game.intField("leftButton") > 0));
        Game.press(Game.SOFT_RIGHT);
        assertTrue(Game.waitFor(() -> state() == 0));
        // Left is pressed on each poll until level 1 is chosen again.
        assertTrue(Game.waitFor(() -> {
            Game.press(Game.LEFT);
            return Game.option(5) == 1;
        }));
    }

    @Test(timeout = 120000)
    public void c_lostLevelEndsInGameOver() throws Exception {
        startLevel();
        endTheDay();
        assertTrue("game over", Game.waitFor(() -> state() == 15 && Game.intField("leftButton") > 0));
        Game.press(Game.SOFT_RIGHT);
        assertTrue("back on the level menu", Game.waitFor(() -> state() == 0));
    }

    /**
     * On the stage-1 board the cursor steps between the board's places: from the base (6,7) up
     * to the seat (3,1), left to the seat (1,1) where the first customer walks to its seat (the cell's middle, 1.5 cells), down to its order's
     * site (2,4), then right to (9,4) and down to the base, where the customer pays. With the
     * charge machine, its worker and booster 27 bought (ropt 16, 17, 147), the machine fills
     * while the level runs, and the booster, fired at (0,6), ends after its 30 s. The cursor goes
     * there from the base left to the machine (2,8), past the booster 30 (row 9) that is not
     * bought, then up. Booster 29 (ropt 149), down past the machine, doubles a waiting
     * customer's patience time.
     */
    @Test(timeout = 180000)
    public void d_levelStartsThenACustomerIsPlacedQueuedAndServedAndTheShopsItemsWork() throws Exception {
        byte[] bought = (byte[]) Game.field("playerStats");
        bought[16] = 1;
        bought[17] = 1;
        bought[147] = 1;
        bought[149] = 1;
        startLevel();
        Game.press(Game.UP);
        assertEquals("the cursor moves", 1, Game.intField("boardCursorY"));
        Game.press(Game.LEFT);
        assertEquals(1, Game.intField("boardCursorX"));
        // Positions use 1 << 14 units per cell, so 3 << 13 = 24576 is 1.5 cells, the seat's middle
        // on both axes.
        assertTrue("a customer sits down", Game.waitFor(() -> customer(1) > 0 && slot(customer(1), 4) == 3 << 13 && slot(customer(1), 5) == 3 << 13));
        int guest = customer(1);
        Game.press(Game.FIRE);
        assertTrue("placed: it walks its route to a site", Game.waitFor(() -> slot(guest, 1) == 2));
        Game.press(Game.DOWN);
        // The worker's x before Fire, so any change shows it is walking.
        int playerX = slot(1, 4);
        Game.press(Game.FIRE);
        assertTrue("queued: the player walks to it", Game.waitFor(() -> slot(1, 4) != playerX));
        assertTrue("served, it waits to pay at the base", Game.waitFor(() -> slot(guest, 25) == 10));
        Game.press(Game.RIGHT);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertTrue("it pays", Game.waitFor(() -> Game.intField("takings") > 0));
        assertTrue("the machine holds a charge", Game.waitFor(() -> Game.intField("chargeCount") == 1));
        Game.press(Game.LEFT);
        assertEquals("not onto a booster not bought", 2, Game.intField("boardCursorX"));
        assertEquals(8, Game.intField("boardCursorY"));
        Game.press(Game.UP);
        assertEquals(0, Game.intField("boardCursorX"));
        assertEquals(6, Game.intField("boardCursorY"));
        Game.press(Game.FIRE);
        // Checked at once: press has already waited 200 ms, well within the booster's 30 s.
        assertTrue("the booster runs", Game.intField("cooldown27") >= 0);
        assertTrue("and ends", Game.waitFor(() -> Game.intField("cooldown27") < 0));
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        assertEquals("booster 29, by the machine", 1, Game.intField("boardCursorX"));
        assertEquals(9, Game.intField("boardCursorY"));
        assertTrue(Game.waitFor(() -> customer(1) > 0));
        int waiting = customer(1);
        // Read before booster 29 fires, so the doubled value can be compared with it.
        int patience = slot(waiting, 12);
        Game.press(Game.FIRE);
        assertTrue("booster 29 runs", Game.waitFor(() -> Game.intField("cooldown29") >= 0));
        assertEquals("a waiting customer loses patience half as fast", 2 * patience, slot(waiting, 12));
    }

    /**
     * The level d_ left running, saved at its start (RMS "sal"), comes back after a restart: the
     * game's classes loaded afresh on the same records, No to the sound prompt, Continue (the first
     * item). The board holds its worker again, the cursor moves from the base where it was saved
     * and the day's clock runs; the next level after it starts anew.
     */
    @Test(timeout = 180000)
    public void e_continueAfterARestartBringsTheSavedLevelBack() throws Exception {
        // A new host on the same records, so the level saved in d_ is the one that continues.
        Game.restart();
        Game.toMainMenu(Game.SOFT_RIGHT);
        // Fire acts once the menu has come in.
        assertTrue(Game.waitFor(() -> {
            Game.press(Game.FIRE);
            return Game.waitFor(() -> Game.flag("inGame"), 3000);
        }));
        assertTrue("the level is back", Game.waitFor(() -> state() == 5));
        int worker = Game.intField("currentPlayer");
        assertTrue("with its worker", worker > 0 && slot(worker, 0) == 1);
        Game.press(Game.UP);
        Game.press(Game.LEFT);
        assertEquals("from the base to the seat (1,1), as in d_", 1, Game.intField("boardCursorX"));
        assertEquals(1, Game.intField("boardCursorY"));
        assertTrue("its clock runs", Game.waitFor(() -> Game.intField("dayElapsed") > 1000));
        // Lost before the day's first customer comes (at 8 s), then the next level: one worker.
        c_lostLevelEndsInGameOver();
        startLevel();
        int workers = 0;
        // Counts type-1 units from unit 1 on. Exactly one shows that no worker came over from the
        // continued level.
        for (int unit = 1; unit <= 31; unit++) {
            workers += slot(unit, 0) == 1 ? 1 : 0;
        }
        assertEquals("the next level starts anew", 1, workers);
    }

    /**
     * The level menu on a world of five levels (51 to 55, reached: ropt 4): a star for each of its
     * levels, none for the slots it lacks. The level e_ left running is lost on level 51.
     */
    @Test(timeout = 120000)
    public void f_levelMenuShowsAStarForEachLevelOfItsWorld() throws Exception {
        byte[] progress = (byte[]) Game.field("playerStats");
        // Bytes 4 and 5 put both the highest and the chosen level at 51. Losing the running level
        // returns to the level menu of that world.
        progress[4] = 51;
        progress[5] = 51;
        c_lostLevelEndsInGameOver();
        int[] stars = (int[]) Game.field("starNodes");
        // A star node wider than 1 is shown. Width 1 marks a slot that the world lacks.
        assertTrue("the fifth level's star", Game.waitFor(() -> Game.intField("chosenTier") == 5 && width(stars[4]) > 1));
        assertEquals("no sixth", 1, width(stars[5]));
    }

    static int cellType(int column, int row) throws Exception {
        return ((Integer) Game.call("getCellType", new Object[] {new Integer(column), new Integer(row)})).intValue();
    }

    static int width(int node) throws Exception {
        return ((Integer) Game.call("getNodeWidth", new Object[] {new Integer(node)})).intValue();
    }

    /** The int at the given byte of a record, as putOption writes it (high byte first). */
    static int intAt(byte[] record, int at) {
        // Example: 2800 is stored as 0, 0, 10, -16. The & 255 turns -16 into 240, and 10 << 8 |
        // 240 = 2800.
        return (record[at] & 255) << 24 | (record[at + 1] & 255) << 16 | (record[at + 2] & 255) << 8 | record[at + 3] & 255;
    }

    static int option(int index) throws Exception {
        // Unlike Game.option, this reads a four-byte int through the game's own reader.
        return ((Integer) Game.call("readOptionInt", new Object[] {new Integer(index)})).intValue();
    }
}
