/*
 * Lazily builds and caches the ground placement of each battle slot. Player slots form a column at
 * x -1.7 and enemy slots a column at x 1.7, both stepping along z.
 */
package tordania.battle;

import tordania.c.location.CombatLocation;
import tordania.transform.PointRotationY;

public class CharacterPositions {

	private static PointRotationY[] playerPositions;
	private static PointRotationY[] enemyPositions;

	public static PointRotationY getPosition(boolean mine, int position) {
		return mine ? getPlayerPosition(position) : getEnemyPosition(position);
	}

	public static PointRotationY getPlayerPosition(int position) {

		// The array length comes from a freshly created test location's unitCount and is fixed
		// after first use; computePosition relies on this getter having allocated the array.
		if (playerPositions == null) {
			playerPositions = new PointRotationY[CombatLocation.createTestCharacters().unitCount];
		}

		if (playerPositions[position] == null) {
			computePosition(position, true);
		}

		return playerPositions[position];
	}

	private static void computePosition(int position, boolean mine) {

		if (mine) {

			// z is -2.0 plus position times 1.69 (CELL_SIZE.x 1.3 × 1.3), so slot 0 sits at -2.0,
			// slot 1 at -0.31 and slot 2 at 1.38.
			playerPositions[position] = new PointRotationY(-1.7f, 0, -2.0f
					+ (position * BattleStage.CELL_SIZE.x*1.3f), 0);

		}
		else {

			enemyPositions[position] = new PointRotationY(1.7f, 0, -2.0f
					+ (position * BattleStage.CELL_SIZE.x*1.3f), 0);

		}

	}

	public static PointRotationY getEnemyPosition(int position) {

		if (enemyPositions == null) {
			enemyPositions = new PointRotationY[CombatLocation.createTestCharacters().unitCount];
		}

		if (enemyPositions[position] == null) {
			computePosition(position, false);
		}

		return enemyPositions[position];

	}

}
