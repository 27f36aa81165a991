package Platform.map;

import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.event.ActionCodes;
import app.expr.eval.Element2;
import app.expr.value.IntValue;
import app.format.StandardFormat;
import app.frame.LayoutGroup;
import app.frame.StateContainer;
import app.game.GameMain;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.MainActivity;
import tordania.scene.CastleScreen;
import tordania.scene.SceneHarness;
import tordania.scene.WaterfallLevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {

	@Test
	public void screenTypeChoosesTheScene() throws Exception {
		SceneHarness.start();
		MapScreen castle = SceneHarness.readMap(ActionCodes.encode("GT1ST0"), SceneHarness.emptyTown());
		assertTrue(castle.input instanceof CastleScreen);
		assertEquals(0, castle.currentLayer);
		MapScreen land = SceneHarness.readMap(ActionCodes.encode("GT1ST1"), SceneHarness.emptyTown());
		assertTrue(land.input instanceof WaterfallLevel);
		assertEquals(1, land.currentLayer);

		// the compass quarter goes to the server in the order of its direction codes
		SceneHarness.record();
		GameMain.instance.resetBusy();
		land.sendDirection(1);
		Element2 sent = SceneHarness.sent.get(0);
		assertEquals(ActionCodes.encode("GT1"), sent.code);
		assertEquals(ActionCodes.encode("DIR"), sent.type);
		assertEquals(2, ((IntValue) sent.value).value);
	}
}
