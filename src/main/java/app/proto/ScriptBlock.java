/*
 * Ordered list of event-target nodes run one after another for an event, with a priority level and
 * a persistent flag. Running a persistent block stamps a class-wide time, and every block is
 * skipped while that stamp is less than 100 ms old. Before stream version 19 each entry is a bare
 * MessageCommand; from 19 on, any node type goes through NodeCodec. From version 75 the persistent
 * flag follows the entries.
 */
package app.proto;

import app.codec.NodeCodec;
import app.codec2.VersionException;
import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.event.EventListener;
import app.expr.eval.Element2;
import app.game.GameMain;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public class ScriptBlock implements EventListener
{
    /**
     * Shared by all instances; only persistent blocks update it.
     */
    private static long lastRun=0;
    public static boolean isRecentlyRun()
    {
        // Example: a persistent block running at t=5000 makes this true until t=5099, so a call at
        // t=5050 returns early.
        return lastRun+100>System.currentTimeMillis();
    }

    final Hashtable handlers = new Hashtable();
    public byte level = 1;
    Vector entries;

    private boolean persistent = false;

    public ScriptBlock()
    {
        entries = new Vector();
    }

    public ScriptBlock(MessageCommand node)
    {
        entries = new Vector();
        add(node);
    }

    public void add(app.handler.EventTarget node)
    {
        entries.addElement(node);
    }

    public void readFrom(VersionedReader in) throws IOException
    {
        // Clears existing entries so a second read replaces rather than appends; the level byte
        // comes before the entry count.
        entries.removeAllElements();
        level = in.readByte();
        Object code;
        int strCount = in.readInt();
        if(in.version<19) {
            for(int i=0;i<strCount;i++)
            {
                MessageCommand mc = new MessageCommand();
                mc.readFields(in);

                add(mc);
            }
        }
        else
        for(int i=0;i<strCount;i++)
        {
            code = NodeCodec.readNodeAny(in);
            add((app.handler.EventTarget) code);
        }

        if(in.version>=75)
            persistent = in.readBoolean();
    }

    public void writeTo(VersionedWriter out) throws IOException
    {
        out.writeByte(level);

        out.writeInt(entries.size());

        // Old versions can hold only MessageCommand entries. Any other node type raises
        // VersionException, after the level and count have already been written.
        if(out.version<19) {
            for(int i=0;i<entries.size();i++)
            {
                app.handler.EventTarget mc = (app.handler.EventTarget) entries.elementAt(i);
                if(mc instanceof MessageCommand)
                ((MessageCommand)mc).writeFields(out);
                else {
                    throw new VersionException("Не могу сохранить скрипт в протоколе ниже 19 версии!");
                }
            }
        }
        else {

            for (int i = 0; i < entries.size(); i++) {
                NodeCodec.writeNodeAny(out, (app.handler.EventTarget) entries.elementAt(i));
            }
        }

        if(out.version>=75)
            out.writeBoolean(persistent);
    }

    public void handleEvent(Element2 parent)
    {
        // The check runs before the stamp is updated, so a persistent block can run again once the
        // window has passed.
        if(isRecentlyRun()) return;
        if(persistent) lastRun = System.currentTimeMillis();
        // A positive level is reported to GameMain as busy weight before the entries run; a zero
        // or negative level skips this.
        if(level>0) GameMain.instance.addBusyDelta(level);
        for(int i=0;i<entries.size();i++)
            ((app.handler.EventTarget) entries.elementAt(i)).handleEvent(parent);
    }

    public String toString()
    {
        String qs = "E{"+entries.size()+" ";
        for(int i=0;i<entries.size();i++)
            qs+="        "+entries.elementAt(i).toString()+"\n";
        return qs+"    }\n";
    }
}
