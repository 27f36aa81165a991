/*
 * An Element2 message that, when run, picks a recipient from a one-letter code and sends itself to
 * that recipient. If its value is itself a ChildTarget node, that node is evaluated first, and its
 * result replaces the value for the duration of the send.
 */
package app.proto;

import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.event.ActionCodes;
import app.event.EventListener;
import app.expr.eval.Element2;
import app.handler.ChildTarget;

import java.io.IOException;

public class MessageCommand extends Element2 implements ChildTarget
{
    char type2;
    public MessageCommand()
    {
    }

    public MessageCommand(char type2,int type,int code,Object value)
    {
        super(type,code,value);
        this.type2 = type2;
    }

    /**
     * Letter codes are case-insensitive. G, S and T pick the static defaultView, defaultTarget and
     * nullTarget; L picks the event's own parent; any other letter throws. After delivery, this
     * message's key is copied into parent.key. The finally block restores the original value, so
     * the evaluated result never replaces the stored node, even if delivery throws.
     */
    public void handleEvent(Element2 parent)
    {
        EventListener recipient;
        switch(type2)
        {
            case 'G':
            case 'g': recipient = Element2.defaultView; break;
            case 'S':
            case 's': recipient = Element2.defaultTarget; break;
            case 'T':
            case 't': recipient = Element2.nullTarget; break;
            case 'L':
            case 'l': recipient = parent.parent; break;
            default: throw new RuntimeException("Не знаю кому отправить сообщение id="+type2);
        }
        Object cachedValue = value;
        try {
            if(value instanceof ChildTarget) {
                ((app.handler.EventTarget) value).handleEvent(parent);
                value = parent.key;
            }

            recipient.handleEvent(this);
            parent.key = key;
        } finally {
            value = cachedValue;
        }
    }

    /**
     * The recipient letter follows the base Element2 fields in the stream, matching writeFields.
     */
    public void readFields(VersionedReader in) throws IOException
    {
        super.readFields(in);
        type2 = in.readChar();
    }

    public void writeFields(VersionedWriter out) throws IOException
    {
        super.writeFields(out);
        out.writeChar(type2);
    }

    public String toString()
    {
        String qs = type2+"."+
        ActionCodes.decode(code)+
        "."+ActionCodes.decode(type)+"(";
        if(value!=null) qs+=value.toString();
        return qs+")";
    }
}
