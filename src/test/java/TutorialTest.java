import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The tutorial: the first Play of a fresh profile (ropt 26 unset) starts it; fire steps it on, Left
 * turns the close-up panel's answer until it is right (the customer keeps it), and its end is kept
 * in the "ropt" record.
 */
public class TutorialTest {

    @Test(timeout = 300000)
    public void firstPlayRunsTheTutorialToItsEndAndNotAgain() throws Exception {
        Game.toMainMenu(Game.SOFT_RIGHT);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertTrue("its first prompt", Game.waitFor(() -> Game.flag("demoMode") && LevelTest.state() == 7
                && Game.intField("scriptStep") == 1 && Game.intField("leftButton") > 0));
        Game.press(Game.FIRE);
        assertTrue("the next step", Game.waitFor(() -> Game.intField("scriptStep") == 2 && Game.intField("leftButton") > 0));
        Game.press(Game.FIRE);
        assertTrue("a customer comes in", Game.waitFor(() -> Game.intField("scriptStep") >= 6 && LevelTest.customer(1) > 0));
        long end = System.currentTimeMillis() + 200000;
        int turned = 0;
        int answer = -1;
        while (Game.flag("demoMode") && System.currentTimeMillis() < end) {
            int step = Game.intField("scriptStep");
            boolean turn = LevelTest.state() == 8 && (step == 17 || step == 18);
            int unit = Game.intField("activeUnit");
            // Remembers the unit that is active when the first turning step appears. 0 means none
            // is seen yet, and -1 means one has been checked.
            turned = turn && turned == 0 ? unit : turned;
            // While that unit stays active, its latest answer is tracked. The check runs once
            // another unit takes over.
            if (turned > 0 && unit == turned) {
                answer = Game.intField("currentValue");
            } else if (turned > 0) {
                // The first close-up (a site of family 4) hands its answer to its customer.
                assertEquals("the answer kept", answer, LevelTest.slot(turned, 17));
                turned = -1;
            }
            // Left only on steps 17 and 18 in state 8, and fire everywhere else moves the script
            // on.
            Game.press(turn ? Game.LEFT : Game.FIRE);
            // Leaves the game time to act on each key before its fields are read again.
            Thread.sleep(1300);
        }
        // Fails if no close-up was ever left and checked.
        assertEquals("a close-up answered", -1, turned);
        assertTrue("its end is reached", !Game.flag("demoMode") && Game.intField("scriptStep") == 34);
        // The level menu, after the first visit's story (state 3); the next level saves the options.
        assertTrue("the level menu", Game.waitFor(() -> LevelTest.state() == 3 || LevelTest.state() == 0));
        // Fire passes the story screens, at most ten presses.
        for (int i = 0; i < 10 && LevelTest.state() == 3; i++) {
            Game.press(Game.FIRE);
            Thread.sleep(1200);
        }
        LevelTest.startLevel();
        // Byte 26 of "ropt" is 1 once the tutorial's end is saved.
        assertTrue("its end is kept", ((byte[]) Game.call("loadRecord", new Object[] {"ropt"}))[26] == 1);
        assertTrue("not again", !Game.flag("demoMode"));
    }
}
