/*
 * Holds encoded image bytes, loaded from an asset or a persisted record, and reports its size as
 * the Point x and y after dividing by a sample size. The sample size comes from the image bounds,
 * read without decoding pixels, and the larger view side, or from explicit limits; decodeBitmap
 * decodes with it.
 */
package Platform.Images;

import app.codec.DebugUtil;
import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.expr.eval.Loadable;
import app.expr.eval.Persistable;
import app.expr.eval.Point;
import app.game.GameMain;

import com.garranor.BitmapManager;

import errorlog.ErrorFile;

import Platform.AssetStreams;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

public class DecodedImage extends Point implements Loadable, Persistable {

	private int sampleSize;
	private int width;
	private int height;
	private byte format;
	public byte[] data;

	public DecodedImage() {
		this.sampleSize = 1;
		this.width = 0;
		this.height = 0;
		this.format = 0;
	}

	public DecodedImage(byte[] data, int maxWidth, int maxHeight) {
		this.sampleSize = 1;
		this.width = 0;
		this.height = 0;
		this.format = 0;
		this.data = data;
		this.computeSampleSize();
		// Discards the view-based factor and takes the first factor that fits both limits, with no
		// step back; 2000x1000 into 600x450 gives 4, or 500x250.
		this.sampleSize = 1;
		while (this.width / this.sampleSize > maxWidth || this.height / this.sampleSize > maxHeight) {
			++this.sampleSize;
		}
	}

	private void computeSampleSize() {
		if (this.data != null) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapManager.decodeByteArray(this.data, 0, this.data.length, options);
			this.width = options.outWidth;
			this.height = options.outHeight;
			this.sampleSize = 1;
			int maxDim = Math.max(GameMain.instance.screen.getViewWidth(), GameMain.instance.screen.getViewHeight());
			while (this.width / this.sampleSize > maxDim || this.height / this.sampleSize > maxDim) {
				++this.sampleSize;
			}
			// Steps back from the first factor that fits the larger view side, so the image may
			// stay one step above it: 2000x1000 on an 800-pixel view stops at 3 and keeps 2, or
			// 1000x500.
			--this.sampleSize;
			if (this.sampleSize < 1) {
				this.sampleSize = 1;
			}
		}
	}

	@Override
	public int getX() {
		// BitmapFactory reports -1 when bounds can't be read, which counts here as size 0.
		return (this.width == -1) ? 0 : (this.width / this.sampleSize);
	}

	public void setFormat(byte format) {
		this.format = format;
	}

	public void releaseBitmap(Bitmap bitmap) {
		if (this.data != null) {
			bitmap.recycle();
		}
	}

	@Override
	public void load(String resourceName) throws IOException {
		InputStream inputStream = null;
		try {
			inputStream = AssetStreams.openStream("/" + resourceName);
			this.data = AssetStreams.readAll(inputStream);
		} catch (IOException e) {
			// Logs the requested path and rethrows; the stream is closed either way and the size
			// is computed only after a good read.
			DebugUtil.logErrorWithMessage(this, e,
					"\u0418\u043c\u044f \u0437\u0430\u0433\u0440\u0443\u0436\u0430\u0435\u043c\u043e\u0433\u043e \u0444\u0430\u0439\u043b\u0430: /"
							+ resourceName);
			throw e;
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e2) {
					e2.printStackTrace();
				}
			}
		}
		this.computeSampleSize();
	}

	@Override
	public int getY() {
		return (this.height == -1) ? 0 : (this.height / this.sampleSize);
	}

	@Override
	public byte getFormat() {
		return this.format;
	}

	@Override
	public void readFields(VersionedReader reader) throws IOException {
		this.format = reader.readByte();
		int dataSize = reader.readInt();
		// A size of 0 or less leaves the current data; a failed read is logged, not thrown.
		if (dataSize > 0) {
			try {
				this.data = new byte[dataSize];
				reader.readFully(this.data, 0, dataSize);
				this.computeSampleSize();
			} catch (Exception e) {
				e.printStackTrace();
				ErrorFile.logger.log(e);
			}
		}
	}

	@Override
	public void writeFields(VersionedWriter writer) throws IOException {
		// The format, then the size and bytes that readFields reads back (0 without data).
		writer.writeByte(this.format);
		writer.writeInt(this.data == null ? 0 : this.data.length);
		if (this.data != null) {
			writer.writeRaw(this.data);
		}
	}

	public int getSampleSize() {
		return this.sampleSize;
	}

	public boolean hasData() {
		return this.data != null;
	}

	public Bitmap decodeBitmap() {
		Bitmap bitmap = null;
		// Returns null when there are no bytes or the width is 0.
		if (this.getX() != 0 && this.data != null) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = this.sampleSize;
			bitmap = BitmapManager.decodeByteArray(this.data, 0, this.data.length, options);
		}
		return bitmap;
	}
}
