package unnamed;

/**
 * Breadth-first path search on the map's cell grid. Columns are map cells (cellWidth wide); rows
 * are half cells (cellHeight / 2 tall), the doubled-y grid UnitAi.navigateToTarget works on.
 */
public final class Pathfinder {

   /**
    * Searches from cell (sourceX, sourceY) to cell (endX, endRow) and returns the cell to head for
    * next, {column, row}: the first cell after the source on a shortest path, which is the end
    * cell itself when it is next to the source. A cell is open when the unit's body passes the
    * terrain test at its centre; the end cell is always accepted, since the caller has tested the
    * exact spot it walks to. Diagonal steps may not cut a closed corner. Returns null when no path
    * exists or a cell lies outside the map.
    */
   public static int[] findPath(GameMap map, Actor unit, int sourceX, int sourceY, int endX, int endRow) {
      int cols = map.cols;
      int rows = map.rows * 2;
      if (sourceX < 0 || sourceX >= cols || sourceY < 0 || sourceY >= rows
            || endX < 0 || endX >= cols || endRow < 0 || endRow >= rows) {
         return null;
      }

      int source = sourceY * cols + sourceX;
      int end = endRow * cols + endX;
      // 0 not tested yet, 1 open, 2 closed.
      byte[] open = new byte[cols * rows];
      // Cell each visited cell was reached from; -1 for cells not reached.
      int[] from = new int[cols * rows];
      for (int i = 0; i < from.length; i++) {
         from[i] = -1;
      }

      int[] queue = new int[cols * rows];
      int head = 0;
      int tail = 0;
      queue[tail++] = source;
      from[source] = source;

      while (head < tail) {
         int cell = queue[head++];
         if (cell == end) {
            // Walk back to the cell that follows the source.
            while (from[cell] != source) {
               cell = from[cell];
            }
            return new int[] {cell % cols, cell / cols};
         }

         int x = cell % cols;
         int y = cell / cols;
         for (int dy = -1; dy <= 1; dy++) {
            for (int dx = -1; dx <= 1; dx++) {
               int nx = x + dx;
               int ny = y + dy;
               if (dx == 0 && dy == 0 || nx < 0 || nx >= cols || ny < 0 || ny >= rows) {
                  continue;
               }

               int next = ny * cols + nx;
               if (from[next] != -1 || next != end && !isOpen(map, unit, open, cols, nx, ny)) {
                  continue;
               }

               if (dx != 0 && dy != 0
                     && (!isOpen(map, unit, open, cols, x + dx, y) || !isOpen(map, unit, open, cols, x, y + dy))) {
                  continue;
               }

               from[next] = cell;
               queue[tail++] = next;
            }
         }
      }

      return null;
   }

   private static boolean isOpen(GameMap map, Actor unit, byte[] open, int cols, int x, int y) {
      int cell = y * cols + x;
      if (open[cell] == 0) {
         int posX = x * map.cellWidth + map.halfCellWidth;
         int posZ = y * map.cellHeight / 2 + map.cellHeight / 4;
         open[cell] = map.isBlockedByTerrain(posX, posZ, unit.bodyWidth, unit.bodyDepth, unit.bodyHeight) ? (byte) 2 : (byte) 1;
      }

      return open[cell] == 1;
   }
}
