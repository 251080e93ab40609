/**
 * The path finder that chaseTo asks every frame. The map is the stage's tile grid: a cell is open
 * when its tileType is 0 and it lies in row 2 or below.
 */
public final class TileMap {
   private Actor[][] map;
   private int rows;
   private int cols;

   public final void setMap(Actor[][] map, int rows, int cols) {
      this.map = map;
      this.rows = rows;
      this.cols = cols;
   }

   /**
    * A breadth-first search from the cell of (x, y) to the cell of (destX, destY), cells taken as
    * x / tileW and y / tileH. The result lists {row, col} steps from the cell after the start to
    * the goal, null when no open way leads there. Inside the goal cell the goal is the one step
    * left until (x, y) stands on its corner, where the path is empty: so chaseTo meets its
    * arrival checks, and a walker that came in from the right or below goes on into the cell.
    */
   public final int[][] findPath(int x, int y, int destX, int destY) {
      int start = y / GameCanvas.tileH[0] * this.cols + x / GameCanvas.tileW[0];
      int goalCol = destX / GameCanvas.tileW[0];
      int goalRow = destY / GameCanvas.tileH[0];
      int goal = goalRow * this.cols + goalCol;
      if (start == goal) {
         if (x % GameCanvas.tileW[0] == 0 && y % GameCanvas.tileH[0] == 0) {
            return new int[0][];
         }

         return new int[][]{{goalRow, goalCol}};
      }

      if (goalCol < 0 || goalCol >= this.cols || !this.isOpen(goalRow, goalCol)) {
         return null;
      }

      // from[cell] holds the cell it was reached from, -1 while unreached.
      int[] from = new int[this.rows * this.cols];
      int[] queue = new int[from.length];
      for(int idx = 0; idx < from.length; ++idx) {
         from[idx] = -1;
      }

      from[start] = start;
      queue[0] = start;
      int head = 0;
      int tail = 1;

      while(head < tail) {
         int cell = queue[head++];
         if (cell == goal) {
            int length = 0;
            for(int step = goal; step != start; step = from[step]) {
               ++length;
            }

            int[][] path = new int[length][];
            for(int step = goal; step != start; step = from[step]) {
               path[--length] = new int[]{step / this.cols, step % this.cols};
            }

            return path;
         }

         int row = cell / this.cols;
         int col = cell % this.cols;
         for(int dir = 0; dir < 4; ++dir) {
            int nextRow = row + (dir == 0 ? -1 : (dir == 1 ? 1 : 0));
            int nextCol = col + (dir == 2 ? -1 : (dir == 3 ? 1 : 0));
            if (nextCol >= 0 && nextCol < this.cols && this.isOpen(nextRow, nextCol) && from[nextRow * this.cols + nextCol] == -1) {
               from[nextRow * this.cols + nextCol] = cell;
               queue[tail++] = nextRow * this.cols + nextCol;
            }
         }
      }

      return null;
   }

   private boolean isOpen(int row, int col) {
      return row >= 2 && row < this.rows && this.map[row][col].tileType == 0;
   }
}
