/*
 * An ordered list of Persistable values, serialized as an int count followed by each element, with
 * typed helpers to add and read IntValue, StringValue and BooleanValue entries. As a ChildTarget,
 * handleEvent builds a new list in which each MessageCommand is replaced by the key it computes
 * for the node. It stores that list in the node's key, which PropertyMap.resolveView reads to
 * expand templates.
 */
package app.expr.eval;

import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.expr.value.BooleanValue;
import app.expr.value.IntValue;
import app.expr.value.StringValue;
import app.handler.ChildTarget;
import app.proto.MessageCommand;
import java.io.IOException;
import java.util.Vector;

public class ValueList implements ChildTarget {

    private Vector elements;

    public ValueList() {
        elements = new Vector();
    }

    //1. Содержимое
    public int size() {
        return elements.size();
    }

    public ValueList add(Persistable item) {
        elements.addElement(item);
        return this;
    }

    public Persistable get(int index) {
        // An index past the end returns null; a negative index reaches elementAt and throws.
        if (elements.size() <= index) {
            return null;
        }

        return (Persistable) elements.elementAt(index);
    }



    public void addString(String value) {
        add(new StringValue(value));
    }

    public void addBoolean(boolean value) {
        add(new BooleanValue(value));
    }

    public void addInt(int value) {
        add(new IntValue(value));
    }

// Удобные методы извлечения значений по позиции.

    public Integer getInteger(int pItem) {
        // Past the end gives null; an element of another type throws ClassCastException.
        return (elements.size() <= pItem) ? null : new Integer(((IntValue) elements.elementAt(pItem)).value);
    }

    // 2.  Event handler


    @Override
    public void handleEvent(Element2 lNode) {
        ValueList lNew = new ValueList();
        for (int i = 0; i < elements.size(); i++) {
            if (elements.elementAt(i) instanceof MessageCommand) {
                ((MessageCommand) elements.elementAt(i)).handleEvent(lNode);
                lNew.add((Persistable) (((MessageCommand) elements.elementAt(i)).key));
            } else
                lNew.add((Persistable) elements.elementAt(i));
        }

        lNode.key = lNew;
    }


    @Override
    public void readFields(VersionedReader i) throws IOException {
        // The list is cleared so that reading replaces its contents.
        elements.removeAllElements();
        int count = i.readInt();

        for (int lI = 0; lI < count; lI++) {
            elements.addElement(ObjectCodec.read(i));
        }
    }

    @Override
    public void writeFields(VersionedWriter o) throws IOException {
        o.writeInt(elements.size());
        for (int lI = 0; lI < elements.size(); lI++) {
            ObjectCodec.write(o, (Persistable) elements.elementAt(lI));
        }
    }

    public int getIntValue(int position) {
        // Past the end gives 0, which cannot be told apart from a stored 0.
        return (elements.size() <= position) ? 0 : ((IntValue) elements.elementAt(position)).value;
    }

    public String getStringValue(int position) {
        return (elements.size() <= position) ? null : ((StringValue) elements.elementAt(position)).value;
    }

    public Boolean getBooleanValue(int position) {
        return (elements.size() <= position) ? null : new Boolean(((BooleanValue) elements.elementAt(position)).value);
    }

    @Override
    public String toString() {
        String lString = "";
        int lI;
        // The loop stops before the last element, so commas go only between elements: 1, 2, 3
        // prints as 1,2,3, and an empty list prints an empty string.
        for (lI = 0; lI < elements.size() - 1; lI++) {
            lString += elements.elementAt(lI) + ",";
        }

        if (elements.size() > 0) {
            lString += elements.elementAt(lI);
        }

        return lString;
    }
}
