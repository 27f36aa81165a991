/*
 * Static helpers that map between square numbers in a square tile grid and positions centred on
 * the origin. A ring-based tile count reads a fixed table whose row is chosen by map size.
 */
package tordania.camera2;

import android.util.Log;

import tordania.math.Vec3;

public class TileGrid   {

	private static int[][] ringTable = {
		{2, 3, 4, 5, 6, 7, 7, 6, 5, 4, 3, 2},
		{2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 15, 14, 13, 12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2},
		{2, 3, 4, 5, 6, 7, 8, 9, 9, 8, 7, 6, 5, 4, 3, 2}
	};

	/**
	 * Calculate the number of tiles above current ring.
	 *
	 */
	public static int cumulativeRingCount(final int sqrNum, final int mapSize) {

		//get current ring number
		int ringNum = sqrNum / mapSize;
		//square index in current ring
		int index2 = sqrNum - ringNum * mapSize;
		// Starts with a triangular count for the square's place in its ring, then adds one table
		// entry per earlier ring. The row is 1 for mapSize 15, 2 for mapSize 9 and 0 otherwise.
		int totalTile = (mapSize - 1 - index2) * (mapSize - index2) / 2;

		//add tile number of circles in previous ring.
		for (int k = 0; k < ringNum; k++) {
			int tableIndex = mapSize == 15 ? 1 : (mapSize == 9 ? 2 : 0);
			totalTile += ringTable[tableIndex][mapSize - 1 - index2 + k];
		}
		return totalTile;
	}

	public static int toIndex(Vec3 pos, int dimension, float spacing) {

		// Shifts by half the grid so the centre cell lands at the middle index. E.g. dimension 7,
		// spacing 2, pos (2,0,-4) gives x 4 and z 1, so index 1*7+4 = 11.
		float z = pos.z / spacing + (dimension - 1.0f) / 2;
		float x = pos.x / spacing + (dimension - 1.0f) / 2;

		return (int) z * dimension + (int) x;
	}

	public static Vec3 indexToPosition(final int sqrNum, final int dimension, float spacing) {

		Vec3 pos = null;

		// Out-of-range numbers are logged and give null.
		if (sqrNum > -1 && sqrNum < dimension * dimension) {
			pos = new Vec3();
			// Integer division on (dimension-1)/2. E.g. dimension 7, spacing 2, index 11 gives x
			// (4-3)*2 = 2 and z (1-3)*2 = -4, the reverse of toIndex.
			float x = (sqrNum % dimension - (dimension - 1) / 2) * spacing;
			float z = (sqrNum / dimension - (dimension - 1) / 2) * spacing;
			pos.set(x, 0, z);
		} else
			Log.v("PositionUpdater", "CountCoords: square number exceeds map size.");
		return pos;
	}

}
