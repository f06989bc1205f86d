/*
 * Drives the menus with the phone's keys in one game, with the steps run in name order because
 * each starts where the one before left off. It answers the sound prompt Yes, opens and closes the
 * options page, toggles a setting that must reach the "ropt" record, resets progress through a
 * confirmation, and turns the achievements carousel. Game.page() gives the page on top: 0 for the
 * main menu, 1 for options, 16 for achievements.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The menus behind the splash, driven by the phone's keys (one game, the steps in order). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    @Test(timeout = 120000)
    public void a_soundPromptAnsweredYesTurnsTheSoundOn() throws Exception {
        Game.toMainMenu(Game.SOFT_LEFT);
        // Yes on the prompt sets ropt byte 0 to 1 and gives byte 2 a nonzero volume.
        assertEquals("sound on", 1, Game.option(0));
        assertTrue("a volume", Game.option(2) > 0);
        // Waits until more than two key actions are queued, which the test takes to mean the
        // menu's items are in place.
        assertTrue("the main menu has its items", Game.waitFor(() -> Game.intField("candidateCount") > 2));
    }

    @Test(timeout = 120000)
    public void b_pageOpensWithFireAndClosesWithBack() throws Exception {
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertTrue("options open", Game.waitFor(() -> Game.page() == 1));
        Game.press(Game.SOFT_RIGHT);
        assertTrue("back to the main menu", Game.waitFor(() -> Game.page() == 0));
    }

    @Test(timeout = 120000)
    public void c_optionToggledIsKeptInTheSettingsRecord() throws Exception {
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertTrue(Game.waitFor(() -> Game.page() == 1));
        // The current value is read first, so the check works whether vibration started on or off:
        // 0 must become 1, and 1 must become 0.
        int vibration = Game.option(1);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertTrue("vibration toggled", Game.waitFor(() -> Game.option(1) == 1 - vibration));
        // Reading the stored record, not the bytes in memory, shows the toggle was saved.
        byte[] kept = (byte[]) Game.call("loadRecord", new Object[] {"ropt"});
        assertEquals(1 - vibration, kept[1]);
        Game.press(Game.SOFT_RIGHT);
        assertTrue(Game.waitFor(() -> Game.page() == 0));
    }

    @Test(timeout = 120000)
    public void d_resetProgressAsksFirstThenClearsIt() throws Exception {
        // Option 10 holds the points in all; 1234 gives the reset something visible to clear.
        Game.call("putOption", new Object[] {new Integer(10), new Integer(1234)});
        // Every level scored: the first world's achievement is earned (e_ sees it gone).
        java.util.Arrays.fill((int[]) Game.field("easyScores"), 1);
        Game.call("updateAchievements", new Object[] {new Integer(0), Boolean.TRUE});
        assertTrue(((boolean[]) Game.field("achieved"))[5]);
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertTrue(Game.waitFor(() -> Game.page() == 1));
        // The arrows move the focus once the page has come in.
        Thread.sleep(1000);
        // Four steps down from where the page puts the focus reach the reset item.
        for (int i = 0; i < 4; i++) {
            Game.press(Game.DOWN);
        }
        Game.press(Game.FIRE);
        assertTrue("it asks first", Game.waitFor(() -> Game.flag("dialogOpen") && Game.intField("leftButton") > 0));
        // The confirmation alone must leave the points untouched.
        assertEquals("nothing cleared yet", 1234, ((Integer) Game.call("readOptionInt", new Object[] {new Integer(10)})).intValue());
        Game.press(Game.SOFT_LEFT);
        assertTrue("cleared", Game.waitFor(() -> ((Integer) Game.call("readOptionInt", new Object[] {new Integer(10)})).intValue() == 0));
        assertTrue("the game goes on", ((Thread) Game.field("gameThread")).isAlive());
    }

    /** The achievements page (page 16): the arrows turn its carousel, and Back closes its text. */
    @Test(timeout = 120000)
    public void e_achievementsCarouselTurnsAndItsTextGoesWithThePage() throws Exception {
        Game.press(Game.SOFT_RIGHT);
        assertTrue(Game.waitFor(() -> Game.page() == 0));
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        assertTrue("achievements open", Game.waitFor(() -> Game.page() == 16));
        assertTrue("none left of the progress reset in d_", !((boolean[]) Game.field("achieved"))[5]);
        Thread.sleep(1000);
        Game.press(Game.RIGHT);
        assertTrue("the next one", Game.waitFor(() -> Game.intField("carouselIndex") == 1));
        // It turns again once it has come to rest.
        Thread.sleep(1000);
        Game.press(Game.LEFT);
        assertTrue("back to the first", Game.waitFor(() -> Game.intField("carouselIndex") == 0));
        Game.press(Game.SOFT_RIGHT);
        // messageHead equal to messageTail means the message ring buffer is empty, so the
        // achievement's text box closed with the page.
        assertTrue("its text goes with the page", Game.waitFor(() -> Game.page() == 0
                && Game.intField("messageHead") == Game.intField("messageTail")));
    }
}
