/*
 * Exercises the error file that ErrorLogger writes. Entries are appended as modified-UTF strings
 * (a two-byte length, then the bytes). readAndDeleteErrorFile returns the whole file once and null
 * after that. A file that has grown to 5 MiB is begun again rather than appended to.
 */
package errorlog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ErrorFileTest {

	@Test
	public void exceptionAndTextLandInTheFileWhichIsReadOnce() throws Exception {
		ErrorFile.setFileNamePrefix("T1");
		ErrorLogger logger = new ErrorLogger();
		IllegalStateException broken = new IllegalStateException("broken");
		logger.logException("while loading", broken);
		// The same exception is logged twice. The test expects one full report, followed by the
		// short entry "R " for the repeat.
		logger.logException("while loading", broken);
		logger.logText("plain line");

		DataInputStream in = new DataInputStream(new ByteArrayInputStream(ErrorFile.readAndDeleteErrorFile()));
		String report = in.readUTF();
		assertTrue(report.contains("while loading\n"));
		assertTrue(report.contains("class java.lang.IllegalStateException\nbroken\n"));
		assertEquals("R ", in.readUTF());
		assertEquals("plain line", in.readUTF());
		assertEquals(0, in.available());
		assertNull(ErrorFile.readAndDeleteErrorFile());
	}

	@Test
	public void aFileAtTheSizeCapIsStartedAgain() throws Exception {
		ErrorFile.setFileNamePrefix("T2");
		File file = new File(ErrorFile.errorFilePath());
		file.getParentFile().mkdirs();
		RandomAccessFile raf = new RandomAccessFile(file, "rw");
		raf.setLength(5 * 1024 * 1024);
		raf.close();

		new ErrorLogger().logText("fresh");

		// 0 and 5 are the big-endian length of "fresh", so the file holds this one entry and
		// nothing of the 5 MiB that was there before.
		assertArrayEquals(new byte[] {0, 5, 'f', 'r', 'e', 's', 'h'}, ErrorFile.readAndDeleteErrorFile());
	}
}
