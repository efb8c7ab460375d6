/*
 * Checks that MapGenerator.generate returns a grid of the requested size whose border tiles all
 * block, with exactly one exit tile that can be reached from the start cell (1,2), and that two
 * layouts of the same size differ. The reachability check is a breadth-first search, pathToExit,
 * which walks non-blocking tiles in four directions and rebuilds the route from a table of
 * predecessor cells; RPGTestJobsTest reuses it to steer the hero to the exit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.junit.Test;

public class MapGeneratorTest
{
  @Test
  public void smallestAndLargestPrisonsAreWalledMazesWithOneReachableExit()
  {
    // Square sizes are passed as both width and height, so the row count and every row length must
    // equal the same number.
    for (int size : new int[] { 11, 25 })
    {
      int[][] map = MapGenerator.generate(size, size);
      assertEquals(size, map.length);
      int exits = 0;
      for (int row = 0; row < size; row++)
      {
        assertEquals(size, map[row].length);
        for (int col = 0; col < size; col++)
        {
          int tile = map[row][col];
          assertTrue("tile " + tile, tile >= 1 && tile <= 7);
          if (row == 0 || col == 0 || row == size - 1 || col == size - 1)
          {
            assertTrue("outer ring at " + col + "," + row, blocks(tile));
          }
          if (tile == 7)
          {
            exits++;
          }
        }
      }
      assertEquals(1, exits);
      // (1,1) is where the carving walk starts and (1,2) is the opened start cell; both must be
      // walkable and neither may be the exit.
      assertFalse(blocks(map[1][1]) || map[1][1] == 7);
      assertFalse(blocks(map[2][1]) || map[2][1] == 7);
      assertNotNull("exit reachable from the start", pathToExit(map, 1, 2));
    }
    // Two fresh 25x25 layouts are compared, so this fails if generation does not vary from call to
    // call.
    assertFalse("laid out afresh", Arrays.deepEquals(MapGenerator.generate(25, 25),
      MapGenerator.generate(25, 25)));
  }

  private static boolean blocks(int tile)
  {
    return tile == 4 || tile == 5;
  }

  /** The cells from (col,row) to the exit tile 7 through non-blocking tiles, or null. */
  static List<int[]> pathToExit(int[][] map, int col, int row)
  {
    // The predecessor table doubles as the visited set; the start points to itself so it is marked
    // and never queued again.
    int[][][] previous = new int[map.length][map[0].length][];
    ArrayDeque<int[]> queue = new ArrayDeque<int[]>();
    queue.add(new int[] { col, row });
    previous[row][col] = new int[] { col, row };
    int[][] steps = { { 1, 0 }, { -1, 0 }, { 0, 1 }, { 0, -1 } };
    while (!queue.isEmpty())
    {
      int[] cell = queue.poll();
      if (map[cell[1]][cell[0]] == 7)
      {
        LinkedList<int[]> path = new LinkedList<int[]>();
        // The walk back stops before the start, so the list holds every step but not the start:
        // from (1,1) to an exit at (1,3) through (1,2) it is [(1,2), (1,3)].
        for (int[] at = cell; at[0] != col || at[1] != row; at = previous[at[1]][at[0]])
        {
          path.addFirst(at);
        }
        return path;
      }
      for (int[] step : steps)
      {
        int nextCol = cell[0] + step[0];
        int nextRow = cell[1] + step[1];
        // No bounds check is made; this relies on the border tiles blocking, and on the exit being
        // returned when polled instead of expanded.
        if (previous[nextRow][nextCol] == null && !blocks(map[nextRow][nextCol]))
        {
          previous[nextRow][nextCol] = cell;
          queue.add(new int[] { nextCol, nextRow });
        }
      }
    }
    // Null means every reachable cell was visited without meeting tile 7.
    return null;
  }
}
