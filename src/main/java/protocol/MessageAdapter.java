/*
 * Contract for one multiplexed channel: attach supplies the multiplexer and the channel id. After
 * that, receive reads incoming frames and sendPending writes outgoing data, each reporting a
 * boolean.
 */
package protocol;

import app.codec2.CountingReader;
import app.codec2.CountingWriter;

import java.io.IOException;

/**
 * One channel of the multiplexer: PlatformInfo gives each adapter its index, hands it the frames
 * that arrive under that index and lets it write what it has pending.
 */
public interface MessageAdapter
{
    byte getType();
    
    void attach(final PlatformInfo multiplexer, final byte id);
    
    boolean receive(final CountingReader xc) throws IOException;
    
    boolean sendPending(final CountingWriter xc) throws IOException;
}
