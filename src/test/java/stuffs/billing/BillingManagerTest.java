/*
 * Feeds the server's TRE messages into GameMain.handleEvent and checks the replies that
 * RunningGame records on their way out. Each test starts a fresh running game and enables
 * BillingManager. TREGKP hands over a key that sets the helper up. TREPMA asks to buy a product,
 * with a nonce and a flag. TREGSP asks for prices to be sent back under a given code and type.
 */
package stuffs.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.event.ActionCodes;
import app.expr.eval.Element2;
import app.expr.eval.ValueList;
import app.game.GameMain;

import com.android.billing.IabHelper;
import com.android.billing.Purchase;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stuffs.RunningGame;

/**
 * The server's TRE messages, routed as GameMain routes them, against the unpaid billing stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {
	private static final int TRE = ActionCodes.encode("TRE");
	private RunningGame game;

	@Before
	public void start() throws Exception {
		game = new RunningGame();
		BillingManager.setEnabled(true);
	}

	@Test
	public void anUnpaidPurchaseEndsWithResultZeroAndNoLongerBusy() throws Exception {
		server("TREGKP", list("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA"));
		// The key only sets the helper up: nothing is bought and nothing reported yet.
		assertTrue(game.sent(TRE).isEmpty());

		GameMain.instance.beginBusy();
		// The purchase of gold_1 does not go through. Exactly one TREPMD comes back, carrying the
		// nonce and result 0, and the busy state begun above ends.
		server("TREPMA", list("nonce-1", "gold_1", false));
		List<Element2> replies = game.sent(TRE);
		assertEquals(1, replies.size());
		assertEquals(ActionCodes.encode("TREPMD"), replies.get(0).type);
		assertEquals("nonce-1", ((ValueList) replies.get(0).value).getStringValue(0));
		assertEquals(0, ((ValueList) replies.get(0).value).getIntValue(1));
		assertFalse(GameMain.instance.isBusy());
	}

	@Test
	public void anOwnedItemIsReportedOrConsumedAndBoughtAgain() throws Exception {
		server("TREGKP", list("MIIB"));
		// An owned gold_2 is in place before any purchase is asked for.
		IabHelper.ownPurchase(new Purchase("{\"productId\":\"gold_2\",\"purchaseToken\":\"token-2\"}", "signature"));

		// With the flag false, the owned item is only reported, as a TREIAP that carries no value.
		server("TREPMA", list("nonce-2", "gold_2", false));
		assertEquals(ActionCodes.encode("TREIAP"), game.sent(TRE).get(0).type);
		assertNull(game.sent(TRE).get(0).value);

		// The next purchase is taken: the owned item is consumed and a new flow starts.
		server("TREPMA", list("nonce-3", "gold_2", true));
		assertEquals(2, game.sent(TRE).size());
		ValueList done = (ValueList) game.sent(TRE).get(1).value;
		assertEquals("nonce-3", done.getStringValue(0));
		assertEquals(0, done.getIntValue(1));
	}

	@Test
	public void pricesGoToTheAskingCodes() throws Exception {
		int code = ActionCodes.encode("SHOP");
		int type = ActionCodes.encode("PRICES");
		// Before the key the helper is not set up, and no price can be had.
		server("TREGSP", list(code, type, "gold_1"));
		assertTrue(game.sent(code).isEmpty());

		server("TREGKP", list("MIIB"));
		server("TREGSP", list(code, type, "gold_1", "gold_2"));
		// A request that names no product still gets a reply, which is why two replies are
		// counted.
		server("TREGSP", list(code, type));
		assertEquals(2, game.sent(code).size());
		for (Element2 reply : game.sent(code)) {
			assertEquals(type, reply.type);
			// The stand-in knows no product, so no price comes back.
			assertEquals(0, ((ValueList) reply.value).size());
		}
	}

	private static void server(String type, ValueList value) {
		GameMain.instance.handleEvent(new Element2(TRE, ActionCodes.encode(type), value));
	}

	/**
	 * Strings, Integers and Booleans are added as such; any other item is cast to Boolean.
	 */
	private static ValueList list(Object... items) {
		ValueList list = new ValueList();
		for (Object item : items) {
			if (item instanceof String) {
				list.addString((String) item);
			} else if (item instanceof Integer) {
				list.addInt((Integer) item);
			} else {
				list.addBoolean((Boolean) item);
			}
		}
		return list;
	}
}
