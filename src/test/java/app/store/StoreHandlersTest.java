/*
 * Checks the stores that take the server's MEM, MEMQ and ANIM events. Values go in through
 * GameMain.handleEvent and are read back the way a script reads them: read() sends a 'g'
 * MessageCommand and takes the answer from the script element's key. MEM values live in memory,
 * and one MEM key also sets the rolling cache's shard count. MEMQ values persist so that a new
 * handler finds them, and a write answers the value it replaced. ANIM registers a transition per
 * screen id, and a switch turns all of them off and on.
 */
package app.store;

import static app.game.GameSetup.get;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import Platform.cache.RollingCache;

import app.animation.AnimationTrack;
import app.event.ActionCodes;
import app.expr.eval.Element2;
import app.expr.eval.ValueList;
import app.expr.value.BooleanValue;
import app.expr.value.FloatValue;
import app.expr.value.IntValue;
import app.expr.value.LongValue;
import app.expr.value.StringValue;
import app.game.GameMain;
import app.game.GameSetup;
import app.proto.MessageCommand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The stores GameMain hands the server's MEM, MEMQ and ANIM events to; scripts read them back
 * with a 'g' message, which answers in the running script's key.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreHandlersTest {

	@Test
	public void memoryValuesAreKeptForScriptsAndTheRollingCache() throws Exception {
		GameMain game = GameSetup.start();
		game.handleEvent(new Element2(ActionCodes.ACTION_MEM, ActionCodes.encode("GOLD"), new IntValue(250)));
		assertEquals(250, ((IntValue) read(ActionCodes.ACTION_MEM, "GOLD")).value);
		// A key that was never stored reads as null.
		assertNull(read(ActionCodes.ACTION_MEM, "WOOD"));

		// The server sets the rolling cache's shard count: with two shards the writes come back to
		// the first shard after two fill up and clear it (five shards would keep it).
		game.handleEvent(new Element2(ActionCodes.ACTION_MEM, ActionCodes.encode("RMSCOL"), new IntValue(2)));
		// The cache is made after the count is set, so it uses two shards.
		RollingCache cache = new RollingCache("T5", (byte) 3);
		for (int i = 0; i < 9; i++) {
			// Nine writes of 8000 bytes: k0, written first, is cleared once the shards wrap, and
			// k8, written last, is kept.
			cache.put("k" + i, new byte[8000]);
		}
		assertNull(cache.get("k0"));
		assertArrayEquals(new byte[8000], cache.get("k8"));
	}

	@Test
	public void persistentValuesAnswerThePreviousOneAndOutliveTheStart() throws Exception {
		GameMain game = GameSetup.start();
		Element2 first = new Element2(ActionCodes.ACTION_MEMQ, ActionCodes.encode("LOGIN"), new StringValue("anna"));
		game.handleEvent(first);
		// The first write has no previous value to answer, so the key stays null.
		assertNull(first.key);
		Element2 second = new Element2(ActionCodes.ACTION_MEMQ, ActionCodes.encode("LOGIN"), new StringValue("boris"));
		game.handleEvent(second);
		assertEquals("anna", ((StringValue) second.key).value);
		assertEquals("boris", ((StringValue) read(ActionCodes.ACTION_MEMQ, "LOGIN")).value);

		// The next start's store reads it from the disk; a read leaves it in place.
		MemoryStoreHandler next = new MemoryStoreHandler(ActionCodes.ACTION_MEMQ);
		Element2 reread = new Element2(ActionCodes.ACTION_MEMQ, ActionCodes.encode("LOGIN"), null);
		next.handleEvent(reread);
		next.handleEvent(reread);
		assertEquals("boris", ((StringValue) reread.key).value);
	}

	@Test
	public void transitionsAreRegisteredPerScreenAndSwitchedOff() throws Exception {
		GameMain game = GameSetup.start();
		// Taken before anything is registered, and used below to show that other screens keep this
		// track.
		AnimationTrack fallback = TransitionRegistry.getTransition(7);
		ValueList add = new ValueList();
		// Floats 0 to 11 are sent, then the duration and the screen id. Since value i sits at
		// index i, the asserts show which index each field comes from: endScale 3, rotationAngle
		// 7, endAlpha 11.
		for (int i = 0; i < 12; i++) {
			add.add(new FloatValue(i));
		}
		add.add(new LongValue(300L));
		add.addInt(7);
		game.handleEvent(new Element2(ActionCodes.ACTION_ANIM, TransitionRegistry.addKey, add));
		AnimationTrack track = TransitionRegistry.getTransition(7);
		assertEquals(300L, get(track, "duration"));
		assertEquals(3f, get(track, "endScale"));
		assertEquals(7f, get(track, "rotationAngle"));
		assertEquals(11f, get(track, "endAlpha"));
		// Only screen 7 was registered; screen 8 still gets the fallback.
		assertSame(fallback, TransitionRegistry.getTransition(8));

		game.handleEvent(new Element2(ActionCodes.ACTION_ANIM, TransitionRegistry.enableKey, new BooleanValue(false)));
		AnimationTrack off = TransitionRegistry.getTransition(7);
		assertNotSame(track, off);
		// While switched off, every screen gets one shared track.
		assertSame(off, TransitionRegistry.getTransition(8));
		game.handleEvent(new Element2(ActionCodes.ACTION_ANIM, TransitionRegistry.enableKey, new BooleanValue(true)));
		// Switching back on restores the registered track, so registrations are kept while
		// transitions are off.
		assertSame(track, TransitionRegistry.getTransition(7));
	}

	/**
	 * What a script's "g.CODE.KEY()" gives.
	 */
	private static Object read(int code, String key) {
		// A fresh script element with an empty key. The 'g' command puts its answer there.
		Element2 script = new Element2();
		new MessageCommand('g', code, ActionCodes.encode(key), null).handleEvent(script);
		return script.key;
	}
}
