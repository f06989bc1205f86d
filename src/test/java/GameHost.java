import javax.microedition.midlet.MIDlet;

/**
 * Test host: starts the game where the start-up splash hands over to S's services. The splash
 * itself cannot pass without its blob, so this sets the state it leaves when its check passes
 * (decodeProgress 1) and then calls what its startServices calls: S.launch() and S.resume().
 */
public class GameHost extends MIDlet {
    public static S game;

    protected void startApp() {
        // startApp may run again after a pause, so the game is made and launched only once.
        if (game == null) {
            try {
                java.lang.reflect.Field handOver = GameScreen.class.getDeclaredField("decodeProgress");
                handOver.setAccessible(true);
                // Set before S is made, so it finds the state the splash leaves behind.
                handOver.setInt(null, 1);
            } catch (Exception e) {
                throw new RuntimeException(e.toString());
            }
            game = new S();
            game.launch();
            game.resume();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
