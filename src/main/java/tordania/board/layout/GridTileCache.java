package tordania.board.layout;

import tordania.transform.PointRotationY;

/**
 * Builds each of 78 tile positions lazily on first request and keeps it for reuse; indices map to
 * 6 rows of 13 columns.
 */
public class GridTileCache {
   private static PointRotationY[] tiles;
   
   
   public static PointRotationY getTile(int index) {
      if(tiles == null) {
         tiles = new PointRotationY[78];
      }

      // Index must be 0 to 77; anything else throws ArrayIndexOutOfBoundsException.
      if(tiles[index] == null) {
         createTile(index);
      }

      return tiles[index];
   }
   
   private static void createTile(int index) {
      int row = index / 13;
      int column = index % 13;
      // odd columns are shifted by half a cell
      int columnShift = column % 2 == 0?0:33;
      float depth = (float)(527 + columnShift + 66 * row);
      float width = (float)(373 + 106 * column);
      // Maps texture pixels to world units: x over 2048 pixels spans 20 units, z over 1024 spans
      // 10, both centred on zero.
      tiles[index] = new PointRotationY(width / 2048.0F * 20.0F - 20.0F / 2.0F, 0.0F, depth / 1024.0F * 10.0F - 10.0F / 2.0F, 0.0F);
      // tiles get larger with the row; odd rows shrink by an extra half step
      float depthStep = (row % 2 == 1?0.5F:0.0F) + ((float)(6 - row) - 1.0F);
      tiles[index].setScale(1.0F - depthStep * 0.035F);
   }
}
