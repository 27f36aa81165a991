/*
 * Builds and holds static tables of board positions as PointRotationY objects, shared by every
 * caller through static getters. The constructor fills a 49-entry base table, and getGridTile
 * lazily builds 32 grid positions. initTiles builds the marker table once, choosing by
 * WaterfallLevel.isPortrait() between 25 fixed markers with two parallel index tables, or a
 * 225-cell diagonal grid. The grid path first calls initKeyedTiles, whose keyed positions replace
 * computed grid cells and whose key list backs isInKeyList and getKeyAt. Every getter except
 * getGridTile reads its field directly, so the matching build step must have run first.
 */
package tordania.board.layout;

import android.util.SparseArray;

import tordania.scene.WaterfallLevel;
import tordania.core.GameUtil;
import tordania.math.Vec2;
import tordania.transform.PointRotationY;

import java.util.ArrayList;

public class BoardLayout {
   /**
    * Written by the constructor, not lazily: null until a BoardLayout is constructed, and replaced
    * by each later construction.
    */
   private static PointRotationY[] baseTiles;
   private static PointRotationY[] gridTiles;
   /**
    * Holds 25 entries after the portrait build or 225 after the grid build; the null check on this
    * one field guards both builds.
    */
   private static PointRotationY[] markerTiles;
   /**
    * primaryIndex and secondaryIndex are filled only by the portrait build, each with 25 values in
    * 0..24, matching the markerTiles length.
    */
   private static int[] primaryIndex;
   private static int[] secondaryIndex;
   /**
    * Maps 17 integer keys to fixed positions; keys absent here yield null from getTileByKey.
    */
   private static SparseArray tilesByKey;
   /**
    * Ordered list of 17 keys read by getKeyAt and isInKeyList; only 208 and 186 are also keys of
    * tilesByKey.
    */
   private static ArrayList keyList;
   /**
    * Receives each key in the order it is put into tilesByKey.
    */
   private static ArrayList mapKeys;

   /**
    * Positions use integer multiples of posX from -5 to 5 on x and z, while every entry takes posZ
    * as its height; for posX 2 and posZ 1, entry 0 lies at (-8, 1, 8).
    */
   public BoardLayout(float posX, float posZ) {
      baseTiles = new PointRotationY[49];
      baseTiles[0] = new PointRotationY(-4.0F * posX, posZ, 4.0F * posX, 0.0F);
      baseTiles[1] = new PointRotationY(-5.0F * posX, posZ, 3.0F * posX, 0.0F);
      baseTiles[2] = new PointRotationY(-5.0F * posX, posZ, 1.0F * posX, 0.0F);
      baseTiles[3] = new PointRotationY(4.0F * posX, posZ, 0.0F * posX, 0.0F);
      baseTiles[4] = new PointRotationY(-5.0F * posX, posZ, -2.0F * posX, 0.0F);
      baseTiles[5] = new PointRotationY(-3.0F * posX, posZ, -2.0F * posX, 0.0F);
      baseTiles[6] = new PointRotationY(-4.0F * posX, posZ, -4.0F * posX, 0.0F);
      baseTiles[7] = new PointRotationY(-3.0F * posX, posZ, 5.0F * posX, 0.0F);
      baseTiles[8] = new PointRotationY(-4.0F * posX, posZ, 3.0F * posX, 0.0F);
      baseTiles[9] = new PointRotationY(-3.0F * posX, posZ, 1.0F * posX, 0.0F);
      baseTiles[10] = new PointRotationY(3.0F * posX, posZ, 0.0F * posX, 0.0F);
      baseTiles[11] = new PointRotationY(-4.0F * posX, posZ, -1.0F * posX, 0.0F);
      baseTiles[12] = new PointRotationY(-2.0F * posX, posZ, -3.0F * posX, 0.0F);
      baseTiles[13] = new PointRotationY(-3.0F * posX, posZ, -4.0F * posX, 0.0F);
      baseTiles[14] = new PointRotationY(-1.0F * posX, posZ, 5.0F * posX, 0.0F);
      baseTiles[15] = new PointRotationY(-1.0F * posX, posZ, 3.0F * posX, 0.0F);
      baseTiles[16] = new PointRotationY(-1.0F * posX, posZ, 2.0F * posX, 0.0F);
      baseTiles[17] = new PointRotationY(2.0F * posX, posZ, 0.0F * posX, 0.0F);
      baseTiles[18] = new PointRotationY(-2.0F * posX, posZ, -1.0F * posX, 0.0F);
      baseTiles[19] = new PointRotationY(-2.0F * posX, posZ, -2.0F * posX, 0.0F);
      baseTiles[20] = new PointRotationY(-1.0F * posX, posZ, -4.0F * posX, 0.0F);
      baseTiles[21] = new PointRotationY(0.0F * posX, posZ, 4.0F * posX, 0.0F);
      baseTiles[22] = new PointRotationY(0.0F * posX, posZ, 3.0F * posX, 0.0F);
      baseTiles[23] = new PointRotationY(0.0F * posX, posZ, 2.0F * posX, 0.0F);
      // Only the centre entry sits at the origin in both x and z; it is 0.175 lower than the
      // others and is scaled to 1.3 after the table is filled.
      baseTiles[24] = new PointRotationY(0.0F, posZ - 0.175F, 0.0F, 0.0F);
      baseTiles[25] = new PointRotationY(-1.0F * posX, posZ, -2.0F * posX, 0.0F);
      baseTiles[26] = new PointRotationY(1.0F * posX, posZ, -4.0F * posX, 0.0F);
      baseTiles[27] = new PointRotationY(1.0F * posX, posZ, -5.0F * posX, 0.0F);
      baseTiles[28] = new PointRotationY(2.0F * posX, posZ, 5.0F * posX, 0.0F);
      baseTiles[29] = new PointRotationY(1.0F * posX, posZ, 3.0F * posX, 0.0F);
      baseTiles[30] = new PointRotationY(1.0F * posX, posZ, 2.0F * posX, 0.0F);
      baseTiles[31] = new PointRotationY(2.0F * posX, posZ, 1.0F * posX, 0.0F);
      baseTiles[32] = new PointRotationY(2.0F * posX, posZ, -1.0F * posX, 0.0F);
      baseTiles[33] = new PointRotationY(1.0F * posX, posZ, -3.0F * posX, 0.0F);
      baseTiles[34] = new PointRotationY(2.0F * posX, posZ, -4.0F * posX, 0.0F);
      baseTiles[35] = new PointRotationY(3.0F * posX, posZ, 4.0F * posX, 0.0F);
      baseTiles[36] = new PointRotationY(2.0F * posX, posZ, 3.0F * posX, 0.0F);
      baseTiles[37] = new PointRotationY(4.0F * posX, posZ, 2.0F * posX, 0.0F);
      baseTiles[38] = new PointRotationY(3.0F * posX, posZ, 1.0F * posX, 0.0F);
      baseTiles[39] = new PointRotationY(3.0F * posX, posZ, -2.0F * posX, 0.0F);
      baseTiles[40] = new PointRotationY(3.0F * posX, posZ, -3.0F * posX, 0.0F);
      baseTiles[41] = new PointRotationY(3.0F * posX, posZ, -5.0F * posX, 0.0F);
      baseTiles[42] = new PointRotationY(4.0F * posX, posZ, 4.0F * posX, 0.0F);
      baseTiles[43] = new PointRotationY(4.0F * posX, posZ, 3.0F * posX, 0.0F);
      baseTiles[44] = new PointRotationY(5.0F * posX, posZ, 2.0F * posX, 0.0F);
      baseTiles[45] = new PointRotationY(4.0F * posX, posZ, -1.0F * posX, 0.0F);
      baseTiles[46] = new PointRotationY(4.0F * posX, posZ, -2.0F * posX, 0.0F);
      baseTiles[47] = new PointRotationY(5.0F * posX, posZ, -3.0F * posX, 0.0F);
      baseTiles[48] = new PointRotationY(4.0F * posX, posZ, -4.0F * posX, 0.0F);
      baseTiles[24].setScale(1.3F);
   }

   /**
    * Builds all 32 entries on the first call; valid indexes are 0..31.
    */
   public static PointRotationY getGridTile(int index) {
      if(gridTiles == null) {
         initGridTiles();
      }

      return gridTiles[index];
   }

   /**
    * Shifts x by +128 and z by -10 before each is passed to GameUtil.tileOffset with 2048 and 20,
    * and places the result at height 0.
    */
   private static PointRotationY createTileAt(int x, int z) {
      return new PointRotationY(GameUtil.tileOffset(x + 128, 2048, 20.0F, 0.0F), 0.0F, GameUtil.tileOffset(z - 10, 2048, 20.0F, 0.0F), 0.0F);
   }

   /**
    * The first call fixes the variant, because only markerTiles is checked: later calls do nothing
    * even if the orientation has changed.
    */
   public static void initTiles() {
      if(markerTiles == null) {
         if(WaterfallLevel.isPortrait()) {
            buildMarkers();
         } else {
            buildLayout();
         }
      }

   }

   /**
    * Creates new collections on every call, so a repeat call discards earlier entries; the first
    * 15 keyed positions step x up and z down by one unit each, e.g. key 197 at 1 * posX, 15 *
    * posZ.
    */
   public static void initKeyedTiles(float posX, float posZ) {
      mapKeys = new ArrayList();
      tilesByKey = new SparseArray();
      tilesByKey.put(197, new PointRotationY(1.0F * posX, 0.0F, 15.0F * posZ, 0.0F));
      mapKeys.add(Integer.valueOf(197));
      tilesByKey.put(198, new PointRotationY(2.0F * posX, 0.0F, 14.0F * posZ, 0.0F));
      mapKeys.add(Integer.valueOf(198));
      tilesByKey.put(199, new PointRotationY(3.0F * posX, 0.0F, 13.0F * posZ, 0.0F));
      mapKeys.add(Integer.valueOf(199));
      tilesByKey.put(200, new PointRotationY(4.0F * posX, 0.0F, 12.0F * posZ, 0.0F));
      mapKeys.add(Integer.valueOf(200));
      tilesByKey.put(172, new PointRotationY(5.0F * posX, 0.0F, 11.0F * posZ, 0.0F));
      mapKeys.add(Integer.valueOf(172));
      tilesByKey.put(173, new PointRotationY(6.0F * posX, 0.0F, 10.0F * posZ, 0.0F));
      mapKeys.add(Integer.valueOf(173));
      tilesByKey.put(174, new PointRotationY(7.0F * posX, 0.0F, 9.0F * posZ, 0.0F));
      mapKeys.add(Integer.valueOf(174));
      tilesByKey.put(175, new PointRotationY(8.0F * posX, 0.0F, 8.0F * posZ, 0.0F));
      mapKeys.add(Integer.valueOf(175));
      tilesByKey.put(187, new PointRotationY(9.0F * posX, 0.0F, 7.0F * posZ, 0.0F));
      mapKeys.add(Integer.valueOf(187));
      tilesByKey.put(188, new PointRotationY(10.0F * posX, 0.0F, 6.0F * posZ, 0.0F));
      mapKeys.add(Integer.valueOf(188));
      tilesByKey.put(189, new PointRotationY(11.0F * posX, 0.0F, 5.0F * posZ, 0.0F));
      mapKeys.add(Integer.valueOf(189));
      tilesByKey.put(190, new PointRotationY(12.0F * posX, 0.0F, 4.0F * posZ, 0.0F));
      mapKeys.add(Integer.valueOf(190));
      tilesByKey.put(207, new PointRotationY(13.0F * posX, 0.0F, 3.0F * posZ, 0.0F));
      mapKeys.add(Integer.valueOf(207));
      tilesByKey.put(208, new PointRotationY(14.0F * posX, 0.0F, 2.0F * posZ, 0.0F));
      mapKeys.add(Integer.valueOf(208));
      tilesByKey.put(209, new PointRotationY(15.0F * posX, 0.0F, 1.0F * posZ, 0.0F));
      mapKeys.add(Integer.valueOf(209));
      // These last two keys use fractional multiples and lie off the stepped line the others
      // follow.
      tilesByKey.put(186, new PointRotationY(5.25F * posX, 0.0F, 4.5F * posZ, 0.0F));
      mapKeys.add(Integer.valueOf(186));
      tilesByKey.put(191, new PointRotationY(7.6F * posX, 0.0F, 2.25F * posZ, 0.0F));
      mapKeys.add(Integer.valueOf(191));
      // The order here defines getKeyAt indexes: getKeyAt(0) is 217 and getKeyAt(16) is 131.
      keyList = new ArrayList();
      keyList.add(Integer.valueOf(217));
      keyList.add(Integer.valueOf(213));
      keyList.add(Integer.valueOf(208));
      keyList.add(Integer.valueOf(202));
      keyList.add(Integer.valueOf(166));
      keyList.add(Integer.valueOf(155));
      keyList.add(Integer.valueOf(143));
      keyList.add(Integer.valueOf(130));
      keyList.add(Integer.valueOf(177));
      keyList.add(Integer.valueOf(167));
      keyList.add(Integer.valueOf(156));
      keyList.add(Integer.valueOf(144));
      keyList.add(Integer.valueOf(132));
      keyList.add(Integer.valueOf(118));
      keyList.add(Integer.valueOf(104));
      keyList.add(Integer.valueOf(186));
      keyList.add(Integer.valueOf(131));
   }

   /**
    * Valid only after the portrait build, since primaryIndex is null otherwise; its 25 values
    * contain each of 0..24 exactly once.
    */
   public static int getPrimaryIndex(int index) {
      return primaryIndex[index];
   }

   /**
    * Unlike createTileAt, passes x and z unshifted, with 32 and the current
    * WaterfallLevel.tileScale; the scale is read when each tile is built, so later changes to it
    * do not move built markers.
    */
   private static PointRotationY createScaledTile(int x, int z) {
      return new PointRotationY(GameUtil.tileOffset(x, 2048, 32.0F, WaterfallLevel.tileScale), 0.0F, GameUtil.tileOffset(z, 2048, 32.0F, WaterfallLevel.tileScale), 0.0F);
   }

   /**
    * Repeats the null check in getGridTile, so a direct call also builds the table only once.
    */
   private static void initGridTiles() {
      if(gridTiles == null) {
         gridTiles = new PointRotationY[32];
         gridTiles[0] = createTileAt(171, 497);
         gridTiles[1] = createTileAt(476, 510);
         gridTiles[2] = createTileAt(1312, 487);
         gridTiles[3] = createTileAt(323, 560);
         gridTiles[4] = createTileAt(579, 617);
         gridTiles[5] = createTileAt(1260, 582);
         gridTiles[6] = createTileAt(1501, 653);
         gridTiles[7] = createTileAt(1676, 731);
         gridTiles[8] = createTileAt(852, 711);
         gridTiles[9] = createTileAt(1352, 723);
         gridTiles[10] = createTileAt(1550, 789);
         gridTiles[11] = createTileAt(234, 819);
         gridTiles[12] = createTileAt(611, 838);
         gridTiles[13] = createTileAt(958, 912);
         gridTiles[14] = createTileAt(1468, 891);
         gridTiles[15] = createTileAt(155, 916);
         gridTiles[16] = createTileAt(390, 890);
         gridTiles[17] = createTileAt(739, 895);
         gridTiles[18] = createTileAt(1273, 984);
         gridTiles[19] = createTileAt(1572, 970);
         gridTiles[20] = createTileAt(289, 975);
         gridTiles[21] = createTileAt(581, 979);
         gridTiles[22] = createTileAt(887, 1079);
         gridTiles[23] = createTileAt(1417, 1042);
         gridTiles[24] = createTileAt(825, 510);
         gridTiles[25] = createTileAt(766, 1143);
         gridTiles[26] = createTileAt(1239, 1144);
         gridTiles[27] = createTileAt(1565, 1106);
         gridTiles[28] = createTileAt(1065, 1217);
         gridTiles[29] = createTileAt(1361, 1201);
         gridTiles[30] = createTileAt(1228, 1286);
         gridTiles[31] = createTileAt(1345, 1341);
      }

   }

   /**
    * Valid only after the portrait build; unlike primaryIndex, values repeat, e.g. indexes 0 and 1
    * both give 20.
    */
   public static int getSecondaryIndex(int index) {
      return secondaryIndex[index];
   }

   /**
    * Each cell maps to a 15 by 15 array stored row-major with key = 15 * i + j, where row = i - j
    * and column = i + j - 14, so slots 0..224 are each written exactly once.
    */
   private static void buildLayout() {
      if(markerTiles == null) {
         PointRotationY[] layout = new PointRotationY[225];
         Vec2 boardSize = WaterfallLevel.boardSize;
         // The keyed tiles must exist before the loop, because getTileByKey reads tilesByKey for
         // every cell.
         initKeyedTiles(boardSize.x, boardSize.y);

         // diamond-shaped grid: each row holds every second column, keyed tiles override the computed position
         for(int row = -14; row <= 15; ++row) {
            // Start key for the row: -row for rows up to 0 and 15 * row above 0; row -3 starts at
            // 3, row 2 starts at 30.
            int key = row <= 0?-row:row * 15;
            // Row 15 gives -1, so its inner loop never runs and the last row written is 14.
            int halfWidth = 14 - Math.abs(row);

            // Visits halfWidth + 1 columns with the same parity as halfWidth; row 0 gives columns
            // -14, -12, ..., 14.
            for(int column = -halfWidth; column < halfWidth + 1; column += 2) {
               // A keyed tile replaces the computed position: key 197 falls in row 11, column 1,
               // and uses z = 15 * posZ instead of 11 * boardSize.y.
               PointRotationY tile = getTileByKey(key);
               if(tile == null) {
                  tile = new PointRotationY((float)column * boardSize.x, 0.0F, (float)row * boardSize.y, 0.0F);
               }

               layout[key] = tile;
               // Adding 16 moves one cell along both array axes, since 15 * (i + 1) + (j + 1) = 15
               // * i + j + 16.
               key += 16;
            }
         }

         // Assigned only after all 225 slots are filled.
         markerTiles = layout;
      }

   }

   /**
    * Fills the two index tables and then the 25 marker positions; all three arrays have 25
    * entries, so an index valid for one is valid for the others.
    */
   private static void buildMarkers() {
      if(markerTiles == null) {
         secondaryIndex = new int[25];
         secondaryIndex[0] = 20;
         secondaryIndex[1] = 20;
         secondaryIndex[2] = 23;
         secondaryIndex[3] = 23;
         secondaryIndex[4] = 24;
         secondaryIndex[5] = 17;
         secondaryIndex[6] = 16;
         secondaryIndex[7] = 11;
         secondaryIndex[8] = 11;
         secondaryIndex[9] = 6;
         secondaryIndex[10] = 6;
         secondaryIndex[11] = 11;
         secondaryIndex[12] = 11;
         secondaryIndex[13] = 16;
         secondaryIndex[14] = 16;
         secondaryIndex[15] = 3;
         secondaryIndex[16] = 0;
         secondaryIndex[17] = 3;
         secondaryIndex[18] = 3;
         secondaryIndex[19] = 6;
         secondaryIndex[20] = 16;
         secondaryIndex[21] = 11;
         secondaryIndex[22] = 16;
         secondaryIndex[23] = 20;
         secondaryIndex[24] = 23;
         primaryIndex = new int[25];
         primaryIndex[0] = 18;
         primaryIndex[1] = 19;
         primaryIndex[2] = 21;
         primaryIndex[3] = 22;
         primaryIndex[4] = 24;
         primaryIndex[5] = 17;
         primaryIndex[6] = 12;
         primaryIndex[7] = 7;
         primaryIndex[8] = 8;
         primaryIndex[9] = 4;
         primaryIndex[10] = 5;
         primaryIndex[11] = 9;
         primaryIndex[12] = 10;
         primaryIndex[13] = 13;
         primaryIndex[14] = 14;
         primaryIndex[15] = 1;
         primaryIndex[16] = 0;
         primaryIndex[17] = 2;
         primaryIndex[18] = 3;
         primaryIndex[19] = 6;
         primaryIndex[20] = 15;
         primaryIndex[21] = 11;
         primaryIndex[22] = 16;
         primaryIndex[23] = 20;
         primaryIndex[24] = 23;
         markerTiles = new PointRotationY[25];
         markerTiles[0] = createScaledTile(553, 1196);
         markerTiles[1] = createScaledTile(783, 1117);
         markerTiles[2] = createScaledTile(913, 1228);
         markerTiles[3] = createScaledTile(687, 1321);
         markerTiles[4] = createScaledTile(803, 1436);
         markerTiles[5] = createScaledTile(297, 991);
         markerTiles[6] = createScaledTile(123, 882);
         markerTiles[7] = createScaledTile(310, 747);
         markerTiles[8] = createScaledTile(553, 767);
         markerTiles[9] = createScaledTile(442, 611);
         markerTiles[10] = createScaledTile(1142, 512);
         markerTiles[11] = createScaledTile(1262, 658);
         markerTiles[12] = createScaledTile(1439, 587);
         markerTiles[13] = createScaledTile(1443, 794);
         markerTiles[14] = createScaledTile(1639, 728);
         markerTiles[15] = createScaledTile(607, 457);
         markerTiles[16] = createScaledTile(856, 286);
         markerTiles[17] = createScaledTile(823, 442);
         markerTiles[18] = createScaledTile(1028, 397);
         markerTiles[19] = createScaledTile(879, 586);
         markerTiles[20] = createScaledTile(897, 875);
         markerTiles[21] = createScaledTile(1037, 769);
         markerTiles[22] = createScaledTile(1207, 867);
         markerTiles[23] = createScaledTile(1058, 1006);
         markerTiles[24] = createScaledTile(1355, 1093);
      }

   }

   /**
    * Compares by Integer equality against keyList; throws a NullPointerException if initKeyedTiles
    * has not run.
    */
   public static boolean isInKeyList(int key) {
      return keyList.contains(Integer.valueOf(key));
   }

   /**
    * Reads only tilesByKey, not keyList: hasTile(186) is true, while hasTile(217) is false
    * although 217 is in the key list.
    */
   public static boolean hasTile(int key) {
      return tilesByKey.indexOfKey(key) >= 0;
   }

   /**
    * Unboxes the entry at that position in keyList; valid indexes are 0..16.
    */
   public static int getKeyAt(int index) {
      return ((Integer)keyList.get(index)).intValue();
   }

   /**
    * Returns null for keys without an entry, and buildLayout relies on that null to fall back to
    * the computed position.
    */
   public static PointRotationY getTileByKey(int key) {
      return (PointRotationY)tilesByKey.get(key);
   }

   /**
    * Valid indexes are 0..48 once a BoardLayout has been constructed.
    */
   public static PointRotationY getBaseTile(int index) {
      return baseTiles[index];
   }

   /**
    * Valid indexes are 0..24 after the portrait build and 0..224 after the grid build.
    */
   public static PointRotationY getMarkerTile(int index) {
      return markerTiles[index];
   }
}
