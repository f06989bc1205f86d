/*
 * Checks that the main menu's right soft key ends the game: the game loop stops, GameScreen's
 * gameThread is cleared, and the MIDlet asks to end itself, which shows up as a notifyDestroyed
 * message in MicroEmulator's log.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;

/** Leaving the game: Exit, the main menu's right soft key, ends the MIDlet and the game thread. */
public class ExitTest {

    @Test(timeout = 120000)
    public void exitKeyEndsTheMidlet() throws Exception {
        final List messages = new ArrayList();
        Logger.addAppender(new LoggerAppender() {
            public void append(LoggingEvent event) {
                messages.add(event.getMessage());
            }
        });
        Game.toMainMenu(Game.SOFT_RIGHT);
        // Read before the press, because the field is null once the loop has ended.
        Thread loop = (Thread) Game.field("gameThread");
        Game.press(Game.SOFT_RIGHT);
        loop.join(10000);
        assertFalse("the game loop ended", loop.isAlive());
        assertNull(Game.field("gameThread"));
        assertTrue("the MIDlet asked to end itself", messages.contains("notifyDestroyed"));
    }
}
