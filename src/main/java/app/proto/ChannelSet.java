/*
 * Maps integer event codes to ScriptBlock scripts and sends each incoming event to the script
 * stored under that event's type. The static forMessage helpers build a set with a single script
 * bound to the mouse-click code. isActive reports whether that click script has a positive level.
 * readFields and writeFields store the map as a count followed by code/script pairs.
 */
package app.proto;

import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.event.ActionCodes;
import app.event.EventListener;
import app.expr.eval.Element2;
import app.expr.eval.Persistable;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Набор связанных каналов.
 * Каждому каналу соответствует список.
 */
public class ChannelSet implements Persistable, app.handler.EventTarget, Executable
{
    /**
     * Keys are Integer event codes and values are ScriptBlock instances; putting an existing code
     * replaces the previous script.
     */
    Hashtable channels;

    public ChannelSet()
    {
        channels = new Hashtable();
    }

    public ChannelSet(int i,ScriptBlock channel1)
    {
        channels = new Hashtable();
        putChannel(i,channel1);
    }

    /**
     * Wraps a single new MessageCommand in a one-entry script bound to ACTION_MCLICK, so the set
     * reacts only to that code.
     */
    public static ChannelSet forMessage(char recipientType,int action,int actionType,Object value) {
        ScriptBlock block = new ScriptBlock();
        block.add(new MessageCommand(recipientType,action,actionType,value));
        ChannelSet cset = new ChannelSet();
        cset.putChannel(ActionCodes.ACTION_MCLICK, block);
        return cset;
    }

    public static ChannelSet forMessage(MessageCommand cmd) {
        ScriptBlock block = new ScriptBlock();
        block.add(cmd);
        ChannelSet cset = new ChannelSet();
        cset.putChannel(ActionCodes.ACTION_MCLICK, block);
        return cset;
    }

    public ScriptBlock getChannel(int code)
    {
        return (ScriptBlock) channels.get(new Integer(code));
    }

    /**
     * Applies the priority to every stored script. ScriptBlock treats a positive level as a busy
     * weight, and isActive reads it for the click channel.
     */
    public void setPriority(byte pr) {
        for(Enumeration e = channels.elements();e.hasMoreElements();)
        {
            ((ScriptBlock) e.nextElement()).level = pr;
        }
    }

    public void putChannel(int code, ScriptBlock script)
    {
        channels.put(new Integer(code), script);
    }

    /**
     * The int argument is autoboxed to an Integer, which matches the keys stored by putChannel.
     * Returns false when no click script exists or its level is zero or negative.
     */
    public boolean isActive()
    {
        ScriptBlock channel = (ScriptBlock) channels.get(ActionCodes.ACTION_MCLICK);
        if(channel!=null) return channel.level>0;
        return false;
    }

    /**
     * Looks up the script by parent.type; events with no matching channel are ignored.
     */
    public void handleEvent(Element2 parent)
    {
        Object channel = channels.get(new Integer(parent.type));
        if(channel!=null) ((EventListener)channel).handleEvent(parent);
    }

    public void readFields(VersionedReader in) throws IOException
    {
        // Replaces rather than merges: any channels present before the read are discarded.
        channels = new Hashtable();
        int channelCount = in.readInt();
        for(int i=0;i<channelCount;i++)
        {
            Integer desc = new Integer(in.readInt());
            app.proto.ScriptBlock script = new app.proto.ScriptBlock();
            script.readFrom(in);
            channels.put(desc, script);
        }
    }

    public void writeFields(VersionedWriter out) throws IOException
    {
        // Entry order follows Hashtable enumeration rather than insertion order; readFields does
        // not depend on it.
        out.writeInt(channels.size());
        for(Enumeration desc = channels.keys();desc.hasMoreElements();)
        {
            Integer eventType = (Integer) desc.nextElement();
            out.writeInt(eventType);
            ScriptBlock script = (ScriptBlock) channels.get(eventType);
            script.writeTo(out);
        }
    }

    public String toString()
    {
        String ret = "S{"+channels.size()+" ";
        for(Enumeration desc = channels.keys();desc.hasMoreElements();)
        {
            Integer eventType = (Integer) desc.nextElement();
            ret+="    "+ActionCodes.decode(eventType.intValue())+channels.get(eventType).toString();
        }

        return ret+"}";
    }
}
