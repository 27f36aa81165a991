/*
 * Holds a nested widget read through the object serializer. Both sizes are zero, so the widget
 * matters only for storage and identity.
 */
package app.layout;

import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.style.FormatResolver;
import app.format.Style;
import app.serial.ObjectSerializer;
import app.serial.Widget;

import java.io.IOException;

/**
 * Размер, хранящий вложенный виджет
 */
public class ResourceSize extends SizeRule {

    private Widget resource;

    public ResourceSize() {
    }

    public Widget getResource() {
        return resource;
    }

    @Override
    public int minSize(FormatResolver style) {
        return computeMin(style);
    }

    @Override
    public int maxSize(FormatResolver style) {
        return computeMax(style);
    }

    @Override
    public void readFields(VersionedReader desin) throws IOException {
        // The style is read first and handed to the serializer. writeFields writes
        // resource.container first and the widget second, matching this two-part layout.
        resource = ObjectSerializer.read(desin, Style.readStyle(desin));
    }

    @Override
    public void writeFields(VersionedWriter ser) throws IOException {
        resource.container.writeWithType(ser);
        ObjectSerializer.write(ser, resource);
    }

    public int computeMin(FormatResolver style) {
        return 0;
    }

    public int computeMax(FormatResolver style) {
        return 0;
    }

    @Override
    public boolean equals(Object other) {
        if (other != null && getClass() == other.getClass()) {
            ResourceSize rs = (ResourceSize) other;
            // Compares widget references, so two separately read instances are equal only when
            // they hold the same widget object.
            return resource == rs.resource;
        }

        return false;
    }

    @Override
    public int hashCode() {
        return resource.hashCode();
    }

}
