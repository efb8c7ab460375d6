/*
 * Drives the midlet: startApp shows a splash, then after three seconds a MenuCanvas that calls
 * StartTheGame or destroyApp. The PrisonGame canvas is created on the first start and reused
 * afterwards, with its commands routed to commandAction.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class RPGTest extends MIDlet implements CommandListener
{
  /**
   * Fetched once at construction and used for every screen change.
   */
  private Display display = Display.getDisplay(this); 
  private PrisonGame gameCanvas;
  private Canvas splashCanvas;
  private MenuCanvas menuCanvas;
  
  public void startApp()
  {
    this.splashCanvas = new SplashCanvas(this);
    this.splashCanvas.setFullScreenMode(true);
    Display.getDisplay(this).setCurrent(this.splashCanvas);
    // The splash stays up for three seconds before the menu replaces it; this sleep runs on its
    // own thread, so startApp returns at once.
    new Thread(new Runnable()
    {
      public void run()
      {
        try {
          Thread.sleep(3000);
        } catch (InterruptedException e) {

          e.printStackTrace();
        }
        RPGTest.this.menuCanvas = new MenuCanvas(RPGTest.this);
        RPGTest.this.display.setCurrent(RPGTest.this.menuCanvas);
      }
    }).start();
  }

  public void StartTheGame()
  {
    try
    {
      // Created only once, so a later start returns to the same canvas and its running thread,
      // keeping level and timer.
      if (this.gameCanvas == null)
      {
        this.gameCanvas = new PrisonGame();
        this.gameCanvas.addCommand(new Command("Exit", Command.EXIT, 0));
        this.gameCanvas.addCommand(new Command("More Games", Command.OK, 0));
        this.gameCanvas.setCommandListener(this);
      }

      this.display.setCurrent(this.gameCanvas);
    }
    catch (Exception e)
    {
      // If the game cannot load its resources, the error is printed and the menu stays on screen.
      System.out.println(e);
    }
  }

  public void pauseApp()
  {
  }

  public void destroyApp(boolean unconditional)
  {
    // The game thread sees the cleared flag at its next loop check and ends.
    if (this.gameCanvas != null) this.gameCanvas.running = false;
  }

  public void commandAction(Command command, Displayable displayable)
  {
    // Command.EXIT goes back to the menu rather than quitting; Command.OK opens gameUrl.
    if (command.getCommandType() == Command.EXIT)
    {
      // Set by the startup thread once the splash time has passed.
      this.display.setCurrent(this.menuCanvas);
    }
    else
    { 
      if (command.getCommandType() == Command.OK)
        try {
          platformRequest(MenuCanvas.gameUrl);
        } catch (ConnectionNotFoundException e) {
        }
    }
  }
}
