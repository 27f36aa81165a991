/*
 * Named rule sized as a fraction of the smaller screen dimension plus an offset. Its minimum is
 * rescaled by the named image's proportions.
 */
package app.layout;

import Platform.Browser.C_Canvas;
import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.style.FormatResolver;

import java.io.IOException;

public class RelativeSize extends NamedSize {

    private float fraction = 10;
    private int offset = 0;
    
    public RelativeSize() {
        
    }
    
    public RelativeSize(String image) {
        super(image);
    }

    @Override
    public int minSize(FormatResolver style) {
        // Example: a 480 by 800 screen with fraction 0.5 and offset 0 gives 240. If the image
        // lookups return 100 and 50, the minimum becomes 240 * 100 / 50 = 480, with the multiply
        // done before the integer divide.
        int result = (int) (Math.min((C_Canvas.screenSize.x), (C_Canvas.screenSize.y)) * fraction) + offset;
        return (maxLookup(style) != 0) ? result * minLookup(style) / maxLookup(style) : result;
    }

    /**
     * Returns this so the call can be chained after construction.
     */
    public RelativeSize setFraction(float fraction) {
        this.fraction = fraction;
        return this;
    }
    
    @Override
    public int maxSize(FormatResolver style) {
        return (int) (Math.min((C_Canvas.screenSize.x), (C_Canvas.screenSize.y)) * fraction) + offset;
    }

    @Override
    public void readFields(VersionedReader desin) throws IOException {
        super.readFields(desin);
        fraction = desin.readFloat();
        offset = desin.readInt();
    }

    @Override
    public void writeFields(VersionedWriter ser) throws IOException {
        super.writeFields(ser);
        ser.writeFloat(fraction);
        ser.writeInt(offset);
    }

    @Override
    public int hashCode() {
        return super.hashCode() ^ Float.floatToIntBits(fraction) ^ offset;
    }

    
}
