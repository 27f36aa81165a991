package Platform.connection;

/**
 *    Allows listening to connection events
 */
public interface ConnectionListener
{
    /**
     * Called after the socket and both streams have been cleared.
     */
    void onConnectionClosed();
}
