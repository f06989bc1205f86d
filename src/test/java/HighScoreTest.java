import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A new high score: the name typed with the number keys (multi-tap) and kept in its record. A run
 * that ranks ends in challenge mode (state 19), which no menu page starts yet: the test sets the
 * flag during a level, as the save's byte does on continue.
 */
public class HighScoreTest {

    @Test(timeout = 180000)
    public void newHighScoreTakesATypedNameAndIsKept() throws Exception {
        LevelTest.toLevelMenu();
        LevelTest.startLevel();
        Game.set("challengeMode", Boolean.TRUE);
        Game.set("takings", new Integer(12345));
        LevelTest.endTheDay();
        assertTrue("the results", Game.waitFor(() -> LevelTest.state() == 16
                && Game.intField("pulseStep") == 6 && Game.intField("pulseProgress") >= 16384));
        Game.press(Game.SOFT_LEFT);
        assertTrue("the name is asked", Game.waitFor(() -> LevelTest.state() == 19 && Game.flag("editMode")));
        // 2 2 gives B; 6 6 6 after it gives O.
        Game.press('2');
        Game.press('2');
        Game.press('6');
        Game.press('6');
        Game.press('6');
        // The pause lets the last tapped letter be taken before Fire confirms the name.
        Thread.sleep(1500);
        Game.press(Game.FIRE);
        assertTrue("the entry is kept", Game.waitFor(() -> {
            byte[] record = (byte[]) Game.call("loadRecord", new Object[] {"4200"});
            // ISO-8859-1 maps each byte to one character, so the name's letters are found as they
            // were written.
            return record != null && new String(record, "ISO-8859-1").contains("BO");
        }));
    }
}
