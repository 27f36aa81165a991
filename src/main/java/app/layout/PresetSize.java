/*
 * Rule that refers to a numbered preset and resolves it through the style when queried, so the
 * same object can size differently under different styles. It is stored as a single int id, and
 * equality and hashing use only that id.
 */
package app.layout;

import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.style.FormatResolver;

import java.io.IOException;

// Все размеры предустановок
public class PresetSize extends SizeRule {

    /**
     * Shared instances for the listed ids. Each is built once when the class loads and equals any
     * other PresetSize with the same id.
     */
    public static SizeRule preset16 = new PresetSize(16);
    public static SizeRule preset17 = new PresetSize(17);
    public static SizeRule preset18 = new PresetSize(18);
    public static SizeRule preset72 = new PresetSize(72);
    public static SizeRule preset73 = new PresetSize(73);
    public static SizeRule preset74 = new PresetSize(74);

    public static SizeRule preset19 = new PresetSize(19);
    public static SizeRule preset20 = new PresetSize(20);
    public static SizeRule preset21 = new PresetSize(21);
    public static SizeRule preset22 = new PresetSize(22);
    public static SizeRule preset23 = new PresetSize(23);
    public static SizeRule preset24 = new PresetSize(24);
    public static SizeRule preset25 = new PresetSize(25);
    public static SizeRule preset26 = new PresetSize(26);
    public static SizeRule preset27 = new PresetSize(27);
    public static SizeRule preset28 = new PresetSize(28);
    public static SizeRule preset54 = new PresetSize(54);
    public static SizeRule preset59 = new PresetSize(59);
    public static SizeRule preset60 = new PresetSize(60);
    public static SizeRule preset61 = new PresetSize(61);
    public static SizeRule preset69 = new PresetSize(69);
    public static SizeRule preset70 = new PresetSize(70);

    public static SizeRule preset31 = new PresetSize(31);
    public static SizeRule preset32 = new PresetSize(32);
    public static SizeRule preset33 = new PresetSize(33);
    public static SizeRule preset34 = new PresetSize(34);

    public int presetId;

    /**
     * Leaves presetId at 0 for SizeRule.read, which fills it from the stream straight after.
     */
    protected PresetSize() {

    }

    public PresetSize(int id) {
        presetId = id;
    }

    @Override
    public int minSize(FormatResolver style) {
        // Asks the style for the rule registered under presetId and returns that rule's minimum,
        // computed with the same style.
        return style.getImage(presetId).minSize(style);
    }

    @Override
    public int maxSize(FormatResolver style) {
        return style.getImage(presetId).maxSize(style);
    }

    @Override
    public void readFields(VersionedReader desin) throws IOException {
        presetId = desin.readInt();
    }

    @Override
    public void writeFields(VersionedWriter ser) throws IOException {
        ser.writeInt(presetId);
    }

    @Override
    public boolean equals(Object other) {
        if ((other != null) && (this.getClass() == other.getClass())) {
            PresetSize ps = (PresetSize) other;
            return (presetId == ps.presetId);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // The id is the hash, so equal ids always collide, as the read cache needs before it calls
        // equals.
        return presetId;
    }

}
