/*
 * Holds a revision number, the id of the active entry and a list of Credentials, and moves them to
 * and from the versioned codec through Persistable. readFields and writeFields share one field
 * order (revision, active id, entry count, then each Credentials in list order), so a change on
 * one side must be mirrored on the other.
 */
package stuffs.model;

import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.expr.eval.Persistable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AccountStore implements Persistable, Serializable {
    private int revision;
    private String activeId;
    private List entries;
    
    public AccountStore() {
        // Stays -1 until readFields loads a stored revision.
        revision = -1;
        activeId = null;
        entries = new ArrayList();
    }
    
    @Override public void readFields(VersionedReader reader) {
        try {
            revision = reader.readInt();
            activeId = reader.readString();
            // A fresh list replaces the old one so a second read does not append to entries from
            // an earlier read.
            entries = new ArrayList();
            int size = reader.readInt();
            for (int i = 0; i < size; i++) {
                entries.add(new Credentials(reader));
            }
        } catch (Exception e) {
            // A failure partway through leaves the fields and entries read so far in place.
            e.printStackTrace();
        }
    }
    
    @Override public void writeFields(VersionedWriter writer) {
        try {
            writer.writeInt(revision);
            writer.writeString(activeId);            
            // The count goes before the entries so readFields knows how many Credentials to read
            // back.
            int size = entries.size();
            writer.writeInt(size);
            for (int i = 0; i < size; i++) {
                ((Credentials)entries.get(i)).writeFields(writer);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
