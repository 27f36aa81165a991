/*
 * Checks that BitmapManager hands out a descriptor that points into the expansion archive itself.
 * The test writes an archive of two stored entries, starts the activity and asks for the second
 * entry. It then reads that many bytes from the raw file at the descriptor's start offset, and
 * they must equal the entry's bytes.
 */
package com.garranor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.res.AssetFileDescriptor;

import com.ralretro.kings_ru.PolarActivity;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stuffs.RunningGame;

@RunWith(RobolectricTestRunner.class)
public class BitmapManagerTest {

	@Test
	public void aTrackIsReadInPlaceFromTheExpansionFile() throws Exception {
		byte[] track = "OggS track bytes".getBytes();
		File file = RunningGame.writeExpansion("music/intro.ogg", "a".getBytes(), "music/main.ogg", track);
		Robolectric.buildActivity(PolarActivity.class).setup();

		AssetFileDescriptor descriptor = BitmapManager.getAssetFileDescriptor("music/main.ogg");
		assertEquals(track.length, descriptor.getLength());
		byte[] read = new byte[track.length];
		RandomAccessFile raf = new RandomAccessFile(file, "r");
		raf.seek(descriptor.getStartOffset());
		raf.readFully(read);
		raf.close();
		assertArrayEquals(track, read);
		descriptor.close();
	}
}
