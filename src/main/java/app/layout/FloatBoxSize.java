/*
 * Named rule, type 21, that stores four float edges after its name and reports zero for both
 * sizes.
 */
package app.layout;

import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.style.FormatResolver;

import java.io.IOException;

public class FloatBoxSize extends NamedSize {

    public float left;
    public float top;
    public float right;
    public float bottom;
    
    /**
     * The edges stay at 0.0 until readFields runs, and SizeRule.read builds the object through
     * this constructor.
     */
    public FloatBoxSize() {
        
    }    
    
    public FloatBoxSize(String name, float left, float top, float right, float bottom) {
        super(name);
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }
    
    @Override
    public int minSize(FormatResolver style) {
        return 0;
    }

    @Override
    public int maxSize(FormatResolver style) {
        return 0;
    }

    /**
     * Reads the name, then left, top, right and bottom as floats. writeFields emits the same
     * order, so any change must be made to both.
     */
    @Override
    public void readFields(VersionedReader desin) throws IOException {
        super.readFields(desin);
        left = desin.readFloat();
        top = desin.readFloat();
        right = desin.readFloat();
        bottom = desin.readFloat();
    }

    @Override
    public void writeFields(VersionedWriter ser) throws IOException {
        super.writeFields(ser);
        ser.writeFloat(left);
        ser.writeFloat(top);
        ser.writeFloat(right);
        ser.writeFloat(bottom);
    }

    
}
