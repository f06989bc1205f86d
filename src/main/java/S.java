import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class S extends MIDlet
{
  private static GameScreen game;
  public static int launches = 0; //used to determine whether the application was launched before

  //Entry point for the application
  public final void startApp()
  {
    // MIDP calls startApp again when the app resumes from pause, so the launch counter decides
    // whether this is a fresh start or a resume.
    if(launches == 0) //means the game was never launched before
    {
      //CREATE THE GAME AND PLAY
      GameScreen g = new GameScreen(this, 0);
      // The GameScreen built here is never stored in the static game field, which only createGame
      // assigns.
      g.startThread();
      launches++;
    }
    else //means the application was once launched before
    {
      //ONLY RESUME THE GAME
      showGame();
    }
  }

  //Creates the game
  public void launch()
  {
    createGame();
  }

  //Shows the game again
  public void resume()
  {
    showGame();
  }

  //Pauses the application
  public final void pauseApp()
  {
    // Dereferences the static game field, so it needs createGame to have run first.
    game.hideNotify(); //EVENT THAT CALLS THE hideNotify METHOD OF THE GAME CLASS
    notifyPaused(); //SET THE STATUS OF THE APPLICATION TO PAUSE
    GameScreen.paused = true; //SET GAME STATUS AS PAUSED TOO
  }

  //Destroys the application
  public final void destroyApp(boolean unconditional)
  {
    if(game != null)
    {
      GameScreen.stopGame();
    }

    game = null; //THE GAME IS NULLIFIED

    if(display != null)
    {
      display.setCurrent(null);
    }

    display = null; //DISPLAY IS DISABLED

    notifyDestroyed(); //SET THE STATUS OF THE APPLICATION AS DESTROYED
  }

  public static Display display;

  //Create the Game class and start its thread
  public void createGame()
  {
    display = Display.getDisplay(this);
    try
    {
      game = new GameScreen(this);
      GameScreen.gameThread.start();
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
    }
  }

  //Show the game
  public void showGame()
  {
    // Uses the display and game fields set by createGame. If startApp resumes before createGame
    // has run, either field may still be null.
    display.setCurrent(game);
    GameScreen.paused = false;
  }
}
