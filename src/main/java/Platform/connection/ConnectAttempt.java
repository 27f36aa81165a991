/*
 * Opens one socket to one host on its own thread for HostListConnection, writing the socket and
 * its wrapped streams straight into that connection's fields. The caller polls the volatile
 * running flag until it drops, then reads connectFailed.
 */
package Platform.connection;

import app.codec2.CountingReader;
import app.codec2.CountingWriter;

//n.B.:is accessing HostListConnection non public objects directly
class ConnectAttempt implements Runnable
{
    final HostListConnection connection;
    volatile boolean running;
    volatile boolean connectFailed;
    private final String host;

    public ConnectAttempt(HostListConnection connection, String host)
    {
        this.connection = connection;
        // Set before the thread starts, because the caller begins polling right after construction
        // and would otherwise stop waiting at once.
        running = true;
        connectFailed=false;
        this.host = host;
        Thread h;
        try
        {
            h=new Thread(this);
            h.start();
        }
        catch(Exception ex)
        {
            connectFailed=true;
            running = false;
        }
    }

    @Override
    public void run()
    {
        try
        {
        	try
			{
				Thread.sleep(300);
			}
			catch (InterruptedException e2)
			{
			}
            connection.socket = connection.openSocket(host);
            connection.socket.setTcpNoDelay(true);
            connection.owner = new CountingReader(connection.socket.getInputStream());
            connection.state = new CountingWriter(connection.socket.getOutputStream());
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            connectFailed=true;
        }
        finally
        {
            // Done in finally so the caller's poll ends on success and failure alike.
            running = false;
        }
    }

}
