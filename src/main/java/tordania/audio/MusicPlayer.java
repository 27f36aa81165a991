/*
 * Plays music from assets through one MediaPlayer, either rotating through a two-entry playlist or
 * repeating a single asset. playAsset sets a data source and prepares asynchronously, and the
 * prepared callback calls startPlayback. startPlayback applies the stored volume, starts playback
 * and installs the completion handler that decides what plays next. The paused flag makes
 * playAsset resume the current player instead of loading a path.
 */
package tordania.audio;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;

import com.garranor.BitmapManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MusicPlayer {
	MediaPlayer player;
	boolean playlistEnabled = false;
	private float volume;
	private List playlist;
	private boolean paused;
	/**
	 * Indexes into playlist: trackIndex walks 0, 1, 2, 3 and wraps, so birds_theme plays three
	 * times, then main_theme, and the cycle repeats.
	 */
	private int[] playOrder;

	private final Context context;
	private int trackIndex;
	private String currentTrack = null;

	public MusicPlayer(Context c) {
		context = c;
		try {
			player = new MediaPlayer();
			paused = false;
			volume = 0.75f;
			playlist = new ArrayList();
			playlist.add("music" + File.separator + "main_theme.ogg");
			playlist.add("music" + File.separator + "birds_theme.ogg");
			playOrder = new int[] { 1, 1, 1, 0 };
			trackIndex = 0;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	final void startPlayback() {
		try {
			setVolume(volume);
			player.start();
			if (paused) {
				paused = false;
			}
			player.setOnCompletionListener(new OnCompletionListener() {
				public void onCompletion(MediaPlayer player) {
					try {
						// With playlistEnabled the finished track is started again on the same
						// player. Otherwise the player is stopped and reset, which nextTrack needs
						// before a new data source can be set.
						if (!playlistEnabled) {
							stop();
						} else {
							MusicPlayer.this.player.start();
							return;
						}
						nextTrack();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	final void nextTrack() {
		try {
			if (isPlaying()) {
				player.stop();
			}
			trackIndex++;
			// Example: with four entries, trackIndex 3 becomes 4 and wraps to 0.
			if (trackIndex >= playOrder.length) {
				trackIndex = 0;
			}
			playCurrentTrack();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void playCurrentTrack() {
		try {
			playAsset((String) playlist.get(playOrder[trackIndex]));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void restartTrack() {
		try {
			// A playing player is released and nulled so that playAsset builds a fresh one; an
			// idle or paused player is reused, and a paused one is resumed rather than restarted.
			if (player != null && player.isPlaying()) {
				stop();
				player.release();
				player = null;
			}
			playCurrentTrack();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setVolume(float v) {
		try {
			if (player != null) {
				volume = v;
				player.setVolume(volume, volume);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void playAsset(String path) {
		try {
			// A resume ignores path: after pause, this plays whatever was loaded before.
			if (paused && player != null) {
				startPlayback();
			} else {
				if (player == null) {
					player = new MediaPlayer();
				}

				AssetFileDescriptor afd;
				if (BitmapManager.useEtc1Textures) {
					afd = BitmapManager.getAssetFileDescriptor(path);
				} else {
					afd = context.getAssets().openFd(path);
				}
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());

				player.prepareAsync();
				player.setOnPreparedListener(new OnPreparedListener() {
					public void onPrepared(MediaPlayer player) {
						startPlayback();
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setPlaylistEnabled(boolean b) {
		playlistEnabled = b;
	}

	public boolean getPlaylistEnabled() {
		return playlistEnabled;
	}

	public void pause() {
		try {
			if (player != null && player.isPlaying()) {
				player.pause();
				paused = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void stop() {
		try {
			player.stop();
			// reset returns the player to its idle state so the next playAsset can set a new data
			// source on it.
			player.reset();
			if (paused) {
				paused = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void release() {
		try {
			stop();
			player.release();
			player = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean isPlaying() {
		try {
			if (player != null) {
				return player.isPlaying();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return false;
	}
}
