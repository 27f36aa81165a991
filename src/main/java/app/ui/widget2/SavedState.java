/*
 * Holds a saved bundle of widgets that is read from and written to a versioned stream in a fixed
 * order. Streams at version 77 or later start with two widgets, each preceded by a font index.
 * Every version then has a presence flag for an optional toggle widget, followed by a body written
 * through the generic object codec.
 */
package app.ui.widget2;

import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.expr.eval.ObjectCodec;
import app.expr.eval.Persistable;
import app.serial.ObjectSerializer;
import app.serial.Widget;
import app.ui.widget.ToggleWidget;

import java.io.IOException;

class SavedState implements Persistable {
    Widget first;
    Widget second;
    ToggleWidget extra;
    boolean enabled = true;
    Widget body;

    /**
     * Fills the fields straight from the stream, so the reader must be positioned at this object's
     * data.
     */
    public SavedState(VersionedReader buffer) throws IOException {
        readFields(buffer);
    }

    @Override
    public void readFields(VersionedReader buffer)
            throws IOException {
        // Older streams carry neither widget, and both fields stay null.
        if (buffer.version >= 77) {
            {
                first = ObjectSerializer.read(buffer, buffer.getFont(buffer.readVarInt()));
            }
            {
                second = ObjectSerializer.read(buffer, buffer.getFont(buffer.readVarInt()));
            }
        }
        // A true flag means a ToggleWidget's fields follow; on false, extra stays null.
        if (buffer.readBoolean()) {
            extra = new ToggleWidget();
            extra.readFields(buffer);
        }
        body = (Widget) ObjectCodec.read(buffer);
    }

    @Override
    public void writeFields(VersionedWriter buffer)
            throws IOException {
        if (buffer.version >= 77) {
            // A null widget still writes a font index, taken from a null style, and then a null
            // object, so readFields at the same version consumes the same layout.
            buffer.writeVarInt(buffer.addFont((first != null ? first.container : null)));
            ObjectSerializer.write(buffer, first);
            buffer.writeVarInt(buffer.addFont((second != null ? second.container : null)));
            ObjectSerializer.write(buffer, second);
        }
        if (extra != null) {
            buffer.writeBoolean(true);
            extra.writeFields(buffer);
        } else {
            buffer.writeBoolean(false);
        }
        ObjectCodec.write(buffer, body);
    }
}
