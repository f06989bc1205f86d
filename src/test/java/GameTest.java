/*
 * Checks, on one game started once for the class with the sound prompt answered No, that
 * GameScreen's clock, settings record and record helpers behave. Pausing must freeze currentTime,
 * and resuming after the phone showed another screen must let it run again. The first start must
 * have written the 183-byte "ropt" record. saveRecord and loadRecord must read back what was
 * saved, replace a record on a second save, and give null for a missing record.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;

/** The game behind the splash, run by MicroEmulator's headless host (see GameHost). */
public class GameTest {

    @BeforeClass
    public static void startGame() throws Exception {
        Game.toMainMenu(Game.SOFT_RIGHT);
    }

    @Test(timeout = 120000)
    public void pauseStopsTheClockAndResumeGoesOn() throws Exception {
        // Waiting for the clock to pass 0 makes sure the game loop is running before pausing.
        assertTrue(Game.clockPasses(0, 5000));
        Game.midlet("pauseApp", new Class[0], new Object[0]);
        assertTrue(Game.flag("paused"));
        // The clock is read after 200 ms and again 500 ms later; equal readings show it stood
        // still.
        Thread.sleep(200);
        int pausedAt = Game.intField("currentTime");
        Thread.sleep(500);
        assertEquals(pausedAt, Game.intField("currentTime"));

        // While the game is paused the phone shows another screen; resuming sets the game's
        // canvas current again.
        Display.getDisplay(Game.midlet()).setCurrent(new Form("call"));
        Thread.sleep(300);
        Game.midlet("resume", new Class[0], new Object[0]);
        assertFalse(Game.flag("paused"));
        assertTrue("the clock goes on", Game.clockPasses(pausedAt, 5000));
    }

    @Test(timeout = 120000)
    public void firstStartWritesDefaultSettings() throws Exception {
        assertTrue(Game.clockPasses(0, 5000));
        byte[] settings = (byte[]) Game.call("loadRecord", new Object[] {"ropt"});
        assertNotNull("the settings record exists", settings);
        // Bytes 1 and 182 both start at 1; byte 1 is the vibration setting that MenuTest toggles.
        assertEquals(183, settings.length);
        assertEquals(1, settings[1]);
        assertEquals(1, settings[182]);
    }

    @Test(timeout = 120000)
    public void recordsReadBackWhatWasSaved() throws Exception {
        byte[] saved = new byte[] {5, 0, -3, 42};
        assertTrue(((Boolean) Game.call("saveRecord", new Object[] {"testrec", saved})).booleanValue());
        byte[] read = (byte[]) Game.call("loadRecord", new Object[] {"testrec"});
        assertEquals(saved.length, read.length);
        for (int i = 0; i < saved.length; i++) {
            assertEquals(saved[i], read[i]);
        }
        // A second save replaces the record instead of adding one.
        Game.call("saveRecord", new Object[] {"testrec", new byte[] {7}});
        assertEquals(1, ((byte[]) Game.call("loadRecord", new Object[] {"testrec"})).length);
        assertEquals(null, Game.call("loadRecord", new Object[] {"norecord"}));
    }
}
