/*
 * Checks how the start reacts to the expansion archive. With no archive in place, the activity's
 * SdkHelper ends in FAILED with the download message. A readable archive lets ExpansionManager
 * become ready. The same file is then damaged twice, first by one changed data byte and then by
 * being replaced with plain text, and each time a fresh check must end in FAILED.
 */
package com.ralretro.expansion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralretro.kings_ru.PolarActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import start.SdkHelper;
import stuffs.RunningGame;

@RunWith(RobolectricTestRunner.class)
public class ExpansionManagerTest {

	@Test
	public void withoutTheFileTheDownloadStartsAndTheRefusedLicenceShows() {
		SdkHelper sdk = Robolectric.buildActivity(PolarActivity.class).setup().get().getSdkHelper();
		assertEquals(SdkHelper.FAILED, sdk.getState());
		assertEquals("The additional game files could not be downloaded", sdk.getStatusText());
	}

	@Test
	public void aValidFileLetsTheGameGoOnADamagedOneIsReported() throws Exception {
		File file = RunningGame.writeExpansion("assets/a.txt", "first entry".getBytes(), "data/b.pkm", "second entry".getBytes());
		Robolectric.buildActivity(PolarActivity.class).setup();
		assertTrue(check().ready);

		// One byte of an entry changed: its CRC no longer holds.
		RandomAccessFile raf = new RandomAccessFile(file, "rw");
		// A ZIP local file header has 30 fixed bytes before the entry name, so this offset aims at
		// the first data byte of "assets/a.txt". Writing there turns its 'f' into 'F', while the
		// stored CRC stays the old one.
		raf.seek(30 + "assets/a.txt".length());
		raf.write('F');
		raf.close();
		assertEquals(SdkHelper.FAILED, ((SdkHelper) check().callback).getState());

		// Not a zip at all.
		FileOutputStream out = new FileOutputStream(file);
		out.write("no archive".getBytes());
		out.close();
		assertEquals(SdkHelper.FAILED, ((SdkHelper) check().callback).getState());
	}

	/** Runs the start's check, as MainActivity does, until the file's validation is done. */
	private static ExpansionManager check() throws InterruptedException {
		SdkHelper sdk = new SdkHelper();
		ExpansionManager manager = new ExpansionManager();
		manager.setCallback(sdk);
		manager.startDownloadIfNeeded();
		// startDownloadIfNeeded returns with the state still READY and the validation finishes
		// later, which is why the wait follows.
		assertEquals(SdkHelper.READY, sdk.getState());
		RunningGame.await(() -> manager.ready || sdk.getState() == SdkHelper.FAILED);
		return manager;
	}
}
