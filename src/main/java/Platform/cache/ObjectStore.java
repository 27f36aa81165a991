/*
 * Turns Persistable objects into bytes with ObjectCodec and keeps them in a SignedFileCache under
 * string keys, then decodes them back on load. Writing and reading both use the cache's version,
 * so the reader and the writer agree on the layout. Failures on either side are logged rather than
 * thrown: load then returns null, and save stores nothing.
 */
package Platform.cache;

import app.codec.DebugUtil;
import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.expr.eval.ObjectCodec;
import app.expr.eval.Persistable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ObjectStore {

	public final byte format;
	private final SignedFileCache store;

	public ObjectStore(String storeName,byte version) {
		// Only kept for callers; encoding and decoding use store.version instead.
		format = version;
		store = new SignedFileCache(storeName, version);
	}
	
	public Persistable load(String key) {
		Persistable object = null;
		byte[] data;

		data = store.get(key);
		// A missing key skips decoding, so null is returned.
		if(data != null) {
			ByteArrayInputStream bais = null;
			try {
				bais = new ByteArrayInputStream(data);
				object = ObjectCodec.read(new VersionedReader(bais,store.version));
			} catch(Exception ex) {
				DebugUtil.logError(this, ex);
			} finally {
				if(bais != null)try {
					bais.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return object;
	}
	
	public void save(String key,Persistable object) {
		ByteArrayOutputStream baos = null;
		byte[] ba = null;

		try {
			baos = new ByteArrayOutputStream();
			ObjectCodec.write(new VersionedWriter(baos, store.version),object);
			baos.flush();
			ba = baos.toByteArray();
		} catch (Exception e) {
			DebugUtil.logError(this, e);
		} finally {
			if(baos != null) {
				try {
					baos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// If encoding threw, ba is still null here, so no partial object is written.
		if(ba != null)store.put(key, ba);
	}

	public String[] keys() {
		return store.getKeys();
	}

	@Override
	public String toString() {
		return "CLASS{95}";
	}
}
