/*
 * Holds a positioned rectangle with a code, label, mode byte and two byte arrays, stored as a
 * fixed sequence of fields. Each array is preceded by its length as a short, and any failure while
 * reading or writing is rethrown as an IOException wrapping the cause. isBitSet tests single bits
 * of any byte array passed to it.
 */
package app.frame;

import java.io.IOException;

import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.expr.eval.Persistable;

/**
 * Fixed-layout record read and written field by field; readFields and writeFields must keep the same
 * order, or later fields are read from the wrong bytes.
 */
public class Frame implements Persistable {
    private byte[] header;
    private int height;
    private int left;
    private byte mode;
    private byte[] payload;
    private int top;
    private int width;
    private String label;
    private int code;

    /**
     * Bits are numbered from the low bit of byte 0, so i = 10 tests mask 4 in byte 1; an index at
     * or past the array's bit count returns false.
     */
    public boolean isBitSet(byte[] bArr, int i) {
        boolean z = false;
        if (i >= bArr.length * 8) {
            return false;
        }
        if ((bArr[i / 8] & ((byte) ((int) Math.pow(2.0d, i % 8)))) != 0) {
            z = true;
        }
        return z;
    }

    public byte[] getHeader() {
        return this.header;
    }

    public byte[] getPayload() {
        return this.payload;
    }

    public int getWidth() {
        return this.width;
    }

    @Override
    public void readFields(VersionedReader reader) throws IOException {
        try {
            this.code = reader.readInt();
            this.label = reader.readString();
            this.left = reader.readInt();
            this.top = reader.readInt();
            this.width = reader.readInt();
            this.height = reader.readInt();
            this.mode = reader.readByte();
            // The length is a signed short, so each array must hold at most 32767 bytes to
            // round-trip; a longer one is written as a negative count and cannot be read back.
            this.header = new byte[reader.readShort()];
            reader.readInto(this.header, 0, this.header.length);
            this.payload = new byte[reader.readShort()];
            reader.readInto(this.payload, 0, this.payload.length);
        } catch (Exception ex) {
            // Runtime failures such as a negative length surface here as an IOException too, as do
            // those caught in writeFields.
            throw new IOException(ex);
        }
    }

    @Override
    public void writeFields(VersionedWriter writer) throws IOException {
        try {
            writer.writeInt(this.code);
            writer.writeString(this.label);
            writer.writeInt(this.left);
            writer.writeInt(this.top);
            writer.writeInt(this.width);
            writer.writeInt(this.height);
            writer.writeByte(this.mode);
            writer.writeShort((short) this.header.length);
            writer.writeRaw(this.header);
            writer.writeShort((short) this.payload.length);
            writer.writeRaw(this.payload);
        } catch (Exception ex) {
            throw new IOException(ex);
        }
    }

    public int getHeight() {
        return this.height;
    }

    public int getLeft() {
        return this.left;
    }

    public int getTop() {
        return this.top;
    }
}
