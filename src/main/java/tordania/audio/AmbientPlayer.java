/*
 * Plays one fixed asset track as an endless loop through a single MediaPlayer. The first play call
 * starts asynchronous preparation, and the prepared callback sets the volume, turns on looping and
 * starts playback; later play calls only re-set the volume and start again. stop releases the
 * player and builds a fresh one, clearing prepared so the next play prepares from scratch.
 */
package tordania.audio;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnPreparedListener;

import com.garranor.BitmapManager;

import java.io.File;

public class AmbientPlayer {
	private final Context context;
	private final String trackPath = "music" + File.separator + "l" + File.separator + "waterfall.ogg";
	private MediaPlayer player;
	boolean prepared;

	public AmbientPlayer(Context c) {
		context = c;
		player = new MediaPlayer();
		prepared = false;
	}

	private void prepare(final float volume) {
		try {
			AssetManager ass = context.getAssets();
			AssetFileDescriptor afd;
			try {
				// When BitmapManager.useEtc1Textures is set, the descriptor comes from
				// BitmapManager instead of the APK assets; either way only the offset and length
				// it gives are handed to the player.
				if (BitmapManager.useEtc1Textures) {
					afd = BitmapManager.getAssetFileDescriptor(trackPath);
				} else {
					afd = ass.openFd(trackPath);
				}
				player.setDataSource(afd.getFileDescriptor(),
						afd.getStartOffset(), afd.getLength());
			} catch (Exception e) {
				e.printStackTrace();
			}
			player.setOnPreparedListener(new OnPreparedListener() {
				public void onPrepared(MediaPlayer player) {
					prepared = true;
					setVolume(volume);
					player.setLooping(true);
					player.start();
				}
			});
			player.prepareAsync();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void pause() {
		try {
			player.pause();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void play(float volume) {
		try {
			if (prepared) {
				startLoop(volume);
			} else {
				prepare(volume);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void stop() {
		try {
			player.stop();
			// prepared is cleared here so that the fresh player created below goes through prepare
			// on the next play call instead of being started unprepared.
			prepared = false;
			player.release();
			player = new MediaPlayer();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void startLoop(float volume) {
		try {
			setVolume(volume);
			player.setLooping(true);
			player.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setVolume(float volume) {
		try {
			player.setVolume(volume, volume);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
