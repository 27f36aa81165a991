/*
 * Refers to a style by integer code instead of holding attributes itself. resolve and resolveLink
 * look the code up through the resolver's getMainElement and resolve the returned style in turn,
 * so the concrete attributes come from whatever the resolver maps the code to. The body serializes
 * as one int, and equality and hashing depend only on the code and exact class.
 */
package app.format;

import java.io.IOException;

import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.expr.eval.Element2;
import app.style.FormatResolver;

public class StandardFormat extends Style {

    /**
     * Shared instances for a fixed set of codes; since equality goes by code, a deserialized
     * StandardFormat holding code 12 equals PRESET_12.
     */
    public static final Style PRESET_1 = new StandardFormat(1);
    public static final Style PRESET_2 = new StandardFormat(2);
    public static final Style PRESET_3 = new StandardFormat(3);
    public static final Style PRESET_4 = new StandardFormat(4);
    public static final Style PRESET_5 = new StandardFormat(5);
    public static final Style PRESET_6 = new StandardFormat(6);
    public static final Style PRESET_7 = new StandardFormat(7);
    public static final Style PRESET_8 = new StandardFormat(8);
    public static final Style PRESET_9 = new StandardFormat(9);

    public static final Style PRESET_10 = new StandardFormat(10);

    public static final Style PRESET_11 = new StandardFormat(11);

    public static final Style PRESET_55 = new StandardFormat(55);
    public static final Style PRESET_62 = new StandardFormat(62);
    public static final Style PRESET_56 = new StandardFormat(56);
    public static final Style PRESET_63 = new StandardFormat(63);
    public static final Style PRESET_64 = new StandardFormat(64);

    public static final Style PRESET_57 = new StandardFormat(57);
    public static final Style PRESET_58 = new StandardFormat(58);
    public static final Style PRESET_65 = new StandardFormat(65);

    public static final Style PRESET_66 = new StandardFormat(66);
    public static final Style PRESET_67 = new StandardFormat(67);
    public static final Style PRESET_68 = new StandardFormat(68);

    public static final Style PRESET_71 = new StandardFormat(71);

    public static final Style PRESET_12 = new StandardFormat(12);

    public static final Style PRESET_13 = new StandardFormat(13);

    public int code;

    /**
     * Leaves code at 0 so an instance can be created first and filled by readBody.
     */
    protected StandardFormat() {
    }

    private StandardFormat(int code) {
        this.code = code;
    }

    @Override
    public SimpleFormat resolve(FormatResolver view) {
        // The style looked up may itself be a StandardFormat, in which case resolution continues
        // through its own code until a SimpleFormat is returned.
        return view.getMainElement(code).resolve(view);
    }

    @Override
    public void apply(Element2 ve) {
    }

    @Override
    public boolean isCurrent() {
        return false;
    }

    @Override
    public boolean isApplicable(boolean current) {
        return false;
    }

    @Override
    public Style copy() {
        // A new instance with the same code, and so equal to this one.
        return new StandardFormat(code);
    }

    @Override
    public LinkStyle resolveLink(FormatResolver view) {
        return view.getMainElement(code).resolveLink(view);
    }

    @Override
    public void readBody(VersionedReader in) throws IOException {
        // One int with no version gating, matching writeBody.
        code = in.readInt();
    }

    @Override
    public void writeBody(VersionedWriter out) throws IOException {
        out.writeInt(code);
    }

    @Override
    public boolean equals(Object object) {
        boolean result = false;
        if (object != null && getClass() == object.getClass()) {
            final StandardFormat other = (StandardFormat) object;
            if (code == other.code) {
                result = true;
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        // The code itself is the hash, so PRESET_12 hashes to 12.
        int result = code;
        return result;
    }

    @Override
    public String toString() {
        return "F_Standard[" + code + "]";
    }

}
