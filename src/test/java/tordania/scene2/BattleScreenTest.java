/*
 * Checks that createLevel maps each level id from 1 to 5 to the shared instance of one tent scene,
 * and that id 9, outside that range, gives the same scene as id 1.
 */
package tordania.scene2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tordania.scene.SceneHarness;

import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class BattleScreenTest {

	@Test
	public void levelIdChoosesTheTentLevel() throws Exception {
		SceneHarness.start();
		assertSame(TreasureScene.getInstance(), BattleScreen.createLevel((byte) 1));
		assertSame(CryptScene.getInstance(), BattleScreen.createLevel((byte) 2));
		assertSame(CampScene.getInstance(), BattleScreen.createLevel((byte) 3));
		assertSame(RopeBirdsScene.getInstance(), BattleScreen.createLevel((byte) 4));
		assertSame(JungleScene.getInstance(), BattleScreen.createLevel((byte) 5));
		assertSame(TreasureScene.getInstance(), BattleScreen.createLevel((byte) 9));
	}
}
