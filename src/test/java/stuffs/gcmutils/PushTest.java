/*
 * Exercises the push-message path under Robolectric. It covers the device's GCM registration and
 * how its key reaches the game server, the grouping of incoming pushes into one notification with
 * tap and dismiss handling, and server notifications that appear only while the game is paused.
 * Server events enter through GameMain.instance.handleEvent and are taken when the map screen is
 * created. RunningGame records the client's outgoing events. Pushes go through a real broadcast,
 * and runNextService then runs the service on the test thread, so each effect can be checked right
 * after the call.
 */
package stuffs.gcmutils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import app.event.ActionCodes;
import app.expr.eval.Element2;
import app.expr.eval.ValueList;
import app.expr.value.BooleanValue;
import app.expr.value.StringValue;
import app.format.StandardFormat;
import app.game.GameMain;

import com.ralretro.kings_ru.PolarActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import start.MainActivity;
import stuffs.RunningGame;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	/**
	 * Looked up once per test instance, since JUnit creates a new instance for every test method.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager notifications = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);

	@Test
	public void anUnknownDeviceRegistersAndSendsItsKeyAgainOnlyAfterAnUpdate() throws Exception {
		// RunningGame records what the client sends, and sent(code) filters it by action code, so
		// indexes 0 and 1 below are the first and second GCM messages.
		RunningGame game = new RunningGame();
		// The server does not know the device's push id; the map screen takes the message.
		GameMain.instance.handleEvent(new Element2(ActionCodes.ACTION_GCM, ActionCodes.ACTION_GCMNID, null));
		// The queued event is taken when the map screen is created, so the registration service
		// can start only after this line.
		MainActivity.getGameBridge().createMap(StandardFormat.PRESET_1).isVisible();
		// Waits for the registration intent, then runs it in process; its registration_id extra is
		// the key expected on the wire.
		Intent registration = runNextService();
		// The key goes out asynchronously, so the check polls with RunningGame.await instead of
		// reading the list at once.
		assertTrue(RunningGame.await(() -> game.sent(ActionCodes.ACTION_GCM).size() == 1));
		assertEquals(ActionCodes.ACTION_GCMUID, game.sent(ActionCodes.ACTION_GCM).get(0).type);
		String key = ((StringValue) game.sent(ActionCodes.ACTION_GCM).get(0).value).value;
		assertEquals(registration.getStringExtra("registration_id"), key);

		// Known id, same version: the id goes to the server again with no new registration.
		GCMIntentService.register(app);
		// Idling the main looper flushes posted work, so an empty service queue here means
		// register started nothing, not that it has yet to run.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(key, ((StringValue) game.sent(ActionCodes.ACTION_GCM).get(1).value).value);

		// After an update the device registers anew.
		app.getSharedPreferences("application_version", 0).edit().putInt("application_version_code", 0).commit();
		GCMIntentService.register(app);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("com.google.android.c2dm.intent.REGISTRATION", shadowOf(app).getNextStartedService().getAction());
	}

	@Test
	public void pushMessagesAreGroupedAndATapOpensTheGame() throws Exception {
		// Extras come as name/value pairs; this first push also carries a topic.
		push("message", "A letter came", "topic", "Mail");
		push("attack", "You are attacked");
		// Both pushes land in the one notification under this id, with their lines in arrival
		// order.
		Notification shown = shadowOf(notifications).getNotification(100500);
		assertArrayEquals(new CharSequence[] { "A letter came", "You are attacked" }, shown.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));
		// FLAG_NO_CREATE returns the existing pending intent or null, so this checks that the
		// group's intent exists without creating one.
		assertNotNull(PendingIntent.getActivity(app, 100500, new Intent(app, PolarActivity.class), PendingIntent.FLAG_NO_CREATE));

		// Sending the content intent runs the receiver, which starts PolarActivity with
		// FLAG_ACTIVITY_NEW_TASK because the start comes from outside an activity.
		shown.contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(PolarActivity.class.getName(), started.getComponent().getClassName());
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		// The receiver found the group's pending intent by the int "type" extra and cancelled it.
		assertNull(PendingIntent.getActivity(app, 100500, new Intent(app, PolarActivity.class), PendingIntent.FLAG_NO_CREATE));

		// A new group; when it is full, a push of lower priority than all waits out and one of
		// at least equal priority replaces the oldest.
		for (int i = 1; i <= 5; i++) {
			// Five attacks fill the group; the five-line cap follows from the expected array
			// below.
			push("attack", "attack " + i);
		}
		// A message ranks below every attack in the full group, so it does not appear among the
		// lines.
		push("message", "a letter");
		// Equal priority evicts the oldest line, attack 1, leaving attacks 2 to 6.
		push("attack", "attack 6");
		shown = shadowOf(notifications).getNotification(100500);
		assertArrayEquals(new CharSequence[] { "attack 2", "attack 3", "attack 4", "attack 5", "attack 6" }, shown.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));

		// Dismissing the group through its delete intent must start no activity.
		shown.deleteIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void theServersNotificationsShowOnlyWhileTheGameIsRolledUp() throws Exception {
		// The game is in the foreground, so this server notification is ignored and nothing is
		// posted under this id.
		RunningGame game = new RunningGame();
		notificate("A letter came");
		assertNull(shadowOf(notifications).getNotification(910));

		// Pausing the controller is how the test rolls the game up.
		game.controller.pause();
		// The server is told that the game is rolled up (ROLL/ROLL_UP true).
		assertTrue(RunningGame.await(() -> {
			List<Element2> roll = game.sent(ActionCodes.ACTION_ROLL);
			// Only the latest ROLL event counts, so an earlier false followed by true still
			// passes.
			return !roll.isEmpty() && roll.get(roll.size() - 1).type == ActionCodes.ACTION_ROLL_UP && ((BooleanValue) roll.get(roll.size() - 1).value).value;
		}));
		notificate("A letter came");
		Notification shown = shadowOf(notifications).getNotification(910);
		assertEquals("Mail", shadowOf(shown).getContentTitle());
		assertEquals("A letter came", shadowOf(shown).getContentText());
		// While it is shown, the next one of its kind counts.
		notificate("Another letter");
		// The count includes the message already shown: two letters give "New messages: 2".
		assertEquals("New messages: 2", shadowOf(shadowOf(notifications).getNotification(910)).getContentText());
	}

	/** ROLL/NOTIFICATE [text, type, title] from the server, taken by the map screen. */
	private static void notificate(String text) {
		// The values must be in the order text, type code, title, since that is the layout the map
		// screen reads.
		ValueList value = new ValueList();
		value.addString(text);
		value.addInt(NotificationType.NEW_MESSAGE.getCode());
		value.addString("Mail");
		GameMain.instance.handleEvent(new Element2(ActionCodes.ACTION_ROLL, ActionCodes.ACTION_NOTIFICATE, value));
		MainActivity.getGameBridge().createMap(StandardFormat.PRESET_1).isVisible();
	}

	/** A push as GCM broadcasts it: through the manifest's receiver to the push service. */
	private void push(String... extras) throws Exception {
		// GCM's receive action, so the manifest's receiver picks up the broadcast and starts the
		// push service.
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE");
		// Extras must come in pairs; an odd count leaves extras[i + 1] out of range.
		for (int i = 0; i < extras.length; i += 2) {
			message.putExtra(extras[i], extras[i + 1]);
		}
		app.sendBroadcast(message);
		runNextService();
	}

	/** Runs the push service for the next intent the app started it with. */
	private Intent runNextService() throws Exception {
		// A one-element array lets the lambda store the intent it finds, since lambdas capture
		// only effectively final locals.
		Intent[] intent = new Intent[1];
		assertTrue(RunningGame.await(() -> (intent[0] = shadowOf(app).getNextStartedService()) != null));
		// Robolectric builds the service and onHandleIntent is called directly, so its work is
		// done before this method returns.
		Robolectric.buildService(PushService.class, intent[0]).create().get().handle(intent[0]);
		return intent[0];
	}

	/** The push service, run on the test's thread rather than on its worker thread. */
	static class PushService extends GCMIntentService {
		/**
		 * Exposes the protected onHandleIntent to the tests in this package.
		 */
		void handle(Intent intent) {
			onHandleIntent(intent);
		}
	}
}
