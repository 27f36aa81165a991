/*
 * Checks that an AccountStore read by ObjectCodec from bytes in the server's layout writes back
 * byte for byte. This holds only if the reader and writer agree on field order and encoding.
 */
package stuffs.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.expr.eval.ObjectCodec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class AccountStoreTest {

	@Test
	public void storedAccountsComeBackAsTheyWereWritten() throws Exception {
		// As the server sends it: the store's id, revision, active id, then two credentials.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The writer and reader must share the version byte, here 85, for the bytes to compare
		// equal.
		VersionedWriter writer = new VersionedWriter(bytes, (byte) 85);
		// The store's id, by which ObjectCodec.read picks AccountStore, as the instanceof check
		// confirms.
		writer.writeByte(32);
		writer.writeInt(4);
		writer.writeString("player-2");
		// The credential count; each credential below is a token followed by a player name.
		writer.writeInt(2);
		for (String field : new String[] { "token-1", "player-1", "token-2", "player-2" }) {
			writer.writeString(field);
		}
		writer.flush();
		byte[] written = bytes.toByteArray();

		Object store = ObjectCodec.read(new VersionedReader(new ByteArrayInputStream(written), (byte) 85));
		assertTrue(store instanceof AccountStore);
		ByteArrayOutputStream again = new ByteArrayOutputStream();
		VersionedWriter rewriter = new VersionedWriter(again, (byte) 85);
		ObjectCodec.write(rewriter, (AccountStore) store);
		rewriter.flush();
		assertArrayEquals(written, again.toByteArray());
	}
}
