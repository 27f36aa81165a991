package Platform.connection;

import app.codec2.CountingReader;
import app.codec2.CountingWriter;
import app.event.Processor;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * Socket-backed processor; it counts as active only while the socket, reader and writer are all
 * set.
 */
public class SocketConnection extends Processor implements Runnable {
	
    protected Socket socket = null;
    protected Thread thread = null;
    protected boolean failed = false; //true if a spcific connection attempt failed
    protected final Object lock = new Object();

    public ConnectionListener listener = null;
	private String address=null;
	        
    protected SocketConnection() {
	}

    @Override
    public synchronized void setMode(int mode) {
    	// Taking the lock waits for any connect in progress inside the lock, so a half-built
    	// connection is never torn down.
    	synchronized (lock) {
			try {
				if (socket != null)
					socket.close();
			} catch (IOException e) {
			} finally {
				// Fields are cleared and the listener notified even when close throws or no socket
				// existed.
				socket = null;
				owner = null;
				state = null;
				if (listener != null)
					listener.onConnectionClosed();
			}
		}
    }
    
    /**
     * setAddress.
     * Connection at startup will fail,unless address is set.
     */
    public void setAddress(String address) {
		// Resetting happens only when the address really changes, so repeating the same address
		// keeps an open connection.
		if (this.address == null || !this.address.equals(address))
		{
			this.address=address;
			setMode(4);
		}
	}
    
    @Override
    public boolean isActive() {
		return socket != null && owner != null && state != null;
	}

    protected Socket openSocket(String port) throws IOException {
        int j=port.indexOf(":",9);
        String host=port.substring(9,j);
        int i=Integer.parseInt(port.substring(j+1));
        InetAddress a= resolveAddress(host);
        return new Socket(a,i);
    }

    public synchronized void start() {
        // A second call while a connect thread runs or a connection is active does nothing.
        if (thread == null && !isActive()) {
            thread = new Thread(this);
            thread.start();
        }
    }
    
    /**
     * override if you need extened features like caching
     * @param host host name or IP
     * @return address to work with
     */
    protected InetAddress resolveAddress(String host) throws UnknownHostException {
    	// takes the last of all resolved addresses
    	InetAddress a;
    	try {
    		InetAddress[]b=InetAddress.getAllByName(host);
			// An empty result would throw ArrayIndexOutOfBoundsException, which is not caught
			// here.
			a=b[b.length-1];
		} catch (UnknownHostException e) {
			e.printStackTrace();
			a=InetAddress.getByName(host);
		}
		return a;
	}

    public boolean isFailed() {
    	return failed;
    }

    public void clearFailed() {
    	failed=false;
    }

    @Override
    public void run() {
    	// With no address set the thread exits at once and clears the thread field, so a later
    	// start call can try again.
    	if(address!=null){
    		try
	        {
	            setMode(5);
	            try {
					// Short pause after resetting before reconnecting; an interrupt only shortens
					// it.
					Thread.sleep(100);
				} catch (InterruptedException e3) {
				}
	            synchronized (lock)
	            {
	            	socket=openSocket(address);
					owner = new CountingReader(socket.getInputStream());
	            	state = new CountingWriter(socket.getOutputStream());
	            	failed=false;
	            }
	        }
	        catch (IOException ex)
	        {
				ex.printStackTrace();
				failed=true;
	            // The failure flag is set before the reset, so it survives it.
	            setMode(6);
	        }
	        finally
	        {
	            thread = null;
	        }
        } else {
            thread = null;
        }
    }

    @Override
    public String toString() {
        return "CLASS{106}";
    }
}
