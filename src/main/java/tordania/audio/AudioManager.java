/*
 * Front end for the game's audio. It owns an optional MusicPlayer, a shared SoundPoolWrapper and a
 * lazily created AmbientPlayer, and three enable flags are checked before each call. Short effects
 * and background sounds share one pool: soundPaths from SoundConfigParser maps names to assets,
 * and soundIds holds the pool ids. A sound is loaded the first time it is asked for and is played
 * from its stored id on later calls. The pool is built when sound or background is enabled and
 * released only once both are off.
 */
package tordania.audio;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.util.Log;

import com.garranor.BitmapManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class AudioManager {
	private final Context context;
	private boolean musicEnabled;
	private boolean soundEnabled;
	private boolean ambientEnabled;
	private SoundPoolWrapper sounds;
	/**
	 * Null when the config failed to parse or the pool was released; the containsKey calls below
	 * then throw, and the exception is caught and printed.
	 */
	private Map soundPaths;
	/**
	 * Pool ids by name; emptied whenever the pool is rebuilt, since old ids do not belong to the
	 * new pool.
	 */
	private Map soundIds;
	private MusicPlayer music;
	private AmbientPlayer ambient;
	private boolean toggleState;

	public AudioManager(Context s, boolean musicEnabled, boolean soundEnabled, boolean ambientEnabled) {
		context = s;
		this.musicEnabled = musicEnabled;
		this.soundEnabled = soundEnabled;
		this.ambientEnabled = ambientEnabled;
		this.toggleState = false;
		initialize();
	}

	private void loadSound(String name, boolean range, float dist, boolean autoplay, boolean ambient) {
		try {
			AssetFileDescriptor d;
			if (BitmapManager.useEtc1Textures) {
				d = BitmapManager.getAssetFileDescriptor((String) soundPaths.get(name));
				Log.e("snd load", "name = " + name + " afd " + d);
			} else {
				d = context.getAssets().openFd((String) soundPaths.get(name));
			}
			Log.e("snd load", "name = " + name);
			// The id is stored at once, before the pool has finished loading;
			// SoundPoolWrapper.load starts a task that waits for the load and then plays or pans
			// the sound.
			soundIds.put(name, sounds.load(d, range, dist, autoplay, ambient));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initialize() {
		try {
			if (musicEnabled) {
				music = new MusicPlayer(context);
			}
			if (soundEnabled || ambientEnabled) {
				initSounds();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void loadSoundPaths() {
		try {
			SoundConfigParser parser = new SoundConfigParser();
			soundPaths = parser.loadSounds(context);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initSounds() {
		try {
			if (sounds == null) {
				sounds = new SoundPoolWrapper();
				loadSoundPaths();
				soundIds = new HashMap();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void releaseSounds() {
		try {
			if (sounds != null) {
				sounds.reset();
				soundPaths = null;
				soundIds = null;
				sounds = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void enableMusic() {
		try {
			if (!musicEnabled) {
				music = new MusicPlayer(context);
				musicEnabled = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void playMusic(String name) {
		try {
			if (musicEnabled) {
				if (name != null) {
					// While playlistEnabled is set, further calls with any name are ignored; the
					// track from music/a/<name>.ogg keeps repeating until a null name is passed.
					if (!music.getPlaylistEnabled()) {
						music.stop();
						music.setPlaylistEnabled(true);
						music.playAsset("music" + File.separator + "a" + File.separator + name + ".ogg");
					}
				} else {
					// A null name leaves single-track mode and returns MusicPlayer to its built-in
					// rotation through restartTrack.
					if (music.getPlaylistEnabled()) {
						music.stop();
						music.setPlaylistEnabled(false);
						music.restartTrack();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void playSound(String name, boolean range, float dist) {
		try {
			if (soundEnabled && soundPaths.containsKey(name)) {
				// The first request only loads: a ranged sound is not played and just gets its pan
				// volume once loaded, while a non-ranged one is played by the load task on the
				// pool's background stream. Later requests play a ranged sound once, panned by
				// dist, and loop a non-ranged one after stopping the current looped stream.
				if (soundIds.containsKey(name)) {
					if (range) {
						sounds.playPanned((Integer) soundIds.get(name), dist, false, false);
					} else {
						sounds.playAtVolume((Integer) soundIds.get(name), true, true);
					}
				} else {
					if (range) {
						loadSound(name, range, dist, false, false);
					} else {
						loadSound(name, range, 1.0f, true, true);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setSoundVolume(String name, float dist) {
		try {
			if (soundEnabled) {
				if (soundPaths.containsKey(name) && soundIds.containsKey(name)) {
					sounds.setVolume((Integer) soundIds.get(name), dist);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void enableSounds() {
		try {
			if (!soundEnabled) {
				initSounds();
				soundEnabled = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void stopSound(String name) {
		try {
			if (soundPaths.containsKey(name) && soundIds.containsKey(name)) {
				sounds.stopStream((Integer) soundIds.get(name));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void playAmbientLoop(String name, float dist) {
		try {
			// Gated by soundEnabled, not ambientEnabled; name is ignored, and the AmbientPlayer
			// always plays its one fixed track.
			if (soundEnabled) {
				if (ambient == null) {
					ambient = new AmbientPlayer(context);
				}
				ambient.play(dist);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void enableAmbient() {
		try {
			if (!ambientEnabled) {
				initSounds();
				ambientEnabled = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void playBackground(String name) {
		try {
			// A background sound loads silently on the first request and plays once at full volume
			// from the second request on.
			if (ambientEnabled && soundPaths.containsKey(name)) {
				if (soundIds.containsKey(name)) {
					sounds.playAtVolume((Integer) soundIds.get(name), false, false);
				} else {
					loadSound(name, false, 1.0f, false, false);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setAmbientLoopVolume(String name, float volume) {
		try {
			if (ambient != null) {
				ambient.setVolume(volume);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void disableMusic() {
		try {
			if (musicEnabled) {
				music.release();
				music = null;
				musicEnabled = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void unloadSound(String name) {
		try {
			if (soundEnabled && soundIds.containsKey(name)) {
				sounds.unload((Integer) soundIds.get(name));
				soundIds.remove(name);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void disableSounds() {
		try {
			if (soundEnabled) {
				// The pool is kept while background sounds are still enabled. stopAmbientLoop runs
				// before soundEnabled is cleared because it acts only while that flag is true.
				if (!ambientEnabled) {
					releaseSounds();
				}
				stopAmbientLoop("");
				soundEnabled = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void pauseAmbientLoop(String name) {
		try {
			if (soundEnabled && ambient != null) {
				ambient.pause();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void disableAmbient() {
		try {
			if (ambientEnabled) {
				if (!soundEnabled) {
					releaseSounds();
				}
				ambientEnabled = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void stopAmbientLoop(String name) {
		try {
			if (soundEnabled && ambient != null) {
				ambient.stop();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void disableAll() {
		try {
			// Order matters: disableSounds keeps the pool while ambient is on, and disableAmbient
			// then finds soundEnabled false and releases it.
			disableMusic();
			disableSounds();
			disableAmbient();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void resumeMusic() {
		try {
			if (musicEnabled) {
				// If the music was paused, restartTrack reaches playAsset, which resumes the
				// paused player instead of reloading the track.
				if (!music.isPlaying()) {
					music.restartTrack();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean isMusicPlaying() {
		try {
			if (musicEnabled) {
				if (music.isPlaying()) {
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return false;
	}

	public void pauseMusic() {
		try {
			if (musicEnabled) {
				if (music.isPlaying()) {
					music.pause();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void stopAllSounds() {
		try {
			if (soundEnabled || ambientEnabled) {
				sounds.stopAll();
				pauseAmbientLoop("");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void recreateSounds() {
		try {
			if (soundEnabled) {
				// The new pool invalidates every old id, so soundIds is emptied and each name is
				// reloaded on its next request; soundPaths is kept.
				sounds.recreate();
				soundIds = new HashMap();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void toggle() {
		toggleState = !toggleState;
	}

	public boolean getToggleState() {
		return toggleState;
	}
}
