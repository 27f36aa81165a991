/*
 * Base style widget that adds visible and focusable flags to WidgetBase serialization, written
 * after the base fields.
 */
package app.ui.style;

import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.view.WidgetBase;

import java.io.IOException;

public class ComponentStyle extends WidgetBase {
    public boolean visible=true;
    public boolean focusable=true;

    public void readFields(VersionedReader in) throws IOException
    {
        super.readFields(in);
        visible = in.readBoolean();
        // The focusable flag exists only from stream version 49. Older streams leave the current
        // value, which is true for a new object.
        if(in.version>=49) focusable = in.readBoolean();
    }

    public void writeFields(VersionedWriter out) throws IOException
    {
        super.writeFields(out);
        out.writeBoolean(visible);
        if(out.version>=49) out.writeBoolean(focusable);
    }
}
