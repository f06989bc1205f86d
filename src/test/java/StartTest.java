import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;

/**
 * The start job: S started by MicroEmulator's headless host, as a phone starts it. The project holds
 * no splash blob (/_bb), so the splash ends the MIDlet and the game is never entered.
 */
public class StartTest {

    @Test(timeout = 120000)
    public void splashEndsTheMidletWithoutItsBlob() throws Exception {
        // Collects every logged message, including those from the host's own startup.
        final List messages = new ArrayList();
        LoggerAppender appender = new LoggerAppender() {
            public void append(LoggingEvent event) {
                messages.add(event.getMessage());
            }
        };
        // The appender is added before the launch so that messages from S's startup are caught;
        // the finally removes it so later tests do not collect into this list.
        Logger.addAppender(appender);
        try {
            Headless.main(new String[] {"S"});
        } finally {
            Logger.removeAppender(appender);
        }

        assertTrue("the MIDlet asked to end itself: " + messages, messages.contains("notifyDestroyed"));
        // The host's launcher takes over once S has ended.
        assertEquals("org.microemu.app.launcher.Launcher", MIDletBridge.getCurrentMIDlet().getClass().getName());
        // Gives any thread started just before the MIDlet ended time to show up in the scan.
        Thread.sleep(1000);
        assertFalse("a GameScreen thread runs", gameScreenRuns());
    }

    private static boolean gameScreenRuns() {
        // A GameScreen frame on any live thread's stack counts, not only on a thread named after
        // it.
        for (Iterator it = Thread.getAllStackTraces().entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            StackTraceElement[] frames = (StackTraceElement[]) entry.getValue();
            for (int i = 0; i < frames.length; i++) {
                if (frames[i].getClassName().equals("GameScreen")) {
                    return true;
                }
            }
        }
        return false;
    }
}
