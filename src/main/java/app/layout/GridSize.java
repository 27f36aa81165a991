/*
 * Named rule whose minimum is minStart + minEnd and whose maximum is maxStart + maxEnd, with the
 * style ignored. extra is stored but plays no part in either size. mode is reset by setRange and
 * is not serialized.
 */
package app.layout;

import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.style.FormatResolver;

import java.io.IOException;

public class GridSize extends NamedSize {

    public int mode = 0;
    public int minStart;
    public int minEnd;
    public int maxStart;
    public int maxEnd;
    public int extra;

    public GridSize() {
        
    }
    
    public GridSize(String name, int extra, int minStart, int minEnd, int maxStart, int maxEnd) {
        super(name);
        this.extra = extra;
        setRange(minStart, minEnd, maxStart, maxEnd);
    }

    /**
     * Example: minStart 3 and minEnd 5 give a minimum of 8.
     */
    @Override
    public int minSize(FormatResolver style) {
        return minStart + minEnd;
    }

    /**
     * Sets all four bounds together and resets mode to 0; the name-taking constructor goes through
     * here too.
     */
    public void setRange(int minStart, int minEnd, int maxStart, int maxEnd) {
        this.minStart = minStart;
        this.minEnd = minEnd;
        this.maxStart = maxStart;
        this.maxEnd = maxEnd;
        mode = 0;
    }

    @Override
    public int maxSize(FormatResolver style) {
        return maxStart + maxEnd;
    }

    @Override
    public void readFields(VersionedReader desin) throws IOException {
        super.readFields(desin);
        minStart = desin.readInt();
        minEnd = desin.readInt();
        maxStart = desin.readInt();
        maxEnd = desin.readInt();
        extra = desin.readInt();
    }

    @Override
    public void writeFields(VersionedWriter ser) throws IOException {
        super.writeFields(ser);
        ser.writeInt(minStart);
        ser.writeInt(minEnd);
        ser.writeInt(maxStart);
        ser.writeInt(maxEnd);
        ser.writeInt(extra);
    }

    /**
     * Multiplies the name's hash plus two by 1201. On overflow the int simply wraps.
     */
    @Override
    public int hashCode() {
        return (name.hashCode() + 2) * 1201 ;
    }

    
    
}
