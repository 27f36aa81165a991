/*
 * Pairs a token with a user id and serializes them through the versioned codec, token first and
 * then user id; the reader-taking constructor fills a new instance straight from the stream, which
 * is how AccountStore rebuilds its list.
 */
package stuffs.model;

import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.expr.eval.Persistable;

import java.io.Serializable;

public class Credentials implements Persistable, Serializable {
    private String token;	
    private String userId;
    
    public Credentials()
    {
        this.token = null;
        this.userId = "unknown";
    }
    
    public Credentials(VersionedReader reader) {
        // On a read error the fields not yet read stay null, not "unknown".
        readFields(reader);
    }
    
    @Override
    public void readFields(VersionedReader reader) {
        try {
            this.token = reader.readString();
            this.userId = reader.readString();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    @Override public void writeFields(VersionedWriter writer) {
        try {
            writer.writeString(token);
            writer.writeString(userId);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
