import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The tutorial: the first Play of a fresh profile (ropt 26 unset) starts it, and fire steps it on. */
public class TutorialTest {

    @Test(timeout = 120000)
    public void firstPlayStartsTheTutorialAndFireStepsItOn() throws Exception {
        Game.toMainMenu(Game.SOFT_RIGHT);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertTrue("its first prompt", Game.waitFor(() -> Game.flag("demoMode") && LevelTest.state() == 7
                && Game.intField("scriptStep") == 1 && Game.intField("leftButton") > 0));
        Game.press(Game.FIRE);
        assertTrue("the next step", Game.waitFor(() -> Game.intField("scriptStep") == 2 && Game.intField("leftButton") > 0));
        Game.press(Game.FIRE);
        assertTrue("a customer comes in", Game.waitFor(() -> Game.intField("scriptStep") >= 6 && LevelTest.customer(1) > 0));
    }
}
