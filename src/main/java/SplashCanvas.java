/*
 * Shows the splash image: each paint reloads /splash.png and draws it at the top-left corner,
 * drawing nothing if loading fails.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class SplashCanvas extends Canvas
{
  SplashCanvas(RPGTest midlet)
  {
  }

  protected final void paint(Graphics g)
  {
    try
    {
      Image imageSplash = Image.createImage("/splash.png");
      g.drawImage(imageSplash, 0, 0, 0);
    }
    catch (IOException e)
    {
    }
  }
}
