import java.util.Random;
import java.util.Stack;

/**
 * Lays out a prison maze for PrisonGame.buildMap. The map is indexed [row][col] and holds tile
 * indices of /map.png: 1 is floor, 4 is an inner wall, 5 the outer wall and 7 the single exit.
 */
public final class MapGenerator
{
  private static final int FLOOR = 1;
  private static final int WALL = 4;
  private static final int OUTER_WALL = 5;
  private static final int EXIT = 7;

  private static final Random random = new Random();

  public static int[][] generate(int width, int height)
  {
    int[][] map = new int[height][width];
    for (int row = 0; row < height; row++)
    {
      for (int col = 0; col < width; col++)
      {
        boolean outer = row == 0 || col == 0 || row == height - 1 || col == width - 1;
        map[row][col] = outer ? OUTER_WALL : WALL;
      }
    }

    // Corridors are carved between the odd cells by a depth-first walk from (1,1); the cell where
    // the walk is deepest becomes the exit.
    Stack path = new Stack();
    path.push(new int[] { 1, 1 });
    map[1][1] = FLOOR;
    int[] exit = null;
    int deepest = 0;
    while (!path.empty())
    {
      int[] cell = (int[]) path.peek();
      int[] next = randomUnvisitedNeighbour(map, cell[0], cell[1]);
      if (next == null)
      {
        path.pop();
        continue;
      }
      map[(cell[1] + next[1]) / 2][(cell[0] + next[0]) / 2] = FLOOR;
      map[next[1]][next[0]] = FLOOR;
      path.push(next);
      if (path.size() > deepest)
      {
        deepest = path.size();
        exit = next;
      }
    }

    // The first level starts at (1,2), which this opens towards (1,3).
    map[2][1] = FLOOR;
    map[exit[1]][exit[0]] = EXIT;
    return map;
  }

  private static int[] randomUnvisitedNeighbour(int[][] map, int col, int row)
  {
    int[][] candidates = new int[4][];
    int count = 0;
    int[][] steps = { { 2, 0 }, { -2, 0 }, { 0, 2 }, { 0, -2 } };
    for (int i = 0; i < steps.length; i++)
    {
      int nextCol = col + steps[i][0];
      int nextRow = row + steps[i][1];
      if (nextRow > 0 && nextRow < map.length - 1 && nextCol > 0 && nextCol < map[0].length - 1
        && map[nextRow][nextCol] == WALL)
      {
        candidates[count++] = new int[] { nextCol, nextRow };
      }
    }
    return count == 0 ? null : candidates[random.nextInt(count)];
  }
}
