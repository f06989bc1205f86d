import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Leaving the game: S.destroyApp stops the game thread. */
public class ExitTest {

    @Test(timeout = 60000)
    public void destroyEndsTheGameThread() throws Exception {
        Game.start();
        assertTrue(Game.clockPasses(0, 5000));
        Thread loop = (Thread) Game.field("gameThread");
        Game.midlet("destroyApp", new Class[] {boolean.class}, new Object[] {Boolean.TRUE});
        assertNull(Game.field("gameThread"));
        loop.join(10000);
        assertFalse("the game loop ended", loop.isAlive());
    }
}
