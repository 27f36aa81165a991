/*
 * Checks sound and music through the activity's sound methods under Robolectric. It covers that
 * every configured sound asset opens, that SoundPool effects load on first use and play once
 * loaded, that scene music loops and pauses, and that the waterfall ambience loops at a set
 * volume. Every MediaPlayer created is collected, and playing() picks the one that was started.
 * idle() advances the main looper so that players finish preparing. Private fields are reached by
 * reflection by name.
 */
package tordania.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Looper;

import com.garranor.BitmapManager;
import com.ralretro.kings_ru.PolarActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import start.MainActivity;

/**
 * The sounds as the scenes reach them: through MainActivity's sound methods, which front the
 * AudioManager the activity creates.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioManagerTest {

	/**
	 * Every MediaPlayer created, in creation order, filled by the create listener set in setUp.
	 */
	private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
	private MainActivity activity;

	/** Without the expansion file the sounds come from the assets shipped with the game. */
	@Before
	public void setUp() {
		// A static flag, switched back on in tearDown so that the change does not reach other
		// tests.
		BitmapManager.useEtc1Textures = false;
		// Every source reports a duration of 1000 ms and a preparation delay of 1 ms, so players
		// can prepare under the shadow.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 1));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		activity = Robolectric.buildActivity(PolarActivity.class).setup().get();
		idle();
	}

	@After
	public void tearDown() {
		BitmapManager.useEtc1Textures = true;
	}

	private static void idle() {
		// the players report prepared a moment later, as on a device
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
	}

	/**
	 * Returns the last-created player in the STARTED state, or null if none has started.
	 */
	private MediaPlayer playing() {
		MediaPlayer found = null;
		for (MediaPlayer player : players) {
			if (shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED) {
				found = player;
			}
		}
		return found;
	}

	@Test
	public void everySoundListedInSoundsXmlOpens() throws Exception {
		// Maps sound names to asset paths; openFd below needs each path to exist as an
		// uncompressed asset.
		Map sounds = new SoundConfigParser().loadSounds(activity);
		assertNotNull(sounds);
		for (String name : new String[] { "c_in", "l_in", "w_in", "rope", "birds", "wind0", "wind1", "wind2", "waterfall" }) {
			assertTrue(name, sounds.containsKey(name));
		}
		for (Object path : sounds.values()) {
			activity.getAssets().openFd((String) path).close();
		}
	}

	/**
	 * The first use loads the sound and the load task plays it once the pool reports it loaded;
	 * later uses play it at once, a ranged one panned (pan 0.5: full left, half right).
	 */
	@Test
	public void firstUseOfASoundPlaysAndRangedSoundsArePanned() throws Exception {
		// audio is the activity's AudioManager, and sounds is its SoundPool wrapper.
		Object audio = ReflectionHelpers.getField(activity, "audio");
		SoundPoolWrapper wrapper = ReflectionHelpers.getField(audio, "sounds");
		SoundPool pool = wrapper.soundPool;
		ShadowSoundPool shadow = shadowOf(pool);
		// ShadowSoundPool's private record of each play call.
		List<ShadowSoundPool.Playback> played = ReflectionHelpers.getField(shadow, "playedSounds");

		activity.startSoundLooping("birds", true, 0.5f);
		int id = ReflectionHelpers.<Map<String, Integer>>getField(audio, "soundIds").get("birds");
		// The load task waits for this callback; status 0 reports a successful load.
		SoundPool.OnLoadCompleteListener listener = ReflectionHelpers.getField(shadow, "listener");
		listener.onLoadComplete(pool, id, 0);
		// Playback happens on another thread, so this polls in 10 ms steps for up to 5 s.
		for (int i = 0; i < 500 && played.isEmpty(); i++) {
			Thread.sleep(10);
		}
		assertEquals(1, played.size());
		assertEquals(id, played.get(0).soundId);

		activity.playSoundOnce("birds");
		assertEquals(2, played.size());
		assertEquals(1f, played.get(1).leftVolume, 0f);
		assertEquals(0.5f, played.get(1).rightVolume, 0f);

		// unloaded, the next use loads it again and plays nothing until the pool reports it
		activity.unloadSound("birds");
		activity.playSoundOnce("birds");
		// The count stays at 2 because the reload has not been reported complete.
		assertEquals(2, played.size());
	}

	/**
	 * A scene track replaces the playlist and restarts at its end; stopping pauses it, and null
	 * goes back to the playlist.
	 */
	@Test
	public void musicPlaysTheSceneTrackOverAndPausesWithTheActivity() {
		activity.loadSound("a_camp");
		idle();
		MediaPlayer track = playing();
		assertNotNull(track);
		assertTrue(activity.isMusicPlaying());
		// At its end the scene track is started again instead of the playlist resuming.
		shadowOf(track).invokeCompletionListener();
		assertTrue(track.isPlaying());

		activity.stopMusic();
		assertFalse(activity.isMusicPlaying());
		// Null clears the scene track, and the playlist plays once its player has prepared.
		activity.loadSound(null);
		idle();
		assertTrue(activity.isMusicPlaying());
	}

	/**
	 * The waterfall scene starts the ambient loop, sets its volume every frame and stops it.
	 */
	@Test
	public void waterfallAmbienceLoopsAtTheSceneVolume() {
		activity.stopMusic();
		// The volume 0.4 applies to both channels; the left one is checked here and the right one
		// after the change.
		activity.updateWaterfall("waterfall", 0.4f);
		idle();
		MediaPlayer loop = playing();
		assertNotNull(loop);
		assertTrue(loop.isLooping());
		assertEquals(0.4f, shadowOf(loop).getLeftVolume(), 0f);

		activity.setSoundVolume("waterfall", 0.1f);
		assertEquals(0.1f, shadowOf(loop).getRightVolume(), 0f);

		activity.stopSound("waterfall");
		assertFalse(loop.isPlaying());
	}
}
