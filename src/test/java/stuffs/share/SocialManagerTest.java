/*
 * Drives SocialManager's VK and Facebook sign-in and posting under Robolectric. A share opens a
 * sign-in WebView, and the test passes the redirect URL straight to the view's WebViewClient; the
 * session is then kept in preferences and the post is queued. AsyncTask execution is redirected
 * into the requests list, so posts run only when a test calls run. Element2.defaultTarget is
 * swapped to capture what the client sends. The last test runs HttpPostTask against a local HTTP
 * server to check the result codes it reports.
 */
package stuffs.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import app.event.ActionCodes;
import app.event.EventListener;
import app.expr.eval.Element2;
import app.expr.eval.ValueList;
import app.expr.value.ByteValue;
import app.game.GameMain;
import app.resource.ViewIds;

import com.ralretro.kings_ru.PolarActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.server.GameServer;
import stuffs.RunningGame;

/**
 * Sharing runs up to the network: the sign-in pages' redirects are given to the sessions by hand,
 * and the requests they then send are kept back (no network here).
 */
@RunWith(RobolectricTestRunner.class)
public class SocialManagerTest {
	/**
	 * Events the client would send to the server, captured in order.
	 */
	private final List<Element2> sent = new ArrayList<Element2>();
	/**
	 * Runnables of the AsyncTasks that would have run; their count tells how many posts went out.
	 */
	private final List<Runnable> requests = new ArrayList<Runnable>();
	/**
	 * The original target, kept so that stop can restore it for later tests.
	 */
	private final EventListener server = Element2.defaultTarget;
	private PolarActivity activity;

	@Before
	public void start() {
		activity = Robolectric.buildActivity(PolarActivity.class).setup().get();
		Element2.defaultTarget = sent::add;
		// From here on, every AsyncTask is queued instead of run.
		ShadowPausedAsyncTask.overrideExecutor(requests::add);
	}

	@After
	public void stop() {
		// Restores the static field so that capture does not carry over into other tests.
		Element2.defaultTarget = server;
	}

	@Test
	public void vkSignInKeepsTheSessionAndADeniedOneIsReported() {
		// Type byte 0 leads to the VK sign-in page and 1 to Facebook's, as the URLs checked show;
		// the last argument is the number reported back with the result.
		new SocialManager().share(new ShareContent((byte) 0, "Hello", null, null, 7));
		WebView page = (WebView) activity.findViewById(ViewIds.webView);
		assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("https://oauth.vk.com/authorize?"));
		long before = System.currentTimeMillis();
		// Stands in for the sign-in page's redirect; the fragment carries the token, the lifetime
		// in seconds and the user id.
		shadowOf(page).getWebViewClient().onPageStarted(page, "https://oauth.vk.com/blank.html#access_token=TOKEN&expires_in=86400&user_id=42", null);
		assertEquals("TOKEN", SocialManager.getPref("vk_access_token"));
		assertEquals("42", SocialManager.getPref("vk_user_id"));
		long expires = Long.parseLong(SocialManager.getPref("vk_expires"));
		// An expires_in of 86400 seconds adds 86400000 ms to the clock, so the stored expiry lies
		// between the clock read before the call and the clock read after it.
		assertTrue(expires >= before + 86400000L && expires <= System.currentTimeMillis() + 86400000L);
		// The waiting post went out, and the game is shown again.
		assertEquals(1, requests.size());
		// The sign-in WebView is removed once the session is stored.
		assertNull(activity.findViewById(ViewIds.webView));

		// The kept session posts at once.
		new SocialManager().share(new ShareContent((byte) 0, "Again", null, null, 8));
		assertEquals(2, requests.size());

		// An expired one signs in again; refused, the server hears of it.
		SocialManager.putPref("vk_expires", String.valueOf(before - 1));
		new SocialManager().share(new ShareContent((byte) 0, "Late", null, null, 9));
		// The stale token is cleared when the new sign-in page opens.
		assertNull(SocialManager.getPref("vk_access_token"));
		page = (WebView) activity.findViewById(ViewIds.webView);
		shadowOf(page).getWebViewClient().onPageStarted(page, "https://oauth.vk.com/blank.html#error=access_denied", null);
		assertEquals(1, sent.size());
		assertEquals(ActionCodes.ACTION_SOCRES, sent.get(0).type);
		// The result carries the post's own number, 9 from its ShareContent, then code 2 for the
		// refused sign-in.
		assertEquals(9, ((ValueList) sent.get(0).value).getIntValue(0));
		assertEquals("2", ((ValueList) sent.get(0).value).get(1).toString());
	}

	@Test
	public void facebookSignInReturnsToItsOwnRedirectPage() {
		new SocialManager().share(new ShareContent((byte) 1, "Hello", "", "", 3));
		WebView page = (WebView) activity.findViewById(ViewIds.webView);
		String url = shadowOf(page).getLastLoadedUrl();
		// Cuts the redirect_uri value out of the URL: 13 is the length of "redirect_uri=", and the
		// value ends at the next '&'.
		String redirect = url.substring(url.indexOf("redirect_uri=") + 13, url.indexOf('&', url.indexOf("redirect_uri=")));
		assertTrue(redirect.startsWith("https://www.facebook.com/"));
		// The token fragment is appended to that exact redirect, which the client must recognise
		// as Facebook's return.
		shadowOf(page).getWebViewClient().onPageStarted(page, redirect + "#access_token=FBTOKEN&expires_in=3600", null);
		assertEquals("FBTOKEN", SocialManager.getPref("fb_access_token"));
		assertNotNull(SocialManager.getPref("fb_expires"));
		assertEquals(1, requests.size());
	}

	@Test
	public void theServersPostIsMadeAndItsFailureAnswered() throws Exception {
		// A kept VK session, so the post goes out at once.
		SocialManager.putPref("vk_access_token", "TOKEN");
		SocialManager.putPref("vk_user_id", "42");
		SocialManager.putPref("vk_expires", String.valueOf(System.currentTimeMillis() + 86400000L));
		// Needed so that GameMain.instance handles the SOCIAL events below.
		new RunningGame();
		// A post without a message is dropped.
		ValueList empty = new ValueList().add(new ByteValue((byte) 0)).add(null);
		int before = requests.size();
		GameMain.instance.handleEvent(new Element2(ActionCodes.ACTION_SOCIAL, ActionCodes.ACTION_SOC_PO, empty));
		assertEquals(before, requests.size());
		ValueList post = new ValueList().add(new ByteValue((byte) 0));
		post.addString("Hello");
		post.addString("");
		post.addString("");
		// The post number, which returns in the result event.
		post.addInt(5);
		GameMain.instance.handleEvent(new Element2(ActionCodes.ACTION_SOCIAL, ActionCodes.ACTION_SOC_PO, post));
		assertEquals(before + 1, requests.size());
		// No network here: the request fails, and the server hears of it.
		requests.get(before).run();
		assertTrue(RunningGame.await(() -> GameServer.LOG.contains("event SOCIAL/SOCRES 5,1")));
	}

	@Test
	public void aPostsResultGoesToTheServer() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Every path is answered; "/bad" gets a body with an error element, and any other path
			// gets a plain result of 1.
			byte[] body = exchange.getRequestURI().getPath().equals("/bad") ? "<response>\n<error>\n</response>".getBytes() : "<response>1</response>".getBytes();
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		try {
			// sendRequest runs on this thread, so sent already holds its result when it returns.
			new HttpPostTask().sendRequest(base + "/ok", "message=Hi", "1");
			new HttpPostTask().sendRequest(base + "/bad", null, "2");
		} finally {
			// Stopping the server before the third request makes "/gone" fail to connect.
			server.stop(0);
		}
		new HttpPostTask().sendRequest(base + "/gone", null, "3");
		assertEquals(3, sent.size());
		for (int i = 0; i < 3; i++) {
			assertEquals(ActionCodes.ACTION_SOCIAL, sent.get(i).code);
			assertEquals(i + 1, ((ValueList) sent.get(i).value).getIntValue(0));
			// The third argument of each request comes back as the first value, and only the
			// successful post reports 0; the error body and the failed connection both report 1.
			assertEquals(i == 0 ? "0" : "1", ((ValueList) sent.get(i).value).get(1).toString());
		}
	}
}
