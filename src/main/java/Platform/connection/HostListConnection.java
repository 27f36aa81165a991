package Platform.connection;

import Platform.cache.ObjectStore;

import protocol.PlatformInfo;
import app.expr.eval.ValueList;
import app.expr.value.StringValue;

import java.util.Vector;

import start.MainActivity;

public class HostListConnection extends SocketConnection {

    private final Vector hosts = new Vector();
    private final String otherHosts[];
    private final ObjectStore store;

    public HostListConnection(char ID, String[] otherHosts) {
        this.otherHosts = otherHosts;
        store=new ObjectStore("CONN1"+ID, PlatformInfo.maxVersion());
        if(otherHosts==null)
                throw new IllegalArgumentException("prm==null");
        if(otherHosts.length<1)
                throw new IllegalArgumentException("prm.length<1");
        resetHosts();
        // Saved hosts go in front of the defaults in their saved order: defaults {A,B} and saved
        // {B,C} give [A,B], then [C,A,B], then [B,C,A].
        loadHosts();
		String info = MainActivity.getInfoString();
		if (info != null)
			hosts.insertElementAt("socket://" + info, 0);
    }

    private void loadHosts()
    {
        synchronized(hosts)
        {
            ValueList gr=(ValueList)store.load("GG");
            if(gr!=null)
                for(int i=gr.size()-1;i>=0;i--)
                {
                    String h=gr.getStringValue(i);
                    if(hosts.contains(h))
                        hosts.removeElement(h);
                    hosts.insertElementAt(h, 0);
                }

        }
    }

    public void addHostList(ValueList gr)
    {
    	String s;
        if(gr==null)
            throw new IllegalArgumentException("gr==null");
        // Walking backwards and inserting at index 0 keeps the given order at the front; an
        // invalid entry throws after the later entries were already inserted.
        for(int i=gr.size()-1;i>=0;i--)
        {
        	try{s=gr.getStringValue(i);}catch(Exception ex){throw new IllegalArgumentException("gr[i]==Exception");};
            if(s==null)
                throw new IllegalArgumentException("gr[i]==null");
            if(hosts.contains(s))
                hosts.removeElement(s);
            hosts.insertElementAt(s, 0);
        }
    }

    @Override
    public void setAddress(String lastloadPlatformScript)
    {
        if(hosts.contains(lastloadPlatformScript))
        {
            // If the address is already first, nothing changes and the open connection is kept;
            // otherwise setMode closes the socket so the next start uses the new front host.
            if(hosts.firstElement().equals(lastloadPlatformScript))
                return;
            hosts.removeElement(lastloadPlatformScript);
        }
        hosts.insertElementAt(lastloadPlatformScript, 0);
        
        setMode(2);
    }

    public void resetHosts()
    {
        hosts.clear();
        String s;

        for(int i=0;i<otherHosts.length;i++) {

            s = otherHosts[i];
            if (s != null)
                hosts.addElement(s);
            else
                throw new IllegalArgumentException("prm[i]==null");
        }
    }

    public void persistHosts()
    {
        synchronized(hosts)
        {
            ValueList gr=new ValueList();
            for(int i=0;i<hosts.size();i++)
                gr.add(new StringValue((String)hosts.elementAt(i)));
            store.save("GG", gr);
        }
    }

    

    @Override
    public void run()
    {
        ConnectAttempt ch=null;
        try
        {
            setMode(1);
            synchronized (lock)
            {
	            // tries each host once, failed hosts are moved to the end of the list
	            for (int i = 0; i < hosts.size(); i++)
	            {
	                try
	                {
	                    ch = new ConnectAttempt(this, (String) hosts.firstElement());
	                    while (ch.running) Thread.sleep(10);
	                    if (ch.connectFailed)
	                    {
	                        // Closes whatever the failed attempt left on this connection and
	                        // notifies the listener before the next host is tried.
	                        setMode(3);
	                        ch = null;
	                    }
	                    else break;
	                }
	                catch (Exception ex)
	                {
	                    ex.printStackTrace();
	                }
		            // Reached only after a failure or exception, since success breaks out first:
		            // with [A,B,C], A failing and B working, the list ends as [B,C,A].
		            Object o=hosts.firstElement();
		            hosts.removeElementAt(0);
		            hosts.addElement(o);
	            }
	            if(ch!=null)
	                failed=ch.connectFailed;
	            else
	                failed=true;
	            persistHosts();
	        }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            // Clearing thread lets a later start() launch a new run.
            thread = null;
        }
    }

	@Override
	public String toString() {
        return "CLASS{97}";
    }
}
