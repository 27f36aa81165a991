/*
 * Multiplexes message adapters over one Processor connection; each adapter is attached with its
 * array index, which is also the type byte that prefixes its frames. A handshake moving state from
 * 0 to 3 exchanges version and mode bytes, guarded by stateLock; send requires state 3 and
 * receiveLoop runs handshake first. Outgoing frames gather in a buffer under writeLock and are
 * written to connection.state by writeMessage or flushAll, while receiveLoop reads
 * connection.owner and dispatches frames to adapters. An IOException on either path resets the
 * state to 0 before it is rethrown.
 */
package protocol;

import app.codec.Stopwatch;
import java.net.ProtocolException;
import app.codec2.VersionedWriter;
import app.event.Processor;
import app.expr.eval.Element2;
import app.game.GameMain;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class PlatformInfo
{
    /**
     * Handshake progress: 0 nothing sent, 1 greeting sent, 2 version read, 3 ready.
     */
    private byte state;
    private byte remoteVersion;
    private byte remoteMode;
    private MessageAdapter[] adapters;
    private final Stopwatch idleTimer;
    /**
     * 180000 ms, three minutes, measured by idleTimer.
     */
    private int timeoutMillis;
    public int protocolVersion;
    /**
     * Type of the message receiveLoop is reading; −1 means the next byte starts a new message.
     */
    byte currentType;
    private final Object stateLock;
    private ByteArrayOutputStream outBuffer;
    private VersionedWriter writer;
    Object writeLock;
    private final boolean compress;
    private Processor connection;
    
    public PlatformInfo(final Processor xcInOut, final MessageAdapter[] xcAdapters, final boolean compress) {
        this.state = 0;
        this.remoteVersion = 0;
        this.remoteMode = 0;
        this.adapters = null;
        this.idleTimer = new Stopwatch();
        this.timeoutMillis = 180000;
        this.protocolVersion = -1;
        this.currentType = -1;
        this.stateLock = new Object();
        this.outBuffer = null;
        this.writer = null;
        this.writeLock = new Object();
        this.compress = compress;
        if (xcInOut == null) {
            throw new IllegalArgumentException("xcInOut==null");
        }
        if (xcAdapters == null) {
            throw new IllegalArgumentException("xcAdapters==null");
        }
        this.connection = xcInOut;
        this.adapters = xcAdapters;
        for (int i = 0; i < this.adapters.length; ++i) {
            if (this.adapters[i] == null) {
                throw new IllegalArgumentException("cAdapters[" + i + "]=null");
            }
            // The index becomes the adapter's type, so incoming type bytes index this array
            // directly.
            this.adapters[i].attach(this, (byte)i);
        }
    }
    
    private void writeMessage(final MessageAdapter adapter, final byte[] preamble, byte[] message, final boolean flush, final boolean allowCompress) throws IOException {
        // Created on first use with the remote version known at that moment.
        if (this.outBuffer == null) {
            this.outBuffer = new ByteArrayOutputStream();
            synchronized (this.writeLock) {
                this.writer = new VersionedWriter(this.outBuffer, this.getRemoteVersion());
                this.writer.protocolVersion = this.protocolVersion;
            }
        }
        try {
            int length = message.length + ((preamble != null) ? preamble.length : 0);
            // Compression is tried only for peers at version 17 or later and payloads over 70
            // bytes. Preamble and message are joined first so they compress as one block.
            if (this.compress && allowCompress && this.getRemoteVersion() >= 17 && length > 70) {
                if (preamble != null) {
                    final byte[] tmp = new byte[length];
                    System.arraycopy(preamble, 0, tmp, 0, preamble.length);
                    System.arraycopy(message, 0, tmp, preamble.length, message.length);
                    message = tmp;
                }
                final byte[] bytesCompressed = Compressor.compress(message, 3);
                // Kept only if it saves more than 10 bytes: a 100-byte payload compressed to 85
                // qualifies (95 < 100), one compressed to 92 does not.
                if (bytesCompressed.length + 10 < message.length) {
                    synchronized (this.writeLock) {
                        this.writer.writeByte(adapter.getType());
                        // The length counts the flag byte that follows; EventSource strips that
                        // byte before decompressing.
                        this.writer.writeVarInt(bytesCompressed.length + 1);
                        this.writer.writeBoolean(true);
                        this.writer.writeRaw(bytesCompressed);
                    }
                }
                else {
                    synchronized (this.writeLock) {
                        this.writer.writeByte(adapter.getType());
                        this.writer.writeVarInt(message.length + 1);
                        this.writer.writeBoolean(false);
                        this.writer.writeRaw(message);
                    }
                }
            }
            else if (this.getRemoteVersion() < 17) {
                // Peers below version 17 get no flag byte.
                synchronized (this.writeLock) {
                    this.writer.writeByte(adapter.getType());
                    this.writer.writeVarInt(length);
                    this.writer.writeRaw(message);
                }
            }
            else {
                synchronized (this.writeLock) {
                    this.writer.writeByte(adapter.getType());
                    this.writer.writeVarInt(length + 1);
                    this.writer.writeBoolean(false);
                    if (preamble != null) {
                        this.writer.writeRaw(preamble);
                    }
                    this.writer.writeRaw(message);
                }
            }
            // Without a finished handshake the frame stays buffered for a later flush.
            if (flush && this.isConnected() && this.advanceHandshake()) {
                synchronized (this.writeLock) {
                    if (this.writer != null && this.outBuffer.size() > 0) {
                        this.connection.state.writeBytes(this.outBuffer.toByteArray());
                        this.outBuffer.reset();
                        this.connection.state.flush();
                    }
                }
            }
        }
        catch (IOException eio) {
            // Buffered frames are dropped and the handshake restarts before the error propagates.
            synchronized (this.writeLock) {
                this.outBuffer.reset();
            }
            this.reset();
            throw eio;
        }
    }
    
    public static final byte maxVersion() {
        return 85;
    }
    
    /**
     * Unlike resetState, also sets the connection's mode to 11.
     */
    private void reset() {
        try {
            this.currentType = -1;
            this.state = 0;
            this.idleTimer.recordLap();
            if (this.connection != null) {
                this.connection.setMode(11);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    // Non-blocking handshake: sends the greeting, then picks up the peer's version and mode bytes once they are available.
    private boolean advanceHandshake() throws IOException {
        synchronized (this.stateLock) {
            // Each step needs its input to be present during this call, so repeated calls from
            // writeMessage and flushAll advance it; the result is true only in state 3.
            if (this.state < 3) {
                if (this.state == 0) {
                    this.connection.state.writeBytes(new byte[] {});
                    this.connection.state.flush();
                    ++this.state;
                }
                if (this.state == 1 && this.connection.owner.available() > 0) {
                    this.remoteVersion = this.connection.owner.readByte();
                    ++this.state;
                }
                if (this.state == 2 && this.connection.owner.available() > 0) {
                    this.remoteMode = this.connection.owner.readByte();
                    ++this.state;
                }
                if (this.state != 3) {
                    return false;
                }
            }
        }
        return true;
    }
    
    // Blocking handshake used by the receive loop.
    private boolean handshake() throws IOException {
        synchronized (this.stateLock) {
            if (this.state < 3) {
                // If advanceHandshake has left state at 1 or 2, nothing is read and false is
                // returned, so receiveLoop exits.
                if (this.state == 0) {
                    this.connection.state.writeBytes(new byte[] {});
                    this.connection.state.flush();
                    this.remoteVersion = 85;
                    this.remoteMode = 15;
                    this.state += 3;
                    Thread.yield();
                    this.remoteVersion = this.connection.owner.readByte();
                    this.remoteMode = this.connection.owner.readByte();
                }
                if (this.state != 3) {
                    return false;
                }
            }
        }
        return true;
    }
    
    public void send(final MessageAdapter adapter, final Element2 element, final boolean flush, final boolean allowCompress) throws IOException {
        // Only a completed handshake allows sending.
        if (this.state != 3) {
            throw new NullPointerException("Protocol=??????");
        }
        ByteArrayOutputStream xbos = null;
        try {
            xbos = new ByteArrayOutputStream();
            final VersionedWriter debugWriter = new VersionedWriter(xbos, this.getRemoteVersion());
            debugWriter.protocolVersion = this.protocolVersion;
            // Serialized with the peer's version and the current protocolVersion; the writer's
            // toBytes() result becomes the preamble and the stream contents the body.
            element.writeFields(debugWriter);
            this.writeMessage(adapter, debugWriter.toBytes(), xbos.toByteArray(), flush, allowCompress);
        }
        finally {
            if (xbos != null) {
                try {
                    xbos.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    // Writes buffered and pending adapter data; after the idle timeout a single keep-alive byte is sent.
    public void flushAll(final boolean processPending) throws IOException {
        try {
            // Nothing is written until the handshake completes; each call may advance it by one or
            // more steps.
            if (this.isConnected() && this.advanceHandshake()) {
                boolean written = false;
                synchronized (this.writeLock) {
                    if (this.writer != null && this.outBuffer.size() > 0) {
                        this.connection.state.writeBytes(this.outBuffer.toByteArray());
                        this.outBuffer.reset();
                        written = true;
                    }
                }
                for (int i = 0; i < this.adapters.length; ++i) {
                    // With processPending each adapter is drained until sendPending returns false;
                    // otherwise each gets a single call.
                    if (processPending) {
                        while (this.adapters[i].sendPending(this.connection.state)) {
                            written = true;
                            // While stallStartTime is set (not −1), it moves to the current time
                            // whenever output progresses.
                            if (GameMain.stallStartTime != -1L) {
                                GameMain.stallStartTime = System.currentTimeMillis();
                            }
                        }
                    }
                    else if (this.adapters[i].sendPending(this.connection.state)) {
                        written = true;
                    }
                }
                if (written) {
                    this.connection.state.flush();
                    this.idleTimer.recordLap();
                    if (GameMain.stallStartTime != -1L) {
                        GameMain.stallStartTime = System.currentTimeMillis();
                    }
                }
                else if (this.idleTimer.getElapsed() > this.timeoutMillis) {
                    // receiveLoop accepts a type byte of −1 and dispatches nothing for it, so this
                    // byte only keeps the link active.
                    this.connection.state.writeRawByte(-1);
                    this.connection.state.flush();
                    this.idleTimer.recordLap();
                }
            }
        }
        catch (IOException ioe) {
            this.reset();
            throw ioe;
        }
    }
    
    public boolean isCompatible() {
        // remoteMode is compared with 85, the value of maxVersion().
        return this.remoteMode <= 85;
    }
    
    public byte getRemoteVersion() {
        // Caps the version at maxVersion(); framing in writeMessage and EventSource switches on
        // this value at 17.
        return (this.remoteVersion <= 85) ? this.remoteVersion : 85;
    }
    
    public boolean isConnected() {
        return this.connection != null && this.connection.isActive();
    }
    
    public void resetState() {
        this.currentType = -1;
        this.state = 0;
        this.idleTimer.recordLap();
    }
    
    public boolean isReady() {
        return this.state == 3;
    }
    
    public void receiveLoop() throws IOException {
        if (this.adapters == null) {
            return;
        }
        try {
            if (!this.isConnected()) {
                return;
            }
            if (!this.handshake()) {
                return;
            }
            // Ends only through an exception; each pass either reads a new type byte or continues
            // the current message.
            while (true) {
                if (this.currentType < 0) {
                    this.currentType = this.connection.owner.readByte();
                    if (GameMain.stallStartTime != -1L) {
                        GameMain.stallStartTime = System.currentTimeMillis();
                    }
                    // Types below −1 or past the adapter array are rejected; ProtocolException is
                    // an IOException, so it goes through reset below.
                    if (this.currentType < -1) {
                        throw new ProtocolException("Invalid message header. Type=" + this.currentType);
                    }
                    if (this.currentType >= this.adapters.length) {
                        throw new ProtocolException("Invalid message header. Type=" + this.currentType);
                    }
                }
                // receive returns true while a message is still in progress, which keeps
                // currentType for the next call; false clears it.
                if (this.currentType >= 0 && !this.adapters[this.currentType].receive(this.connection.owner)) {
                    this.currentType = -1;
                }
                // Any received data restarts the idle timer that flushAll checks for keep-alives.
                this.idleTimer.recordLap();
            }
        }
        catch (IOException ex) {
            this.reset();
            throw ex;
        }
    }
}
