/*
 * Runs a tile-maze game on a GameCanvas. The constructor loads the tileset, hero sprite and
 * footstep sound, builds an 11x11 map from MapGenerator and starts a thread on run. Each tick, run
 * polls the keys, moves the player one cell unless the target tile blocks, and renders a camera
 * view centred on the player above a status bar. Stepping onto tile 7 calls nextLevel, which shows
 * a level card, grows the map and rebuilds it. The running flag, which RPGTest.destroyApp clears,
 * ends the loop.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class PrisonGame extends GameCanvas
  implements Runnable
{
  /**
   * Player position in map cells; the pixel position is the cell times 32.
   */
  private int playerCol = 1;
  private int playerRow = 2;
  /**
   * Alternates between 0 and 1 to switch between two sprite frames.
   */
  private int frame = 0;
  /**
   * Package-visible so RPGTest can stop the loop; run checks it once per tick.
   */
  boolean running;
  private int screenWidth;
  private int screenHeight;
  private int mapWidth;
  private int mapHeight;
  private int level;
  private TiledLayer mapLayer;
  private LayerManager layers;
  private Sprite player;
  private Image tileset;
  private long startTime;
  private Player footstepPlayer;

  public PrisonGame() throws IOException, MediaException
  {
    // Suppresses key events for game keys, since movement is read by polling getKeyStates.
    super(true);
    this.screenWidth = getWidth();
    this.screenHeight = getHeight();

    this.tileset = Image.createImage("/map.png");
    Image heroImage = Image.createImage("/hero.png");
    this.player = new Sprite(heroImage, 32, 32);

    this.footstepPlayer = Manager.createPlayer(
      getClass().getResourceAsStream("footstep.wav"),"audio/x-wav");

    this.layers = new LayerManager();
    // The player is appended before any map, and LayerManager draws lower indexes on top, so the
    // sprite stays above the tiles.
    this.layers.append(this.player);

    this.mapWidth = 11;
    this.mapHeight = 11;
    // Needs the tileset and layer manager created above.
    buildMap(this.mapWidth, this.mapHeight);

    this.level = 1;
    this.running = true;
    this.startTime = System.currentTimeMillis();
    // Started last, so run sees every field already set.
    new Thread(this).start();
  }

  private void buildMap(int width, int height)
  {
    // Copies the generated grid into a new TiledLayer, map[row][col] going to column col and row
    // row, then appends it behind the player.
    this.mapLayer = new TiledLayer(width, height, this.tileset, 32, 32);

    int[][] map = MapGenerator.generate(width, height);
    for (int row = 0; row < map.length; row++) {
      for (int col = 0; col < map[row].length; col++) {
        this.mapLayer.setCell(col, row, map[row][col]);
      }
    }
    this.layers.append(this.mapLayer);
  }

  public final void run()
  {
    Graphics g = getGraphics();
    while (this.running)
    {
      long loopStart = System.currentTimeMillis();

      this.frame = ((this.frame + 1) % 2);
      this.player.setFrame(this.frame);

      int keyStates = getKeyStates();
      int nextCol = this.playerCol;
      int nextRow = this.playerRow;

      // one step per tick: left, right, up, down
      if ((keyStates & LEFT_PRESSED) != 0)
        nextCol--;
      else if ((keyStates & RIGHT_PRESSED) != 0)
        nextCol++;
      else if ((keyStates & UP_PRESSED) != 0)
        nextRow--;
      else if ((keyStates & DOWN_PRESSED) != 0) {
        nextRow++;
      }

      // With no key pressed this reads the player's own cell.
      int targetTile = this.mapLayer.getCell(nextCol, nextRow);

      // tiles 4 and 5 block movement
      if ((targetTile == 4) || (targetTile == 5)) {
        // A blocked move is undone: at (1,2), pressing LEFT toward a tile 4 keeps the player at
        // (1,2).
        nextCol = this.playerCol;
        nextRow = this.playerRow;
      }

      this.playerCol = nextCol;
      this.playerRow = nextRow;

      // For example, cell (1,2) becomes pixel (32,64).
      this.player.setPosition(this.playerCol * 32, this.playerRow * 32);

      // tile 7 leads to the next prison
      if (targetTile == 7) {
        // Position is already updated, so the render inside nextLevel shows the player on the exit
        // tile.
        nextLevel();
      }

      render(g);

      long frameTime = System.currentTimeMillis() - loopStart;
      // Paces ticks to about 200 ms: 30 ms of work leaves a 170 ms sleep, and a slower tick skips
      // the sleep. An interrupt ends the loop.
      if (frameTime < 200L)
      {
        try {
          Thread.sleep(200L - frameTime);
        } catch (InterruptedException e) {
          this.running = false;
        }
      }
    }
  }

  /**
   * Runs on the game thread and holds it about two seconds: it shows the current scene, plays the
   * footstep, then shows a level card before swapping in a larger map.
   */
  private void nextLevel()
  {
    Graphics g = getGraphics();
    render(g);
    try {
      this.footstepPlayer.start();
      Thread.sleep(1000L);
    }
    catch (Exception e) {
    }
    this.level += 1;

    g.setColor(0, 0, 0);
    g.fillRect(0, 0, this.screenWidth, this.screenHeight);

    Font fontBig = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);

    g.setColor(255, 255, 255);
    // Frame inset 50 pixels from the left and right edges and 100 from the top and bottom.
    g.drawRect(50, 100, this.screenWidth - 100, this.screenHeight - 200);

    g.setFont(fontBig);
    g.drawString("[ " + this.level + ". Prison ]", this.screenWidth / 2, 135, Graphics.HCENTER | Graphics.BOTTOM);

    flushGraphics();
    try
    {
      Thread.sleep(1000L);
    } catch (Exception e) {
    }
    // Removed before buildMap appends the new map, so only one map layer sits behind the player.
    this.layers.remove(this.mapLayer);

    // Grows by two cells per level: 11, 13, up to 25 after seven levels, then stays at 25.
    if (this.mapWidth < 25) {
      this.mapWidth += 2;
      this.mapHeight += 2;
    }
    buildMap(this.mapWidth, this.mapHeight);
    // Each new map is entered at (1,1).
    this.playerCol = 1;
    this.playerRow = 1;
    this.player.setPosition(this.playerCol * 32, this.playerRow * 32);
  }

  private void render(Graphics g)
  {
    // Centres the player's cell in the area above the 40-pixel bar: on a 240-pixel-wide screen,
    // column 5 gives 160 - 104 = 56, so the sprite is drawn at x 104 and its centre falls at 120.
    int cameraX = this.playerCol * 32 - (this.screenWidth - 32) / 2;
    int cameraY = this.playerRow * 32 - (this.screenHeight - 40 - 32) / 2;

    this.layers.setViewWindow(cameraX, cameraY, this.screenWidth, this.screenHeight - 40);

    // Cleared to black so parts of the view outside the map show black.
    g.setColor(0, 0, 0);
    g.fillRect(0, 0, this.screenWidth, this.screenHeight);

    this.layers.paint(g, 0, 0);

    g.setColor(255, 255, 255);
    g.fillRect(0, this.screenHeight - 40, this.screenWidth, 40);
    g.setColor(0, 0, 0);

    // Whole seconds since the constructor ran; the count is not reset between levels.
    int time = (int)(System.currentTimeMillis() - this.startTime) / 1000;
    // For example "3.Prison  : 15x15".
    g.drawString(this.level + "." + "Prison" + "  : " + this.mapWidth + "x" + this.mapHeight, this.screenWidth / 2, this.screenHeight - 20, Graphics.HCENTER | Graphics.BOTTOM);
    g.drawString(time + "Seconds", this.screenWidth / 2, this.screenHeight - 5, Graphics.HCENTER | Graphics.BOTTOM);

    // Copies the off-screen buffer to the display.
    flushGraphics();
  }
}
