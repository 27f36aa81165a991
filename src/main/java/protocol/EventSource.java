/*
 * Base for message adapters that read one length-prefixed message per receive call and pass it,
 * decompressed if flagged, to handleMessage. attach stores the owning PlatformInfo and the id used
 * as this adapter's type byte. receive returns false, so PlatformInfo.receiveLoop reads a fresh
 * type byte next.
 */
package protocol;

import app.codec2.CountingReader;
import app.codec2.CountingWriter;
import app.codec2.VersionedReader;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Arrays;

public abstract class EventSource implements MessageAdapter
{
    protected PlatformInfo multiplexer;
    private byte adapterId;
    
    @Override
    public byte getType()
    {
        return this.adapterId;
    }
    
    @Override
    public void attach(final PlatformInfo multiplexer, final byte id)
    {
        this.multiplexer = multiplexer;
        this.adapterId = id;
    }
    
    protected void receiveMessage(final byte[] bytes) throws IOException {
        ByteArrayInputStream bis = null;
        try {
            bis = new ByteArrayInputStream(bytes);
            VersionedReader reader = new VersionedReader(bis, this.multiplexer.getRemoteVersion());
            // Peers at version 17 or later prefix each message with a compressed flag; when it is
            // set, the bytes after that first byte are a Compressor stream.
            if (this.multiplexer.getRemoteVersion() >= 17 && reader.readBoolean()) {
                bis.close();
                final byte[] buffer = new byte[bytes.length - 1];
                System.arraycopy(bytes, 1, buffer, 0, buffer.length);
                final byte[] bytesDecompressed;
                try {
                    bytesDecompressed = Compressor.decompress(buffer);
                }
                catch (RuntimeException e) {
                    throw new IOException("Invalid compressed message", e);
                }
                bis = new ByteArrayInputStream(bytesDecompressed);
                reader = new VersionedReader(bis, this.multiplexer.getRemoteVersion());
            }
            reader.readTables();
            // The handler gets the bytes as received, flag byte included, while the reader gives
            // the decoded content.
            this.handleMessage(bytes, reader);
        }
        finally {
            if (bis != null) {
                bis.close();
            }
        }
    }
    
    protected abstract void handleMessage(final byte[] p0, final VersionedReader p1) throws IOException;
    
    @Override
    public boolean receive(final CountingReader xc) throws IOException {
        final int length = xc.readVarInt();
        if (length < 0) {
            throw new IOException("Invalid message length: " + length);
        }
        // Starts at up to 64 KiB and doubles as data arrives, never beyond length: 200000 bytes
        // grow it 65536, 131072, then 200000.
        byte[] buffer = new byte[Math.min(length, 65536)];
        int readPointer = 0;
        while (readPointer != length) {
            if (readPointer == buffer.length) {
                buffer = Arrays.copyOf(buffer, (int)Math.min((long)length, buffer.length * 2L));
            }
            final int read = xc.readCounted(buffer, readPointer, buffer.length - readPointer);
            if (read == -1) {
                throw new EOFException();
            }
            readPointer += read;
            try {
                // Pauses 100 ms between reads while more than 3072 bytes remain, and 10 ms near
                // the end.
                if (length - readPointer > 3072) {
                    Thread.sleep(100L);
                }
                else {
                    Thread.sleep(10L);
                }
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        this.receiveMessage(buffer);
        return false;
    }
    
    @Override
    public boolean sendPending(final CountingWriter xc) {
        // Nothing is ever queued, so the pending loop in flushAll ends at once for this adapter.
        return false;
    }
}
