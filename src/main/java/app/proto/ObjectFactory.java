/*
 * Builds a new node of a stored class code and initializes it from a list of keyed field values.
 * On each event it decodes a fresh root through NodeCodec and sends the root one
 * ACTION_UNDERSCORE_THIS message per field, carrying the field key and its value. It then leaves
 * the root in parent.key. Nested factories run first, so the field receives the object they create
 * rather than the factory itself.
 */
package app.proto;

import app.codec.NodeCodec;
import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.event.ActionCodes;
import app.expr.eval.Element2;
import app.handler.EventTarget;

import java.io.IOException;
import java.util.Vector;

public class ObjectFactory implements EventTarget
{
    byte classType;
    // Vector of KeyedNode
    private Vector fields;

    /**
     * An IOException from decoding surfaces as a RuntimeException, and no fields are applied.
     */
    public void handleEvent(Element2 parent) {
        EventTarget root;
        try {
            root = NodeCodec.decodeNode(classType);
        } catch (IOException e) {
            throw new RuntimeException("Ошибка при создании класса");
        }
        if(fields!=null) {
            for(int fi=0;fi<fields.size();fi++) {
                KeyedNode node = (KeyedNode) fields.elementAt(fi);
                // A nested factory runs against a scratch Element2, so its result in tmp.key, not
                // the caller's parent, becomes the field value.
                if(node.child instanceof ObjectFactory) {
                    Element2 tmp = new Element2();
                    node.child.handleEvent(tmp);
                    root.handleEvent( new Element2( ActionCodes.ACTION_UNDERSCORE_THIS, node.key, tmp.key ) );
                } else
                root.handleEvent( new Element2( ActionCodes.ACTION_UNDERSCORE_THIS, node.key, node.child ) );
            }
        }
        parent.key = root;
    }

    public void readFields(VersionedReader in) throws IOException {
        classType = in.readByte();
        // A count of zero leaves fields null. writeFields writes zero for a null list, so an empty
        // list and an absent one round-trip the same way.
        int vectorSize = in.readVarInt();
        if(vectorSize!=0) {
            fields = new Vector();
            fields.ensureCapacity(vectorSize);
            for(int fi=0;fi<vectorSize;fi++) {
                // Each field is stored as an int key followed by its node, the same layout that
                // writeFields produces.
                int key = in.readInt();
                app.handler.EventTarget value = NodeCodec.readNodeAny(in);
                KeyedNode node = new KeyedNode(key, value);
                fields.addElement(node);
            }
        }
    }

    public void writeFields(VersionedWriter out) throws IOException {
        out.writeByte(classType);
        if(fields!=null) {
            out.writeVarInt(fields.size());
            for(int fi=0;fi<fields.size();fi++) {
                KeyedNode node = (KeyedNode) fields.elementAt(fi);
                out.writeInt(node.key);
                NodeCodec.writeNodeAny(out, node.child);
            }
        }
        else out.writeVarInt(0);
    }

    public String toString() {
        String qs = classType+"";
        if(fields!=null) {
            qs += "(\n";
            for (int fi = 0; fi < fields.size(); fi++) {
                KeyedNode node = (KeyedNode) fields.elementAt(fi);
                qs += "  |"+ActionCodes.decode(node.key)+"|" + node.child.toString() + "\n";
            }
            qs += ")";
        }
        return qs;
    }
}
