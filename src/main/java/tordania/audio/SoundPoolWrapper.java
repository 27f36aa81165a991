package tordania.audio;

import android.content.res.AssetFileDescriptor;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.util.Log;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Wraps a SoundPool; loadedSounds holds ids recorded as loaded, and only those are played by the
 * play methods.
 */
public class SoundPoolWrapper {
	private final float minVolume = 0.1f;

	/**
	 * pan runs from 0 to maxPan, with 1 as the point where both channels are at full volume.
	 */
	private final float panThreshold = 1f;
	private final float maxPan = 2f;
	private final float centerPan = 0f;
	private final float panRange = maxPan - centerPan;

	private int maxStreams = 16;
	private int srcQuality = 0;
	private int priority = 1;
	private int loop = 0;
	private int lastSoundId = -1;

	private float playbackRate = 1f;
	private float defaultVolume = 1f;
	private float leftVolume = defaultVolume;
	private float rightVolume = defaultVolume;

	private float pan = 0.5f;

	Set loadedSounds;
	SoundPool soundPool;
	private int currentStreamId;
	private int backgroundStreamId;

	private boolean enabled;

	public SoundPoolWrapper() {
		soundPool = new SoundPool(maxStreams, android.media.AudioManager.STREAM_MUSIC, srcQuality);
		loadedSounds = Collections.synchronizedSet(new HashSet());
		listenForLoads();
		currentStreamId = -1;
		backgroundStreamId = -1;
		enabled = true;
	}

	/**
	 * The pool reports each finished load here, and that puts the id into loadedSounds, which the
	 * load task waits for.
	 */
	private void listenForLoads() {
		soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
			public void onLoadComplete(SoundPool pool, int sampleId, int status) {
				loadedSounds.add(sampleId);
			}
		});
	}

	/**
	 * calculates volume for appropriate left / right channel, depending on pan value
	 * 
	 * @param volume
	 *            global volume
	 * @return k volume for left and volume for right
	 */
	private float[] panVolumes(float volume) {
		float[] k = null;
		try {
			k = new float[2];
			if (pan < panThreshold) {
				k[0] = volume;
				k[1] = pan * volume;
			} else {
				k[1] = volume;
				k[0] = (panRange - pan) * volume;
			}
		} catch (Exception e) {
			e.printStackTrace();
			k = null;
		}
		return k;
	}

	/**
	 * Returns the pool id at once; the background task adds it to loadedSounds and may play it.
	 */
	public synchronized int load(AssetFileDescriptor afd, boolean range, float dist, boolean autoplay, boolean ambient) {
		try {
			lastSoundId = soundPool.load(afd, priority);
			Log.e("sound", lastSoundId + " = " + afd);
			// The task keeps the id of this load, so a quick second load does not change it.
			new my_AsyncTask(range, dist, autoplay, ambient).execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return lastSoundId;
	}

	public void stopAll() {
		try {
			soundPool.stop(currentStreamId);
			soundPool.stop(backgroundStreamId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void unload(int id) {
		try {
			if (loadedSounds.contains(id)) {
				soundPool.unload(id);
				loadedSounds.remove(id);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setVolume(int id, float dist) {
		try {
			float[] k = panVolumes(dist);
			soundPool.setVolume(id, k[0], k[1]);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void playPanned(int id, float dist, boolean pause, boolean loop) {
		try {
			if (pause) {
				soundPool.stop(currentStreamId);
			}
			if (loadedSounds.contains(id)) {
				float[] v = panVolumes(dist);

				Log.v("playing", "" + id);
				if (loop) {
					// Loop count -1 repeats without end; only the looped stream keeps its id for
					// later stopping.
					currentStreamId = soundPool.play(id, v[0], v[1], priority, -1, playbackRate);
				} else {
					soundPool.play(id, v[0], v[1], priority, this.loop, playbackRate);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void playAtVolume(int soundId, boolean pause, boolean loop) {
		try {
			if (pause) {
				soundPool.stop(currentStreamId);
			}

			if (loadedSounds.contains(soundId)) {
				Log.v("playing", "" + soundId);
				if (loop) {
					currentStreamId = soundPool.play(soundId, leftVolume, rightVolume, priority, -1, playbackRate);
				} else {
					soundPool.play(soundId, leftVolume, rightVolume, priority, this.loop, playbackRate);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Every earlier pool id becomes invalid, so callers must drop the ids they kept.
	 */
	public void recreate() {
		try {
			if (soundPool != null) {
				soundPool.release();
				soundPool = null;
				soundPool = new SoundPool(maxStreams, android.media.AudioManager.STREAM_MUSIC, srcQuality);
				loadedSounds = Collections.synchronizedSet(new HashSet());
				listenForLoads();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void stopStream(int id) {
		try {
			soundPool.stop(id);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void reset() {
		try {
			recreate();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Waits until the pool has loaded its id, plays it or sets its pan volume, then marks it
	 * loaded.
	 */
	class my_AsyncTask extends AsyncTask<Void, Void, Void> {
		boolean panned;
		float volume;
		boolean playNow;
		boolean background;
		int soundId;

		public my_AsyncTask(boolean p, float v, boolean playNow, boolean background) {
			this.panned = p;
			this.volume = v;
			this.playNow = playNow;
			this.background = background;
			this.soundId = lastSoundId;
		}

		@Override
		protected Void doInBackground(Void... params) {
			int j = 0;
			try {
				// The pool's load listener adds the id once the sound is loaded; the wait is about
				// 100 s at most.
				for (j = 0; j < 100000; j++) {
					if (loadedSounds.contains(soundId)) {
						if (playNow) {
							if (background) {
								backgroundStreamId = soundPool.play(soundId, leftVolume, rightVolume, priority, loop, playbackRate);
							} else {
								currentStreamId = soundPool.play(soundId, leftVolume, rightVolume, priority, loop, playbackRate);
							}
						} else {
							if (panned) {
								setVolume(soundId, volume);
							}
						}
						break;
					}
					Thread.sleep(1);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// j ends at 100000 when the loop runs out, never 99999, so this log line does not fire
			// on that path.
			if (j == 99999) {
				Log.e("trace", "hit the limit");
			}
			// The id is marked loaded whether or not playback happened above.
			loadedSounds.add(soundId);
			return null;
		}

	}
}
