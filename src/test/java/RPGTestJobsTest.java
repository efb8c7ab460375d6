/*
 * Drives the RPGTest MIDlet under MicroEmulator headless as one continuous session: launch starts
 * it once, and tests prefixed a_ to h_ run in name order, each relying on the screen, menu and
 * game left by the one before through the static fields. Input goes in as key presses and command
 * actions on the emulator's DisplayAccess. Results come from pixels of the host's display image,
 * from private PrisonGame fields read by reflection, and from URLs the host reports as info
 * messages. Since the MIDlet works on its own threads, waitFor polls each condition every 10 ms
 * for up to 6 seconds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.SoftButton;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * The jobs of ../shared/JOBS.md, in the order a user meets them: the MIDlet is started once by
 * MicroEmulator headless, and each test goes on from where the one before left it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RPGTestJobsTest
{
  // Flat fills of the placeholder images under src/main/resources.
  private static final int SPLASH = 0x283c6e;
  private static final int MENU_BACKGROUND = 0x1e1e1e;
  private static final int FLOOR = 0x968c78;
  private static final int OUTER_WALL = 0x3c281e;
  private static final int HERO = 0xe6c828;

  /**
   * A blocking queue because the listener adds on the emulator's thread while assertUrlHandedOn
   * polls from the test thread with a timeout.
   */
  private static final BlockingQueue<String> urls = new LinkedBlockingQueue<String>();
  private static long splashShownAt;
  /**
   * Kept so later tests can check that the same menu and game objects come back, not new ones.
   */
  private static MenuCanvas menu;
  private static PrisonGame game;

  @BeforeClass
  public static void launch() throws Exception
  {
    // The host shows a platformRequest URL as an info message.
    Message.addListener((level, title, text, throwable) -> urls.add(text));
    // Run on its own thread so launch can go on polling the display while the emulator keeps
    // running.
    new Thread(() -> Headless.main(new String[] { "--appclassloader", "system", "RPGTest" }))
      .start();
    // Requiring the splash colour as well as the class means the splash has actually been painted.
    waitFor("splash", () -> current() instanceof SplashCanvas && pixel(5, 5) == SPLASH);
    // Timed from the first painted splash, so the check in a_ is a lower bound on how long it
    // stayed up.
    splashShownAt = System.currentTimeMillis();
  }

  @Test
  public void a_j1LaunchShowsSplashThenMenu() throws Exception
  {
    assertEquals(SPLASH, pixel(170, 215));
    waitFor("menu", () -> current() instanceof MenuCanvas);
    assertTrue(System.currentTimeMillis() - splashShownAt >= 2500);

    // The host resumes a paused MIDlet by calling startApp again, which returns at once.
    MIDletBridge.getMIDletAccess().pauseApp();
    long resumedAt = System.currentTimeMillis();
    MIDletBridge.getMIDletAccess().startApp();
    // startApp must return within a second on resume; the splash and menu then follow
    // asynchronously.
    assertTrue(System.currentTimeMillis() - resumedAt < 1000);
    waitFor("splash on resume", () -> current() instanceof SplashCanvas);
    waitFor("menu on resume", () -> current() instanceof MenuCanvas);
    menu = (MenuCanvas) current();
  }

  @Test
  public void b_j2MenuMovesRedEntryAndWrapsAtBothEnds() throws Exception
  {
    waitForRedEntry(0);
    assertEquals(MENU_BACKGROUND, pixel(170, 215));
    // DOWN from entry 0 goes 1, 2 and wraps to 0; UP from 0 then wraps to 2 and goes 1, 0.
    for (int index : new int[] { 1, 2, 0 })
    {
      press(Canvas.DOWN);
      waitForRedEntry(index);
    }
    for (int index : new int[] { 2, 1, 0 })
    {
      press(Canvas.UP);
      waitForRedEntry(index);
    }
  }

  @Test
  public void c_j3StartGameShowsElevenByElevenPrison() throws Exception
  {
    // Entry 0 is highlighted, so FIRE starts the game.
    press(Canvas.FIRE);
    waitFor("game", () -> current() instanceof PrisonGame);
    game = (PrisonGame) current();
    assertNotNull(softCommand(Command.EXIT, "Exit"));
    assertNotNull(softCommand(Command.OK, "More Games"));
    TiledLayer map = (TiledLayer) field(game, "mapLayer");
    assertEquals(11, map.getColumns());
    assertEquals(11, map.getRows());
    assertEquals(1, field(game, "level"));
    // The first level starts the player at column 1, row 2, the cell generate always opens.
    assertEquals("1,2", playerAt());
    waitFor("hero painted on the floor", () -> heroCentred() && cellAbovePlayer() == FLOOR);
    // 38 pixels above the bottom lies inside the 40-pixel status bar, which is white.
    assertEquals(0xffffff, pixel(2, game.getHeight() - 38));
  }

  @Test
  public void d_j4MoveStepsOneCellAndStopsAtWalls() throws Exception
  {
    Sprite hero = (Sprite) field(game, "player");
    waitFor("frame 0", () -> hero.getFrame() == 0);
    // Seeing frame 0 and then frame 1 shows the sprite is animating, not just set to one frame.
    waitFor("frame 1", () -> hero.getFrame() == 1);

    // (1,2) lies between the outer wall (tile 5) on the left and an inner wall (tile 4).
    assertEquals(4, ((TiledLayer) field(game, "mapLayer")).getCell(2, 2));
    press(Canvas.RIGHT);
    // The pause gives a move time to happen, so an unchanged position shows the wall stopped it.
    Thread.sleep(450);
    assertEquals("1,2", playerAt());

    press(Canvas.UP);
    waitForPlayerAt(1, 1);
    Thread.sleep(450);
    assertEquals("1,1", playerAt());
    // Row 0 above (1,1) is the outer ring, so the view must have re-centred on the new cell.
    waitFor("view follows", () -> heroCentred() && cellAbovePlayer() == OUTER_WALL);
    press(Canvas.UP);
    Thread.sleep(450);
    assertEquals("1,1", playerAt());
  }

  @Test
  public void e_j5ExitLeadsToLargerPrison() throws Exception
  {
    // A one-element array so the listener lambda can record the event.
    boolean[] played = new boolean[1];
    Player footstep = (Player) field(game, "footstepPlayer");
    footstep.addPlayerListener((player, event, data) -> played[0] = true);
    TiledLayer map = (TiledLayer) field(game, "mapLayer");
    int[][] cells = new int[map.getRows()][map.getColumns()];
    for (int row = 0; row < cells.length; row++)
    {
      for (int col = 0; col < cells[row].length; col++)
      {
        // TiledLayer takes (col,row); copying into [row][col] matches the layout pathToExit
        // expects.
        cells[row][col] = map.getCell(col, row);
      }
    }
    List<int[]> path = MapGeneratorTest.pathToExit(cells, 1, 1);
    int[] at = { 1, 1 };
    for (int[] next : path)
    {
      // Each path cell is next to the one before, so the delta is one cell in one direction.
      step(next[0] - at[0], next[1] - at[1]);
      waitForPlayerAt(next[0], next[1]);
      at = next;
    }
    // The card is black where the view and the white status bar were.
    waitFor("prison card", () -> pixel(5, 5) == 0 && pixel(5, game.getHeight() - 20) == 0);
    // nextLevel moves the player to (1,1) last, after the new map is in place.
    waitFor("level 2", () -> field(game, "level").equals(2) && playerAt().equals("1,1"));
    assertTrue("footstep clip played", played[0]);
    TiledLayer larger = (TiledLayer) field(game, "mapLayer");
    assertEquals(13, larger.getColumns());
    assertEquals(13, larger.getRows());
    // Exactly two layers means the old map layer was removed when the new one was added.
    assertEquals("the sprite and one map", 2, ((LayerManager) field(game, "layers")).getSize());
  }

  @Test
  public void f_j7ExitCommandReturnsToMenuAndGameResumes() throws Exception
  {
    // Level 2 starts at (1,1), so DOWN moves to the opened cell (1,2).
    press(Canvas.DOWN);
    waitForPlayerAt(1, 2);
    // The Exit soft command is fired as if chosen on the game screen.
    display().commandAction(softCommand(Command.EXIT, "Exit"), game);
    waitFor("menu", () -> current() == menu);
    waitForRedEntry(0);
    press(Canvas.FIRE);
    waitFor("game", () -> current() instanceof PrisonGame);
    // Resuming must give back the same game instance with its level and position kept.
    assertSame(game, current());
    assertEquals(2, field(game, "level"));
    assertEquals("1,2", playerAt());
  }

  @Test
  public void g_j6MoreGamesHandsUrlToHost() throws Exception
  {
    // Drops any messages left from earlier tests, so only this command's URL is counted.
    urls.clear();
    display().commandAction(softCommand(Command.OK, "More Games"), game);
    assertUrlHandedOn();
    display().commandAction(softCommand(Command.EXIT, "Exit"), game);
    waitFor("menu", () -> current() == menu);
    press(Canvas.DOWN);
    waitForRedEntry(1);
    press(Canvas.FIRE);
    // Menu entry 1 also hands the URL to the host, and the menu stays on screen.
    assertUrlHandedOn();
    assertSame(menu, current());
  }

  @Test
  public void h_j8ExitEndsMidletAndGameLoop() throws Exception
  {
    press(Canvas.DOWN);
    waitForRedEntry(2);
    press(Canvas.FIRE);
    waitFor("MIDlet ended", () -> !(MIDletBridge.getCurrentMIDlet() instanceof RPGTest));
    // Ending the MIDlet must also clear the game loop's running flag.
    assertFalse(game.running);
  }

  private static DisplayAccess display()
  {
    return MIDletBridge.getMIDletAccess().getDisplayAccess();
  }

  private static Displayable current()
  {
    // Null when the emulator has no MIDlet access or display, as before launch finishes or after
    // the MIDlet ends.
    if (MIDletBridge.getMIDletAccess() == null || display() == null)
    {
      return null;
    }
    return display().getCurrent();
  }

  private static void press(int gameAction)
  {
    DisplayAccess display = display();
    // Asking the canvas for the key code of a game action avoids hard-coding the device's key
    // mapping.
    int keyCode = ((Canvas) display.getCurrent()).getKeyCode(gameAction);
    display.keyPressed(keyCode);
    display.keyReleased(keyCode);
  }

  private static void step(int dCol, int dRow)
  {
    // Horizontal movement is checked first; a path delta has only one non-zero part, so the order
    // does not matter there.
    press(dCol < 0 ? Canvas.LEFT : dCol > 0 ? Canvas.RIGHT : dRow < 0 ? Canvas.UP : Canvas.DOWN);
  }

  /** The RGB of the current displayable's pixel (x,y), read from the host's screen. */
  private static int pixel(int x, int y)
  {
    J2SEDeviceDisplay screen = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
    // Outside full-screen mode the canvas is painted below the host's top area, so its offset is
    // added.
    int top = screen.isFullScreenMode() ? 0 : screen.getDisplayPaintable().y;
    J2SEMutableImage shown = (J2SEMutableImage) screen.getDisplayImage();
    // -1 means no display image yet; masking removes the alpha byte so results compare with the
    // RGB constants.
    return shown == null ? -1 : ((BufferedImage) shown.getImage()).getRGB(x, top + y) & 0xffffff;
  }

  /** The index of the menu entry drawn in red, or -1. */
  private static int redEntry()
  {
    for (int y = 50; y < 130; y++)
    {
      for (int x = 7; x < 60; x++)
      {
        int rgb = pixel(x, y);
        // A pixel counts as red when red is above 180 and green and blue are both below 60.
        if ((rgb >> 16) > 180 && ((rgb >> 8) & 0xff) < 60 && (rgb & 0xff) < 60)
        {
          // Entries are taken as 25-pixel bands starting at y 50: a red pixel at y 80 gives (80 -
          // 50) / 25 = 1.
          return (y - 50) / 25;
        }
      }
    }
    return -1;
  }

  /** The player's 32x32 cell sits in the middle of the view above the 40-pixel status bar. */
  private static boolean heroCentred()
  {
    // For a 240-pixel-wide canvas the cell's left edge is (240 - 32) / 2 = 104.
    int left = (game.getWidth() - 32) / 2;
    int top = (game.getHeight() - 40 - 32) / 2;
    // Both corners of the 32x32 cell are hero-coloured while the pixels just left of and above it
    // are not, pinning the hero to the exact centre.
    return pixel(left, top) == HERO && pixel(left + 31, top + 31) == HERO
      && pixel(left - 1, top) != HERO && pixel(left, top - 1) != HERO;
  }

  private static int cellAbovePlayer()
  {
    // Half a cell, 16 pixels, above the player's cell top is the middle of the cell above.
    return pixel(game.getWidth() / 2, (game.getHeight() - 40 - 32) / 2 - 16);
  }

  private static Command softCommand(int type, String label)
  {
    for (Object button : DeviceFactory.getDevice().getSoftButtons())
    {
      Command command = ((SoftButton) button).getCommand();
      // Both the command type and the label must match, since a type alone may not single out one
      // command.
      if (command != null && command.getCommandType() == type && command.getLabel().equals(label))
      {
        return command;
      }
    }
    return null;
  }

  /** The player's cell as "col,row". */
  private static String playerAt() throws Exception
  {
    // The fields are read by reflection and joined as text, so they compare with strings like
    // "1,2".
    return field(game, "playerCol") + "," + field(game, "playerRow");
  }

  private static void waitForPlayerAt(int col, int row) throws Exception
  {
    waitFor("player at " + col + "," + row, () -> playerAt().equals(col + "," + row));
  }

  private static void waitForRedEntry(int index) throws Exception
  {
    waitFor("red entry " + index, () -> redEntry() == index);
  }

  private static void assertUrlHandedOn() throws InterruptedException
  {
    // Waits up to 5 seconds for the host to report the platform request.
    String message = urls.poll(5, TimeUnit.SECONDS);
    assertNotNull("no URL reached the host", message);
    assertTrue(message, message.endsWith(MenuCanvas.gameUrl));
  }

  private static Object field(Object owner, String name) throws Exception
  {
    // getDeclaredField finds only fields declared on the object's own runtime class, not inherited
    // ones; setAccessible opens private fields.
    Field field = owner.getClass().getDeclaredField(name);
    field.setAccessible(true);
    return field.get(owner);
  }

  private static void waitFor(String what, Callable<Boolean> condition) throws Exception
  {
    // The deadline is checked only after a false result, so a condition that holds at once never
    // waits.
    long end = System.currentTimeMillis() + 6000;
    while (!condition.call())
    {
      if (System.currentTimeMillis() > end)
      {
        throw new AssertionError("timed out waiting for " + what);
      }
      Thread.sleep(10);
    }
  }
}
