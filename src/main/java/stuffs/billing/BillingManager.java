/*
 * Bridges the game's message system and in-app billing. Incoming treasury messages supply the
 * public key, start a purchase or ask for prices, and billing work is posted to MainActivity's UI
 * thread. A purchase runs through setup, an inventory check, an optional consume, the purchase
 * flow and then onActivityResult. Results go back to Element2.defaultTarget as events. One
 * in-flight purchase (nonce, sku, consume flag) and one pending price request (reply code and
 * type) live in fields that are shared by the asynchronous callbacks.
 */
package stuffs.billing;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import app.event.ActionCodes;
import app.expr.eval.Element2;
import app.expr.eval.ValueList;
import app.game.GameMain;

import com.android.billing.IabHelper;
import com.android.billing.IabResult;
import com.android.billing.Inventory;
import com.android.billing.OnConsumeFinishedListener;
import com.android.billing.OnIabPurchaseFinishedListener;
import com.android.billing.OnIabSetupFinishedListener;
import com.android.billing.Purchase;
import com.android.billing.QueryInventoryFinishedListener;
import com.android.billing.ProductDetails;

import errorlog.ErrorFile;

import java.util.ArrayList;

import start.MainActivity;

/**
 * Holds the state of at most one purchase and one price request at a time, because every callback
 * reads the same fields rather than carrying its own copy.
 */
public class BillingManager {
	/**
	 * Static context for every IabHelper and for the purchase flow; it must be assigned before any
	 * setup runs.
	 */
	public static Activity activity;
	/**
	 * Incoming messages are handled only when their code equals this, and every purchase event
	 * sent back carries it as its code.
	 */
	static final int msgSource = ActionCodes.encode("TRE");// treasury
	
	private static final int msgMarketAdd = ActionCodes.encode("TREPMA");
	private static final int msgMarketUpdate = ActionCodes.encode("TREPMU");
	private static final int msgMarketDone = ActionCodes.encode("TREPMD");
	static final int msgIap = ActionCodes.encode("TREIAP");
	
	private static final int msgGetSkuPrice = ActionCodes.encode("TREGSP");
	private static final int msgGetPublicKey = ActionCodes.encode("TREGKP");

	private String publicKey;

	/**
	 * Gates handleMessage, dispose, initBilling, initBillingFor and requestGoldPrice. startSetup
	 * and initSetup do not check it themselves and are only reached through those gated paths.
	 */
	private static boolean enabled = false;

	/**
	 * When true, setup, inventory, price, consume and purchase outcomes are also written to
	 * ErrorFile.
	 */
	public static boolean debug = false;
	/**
	 * When true, a market-add request ignores the sku in the message and buys the fixed test sku
	 * instead.
	 */
	public static boolean testMode = false;

	IabHelper billingHelper;
	ArrayList skuList;
	Inventory inventory;

	/**
	 * Set from each inventory query: true when the current sku has at least one owned purchase
	 * key.
	 */
	boolean goldPurchased;
	boolean setupDone;
	/**
	 * Guards against overlapping purchases: a market-add that arrives while this is true is
	 * dropped.
	 */
	boolean purchasePending;
	String nonce;
	String sku;
	boolean consumeOnPurchased;

	/**
	 * Code and type that the price reply is sent to; both are reset to 0 after each reply, and 0
	 * means no price request is waiting.
	 */
	int requestArg1;
	int requestArg2;

	/**
	 * Ends the current purchase and tells the game with msgMarketDone carrying [nonce, result].
	 * result is 0 when the purchase was cancelled or failed and 1 when the inventory showed
	 * nothing owned. nonce is cleared only after it has been put into the event.
	 */
	private void finishPurchase(int result) {
		purchasePending = false;
		GameMain.instance.endBusy();

		ValueList content = new ValueList();
		content.addString(nonce);
		content.addInt(result);
		Element2.defaultTarget.handleEvent(new Element2(msgSource, msgMarketDone, content));
		nonce = null;
		sku = null;
	}

	public static void setEnabled(boolean enabled) {
		BillingManager.enabled = enabled;
	}

	public static boolean isEnabled(){
		return enabled;
	}
	
	final void cancelPurchase() {
		finishPurchase(0);
	}

	/**
	 * Same cleanup as finishPurchase but sends no event, for paths that have already reported
	 * their outcome.
	 */
	private void resetPurchase() {
		purchasePending = false;
		GameMain.instance.endBusy();

		nonce = null;
		sku = null;
	}

	/**
	 * Builds the helper only when it is not already set up and a key is known. Its success
	 * callback goes straight on to checkGoldPurchased, so it continues the purchase recorded by
	 * handleMessage. A setup failure cancels that purchase.
	 */
	final void startSetup() {
		if (setupDone && billingHelper != null) {
			return;
		}
		if(publicKey==null)
			return;

		try {
			billingHelper = new IabHelper(activity, publicKey);

			billingHelper.enableDebugLogging(true);

			billingHelper.startSetup(new OnIabSetupFinishedListener() {
				@Override
				public void onIabSetupFinished(IabResult result) {
					if (!result.isSuccess()) {
						cancelPurchase();
						Log.d("BillingManager", "Problem setting up In-app Billing: " + result.toString());
						if (debug) {
							ErrorFile.instance.log("Problem setting up In-app Billing: " + result.toString());
						}
					} else {
						// query purchase info
						checkGoldPurchased();
						Log.e("BillingManager", "Hooray, IAB is fully set up!: " + result.toString());
						if (debug) {
							ErrorFile.instance.log("Hooray, IAB is fully set up!: " + result.toString());
						}

						// Set only after setup succeeds, so later requests skip setup only after a
						// success.
						setupDone = true;

					}
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
			ErrorFile.instance.logException(e);
		}
	}

	/**
	 * Dispatches treasury messages by type; anything with another code, or anything received while
	 * disabled, is ignored.
	 */
	public void handleMessage(Element2 msg) {
		if (msg.code == msgSource&&enabled) {
			if (msg.type == msgGetPublicKey) {

				// Once billing is set up, a repeated key message is ignored and the existing
				// helper is kept.
				if (setupDone && billingHelper != null) {
				} else {

					ValueList content = (ValueList) msg.value;
					// The key is the first string value of the message followed by a fixed suffix.
					publicKey = content.getStringValue(0)
							+ "CRi+7Rc/SkTmh0hVOZaW4g2Tyh46XEz8dwf/UMGVt0QaWnSlvByIjBDXb5bHCJFtR8jzb5fPNMTUlj5Ioc9iHDbwAa9lI+Igf5PMVY+FvFWTk755L6gYAmejYw0BorsFlPes7pXt+Wm0ckPWsxYSkyaR1XS8gO5XpOpwRBEtK/HsjXKICZBuyhKXRWoLWQIDAQAB";

					publicKey = content.getStringValue(0)
							+ "W1elKzomGJ4twwt5AZIXmT60GVXHfdJWmzr9chMmecL8hOirta1p/2BYx4QHlvOVFuxrp0lNrUJJXgroJaIHDTWH42Vl+hVaytrgLz26Pf9NbZMIg7f5w2cXGDR7qqcjwoB25MkhMG0CpGWEuqfHiX16Ph/junYTVsODa6l+pU+fKBSJPw9bw04B/XTo6wIDAQAB";

					Log.e("BillingManager", "got public key");

					// Only prepares billing; no purchase or price query follows from this setup.
					initSetup();

				}
			} else
			if (msg.type == msgMarketAdd) {

				// Returning before purchasePending is set leaves the running purchase's nonce and
				// sku untouched.
				if (purchasePending) {
					return;
				}

				purchasePending = true;

				Log.e("BillingManager", "MSG_TREASURY_PLAY_MARKET_ADD");

				// Expected values: [nonce, sku, consume-if-already-owned flag].
				ValueList content = (ValueList) msg.value;
				nonce = content.getStringValue(0);

				if (testMode) {
					sku = ("android.test.purchased");
				} else {
					sku = (content.getStringValue(1));
				}

				consumeOnPurchased = content.getBooleanValue(2);
				
				Log.e("BillingManager", "MSG_TREASURY_PLAY_MARKET_ADD");
				Log.e("BillingManager", "nonce " + nonce);
				Log.e("BillingManager", "sku " + sku);

				// If billing is ready, the ownership check starts at once; otherwise startSetup
				// runs it after setup succeeds.
				MainActivity.instance.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (setupDone && billingHelper != null) {
							checkGoldPurchased();
						} else {
							startSetup();

						}
					}
				});

			} else if (msg.type == msgGetSkuPrice) {
				// get sku price from google-billing

				Runnable runnable = new Runnable() {
					@Override
					public void run() {
						if (setupDone && billingHelper != null) {
							// msg is captured by the runnable, and its values name the reply
							// target and the skus; see requestGoldPrice.
							requestGoldPrice(msg);
						} else {
							initBillingFor(msg);
						}
					}
				};

				MainActivity.instance.runOnUiThread(runnable);
			}
		}
	}

	/**
	 * Clearing setupDone forces the next request to run setup again with a fresh helper.
	 */
	public void dispose(Activity a) {
		if(!enabled)
			return;
		try {
			if (billingHelper != null) {
				setupDone = false;

				billingHelper.dispose();
				billingHelper = null;
			}

		} catch (Exception e) {
			e.printStackTrace();
			ErrorFile.instance.logException(e);
		}
	}

	/**
	 * Reports purchase data to the game as msgMarketUpdate, in the order [nonce, purchaseData,
	 * signature, responseCode].
	 */
	public void sendPurchaseMessage(String nonce, String purchaseData, String signature, int responseCode) {

		ValueList array = new ValueList();

		array.addString(nonce);
		array.addString(purchaseData);
		array.addString(signature);
		array.addInt(responseCode);

		Element2.defaultTarget.handleEvent(new Element2(msgSource, msgMarketUpdate, array));
	}

	/**
	 * A success code sends the purchase data and ends the purchase without a msgMarketDone. Any
	 * other code re-queries the inventory, which either reports an already owned purchase or
	 * finishes with result 1. The intent is always passed on to the helper, and its return value
	 * reports whether the helper handled the result.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {

		int responseCode = billingHelper.getResponseCodeFromIntent(data);

		// 0 is the billing response code for success
		if (responseCode == 0) {

			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			// Replacing a missing signature with an empty string keeps the message's second string
			// slot filled.
			if (dataSignature == null) {
				dataSignature = "";
			}

			sendPurchaseMessage(nonce, purchaseData, dataSignature, responseCode);
			resetPurchase();

		} else {

			MainActivity.instance.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (setupDone && billingHelper != null) {
						querySkuDetails();
					} else {
						initBilling();
					}
				}
			});
		}

		return billingHelper.handleActivityResult(requestCode, resultCode, data);

	}



	/**
	 * Unlike startSetup, this creates a new helper even when one is already set up. On success it
	 * runs querySkuDetails to settle the current purchase.
	 */
	public void initBilling() {

		if(!enabled||publicKey == null)
			Log.e("BillingManager", "billing disabled. Have key "+(publicKey == null?false:true));

		else {
			try {
				billingHelper = new IabHelper(activity, publicKey);

				
				billingHelper.enableDebugLogging(true);

				billingHelper.startSetup(new OnIabSetupFinishedListener() {
					@Override
					public void onIabSetupFinished(IabResult result) {
						if (!result.isSuccess()) {

							Log.d("BillingManager", "Problem setting up In-app Billing: " + result.toString());
							if (debug) {
								ErrorFile.instance.log("Problem setting up In-app Billing: " + result.toString());
							}
						} else {

							querySkuDetails();

							Log.e("BillingManager", "Hooray, IAB is fully set up!: " + result.toString());
							if (debug) {
								ErrorFile.instance.log("Hooray, IAB is fully set up!: " + result.toString());
							}

							setupDone = true;

						}
					}
				});

			} catch (Exception e) {
				e.printStackTrace();
				ErrorFile.instance.logException(e);
			}
		}
	}

	/**
	 * Setup for a price request. On failure it still replies, with an empty list, to the code and
	 * type in the first two values, so the requester is not left waiting.
	 */
	public void initBillingFor(final Element2 msg) {

		if(!enabled||publicKey == null){
			Log.e("BillingManager", "billing disabled. Have key "+(publicKey == null?false:true));
		}
		else {
			try {
				billingHelper = new IabHelper(activity, publicKey);

				billingHelper.enableDebugLogging(true);

				billingHelper.startSetup(new OnIabSetupFinishedListener() {
					@Override
					public void onIabSetupFinished(IabResult result) {
						if (!result.isSuccess()) {

							Log.d("BillingManager", "Problem setting up In-app Billing: " + result.toString());
							if (debug) {
								ErrorFile.instance.log("Problem setting up In-app Billing: " + result.toString());
							}
							// fail to get price
							ValueList vl = (ValueList) msg.value;
							if (vl != null && vl.size() >= 2) {
								Element2.defaultTarget.handleEvent(new Element2(vl.getIntValue(0), vl.getIntValue(1), new ValueList()));

							}
						} else {

							requestGoldPrice(msg);

							Log.e("BillingManager", "Hooray, IAB is fully set up!: " + result.toString());
							if (debug) {
								ErrorFile.instance.log("Hooray, IAB is fully set up!: " + result.toString());
							}

							setupDone = true;

						}
					}
				});

			} catch (Exception e) {
				e.printStackTrace();
				ErrorFile.instance.logException(e);
			}
		}
	}

	/**
	 * Used after an unsuccessful purchase result. An owned sku is reported as a msgMarketUpdate
	 * with response code 0 using the first purchase found; otherwise the purchase ends with result
	 * 1.
	 */
	public void querySkuDetails() {
		Log.e("BillingManager", "sendSkuDetails ");

		try {
			billingHelper.queryInventoryAsync(new QueryInventoryFinishedListener() {

				@Override
				public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
					if (result.isFailure()) {
						cancelPurchase();
						Log.e("BillingManager", "onQueryInventoryFinished failed " + result);

					} else {
						goldPurchased = !inventory.getPurchaseKeys(sku).isEmpty();

						BillingManager.this.inventory=inventory;

						Log.e("BillingManager", "have purchased " + goldPurchased);

						if (debug) {
							ErrorFile.instance.log("have gold purchased " + goldPurchased);
						}

						if (goldPurchased) {
							Purchase p = inventory.getPurchase((String) inventory.getPurchaseKeys(sku).get(0));

							sendPurchaseMessage(nonce, p.getOriginalJson(), p.getSignature(), 0);
						} else {
							finishPurchase(1);// nothing purchased

						}
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			ErrorFile.instance.logException(e);
		}

	}

	/**
	 * The message value is [replyCode, replyType, sku1, sku2, ...]. For example, [A, B, "s1",
	 * "s2"] stores A and B and queries details for s1 and s2. If only s1 has a price p, the reply
	 * to (A, B) is ["s1", p]. Skus with no details or no price are left out of the reply.
	 */
	public void requestGoldPrice(Element2 msg) {
		if(!enabled){
			Log.e("BillingManager", "billing disabled");
		}
		else {

			Log.e("BillingManager", " getGoldPrice");

			try {
				final QueryInventoryFinishedListener listener = new QueryInventoryFinishedListener() {
					@Override
					public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
						Log.e("BillingManager", "result 0");
						if (result.isFailure()) {
							Log.e("BillingManager", "get sku price error");

							if (debug) {
								ErrorFile.instance.log("get sku price error");
							}

							Element2.defaultTarget.handleEvent(new Element2(requestArg1, requestArg2, new ValueList()));
							requestArg1 = 0;
							requestArg2 = 0;

						} else {
							Log.e("BillingManager", "result 1");
							// A result that arrives after the reply fields were reset is ignored.
							if (requestArg1 == 0 || requestArg2 == 0) {
								// no price request is waiting
								return;
							}
							Log.e("BillingManager", "result 2");
							if (skuList == null || skuList.isEmpty()) {
								return;
							}
							ValueList content = new ValueList();

							Log.e("BillingManager", "result 3 " + skuList.size());
							String price = null;
							for (int i = 0; i < skuList.size(); i++) {

								ProductDetails d = inventory.getSkuDetails((String) skuList.get(i));
								if (d != null) {
									price = d.getPrice();

									if (price != null) {
										content.addString((String) skuList.get(i));
										content.addString(price);
									}

									Log.e("BillingManager", (String) skuList.get(i) + " price is " + price);
									if (debug) {
										ErrorFile.instance.log((String) skuList.get(i) + " price is " + price);
									}
								}
							}

							Log.e("BillingManager", "result 4 " + content.size() + " " + requestArg1 + " "
									+ requestArg2);
							Element2.defaultTarget.handleEvent(new Element2(requestArg1, requestArg2, content));
							requestArg1 = 0;
							requestArg2 = 0;

						}

					}
				};
				ValueList array = (ValueList) msg.value;

				if (array != null) {
					// More than two values means at least one sku, so the reply target and sku
					// list are stored for the listener.
					if (array.size() > 2) {
						requestArg1 = array.getIntValue(0);
						requestArg2 = array.getIntValue(1);
						skuList = new ArrayList<String>();

						for (int i = 2; i < array.size(); i++) {
							Log.e("BillingManager", "gettingPriceFor " + array.getStringValue(i));
							skuList.add(array.getStringValue(i));
						}
					} else if (array.size() == 2) {

						// no sku requested: reply with an empty list
						Element2.defaultTarget.handleEvent(new Element2(array.getIntValue(0), array.getIntValue(1), new ValueList()));

					} else {
						return;
					}

					Log.e("BillingManager", "send get prices request " + requestArg1+" "+requestArg2);

					// The true argument asks the query to include product details, which is where
					// the prices come from.
					billingHelper.queryInventoryAsync(true, skuList, listener);

				}

			} catch (Exception e) {
				e.printStackTrace();
				ErrorFile.instance.logException(e);
			}

		}
	}

	/**
	 * Decides the next purchase step from the inventory. If the sku is not owned, the purchase
	 * flow starts. If it is owned and consumeOnPurchased is set, it is consumed first. Otherwise
	 * msgIap is sent and the purchase is reset.
	 */
	public void checkGoldPurchased() {
		Log.e("BillingManager", "checkIfGoldPurchased ");

		try {
			billingHelper.queryInventoryAsync(new QueryInventoryFinishedListener() {

				@Override
				public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
					if (result.isFailure()) {
						cancelPurchase();
						Log.e("BillingManager", "onQueryInventoryFinished failed " + result);

					} else {
						goldPurchased = !inventory.getPurchaseKeys(sku).isEmpty();
						// Cached for consumeGold, which reads the purchase from this inventory.
						BillingManager.this.inventory=inventory;

						Log.e("BillingManager", "have gold purchased " + goldPurchased);

						if (debug) {
							ErrorFile.instance.log("have gold purchased " + goldPurchased);
						}

						if (goldPurchased) {
							if (consumeOnPurchased) {
								consumeGold();
							} else{
								// report that the item is already owned
								Element2.defaultTarget.handleEvent(new Element2(msgSource, msgIap, null));
								resetPurchase();
							}
						} else {
							// start the purchase flow
							purchaseGold();

						}
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			ErrorFile.instance.logException(e);
		}

	}

	/**
	 * Requires the inventory cached by checkGoldPurchased to hold a purchase for sku. After a
	 * successful consume it checks again, which normally finds nothing owned and launches the
	 * purchase flow. A failed consume is only logged, and the purchase stays pending.
	 */
	public void consumeGold() {

		try {

			billingHelper.consumeAsync(inventory.getPurchase((String) inventory.getPurchaseKeys(sku).get(0)), new OnConsumeFinishedListener() {

				@Override
				public void onConsumeFinished(Purchase purchase, IabResult result) {

					if (!result.isSuccess()) {
						Log.d("BillingManager", "onConsumeFinished failed " + result);

					} else {
						Log.e("BillingManager", "consuming gold ");

						if (debug) {
							ErrorFile.instance.log("consuming gold ");
						}

						goldPurchased = false;

						checkGoldPurchased();

					}
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
			ErrorFile.instance.logException(e);
		}

	}

	/**
	 * onActivityResult must receive the request code used here. The nonce is passed along with the
	 * request. The success branch only logs, because the purchase data reaches the game through
	 * onActivityResult.
	 */
	public void purchaseGold() {
		try {
			// 10001 is the request code of the purchase flow
			billingHelper.launchPurchaseFlow(activity, sku, 10001, new OnIabPurchaseFinishedListener() {
				@Override
				public void onIabPurchaseFinished(IabResult result, Purchase info) {
					if (result.isFailure()) {
						cancelPurchase();
						Log.e("BillingManager", "Error purchasing: " + result);
						if (debug) {
							ErrorFile.instance.log("Error purchasing: " + result);
						}
					} else {
						Log.e("BillingManager", "purchasing " + sku + ": " + result);
						Log.e("BillingManager", "RESULT: " + info.getOriginalJson().toString());
						if (debug) {
							ErrorFile.instance.log("purchasing " + sku + ": " + result);
						}
					}
				}
			}, nonce);

		} catch (Exception e) {
			e.printStackTrace();
			ErrorFile.instance.logException(e);
		}
	}

	/**
	 * Setup used when the key arrives. On failure it only clears purchasePending, sending no event
	 * and not ending busy mode. On success it only marks setup done.
	 */
	final void initSetup() {
		if (setupDone && billingHelper != null) {
			return;
		}
		if(publicKey==null)
			return;
		try {
			billingHelper = new IabHelper(activity, publicKey);

			billingHelper.enableDebugLogging(true);

			billingHelper.startSetup(new OnIabSetupFinishedListener() {
				@Override
				public void onIabSetupFinished(IabResult result) {
					if (!result.isSuccess()) {
						purchasePending = false;
						Log.d("BillingManager", "Problem setting up In-app Billing: " + result.toString());
						if (debug) {
							ErrorFile.instance.log("Problem setting up In-app Billing: " + result.toString());
						}
					} else {

						Log.e("BillingManager", "Hooray, IAB is fully set up!: " + result.toString());
						if (debug) {
							ErrorFile.instance.log("Hooray, IAB is fully set up!: " + result.toString());
						}

						setupDone = true;

					}

				}
			});

		} catch (Exception e) {
			e.printStackTrace();
			ErrorFile.instance.logException(e);
		}
	}

}
