/*
 * Shows a full-screen menu of three entries over a background image and keeps one entry
 * highlighted by selectedIndex. keyPressed moves the highlight with wrap-around and, on FIRE,
 * calls back into the owning RPGTest: starting the game, opening gameUrl through platformRequest,
 * or shutting the midlet down. paint draws the entries in array order, so the order of menuItems
 * decides both what is shown and which action each index triggers. Each key press ends in repaint,
 * so the red highlight follows the index.
 */
import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuCanvas extends Canvas
{
  private RPGTest midlet;
  /**
   * Its length drives both the drawing loop in paint and the wrap bounds in keyPressed.
   */
  private String[] menuItems = new String[3];
  /**
   * Kept within 0 to menuItems.length - 1 by the wrap checks in keyPressed.
   */
  private int selectedIndex = 0;
  private final Font font;
  private Image background;
  /**
   * label, x and y are scratch values that paint rewrites for each entry before drawing it.
   */
  private String label;
  private int x;
  private int y;
  /**
   * RPGTest's OK command on the game screen also opens this address.
   */
  public static String gameUrl = "http://games.example";

  public MenuCanvas(RPGTest midlet)
  {
    // Gives the canvas the whole display, so the background and the fixed text positions start at
    // the screen's corner.
    setFullScreenMode(true);
    this.midlet = midlet;
    try
    {
      this.background = Image.createImage("/menubg.png");
    }
    catch (IOException e)
    {
    }

    this.menuItems[0] = "Start Game";
    this.menuItems[1] = "More Games";
    this.menuItems[2] = "Exit";
    // Created once here and reused on every paint.
    this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
  }

  protected final void paint(Graphics graphics)
  {
    // Anchor 0 is treated as TOP | LEFT, so the image's top-left corner sits at the screen origin.
    graphics.drawImage(this.background, 0, 0, 0);
    graphics.setColor(0xFFFFFF);
    graphics.setFont(this.font);

    for (int i = 0; i < this.menuItems.length; i++)
    {
      // The selected entry is red and the others are white.
      if (i == this.selectedIndex)
        graphics.setColor(0xFF0000);
      else {
        graphics.setColor(0xFFFFFF);
      }
      this.label = this.menuItems[i];
      // Every entry is left-aligned at the same x.
      this.x = 7;
      // Entries sit 25 pixels apart from y = 55, giving 55, 80 and 105.
      this.y = ((i + 1) * 25 + 30);
      graphics.drawString(this.label, this.x, this.y, Graphics.TOP | Graphics.LEFT);
    }
  }

  protected final void keyPressed(int keyCode)
  {
    // Any key other than UP, DOWN and FIRE only causes a repaint.
    switch (getGameAction(keyCode))
    {
    // Wraps upward: from index 0 it goes to -1, which becomes 2.
    case UP:
      this.selectedIndex -= 1;
      if (this.selectedIndex < 0)
        this.selectedIndex = (this.menuItems.length - 1);
      break;
    // Wraps downward: from index 2 it goes to 3, which is past the end and becomes 0.
    case DOWN:
      this.selectedIndex += 1;
      if (this.selectedIndex > this.menuItems.length - 1)
        this.selectedIndex = 0;
      break;
    case FIRE:
      // Indexes follow menuItems: 0 is Start Game, 1 is More Games and 2 is Exit.
      switch (this.selectedIndex)
      {
      case 0:
        this.midlet.StartTheGame();
        break;
      case 1: 
        try
        {
          // The platform is asked to open the address; if it cannot handle it, the exception is
          // dropped and the menu stays up.
          this.midlet.platformRequest(gameUrl);
          break;
        }
        catch (ConnectionNotFoundException e)
        {
          break;
        }
      case 2:
        // destroyApp clears the game's running flag first, so its loop stops before
        // notifyDestroyed tells the platform the midlet has ended.
        this.midlet.destroyApp(true);
        this.midlet.notifyDestroyed();
        break;
      case 3:
        try
        {
          this.midlet.platformRequest("http://portal-one.example");
          break;
        }
        catch (ConnectionNotFoundException e)
        {
          break;
        }
      case 4:
        try
        {
          this.midlet.platformRequest("http://portal-two.example");
          break;
        }
        catch (ConnectionNotFoundException e)
        {
          break;
        }
      case 5:
        try
        {
          this.midlet.platformRequest("http://portal-three.example");
          break;
        }
        catch (ConnectionNotFoundException e)
        {
          break;
        }
      case 6:
        try
        {
          this.midlet.platformRequest("http://portal-four.example");
          break;
        }
        catch (ConnectionNotFoundException e)
        {
          break;
        }
      case 7:
        try
        {
          this.midlet.platformRequest(gameUrl);
          break;
        }
        catch (ConnectionNotFoundException e)
        {
          break;
        }
      case 8:
        this.midlet.destroyApp(true);
        this.midlet.notifyDestroyed();
        break;
      default:
        break;
      }
      break;
    default:
      break;
    }

    repaint();
  }
}
